/*
 * Copies button configurations from a server reply into the local table. parseJSON walks the
 * reply's "data" array, looks up each entry by its id, and updates the existing row or creates a
 * new one. Parse and database errors are logged and swallowed. isUpdateNeeded compares two
 * day-level date strings.
 */
package com.torbelor.model;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ButtonConfigurationsHandler {
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Returns true only when updateString names a later day than lastUpdateString. A null
     * updateString, strings equal ignoring case, or a parse failure all give false.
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

                updateNeeded = lastUpdate.before(update);

            } catch (ParseException e) {
                Log.e(LOG_TAG, e.getMessage());
                Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
            }

        }
        return updateNeeded;
    }

    public void parseJSON(String response, RuntimeExceptionDao<ButtonConfigurations, Integer> dao) {
        JSONObject object = null;

        try {
            Object json = new JSONTokener(response).nextValue();
            object = ((JSONObject) json);
            JSONArray dealers = object.getJSONArray("data");

            // Each entry's id serves as both the lookup key and the stored uniqueID.
            for (Integer i = 0; i < dealers.length(); i++) {
                JSONObject dealer = dealers.optJSONObject(i);

                Integer id = dealer.getInt("id");

                // Entries with id 0 are skipped.
                if (dealer == null || id == 0) {
                    continue;
                }

                boolean update = true;

                ButtonConfigurations record = dao.queryForId(id);

                if (record == null) {
                    update = false;
                    record = new ButtonConfigurations();
                }

                record.setUniqueID(id);
                record.setName(dealer.getString("name"));
                record.setDeviceType(dealer.getString("deviceType"));
                record.setNumButtons(dealer.getInt("numButtons"));
                record.setButtonConfiguration(dealer.getString("buttonConfiguration"));

                // A null deleted is stored as 0. Every other key is required, and a missing one
                // stops the whole parse.
                if (!dealer.isNull("deleted")) {
                    record.setDeleted(dealer.getInt("deleted"));
                } else {
                    record.setDeleted(0);
                }

                record.setSynced_status(0);
                record.setUpdate_date(dealer.getString("update_date"));

                if (update) {
                    dao.update(record);
                } else {
                    dao.create(record);
                }
            }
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
