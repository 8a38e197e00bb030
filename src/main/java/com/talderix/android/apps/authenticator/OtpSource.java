package com.talderix.android.apps.authenticator;

import java.util.Collection;

/**
 * Provides one-time passwords for CQ Pass to display to the user.
 *
 */
public interface OtpSource {

    /**
     * Generates the next code for the given user.
     *
     * @param user user whose next code is needed
     * @return next code for the user
     * @throws OtpSourceException in case of generating the next code for {@code user} is unsupported
     */
    public String getNextCode(String user) throws OtpSourceException;

    /**
     * Responds to the provided challenge using the specified user's key.
     *
     * @param user user whose key is to be used
     * @param challenge challenge to use
     * @return response to the challenge
     * @throws OtpSourceException if generating the response is unsupported
     */
    public String respondToChallenge(String user, String challenge) throws OtpSourceException;

    /**
     * Enumerates the accounts available through this OTP source.
     *
     * @param accountNames collection to add account names to
     *
     * @return total number of accounts available through this OTP source
     */
    public int enumerateAccounts(Collection<String> accountNames);

    /**
     * Gets the {@link TotpClock} for this OTP source.
     *
     * @return the {@link TotpClock} for this {@link OtpSource} if this is a TOTP-
     *    based device; otherwise {@code null}.
     */
    public TotpClock getTotpClock();

    /**
     * Gets the {@link TotpCounter} for the OTP source.
     *
     * @return the {@link TotpCounter} for this {@link OtpSource} if this is a TOTP-
     *    based device; otherwise {@code null}.
     */
    public TotpCounter getTotpCounter();
}
