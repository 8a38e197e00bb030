package com.talderix.android.apps.authenticator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator.testability.TestableActivity;
import com.talderix.android.apps.authenticator2.R;

/**
 * Shows a counter-based account's check code: the code of counter 0, which tells whether the key
 * was entered right without using up one of the account's codes.
 */
public class CheckCodeActivity extends TestableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
        if (prefs.getInt("Theme", 1) == 1) {
            setTheme(R.style.AuthenticatorTheme);
        } else {
            setTheme(R.style.AuthenticatorThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_code);

        String user = getIntent().getStringExtra("user");
        String secret = DependencyInjector.getAccountDb().getSecret(user);
        ((TextView) findViewById(R.id.check_code_account)).setText(user);
        ((TextView) findViewById(R.id.check_code_value)).setText(
                OtpProvider.generateCode(AccountDb.getSigningOracle(secret), 0, null));
    }
}
