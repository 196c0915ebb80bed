package com.ibm.mqe.jms;

/**
 * A simple Authenticator. All possible user/pass combinations are accepted.
 */

public class MQeJMSSimpleAuthenticator implements MQeJMSAuthenticator {
    /**
     * The versioning information for this class.
     */
    public static short[] version = { 2, 0, 2, 16 };

    public boolean isAuthenticated (String user, String pass) {
        return true;
    }
}
