package com.alnolia.gt.radius.core.util;

/**
 * Thrown when a RADIUS reply is malformed or fails its checks.
 */
public class RadiusException extends Exception {

	/**
	 * Checked, so callers of authenticate handle a bad reply apart from an IOException.
	 */
	private static final long serialVersionUID = 1L;

	public RadiusException(String message) {
		super(message);
	}
}
