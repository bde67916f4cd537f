/*
 * Rebuilds the local banner table from a server reply by mark and sweep. parseJSON first sets
 * every stored banner inactive, then walks the "message" array. It deletes banners the server
 * marks as deleted or expired, and writes the rest back as active. A final delete removes every
 * row still inactive, so banners left out of the reply disappear. isUpdateNeeded applies a
 * day-level date comparison.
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

public class BannerHandler {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Returns true only when updateString parses to a later day than lastUpdateString. A null
     * updateString, strings equal ignoring case, or input that cannot be parsed all give false.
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

    public void parseJSON(String response, RuntimeExceptionDao<Banner, Integer> bannerDao) {

        JSONObject object = null;

        try {
            Object json = new JSONTokener(response).nextValue();
            object = ((JSONObject) json);

            // This reset has to run before the loop. Any banner the loop does not write back stays
            // at 0 and is removed by the sweep after it.
            String query = "UPDATE banner SET active = 0";
            bannerDao.updateRaw(query);

            JSONArray banners = object.getJSONArray("message");
            for (Integer i = 0; i < banners.length(); i++) {
                JSONObject bannerJSON = banners.optJSONObject(i);
                String strBannerID = bannerJSON.optString("id");

                // Entries with no id or an empty id are skipped.
                if (bannerJSON == null || strBannerID.isEmpty()) {
                    continue;
                }

                Banner banner = bannerDao.queryForId(Integer.parseInt(strBannerID));

                // An entry with empty bannerText is skipped without being reactivated. A stored
                // banner with that id is therefore deleted by the final sweep.
                if (bannerJSON.getString("bannerText").isEmpty()) {
                    Log.i("casey", "bannerText is empty");
                    continue;
                } else if (!bannerJSON.optString("deletedDate").isEmpty() && !bannerJSON.optString("deletedDate").equalsIgnoreCase("0000-00-00")) {
                    //post was deleted
                    if (banner != null) {
                        // Any deletedDate other than empty or "0000-00-00" removes the local row
                        // at once.
                        bannerDao.delete(banner);
                    }
                    continue;

                } else if (!bannerJSON.optString("expirationDate").isEmpty()) {
                    // The date is parsed as midnight, so a banner already counts as expired at any
                    // time on its expiration day. "0000-00-00" means the banner never expires. An
                    // unparseable date is printed and the banner is kept.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        String expirationDate = bannerJSON.optString("expirationDate");
                        Date strDate = sdf.parse(expirationDate);
                        if (!expirationDate.equalsIgnoreCase("0000-00-00")) {
                            if (new Date().after(strDate)) {
                                //post is expired
                                if (banner != null) {
                                    bannerDao.delete(banner);
                                }
                                continue;
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Banners that survive the checks are written with active set to true, which keeps
                // them out of the final delete.
                boolean update = true;

                if (banner == null) {
                    update = false;
                    banner = new Banner();
                }

                banner.setBannerID(strBannerID);
                banner.setBannerText(bannerJSON.getString("bannerText"));
                banner.setUrl(bannerJSON.getString("url"));
                banner.setStartDate(bannerJSON.getString("startDate"));
                banner.setExpirationDate(bannerJSON.getString("expirationDate"));
                banner.setActive(true);
                banner.setDeletedDate(bannerJSON.getString("deletedDate"));

                if (update) {
                    bannerDao.update(banner);
                } else {
                    bannerDao.create(banner);
                }
            }

            // Sweep: removes every banner that this reply did not reactivate.
            query = "DELETE FROM banner WHERE active = 0";
            bannerDao.updateRaw(query);

        } catch (final JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
            Log.d(LOG_TAG, "Banner JSON: " + response + " object: " + object);

            // the response could not be parsed at all, so there is no message to inspect
            if (object != null) {
                try {
                    // If "message" is a string rather than an array, getJSONArray throws after the
                    // reset has already set every row inactive. When that text contains "no
                    // banners are available", the sweep runs and clears the table. Any other text
                    // leaves the inactive rows in place.
                    String nobanners = object.getString("message");
                    Log.d(LOG_TAG, "Banner JSON nobanners: " + nobanners);

                    if (nobanners.contains("no banners are available")) {
                        String query = "DELETE FROM banner WHERE active = 0";
                        bannerDao.updateRaw(query);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Other failures, such as a reply that is not a JSON object, are printed and
            // swallowed. The reset may already have run by then.
            Log.e(LOG_TAG, " ");
            Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
            Log.e(LOG_TAG, "--------------------------------");
            Log.e(LOG_TAG, " ");
        }

    }
}
