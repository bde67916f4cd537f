/*
 * Runs sync work for contact records on one background looper thread. uploadRecords reads the
 * unsynced contacts through DataManager and sends each one as a form POST through the
 * application's request queue. When the server accepts a contact, it writes the returned id back
 * to that contact. parseJSON takes a server download and creates or updates local rows through an
 * ORMLite DAO, then saves the highest localContactID and the server's update time in default
 * SharedPreferences. isUpdateNeeded compares two date strings to decide whether a download is due.
 * Both directions convert dates between the app's MM/dd/yyyy form and the server's yyyy-MM-dd
 * HH:mm:ss form.
 */
package com.torbelor.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Work posted through mHandler runs one task at a time, in posting order, on the single thread
 * this class starts.
 */
public class ContactsHandler extends HandlerThread { // So we can thread our database access code!
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * This handler is bound to this thread's looper, so every runnable posted here runs on this
     * background thread rather than the UI thread, and that includes the completion callback.
     */
    private Handler mHandler;

    public ContactsHandler() {
        super("ContactsHandlerThread");
        // start() must come before getLooper(). getLooper returns null for a thread that has not
        // started, and otherwise blocks until the looper is ready, so the handler is never built
        // without one.
        start();
        mHandler = new Handler(getLooper());
    }


    // Compare the updateString to the last update done, return true if should do update
    public boolean isUpdateNeeded(String updateString, String lastUpdateString) {
        boolean updateNeeded = false;
        // Equal strings, ignoring case, skip parsing and return false. Only the leading yyyy-MM-dd
        // is read, because parse(String) ignores trailing text. So '2016-05-02 10:00:00' against
        // '2016-05-02 08:00:00' differs as text but gives the same day and returns false, while
        // '2016-05-02' against '2016-05-01' returns true.
        if (updateString != null && !updateString.equalsIgnoreCase(lastUpdateString)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {

                Date update = sdf.parse(updateString);
                Date lastUpdate = sdf.parse(lastUpdateString);

                updateNeeded = lastUpdate.before(update);
            } catch (ParseException e) {
                // A string that does not start with a parsable date is logged, and the method
                // falls through to false, so a bad date never triggers an update.
                Log.e(LOG_TAG, e.getMessage());
                Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
            }
        }
        return updateNeeded;
    }

    /**
     * Queues the whole upload onto this handler thread and returns at once. completionCB is posted
     * back to the same thread after every request has either answered or failed, or straight away
     * when there is nothing to upload.
     */
    public void uploadRecords(final Activity activity, Runnable completionCB) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // update server with anything not synced
                Log.d("Morgan", "uploadRecords()");


                              // The activity is captured by the runnable and the request below: it
                              // supplies the base URL resource here and the content resolver later
                              // in getParams.
                              String baseurl = activity.getResources().getString(R.string.base_url);
                                      // Update host TODO: manage this and make sure it is correct
                                      String url = baseurl + "api/sync_api.php";

                                      DataManager dataManager = new DataManager(activity);

                                      // Send the unsynced data to the server
                                      List<Contacts> contactsToUpload = dataManager.getContactsUpload();
                                      // Run the completion callback once every upload has answered
                                      final AtomicInteger pending = new AtomicInteger(contactsToUpload.size());
                                      // With zero contacts no listener would ever count the
                                      // counter down to zero, so the callback has to be posted
                                      // here or it would never run.
                                      if (contactsToUpload.isEmpty()) {
                                          mHandler.post(completionCB);
                                      }
                                      // Sends one POST per contact and queues all requests without
                                      // waiting, so replies need not arrive in send order; each
                                      // listener counts down the shared pending counter.
                                      for (final Contacts contact : contactsToUpload) {
                                          // Request a string response from the provided URL.
                                          StringRequest postRequest = new StringRequest(Request.Method.POST,
                                                  url,
                                                  new Response.Listener<String>() {
                                                      @Override
                                                      public void onResponse(String response) {
                                                          Log.d("Morgan", "Contacts uploadRecords(). response recieved: " + response);

                                                          try {
                                                              JSONObject jsonResponse = new JSONObject(response);
                                                              // If status is missing, getString throws into the
                                                              // catch below. The counter is still decremented
                                                              // after that catch, so a malformed reply does not
                                                              // stall the completion callback.
                                                              String status = jsonResponse.getString("status");

                                                              // Only a 'success' status, in any case, with a
                                                              // positive id changes the local row. For example
                                                              // {"status":"success","id":42} sets synced_status to
                                                              // 0 and uniqueID to 42, while an id of 0 or any
                                                              // other status leaves the contact as it was.
                                                              if (status != null && !status.isEmpty() && status.equalsIgnoreCase("success")) {
                                                                  int id = jsonResponse.getInt("id");
                                                                  if (id > 0) {
                                                                      //This record was successually uploaded to the server so  mark it as synced.
                                                                      contact.setSynced_status(0);
                                                                      contact.setUniqueID(id);
                                                                      dataManager.updateContact(contact);
                                                                  }
                                                              }

                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                          }
                                                          // Each reply decrements exactly once, whether or not
                                                          // it parsed. The reply that takes the count from 1
                                                          // to 0 posts the callback; with 3 contacts, the
                                                          // third answer or error fires it.
                                                          if (pending.decrementAndGet() == 0) {
                                                              mHandler.post(completionCB);
                                                          }


                                                      }
                                                  },
                                                  new Response.ErrorListener() {
                                                      @Override
                                                      public void onErrorResponse(VolleyError error) {
                                                          // error

                                                          error.printStackTrace();
                                                          // Errors count toward completion just as replies do,
                                                          // so a failed request neither blocks the callback
                                                          // nor marks the contact synced.
                                                          if (pending.decrementAndGet() == 0) {
                                                              mHandler.post(completionCB);
                                                          }

                                                      }
                                                  }
                                          ) {
                                              @Override
                                              protected Map<String, String> getParams() {
                                                  // Volley calls getParams when it builds the
                                                  // form-encoded POST body. The device's ANDROID_ID is
                                                  // sent as api_token.
                                                  String token = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                                  Map<String, String> params = new HashMap<String, String>();
                                                  // the POST parameters:
                                                  params.put("api_action", "update");
                                                  params.put("api_token", token);
                                                  params.put("api_table", "Contacts");

                                                  params.put("api_userID", contact.getUserID().toString());

                                                  //Contacts Record
                                                  params.put("uniqueID", contact.getUniqueID().toString());
                                                  params.put("deleted", contact.getDeleted().toString());
                                                  params.put("localContactID", contact.getLocalContactID().toString());

                                                  params.put("userID", contact.getUserID().toString());
                                                  // checkForNullString turns null into an empty
                                                  // string, so every text field is always sent, with
                                                  // an absent value sent as an empty parameter.
                                                  params.put("firstName", checkForNullString(contact.getFirstName()));
                                                  params.put("lastName", checkForNullString(contact.getLastName()));
                                                  params.put("deviceID", checkForNullString(contact.getDeviceID()));
                                                  params.put("spouseName", checkForNullString(contact.getSpouseName()));

                                                  params.put("email", checkForNullString(contact.getEmail()));
                                                  params.put("phone", checkForNullString(contact.getPhone()));
                                                  params.put("address", checkForNullString(contact.getAddress()));

                                                  String birthDate = contact.getBirthdate();
                                                  // Converts the app date to the server form, e.g.
                                                  // '03/07/1985' becomes '1985-03-07 00:00:00'. An
                                                  // empty string sends nothing, and an unparsable one
                                                  // is skipped, so the birthdate key is left out of
                                                  // the body. The parser is lenient by default, so
                                                  // '13/01/2020' rolls over to '2021-01-01 00:00:00'
                                                  // instead of failing.
                                                  if (birthDate != null && birthDate.length() > 0) {
                                                      // Parse in current format for our app
                                                      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                                                      // Output required format for the server's MySQL db
                                                      SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                      try {
                                                          Date date = sdf.parse(birthDate);
                                                          params.put("birthdate", sdfs.format(date));
                                                      } catch (ParseException e) {
                                                          e.printStackTrace();
                                                      }
                                                  }

                                                  String doTerraDate = contact.getDoTerraDate();
                                                  // Uses the same conversion and skip rules as the
                                                  // birthdate above, applied to this second date
                                                  // field.
                                                  if (doTerraDate != null && doTerraDate.length() > 0) {
                                                      // Parse in current format for our app
                                                      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                                                      // Output required format for the server's MySQL db
                                                      SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                      try {
                                                          Date date = sdf.parse(doTerraDate);
                                                          params.put("doTerraDate", sdfs.format(date));
                                                      } catch (ParseException e) {
                                                          e.printStackTrace();
                                                      }
                                                  }

                                                  String contactDate = contact.getContactDate();
                                                  // Uses the same conversion and skip rules again,
                                                  // here for the contact date.
                                                  if (contactDate != null && contactDate.length() > 0) {
                                                      // Parse in current format for our app
                                                      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                                                      // Output required format for the server's MySQL db
                                                      SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                      try {
                                                          Date date = sdf.parse(contactDate);
                                                          params.put("contactDate", sdfs.format(date));
                                                      } catch (ParseException e) {
                                                          e.printStackTrace();
                                                      }
                                                  }

                                                  params.put("priority", checkForNullString(contact.getPriority()));
                                                  params.put("rank", checkForNullString(contact.getRank()));
                                                  params.put("status", checkForNullString(contact.getStatus()));
                                                  params.put("type", checkForNullString(contact.getType()));

                                                  // Only a stored value of exactly 1 is sent as '1';
                                                  // any other value, such as 0 or 2, is sent as '0'.
                                                  // The four step flags below follow the same rule.
                                                  if (contact.getStep1Complete() == 1) {
                                                      params.put("step1Complete", "1");
                                                  } else {
                                                      params.put("step1Complete", "0");
                                                  }
                                                  if (contact.getStep2Complete() == 1) {
                                                      params.put("step2Complete", "1");
                                                  } else {
                                                      params.put("step2Complete", "0");
                                                  }
                                                  if (contact.getStep3Complete() == 1) {
                                                      params.put("step3Complete", "1");
                                                  } else {
                                                      params.put("step3Complete", "0");
                                                  }
                                                  if (contact.getStep4Complete() == 1) {
                                                      params.put("step4Complete", "1");
                                                  } else {
                                                      params.put("step4Complete", "0");
                                                  }
                                                  if (contact.getStep5Complete() == 1) {
                                                      params.put("step5Complete", "1");
                                                  } else {
                                                      params.put("step5Complete", "0");
                                                  }

                                                  return params;
                                              }
                                          };

                                          // Add the request to the RequestQueue.
                                          BaseApplication base = BaseApplication.getBaseApplication();
                                          // The request runs on Volley's own threads, so this
                                          // runnable finishes right after queuing, and completion
                                          // is signalled only from the listeners above.
                                          base.add(postRequest);

                                      }
                                  }
                                  });
    }

    /**
     * Expects a JSON object holding a 'data' array of contact rows and a 'datetime' string, and
     * upserts each row into the DAO keyed by localContactID. It runs on the caller's thread, not
     * on the handler thread.
     */
    public void parseJSON(String response, RuntimeExceptionDao<Contacts, Integer> dao, Context context) {
        JSONObject object = null;

        try {
            // The cast fails with ClassCastException when the reply is not a JSON object. That
            // exception lands in the general catch at the end, so nothing is written.
            object = (JSONObject) new JSONTokener(response).nextValue();
            JSONArray rows = object.getJSONArray("data");
            // getString throws if datetime is missing, which aborts the whole call before any row
            // is stored.
            String update_date = object.getString("datetime");

            // Starts at 0, so a batch with no usable rows can move the stored preference only from
            // its -1 default up to 0.
            int maxLocalContactID = 0;
            Log.d("morgan", "load contacts. num rows = : " + rows.length());
            for (int i = 0; i < rows.length(); ++i) {
                JSONObject rowJSON = rows.optJSONObject(i);
                Integer localContactID = rowJSON.getInt("localContactID");
                // getInt throws when either key is missing or not numeric, which ends the whole
                // batch. Rows already written stay written, and the preferences below are not
                // updated.
                Integer id = rowJSON.getInt("id");


                // Rows whose localContactID is 0 are skipped entirely: they are not stored and do
                // not count toward the maximum.
                if (rowJSON != null && localContactID != 0) {
                    // localContactID is used as the DAO id for the lookup. The server row replaces
                    // the local record with that id when one exists, and otherwise becomes a new
                    // record.
                    Contacts record = dao.queryForId(localContactID);

                    boolean update = true;
                    if (record == null) {
                        update = false;
                        record = new Contacts();

                    }
                    // For example, rows carrying 5, 12 and 9 leave the loop with 12.
                    if(localContactID > maxLocalContactID){
                        //Figure out what the maximum localContactID is
                        //And put it into our local preferences
                        maxLocalContactID = localContactID;

                    }
                    // Most fields are overwritten from the server row, so local values in an
                    // existing record are replaced by the server copy.
                    record.setUniqueID(id);
                    record.setUserID(rowJSON.getInt("userID"));
                    // abRecordID is set only when the key is present and not null, so an existing
                    // record keeps its old value when the server sends none.
                    if (!rowJSON.isNull("abRecordID")) {
                        record.setAbRecordID(rowJSON.getInt("abRecordID"));
                    }
                    // The getString fields are required and throw when absent, ending the batch.
                    // The optString and optInt fields that follow fall back to an empty string or
                    // 0 when the key is missing.
                    record.setDeviceID(rowJSON.getString("deviceID"));
                    record.setFirstName(rowJSON.getString("firstName"));
                    record.setLastName(rowJSON.getString("lastName"));
                    record.setEmails(rowJSON.getString("emails"));
                    record.setPhones(rowJSON.getString("phones"));
                    // Reads the same value as the lookup key, this time through optInt.
                    record.setLocalContactID(rowJSON.optInt("localContactID"));
                    record.setStatus(rowJSON.optString("status"));
                    record.setRank(rowJSON.optString("rank"));
                    record.setType(rowJSON.optString("type"));
                    record.setEmail(rowJSON.optString("email"));
                    record.setPhone(rowJSON.optString("phone"));
                    record.setPriority(rowJSON.optString("priority"));
                    record.setStep1Complete(rowJSON.optInt("step1Complete"));
                    record.setStep2Complete(rowJSON.optInt("step2Complete"));
                    record.setStep3Complete(rowJSON.optInt("step3Complete"));
                    record.setStep4Complete(rowJSON.optInt("step4Complete"));
                    record.setStep5Complete(rowJSON.optInt("step5Complete"));
                    record.setAddress(rowJSON.optString("address"));

                    // Turns the server date back into the app form and drops the time, e.g.
                    // '1985-03-07 00:00:00' becomes '03/07/1985'. A value with no time part fails
                    // to parse, which leaves the field as it was.
                    if (!rowJSON.isNull("birthdate")) {
                        String birthDate = rowJSON.optString("birthdate");
                        if (birthDate.length() > 0) {
                            // Convert the birthdate to our date format
                            // Output in our app date format
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                            // Parse in server date format
                            SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            try {
                                Date date = sdfs.parse(birthDate);
                                record.setBirthdate(sdf.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Applies the same conversion and fallback as the birthdate above.
                    if (!rowJSON.isNull("doTerraDate")) {
                        String doTerraDate = rowJSON.optString("doTerraDate");
                        if (doTerraDate.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                            SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            try {
                                Date date = sdfs.parse(doTerraDate);
                                record.setDoTerraDate(sdf.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Applies the same conversion and fallback again, for the contact date.
                    if (!rowJSON.isNull("contactDate")) {
                        String contactDate = rowJSON.optString("contactDate");
                        if (contactDate.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                            SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                            try {

                                Date date = sdfs.parse(contactDate);
                                record.setContactDate(sdf.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    record.setSpouseName(rowJSON.optString("spouseName"));

                    // A deleted flag that is null or absent is stored as 0, since isNull is also
                    // true for a missing key.
                    if (!rowJSON.isNull("deleted")) {
                        record.setDeleted(rowJSON.getInt("deleted"));
                    } else {
                        record.setDeleted(0);
                    }


                    // Downloaded rows get 0, the same value uploadRecords writes after a confirmed
                    // upload, so the server copy counts as synced.
                    record.setSynced_status(0);
                    // Stores the row's own update_date text as given, with no date conversion.
                    record.setUpdate_date(rowJSON.getString("update_date"));

                    // update() is used for a record found by the lookup above, and create() for a
                    // new one.
                    if (update) {
                        dao.update(record);
                    } else {
                        dao.create(record);
                    }
                }
            }
            //Set up the local SharedPreferences to keep track of the last local contact ID
            int localContactID = PreferenceManager.getDefaultSharedPreferences(context).getInt("localContactID", -1);
            // Both preferences go through one editor and are committed together, and only after
            // every row succeeded, so an exception mid-batch leaves them unchanged.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The stored id only grows. A batch whose highest id is 7 leaves a saved 20 in place,
            // and a missing preference reads as -1.
            if(maxLocalContactID > localContactID) {
                editor.putInt("localContactID", maxLocalContactID);

            }

            // Set the SharedPreferences with the latest update date from the server
            if (update_date != null && update_date.length() > 0) {
                // Saved under ContactsUpdateDate. An empty datetime leaves the previous value in
                // place.
                editor.putString("ContactsUpdateDate", update_date);
            }
            // commit() writes to storage synchronously on the current thread.
            editor.commit();
        } catch (JSONException e) {
            // Logs the raw response; object is still null if the reply itself did not parse.
            Log.e(LOG_TAG, e.getMessage());
            Log.d(LOG_TAG, "JSON: " + response + " object: " + object);
        } catch (Exception e) {
            // Any other exception, such as a ClassCastException from a non-object reply or a
            // database error from the DAO, is printed and swallowed, so parseJSON returns normally
            // either way.
            Log.e(LOG_TAG, " ");
            Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
            Log.e(LOG_TAG, "--------------------------------");
            Log.e(LOG_TAG, " ");
        }
    }

    //Check if the string is null or empty, return empty string instead.
    public String checkForNullString(String value) {
        String retVal;

        // Returns value unchanged unless it is null or empty, in which case it returns an empty
        // string; for example null gives '' and 'Ann' gives 'Ann'.
        if (value != null && value.length() > 0) {
            retVal = value;
        } else {
            retVal = "";
        }


        return retVal;
    }
}
