/*
 * Stand-in for the earlier app's account export (that app is another program): the content provider
 * it exports at content://com.talderix.android.apps.authenticator.export/accounts, with the columns
 * name, secret, type (0 time based, 1 counter based) and counter, over accounts it holds in memory.
 */
package oldapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AccountExportProvider extends ContentProvider {
    public static final String AUTHORITY = "com.talderix.android.apps.authenticator.export";
    private static final String[] COLUMNS = {"name", "secret", "type", "counter"};

    private final List<Object[]> accounts = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] account : accounts) {
            cursor.addRow(account);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Object[] account = new Object[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            account[i] = values.get(COLUMNS[i]);
        }
        accounts.add(account);
        return ContentUris.withAppendedId(uri, accounts.size());
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.oldapp.account";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
