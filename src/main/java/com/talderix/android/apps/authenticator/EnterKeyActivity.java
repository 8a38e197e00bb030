/*
 * Wizard page where the user types or pastes a Base32 secret and an account name, picks TOTP or
 * HOTP, and binds the account. Each edit revalidates the key without showing errors. Pressing the
 * right button uppercases both inputs, then either runs a local test binding or, when the key
 * decodes to enough bytes, starts a BindUserDevice web call whose reply arrives through a Handler.
 * On a success reply the account name is masked and the secret is saved through
 * AuthenticatorActivity before the wizard exits. The page can be prefilled once from static fields
 * on AuthenticatorActivity, which it then clears.
 */
package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talderix.android.apps.authenticator.Common.Constant;
import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.talderix.android.apps.authenticator.wizard.WizardPageActivity;
import com.talderix.android.apps.authenticator2.R;

import java.io.Serializable;

/**
 * An activity that lets the user enter an account name and a secret code.
 */
public class EnterKeyActivity extends WizardPageActivity<Serializable> implements TextWatcher {
    /**
     * Compared with the decoded byte count in validateKeyAndUpdateStatus; a key that decodes to
     * fewer bytes gets the too-short error.
     */
    private static final int MIN_KEY_BYTES = 10;  // 16 characters in Base32


    private EditText mKeyEntryField;
    private Spinner mType;

    private Button mButtonPaste;

    private EditText mAccountName;

    /**
     * Kept in a field so the reply Handler can read resultObject from the task that posted to it.
     */
    private CallWebServiceAsyncTask pbTask;
    /**
     * Set only in onCreate to this activity; it is cast to Activity for the dialogs shown from the
     * Handler and from the offline path.
     */
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //setup theme from shared prefs
        SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
        // A Theme value of 1, also the default when nothing is stored, selects AuthenticatorTheme;
        // any other value selects the light theme. setTheme has to run before super.onCreate and
        // the content view so the views are built with it.
        int theme = prefs.getInt("Theme", 1);
        if (theme == 1) {
            setTheme(R.style.AuthenticatorTheme);
        } else {
            setTheme(R.style.AuthenticatorThemeLight);
        }

        super.onCreate(savedInstanceState);
        setPageContentView(R.layout.enter_key);

        ctx = this;

        mKeyEntryField = (EditText) findViewById(R.id.key_value);
        mAccountName = (EditText) findViewById(R.id.account_name);
        // Prefill happens only when both static values are non-empty; they are then cleared so the
        // data is used once.
        if(!AuthenticatorActivity.mAccount.equals("") && !AuthenticatorActivity.mManualSetupCode.equals("")) {
            mAccountName.setText(AuthenticatorActivity.mAccount);
            mKeyEntryField.setText(AuthenticatorActivity.mManualSetupCode);
            AuthenticatorActivity.mManualSetupCode = "";
            AuthenticatorActivity.mAccount = "";
        }
        mType = (Spinner) findViewById(R.id.type_choice);

        mButtonPaste = (Button)findViewById(R.id.btnPaste);
        mButtonPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only a plain-text primary clip is pasted, and only its first item; the pasted
                // text replaces the whole field, which fires afterTextChanged.
                if (clipboard.hasPrimaryClip()) {
                    ClipDescription description = clipboard.getPrimaryClipDescription();
                    boolean hasText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                    // paste only plain text
                    if (hasText) {
                        ClipData clipData = clipboard.getPrimaryClip();
                        ClipData.Item item = clipData.getItemAt(0);
                        String pasteData = item.getText().toString();
                        mKeyEntryField.setText(pasteData);
                    }
                }
            }
        });
        // Initialize type picker

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mType.setAdapter(adapter);

        // Registered after the prefill, so setting the prefilled key does not trigger validation.
        mKeyEntryField.addTextChangedListener(this);
        mRightButton.setText(R.string.enter_key_page_add_button);
    }

    /**
     * Returns the entered key after normalizing it.
     */
    private String getEnteredKey() {
        // The text is trimmed first. For entries longer than 20 characters, index 4 is always
        // dropped, and the third piece starts at max(17, length-6): a 26-character entry loses
        // only index 4, a 22-character entry also loses index 16, and a 21-character entry loses
        // indexes 4, 15 and 16.
        String userEnteredKey = mKeyEntryField.getText().toString().trim();

        // Long entries have fixed positions cut out before decoding.
        if (userEnteredKey.length() > 20)
            userEnteredKey = userEnteredKey.substring(0, 4) + userEnteredKey.substring(5, userEnteredKey.length() - 6) + userEnteredKey.substring(Math.max(17, userEnteredKey.length() - 6), userEnteredKey.length());

        String normalizedKey = userEnteredKey
                .replace('1', 'I')
                .replace('0', 'O');

        return normalizedKey;
    }

    /**
     * Validates the key and shows or clears the error on the key field accordingly.
     *
     * @param displayError try to display err to user if true; don't, otherwise
     * @return true if the key is valid
     */
    private boolean validateKeyAndUpdateStatus(boolean displayError) {
        String normalizedKey;

        try {
            normalizedKey = getEnteredKey();
            // A DecodingException goes to the illegal-character error, and a decodable key shorter
            // than MIN_KEY_BYTES gets the too-short error. With displayError false, both paths
            // clear the error instead of showing it but still return false.
            byte[] decoded = Base32String.decode(normalizedKey);
            if (decoded.length < MIN_KEY_BYTES) {
                mKeyEntryField.setError(displayError
                        ? getString(R.string.enter_key_too_short)
                        : null);
                return false;
            }
        } catch (Base32String.DecodingException e) {
            mKeyEntryField.setError(displayError
                    ? getString(R.string.enter_key_illegal_char)
                    : null);
            return false;
        }

        // Done checking for validity of key
        mKeyEntryField.setError(null);
        return true;
    }

    @Override
    protected void onRightButtonPressed() {
        // Both fields are uppercased before any check. Rewriting the key text fires
        // afterTextChanged, and the account name that is compared with TESTING and sent to the
        // server is the uppercased one.
        mAccountName.setText(mAccountName.getText().toString().toUpperCase());
        AccountDb.OtpType mode;
        // A spinner position equal to the TOTP enum value selects TOTP; every other position
        // selects HOTP.
        if (mType.getSelectedItemPosition() == AccountDb.OtpType.TOTP.value) {
            mode = AccountDb.OtpType.TOTP;
        } else {
            mode = AccountDb.OtpType.HOTP;
        }
        mKeyEntryField.setText(mKeyEntryField.getText().toString().toUpperCase());

        // The account name TESTING skips both key validation and the server, and binds locally
        // through OfflineBindAccount.
        if (mAccountName.getText().toString().toUpperCase().equals("TESTING")) {
            OfflineBindAccount(mode);
            return;
        }


        if (validateKeyAndUpdateStatus(true)) {
            Log.d("validated", "key");
            final AccountDb.OtpType type = mode;

            // Receives the message posted by the task and reads the result from pbTask. A null
            // method name shows an error dialog, and replies for other methods are ignored. For
            // BindUserDevice, 1 saves and exits, 0 means the account is already bound, and
            // anything else is a failure.
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String retValue = (String) pbTask.resultObject.retObj;
                    String methodName = pbTask.resultObject.MethodName;
                    if (methodName == null) {
                        Utilities.showDialog((Activity) ctx, "Return error.104");
                        return;
                    }

                    if(!methodName.equals("BindUserDevice")) {
                        return;
                    } else {
                        if (retValue.equals("1")) {
                            //success
                            String maskedUser = mAccountName.getText().toString();
                            // The stored name becomes the first character, length-3 X's, then the
                            // last two characters, so its length is kept: ABCDE becomes AXXDE.
                            // Names of three or fewer characters are stored unchanged.
                            if (maskedUser.length() > 3) {
                                String tempuser = maskedUser.substring(0, 1);
                                for (int i = 0; i < maskedUser.length() - 3; i++) {
                                    tempuser += "X";
                                }
                                tempuser += maskedUser.substring(maskedUser.length() - 3 + 1, maskedUser.length());
                                maskedUser = tempuser;
                            }

                            // The key is re-read and normalized from the field when the reply
                            // arrives, not captured when the request was sent.
                            AuthenticatorActivity.saveSecret(ctx, maskedUser, getEnteredKey(), null, type, AccountDb.DEFAULT_HOTP_COUNTER);

                            Utilities.showDialog((Activity) ctx, getString(R.string.binded_success));
                            exitWizard();
                        } else if (retValue.equals("0")) {
                            //already exists
                            Utilities.showDialog((Activity) ctx, getString(R.string.binded_already));
                        } else {
                            Utilities.showDialog((Activity) ctx, getString(R.string.binded_fail));
                        }
                    }
                }
            };
            // The arguments are the account name, a device ID chosen by notification type
            // (DeviceID when Type equals Constant.str_Channel, otherwise JPushDeviceID), and the
            // normalized key.
            pbTask = new CallWebServiceAsyncTask("BindUserDevice", (Activity) ctx, mHandler,
                    true, new Object[]{mAccountName.getText().toString(), Settings.UserInfo.Notification.Type.equals(Constant.str_Channel) ? Settings.UserInfo.Notification.DeviceID : Settings.UserInfo.Notification.JPushDeviceID, getEnteredKey()});
            pbTask.execute(0);

        }
    }

    private void OfflineBindAccount(AccountDb.OtpType mode) {
        // Accepts only a normalized key equal to Constant.TESTING_KEY. It then masks and saves the
        // account the same way a successful server reply does, with no network call.
        if (!getEnteredKey().equals(Constant.TESTING_KEY)) {
            Utilities.showDialog((Activity) ctx, getString(R.string.binded_fail));
            return;
        }

        String maskedUser = mAccountName.getText().toString();
        if (maskedUser.length() > 3) {
            String tempuser = maskedUser.substring(0, 1);
            for (int i = 0; i < maskedUser.length() - 3; i++) {
                tempuser += "X";
            }
            tempuser += maskedUser.substring(maskedUser.length() - 3 + 1, maskedUser.length());
            maskedUser = tempuser;
        }

        AuthenticatorActivity.saveSecret(ctx, maskedUser, getEnteredKey(), null, mode, AccountDb.DEFAULT_HOTP_COUNTER);
        Utilities.showDialog((Activity) ctx, getString(R.string.binded_success));
        exitWizard();
    }

    @Override
    public void afterTextChanged(Editable userEnteredValue) {
        // Validates on every edit without showing errors, so typing clears any error set by the
        // button but never raises a new one.
        validateKeyAndUpdateStatus(false);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // No-op
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // No-op
    }
}
