/*
 * Drives the manual key entry screen the way a user reaches it: the main screen's add button, then
 * the manual option in its dialog. It checks field validation, the offline testing account and
 * binding through the web service. Each test opens a fresh screen with openFromMainScreen and goes
 * through submit, which idles the main looper so the click's posted work has run before the
 * asserts read the result.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talderix.android.apps.authenticator.Common.Constant;
import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import twofa.TwoFaService;

@RunWith(RobolectricTestRunner.class)
public class EnterKeyActivityTest {

    @Before
    public void setUp() {
        // Static app state outlives each test, so it is cleared before every one.
        reset();
    }

    /** The add-account dialog's "manually" button, as the main screen opens it. */
    static EnterKeyActivity openFromMainScreen() {
        acceptTerms();
        AuthenticatorActivity main = startMain().get();
        main.findViewById(R.id.btnCircleAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.manually_add_account).performClick();
        // The dialog only starts EnterKeyActivity by intent; that same intent is replayed into
        // Robolectric so the screen receives whatever extras the main screen put on it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EnterKeyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EnterKeyActivity.class, started).setup().get();
    }

    static void submit(EnterKeyActivity activity, String name, String key) {
        ((EditText) activity.findViewById(R.id.account_name)).setText(name);
        ((EditText) activity.findViewById(R.id.key_value)).setText(key);
        // The right button is the submit action; validation runs on this click, not while text is
        // typed.
        activity.findViewById(R.id.right_button).performClick();
        idle();
    }

    @Test
    public void shortOrIllegalKeyShowsErrorOnField() {
        EnterKeyActivity activity = openFromMainScreen();
        EditText key = activity.findViewById(R.id.key_value);
        key.setText("ABCDEFGH");
        // Setting text alone triggers no validation, so the error stays null until submit.
        assertNull(key.getError());  // not while typing
        submit(activity, "someone", "ABCDEFGH");
        // Eight characters are expected to fail as too short.
        assertEquals(activity.getString(R.string.enter_key_too_short), String.valueOf(key.getError()));
        submit(activity, "someone", "ABCDEFGH8");
        // One character longer, but 8 lies outside the Base32 alphabet (A to Z and 2 to 7), so the
        // error switches to the illegal-character message.
        assertEquals(activity.getString(R.string.enter_key_illegal_char), String.valueOf(key.getError()));
        // On either error the screen stays open for correction.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testingAccountWithFixedKeySavesOfflineUnderMaskedName() {
        EnterKeyActivity activity = openFromMainScreen();
        submit(activity, "testing", Constant.TESTING_KEY);
        AccountDb db = DependencyInjector.getAccountDb();
        // The account is stored under a masked name; the assertions expect the first letter and
        // the last two letters kept in upper case and the rest turned to X.
        assertTrue(db.nameExists("TXXXXNG"));
        assertEquals(AccountDb.OtpType.TOTP, db.getType("TXXXXNG"));
        assertTrue(activity.isFinishing());

        // A second identical submission cannot reuse TXXXXNG, so the suffix _01 is added.
        submit(openFromMainScreen(), "testing", Constant.TESTING_KEY);  // the name is taken: next free one
        assertTrue(db.nameExists("TXXXXNG_01"));
    }

    @Test
    public void testingAccountWithAnotherKeyFails() {
        EnterKeyActivity activity = openFromMainScreen();
        submit(activity, "testing", RFC_SECRET);
        assertEquals(activity.getString(R.string.binded_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // getNames returns a count, and 0 shows that the rejected testing key stored nothing.
        assertEquals(0, DependencyInjector.getAccountDb().getNames(new ArrayList<String>()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyBindsThroughServiceOnceAndWrongKeyFails() throws Exception {
        // Each pair rewrites text in the service's data file before the service starts: the
        // 16-character value before |ES becomes the 32-character RFC_SECRET before |ES, the key
        // that the bobby submission at the end binds with.
        TwoFaService service = startService("GEZDGNBVGY3TQOJQ|ES", RFC_SECRET + "|ES");
        EnterKeyActivity wrong = openFromMainScreen();
        submit(wrong, "alice", "KRSXG5CTMVRXEZLU");
        // A key the service does not accept for alice produces the bind-failure alert.
        waitForAlert(wrong.getString(R.string.binded_fail));

        EnterKeyActivity bind = openFromMainScreen();
        submit(bind, "alice", "JBFHX9CSUMMI2IFV");
        // Binding runs in the background, so waitFor keeps idling the looper until the screen
        // finishes.
        waitFor(bind::isFinishing);
        assertEquals("JBFHX9CSUMMI2IFV", DependencyInjector.getAccountDb().getSecret("AXXCE"));
        // Binding also registers a device for ALICE on the service side.
        assertFalse(service.account("ALICE").device.isEmpty());

        EnterKeyActivity again = openFromMainScreen();
        submit(again, "alice", "JBFHX9CSUMMI2IFV");
        // Submitting the same account and key again gets the already-bound alert instead.
        waitForAlert(again.getString(R.string.binded_already));

        EnterKeyActivity longKey = openFromMainScreen();  // a long key: its fifth character is cut out
        // The submitted key is 5 + 28 = 33 characters; dropping the fifth character, the dash,
        // leaves exactly RFC_SECRET, which is then stored under BXXBY.
        submit(longKey, "bobby", "GEZD-" + RFC_SECRET.substring(4));
        waitFor(longKey::isFinishing);
        assertEquals(RFC_SECRET, DependencyInjector.getAccountDb().getSecret("BXXBY"));
    }
}
