/*
 * Runs a fullscreen landscape game screen: a WebView loads a local HTML page with JavaScript,
 * plugins and file access on, and an ad view, a loading message, drawn touch buttons and a
 * black-bars image are stacked over it, each view added later drawing above the ones before.
 * Touches on the bottom strip reach one shared listener, which tests them against the button
 * rectangles and turns them into key events sent through the activity to the focused WebView, so
 * the page sees arrow, A and space keys. The pressed-state fields, the arrows finger id and the
 * pointerUp flag are shared by every branch of that listener and carry a gesture across events.
 * The button geometry is only set when ArrowsView is constructed, so onCreate builds that view
 * before any touch can be handled. The lifecycle methods pause and resume WebView timers, mute the
 * music stream while paused and hand the saved WebView state back after recreation.
 */
package com.pritetra.mariocombat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

public class FlashWebView extends Activity
{	
	/**
	 * Set from the vibrator service in onCreate; every ACTION_DOWN pulses it for 10 ms, and so do
	 * other button presses and arrow swaps.
	 */
	private Vibrator v;
	/**
	 * Screen size read once in onCreate from the default display; every layout position and bitmap
	 * scale below is derived from these two values.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Button layout in pixels, filled by the ArrowsView constructor from the scaled left-arrow
	 * bitmap, and 0 until that runs. Example on an 800 by 480 screen where the left bitmap scales
	 * to 100 by 80: buttonWidth 100, buttonsY 400, left spans 0 to 100, right 100 to 200, up 600
	 * to 700 and the A/space column 700 to 800.
	 */
	private int buttonWidth;
	private int buttonsY;
	private int leftButtonX;
	private int rightButtonX;
	private int upButtonX;
	private int sButtonX;
	private int rButtonX;
	private int aButtonX;
	private int spaceButtonX;
	/**
	 * Top of the lower half of the right column: with a 40-pixel-high A image and buttonsY 400 it
	 * is 440, so a touch in that column between 400 and 440 presses A alone and one below 440
	 * presses A and space together.
	 */
	private int spaceButtonY;
	/**
	 * Pointer id of the finger holding left or right, so moves and lifts can follow that finger
	 * among several; -1 when no arrow is held.
	 */
	private int arrowsPointer = -1;
	/**
	 * Set to 1 by every ACTION_POINTER_UP and back to 0 only when an ACTION_UP releases a held
	 * button; while it is 1, each release by ACTION_UP or by an arrow swap also sends an extra
	 * down-up pair of that key.
	 */
	private int pointerUp = 0;
	private int pointerMoved = 0;
	/**
	 * Held flags, 1 while the matching key-down has been sent and its key-up has not; the release
	 * branches test them to decide which key-up to send.
	 */
	private int leftButtonPressed;
	private int rightButtonPressed;
	private int upButtonPressed;
	private int sButtonPressed;
	private int rButtonPressed;
	private int aButtonPressed;
	private int spaceButtonPressed;
	private Bitmap leftButton;
	private Bitmap rightButton;
	private Bitmap upButton;
	private Bitmap sButton;
	private Bitmap rButton;
	private Bitmap aButton;
	private Bitmap spaceButton;
    private Bitmap blackBars;
    /**
     * Both myTextView and ArrowsView assign these in their constructors, and onCreate builds
     * ArrowsView second, so its opaque white paints are the ones left in the fields.
     */
    private Paint paint;
    private Paint paint2;
    /**
     * 1 while the loading message should show; the first touch on the WebView or on the button
     * listener sets it to 0, and it is never set back.
     */
    private int drawLoadingText = 1;
    /**
     * Reference screen size the button and bar images are laid out for; each scaleBitmap
     * multiplies an image by screenWidth/800 across and screenHeight/480 down.
     */
    private int desiredWidth = 800;
    private int desiredHeight = 480;
    /**
     * onCreate's bundle, held until the first onResume applies it to the WebView and drops it.
     */
    private Bundle savedState;
    
    WebView webview;
    LinearLayout mLinearLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.d("FlashWebView", "onCreate called");
        super.onCreate(savedInstanceState);
        // Fullscreen and no-title are both requested before any content view is set, which
        // requestWindowFeature needs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Get width and height of screen.
        savedState = savedInstanceState;
    	Display display = getWindowManager().getDefaultDisplay();
    	screenWidth = display.getWidth();
    	screenHeight = display.getHeight();
    	
    	// webview is a field of this instance, so it is null on each fresh onCreate and the page
    	// is loaded from scratch here; any saved page state is applied later in onResume.
    	if(webview == null){
    		// Create a WebView.
        	webview = new WebView(this);
        	webview.setBackgroundColor(0xff000000);
        	
        	// Allow JavaScript in the WebView
    		webview.getSettings().setJavaScriptEnabled(true);
    		// Plugins let the page run embedded plugin content, and file access lets it read the
    		// packaged asset page.
    		webview.getSettings().setPluginsEnabled(true);
    		webview.getSettings().setAllowFileAccess(true);
    		webview.getSettings().setSupportZoom(false);
    		webview.getSettings().setBuiltInZoomControls(false);
    		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    		webview.setSoundEffectsEnabled(false);
    		
    		
    		// Load local html file.
    		webview.loadUrl("file:///android_asset/mariocombat.html");
    	}
		
		// ArrowsView must be built here, before touches arrive: its constructor sets buttonWidth,
		// buttonsY and the button x positions the touch listener tests.
		ArrowsView arrows = new ArrowsView(this);
		BlackBarsView blackbars = new BlackBarsView(this);
		myTextView loadingtext = new myTextView(this);
		
		// Set up the ad view shown below the WebView
		AdView admobView = new AdView(this);
		admobView.setBackgroundColor(0xff000000);
		admobView.setPrimaryTextColor(0xffffffff);
		admobView.setSecondaryTextColor(0xff888888);
		admobView.setKeywords("Android Game");
		admobView.setRequestInterval(30);
        
        // Create a LinearLayout to set the LayoutParams.
        mLinearLayout = new LinearLayout(this);
        mLinearLayout.addView(admobView);

        // Set layout to fill whole screen.
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mLayoutParams.setMargins(0, 0, 0, 0);
        // A screen 854 pixels wide gets 15 extra pixels of left padding, 854/5 + 15 = 185, against
        // 160 on an 800-wide screen. The top padding uses integer division, so a 480-high screen
        // gives 480/6*5 = 400, putting the ad in the bottom sixth, below the WebView's 480/5*4 =
        // 384 pixels.
        if(screenWidth == 854){
        	admobView.setPadding(screenWidth/5 + 15, screenHeight/6 * 5, 0, 0); // Ad view in landscape
        }else{
        	admobView.setPadding(screenWidth/5, screenHeight/6 * 5, 0, 0); // Ad view in landscape
        }
        
        // Set content of LinearLayout.
        setContentView(mLinearLayout, mLayoutParams);
        
        
        // Layout for WebView.
		addContentView(webview, new LinearLayout.LayoutParams(screenWidth, screenHeight/5*4));
		
		// Layout for Loading Text.
		addContentView(loadingtext, mLayoutParams);
        
        // Layout for arrows on screen.
        addContentView(arrows, mLayoutParams);
        
        // Layout for Black Bars.
        addContentView(blackbars, mLayoutParams);
		
		// Set default touch to the WebView.
		webview.requestFocus();
		
		// Catch the back button and ask before quitting
		webview.setOnKeyListener(new OnKeyListener() {
		    // Other keys return false and go on to the WebView as usual; a new dialog is built on
		    // each back press.
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // The back key is consumed on its down and its up, so the activity stays behind the
		        // dialog, and the dialog is shown on the down alone.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		        	// show confirm dialog
		        	AlertDialog.Builder builder = new AlertDialog.Builder(FlashWebView.this);
					
					// Cancelable, so pressing back while the dialog is up closes it without
					// quitting.
					builder.setCancelable(true);
					
					builder.setTitle("Quit Game");
					
					builder.setMessage("Are you sure you want to quit?");

					builder.setInverseBackgroundForced(true);
					
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Ends the whole process at once instead of finishing the activity, so
							// onPause and onDestroy are not run.
							System.exit(0);
						}
					});
					
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
		        }
		        return keyCode == KeyEvent.KEYCODE_BACK;
		    }
		});
		
		// Handle touches on the on-screen buttons and hide the loading text
		OnTouchListener myTouchListener = new OnTouchListener() {
			// Cases fall through: an ACTION_DOWN that hits no button runs on into the
			// ACTION_POINTER_DOWN checks and then ACTION_MOVE, and a move with no arrow held and
			// above buttonsY runs into the ACTION_UP release code. Each handled press or release
			// returns true at once; anything that breaks out of the switch ends in the final test
			// of the first finger's y.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(drawLoadingText == 1){
            		drawLoadingText = 0;
            	}
				
				int action = event.getAction();
    			// ACTION_MASK strips the pointer index bits, so a second finger's down or up
    			// matches its case whichever index it has.
    			switch (action & MotionEvent.ACTION_MASK) {
    			    case MotionEvent.ACTION_DOWN:
    			    {
    			    	float x = event.getX();
    			        float y = event.getY();
    			        
    			        Log.d("test", x + ", " + y);
    			        
    			        // Only the strip below buttonsY holds buttons, and each x range is open at
    			        // both ends, so with 100-pixel buttons a touch at exactly x = 100 hits
    			        // neither left nor right.
    			        if(y > buttonsY){
    			        	if(x > 0 && x < (leftButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)); // Left arrow
    			        		leftButtonPressed = 1;
    			        		// The first finger of a gesture gets pointer id 0, so that id is kept
    			        		// as the arrows finger.
    			        		arrowsPointer = 0;
    			        		Log.d("test", "Left");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	if(x > rightButtonX && x < (rightButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // Right arrow
    			        		rightButtonPressed = 1;
    			        		arrowsPointer = 0;
    			        		Log.d("test", "Right");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	if(x > upButtonX && x < (upButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)); // Up arrow
    			        		upButtonPressed = 1;
    			        		Log.d("test", "Up");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	// A and space share one column, A in the upper half from buttonsY and
    			        	// space below spaceButtonY, so a press in the lower half sends both
    			        	// the A and space key-downs.
    			        	if(x > spaceButtonX && x < (spaceButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); // Enter key 'a'
   			        			aButtonPressed = 1;
    			        		if(y > spaceButtonY){
    			        			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)); // Space
    			        		
    			        			spaceButtonPressed = 1;
    			        			Log.d("test", "Space");
    			        		}
    			        		
    			        		v.vibrate(10);
    			        		
    			        		return true;
    			        	}
    			        }
    			        
    			    	// Reached when the touch is above the strip or between buttons; the pulse
    			    	// still fires before falling through.
    			    	v.vibrate(10);
    			    	// Falls through to the pointer-down checks.
    			    }
    			    
    			    case MotionEvent.ACTION_POINTER_DOWN:{

    			    	// Index of the finger that went down, taken from the action's index bits;
    			    	// for an ACTION_DOWN falling through these bits are 0, so the same
    			    	// first-finger position is tested again.
    			    	int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			    	float x = event.getX(pointerIndex);
    			        float y = event.getY(pointerIndex);
    			        
    			        Log.d("test", "Pointer Down");
    			        
    			        if(y > buttonsY){
    			        	// leftButtonX is 0, so this covers the same span as the first-finger
    			        	// left test, but it stores the real pointer id of this finger.
    			        	if(x > leftButtonX && x < (leftButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)); // Left arrow
    			        		leftButtonPressed = 1;
    			        		arrowsPointer = event.getPointerId(pointerIndex);
    			        		Log.d("test", "Left");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	if(x > rightButtonX && x < (rightButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // Right arrow
    			        		rightButtonPressed = 1;
    			        		arrowsPointer = event.getPointerId(pointerIndex);
    			        		Log.d("test", "Right");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	// Up, A and space store no pointer id, so their release later depends
    			        	// only on which held flag is checked first, not on which finger lifts.
    			        	if(x > upButtonX && x < (upButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)); // Up arrow
    			        		upButtonPressed = 1;
    			        		Log.d("test", "Up");
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        	
    			        	if(x > spaceButtonX && x < (spaceButtonX + buttonWidth)){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); // Enter key 'a'
   			        			aButtonPressed = 1;
    			        		if(y > spaceButtonY){
    			        			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)); // Space
    			        		
    			        			spaceButtonPressed = 1;
    			        			Log.d("test", "Space");
    			        		}
    			        		v.vibrate(10);
    			        		return true;
    			        	}
    			        }
    			        
    			       
    			    }
    			        
    			    // The arrows finger is tracked by the pointer id saved in arrowsPointer, so sliding
    			    // one finger from left to right swaps the held key without lifting. A value of
    			    // -1 means no arrow is held, and the finger is not read.
    			    case MotionEvent.ACTION_MOVE: {

    			    	if(arrowsPointer != -1){
    			    		// The index is looked up from the id on each move, since a finger's
    			    		// index can shift as other fingers come and go.
    			    		int arrowsIndex = event.findPointerIndex(arrowsPointer);
    			    		float x = event.getX(arrowsIndex);
        			        float y = event.getY(arrowsIndex);
        			        
        			        // When the arrows finger moves up out of the strip neither branch
        			        // runs, so the held arrow stays held until that finger lifts.
        			        if(y > buttonsY){
	        			    	// On entering the left span with left not held, right is released
	        			    	// first, with an extra down-up pair of right when pointerUp is 1,
	        			    	// and then the left key-down is sent.
	        			    	if(x > 0 && x < (leftButtonX + buttonWidth)){
	        			    		if(leftButtonPressed == 0){
	        			    			v.vibrate(10);
	        			    			if(rightButtonPressed != 0){
	        			    				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
	        			    				rightButtonPressed = 0;
	        			    				if(pointerUp == 1){
	        			    	        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	        			    	        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
	        			    	        	}
	        			    			}
		        			    		
		        			    		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)); // Left arrow
			        		        	leftButtonPressed = 1;
	        			    		}
			        			}
	        			    	
	        			    	// This test has no upper bound, so any position right of
	        			    	// rightButtonX, including over the up or A columns, swaps to or
	        			    	// keeps right.
	        			    	if(x > rightButtonX){
	        			    		if(rightButtonPressed == 0){
	        			    			v.vibrate(10);
	        			    			if(leftButtonPressed != 0){
	        			        			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
	        			        			leftButtonPressed = 0;
	        			        			if(pointerUp == 1){
	    			    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
	    			    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
	    			    			        }
	        			        		}
        			        			
	        			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // Right arrow
			        		        	rightButtonPressed = 1;
	        			    		}
	        			    	}
        			    	}

		        			// Every move while an arrow is held is consumed here, so it never
		        			// reaches the release code below.
		        			return true;
		        		}
    			    	
    			    	// With no arrow held, a move in the strip is consumed; a move above it
    			    	// carries on into the ACTION_UP case and releases whatever button is held.
    			    	if(event.getY() > buttonsY){
    			    		return true;
    			    	}
    			    }
    			        
    			    // Releases at most one held button per event, checked in the order left,
    			    // right, up, space, A; space also releases A, since a lower-half press holds
    			    // both. When pointerUp is 1 the released key also gets an extra down-up pair
    			    // and pointerUp is cleared; releasing an arrow also resets arrowsPointer.
    			    case MotionEvent.ACTION_UP:{
    			    	if(leftButtonPressed == 1){
    			    		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    			        	
    			        	if(pointerUp == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    			        		pointerUp = 0;
    			        	}
    			        	
    			        	leftButtonPressed = 0;
    			        	arrowsPointer = -1;
    			        	return true;
    			        }else if(rightButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    			        	
    			        	if(pointerUp == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    			        		pointerUp = 0;
    			        	}	        	
    			        	rightButtonPressed = 0;
    			        	arrowsPointer = -1;
    			        	return true;
    			        }else if(upButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    			        	
    			        	if(pointerUp == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    			        		pointerUp = 0;
    			        	}
    			        	upButtonPressed = 0;
    			        	return true;
    			        }else if(spaceButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
    			        	
    			        	if(pointerUp == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
    			        		pointerUp = 0;
    			        	}
    			        	spaceButtonPressed = 0;
    			        	if(aButtonPressed == 1){
        			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        			        	
        			        	if(pointerUp == 1){
        			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        			        		pointerUp = 0;
        			        	}
        			        	aButtonPressed = 0;
    			        	}
    			        	return true;
    			        }else if(aButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    			        	
    			        	if(pointerUp == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    			        		pointerUp = 0;
    			        	}
    			        	
    			        	aButtonPressed = 0;
    			        	return true;
    			        }
    			        
    			        // An up with no held button leaves the switch, so only a real pointer up below
    			        // marks a second finger as lifted.
    			        break;
    			    }
    			        
    			    // Time to get kinda hacky...if we get a pointer up and the pointer isn't
    			    // the arrows pointer then we know the arrows are waiting for the next
    			    // ACTION_UP event, so we'll tell the UP event handler that it's no longer
    			    // necessary to let the arrows know that it's coming.
    			    case MotionEvent.ACTION_POINTER_UP:{
    			    	// pointerUp is set for every lifted extra finger, whether or not that
    			    	// finger held a button.
    			    	int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			    	pointerUp = 1;
    			    	
    			    	// If the lifted finger is the arrows finger, its left or right key-up is
    			    	// sent; otherwise the first held of up, space with A, or A is released,
    			    	// whichever finger actually held it.
    			    	if(arrowsPointer == event.getPointerId(pointerIndex)){
    			    		if(leftButtonPressed == 1){
    			        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
    		        			leftButtonPressed = 0;
    		        			arrowsPointer = -1;
    	        			}
        			    	
        			        if(rightButtonPressed == 1){
        			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        			        	rightButtonPressed = 0;
        			        	arrowsPointer = -1;
        			        }
        			        
    			    		arrowsPointer = -1;	
    			    		return true;
    			    	}else if(upButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    			        	upButtonPressed = 0;
    			        	return true;
    			        }else if(spaceButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
    			        	spaceButtonPressed = 0;
    			        	if(aButtonPressed == 1){
        			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        			        	aButtonPressed = 0;
    			        	}
    			        	
    			        	return true;
    			        }else if(aButtonPressed == 1){
    			        	dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    			        	aButtonPressed = 0;
    			        	return true;
    			        }
    			        
    			        break;
    			    }
    			}
    			
    			// In here for the arrows to work
    			float y = event.getY();
		        // Returning true for a first finger in the strip is what keeps the later moves and
		        // lifts of that gesture coming to this listener; false above the strip leaves the
		        // touch unhandled here.
		        if(y > buttonsY){
		        	return true;
		        }else{
		        	return false;
		        }
            }
		};
		
		// Only clears the loading flag and returns false, so the WebView still handles every touch
		// itself.
		webview.setOnTouchListener(new OnTouchListener() {
			@Override
				public boolean onTouch(View view, MotionEvent event) {
				if(drawLoadingText == 1){
            		drawLoadingText = 0;
            	}
				return false;
			}
        });
		 
		// The button listener goes on the root layout and on the ad view, the views beneath the
		// strip the WebView leaves uncovered; no listener is set on the overlay views drawn above
		// them.
		mLinearLayout.setOnTouchListener(myTouchListener);
		admobView.setOnTouchListener(myTouchListener);
        
	}
    
  //Override onPause(), onResume(), and onDestroy().
    @Override
    public void onPause() {
	    Log.d("FlashWebView", "onPause called");
        super.onPause();
        // Mutes the music stream for the whole device while paused; onResume and onDestroy both
        // unmute it.
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
        
        // pauseTimers acts process-wide, pausing JavaScript timers and layout for every WebView in
        // the app, not only this one.
        webview.pauseTimers();
    } 

    // The WebView state goes into the Bundle that the system keeps and gives back to onCreate when
    // it recreates the activity, and onResume restores it from there once.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webview.saveState(outState);
    }

    @Override
    public void onResume() {
    	Log.d("FlashWebView", "onResume called");
        super.onResume(); 
        webview.resumeTimers();
        // The bundle is applied once and then cleared, so later resumes of this same instance keep
        // the live page.
        if(savedState != null){
        	webview.restoreState(savedState);
        	savedState = null;
        }
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
    
    @Override
    protected void onDestroy() {
    	Log.d("FlashWebView", "onDestroy called");
        super.onDestroy();
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
    
    /**
     * Draws the loading message over the game while drawLoadingText is 1, reading the shared
     * paints and the screen size at draw time.
     */
    public class myTextView extends View {
		
		public myTextView(Context context) {
			super(context);

			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(28);
			
			paint2 = new Paint();
			paint2.setColor(Color.WHITE);
			paint2.setTextSize(18);
			
			// On SDK level 7 the paints turn black, and onDraw shows the download wording instead
			// of the plugin wording.
			if(Build.VERSION.SDK_INT == 7){
    			paint.setColor(Color.BLACK);
    			paint2.setColor(Color.BLACK);
    		}
			// The text is translucent. The alpha is set after the colours, as setColor replaces it.
			paint.setAlpha(150);
			paint2.setAlpha(150);
		}
 
		@Override protected void onDraw(Canvas canvas) {
			// Both lines start a quarter across, at heights of a fifth and a half of the screen:
			// on 800 by 480 that is (200, 96) and (200, 240).
			if(drawLoadingText == 1){
				if(Build.VERSION.SDK_INT == 7){
					canvas.drawText("Downloading Flash Game...", screenWidth/4, screenHeight/5, paint);
					canvas.drawText("Make sure you have an internet connection.", screenWidth/4, screenHeight/2, paint2);
				}else{
					canvas.drawText("Loading Flash Game...", screenWidth/4, screenHeight/5, paint);
					canvas.drawText("Make sure you have flash enabled.", screenWidth/4, screenHeight/2, paint2);
				}
			}
		}
	}
    
    // Movement Button view
    public class ArrowsView extends View {
		
		
		
		/**
		 * Decodes and scales each button image, halves the height of space and A so they stack in
		 * one column, then derives every button position from the scaled left image.
		 */
		public ArrowsView(Context context) {
			super(context);
			
			paint = new Paint();
			paint.setAlpha(255);
			paint.setColor(Color.WHITE);
			paint.setTextSize(28);
			
			paint2 = new Paint();
			paint2.setAlpha(255);
			paint2.setColor(Color.WHITE);
			paint2.setTextSize(18);
			
			leftButton = BitmapFactory.decodeResource(getResources(), R.drawable.left);
	        leftButton = scaleBitmap(leftButton, true);
	        
	        rightButton = BitmapFactory.decodeResource(getResources(), R.drawable.right);
	        rightButton = scaleBitmap(rightButton, true);
	        
	        rButton = BitmapFactory.decodeResource(getResources(), R.drawable.r);
	        rButton = scaleBitmap(rButton, true);
	        
	        sButton = BitmapFactory.decodeResource(getResources(), R.drawable.down);
	        sButton = scaleBitmap(sButton, true);
	        
	        upButton = BitmapFactory.decodeResource(getResources(), R.drawable.up);
	        upButton = scaleBitmap(upButton, true);
	        
	        spaceButton = BitmapFactory.decodeResource(getResources(), R.drawable.space);
	        spaceButton = scaleBitmap(spaceButton, true);
	        // The halved height is what lets space sit below A: spaceButtonY becomes buttonsY plus
	        // A's halved height.
	        spaceButton = Bitmap.createScaledBitmap(spaceButton, spaceButton.getWidth(), spaceButton.getHeight()/2, true);
	        
	        aButton = BitmapFactory.decodeResource(getResources(), R.drawable.a);
	        aButton = scaleBitmap(aButton, true);
	        aButton = Bitmap.createScaledBitmap(aButton, aButton.getWidth(), aButton.getHeight()/2, true);
	        
	        // Every column is taken to be buttonWidth wide and the strip as tall as the left
	        // image, whatever size the other images scale to.
	        buttonWidth = leftButton.getWidth();
	        buttonsY = screenHeight-leftButton.getHeight();
	        leftButtonX = 0;
	        rightButtonX = buttonWidth;
	        upButtonX = screenWidth-buttonWidth*2;
	        spaceButtonX = screenWidth-buttonWidth;
	        spaceButtonY = buttonsY+aButton.getHeight();
	        aButtonX = spaceButtonX;
		}
		
		/**
		 * Trims 16 pixels across and 2 down from the source size, scales by the screen's ratio to
		 * 800 by 480, and truncates to int. Example: a 116 by 82 image on an 854 by 480 screen
		 * gives 100/800*854 = 106.75, so 106 wide, and 80/480*480 = 80 high.
		 */
		public Bitmap scaleBitmap(Bitmap b, boolean antialias){
			float dWidth = desiredWidth;
        	float dHeight = desiredHeight;
        	float bWidth = (float) b.getWidth()-16;
        	float bHeight = (float) b.getHeight()-2;
        	float widthMultiplier = (bWidth/dWidth);
        	float heightMulitplier = (bHeight/dHeight);
        	float newWidth = ((float)screenWidth*widthMultiplier);
        	float newHeight = ((float)screenHeight*heightMulitplier);
        	return Bitmap.createScaledBitmap(b, (int)newWidth, (int)newHeight, antialias);
		}
		
		/**
		 * Draws at the same positions the touch listener tests, with A at buttonsY and space at
		 * spaceButtonY in the right column.
		 */
		@Override protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(leftButton, leftButtonX, buttonsY, null);
			canvas.drawBitmap(rightButton, rightButtonX, buttonsY, null);
			canvas.drawBitmap(upButton, upButtonX, buttonsY, null);
			canvas.drawBitmap(spaceButton, spaceButtonX, spaceButtonY, null);
			canvas.drawBitmap(aButton, aButtonX, buttonsY, null);
		}
	}
    
    // Black Bar View
    public class BlackBarsView extends View {
		
		
		
		/**
		 * Added last in onCreate, so this image is drawn over the WebView, the loading text and
		 * the buttons.
		 */
		public BlackBarsView(Context context) {
			super(context);
			
	        blackBars = BitmapFactory.decodeResource(getResources(), R.drawable.blackbars);
	        blackBars = scaleBitmap(blackBars, true);        
		}
		
		/**
		 * Same scaling as ArrowsView's but with no trim: an 800 by 480 image on an 854 by 480
		 * screen becomes exactly 854 by 480.
		 */
		public Bitmap scaleBitmap(Bitmap b, boolean antialias){
			float dWidth = desiredWidth;
        	float dHeight = desiredHeight;
        	float bWidth = (float) b.getWidth();
        	float bHeight = (float) b.getHeight();
        	float widthMultiplier = (bWidth/dWidth);
        	float heightMulitplier = (bHeight/dHeight);
        	float newWidth = ((float)screenWidth*widthMultiplier);
        	float newHeight = ((float)screenHeight*heightMulitplier);
        	return Bitmap.createScaledBitmap(b, (int)newWidth, (int)newHeight, antialias);
		}
		
		@Override protected void onDraw(Canvas canvas) {
			// Drawn from the top-left corner with no paint, so the bitmap's own alpha decides what
			// shows through beneath it.
			canvas.drawBitmap(blackBars, 0, 0, null);
		}
	}
}
