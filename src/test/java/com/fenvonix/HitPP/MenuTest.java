/*
 * Tests that drive the HitPP menu with taps at fixed coordinates on a 480x320 screen and check
 * MainView's public and private fields, screen pixels and saved preferences. setUp builds a fresh
 * menu before each test. The tests cover the title animation, settings, volume limits, gender and
 * character choice, the name dialog, the intent that starts HitPPGame, and the result coming back
 * from it.
 */
package com.fenvonix.HitPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.fenvonix.HitPP")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	/**
	 * Replaced by setUp before each test, so no state carries over between tests.
	 */
	private ActivityController<HitPP> menu;
	private HitPP act;
	private MainView view;

	@Before
	public void setUp()
	{
		// The music is registered before the menu is built in the next line.
		HitPPLauncher.registerMusic();
		menu = Robolectric.buildActivity(HitPP.class).setup();
		act = menu.get();
		view = act.findViewById(R.id.myMain);
	}

	private void tap(int x, int y)
	{
		HitPPLauncher.touch(act, MotionEvent.ACTION_DOWN, x, y);
		HitPPLauncher.touch(act, MotionEvent.ACTION_UP, x, y);
	}

	private boolean back()
	{
		// Returns onKeyDown's result; true means the menu consumed back instead of leaving.
		return act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static int field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// getInt only reads primitive fields of int or narrower type; any other field type throws
		// IllegalArgumentException.
		return f.getInt(o);
	}

	private Bitmap screen()
	{
		// The fixed 480x320 size matches the config qualifiers.
		Bitmap b = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		act.getWindow().getDecorView().draw(new Canvas(b));
		return b;
	}

	private static void assertColor(int rgb, int pixel)
	{
		// Each channel may differ by up to 8; alpha is not compared.
		assertEquals(Color.red(rgb), Color.red(pixel), 8);
		assertEquals(Color.green(rgb), Color.green(pixel), 8);
		assertEquals(Color.blue(rgb), Color.blue(pixel), 8);
	}

	private SharedPreferences prefs()
	{
		return act.getSharedPreferences("com.fenvonix.HitPP", 0);
	}

	@Test
	public void menuOpensWithArtAndAnimatesTitle() throws Exception
	{
		// At mdpi 1 dp is 1 px, so the qualifiers give 480x320 px.
		assertEquals(480, view.getWidth());
		assertEquals(320, view.getHeight());
		Bitmap b = screen();
		assertColor(Color.rgb(20, 40, 90), b.getPixel(5, 5));		// main
		assertColor(Color.rgb(230, 180, 40), b.getPixel(140, 20));	// pt, the title
		assertEquals(0, field(view, "nPTOrder"));
		int[] order = {1, 2, 0};
		// Traced in time: nPTOrder reads 1 at 500 ms, 2 at 750 ms and 0 at 1000 ms.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		for (int expected : order)
		{
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			assertEquals(expected, field(view, "nPTOrder"));
		}
		menu.pause().stop().destroy();		// the title stops with the menu
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// A running title would be back at 2 after 500 ms more, so reading 0 shows it stopped.
		assertEquals(0, field(view, "nPTOrder"));
	}

	@Test
	public void settingsChangeSaveAndClose()
	{
		tap(87, 260);				// Set
		assertTrue(view.bSet);
		tap(320, 160);				// +
		// The volume starts at 3, the value the start test finds on the intent, so one + makes it
		// 4.
		assertEquals(4, view.g_nVol);
		tap(159, 160);				// -
		tap(159, 160);
		assertEquals(2, view.g_nVol);
		tap(239, 211);				// OK
		assertFalse(view.bSet);
		// OK saves the volume to prefs.
		assertEquals(2, prefs().getInt("g_nVol", -1));

		tap(87, 260);
		// With settings open, back closes them and the menu stays open.
		assertTrue(back());
		assertFalse(view.bSet);
		assertFalse(act.isFinishing());
	}

	@Test
	public void volumeStaysWithinZeroToTen()
	{
		tap(87, 260);
		// Twelve presses from 3 would reach 15; the value stops at 10, and twelve presses of -
		// stop at 0.
		for (int i = 0; i < 12; i++)
			tap(320, 160);
		assertEquals(10, view.g_nVol);
		for (int i = 0; i < 12; i++)
			tap(159, 160);
		assertEquals(0, view.g_nVol);
	}

	@Test
	public void choosingGenderAndCharacter()
	{
		tap(87, 180);				// Start
		// nStage is 0 on the menu, 1 on the gender page and 2 on the character page.
		assertEquals(1, view.nStage);
		tap(120, 190);				// male
		assertEquals(2, view.nStage);
		assertFalse(view.bGirl);
		tap(245, 285);				// next
		assertEquals(1, view.g_nSelIndex);
		tap(51, 285);				// previous
		assertEquals(0, view.g_nSelIndex);
		// Back steps from the character page to the gender page.
		assertTrue(back());
		assertEquals(1, view.nStage);
		tap(360, 190);				// female
		assertEquals(2, view.nStage);
		assertTrue(view.bGirl);
		tap(390, 284);				// return
		assertEquals(0, view.nStage);
	}

	@Test
	public void characterChoiceWrapsOnBothPages()
	{
		tap(87, 180);
		tap(120, 190);				// male: 3 characters
		tap(51, 285);
		// Previous wraps from 0 to the last index, 2, and next from 2 back to 0.
		assertEquals(2, view.g_nSelIndex);
		tap(245, 285);
		assertEquals(0, view.g_nSelIndex);
		back();
		tap(360, 190);				// female: 5 characters
		tap(51, 285);
		assertEquals(4, view.g_nSelIndex);
		tap(245, 285);
		assertEquals(0, view.g_nSelIndex);
		tap(51, 285);				// 4 is past the male page's last
		back();
		tap(120, 190);
		// Index 4 is past the male page's last character, so it resets to 0.
		assertEquals(0, view.g_nSelIndex);
	}

	@Test
	public void nameDialogTakesTheTypedName()
	{
		tap(87, 180);
		tap(120, 190);
		tap(384, 64);				// the name
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		EditText ed = dlg.findViewById(R.id.edname);
		// The field is preset to XXX.
		assertEquals("XXX", ed.getText().toString());
		ed.setText("Bob");
		dlg.findViewById(R.id.btnok).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dlg.isShowing());
		assertEquals("Bob", view.DRName);

		view.DRName = "";
		Bitmap empty = screen();
		view.DRName = "Bob";
		// Drawing with a blank name and with Bob gives different screens, so the name is drawn.
		assertFalse(screen().sameAs(empty));
	}

	@Test
	public void startingAGameHandsTheChoiceToHitPPGame() throws Exception
	{
		tap(87, 180);
		tap(360, 190);
		tap(245, 285);
		view.DRName = "Bob";
		tap(390, 203);				// Start game
		// nStart is 1 while the game starts, and taps are ignored meanwhile.
		assertEquals(1, field(view, "nStart"));
		tap(390, 284);				// ignored while the game starts
		assertEquals(2, view.nStage);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		// The start is only recorded after the 500 ms idle; request code 0.
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		Intent i = started.intent;
		assertEquals(0, started.requestCode);
		assertEquals(HitPPGame.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("bGirl", false));
		assertEquals(1, i.getIntExtra("g_nSelIndex", -1));
		// The untouched default volume of 3 is sent.
		assertEquals(3, i.getIntExtra("g_nVol", -1));
		assertEquals("Bob", i.getStringExtra("DRName"));
		// The choice is saved to prefs as well as sent on the intent.
		assertEquals(1, prefs().getInt("g_nSelIndex", -1));
		assertEquals("Bob", prefs().getString("DRName", null));

		// The game exits through its dialog and hands its result back.
		ActivityController<HitPPGame> game = Robolectric.buildActivity(HitPPGame.class, i).setup();
		game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(game.get().isFinishing());
		// The result is passed back with null data; it puts nStart back to 0, so the return tap
		// works again.
		shadowOf(act).receiveResult(i, shadowOf(game.get()).getResultCode(), null);
		assertEquals(0, field(view, "nStart"));
		tap(390, 284);
		assertEquals(0, view.nStage);
	}

	@Test
	public void tapsOutsideButtonsChangeNothing()
	{
		// Taps that hit no button leave the page and the settings unchanged.
		tap(300, 50);
		assertEquals(0, view.nStage);
		assertFalse(view.bSet);
		tap(87, 180);
		tap(240, 40);
		assertEquals(1, view.nStage);
	}
}
