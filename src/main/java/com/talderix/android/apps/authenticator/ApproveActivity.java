/*
 * Shows approve and deny buttons, each of which just closes the screen.
 */
package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talderix.android.apps.authenticator2.R;

public class ApproveActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve);
		
		Button approve = (Button) findViewById(R.id.btnApprove);
		Button deny = (Button) findViewById(R.id.btnDeny);
		
		// Neither listener calls setResult, so the caller gets the same outcome whichever button
		// is pressed.
		approve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		deny.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
