/*
 * Runs one HTTP request off the UI thread against the base URL joined with the method name, and
 * hands the response text to a callback on the UI thread. The constructor stores the parameters
 * and reads their "action" entry. That entry later picks the POST body format and content type, or
 * names the file for a download. doInBackground chooses webDownload or webPost. These rely on
 * getHttpStream or postHttpStream, which return null unless the server answers 200, and
 * streamToString turns the stream into text.
 */
package com.torbelor.webservice;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebService extends AsyncTask<Void, Void, String> {
	
	static final String LOG_TAG = "WebService";
	static final String CHARSET = "UTF-8";
	
	private WebServiceCallbackHandler callback;
	private Map<String, String> params;
	private String webServiceUrl;
	private String methodName;
	private String action;
	/**
	 * When true, doInBackground saves the GET response to a file instead of posting the
	 * parameters.
	 */
	private boolean fileDownload = false;

	/**
	 * params must be non-null, since its keys are logged and "action" is read from it; action is
	 * null when that key is absent.
	 */
	public WebService(String webServiceUrl, String methodName, Map<String, String> params, WebServiceCallbackHandler callback, boolean isDownload) {
		Log.d(LOG_TAG, "WebService 2 params: " + params.keySet());
		this.webServiceUrl = webServiceUrl;
		this.methodName = methodName;
		this.params = params;
		this.callback = callback;
		this.fileDownload = isDownload;
		
		action = params.get("action");
	}
	
	/**
	 * Same as the full constructor with downloading turned off, so the task posts.
	 */
	public WebService(String webServiceUrl, String methodName, Map<String, String> params, WebServiceCallbackHandler callback) {
		this(webServiceUrl, methodName, params, callback, false);
		Log.d(LOG_TAG, "WebService 1 params: " + params.keySet());
	}
	
	protected String doInBackground(Void... notPrms) {
		String url = webServiceUrl + methodName;
		// The result is the response text for a POST, or the file name for a download; null means
		// failure.
		return (fileDownload) ? webDownload(url) : webPost(url, params);
	}
	
	protected void onPostExecute(String result) {
		// A null result skips the callback, so failed requests are never reported to it.
		if (result != null) {
			// pass the value after the last '=' in the params text along with the result
			String paramsText = params.toString();
			int lastEqualsIndex = paramsText.lastIndexOf('=');
			// Relies on the map's text form "{k1=v1, k2=v2}": for "{action=x, id=7}" the last '='
			// is before "7" and the closing brace is dropped, giving "7". Which entry comes last
			// depends on the map's iteration order.
			String lastParamValue = paramsText.substring(lastEqualsIndex+1, paramsText.length()-1);
			callback.response(action, result, lastParamValue);
		}
	}

    public String webGet() {
    	String url = webServiceUrl + methodName;
        return webGet(url, params);
    }

    public String webGet(String url, Map<String, String> params) {
    	String response = null;
        StringBuilder bufUrl = new StringBuilder(url);
        String prefix = "?";
        for (Map.Entry<String, String> pair : params.entrySet()) {
			try {
				String key = pair.getKey();
				String val = pair.getValue();
				// The first pair gets "?" and later ones "&", so {a=1, b=x y} appends
				// "?a=1&b=x+y".
				String nvPair = String.format("%s%s=%s", prefix, key, URLEncoder.encode(val, CHARSET));
				bufUrl.append(nvPair);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            prefix = "&";
        }
        url = bufUrl.toString();
        try {
            InputStream is = getHttpStream(url);
            response = streamToString(is);
            if (is != null) is.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return response;
    }
	
    /**
     * Follows redirects and sends a plain GET. Any status other than 200 returns null rather than
     * throwing, and any exception is rethrown as IOException.
     */
    protected InputStream getHttpStream(String urlString) throws IOException {
        InputStream in = null;
        int response = 0;
        URL url = new URL(urlString);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.connect();
            response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            }
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "HTTP error: " + ex.getMessage());
            throw new IOException("Http Connection Error: " + ex.getMessage());
        }
        return in;
    }
	
	public String webPost() {
    	String url = webServiceUrl + methodName;
        return webPost(url, params);
    }
	
	public String webPost(String url, Map<String, String> params) {
    	String response = null;
        StringBuilder bufUrl = new StringBuilder(url);
        String postBody = "";
        String prefix = "";
        
        // These four actions are sent as a JSON object; every other action is sent as a form body.
        // postHttpStream repeats the same test to set the matching Content-Type.
        if (	action.equalsIgnoreCase("checkUserName") ||
        		action.equalsIgnoreCase("checkSponser") ||
        		action.equalsIgnoreCase("checkEmail") ||
        		action.equalsIgnoreCase("createCustomer") 
        	){
        	
        	postBody += "{";
	        for (Map.Entry<String, String> pair : params.entrySet()) {
	        	
	        	// The action entry selects the branch but is left out of the JSON body, while the
	        	// form branch below keeps it.
	        	if (pair.getKey().equalsIgnoreCase("action")) {
	        		continue;
	        	}
	        	
				try {
					String key = pair.getKey();
					String val = pair.getValue();
					String nvPair;
					
					//no URL encoding for email, names and password; only JSON escaping
					if(pair.getKey().equalsIgnoreCase("emailAddress") || pair.getKey().equalsIgnoreCase("email") ||
							pair.getKey().equalsIgnoreCase("firstname") ||  pair.getKey().equalsIgnoreCase("lastname") || pair.getKey().equalsIgnoreCase("password")){
						// These values are only JSON-escaped, so the password a"b becomes
						// "password":"a\"b".
						nvPair = String.format("%s\"%s\":\"%s\"", prefix, key,
								val == null ? null : val.replace("\\", "\\\\").replace("\"", "\\\""));
					}
					else {
					// Other values are URL-encoded inside the quotes, so "a b" becomes "a+b".
					nvPair = String.format("%s\"%s\":\"%s\"", prefix, key, URLEncoder.encode(val, CHARSET));
					}
					postBody += nvPair;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The comma goes in front of every pair after the first, so the body has no
				// trailing comma.
				prefix = ",";
	        }
	        postBody+= "}";
	        
	        Log.i("devlog", "post body length: " + postBody.length());
        } else {
        	
			for (Map.Entry<String, String> pair : params.entrySet()) {
				try {
					String key = pair.getKey();
					String val = pair.getValue();
					// Every entry is sent, including action, for example "action=login&user=a+b".
					String nvPair = String.format("%s%s=%s", prefix, key, URLEncoder.encode(val, CHARSET));
					postBody += nvPair;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	            prefix = "&";
			}		
        }
        
        url = bufUrl.toString();
        try {
            InputStream is = postHttpStream(url, postBody);
            response = streamToString(is);
            if (is != null) is.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return response;
    }	
	
    protected InputStream postHttpStream(String urlString, String postBody) throws IOException {
        InputStream in = null;
        int response = 0;
        
        URL url = new URL(urlString);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            // setDoOutput must be set before the body can be written through getOutputStream.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            
            if (	action.equalsIgnoreCase("checkUserName") ||
            		action.equalsIgnoreCase("checkSponser") ||
            		action.equalsIgnoreCase("checkEmail") ||
            		action.equalsIgnoreCase("createCustomer") 
            	){
            	
            	conn.setRequestProperty("Content-Type", "application/json");
            
            } else {
            	
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            }
            
            conn.setRequestProperty("charset", "utf-8");
            
            byte[] data = null;
            data = postBody.getBytes(CHARSET);
            
            // The length counts UTF-8 bytes, not characters, so "é" adds 2.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(data.length));
            conn.setUseCaches (false);
            
            // Headers must be set before connect, and the body must be written and closed before
            // getResponseCode, which waits for the server's reply.
            conn.connect();
            
            DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
            wr.write (data);
            wr.flush();
            wr.close();
            
            response = conn.getResponseCode();
            // Any other status leaves in null, and streamToString then returns null.
            if (response == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            }
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "HTTP error: " + ex.getMessage());
            throw new IOException("Http Connection Error: " + ex.getMessage());
        }
        
        return in;
    }

	public String webDownload(String downloadURL) {
        // The action value serves as the file name, and it is also the return value on success.
        String response = action;
        InputStream is = null;
        BufferedOutputStream buffos = null;
        try {            
        	File localFile = null;
        	File root = null;
        	
        	root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);		
    		// Creates the public Downloads directory if it does not exist yet.
    		root.mkdirs();	
        	
        	// the action parameter is used as the file name
        	localFile = new File(root, response);
        	if(localFile.exists()) {
        		// Any earlier file of the same name is removed before the new download.
        		localFile.delete();
        	}
        	
        	is = getHttpStream(downloadURL);
        	if (is == null) {
        		// A non-200 response gives a null stream; it is turned into an IOException so the
        		// method returns null.
        		throw new IOException("Download failed: no content returned");
        	}
            
            FileOutputStream fos = new FileOutputStream(localFile);
            buffos = new BufferedOutputStream(fos);

            try { 
	            byte[] bufferBytes = new byte[8192]; int i;
	            // read returns -1 at end of stream, which ends the loop; each chunk is up to 8192
	            // bytes.
	            while ((i = is.read(bufferBytes)) > 0) {
	                buffos.write(bufferBytes, 0, i);
	            }
	            buffos.flush();

            } catch (Exception ex) { 
            	// An error while copying is only printed, and the method still returns the file
            	// name.
            	ex.printStackTrace();
            } finally {
                // Syncs the file descriptor so the written bytes reach storage before the stream
                // is closed.
                fos.getFD().sync();
                buffos.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Download error: " + e.getMessage());
            // Returning null makes onPostExecute skip the callback.
            response = null;
        }
		return response;
	}
	
    protected String streamToString(InputStream in) throws IOException {
        String text = null;
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder buf = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, is followed by "\n", whatever line endings
                // the server sent.
                buf.append(line).append("\n");
            }
            text = buf.toString();
            reader.close();
        }
        return text;
    }
}
