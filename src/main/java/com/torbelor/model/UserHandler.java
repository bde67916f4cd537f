/*
 * Sends the locally stored user account to the server's sync endpoint as form-encoded POST
 * requests through the application-wide Volley queue. Both public methods load the user from
 * DataManager and skip users of primary group 3 when the app name matches one of two values. They
 * send only while the user's sync status is 1, and a JSON reply with status success and a positive
 * id sets the status to 0 and saves the user. Because both methods check and clear that same flag,
 * a success from either one stops the other from sending until the status is 1 again.
 */
package com.torbelor.model;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHandler{

    private final String LOG_TAG = getClass().getSimpleName();


    public UserHandler(){

    }

    // upload user records
    public void uploadRecords(final Activity givenActivity){

        Log.d("Tobin", "User uploadRecords()");

        final DataManager dm = new DataManager(givenActivity);

        // The user read here is captured by the listener and params code below, so the same object
        // is uploaded and then updated on success.
        final User u = dm.userAccount();

        String app_name = givenActivity.getResources().getString(R.string.app_name);
        // The single | evaluates both name checks; either case-insensitive match turns on the
        // group filter, and for any other app name every user goes straight on to the sync check.
        if( app_name.equalsIgnoreCase("bsg") | app_name.equalsIgnoreCase("1vizn")){
            // With a primary group ID of 3 the method returns before any request is built, so that
            // user's sync status stays unchanged.
            if(u != null && u.getPrimaryGroupID() != null && u.getPrimaryGroupID().intValue() == 3){
                return;
            }
        }

        try{
            String request_url = givenActivity.getResources().getString(R.string.base_url);
            // Plain concatenation, so base_url has to end with a slash; a base ending in "/"
            // yields ".../api/sync_api.php".
            request_url += "api/sync_api.php";

            // Only a status of exactly 1 sends; a null status or any other value falls through to
            // the branches below.
            if( u != null && u.getSyncStatus() != null && u.getSyncStatus().intValue() == 1 ){


                // The request is only queued here; the response or error arrives later through the
                // listeners, after this method has returned.
                StringRequest postRequest = new StringRequest(Request.Method.POST, request_url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                Log.d("Tobin", "User uploadRecords(). response recieved: " + response);
                                // The reply must be a JSON object with a status string and an
                                // integer id; a missing key or a non-JSON body raises
                                // JSONException, which is printed and leaves the status at 1.
                                try{
                                    JSONObject ro = new JSONObject(response);
                                    String status = ro.getString("status");
                                    if( status != null && !status.isEmpty() && status.equalsIgnoreCase("success") ){
                                        int id = ro.getInt("id");
                                        // Only a positive id marks the user synced; a success
                                        // reply with id 0 or less leaves status 1, so the next
                                        // call sends again.
                                        if( id > 0 ){
                                            // change status record to 0 => synced
                                            u.setSyncStatus(0);
                                            // Persisting status 0 is what stops later calls from
                                            // resending, since the gate above reads the stored
                                            // user through DataManager.
                                            dm.updateUser(u);
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors are only printed; the sync status is
                                // untouched, so the upload repeats on a later call.
                                error.printStackTrace();
                            }
                        }
                ) {
                    // Volley calls getParams when it builds the request body, so the user's fields
                    // are read at send time rather than when the request was queued.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        // The device's ANDROID_ID is sent as the api_token value.
                        String androidId = Settings.Secure.getString(givenActivity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("api_action", "update");
                        params.put("api_token", androidId );
                        params.put("api_table","Account");

                        // The user ID goes both as the calling user and as the record key.
                        params.put("api_userID", u.getUserID().toString());
                        params.put("userID", u.getUserID().toString());
                        // Each optional field is sent as an empty string when null, so the server
                        // always receives every key; a user without receipt data sends receiptData
                        // as "".
                        if( u.getPayload() != null ){
                            params.put("payload", u.getPayload());
                        }else{
                            params.put("payload", "");
                        }
                        if( u.getCodeUsed() != null ){
                            params.put("codeUsed", u.getCodeUsed());
                        }else{
                            params.put("codeUsed", "");
                        }
                        if( u.getReceiptData() != null ){
                            params.put("receiptData", u.getReceiptData());
                        }else{
                            params.put("receiptData", "");
                        }
                        if( u.getPersonalURL() != null ){
                            params.put("url", u.getPersonalURL());
                        }else{
                            params.put("url", "");
                        }
                        if( u.getEnrollmentURL() != null ){
                            params.put("enrollment", u.getEnrollmentURL());
                        }else{
                            params.put("enrollment", "");
                        }
                        if( u.geteCommerceURL() != null ){
                            params.put("eCommerce", u.geteCommerceURL());
                        }else{
                            params.put("eCommerce", "");
                        }

                        if( u.getGroupIDs() != null ){
                            params.put("groupIDs", u.getGroupIDs());
                        }else{
                            params.put("groupIDs", "");
                        }



                        return params;
                    }
                };
                BaseApplication instance = BaseApplication.getBaseApplication();
                // Adding the request to the shared application queue hands it to Volley, which
                // sends it and later calls the listeners above.
                instance.add(postRequest);

            } else if (u == null) {
                Log.i("tobin", "user null");
            } else if (u.getSyncStatus().intValue() != 1) {
                Log.i("tobin", "user sync status != 1");
            } else {
                Log.i("tobin", "shouldn't be here");
            }

        }catch(Exception e) {
            // Any exception while building or queuing the request is printed and swallowed, so the
            // caller gets no failure signal.
            e.printStackTrace();
        }

    }

    // upload user URLs
    public void uploadURLs(final Activity givenActivity){

        Log.d("Marek", "User uploadURLs()");
        // Same flow as uploadRecords, with the same group filter, endpoint, sync gate and response
        // handling; only api_table and the fields sent differ.
        final DataManager dm = new DataManager(givenActivity);

        final User u = dm.userAccount();

        String app_name = givenActivity.getResources().getString(R.string.app_name);
        if( app_name.equalsIgnoreCase("bsg") | app_name.equalsIgnoreCase("1vizn")){
            if( u != null && u.getPrimaryGroupID() != null && u.getPrimaryGroupID().intValue() == 3 ){
                return;
            }
        }

        try{
            String request_url = givenActivity.getResources().getString(R.string.base_url);
            request_url += "api/sync_api.php";

            if( u != null && u.getSyncStatus() != null && u.getSyncStatus().intValue() == 1 ){


                StringRequest postRequest = new StringRequest(Request.Method.POST, request_url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                Log.d("Tobin", "User uploadRecords(). response recieved: " + response);
                                try{
                                    JSONObject ro = new JSONObject(response);
                                    String status = ro.getString("status");
                                    if( status != null && !status.isEmpty() && status.equalsIgnoreCase("success") ){
                                        int id = ro.getInt("id");
                                        if( id > 0 ){
                                            // change status record to 0 => synced
                                            u.setSyncStatus(0);
                                            // Success here clears the same sync status that
                                            // uploadRecords checks, so after this neither method
                                            // sends again until the status is 1 again.
                                            dm.updateUser(u);
                                        }
                                    }
                                }
                                catch (JSONException e) {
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
                    protected Map<String, String> getParams()
                    {
                        String androidId = Settings.Secure.getString(givenActivity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("api_action", "update");
                        params.put("api_token", androidId );
                        // api_table names URLs here instead of Account; the rest of the request
                        // envelope matches uploadRecords.
                        params.put("api_table","URLs");

                        params.put("api_userID", u.getUserID().toString());
                        params.put("userID", u.getUserID().toString());

                        // Contact details and each social link follow the same rule of sending an
                        // empty string for null, so every key is always present.
                        if( u.getFirstName() != null ){
                            params.put("firstName", u.getFirstName());
                        }else{
                            params.put("firstName", "");
                        }
                        if( u.getLastName() != null ){
                            params.put("lastName", u.getLastName());
                        }else{
                            params.put("lastName", "");
                        }
                        if( u.getEmail() != null ){
                            params.put("email", u.getEmail());
                        }else{
                            params.put("email", "");
                        }
                        if( u.getAddress() != null ){
                            params.put("address", u.getAddress());
                        }else{
                            params.put("address", "");
                        }
                        if( u.getPhone() != null ){
                            params.put("phone", u.getPhone());
                        }else{
                            params.put("phone", "");
                        }

                        if( u.getFacebookURL() != null ){
                            params.put("facebookURL", u.getFacebookURL());
                        }else{
                            params.put("facebookURL", "");
                        }
                        if( u.getYoutubeURL() != null ){
                            params.put("youtubeURL", u.getYoutubeURL());
                        }else{
                            params.put("youtubeURL", "");
                        }
                        if( u.getPinterestURL() != null ){
                            params.put("pinterestURL", u.getPinterestURL());
                        }else{
                            params.put("pinterestURL", "");
                        }
                        if( u.getTwitterURL() != null ){
                            params.put("twitterURL", u.getTwitterURL());
                        }else{
                            params.put("twitterURL", "");
                        }
                        if( u.getTumblrURL() != null ){
                            params.put("tumblrURL", u.getTumblrURL());
                        }else{
                            params.put("tumblrURL", "");
                        }
                        if( u.getLinkedinURL() != null ){
                            params.put("linkedinURL", u.getLinkedinURL());
                        }else{
                            params.put("linkedinURL", "");
                        }
                        if( u.getGoogleURL() != null ){
                            params.put("googleURL", u.getGoogleURL());
                        }else{
                            params.put("googleURL", "");
                        }

                        return params;
                    }
                };
                BaseApplication instance = BaseApplication.getBaseApplication();
                instance.add(postRequest);

            } else if (u == null) {
                Log.i("tobin", "user null");
            } else if (u.getSyncStatus().intValue() != 1) {
                Log.i("tobin", "user sync status != 1");
            } else {
                Log.i("tobin", "shouldn't be here");
            }

        }catch(Exception e) {
            // As in uploadRecords, failures before queuing are printed and swallowed, and the
            // user's sync status stays at its current value.
            e.printStackTrace();
        }

    }
}
