/*
 * Passes each size change of this layout to the activity registered with setActivity, so that
 * activity can recompute its window size. A registered WMLiveActivity takes precedence over a
 * WMMarkerActivity, and with neither only a warning is logged.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class WMLiveMainLayout extends RelativeLayout {

	private WMLiveActivity ml_WMLiveActivity = null;
	private WMMarkerActivity ml_WMMarkerActivity = null;

	public WMLiveMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ml_WMLiveActivity = null;
		ml_WMMarkerActivity = null;
	}

	/**
	 * Each overload sets only its own field, so both activities can be registered at once.
	 */
	public void setActivity(WMLiveActivity wMLiveActivity) {
		ml_WMLiveActivity = wMLiveActivity;
	}
	public void setActivity(WMMarkerActivity wMMarkerActivity) {
		ml_WMMarkerActivity = wMMarkerActivity;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (ml_WMLiveActivity != null) {
			ml_WMLiveActivity.calcWindowSize();
		} else if (ml_WMMarkerActivity != null) {
			ml_WMMarkerActivity.calcWindowSize();
		}
		else {
			Log.d("Warning", "Warning");
		}
	}
}
