/*
 * Replaces the WebView's JavaScript alerts with native dialogs that cannot be cancelled. A normal
 * alert shows its own text under a generic title. An alert saying the server is not running
 * instead shows text downloaded from a message page, adds a Wake On Wan button, and makes OK open
 * the server configuration dialog. Every button ends by calling result.confirm(), which lets the
 * page's script continue.
 */
package my.pelvafen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class PelvafenWebChromeClient extends WebChromeClient{

	private Context m_context;	
	private Activity m_activity;
	/**
	 * Set on each alert and read later by the OK listener, so it reflects the most recent alert
	 * when the button is pressed.
	 */
	boolean bServerIsNotRunning;
	/**
	 * URL of the page that raised the most recent alert.
	 */
	public String m_url; 
	
	public PelvafenWebChromeClient(Context _contexte, Activity _activity)
	{
		m_context = _contexte;
		m_activity = _activity;
		m_url = "";
	}
	
	/**
	 * Returning true tells the WebView the alert is handled here, so its own dialog is not shown
	 * and the JsResult waits for a button.
	 */
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
		boolean bShowWakeOnWanButton = false;
		
		m_url = url;
		bServerIsNotRunning = false;
		
		String szMessageTitle = "Message";
		
		// Detection is a plain substring match on the alert text.
		if( message.contains("Verify your server is currently running") )
		{
			bServerIsNotRunning = true;
			
			try {
				
	    	       // Create a URL for the desired page

	    	       final URL urlMessage = new URL("http://gateway.product-site.example/show_message.php?msg=android.server.not.started");
	    	       

	    	        try {
	    	           // Fetched on its own thread: Android refuses network use on the UI thread
	    	           FutureTask<String> fetch = new FutureTask<String>(new Callable<String>() {
	    	           public String call() throws IOException {
	    	            // Get an input stream for reading
	    	           URLConnection ucon = urlMessage.openConnection();
	    	           InputStream is = ucon.getInputStream();
	    	           BufferedInputStream bis = new BufferedInputStream(is);
	    	          byte[] contents = new byte[4096];
	    	          
	 	             int bytesRead = 0;
	 	            String strFileContents = "";
	 	             try {
	 	             while((bytesRead = bis.read(contents)) != -1) { 
	 	            	strFileContents += new String(contents, 0, bytesRead);
	 	             }
	 	             } finally { bis.close(); }
	 	             return strFileContents;
	    	           }
	    	           });
	    	           new Thread(fetch).start();
	 	             // get() waits for the download; a failed connection or read arrives as
	 	             // ExecutionException and swaps the message for the no-connection text.
	 	             String strFileContents = fetch.get();
	 	             
	 	            // The title changes only when the download succeeded.
	 	            szMessageTitle = "Server not started";
	 	            message = strFileContents;
	    	        } catch (InterruptedException | ExecutionException e) {
	    	    		message = "Pas de connexion Internet ou débit insuffisant.";
	    	    		szMessageTitle = "Erreur de connexion !"; 
	    	        }
	    	   } catch (MalformedURLException e) {
		    		message = "Pas de connexion Internet ou débit insuffisant.";
		    		szMessageTitle = "Erreur de connexion !"; 
	    	   }
			
			// The button is added even when the download failed, so the user can still reach the
			// wake page.
			bShowWakeOnWanButton = true;
		}
		
		
		AlertDialog.Builder adb = new AlertDialog.Builder(m_context);
		adb.setTitle(szMessageTitle);
		adb.setMessage(message);
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		
		 if( bShowWakeOnWanButton )
				 adb.setNegativeButton("Wake On Wan...", new DialogInterface.OnClickListener() {         
				         public void onClick(DialogInterface dialog, int which) { 
			        	     
				             Uri uri = Uri.parse("http://wow.product-site.example");
				             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				             m_context.startActivity(intent);
				             m_activity.finish();
				             // The activity is finished first; the confirm still releases the
				             // waiting script.
				             result.confirm();
				       }  
				 });
		 
		 
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
	                public void onClick(DialogInterface dialog, int which) {
	                	// For a stopped server, OK opens a configuration dialog titled Change
	                	// server that offers the demo button and hides cancel.
	                	if( bServerIsNotRunning )
	                	{
		                    String szTitle = "Change server";
		                    boolean bShowDemoButton = true;
		                    boolean bShowOkButton = true;
		                    boolean bShowCancelButton = false;
		                    boolean bOnCancelQuitApp = false;
		                    int iIcon = android.R.drawable.ic_popup_sync;
		            		
		            	    ((MyPelvafen)m_activity).OpenConfigurationDlg(szTitle, bShowDemoButton, bShowOkButton, bShowCancelButton, bOnCancelQuitApp, iIcon);
	                	}
	                	
	                	// Confirmed in every case, so the script is never left waiting.
	                	result.confirm();
					}
				 }).setCancelable(false)
				 .create().show();
		
		return true;
	}

}
