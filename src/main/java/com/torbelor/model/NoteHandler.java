/*
 * Moves notes between the local ORMLite table and a remote sync endpoint in both directions.
 * uploadRecords sends one Volley POST for each note DataManager reports for upload. On a success
 * response it stores the server id and clears synced_status. parseJSON takes a sync response,
 * creates or updates local rows keyed by noteID, and records the highest noteID and the response
 * datetime in the default shared preferences. Both directions convert nextAction between the local
 * MM/dd/yyyy form and the server's yyyy-MM-dd HH:mm:ss form.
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

public class NoteHandler {

	private final String LOG_TAG = this.getClass().getSimpleName();

	public NoteHandler() {

	}

	/**
	 * Returns true only when updateString is a later yyyy-MM-dd day than lastUpdateString. Equal
	 * strings (ignoring case), a null updateString or an unparseable value all give false. The
	 * parse ignores any time of day after the date, so two stamps on the same day compare as
	 * equal.
	 */
	public boolean isUpdateNeeded(String updateString, String lastUpdateString) {
		boolean updateNeeded = false;
		if (updateString != null && !updateString.equalsIgnoreCase(lastUpdateString)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			try {
				Date update = sdf.parse(updateString);
				Date lastUpdate = sdf.parse(lastUpdateString);

				updateNeeded = lastUpdate.before(update);
			} catch (ParseException e) {
				Log.e(LOG_TAG, e.getMessage());
				Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
			}
		}
		return updateNeeded;
	}

	/**
	 * Each request is only queued here, so the method returns before any response arrives, and a
	 * note's row is updated later from the response callback.
	 */
	public void uploadRecords(final Context activity){

		Log.d("SyncDebug","uploadRecords() notes 3");

		String host = activity.getResources().getString(R.string.base_url)+"api/sync_api.php";
		DataManager dataManager = new DataManager(activity);


		final List<Note> notes = dataManager.getNotesToUpload();
		Log.d("SyncDebug","\tnotes.count = "+notes.size());
		for (final Note note:notes){
			StringRequest postRequest = new StringRequest(Request.Method.POST, host,
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response) {
							Log.d("SyncDebug","Notes uploadRecords(). response recieved: "+response);
							JSONObject jsonResponse;
							try {
								jsonResponse = new JSONObject(response);
								String status = jsonResponse.getString("status");
								// Only a "success" status with a positive id marks the note as
								// synced. Any other reply, or a network error, leaves the local
								// row unchanged.
								if (status!=null && !status.isEmpty()&& status.equalsIgnoreCase("success")){
									int id = jsonResponse.getInt("id");
									if (id > 0){
										note.setSynced_status(0);
										note.setUniqueID(id);

										dataManager.updateNote(note);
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
				// Volley calls this when it sends the request, so the note's field values are read
				// at that time rather than when the loop ran.
				@Override
				protected Map<String, String> getParams()
				{

					Log.d("SyncDebug","\tnoteID = "+note.getNoteID());

					String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

					Map<String, String>  params = new HashMap<String, String>();
					params.put("api_action", "update");
					params.put("api_token", checkForNullString(deviceID));
					params.put("api_table", "Note");
					params.put("api_userID", checkForNullString(note.getUserID().toString()));
					params.put("uniqueID", checkForNullString(note.getUniqueID().toString()));
					params.put("localContactID", checkForNullString(note.getLocalContactID().toString()));
					params.put("contactID", checkForNullString(note.getContactID().toString()));
					params.put("userID", checkForNullString(note.getUserID().toString()));
					params.put("deviceID", checkForNullString(note.getDeviceID()));



					// 0 means not complete 1 means complete
					if (note.getComplete() != null && note.getComplete() == 1)
						params.put("complete", "1");
					else
						params.put("complete", "0");



					// A missing or empty dateEntered is sent as the current time, formatted with
					// the device's default locale.
					if (note.getDateEntered() != null && note.getDateEntered().length() > 0 ) {
						params.put("dateEntered", checkForNullString(note.getDateEntered()));
					}else {
						// set dateentered to today date
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						params.put("dateEntered", sdf.format(new Date()));
					}


					String nextActionDate = note.getNextAction();

					// stored locally as MM/dd/yyyy, sent as yyyy-MM-dd HH:mm:ss
					if (nextActionDate != null && nextActionDate.length() > 0) {

						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
						SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						Date date;
						// If the stored value is not MM/dd/yyyy, the parse fails and the
						// nextAction key is left out of the request entirely.
						try {
							date = sdf.parse(nextActionDate);
							params.put("nextAction", checkForNullString(sdfs.format(date)));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					params.put("note", checkForNullString(note.getNote()));
					params.put("noteID", checkForNullString(note.getNoteID().toString()));
					params.put("subject", checkForNullString(note.getSubject()));


					return params;
				}
			};

			// add is called once per note, so N notes mean N independent POSTs whose responses can
			// arrive in any order.
			BaseApplication base = BaseApplication.getBaseApplication();
			base.add(postRequest);
		}



	}


	// Parses the "data" array of a sync response into the local Note table and
	// stores the highest noteID and the response "datetime" in the preferences.
	public void parseJSON(String response, RuntimeExceptionDao<Note, Integer> dao, Context context) {
		Log.d(LOG_TAG, "notes parseJSON");
		JSONObject jobj = null;
		try {
			// A response that is not a JSON object fails the cast and lands in the generic catch,
			// so nothing is stored.
			jobj = (JSONObject) new JSONTokener(response).nextValue();
			JSONArray entries = jobj.getJSONArray("data");
			String update_date = jobj.getString("datetime");

			int maxNoteID = 0;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject obj = entries.optJSONObject(i);

				// A missing or non-numeric id or noteID throws JSONException, which ends the whole
				// import. Entries already written stay, but the preferences are not updated.
				Integer id = obj.getInt("id");
				Integer noteID = obj.getInt("noteID");
				// Entries with id 0 are skipped and do not count toward maxNoteID.
				if (obj != null && id != 0) {
					// An existing row with this noteID is overwritten, otherwise a new one is
					// created, so importing the same data twice does not duplicate notes.
					Note entry = dao.queryForId(noteID);
					boolean isUpdate = true;

					if (entry == null) {
						entry = new Note();
						isUpdate = false;
					}

					if (noteID > maxNoteID) {
						maxNoteID = noteID;
					}
					entry.setUniqueID(id);
					entry.setDateEntered(obj.getString("dateEntered"));
					entry.setComplete(obj.getInt("complete"));
					entry.setSubject(obj.getString("subject"));
					entry.setNote(obj.getString("note"));
					entry.setContactID(obj.getInt("contactID"));
					entry.setLocalContactID(obj.getInt("localContactID"));
					entry.setDeviceID(obj.getString("deviceID"));
					entry.setNoteID(obj.getInt("noteID"));
					entry.setUserID(obj.getInt("userID"));
					entry.setSynced_status(0);
					entry.setUpdate_date(obj.getString("update_date"));

					// convert
					if (!obj.isNull("nextAction")) {
						String nextAction = obj.optString("nextAction");

						if (nextAction.length() > 0) {

							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
							SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
							Date date;
							try {
								date = sdfs.parse(nextAction);
								entry.setNextAction(sdf.format(date));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}

					if (isUpdate) {
						dao.update(entry);
						Log.d(LOG_TAG, "update note: " + obj);
					} else {
						dao.create(entry);
						Log.d(LOG_TAG, "create note: " + obj);
					}

				}
			}

			// With the -1 default, the first import stores any maxNoteID of 0 or more, and after
			// that the stored noteID only rises.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int noteID = prefs.getInt("noteID", -1);

			// stored
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			if (maxNoteID > noteID) {
				editor.putInt("noteID", maxNoteID);
			}

			if (update_date != null && update_date.length() > 0) {
				editor.putString("NoteUpdateDate", update_date);
			}

			// commit writes synchronously, so both values are saved when parseJSON returns.
			editor.commit();
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: " + response + " object: " + jobj);
		} catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
	}


	/**
	 * Returns "" for null or empty input and the value otherwise, so a request parameter is never
	 * null.
	 */
	public String checkForNullString(String value){

		if (value != null && value.length() > 0){
			return value;
		}else
			return "";
	}

}
