package com.pritetra.mariocombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
}
