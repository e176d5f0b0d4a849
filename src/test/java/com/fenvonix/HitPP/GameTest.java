/*
 * Tests that drive HitPPGame under Robolectric with the same extras the menu sends, acting through
 * HitPPLauncher's touch and frame helpers and reading GameView's private fields by reflection.
 * They check scoring, hit caps, tool awards, the stage panels, pausing and the exit dialog. Frames
 * only advance when drawFrames or ShadowLooper idling is called, so every assert comes after
 * enough frames or idle time for the step it checks. Tests that seed SharedPreferences do so
 * before start(), because the asserts expect the values read during setup.
 */
package com.fenvonix.HitPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import com.adview.AdViewLayout;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.fenvonix.HitPP")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest
{
	/**
	 * Set by start(); the controller stays in use so that tests can pause, resume or destroy the
	 * same activity later.
	 */
	private ActivityController<HitPPGame> game;
	private HitPPGame act;
	private GameView view;

	private SharedPreferences prefs()
	{
		// The preferences file the tests seed before start() and check after saves; mode 0 is
		// Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvonix.HitPP", 0);
	}

	/** Starts the game as the menu does, for a girl who chose character 2. */
	private void start()
	{
		HitPPLauncher.registerMusic();
		// The four extras match the keys that MenuTest finds on the intent the menu starts.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HitPPGame.class)
			.putExtra("bGirl", true).putExtra("g_nSelIndex", 2).putExtra("g_nVol", 6).putExtra("DRName", "Ann");
		// setup() runs create, start and resume, so the view is laid out and the music is already
		// playing before the first assert.
		game = Robolectric.buildActivity(HitPPGame.class, i).setup();
		act = game.get();
		view = act.findViewById(R.id.myGame);
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField only searches the object's own runtime class, so a field inherited from
		// a superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private int num(String name) throws Exception
	{
		// The unboxing cast throws if the field holds anything other than an Integer.
		return (Integer) field(view, name);
	}

	private MediaPlayer player() throws Exception
	{
		return (MediaPlayer) field(view, "myPlayer");
	}

	private ShadowSoundPool sounds() throws Exception
	{
		// The shadow records each sound played, and the tests query and clear that record.
		return shadowOf((SoundPool) field(view, "mySound"));
	}

	private void tap(int x, int y)
	{
		// Nothing idles between down and up, so a tap has no movement and no elapsed time.
		HitPPLauncher.touch(act, MotionEvent.ACTION_DOWN, x, y);
		HitPPLauncher.touch(act, MotionEvent.ACTION_UP, x, y);
	}

	/** Down, two moves of (dx, dy) ms apart, up; returns once the hand has flown. */
	private void swipe(int x, int y, int dx, int dy, int ms) throws Exception
	{
		HitPPLauncher.touch(act, MotionEvent.ACTION_DOWN, x, y);
		// Only the down-to-first-move and first-to-second-move gaps take ms; the second move and
		// the up arrive together.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		HitPPLauncher.touch(act, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		HitPPLauncher.touch(act, MotionEvent.ACTION_MOVE, x + 2 * dx, y + 2 * dy);
		HitPPLauncher.touch(act, MotionEvent.ACTION_UP, x + 2 * dx, y + 2 * dy);
		// Ten frames let the hand's flight finish, so the scores are final by the time the callers
		// assert.
		HitPPLauncher.drawFrames(view, 10);
	}

	/** A hit 50 px in 1 ms: speed 50000, 625 points, past every stage's award threshold. */
	private void fastHit() throws Exception
	{
		swipe(400, 200, -50, 0, 1);
	}

	/** Clears the stage with one hit of speed 150000 (1875 points, capped) and lets the panel fade in. */
	private void clearStage() throws Exception
	{
		// The stage is read before the hit because the expected flag depends on it: stages 0 to 4
		// set nNextFlag to 1, and stage 5 sets it to 100.
		int step = num("nGameStep");
		swipe(400, 200, -150, 0, 1);
		assertEquals(step < 5 ? 1 : 100, num("nNextFlag"));
		// 25 frames carry the panel from flag 1 to 2, after which its buttons take taps.
		HitPPLauncher.drawFrames(view, 25);
	}

	/** Clears all six stages, tapping Next on each panel but the last. */
	private void playToTheEnd() throws Exception
	{
		// Five clears with Next reach stage 5, and the last clear has no Next, which leaves the
		// end panel showing.
		for (int stage = 0; stage < 5; stage++)
		{
			clearStage();
			tap(242, 251);			// Next
		}
		clearStage();
	}

	@Test
	public void gameOpensWithTheMenusChoiceAndSavedProgress() throws Exception
	{
		prefs().edit().putInt("g_nBestSco", 1500).putInt("nToolFlag3", 1).commit();
		start();
		assertTrue(view.bGirl);
		assertEquals(2, view.g_nSelIndex);
		assertEquals(6, view.g_nVol);
		assertEquals("Ann", view.DRName);
		assertEquals(1500, view.g_nBestSco);
		assertEquals(0, view.nToolFlag[0]);		// first run: tool 0 unlocked
		assertEquals(-1, view.nToolFlag[1]);
		assertEquals(1, view.nToolFlag[3]);
		assertTrue(player().isPlaying());
		LinearLayout footer = act.findViewById(R.id.adLayout2);
		assertTrue(footer.getChildAt(0) instanceof AdViewLayout);
		// 1000 is stage 0's target.
		assertEquals("得分:0/1000       总分:0", field(view, "strTip"));
	}

	@Test
	public void swipeThroughTheTargetScoresOnce() throws Exception
	{
		start();
		swipe(400, 200, -50, 0, 20);		// 50 px in 20 ms: speed 2500, 31 points
		assertEquals(31, num("nStageSco"));
		assertEquals("得分:31/1000       总分:31", field(view, "strTip"));
		// The hit sound is one of three, and any of them passes.
		assertTrue(sounds().wasResourcePlayed(R.raw.wavhand));
		assertTrue(sounds().wasResourcePlayed(R.raw.gvol) || sounds().wasResourcePlayed(R.raw.g12)
			|| sounds().wasResourcePlayed(R.raw.g13));
		assertEquals(-1, view.nToolFlag[1]);	// under the award threshold

		sounds().clearPlayed();
		swipe(400, 200, 0, -50, 20);		// up, away from the target
		assertEquals(31, num("nStageSco"));
		assertFalse(sounds().wasResourcePlayed(R.raw.wavhand));
	}

	@Test
	public void hitPointsAreCappedAndFastHitsAwardTheTool() throws Exception
	{
		start();
		fastHit();
		// 625 is past the award threshold, so tool 0's flag goes from 0 to 1 and the award count
		// to 1.
		assertEquals(625, num("nStageSco"));
		assertEquals(1, view.nToolFlag[0]);
		assertEquals(1, num("nJiangCnt"));
		swipe(400, 200, -100, 0, 1);		// speed 100000: 1250 points, capped at 1200
		// The cap applies to each hit: 625 plus 1200 gives a total of 1825.
		assertEquals(625 + 1200, num("nTotalSco"));
	}

	@Test
	public void swipeWithoutMovementDoesNotDivideByZero() throws Exception
	{
		start();
		// The start and end points are the same and ms is 0, so both distance and time are zero.
		swipe(400, 200, 0, 0, 0);
		assertEquals(0, num("nStageSco"));
	}

	@Test
	public void clearingAStageUnlocksTheNextToolAndMovesOn() throws Exception
	{
		start();
		fastHit();
		fastHit();
		// 625 + 625 = 1250 reaches the 1000 target, so the stage clears and the best score is
		// raised to 1250 and saved at once.
		assertEquals(1, num("nNextFlag"));
		assertEquals(0, view.nToolFlag[1]);
		assertEquals(1250, view.g_nBestSco);
		assertEquals(1250, prefs().getInt("g_nBestSco", 0));
		tap(463, 70);				// the tool strip, ignored while the panel fades in
		assertFalse((Boolean) field(view, "bToolSel"));

		// After the fade, nNextFlag reads 2 and the panel's buttons respond.
		HitPPLauncher.drawFrames(view, 25);
		assertEquals(2, num("nNextFlag"));
		tap(242, 199);				// Replay
		// Replay puts the stage, the total and the flag back to 0.
		assertEquals(0, num("nGameStep"));
		assertEquals(0, num("nTotalSco"));
		assertEquals(0, num("nNextFlag"));
		clearStage();
		tap(242, 251);				// Next
		assertEquals(1, num("nGameStep"));
		// Stage 1's target is 1100, and the total of 1200 is the capped hit from the replayed
		// stage 0, carried over.
		assertEquals(1100, num("nStageStd"));
		assertEquals(1200, num("nTotalSco"));
	}

	@Test
	public void toolPanelChoosesOnlyUnlockedTools() throws Exception
	{
		// Tool 1 is unlocked through prefs before start; tool 0 is unlocked by default.
		prefs().edit().putInt("nToolFlag1", 0).commit();
		start();
		tap(463, 70);				// the tool strip
		assertTrue((Boolean) field(view, "bToolSel"));
		// A tap on a locked tool keeps the panel open and leaves the selection unchanged.
		tap(351, 140);				// tool 2 is locked
		assertTrue((Boolean) field(view, "bToolSel"));
		assertEquals(0, num("nHandSel"));
		tap(432, 66);				// tool 1
		assertFalse((Boolean) field(view, "bToolSel"));
		assertEquals(1, num("nHandSel"));
		tap(463, 70);
		tap(297, 70);				// the close area
		assertFalse((Boolean) field(view, "bToolSel"));
		assertEquals(1, num("nHandSel"));
	}

	@Test
	public void lastStageShowsTheEndPanelThenNewGameOrReset() throws Exception
	{
		start();
		playToTheEnd();
		assertEquals(101, num("nNextFlag"));
		assertEquals(6, num("nJiangCnt"));
		// The same 1875-point hit counts as 1200, 1500 and 1800 on stages 0 to 2 and in full on
		// stages 3 to 5: 4500 + 5625 = 10125.
		assertEquals(1200 + 1500 + 1800 + 3 * 1875, num("nTotalSco"));
		assertEquals(num("nTotalSco"), view.g_nBestSco);
		assertEquals(view.g_nBestSco, prefs().getInt("g_nBestSco", 0));
		// One fast hit per stage gives six awards, one per tool.
		for (int i = 0; i < 6; i++)
			assertEquals(1, view.nToolFlag[i]);

		tap(167, 266);				// New game
		assertEquals(0, num("nGameStep"));
		assertEquals(0, num("nTotalSco"));
		assertEquals(0, num("nNextFlag"));
		// A second playthrough brings back the end panel, where Reset is tapped.
		playToTheEnd();
		tap(315, 266);				// Reset
		// Reset zeroes the best score both in memory and in prefs, locks tools 1 to 5 again at -1,
		// and leaves tool 0 at 0.
		assertEquals(0, view.g_nBestSco);
		assertEquals(0, prefs().getInt("g_nBestSco", -1));
		assertEquals(0, prefs().getInt("nToolFlag0", -1));
		for (int i = 1; i < 6; i++)
			assertEquals(-1, prefs().getInt("nToolFlag" + i, 0));
		assertEquals(0, num("nGameStep"));
	}

	@Test
	public void leavingPausesAndATouchResumes() throws Exception
	{
		start();
		HitPPLauncher.touch(act, MotionEvent.ACTION_DOWN, 400, 200);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		HitPPLauncher.touch(act, MotionEvent.ACTION_MOVE, 350, 200);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		HitPPLauncher.touch(act, MotionEvent.ACTION_MOVE, 300, 200);
		HitPPLauncher.touch(act, MotionEvent.ACTION_UP, 300, 200);
		game.pause();				// the hand is still on its way
		assertTrue(view.bGamePause);
		assertFalse(player().isPlaying());
		// The hand's position is sampled here; it is unchanged after 500 ms of idling, which shows
		// the flight itself is frozen and not only the music.
		int x = num("nHandx");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(x, num("nHandx"));
		assertEquals(0, num("nStageSco"));

		game.resume();
		// A tap anywhere resumes the game, and then the pending hit lands for 31 points: 100 px
		// over 40 ms is the same speed of 2500 as in the swipe test.
		tap(10, 10);
		assertFalse(view.bGamePause);
		assertTrue(player().isPlaying());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(31, num("nStageSco"));

		HitPPLauncher.touch(act, MotionEvent.ACTION_DOWN, 400, 200);
		HitPPLauncher.touch(act, MotionEvent.ACTION_MOVE, 300, 200);
		HitPPLauncher.touch(act, MotionEvent.ACTION_UP, 300, 200);
		game.pause().stop().destroy();		// closed while the hand flies
		// Checks that no message with what = 1 is still queued on the view's timer after destroy.
		assertFalse(((Handler) field(view, "myTimer")).hasMessages(1));
	}

	@Test
	public void drawLoopOutlastsAMissingCanvasAndStopsWithTheSurface() throws Exception
	{
		start();
		// Calling surfaceCreated directly starts the draw thread.
		view.surfaceCreated(view.getHolder());	// Robolectric's surface gives no canvas
		Thread draw = (Thread) field(view, "DraThread");
		// Waits at most 200 ms; a live thread afterwards means the loop kept running without a
		// canvas.
		draw.join(200);
		assertTrue(draw.isAlive());
		view.surfaceDestroyed(view.getHolder());
		// The thread must have ended by the time surfaceDestroyed returns.
		assertFalse(draw.isAlive());
	}

	@Test
	public void backAsksBeforeExiting() throws Exception
	{
		start();
		// A true result means back was consumed: the dialog shows and the music pauses.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertFalse(player().isPlaying());
		// The negative button closes the dialog, the music plays again and the activity stays
		// open.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player().isPlaying());
		assertFalse(act.isFinishing());

		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The same dialog object is shown again; its positive button stops the player and finishes
		// the activity.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
		assertTrue(act.isFinishing());
	}
}
