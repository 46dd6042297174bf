package com.galnovex.bpm.core.org;

/**
 * Stand-in for the BPM server's Org: an organisation node.
 */
public interface Org {

	String getId();

	void setId(String id);

	String getCode();

	void setCode(String code);

	String getName();

	void setName(String name);

	String getParent();
}
