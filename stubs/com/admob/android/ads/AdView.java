// Stand-in for the ad network's banner view, whose SDK can't be had here. It is a plain view that
// shows no ad and requests none; its setters only take what onCreate hands them.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context) {
		super(context);
	}

	public void setPrimaryTextColor(int color) {
	}

	public void setSecondaryTextColor(int color) {
	}

	public void setKeywords(String keywords) {
	}

	public void setRequestInterval(int seconds) {
	}
}
