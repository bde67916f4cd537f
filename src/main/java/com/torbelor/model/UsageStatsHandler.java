/*
 * Moves usage-statistics records between the local ORMLite table and the server. isUpdateNeeded
 * compares two date strings at day precision. parseJSON upserts every object in a response's
 * "data" array into the UsageStats DAO, keyed by its "id". uploadRecords takes the records
 * DataManager returns as pending and sends each one as its own form-encoded Volley POST, handed to
 * BaseApplication. When a reply reports success with a positive integer id, the record takes that
 * id and is written back through DataManager. Replies arrive asynchronously, one per record, in no
 * guaranteed order.
 */
package com.torbelor.model;

import android.content.Context;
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

public class UsageStatsHandler
{
    private final String LOG_TAG = getClass().getSimpleName();

    public UsageStatsHandler()
    {
    }

    /**
     * A null updateString, or two strings equal when case is ignored, gives false without parsing.
     * Otherwise both strings are read as yyyy-MM-dd, and the result is true only when the last
     * update falls on an earlier day. Text after the date part is not read by parse, so time
     * differences on the same day do not count. An unparsable value is logged and gives false.
     */
    public boolean isUpdateNeeded(String updateString, String lastUpdateString)
    {
        if (updateString != null && updateString.equalsIgnoreCase(lastUpdateString) != true)
        {
            String dateFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            try
            {
                Date update = sdf.parse(updateString);
                Date lastUpdate = sdf.parse(lastUpdateString);
                return lastUpdate.before(update);
            }
            catch (ParseException e)
            {
                Log.e(LOG_TAG, e.getMessage());
                Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
                return false;
            }
        }
        return false;
    }

    public void parseJSON(String jsonString, RuntimeExceptionDao<UsageStats, Integer> usageStatsDao)
    {
        // Declared outside the try so that the JSONException handler can log whatever object was
        // parsed.
        JSONObject jsonObj = null;
        try
        {
            jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
            // A missing "data" array throws a JSONException, and nothing is written.
            JSONArray usageStatsArray = jsonObj.getJSONArray("data");

            for (int i = 0; i < usageStatsArray.length(); i++)
            {
                // optJSONObject returns null for elements that are not objects, and those elements
                // are skipped.
                JSONObject usageStatsObj = usageStatsArray.optJSONObject(i);

                if (usageStatsObj != null) {
                    // getInt and getString throw when a field is missing or has the wrong type.
                    // Each row reads all its fields before writing, so a bad row writes nothing,
                    // but it also ends the loop, while earlier rows stay stored.
                    Integer id = usageStatsObj.getInt("id");

                    UsageStats usageStats = usageStatsDao.queryForId(id);
                    // queryForId decides whether the row is updated in place or created as new.
                    boolean isUpdate = true;
                    if (usageStats == null) {
                        isUpdate = false;
                        usageStats = new UsageStats();
                    }
                    usageStats.setUniqueID(id);
                    usageStats.setUserID(usageStatsObj.getInt("userID"));
                    usageStats.setAction(usageStatsObj.getInt("action"));
                    usageStats.setItemKey(usageStatsObj.getInt("item_key"));
                    usageStats.setDuration(usageStatsObj.getInt("duration"));
                    // Downloaded rows get status 0, the same value uploadRecords sets after a
                    // successful upload.
                    usageStats.setSynced_status(0);
                    usageStats.setStartTime(usageStatsObj.getString("start_time"));
                    usageStats.setPlatform(usageStatsObj.getInt("platform"));
                    usageStats.setUpdate_date(usageStatsObj.getString("update_date"));
                    usageStats.setMonth(usageStatsObj.getInt("month"));
                    usageStats.setYear(usageStatsObj.getInt("year"));

                    if (isUpdate) {
                        usageStatsDao.update(usageStats);
                    } else {
                        usageStatsDao.create(usageStats);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            Log.d(LOG_TAG, "JSON: " + jsonString + " object: " + jsonObj);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, " ");
            Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
            Log.e(LOG_TAG, "--------------------------------");
            Log.e(LOG_TAG, " ");
        }
    }

    public void uploadRecords(final Context context)
    {
        Log.d("marlo", "UsageStats uploadRecords()");
        String base_url = context.getResources().getString(R.string.base_url);
        String url = base_url + "api/sync_api.php";

        // Final so that the response listener created for each record can write back through it.
        final DataManager dataManager = new DataManager(context);

        List<UsageStats> statsToUpload = dataManager.getUsageStatsToUpload();

        Log.d("marlo", "statsToUpload.count = " + statsToUpload.size());

        // Each record gets its own request, and each anonymous listener and getParams override
        // captures its own stat.
        for(final UsageStats stat : statsToUpload)
        {
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            Log.d("marlo", "UsageStats uploadRecords(). response recieved: " + response);
                            try
                            {
                                // A reply that is not a JSON object, or that lacks "status",
                                // throws a JSONException. The exception is printed and the record
                                // stays unchanged.
                                JSONObject jsonResponse = new JSONObject(response);
                                String status = jsonResponse.getString("status");
                                if(status != null && !status.isEmpty())
                                {
                                    if (status.equalsIgnoreCase("success"))
                                    {
                                        // Only an unquoted numeric id parses to Integer. A quoted
                                        // id such as "17" is a String and is just logged.
                                        Object s = jsonResponse.get("id");
                                        if(s instanceof Integer)
                                        {
                                            Integer pdfId = (Integer) s;
                                            if (pdfId > 0)
                                            {
                                                stat.setSynced_status(0);
                                                // Replaces the record's uniqueID with the id the
                                                // server returned before it is written back.
                                                stat.setUniqueID(pdfId);
                                                dataManager.updateUsageStats(stat);
                                            }
                                        }
                                        else
                                        {
                                            Log.d("marlo", "id was not an int. '" + s + "'");
                                        }
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // A failed request is only printed, and the local record is not
                            // changed.
                            error.printStackTrace();
                        }
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    String token = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("api_action", "update");
                    params.put("api_token", token);
                    params.put("api_table", "Usage_Stats");
                    params.put("api_userID", stat.getUserID().toString());

                    if(stat.getUniqueID() != null)
                    {
                        params.put("uniqueID", stat.getUniqueID().toString());
                    }
                    else
                    {
                        params.put("uniqueID", "-1");
                    }
                    params.put("userID", stat.getUserID().toString());
                    params.put("action", stat.getAction().toString());
                    params.put("item_key", stat.getItemKey().toString());

                    if(stat.getDuration() != null)
                    {
                        params.put("duration", stat.getDuration().toString());
                    }
                    params.put("start_time", stat.getStartTime());
                    params.put("platform", stat.getPlatform().toString());
                    params.put("synced_status", stat.getSynced_status().toString());

                    if(stat.getUpdate_date() != null)
                    {
                        params.put("update_date", stat.getUpdate_date());
                    }
                    params.put("month", stat.getMonth().toString());
                    params.put("year", stat.getYear().toString());

                    return params;
                }
            };
            BaseApplication base = BaseApplication.getBaseApplication();
            // Each request is handed to BaseApplication.add as soon as it is built, so all records
            // go out without waiting for earlier replies.
            base.add(postRequest);
        }

    }
}
