/*
 * Runs MyPelvafen once under Robolectric and prints what a user would see first. It prints the
 * latest dialog and, if that is the video player advice, the dialog that follows a No answer. It
 * then prints the URL the web view last loaded.
 */
package my.pelvafen.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MyPelvafen in its host, Robolectric: mvn -B -q test -Dtest=LaunchExample */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample
{
	@Test
	public void launch()
	{
		MyPelvafen activity = Robolectric.buildActivity(MyPelvafen.class).setup().get();
		// Idling the main looper runs work posted during setup, so the dialogs it queues exist
		// before the latest one is read.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		print(dialog);
		if("Video player advice".equals(shadowOf(dialog).getTitle().toString())) {
			// Answer No, as a user would, and go on to the next dialog
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(getMainLooper()).idle();
			print(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Null is printed if the web view never loaded anything.
		System.out.println("WebView URL: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	static void print(AlertDialog _dialog)
	{
		System.out.println("Dialog: " + shadowOf(_dialog).getTitle() + "\n" + shadowOf(_dialog).getMessage());
	}
}
