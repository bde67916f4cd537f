/*
 * Runs a training-library sync off the main thread: it takes a JSON server response and two
 * ORMLite DAOs, and rewrites the stored training categories and training items to match that
 * response. doInBackground unpacks its three arguments in a fixed order and hands them to
 * parseCategoryJSON, which does all the work. That work runs inside one transaction on the
 * training DAO's thread connection. It is committed after the loop and rolled back on any
 * exception, so a malformed response leaves the earlier rows in place.
 */
package com.torbelor.model;

import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.DatabaseConnection;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Object is the parameter type because execute receives a mix of a String and two DAOs.
 */
public class TrainingHandlerAsync extends AsyncTask<Object,Void,Void>
{
    /**
     * Built from the runtime class name, so a subclass would log under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    public TrainingHandlerAsync()
    {
    }

    // params: JSON response, training DAO, CD training DAO
    @Override
    protected Void doInBackground(Object... parms)
    {
        String jsonString;
        RuntimeExceptionDao<Training,Integer> trainingDao;
        RuntimeExceptionDao<CDTraining,Integer> cdTrainingDao;

        Log.d("Marlo","starting training sync in background");
        // Arguments must be passed as the response string, then the training DAO, then the CD
        // training DAO. The DAO casts are unchecked generic casts, so a DAO of the wrong entity
        // type passes here and only fails when it is first used.
        jsonString = (String) parms[0];
        trainingDao = (RuntimeExceptionDao<Training,Integer>) parms[1];
        cdTrainingDao = (RuntimeExceptionDao<CDTraining,Integer>)parms[2];

        parseCategoryJSON(jsonString,trainingDao, cdTrainingDao);

        return null;
    }

    protected void onProgressUpdate(Integer... values)
    {
    }

    protected void onPostExecute(Long result)
    {
    }

    /**
     * Returns true for any pair of dates; neither argument is read.
     */
    public boolean areCategoriesNeeded(String dbLastDate, String onlineLastDate)
    {
        boolean updateNeeded = true;

        return updateNeeded;
    }

    /**
     * Removes the Training row whose primary key is catId, the same key parseCategoryJSON looks up
     * with queryForId.
     */
    public void deleteCategory(int catId, RuntimeExceptionDao<Training,Integer> trainingDao)
    {
        trainingDao.deleteById(catId);
    }

    public void parseCategoryJSON(String jsonString, RuntimeExceptionDao<Training,Integer> trainingDao, RuntimeExceptionDao<CDTraining,Integer> cdTrainingDao)
    {
        // the wipe and the new items are kept together: an item that fails leaves the stored library as it was
        DatabaseConnection connection = trainingDao.startThreadConnection();
        // With auto-commit off, every write below stays pending until the commit at the end of the
        // try block.
        trainingDao.setAutoCommit(connection, false);
        try
        {
            // The cast requires a top-level JSON object; a top-level array or a bare value throws
            // ClassCastException, which the catch below turns into a rollback.
            JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
            JSONArray categoryArray = jsonObj.getJSONArray("message");

            // Makes sure the wipe of both tables runs at most once, on the first element with a
            // positive category_id. If no element qualifies, for example when message is an empty
            // array, the stored rows are kept.
            boolean first = true;

            String errorString = jsonObj.optString("errorcode");

            // optString returns an empty string when errorcode is absent, so nothing is written
            // unless the code is present and parses to 0. A non-numeric code throws and rolls
            // back. A nonzero code leaves the loop unrun and commits no changes.
            if(errorString != null && !errorString.isEmpty() && Integer.parseInt(errorString) == 0)
            {
                if(categoryArray != null)
                {
                    // Holds the category ids created or updated in this pass. Several elements can
                    // carry the same category_id, because each element is one training item tagged
                    // with its category.
                    List<Integer> training_category_ids = new ArrayList<Integer>();
                    for (int i = 0; i < categoryArray.length(); i++)
                    {
                        JSONObject categoryObj = categoryArray.getJSONObject(i);
                        String catIdString = categoryObj.optString("category_id");
                        if(catIdString != null && !catIdString.isEmpty())
                        {
                            int catId = Integer.parseInt(catIdString);
                            if(catId > 0)
                            {
                                String deleted = categoryObj.optString("deleted");
                                String permissionCount = categoryObj.optString("permissionCount");
                                if(first == true)
                                {
                                    first = false;
                                    List<Training> tList = trainingDao.queryForAll();
                                    List<CDTraining> cdList = cdTrainingDao.queryForAll();
                                    trainingDao.delete(tList);
                                    cdTrainingDao.delete(cdList);
                                }

                                // After the wipe, this lookup finds a row only when an earlier
                                // element of this same pass created it.
                                Training training_category = trainingDao.queryForId(catId);
                                Boolean nameExists = false;
                                // nameExists marks a category already written in this pass.
                                // Example: element A (category 5, permissionCount 2) creates
                                // category 5; a later element B (category 5, permissionCount 0)
                                // finds it with nameExists true, so category 5 is not deleted by
                                // B.
                                if(training_category != null)
                                {
                                    for(Integer train_cat_id : training_category_ids)
                                    {
                                        if(train_cat_id.equals(catId))
                                        {
                                            nameExists = true;
                                            break;
                                        }
                                    }
                                }

                                // A missing permissionCount yields an empty string, and
                                // Integer.parseInt throws on it. That rolls back the whole sync,
                                // not just this element.
                                if(Integer.parseInt(permissionCount) != 0 && !deleted.equalsIgnoreCase("1"))
                                {
                                    if(training_category == null)
                                    {
                                        training_category = new Training();
                                    }
                                    training_category.setCatId(catId);
                                    training_category.setName(categoryObj.optString("CategoryName"));
                                    // createOrUpdate inserts the row or updates the existing one
                                    // with the same id, so repeated elements for one category keep
                                    // the last CategoryName.
                                    trainingDao.createOrUpdate(training_category);
                                    training_category_ids.add(catId);
                                }
                                else if(Integer.parseInt(permissionCount) == 0 && training_category != null && nameExists == false)
                                {
                                    try
                                    {
                                        // RuntimeExceptionDao reports database errors as runtime
                                        // exceptions. Catching them here lets the loop go on to
                                        // the remaining elements.
                                        trainingDao.deleteById(catId);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else if(deleted.equalsIgnoreCase("1") && training_category != null && nameExists == false)
                                {
                                    try
                                    {
                                        trainingDao.deleteById(catId);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                }

                                // optInt gives 0 when id is missing or not numeric, which skips
                                // the item part of this element.
                                int trainingID = categoryObj.optInt("id");
                                if(trainingID > 0)
                                {
                                    // As with categories, after the wipe this finds only an item
                                    // saved earlier in this pass. A deleted flag or a zero
                                    // permission count then removes it.
                                    CDTraining train = cdTrainingDao.queryForId(trainingID);
                                    if(deleted.equalsIgnoreCase("1") && train != null)
                                    {
                                        try
                                        {
                                            cdTrainingDao.deleteById(trainingID);
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if(Integer.parseInt(permissionCount) == 0 && train != null)
                                    {
                                        try
                                        {
                                            cdTrainingDao.deleteById(trainingID);
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if(Integer.parseInt(permissionCount) != 0 && !deleted.equalsIgnoreCase("1"))
                                    {
                                        if(train == null)
                                        {
                                            train = new CDTraining();
                                        }

                                        String featured_string = categoryObj.optString("featured");
                                        String free_string = categoryObj.optString("free");
                                        String can_share_string = categoryObj.optString("canShare");
                                        String id_string = categoryObj.optString("id");

                                        // Absent featured, free and id values default to 0.
                                        // canShare stays true unless the string is exactly "0", so
                                        // values such as "1" or "no" both allow sharing.
                                        int featureVal = 0;
                                        int freeVal = 0;
                                        int uniqueTrainingId = 0;
                                        Boolean canShare = true;
                                        if(featured_string != null && !featured_string.isEmpty())
                                        {
                                            featureVal = Integer.parseInt(featured_string);
                                        }

                                        if(free_string != null && !free_string.isEmpty())
                                        {
                                            freeVal = Integer.parseInt(free_string);
                                        }

                                        if(id_string != null && !id_string.isEmpty())
                                        {
                                            uniqueTrainingId = Integer.parseInt(id_string);
                                        }

                                        if(can_share_string != null && !can_share_string.isEmpty() && can_share_string.equals("0"))
                                        {
                                            canShare = false;
                                        }

                                        // Both setCatId and setUniqueId take the item's id. One
                                        // value comes from parseInt on the string, the other from
                                        // optInt, so "12" gives 12 to both.
                                        train.setCatId(uniqueTrainingId);
                                        train.setUniqueId(trainingID);
                                        train.setCategoryId(catId);
                                        train.setType(categoryObj.optString("type"));
                                        train.setTitle(categoryObj.optString("title"));
                                        train.setDescription(categoryObj.optString("description"));
                                        // URL-encodes the file path, then restores spaces, slashes
                                        // and colons. Example: "My Video/a b.mp4" becomes
                                        // "My%20Video/a%20b.mp4". For the thumbnail only spaces
                                        // are restored, so "thumbs/a b.png" becomes
                                        // "thumbs%2Fa%20b.png".
                                        train.setFile(URLEncoder.encode(categoryObj.optString("file"), "UTF-8").replace("+", "%20").replace("%2F", "/").replace("%3A", ":"));
                                        train.setYouTube(categoryObj.optString("youtube"));
                                        train.setThumbnail(URLEncoder.encode(categoryObj.optString("thumbnail"), "UTF-8").replace("+", "%20"));
                                        train.setFeatured(featureVal);
                                        train.setFree(freeVal);
                                        train.setForceNew(categoryObj.optInt("forceNew"));
                                        train.setCanShare(canShare);
                                        String createdDate = categoryObj.optString("created");
                                        // Keeps only the first ten characters. A "YYYY-MM-DD
                                        // hh:mm:ss" timestamp becomes "YYYY-MM-DD", and a shorter
                                        // string is stored as it is.
                                        createdDate = createdDate.length() >= 10 ? createdDate.substring(0, 10) : createdDate;
                                        train.setCreated(createdDate);
                                        boolean isFirstTimeAppIsBeingRun = BaseApplication.isFirstSession;
                                        Log.d("Tobin",String.format("TrainingHandler.parseCategoryJSON() -> isFirstTimeAppIsBeingRun = %b",isFirstTimeAppIsBeingRun));
                                        // In the first session, items are marked seen unless
                                        // doForceNew() reports true. In any later session, every
                                        // saved item is marked unseen.
                                        if(isFirstTimeAppIsBeingRun == true && train.doForceNew() == false)
                                        {
                                            train.setHasBeenSeen(true);
                                        }
                                        else if(isFirstTimeAppIsBeingRun == true && train.doForceNew() == true)
                                        {
                                            train.setHasBeenSeen(false);
                                        }
                                        else if(isFirstTimeAppIsBeingRun == false)
                                        {
                                            train.setHasBeenSeen(false);
                                        }
                                        // relative paths are resolved against the server's upload folder
                                        String path = train.getFile();
                                        // The check also matches https. The prefix is added to the
                                        // already-encoded path, so "a%20b.mp4" becomes the
                                        // base_url resource followed by
                                        // "/uploads/training/a%20b.mp4".
                                        if(path != null && !path.isEmpty() && path.startsWith("http") == false)
                                        {
                                            path = BaseApplication.getAppContext().getResources().getString(R.string.base_url)+"/uploads/training/"+path;
                                            train.setFile(path);
                                        }
                                        boolean isTextEmpty = train.getThumbnail().isEmpty();
                                        // The item is stored by id, replacing any row saved
                                        // earlier in this pass with the same id.
                                        cdTrainingDao.createOrUpdate(train);
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // Commits the wipe and every write together. This also runs when the error code was
            // nonzero, in which case there is nothing to commit.
            trainingDao.commit(connection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Undoes the wipe and any rows written before the failure, so the library stays as it
            // was before this sync.
            trainingDao.rollBack(connection);
        }
        finally
        {
            // The thread connection is released whether the sync committed or rolled back.
            trainingDao.endThreadConnection(connection);
        }

        return;
    }
}
