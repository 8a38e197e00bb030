package com.talderix.android.apps.authenticator;

/**
 * Turns a time into the number of whole time steps since the Unix epoch (RFC 6238).
 */
public class TotpCounter {
    private final long mTimeStep;

    /**
     * @param timeStep length of one step, in seconds
     */
    public TotpCounter(long timeStep) {
        mTimeStep = timeStep;
    }

    /** Length of one step, in seconds. */
    public long getTimeStep() {
        return mTimeStep;
    }

    /** The counter value at the given time, in seconds since the epoch. */
    public long getValueAtTime(long time) {
        return time / mTimeStep;
    }

    /** The time, in seconds since the epoch, at which the given value begins. */
    public long getValueStartTime(long value) {
        return value * mTimeStep;
    }
}
