/*
 * Shows the app's settings screen and keeps its values in step with the menu settings held by the
 * ServiceController singleton. onCreate copies each controller value into its preference widget
 * and sets a matching summary, then wires up the help link, the privacy-policy link and a license
 * dialog. While the activity is resumed it listens both for SharedPreferences changes, which it
 * pushes back to the controller, and for service events. Of those events only live start, live
 * stop and error do anything here: they enable or disable the wide-mode list so it cannot be
 * changed while live.
 */
package com.zennolor.avc.pj.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WMSettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, IServiceEvent {

    /**
     * Default shared preferences that the preference widgets write to; the change listener is
     * attached to it only between onResume and onPause.
     */
    private SharedPreferences preferences;

    private SwitchPreference sp_one_shot;
    private ListPreference lp_time_out;
    private ListPreference lp_connect_set;
    private ListPreference lp_ss_start;
    private ListPreference lp_ss_loop;
    private ListPreference lp_ss_interval;
    private ListPreference lp_wide;

    private PreferenceScreen m_clVersion;
    private PreferenceScreen m_clSupportUrl;
    private PreferenceScreen m_clPrivacyPolicyUrl;
    private PreferenceScreen m_clLicense;

    /**
     * The license dialog currently shown, or null; a new click, the dialog's OK button and
     * onDestroy each dismiss it, so only one is tracked at a time.
     */
    private Dialog m_clDialog = null;

    /**
     * Created with the no-argument constructor while the activity is built, so runnables posted
     * from service callbacks run on that thread and can touch the preference widgets.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_base);

        addPreferencesFromResource(R.xml.setting);
        // The controller is started before its menu values are read below.
        ServiceController.getInstance().startService(getApplicationContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sp_one_shot = (SwitchPreference) getPreferenceScreen().findPreference("one_shot_key");
        lp_time_out = (ListPreference) getPreferenceScreen().findPreference("time_out_key");
        lp_ss_start = (ListPreference) getPreferenceScreen().findPreference("ss_start_key");
        lp_ss_loop = (ListPreference) getPreferenceScreen().findPreference("ss_loop_key");
        lp_ss_interval = (ListPreference) getPreferenceScreen().findPreference("ss_interval_key");
        lp_wide = (ListPreference) getPreferenceScreen().findPreference("wide_key");
        m_clVersion = (PreferenceScreen) getPreferenceScreen().findPreference("pana_version");
        m_clSupportUrl        = (PreferenceScreen) getPreferenceScreen().findPreference("pana_help_info_url");
        m_clPrivacyPolicyUrl        = (PreferenceScreen) getPreferenceScreen().findPreference("pana_help_info_privacy_policy_url");
        m_clLicense        = (PreferenceScreen) getPreferenceScreen().findPreference("ss_license");

        // The change listener is not registered until onResume, so these setChecked and setValue
        // calls fill the widgets without echoing the values back into the controller.
        boolean one_shot_sc = ServiceController.getInstance().getMenuOneShotSc();
        sp_one_shot.setChecked(one_shot_sc);

        String time_out = ServiceController.getInstance().getMenuTimeOutSc();
        lp_time_out.setValue(time_out);
        // getEntry gives the display label matching the stored value, so the summary reads as the
        // time-out label, a colon and that entry.
        lp_time_out.setSummary((CharSequence)(getText(R.string.time_out_summary) + ": " + lp_time_out.getEntry()));

        String ss_start = ServiceController.getInstance().getMenuSsStartSc();
        lp_ss_start.setValue(ss_start);
        // Any value other than "TOP" gets the "now" summary; the same rule is repeated in
        // onSharedPreferenceChanged.
        if(ss_start.equals("TOP")) {
            lp_ss_start.setSummary(getText(R.string.ss_start_summary_top));
        } else {
            lp_ss_start.setSummary(getText(R.string.ss_start_summary_now));
        }

        String ss_loop = ServiceController.getInstance().getMenuSsLoopSc();
        lp_ss_loop.setValue(ss_loop);
        if(ss_loop.equals("LOOP")) {
            lp_ss_loop.setSummary(getText(R.string.ss_loop_summary_loop));
        } else {
            lp_ss_loop.setSummary(getText(R.string.ss_loop_summary_not_loop));
        }

        String ss_interval = ServiceController.getInstance().getMenuSsIntervalSc();
        lp_ss_interval.setValue(ss_interval);
        // Only "5" and "10" are matched; every other value, including "30", gets the 30 summary.
        if(ss_interval.equals("5")) {
            lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_5));
        } else if(ss_interval.equals("10")) {
            lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_10));
        } else {
            lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_30));
        }

        String wide = ServiceController.getInstance().getMenuWideSc();
        lp_wide.setValue(wide);
        // "XGA" gets the XGA summary and any other value is shown as WXGA.
        if(wide.equals("XGA")){
            lp_wide.setSummary(getText(R.string.wide_xga));
        } else {
            lp_wide.setSummary(getText(R.string.wide_wxga));
        }

        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            // The installed package's versionName is shown as the summary; if the package is not
            // found the summary is left empty.
            pi = pm.getPackageInfo("com.zennolor.avc.pj", 16);
            m_clVersion.setSummary(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            m_clVersion.setSummary("");
        }

        m_clSupportUrl.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the help URL string resource in whatever activity handles
                        // ACTION_VIEW; returning false does not mark the click as handled.
                        Uri uri = Uri.parse(WMSettingActivity.this.getResources().getString(R.string.pana_help_info_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return false;
                    }
                });

        m_clPrivacyPolicyUrl.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri uri = Uri.parse(WMSettingActivity.this.getResources().getString(R.string.privacy_policy_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return false;
                    }
                });

        m_clLicense.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Dialog dialog;
                        String szLicenseData;

                        try {
                            // A dialog left open by an earlier click is dismissed first and any
                            // exception from that is ignored, so the field never points at a stale
                            // dialog.
                            if (m_clDialog != null ) {
                                try {
                                    m_clDialog.dismiss();
                                } catch (Exception e) {
                                }
                                m_clDialog = null;
                            }
                        } catch (Exception e) {
                        }

                        // The license text is read from assets on each click, on the calling
                        // thread, before the dialog is built.
                        szLicenseData = getLicenseData();

                        dialog = new Dialog(WMSettingActivity.this);
                        // Stored before show so the OK button and onDestroy can reach it through
                        // the field.
                        m_clDialog = dialog;
                        dialog.setContentView(R.layout.license_dialog);
                        dialog.setTitle(R.string.ss_license);
                        TextView m_clLicenseText = (TextView) dialog.findViewById(R.id.license_text);
                        m_clLicenseText.setText(szLicenseData);
                        dialog.findViewById(R.id.locense_ok_btn).setOnClickListener(
                                new android.view.View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Dismisses through the field, which at this point holds
                                        // the dialog this button belongs to.
                                        m_clDialog.dismiss();
                                        m_clDialog = null;
                                    }
                                });
                        dialog.show();

                        return false;
                    }
                });
    }

    /**
     * Reads assets/LICENSE.txt line by line and appends "\n" after every line, so non-empty text
     * always ends with a newline; on an IOException it returns whatever was read so far, possibly
     * "".
     */
    private String getLicenseData() {
        String s = "";

        InputStream is = null;
        BufferedReader br = null;

        try {
            is = this.getAssets().open("LICENSE.txt");
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                s += line + "\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close is tried separately so a failure closing the reader still lets the stream
            // close be attempted.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells ActivityDisplay this screen is in front; onPause makes the matching call.
        ActivityDisplay.getInstance().setWmSettingActivityOnResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Registers for service events only while resumed; onPause removes the listener so
        // callbacks stop reaching a paused screen.
        ServiceController.getInstance().addListenter(this);
        // If the remote query fails, isLive stays false and the wide list is enabled.
        boolean isLive = false;
        try {
            isLive = ServiceController.getInstance().getIsLive();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Wide mode can only be changed when not live; onLiveStart and onLiveStop keep this in
        // step afterwards.
        lp_wide.setEnabled(!isLive);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityDisplay.getInstance().setWmSettingActivityOnPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        ServiceController.getInstance().removeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        String sc;
        if (key.equals("one_shot_key")) {
            ServiceController.getInstance().setMenuOneShotSc(sp_one_shot.isChecked());
        } else if (key.equals("time_out_key")) {
            sc = lp_time_out.getValue();
            ServiceController.getInstance().setMenuTimeOutSc(sc);

            lp_time_out.setSummary((CharSequence)(getText(R.string.time_out_summary) + ": " + lp_time_out.getEntry()));
        } else if (key.equals("connect_set_key")) {
            sc = lp_connect_set.getValue();
            ServiceController.getInstance().setMenuConnectSetSc(sc);

            if(sc.equals("SEARCH")) {
            } else {
            }
        } else if (key.equals("ss_start_key")) {
            sc = lp_ss_start.getValue();
            ServiceController.getInstance().setMenuSsStartSc(sc);

            if(sc.equals("TOP")) {
                lp_ss_start.setSummary(getText(R.string.ss_start_summary_top));
            } else {
                lp_ss_start.setSummary(getText(R.string.ss_start_summary_now));
            }
        } else if (key.equals("ss_loop_key")) {
            sc = lp_ss_loop.getValue();
            ServiceController.getInstance().setMenuSsLoopSc(sc);

            if(sc.equals("LOOP")) {
                lp_ss_loop.setSummary(getText(R.string.ss_loop_summary_loop));
            } else {
                lp_ss_loop.setSummary(getText(R.string.ss_loop_summary_not_loop));
            }
        } else if (key.equals("ss_interval_key")) {
            sc = lp_ss_interval.getValue();
            ServiceController.getInstance().setMenuSsIntervalSc(sc);

            if(sc.equals("5")) {
                lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_5));
            } else if(sc.equals("10")) {
                lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_10));
            } else {
                lp_ss_interval.setSummary(getText(R.string.ss_interval_summary_30));
            }
        } else if (key.equals("wide_key")) {
            sc = lp_wide.getValue();
            ServiceController.getInstance().setMenuWideSc(sc);

            if(sc.equals("XGA")) {
                lp_wide.setSummary(getText(R.string.wide_xga));
            } else {
                lp_wide.setSummary(getText(R.string.wide_wxga));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses an open license dialog so its window does not outlive the activity.
        if (m_clDialog != null ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }
    }

    /**
     * Connection, remote-control, search, password and VueMagic events need no action on this
     * screen.
     */
    @Override
    public void onConnectCheckStart(ProjectorStatus pjStatus) {
    }

    @Override
    public void onRemoconStart(ProjectorStatus pjStatus) {
    }

    @Override
    public void onWebSettingStart(final ProjectorStatus pjStatus, final int kind) {
    }

    @Override
    public void onChangeImageSize(int currentImageSize) {
    }

    @Override
    public void onChangePjMode(int currentMode) {
    }

    @Override
    public void onLiveStart(final boolean ret) {
        // Posted to the handler so the widget is changed on the activity's thread; ret is not
        // checked, so the list is disabled either way.
        handler.post(new Runnable() {
            public void run() {
                lp_wide.setEnabled(false);
            }});
    }

    @Override
    public void onLiveStop(final boolean ret) {
        // Re-enables wide mode once live output stops, whatever ret holds.
        handler.post(new Runnable() {
            public void run() {
                lp_wide.setEnabled(true);
            }});
    }

    @Override
    public void onError(final int type, final int errCode) {
        // After an error the live state is asked for again instead of assumed, and the wide list
        // follows it.
        handler.post(new Runnable() {
            public void run() {
                boolean isLive = false;
                try {
                    isLive = ServiceController.getInstance().getIsLive();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                lp_wide.setEnabled(!isLive);
            }});
    }

    @Override
    public void onPasswordRequired() {
    }

    @Override
    public void onPasswordComplete() {
    }

    @Override
    public void onSearchResult(final ProjectorStatus pjStatus){
    }

    @Override
    public void onSearchComplete() {
    }

    @Override
    public void onSentData() {
    }

    @Override
    public void onUnbind() {
    }

    @Override
    public void onVueMagicPasswordRequired() {
    }

    @Override
    public void onVueMagicChangePjMode(int currentMode) {
    }

    @Override
    public void onVueMagicLiveStart() {
    }

    @Override
    public void onVueMagicLiveStop() {
    }

    @Override
    public void onVueMagicError(int errType, int errCode) {
    }
}
