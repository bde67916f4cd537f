/*
 * Loads a bitmap for one URL into an ImageView, first decoding a cached copy in the app's internal
 * files directory named after the URL's last path segment. If there is no cached copy, it fetches
 * the image over the network, shrinks it to fit 512 pixels and writes it back to that cache as
 * PNG. The result, null included, is set on the view on the UI thread.
 */
package com.torbelor.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	ImageView bmImage;
	Context context;
	String callingActivity;
	
	public DownloadImageTask(Context c, ImageView bmImage) {
		this.context = c;
		this.bmImage = bmImage;
		this.callingActivity = "";
	}

	public DownloadImageTask(Context c, ImageView bmImage, String callingActivity) {
		this.context = c;
		this.bmImage = bmImage;
		this.callingActivity = callingActivity;
	}
	
	protected Bitmap doInBackground(String... urls) {
		Bitmap bmp = null;
		String urlDisplay = urls[0];
		if(urlDisplay.equals("")) {
			return null;
		}
      
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The sample size of 10 and the ARGB_8888 setting apply only to decoding the cached file,
        // not to the network decode below.
        if(callingActivity.equalsIgnoreCase("TrainingDetailActivityTwo")) {
        	options.inSampleSize = 10;
        }
        
        // Try the cached copy first, otherwise download it
        bmp = BitmapFactory.decodeFile(getLocalFilename(urlDisplay), options);
        if(bmp == null) {
        	try {
        		InputStream in = new URL(urlDisplay).openStream();
        		bmp = BitmapFactory.decodeStream(in);
        		in.close();
        		// If the image is too big scale it down.
        		if(bmp.getWidth() > 512 || bmp.getHeight() > 512) {
        			// Calculate the scale ratio from the larger side
        			double ratio = 512 / (double)Math.max(bmp.getWidth(), bmp.getHeight());
        			// The longer side always ends at 512, e.g. 1024x768 gives a ratio of 0.5 and a
        			// 512x384 bitmap.
        			int nw = (int) (bmp.getWidth() * ratio);
        			int nh = (int) (bmp.getHeight() * ratio);
        			bmp = Bitmap.createScaledBitmap(bmp, nw, nh, true);
        		}
        		
            } catch (Exception e) {
                    e.printStackTrace();
            }
                
                // Save the file to disk
        	try {
        		// PNG is lossless, so the quality value of 90 is ignored; the cache file is
        		// rewritten after every network fetch.
        		FileOutputStream out = new FileOutputStream(getLocalFilename(urlDisplay));
        		bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
        		out.close();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
   			
		return bmp;
	}

	protected void onPostExecute(Bitmap result) {
		if(this.bmImage != null) {
			bmImage.setImageBitmap(result);
		}
	}
	
	private String getLocalFilename(String url) {
		File filesDir = context.getFilesDir();
		// URLs with the same last segment share one cache file, e.g. .../a/logo.png and
		// .../b/logo.png both map to files/logo.png.
		String filename = filesDir.getPath() + "/" + url.substring(url.lastIndexOf('/')+1,url.length());
		return filename;
	}

}
