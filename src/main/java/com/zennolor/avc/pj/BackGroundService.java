/*
 * Runs as a foreground service while the app is in the background and ends the live session once a
 * set timeout has passed. onCreate turns the menu timeout setting into mMin minutes. A start with
 * no extras sets an exact alarm that starts this service again with WMALARM set to
 * DisconnectAlarm, and once per instance posts a notification and enters the foreground. When the
 * alarm start arrives, live is stopped through ServiceController, the service stops itself and
 * tells ActivityDisplay. onDestroy cancels the alarm and every notification.
 */
package com.zennolor.avc.pj;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.zennolor.avc.pj.app.WMLiveActivity;

public class BackGroundService extends Service {
    /**
     * Below this level onStartCommand does nothing but return 0.
     */
    private static final int ANDROID_API_26 = Build.VERSION_CODES.O;
    /**
     * True once startForeground has run in this instance, so repeated starts post no new
     * notification; reset in onDestroy.
     */
    private boolean							isNotify = false;
    /**
     * Timeout in minutes: 10, 30, 60 or 0.
     */
    int mMin;

    @Override
    public IBinder onBind(Intent intent) {
        return null;    // not use
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TESTPROJECTOR", "BackGroundService.onCreate()");
        // Any string other than the three listed gives 0 minutes.
        String str = PwpinfoController.getInstance(getApplicationContext()).getMenuTimeOutPc();
        if(str.equals("10")) {
            mMin = 10;
        } else if(str.equals("30")) {
            mMin = 30;
        } else if(str.equals("60")) {
            mMin = 60;
        } else {
            mMin = 0;
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (ANDROID_API_26 <= Build.VERSION.SDK_INT) {
            if(null == startIntent) {
                return 0;
            }
            // A start with any extras is treated as an alarm start; if WMALARM is missing or has
            // another value, nothing is done.
            if(startIntent.getExtras() != null) {
                String cmd = startIntent.getExtras().getString("WMALARM");
                if(cmd != null) {
                    if(cmd.equals("DisconnectAlarm")) {   // アラーム発火
                        Log.d("TESTPROJECTOR", "onStartCommand(1)");
                        ServiceController clServiceController = ServiceController.getInstance();
                        clServiceController.liveStop(getPackageName());
                        this.stopSelf();
                        // Clears the recorded start so ActivityDisplay does not stop the service a
                        // second time.
                        ActivityDisplay.getInstance().fixBackGroundService();
                    }
                }
                return 0;
            }
            // バックグランド発動で呼び出された場合
            Context clContext = getBaseContext();
            // The extra marks the next start as the alarm firing.
            Intent clIntent = new Intent(clContext, BackGroundService.class);
            clIntent.putExtra("WMALARM", "DisconnectAlarm");

            // アラーム設定
            AlarmManager alarmManager = (AlarmManager) clContext.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null) {
                Log.d("TESTPROJECTOR", "onStartCommand(2) :" + mMin + "min");
                long curTime = SystemClock.elapsedRealtime();
                // Request code 0 and this service class match the PendingIntent rebuilt in
                // DisconnectAlarmCancel; extras play no part in that match, so cancel finds this
                // alarm.
                PendingIntent clPendingIntent = PendingIntent.getService(clContext, 0, clIntent, PendingIntent.FLAG_IMMUTABLE);
                // For mMin 30 the alarm fires 1000*60*30 = 1,800,000 ms from now; for 0 it fires
                // at once. A new plain start replaces the earlier alarm, since the PendingIntent
                // matches.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, curTime + 1000*60*mMin, clPendingIntent);
            }
            // 通知
            if(!isNotify) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    Log.d("TESTPROJECTOR", "onStartCommand(3)");
                    String msg = getText(R.string.notification_timeout) + "\n" + mMin + getText(R.string.notification_timeout_end);
                    // Removes earlier notifications before the new one is posted.
                    notificationManager.cancelAll();
                    NotificationChannel notificationChannel = new NotificationChannel("general", "General Notifications", NotificationManager.IMPORTANCE_LOW);
                    // Tapping the notification opens the live screen.
                    PendingIntent clPendingIntent = PendingIntent.getActivity(getApplicationContext(),0,new Intent(clContext,WMLiveActivity.class),PendingIntent.FLAG_IMMUTABLE);

                    Notification.Builder clBuilder = new Notification.Builder(clContext, "general");
                    clBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));
                    clBuilder.setSmallIcon(R.drawable.icon);
                    clBuilder.setLargeIcon(BitmapFactory.decodeResource(clContext.getResources(), R.drawable.icon));
                    clBuilder.setContentIntent(clPendingIntent);
                    clBuilder.setAutoCancel(true);

                    // The channel must exist before startForeground posts a notification on it.
                    notificationManager.createNotificationChannel(notificationChannel);
                    // Notification id 1; this call makes the service foreground after it was
                    // started by startForegroundService.
                    startForeground(1, clBuilder.build());
                    isNotify = true;
                }
            }
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        Log.d("TESTPROJECTOR", "BackGroundService.onDestroy()");
        // Stops a pending disconnect from firing once the service has ended.
        DisconnectAlarmCancel();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancelAll();
        }
        isNotify = false;
    }

    private void DisconnectAlarmCancel() {
        Context clContext = getBaseContext();
        Intent clIntent = new Intent(clContext, BackGroundService.class);

        // アラーム解除
        PendingIntent clPendingIntent = PendingIntent.getService(clContext, 0, clIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) clContext.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null) {
            alarmManager.cancel(clPendingIntent);
        }
    }
}
