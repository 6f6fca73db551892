/*
 * Robolectric tests drive the game activity on a fixed 800 by 480 landscape screen. They cover the
 * views built at start, the button row along the bottom that turns touches into key events and
 * vibration, the loading text, the back-key quit dialog, music muting across pause, and page
 * restore after recreation. Most tests share one recording activity made by the field
 * initializers. Helper methods build single- and multi-pointer MotionEvents, and assertKeys checks
 * and clears the recorded key stream.
 */
package com.pritetra.mariocombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give an 800 by 480 px landscape screen at mdpi, where one dp is one pixel, so the
 * touch coordinates and pixel reads below are screen pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlashWebViewTest
{
	// The README's start: the launcher activity comes up, shows its page and buttons, and pauses and resumes.
	@Test
	public void startsInHost() throws Exception {
		// setup() takes the activity through create, start and resume, so the page is loaded and
		// the views are attached before any assertion.
		ActivityController<FlashWebView> controller = Robolectric.buildActivity(FlashWebView.class).setup();
		FlashWebView activity = controller.get();

		assertEquals("file:///android_asset/mariocombat.html", shadowOf(activity.webview).getLastLoadedUrl());
		activity.getAssets().open("mariocombat.html").close();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The children come in a fixed order: ad layout, WebView, loading text, arrows, black
		// bars. Later tests fetch the loading text by index 2, so that order must hold.
		assertEquals(5, content.getChildCount());
		assertEquals(activity.mLinearLayout, content.getChildAt(0));
		assertEquals(activity.webview, content.getChildAt(1));
		assertTrue(content.getChildAt(2) instanceof FlashWebView.myTextView);
		assertTrue(content.getChildAt(3) instanceof FlashWebView.ArrowsView);
		assertTrue(content.getChildAt(4) instanceof FlashWebView.BlackBarsView);
		View ad = activity.mLinearLayout.getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertEquals(160, ad.getPaddingLeft());
		assertEquals(400, ad.getPaddingTop());

		// Only the arrows view is drawn into a screen-sized bitmap, so a pixel value of 0 is fully
		// transparent: no button paint there.
		Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		content.getChildAt(3).draw(new Canvas(screen));
		assertEquals(0, screen.getPixel(400, 300)); // nothing above the row
		// Read near each button's top-left corner, clear of its word.
		int arrow = screen.getPixel(5, 405), action = screen.getPixel(725, 405);
		// Left, right and up share one fill colour, and the action button has another; each probe
		// sits inside the button that the touch tests below press.
		assertEquals(arrow, screen.getPixel(85, 405)); // right
		assertEquals(arrow, screen.getPixel(645, 405)); // up
		assertEquals(action, screen.getPixel(725, 445)); // space below 'a'
		assertTrue(arrow != action && arrow != 0 && action != 0);
		assertEquals(0, screen.getPixel(400, 405)); // no button in the middle of the row

		controller.pause().resume();
	}

	// The activity as it runs, with a record of the key events that it dispatches.
	public static class KeyRecordingFlashWebView extends FlashWebView
	{
		final List<String> keys = new ArrayList<String>();

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Entries read like "down 21". The numbers are Android key codes: 21 is DPAD_LEFT, 22
			// DPAD_RIGHT, 19 DPAD_UP, 29 A and 62 SPACE.
			keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
			// The event still goes to the activity's own handling, so recording changes nothing
			// the game sees.
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * JUnit makes a new test-class instance for each test, so every test starts with its own
	 * resumed activity and an empty key list.
	 */
	private final ActivityController<KeyRecordingFlashWebView> controller = Robolectric.buildActivity(KeyRecordingFlashWebView.class).setup();
	private final KeyRecordingFlashWebView activity = controller.get();

	private boolean touch(int action, float x, float y) {
		// Builds a one-pointer event at time 0 with no meta state; the result is whether the
		// activity consumed it.
		return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// Fingers with the given pointer ids at the given (x, y) pairs; a pointer action carries its finger's index.
	private boolean fingers(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the coordinates come meta state 0, button state 0, x and y precision 1, device 0,
		// edge flags 0, source 0 and flags 0.
		return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// Both fingers are down: the first at (x0, y0), the second at (x1, y1); the action is for the second.
	private boolean secondFinger(int action, float x0, float y0, float x1, float y1) {
		// Pointer index 1 goes into the action's index bits: ACTION_POINTER_DOWN (5) becomes 5 | 1
		// << 8 = 261.
		return fingers(action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, x0, y0, x1, y1);
	}

	private void assertKeys(String... expected) {
		// Comparing and then clearing means each call checks only the keys sent since the previous
		// call.
		assertEquals(Arrays.asList(expected), activity.keys);
		activity.keys.clear();
	}

	@Test
	public void arrowButtonsPressAndReleaseTheirKeysAndVibrate() {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// (40, 440) lies on the left arrow; a press sends DPAD_LEFT down and a 10 ms vibration.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 40, 440));
		assertKeys("down 21");
		assertEquals(10, shadowOf(vibrator).getMilliseconds());
		assertTrue(touch(MotionEvent.ACTION_UP, 40, 440));
		assertKeys("up 21");

		// x 120 is the right arrow (22) and x 680 the up arrow (19), both in the row at y 440.
		touch(MotionEvent.ACTION_DOWN, 120, 440);
		touch(MotionEvent.ACTION_UP, 120, 440);
		assertKeys("down 22", "up 22");
		touch(MotionEvent.ACTION_DOWN, 680, 440);
		touch(MotionEvent.ACTION_UP, 680, 440);
		assertKeys("down 19", "up 19");
	}

	@Test
	public void slidingTheArrowsFingerFromLeftOntoRightSwapsTheKeys() {
		touch(MotionEvent.ACTION_DOWN, 40, 440);
		// One move event that crosses buttons releases the old key before pressing the new one,
		// and the move is consumed.
		assertTrue(touch(MotionEvent.ACTION_MOVE, 120, 440));
		assertKeys("down 21", "up 21", "down 22");
		touch(MotionEvent.ACTION_UP, 120, 440);
		assertKeys("up 22");
	}

	@Test
	public void rightHandSlotPressesAAndItsLowerHalfSpaceToo() {
		// At y 420 the action button sends only A. At y 460 it adds SPACE, pressed after A and
		// released before it.
		touch(MotionEvent.ACTION_DOWN, 760, 420);
		touch(MotionEvent.ACTION_UP, 760, 420);
		assertKeys("down 29", "up 29");
		touch(MotionEvent.ACTION_DOWN, 760, 460);
		touch(MotionEvent.ACTION_UP, 760, 460);
		assertKeys("down 29", "down 62", "up 62", "up 29");
	}

	@Test
	public void secondFingerOnAnActionButtonPressesAndReleasesOnItsOwn() {
		touch(MotionEvent.ACTION_DOWN, 40, 440);
		// The second pointer, index 1 at (760, 460), presses A and SPACE while the first finger
		// keeps LEFT held.
		assertTrue(secondFinger(MotionEvent.ACTION_POINTER_DOWN, 40, 440, 760, 460));
		assertKeys("down 21", "down 29", "down 62");
		assertTrue(secondFinger(MotionEvent.ACTION_POINTER_UP, 40, 440, 760, 460));
		assertKeys("up 62", "up 29");
		// After a second finger has lifted, the arrow's release is followed by one more tap of it.
		touch(MotionEvent.ACTION_UP, 40, 440);
		assertKeys("up 21", "down 21", "up 21");
	}

	@Test
	public void arrowsOnTheSecondFingerFollowItAfterTheFirstLifts() {
		touch(MotionEvent.ACTION_DOWN, 680, 440);
		secondFinger(MotionEvent.ACTION_POINTER_DOWN, 680, 440, 40, 440);
		// With no index bits, the pointer-up is for index 0, pointer id 0, so UP is released and
		// the second finger keeps LEFT.
		assertTrue(fingers(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 680, 440, 40, 440));
		assertKeys("down 19", "down 21", "up 19");
		// The arrows finger is now the only one, at index 0.
		assertTrue(fingers(MotionEvent.ACTION_MOVE, new int[] {1}, 120, 440));
		// Moving onto the right arrow releases LEFT, taps it once more because a finger lifted
		// beside another, then presses RIGHT.
		assertKeys("up 21", "down 21", "up 21", "down 22");
	}

	@Test
	public void touchInTheRowOffTheButtonsIsConsumedAndSendsNoKey() {
		// x 400 falls between the left and right groups, so the touch is taken yet maps to no
		// button.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 400, 440));
		assertTrue(touch(MotionEvent.ACTION_UP, 400, 440));
		assertKeys();
		// No finger lifted beside another, so the next arrow press is released once.
		touch(MotionEvent.ACTION_DOWN, 40, 440);
		touch(MotionEvent.ACTION_UP, 40, 440);
		assertKeys("down 21", "up 21");
		// Above the row the touch goes on to the game.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 400, 100));
	}

	/**
	 * The Canvas is returned rather than the bitmap so Robolectric's shadow can list the text
	 * drawn on it.
	 */
	private Canvas drawn(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return canvas;
	}

	@Test
	public void loadingTextIsDrawnUntilTheFirstTouchOnTheGameOrTheButtons() {
		View loadingText = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(2);
		Canvas canvas = drawn(loadingText);
		assertEquals(2, shadowOf(canvas).getTextHistoryCount());
		assertEquals("Loading Flash Game...", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("Make sure you have flash enabled.", shadowOf(canvas).getDrawnTextEvent(1).text);

		// View keeps its touch listener in private framework fields with no getter, so reflection
		// reads it; this depends on those field names.
		View.OnTouchListener onGame = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.webview, "mListenerInfo"), "mOnTouchListener");
		// A touch on the game returns false, so the WebView still gets it, and the loading text
		// then draws nothing.
		assertFalse(onGame.onTouch(activity.webview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0)));
		assertEquals(0, shadowOf(drawn(loadingText)).getTextHistoryCount());

		// A fresh activity checks the other path: a first touch in the button row also hides the
		// loading text.
		FlashWebView other = Robolectric.buildActivity(FlashWebView.class).setup().get();
		View otherText = ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(2);
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 440, 0));
		assertEquals(0, shadowOf(drawn(otherText)).getTextHistoryCount());
	}

	@Test
	public void backAsksBeforeQuittingAndNoGoesOn() {
		View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.webview, "mListenerInfo"), "mOnKeyListener");
		// A key other than back opens no dialog.
		onKey.onKey(activity.webview, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Back is consumed on its down and its up, and one dialog asks.
		assertTrue(onKey.onKey(activity.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(onKey.onKey(activity.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// The up event shows no second dialog; the one from the down stays on screen.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());
		assertEquals("Quit Game", shadowOf(dialog).getTitle().toString());
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the queued dismissal happen before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void musicIsMutedWhilePaused() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Pausing mutes STREAM_MUSIC and resuming unmutes it; destroying straight after a pause
		// also leaves it unmuted.
		controller.pause();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		controller.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		controller.pause().destroy();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void pageIsSavedWithTheActivityAndRestoredOnceWhenItIsRecreated() {
		// The game's page moves on in the WebView's history, as it does while it is played.
		shadowOf(activity.webview).pushEntryToHistory("file:///android_asset/mariocombat.html#saved");
		Bundle saved = new Bundle();
		// Saving between pause and stop follows the normal lifecycle order, and the bundle then
		// holds the WebView's state.
		controller.pause().saveInstanceState(saved).stop().destroy();

		// setup(saved) hands the bundle to the new activity's creation, as the system does on
		// recreation.
		ActivityController<FlashWebView> recreated = Robolectric.buildActivity(FlashWebView.class).setup(saved);
		WebView page = recreated.get().webview;
		// The restored page is the saved history entry, not the asset start page.
		assertEquals("file:///android_asset/mariocombat.html#saved", page.getUrl());
		shadowOf(page).pushEntryToHistory("file:///android_asset/mariocombat.html#later");
		// A later pause and resume leave the newer "#later" entry in place, so the saved state is
		// applied only once.
		recreated.pause().resume();
		assertEquals("file:///android_asset/mariocombat.html#later", page.getUrl());
	}
}
