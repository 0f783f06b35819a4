package com.zennolor.avc.pj;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a string resource as a toast for about the given time (800 to 5000 ms, longer than a
 * toast's own lengths allow). The task itself ends at once, so it does not hold the serial
 * executor that the app's other tasks wait behind; the toast is kept up and taken down by a
 * handler on the main thread.
 */
public class QuickToastTask extends AsyncTask<String, Void, Void> {
	/** A toast shown again at this period stays up without a gap. */
	private static final int RESHOW_MILLIS = 1500;

	private final Context m_context;
	private final int m_stringResId;
	private final int m_millis;

	public QuickToastTask(Context context, int stringResId, int millis) {
		m_context = context;
		m_stringResId = stringResId;
		m_millis = millis;
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final Toast toast = Toast.makeText(m_context, m_stringResId, Toast.LENGTH_SHORT);
		toast.show();
		for (int elapsed = RESHOW_MILLIS; elapsed < m_millis; elapsed += RESHOW_MILLIS) {
			handler.postDelayed(toast::show, elapsed);
		}
		handler.postDelayed(toast::cancel, m_millis);
	}
}
