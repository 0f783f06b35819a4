package com.zennolor.avc.pj.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter of the multi-mode spinner: each item's "image" is a Bitmap and its "title" a String,
 * shown in the list and in the drop-down. SimpleAdapter binds the text itself; a Bitmap it cannot
 * bind, so the view binder sets it on the ImageView.
 */
public class SpinnerAdapter extends SimpleAdapter {

	public SpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(android.view.View view, Object value, String text) {
				if (view instanceof ImageView && value instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) value);
					return true;
				}
				return false;
			}
		});
	}
}
