package com.alnolia.gt.radius.client;

import com.alnolia.gt.radius.core.attribute.RadiusAttribute;
import com.alnolia.gt.radius.core.attribute.StringAttribute;
import com.alnolia.gt.radius.core.packet.AccessRequest;
import com.alnolia.gt.radius.core.util.RadiusClient;
import com.alnolia.gt.radius.core.util.RadiusException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Class that provides C/R api
 */
public class GptwrAuthService {

	public static final String MAJOR_VER = "3.0";
	public static final String MINOR_VER = "0.1";

	public static final int DEFAULT_SUCCESS_CODE = 0;
	public static final int DEFAULT_ERROR_CODE = -1;

	// network io exception error code
	public static final int DEFAULT_IO_EXCEPTION_ERROR_CODE = 6040;
	// radius exception error code
	public static final int DEFAULT_RADIUS_EXCEPTION_ERROR_CODE = 6041;
	// sdk intrernal error code
	public static final int DEFAULT_SDK_ERROR_CODE = 6042;
	// error code of invalid input field
	private static final int DEFAULT_INVALID_INPUT_ERROR_CODE = 6007;

	private static final int RADIUS_REPLY_ATTRIBUTE = 18;
	private static final String SEPARATE = "#";

	/**
	 * Send C/R packet to the designated server, and return the result.
	 * The request is sent once (retry count 1).
	 * <p>
	 * 
	 * @param serverIP
	 *            server domain/ip
	 * 
	 * @param authPort
	 *            server port
	 * 
	 * @param authPass
	 *            server access password
	 * 
	 * @param userID
	 *            user id to be authenticated
	 * 
	 * @param inputData
	 *            challenge data
	 * 
	 * @param timeout
	 *            second timeout (Min 1 sec). <b>0 is invalid value</b>
	 * 
	 * @return the Reply-Message attribute value of the server response, or
	 *         "code#0#message" on error
	 */
	public static String auth(String serverIP, String authPort, String authPass, String userID, String inputData,
			String timeout) {
		// A single transmission with no request id attribute.
		return auth(serverIP, authPort, authPass, userID, inputData, "1", timeout, null);
	}

	/**
	 * Send C/R packet to the designated server, and return the result.
	 * <p>
	 * 
	 * @param serverIP
	 *            server domain/ip
	 * 
	 * @param authPort
	 *            server port
	 * 
	 * @param authPass
	 *            server access password
	 * 
	 * @param userID
	 *            user id to be authenticated
	 * 
	 * @param inputData
	 *            challenge data
	 * 
	 * @param retryCount
	 *            number of transmissions when IOException occurs. <b>0 is invalid
	 *            value</b>
	 * 
	 * @param timeout
	 *            second timeout (Min 1 sec). <b>0 is invalid value</b>
	 * 
	 * @return the Reply-Message attribute value of the server response, or
	 *         "code#0#message" on error
	 */
	public static String auth(String serverIP, String authPort, String authPass, String userID, String inputData,
			String retryCount, String timeout) {
		// Same as the full form with no request id attribute.
		return auth(serverIP, authPort, authPass, userID, inputData, retryCount, timeout, null);
	}
	
	/**
	 * Send C/R packet to the designated server, and return the result.
	 * <p>
	 * 
	 * @param serverIP
	 *            server domain/ip
	 * 
	 * @param authPort
	 *            server port
	 * 
	 * @param authPass
	 *            server access password
	 * 
	 * @param userID
	 *            user id to be authenticated
	 * 
	 * @param inputData
	 *            challenge data
	 * 
	 * @param retryCount
	 *            number of transmissions when IOException occurs. <b>0 is invalid
	 *            value</b>
	 * 
	 * @param timeout
	 *            second timeout (Min 1 sec). <b>0 is invalid value</b>.
	 *            
	 * @param requestId
	 * 			  request id added as attribute 32, or null to omit it
	 * 
	 * @return the Reply-Message attribute value of the server response, or
	 *         "code#0#message" on error
	 */
	public static String auth(String serverIP, String authPort, String authPass, String userID, String inputData,
			String retryCount, String timeout, String requestId) {

		AccessRequest ac = null;
		RadiusClient cli = null;
		// Held as a long although every assigned code is an int constant; only its text ends up in
		// the reply.
		long errorCode = DEFAULT_ERROR_CODE;

		try {
			// authPort is not null-checked here; a null port makes parseInt throw
			// NumberFormatException, so it still yields the 6007 invalid-input reply.
			if (serverIP != null && authPass != null && userID != null && inputData != null && retryCount != null
					&& timeout != null) {

				// Only these three are checked for empty; an empty serverIP or timeout still
				// reaches parsing or the client.
				if (!"".equals(userID) && !"".equals(authPass) && !"".equals(inputData)) {

					int authPortInt = 0;
					int retryCountInt = 0;
					int timeoutInt = 0;

					try {
						authPortInt = Integer.parseInt(authPort);
						retryCountInt = Integer.parseInt(retryCount);
						timeoutInt = Integer.parseInt(timeout);
					} catch (NumberFormatException e) {
						errorCode = DEFAULT_INVALID_INPUT_ERROR_CODE;
						StringBuffer radiusResult = new StringBuffer();
						// Every error reply has the form "code#0#message", for example
						// "6007#0#INVALID_INPUT_ERR".
						radiusResult.append(errorCode).append(SEPARATE)
								.append(0).append(SEPARATE)
								.append("INVALID_INPUT_ERR");

						return radiusResult.toString();
					}

					// Port 0 passes this check, but retry count and timeout must be at least 1;
					// any negative value falls to the INVALID_INPUT_ERR reply below.
					if (authPortInt >= 0 && retryCountInt > 0 && timeoutInt > 0) {

						cli = new RadiusClient(serverIP, authPass);
						cli.setAuthPort(authPortInt);
						cli.setRetryCount(retryCountInt);
						// The caller passes seconds and the client takes milliseconds, so "5"
						// becomes 5000.
						cli.setSocketTimeout(timeoutInt * 1000);

						ac = new AccessRequest(userID, inputData);
						// use PAP authentication
						ac.setAuthProtocol("pap");

						// add request id attribute if given
						if (requestId != null) {
							List attributes = ac.getAttributes();
							// The value is given both to the constructor and to the setter; the
							// list is set back on the request after the add.
							StringAttribute requestIdAttribute = new StringAttribute(32, requestId);
							requestIdAttribute.setAttributeValue(requestId);
							attributes.add(requestIdAttribute);
							ac.setAttributes(attributes);
						}
						
						// Send Access-Request and extract the Reply-Message attribute from the response.
						RadiusAttribute extractRA = cli.authenticate(ac).getAttribute(RADIUS_REPLY_ATTRIBUTE);

						// No Reply-Message attribute in response
						if (extractRA == null) {
							errorCode = DEFAULT_RADIUS_EXCEPTION_ERROR_CODE;
							StringBuffer radiusResult = new StringBuffer();
							radiusResult.append(errorCode).append(SEPARATE)
									.append(0).append(SEPARATE)
									.append("ERR_INVALID_RADIUS_FORMAT");

							return radiusResult.toString();
						}

						// Return the result of authentication
						String returnValue = extractRA.getAttributeValue();

						// On success the raw attribute text is returned as is, so callers tell
						// success from error only by its content, not by the "code#0#message"
						// form.
						return returnValue;

					} else {
						errorCode = DEFAULT_INVALID_INPUT_ERROR_CODE;
						StringBuffer radiusResult = new StringBuffer();
						radiusResult.append(errorCode).append(SEPARATE)
								.append(0).append(SEPARATE)
								.append("INVALID_INPUT_ERR");

						return radiusResult.toString();
					}
				} else {
					errorCode = DEFAULT_INVALID_INPUT_ERROR_CODE;
					StringBuffer radiusResult = new StringBuffer();
					radiusResult.append(errorCode).append(SEPARATE)
							.append(0).append(SEPARATE)
							.append("INVALID_INPUT_ERR");

					return radiusResult.toString();
				}
			} else {
				errorCode = DEFAULT_INVALID_INPUT_ERROR_CODE;
				StringBuffer radiusResult = new StringBuffer();

				radiusResult.append(errorCode).append(SEPARATE).append(0)
						.append(SEPARATE).append("INVALID_INPUT_ERR");

				return radiusResult.toString();
			}
		} catch (RadiusException e) {
			errorCode = DEFAULT_RADIUS_EXCEPTION_ERROR_CODE;
			e.printStackTrace();

			StringBuffer radiusResult = new StringBuffer();
			radiusResult.append(errorCode).append(SEPARATE).append(0)
					.append(SEPARATE).append("ERR_INVALID_RESPONSE_RADIUS_FORMAT");

			return radiusResult.toString();
		} catch (SocketException err) {
			errorCode = DEFAULT_SDK_ERROR_CODE;
			StringBuffer radiusResult = new StringBuffer();
			radiusResult.append(errorCode).append(SEPARATE).append(0)
					.append(SEPARATE).append("ERR_SDK_INTERNAL(").append(err.toString()).append(")");

			return radiusResult.toString();
		} catch (SocketTimeoutException err) {
			errorCode = DEFAULT_IO_EXCEPTION_ERROR_CODE;
			StringBuffer radiusResult = new StringBuffer();
			radiusResult.append(errorCode).append(SEPARATE).append(0)
					.append(SEPARATE).append("ERR_NETWORK_FAIL(").append(err.toString()).append(")");

			return radiusResult.toString();
		} catch (IOException err) {
			errorCode = DEFAULT_IO_EXCEPTION_ERROR_CODE;
			StringBuffer radiusResult = new StringBuffer();
			radiusResult.append(errorCode).append(SEPARATE).append(0)
					.append(SEPARATE).append("ERR_NETWORK_FAIL");

			return radiusResult.toString();
		} catch (Throwable t) {
			errorCode = DEFAULT_SDK_ERROR_CODE;
			t.printStackTrace();
			StringBuffer radiusResult = new StringBuffer();
			radiusResult.append(errorCode).append(SEPARATE).append(0)
					.append(SEPARATE).append("ERR_SDK_INTERNAL(").append(t.toString()).append(")");

			return radiusResult.toString();
		} finally {
			// Closed on every path, the early returns and the exceptions too.
			if (cli != null) {
				cli.close();
			}
		}

	}

	/**
	 * Provide version info of SDK
	 * 
	 * @return SDK version info
	 */
	public static String info() {
		// This text repeats MAJOR_VER and MINOR_VER by hand, so it must be changed along with
		// them.
		return "Grippin Tower SDK for JAVA ver 3.0.0.1";
	}
}
