/*
 * Resolves a training item to a local file in the app's external Downloads directory, then either
 * opens that file or fetches it through the system DownloadManager. processFile is the interactive
 * path. It checks the DownloadManager for an unfinished mp4 aimed at the same local URI, opens an
 * existing file, or enqueues a download and registers a completion receiver. processFileQuietly
 * only enqueues, with no dialogs and no receiver. The receiver matches the finished download
 * against mRequestId, places the result at the computed path, marks the training as seen in the
 * database and opens it. User-facing errors are shown as one-button dialogs stored in the shared
 * alertDialog field.
 */
package com.torbelor.webservice;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.presentation.R;
import com.torbelor.presentation.TrainingDocActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyDownloadManager {
    /**
     * Id of the most recent enqueue from either process method. The completion receiver ignores
     * rows with any other id, so a later enqueue on the same instance replaces the one the
     * receiver waits for.
     */
    long mRequestId;
    /**
     * Used for system services, string resources, building dialogs, starting activities and
     * registering the completion receiver, so it must be able to show dialogs.
     */
    Context mContext;
    DownloadManager mDownloadManager;
    CDTraining mTraining;
    /**
     * Holds the most recently built dialog. The button listeners in openDownloadedItem dismiss
     * through this field, and every dialog built here overwrites it.
     */
    public AlertDialog alertDialog;

    public MyDownloadManager(Context context, CDTraining training) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mTraining = training;
    }

    public DownloadManager asDownloadManager() {
        return mDownloadManager;
    }

	/**
	 * Returns 1 when the file is already on disk, the DownloadManager request id when a download
	 * was enqueued, or 0 when offline or the training's file URL is empty. No receiver is
	 * registered on this path, so this class does not handle the download's completion.
	 */
	public long processFileQuietly() {
		long output = 0;
		
        if (doesCachedFileExist()) {
        	output = 1;
        }
        else if (isNetworkAvailable()) {
            String url=getWebUrl();
            // An empty URL leaves output at 0 without enqueuing anything.
            if (!url.isEmpty()) {
                Log.i("MyDownloadManager processFileQuietly", "url: " + url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription(getDescription());
                request.setTitle(getTitle());
                // Unlike the request in processFile, this one is marked for media scanning.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Targets the same directory and file name that getFilePath builds, so a later
                // doesCachedFileExist call finds the finished file.
                request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, getFileName());

                mRequestId = mDownloadManager.enqueue(request);

                // DownloadManager ids are positive, so a caller can tell them apart from the 0
                // result but not always from the 1 result.
                output = mRequestId;
            }
        }
        
        return output;
	}
	
    /**
     * Returns 1 when an existing file was opened and the request id when a download was enqueued.
     * It returns 0 in the dialog-only cases: download still running, bad or empty URL, offline, or
     * a failed enqueue.
     */
    public long processFile() {
    	long output = 0;
    	
        boolean doneDownloading = true;

        // The manager is looked up again in case the constructor's service lookup gave null.
        if(mDownloadManager == null) {
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // look for an unfinished video download targeting the same local file
        DownloadManager.Query q = new DownloadManager.Query();
        // Status constants are bit flags, so OR-ing them matches a download in any of the three
        // unfinished states.
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);
        Cursor c = mDownloadManager.query(q);

        for(c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
            String type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (type != null && type.equalsIgnoreCase("video/mp4")) {
                if (getFileUrl().equalsIgnoreCase(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))) {
                    Log.i("isaac", "this is the url: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    doneDownloading = false;
                }
            }
        }
        c.close();

        // A partially written file also exists on disk, so a running download must block opening
        // even when the cached-file check passes.
        if (doesCachedFileExist() && doneDownloading) {
            Log.i("Chris", "MyDownloadManager processFile doesCachedFileExist1");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            openDownloadedItem(intent, Uri.parse(getFileUrl()), getMimeType());
            output = 1;
        }
        else if (!doneDownloading) {
                // Asks the user to wait rather than starting a second download to the same file.
                makeAndShowSimpleDialog(mContext.getString(R.string.training_download_splash_text),
                        mContext.getString(R.string.training_download_patience),
                        mContext.getString(R.string.training_download_manager_error_okay));
        }
        else if (isNetworkAvailable()) {
            Log.i("Chris", "MyDownloadManager processFile isNetworkAvailable");
        	// A YouTube field that contains "http" takes precedence; otherwise the training's file
        	// field is used.
        	String url = mTraining.getYouTube();
            if (url == null || url.isEmpty() || !url.contains("http")) {
                url = getWebUrl();
            }

            // Relative names are resolved under the base URL. For example, "intro.pdf" becomes
            // base_url + "/uploads/training/intro.pdf".
            if (!url.startsWith("http")) {
                url = mContext.getString(R.string.base_url) + "/uploads/training/" + url;
            }

            if (url != null && !url.isEmpty()) {
                try {
                    Log.i("Chris", "MyDownloadManager processFile DOWNLOAD IS IN PROGRESS. url = " + url);
                    Toast.makeText(mContext, R.string.download_manager_library_instructions,
                            Toast.LENGTH_LONG).show();

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDescription(getDescription());
                    request.setTitle(getTitle());
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, getFileName());

                    // Registered before enqueue so the completion broadcast cannot arrive before
                    // anything listens for it. The receiver unregisters itself after it sees this
                    // request.
                    mContext.registerReceiver(mDownloadCompleteBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    mRequestId = mDownloadManager.enqueue(request);
                    output = mRequestId;
                }
                catch (IllegalArgumentException e) {
                    makeAndShowSimpleDialog(mContext.getString(R.string.training_download_manager_error_title),
                            mContext.getString(R.string.training_download_manager_error_description),
                            mContext.getString(R.string.training_download_manager_error_okay));
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                makeAndShowSimpleDialog(mContext.getString(R.string.training_download_manager_error_title),
                        mContext.getString(R.string.training_download_manager_error_description),
                        mContext.getString(R.string.training_download_manager_error_okay));
            }
        }
        else {
            Log.i("Chris", "MyDownloadManager processFile no network connection is available");
            makeAndShowSimpleDialog(mContext.getString(R.string.training_download_manager_error_title),
                    mContext.getString(R.string.training_download_manager_error_description_not_yet),
                    mContext.getString(R.string.training_download_manager_error_okay));

        }
        
        return output;
    }


    /**
     * Checks the computed path first, then the same path with each "%20" turned into a space,
     * because names taken from a URL may still be percent-encoded. Returns false only when neither
     * exists. The permission logs are diagnostic and do not affect the result.
     */
    public Boolean doesCachedFileExist() {
        String fullPath = getFilePath();

        // This initial value is overwritten on every branch below.
        Boolean output = true;
        File file = new File(fullPath);
        Log.d("Chris", "can execute: " + file.canExecute());
        Log.d("Chris", "can read: " + file.canRead());
        Log.d("Chris", "can write: " + file.canWrite());
        if (file.exists()) {
            Log.d("Chris", "file exists right here");
            output = true;
        }
        else {
            fullPath = fullPath.replace("%20", " ");
            file = new File(fullPath);
            if (file.exists()) {
                Log.d("Chris", "No no no, file exists right here");
                output = true;
            }
            else {
                Log.d("Chris", "It did NOT exist");
                output = false;
            }
        }

        return output;
    }

    /**
     * Non-video items keep the last URL segment, so ".../docs/guide.pdf" gives "guide.pdf". Videos
     * ignore the URL and use the title with spaces turned into underscores plus ".mp4", so "Safety
     * Intro" gives "Safety_Intro.mp4".
     */
    private String getFileName() {
        String urlString = mTraining.getFile();
        String output = urlString.substring(urlString.lastIndexOf('/')+1, urlString.length());

        if (mTraining.getType().equalsIgnoreCase("video")) {
            output = mTraining.getTitle().replace(" ", "_") + ".mp4";
        }

        return output;
    }

    /**
     * Returns an empty string when getExternalFilesDir gives null, for example when external
     * storage is unavailable.
     */
    private String getFilePath() {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(dir == null){
            return "";
        }
        return dir.getPath() + "/" + getFileName();
    }

    private String getFileUrl() {
        String output = "file://" + getFilePath();
        return output;
    }

    private String getWebUrl() {
    	String output = mTraining.getFile();
    	return output;
    }
    
    private String getTitle() {
    	String output = mTraining.getTitle();
    	return output;
    }
    
    private String getDescription() {
    	String output = mTraining.getDescription();
    	return output;
    }
    
    /**
     * Reports only whether an active network is connected, not whether the server is reachable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Maps the text after the last dot of the local URI. Example: ".../Safety_Intro.mp4" gives
     * "video/mp4". Unlisted extensions fall back to application/octet-stream, which
     * openDownloadedItem handles with the open-options dialog.
     */
    private String getMimeType() {
        String[] fileNameSplit = getFileUrl().split("\\.");
        String fileSuffix = fileNameSplit[fileNameSplit.length - 1];
        String output = "application/octet-stream";

        // PDFs
        if (fileSuffix.equalsIgnoreCase("pdf")) {
            output = "application/pdf";
        }

        // Audio
        else if (fileSuffix.equalsIgnoreCase("mp3")) {
            output = "audio/mpeg";
        }

        // Videos
        else if (fileSuffix.equalsIgnoreCase("mp4")) {
            output = "video/mp4";
        }

        // Images
        else if (fileSuffix.equalsIgnoreCase("png")) {
            output = "image/png";
        }
        else if (fileSuffix.equalsIgnoreCase("jpg") || fileSuffix.equalsIgnoreCase("jpeg")) {
            output = "image/jpeg";
        }

        // Microsoft Office
        else if (fileSuffix.equalsIgnoreCase("doc")) {
            output = "application/msword";
        }
        else if (fileSuffix.equalsIgnoreCase("docx")) {
            output = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else if (fileSuffix.equalsIgnoreCase("xls")) {
            output = "application/vnd.ms-excel";
        }
        else if (fileSuffix.equalsIgnoreCase("xlsx")) {
            output = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        else if (fileSuffix.equalsIgnoreCase("ppt")) {
            output = "application/vnd.ms-powerpoint";
        }
        else if (fileSuffix.equalsIgnoreCase("pps")) {
            output = "application/vnd.ms-powerpoint";
        }
        else if (fileSuffix.equalsIgnoreCase("pptx")) {
            output = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        else if (fileSuffix.equalsIgnoreCase("ppsx")) {
            output = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        }

        return output;
    }

    /**
     * Receives ACTION_DOWNLOAD_COMPLETE for every download on the device, not only this class's.
     * It acts only when the broadcast's id equals mRequestId.
     */
    private BroadcastReceiver mDownloadCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Log.d("Chris", "this broadcastreceiver is happening");
            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            Cursor c = mDownloadManager.query(q);

            String localFile = null;
            String localFileMediaType = null;
            boolean foundThis = false;
            c.moveToFirst();
            // The query filters by a single id, so the cursor holds at most one row. Rows with
            // other ids are skipped.
            while (!c.isAfterLast()) {
                long cursorId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                if (cursorId != mRequestId) {
                    c.moveToNext();
                    continue;
                }
                foundThis = true;
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Only a successful status records the local URI and media type. Any other status
                // leaves localFile null, which leads to the error dialog below.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    localFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    localFileMediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    break;
                }
                else {
                    c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
                c.moveToNext();
            }
            c.close();

            // When no row matched, nothing happens and the receiver stays registered for later
            // broadcasts.
            if (foundThis) {
                if (localFile == null) {
                    makeAndShowSimpleDialog(mContext.getString(R.string.training_download_manager_error_title),
                            mContext.getString(R.string.training_download_manager_error_description),
                            mContext.getString(R.string.training_download_manager_error_okay));
                }
                else {
                    // grab the mimetype from the download manager
                    if (localFileMediaType.equalsIgnoreCase("video/mp4")) {
                        try {
                            copy(new File(localFile), new File(getFileUrl()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (!localFile.equalsIgnoreCase(getFileUrl())) {
                        try {
                            new File(localFile).renameTo(new File(getFileUrl()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    // Saves the seen flag. The database helper is acquired and released around
                    // this single update.
                    mTraining.setHasBeenSeen(true);
                    RuntimeExceptionDao<CDTraining, Integer> cdTrainingDao = OpenHelperManager.getHelper(mContext, DatabaseHelper.class).getCDTrainingDao();
                    cdTrainingDao.update(mTraining);
                    OpenHelperManager.releaseHelper();
                    openDownloadedItem(intent1, Uri.parse(localFile), localFileMediaType);
                }

                // Unregisters only after this instance's own download completes, so broadcasts for
                // other downloads do not remove the receiver.
                try {
                    mContext.unregisterReceiver(mDownloadCompleteBroadcastReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Streams src into dst in 1 KB chunks, overwriting dst. The loop ends when read returns -1 at
     * end of file.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * PDF, MP3, MP4, PNG and JPEG are sent straight to a viewer activity. Any other type gets a
     * two-choice dialog: show the web URL in TrainingDocActivity, or try the VIEW intent. If no
     * app can handle that intent, an error dialog appears whose button also opens the web view.
     */
    private void openDownloadedItem(final Intent intent, Uri uri, String mimeType) {
        intent.setDataAndType(uri, mimeType);

        if (mimeType.equalsIgnoreCase("application/pdf")
                || mimeType.equalsIgnoreCase("audio/mpeg")
                || mimeType.equalsIgnoreCase("video/mp4")
                || mimeType.equalsIgnoreCase("image/png")
                || mimeType.equalsIgnoreCase("image/jpeg")) {
            try {
                mContext.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                makeAndShowSimpleDialog(mContext.getString(R.string.training_download_manager_error_title),
                        mContext.getString(R.string.training_download_manager_error_description),
                        mContext.getString(R.string.training_download_manager_error_okay));
            }
        }
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder
                    .setTitle("Open File Options")
                    .setMessage("How Do You Want To Download The File")
                    .setPositiveButton("Open Via Web",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // alertDialog is this same dialog at click time, because it is
                            // assigned before show().
                            alertDialog.dismiss();
                            Intent intent = new Intent(mContext, TrainingDocActivity.class);
                            intent = TrainingDocActivity.createArgs(intent, getWebUrl(), "Unable To Open The Document");
                            mContext.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Search For An App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                alertDialog.dismiss();
                                mContext.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                                // set title
                                alertDialogBuilder
                                        .setTitle(R.string.training_download_manager_error_title)
                                        .setMessage(R.string.training_download_manager_error_description)
                                        .setNegativeButton(R.string.training_download_manager_error_okay, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(mContext, TrainingDocActivity.class);
                                                intent = TrainingDocActivity.createArgs(intent, getWebUrl(), "Unable To Open The Document");
                                                mContext.startActivity(intent);
                                            }
                                        });

                                // Replaces the options dialog in alertDialog with the error
                                // dialog.
                                alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                    });

            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Builds a dialog whose single button only dismisses it, then shows it and stores it in
     * alertDialog.
     */
    private void makeAndShowSimpleDialog(String title, String description, String button) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set title
        alertDialogBuilder
                .setTitle(title)
                .setMessage(description)
                .setNegativeButton(button,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
