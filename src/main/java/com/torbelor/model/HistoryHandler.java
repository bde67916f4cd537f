/*
 * Moves sent-item History records between the local ORMLite table and the server's sync endpoint
 * in both directions. uploadRecords takes the rows that DataManager reports as pending and queues
 * one Volley form POST per row. Each response arrives later, writes the server id back, and marks
 * that row as synced. The two parseJSON overloads import a server payload, creating or updating
 * one record per data element. Both overloads keep the highest sendID seen under the "sendID" key
 * of the default SharedPreferences. isUpdateNeeded compares two date strings at day precision.
 */
package com.torbelor.model;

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
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HistoryHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Returns true only when both strings parse as yyyy-MM-dd and lastUpdateString falls on an
	 * earlier day. Parsing reads only the leading date, so two differing timestamps on the same
	 * day compare as equal and give false.
	 */
	public boolean isUpdateNeeded(String updateString, String lastUpdateString){
		boolean updateNeeded = false;
		if(updateString!=null && !updateString.equalsIgnoreCase(lastUpdateString)){
			// A new formatter is built on each call, so none is shared across threads, and the
			// English locale keeps parsing independent of the device's locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			try {
				Date update = sdf.parse(updateString);
				Date lastUpdate = sdf.parse(lastUpdateString);
				updateNeeded = lastUpdate.before(update);
			} catch (ParseException e) {
				Log.e(LOG_TAG, e.getMessage());
				Log.e(LOG_TAG, "Update: "+updateString+", Last: "+lastUpdateString);
			}
		}
		return updateNeeded;
	}

	/**
	 * Returns as soon as the requests are queued; each row is updated later from its own response
	 * callback. An empty pending list sends nothing.
	 */
	public void uploadRecords(final Context context){
		Log.d("SyncLog", "uploadRecords()");
		String api_url = context.getResources().getString(R.string.base_url);
		final String url = api_url + "api/sync_api.php";
		final DataManager dataManager = new DataManager(context);
		
		List<History> historyToUpload = dataManager.getSendHistoryToUpload();
		
		// Each anonymous listener and request captures its own final history, so every response
		// updates only the record it was built from.
		for (final History history: historyToUpload){
			StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
				@Override
				public void onResponse(String response) {
					Log.d("SyncLog", "Hitory uploadRecords(). response recieved: "+response);
					try {
						// The body must be a JSON object with "status" and, on success, "id". A
						// missing key or a non-JSON body throws here, and the local record is left
						// as it was.
						JSONObject jsonResponse = new JSONObject(response);
						String status = jsonResponse.getString("status");
						if (status!=null && !status.isEmpty() && status.equalsIgnoreCase("success")){
							int id = jsonResponse.getInt("id");
							// Only a positive server id counts as accepted. The record then takes
							// that id as uniqueID, gets synced_status 0, and is saved through
							// DataManager.
							if (id>0){
								history.setSynced_status(0);
								history.setUniqueID(id);
								dataManager.updateHistory(history);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					// Network and HTTP failures are only printed, and the record keeps its current
					// state.
					error.printStackTrace();
	
				}
			}){
				@Override
				protected Map<String, String> getParams() {
					String deviceID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					Map<String, String>  params = new HashMap<String, String>();
					params.put("api_action", "update");
					params.put("api_token", deviceID);
					params.put("api_table", "History");
					// userID and sendID are dereferenced here, so both must be set on every row
					// chosen for upload.
					params.put("api_userID", history.getUserID().toString());
					
					params.put("sendID", history.getSendID().toString());
					params.put("userID", history.getUserID().toString());
					params.put("sentDate", history.getSentDate());
					params.put("sentTo", history.getSentTo());
					params.put("deviceID", history.getDeviceID());
					params.put("type", history.getType());
					params.put("item", history.getItem());
					params.put("file", history.getFile());
		            // Optional fields are normalised so that each one always carries a value.
		            // sendFailed becomes "1" only for exactly 1. Each id below becomes "0" when it
		            // is null or not positive; for example, a localContactID of -3 is sent as "0".
		            if (history.getSendFailed()!=null && history.getSendFailed().intValue() == 1) params.put("sendFailed", "1");
		            else params.put("sendFailed", "0");

		            if (history.getLocalContactID()!=null && history.getLocalContactID()>0) params.put("localContactID", history.getLocalContactID().toString());
		            else params.put("localContactID", "0");
		            if (history.getContactID()!=null && history.getContactID()>0) params.put("contactID", history.getContactID().toString());
		            else params.put("contactID", "0");
		            if (history.getCampaignSentID()!=null && history.getCampaignSentID()>0) params.put("campaignSentID", history.getCampaignSentID().toString());
		            else params.put("campaignSentID", "0");
					return params;
				}
			};
			BaseApplication base = BaseApplication.getBaseApplication();
			base.add(postRequest);
		}
	}
	
	/**
	 * Imports a payload shaped as {"data": [...], "datetime": ...}, upserting each row by its
	 * sendID primary key. It then stores the highest sendID and the payload's datetime in
	 * preferences.
	 */
	public void parseJSON(String jsonString, RuntimeExceptionDao<History, Integer> historyDao, Context context){
        Log.d("SyncLog", "History Parse JSON()");
        JSONObject object = null;
		try {
			object = (JSONObject) new JSONTokener(jsonString).nextValue();
			JSONArray data = object.getJSONArray("data");
			// This is read before the loop, so a payload without "datetime" aborts the import
			// before any row is written.
			String update_date = object.getString("datetime");
			int sendID=0;
			for (int i=0; i<data.length(); i++){
				// A non-object element yields null, and the getInt below then throws. The general
				// catch ends the import at that point, keeping the rows already saved and skipping
				// the preference writes.
				JSONObject obj = data.optJSONObject(i);
                Integer id = obj.getInt("id");
                Integer sendID_jsonVal = obj.getInt("sendID");
                String deviceID = obj.getString("deviceID");

                /* Track the highest sendID seen */
                if (sendID_jsonVal > sendID) sendID=sendID_jsonVal;

				// Rows with sendID 0 are skipped, while the maximum is tracked across all rows;
				// for sendIDs 5, 12 and 7 the loop ends with sendID at 12.
				if (obj!=null && sendID_jsonVal!=0){
                    Where<History, Integer> where = historyDao.queryBuilder().where();
                    where.eq("sendID", sendID_jsonVal).and().eq("deviceID", deviceID);

					// The existing record is found by primary key alone, so deviceID plays no part
					// in this overload's match.
					History history = historyDao.queryForId(sendID_jsonVal);
					boolean isExist = true;
					if (history == null){
						history = new History();
						isExist = false;
					}

                    Integer contactID = obj.getInt("contactID");
                    history.setUniqueID(id);
					history.setContactID(obj.getInt("contactID"));
					history.setUserID(obj.getInt("userID"));
					history.setSendID(obj.getInt("sendID"));
					history.setAbRecordID(obj.getInt("abRecordID"));
					history.setSentDate(obj.getString("sentDate"));
					history.setSentTo(obj.getString("sentTo"));
					history.setDeviceID(obj.getString("deviceID"));
					history.setFirstOpened(obj.getString("firstOpened"));
					history.setLastOpened(obj.getString("lastOpened"));
					history.setOpenCount(obj.getInt("openCount"));
					history.setType(obj.getString("type"));
					history.setItem(obj.getString("item"));
					history.setFile(obj.getString("file"));
					// Only deleted, sendFailed, campaignSentID and localContactID tolerate null,
					// defaulting to 0. Every other field uses getInt or getString, which throw
					// when the key is missing and end the import.
					if (!obj.isNull("deleted")) history.setDeleted(obj.getInt("deleted"));
					else history.setDeleted(0);
                    if (!obj.isNull("sendFailed")) { history.setSendFailed(obj.getInt("sendFailed")); }
                    else {history.setSendFailed(0); }
                    if (!obj.isNull("campaignSentID")) { history.setCampaignSentID(obj.getInt("campaignSentID")); }
                    else {history.setCampaignSentID(0); }
                    if (!obj.isNull("localContactID")) { history.setLocalContactID(obj.getInt("localContactID")); }
                    else {history.setLocalContactID(0); }
					history.setSynced_status(0);  // 0 = in sync with server
					history.setUpdate_date(obj.getString("update_date")); // update date from server

					if (isExist) historyDao.update(history);
					else historyDao.create(history);
				}
			}

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored value only ever rises. With 10 stored, a batch maximum of 12 writes 12,
            // while a maximum of 8 leaves 10. The -1 default lets the first positive maximum
            // through.
            int sendID_prefVal = prefs.getInt("sendID", -1);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (sendID > sendID_prefVal) { editor.putInt("sendID", sendID); }
            // The date is written whenever the payload has a non-empty datetime, even if data was
            // empty. commit then saves both keys synchronously in one write.
            if (update_date!=null && update_date.length()>0) { editor.putString("HistoryUpdateDate", update_date); }
            editor.commit();

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: "+ jsonString + " object: "+object);
		}catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
			Log.d(LOG_TAG, "JSON: "+ jsonString + " object: "+object);
		}
	}

	public interface HistoryUpdateListener {
		public void historyUpdateComplete();
	}
	
	/**
	 * Unlike the first overload, this one skips rows whose id is 0 and matches existing records on
	 * sendID and deviceID together. It also reads no datetime and writes only the sendID
	 * preference.
	 */
	public void parseJSON(String jsonString, RuntimeExceptionDao<History, Integer> historyDao, HistoryUpdateListener updateListener, Context context){
		JSONObject object = null;
		try {
			object = (JSONObject) new JSONTokener(jsonString).nextValue();
			JSONArray data = object.getJSONArray("data");
			int sendID=0;
			for (int i=0; i<data.length(); i++){
				JSONObject obj = data.optJSONObject(i);
                Integer id = obj.getInt("id");
                Integer sendID_jsonVal = obj.getInt("sendID");
                String deviceID = obj.getString("deviceID");

                /* Track the highest sendID seen */
                if (sendID_jsonVal > sendID) sendID=sendID_jsonVal;

				if (obj != null && id != 0) {
                    /* Look up the local record by sendID and deviceID */
                    QueryBuilder<History, Integer> qb = historyDao.queryBuilder();
                    // Only the first matching record is used, and an empty result leads to create.
                    qb.where().eq("sendID", sendID_jsonVal).and().eq("deviceID", deviceID);

                    PreparedQuery<History> preparedQuery = qb.prepare();
                    List<History> historyList = historyDao.query(preparedQuery);

                    History history = null;
                    if (!historyList.isEmpty()) {
                        history = historyList.get(0);
                    }

                    boolean isExist = true;
					if (history == null){
						history = new History();
						isExist = false;
					}


					history.setUniqueID(obj.getInt("id"));
					history.setContactID(obj.getInt("contactID"));
					history.setUserID(obj.getInt("userID"));
					history.setSendID(obj.getInt("sendID"));
					history.setAbRecordID(obj.getInt("abRecordID"));
					history.setSentDate(obj.getString("sentDate"));
					history.setSentTo(obj.getString("sentTo"));
					history.setDeviceID(obj.getString("deviceID"));
					history.setFirstOpened(obj.getString("firstOpened"));
					history.setLastOpened(obj.getString("lastOpened"));
					history.setOpenCount(obj.getInt("openCount"));
					history.setType(obj.getString("type"));
					history.setItem(obj.getString("item"));
					if (!obj.isNull("deleted")) history.setDeleted(obj.getInt("deleted"));
					else history.setDeleted(0);
					history.setSynced_status(0);  // 0 = in sync with server
					history.setUpdate_date(obj.getString("update_date"));
					// Columns this overload never sets (file, sendFailed, campaignSentID,
					// localContactID) keep their stored values on update and stay null on create.
					if (isExist) historyDao.update(history);
					else historyDao.create(history);
				}
			}


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int sendID_prefVal = prefs.getInt("sendID", -1);

            // This follows the same rise-only rule as the other overload, but the editor is opened
            // only when a higher sendID was seen.
            if (sendID > sendID_prefVal) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putInt("sendID", sendID);
                edit.commit();
            }

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: "+ jsonString + " object: "+object);
		}catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		} finally {
			// This runs after success and after either catch, so the caller is told the import
			// ended whichever way it went.
			updateListener.historyUpdateComplete();
		}
	}
}
