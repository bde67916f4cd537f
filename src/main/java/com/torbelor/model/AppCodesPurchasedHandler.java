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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppCodesPurchasedHandler {

    private final String LOG_TAG = getClass().getSimpleName();

    public void uploadRecords(final Activity activity) {
        Log.d("Robin", "AppCodesPurchased uploadRecords()");

        String resourceURL = activity.getResources().getString(R.string.base_url) + "api/sync_api.php";
        final DataManager dataManager = new DataManager(activity);

        List<AppCodesPurchased> appCodesPurchasedToUpload = dataManager.getAppCodesPurchasedToUpload();

        for (final AppCodesPurchased purchase : appCodesPurchasedToUpload) {

            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, resourceURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Robin", "AppCodesPurchased uploadRecords(). response recieved: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");

                        if (status != null && !status.isEmpty()) {
                            if (status.equalsIgnoreCase("success")) {
                                int id = jsonResponse.getInt("id");

                                if (id > 0) {
                                    purchase.setSynced_status(0);
                                    purchase.setUniqueID(id);

                                    dataManager.updateAppCodesPurchased(purchase);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    String token = Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("api_action", "update");
                    params.put("api_token", token);
                    params.put("api_table", "AppCodesPurchased");
                    params.put("api_userID", purchase.getUserID().toString());
                    if (purchase.getUniqueID() != null) {
                        params.put("uniqueID", purchase.getUniqueID().toString());
                    } else {
                        params.put("uniqueID", "-1");
                    }
                    params.put("purchaseID", purchase.getPurchaseID().toString());
                    params.put("userID", purchase.getUserID().toString());
                    params.put("purchaseDate", purchase.getPurchaseDate());
                    params.put("numPurchased", purchase.getNumPurchased().toString());
                    params.put("numLeft", purchase.getNumLeft().toString());
                    params.put("deviceID", purchase.getDeviceID());
                    params.put("platformPurchasedOn", purchase.getPlatformPurchasedOn().toString());

                    return params;
                }
        };

            BaseApplication base = BaseApplication.getBaseApplication();
            // add the request object to the queue to be executed
            base.add(postRequest);
        }
    }

    public void parseJSON(String response, RuntimeExceptionDao<AppCodesPurchased, Integer> dao, Context context) {
        JSONObject object = null;

        try {
            Object json = new JSONTokener(response).nextValue();
            object = ((JSONObject) json);
            JSONArray purchases = object.getJSONArray("data");
            String update_date = object.getString("datetime");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Integer maxNumber = 0;

            for (Integer i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.optJSONObject(i);

                if (purchase == null) {
                    continue;
                }

                Integer id = purchase.getInt("id");
                Integer purchaseID = purchase.getInt("purchaseID");

                if (purchaseID == 0) {
                    continue;
                }

                if (purchaseID > maxNumber) {
                    maxNumber = purchaseID;
                }

                boolean update = true;

                AppCodesPurchased record = dao.queryForId(purchaseID);

                if (record == null) {
                    update = false;
                    record = new AppCodesPurchased();
                }

                record.setUniqueID(id);
                record.setPurchaseID(purchaseID);
                record.setUserID(purchase.getInt("userID"));
                record.setPurchaseDate(purchase.getString("purchaseDate"));
                record.setNumPurchased(purchase.getInt("numPurchased"));
                record.setNumLeft(purchase.getInt("numLeft"));
                record.setDeviceID(purchase.getString("deviceID"));
                record.setPlatformPurchasedOn(purchase.getInt("platformPurchasedOn"));

                record.setSynced_status(0);
                record.setUpdate_date(purchase.getString("update_date"));

                if (update) {
                    dao.update(record);
                } else {
                    dao.create(record);
                }
            }

            Integer currentPurchaseID = prefs.getInt("purchaseID", -1);

            SharedPreferences.Editor Ed = prefs.edit();

            if (maxNumber > currentPurchaseID) {
                Ed.putInt("purchaseID", maxNumber);
            }

            if (update_date != null && update_date.length() > 0) {
                Ed.putString("AppCodesPurchasedUpdateDate", update_date);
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
