/*
 * Opens two simple screens on their own and checks that each finishes when its buttons are
 * clicked.
 */
package com.talderix.android.apps.authenticator;

import static org.junit.Assert.assertTrue;

import com.talderix.android.apps.authenticator.howitworks.IntroEnterPasswordActivity;
import com.talderix.android.apps.authenticator2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void approveScreenClosesOnEitherButton() {
        // Each button is tested on a fresh instance, because the first click already finishes the
        // screen.
        ApproveActivity approve = Robolectric.buildActivity(ApproveActivity.class).setup().get();
        approve.findViewById(R.id.btnApprove).performClick();
        assertTrue(approve.isFinishing());
        ApproveActivity deny = Robolectric.buildActivity(ApproveActivity.class).setup().get();
        deny.findViewById(R.id.btnDeny).performClick();
        assertTrue(deny.isFinishing());
    }

    @Test
    public void howItWorksOpensAndClosesOnItsButton() {
        // The right button alone closes the intro screen.
        IntroEnterPasswordActivity intro = Robolectric.buildActivity(IntroEnterPasswordActivity.class).setup().get();
        intro.findViewById(R.id.right_button).performClick();
        assertTrue(intro.isFinishing());
    }
}
