/*
 * Keeps shared app-code records in step between the local database and a server. uploadRecords
 * sends each record that DataManager returns for upload as its own form POST through the
 * application's request queue. When a reply reports "success" with a positive id, the callback
 * stores that id on the record and saves it with synced_status 0. parseJSON reads a server reply,
 * creates or updates one local row per entry in its "data" array, then records the highest codeID
 * and the reply's "datetime" in default shared preferences. isUpdateNeeded compares two day-level
 * date strings.
 */
package com.torbelor.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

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

public class AppCodesSharedHandler {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Returns true only when updateString names a later day than lastUpdateString. A null
     * updateString, or strings equal ignoring case, return false without parsing. A ParseException
     * is logged and also gives false. The pattern reads only a leading yyyy-MM-dd, so any time
     * part that follows is ignored.
     */
    public boolean isUpdateNeeded(String updateString, String lastUpdateString) {
        boolean updateNeeded = false;

        if ((updateString == null) || (updateString.equalsIgnoreCase(lastUpdateString))) {
            return false;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {
                Date update = sdf.parse(updateString);
                Date lastUpdate = sdf.parse(lastUpdateString);

                // The comparison is strict, so two strings that name the same day but differ in a
                // trailing time part give false.
                updateNeeded = lastUpdate.before(update);

            } catch (ParseException e) {
                Log.e(LOG_TAG, e.getMessage());
                Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
            }

        }
        return updateNeeded;
    }

    /**
     * Builds one request per pending record and hands it to the queue. The replies arrive later
     * through callbacks, so this method returns before any record is marked synced. The single
     * DataManager created here is shared by every callback.
     */
    public void uploadRecords(final Activity activity) {
        Log.d("Robin", "AppCodesShared uploadRecords()");

        // The endpoint is the base_url resource with the sync path appended directly, so base_url
        // must end with a slash.
        String resourceURL = activity.getResources().getString(R.string.base_url) + "api/sync_api.php";
        final DataManager dataManager = new DataManager(activity);

        List<AppCodesShared> appCodesSharedToUpload = dataManager.getAppCodesSharedToUpload();

        for (final AppCodesShared code : appCodesSharedToUpload) {

            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, resourceURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Robin", "AppCodesShared uploadRecords(). response recieved: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");

                        // The local record changes only when status equals "success" (ignoring
                        // case) and id is above 0. Any other reply, including an id of 0, leaves
                        // the record as it was.
                        if (status != null && !status.isEmpty()) {
                            if (status.equalsIgnoreCase("success")) {
                                int id = jsonResponse.getInt("id");

                                if (id > 0) {
                                    // Sets synced_status to 0, the same value parseJSON gives rows
                                    // that come from the server, and keeps the server's id as
                                    // uniqueID.
                                    code.setSynced_status(0);
                                    code.setUniqueID(id);

                                    dataManager.updateAppCodesShared(code);

                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks "status" or "id", ends up here.
                        // The exception is only printed, so the record keeps its prior state.
                        e.printStackTrace();
                    }

                }
            },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only printed; this code does not retry
                        // them.
                        error.printStackTrace();

                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so the token and the
                    // record's fields are read at send time. The token is the device's ANDROID_ID.
                    String token = Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("api_action", "update");
                    params.put("api_token", token);
                    params.put("api_table", "AppCodesShared");
                    params.put("api_userID", code.getUserID().toString());
                    // A record that has never been uploaded has no uniqueID and is sent with "-1".
                    if (code.getUniqueID() != null) {
                        params.put("uniqueID", code.getUniqueID().toString());
                    } else {
                        params.put("uniqueID", "-1");
                    }
                    params.put("codeID", code.getCodeID().toString());
                    params.put("userID", code.getUserID().toString());
                    params.put("date_shared", code.getDateShared());
                    // A null date_used is left out of the form entirely rather than sent empty.
                    if (code.getDateUsed() != null) {
                        params.put("date_used", code.getDateUsed());
                    }
                    params.put("code", code.getCode());
                    params.put("purchaseID", code.getPurchaseID().toString());
                    params.put("deviceID", code.getDeviceID());
                    params.put("deleted", code.getDeleted().toString());

                    // A null or non-positive contact id is sent as "0"; for example, a
                    // localContactID of -3 is sent as "0".
                    if (code.getLocalContactID() != null && code.getLocalContactID() > 0) {
                        params.put("localContactID", code.getLocalContactID().toString());
                    } else {
                        params.put("localContactID", "0");
                    }

                    if (code.getContactID() != null && code.getContactID() > 0) {
                        params.put("contactID", code.getContactID().toString());
                    } else {
                        params.put("contactID", "0");
                    }

                    return params;
                }
        };

            BaseApplication base = BaseApplication.getBaseApplication();
            // add the request object to the queue to be executed
            base.add(postRequest);
        }
    }

    /**
     * Expects a JSON object that holds a "data" array and a "datetime" string. Any exception stops
     * the loop partway. Rows written before it stay in the database, and the preferences are not
     * touched because the commit comes after the loop.
     */
    public void parseJSON(String response, RuntimeExceptionDao<AppCodesShared, Integer> dao, Context context) {
        JSONObject object = null;

        try {
            Object json = new JSONTokener(response).nextValue();
            object = ((JSONObject) json);
            JSONArray dealers = object.getJSONArray("data");
            String update_date = object.getString("datetime");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Integer maxNumber = 0;

            // Each entry is looked up by codeID, so codeID acts as the local key while the
            // server's id is kept in uniqueID.
            for (Integer i = 0; i < dealers.length(); i++) {
                JSONObject dealer = dealers.optJSONObject(i);

                Integer id = dealer.getInt("id");
                Integer codeID = dealer.getInt("codeID");

                // Entries with codeID 0 are skipped and do not count toward maxNumber.
                if (dealer == null || codeID == 0) {
                    continue;
                }

                // Tracks the largest codeID in this reply; for example, codeIDs 5, 12 and 9 leave
                // maxNumber at 12.
                if (codeID > maxNumber) {
                    maxNumber = codeID;
                }

                boolean update = true;

                AppCodesShared record = dao.queryForId(codeID);

                if (record == null) {
                    update = false;
                    record = new AppCodesShared();
                }

                record.setUniqueID(id);
                record.setCodeID(dealer.getInt("codeID"));
                record.setDeviceID(dealer.getString("deviceID"));
                record.setPurchaseID(dealer.getInt("purchaseID"));
                record.setDateShared(dealer.getString("date_shared"));
                // A null date_used is stored as "" and a null deleted as 0. Every other key is
                // required, and a missing one throws JSONException, which ends the whole parse.
                if (!dealer.isNull("date_used")) {
                    record.setDateUsed(dealer.getString("date_used"));
                } else {
                    record.setDateUsed("");
                }
                record.setCode(dealer.getString("code"));
                if (!dealer.isNull("deleted")) {
                    record.setDeleted(dealer.getInt("deleted"));
                } else {
                    record.setDeleted(0);
                }
                record.setUserID(dealer.getInt("userID"));

                record.setLocalContactID(dealer.getInt("localContactID"));
                record.setContactID(dealer.getInt("contactID"));

                record.setSynced_status(0);
                record.setUpdate_date(dealer.getString("update_date"));

                if (update) {
                    dao.update(record);
                } else {
                    dao.create(record);
                }
            }

            // The stored "codeID" only ever grows. With the default of -1, the first reply that
            // has any positive codeID sets it. If 20 is stored and the reply's maximum is 12, 20
            // is kept.
            Integer currentCodeID = prefs.getInt("codeID", -1);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor Ed = sp.edit();

            if (maxNumber > currentCodeID) {
                Ed.putInt("codeID", maxNumber);
            }

            // An empty datetime leaves the previous AppCodesSharedUpdateDate in place.
            if (update_date != null && update_date.length() > 0) {
                Ed.putString("AppCodesSharedUpdateDate", update_date);
            }

            Ed.commit();

        } catch (final JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
            Log.d(LOG_TAG, "JSON: " + response + " object: " + object);
        } catch (Exception e) {
            Log.e(LOG_TAG, " ");
            Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
            Log.e(LOG_TAG, "--------------------------------");
            Log.e(LOG_TAG, " ");
        }
    }
}
