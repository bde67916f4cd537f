/*
 * Downloads a list of URLs one after another on a background thread into the app's external
 * downloads folder, holding a partial wake lock for the whole loop. Progress goes to the
 * notifier's update as a per-file percentage, and onFinish gets the overall result after the loop
 * ends. The public fields let callers check whether the task is running and which file is being
 * written.
 */
package com.torbelor.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadHelper extends AsyncTask<Void, Void, Boolean> {
	ArrayList<String> urls = new ArrayList<String>();
    private String LOG_TAG = "DownloadHelper";
    
    OnFinishedNotifier notifier;
    Context mCtx;
    public Boolean mIsRunning = false;
    public Integer mNumLeftToDownload = 0;
    public String mCurrentFile = "";
    
    /**
     * update is invoked from the background thread, while onFinish runs on the UI thread after the
     * task ends.
     */
    public interface OnFinishedNotifier {
		public void onFinish(Boolean success);
		public void update(Integer percent);
	}
	
	public DownloadHelper(OnFinishedNotifier n, ArrayList<String> url, Context ctx) {
		notifier = n;
		urls = url;
		mCtx = ctx;
		mNumLeftToDownload = url.size();
	}

	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		mIsRunning = true;
	}
	
	 @Override
     protected Boolean doInBackground(Void... params) {
		 PowerManager pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
		 // A partial wake lock keeps the CPU running while the screen may be off; it is released
		 // in the finally block so an exception still frees it.
		 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		 wl.acquire();

         InputStream input = null;
         OutputStream output = null;
         HttpURLConnection connection = null;
         boolean success = true;
         
         try {
         	// Any exception ends the whole loop and makes the result false, while a non-OK HTTP
         	// status only skips that one URL.
         	for(String didUrl : urls) {
         		Log.d(LOG_TAG, "DownloadHelper - doInBackground()");
         		
         		if(didUrl.length() > 0 && !didUrl.isEmpty()) {
    	         	// The file name is the text after the last slash; for names containing mp4,
    	         	// encoded spaces are decoded and then every space becomes an underscore, e.g.
    	         	// my%20clip.mp4 becomes my clip.mp4 and then my_clip.mp4.
    	         	String str = didUrl.substring(didUrl.lastIndexOf('/')+1,didUrl.length());
    	         	if(str.contains("mp4")) {
    	         		str = str.replace("%20", " ");
    	         		str = str.replace(" ", "_");
    	         	}
    	         	
    	         	URL url = new URL(didUrl);
    	            connection = (HttpURLConnection) url.openConnection();
    	            connection.connect();
    	
    	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
    	            	Log.e(LOG_TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
    	            	connection.disconnect();
    	                continue;
    	            }
    	
    	            // getContentLength returns -1 when the server sends no length, which turns off
    	            // the percentage updates below.
    	            int fileLength = connection.getContentLength();
    	
    	            // download the file
    	            input = connection.getInputStream();
    	            output = new FileOutputStream(mCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + str);
    	            mCurrentFile = str;
    	            
    	            byte data[] = new byte[4096];
    	            long total = 0;
    	            int count;
    	            int x = 0;
    	            // Reads 4096-byte chunks and reports progress on chunks 0, 17, 34 and so on as
    	            // bytes so far * 100 / length, e.g. 73728 of 147456 bytes reports 50; total is
    	            // a long so the product does not overflow on large files.
    	            while ((count = input.read(data)) != -1) {
    	                // stop if the task was cancelled
    	                if (isCancelled()) {
    	                    input.close();
    	                    output.close();
    	                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
    	                    // onFinish is not called on this path.
    	                    return null;
    	                }
    	                total += count;
    	                // publishing the progress....
    	                if (fileLength > 0 && x%17 == 0) { // only if total length is known
    	                	notifier.update((int) (total * 100 / fileLength));
    	                }
    	                output.write(data, 0, count);
    	                x++;
    	            }
    	            output.close();
    	            input.close();
    	            connection.disconnect();
        		}
         		// Reported after each written or empty URL; the continue for a bad HTTP status
         		// jumps past it.
         		notifier.update(100);
         	}
         } catch (Exception e) {
        	 Log.e(LOG_TAG, e.toString());
        	 success = false;
         } finally {
             // Closes whatever streams an interrupted iteration left open; close errors are
             // swallowed so the wake lock release below still runs.
             try {
                 if (output != null)
                     output.close();
                 if (input != null)
                     input.close();
             } catch (IOException ignored) {
             }
             
             if (connection != null)
                 connection.disconnect();
             
             wl.release();
         }
         
         return success;
     }

     @Override
     protected void onPostExecute(Boolean success) {
    	 // mIsRunning is cleared only after onFinish returns, so the callback still sees the task
    	 // as running.
    	 if(notifier != null)
    		 notifier.onFinish(success);
    	 mIsRunning = false;
         super.onPostExecute(success);
     }
	
}
