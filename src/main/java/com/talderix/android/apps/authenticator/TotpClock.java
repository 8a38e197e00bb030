package com.talderix.android.apps.authenticator;

/**
 * The clock that time-based codes are computed from.
 */
public class TotpClock {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
