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
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlashWebViewTest
{
	// The README's start: the launcher activity comes up, shows its page and buttons, and pauses and resumes.
	@Test
	public void startsInHost() throws Exception {
		ActivityController<FlashWebView> controller = Robolectric.buildActivity(FlashWebView.class).setup();
		FlashWebView activity = controller.get();

		assertEquals("file:///android_asset/mariocombat.html", shadowOf(activity.webview).getLastLoadedUrl());
		activity.getAssets().open("mariocombat.html").close();

		ViewGroup content = activity.findViewById(android.R.id.content);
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

		Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		content.getChildAt(3).draw(new Canvas(screen));
		assertEquals(0, screen.getPixel(400, 300)); // nothing above the row
		// Read near each button's top-left corner, clear of its word.
		int arrow = screen.getPixel(5, 405), action = screen.getPixel(725, 405);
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
			keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
			return super.dispatchKeyEvent(event);
		}
	}

	private final ActivityController<KeyRecordingFlashWebView> controller = Robolectric.buildActivity(KeyRecordingFlashWebView.class).setup();
	private final KeyRecordingFlashWebView activity = controller.get();

	private boolean touch(int action, float x, float y) {
		return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// Both fingers are down: the first at (x0, y0), the second at (x1, y1); the action is for the second.
	private boolean secondFinger(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		return activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void assertKeys(String... expected) {
		assertEquals(Arrays.asList(expected), activity.keys);
		activity.keys.clear();
	}

	@Test
	public void arrowButtonsPressAndReleaseTheirKeysAndVibrate() {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(touch(MotionEvent.ACTION_DOWN, 40, 440));
		assertKeys("down 21");
		assertEquals(10, shadowOf(vibrator).getMilliseconds());
		assertTrue(touch(MotionEvent.ACTION_UP, 40, 440));
		assertKeys("up 21");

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
		assertTrue(touch(MotionEvent.ACTION_MOVE, 120, 440));
		assertKeys("down 21", "up 21", "down 22");
		touch(MotionEvent.ACTION_UP, 120, 440);
		assertKeys("up 22");
	}

	@Test
	public void rightHandSlotPressesAAndItsLowerHalfSpaceToo() {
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
		assertTrue(secondFinger(MotionEvent.ACTION_POINTER_DOWN, 40, 440, 760, 460));
		assertKeys("down 21", "down 29", "down 62");
		assertTrue(secondFinger(MotionEvent.ACTION_POINTER_UP, 40, 440, 760, 460));
		assertKeys("up 62", "up 29");
		// After a second finger has lifted, the arrow's release is followed by one more tap of it.
		touch(MotionEvent.ACTION_UP, 40, 440);
		assertKeys("up 21", "down 21", "up 21");
	}

	@Test
	public void touchInTheRowOffTheButtonsIsConsumedAndSendsNoKey() {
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

		View.OnTouchListener onGame = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.webview, "mListenerInfo"), "mOnTouchListener");
		assertFalse(onGame.onTouch(activity.webview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0)));
		assertEquals(0, shadowOf(drawn(loadingText)).getTextHistoryCount());

		FlashWebView other = Robolectric.buildActivity(FlashWebView.class).setup().get();
		View otherText = ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(2);
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 440, 0));
		assertEquals(0, shadowOf(drawn(otherText)).getTextHistoryCount());
	}

	@Test
	public void backAsksBeforeQuittingAndNoGoesOn() {
		View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.webview, "mListenerInfo"), "mOnKeyListener");
		onKey.onKey(activity.webview, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertFalse(onKey.onKey(activity.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit Game", shadowOf(dialog).getTitle().toString());
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void musicIsMutedWhilePaused() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		controller.pause();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		controller.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		controller.pause().destroy();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
