package com.talderix.android.apps.authenticator;

import android.app.Application;

import com.talderix.android.apps.authenticator.testability.DependencyInjector;

/**
 * Gives DependencyInjector the application's Context before any screen opens.
 */
public class AuthenticatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DependencyInjector.configure(getApplicationContext());
    }
}
