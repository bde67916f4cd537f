package com.torbelor.customui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

public class CustomDialog extends Dialog {

	int layoutResID;
	
	public CustomDialog(Activity context, int layoutResID)
	{
		super(context);
		this.layoutResID = layoutResID;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);

        // This cancels the dialog if you touch the outside of the dialog bounds.
        setCanceledOnTouchOutside(true);
    }
    
    
   
}
