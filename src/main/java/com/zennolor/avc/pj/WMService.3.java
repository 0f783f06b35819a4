package com.zennolor.avc.pj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.util.ArrayList;
import java.util.List;

/*
 * This file shows part of the WMService class. It covers the marker save info, screenshot,
 * menu setting, disconnect alarm, projector search thread and Wi-Fi lock handling. The members
 * below are declared in other parts of the class and are used here:
 *
 *   private void searchPj(boolean userCtrl)
 *   private void startContentObserver()
 *   private void stopContentObserver()
 *   public String getBucketId(String dir_path)
 *   public void onError(int type, int errCode)
 */
public class WMService extends Service implements ISendPoolCompleteEventListener {
	private static final byte VERSION = 0x04;

	private String m_IP;

	private List<ProjectorStatus> projectorStatusList = null;
	private Thread searchThread = null;
	private boolean isSearchCancel = false;

	private boolean m_isLive = false;
	private boolean m_isPeriodical = false;
	private boolean isSearchComplete;

	private long m_searchPjCount = 0;
	private ProjectorStatusListOperation m_clPjListOpt;

	private String m_sMarkerSavePath = "";
	private long m_sNumOfMarkerSave = 0;
	private String m_sMakerSaveBucketId = "";

	private VueMagicOperation m_clVuMgicOpt;
	private Thread searchVueMagicThread;

	private boolean m_bActivityDisplay;

	private WifiManager.WifiLock m_clWifiLock;

	private String m_wide;

	private void setInfoMakerSave() {
		m_sMarkerSavePath = Environment.getExternalStorageDirectory().getPath() + "/Marker";
		m_sMakerSaveBucketId = getBucketId(m_sMarkerSavePath);
		m_sNumOfMarkerSave = getInfoNumOfMarkerSave(m_sMakerSaveBucketId);
	}

	// Counts the png/jpg images stored in the marker save bucket.
	private long getInfoNumOfMarkerSave(String sBucketId) {
		long lNum = 0;
		if (sBucketId != null && !sBucketId.equals("")) {
			// The selection binds the field m_sMakerSaveBucketId rather than the argument, so
			// setInfoMakerSave assigns that field before calling here. The patterns match paths
			// ending in png, jpg or jpeg.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{"datetaken", "_data", "_id", "_size"},
					"(_data like '%png' or _data like '%jpg' or _data like '%jpeg') AND (bucket_id = ?)",
					new String[]{m_sMakerSaveBucketId}, "datetaken desc");
			if (cursor != null) {
				lNum = cursor.getCount();
				cursor.close();
			}
		}
		return lNum;
	}

	/**
	 * Screenshots are sent only when both pwp and oneshot are true. Otherwise the content observer
	 * is stopped, and the resulting flag is persisted through PwpinfoController.
	 */
	protected void setSendScreenShot(boolean pwp, boolean oneshot) {

		boolean bSendScr = false;
		if (pwp && oneshot) {

			startContentObserver();
			bSendScr = true;
			Log.d("setSendScreenShot", "true");
		} else {

			stopContentObserver();
			bSendScr = false;
			Log.d("setSendScreenShot", "false");
		}
		PwpinfoController.getInstance(getApplicationContext()).setSendScreenShotPc(bSendScr);
	}

	protected void getMenuOneShot() {
		m_oneshot_flg = PwpinfoController.getInstance(getApplicationContext()).getMenuOneShotPc();
	}

	protected void setMenuOneShot(boolean oneshot_flg) {
		m_oneshot_flg = oneshot_flg;
		PwpinfoController.getInstance(getApplicationContext()).setMenuOneShotPc(m_oneshot_flg);
	}

	protected void DisconnectAlarmSet() {
		int min = 0;
		if (m_timeout_min.equals("10")) {
			min = 10;
		} else if (m_timeout_min.equals("30")) {
			min = 30;
		} else if (m_timeout_min.equals("60")) {
			min = 60;
		}
		// Only "10", "30" and "60" map to minutes. Any other value leaves min at 0, which cancels
		// instead of arming, as does not being live or the activity being displayed.
		if (false == m_isLive || min <= 0 || true == m_bActivityDisplay) {
			DisconnectAlarmCancel();
			return;
		}
		Log.d("DisconnectAlarm", "SET:" + min);


		Context clContext = this.getBaseContext();

		Intent i_service = new Intent(this, WMService.class);
		i_service.putExtra("WMALARM", "DisconnectAlarm");

		PendingIntent pintent = PendingIntent.getService(clContext, 0, i_service, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarm = (AlarmManager) clContext.getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. For
		// "30" the alarm fires 30 * 60 * 1000 = 1,800,000 ms from now, and the int product fits
		// because 60 minutes is only 3,600,000.
		long current = SystemClock.elapsedRealtime();
		if (alarm != null) {
			// Below API 19 set() is used; API 19 to 22 uses setExact(); API 23 to 25 uses
			// setExactAndAllowWhileIdle() so the alarm still fires in Doze; API 26 and up use the
			// foreground service instead of an alarm.
			if (19 > Build.VERSION.SDK_INT) {
				alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
			} else if (26 <= Build.VERSION.SDK_INT) {
				Log.d("TESTPROJECTOR","26-");

				// From API 26 the foreground service handles the timeout instead of the alarm
				ActivityDisplay.getInstance().startForGroundService();
			} else {
				if (23 <= Build.VERSION.SDK_INT) {
					alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
				} else {
					alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + min * 60 * 1000, pintent);
				}
			}
		}
	}

	protected void DisconnectAlarmCancel() {
		Log.d("TESTPROJECTOR","CANCEL");
		if (26 <= Build.VERSION.SDK_INT) {
			ActivityDisplay.getInstance().stopBackGroundService();
		} else {
			Context clContext = this.getBaseContext();
			// PendingIntent matching ignores extras, so this intent without the WMALARM extra
			// still refers to this service with request code 0, as when the alarm was set.
			Intent i_service = new Intent(clContext, WMService.class);


			PendingIntent pintent = PendingIntent.getService(
					clContext, 0, i_service,
					PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarm = (AlarmManager) clContext
					.getSystemService(ALARM_SERVICE);
			alarm.cancel(pintent);
		}
	}

	protected void getMenuTimeOut() {
		m_timeout_min = PwpinfoController.getInstance(getApplicationContext()).getMenuTimeOutPc();
	}

	protected void setMenuTimeOut(String timeout_min) {
		m_timeout_min = timeout_min;
		PwpinfoController.getInstance(getApplicationContext()).setMenuTimeOutPc(m_timeout_min);
	}

	protected String getMenuConnectSet() {
		String retParam = PwpinfoController.getInstance(getApplicationContext()).getMenuConnectSetPc();
		return (retParam);
	}

	protected void setMenuConnectSet(String connectset) {
		PwpinfoController.getInstance(getApplicationContext()).setMenuConnectSetPc(connectset);
	}

	protected void getMenuSsStart() {
		m_ss_start = PwpinfoController.getInstance(getApplicationContext()).getMenuSsStartPc();
	}

	protected void setMenuSsStart(String start) {
		m_ss_start = start;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsStartPc(m_ss_start);
	}

	protected void getMenuSsLoop() {
		m_ss_loop = PwpinfoController.getInstance(getApplicationContext()).getMenuSsLoopPc();
	}

	protected void setMenuSsLoop(String loop) {
		m_ss_loop = loop;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsLoopPc(m_ss_loop);
	}

	protected void getMenuSsInterval() {
		m_ss_interval = PwpinfoController.getInstance(getApplicationContext()).getMenuSsIntervalPc();
	}

	protected void setMenuSsInterval(String interval) {
		m_ss_interval = interval;
		PwpinfoController.getInstance(getApplicationContext()).setMenuSsIntervalPc(m_ss_interval);
	}

	protected void getMenuWide() {
		m_wide = PwpinfoController.getInstance(getApplicationContext()).getMenuWidePc();
	}

	protected void setMenuWide(String wide) {
		m_wide = wide;
		PwpinfoController.getInstance(getApplicationContext()).setMenuWidePc(m_wide);
	}

	private String m_ss_start;
	private String m_ss_loop;
	private String m_ss_interval;

	private boolean m_oneshot_flg;
	private String m_timeout_min;


	private int SearchThread(boolean isUpdateProjector) {
		Log.d("DEBUG_TEST", new DebugInfo() + "start");
		m_IP = WMUtility.getIpAddr();
		Log.d("DEBUG_TEST",  new DebugInfo() + "show m_IP:" + m_IP);
		// In periodical mode, raise the cancel flag and poll every 1 ms until the running search
		// thread ends. The flag is then lowered for the new search.
		if (true == m_isPeriodical) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
			isSearchCancel = true;
			if (searchThread != null) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				while (true == searchThread.isAlive()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Log.d("DEBUG_TEST",  new DebugInfo() + "Exception");
						e.printStackTrace();
					}
				}
			}
		}
		isSearchCancel = false;

		// The completion flag is reset only for a search that updates the projector.
		if (isUpdateProjector) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
			isSearchComplete = false;
		}
		try {
			// Returns 1 and reports onError(3, 3) only when both search threads are still running.
			// If just one is running, only the other is restarted below.
			if ((null != searchVueMagicThread) && (true == searchVueMagicThread.isAlive())
					&& (null != searchThread) && (true == searchThread.isAlive())) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				onError(3, 3);
				Log.d("DEBUG_TEST",  new DebugInfo() + "onError end");
				return 1;
			} else {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				// The list is created once and handed to m_clPjListOpt, and later searches clear
				// it instead of replacing it.
				if (projectorStatusList == null) {
					Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
					projectorStatusList = new ArrayList<ProjectorStatus>();
					m_clPjListOpt.createList((ArrayList<ProjectorStatus>) projectorStatusList);
				} else {
					Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
					m_clPjListOpt.clear();
				}
			}

			if (null == searchVueMagicThread || false == searchVueMagicThread.isAlive()) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				searchVueMagicThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("DEBUG_TEST",  new DebugInfo() + "one step");

						// Wi-Fi is held at high performance for the duration of the VueMagic
						// search.
						WifiLockAcquire();

						m_clVuMgicOpt.SearchForVueMagic(m_clPjListOpt, null);

						WifiLockRelease();
					}
				});

				searchVueMagicThread.start();
			}

			if (null == searchThread || false == searchThread.isAlive()) {
				Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
				searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("DEBUG_TEST",  new DebugInfo() + "one step");
						searchPj(true);
					}
				});
				searchThread.start();
			}
			Log.d("DEBUG_TEST",  new DebugInfo() + "end");
			return (0);
		} catch (Exception e) {
			Log.d("DEBUG_TEST",  new DebugInfo() + "onError end");
			onError(3, 2);
			return (2);
		}
	}

	/**
	 * Every 20 s, while Wi-Fi has an SSID and a nonzero IP and nothing is live, a searchPj(false)
	 * thread is started unless one is still running. Being live resets the count, so the thread
	 * ends only after 15 ticks without a live connection, that is 15 * 20 = 300 s.
	 */
	private Thread createPeriodicalCommunicationThread() {
		return new Thread() {
			@Override
			public void run() {

				m_searchPjCount = 0;

				while (true) {

					WifiManager clWifiManager =
							((WifiManager) getApplicationContext().getSystemService(
									getApplicationContext().WIFI_SERVICE));

					WifiInfo connectionInfo = clWifiManager.getConnectionInfo();
					if (connectionInfo.getSSID() != null) {
						if (connectionInfo.getIpAddress() != 0) {

							if (false == m_isLive) {

								if ((null == searchThread) || (false == searchThread.isAlive())) {
									searchThread = new Thread(new Runnable() {
										@Override
										public void run() {
											searchPj(false);
										}
									});
									searchThread.start();
								}
							} else {
								m_searchPjCount = 0;
							}
						}
					}
					if (m_searchPjCount >= 15) {

						return;
					}
					try {
						Thread.sleep(20 * 1000);
						m_searchPjCount = m_searchPjCount + 1;

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	private void WifiLockAcquire() {

		// At most one lock is created and held. Releasing it nulls the field so the next acquire
		// makes a new one.
		if (null == m_clWifiLock) {
			WifiManager clWifiManager =
					((WifiManager) getApplicationContext().getSystemService(
							getApplicationContext().WIFI_SERVICE));
			m_clWifiLock = clWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LockTag");
			m_clWifiLock.acquire();
		}
	}

	private void WifiLockRelease() {

		if ((null != m_clWifiLock) && (m_clWifiLock.isHeld())) {
			m_clWifiLock.release();
		}
		m_clWifiLock = null;
	}

}
