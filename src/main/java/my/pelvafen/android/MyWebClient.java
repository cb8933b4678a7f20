/*
 * Routes navigation inside a WebView and reacts to load errors and finished pages.
 * shouldOverrideUrlLoading hands video playlists and a few fixed site pages to outside activities
 * and loads everything else in the same view. onReceivedError raises m_bErrorOccured, then either
 * retries the last finished hub URL through a local link or shows a blocking dialog.
 * onPageFinished reads that flag to hide or show the view, then clears it and records the URL that
 * a later retry is built from. A progress dialog shown at construction is cancelled there, and
 * successful non-hub pages bump and persist a start counter on the owning activity, which must be
 * a MyPelvafen.
 */
package my.pelvafen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class MyWebClient extends WebViewClient{

	Context m_context;	
	private Activity m_activity;
	/**
	 * URL of the last page that finished loading, set only in onPageFinished; onReceivedError
	 * builds its retry from it, so it stays empty until a first page completes.
	 */
	String m_szLastUrlCalled = "";
	/**
	 * Raised by onReceivedError and consumed, then reset, by onPageFinished, which uses it to keep
	 * the view hidden after a failed load.
	 */
	boolean m_bErrorOccured;
    /**
     * Raised whenever a URL is handed to another activity; nothing in this class ever clears it
     * again.
     */
    public boolean m_bOtherActivityStarted;
	ProgressDialog dialog;
	  
	public MyWebClient(Context _contexte, Activity _activity)
	{
		m_context = _contexte; 
		m_activity = _activity;
		m_bErrorOccured = false;
		m_bOtherActivityStarted = false;
		
		// Indeterminate and shown as soon as the client is built; onPageFinished cancels it.
		dialog = ProgressDialog.show(
			 m_context, "", "Loading. Please wait...", true);
	}
	
	/**
	 * Always returns true, so the WebView never loads a URL on its own; every in-app page goes
	 * through the explicit loadUrl below.
	 */
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {	
        if( url.endsWith("m3u8") )
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setDataAndType(Uri.parse(url), "video/*");
            view.getContext().startActivity(intent);
    	    m_bOtherActivityStarted = true;
        }
        else 
        		if(
        		url.equalsIgnoreCase("http://www.product-site.example/index.html?content=home_android_server.html&pk_campaign=my_android_server") ||
        		url.equalsIgnoreCase("http://www.product-site.example/index.html?content=donate.html&pk_campaign=my_android_server") ||
        		url.equalsIgnoreCase("http://www.product-site.example/index.html?content=order_pelvafen_server.html&pk_campaign=my_android_server") ||
        		url.equalsIgnoreCase("http://www.product-site.example/index.html?content=order_pelvafen_server_en.html&pk_campaign=my_android_server")  )
        		{
            		// Only these four exact URLs, compared ignoring case, open in an external
            		// browser; the same page with any other query string stays in the WebView.
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		view.getContext().startActivity(browserIntent);
            	    m_bOtherActivityStarted = true;
        		}
        		else
        			{view.loadUrl(url);}
        return true;
    }
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		String szMessageToShow = "";
		String szMessageTitle = "";
		
		// The local-link retry applies only to hub requests carrying an email parameter; every
		// other failure falls to the generic dialog below, which shows the WebView's own
		// description.
		if( m_szLastUrlCalled.contains("http://my.mediahub.example/index.php?email=") )
		{
			// First retry through the local link before reporting the server as unreachable
			if( !m_szLastUrlCalled.contains("&link=LOCAL") )
			{
				m_bErrorOccured = true;
				// Once m_szLastUrlCalled already carries the parameter, the next failure takes the
				// dialog branch, so the local link is tried before the server is reported
				// unreachable.
				view.loadUrl(m_szLastUrlCalled + "&link=LOCAL");
			}
			else
			{
				m_bErrorOccured = true;
	    		szMessageTitle = "Unreachable server !";
	    	    try {
	    	       final URL urlMessage = new URL("http://gateway.product-site.example/show_message.php?msg=android.server.not.started");
	    	        try {
	    	           // Fetched on its own thread: Android refuses network use on the UI thread
	    	           FutureTask<String> fetch = new FutureTask<String>(new Callable<String>() {
	    	           public String call() throws IOException {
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
						// get() waits until the download ends; an IOException thrown in call()
						// arrives wrapped in ExecutionException and is replaced by the
						// no-connection text. On success the title stays "Unreachable server !"
						// and the downloaded text becomes the message.
						szMessageToShow = fetch.get();
	    	        } catch (InterruptedException | ExecutionException e) {
	    	    		szMessageToShow = "Pas de connexion Internet ou débit insuffisant.";
	    	    		szMessageTitle = "Erreur de connexion !"; 
	    	        }
	    	   } catch (MalformedURLException e) {
	    		szMessageToShow = "Pas de connexion Internet ou débit insuffisant.";
	    		szMessageTitle = "Erreur de connexion !"; 
	    	   }         
			    
				AlertDialog.Builder adb = new AlertDialog.Builder(m_context);
				adb.setTitle(szMessageTitle);
				adb.setMessage(szMessageToShow);
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				// OK reopens the configuration dialog as a retry prompt whose cancel quits the
				// app; the cast requires m_activity to be a MyPelvafen.
				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    String szTitle = "Retry";
	                    boolean bShowDemoButton = false;
	                    boolean bShowOkButton = true;
	                    boolean bShowCancelButton = true;
	                    boolean bOnCancelQuitApp = true;
	                    int iIcon = android.R.drawable.ic_popup_sync;
	            		
	            	    ((MyPelvafen)m_activity).OpenConfigurationDlg(szTitle, bShowDemoButton, bShowOkButton, bShowCancelButton, bOnCancelQuitApp, iIcon);
	                }
				 });
		    
		         // Wake On Wan opens an external page and finishes the activity.
		         adb.setNegativeButton("Wake On Wan...", new DialogInterface.OnClickListener() {         
			         public void onClick(DialogInterface dialog, int which) { 
		        	     
			             Uri uri = Uri.parse("http://wow.product-site.example");
			             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			             m_context.startActivity(intent);
			             m_activity.finish();
		               }  
		         });
		         
		         // Not cancellable, so the user must pick one of the two buttons.
		         adb.setCancelable(false)
				 .create().show();
			}
		}
		else
		{
			m_bErrorOccured = true;
			new AlertDialog.Builder(m_context)
				.setTitle("Connection failed !")
				.setMessage(description)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
						public void onClick(DialogInterface dialog, int which) {
		                    String szTitle = "Retry";
		                    boolean bShowDemoButton = false;
		                    boolean bShowOkButton = true;
		                    boolean bShowCancelButton = true;
		                    boolean bOnCancelQuitApp = true;
		                    int iIcon = android.R.drawable.ic_popup_sync;
		            		
		            	    ((MyPelvafen)m_activity).OpenConfigurationDlg(szTitle, bShowDemoButton, bShowOkButton, bShowCancelButton, bOnCancelQuitApp, iIcon);
						}
					}).setCancelable(false).create().show();
		}
        // Hidden in every error case; onPageFinished keeps it hidden because m_bErrorOccured is
        // set.
        view.setVisibility(View.INVISIBLE);
	}

	
	 @Override
	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
		 
	 }
	 
	 
	 @Override
	 public void onPageFinished(WebView view, String url) 
	 {
		// Cancelled on every finished page, failed ones included.
		dialog.cancel();
		 
		if( !m_bErrorOccured )
		{
			// Hub pages neither count toward the start counter nor make the view visible here.
			if( !url.contains("http://my.mediahub.example/index.php?email=") )
			{
				SharedPreferences settings = m_activity.getPreferences(Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    
			    
			    // The comment dialog opens only when the count reads exactly 50 before the
			    // increment; that count is then stored as 51 under startAppCount.
			    if( ((MyPelvafen)m_activity).m_iStartCount == 50 )
			    	((MyPelvafen)m_activity).OpenCommentDlg();
			    	
			    ((MyPelvafen)m_activity).m_iStartCount++;
			    
			    editor.putInt("startAppCount", ((MyPelvafen)m_activity).m_iStartCount);
			    
			    // commit() writes synchronously, so the new count is saved before this method goes
			    // on.
			    editor.commit();
			    	
			    view.setVisibility(View.VISIBLE);
			}
		 }
		else
		{
			view.setVisibility(View.INVISIBLE);
		}
		
		// Reset here so that one error affects only the next finished page.
		m_bErrorOccured = false;
		
		// Recorded even after a failed load.
		m_szLastUrlCalled = url;
	 }

}
