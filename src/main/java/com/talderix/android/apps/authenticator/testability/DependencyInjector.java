/*
 * Holds the shared objects in static fields, creating them lazily from the Context given to
 * configure, which must run before the first getter. The OtpSource is built on the same AccountDb
 * that getAccountDb returns, so the code generator and the account screens use one database.
 */
package com.talderix.android.apps.authenticator.testability;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderix.android.apps.authenticator.AccountDb;
import com.talderix.android.apps.authenticator.OptionalFeatures;
import com.talderix.android.apps.authenticator.OtpProvider;
import com.talderix.android.apps.authenticator.OtpSource;
import com.talderix.android.apps.authenticator.TotpClock;
import com.talderix.android.apps.authenticator.dataimport.ImportController;

/**
 * Hands the screens the objects they share, made once for the application's Context.
 */
public final class DependencyInjector {
    private static Context sContext;
    private static AccountDb sAccountDb;
    private static OtpSource sOtpProvider;
    /**
     * Made once when the class loads and, unlike the other fields, kept across configure calls.
     */
    private static final OptionalFeatures sOptionalFeatures = new OptionalFeatures();

    private DependencyInjector() {
    }

    /** Called by the Application at start; objects made for an earlier Context are dropped. */
    public static synchronized void configure(Context context) {
        sContext = context;
        // Cleared so that the next getter builds new objects on the new Context.
        sAccountDb = null;
        sOtpProvider = null;
    }

    public static synchronized AccountDb getAccountDb() {
        if (sAccountDb == null) {
            sAccountDb = new AccountDb(sContext);
        }
        return sAccountDb;
    }

    public static synchronized OtpSource getOtpProvider() {
        if (sOtpProvider == null) {
            sOtpProvider = new OtpProvider(getAccountDb(), new TotpClock());
        }
        return sOtpProvider;
    }

    public static OptionalFeatures getOptionalFeatures() {
        return sOptionalFeatures;
    }

    public static SharedPreferences getSavedSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static ImportController getDataImportController() {
        // Returns a fresh controller on each call; the controller keeps no state of its own.
        return new ImportController();
    }
}
