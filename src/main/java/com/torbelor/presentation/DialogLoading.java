/*
 * A dialog fragment for a loading indicator. onCreateView makes the dialog window transparent,
 * anchors it bottom-centre without dimming what lies behind, and creates a spinner and a label.
 * initialize stores the label text, and onResume copies it into the label, so initialize is meant
 * to be called before the dialog resumes.
 */
package com.torbelor.presentation;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogLoading extends DialogFragment {
	private static final String TAG = "DialogLoading";
	
	TextView  tvLabel;
	public ProgressBar pbSpinner;
	String label;

	
	public DialogLoading()
	{
		Log.d(TAG, "DialogLoading");
	}
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
		Log.d(TAG, "onCreateView");
    	
    	// getDialog() is the dialog that hosts this fragment; the transparent background drops its
    	// default frame.
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	getDialog().getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);  
    	getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	
		View rootView = null;
		
		pbSpinner =new ProgressBar(getActivity());
		// Indeterminate mode makes the bar animate continuously instead of showing a progress
		// value.
		pbSpinner.setIndeterminate(true);

		this.tvLabel =new TextView(getActivity());

		return rootView;
    }
	

	
	
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	public void initialize(String text)
	{
		Log.d(TAG, "initialize");
		this.label=text;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// tvLabel is created in onCreateView, which runs before onResume; label holds whatever
		// initialize last stored.
		this.tvLabel.setText(this.label);
	}
       
}
