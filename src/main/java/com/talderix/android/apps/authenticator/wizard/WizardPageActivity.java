package com.talderix.android.apps.authenticator.wizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talderix.android.apps.authenticator.testability.TestableActivity;
import com.talderix.android.apps.authenticator2.R;

import java.io.Serializable;

/**
 * A page of a wizard: the page's own content above a right-hand button that moves on.
 *
 * @param <T> the state the wizard's pages pass on
 */
public abstract class WizardPageActivity<T extends Serializable> extends TestableActivity {
    protected Button mRightButton;

    /** Shows the layout as this page's content, in the wizard's frame. */
    protected void setPageContentView(int layoutResId) {
        setContentView(R.layout.wizard_page);
        getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.page_content), true);
        mRightButton = (Button) findViewById(R.id.right_button);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonPressed();
            }
        });
    }

    protected void onRightButtonPressed() {
    }

    /** Leaves the wizard, back to the screen that opened it. */
    protected void exitWizard() {
        finish();
    }
}
