/*
 * Authenticates a username and password against a RADIUS server using PAP and returns one string:
 * the server's Reply-Message text on success, or an error of the form code#0#label. Input is
 * validated before any client is created. A RadiusClient is then configured with port, retry count
 * and a timeout given in seconds, and is closed in finally. The shorter overload fixes the retry
 * count at one.
 */
package com.alnolia.gt.radius.client;

import com.alnolia.gt.radius.core.attribute.RadiusAttribute;
import com.alnolia.gt.radius.core.packet.AccessRequest;
import com.alnolia.gt.radius.core.packet.RadiusPackt;
import com.alnolia.gt.radius.core.util.RadiusClient;
import com.alnolia.gt.radius.core.util.RadiusException;

import java.io.IOException;

/**
 * 
 * <p>
 * Description : GptwrAuthService.java
 * <p>
 * version : 1.1.0.2
 */
public class GptwrAuthService {

    public final static String MAJOR_VER = "1.1";
    public final static String MINOR_VER = "0.2";

    public final static int DEFAULT_SUCCESS_CODE = 0;
    public final static int DEFAULT_ERROR_CODE = -1;
    /**
     * These codes form the first #-separated field of each failure string; the invalid-input code
     * 6007 is private, so callers can only match it by value.
     */
    public final static int DEFAULT_IO_EXCEPTION_ERROR_CODE = 6040;
    public final static int DEFAULT_RADIUS_EXCEPTION_ERROR_CODE = 6041;
    public final static int DEFAULT_SDK_ERROR_CODE = 6042;
    private final static int DEFAULT_INVALID_INPUT_ERROR_CODE = 6007;

    /**
     * Reply-Message is the attribute whose value becomes the successful result.
     */
    private final static int RADIUS_REPLY_ATTRIBUTE = 18;
    private final static String SEPARATE = "#";

    /**
     * Each numeric argument arrives as text and is parsed here; a timeout of "0", for example,
     * yields "6007#0#INVALID_INPUT_ERR".
     */
    public static String auth(String serverIp, String port, String sharedKey, String username, String password, String retryCnt, String timeout) {
        // Port is not null-checked here, but Integer.parseInt(null) throws NumberFormatException,
        // so a null port still ends as 6007; an empty serverIp is not rejected.
        if (serverIp == null || sharedKey == null || username == null || password == null ||
                retryCnt == null || timeout == null ||
                "".equals(username) || "".equals(sharedKey) || "".equals(password)) {
            return new StringBuilder("").append(DEFAULT_INVALID_INPUT_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("INVALID_INPUT_ERR").toString();
        }

        String rc = null;
        RadiusClient RADClnt = null;
        try {
            int _port, _retryCnt, _timeout;
            try {
                _port = Integer.parseInt(port);
                _retryCnt = Integer.parseInt(retryCnt);
                _timeout = Integer.parseInt(timeout);
            }
            catch (NumberFormatException ne) {
                return new StringBuilder("").append(DEFAULT_INVALID_INPUT_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("INVALID_INPUT_ERR").toString();
            }

            // Accepted ranges are port of at least 0, at least one retry, and a timeout from 1 to
            // 60 seconds, so "61" is refused.
            if (_port < 0 || _retryCnt <= 0 || _timeout <= 0 || _timeout > 60) {
                return new StringBuilder("").append(DEFAULT_INVALID_INPUT_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("INVALID_INPUT_ERR").toString();
            }

            // Get a client instance for specific server
            RADClnt = new RadiusClient(serverIp, sharedKey);
            // Set authentication port
            RADClnt.setAuthPort(_port);
            // Set number of retries
            RADClnt.setRetryCount(_retryCnt);
            // Set timeout in msec.
            RADClnt.setSocketTimeout(_timeout * 1000);
            // Configure request
            AccessRequest acsRqst = new AccessRequest(username, password);
            // Use PAP as the authentication protocol
            acsRqst.setAuthProtocol("pap");
            RadiusPackt respPackt = RADClnt.authenticate(acsRqst);
            // Extract Reply-Message attribute (type=18) from response
            RadiusAttribute RADAttr = respPackt.getAttribute(RADIUS_REPLY_ATTRIBUTE);
            // A response without a Reply-Message attribute maps to 6041 with a format label rather
            // than returning null.
            if (RADAttr == null) {
                return new StringBuilder("").append(DEFAULT_RADIUS_EXCEPTION_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("ERR_INVALID_RADIUS_FORMAT").toString();
            }
            rc = RADAttr.getAttributeValue();
        }
        catch (RadiusException rx) {
            return new StringBuilder("").append(DEFAULT_RADIUS_EXCEPTION_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("ERR_INVALID_RESPONSE_RADIUS_FORMAT").toString();
        }
        catch (IOException ex) {
            return new StringBuilder("").append(DEFAULT_IO_EXCEPTION_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("ERR_NETWORK_FAIL").toString();
        }
        catch (Exception e) {
            return new StringBuilder("").append(DEFAULT_SDK_ERROR_CODE).append(SEPARATE).append("0").append(SEPARATE).append("ERR_SDK_INTERNAL(").append(e.toString()).append(")").toString();
        }
        finally {
            // Closed on every path, the early returns and the exceptions too.
            if (RADClnt != null) {
                RADClnt.close();
            }
        }
        // Returned unchanged, so a success string carries no numeric prefix, unlike every error
        // string.
        return rc;
    }

    public static String auth(String serverIp, String port, String sharedKey, String username, String password, String timeout) {
        // Passing "1" means a single attempt.
        return auth(serverIp, port, sharedKey, username, password, "1", timeout); // retry cnt is 1
    }
    
    public static String info() {
        // Joins the two version constants with a dot after a fixed label, so the text ends in
        // 1.1.0.2.
        return new StringBuilder("Grippin Tower SDK for JAVA ver ").append(MAJOR_VER).append(".").append(MINOR_VER).toString();
    }
}
