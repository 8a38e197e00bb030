/*
 * Lists announcements fetched from a web service and opens a detail screen for the one tapped.
 * onCreate applies the saved theme, reads the token extra, wires the row click listener, then
 * calls gerAttentionList, which runs CallWebServiceAsyncTask "getAttentionList" with the token as
 * its only parameter. The task's Handler splits the returned text into announcementList, which
 * both the adapter and the click listener read by position.
 */
package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talderix.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.talderix.android.apps.authenticator2.R;

public class AnnouncementActivity extends Activity {

	private ListView listView;
	private String[] announcementList;
	private CallWebServiceAsyncTask pbTask;
	private CustomAdapter customAdapter;
	private String OTP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it; an unset value defaults to 1 (dark), and any other value gives the light theme.
		SharedPreferences settings = getSharedPreferences("CQPrefsFile", Context.MODE_PRIVATE);
		int theme = settings.getInt("Theme", 1);
		if(theme==1)
			this.setTheme(R.style.AuthenticatorTheme);
		else
			this.setTheme(R.style.AuthenticatorThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Null if the caller did not supply the extra; it is still sent as the service parameter.
		OTP = getIntent().getStringExtra("2FA_Token");
		listView = (ListView)findViewById(R.id.listview);
		
		// Rows exist only after the Handler has assigned announcementList and set the adapter, so
		// a click always finds the array filled; a malformed entry throws, is printed, and the tap
		// does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// Each entry is "id~:~title~:~date time"
					String object = announcementList[position];
					String arr[] = object.split("~:~");
					Intent i = new Intent(AnnouncementActivity.this, AnnouncementDetailActivity.class);
					// The first field is the id, under the key that AnnouncementDetailActivity
					// reads back.
					i.putExtra("AnnId", arr[0]);
					startActivity(i);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		this.gerAttentionList();
	}
	
	private void gerAttentionList(){
		// Created on the main thread, so handleMessage runs there and may touch listView; the
		// message itself is ignored and the result is read from pbTask, which is assigned before
		// execute starts the task.
		Handler mHandler = new Handler (){
			public void handleMessage(Message msg) {
				try {		
					// Entries are separated by "~#~"
					announcementList = pbTask.resultObject.retObj.toString().split("~#~");
					// A new adapter is built per response, wrapping the same array the click
					// listener indexes.
					customAdapter = new CustomAdapter(announcementList, AnnouncementActivity.this);
					listView.setAdapter(customAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		};
		Object [] params = new Object[1];
		params[0] = OTP;
		pbTask = new CallWebServiceAsyncTask("getAttentionList", this, mHandler, true, params);
		pbTask.execute(0);
	}
	
	public class CustomAdapter extends ArrayAdapter<String> {
		Context mContext;
		private String[] dataSet;
		 
	    public CustomAdapter(String[] data, Context context) {
	        super(context, R.layout.announce_item_list, data);
	        this.dataSet = data;
	        this.mContext=context;
	    }
	    
	    private class ViewHolder {
	        TextView txtTitle;
	        TextView txtDate;
	        TextView txtTime;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // dataSet is the same array as announcementList, so position maps to the same entry
	        // the click handler uses.
	        String data = dataSet[position];
	        ViewHolder viewHolder;
	        // Inflate once per row view and cache its TextViews in the tag; recycled views skip
	        // the findViewById lookups.
	        if (convertView == null) {
	        	viewHolder = new ViewHolder();
	            LayoutInflater inflater = LayoutInflater.from(getContext());
	            convertView = inflater.inflate(R.layout.announce_item_list, parent, false);
	            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.title);
	            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.date);
	            viewHolder.txtTime = (TextView) convertView.findViewById(R.id.time);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        try{
	        	// For "5~:~Notice~:~day hour", arr is [5, Notice, day hour] and arr2 is [day,
	        	// hour]; with fewer fields or no space, the exception leaves earlier or recycled
	        	// text in the remaining views.
	        	String arr[] = data.split("~:~");
	        	viewHolder.txtTitle.setText(arr[1]);
	        	 String arr2[] = arr[2].split(" ");
	        	viewHolder.txtDate.setText(arr2[0]);
	        	viewHolder.txtTime.setText(arr2[1]);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return convertView;
	    }
	}
}
