/*
 * Runs a single screen that checks for network access, may show a video player warning controlled
 * by a stored preference, then asks for an account mail and loads a server page in a WebView.
 * onCreate handles startup: with no connection it shows a dialog whose only action finishes;
 * otherwise it reads preferences, resets the start count when the app version changes, and either
 * shows the warning dialog (whose buttons persist the choice) or goes straight to
 * OnCreateNextStep. OnCreateNextStep opens the configuration dialog when no mail is stored, else
 * calls LaunchServerUrl, which configures the WebView and its clients and loads either the demo or
 * the user's page. The demo flag set there makes onDestroy send kick requests, and onPause
 * finishes the activity unless the WebView client reports that another activity was started.
 */
package my.pelvafen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MyPelvafen extends Activity
{
	/**
	 * Guards the startup block in onCreate; set to true by OnCreateNextStep once the warning step
	 * has been passed.
	 */
	private boolean m_bCreated = false;
	public String m_szUserMail;
	/**
	 * Keys into this activity's own preferences file (getPreferences with MODE_PRIVATE); the mail
	 * is written only after OK in the configuration dialog with a non-empty value.
	 */
	public static final String IDS_PREFERENCES__USER_MAIL = "userMail";
	public int m_iStartCount;
	/**
	 * The start count is reset to 0 whenever the installed versionName differs from the one stored
	 * under the last-version key.
	 */
	public static final String IDS_PREFERENCES__APP_START_COUNT = "startAppCount";
	public String m_szLastVersionLaunch;
	public static final String IDS_PREFERENCES__LAST_VERSION_LAUNCH = "lastVersionLaunch";
	/**
	 * True after LaunchServerUrl loaded the demo page; onDestroy then sends the kick requests and
	 * clears it.
	 */
	public Boolean m_bConnectedOnDemo;
	public Boolean m_bCompatibleGoogleTV;
	public Boolean m_bCompatibleKitKat;
	public Boolean m_bCompatibleX;
	public WebView m_webview;
	/**
	 * Screen size in pixels and density, read once in onCreate and appended to the WebView user
	 * agent by LaunchServerUrl.
	 */
	public int m_iDisplayWidth;
	public int m_iDisplayHeight;
	public int m_iDisplayDensityDpi;
	/**
	 * Replaced on every LaunchServerUrl call; onPause reads its m_bOtherActivityStarted flag to
	 * decide whether to finish, and onRestart clears it.
	 */
	private MyWebClient webViewClient;
	/**
	 * Cached base user agent, so repeated LaunchServerUrl calls append the suffix to the original
	 * string: base "X" is stored once, and a second call still yields "X;Pelvafen_WebApp;..."
	 * rather than a doubled suffix.
	 */
	public String m_szUserAgent;
	/**
	 * Whether the video player warning shows at startup; defaults to true and is rewritten by the
	 * dialog's Yes and No buttons.
	 */
	public boolean m_bShowPlayerAlert;
	public static final String IDS_PREFERENCES__SHOW_PLAYER_ALERT = "showPlayerAlert";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The whole startup sequence runs only while m_bCreated is false.
        if(!m_bCreated) {
            m_bConnectedOnDemo = false;
            
            m_bCompatibleGoogleTV = true;
            m_bCompatibleKitKat = true;
            m_bCompatibleX = true;
            
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            m_iDisplayWidth = dm.widthPixels;
            m_iDisplayHeight = dm.heightPixels;
            m_iDisplayDensityDpi = dm.densityDpi;
            
            // With no connected network the only button finishes the activity, and
            // setCancelable(false) stops back from dismissing it, so startup never continues.
            if (IsConnected(this) == false) {
            	// No network
                new AlertDialog.Builder(this)
                    .setTitle("Connection failed !")
                    .setMessage("An Internet access is required.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            }
            else {
    			// Never turn off screen
    			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	
            	// versionName stays empty if the package lookup fails; on a first run the stored
            	// last version is also empty, so no reset is written in that case.
            	String versionName = "";
				try {
	            	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
	            
            	SharedPreferences settings = getPreferences(MODE_PRIVATE);
            	m_szUserAgent = "";
            	m_szUserMail = settings.getString(IDS_PREFERENCES__USER_MAIL, "");
            	m_iStartCount = settings.getInt(IDS_PREFERENCES__APP_START_COUNT, 0);
            	m_szLastVersionLaunch = settings.getString(IDS_PREFERENCES__LAST_VERSION_LAUNCH, "");
            	m_bShowPlayerAlert = settings.getBoolean(IDS_PREFERENCES__SHOW_PLAYER_ALERT, true);
            	// Example: stored "1.2", installed "1.3" sets the count to 0 and saves "1.3"; on
            	// the next start both match and the stored count is kept.
            	if(!versionName.equals(m_szLastVersionLaunch)) {
            		m_iStartCount = 0; 
            		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            		editor.putInt(IDS_PREFERENCES__APP_START_COUNT, m_iStartCount);
            		editor.putString(IDS_PREFERENCES__LAST_VERSION_LAUNCH, versionName);
            		editor.commit();
            	}
            	
            	if(m_bShowPlayerAlert) {
            		// Three API bands: below 11 shows the "not compliant" dialog, 14 and up the
            		// "trouble" dialog, and 11 to 13 go straight to OnCreateNextStep.
            		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            			// Pre-Honeycomb Android versions
                		String szMessageToShow;
                		
                		try {
                            // The message text comes from the server; the hard-coded text assigned
                            // before the request is kept if opening or reading throws.
                            String szMessageToShowUrl = "http://gateway.mediahub.example/show_message.php?msg=video.player.not.compliant";
                            URL url = new URL(szMessageToShowUrl);
                            
                            szMessageToShow = "Your Android device isn't natively ready to play MPEG streams with the Google Video Player. You have to install a third application player like VPlayer to watch video.\n\nShow this warning again ?";
                            try {
                                // In this branch the request runs directly on the calling thread.
                                URLConnection connection = url.openConnection();
                                InputStream is = connection.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is);
                             
                                byte[] contents = new byte[4096];
                                int bytesRead = 0;
                                String strFileContents = "";
                                // Reads in 4096-byte chunks until read returns -1 at end of
                                // stream, decoding each chunk with the platform default charset.
                                while( (bytesRead = bis.read(contents)) != -1) {
                                	strFileContents += new String(contents, 0, bytesRead);
                                }
                                 
                                szMessageToShow = strFileContents + "\n\nShow this warning again ?";
                            } catch (IOException e) {            
                            }
                		} catch (MalformedURLException e) {            
                            szMessageToShow = "Your Android device isn't natively ready to play MPEG streams with the Google Video Player. You have to install a third application player like RockPlayer, VPlayer to watch video.\n\nShow this warning again ?";
                		}
                        
                		
                        // Both buttons save the choice under the show-player-alert key and then
                        // call OnCreateNextStep, so startup continues only once the user answers.
                        AlertDialog.Builder videoPlayerNotCompliant = new AlertDialog.Builder(this);
                        videoPlayerNotCompliant.setTitle("Video player not compliant")
	                        .setMessage(szMessageToShow)
		                    .setIcon(android.R.drawable.ic_dialog_alert)
		                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton){
		                        	m_bShowPlayerAlert = true;
		                        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
			                		SharedPreferences.Editor editor = settings.edit();
			                		editor.putBoolean(IDS_PREFERENCES__SHOW_PLAYER_ALERT, m_bShowPlayerAlert);
			                		editor.commit();
			                		
		                        	OnCreateNextStep();
		                        }
		                    })			                    
		                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton){
		                        	m_bShowPlayerAlert = false;
		                        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
			                		SharedPreferences.Editor editor = settings.edit();
			                		editor.putBoolean(IDS_PREFERENCES__SHOW_PLAYER_ALERT, m_bShowPlayerAlert);
			                		editor.commit();
			                		
		                        	OnCreateNextStep();
		                        }
		                    })
		                    .setCancelable(false)
		                    .create()
		                    .show();
            		}
            		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            			// ICS and later Android versions
                		String szMessageToShow;
                		
                		try {
                			String szMessageToShowUrl = "http://gateway.mediahub.example/show_message.php?msg=video.player.trouble";
                            final URL url = new URL(szMessageToShowUrl);

                            szMessageToShow = "Your Android device can have trouble to play MPEG streams with the Google Video Player. You should have to install a third application like VPlayer to watch video.\n\nShow this warning again ?";
                            try {
                                // Fetched on its own thread: Android refuses network use on the UI thread
                                FutureTask<String> fetch = new FutureTask<String>(new Callable<String>() {
                                public String call() throws IOException {
                                URLConnection connection = url.openConnection();
                                InputStream is = connection.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is);
                             
                                byte[] contents = new byte[4096];
                                int bytesRead = 0;
                                String strFileContents = "";
                                while( (bytesRead = bis.read(contents)) != -1) {
                                	strFileContents += new String(contents, 0, bytesRead);
                                }
                                return strFileContents;
                                }
                                });
                                new Thread(fetch).start();
                                // get blocks until call returns or throws; an IOException inside
                                // arrives wrapped as ExecutionException and leaves the default
                                // message in place.
                                String strFileContents = fetch.get();
                                 
                                szMessageToShow = strFileContents + "\n\nShow this warning again ?";
                                
                            } catch (InterruptedException | ExecutionException e) {              
                            }
                		} catch (MalformedURLException e) {
                			szMessageToShow = "Your Android device can have trouble to play MPEG streams with the Google Video Player. You should have to install a third application like VPlayer to watch video.\n\nShow this warning again ?";
                		}

                        
                        // Same Yes/No persistence and continuation as the pre-Honeycomb dialog.
                        AlertDialog.Builder videoPlayerTrouble = new AlertDialog.Builder(this);
                        videoPlayerTrouble.setTitle("Video player advice")
	                        .setMessage(szMessageToShow)
		                    .setIcon(android.R.drawable.ic_dialog_alert)
		                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton){
		                        	m_bShowPlayerAlert = true;
		                        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
			                		SharedPreferences.Editor editor = settings.edit();
			                		editor.putBoolean(IDS_PREFERENCES__SHOW_PLAYER_ALERT, m_bShowPlayerAlert);
			                		editor.commit();
			                		
		                        	OnCreateNextStep();
		                        }
		                    })			                    
		                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton){
		                        	m_bShowPlayerAlert = false;
		                        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
			                		SharedPreferences.Editor editor = settings.edit();
			                		editor.putBoolean(IDS_PREFERENCES__SHOW_PLAYER_ALERT, m_bShowPlayerAlert);
			                		editor.commit();
			                		
		                        	OnCreateNextStep();
		                        }
		                    })
		                    .setCancelable(false)
		                    .create()
		                    .show();
            		}
            		else {
                    	// API 11 to 13 show no warning.
                    	OnCreateNextStep();            			
                	}
            	}
            	else {
                	OnCreateNextStep();
            	}
            }
       	}
    }
    
    /**
     * With no saved mail shows the Welcome dialog offering Demo, OK and Help; otherwise loads the
     * user page with the "All" filter, which LaunchServerUrl turns into an empty link value.
     */
    private void OnCreateNextStep()
    {
    	if(m_szUserMail.length() <= 0) {
    		OpenConfigurationDlg("Welcome", true, true, false, false, android.R.drawable.ic_lock_idle_lock);
    	}
    	else {
            boolean bOpenDemo = false;
            String szLocalPublicOrAll = "All";
            LaunchServerUrl(bOpenDemo, szLocalPublicOrAll);
    	}
    	m_bCreated = true;
    }
    
    @Override
    public void onDestroy()
    {
        // The three requests run one after another, each blocking until its response is read or
        // fails; their results are ignored.
        if(m_bConnectedOnDemo) {
        	CallUrl("http://demo.mediahub.example/kick_user.php?sServerId=5");
        	CallUrl("http://demo.mediahub.example/kick_user.php?sServerId=6");
        	CallUrl("http://demo.mediahub.example/kick_user.php?sServerId=7");
        	// onPause may have run this already, and the system runs it again: kick once only
        	m_bConnectedOnDemo = false;
        }

        // Nulling the WebView after destroy lets a second onDestroy call skip it.
        if (m_webview != null) {
            m_webview.destroy();
            m_webview = null;
        }
    
        super.onDestroy();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
 
    	// Leaving the screen ends the activity unless the WebView client recorded that it started
    	// another activity; a null client, before any page was launched, also counts as leaving.
    	if (webViewClient == null || !webViewClient.m_bOtherActivityStarted) {
    		finish();
    		onDestroy();
    	}
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onRestart()
    {
        super.onRestart();
        // Coming back from that other activity clears the flag so the next pause finishes again.
        webViewClient.m_bOtherActivityStarted = false;
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.openConfiguration :
        		// From the menu the dialog has OK and Cancel but no Demo; Cancel does nothing.
        		OpenConfigurationDlg("Change server", false, true, true, false, android.R.drawable.ic_popup_sync);
            	return true;
            case R.id.wakeOnWan :
                // Opens an external page in a browser and ends this activity.
                Uri uri = Uri.parse("http://wow.mediahub.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            	finish();
                return true;
            default :
                // Returning false lets the framework handle items not listed here.
                return false;
        }
    }
        
    /**
     * Returns the response body as a string, or null when the URL is malformed, the wait is
     * interrupted, or the request or read throws (delivered as ExecutionException); the caller
     * waits on get, so the call is synchronous.
     */
    public String CallUrl(String _szUrl) {
    	String szRet = null;
    	
    	try {
    	    final URL fileURL = new URL(_szUrl);
    	    // Called on its own thread: Android refuses network use on the UI thread
    	    FutureTask<String> call = new FutureTask<String>(new Callable<String>() {
    	    public String call() throws IOException {
    	    URLConnection urlConnection = fileURL.openConnection();
    	    InputStream httpStream = urlConnection.getInputStream();
    	    
    	    BufferedInputStream bis = new BufferedInputStream(httpStream);
    	    byte[] contents = new byte[4096];
    	    int bytesRead = 0;
    	    String szBody = "";
    	    try {
    	    while( (bytesRead = bis.read(contents)) != -1) {
    	    	szBody += new String(contents, 0, bytesRead);
    	    }
    	    } finally { bis.close(); }
    	    return szBody;
    	    }
    	    });
    	    new Thread(call).start();
    	    szRet = call.get();
    	} catch (MalformedURLException e) {
    	} catch (InterruptedException | ExecutionException e) {
    	}
    	
    	return szRet;
    }
    
    /**
     * True only when an active network exists and its state is CONNECTED; no active network (null)
     * or a state such as CONNECTING returns false.
     */
    public boolean IsConnected(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null) {
        	NetworkInfo.State networkState = networkInfo.getState();
        	if(networkState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
        		return true;
        	}
        }
        return false;          
    }
    
    /**
     * A rating of 3 or more opens the app's store page and leaves the dialog open; below 3 only
     * dismisses it, so 2.5 dismisses while 3.0 opens the page.
     */
    public void OpenCommentDlg() {
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.comment);
    	dialog.setTitle("Do you like this app ?");

    	RatingBar showRatingBar = (RatingBar) dialog.findViewById(R.id.ratingBar1);
    	showRatingBar.setEnabled(true);
    	showRatingBar.setClickable(true);
 
    	RatingBar.OnRatingBarChangeListener onChange=new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if(rating >= 3) {
	                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=my.pelvafen.android");
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);	
				}
				else {
					dialog.dismiss();
				}
			}
    	};
    	showRatingBar.setOnRatingBarChangeListener(onChange);
    	
    	dialog.show();
    }
    
    /**
     * Buttons follow the flags: Demo as neutral, OK as positive, and the negative slot holds Close
     * (finishes) or Cancel (does nothing) when _bShowCancelButton is true, else Help;
     * _bOnCancelQuitApp matters only when the cancel button is shown.
     */
    public void OpenConfigurationDlg(String _szTitle, boolean _bShowDemoButton, boolean _bShowOkButton, boolean _bShowCancelButton, boolean _bOnCancelQuitApp, int _iIcon)
    {
    	// Create view
        LayoutInflater factory = LayoutInflater.from(this);
        final View alertDialogView = factory.inflate(R.layout.configuration, null);
        
        // Fill EditText with last user mail
        EditText et = (EditText) alertDialogView.findViewById(R.id.EditText1);
        // Pre-filled with the current mail, so reopening from the menu shows the saved value.
        et.setText(m_szUserMail);
        
        // Fill Spinner List
        Spinner sp = (Spinner) alertDialogView.findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // These labels must stay in step with LaunchServerUrl, which matches "All", "Local" and
        // "Public" case-insensitively.
        adapter.add("All");
        adapter.add("Local");
        adapter.add("Public");
        sp.setAdapter(adapter);
        
        // Open dialog
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(alertDialogView);
        adb.setTitle(_szTitle);
        adb.setIcon(_iIcon);
        if(_bShowOkButton) {
            adb.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	EditText et = (EditText) alertDialogView.findViewById(R.id.EditText1);
                	m_szUserMail = et.getText().toString();
                	
                	Spinner sp = (Spinner) alertDialogView.findViewById(R.id.spinner1);
                	String szSelectedItem = sp.getSelectedItem().toString();

                	// OK with an empty mail reopens the Welcome dialog instead of loading, so
                	// without a mail only Demo loads a page.
                	if(m_szUserMail.length() <= 0) {
                		OpenConfigurationDlg("Welcome", true, true, false, false, android.R.drawable.ic_lock_idle_lock);
                	}
                	else {
                        boolean bOpenDemo = false;
                        // The mail is saved only after the page load has been started; commit
                        // writes synchronously.
                        LaunchServerUrl(bOpenDemo, szSelectedItem);
                		SharedPreferences settings = getPreferences(MODE_PRIVATE);
                		SharedPreferences.Editor editor = settings.edit();
                		editor.putString(IDS_PREFERENCES__USER_MAIL, m_szUserMail);
                		editor.commit();
                	}
                }
            });
        }
        if(_bShowDemoButton) {
        	adb.setNeutralButton("Demo",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean bOpenDemo = true;
                   	// Demo ignores the mail and the filter, and LaunchServerUrl sets the demo
                   	// flag.
                   	LaunchServerUrl(bOpenDemo, "All");
                }
        	});
        }
        if(_bShowCancelButton) {
        	if(_bOnCancelQuitApp) {
            	adb.setNegativeButton("Close",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
            	}); 
        	}
        	else {
            	adb.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
            	});        		
        	}
        }
        else {
        	// Help opens a forum page and finishes this activity.
        	adb.setNegativeButton("Help",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("http://forum.mediahub.example/viewtopic.php?id=477");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                }
        	}); 
        }
        
        adb.show();
    }

    /**
     * Each call rebuilds settings and installs fresh chrome and view clients on the same layout
     * WebView, clearing its cache first.
     */
    public void LaunchServerUrl(boolean _bOpenDemo, String _szLocalPublicOrAll)
    {
        m_webview = (WebView) findViewById(R.id.webview);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setPluginsEnabled(true);
        m_webview.getSettings().setLoadsImagesAutomatically(true);
        m_webview.getSettings().setBlockNetworkImage(false);
        
        m_webview.clearCache(true);
        
        // Example: a base agent on a 1080x1920 screen at 480 dpi becomes base +
        // ";Pelvafen_WebApp;1080x1920x480".
        if(m_szUserAgent.length() <= 0) {
        	m_szUserAgent = m_webview.getSettings().getUserAgentString();
        }
        m_webview.getSettings().setUserAgentString(m_szUserAgent + ";Pelvafen_WebApp;" + m_iDisplayWidth + "x" + m_iDisplayHeight + "x" + m_iDisplayDensityDpi);
        m_webview.setHorizontalScrollBarEnabled(false);
        m_webview.setVerticalScrollBarEnabled(false);
        m_webview.setScrollContainer(false);
        m_webview.getSettings().setSupportZoom(true);
        m_webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        m_webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        final PelvafenWebChromeClient webChromeClient = new PelvafenWebChromeClient(this, this);
        webViewClient = new MyWebClient(this, this);        
        m_webview.setWebChromeClient(webChromeClient);
        m_webview.setWebViewClient(webViewClient);
        
        // Demo takes precedence over the mail; with no demo and an empty mail nothing loads and
        // the demo flag keeps its value.
        if(_bOpenDemo) {
        	m_webview.loadUrl("http://demo.mediahub.example/prototype_demo.php?server=d&device=android&system=android&network=unknown");
        	m_bConnectedOnDemo = true;
        }
        else if(m_szUserMail.length() > 0) {
        	// Maps "All" to empty, "Local" to "LOCAL" and "Public" to "PUBLIC"; any other value
        	// passes unchanged, and once "All" becomes empty the later checks simply don't match.
        	if(_szLocalPublicOrAll.toLowerCase().equals("all")) {
        		_szLocalPublicOrAll = ""; 
        	}
        	if(_szLocalPublicOrAll.toLowerCase().equals("local")) {
        		_szLocalPublicOrAll = "LOCAL"; 
        	}
        	if(_szLocalPublicOrAll.toLowerCase().equals("public")) {
        		_szLocalPublicOrAll = "PUBLIC"; 
        	}
            // Uri.encode percent-escapes the mail, so "@" becomes "%40" and "+" becomes "%2B"; the
            // link value is appended as it is.
            m_webview.loadUrl("http://my.mediahub.example/index.php?email=" + Uri.encode(m_szUserMail) + "&prototype=D&link=" + _szLocalPublicOrAll);
            m_bConnectedOnDemo = false;
        }
    }
}
