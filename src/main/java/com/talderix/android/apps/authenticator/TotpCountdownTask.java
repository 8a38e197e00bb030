package com.talderix.android.apps.authenticator;

import android.os.Handler;

/**
 * Tells its listener, on the thread that made it, how long the current time step has left, every
 * period, and when the step changes.
 */
public class TotpCountdownTask implements Runnable {
    private final TotpCounter mCounter;
    private final TotpClock mClock;
    private final long mRemainingTimeNotificationPeriod;
    private final Handler mHandler = new Handler();
    private long mLastSeenCounterValue = Long.MIN_VALUE;
    private boolean mShouldStop;
    private Listener mListener;

    public interface Listener {
        void onTotpCountdown(long millisRemaining);

        void onTotpCounterValueChanged();
    }

    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long remainingTimeNotificationPeriod) {
        mCounter = counter;
        mClock = clock;
        mRemainingTimeNotificationPeriod = remainingTimeNotificationPeriod;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Tells the listener at once, then every period until {@link #stop()}. */
    public void startAndNotifyListener() {
        mShouldStop = false;
        run();
    }

    public void stop() {
        mShouldStop = true;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (mShouldStop) {
            return;
        }
        long now = mClock.currentTimeMillis();
        long counterValue = mCounter.getValueAtTime(now / 1000);
        if (mListener != null) {
            if (counterValue != mLastSeenCounterValue) {
                mLastSeenCounterValue = counterValue;
                mListener.onTotpCounterValueChanged();
            }
            mListener.onTotpCountdown(mCounter.getValueStartTime(counterValue + 1) * 1000 - now);
        }
        mHandler.postDelayed(this, mRemainingTimeNotificationPeriod);
    }
}
