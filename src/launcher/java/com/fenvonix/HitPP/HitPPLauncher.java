// The start of HitPP under Robolectric, its host here: it does the host's part and no more.
// It starts HitPP as Android would on a 480x320 landscape screen, hands each step of
// -Dsteps to the activity on top, and saves a PNG of what the window shows after each one.
// A step is a tap "x,y", a swipe "x1,y1,x2,y2", "back", "text:WORD" (typed into the focused
// field) or "home" (leave the app and open it again). Not part of the test suite.
package com.fenvonix.HitPP;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * At mdpi one dp is one pixel, so step coordinates are pixels on a 480x320 screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.fenvonix.HitPP")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HitPPLauncher
{
	/**
	 * 30 frames of 33 ms make about one second of game time after each step.
	 */
	private static final int FRAME_MS = 33;

	/** Lets MediaPlayer.create find the music, as a device's media framework would. */
	public static void registerMusic()
	{
		// 60000 is the track's length in ms and 0 its preparation delay.
		ShadowMediaPlayer.addMediaInfo(
			DataSource.toDataSource("android.resource://com.fenvonix.HitPP/" + R.raw.mp3back),
			new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Stands in for GameView's surface: runs the main looper and its draw loop for n frames. */
	public static Bitmap drawFrames(GameView view, int n) throws Exception
	{
		// A view not yet laid out has width 0, and createBitmap throws on that. The one canvas
		// leaves the last frame in the bitmap.
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(frame);
		// These are private members of GameView, so renaming one fails here only at run time.
		Method drawFace = GameView.class.getDeclaredMethod("DrawFace", Canvas.class);
		Method runCall = GameView.class.getDeclaredMethod("RunCall");
		Field loading = GameView.class.getDeclaredField("m_bLoading");
		drawFace.setAccessible(true);
		runCall.setAccessible(true);
		loading.setAccessible(true);
		for (int i = 0; i < n; i++)
		{
			ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
			// Nothing is drawn while m_bLoading is set, but RunCall still runs every frame.
			if (!loading.getBoolean(view))
				drawFace.invoke(view, c);
			runCall.invoke(view);
		}
		return frame;
	}

	/** A touch sequence as a finger makes it: down, moves spaced in time, up. */
	public static void swipe(Activity act, int x1, int y1, int x2, int y2)
	{
		// Moves come 20 ms apart: from (400,200) to (300,200) they pass x 375, 350, 325 and 300.
		int moves = 4;
		touch(act, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= moves; i++)
		{
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			touch(act, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
		}
		touch(act, MotionEvent.ACTION_UP, x2, y2);
	}

	public static void touch(Activity act, int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		act.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** The dialog on top of the activity, if any: it takes the taps, as on a device. */
	private static View shownDialog()
	{
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it counts only while it shows.
		return dlg != null && dlg.isShowing() ? dlg.getWindow().getDecorView() : null;
	}

	/** Types a word into the focused field of the showing dialog, else of the activity, as a keyboard would. */
	private static void type(Activity top, String word)
	{
		View dlg = shownDialog();
		View root = dlg != null ? dlg : top.getWindow().getDecorView();
		// In touch mode a window gives no field the focus by itself: the first that takes it gets it.
		if (root.findFocus() == null)
			root.requestFocus(View.FOCUS_DOWN);
		View focus = root.findFocus();
		if (!(focus instanceof TextView))
			throw new IllegalStateException("No text field has the focus for: " + word);
		((TextView) focus).setText(word);
	}

	@Test
	public void run() throws Exception
	{
		registerMusic();
		ActivityController<HitPP> menu = Robolectric.buildActivity(HitPP.class).setup();
		ActivityController<HitPPGame> game = null;
		ShadowActivity.IntentForResult started = null;
		File dir = new File("target/screens");
		dir.mkdirs();
		// "start" makes step 0 a shot of the opened menu: -Dsteps="87,180 back" saves step-00 to
		// step-02.
		String[] steps = ("start " + System.getProperty("steps", "")).trim().split("\\s+");
		for (int n = 0; n < steps.length; n++)
		{
			String step = steps[n];
			ActivityController<? extends Activity> topc = game != null ? game : menu;
			Activity top = topc.get();
			String[] p = step.split(",");
			// Word steps are tested first, so "text:a,b" types "a,b".
			if (step.equals("back"))
			{
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			else if (step.equals("home"))
			{
				// Home, then the app opened again: the activity on top stops and restarts.
				topc.pause().stop();
				ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
				topc.restart().resume();
			}
			else if (step.startsWith("text:"))
				type(top, step.substring(5));
			else if (p.length == 2)
			{
				// A tap at (240,160) on a dialog placed at (90,60) reaches it as (150,100).
				View dlg = shownDialog();
				int[] at = new int[2];
				if (dlg != null)
					dlg.getLocationOnScreen(at);
				for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				{
					long now = SystemClock.uptimeMillis();
					MotionEvent ev = MotionEvent.obtain(now, now, action,
						Integer.parseInt(p[0]) - at[0], Integer.parseInt(p[1]) - at[1], 0);
					if (dlg != null)
						dlg.dispatchTouchEvent(ev);
					else
						top.dispatchTouchEvent(ev);
				}
			}
			else if (p.length == 4)
				swipe(top, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
			else if (n > 0)
				throw new IllegalArgumentException("Unknown step: " + step);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

			// Robolectric records a started activity without opening it, so the game is built here
			// from the recorded intent.
			if (game == null && (started = shadowOf(menu.get()).getNextStartedActivityForResult()) != null)
			{
				menu.pause().stop();
				game = Robolectric.buildActivity(HitPPGame.class, started.intent).setup();
			}
			Bitmap shot;
			if (game != null && !game.get().isFinishing())
				shot = drawFrames((GameView) game.get().findViewById(R.id.myGame), 30);
			else
			{
				if (game != null)
				{
					// The game has finished: its result goes back to the menu, as Android does.
					ShadowActivity g = shadowOf(game.get());
					// This is Android's order for a finishing activity: it pauses, the one below
					// gets the result and resumes, and then the finishing one stops.
					game.pause();
					shadowOf(menu.get()).receiveResult(started.intent, g.getResultCode(), g.getResultIntent());
					menu.restart().resume();
					game.stop().destroy();
					game = null;
					ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
				}
				// A dialog is its own window and is missing from this drawing, so it is drawn over
				// the shot below.
				View decor = menu.get().getWindow().getDecorView();
				shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(shot));
			}
			Activity shown = game != null ? game.get() : menu.get();
			View dlg = shownDialog();
			if (dlg != null)
			{
				int[] at = new int[2];
				dlg.getLocationOnScreen(at);
				Canvas c = new Canvas(shot);
				c.translate(at[0], at[1]);
				dlg.draw(c);
			}
			// Step 3 gives step-03.png, so names sort in step order up to step 99.
			File png = new File(dir, String.format("step-%02d.png", n));
			try (FileOutputStream out = new FileOutputStream(png))
			{
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(png.getAbsolutePath() + "  " + step + "  " + shown.getClass().getSimpleName());
		}
	}
}
