/*
 * Produces six-digit codes for stored accounts by reading the secret and type from AccountDb,
 * building an HMAC-SHA1 signer from the secret, choosing a counter value and truncating the
 * signature. Time-based accounts take the counter from the clock through a 30-second TotpCounter;
 * counter-based accounts have their stored counter raised by one and saved before the code is
 * made. A challenge, when given, is signed together with the counter.
 */
package com.talderix.android.apps.authenticator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.crypto.Mac;

/**
 * Six-digit codes from the stored accounts: HOTP (RFC 4226) for counter-based accounts, whose
 * counter is advanced first, and TOTP (RFC 6238) with 30-second steps for time-based ones.
 */
public class OtpProvider implements OtpSource {
    private static final int PIN_LENGTH = 6;
    /**
     * Index 6 gives 1,000,000, so the remainder taken below has at most six digits.
     */
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000};
    static final int DEFAULT_TIME_STEP_SECONDS = 30;

    private final AccountDb mAccountDb;
    private final TotpClock mTotpClock;
    private final TotpCounter mTotpCounter = new TotpCounter(DEFAULT_TIME_STEP_SECONDS);

    public OtpProvider(AccountDb accountDb, TotpClock totpClock) {
        mAccountDb = accountDb;
        mTotpClock = totpClock;
    }

    @Override
    public int enumerateAccounts(Collection<String> accountNames) {
        return mAccountDb.getNames(accountNames);
    }

    @Override
    public String getNextCode(String user) throws OtpSourceException {
        return getCurrentCode(user, null);
    }

    @Override
    public String respondToChallenge(String user, String challenge) throws OtpSourceException {
        return getCurrentCode(user, challenge == null ? null : challenge.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public TotpClock getTotpClock() {
        return mTotpClock;
    }

    @Override
    public TotpCounter getTotpCounter() {
        return mTotpCounter;
    }

    /**
     * A null user and an unknown name both end as "No account"; a secret that fails Base32
     * decoding gives "Invalid key" instead.
     */
    private String getCurrentCode(String user, byte[] challenge) throws OtpSourceException {
        String secret = user == null ? null : mAccountDb.getSecret(user);
        if (secret == null) {
            throw new OtpSourceException("No account: " + user);
        }
        Mac signer = AccountDb.getSigningOracle(secret);
        if (signer == null) {
            throw new OtpSourceException("Invalid key for " + user);
        }
        AccountDb.OtpType type = mAccountDb.getType(user);
        long state;
        if (type == AccountDb.OtpType.TOTP) {
            // Milliseconds become seconds, then whole steps: 59 s gives counter 1 and 60 s gives
            // counter 2.
            state = mTotpCounter.getValueAtTime(mTotpClock.currentTimeMillis() / 1000);
        } else {
            // A stored counter of 0 becomes 1, is saved back under the same name, and the code for
            // 1 is returned, so the next call signs 2.
            int counter = mAccountDb.getCounter(user) + 1;
            mAccountDb.update(user, secret, user, type, counter);
            state = counter;
        }
        return generateCode(signer, state, challenge);
    }

    /**
     * The code for a counter value (and challenge, when given) with the dynamic truncation of
     * RFC 4226.
     */
    static String generateCode(Mac signer, long state, byte[] challenge) {
        ByteBuffer message = ByteBuffer.allocate(8 + (challenge == null ? 0 : challenge.length));
        message.putLong(state);
        if (challenge != null) {
            message.put(challenge);
        }
        byte[] hash = signer.doFinal(message.array());
        // The low four bits of the last byte pick an offset from 0 to 15; a 20-byte SHA-1 MAC
        // leaves room for the four bytes read from it.
        int offset = hash[hash.length - 1] & 0xF;
        // Clearing the top bit keeps the 31-bit value non-negative before the remainder is taken.
        int truncated = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        String code = Integer.toString(truncated % DIGITS_POWER[PIN_LENGTH]);
        // Pads with leading zeros, so 4321 becomes 004321.
        while (code.length() < PIN_LENGTH) {
            code = "0" + code;
        }
        return code;
    }
}
