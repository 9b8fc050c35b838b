/*
 * Drives the app's start under Robolectric with native graphics, and records three screens. The
 * launcher intent opens SplashActivity, and the test polls until the splash records the activity
 * it starts next. It then builds MainMenuActivity from that same intent and records the screen
 * with the help overlay and then without it. show prints the visible view tree to standard output
 * and then renders the decor view into a PNG, after layOut has fixed the size at 480x800;
 * TranslateTypedTextTest.assertShownWhole reuses that layout. The StandInServer runs for the whole
 * start and is stopped in finally, even when a step throws.
 */
package com.pelrofen.camdict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start (README): runs the app in Robolectric from its launcher, as Android starts it, with the
 * stand-in server; prints what each screen shows and saves its screenshot under target/.
 * Run only by its own command: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
			show(splash, "splash");
			Intent next = null;
			// Polls up to 50 rounds of 100 ms, about 5 s, and idles the main looper each round so
			// the splash's posted work can run; the loop ends as soon as a started activity is
			// recorded.
			for (int i = 0; i < 50 && next == null; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				next = shadowOf(splash).getNextStartedActivity();
			}
			// Built from the recorded intent, so the main screen gets exactly what the splash
			// sent, extras included.
			Activity main = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
			// A fixed 2 s of looper idling lets the main screen's start-up work settle before the
			// first screenshot, which still shows the first-run help overlay.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			show(main, "main-help");
			// the first run's help overlay: a tap closes it
			main.findViewById(R.id.help_linearLayout).performClick();
			show(main, "main");
		} finally {
			server.stop();
		}
	}

	/** Prints the visible views with their text and saves the screen as target/screen-NAME.png. */
	static void show(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + name + ": " + a.getClass().getSimpleName());
		// The dump runs before the layout; it only reads visibility, ids and text, none of which
		// depend on the measured sizes.
		dump(root, "  ");
		// Layout must come before draw: a decor view that was never measured and laid out has no
		// size to draw at.
		layOut(a);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File out = new File("target/screen-" + name + ".png");
		try (FileOutputStream fo = new FileOutputStream(out)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		System.out.println("   screenshot: " + out);
	}

	/** Lays the screen out at 480x800 and returns its root. */
	static View layOut(Activity a) {
		View root = a.getWindow().getDecorView();
		// EXACTLY specs force 480x800 whatever size the window reports, so screenshots and
		// assertShownWhole always see the same screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	private static void dump(View v, String indent) {
		// A view that is not VISIBLE hides its whole subtree, so returning here also skips all of
		// its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids whose top byte is 0x7f, the app's own resource package, are looked up by name;
		// other positive ids (framework or generated ones) are printed without a name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? ((TextView) v).getText() + "" : "";
		String hint = v instanceof TextView && ((TextView) v).getHint() != null ? " hint=\"" + ((TextView) v).getHint() + "\"" : "";
		// Views with neither an id nor text print no line, but their children are still walked.
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
					+ (text.isEmpty() ? "" : " \"" + text + "\"") + hint);
		// The indent grows one step only below a view that has a named id; text-only views and
		// unnamed containers do not deepen the printed tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
	}
}
