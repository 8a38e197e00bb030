/*
 * Fetches one announcement by the "AnnId" extra via CallWebServiceAsyncTask "getAttentionDetail"
 * and renders it as HTML in a WebView. The theme is picked from saved settings before
 * super.onCreate, as on the list screen.
 */
package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.talderix.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.talderix.android.apps.authenticator2.R;

public class AnnouncementDetailActivity extends Activity {

	private String AnnId, announcementDetail;
	private CallWebServiceAsyncTask pbTask;
	private WebView content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences settings = getSharedPreferences("CQPrefsFile", Context.MODE_PRIVATE);
		int theme = settings.getInt("Theme", 1);
		if(theme==1)
			this.setTheme(R.style.AuthenticatorTheme);
		else
			this.setTheme(R.style.AuthenticatorThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		content= (WebView) findViewById(R.id.content);
		AnnId = getIntent().getStringExtra("AnnId");
		gerAttentionDetail();
	}

	private void gerAttentionDetail(){
		Handler mHandler = new Handler (){
			public void handleMessage(Message msg) {
				try {		
					// Drops every entry separator, then splits the single record into its fields.
					announcementDetail = pbTask.resultObject.retObj.toString().replace("~#~","");
					String arr[] = announcementDetail.split("~:~");
					// Field order: the second field becomes the heading, the first the subheading,
					// the third the body; "a~:~b~:~c" renders b, then a, then c. Fewer than three
					// fields throws, is printed, and the WebView stays empty.
					String title = arr[1];
					String sub = arr[0];
					String body = arr[2];
					content.loadDataWithBaseURL(null, "<h2>"+title+"</h2><h4>"+sub+"</h4><p>"+body+"</p>", "text/html", "UTF-8", null);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		};
		Object [] params = new Object[1];
		params[0] = AnnId;
		pbTask = new CallWebServiceAsyncTask("getAttentionDetail", this, mHandler, true, params);
		pbTask.execute(0);
	}
	
}
