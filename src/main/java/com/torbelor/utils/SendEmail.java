/*
 * Sends one HTML email over SMTP on a background AsyncTask, using account settings read from
 * SecurePreferences, and checks whether those settings are filled in. sendTheEmail copies its
 * arguments into fields and may record a History row first. Depending on the mode, it adds a
 * signature, an image and an opt-out text to the body, then connects and sends. Success and
 * failure runnables are posted to the main thread. An address, encoding or messaging error marks
 * the History row deleted. emailAccountSetup is a synchronous check a caller can run before
 * sending.
 */
package com.torbelor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.History;
import com.torbelor.model.User;
import com.torbelor.presentation.R;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SendEmail
{
    /**
     * The background task reads these fields when it runs, so a second sendTheEmail call on the
     * same instance replaces the values any pending task will use.
     */
    private String  toAddress;
    private String  subject;
    private String  body;
    private Integer sentId;
    private Integer emailID;
    private Contacts contact;
    private boolean showMessage;
    private Context context;
    private boolean addHistory;
    private boolean test;
    
    public SendEmail( Context context )
    {
    	Log.e( "sender2", "SendEmail() new Conttructor" );
        this.context = context;
    }  
    
    /**
     * showmessage enables the error dialog, and sentid is passed to the history entry. testIn
     * selects test mode, which adds only the plain image. The runnables may be null.
     */
    public void sendTheEmail( String toaddress, String subjectIn, String bodyIn, Integer emailIdIn, Contacts contactIn, boolean addhistory,
                              boolean showmessage, Integer sentid, boolean testIn, final Runnable successblock, final Runnable failedblock )
   	{
    	this.toAddress = toaddress;
    	this.subject   = subjectIn;
    	this.body      = bodyIn;
    	this.emailID   = emailIdIn;
    	this.contact   = contactIn;
    	this.addHistory= addhistory;
    	this.showMessage = showmessage;
    	this.sentId      = sentid;
    	this.test        = testIn;
    	
    	Log.e( "sender2", "SendEmail() toAddress: " + this.toAddress );
    	
		// doInBackground runs on a worker thread, keeping the database write and the network send
		// off the main thread; execute at the end starts it.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                Log.d( "sender", "onPreExecute()"); // before sending
            }
            @Override
            protected Void doInBackground( Void... arg0 )
            {
            	DataManager manager = new DataManager( SendEmail.this.context );
            	
            	History history = null;
            	// The history row is written before sending, so its send ID can go into the image
            	// and opt-out links. A failed send later marks it deleted.
            	if( addHistory == true )
            		history = manager.addEmailHistory( contact, emailID, sentId, SendEmail.this.context );
            	
                Log.d( "sender", "doInBackground() -- Here is the download" );
                try
                {
                	SecurePreferences prefs = new SecurePreferences( SendEmail.this.context, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true );
                	
                	String from     = prefs.getString( "emailAddress" );
                	String pass     = prefs.getString( "emailPassword" );
                	// The login address also serves as the From address and the SMTP user.
                	String address  = prefs.getString( "emailAddress" );
                	String host     = prefs.getString( "hostname" );
                	String port     = prefs.getString( "port" );
                	String signature= prefs.getString( "signature" );
                	
                	// Newlines become <br> because the body is sent as HTML.
                	if( signature.length() > 0 )
                		signature = signature.replace( "\n", "<br>" );

                	// There are three modes. A test send adds only the plain image. A send with no
                	// contact or a non-positive email ID goes out as given. Any other send gets
                	// the signature, the image and the opt-out text.
                	if( test == true )
                	{
                		String base_url = context.getResources().getString( R.string.base_url );
                		String imageurl = base_url + "/images/bslinepurple.png";
                		
                		body += "<br/><br/><img src=\"" + imageurl + "\" height=\"61\" width = \"400\">";
                	}
                	else if( contact == null ||
	                		 emailID.intValue() <= 0 )
	                {
                	}
	                else
	                {
	                	if( signature.length() > 0 )
	                	{
	                		body += "<br/><br/>";
	                		body += signature;
	                	}
                		                		
                		String base_url = context.getResources().getString( R.string.base_url );
                		String imageurl = base_url + "/images/bslinepurple.png";
                		
                		// tracking image for the history entry
                		if( history != null &&
	                		context instanceof Activity )
	                	{
	                		// With a history row and an Activity context, the plain image is
	                		// replaced by a share URL built from the email ID, the "emailPreview"
	                		// kind and the history send ID.
	                		imageurl = CommonAPI.getShareURL( (Activity)context, emailID.toString(), "emailPreview", history.getSendID() );
	                	}
	                	
	                   	body += "<br/><br/><img src=\"" + imageurl + "\" height=\"61\" width = \"400\">";
	                   	
	                   	// The opt-out link needs both the history row and an Activity context. If
	                   	// either is missing, the cast or getSendID throws, the exception is caught
	                   	// here, and the email goes out without an opt-out text.
	                   	try
	                   	{
	                   		String opt_out_url = CommonAPI.getShareURL( (Activity)context, emailID.toString(), "opt_out", history.getSendID() );
	                   		String opt_out_text= context.getResources().getString( R.string.opt_out_text );
	                		
	                		// "[opt_out_url]" in the string resource is the placeholder that the
	                		// link replaces.
	                		opt_out_text = opt_out_text.replace( "[opt_out_url]", opt_out_url );
	                		
	                		body += opt_out_text;
	                   	}
						catch( Exception e )
						{
							e.printStackTrace();
						}
	                }
                	
                	  Log.d("sender", "from: " + from );
    	             Log.d("sender", "address: " + address );
    	             Log.d("sender", "host: " + host );
    	             Log.d("sender", "port: " + port );
    	             
    	             Properties props = new Properties();
    	             
    	             props.setProperty("mail.transport.protocol", "smtp");

	        			props.put("mail.smtp.auth", "true");
	        			props.put("mail.smtp.port", port);
	        			props.put("mail.smtp.host", host);
	        			props.put("mail.smtp.user", address);
	        			props.put("mail.smtp.password", pass);
	        			
	        			// Addresses on this one domain use STARTTLS on the configured port. All
	        			// others go through an SSL socket factory, so TLS starts with the
	        			// connection itself.
	        			if (address.contains("hotmail.com")) {
	                 // using tls for hotmail
	                 Log.i("sender", "using hotmail 6");
	        				props.put("mail.smtp.starttls.enable", "true");
	        				props.setProperty("mail.host", host);
	        			} else {
	        					// not using hotmail
	        					Log.i("sender", "not using hotmail");
	        					props.put("mail.smtp.socketFactory.port", port);
	        					props.put("mail.smtp.socketFactory.class",
	        							"javax.net.ssl.SSLSocketFactory");
	        			}
    	             
    	             String msg = "";
    	             
    	             // The sender's display name is built from first and last names, leaving out
    	             // empty parts. A user with only a first name such as "Ann" gets "Ann " with a
    	             // trailing space.
    	             String userName = "";
    	             
    	             User user = manager.userAccount();
    	             
    	             String firstName  = user.getFirstName();
    	             String lastName   = user.getLastName();
                	
                	if( firstName.length() > 0 )
                	{
                		userName += firstName + " ";
                	}
                	if( lastName.length() > 0 )
                	{
                		userName += lastName;
                	}
                	// No Authenticator is passed here; the login and password are given directly
                	// to transport.connect below.
                	Session session = Session.getInstance(props, null);
	                DataSource ds = new ByteArrayDataSource(msg.getBytes(), "text/html");
	                 DataHandler dh = new DataHandler(ds);
	                
        		   MimeMessage message = new MimeMessage(session);
        		 
        		   message.setHeader("Content-Type", "text/html");
        		   message.setFrom(new InternetAddress(from, userName));
        		   message.setDataHandler(dh);
        		 
        		   Log.i("Check", "done sessions");
        		 
        		   MimeMultipart multipart = new MimeMultipart();
        		 
        		   String recipientName = "";
        		   
        		   if( contact != null )
        		   {
                	   String cfirstName  = contact.getFirstName();
        			   String clastName   = contact.getLastName();
                	
                	   if( cfirstName.length() > 0 )
        		   	   {
        		   		   recipientName += cfirstName + " ";
        		   	   }
        		   	   if( clastName.length() > 0 )
        		   	   {
        		   		   recipientName += clastName;
        		   	   }
        		   }
        		   
        		   // The contact's name, built the same way as the sender's, becomes the
        		   // recipient's display name; with no contact it is empty.
        		   InternetAddress recipientAddress = new InternetAddress( toAddress, recipientName );
      		      message.addRecipient(Message.RecipientType.TO, recipientAddress);
      		      
      		      Log.i("Check", "added recipient");
    		      
                 message.setSubject( subject );
        		   
                 message.setContent( body, "text/html; charset=ISO-8859-1" );
                   
        		      Log.i("check", "transport");

        		      Transport transport = session.getTransport("smtp");

        		      Log.i("check", "connecting 2");
        		      
        		      // The port setting is a string and is parsed to an int here. Host, port,
        		      // login and password are passed explicitly, and that is how this session
        		      // authenticates.
        		      transport.connect(host, Integer.parseInt(port), address, pass);
        		      
        		      Log.i("check", "wana send");
        		      
        		      // The recipient list holds just the single TO address added above.
        		      transport.sendMessage(message, message.getAllRecipients());
        		      transport.close();
        		      
        		      Log.i("check", "sent");

                	// Posting to the main looper lets the runnable touch views, since this code
                	// runs on the worker thread.
                	if( successblock != null )
                		new Handler(Looper.getMainLooper()).post(successblock);
                }
                catch( AddressException e )
                {
					e.printStackTrace();
					
					if( failedblock != null )
						new Handler(Looper.getMainLooper()).post(failedblock);
					
					if( history != null )
					{
						history.setDeleted( 1 );
						manager.updateHistory( history );
					}
					
                	// The error dialog appears only when the caller asked for messages.
                	if( showMessage == true )
                	{
                		CommonAPI.makeAndShowAlertDialogWithRunnable( (Activity)context, "Error", "Error Sending Email - Please check your email setup.", "Ok", "", null );
                	}
				}
                catch( UnsupportedEncodingException e )
				{
					// An encoding failure in a display name marks the history row deleted but
					// posts no failure runnable and shows no dialog.
					e.printStackTrace();
					if( history != null )
					{
						history.setDeleted( 1 );
						manager.updateHistory( history );
					}
				}
                catch( MessagingException e )
				{
					e.printStackTrace();
					
					if( failedblock != null )
						new Handler(Looper.getMainLooper()).post(failedblock);
					
					if( history != null )
					{
						history.setDeleted( 1 );
						manager.updateHistory( history );
					}
					
                	if( showMessage == true )
                	{
                		CommonAPI.makeAndShowAlertDialogWithRunnable( (Activity)context, "Error", "Error Sending Email - Please check your email setup.", "Ok", "", null );
                	}
				}
                
                return null;
            }
            
            @Override
            protected void onPostExecute( Void res ) {
                Log.d( "sender", "onPostExecute()" );
            }
        };
        task.execute(new Void[0]);
  	}
    
    /**
     * Returns false when any of address, password, host or port is empty; the signature is
     * optional. The alert appears only when showmessage is true and the context is an Activity.
     */
    public boolean emailAccountSetup( boolean showmessage )
	{
		boolean  result = true;
		
		SecurePreferences prefs = new SecurePreferences( context, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true );
    	
    	String from     = prefs.getString( "emailAddress" );
    	String pass     = prefs.getString( "emailPassword" );
    	String host     = prefs.getString( "hostname" );
    	String port     = prefs.getString( "port" );
    	
		if( from.length()    <= 0 ||
			pass.length()    <= 0 ||
			host.length()    <= 0 ||
			port.length()    <= 0 )
		{
			result = false;
			
			if( showmessage && context instanceof Activity )
				CommonAPI.makeAndShowAlertDialogWithRunnable( (Activity)context, "Error", "Email account does not appear to be setup correctly.  Please check your email account settings.", "Ok", "", null );
		}
		
		return( result );
	}
    
    /**
     * Returns the stored address and password whenever a mail session built with it asks for
     * credentials, reading the preferences again on each request.
     */
    private class SMTPAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
        	
        	SecurePreferences prefs = new SecurePreferences( context, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true );
        	
        	String emailAddress  = prefs.getString( "emailAddress" );
        	String emailPassword = prefs.getString( "emailPassword" );
        	   
           return new PasswordAuthentication(emailAddress, emailPassword);
        }
    }
}
