/*
 * A spinner-style progress dialog that the user cannot close by touching outside, through cancel,
 * or with the back key, because onBackPressed is overridden with an empty body.
 */
package com.talderix.android.apps.authenticator.Common;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
    }
}
