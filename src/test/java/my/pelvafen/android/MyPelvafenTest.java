/*
 * Drives MyPelvafen under Robolectric through its dialogs, menu, web client callbacks and
 * lifecycle, and checks the URLs it loads, the intents it starts and the preferences it writes.
 * Once per JVM, setUp installs an http stream handler that records every URL opened through
 * java.net.URL and fakes the replies. Before each test it clears that record and the gateway text.
 * Each test seeds preferences, calls launch, which idles the main looper so posted work runs, and
 * then reads the latest dialog, the web view or a started intent through the small helpers.
 */
package my.pelvafen.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPelvafenTest
{
	static final String PORTAL = "http://my.mediahub.example/index.php?email=";
	// Plays the outside hosts the app calls with java.net.URL: records each URL; the gateway answers s_szGateway, or nothing.
	// Like Android for apps that target 11 or later, it refuses network use on the main thread.
	static List<String> s_calledUrls = new ArrayList<String>();
	/**
	 * Body returned for show_message.php requests; null makes them fail as well, so the app shows
	 * its own text instead, as the second half of the portal error test expects.
	 */
	static String s_szGateway;
	/**
	 * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
	 * call, so this static flag stops later setUp runs from trying again.
	 */
	static boolean s_bHandlerSet;

	/**
	 * Kept so that tests can drive the lifecycle after launch, such as destroy or pause and
	 * resume.
	 */
	ActivityController<MyPelvafen> m_controller;
	MyPelvafen m_activity;

	@Before
	public void setUp()
	{
		if(!s_bHandlerSet) {
			// Returning null for any other protocol leaves it to the JDK's default handler; only
			// plain http is faked.
			URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) {
					s_calledUrls.add(u.toString());
					return new URLConnection(u) {
						// No socket is ever opened; all behaviour sits in getInputStream, where
						// the reply is read.
						public void connect() {}
						public InputStream getInputStream() throws IOException {
							// The URL is already recorded when the connection is opened, so a
							// request shows up in s_calledUrls even when reading it here fails.
							if(Looper.myLooper() == getMainLooper()) throw new NetworkOnMainThreadException();
							// Every host but the gateway page reads as unreachable, so calls such
							// as the kick requests are recorded but get no answer.
							if(s_szGateway == null || !u.toString().contains("show_message.php")) throw new IOException("unreachable");
							return new ByteArrayInputStream(s_szGateway.getBytes());
						}
					};
				}
			});
			s_bHandlerSet = true;
		}
		// Both fields are static and outlive each test, so they are reset here to keep tests
		// independent.
		s_calledUrls.clear();
		s_szGateway = null;
		// The player warning was answered No before, unless a test says otherwise
		prefs().edit().putBoolean("showPlayerAlert", false).commit();
	}

	SharedPreferences prefs()
	{
		// The tests rely on the app using this same preferences file, so values seeded here take
		// effect at the next launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPelvafen", Context.MODE_PRIVATE);
	}

	MyPelvafen launch(String _szMail)
	{
		// Null keeps whatever mail is already stored, so launch(null) after setUp gives the
		// first-run Welcome dialog.
		if(_szMail != null) prefs().edit().putString("userMail", _szMail).commit();
		// setup() takes the activity through create, start and resume before the looper is idled.
		m_controller = Robolectric.buildActivity(MyPelvafen.class).setup();
		m_activity = m_controller.get();
		// Without this, dialogs and page loads the activity posts at startup would not have run
		// yet.
		idle();
		return m_activity;
	}

	static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	static AlertDialog dialog()
	{
		// Tests compare the returned object by identity to tell a freshly shown dialog from the
		// one already open.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog _dialog)
	{
		return shadowOf(_dialog).getTitle().toString();
	}

	static void click(AlertDialog _dialog, int _iButton)
	{
		_dialog.getButton(_iButton).performClick();
		// Idling after the click lets the follow-on dialog or page load happen before the test
		// reads it.
		idle();
	}

	/**
	 * Fills the dialog now showing. The spinner position picks the link parameter of the portal
	 * URL: 0 All gives an empty value, 1 Local gives LOCAL, 2 Public gives PUBLIC.
	 */
	static void configure(String _szMail, int _iLink)
	{
		AlertDialog dlg = dialog();
		((EditText) dlg.findViewById(R.id.EditText1)).setText(_szMail);
		((Spinner) dlg.findViewById(R.id.spinner1)).setSelection(_iLink);
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	WebView webview()
	{
		return (WebView) m_activity.findViewById(R.id.webview);
	}

	String loadedUrl()
	{
		// Gives null when the web view has loaded nothing, which the offline test asserts.
		return shadowOf(webview()).getLastLoadedUrl();
	}

	MyWebClient client()
	{
		return (MyWebClient) shadowOf(webview()).getWebViewClient();
	}

	Intent started()
	{
		// Each call takes the next intent off the shadow's queue, so a second call gives the
		// following one, or null once none is left.
		return shadowOf(m_activity).getNextStartedActivity();
	}

	@Test
	public void firstLaunchOpensWelcome()
	{
		launch(null);
		AlertDialog dlg = dialog();
		assertEquals("Welcome", title(dlg));
		assertEquals("", ((EditText) dlg.findViewById(R.id.EditText1)).getText().toString());
		Spinner sp = (Spinner) dlg.findViewById(R.id.spinner1);
		assertEquals(3, sp.getCount());
		assertEquals("All Local Public", sp.getItemAtPosition(0) + " " + sp.getItemAtPosition(1) + " " + sp.getItemAtPosition(2));
		assertEquals("OK", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Demo", dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Help", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void configurationOkSavesMailAndLoadsPortal()
	{
		launch(null);
		configure("me+tv@home.org", 2);
		assertEquals("me+tv@home.org", prefs().getString("userMail", null));
		assertEquals(PORTAL + "me%2Btv%40home.org&prototype=D&link=PUBLIC", loadedUrl());
		// The user agent ends with the display width, height and density the activity measured,
		// joined by x.
		assertTrue(webview().getSettings().getUserAgentString().endsWith(";Pelvafen_WebApp;" + m_activity.m_iDisplayWidth + "x" + m_activity.m_iDisplayHeight + "x" + m_activity.m_iDisplayDensityDpi));
	}

	@Test
	public void configurationOkWithoutMailOpensWelcomeAgain()
	{
		launch(null);
		AlertDialog first = dialog();
		configure("", 0);
		// A new object shows that an empty mail reopens the Welcome dialog rather than leaving the
		// old one up, and that nothing is saved.
		assertTrue(dialog() != first);
		assertEquals("Welcome", title(dialog()));
		assertNull(prefs().getString("userMail", null));
	}

	@Test
	public void demoLoadsDemoAndKicksUsersOnDestroy()
	{
		launch(null);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("http://demo.mediahub.example/prototype_demo.php?server=d&device=android&system=android&network=unknown", loadedUrl());
		// Cleared so that only calls made while destroying are checked, in the order 5, 6, 7.
		s_calledUrls.clear();
		m_controller.destroy();
		assertEquals("http://demo.mediahub.example/kick_user.php?sServerId=5", s_calledUrls.get(0));
		assertEquals("http://demo.mediahub.example/kick_user.php?sServerId=6", s_calledUrls.get(1));
		assertEquals("http://demo.mediahub.example/kick_user.php?sServerId=7", s_calledUrls.get(2));
	}

	@Test
	public void helpOpensForumAndCloses()
	{
		launch(null);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://forum.mediahub.example/viewtopic.php?id=477", intent.getDataString());
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void retryCloseQuitsAndChangeServerCancelOnlyCloses()
	{
		launch("me@home.org");
		shadowOf(m_activity).clickMenuItem(R.id.openConfiguration);
		AlertDialog dlg = dialog();
		assertEquals("Change server", title(dlg));
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		// Cancel on Change server only closes the dialog and leaves the activity running.
		assertFalse(dlg.isShowing());
		assertFalse(m_activity.isFinishing());

		// An error on a page other than the portal shows an error dialog whose OK leads to the
		// Retry dialog, and its Close ends the activity.
		client().onReceivedError(webview(), -2, "net::ERR_NAME_NOT_RESOLVED", "http://srv/");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Retry", title(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void launchWithSavedMailLoadsPortalForAll()
	{
		launch("me@home.org");
		assertEquals(PORTAL + "me%40home.org&prototype=D&link=", loadedUrl());
		// A loading dialog stays up while the portal loads; finishing the portal page closes it,
		// as the page count test shows.
		assertEquals("Loading. Please wait...", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void launchOfflineShowsConnectionFailedAndOkCloses()
	{
		prefs().edit().putBoolean("showPlayerAlert", true).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection; even with the player warning on,
		// the latest dialog is the connection failure and no page is loaded.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch("me@home.org");
		AlertDialog dlg = dialog();
		assertEquals("Connection failed !", title(dlg));
		assertEquals("An Internet access is required.", shadowOf(dlg).getMessage().toString());
		assertNull(loadedUrl());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void newVersionResetsStartCount()
	{
		// The stored version differs from the running one, so the count drops from 12 to 0 and the
		// running version is stored.
		prefs().edit().putInt("startAppCount", 12).putString("lastVersionLaunch", "0.9").commit();
		launch("me@home.org");
		assertEquals(0, m_activity.m_iStartCount);
		assertEquals(0, prefs().getInt("startAppCount", -1));
		assertEquals("1.0", prefs().getString("lastVersionLaunch", null));
	}

	@Test
	public void playerWarningNoIsStoredAndNotShownAgain()
	{
		// Clearing removes the No answer seeded in setUp, so the warning shows; the gateway is
		// silent, so its built-in text appears.
		prefs().edit().clear().commit();
		launch(null);
		AlertDialog dlg = dialog();
		assertEquals("Video player advice", title(dlg));
		assertTrue(shadowOf(dlg).getMessage().toString().startsWith("Your Android device can have trouble to play MPEG streams"));
		// The gateway page is requested even though its reply fails.
		assertTrue(s_calledUrls.contains("http://gateway.mediahub.example/show_message.php?msg=video.player.trouble"));
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("showPlayerAlert", true));
		assertEquals("Welcome", title(dialog()));

		launch(null);
		assertEquals("Welcome", title(dialog()));
	}

	@Test
	public void playerWarningShowsGatewayTextAndYesGoesOn()
	{
		s_szGateway = "Install a player";
		prefs().edit().putBoolean("showPlayerAlert", true).commit();
		launch("me@home.org");
		AlertDialog dlg = dialog();
		// The gateway text replaces the built-in advice, and the question about showing the
		// warning again is always appended.
		assertEquals("Install a player\n\nShow this warning again ?", shadowOf(dlg).getMessage().toString());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("showPlayerAlert", false));
		assertEquals(PORTAL + "me%40home.org&prototype=D&link=", loadedUrl());
	}

	@Test
	public void menuChangeServerAndWakeOnWan()
	{
		launch("me@home.org");
		shadowOf(m_activity).clickMenuItem(R.id.openConfiguration);
		assertEquals("Change server", title(dialog()));
		configure("me@home.org", 1);
		assertEquals(PORTAL + "me%40home.org&prototype=D&link=LOCAL", loadedUrl());

		shadowOf(m_activity).clickMenuItem(R.id.wakeOnWan);
		assertEquals("http://wow.mediahub.example", started().getDataString());
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void linksStartPlayerBrowserOrLoadInPlace()
	{
		launch("me@home.org");
		assertTrue(client().shouldOverrideUrlLoading(webview(), "http://srv/live/stream.m3u8"));
		Intent player = started();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals("http://srv/live/stream.m3u8", player.getDataString());

		String donate = "http://www.product-site.example/index.html?content=donate.html&pk_campaign=my_android_server";
		client().shouldOverrideUrlLoading(webview(), donate);
		assertEquals(donate, started().getDataString());

		client().shouldOverrideUrlLoading(webview(), "http://srv/movies.html");
		assertNull(started());
		assertEquals("http://srv/movies.html", loadedUrl());
	}

	@Test
	public void portalErrorRetriesLocalThenShowsUnreachableServer()
	{
		// The first error on the portal reloads it with link=LOCAL added and hides the web view; a
		// second error on that URL shows Unreachable server with the gateway text. onPageFinished
		// comes first, as it would from a real load.
		s_szGateway = "Start your server";
		launch("me@home.org");
		String portal = loadedUrl();
		client().onPageFinished(webview(), portal);
		client().onReceivedError(webview(), -2, "net::ERR_CONNECTION_REFUSED", portal);
		assertEquals(portal + "&link=LOCAL", loadedUrl());
		assertEquals(View.INVISIBLE, webview().getVisibility());
		client().onPageFinished(webview(), portal + "&link=LOCAL");
		client().onReceivedError(webview(), -2, "net::ERR_CONNECTION_REFUSED", portal + "&link=LOCAL");
		AlertDialog dlg = dialog();
		assertEquals("Unreachable server !", title(dlg));
		assertEquals("Start your server", shadowOf(dlg).getMessage().toString());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Retry", title(dialog()));

		// Once more, the gateway silent: its built-in text, and Wake On Wan
		s_szGateway = null;
		// The Retry dialog carries the same mail and spinner fields, so configure can fill it and
		// load the portal again.
		configure("me@home.org", 1);
		portal = loadedUrl();
		client().onPageFinished(webview(), portal);
		client().onReceivedError(webview(), -2, "net::ERR_CONNECTION_REFUSED", portal);
		dlg = dialog();
		// With the gateway silent, the built-in title is shown, and its negative button opens a
		// different Wake On Wan page than the menu item.
		assertEquals("Erreur de connexion !", title(dlg));
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://wow.product-site.example", started().getDataString());
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void otherErrorShowsConnectionFailedThenRetry()
	{
		launch("me@home.org");
		// An error on a plain page shows Connection failed with the error description as the
		// message, and hides the web view until Retry.
		client().onReceivedError(webview(), -6, "net::ERR_CONNECTION_RESET", "http://srv/");
		AlertDialog dlg = dialog();
		assertEquals("Connection failed !", title(dlg));
		assertEquals("net::ERR_CONNECTION_RESET", shadowOf(dlg).getMessage().toString());
		assertEquals(View.INVISIBLE, webview().getVisibility());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		dlg = dialog();
		assertEquals("Retry", title(dlg));
		assertEquals("Close", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void pageFinishedCountsPagesButNotThePortal()
	{
		// The stored version matches, so the count is kept at 7. Finishing the portal only closes
		// the loading dialog; any other page raises the count to 8 and shows the web view again.
		prefs().edit().putInt("startAppCount", 7).putString("lastVersionLaunch", "1.0").commit();
		launch("me@home.org");
		Dialog loading = dialog();
		client().onPageFinished(webview(), loadedUrl());
		assertFalse(loading.isShowing());
		assertEquals(7, prefs().getInt("startAppCount", -1));
		webview().setVisibility(View.INVISIBLE);
		client().onPageFinished(webview(), "http://srv/home.html");
		assertEquals(8, prefs().getInt("startAppCount", -1));
		assertEquals(View.VISIBLE, webview().getVisibility());
	}

	@Test
	public void fiftiethCountOpensRating()
	{
		// At 50 the next counted page raises the count to 51 and opens the rating dialog. That
		// dialog is read through ShadowDialog rather than the alert helper.
		prefs().edit().putInt("startAppCount", 50).putString("lastVersionLaunch", "1.0").commit();
		launch("me@home.org");
		client().onPageFinished(webview(), "http://srv/home.html");
		assertEquals("Do you like this app ?", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(51, prefs().getInt("startAppCount", -1));
	}

	@Test
	public void ratingOfThreeOpensStoreAndLessCloses()
	{
		launch("me@home.org");
		m_activity.OpenCommentDlg();
		Dialog rating = ShadowDialog.getLatestDialog();
		((RatingBar) rating.findViewById(R.id.ratingBar1)).setRating(2);
		assertFalse(rating.isShowing());
		assertNull(started());

		m_activity.OpenCommentDlg();
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1)).setRating(3);
		assertEquals("https://play.google.com/store/apps/details?id=my.pelvafen.android", started().getDataString());
	}

	@Test
	public void javaScriptAlertShowsMessageAndConfirms()
	{
		launch("me@home.org");
		boolean[] confirmed = new boolean[1];
		// The lambda stands in for the web view's receiver, so confirm() on the result sets the
		// flag.
		JsResult result = new JsResult(r -> confirmed[0] = true);
		assertTrue(shadowOf(webview()).getWebChromeClient().onJsAlert(webview(), "http://srv/", "Saved", result));
		AlertDialog dlg = dialog();
		assertEquals("Message", title(dlg));
		assertEquals("Saved", shadowOf(dlg).getMessage().toString());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);
	}

	@Test
	public void serverNotRunningAlertOffersWakeOnWanAndChangeServer()
	{
		s_szGateway = "Your server is off";
		launch("me@home.org");
		// This alert text makes the app show Server not started with the gateway text instead of a
		// plain message; its OK opens Change server, which offers Demo.
		shadowOf(webview()).getWebChromeClient().onJsAlert(webview(), "http://srv/", "Verify your server is currently running", new JsResult(r -> {}));
		AlertDialog dlg = dialog();
		assertEquals("Server not started", title(dlg));
		assertEquals("Your server is off", shadowOf(dlg).getMessage().toString());
		assertEquals("Wake On Wan...", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		dlg = dialog();
		assertEquals("Change server", title(dlg));
		assertEquals("Demo", dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void pauseClosesUnlessAnotherAppWasStarted()
	{
		launch("me@home.org");
		// Starting the player marks that another app was opened, so the first pause keeps the
		// activity; after resuming, a pause with no such start finishes it.
		client().shouldOverrideUrlLoading(webview(), "http://srv/live/stream.m3u8");
		m_controller.pause().stop();
		assertFalse(m_activity.isFinishing());
		m_controller.restart().start().resume();
		m_controller.pause();
		assertTrue(m_activity.isFinishing());
	}
}
