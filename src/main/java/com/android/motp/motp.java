/*
 * Generates one-time passwords. On each submit it cuts the current millisecond time to ten-second
 * steps, joins it with a stored secret and the typed PIN, and hashes the string with MD5. It shows
 * the first six hex characters and copies them to the clipboard. The submit listener is swapped to
 * form a small cycle: the "#**#" PIN makes initsecret rebind it to setsecret, which rebinds it
 * back to calculate once a seed is accepted. The secret and its creation time persist in private
 * shared preferences.
 */
package com.android.motp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class motp extends Activity {
	
	/**
	 * An empty secret marks an uninitialized token, which calculate tests for.
	 */
	String otp = "", epoch = "", secret = "", PIN = "", initdate = "";
		
	Date now;
	Calendar cnow;
	
	TextView otpview, output, epochview, initdateview;
	MD5 hash;
	Button submit;
	ClipboardManager clipboard;
	EditText enterpin;
	
	SharedPreferences settings; 
	SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

	    enterpin = findViewById(R.id.enterpin);
	    enterpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    enterpin.setMinimumWidth(100);
	    
	    output = findViewById(R.id.output);
	    epochview = findViewById(R.id.epoch);
	    initdateview = findViewById(R.id.initdate);
	    otpview = findViewById(R.id.otpview);
	    otpview.setTextSize(20);
	    
	    // The preferences are read only here; setsecret updates both the fields and the stored
	    // values.
	    settings = getSharedPreferences("motp", MODE_PRIVATE);
	    initdate = settings.getString("initdate", "");
	    secret = settings.getString("secret", "");
	    
	    submit = findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       calculate();
		    }
		});
		
		now = new Date();
		epoch = "" + now.getTime();
		// drop the last four digits of the millisecond time: ten-second steps
		epoch = epoch.substring(0, epoch.length() - 4);
		epochview.setText("Epoch time: " + epoch);
		initdateview.setText("Initialized since: " + initdate);
		
	}
	
	private void calculate() {
		now = new Date();
		epoch = "" + now.getTime();
		// For example, 1700000012345 becomes 170000001, so every press within one ten-second
		// window gives the same OTP for a PIN.
		epoch = epoch.substring(0, epoch.length() - 4);
		epochview.setText("Epoch time: " + epoch);
		initdateview.setText("Initialized since: " + initdate);

		PIN = "" + enterpin.getText();
		// "#**#" starts the generation of a new secret
		if (PIN.equals("#**#")) {
			initsecret();
		} else if (secret.equals("")) {
			output.setText("Not initialized! Enter #**# to generate a secret for this token.");
		} else {
			// The order is epoch, then secret, then PIN; changing it changes every OTP.
			otp = epoch + secret + PIN;
			hash = new MD5(otp);
			otp = hash.asHex().substring(0, 6);
			
			output.setText("One-Time-Password is: ");
			enterpin.setText("");
			otpview.setText(otp);
			clipboard.setText(otp);
		}
	}

	private void initsecret() {
		submit.setText("Init");
		output.setText("Please enter at least 20 characters as random seed in the text box and press 'Init'.");
		enterpin.setText("");
		
		// This replaces the calculate listener, so the next press goes to setsecret.
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   setsecret();
			}
		});
	}
	
	private void setsecret() {
		// Shorter input does nothing, and the Init listener stays in place for a retry.
		if (enterpin.getText().length() >= 20) {
			// The secret is the first 16 hex characters of the seed's digest.
			secret = new MD5(enterpin.getText()).asHex().substring(0, 16);
					
			output.setText("Init-Secret = " + secret);
			enterpin.setText("");
			submit.setText("Calculate OTP");

			submit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				   calculate();
				}
			});
			
		    cnow = Calendar.getInstance();
			String day = "" + cnow.get(Calendar.DAY_OF_MONTH);
			String month = "" + (cnow.get(Calendar.MONTH) + 1);
			String hour = "" + cnow.get(Calendar.HOUR_OF_DAY);
			String minute = "" + cnow.get(Calendar.MINUTE);
			// For example, the year 2005 gives 5, which is padded to 05 below.
			String year = "" + (cnow.get(Calendar.YEAR) - 2000);
			if (day.length() < 2) {
				day = "0" + day;
			} if (month.length() < 2) {
				month = "0" + month;
			} if (hour.length() < 2) {
				hour = "0" + hour;
			} if (minute.length() < 2) {
				minute = "0" + minute;
			} if (year.length() < 2) {
				year = "0" + year;
			}
			// For example, day 3, month 7, hour 9 and minute 5 in 2024 give 03/07/24,09:05.
			initdate = day + "/" + month + "/" + year + "," + hour + ":" + minute;
			
			editor = settings.edit();
			editor.putString("initdate", initdate);
			editor.putString("secret", secret);
			// commit writes synchronously and returns a success flag, which is ignored here.
			editor.commit();
		}
	}

	
}
