package com.galnovex.bpm;

/**
 * Stand-in for the BPM server's BpmException (the server is not to be had): the unchecked error of the BPM engine.
 */
public class BpmException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BpmException(String message) {
		super(message);
	}

	public BpmException(String message, Throwable cause) {
		super(message, cause);
	}
}
