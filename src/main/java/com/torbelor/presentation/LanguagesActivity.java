/*
 * Lets the user pick a display language. Each of the two buttons stores its language code under
 * the "LANG" key in the default shared preferences and then opens the home screen. The
 * use_custom_home string resource, read on each click, decides whether the custom or the standard
 * home activity opens.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class LanguagesActivity extends Activity{
	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle inState) {

		super.onCreate(inState);
		setContentView(R.layout.activity_languages);

		Button btn = (Button) findViewById(R.id.buttonEN);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				// commit blocks until the write finishes, so the stored code is in place before
				// the home activity is started.
				editor.putString("LANG", "en");
				editor.commit();
				
				Intent myintent = null;
				// The comparison ignores case, so "TRUE" or "True" in the resource also selects
				// the custom home. Any other value, including an empty one, falls back to the
				// standard home.
				if(getString(R.string.use_custom_home).equalsIgnoreCase("true")){
					myintent=new Intent(view.getContext(), CustomHomeActivity.class);
				}else{
					myintent=new Intent(view.getContext(), HomeActivity.class);
				}
				startActivity(myintent);
			}
		});

		Button btn1 = (Button) findViewById(R.id.buttonES);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("LANG", "es");
				editor.commit();
				
				if(getString(R.string.use_custom_home).equalsIgnoreCase("true")){
					Intent myintent = new Intent(view.getContext(), CustomHomeActivity.class);
					startActivity(myintent);
				}else{
					Intent myintent = new Intent(view.getContext(), HomeActivity.class);
					startActivity(myintent);
				}
			}
		});

	}
}
