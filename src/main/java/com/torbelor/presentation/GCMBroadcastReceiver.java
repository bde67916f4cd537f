package com.torbelor.presentation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.torbelor.model.NotificationAsyncTask;
import com.torbelor.utils.CommonAPI;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
         // Explicitly specify that GCMIntentService will handle the intent.
       ComponentName comp = new ComponentName(context.getPackageName(),
               GCMIntentService.class.getName());
	   if(CommonAPI.notificationsAsyncTask==null){
		   Log.i("devtrace","onReceive of 1");
		   CommonAPI.notificationsAsyncTask = (NotificationAsyncTask) new NotificationAsyncTask(BaseApplication.getAppContext()).execute("");
	   }
	   else{
		   Log.i("devtrace","GCM - CommonAPI.notificationsAsyncTask is NOT null");
	   }

       // Start the service, keeping the device awake while it is launching.
       startWakefulService(context, (intent.setComponent(comp)));
       setResultCode(Activity.RESULT_OK);  
   }
}
