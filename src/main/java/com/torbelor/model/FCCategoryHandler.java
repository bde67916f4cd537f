/*
 * Syncs the stored FCCategory rows with a JSON feed and returns what the table holds afterwards.
 * parseFCCategoryJSON marks every stored category inactive, upserts each entry of the message
 * array as active, and then deletes the rows still inactive, so the table ends up matching the
 * feed.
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

public class FCCategoryHandler {
    private Context ctx;
    //for Log
    private final String LOG_TAG = getClass().getSimpleName();

    public FCCategoryHandler() {
    }

    public List<FCCategory> parseFCCategoryJSON (String json, RuntimeExceptionDao<FCCategory, Integer> categoryDao) {
        try {
            JSONObject jsonobject = (JSONObject) new JSONTokener(json).nextValue();
            // A missing errorcode throws JSONException, which is caught below, so the unchanged
            // table is returned.
            if (jsonobject.getString("errorcode").equals("-1")) {
                //error returned by the feed
                return null;
            }
            // mark all categories inactive; the ones still in the feed are reactivated below
            categoryDao.updateRaw("UPDATE fccategory SET active = 0");
            // read the message array
            JSONArray array = jsonobject.getJSONArray("message");
            // isNull is true past the end of the array, so the loop stops at the array length, or
            // earlier at a JSON null entry.
            for (int i = 0; !array.isNull(i); i++){
                JSONObject categoryJSON = array.getJSONObject(i);
                Integer categoryID = categoryJSON.getInt("categoryID");
                FCCategory dbCategory = categoryDao.queryForId(categoryID);
                if (dbCategory == null) {
                    dbCategory = new FCCategory();
                }
                dbCategory.setCategoryID(categoryID);
                dbCategory.setName(categoryJSON.getString("name"));
                dbCategory.setActive(true);
                categoryDao.createOrUpdate(dbCategory);
            }
            // Runs only if the whole loop succeeded; after a failure partway, rows not yet reached
            // keep active = 0 and are still returned.
            categoryDao.updateRaw("DELETE FROM fccategory WHERE active = 0");

        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.getMessage());
            Log.e(LOG_TAG, "Category JSON: " + json);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return categoryDao.queryForAll();
    }
}
