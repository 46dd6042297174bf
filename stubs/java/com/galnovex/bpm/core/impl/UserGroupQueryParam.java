package com.galnovex.bpm.core.impl;

/**
 * Stand-in for the BPM server's UserGroupQueryParam: user group (post) query; it has only the shared parameters.
 */
public class UserGroupQueryParam extends QueryParam {
}
