/*
 * Shows a title-less dialog fragment with a transparent background, holding an indeterminate
 * progress bar and a text line. onCreate sets the style before the superclass call. onCreateView
 * then inflates the layout, looks up the two views and copies the public title field into the text
 * view, so title must be set before the view is built.
 */
package com.torbelor.customui;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbelor.presentation.R;

public class CustomLoadingDialog extends DialogFragment {

	private static final String TAG = "DialogLoading";
	
    public TextView tvSpinnerTitle;
    public ProgressBar pbSpinner;
    public String title;
	
    public CustomLoadingDialog() {
    	Log.d(TAG, "DialogLoading");
    }   
    
    public void initialize(String title)
    {
        Log.d(TAG, "initialize");

    }  
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Make the dialog transparent so we see nothing but the progress bar
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    	
    	// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.custom_loading_dialog, container);

        this.tvSpinnerTitle = (TextView) view.findViewById(R.id.tvSpinnerTitle);
    	this.pbSpinner = (ProgressBar)view.findViewById(R.id.pbSpinner);
    	
    	this.tvSpinnerTitle.setText(this.title);
    	    	
        // Indeterminate mode makes the bar animate without a progress value, since nothing here
        // ever sets one.
        this.pbSpinner.setIndeterminate(true);
        
        return view;    
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// No title, styled with the app's dialog style
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
        
        // setStyle runs before super.onCreate so the style is already in place when the fragment
        // later creates its dialog.
        super.onCreate(savedInstanceState);
    }

}
