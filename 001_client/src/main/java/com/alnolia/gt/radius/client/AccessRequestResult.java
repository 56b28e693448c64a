package com.alnolia.gt.radius.client;

/**
 * Holds the result code and message of an access request.
 */
public class AccessRequestResult {	
	/**
	 * Starts at 0, the same value as the success code in GptwrAuthService.
	 */
	public int result = 0;
	public String message = "";
}
