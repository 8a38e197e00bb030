package com.talderix.android.apps.authenticator;

/**
 * Thrown when an {@link OtpSource} cannot give a code.
 */
public class OtpSourceException extends Exception {

    public OtpSourceException(String message) {
        super(message);
    }
}
