/*
 * Calls a public method of WebServiceFunction by name, using reflection on a background thread,
 * and can show a progress dialog that cannot be dismissed. The constructor shows the dialog at
 * once and stores the method name, activity, handler and arguments. doInBackground invokes the
 * method with the activity as its first argument, stores the result in resultObject, and sends an
 * empty message to the handler. The handler's owner must read resultObject itself; onPostExecute
 * only dismisses the dialog.
 */
package com.talderix.android.apps.authenticator.connectivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talderix.android.apps.authenticator.Common.MyProgressDialog;
import com.talderix.android.apps.authenticator2.R;

import java.lang.reflect.Method;

public class CallWebServiceAsyncTask extends AsyncTask<Integer, Integer, String> {
    /**
     * Both fields stay null if the lookup or the call throws, because MethodName is set only after
     * invoke returns.
     */
    public class ResultObject {
        public String MethodName;
        public Object retObj;
    }

    static private final String LOG_TAG = "PB_ASYNC_TASK";

    private Activity mParent;
    private boolean mIsPOEMSBar;
    private Class<?> mActivityCls;
    public ProgressDialog pbM;
    private Handler mhandler;
    private String mMethodName;
    private boolean mShowProgressBar;
    private Object[] mParams;
    Method method;

    public ResultObject resultObject = new ResultObject();

    /**
     * Creates and shows a dialog, so it must run on the UI thread.
     */
    public CallWebServiceAsyncTask(String MethodName, Activity parent, Handler handler, boolean showProgressBar, Object... params) {
        mShowProgressBar = showProgressBar;
        if (showProgressBar) {
            try {
                // creating progress dialog
                pbM = new MyProgressDialog(parent);
                pbM.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pbM.setMessage(parent.getString(R.string.Loading));
                // Still display bar when click outside
                pbM.setCancelable(false);
                pbM.setCanceledOnTouchOutside(false);

                // A failure here is only logged, so the task is still built and pbM may exist
                // without showing.
                pbM.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        mParent = parent;
        mMethodName = MethodName; // set to private var
        mhandler = handler; // set to private var
        mParams = params;

    }

    // check progbar is showing
    public boolean isProgBarShowing() {
        try {
            // Returns false if checking the dialog throws.
            return (pbM != null && pbM.isShowing());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Forwards only the first progress value.
        super.onProgressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {

        if (mShowProgressBar) {
            try {
                if (pbM != null && pbM.isShowing()) {
                    pbM.dismiss();
                }
                pbM = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected String doInBackground(Integer... params) {
        // Without extra arguments, only a method whose single parameter is Context is looked up.
        if (mParams.length > 0) {
            WebServiceFunction webObj = new WebServiceFunction();
            try {

                // the target method takes a Context followed by the given params
                Class<?>[] clsParams = new Class[mParams.length + 1];
                clsParams[0] = Context.class;
                for (int i = 1; i <= mParams.length; i++) {
                    // getClass gives the runtime class, and getMethod needs an exact match. For
                    // example, arguments ("abc", 5) search for (Context, String, Integer), not for
                    // a primitive int. A null argument throws here; the exception is caught and
                    // the call is skipped.
                    clsParams[i] = mParams[i - 1].getClass();
                }
                method = webObj.getClass().getMethod(mMethodName, clsParams);
                Object[] tmpParams = new Object[mParams.length + 1];
                tmpParams[0] = mParent;
                for (int i = 1; i <= mParams.length; i++) {
                    tmpParams[i] = mParams[i - 1];
                }

                // Lookup or invocation failures leave resultObject unchanged and are only logged.
                resultObject.retObj = method.invoke(webObj, tmpParams);
                resultObject.MethodName = mMethodName;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            WebServiceFunction webObj = new WebServiceFunction();
            try {

                method = webObj.getClass().getMethod(mMethodName, Context.class);

                resultObject.retObj = method.invoke(webObj, mParent);
                resultObject.MethodName = mMethodName;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The dialog is dismissed here, before the handler is signalled; onPostExecute repeats the
        // check and also clears pbM.
        if (mShowProgressBar) {
            try {
                if (pbM != null && pbM.isShowing()) {
                    pbM.dismiss();
                }
            } catch (Exception ex) {
                System.out.print("doInBackground");
                ex.printStackTrace();
            }
        }
        // The message carries no data and only signals that the call has finished.
        mhandler.sendMessage(new Message());
        // onPostExecute ignores this value.
        return "finished";
    }

}
