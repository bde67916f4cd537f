/*
 * Upserts FCPresentation rows from a JSON feed and returns every stored presentation. Each entry
 * of the message array is looked up by presentationID, updated or created as active with its title
 * and thumbnail, and then linked to its category through a raw UPDATE of category_id.
 * Presentations absent from the feed are left as they are.
 */
package com.torbelor.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FCPresentationHandler {
    private Context ctx;
    //for Log
    private final String LOG_TAG = getClass().getSimpleName();

    public FCPresentationHandler() {
    }

    public List<FCPresentation> parseFCPresentationJSON (String json, RuntimeExceptionDao<FCPresentation, Integer> presentationDao) {
        try {
            JSONObject jsonobject = (JSONObject) new JSONTokener(json).nextValue();
            if (jsonobject.getString("errorcode").equals("-1")) {
                //error returned by the feed
                return null;
            }
            // read the message array
            JSONArray array = jsonobject.getJSONArray("message");
            // isNull is true past the last index, so the loop ends at the array length or at the
            // first null entry.
            for (int i = 0; !array.isNull(i); i++){
                JSONObject categoryJSON = array.getJSONObject(i);
                Integer presentationID = categoryJSON.getInt("presentationID");
                // fails the entry early if categoryID is missing or not a number
                categoryJSON.getInt("categoryID");
                FCPresentation dbPresentation = presentationDao.queryForId(presentationID);
                if (dbPresentation == null) {
                    dbPresentation = new FCPresentation();
                }
                dbPresentation.setPresentationID(presentationID);
                dbPresentation.setTitle(categoryJSON.getString("title"));
                dbPresentation.setThumbnail(categoryJSON.getString("thumbnail"));
                dbPresentation.setActive(true);
                String category_id = categoryJSON.getString("categoryID");
                // createOrUpdate must run first so that a new presentation already has a row when
                // the UPDATE below sets its category_id. Both values are bound as strings.
                presentationDao.createOrUpdate(dbPresentation);
                presentationDao.updateRaw("UPDATE fcpresentation SET category_id = ? WHERE presentationID = ?",
                        category_id, String.valueOf(dbPresentation.getPresentationID()));


            }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.getMessage());
            Log.e(LOG_TAG, "Category JSON: " + json);
        } catch (Exception e) {
            // An exception partway through the loop keeps the entries already written, and the
            // method still returns all stored rows.
            Log.e(LOG_TAG, e.getMessage());
        }

        return presentationDao.queryForAll();
    }
}
