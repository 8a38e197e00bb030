/*
 * Checks one-time code generation and its helpers. It covers TOTP codes at fixed clock times, HOTP
 * codes that advance the stored counter, failures for unknown accounts and bad keys, Base32
 * decoding, and the countdown task's listener calls. providerAt builds each OtpProvider over the
 * injected account database with a clock frozen at a chosen instant, so the codes are
 * deterministic.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.RFC_SECRET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talderix.android.apps.authenticator.testability.DependencyInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtpProviderTest {

    /**
     * The clock always returns the captured millis, so every code from this provider comes from
     * that single instant.
     */
    private static OtpProvider providerAt(final long millis) {
        return new OtpProvider(DependencyInjector.getAccountDb(), new TotpClock() {
            @Override
            public long currentTimeMillis() {
                return millis;
            }
        });
    }

    @Test
    public void totpFollowsRfc6238ThirtySecondSteps() throws Exception {
        DependencyInjector.getAccountDb().update("t", RFC_SECRET, "t", AccountDb.OtpType.TOTP, 0);
        // With 30-second steps, 59 000 ms is step 1 (59 / 30 = 1).
        assertEquals("287082", providerAt(59_000L).getNextCode("t"));
        // 1 111 111 109 s and 1 111 111 111 s fall in steps 37037036 and 37037037, so two seconds
        // apart give different codes.
        assertEquals("081804", providerAt(1_111_111_109_000L).getNextCode("t"));
        assertEquals("050471", providerAt(1_111_111_111_000L).getNextCode("t"));
        assertEquals("005924", providerAt(1_234_567_890_000L).getNextCode("t"));
    }

    @Test
    public void hotpAdvancesStoredCounterBeforeEachCode() throws Exception {
        AccountDb db = DependencyInjector.getAccountDb();
        db.update("h", RFC_SECRET, "h", AccountDb.OtpType.HOTP, 0);
        OtpProvider provider = providerAt(0);
        // The counter stored as 0 is advanced to 1 before the code is computed, so the first code
        // equals the TOTP code for step 1 above.
        assertEquals("287082", provider.getNextCode("h"));
        assertEquals("359152", provider.getNextCode("h"));
        // Two calls leave the stored counter at 2.
        assertEquals(Integer.valueOf(2), db.getCounter("h"));
    }

    @Test
    public void unknownAccountOrUndecodableKeyThrows() {
        // The 1 in ABC1 is not a Base32 letter, so this key cannot be decoded.
        DependencyInjector.getAccountDb().update("bad", "ABC1", "bad", AccountDb.OtpType.TOTP, 0);
        // An unknown name and an undecodable key must both end in OtpSourceException; fail(user)
        // names the case that returned instead.
        for (String user : new String[]{"nobody", "bad"}) {
            try {
                providerAt(0).getNextCode(user);
                fail(user);
            } catch (OtpSourceException expected) {
            }
        }
    }

    @Test
    public void base32DecodesEitherCaseWithPaddingAndRejectsOtherLetters() throws Exception {
        // Lower case decodes to the same bytes as upper case.
        assertArrayEquals("12345678901234567890".getBytes(StandardCharsets.US_ASCII),
                Base32String.decode(RFC_SECRET.toLowerCase()));
        // Trailing = padding is accepted.
        assertArrayEquals("f".getBytes(StandardCharsets.US_ASCII), Base32String.decode("MY======"));
        try {
            Base32String.decode("MZXW1");
            fail();
        } catch (Base32String.DecodingException expected) {
        }
        // getSigningOracle reports a bad key by returning null rather than throwing.
        assertNull(AccountDb.getSigningOracle("not base32!"));
    }

    @Test
    public void countdownTellsRemainingTimeAndEachNewStep() {
        // A one-element array lets the test move the clock while the anonymous clock reads it.
        final long[] now = {29_900L};
        final List<String> heard = new ArrayList<String>();
        TotpCountdownTask task = new TotpCountdownTask(new TotpCounter(30), new TotpClock() {
            @Override
            public long currentTimeMillis() {
                return now[0];
            }
        }, 100);
        task.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                heard.add(String.valueOf(millisRemaining));
            }

            @Override
            public void onTotpCounterValueChanged() {
                heard.add("step");
            }
        });
        // At 29 900 ms the start reports the first step and then 30 000 - 29 900 = 100 ms
        // remaining.
        task.startAndNotifyListener();
        now[0] = 30_000L;
        // After the clock reaches 30 000 ms, the next run after 100 ms sees step 1 begin and a
        // full 30 000 ms remaining.
        TestSupport.idleFor(Duration.ofMillis(100));
        task.stop();
        now[0] = 60_000L;
        // Once stopped, the task adds nothing, even though the clock has moved on to a new step.
        TestSupport.idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("step", "100", "step", "30000"), heard);
    }
}
