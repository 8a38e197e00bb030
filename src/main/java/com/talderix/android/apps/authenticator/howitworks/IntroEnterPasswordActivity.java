package com.talderix.android.apps.authenticator.howitworks;

import android.os.Bundle;

import com.talderix.android.apps.authenticator.wizard.WizardPageActivity;
import com.talderix.android.apps.authenticator2.R;

import java.io.Serializable;

/**
 * How it works: sign in with the password, then enter the code this app shows.
 */
public class IntroEnterPasswordActivity extends WizardPageActivity<Serializable> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContentView(R.layout.howitworks_enter_password);
    }

    @Override
    protected void onRightButtonPressed() {
        exitWizard();
    }
}
