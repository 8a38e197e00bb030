package com.talderix.android.apps.authenticator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The accounts stored on this device: name, secret key, counter and code type, in SQLite.
 */
public class AccountDb {
    public static final Integer DEFAULT_HOTP_COUNTER = 0;

    private static final String TABLE = "accounts";
    private static final String NAME = "name";
    private static final String SECRET = "secret";
    private static final String COUNTER = "counter";
    private static final String TYPE = "type";

    /**
     * The code types. {@code value} is the type's position in R.array.type.
     */
    public enum OtpType {
        TOTP(0),  // time based
        HOTP(1);  // counter based

        public final int value;

        OtpType(int value) {
            this.value = value;
        }

        public static OtpType fromValue(int value) {
            return value == HOTP.value ? HOTP : TOTP;
        }
    }

    private final SQLiteDatabase mDatabase;

    public AccountDb(Context context) {
        mDatabase = context.openOrCreateDatabase("databases", Context.MODE_PRIVATE, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + NAME + " TEXT PRIMARY KEY NOT NULL, "
                + SECRET + " TEXT NOT NULL, " + COUNTER + " INTEGER DEFAULT 0, " + TYPE + " INTEGER)");
    }

    /**
     * The HMAC-SHA1 signer for a Base32 secret, or null when the secret doesn't decode.
     */
    public static Mac getSigningOracle(String secret) {
        try {
            byte[] key = Base32String.decode(secret);
            Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(key, ""));
            return mac;
        } catch (Base32String.DecodingException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Adds the account names to {@code result} and returns how many there are. */
    public int getNames(Collection<String> result) {
        Cursor cursor = mDatabase.query(TABLE, new String[]{NAME}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public boolean nameExists(String name) {
        return DatabaseUtils.queryNumEntries(mDatabase, TABLE, NAME + " = ?", new String[]{name}) > 0;
    }

    public String getSecret(String name) {
        Cursor cursor = getAccount(name);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(SECRET)) : null;
        } finally {
            cursor.close();
        }
    }

    public OtpType getType(String name) {
        Cursor cursor = getAccount(name);
        try {
            return cursor.moveToFirst() ? OtpType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow(TYPE))) : null;
        } finally {
            cursor.close();
        }
    }

    public Integer getCounter(String name) {
        Cursor cursor = getAccount(name);
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(COUNTER)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves the account under {@code name}, replacing the one stored as {@code oldName}, if any.
     */
    public void update(String name, String secret, String oldName, OtpType type, Integer counter) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(SECRET, secret);
        values.put(TYPE, type.value);
        values.put(COUNTER, counter);
        int updated = mDatabase.update(TABLE, values, NAME + " = ?", new String[]{oldName});
        if (updated == 0) {
            mDatabase.insert(TABLE, null, values);
        }
    }

    public void delete(String name) {
        mDatabase.delete(TABLE, NAME + " = ?", new String[]{name});
    }

    /** True for a Google mail address, whose account holds more than this device's key. */
    public boolean isGoogleAccount(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith("@gmail.com") || lower.endsWith("@google.com");
    }

    private Cursor getAccount(String name) {
        return mDatabase.query(TABLE, null, NAME + " = ?", new String[]{name}, null, null, null);
    }
}
