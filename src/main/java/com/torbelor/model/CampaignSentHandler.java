/*
 * Exchanges campaign-send records between the local ORMLite table and a remote sync endpoint.
 * uploadRecords sends one Volley POST for each record DataManager reports as pending, and on a
 * success reply it stores the server id and resets the sync flag. parseJSON works in the other
 * direction: it upserts rows from a server reply, then saves the highest sendID seen and the
 * server's datetime in the default SharedPreferences. isUpdateNeeded is a standalone date check
 * that touches no state.
 */
package com.torbelor.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.R;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CampaignSentHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Returns true only when updateString is set, differs from lastUpdateString ignoring case,
	 * both parse as yyyy-MM-dd, and the last day is strictly earlier. SimpleDateFormat.parse
	 * ignores text after the day, so stamps with a time part compare by day alone, and two stamps
	 * on the same day give false.
	 */
	public boolean isUpdateNeeded(String updateString,String lastUpdateString){
		boolean updateNeeded = false;
		if(updateString!=null && !updateString.equalsIgnoreCase(lastUpdateString)){
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			try
			{
			    Date update = sdf.parse(updateString);
			    Date lastUpdate = sdf.parse(lastUpdateString);
			    updateNeeded= lastUpdate.before(update);
			}
			catch (ParseException e) 
			{
			    // A string that does not start with a yyyy-MM-dd day ends up here, and the method
			    // answers false.
			    Log.e(LOG_TAG, e.getMessage());
			    Log.e(LOG_TAG,"Update: "+updateString+", Last: "+lastUpdateString);
			}
		}
		return updateNeeded;
	}
	/**
	 * Returns as soon as the requests are queued; replies arrive later on Volley's callbacks.
	 */
	public void uploadRecords(final Activity activity){
		Log.d("Dana","uploadRecords()");
		// The endpoint is the base_url string resource with api/sync_api.php appended, so base_url
		// must end with a slash.
		String url=activity.getResources().getString(R.string.base_url)+"api/sync_api.php";
		final DataManager dataManager = new DataManager(activity);
		List<CampaignSent> campaignSentToUpload=dataManager.getCampaignSentToUpload();
		// Each record gets its own request, and the final loop variable lets each callback update
		// exactly the record it sent.
		for(final CampaignSent sent:campaignSentToUpload){
			StringRequest postRequest = new StringRequest(Request.Method.POST, url, 
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) {
						Log.d("Dana","Hitory uploadRecords(). response recieved: "+response);
						try {
							JSONObject jsonResponse = new JSONObject(response);
							String status=jsonResponse.getString("status");
							// Only a success status with a positive id changes the record; any
							// other reply, a malformed body or a network error leaves it as it
							// was.
							if(status!=null && !status.isEmpty() && status.equalsIgnoreCase("success")){
								int id=jsonResponse.getInt("id");
								if(id>0){
									// Zero is the synced state, the same value parseJSON writes
									// for rows pulled from the server.
									sent.setSynced_status(0);
									sent.setUniqueID(id);
									dataManager.updateCampaignSent(sent);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}
			) {
			    @Override
			    protected Map<String, String> getParams() { 
			    	// Volley calls getParams when it builds the form body, so field values are
			    	// read at send time, not when the request is created; the token is the
			    	// device's Settings.Secure ANDROID_ID.
			    	String token = Settings.Secure.getString(activity.getContentResolver(), "android_id");
			    	Map<String, String> params = new HashMap<String, String>();  
			        params.put("api_action", "update");
			        params.put("api_token", token);
			        params.put("api_table", "CampaignSent");
			        params.put("api_userID", sent.getUserID().toString());
			        params.put("sendID", sent.getSendID().toString());
			        params.put("userID", sent.getUserID().toString());
			        params.put("dateStarted", sent.getDateStarted());
			        params.put("campaignID", sent.getCampaignID().toString());
			        params.put("currentStep", sent.getCurrentStep().toString());
			        params.put("complete", sent.getComplete().toString());
			        params.put("stopped", sent.getStopped().toString());
			        params.put("deviceID", sent.getDeviceID());
			        // A null or non-positive contact id is sent as "0" rather than left out.
			        if(sent.getLocalContactID()!=null && sent.getLocalContactID()>0)
			        	params.put("localContactID",sent.getLocalContactID().toString());
			        else
			        	params.put("localContactID","0");
			        if(sent.getContactID()!=null && sent.getContactID()>0)
			        	params.put("contactID",sent.getContactID().toString());
			        else
			        	params.put("contactID","0");
			        return params;  
			    }
			}; 
			BaseApplication base = BaseApplication.getBaseApplication();
			base.add(postRequest);
		}
	}
	/**
	 * Expects an object with a data array and a datetime string. A missing datetime throws before
	 * any row is written, while an error in a later row stops the loop with the earlier rows
	 * already saved and the preferences left unchanged.
	 */
	public void parseJSON(String response,RuntimeExceptionDao<CampaignSent, Integer> dao,Context context) {
		JSONObject object=null;
		try {
			object = (JSONObject) new JSONTokener(response).nextValue();
			JSONArray rows = object.getJSONArray("data");
			String update_date=object.getString("datetime");
			
			int sendID=0;
			int maxSendId=0;
			for (int i = 0; i < rows.length(); ++i) {
				JSONObject rowJSON = rows.optJSONObject(i);
				Integer id = rowJSON.getInt("id");
				sendID = rowJSON.getInt("sendID");
				// Rows with sendID 0 are skipped and do not count toward the maximum.
				if(rowJSON!=null && sendID!=0){
					if(sendID>maxSendId)
						maxSendId=sendID;
					// The local key is sendID, while the server's id is kept in uniqueID; an
					// existing row is updated in place, otherwise a new one is created.
					CampaignSent record = dao.queryForId(sendID);
					boolean update;
					if(record==null){
						update=false;
						record=new CampaignSent();
					}else
						update=true;
					record.setUniqueID(id);
					record.setSendID(rowJSON.getInt("sendID"));
					record.setDeviceID(rowJSON.getString("deviceID"));
					record.setCampaignID(rowJSON.getInt("campaignID"));
					record.setDateStarted(rowJSON.getString("dateStarted"));
					record.setCurrentStep(rowJSON.getInt("currentStep"));
					// A null stopped or deleted value becomes 0; every other field is required,
					// and a missing one aborts parsing.
					if(!rowJSON.isNull("stopped"))
						record.setStopped(rowJSON.getInt("stopped"));
					else
						record.setStopped(0);
					record.setComplete(rowJSON.getInt("complete"));
					record.setOptedOut(rowJSON.getInt("optedOut"));
					record.setUserID(rowJSON.getInt("userID"));
					record.setLocalContactID(rowJSON.getInt("localContactID"));
					record.setContactID(rowJSON.getInt("contactID"));
					if(!rowJSON.isNull("deleted"))
						record.setDeleted(rowJSON.getInt("deleted"));
					else
						record.setDeleted(0);
					record.setSynced_status(0);
					record.setUpdate_date(rowJSON.getString("update_date"));
					if(update)
						dao.update(record);
					else
						dao.create(record);
				}
			}
			// keep the highest sendID seen and the server's sync time
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored value only grows. With 40 stored and rows carrying sendIDs 35 and 52,
			// maxSendId is 52 and replaces it, while a reply whose highest sendID is 30 leaves 40.
			// With nothing stored, the default of -1 means even an empty reply writes 0.
			int currentSendID=preferences.getInt("campaignSendID",-1);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    SharedPreferences.Editor editor = prefs.edit();
			if(maxSendId>currentSendID)
				editor.putInt("campaignSendID", maxSendId);
			if(update_date!=null && update_date.length()>0)
				editor.putString("CampaignSentUpdateDate", update_date);
			// commit writes synchronously, so both keys are saved when the method returns.
			editor.commit();
		}catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG,"JSON: "+response+" object: "+object);
		} catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
		
	}
}
