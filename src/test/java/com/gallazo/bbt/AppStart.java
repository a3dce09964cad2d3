/*
 * Runs the app from its launch intent and follows each screen that starts another, stopping at the
 * first screen that starts nothing within its wait. When start.login is set, an account is first
 * registered on the backend and stored in the app, and the current version code is saved before
 * the first launch. The visible texts of the reached screen are then printed depth-first, and its
 * decor view is drawn into a PNG under target.
 */
package com.gallazo.bbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallazo.bbt.utils.Common;
import com.gallazo.bbt.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README): launches the launcher activity against the backend stand-in,
 * follows the screens it opens, prints the one reached with its visible texts and saves its PNG.
 * -Dstart.login=PHONE/PASSWORD starts as a user who logged in before (registered on the stand-in).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Harness {

	@Test
	public void start() throws Exception {
		// Empty by default, which means no login. The split is at the first slash, so a password
		// may contain slashes: 13800000001/a/b gives the password a/b.
		String login = System.getProperty("start.login", "");
		if (login.contains("/")) {
			signedIn(login.substring(0, login.indexOf('/')), login.substring(login.indexOf('/') + 1));
			Common.initVariable(RuntimeEnvironment.getApplication());
			SharedPreferenceUtils.Instance(RuntimeEnvironment.getApplication())
					.saveData(Common.VERSION_KEY, Common.getVersionCode());
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		while (intent != null) {
			// The class is loaded from the started intent's component, so every intent in the
			// chain must name its class explicitly.
			activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			System.out.println("started " + activity.getLocalClassName());
			intent = null;
			// Each of up to 300 rounds gives 10 ms of looper time and 10 ms of real sleep, so a
			// screen has about 3 s to start the next one. If none is started, this screen is the
			// one reached.
			for (int i = 0; i < 300 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		System.out.println("reached " + activity.getLocalClassName());
		printTexts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		try {
			// A zero width or height makes createBitmap throw, and the catch below turns that into
			// a printed note rather than a failed run. A missing target directory raises an
			// IOException, which is not caught and does fail the run.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved to " + png.getAbsolutePath());
		} catch (RuntimeException | LinkageError e) {
			System.out.println("no screen image: " + e);
		}
	}

	private static void printTexts(View view) {
		// isShown is false for a view under any hidden ancestor, so a whole hidden subtree is
		// skipped at its top.
		if (!view.isShown()) {
			return;
		}
		// Any TextView subclass, such as a button or an edit field, is printed too, but empty
		// texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
