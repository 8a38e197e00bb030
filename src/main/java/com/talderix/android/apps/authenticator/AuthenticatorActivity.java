package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talderix.android.apps.authenticator.Common.Constant;
import com.talderix.android.apps.authenticator.Common.MyProgressDialog;
import com.talderix.android.apps.authenticator.Common.NotificationMessage;
import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.talderix.android.apps.authenticator.connectivity.MyVolleySingleton;
import com.talderix.android.apps.authenticator.connectivity.WebServiceFunction;
import com.talderix.android.apps.authenticator.dataimport.ImportController;
import com.talderix.android.apps.authenticator.howitworks.IntroEnterPasswordActivity;
import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator.testability.TestableActivity;
import com.talderix.android.apps.authenticator2.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for the authenticator. Provides access to all features
 * (setting/scanning barcode, displaying PIN codes, and triggering the account
 * update process). Also displays the instructions for first-time users.
 */
public class AuthenticatorActivity extends TestableActivity {

	/**
	 * Item ids for the account context menu. onContextItemSelected switches on them, and
	 * CHECK_KEY_VALUE_ID is added only for HOTP accounts.
	 */
	public static final int CHECK_KEY_VALUE_ID = 0;
	public static final int RENAME_ID = 1;
	public static final int REMOVE_ID = 2;
	static final int COPY_TO_CLIPBOARD_ID = 3;
	public static final int REBIND_ID = 4;
	public static final int NOTIFICATION_SETTING_ID = 5;
	public static final int ATTENTION_ID = 6;
	
	/**
	 * Request code passed to startActivityForResult in scanBarcode. onActivityResult ignores
	 * results that carry any other code.
	 */
	static final int SCAN_REQUEST = 31337;
	/**
	 * Action that handleIntent turns into scanBarcode. getLaunchIntentActionScanBarcode builds an
	 * explicit intent with it.
	 */
	static final String ACTION_SCAN_BARCODE =
			AuthenticatorActivity.class.getName() + ".ScanBarcode";
	/**
	 * Dialog ids for onCreateDialog. The numeric ids used directly in this class are 0 (scanner
	 * missing), 3 and 7 (bad QR content or secret) and 8 (add account).
	 */
	static final int DIALOG_ID_SAVE_KEY = 13;
	static final int DIALOG_ID_SHOW_TERMS = 14;
	/**
	 * Dialog suggesting the uninstallation of the old app.
	 */
	static final int DIALOG_ID_UNINSTALL_OLD_APP = 12;
	
	private static final String LOCAL_TAG = "AuthenticatorActivity";
	
	/**
	 * Scheme that a scanned or intent URI must carry. interpretScanResult compares it exactly, and
	 * parseSecret compares the lower-cased form.
	 */
	private static final String OTP_SCHEME = "cqauth";
	/**
	 * Authority values that choose the OTP type in parseSecret. Any other authority is rejected
	 * with dialog 3.
	 */
	private static final String TOTP = "totp";
	private static final String HOTP = "hotp";
	/**
	 * Number of milliseconds the click listener for the next OTP button will be
	 * disabled after the button is clicked.
	 */
	private static final long HOTP_MIN_TIME_INTERVAL_BETWEEN_CODES = 5000;
	/**
	 * After this many milliseconds a shown HOTP code is replaced by the empty-pin placeholder,
	 * unless a newer code was shown in the meantime.
	 */
	private static final long HOTP_DISPLAY_TIMEOUT = 120000; // 2 mins
	
	/**
	 * URI parameter for the secret key used in a provisioning URI.
	 */
	private static final String SECRET_PARAM = "secret";
	
	/**
	 * URI parameter for the counter value for HOTP in a provisioning URI.
	 */
	private static final String COUNTER_PARAM = "counter";
	
	/**
	 * URI parameter for the company code in a provisioning URI.
	 */
	private static final String COMPANYCODE_PARAM = "companycode";
	
	/**
	 * Time intervals (in milliseconds) at which the TOTP countdown indicators
	 * are updated.
	 */
	private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 100;

	/**
	 * Duration (in milliseconds) of the vibration after a secret is saved.
	 */
	private static final long VIBRATE_DURATION = 200;
	
	/** Scale factors of the PIN text for a normal PIN and the empty PIN placeholder. */
	private static final float PIN_TEXT_SCALEX_NORMAL = 1.0f;
	/**
	 * Used while the row shows the R.string.empty_pin placeholder, so the placeholder renders
	 * slightly narrower than a real code.
	 */
	private static final float PIN_TEXT_SCALEX_UNDERSCORE = 0.87f;
		
	/**
	 * Bundle keys under which onSaveInstanceState stores the uninstall intent and the pending
	 * save-key parameters, for onCreate to restore.
	 */
	private static final String KEY_OLD_APP_UNINSTALL_INTENT = "oldAppUninstallIntent";
	private static final String KEY_SAVE_KEY_DIALOG_PARAMS = "saveKeyDialogParams";
	/**
	 * Progress dialog shown while a bind request runs. bindAccount creates it lazily, and
	 * mProgressBarDismissHandler sets it back to null.
	 */
	private ProgressDialog pbM;
	
	private TotpCountdownTask mTotpCountdownTask;
	private TotpCounter mTotpCounter;
	private TotpClock mTotpClock;
	/**
	 * Fraction of the current TOTP time step still remaining. It is 1.0 right after a new code and
	 * falls toward 0, and every countdown indicator is drawn from it.
	 */
	private double mTotpCountdownPhase;

	/**
	 * One entry per list row, in the order AccountDb.getNames returns. The adapter reads this
	 * array, and refreshUserList replaces it when the row count changes or accounts were modified.
	 */
	private PinInfo[] mUsers = new PinInfo[0];
	
	// Shows pending notification messages
	private Handler mNotificationMessageHandler;
	/**
	 * Fires every second and posts to mNotificationMessageHandler. It is cancelled in onPause and
	 * rebuilt in onResume, because a cancelled java.util.Timer cannot schedule tasks again.
	 */
	private Timer timerNotificationMsg;
	private TimerTask taskNotificationMsg;
	private ListView mUserList;
	private PinListAdapter mUserAdapter;
	/** Intent for use when starting the uninstallation of the old app. */
	private Intent mOldAppUninstallIntent;
	/**
	 * Guards importDataFromOldAppIfNecessary, so that onCreate and onResume do not start a second
	 * import while one is running.
	 */
	private boolean mDataImportInProgress;
	private AccountDb mAccountDb;
	private OtpSource mOtpProvider;
	private SaveKeyDialogParams mSaveKeyDialogParams;
	/**
	 * Set while a key supplied by an intent is being bound. Further such intents are ignored until
	 * the bind reply or the dismissal of an error dialog clears it.
	 */
	private boolean mSaveKeyIntentConfirmationInProgress;
	private View mContentNoAccounts;
	private View mContentAccountsPresent;
	private TextView mEnterPinPrompt;
	private SharedPreferences mSettings;
	
	String regid;
	static int thisVersion;
	ToggleButton toggleNews, toggleOrdersConfirmation,toggleMsgPopup;
	TextView txtLanguage;
	Context ctx;
	private Handler saveRegistrationIDHandler,saveJPushRegIDHandler;
	private Handler mProgressBarDismissHandler;
	
	/**
	 * pbTask holds the latest web call whose handler reads its result back through this field.
	 * setUserApprovalTask does the same for approve and reject replies.
	 */
	private CallWebServiceAsyncTask pbTask,setUserApprovalTask;
	
	String AcceptedTC;
	/**
	 * Account and setup code from the last bind intent. They are static so that dialog and
	 * background callbacks can read them, and parseSecret also checks mAccount for the offline
	 * test account.
	 */
	static String mAccount ="";
	static String mManualSetupCode = "";
	private static int cntNotificationRegRetry = 0;
	
	/**
	 * Sequence number passed to each JPush tag call. It is pre-incremented, so consecutive calls
	 * get distinct values.
	 */
	private int jpushSquence=0;
	/**
	 * Process-wide holder for the device identity. getAllStoredPrefs fills it from preferences,
	 * and the store methods keep DeviceID and JPushDeviceID in step with what they persist.
	 */
	public static class Device{
		public static String Id= "";
		public static String DeviceID = "";
		public static Boolean IsDeviceIDSaved = false;		
		public static String JPushDeviceID = "";
		public static String Name = "";
		public static String Status = "";
		public static String SetupCode = "";
	}
	private static final String GooglePlayStorePackageNameOld = "com.google.market";
	private static final String GooglePlayStorePackageNameNew = "com.android.vending";
	/**
	 * Parallel lists in which one index gives both a language code and its display name. Lookups
	 * go through indexOf in one list and get in the other, so the two orders must match.
	 */
	ArrayList<String> languageCodeArray = new ArrayList<String>();
	ArrayList<String> languageNameArray = new ArrayList<String>();
	/**
	 * Called once from onCreate. A second call would append every entry again, doubling the rows
	 * of the language picker.
	 */
	private void initLanguage(){
		languageCodeArray.add("EN");
		languageCodeArray.add("ZH");
		languageNameArray.add("English");
		languageNameArray.add(getString(R.string.ZH));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so that views are
		// inflated with it. Stored value 1, the default, selects AuthenticatorTheme; any other
		// value selects the light style.
		int theme = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("Theme", 1);
		if (theme == 1) {
			this.setTheme(R.style.AuthenticatorTheme);
		} else {
			this.setTheme(R.style.AuthenticatorThemeLight);
		}
		super.onCreate(savedInstanceState);
		mAccountDb = DependencyInjector.getAccountDb();
		mOtpProvider = DependencyInjector.getOtpProvider();
		 
		setTitle(R.string.app_name);
		
		// The counter and the clock are handed to each TotpCountdownTask built in
		// updateCodesAndStartTotpCountdownTask.
		mTotpCounter = mOtpProvider.getTotpCounter();
		mTotpClock = mOtpProvider.getTotpClock();
		
		setContentView(R.layout.main);
		Button btnCircleAdd = (Button) findViewById(R.id.btnCircleAdd);
		
		btnCircleAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void  onClick(View v) {
				addAccount();
			}
		});
		
		// Loads the Device fields, and may queue the terms dialog when AcceptedTC is not T.
		getAllStoredPrefs();
		
		// SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE and CHINESE all report the language code zh, so
		// any Chinese locale sets ZH and any other language sets EN. The result becomes the
		// default notification language.
		if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
			Settings.UserInfo.Notification.Language = "ZH";
		} else if(Locale.getDefault().getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
			Settings.UserInfo.Notification.Language = "ZH";
		}else if(Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
			Settings.UserInfo.Notification.Language = "ZH";
		}else if(Locale.getDefault().getLanguage().contains("zh")) {
			Settings.UserInfo.Notification.Language = "ZH";
		} else{
			Settings.UserInfo.Notification.Language = "EN";
		}
			
		Log.d("Locale", Locale.getDefault().getLanguage() + "-" + Locale.SIMPLIFIED_CHINESE
				 + "-" + Locale.TRADITIONAL_CHINESE + "-" + Locale.CHINESE);
		Log.d("Locale Lang", Settings.UserInfo.Notification.Language);
		initLanguage();
		
		// Rows kept across a configuration change by onRetainNonConfigurationInstance. HOTP rows
		// are re-enabled, so no next-code button stays disabled after the rebuild.
		Object savedState = getLastNonConfigurationInstance();
		if (savedState != null) {
			mUsers = (PinInfo[]) savedState;
			for (PinInfo account : mUsers) {
				if (account.isHotp) {
					account.hotpCodeGenerationAllowed = true;
				}
			}
		}
		// Restores what onSaveInstanceState wrote. Either value may be null.
		if (savedInstanceState != null) {
			mOldAppUninstallIntent = savedInstanceState.getParcelable(KEY_OLD_APP_UNINSTALL_INTENT);
			mSaveKeyDialogParams = (SaveKeyDialogParams) savedInstanceState.getSerializable(
					KEY_SAVE_KEY_DIALOG_PARAMS);
		}
	
		mUserList = (ListView) findViewById(R.id.user_list);
		
		mContentNoAccounts = findViewById(R.id.content_no_accounts);
		mContentAccountsPresent = findViewById(R.id.content_accounts_present);
		// Shows the welcome content when no rows were restored. refreshUserList sets these two
		// views again on every refresh.
		mContentNoAccounts.setVisibility((mUsers.length > 0) ? View.GONE : View.VISIBLE);
		mContentAccountsPresent.setVisibility((mUsers.length > 0) ? View.VISIBLE : View.GONE);
		TextView noAccountsPromptDetails =
				(TextView) findViewById(R.id.details);
		noAccountsPromptDetails.setText(
				Html.fromHtml(getString(R.string.welcome_page_details)));
		findViewById(R.id.how_it_works_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayHowItWorksInstructions();
					}
				});
		// The how-it-works button is wired but hidden.
		findViewById(R.id.how_it_works_button).setVisibility(View.GONE);
		findViewById(R.id.add_account_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAccount();
					}
				});
		

		mEnterPinPrompt = (TextView) findViewById(R.id.enter_pin_prompt);
		// The adapter wraps the mUsers array. The list stays hidden until refreshUserList finds at
		// least one account.
		mUserAdapter = new PinListAdapter(this, R.layout.user_row, mUsers);
		mUserList.setVisibility(View.GONE);
		mUserList.setAdapter(mUserAdapter);
		ctx = this;
		// A tap anywhere on a HOTP row acts like its next-code button, but only while that button
		// is enabled, so the five-second lockout also covers row taps. TOTP rows carry no tag, so
		// tapping them does nothing.
		mUserList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(
						AdapterView<?> parent, View row, int position, long id) {
					NextOtpButtonListener clickListener =
							(NextOtpButtonListener) row.getTag();
					View nextOtp = row.findViewById(R.id.next_otp);
					if ((clickListener != null) && (nextOtp.isEnabled())) {
						clickListener.onClick(row);
					}
					mUserList.sendAccessibilityEvent(
							AccessibilityEvent.TYPE_VIEW_SELECTED);
				}
			});
			

		// Sends the stored registration id to the service, but only while preferences do not
		// already mark it as saved.
		saveRegistrationIDHandler= new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (!Device.IsDeviceIDSaved){ 
					sendRegistrationIdToServer(false);
				}
			}
		};
		// A message with what 1 makes the JPush send run with unbind true. That reloads the stored
		// registration id in SetUserNotificationCallBack.
		saveJPushRegIDHandler= new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (msg.what==1)
					sendJPushRegistrationIdToServer(true);
				else
					sendJPushRegistrationIdToServer(false);
			}
		};
		
		// Runs only on a fresh start: the import, intent handling and the notification from the
		// launch intent. After a restore these steps were already done.
		if (savedInstanceState == null) {
			// This is the first time this activity is being started (i.e. not
			// restoring previous state, which Android takes care of for us)
			DependencyInjector.getOptionalFeatures()
					.onAuthenticatorActivityCreated(this);
			importDataFromOldAppIfNecessary();
			// Check whether we were launched from a barcode scanner app
			handleIntent(getIntent());
			InsertNotiMsgFromOnclick(getIntent());
		}	
		// Starts the chain checkVersion, CheckUpgrade, RegisterDevice, getUserNotification after a
		// one-second delay.
		CheckVersion();
		
		// Created on the main thread, so the timer thread can raise dialogs by posting to it.
		mNotificationMessageHandler= new Handler(){
			@Override
			public void handleMessage(Message msg){
				showNotificationMsg();
			}
		};
		
		// Dismisses and drops the bind progress dialog. runOnUiThread keeps the view work on the
		// main thread, and clearing pbM makes bindAccount build a new dialog next time.
		mProgressBarDismissHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
			    Log.d("PB","handler");
			    if (pbM.isShowing()){
		    		Log.d("PB","isShowing");
		    		runOnUiThread(new Runnable(){
		    			public void run(){
		    				pbM.dismiss();
		    				pbM.hide();
		    				pbM = null;
		    			}
		    		});
		    	}
			}
		};
		
		// Daemon timer, so it does not keep the process alive. onResume cancels this instance and
		// schedules a fresh one.
		timerNotificationMsg = new Timer("timerNotificationMsg", true );
		taskNotificationMsg= new TimerTask() {
	         public void run() {
	        	mNotificationMessageHandler.sendEmptyMessage(0);
	         }
	    };
	    // 0. no delay. 1000. every second
	    timerNotificationMsg.schedule( taskNotificationMsg, 0, 1000);
		
	    cntNotificationRegRetry = getCountOfNotificationRegistration();
	    
	    Handler mDelayHandler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){
	    		new Handler().postDelayed(new Runnable(){
			    	@Override
			    	public void run(){
			    		new Handler().postDelayed(new Runnable(){
			    			public void run(){
			    				
			    			}
			    		}, 3000);			    		
			    	}
			    }, 2500);
	    	}
	    };
	    mDelayHandler.sendEmptyMessage(0);
	}
	/**
	 * Turns the extras of a tapped notification into a queued NotificationMessage, which the
	 * one-second timer then shows. msgLevel defaults to 0 when absent.
	 */
	private void InsertNotiMsgFromOnclick(Intent intent)
	{
			
		//add only if content is present
		if(intent.getExtras()!=null){
			Log.d("display msg",intent.getExtras().toString());
			String title = intent.getExtras().getString("title");
			String remark = intent.getExtras().getString("remark");
			String accode= intent.getExtras().getString("accode");
			String content = intent.getExtras().getString("content");
			Integer msgLevel = intent.getExtras().getInt("msgLevel",0);
			Log.d("msgLevel",msgLevel.toString());
			// Only content is required; title, remark and accode may be null.
			if(content!=null){
				NotificationMessage msgObj= new NotificationMessage(title, content,msgLevel,remark,accode);
				Settings.UserInfo.NotificationMessageList.add(msgObj);
			}
			// Removing the extras stops onResume, which calls this again with the same intent,
			// from queuing the message twice.
			intent.removeExtra("title");
			intent.removeExtra("content");
			intent.removeExtra("msgLevel");			
			intent.removeExtra("remark");
			intent.removeExtra("accode");
			
		}
	}
	
	/**
	 * Runs on every onResume. The dialog cannot be cancelled, so its only button, which opens the
	 * system notification settings, is the way out.
	 */
	private void CheckNotifications(){
		if(!Utilities.areNotificationsEnabled(this)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.NotificationSettingsMsg))
				.setPositiveButton(R.string.Setting, new DialogInterface.OnClickListener() {
	           	       public void onClick(DialogInterface dialog, int id) {
	           	    	// Open Android Settings
	           	    	Utilities.gotoNotificationSettings(AuthenticatorActivity.this);
	           	       }
	           	   });
			builder.create().show();
		}
	}
	
	/**
	 * Compares the version stored in preferences with the installed one. When they are equal,
	 * registration runs at once. Otherwise OnUpgrade must succeed before the new version is
	 * stored, and registration follows a second later.
	 */
	private void CheckUpgrade(){
		int storedVersion = getVersion();
	    int  version = Utilities.getAppVersion(this);
	    Log.d("OLD:" + storedVersion, "NEW:" + version);
	    if (storedVersion == version){
			RegisterDevice();				
		}else{
			// If OnUpgrade returns false, the version is not stored, so the upgrade calls run
			// again on the next launch.
			if (OnUpgrade()){
				storeVersion(version);
				
				new Handler().postDelayed(new Runnable(){
		    		public void run(){
		    			RegisterDevice();
		    		}
				},1000);  
			}
		}
	}
	
	/**
	 * Starts one SetUserNotificationByKey call per stored account, keyed by that account's secret.
	 * It returns true once all calls have been started, without waiting for replies, and false as
	 * soon as reading any account throws.
	 */
	private boolean OnUpgrade(){
		ArrayList<String> usernames = new ArrayList<String>();
		mAccountDb.getNames(usernames);
		int userCount = usernames.size();				
		Log.d("OnUpgrade", String.valueOf(userCount));
		for (int i = 0; i < userCount; i++) {
			String user = usernames.get(i);
			try {					
				String secret = mAccountDb.getSecret(user);
				Log.d("OnUpgrade", "User:" + user);
				Handler mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						
						String retObj = (String) pbTask.resultObject.retObj;
					}
				};	
				// Each iteration replaces pbTask, so only the last call stays reachable through
				// the field.
				pbTask = new CallWebServiceAsyncTask("SetUserNotificationByKey", this, mHandler, true,secret);
				pbTask.execute(0);
			}catch(Exception ex){
				return false;
			}
		}
		return true;
	}
	/**
	 * Fetches this device's notification settings. getUserNotificationCallBack parses the reply
	 * through pbTask.
	 */
	protected void getUserNotification(){
		
	    Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){		
			
				getUserNotificationCallBack();
			}
		};	
		pbTask = new CallWebServiceAsyncTask("GetUserNotification", this, mHandler, true);
		pbTask.execute(0);
	}
	/**
	 * Rebuilds Settings.UserInfo.Notification.AccList from a reply made of records joined by ~#~.
	 * Each record holds fields joined by ~:~, read by position 1 to 5 as accode, language,
	 * function setting, channel type and setup code.
	 */
	protected void getUserNotificationCallBack(){
		String result = (String) pbTask.resultObject.retObj;
		String methodName = pbTask.resultObject.MethodName;			
		// The method-name check discards the result when pbTask was reassigned to another call
		// before this handler ran.
		if(methodName == null)return;
		
		if(!methodName.equals("GetUserNotification")) return;
		if(result==null)return;

		// The list is cleared first, even if the reply then yields no records.
		Settings.UserInfo.Notification.AccList.clear();		
		// The -1 limit keeps empty trailing fields, so each field stays at its fixed position.
		String[] AccInfos=result.split("~#~", -1);		
		for(String s :AccInfos){
			
			String[] info = s.split("~:~", -1);
			// A record whose first field is F, or that has a single field, ends parsing; entries
			// added before it are kept. For example, the record x~:~123~:~EN~:~NC~:~C1~:~K adds
			// accode 123 with language EN and setting NC.
			if(info[0].equals("F") || info.length<=1)return;
			
			Settings.AccInfo accInfo = new Settings.AccInfo();
			accInfo.BindedAccode = info[1];
			accInfo.Language = info[2];
			accInfo.FunctionSetting = info[3];
			accInfo.ChannelType = info[4];
			accInfo.ManualSetupCode = info[5];
			Settings.UserInfo.Notification.AccList.add(accInfo);
			Log.d("acclist",accInfo.BindedAccode);
		}
	}
	/**
	 * Subscribes to the system topic and the promotion topic. Each success is remembered in
	 * preferences, so later calls skip that topic, while a failure leaves the topic to be tried
	 * again on the next call.
	 */
	private void SuscribeFCMTopic(){
		Log.d("SuscribeFCMTopic","started");
		
		if(!getIsStoredFCMSystem()){
			FirebaseMessaging.getInstance().subscribeToTopic(Constant.SYSTEM)
	        .addOnCompleteListener(new OnCompleteListener<Void>() {
	          @Override
	          public void onComplete(Task<Void> task) {
	            String msg = "fail";
	            if (task.isSuccessful()) {
	              msg = "success";
	              storeFCMSystem(true);
	            }
	            Log.d("SuscribeFCMTopicSYS", msg);
	          }
	        });
		}
		if(!getIsStoredFCMPromotion()){
			FirebaseMessaging.getInstance().subscribeToTopic(Constant.PROMOTION)
	        .addOnCompleteListener(new OnCompleteListener<Void>() {
	          @Override
	          public void onComplete(Task<Void> task) {
	            String msg = "fail";
	            if (task.isSuccessful()) {
	              msg = "success";
	              
	              
	              storeFCMPromotion(true);
	            }
	            Log.d("SuscribeFCMTopicPRO", msg);
	            
	          }
	        });
		}		
	}
	/**
	 * Chooses the push channel and makes sure the service knows this device's id. JPush is used
	 * when Play services are unavailable, when JPush is the stored type or when no registration id
	 * is stored; otherwise the stored id is sent if it is not yet marked saved. If neither id
	 * exists afterwards, a local id is generated and sent. Finally the chosen type is persisted
	 * and the notification settings are fetched.
	 */
	private void RegisterDevice(){
		
		String pushType = getPushNotificationType();
		// getRegistrationId also reloads Device.IsDeviceIDSaved from preferences, and the checks
		// below rely on that value.
		regid = getRegistrationId(this);
		Settings.UserInfo.Notification.DeviceID = regid;
		if(!Utilities.checkPlayServices(this) || pushType.equals(Constant.str_JPushChannel) || regid.equals("")) {			
			
			Settings.UserInfo.Notification.Type = Constant.str_JPushChannel;
			
			regid = getJPushRegistrationId(this);
			
			Settings.UserInfo.Notification.JPushDeviceID = regid;
			
			Log.d("JPUSH_stored_Id:", regid);
			
			// With no stored JPush id, the current id is taken from the JPush SDK. If it is not
			// empty, it is sent and the system and promotion tags are set.
			if (TextUtils.isEmpty(regid)) {
				String rid = JPushInterface.getRegistrationID(getApplicationContext());
				
				// When the SDK returns an empty id, nothing is sent here, and the next call of
				// this method tries again.
				if (!rid.isEmpty()) {
					Log.d("JPUSH_RegId:", rid + "");
					Settings.UserInfo.Notification.JPushDeviceID = rid;
					
					// Sends 0 when JPush was already the stored channel and 1 when switching from
					// the other channel; 1 makes the send run with unbind true.
					saveJPushRegIDHandler.sendEmptyMessage(pushType.equals(Constant.str_JPushChannel) ? 0 : 1);
					JPushInterface.setTags(this, ++jpushSquence, new HashSet<String>(Arrays.asList(new String[]{ Constant.JPUSH_SYSTEM, Constant.JPUSH_PROMOTION })));
					JPushInterface.getAllTags(this, ++jpushSquence);
				}
			} else {
				// A stored JPush id that differs from the SDK's current one is replaced in memory
				// and reported with SetUserNotification.
				String rid = JPushInterface.getRegistrationID(getApplicationContext());
				if (!rid.equals(regid)) {
					Settings.UserInfo.Notification.JPushDeviceID = rid;
					
					if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
						Settings.UserInfo.Notification.Language = "ZH";
					} else if(Locale.getDefault().getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
						Settings.UserInfo.Notification.Language = "ZH";
					} else{
						Settings.UserInfo.Notification.Language = "EN";
					}
					
					Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
						}
					};
					// Uses its own local task, so the pbTask field is not replaced by this call.
					CallWebServiceAsyncTask pbTask = new CallWebServiceAsyncTask("SetUserNotification", (Activity) ctx, mHandler, true, "ALL", "0");
					pbTask.execute(0);
				}
			}
		} else {
			Settings.UserInfo.Notification.Type = Constant.str_Channel;
			if (!regid.equals("")){
				if (!Device.IsDeviceIDSaved)
					saveRegistrationIDHandler.sendEmptyMessage(0);
			}
		}
		
		// When neither channel produced an id, a new one is built as PSHK followed by the Base64
		// of a random UUID. It is stored, used on the default channel and sent to the service.
		if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID) && 
				Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
			String uuid = UUID.randomUUID().toString();
			
			byte[] data;
			if (!Utilities.isNullOrEmptyOrWhitespace(uuid)) {
				data = uuid.getBytes(StandardCharsets.UTF_8);
			} else {
				String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				data = androidId.getBytes(StandardCharsets.UTF_8);
			}
			
			String deviceId = "PSHK" + Base64.encodeToString(data, Base64.DEFAULT);
			Log.d("deviceId", deviceId);
			storeRegistrationId(deviceId);
			
			// Read back from preferences, so DeviceID holds exactly the stored value.
			Settings.UserInfo.Notification.DeviceID = getRegistrationId(this);
			Settings.UserInfo.Notification.Type = Constant.str_Channel;
			
			sendRegistrationIdToServer(false);
		}
		
		// Stores the type chosen above, so the next call starts from it.
		storePushNotificationType(Settings.UserInfo.Notification.Type);
		getUserNotification();
	}
	
	/**
	 * Retry prompt that cannot be cancelled. Retry runs RegisterDevice after six seconds. Cancel
	 * asks for confirmation: there, OK dismisses the progress dialog and stores the opt-out flag,
	 * and Cancel reopens this prompt.
	 */
	private void ShowCancelDialog() {
		AlertDialog.Builder builderCancel = new AlertDialog.Builder(this);
		builderCancel.setCancelable(false);
		builderCancel.setMessage(getString(R.string.NotificationInitialRetryMsg))
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
           	       public void onClick(DialogInterface dialog, int id) {
           	    	new Handler().postDelayed(new Runnable(){
				    	public void run(){
				    		RegisterDevice();
				    	}
				    },6000);	            	    	
           	       }
           	   })
           	   .setNegativeButton(R.string.cancel_reg_notification, new DialogInterface.OnClickListener() {
           	       public void onClick(DialogInterface dialogCancel, int id) {
           	    	  
           	    	   AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
           	    	   builder.setCancelable(false);
           	    	   builder.setMessage(getString(R.string.ConfirmCancelNotificationMsg))
           	    	   		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           	       		       public void onClick(DialogInterface dialog, int id) {
           	       		    	mProgressBarDismissHandler.sendEmptyMessage(0);
  	       	    	    		storeDonotNotificationRegistration(true);
           	       		       }
           	       		   })
           	       		   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           	       	       public void onClick(DialogInterface dialog, int id) {
           	       	    	ShowCancelDialog();
           	       	      }
           	       		   });
           	    	   builder.create().show(); 
           	       }
            	});
		builderCancel.create().show();
	}
	
	/**
	 * Called every second from the timer. While message popups are enabled, it shows the head of
	 * Settings.UserInfo.NotificationMessageList and removes that entry once the dialog is up, so
	 * each tick shows at most one message.
	 */
	private void showNotificationMsg(){
		int msgPopup = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("MsgPopup", 0);
		// MsgPopup is toggled in the notification settings dialog. Its default 0 suppresses all
		// popups and leaves the messages queued.
		if (isFinishing() || msgPopup == 0)return;

		if (Settings.UserInfo.NotificationMessageList == null || Settings.UserInfo.NotificationMessageList.size() <= 0) return;

		Integer msgLevel = Settings.UserInfo.NotificationMessageList.get(0).MsgLevel;
		
		Log.d("msgLevel",String.valueOf(msgLevel));
		// Level 0 is a plain message, level 1 an approve/reject prompt, and level 2 a message
		// whose link is taken from Remark.
		if(msgLevel==0){//normal message
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			String title =Settings.UserInfo.NotificationMessageList.get(0).Title;
			
			if (title == null||title.equals("")){
				alertbox.setTitle(R.string.app_name_short);
			}else{
				alertbox.setTitle(title);
			}
			
			alertbox.setMessage(Settings.UserInfo.NotificationMessageList.get(0).Message);
			alertbox.setCancelable(false);
			alertbox.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
			       public void onClick(DialogInterface arg0, int arg1) {
					// Clears the posted notifications when the user confirms.
					MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
					arg0.dismiss();
			   }
			});
			alertbox.show();
			Settings.UserInfo.NotificationMessageList.remove(0);
			
		}else if(msgLevel==1){//"Authentication Required";
			Dialog dialog1 = new Dialog(this);
			dialog1.getWindow();
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setContentView(R.layout.approve);
			TextView txtMsg = (TextView) dialog1.findViewById(R.id.txtLoginMsg);
			final String message = Settings.UserInfo.NotificationMessageList.get(0).Message;
			txtMsg.setText(message);
			String title =Settings.UserInfo.NotificationMessageList.get(0).Title;
			if (title == null || title.equals("")){
				dialog1.setTitle(R.string.app_name_short);
			}else{
				dialog1.setTitle(title);
			}
			
			final String remark =Settings.UserInfo.NotificationMessageList.get(0).Remark;
			final String accode =Settings.UserInfo.NotificationMessageList.get(0).Accode;
			
			// The prompt language follows the account whose BindedAccode matches the message's
			// accode, ignoring case. Without a match it stays ZH. EN selects English, and any
			// other code selects Traditional Chinese.
			String langCode= "ZH";
			for (Settings.AccInfo tmpRowInfo : Settings.UserInfo.Notification.AccList) {
				if (tmpRowInfo.BindedAccode.equalsIgnoreCase(accode)) {
					langCode = languageCodeArray.get(languageCodeArray.indexOf(tmpRowInfo.Language));
					break;
				}
			}
			
			final Configuration config = new Configuration(getResources().getConfiguration());
			if (langCode.equalsIgnoreCase("EN")) {
				config.setLocale(Locale.ENGLISH);
			} else {
				config.setLocale(Locale.TRADITIONAL_CHINESE);
			}
			
			// Button labels come from a context built for that locale, so they can differ from the
			// app's own language.
			String approvetxt = createConfigurationContext(config).getText(R.string.approve).toString();
			String rejectxt = createConfigurationContext(config).getText(R.string.reject).toString();
			
			Button btnApprove = (Button) dialog1.findViewById(R.id.btnApprove);
			btnApprove.setText(approvetxt);
			btnApprove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.d("Login Auth","Approved");	
					// A reply of F means the service refused the answer, which shows
					// invalidAuthDialog. Otherwise, when the message text contains Android, a
					// fixed external package is launched if it is installed.
					Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							if(setUserApprovalTask.resultObject.retObj.toString().equalsIgnoreCase("F")){
								invalidAuthDialog(accode);
							}else{
								if (message.contains("Android")) {
									String packageName = "com.hk.poems.poemsMobileFX";
									Intent intentPoems = getPackageManager().getLaunchIntentForPackage(packageName);
									if (intentPoems != null) {
										startActivity(intentPoems);
									}
								}
							}
						}
					};	
					// Arguments are accode, remark and T for approve; deny sends F in the same
					// slot.
					setUserApprovalTask = new CallWebServiceAsyncTask("setUserApproval",(Activity) ctx, mHandler, true,new Object[]{accode,remark, "T"});
					setUserApprovalTask.execute(0);
					MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
					dialog1.dismiss();
				}
			});
			Button btnDeny = (Button) dialog1.findViewById(R.id.btnDeny);
			btnDeny.setText(rejectxt);
			btnDeny.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.d("Login Auth","Rejected");
					Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							if(setUserApprovalTask.resultObject.retObj.toString().equalsIgnoreCase("F"))invalidAuthDialog(accode);
						}
					};	
					setUserApprovalTask = new CallWebServiceAsyncTask("setUserApproval",(Activity)ctx , mHandler, true,new Object[]{accode,remark, "F"});
					setUserApprovalTask.execute(0);
					MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
					dialog1.dismiss();
				}
			});
			dialog1.show();
			Settings.UserInfo.NotificationMessageList.remove(0);
		}else if(msgLevel==2){//"open website";
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			String title =Settings.UserInfo.NotificationMessageList.get(0).Title;
			// Remark holds the link for level 2 messages, and Open passes it to ACTION_VIEW.
			final String url = Settings.UserInfo.NotificationMessageList.get(0).Remark;
			if (title == null||title.equals("")){
				alertbox.setTitle(R.string.app_name_short);
			}
			else{
				alertbox.setTitle(title);
			}
			alertbox.setMessage(Settings.UserInfo.NotificationMessageList.get(0).Message);
			alertbox.setCancelable(true);
			alertbox.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					MyFirebaseMessagingService.clearNotifications(AuthenticatorActivity.this);
					arg0.dismiss();
				}
			});
			
			alertbox.show();
			Settings.UserInfo.NotificationMessageList.remove(0);
		}
	}	
	/**
	 * Tells the user that the approval reply was refused, in the same account-based language that
	 * showNotificationMsg picks.
	 */
	private void invalidAuthDialog(String accode){
		Dialog dialog = new Dialog(this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.invalid_auth);
		
		String langCode ="ZH";
		for (Settings.AccInfo tmpRowInfo : Settings.UserInfo.Notification.AccList){
			if (tmpRowInfo.BindedAccode.equalsIgnoreCase(accode)) {
				langCode= languageCodeArray.get(languageCodeArray.indexOf(tmpRowInfo.Language));
				break;
			}
		}
		Configuration config = new Configuration(getResources().getConfiguration());
		if(langCode.equalsIgnoreCase("EN")) {
			config.setLocale(Locale.ENGLISH);
		} else {
			config.setLocale(Locale.TRADITIONAL_CHINESE);
		}
		String result= createConfigurationContext(config).getText(R.string.invalid_auth_popup_msg).toString();
		String ok= createConfigurationContext(config).getText(R.string.ok).toString();
		TextView txtMsg = (TextView) dialog.findViewById(R.id.txtLoginMsg);							
		txtMsg.setText(result);
		
		Button btnApprove = (Button) dialog.findViewById(R.id.btnApprove);
		btnApprove.setText(ok);
		btnApprove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {											
				dialog.dismiss();
			}
		});			
		dialog.show();
	}
	/**
	 * Reports the device to the service. On reply, the id is marked saved before
	 * storeRegistrationId runs, so the persisted saved_reg_id flag is true.
	 */
	protected void sendRegistrationIdToServer(final boolean unbind) {
		
		Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){ 
				Device.IsDeviceIDSaved = true;
				
				storeRegistrationId(Device.DeviceID);
				SetUserNotificationCallBack(unbind);
			}
		};
		// Its own task: pbTask may be the pending GetUserNotification, whose callback reads it.
		new CallWebServiceAsyncTask("SetUserNotification", this, mHandler, true, "ALL", "0").execute(0);
	}
	
	/**
	 * Same call for the JPush channel. On reply, the JPush id from Settings is persisted as
	 * jpush_reg_id.
	 */
	protected void sendJPushRegistrationIdToServer(final boolean unbind) {
		Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){ 
				
				storeJPUSHRegId(Settings.UserInfo.Notification.JPushDeviceID);
				SetUserNotificationCallBack(unbind);
			}
		};
		// Its own task: pbTask may be the pending GetUserNotification, whose callback reads it.
		new CallWebServiceAsyncTask("SetUserNotification", this, mHandler, true, "ALL", "0").execute(0);
	}
	/**
	 * With unbind set, reloads DeviceID from preferences. As a side effect of getRegistrationId,
	 * this also reloads the saved flag.
	 */
	protected void SetUserNotificationCallBack(boolean unbind){
		if (unbind){
			Settings.UserInfo.Notification.DeviceID = getRegistrationId(this);
			if(Settings.UserInfo.Notification.DeviceID.equals("")){
				
			}
		}
	}
	/**
	 * Writes the id together with the current saved flag, and mirrors the id into Device.DeviceID.
	 * commit writes to disk synchronously.
	 */
	private void storeRegistrationId(String deviceToken) {
		Log.d("AuthenticatorActivity","saved pref");
		SharedPreferences settings = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("registration_id", deviceToken);
		editor.putBoolean("saved_reg_id", Device.IsDeviceIDSaved);
		
		Device.DeviceID = deviceToken;
		editor.commit();
	}
	
	private void storeJPUSHRegId(String deviceToken) {
		Log.d("storeJPUSHRegId", deviceToken);
		SharedPreferences settings = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("jpush_reg_id", deviceToken);
		
		Device.JPushDeviceID = deviceToken;
		editor.commit();
	}
	
	/**
	 * Stores the channel type that RegisterDevice reads back through getPushNotificationType.
	 */
	private void storePushNotificationType(String type) {
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_notification_type", type);
		editor.commit();
	}
	/**
	 * Version last accepted by CheckUpgrade. A value of 0 from getVersion means no version was
	 * stored yet.
	 */
	private void storeVersion(int version){
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("appVersion", version);
		editor.commit();
	}
	private void storeCountOfNotificationRegistration(int count) {
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("count_noti_reg", count);
		editor.commit();
	}
	private int getCountOfNotificationRegistration() {
		int count = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("count_noti_reg", 0);
		return count;
	}
	/**
	 * Opt-out flag set from the cancel confirmation in ShowCancelDialog.
	 */
	private void storeDonotNotificationRegistration(boolean input) {
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		Log.d("storeNotiReg", String.valueOf(input));
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("donot_reg_noti", input);
		editor.commit();
	}
	private Boolean getDonotNotificationRegistration() {
		return getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getBoolean("donot_reg_noti", false);
	}
		
	/**
	 * Flags that SuscribeFCMTopic checks, so each topic is subscribed only until one attempt
	 * succeeds.
	 */
	private void storeFCMSystem(boolean isSaved){
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fcm_system", isSaved);
		editor.commit();
	}
	
	private void storeFCMPromotion(boolean isSaved){
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fcm_promotion", isSaved);
		editor.commit();
	}
	private boolean getIsStoredFCMPromotion(){
		return getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getBoolean("fcm_promotion",false);
	}
	private boolean getIsStoredFCMSystem(){
		return getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getBoolean("fcm_system",false);
	}
	private int getVersion(){
		int version = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("appVersion", 0);
		return version;
	}
	/**
	 * Returns the stored registration id, or an empty string when none is stored. As a side effect
	 * it loads Device.IsDeviceIDSaved from saved_reg_id.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");
		Device.IsDeviceIDSaved = prefs.getBoolean("saved_reg_id", false);
		if (TextUtils.isEmpty(registrationId)) {
			return "";
		}
		return registrationId;
	}
	
	private String getJPushRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		String registrationId = prefs.getString("jpush_reg_id", "");
		if (TextUtils.isEmpty(registrationId)) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Empty when no type was ever stored, which RegisterDevice treats as not JPush.
	 */
	private String getPushNotificationType() {
		SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		String type = prefs.getString("push_notification_type", "");
		
		if (TextUtils.isEmpty(type)) {
			return "";
		}
		return type;
	}
	
	/**
	 * Fills the static Device fields and AcceptedTC from CQPrefsFile. Any value other than T,
	 * including a missing one, queues the terms dialog.
	 */
	private void getAllStoredPrefs(){
		mSettings =DependencyInjector.getSavedSharedPreferences(this, "CQPrefsFile");
		Device.DeviceID = mSettings.getString("registration_id", "");
		Device.JPushDeviceID = mSettings.getString("jpush_reg_id", "");
		Device.Id = mSettings.getString("Id", "");	
		Device.SetupCode = mSettings.getString("SetupCode", "");
		Device.Name = mSettings.getString("Name", "");
		Device.Status = mSettings.getString("Status", "");
		AcceptedTC= mSettings.getString("AcceptedTC","");
		
		Log.d("getAllStoredPrefs",Device.DeviceID + ":" + Device.JPushDeviceID);
		
		if(!AcceptedTC.equals("T"))
			showDialog(DIALOG_ID_SHOW_TERMS);
	}
	
	/**
	 * Records this build's versionCode and, one second later, asks the service through
	 * checkVersion whether that version is accepted. The reply runs CheckVersionCallBack first and
	 * then CheckUpgrade.
	 */
	private void CheckVersion(){
    	try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			thisVersion = pinfo.versionCode;
			
			Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){		
				
					// Must run before CheckUpgrade, which can reassign pbTask through OnUpgrade or
					// RegisterDevice.
					CheckVersionCallBack();
					
					CheckUpgrade();
				}
			};			
			new Handler().postDelayed(new Runnable(){
	    		public void run(){		    				
	    			pbTask = new CallWebServiceAsyncTask("checkVersion", (Activity) ctx, mHandler, false,new Object[]{String.valueOf(thisVersion)});
	    			pbTask.execute(0);	    				
	    		}
			},1000);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Shows WrongVersionMsg only when the reply is N. Any other reply, another method name or an
	 * exception leaves the screen unchanged.
	 */
	private void CheckVersionCallBack(){
		try{
			String result = (String) pbTask.resultObject.retObj;
			String methodName = pbTask.resultObject.MethodName;			
			if(methodName == null)return;
			
			if(!methodName.equals("checkVersion")) return;
			
			if (result.equals("N")) {
				Utilities.showDialog(this, getString(R.string.WrongVersionMsg));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends a GET for the device record, authorised by the bearer token in Device.DeviceID.
	 */
	private void getDeviceInfo(String deviceId) {	
		Context mContext = getApplicationContext();
		callWebAPI_GetWithHeader(mContext, MyVolleySingleton.webServiceURL + "api/devices/bydeviceid?=" + deviceId);
	}
	
	/**
	 * Sends a PUT of DeviceId and SetupCode to api/devices/token. The reply handler in
	 * callWebAPI_Put keeps the returned token.
	 */
	private void getToken() {		
		Context mContext = getApplicationContext();
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("DeviceId", "DEVICE_ID_PLACEHOLDER");
			jsonBody.put("SetupCode", "SETUP_CODE_PLACEHOLDER");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("AuthenticatorActivity", e.toString());
		}
		callWebAPI_Put(mContext, MyVolleySingleton.webServiceURL + "api/devices/token", jsonBody);
	}
	
	/**
	 * On success, stores data.accessToken from the reply in Device.DeviceID and then requests
	 * device Id1 with it. A reply without those keys is only logged.
	 */
	private void callWebAPI_Put(final Context context, String UrlString, JSONObject jsonBody){
		JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.PUT, UrlString,
			jsonBody,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						Device.DeviceID = response.getJSONObject("data").getString("accessToken");
						
						getDeviceInfo("Id1");						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("WebAPI", response.toString());
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("WebAPI error", error.toString());
				}
			});
		// The tag lets the shared Volley queue cancel all of this activity's requests together.
		jsObjectRequest.setTag("AuthenticatorActivity");
		MyVolleySingleton.getInstance(context).addToRequestQueue(jsObjectRequest);
	}
	
	/**
	 * GET that expects a JSON array. The reply is only logged.
	 */
	private void callWebAPI_Get(final Context context, String UrlString) {
		JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, UrlString, null,
				new Response.Listener<org.json.JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Log.d("WebAPI", response.toString());
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("WebAPI error", error.toString());
					}
				});
		jsArrayRequest.setTag("AuthenticatorActivity");
		MyVolleySingleton.getInstance(context).addToRequestQueue(jsArrayRequest);
	}
	
	/**
	 * getHeaders adds Authorization: Bearer with Device.DeviceID, read when Volley sends the
	 * request.
	 */
	private void callWebAPI_GetWithHeader(final Context context, String UrlString) {
		JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, UrlString, null,
				new Response.Listener<org.json.JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("WebAPI deviceId", response.toString());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("WebAPI deviceId error", error.toString());
					}
				}) {
		        @Override
		        public Map<String, String> getHeaders() throws AuthFailureError {
		        	Map<String, String> params = new HashMap<String, String>();
		        	params.put("Authorization", "Bearer " + Device.DeviceID);
		            return params;
		        }
		    };
		jsObjectRequest.setTag("AuthenticatorActivity");
		MyVolleySingleton.getInstance(context).addToRequestQueue(jsObjectRequest);
	}
	
	/**
	 * Routes a launch or new intent. The scan action opens the scanner, and any other action with
	 * data is treated as a key URI that needs confirmation. Intents without an action are ignored.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (ACTION_SCAN_BARCODE.equals(action)) {
			scanBarcode();
		} else if (intent.getData() != null){
			interpretScanResult(intent.getData(), true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_OLD_APP_UNINSTALL_INTENT, mOldAppUninstallIntent);
		outState.putSerializable(KEY_SAVE_KEY_DIALOG_PARAMS, mSaveKeyDialogParams);
	}
	
	/**
	 * Keeps the row objects across a configuration change. onCreate reads them back through
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mUsers;
	}

	/**
	 * getIntent is not replaced here, so onResume still works with the launch intent while this
	 * intent is handled directly.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(getString(R.string.app_name), "AuthenticatorActivity: onNewIntent");
		handleIntent(intent);
		bindAccount(intent);
		InsertNotiMsgFromOnclick(intent);
	}
	
	/**
	 * Handles an intent that carries both PHK_Key_Acc and PHK_Key_SetupCode. The setup code is
	 * normalised, the extras are removed, and half a second later a dialog asks to bind. OK binds
	 * offline for the TESTING account, or calls BindUserDevice in the background.
	 */
	private void bindAccount(Intent intent) {
		Log.d("bindAccount acc", intent.getStringExtra("PHK_Key_Acc") + "");
		
		// Binding needs a device id, so registration runs first when neither channel has one.
		if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID) &&
				Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
			RegisterDevice();
		}
		
		if (intent.hasExtra("PHK_Key_Acc") && intent.hasExtra("PHK_Key_SetupCode")) {
			
			mAccount = intent.getStringExtra("PHK_Key_Acc");
			mManualSetupCode = intent.getStringExtra("PHK_Key_SetupCode");
			
			// Codes longer than 20 characters are cut the same way as in parseSecret. A
			// 26-character code loses only the character at index 4 and keeps 25. Below 23
			// characters the span from length-6 to index 16 is dropped as well, so a 21-character
			// code keeps 18.
			String tmpSecret = mManualSetupCode;
			if (tmpSecret.length()>20) {
				tmpSecret= tmpSecret.substring(0,4) + tmpSecret.substring(5, tmpSecret.length()-6) + tmpSecret.substring(Math.max(17, tmpSecret.length() - 6), tmpSecret.length());
			}
			mManualSetupCode = tmpSecret;
			// Removed so that the repeated call from onResume does not show the bind dialog again.
			intent.removeExtra("PHK_Key_Acc");
			intent.removeExtra("PHK_Key_SetupCode");
			
			Log.d("pass in","other apps");			
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.bind_device_msg), mAccount));
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// toUpperCase makes the test account match in any letter case.
					if(mAccount.toUpperCase().equals("TESTING")){					
						OfflineBindAccount();						
						return;
					}
					
					// Reused while pbM exists; mProgressBarDismissHandler sets it back to null.
					if(pbM == null) {
						pbM = new MyProgressDialog(AuthenticatorActivity.this);
						pbM.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pbM.setMessage(getString(R.string.Loading));
						pbM.setCancelable(false);
			    		pbM.setCanceledOnTouchOutside(false);
					}
					pbM.show();
					// The web call runs off the main thread. onSuccess or onError then handles the
					// result with a context for the dialogs.
					Tasks.executeInBackground(AuthenticatorActivity.this, new BackgroundWork<String>() {
						@Override
			        	public String doInBackground() throws Exception {
							//call web service
							return WebServiceFunction.BindUserDevice(
									AuthenticatorActivity.this, 
									mAccount, 
									Settings.UserInfo.Notification.Type.equals(Constant.str_Channel) ? 
											Settings.UserInfo.Notification.DeviceID : Settings.UserInfo.Notification.JPushDeviceID, 
											mManualSetupCode);
			          }
			        }, new Completion<String>() {
			          @Override
			          public void onSuccess(Context context, String result) {
			        	  
			        	  pbM.dismiss();
			        	  // 1 means a new binding, 0 means already bound, and null or any other
			        	  // value means failure.
			        	  if(result != null && result.equals("1")){
			        		  
			        		  String maskedUser = mAccount;
			        		  
			        		  // Masking keeps the first character and the last two and replaces
			        		  // the rest with X, so the length is unchanged: ABCDEF becomes
			        		  // AXXXEF. Names of three characters or fewer are kept whole.
			        		  if(mAccount.length()>3){
			        			  String tempuser = mAccount.substring(0, 1);
			        			  for(int i =0; i < mAccount.length()-3;i++){
			        				  tempuser=tempuser + "X";
			        			  }
			        			  tempuser=tempuser+mAccount.substring(mAccount.length()-3+1, mAccount.length());
			        			  maskedUser=tempuser;
			        			  
			        		  }
			        		  // Saved as TOTP with the default HOTP counter and no original name,
			        		  // so saveSecret picks a free name.
			        		  saveSecret(context, maskedUser, mManualSetupCode,
									null, AccountDb.OtpType.TOTP, AccountDb.DEFAULT_HOTP_COUNTER);
			        		  
			        		  Utilities.showDialog((Activity) context, getString(R.string.binded_success));
			        		  
			        		  // Finishing and relaunching with the same intent rebuilds the screen
			        		  // with the new account. The bind extras were already removed, so the
			        		  // dialog does not return.
			        		  finish();
							  startActivity(getIntent());
							
			        	  }else if(result != null && result.equals("0")){
			        		  Utilities.showDialog((Activity) context, getString(R.string.binded_already));
			        	  }else {
			        		  Utilities.showDialog((Activity) context, getString(R.string.binded_fail));
			        	  }
			          }
			          
			          @Override
			          public void onError(Context context, Exception e) {
			        	  pbM.dismiss();
			        	  e.printStackTrace();
			        	  Utilities.showDialog((Activity) context, "Return error.102");
			          }
			        });
				}
			});
			
			
			new Handler().postDelayed(new Runnable(){
		    	public void run(){
		    		builder.show();
		    	}
			},500);
			
			
		}
	}
	
	/**
	 * Local-only bind for the TESTING account. The code must equal Constant.TESTING_KEY; the
	 * account is then saved under the masked name exactly as after a successful online bind,
	 * without calling the service.
	 */
	private void OfflineBindAccount(){
		// for testing
		if(!mManualSetupCode.equals(Constant.TESTING_KEY)){
			Utilities.showDialog(this, getString(R.string.binded_fail));
			return;
		}
		String maskedUser = mAccount;
		  
		if(mAccount.length()>3){
  			  String tempuser = mAccount.substring(0, 1);
  			  for(int i =0; i < mAccount.length()-3;i++){
  				  tempuser=tempuser + "X";
  			  }
  			  tempuser=tempuser+mAccount.substring(mAccount.length()-3+1, mAccount.length());
  			  maskedUser=tempuser;
  			  
  		}
		saveSecret(this, maskedUser, mManualSetupCode,
				null, AccountDb.OtpType.TOTP, AccountDb.DEFAULT_HOTP_COUNTER);
  		  
  		  Utilities.showDialog(this, getString(R.string.binded_success));
  		  
  		  finish();
		  startActivity(getIntent());
	}

	/**
	 * Stops the popup timer, so no message dialogs are raised while paused. onResume schedules a
	 * new timer.
	 */
	@Override
	public void onPause(){
		super.onPause();
		timerNotificationMsg.cancel();
		taskNotificationMsg.cancel();
		timerNotificationMsg.purge();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(getString(R.string.app_name), "AuthenticatorActivity: onStart");
		// Started in onStart and stopped in onStop, so codes and dials update only while the
		// screen is visible.
		updateCodesAndStartTotpCountdownTask();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(getString(R.string.app_name), "AuthenticatorActivity: onResume");
		CheckNotifications();
		Intent intent=getIntent();
		// Repeats intent handling on each resume. Both calls act only while their extras are still
		// present, because each removes them after use.
		bindAccount(intent);
		importDataFromOldAppIfNecessary();
		InsertNotiMsgFromOnclick(intent);
		// Cancels the timer from onCreate or from the previous resume before creating a new one,
		// so only one timer posts messages.
		timerNotificationMsg.cancel();
		timerNotificationMsg = new Timer("timerNotificationMsg", true );
		taskNotificationMsg= new TimerTask() {
	         public void run() {
	        	mNotificationMessageHandler.sendEmptyMessage(0);
	         }
	    };
	    // 0. no delay. 1000. every second
	    timerNotificationMsg.schedule( taskNotificationMsg, 0, 1000);
		
	}
	@Override
	protected void onStop() {
		stopTotpCountdownTask();
		super.onStop();
	}
	/**
	 * Updates the PIN codes on screen and starts the TOTP countdown/refresh task.
	 */
	private void updateCodesAndStartTotpCountdownTask() {
		// Stopping first keeps a single countdown task running, even when onStart repeats.
		stopTotpCountdownTask();
		mTotpCountdownTask = new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
		mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {
			@Override
			public void onTotpCountdown(long millisRemaining) {
				if (isFinishing()) {
					// No need to reschedule wakeup -- the app is about to exit
					return;
				}
				// Called every TOTP_COUNTDOWN_REFRESH_PERIOD to move the dials.
				setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
			}
			
			@Override
			public void onTotpCounterValueChanged() {
				if (isFinishing()) {
					// No need to reschedule wakeup -- the app is about to exit
					return;
				}
				
				// A new time step changes every TOTP code, so the list is recomputed and the phase
				// reset to full.
				refreshVerificationCodes();
			}
		});
		mTotpCountdownTask.startAndNotifyListener();
	}
	
	private void stopTotpCountdownTask() {
		if (mTotpCountdownTask != null) {
			mTotpCountdownTask.stop();
			mTotpCountdownTask = null;
		}
	}

	/**
	 * Displays the user list and triggers the reloading of the PIN codes.
	 * If no accounts are currently available, displays instructions for adding
	 * an account.
	 */
	protected void refreshUserList() {
		refreshUserList(false);
	}

	private void setTotpCountdownPhase(double phase) {
		mTotpCountdownPhase = phase;
		updateCountdownIndicators();
	}
	
	/**
	 * Phase is the remaining time divided by the step length: with a 30-second step and 12000 ms
	 * left, it is 12000 / 30000 = 0.4.
	 */
	private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
		setTotpCountdownPhase(
				(double) millisRemaining
						/ Utilities.secondsToMillis(mTotpCounter.getTimeStep()));
	}
	
	private void refreshVerificationCodes() {
		refreshUserList();
		setTotpCountdownPhase(1.0);
	}
	
	/**
	 * Updates the time indicator by changing the angle of the blue dot
	 * indicating time until next update.
	 */
	private void updateCountdownIndicators() {
		// Update just the TOTP countdown indicators
		int len = mUserList.getChildCount();
		// getChildCount covers only the rows currently on screen; rows scrolled in later take the
		// phase from getView.
		for (int i = 0; i < len; i++) {
			View listEntry = mUserList.getChildAt(i);
			
			CountdownIndicator indicator =
					(CountdownIndicator) listEntry.findViewById(R.id.countdown_icon);
			if (indicator == null) {
				// This view is not a TOTP counter
				continue;
			}
			
			indicator.setPhase(mTotpCountdownPhase);
		}
	}

	/**
	 * Reloads the account names and recomputes every TOTP code into mUsers, while HOTP rows keep
	 * the code they show. A new array and adapter are built when accounts were modified or the
	 * count changed; otherwise rows are updated in place. With no accounts, the list is hidden and
	 * the welcome content is shown.
	 */
	public void refreshUserList(boolean isAccountModified) {
		ArrayList<String> usernames = new ArrayList<String>();
		mAccountDb.getNames(usernames);
		int userCount = usernames.size();
		if (userCount > 0) {
			// With an unchanged count and isAccountModified false, the row objects are reused,
			// which keeps HOTP codes and lockouts. Rename and delete pass true, so rows of a
			// changed account are not reused.
			boolean newListRequired = isAccountModified || (mUsers.length != userCount);
			
			if (newListRequired) {
				mUsers = new PinInfo[userCount];
			}

			for (int i = 0; i < userCount; i++) {
				String user = usernames.get(i);
				try {
					computeAndDisplayPin(user, i, false /* do not compute next OTP if HOTP */);
				} catch (OtpSourceException e) {
					// In case of an exception computing the TOTP verification code, we still
					// continue, and just don't show the code.
				}
			}
			if (newListRequired) {
				mUserAdapter = new PinListAdapter(this, R.layout.user_row, mUsers);
				mUserList.setAdapter(mUserAdapter);
			}
			mUserAdapter.notifyDataSetChanged();
			if (mUserList.getVisibility() != View.VISIBLE) {
				mUserList.setVisibility(View.VISIBLE);
				// The context menu is registered when the list first becomes visible.
				registerForContextMenu(mUserList);
			}
		} else {
			// There are no entries to show, so the prompt to add an entry is shown instead
			mUsers = new PinInfo[0];
			mUserList.setVisibility(View.GONE);
		}
		mContentNoAccounts.setVisibility((mUsers.length > 0) ? View.GONE : View.VISIBLE);
		mContentAccountsPresent.setVisibility((mUsers.length > 0) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills mUsers[position] for one account, creating the entry with the empty placeholder if
	 * needed. TOTP accounts always get a fresh code. HOTP accounts get one only when computeHotp
	 * is true, so a list refresh never generates a HOTP code. position must lie within mUsers.
	 */
	public void computeAndDisplayPin(String user, int position, boolean computeHotp)
			throws OtpSourceException {
		PinInfo currentPin;

		if (mUsers[position] != null) {
			// We already have an entry for this position. Reuse it.
			currentPin = mUsers[position];
		} else {
			// We don't have info for this position. Create a new one.
			currentPin = new PinInfo();
			currentPin.pin = getString(R.string.empty_pin);
			currentPin.hotpCodeGenerationAllowed = true;
		}

		// Compute pin and display
		AccountDb.OtpType type = mAccountDb.getType(user);

		// The type is read again on each call, so an entry reused at this position follows the
		// account that is now there.
		currentPin.isHotp = (type == AccountDb.OtpType.HOTP);
		currentPin.user = user;
		if (!currentPin.isHotp || computeHotp) {
			currentPin.pin = mOtpProvider.getNextCode(user);
			currentPin.hotpCodeGenerationAllowed = true;
		}
		mUsers[position] = currentPin;
	}

	private void parseSecret(Uri uri, boolean confirmBeforeSave) {
		// parse uri to generate secret
		String scheme = uri.getScheme().toLowerCase();
		String path = uri.getPath();
		String authority = uri.getAuthority();
		
		// As in bindAccount, a device id is registered first when neither channel has one.
		if (Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.DeviceID) && 
				Utilities.isNullOrEmptyOrWhitespace(Settings.UserInfo.Notification.JPushDeviceID)) {
			RegisterDevice();
		}
		

		if (!OTP_SCHEME.equals(scheme)) {
			Log.e(getString(R.string.app_name),
					"AuthenticatorActivity: Invalid or missing scheme in uri");
			showDialog(3);
			return;
		}
		
		AccountDb.OtpType type;
		Integer counter = AccountDb.DEFAULT_HOTP_COUNTER;
		if (TOTP.equals(authority)) {
			type = AccountDb.OtpType.TOTP;
		} else if (HOTP.equals(authority)) {
			type = AccountDb.OtpType.HOTP;
			// The counter is optional and defaults to AccountDb.DEFAULT_HOTP_COUNTER. A
			// non-numeric value aborts with dialog 3.
			String counterParameter = uri.getQueryParameter(COUNTER_PARAM);
			if (counterParameter != null) {
				try {
					counter = Integer.parseInt(counterParameter);
				} catch (NumberFormatException e) {
					Log.e(getString(R.string.app_name),
							"AuthenticatorActivity: Invalid counter in uri");
					showDialog(3);
					return;
				}
			}
		} else {
			Log.e(getString(R.string.app_name),
					"AuthenticatorActivity: Invalid or missing authority in uri");
			showDialog(3);
			return;
		}
		// Final copy, so the reply handler can use it.
		final Integer counterValue = counter;
		
		String user = validateAndGetUserInPath(path);
		if (user != null) {
			String tmpSecret = uri.getQueryParameter(SECRET_PARAM);
			// Same normalisation as in bindAccount, so the saved secret has the form that the
			// notification settings compare against.
			if(tmpSecret != null && tmpSecret.length()>20){
				tmpSecret= tmpSecret.substring(0,4) + tmpSecret.substring(5, tmpSecret.length()-6) + tmpSecret.substring(Math.max(17, tmpSecret.length() - 6), tmpSecret.length());
			}
			
			if (tmpSecret != null&&tmpSecret.length()!=0) {
				String secret = tmpSecret;
				// A null from AccountDb.getSigningOracle rejects the secret with dialog 7.
				if (AccountDb.getSigningOracle(secret) != null) {
							
					// get the company code
					String companyCode = uri.getQueryParameter(COMPANYCODE_PARAM);
					
					// A missing or empty company code is rejected with dialog 3.
					if(TextUtils.isEmpty(companyCode)){
						Log.e(getString(R.string.app_name),
						"AuthenticatorActivity: Invalid or missing scheme in uri");
						showDialog(3);
						return;
					}
					
					// mAccount is the static value from the last bind intent, empty otherwise. The
					// TESTING account binds offline without calling the service.
					if(mAccount.toUpperCase().equals("TESTING")){					
						OfflineBindAccount();						
						return;
					}
					
					//check valid key
					Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){		
							// Any reply ends the confirmation phase, so later key intents are
							// accepted again.
							mSaveKeyIntentConfirmationInProgress = false;
							String result = (String) pbTask.resultObject.retObj;
							String methodName = pbTask.resultObject.MethodName;			
							if(methodName == null){
								Utilities.showDialog(AuthenticatorActivity.this, "Return error.103");
								return;
							}
							
							// Ignores the result when pbTask was reassigned before this handler
							// ran.
							if(!methodName.equals("BindUserDevice")) return;
							
							if(result.equals("1")){
								
								String maskedUser = user;
				        		  
				        		// Same masking as in bindAccount: the first character and the last
				        		// two are kept.
				        		if(user.length()>3){
				        			String tempuser = user.substring(0, 1);
				        			for(int i =0; i < user.length()-3;i++){
				        				tempuser=tempuser + "X";
				        			}
				        			tempuser=tempuser+user.substring(user.length()-3+1, user.length());
				        			maskedUser=tempuser;
				        			
				        		}
								// With confirmation, the success dialog is shown first. Either way
								// the account is saved and the list rebuilt.
								if (confirmBeforeSave) {
									Utilities.showDialog(AuthenticatorActivity.this, getString(R.string.binded_success));
									saveSecretAndRefreshUserList(maskedUser, secret, null, type, counterValue);
								} else {
									saveSecretAndRefreshUserList(maskedUser, secret, null, type, counterValue);
								}
							}else if(result.equals("0")){
								Log.e(getString(R.string.app_name),
										"AuthenticatorActivity:existed secret key in web service");
								Utilities.showDialog(AuthenticatorActivity.this, getString(R.string.binded_already));
								return;
							}else {
								Log.e(getString(R.string.app_name),
										"AuthenticatorActivity: Invalid secret key in web service");
								Utilities.showDialog(AuthenticatorActivity.this, getString(R.string.binded_fail));
							}
						}
					};
					// Arguments are the user, the id of the active channel, the company code and
					// the normalised secret.
					pbTask = new CallWebServiceAsyncTask("BindUserDevice", this, mHandler, true, new Object[]{user, 
							Settings.UserInfo.Notification.Type.equals(Constant.str_Channel) ? Settings.UserInfo.Notification.DeviceID : Settings.UserInfo.Notification.JPushDeviceID, companyCode, secret});
					pbTask.execute(0);
					
				} else {
					Log.e(getString(R.string.app_name),
							"AuthenticatorActivity: Invalid secret key");
					showDialog(7);
				}
			} else {
				Log.e(getString(R.string.app_name),
						"AuthenticatorActivity: Secret key not found in URI");
				showDialog(7);
			}
		} else {
			Log.e(getString(R.string.app_name),
					"AuthenticatorActivity: Missing user id in uri");
			showDialog(3);
		}
	}

	/**
	 * Takes the path after a leading slash and trims it, so /alice gives alice. A lone slash, a
	 * blank name or a path without the slash gives null.
	 */
	private static String validateAndGetUserInPath(String path) {
		if ((path != null) && (path.startsWith("/"))) {
			// Remove leading slash
			String user = path.substring(1).trim();
			if (user.length() == 0) {
				// only "/" was passed in
				return null;
			}
			return user;
		}
		return null;
	}

	/**
	 * Rebuilds the list only when saveSecret succeeded, with isAccountModified true so that rows
	 * are recreated.
	 */
	private void saveSecretAndRefreshUserList(String user,
			String secret, String originalUser, AccountDb.OtpType type, Integer counter) {		
		if (saveSecret(this, user, secret, originalUser, type, counter)) {
			refreshUserList(true);
		}
	}

	/**
	 * Stores an account and returns true. It returns false with a toast for a null secret or, when
	 * renaming, for a name already taken. New accounts (originalUser null) never fail on a name
	 * clash: the first free name among user, user_01, user_02 and so on is used.
	 */
	static boolean saveSecret(Context context, String user,
			String secret, String originalUser, AccountDb.OtpType type, Integer counter) {
		
		if (secret != null) {		
			AccountDb accountDb = DependencyInjector.getAccountDb();

			boolean loop = true;
			if (originalUser == null) {
				
				int index = 0;
				while (loop) {
					String tempUser = user;
					
					if (index > 0) {
						// %02d pads to two digits, so the fifth try is user_04; past 99 the suffix
						// grows to three digits.
						tempUser = user + "_" + String.format("%02d", index);
					}
					if(accountDb.nameExists(tempUser)){
						
					}else{
						// originalUser is set to the chosen name, so update receives the same
						// value for both.
						originalUser = tempUser;
						user = tempUser;
						loop = false;
					}
					index++;
				}
				
				
			} else if (accountDb.nameExists(user)) {
				Log.e("AuthenticatorActivity", "Account name already exists.");
				Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
				return false;
			}
			accountDb.update(user, secret, originalUser, type, counter);
			DependencyInjector.getOptionalFeatures().onAuthenticatorActivityAccountSaved(context, user);
			// The static Device record follows the last saved account; UpdateServerDeviceID sends
			// these values.
			Device.SetupCode = secret;
			Device.Name = user;
			
			Log.d("AuthenticatorActivity", "Secret saved.");
			Toast.makeText(context, R.string.secret_saved, Toast.LENGTH_LONG).show();
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(VIBRATE_DURATION);
			return true;
		} else {
			Log.e("AuthenticatorActivity", "Trying to save an empty secret key");
			Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	/**
	 * Call webservice to update user setup code (Device.SetupCode)
	 * @param mContext
	 */
	private static void UpdateServerDeviceID(Context mContext) {		
		Log.d("WEB_API",Device.Id);
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("Id", Device.Id);	
			jsonBody.put("DeviceId", Device.DeviceID);
			jsonBody.put("SetupCode", Device.SetupCode);
			jsonBody.put("Name",Device.Name);						
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("WEB_API ", e.toString());
		}
		JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.PUT,
				MyVolleySingleton.webServiceURL + "api/devices/" + Device.Id,
				jsonBody,
				
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("WEB_API ", response.toString());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("WEB_API ", error.toString());
					}
				});
		jsObjectRequest.setTag("AuthenticatorActivity");
		MyVolleySingleton.getInstance(mContext).addToRequestQueue(jsObjectRequest);
	}

	/**
	 * Adapter over the mUsers array. Each row shows the code, the account name, a menu button, and
	 * either a next-code button (HOTP) or a countdown dial (TOTP).
	 */
	private class PinListAdapter extends ArrayAdapter<PinInfo> {
		
		public PinListAdapter(Context context, int userRowId, PinInfo[] items) {
			super(context, userRowId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			PinInfo currentPin = getItem(position);

			// Check if a view can be reused, otherwise inflate a new view
			View row = (convertView != null) ?  convertView : inflater.inflate(R.layout.user_row, null);
	
			// convertView is reused when given, so every per-row setting below is set in both
			// branches to overwrite what a previous account left.
			TextView pinView = (TextView) row.findViewById(R.id.pin_value);
			TextView userView = (TextView) row.findViewById(R.id.current_user);
			
			View buttonMenu = row.findViewById(R.id.btnMenu);
			buttonMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					openContextMenu(view);
				}
			});
			
			View buttonView = row.findViewById(R.id.next_otp);
			CountdownIndicator countdownIndicator = (CountdownIndicator) row.findViewById(R.id.countdown_icon);
			
			if (currentPin.isHotp) {
				buttonView.setVisibility(View.VISIBLE);
				buttonView.setEnabled(currentPin.hotpCodeGenerationAllowed);

				((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				// The listener is also stored as the row tag, so onItemClick can reach it.
				NextOtpButtonListener clickListener =
						new NextOtpButtonListener(currentPin);
				buttonView.setOnClickListener(clickListener);
				row.setTag(clickListener);
				
				countdownIndicator.setVisibility(View.GONE);
			} else {
				((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				
				buttonView.setVisibility(View.GONE);
				buttonView.setOnClickListener(null);
				// Clearing the tag keeps a reused row from acting on an earlier HOTP account.
				row.setTag(null);
				
				countdownIndicator.setVisibility(View.VISIBLE);
				// New TOTP rows start at the current phase instead of waiting for the next tick.
				countdownIndicator.setPhase(mTotpCountdownPhase);
			}

			// The placeholder is detected by comparing with R.string.empty_pin.
			if (getString(R.string.empty_pin).equals(currentPin.pin))
			{
				// Using a slightly smaller scaling factor for the empty PIN placeholder
				pinView.setTextScaleX(PIN_TEXT_SCALEX_UNDERSCORE);
			} else {
				pinView.setTextScaleX(PIN_TEXT_SCALEX_NORMAL);
			}
			pinView.setText(currentPin.pin);
			
			userView.setText(currentPin.user);
			return row;
		}

	}
	
	/**
	 * Handles a HOTP next-code request: it computes a new code, blocks further requests for five
	 * seconds, and blanks the code after two minutes.
	 */
	private class NextOtpButtonListener implements View.OnClickListener {
		/**
		 * Created in getView on the main thread, so the delayed runnables also run there.
		 */
		private final Handler mHandler = new Handler();
		private final PinInfo mAccount;
		
		private NextOtpButtonListener(PinInfo account) {
			mAccount = account;
		}
		
		@Override
		public void onClick(View v) {
			// Find the position of the current account in the list
			int position = findAccountPositionInList();
			// The position is looked up on each click because mUsers may have been rebuilt since
			// the row was drawn. A missing account throws.
			if (position == -1) {
				throw new RuntimeException("Account not in list: " + mAccount);
			}
			try {
				computeAndDisplayPin(mAccount.user, position, true);
			} catch (OtpSourceException e) {
				DependencyInjector.getOptionalFeatures()
						.onAuthenticatorActivityGetNextOtpFailed(
								AuthenticatorActivity.this, mAccount.user, e);
				return;
			}
			// Captured so that the timeout below clears only this code, not a newer one.
			final String pin = mAccount.pin;

			// Temporarily disable generating another code
			mAccount.hotpCodeGenerationAllowed = false;
			// The adapter redraws the button through getView, now disabled.
			mUserAdapter.notifyDataSetChanged();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAccount.hotpCodeGenerationAllowed = true;
					mUserAdapter.notifyDataSetChanged();
				}
			}, HOTP_MIN_TIME_INTERVAL_BETWEEN_CODES);

			// Clear the OTP we're displaying after a timeout
			mHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// If another code replaced this one meanwhile, that code keeps its own
						// timeout.
						if (!pin.equals(mAccount.pin)) {
							return;
						}
						mAccount.pin = getString(R.string.empty_pin);
						mUserAdapter.notifyDataSetChanged();
					}
				}, HOTP_DISPLAY_TIMEOUT);
		}

		/**
		 * Returns the current position of the account associated with this
		 * listener in the accounts list.
		 */
		private int findAccountPositionInList() {
			// Compares by identity: a row rebuilt by refreshUserList(true) is a new object, so an
			// older listener gets -1.
			int len = mUsers.length;
			for (int i = 0; i < len; i++) {
				if (mUsers[i] == mAccount) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Returns the user email corresponding the ID passed in.
	 *
	 * @param id long encoding an {@code int} index into the accounts list. Must not
	 *     exceed {@code mUsers.length}.
	 * @return the email at the specified position of the accounts list.
	 */
	private String idToEmail(long id) {
		// The id is the adapter row id, which ArrayAdapter sets to the position, so it indexes
		// mUsers directly.
		return mUsers[(int) id].user;
	}
	
	/**
	 * Builds the per-account menu, headed by the account name. The check-code item appears only
	 * for HOTP accounts.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String user = idToEmail(info.id);
		AccountDb.OtpType type = mAccountDb.getType(user);
		menu.setHeaderTitle(user);		
		menu.add(0, COPY_TO_CLIPBOARD_ID, 0, R.string.copy_to_clipboard);
		if (type == AccountDb.OtpType.HOTP) {
			menu.add(0, CHECK_KEY_VALUE_ID, 0, R.string.check_code_menu_item);
		}
		menu.add(0, RENAME_ID, 0, R.string.rename);
		
		menu.add(0, REMOVE_ID, 0, R.string.context_menu_remove_account);
		menu.add(0, NOTIFICATION_SETTING_ID, 0, R.string.notificationSetting);
		menu.add(0, ATTENTION_ID, 0, R.string.announcement);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final String user = idToEmail(info.id);
		// Read before the switch because the notification settings case matches accounts by this
		// secret.
		final String manual_setupcode = mAccountDb.getSecret(user);
		
		switch (item.getItemId()) {
			case CHECK_KEY_VALUE_ID: {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setClass(this, CheckCodeActivity.class);
				intent.putExtra("user",user);
				startActivity(intent);
				return true;
			}
			// The rename is applied by getRenameClickListener when the dialog is submitted.
			case RENAME_ID: {
				View frame = getLayoutInflater().inflate(R.layout.rename,
						(ViewGroup) findViewById(R.id.rename_root));
				EditText nameEdit = (EditText) frame.findViewById(R.id.rename_edittext);
				nameEdit.setText(user);
				new AlertDialog.Builder(this)
						.setTitle(String.format(getString(R.string.rename_message), user))
						.setView(frame)
						.setPositiveButton(R.string.submit,
								getRenameClickListener(this, user, nameEdit))
						.setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			}
			case REMOVE_ID: {
				View promptContentView = getLayoutInflater().inflate(
						R.layout.remove_account_prompt, null, false);
				final WebView webView =
						(WebView) promptContentView.findViewById(R.id.web_view);
				webView.setBackgroundColor(Color.TRANSPARENT);
				// Set font size to be equal to that of the TextViews in the containing dialog to
				// ensure consistency
				double pixelsPerDip =
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
								getResources().getDisplayMetrics()) / 10d;
				// pixelsPerDip is the pixel size of one dp, so the prompt's text size in px
				// divided by it gives dp: a 24 px prompt at 1.5 px per dp sets font size 16.
				webView.getSettings().setDefaultFontSize(
						(int) (mEnterPinPrompt.getTextSize() / pixelsPerDip));
				
				// Text colour follows the theme: white for theme 1, black otherwise.
				int theme = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("Theme", 1);
				String txtcolor;
				if (theme == 1) {
					txtcolor = "white";
				} else {
					txtcolor = "black";
				}
				
				Utilities.setWebViewHtml(webView,
						new StringBuilder()
								.append("<html><body style=\"background-color: transparent;\" text=\"")
								.append(txtcolor)
								.append("\">")
								.append(getString(
										mAccountDb.isGoogleAccount(user)
												? R.string.remove_google_account_dialog_message
														: R.string.remove_account_dialog_message))								
								.append("</body></html>")
								.toString());
				
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.remove_account_dialog_title, user))
					.setView(promptContentView)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(
							R.string.remove_account_dialog_button_remove,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// refreshUserList(true) rebuilds the rows, so none still
									// points at the deleted account.
									mAccountDb.delete(user);
									refreshUserList(true);
								}
							})
					.setNegativeButton(R.string.cancel, null)
					.show();
				return true;
			}
			case COPY_TO_CLIPBOARD_ID: {
				// Copy the PIN to the clipboard
				ClipboardManager clipboard = 
						(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Copies the row's current code, which for a HOTP account not yet generated is the
				// empty placeholder.
				clipboard.setText(mUsers[(int)info.id].pin);

				// Pass the code to the trading app, if installed
				String packageName = "com.hk.poems.poemsMobileFX";
				// If a fixed external package is installed, it is launched with the code in the
				// 2FA_Token extra.
				Intent intentPoems = getPackageManager().getLaunchIntentForPackage(packageName);
				if(intentPoems!=null){
					intentPoems.putExtra("2FA_Token", mUsers[(int)info.id].pin);
					startActivity(intentPoems);
				}
				return true;
			}
			case REBIND_ID: {
				new AlertDialog.Builder(this)
					.setTitle(String.format(getString(R.string.rename_message), user))
					.setNegativeButton(R.string.cancel, null)
					.show();
				return true;
			}
			case NOTIFICATION_SETTING_ID: {	
				final Dialog dialog1 = new Dialog(ctx);
				dialog1.setTitle(getString(R.string.notificationSetting));
				dialog1.setContentView(R.layout.notification_center);
				final TextView txtAccount = (TextView) dialog1.findViewById(R.id.txtAccount);
				txtAccount.setText(user);
				
				// Finds the notification settings whose normalised setup code equals this
				// account's secret. Without a match, a fresh AccInfo is edited instead.
				Settings.AccInfo selectedRowInfo = new Settings.AccInfo();
				for (Settings.AccInfo tmpRowInfo : Settings.UserInfo.Notification.AccList){
					String tmpSecret = tmpRowInfo.ManualSetupCode;
					if (tmpSecret.length()>20) {
						tmpSecret= tmpSecret.substring(0,4) + tmpSecret.substring(5, tmpSecret.length()-6) +
								tmpSecret.substring(Math.max(17, tmpSecret.length() - 6), tmpSecret.length());
					}
					
					if (tmpSecret.equals(manual_setupcode)) {
						Log.d("manualCode","matched");
						selectedRowInfo = tmpRowInfo;
						break;
					} else {
						Log.d("manualCode","not matched");
					}
				}
				final Settings.AccInfo rowInfo = selectedRowInfo;
				
				txtLanguage= (TextView) dialog1.findViewById(R.id.txtLanguage);
				
				// Converts the stored code to its display name through the parallel language
				// lists.
				txtLanguage.setText(languageNameArray.get(languageCodeArray.indexOf(rowInfo.Language)));
				
				LinearLayout fcmLanguagePanel = (LinearLayout) dialog1.findViewById(R.id.fcmLanguagePanel);
				fcmLanguagePanel.setOnClickListener(new View.OnClickListener(){
					@Override
						public void onClick(View v){
						onLanguageClick(v, txtLanguage, manual_setupcode);
					}
				});
					//Dealing with function setting buttons
					toggleNews= (ToggleButton) dialog1.findViewById(R.id.toggleNews);
					// FunctionSetting is a string of flag letters: N drives the news toggle and C
					// the order-confirmation toggle.
					if(rowInfo.FunctionSetting.contains("N")){
						toggleNews.setChecked(true);
					}
					else{
						toggleNews.setChecked(false);
					}
						
					
					toggleOrdersConfirmation= (ToggleButton) dialog1.findViewById(R.id.toggleOrdersConfirmation);
					if(rowInfo.FunctionSetting.contains("C")){
						toggleOrdersConfirmation.setChecked(true);
					}
					else{
						toggleOrdersConfirmation.setChecked(false);
					}
					
					//Dealing with the message popup setting
					
					final SharedPreferences settings= getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
					// The popup flag applies to the whole device, not to one account, and
					// showNotificationMsg reads it on every tick.
					int msgPopup = settings.getInt("MsgPopup", 0);
					toggleMsgPopup=(ToggleButton) dialog1.findViewById(R.id.toggleMsgPopup);
					if(msgPopup==1){
						toggleMsgPopup.setChecked(true);
					}
					else{
						toggleMsgPopup.setChecked(false);
					}
					
					//Dealing with toggling logic
					toggleOrdersConfirmation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					// Listeners are attached after the initial setChecked calls, so loading the
					// state does not rewrite FunctionSetting. Checking puts the letter first,
					// once: N becomes CN, and unchecking CN gives N.
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String initialSetting= rowInfo.FunctionSetting;
						String updatedSetting;
						updatedSetting= isChecked? 'C'+initialSetting.replace("C", ""): initialSetting.replace("C","");
						rowInfo.FunctionSetting = updatedSetting;
					}
				});
				toggleNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String initialSetting= rowInfo.FunctionSetting;
						String updatedSetting;
						updatedSetting = isChecked? 'N' + initialSetting.replace("N", ""): initialSetting.replace("N", "");
						rowInfo.FunctionSetting = updatedSetting;
					}
				});
				toggleMsgPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int msgPopup = isChecked ? 1 : 0;
						// Saved at once with apply; the other settings are sent only when the
						// dialog closes.
						settings.edit().putInt("MsgPopup", msgPopup).apply();
					}
				});
			
				// Closing the dialog in any way sends function setting, 1, accode and language to
				// the service. rowInfo is the same object that the language picker edits, so a new
				// language is included.
				dialog1.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog){
						Handler mHandler = new Handler(){
							@Override
							public void handleMessage(Message msg){
							}
						};
						CallWebServiceAsyncTask pbTask = new CallWebServiceAsyncTask("SetUserNotification", 
								(Activity) ctx, mHandler, true, new Object[]{rowInfo.FunctionSetting, "1", rowInfo.BindedAccode,rowInfo.Language});
						pbTask.execute(0);
					}
				});
				dialog1.show();
				
				return true;
			}
			case ATTENTION_ID: {			
				Intent intent = new Intent(this, AnnouncementActivity.class);
				intent.putExtra("2FA_Token", mUsers[(int)info.id].pin);
				startActivity(intent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Opens a picker built by initSelection. The choice updates the label and the matching
	 * account's language in memory; it is sent when the settings dialog closes.
	 */
	private void onLanguageClick(View v,final TextView txtLanguage, final String manual_setupcode) {
		final Dialog dialog=new Dialog(this);
		dialog.setTitle(R.string.fcm_Language);
		dialog.setContentView(R.layout.custom_selection_dialog);
		
		initSelection(dialog, txtLanguage, manual_setupcode);
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dial){
			}
		});
		dialog.show();
	}
	
	private void initSelection(Dialog dialog, final TextView txtLanguage, final String manual_setupcode) {
		
		final LinearLayout selectionPanel= (LinearLayout) dialog.findViewById(R.id.SelectionPanel);
		// Each row is 50 dp tall, converted to pixels for the layout parameters.
		float dp50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,getResources().getDisplayMetrics());
		for(final String data: languageNameArray){		
			TextView txtView= new TextView(ctx, null);
			txtView.setText(data);
			txtView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(dp50)));
			txtView.setGravity(Gravity.CENTER);
			txtView.setSingleLine();
			txtView.setTextSize(14);
			
			LinearLayout rowLayout =  new LinearLayout(ctx, null);
			rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {				
					txtLanguage.setText(data);
					// Converts the display name back to a code through the parallel lists.
					String langCode = languageCodeArray.get(languageNameArray.indexOf(data));
					
					// Matching uses the same setup-code normalisation as the settings dialog, so
					// it edits the same AccInfo as rowInfo there.
					for (Settings.AccInfo tmpRowInfo : Settings.UserInfo.Notification.AccList){
						String tmpSecret = tmpRowInfo.ManualSetupCode;
						if (tmpSecret.length()>20) {
							tmpSecret= tmpSecret.substring(0,4) + tmpSecret.substring(5, tmpSecret.length()-6) +
									tmpSecret.substring(Math.max(17, tmpSecret.length() - 6), tmpSecret.length());
						}
						if (tmpSecret.equals(manual_setupcode)) {
							Log.d("manualCode","matched");
							tmpRowInfo.Language = langCode;
							break;
						} else {
							Log.d("manualCode","not matched");
						}
					}
					
					try{
					    if (dialog != null && dialog.isShowing()) {
					        dialog.dismiss();
					    }
					} catch(Exception ex){
						ex.printStackTrace();					
					}
					
				}
			});
			rowLayout.addView(txtView);
			selectionPanel.addView(rowLayout);
		}
		
	}

	/**
	 * Submitting an unchanged name does nothing, and a name already in use shows error_exists.
	 * Otherwise the secret, type and counter are copied under the new name, with the old name as
	 * originalUser.
	 */
	private DialogInterface.OnClickListener getRenameClickListener(
			final Context context,
			final String user,
			final EditText nameEdit) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = nameEdit.getText().toString();
				if (!newName.equals(user)) {
					if (mAccountDb.nameExists(newName)) {
						Toast.makeText(context, R.string.error_exists, Toast.LENGTH_LONG).show();
					} else {
						saveSecretAndRefreshUserList(newName, mAccountDb.getSecret(user), user,
								mAccountDb.getType(user), mAccountDb.getCounter(user));
					}
				}
			}
		};
	}

	/**
	 * The theme item is labelled with the theme it switches to: light_mode under theme 1,
	 * dark_mode otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		int theme = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("Theme", 1);
		MenuItem item = menu.findItem(R.id.lightMode);
		if (theme == 1) {
			item.setTitle(R.string.light_mode);
		} else {
			item.setTitle(R.string.dark_mode);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add_account:
				addAccount();
				return true;
			case R.id.lightMode:
				// Flips between themes 1 and 2. changeTheme stores the value and recreates the
				// activity.
				int theme = getSharedPreferences("CQPrefsFile", MODE_PRIVATE).getInt("Theme", 1);
				if (theme == 1) {
					changeTheme(this, 2);
				} else {
					changeTheme(this, 1);
				}
				return true;
			case R.id.settings:
				showSettings();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(getString(R.string.app_name), "AuthenticatorActivity: onActivityResult");
		
		// Only scanner results matter here. A cancelled scan does nothing; an OK without
		// SCAN_RESULT continues with a null URI, which shows dialog 3.
		if (requestCode != SCAN_REQUEST) {
			return;
		}
		
		Uri uri = null;
		if (resultCode == RESULT_OK) {
			String scanResult =
					(intent != null) ? intent.getStringExtra("SCAN_RESULT") : null;
			uri = (scanResult != null) ? Uri.parse(scanResult) : null;
			// Scanned codes are bound without the confirmation guard.
			interpretScanResult(uri, false);
		}
	}

	private void displayHowItWorksInstructions() {
		startActivity(new Intent(this, IntroEnterPasswordActivity.class));
	}

	private void addAccount() {		
		// Dialog 8 offers scanning or manual entry.
		showDialog(8);
	}

	private void scanBarcode() {		
		// use the scanner built into the app
		Intent intentScan = new Intent(this, CaptureActivityPortrait.class);
		try {
		    // Uses the scanner built into the app. If it cannot be started, dialog 0 offers ways
		    // to install one.
		    startActivityForResult(intentScan, SCAN_REQUEST);
		} catch (ActivityNotFoundException anfe) {
		    showDialog(0);
		}
	}

	/**
	 * Returns an {@link Intent} which launches the barcode scanner and asks it to decode and
	 * interpreted the result.
	 */
	public static Intent getLaunchIntentActionScanBarcode(Context context) {
		// An explicit component plus the scan action, which handleIntent turns into scanBarcode.
		return new Intent(ACTION_SCAN_BARCODE)
				.setComponent(new ComponentName(context, AuthenticatorActivity.class));
	}
	
	private void showSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Parses the URI contents and saves the specified secret key.
	 *
	 * @param scanResult the content of a scanned QR code which might contain a secret key.
	 * @param confirmBeforeSave if {@code true}, the user is told that the key was bound before it is
	 *        saved, and other save key Intents are ignored until the bind has answered
	 */
	private void interpretScanResult(Uri scanResult, boolean confirmBeforeSave) {
		// Optional features may consume the URI before it is parsed here.
		if (DependencyInjector.getOptionalFeatures()
				.interpretScanResult(this, scanResult)) {
			return;
		}
		if (confirmBeforeSave) {
			// Only one key from an intent is handled at a time. The flag is cleared by the bind
			// reply or by dismissing dialog 3 or 7.
			if (mSaveKeyIntentConfirmationInProgress) {
				Log.w("AuthenticatorActivity",
						"Ignoring save key Intent: previous Intent not yet confirmed by user");
				return;
			}
			mSaveKeyIntentConfirmationInProgress = true;
		}
		if (scanResult == null ) {
			showDialog(3);
			return;
		}
		
		// The scheme is compared exactly, and an authority is required before parseSecret runs.
		if (OTP_SCHEME.equals(scanResult.getScheme()) && (scanResult.getAuthority() != null)) {
			parseSecret(scanResult, confirmBeforeSave);
		} else {
			showDialog(3);
		}
	}
	
	/**
	 * Builds dialogs for the showDialog ids. The Activity caches each created dialog per id, which
	 * is why the save-key dialog removes itself on dismiss so it is rebuilt with new values.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ctx = this; 
		switch (id) {
			// Add-account dialog, shown here directly. Scan sends the scan-action intent to this
			// activity, and manual entry opens EnterKeyActivity.
			case 8: {
				final Dialog addAccountDialog=new Dialog(ctx);
				addAccountDialog.setTitle(getString(R.string.app_name));
				addAccountDialog.setContentView(R.layout.add_account_dialog);				
				
				addAccountDialog.findViewById(R.id.scan_barcode).setOnClickListener(			
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(getLaunchIntentActionScanBarcode(ctx));
							addAccountDialog.dismiss();
						}
					});
				addAccountDialog.findViewById(R.id.manually_add_account).setOnClickListener(			
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setClass(ctx, EnterKeyActivity.class);
							startActivity(intent);
							addAccountDialog.dismiss();
						}
					});
				
				addAccountDialog.show();				
				break;
			}			
			// Shown when the scanner cannot be started. One button opens the scanner's store page
			// and the other a direct download; two buttons of the layout are hidden.
			case 0: {
				final Dialog downloadDialog=new Dialog(ctx);
				downloadDialog.setTitle(getString(R.string.app_name));
				downloadDialog.setContentView(R.layout.download_dialog);
				TextView downloadText = (TextView) downloadDialog.findViewById(R.id.download_text);
				downloadText.setText(getString(R.string.install_dialog_message));
				Button btnGooglePlay = (Button) downloadDialog.findViewById(R.id.btnGooglePlay);
				Button btnQQAppStore = (Button) downloadDialog.findViewById(R.id.btnQQAppStore);
				btnQQAppStore.setVisibility(View.GONE);
				Button btnHomepage = (Button) downloadDialog.findViewById(R.id.btnHomepage);
				Button btnDetail = (Button) downloadDialog.findViewById(R.id.btnDetail);
				btnDetail.setVisibility(View.GONE);
				
				btnGooglePlay.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.srowen.bs.android"));
						startActivity(intent);
						downloadDialog.dismiss();
					}
				});
				btnHomepage.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://downloads.example/mobile_apps/barcodeScanner.apk"));
						startActivity(intent);
						downloadDialog.dismiss();
					}
				});
				
				downloadDialog.show();
				dialog = downloadDialog;
				break;
			}
			// Invalid QR content. Dismissing it clears the pending-confirmation flag.
			case 3: {
				dialog = createOkAlertDialog(R.string.error_title,
						R.string.error_qr, android.R.drawable.ic_dialog_alert);
				markDialogAsResultOfSaveKeyIntent(dialog);
				break;
			}
			// Missing or rejected secret. Dismissing it also clears the flag.
			case 7: {
				dialog = createOkAlertDialog(R.string.error_title,
						R.string.error_uri, android.R.drawable.ic_dialog_alert);
				markDialogAsResultOfSaveKeyIntent(dialog);
				break;
			}
			case DIALOG_ID_UNINSTALL_OLD_APP: {
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dataimport_import_succeeded_uninstall_dialog_title)
					.setMessage(DependencyInjector.getOptionalFeatures().appendDataImportLearnMoreLink(
							this,
							getString(R.string.dataimport_import_succeeded_uninstall_dialog_prompt)
							))
					.setCancelable(true)
					.setPositiveButton(
							R.string.button_uninstall_old_app,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Uses the intent delivered through
									// onOldAppUninstallSuggested.
									startActivity(mOldAppUninstallIntent);
								}
							})
					.setNegativeButton(
							R.string.cancel,
							null)
					.create();
				break;
			}
			// Terms dialog that cannot be cancelled. Accept stores AcceptedTC T, so
			// getAllStoredPrefs skips the dialog later. Reject stores F and closes the activity,
			// so the dialog appears again on the next launch.
			case DIALOG_ID_SHOW_TERMS: {
				View promptContentView = getLayoutInflater().inflate(
						R.layout.term_and_cond_prompt, null, false);
				final WebView webView =
						(WebView) promptContentView.findViewById(R.id.web_view);
				webView.setBackgroundColor(Color.TRANSPARENT);
				Utilities.setWebViewHtml(webView,
						"<html><body style=\"background-color: transparent;\" text=\"white\">"
																							
								+ getString(R.string.terms_and_cond_content)								
								+ "</body></html>");
				
				 new AlertDialog.Builder(this)
                 .setCancelable(false)
                 .setTitle(getString(R.string.terms_preference_title))
                 .setView(promptContentView)                  
                 .setIcon(android.R.drawable.ic_dialog_alert)
                 .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    SharedPreferences settings = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
           			SharedPreferences.Editor editor = settings.edit();
           			editor.putString("AcceptedTC", "T");
           			editor.commit();
                    	
                     }
                 })
                 .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	 	
                    	 SharedPreferences settings = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
            			 SharedPreferences.Editor editor = settings.edit();
            			 editor.putString("AcceptedTC", "F");
            			 editor.commit();
                    	 
                    	 AuthenticatorActivity.this.finish();
                    	 
                     }
                 })    
                 .show();
				
			
			break;
		}			
		case DIALOG_ID_SAVE_KEY: {
			// The params are read when the dialog is built. removeDialog on dismiss forces a
			// rebuild, with the params current at that time, on the next show.
			final SaveKeyDialogParams saveKeyDialogParams = mSaveKeyDialogParams;
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.save_key_message)
					.setMessage(saveKeyDialogParams.user)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							saveSecretAndRefreshUserList(
									saveKeyDialogParams.user,
									saveKeyDialogParams.secret,
									null,
									saveKeyDialogParams.type,
									saveKeyDialogParams.counter);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					removeDialog(id);
					onSaveKeyIntentConfirmationPromptDismissed();
				}
			});
			break;
		}
		default: {
			dialog = DependencyInjector.getOptionalFeatures()
					.onAuthenticatorActivityCreateDialog(this, id);
			if (dialog == null) {
				dialog = super.onCreateDialog(id);
			}
		}
		}
		return dialog;
	}
	/**
	 * Looks for either store package among the installed packages, including those uninstalled but
	 * kept with their data.
	 */
	private boolean checkGooglePlayStoreExisted() {
		List<PackageInfo> packages;
		PackageManager pm;
		pm = getApplication().getPackageManager();
		packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			if (packageName.equals(GooglePlayStorePackageNameOld)||packageName.equals(GooglePlayStorePackageNameNew)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Any dismissal ends the confirmation phase and lets the next key intent through.
	 */
	private void markDialogAsResultOfSaveKeyIntent(Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onSaveKeyIntentConfirmationPromptDismissed();
			}
		});
	}

	private void onSaveKeyIntentConfirmationPromptDismissed() {
		mSaveKeyIntentConfirmationInProgress = false;
	}

	/**
	 * Plain alert whose single OK button just closes it.
	 */
	private Dialog createOkAlertDialog(int titleId, int messageId, int iconId) {
		return new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(messageId)
				.setIcon(iconId)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/**
	 * Runs at most one import at a time: the flag is set before start and cleared in onFinished.
	 * Callbacks are ignored once the activity is finishing.
	 */
	private void importDataFromOldAppIfNecessary() {		
		if (mDataImportInProgress) {
			// Already importing the data
			return;
		}
		mDataImportInProgress = true;
		DependencyInjector.getDataImportController().start(this, new ImportController.Listener() {
			@Override
			public void onOldAppUninstallSuggested(Intent uninstallIntent) {
				if (isFinishing())  {
					return;
				}
				mOldAppUninstallIntent = uninstallIntent;
				showDialog(DIALOG_ID_UNINSTALL_OLD_APP);
			}

			@Override
			public void onDataImported() {
				if (isFinishing())  {
					return;
				}
				// Imported accounts change the list, so the rows are rebuilt.
				refreshUserList(true);
				DependencyInjector.getOptionalFeatures().onDataImportedFromOldApp(
						AuthenticatorActivity.this);
			}

			@Override
			public void onFinished() {
				if (isFinishing()) {
					return;
				}
				mDataImportInProgress = false;
			}
		});
	}

	/**
	 * Data related to a PIN.
	 */
	private static class PinInfo {
		/**
		 * False for five seconds after a HOTP code is generated; getView uses it to enable the
		 * next-code button.
		 */
		private boolean hotpCodeGenerationAllowed;
		private boolean isHotp = false;
		/**
		 * The shown code, or R.string.empty_pin before a HOTP code is generated or after the
		 * display timeout.
		 */
		private String pin;
		private String user;
	}
	
	/**
	 * Serializable so that onSaveInstanceState can keep it in the Bundle until the save-key dialog
	 * is answered.
	 */
	private static class SaveKeyDialogParams implements Serializable {
		private final String user;
		private final String secret;
		private final AccountDb.OtpType type;
		private final Integer counter;

		private SaveKeyDialogParams(String user, String secret, AccountDb.OtpType type,
				Integer counter) {
			this.user = user;
			this.secret = secret;
			this.type = type;
			this.counter = counter;
		}
	}
	
	/**
	 * Stores the theme with apply and recreates the activity, so that onCreate applies the new
	 * theme. The context must be an Activity.
	 */
	public static void changeTheme(Context mContext, int theme) {
		SharedPreferences settings = mContext.getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Theme", theme);
		editor.apply();
		((Activity) mContext).recreate();
	}
}
