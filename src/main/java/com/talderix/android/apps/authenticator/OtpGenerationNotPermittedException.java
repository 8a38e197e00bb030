package com.talderix.android.apps.authenticator;

/**
 * Thrown when an hardware token-based OTP generation software-protection mechanism
 * denies the request to generate an OTP.
 */
public class OtpGenerationNotPermittedException extends OtpSourceException {

    /**
     * Only a message is carried; no cause is attached.
     */
    public OtpGenerationNotPermittedException(String message) {
        super(message);
    }
}
