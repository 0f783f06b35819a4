/*
 * Drives the projector search side panel of a live-view activity: the constructor wires the list,
 * search, IP-search and help controls, and the list is filled either from the serialized
 * PJLIST.dat file or by a background ProjectorSearchTask that polls ServiceController, then saved
 * back to that file when a search ends. Tapping a row only toggles its selection; a connection
 * goes through PreLiveStart, which shows a confirmation or a VueMagicApp control dialog, and then
 * through ConnectProjector. ConnectProjector compares the target with the connected projector and
 * the current Wi-Fi SSID, shows one of four activity-managed dialogs and starts the requested
 * ServiceController session. The adapter, m_NowPjConnecting and m_iDiffPjConnect are shared
 * between these paths and exposed through getters and setters. The context must be an Activity,
 * and the touch and IP-search handlers further cast it to WMLiveActivity.
 */
package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennolor.avc.pj.MainApplication;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * One instance is the click listener for every button and the ID text, and the item listener for
 * the projector list; both handlers tell the source apart by comparing the view with the stored
 * fields.
 */
public class PJSearchFeature implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Ids handed to Activity.showDialog and dismissDialog, so the hosting activity's
     * onCreateDialog decides what each one displays; ConnectProjector uses the first pair for
     * normal connections and the NETWORK_CHANGE pair for connect-check kinds.
     */
    private static final int CONNECT_PROGRESS_DIALOG = 1;
    private static final int CONNECT_PROGRESS_DIALOG_NO_CANCEL = 12;
    private static final int NETWORK_CHANGE_DIALOG = 14;
    private static final int NETWORK_CHANGE_DIALOG_NO_CANCEL = 15;

    /**
     * Connection kinds for ConnectProjector: each even value has an odd _NOLISTCHECK partner one
     * higher. For the remocon, connect-check and web kinds, the even value passes true and the odd
     * one false as the last ServiceController argument, while NORMAL and NOLISTCHECK choose
     * between liveStart and liveStartRecPj instead.
     */
    public static final int CONNECT_PROJECTOR_NORMAL = 0;
    public static final int CONNECT_PROJECTOR_NOLISTCHECK = 1;
    public static final int CONNECT_PROJECTOR_REMOCON = 2;
    public static final int CONNECT_PROJECTOR_REMOCON_NOLISTCHECK = 3;
    public static final int CONNECT_PROJECTOR_CONNECTCHECK = 4;
    public static final int CONNECT_PROJECTOR_CONNECTCHECK_NOLISTCHECK = 5;
    public static final int CONNECT_PROJECTOR_WEBSETTING = 6;
    public static final int CONNECT_PROJECTOR_WEBSETTING_NOLISTCHECK = 7;
    public static final int CONNECT_PROJECTOR_SIGNAGESETTING = 8;
    public static final int CONNECT_PROJECTOR_SIGNAGESETTING_NOLISTCHECK = 9;
    public static final int CONNECT_PROJECTOR_BROWSER_REMOCON = 10;
    public static final int CONNECT_PROJECTOR_BROWSER_REMOCON_NOLISTCHECK = 11;
    public static final int CONNECT_PROJECTOR_MODERATOR_MODE = 12;
    public static final int CONNECT_PROJECTOR_MODERATOR_MODE_NOLISTCHECK = 13;

    /**
     * Page selector passed to ServiceController.webSettingStart; ConnectProjector maps kinds 6/7,
     * 8/9, 10/11 and 12/13 to 0, 1, 2 and 3 in that order.
     */
    public static final int WEBSETTING_KIND_WEBSETTING = 0;
    public static final int WEBSETTING_KIND_SIGNAGESETTING = 1;
    public static final int WEBSETTING_KIND_BROWSER_REMOCON = 2;
    public static final int WEBSETTING_KIND_BROWSER_MODERATOR_MODE = 3;

    /**
     * Read only by ProjectorSearchTask.onCancelled: when true, a cancelled search neither saves
     * the list nor changes the info text; ProjectorSearch sets it back to false.
     */
    private boolean isHome = false;
    //接続中とは別のプロジェクターへの接続状態(0/1/2)
    private int m_iDiffPjConnect = 0 ;
    //LiveStop確認ダイアログ
    private final static int REQUEST_IPSEARCH = 10;
    public static final int ONLIVESTOP_DISCONNECT_TOAST = 0;
    public static final int ONLIVESTOP_CONNECTING_DIALOG = 1;
    public static final int ONLIVESTOP_NO_DISPLAY = 2;

    //リスト
    private ProjectorSearchAdapter m_PJSearchAdapter;
    /**
     * Bound to m_PJSearchAdapter; onItemClick ignores item clicks from any other AdapterView.
     */
    private ListView m_PJList;

    //レベル順ソート
    private LevelSort m_clLevelSort = null;
    /**
     * Holds whichever Wi-Fi status dialog is showing; every button and back-key handler dismisses
     * it and sets it to null, and a new show call simply overwrites the reference.
     */
    private Dialog m_clDialog;
    /**
     * Connection dialog from PreLiveStart; while it is showing, further PreLiveStart calls only
     * log, and each of its buttons resets it to null so the next call can open a new one.
     */
    private AlertDialog m_alertDialog = null;
    private VueMagicApp m_clVueMagicApp = null;

    //Infomation
    private TextView m_InfoText;

    /**
     * Must be an Activity for the constructor, ConnectProjector and the IP-search button, and a
     * WMLiveActivity wherever the touch listener or IP-search cast it.
     */
    Context m_context;

    /**
     * Kept so connectPasswordError can dismiss an earlier error dialog before showing a new one,
     * leaving at most one on screen.
     */
    private AlertDialog m_NoSetPasswordErr = null;
    private ProgressDialog diag;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Same object as this; lets the anonymous dialog listener call PreLiveStart without qualifying
	 * the outer class.
	 */
	private PJSearchFeature self = this;

	/**
	 * Last projector passed to PreLiveStart, null included; the OK button of the Wi-Fi connected
	 * dialog passes it to PreLiveStart again.
	 */
	private ProjectorStatus lastPJ;

    private RelativeLayout m_GradientLayout,m_SpacerLayout;

    /**
     * When disp is false only the context is stored; the adapter, views, search task and sort
     * order stay null, so any method that touches the list or its views needs an instance built
     * with true.
     */
    public PJSearchFeature(Context context,boolean disp){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        this.m_context = context;self = this;

        if(disp == false) 
        {
            Log.d("DEBUG_TEST",new DebugInfo() + "end");
            return;
        }

        diag = new ProgressDialog(context);

        // Created but not executed here; cancelProjectorSearch only cancels a RUNNING task, so
        // this pending one is just dropped when a search replaces it.
        m_PJSearchTask = new ProjectorSearchTask(m_context);
        m_PJSearchAdapter = new ProjectorSearchAdapter(m_context, R.layout.searchrow);

        Activity activity = (Activity) m_context;

        //Projector Infomation
        m_InfoText = (TextView)activity.findViewById(R.id.text_ProjectorContent);
        // Blank until a search or a file load writes its status message through setInfoText.
        m_InfoText.setText("");

        //IP Searchボタン
        m_IPSearchBtn = (Button) activity.findViewById(R.id.ipsearch_button);
        m_IPSearchBtn.setOnClickListener(this);
        m_HelpBtn = (Button) activity.findViewById(R.id.help_button);
        m_HelpBtn.setOnClickListener(this);

        //PJリスト
        m_PJList = (ListView)activity.findViewById(R.id.list);
        m_PJList.setOnItemClickListener(this);
        m_PJList.setAdapter(m_PJSearchAdapter);

        //検索ボタン
        m_PJSearchBtn = (Button) activity.findViewById(R.id.PJSearch);
        m_PJSearchBtn.setOnClickListener(this);

        //検索画面に戻るボタン
        m_PJSearchReturnBtn = (ImageButton) activity.findViewById(R.id.return_pjsearch);
        m_PJSearchReturnBtn.setOnClickListener(this);

        //ネットワークⅠＤ
        m_NetwordIDText = (TextView)activity.findViewById(R.id.text_ProjectorID);
        m_NetwordIDText.setOnClickListener(this);


        m_PJSearchLayout = (RelativeLayout)activity.findViewById(R.id.menuLeft_layout);
        m_HelpLayout = (ScrollView)activity.findViewById(R.id.Help_layout);

        m_GradientLayout = (RelativeLayout)activity.findViewById(R.id.menuLeft_gradient);
        m_SpacerLayout = (RelativeLayout)activity.findViewById(R.id.menuLeft_spacer);

        // Shared by the panel, its gradient and its spacer, and it returns true so every touch is
        // consumed. Touches on the panel itself do nothing else; on the gradient or spacer, an
        // open help page is closed on finger up or cancel (with its scroll reset so it reopens at
        // the top), otherwise WMLiveActivity is asked to close the menu.
        View.OnTouchListener onTouchListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("DEBUG_TEST",new DebugInfo() + "start");

                if((v == m_PJSearchLayout) || (v == m_HelpLayout)) {
                	// nop
                }else if(m_HelpLayout.getVisibility() == View.VISIBLE) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    // Waiting for up or cancel means the help page closes once per gesture instead
                    // of on the first down event.
                    if( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)){
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        m_HelpLayout.setVisibility(View.GONE);
                        m_HelpLayout.setScrollY(0);
                    }
                }
                else
                {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    ((WMLiveActivity)m_context).cancelMenu();
                }
                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                return true;
            }};

         m_PJSearchLayout.setOnTouchListener(onTouchListener);
         m_GradientLayout.setOnTouchListener(onTouchListener);
         m_SpacerLayout.setOnTouchListener(onTouchListener);

        // Used both when loading the saved list and when merging search results, so both paths
        // keep the same row order.
        m_clLevelSort = new LevelSort();

        Log.d("DEBUG_TEST",new DebugInfo() + "end");
        return;
    }

    //AsyncTask
    private ProjectorSearchTask m_PJSearchTask;
    private ProjectorDiconnectTask     m_PJDisconnectTask;
    private ImageButton  m_PJSearchReturnBtn;
    private ScrollView m_HelpLayout;
    private RelativeLayout    m_PJSearchLayout;
    private Button m_IPSearchBtn,m_PJSearchBtn,m_HelpBtn;
    private TextView m_NetwordIDText;

    /**
     * Asks whether to connect again; OK dismisses and passes lastPJ to PreLiveStart, which only
     * logs when lastPJ is null, while Cancel and a back-key release just close it.
     */
    private void showWifiConnectedDialog() {
		m_clDialog = new AlertDialog.Builder(m_context)
			.setTitle(R.string.alert_Message)
			.setMessage(R.string.pj_connection_title)
			.setPositiveButton(m_context.getText(R.string.dialog_ok).toString(),
				new DialogInterface.OnClickListener() {
			   	@Override
			   	public void onClick(DialogInterface dialog, int which) {
					m_clDialog.dismiss();
					m_clDialog = null;

					// lastPJ is read at click time, so a PreLiveStart call made while this dialog
					// is open changes which projector the OK button uses.
					self.PreLiveStart(PJSearchFeature.this.lastPJ);
			   	}
			})
			.setNegativeButton(m_context.getText(R.string.dialog_cancel).toString(),
				new DialogInterface.OnClickListener() {
			   	@Override
			   	public void onClick(DialogInterface dialog, int which) {
					m_clDialog.dismiss();
					m_clDialog = null;
			   	}
			})
			.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back	キーの処理
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (KeyEvent.ACTION_UP == event.getAction()) {
								m_clDialog.dismiss();
								m_clDialog = null;
							}
							return true;
						}
						return false;
					}
				}
			)
			.setCancelable(false)
			.create();

		m_clDialog.show();
	}

    /**
     * Shown from the NetworkCallback's onUnavailable; its single OK button and a back-key release
     * both dismiss it and clear m_clDialog.
     */
    private void showWifiTimeoutDialog() {
		m_clDialog = new AlertDialog.Builder(m_context)
			.setTitle(R.string.alert_Message)
			.setMessage(R.string.communication_error)
			.setPositiveButton(m_context.getText(R.string.dialog_ok).toString(),
				new DialogInterface.OnClickListener() {
			   	@Override
			   	public void onClick(DialogInterface dialog, int which) {
					m_clDialog.dismiss();
					m_clDialog = null;
			   	}
			})
			.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back	キーの処理
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (KeyEvent.ACTION_UP == event.getAction()) {
								m_clDialog.dismiss();
								m_clDialog = null;
							}
							return true;
						}
						return false;
					}
				}
			)
			.setCancelable(false)
			.create();

		m_clDialog.show();
	}

    /**
     * Shown from the NetworkCallback's onLost; it closes the same way as the timeout dialog and
     * shares the m_clDialog field with it.
     */
    private void showWifiDisconnectedDialog() {
		m_clDialog = new AlertDialog.Builder(m_context)
			.setTitle(R.string.alert_Message)
			.setMessage(R.string.projector_disconnected_from)
			.setPositiveButton(m_context.getText(R.string.dialog_ok).toString(),
				new DialogInterface.OnClickListener() {
			   	@Override
			   	public void onClick(DialogInterface dialog, int which) {
					m_clDialog.dismiss();
					m_clDialog = null;
			   	}
			})
			.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back	キーの処理
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							if (KeyEvent.ACTION_UP == event.getAction()) {
								m_clDialog.dismiss();
								m_clDialog = null;
							}
							return true;
						}
						return false;
					}
				}
			)
			.setCancelable(false)
			.create();

		m_clDialog.show();
	}
    /**
     * Creates and stores the callback in MainApplication only on API 29 and above; below that the
     * stored field is left as it was, and this method itself does not register the callback with
     * ConnectivityManager.
     */
    public void setNetworkCallback(){

		if(Build.VERSION.SDK_INT >= 29){
			MainApplication.getInstance().mNetworkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					// The network is saved in MainApplication before binding, so code woken by the
					// notify below can read it.
					MainApplication.getInstance().setNetwork(network);
					// bindProcessToNetwork routes this process's sockets through the network that
					// just became available instead of the system default; a false result is only
					// logged.
					boolean ret = ((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(network);
					Log.d("DEBUG_TEST",new DebugInfo() + "bindProcessToNetwork:" + ret);
					// Each callback outcome notifies all waiters on the shared MainApplication
					// lock, so a thread waiting there wakes up whether the network arrived, was
					// not found or was lost.
					synchronized(MainApplication.getInstance().lock){
						MainApplication.getInstance().lock.notifyAll();
					}
					Log.i("TAG_onAvailable", "onAvailable");
				}

				@Override
				public void onUnavailable() {
					super.onUnavailable();
					synchronized(MainApplication.getInstance().lock){
						MainApplication.getInstance().lock.notifyAll();
					}
					Log.i("TAG_onUnavailable", "onUnavailable");
					// After waking the waiters, the user is told that the requested network could
					// not be reached.
					showWifiTimeoutDialog();
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
					synchronized(MainApplication.getInstance().lock){
						MainApplication.getInstance().lock.notifyAll();
					}
					Log.i("TAG_onLost", "onLost");
					// A lost network also releases waiters first and then shows the disconnected
					// dialog.
					showWifiDisconnectedDialog();
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
				}
			};
		}

	}

	/**
	 * Created lazily and then returned unchanged on every call, so a caller can unregister the
	 * same object it registered; its onReceive ignores every intent.
	 */
	public BroadcastReceiver getBroadcastReceiver(){
    	if(broadcastReceiver == null){
    		broadcastReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
				}};
    	}
    	return broadcastReceiver;
    }

    /**
     * Serializes the adapter's rows in displayed order as one ArrayList<ProjectorStatus> with Java
     * object serialization; mode 0 is Context.MODE_PRIVATE, which replaces any earlier file.
     * readFile expects exactly this shape. Failures are only logged, so callers get no signal.
     */
    public void writeFile(String file) {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = m_context.openFileOutput(file, 0);
            oos = new ObjectOutputStream(fos);

            ArrayList<ProjectorStatus> projectorStatus = new ArrayList<ProjectorStatus>();
            // Copies the rows into a plain ArrayList so the stored object does not depend on the
            // adapter type.
            for(int i = 0; i < m_PJSearchAdapter.getCount(); i++){
                projectorStatus.add((ProjectorStatus)m_PJSearchAdapter.getItem(i));
            }

            oos.writeObject(projectorStatus);
            Log.d("DEBUG_TEST",new DebugInfo() + (new Gson()).toJson(projectorStatus));
        }
        catch (Exception e) {
            Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
            e.printStackTrace();
        }
        finally {
            // Closing the object stream closes the file stream too; the second close is then
            // harmless and is kept for the case where ObjectOutputStream creation failed.
            if (oos != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                try {
                    oos.close();
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
        }

        Log.d("DEBUG_TEST",new DebugInfo() + "end");
        return ;
    }

    /**
     * Returns null when the file is missing, unreadable or holds another type, because every
     * exception, the failed ArrayList cast included, is caught; ProjectorSearch and
     * reloardProjectorList treat null as no saved list.
     */
    public ArrayList<ProjectorStatus> readFile(String file) {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        ArrayList<ProjectorStatus> projectorStatus = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try{

            fis = m_context.openFileInput(file);
            ois = new ObjectInputStream(fis);
            projectorStatus = (ArrayList<ProjectorStatus>)ois.readObject();
            Log.d("DEBUG_TEST",new DebugInfo() + (new Gson()).toJson(projectorStatus));
        }catch (Exception e) {
            Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
            e.printStackTrace();
        }finally {
            if (ois != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                try {
                    ois.close();
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                try {
                    fis.close();
                }
                catch (IOException e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
        }

        Log.d("DEBUG_TEST",new DebugInfo() + "show ret:" + (new Gson()).toJson(projectorStatus));
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
        return projectorStatus;
    }

    /**
     * Cancels a running search with interruption, which makes AsyncTask call onCancelled instead
     * of onPostExecute, then drops the reference so the next search builds a fresh task, since one
     * AsyncTask instance can execute only once; a pending or finished task is just dropped.
     */
    public void cancelProjectorSearch(){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(m_PJSearchTask != null){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            if(m_PJSearchTask.getStatus() == AsyncTask.Status.RUNNING){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_PJSearchTask.cancel(true);
                while(m_PJSearchTask.getStatus() != AsyncTask.Status.RUNNING){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e){
                        Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                        e.printStackTrace();
                    }
                }
            }
            m_PJSearchTask = null;
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    //=========<プロジェクターの切断>=================================================================
    //プロジェクターの切断
    public void DisconnectProjector(){
        // Replaces any earlier disconnect task before starting a new one. execute uses AsyncTask's
        // default serial executor, so this task's background work waits for any other task in the
        // process that is still running there, such as a search that is still polling.
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        cancelDisconnectProjector();
        m_PJDisconnectTask = new ProjectorDiconnectTask(m_context);
        m_PJDisconnectTask.execute();
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Same pattern as cancelProjectorSearch, applied to the disconnect task; afterwards
     * m_PJDisconnectTask is always null.
     */
    public void cancelDisconnectProjector(){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(m_PJDisconnectTask != null){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            if(m_PJDisconnectTask.getStatus() == AsyncTask.Status.RUNNING){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_PJDisconnectTask.cancel(true);
                while(m_PJDisconnectTask.getStatus() != AsyncTask.Status.RUNNING){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e){
                        Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                        e.printStackTrace();
                    }
                }
            }
            m_PJDisconnectTask = null;
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Search restarts the list from scratch, IP search opens a separate activity, the help button
     * and the network ID text both open the help page, and the return button closes it; clicks
     * from any other view only log.
     */
    @Override
    public void onClick(View v) {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(v == m_PJSearchBtn) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            // Stops the old search first so its progress callbacks cannot add rows to the list
            // being rebuilt.
            cancelProjectorSearch();
            File PJListFile = m_context.getFileStreamPath( "PJLIST.dat" );
            if( PJListFile != null && PJListFile.exists()) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");

                // The saved list is deleted so a later ProjectorSearch call starts a new search
                // instead of reloading rows from before this one.
                PJListFile.delete();
            }
            //プロジェクター検索用アダプタのクリア
            m_PJSearchAdapter.clear();
            m_PJSearchAdapter.notifyDataSetChanged();

            ProjectorStatus pjStatus = ServiceController.getInstance().getConnectedProjector();
            if (pjStatus != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "add status:" + (new Gson()).toJson(pjStatus));
                m_PJSearchAdapter.add(pjStatus);
            }

            try {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                // Pauses 100 ms on the UI thread before starting the new search.
                Thread.sleep(100);
                m_PJSearchTask = new ProjectorSearchTask(m_context);
                // execute runs onPreExecute on this thread before returning, which clears the
                // adapter again, shows the progress dialog and hides the help page.
                m_PJSearchTask.execute();
            } catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }
        }
        else if (v == m_IPSearchBtn) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            // Started for a result with REQUEST_IPSEARCH (10), so the hosting activity's
            // onActivityResult can recognise the reply from the IP search screen.
            Intent intent = new Intent();
            intent.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMIPSearchActivity");
            ((Activity)m_context).startActivityForResult(intent, REQUEST_IPSEARCH);
            ((WMLiveActivity)m_context).m_bCallbackLock = true;
        }
        else if ((v == m_HelpBtn) || (v == m_NetwordIDText)){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            m_HelpLayout.setVisibility(View.VISIBLE);
        }
        else if (v == m_PJSearchReturnBtn){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            // The scroll reset makes the help page open at its top the next time it is shown.
            m_HelpLayout.setVisibility(View.GONE);
            m_HelpLayout.setScrollY(0);
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Only toggles the highlighted row, it does not connect. With row 2 selected, tapping row 2
     * sets the selection to -1 and tapping row 3 moves it to 3; positions at or beyond the row
     * count are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(parent == m_PJList){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            if(m_PJSearchAdapter == null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                return;
            }

            if(m_PJSearchAdapter.getCount() <= position) {
                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                return;
            }

            if(m_PJSearchAdapter.getSelectPosition() == position){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_PJSearchAdapter.setSelectPosition(-1);
            }
            else {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step " + position);
                m_PJSearchAdapter.setSelectPosition(position);
            }
            m_PJSearchAdapter.notifyDataSetChanged();
        }

        Log.d("DEBUG_TEST",new DebugInfo() + "end");
        return;
    }

    /**
     * Entry point for connecting to a chosen projector. A null projector only logs; while a
     * previous connection dialog is showing nothing happens; VueMagic projectors get a VueMagicApp
     * control dialog; all others get a confirmation whose OK button calls ConnectProjector with
     * CONNECT_PROJECTOR_NORMAL.
     */
    public void PreLiveStart(final ProjectorStatus pjStatus){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        // Recorded before the null check, so the Wi-Fi connected dialog can retry with exactly
        // what was last requested.
        lastPJ = pjStatus;
        if(pjStatus != null) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");

            Log.d("DEBUG_TEST",new DebugInfo() + "show PJStatus:" + (new Gson()).toJson(pjStatus));

            // Guards against stacking a second connection dialog on top of one that is still open.
            if((m_alertDialog != null) && (m_alertDialog.isShowing()))
            {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            }
            else if (true == pjStatus.getVueMagicMode())
            {
                // For VueMagic the currently connected projector is fetched again, and
                // m_NowPjConnecting is overwritten with it as a side effect.
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_clVueMagicApp = VueMagicApp.getInstance();
                m_NowPjConnecting = ServiceController.getInstance().getConnectedProjector();
                if ((m_NowPjConnecting != null) && (true == m_NowPjConnecting.getVueMagicMode())){
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    // Same VueMagic projector already connected (matched by PjIpAddr): the control
                    // dialog is created with false and no projector is set; a different address,
                    // or no VueMagic connection at all, sets the new projector first and passes
                    // true.
                    if (true == m_NowPjConnecting.getPjIpAddr().equals(pjStatus.getPjIpAddr()))
                    {
                        //Live画面へダイアログ用アクティビティ切り替え
                        Log.d("DEBUG_TEST",new DebugInfo() + "end");
                        // This branch returns early; the other VueMagic branches fall through to
                        // the closing log.
                        m_alertDialog = (AlertDialog)m_clVueMagicApp.createCtlDialog(false);
                        return;
                    }
                    else
                    {
                        Log.d("DEBUG_TEST",new DebugInfo() + "end");
                        //Live画面へダイアログ用アクティビティ切り替え
                        m_clVueMagicApp.setVueMagicProjector(pjStatus);
                        m_alertDialog = (AlertDialog)m_clVueMagicApp.createCtlDialog(true);
                    }
                }
                else
                {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    //Live画面へダイアログ用アクティビティ切り替え
                    m_clVueMagicApp.setVueMagicProjector(pjStatus);
                    m_alertDialog = (AlertDialog)m_clVueMagicApp.createCtlDialog(true);
                }
            }
            else
            {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                // Confirmation for non-VueMagic projectors; its text shows the display name and
                // the connection ID (PjName), followed by a fixed information string.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_context);

                // タイトル
                alertDialogBuilder.setTitle(m_context.getString(R.string.pj_connection_title));

                // メッセージ
                String message = m_context.getString(R.string.ipsearch_regist_pjname)
                               + " : " + pjStatus.getName() + "\n"
                               + m_context.getString(R.string.connection_ID)
                               + " : " + pjStatus.getPjName() + "\n\n"
                               + m_context.getString(R.string.pj_connection_information);

                alertDialogBuilder.setMessage(message);

                //BackKey無効化
                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Consumes the back release and lets the press through; because the dialog is
                    // not cancelable, that press does not close it either, so only the two buttons
                    // do.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "start");
                        if(KeyEvent.KEYCODE_BACK==keyCode){
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            if(KeyEvent.ACTION_UP==event.getAction()){
                                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                                return true;
                            }
                        }
                        Log.d("DEBUG_TEST",new DebugInfo() + "end");
                        return false;
                        }
                    });

                //Dialog外でキャンセル処理
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                // Cancellation by touch or back is turned off below, so this runs only when the
                // dialog is cancelled from code; it clears the field like the buttons do.
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                Log.d("DEBUG_TEST",new DebugInfo() + "start");
                m_alertDialog.dismiss();
                m_alertDialog = null;

                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                }

                });

                // OKボタン、
                alertDialogBuilder.setPositiveButton(m_context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "start");
                        // Cleared before connecting, so a PreLiveStart call made from the
                        // connection flow is not blocked by this closing dialog.
                        m_alertDialog.dismiss();
                        m_alertDialog = null;
                        Log.d("DEBUG_TEST",new DebugInfo() + "onClick CONNECT_PROJECTOR_NORMAL projState:" + String.valueOf(pjStatus));
                        // pjStatus is final and captured, so OK connects to the projector shown in
                        // this dialog even if lastPJ changes meanwhile.
                        ConnectProjector(pjStatus, CONNECT_PROJECTOR_NORMAL);
                        Log.d("DEBUG_TEST",new DebugInfo() + "end");
                    }
                });

                //キャンセルボタン
                alertDialogBuilder.setNegativeButton(m_context.getString(R.string.dialog_cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "start");
                        m_alertDialog.dismiss();
                        m_alertDialog = null;
                        Log.d("DEBUG_TEST",new DebugInfo() + "end");
                    }
                });
                alertDialogBuilder.setCancelable(false);

                m_alertDialog = alertDialogBuilder.create();

                if(m_alertDialog != null) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "show msg:" + message);
                    m_alertDialog.show();
                }
            }
        }else{
            Log.d("DEBUG_TEST",new DebugInfo() + "show PJStatus: null");
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Shows the administrator password error, replacing any earlier copy; the OK button has no
     * listener because AlertDialog closes itself on any button press.
     */
    public void connectPasswordError()
    {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(m_NoSetPasswordErr!=null){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            m_NoSetPasswordErr.dismiss();
            m_NoSetPasswordErr=null;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_context);

        // タスクのタイトル
        alertDialogBuilder.setTitle(m_context.getString(R.string.alert_Message));

        // メッセージ
        String message = m_context.getString(R.string.vuemusic_admin_err);
        alertDialogBuilder.setMessage(message);

        //ダイアログを閉じる処理
        alertDialogBuilder.setPositiveButton("OK", null);

        //BackKey無効化
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.d("DEBUG_TEST",new DebugInfo() + "start");
                // Back release is consumed so the error stays until OK; back press returns false,
                // and since the dialog is cancelable by default that press is handled by the
                // dialog itself.
                if(KeyEvent.KEYCODE_BACK==keyCode){
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    if(KeyEvent.ACTION_UP==event.getAction()){
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        return true;
                    }
                }
                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                return false;
            }
        });

        m_NoSetPasswordErr = alertDialogBuilder.create();

        if(m_NoSetPasswordErr != null) {
            Log.d("DEBUG_TEST",new DebugInfo() + "show msg:" + message);
            m_NoSetPasswordErr.show();
        }

        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Projector used for comparisons and returned by getProjectorStatus: PreLiveStart and
     * ConnectProjector refresh it from ServiceController, ConnectProjector then sets it to the
     * target for the two live kinds, and setProjectorStatus lets other code replace it.
     */
    private ProjectorStatus  m_NowPjConnecting;

    //=========<プロジェクターの接続>=================================================================
    //プロジェクターの接続
    public void ConnectProjector(final ProjectorStatus pjStatus, int kind){
        // Does nothing for a null pjStatus. Otherwise it closes the four connection dialogs,
        // decides whether the phone's Wi-Fi is a direct link to a projector, compares the target
        // with the connected projector to show one of those dialogs or none, and then starts the
        // ServiceController session chosen by kind.
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(pjStatus != null) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            Activity activity = (Activity) m_context;

            try {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                // Each dismissDialog is wrapped separately because Activity.dismissDialog throws
                // for an id that was never shown, and one failure must not skip closing the rest.
                activity.dismissDialog(CONNECT_PROGRESS_DIALOG);
            }catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }
            try {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                activity.dismissDialog(CONNECT_PROGRESS_DIALOG_NO_CANCEL);
            }catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }
            try {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                activity.dismissDialog(NETWORK_CHANGE_DIALOG);
            }catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }
            try {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                activity.dismissDialog(NETWORK_CHANGE_DIALOG_NO_CANCEL);
            }catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }

            Log.d("DEBUG_TEST",new DebugInfo() + "connect pj kind:" + kind + " pjStatus:" + (new Gson()).toJson(pjStatus));

            // Reset for every attempt; only the branches that show the match dialog for a
            // different connected projector set it to 1.
            m_iDiffPjConnect = 0;
            m_NowPjConnecting = ServiceController.getInstance().getConnectedProjector();

            Log.d("DEBUG_TEST",new DebugInfo() + "now pj pjStatus:" + (new Gson()).toJson(m_NowPjConnecting));

            // ネットワークIDチェック
            boolean wifionly_connect = false;
            String ssid = null;
            int iSimpleIP = 0;

            try {
                // An SSID of at least 29 characters that starts with PD2 or Proj, at index 0 or
                // after one leading character such as the double quote getSSID puts around UTF-8
                // names, marks a direct link; the length check also keeps every later index (at
                // most 12) in range. Proj names additionally read the phone's IPv4 address, which
                // is only logged.
                WifiManager wifiManager = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);   
                WifiInfo    wifiInfo    = wifiManager.getConnectionInfo();
                ssid = wifiInfo.getSSID();
                if (null != ssid && ssid.length() >= 29) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    if((ssid.subSequence(0, 3).equals("PD2")) || (ssid.subSequence(1, 4).equals("PD2"))) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        wifionly_connect = true;
                    } else if((ssid.subSequence(0, 4).equals("Proj")) || (ssid.subSequence(1, 5).equals("Proj"))) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        wifionly_connect = true;
                        iSimpleIP = wifiInfo.getIpAddress();
                    }
                }
            }
            catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }
            Log.d("DEBUG_TEST",new DebugInfo() + "show ssid:" + ssid + " iSimpleIP:" + iSimpleIP + " wifionly_connect:" + wifionly_connect);

            //判定後の処理で使うダイアログ IDを揃える
            int matchDialogId, mismatchDialogId;
            boolean isAsynchronous;
            // Connect-check kinds use the NETWORK_CHANGE pair and set isAsynchronous, which
            // suppresses the match dialog in the branches that test it; every other kind uses the
            // CONNECT_PROGRESS pair.
            if((kind == CONNECT_PROJECTOR_CONNECTCHECK) || (kind == CONNECT_PROJECTOR_CONNECTCHECK_NOLISTCHECK)) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                matchDialogId = NETWORK_CHANGE_DIALOG;
                mismatchDialogId = NETWORK_CHANGE_DIALOG_NO_CANCEL;
                isAsynchronous = true;
            } else {
                matchDialogId = CONNECT_PROGRESS_DIALOG;
                mismatchDialogId = CONNECT_PROGRESS_DIALOG_NO_CANCEL;
                isAsynchronous = false;
            }

            //PJとの接続別
            if(pjStatus.getConnectMode() == 1) {
                // Target in connect mode 1: with a projector already connected, any name or
                // address difference flags a different projector and shows the match dialog; with
                // none connected, an expected name and address are derived from the SSID instead.
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                String checkPJName = null;
                String checkIpAddr = null;

                if (null != m_NowPjConnecting)
                {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    checkPJName = m_NowPjConnecting.getPjName();
                    // The connected projector's SimpleIp is preferred, falling back to PjIpAddr,
                    // and the target is accepted under either of its own two addresses.
                    if (null != m_NowPjConnecting.getSimpleIp()) {
                        checkIpAddr = m_NowPjConnecting.getSimpleIp();
                    }
                    else
                    {
                        checkIpAddr = m_NowPjConnecting.getPjIpAddr();
                    }

                    Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);

                    if((checkPJName == null) || (checkIpAddr == null) || (!checkPJName.equals(pjStatus.getPjName())) || ((!checkIpAddr.equals(pjStatus.getPjIpAddr())) && ((pjStatus.getSimpleIp() == null) || (!checkIpAddr.equals(pjStatus.getSimpleIp())))))
                    {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        // Flag 1 tells the host that this attempt replaces a different projector;
                        // cancelDiffPjConnect can later move it to 2.
                        m_iDiffPjConnect = 1;
                        activity.showDialog(matchDialogId);
                    } else {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    }
                }
                else
                {
                    if (true == wifionly_connect)
                    {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        if (null != ssid)
                        {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            try {
                                // Proj at index 0: the name is the first 8 characters, and
                                // characters 4 to 7 are read as a decimal number, reduced modulo
                                // 254 and increased by 1 before being appended; for example 0300
                                // gives 300 % 254 + 1 = 47.
                                if(ssid.subSequence(0, 4).equals("Proj")) {
                                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                    checkPJName = (String) ssid.subSequence(0, 8);
                                    checkIpAddr = "192.168.256.";
                                    checkIpAddr += ((Integer.parseInt((String) ssid.subSequence(4, 8)) % 254) + 1);
                                    Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);

                                } else if(ssid.subSequence(1, 5).equals("Proj")) {
                                    checkPJName = (String) ssid.subSequence(1, 9);
                                    checkIpAddr = "169.254.";
                                    Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);

                                } else {
                                    // Remaining case is a PD2 SSID. The name becomes Proj plus the
                                    // four characters after the prefix, and the next two hex pairs
                                    // become the last two address parts; for example PD2, then
                                    // 1234, then 0A14 gives Proj1234 and 169.254.10.20. The else
                                    // branch reads the same fields one character further on.
                                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                    checkIpAddr = "169.254.";
                                    if(ssid.subSequence(0, 3).equals("PD2")) {
                                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                        checkPJName = "Proj";
                                        checkPJName += (String) ssid.substring(3, 7);
                                        int uiIpAddr1 = Integer.parseInt(ssid.substring(7, 9), 16);
                                        int uiIpAddr2 = Integer.parseInt(ssid.substring(9, 11), 16);
                                        checkIpAddr += String.valueOf(uiIpAddr1);
                                        checkIpAddr += ".";
                                        checkIpAddr += String.valueOf(uiIpAddr2);
                                        Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);

                                    } else {
                                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                        checkPJName = "Proj";
                                        checkPJName += (String) ssid.substring(4, 8);
                                        int uiIpAddr1 = Integer.parseInt(ssid.substring(8, 10), 16);
                                        int uiIpAddr2 = Integer.parseInt(ssid.substring(10, 12), 16);
                                        checkIpAddr += String.valueOf(uiIpAddr1);
                                        checkIpAddr += ".";
                                        checkIpAddr += String.valueOf(uiIpAddr2);
                                        Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                                e.printStackTrace();
                            }
                        }

                        if((checkPJName == null) || (checkIpAddr == null) || (!checkPJName.equals(pjStatus.getPjName())) || ((!checkIpAddr.equals(pjStatus.getPjIpAddr())) && ((pjStatus.getSimpleIp() == null) || (!checkIpAddr.equals(pjStatus.getSimpleIp())))))
                        {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            // The SSID does not point at the chosen projector, so the mismatch
                            // dialog is shown for every kind, connect-check included.
                            activity.showDialog(mismatchDialogId);
                        } else {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            // Connect-check kinds show nothing when the SSID already points at the
                            // target.
                            if (false == isAsynchronous) {
                                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                activity.showDialog(matchDialogId);
                            }
                        }
                    }
                    else
                    {
                        // No direct Wi-Fi link and no connected projector, so a mode-1 target gets
                        // the mismatch dialog.
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        activity.showDialog(mismatchDialogId);
                    }
                }
            }
            else
            {
                // Target in any other connect mode; only a connected projector or a direct Wi-Fi
                // link changes which dialog is shown.
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");

                if (null != m_NowPjConnecting) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    String checkPJName = m_NowPjConnecting.getPjName();
                    String checkIpAddr = null;

                    if (null != m_NowPjConnecting.getSimpleIp()) {
                        checkIpAddr = m_NowPjConnecting.getSimpleIp();
                    }
                    else
                    {
                        checkIpAddr = m_NowPjConnecting.getPjIpAddr();
                    }
                    Log.d("DEBUG_TEST",new DebugInfo() + "show pjname:" + checkPJName + " ipaddr:" + checkIpAddr);

                    if((checkPJName == null) || (checkIpAddr == null) || (!checkPJName.equals(pjStatus.getPjName())) || ((!checkIpAddr.equals(pjStatus.getPjIpAddr())) && ((pjStatus.getSimpleIp() == null) || (!checkIpAddr.equals(pjStatus.getSimpleIp())))))
                    {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        // No dialog at all, with the flag left at 0, when kind is not a live kind
                        // and both the connected and target projectors are in mode 0 with
                        // different PjIpAddr values.
                        if (((kind != CONNECT_PROJECTOR_NORMAL) && (kind != CONNECT_PROJECTOR_NOLISTCHECK)) &&
                                (m_NowPjConnecting.getConnectMode() == 0) && (pjStatus.getConnectMode() == 0) && !m_NowPjConnecting.getPjIpAddr().equals(pjStatus.getPjIpAddr()))
                        {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            //何もしない
                        }
                        else
                            if (m_NowPjConnecting.getConnectMode() == 1) {
                                // The connected projector uses mode 1, so switching away from it
                                // is flagged and the match dialog is shown even for connect-check
                                // kinds.
                                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                m_iDiffPjConnect = 1;
                                activity.showDialog(matchDialogId);
                            } else {
                                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                if (false == isAsynchronous) {
                                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                                    activity.showDialog(matchDialogId);
                                }
                            }
                    } else {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    }
                }
                else
                {
                    // Nothing connected: a direct Wi-Fi link gets the mismatch dialog, otherwise
                    // the match dialog is shown unless the kind is connect-check.
                    if (true == wifionly_connect) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        activity.showDialog(mismatchDialogId);
                    } else {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        if (false == isAsynchronous) {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            activity.showDialog(matchDialogId);
                        }
                    }
                }
            }

            // Only the two live kinds record the target as the projector being connected; every
            // other kind leaves the connected projector in m_NowPjConnecting.
            if((kind == CONNECT_PROJECTOR_NORMAL) || (kind == CONNECT_PROJECTOR_NOLISTCHECK))
            {
                m_NowPjConnecting = pjStatus;
                Log.d("DEBUG_TEST",new DebugInfo() + "show m_NowPjConnecting:" + (new Gson()).toJson(m_NowPjConnecting));
            }

            String IpAddr="";
            if (true == pjStatus.getVueMagicMode()){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                IpAddr = pjStatus.getPjIpAddr();
            }else {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                IpAddr = pjStatus.getPjName() + ":" + ((pjStatus.getSimpleIp() != null) ? pjStatus.getSimpleIp() : pjStatus.getPjIpAddr());
            }

            Log.d("DEBUG_TEST",new DebugInfo() + "show IpAddr:" + IpAddr);

            // Dispatch on kind; for example 7 calls webSettingStart with
            // WEBSETTING_KIND_WEBSETTING and false. A kind outside 0 to 13 starts no session,
            // although a dialog may already have been shown above.
            if(kind == CONNECT_PROJECTOR_NORMAL){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_NORMAL");
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_NORMAL");
                ServiceController.getInstance().liveStart(IpAddr,m_context.getPackageName(), true);
            }
            else if(kind == CONNECT_PROJECTOR_NOLISTCHECK){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_NOLISTCHECK");
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_NOLISTCHECK");
                ServiceController.getInstance().liveStartRecPj(IpAddr,m_context.getPackageName(), true);
            }else if((kind == CONNECT_PROJECTOR_REMOCON) || (kind == CONNECT_PROJECTOR_REMOCON_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_REMOCON" + ((kind == CONNECT_PROJECTOR_REMOCON) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_REMOCON" + ((kind == CONNECT_PROJECTOR_REMOCON) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().remoconStart(IpAddr,m_context.getPackageName(), (kind == CONNECT_PROJECTOR_REMOCON));
            }else if((kind == CONNECT_PROJECTOR_CONNECTCHECK) || (kind == CONNECT_PROJECTOR_CONNECTCHECK_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_CONNECTCHECK" + ((kind == CONNECT_PROJECTOR_CONNECTCHECK) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_CONNECTCHECK" + ((kind == CONNECT_PROJECTOR_CONNECTCHECK) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().connectCheckStart(IpAddr,m_context.getPackageName(), (kind == CONNECT_PROJECTOR_CONNECTCHECK));
            }else if((kind == CONNECT_PROJECTOR_WEBSETTING) || (kind == CONNECT_PROJECTOR_WEBSETTING_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_WEBSETTING" + ((kind == CONNECT_PROJECTOR_WEBSETTING) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_WEBSETTING" + ((kind == CONNECT_PROJECTOR_WEBSETTING) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().webSettingStart(IpAddr,m_context.getPackageName(), WEBSETTING_KIND_WEBSETTING, (kind == CONNECT_PROJECTOR_WEBSETTING));
            }else if((kind == CONNECT_PROJECTOR_SIGNAGESETTING) || (kind == CONNECT_PROJECTOR_SIGNAGESETTING_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_SIGNAGESETTING" + ((kind == CONNECT_PROJECTOR_SIGNAGESETTING) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_SIGNAGESETTING" + ((kind == CONNECT_PROJECTOR_SIGNAGESETTING) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().webSettingStart(IpAddr,m_context.getPackageName(), WEBSETTING_KIND_SIGNAGESETTING, (kind == CONNECT_PROJECTOR_SIGNAGESETTING));
            }else if((kind == CONNECT_PROJECTOR_BROWSER_REMOCON) || (kind == CONNECT_PROJECTOR_BROWSER_REMOCON_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_WEB_REMOCON" + ((kind == CONNECT_PROJECTOR_BROWSER_REMOCON) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_WEB_REMOCON" + ((kind == CONNECT_PROJECTOR_BROWSER_REMOCON) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().webSettingStart(IpAddr,m_context.getPackageName(), WEBSETTING_KIND_BROWSER_REMOCON, (kind == CONNECT_PROJECTOR_BROWSER_REMOCON));
            }else if((kind == CONNECT_PROJECTOR_MODERATOR_MODE) || (kind == CONNECT_PROJECTOR_MODERATOR_MODE_NOLISTCHECK)){
                Log.i("DEBUG","connectProjector CONNECT_PROJECTOR_MODERATOR_MODE" + ((kind == CONNECT_PROJECTOR_MODERATOR_MODE) ? "" : "_NOLISTCHECK"));
                Log.d("DEBUG_TEST",new DebugInfo() + "CONNECT_PROJECTOR_MODERATOR_MODE" + ((kind == CONNECT_PROJECTOR_MODERATOR_MODE) ? "" : "_NOLISTCHECK"));
                ServiceController.getInstance().webSettingStart(IpAddr,m_context.getPackageName(), WEBSETTING_KIND_BROWSER_MODERATOR_MODE, (kind == CONNECT_PROJECTOR_MODERATOR_MODE));
            }
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }


    /**
     * Fills the list only when it is empty: rows from PJLIST.dat when the file holds any,
     * otherwise a new background search. Calling it while rows are shown changes nothing but
     * isHome.
     */
    public void ProjectorSearch(){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        isHome = false;

        if(m_PJSearchAdapter.getCount() <= 0) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            ArrayList<ProjectorStatus> plist = readFile( "PJLIST.dat" );
            m_PJSearchAdapter.clear();
            m_PJSearchAdapter.notifyDataSetChanged();

            // The connected projector is put first, before the saved rows, and the sort below then
            // places it by level like any other row.
            ProjectorStatus pjStatus = ServiceController.getInstance().getConnectedProjector();
            if (pjStatus != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "add status:" + (new Gson()).toJson(pjStatus));
                m_PJSearchAdapter.add(pjStatus);
            }

            if(plist != null && plist.size() > 0){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                setInfoText(m_context.getString(R.string.PJ_INFO_FILE));
                //ソート
                for(int i = 0; i < plist.size(); i++){
                    Log.d("DEBUG_TEST",new DebugInfo() + "add status:" + (new Gson()).toJson(plist.get(i)));
                    m_PJSearchAdapter.add(plist.get(i));
                    // Sorting after each add ends in the same order as sorting once after the
                    // loop, since every pass uses the same comparator.
                    m_PJSearchAdapter.sort(m_clLevelSort);
                    m_PJSearchAdapter.notifyDataSetChanged();
                }

            }
            else {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                // An empty or unreadable file means nothing to show, so a fresh search is started
                // instead.
                cancelProjectorSearch();
                try {
                    m_PJSearchTask = new ProjectorSearchTask(m_context);
                    m_PJSearchTask.execute();
                } catch (Exception e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    public ProjectorStatus getProjectorStatus(){
        return m_NowPjConnecting;
    }

    /**
     * A later PreLiveStart or ConnectProjector call overwrites whatever is set here.
     */
    public void setProjectorStatus(ProjectorStatus projectorstatus){m_NowPjConnecting = projectorstatus;}
    /**
     * Redraws the rows; with flg true the selection is cleared first, the same -1 value
     * onItemClick uses for no selection.
     */
    public void updateProjectorList(boolean flg){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if(m_PJSearchAdapter != null) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            if(flg) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_PJSearchAdapter.setSelectPosition(-1);
            }
            m_PJSearchAdapter.notifyDataSetChanged();
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * When PJLIST.dat exists and all is false it returns without touching anything; when it exists
     * and all is true the file is deleted and the list emptied; when there is no file the list is
     * emptied whatever all says.
     */
    public void clearProjectorList(boolean all){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        File PJListFile = m_context.getFileStreamPath( "PJLIST.dat" );
        if( PJListFile != null && PJListFile.exists()) {
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");

            if(!all) {
                Log.d("DEBUG_TEST",new DebugInfo() + "end");
                return;
            }
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");

            PJListFile.delete();
        }

        //プロジェクター検索用アダプタのクリア
        m_PJSearchAdapter.clear();
        m_PJSearchAdapter.notifyDataSetChanged();
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Only acts when the saved file can be read; clearing the adapter first makes ProjectorSearch
     * pass its empty check and reload the rows from that file, which it reads a second time.
     */
    public void reloardProjectorList(){
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        ArrayList<ProjectorStatus> plist = readFile( "PJLIST.dat" );

        if( plist != null){
            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
            m_PJSearchAdapter.clear();
            ProjectorSearch();
        }

        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }

    /**
     * Null-safe because an instance built with disp false has no info text view.
     */
    public void setInfoText(String str){
        if(m_InfoText != null) {
            m_InfoText.setText(str);
        }
    }

    /**
     * Back to no different-projector attempt; ConnectProjector also does this at the start of each
     * call.
     */
    public void clearDiffPjConnect() {
        m_iDiffPjConnect = 0;
    }

    /**
     * Moves state 1 to 2 only; a value of 0 or 2 is left unchanged, so calling it twice after one
     * flagged attempt still gives 2.
     */
    public void cancelDiffPjConnect() {
        Log.d("DEBUG_TEST",new DebugInfo() + "start");
        if (m_iDiffPjConnect == 1)
        {
            m_iDiffPjConnect = 2;
        }
        Log.d("DEBUG_TEST",new DebugInfo() + "end");
    }
    public int getDiffPjConnect() {
        return m_iDiffPjConnect;
    }

    /**
     * False when the help view was never looked up, as in an instance built with disp false.
     */
    public boolean isHelpDisplay() {
        return((m_HelpLayout != null) && (m_HelpLayout.getVisibility() == View.VISIBLE));
    }
    /**
     * Closes the help page and resets its scroll; a search's onPreExecute calls it so the progress
     * dialog is not hidden behind help text.
     */
    public void clearHelpDisplay() {
        if (m_HelpLayout != null)
        {
            m_HelpLayout.setVisibility(View.GONE);
            m_HelpLayout.setScrollY(0);
        }
    }


    /**
     * Background search: onPreExecute clears the list and shows a spinner with a cancel button,
     * doInBackground repeatedly publishes ServiceController's current results, onProgressUpdate
     * merges them into the adapter, and onPostExecute or onCancelled saves a non-empty list to
     * PJLIST.dat and sets the info text.
     */
    class ProjectorSearchTask extends AsyncTask<Object, Object, Object> {
        /**
         * Separate from the outer class's diag; each task owns its own spinner dialog.
         */
        private ProgressDialog diag;
        /**
         * True from onPreExecute until the search finishes or any cancel handler runs; IsAlive
         * exposes it.
         */
        private boolean isAlive = false;

        public ProjectorSearchTask(Context context) {
            diag = new ProgressDialog(context);
        }

        public boolean IsAlive() {
            return this.isAlive;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            try {

                // When the service interface is not available the loop is skipped, so
                // onPostExecute runs on the list onPreExecute emptied and shows the no-projector
                // text.
                if(ServiceController.getInstance().isReferServiceIf()){
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    ServiceController.getInstance().pjSearch(true);
                    while(true){
                        ArrayList<ProjectorStatus> result = ServiceController.getInstance().getProjcetorStatus();
                        Log.d("DEBUG_TEST",new DebugInfo() + "search all:" + (new Gson()).toJson(result));
                        // The whole snapshot is published every round even when unchanged;
                        // onProgressUpdate skips rows it already holds, so repeats add nothing.
                        publishProgress(result);
                        if(isCancelled()) {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            break;
                        }
                        // cancel(true) interrupts this thread, so the sleep throws and the catch
                        // below ends the loop even before the next isCancelled check.
                        Thread.sleep(1);

                        // The loop ends normally once the service reports its search finished.
                        if(ServiceController.getInstance().getSearchStatus()) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                e.printStackTrace();
            }

            isAlive = false;

            Log.d("DEBUG_TEST",new DebugInfo() + "end");
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            m_PJSearchAdapter.notifyDataSetChanged();
            if(diag!=null && diag.isShowing()) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                try {
                    // Nulled so a second dismiss attempt on this task is skipped.
                    diag.dismiss();
                    diag = null;
                } catch (IllegalArgumentException e) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "Exception");
                    e.printStackTrace();
                }
            }

            isAlive = false;

            // An empty result leaves the file alone and reports that nothing was found; otherwise
            // the rows are saved so ProjectorSearch can show them later without a new search.
            if(m_PJSearchAdapter.getCount() == 0){
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                setInfoText(m_context.getString(R.string.PJ_INFO_NO_TEXT));
            }else{
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                writeFile( "PJLIST.dat" );
                setInfoText(m_context.getString(R.string.PJ_INFO_TEXT_SIMPLE));

            }
            Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            //非同期CB
            ServiceController.getInstance().pjSearchCancel();
            m_PJSearchAdapter.notifyDataSetChanged();

            try {
                if (diag != null && diag.isShowing()) {
                    diag.dismiss();
                }
            }catch (Exception e){
            }

            // Unless isHome is set, a cancelled search saves and reports whatever rows it had
            // found so far, just like a finished one.
            if(isHome != true) {
                if (m_PJSearchAdapter.getCount() == 0) {
                    setInfoText(m_context.getString(R.string.PJ_INFO_NO_TEXT));
                } else {
                    writeFile("PJLIST.dat");
                    setInfoText(m_context.getString(R.string.PJ_INFO_TEXT_SIMPLE));
                }
            }
            isAlive = false;

        }

        /**
         * Runs on the thread that called execute, before execute returns, so the list is already
         * empty and the spinner visible when the caller continues.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            isAlive = true;

            m_PJSearchAdapter.clear();
            m_PJSearchAdapter.notifyDataSetChanged();

            //プログレスダイアログの生成
            setInfoText(m_context.getString(R.string.pj_searching_Title));

            diag.setTitle(m_context.getString(R.string.app_name));
            diag.setMessage(m_context.getString(R.string.pj_searching));
            // Back is handled on key down: the service search is cancelled and the task cancelled
            // with interruption, and returning true keeps the dialog from also acting on the key.
            diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "start");
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                        Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                            ServiceController.getInstance().pjSearchCancel();
                            isAlive = false;
                            cancel(true);
                            return true;
                        }
                    }
                    Log.d("DEBUG_TEST",new DebugInfo() + "end");
                    return false;
                }
            });

            //Dialog外でキャンセル処理
            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {

                // Not cancelable, so this runs only when the dialog is cancelled from code; it
                // performs the same cancel steps as the back key and the button.
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "start");
                    ServiceController.getInstance().pjSearchCancel();
                    isAlive = false;
                    cancel(true);

                    Log.d("DEBUG_TEST",new DebugInfo() + "end");
                }

            });

            // The cancel button does the same three steps as the back key; AlertDialog closes the
            // spinner itself after the click.
            diag.setButton(m_context.getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //非同期CB
                    Log.d("DEBUG_TEST",new DebugInfo() + "start");
                    ServiceController.getInstance().pjSearchCancel();
                    isAlive = false;
                    cancel(true);

                    Log.d("DEBUG_TEST",new DebugInfo() + "end");
                }
            });

            diag.setIndeterminate(false);

            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Touches outside and back do not cancel the spinner on their own; the back key is
            // handled by the key listener above instead.
            diag.setCancelable(false);

            diag.show();

            clearHelpDisplay();
            Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }

        /**
         * Merges one snapshot into the list, keyed by PjName. A row with the same name and connect
         * mode is skipped; the same name with another mode replaces the old row; a new name is
         * added; the list is sorted after each addition. For example, a list holding A in mode 0
         * and a result holding A in mode 1 and B ends as A in mode 1 and B.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            ArrayList<ProjectorStatus> result = (ArrayList<ProjectorStatus>)values[0];
            ProjectorStatus status = null;
            boolean exist = false;

            int adapterListCount = m_PJSearchAdapter.getCount();

            // A null snapshot leaves the list unchanged.
            if (result == null) {
               Log.d("DEBUG_TEST",new DebugInfo() + "end");
               return;
            }

            for(int i = 0, m = result.size(); i < m; i++ ) {
                status = result.get(i);

                // Re-read each time because the previous iteration may have added or removed a
                // row.
                adapterListCount = m_PJSearchAdapter.getCount();
                //すでにプロジェクタ情報がある場合
                exist = false;
                for (int j = 0; j < adapterListCount; j++) {
                    ProjectorStatus dp = (ProjectorStatus)m_PJSearchAdapter.getItem(j);
                    if (dp.getPjName().equals(status.getPjName())) {
                        if (dp.getConnectMode() == status.getConnectMode()) {
                            exist = true;
                        } else {
                            m_PJSearchAdapter.remove(dp);
                        }
                        // Stops at the first row with that name, so only one existing row is
                        // compared or removed per result entry.
                        break;
                    }
                }

                if (exist == false) {
                    Log.d("DEBUG_TEST",new DebugInfo() + (new Gson()).toJson(status));
                    m_PJSearchAdapter.add(status);

                    m_PJSearchAdapter.sort(m_clLevelSort);
                }
            }


            //デバッグ表示
            Log.d("DEBUG_TEST",new DebugInfo() + "list get all");
            // Only logs the merged list; nothing is changed here.
            adapterListCount = m_PJSearchAdapter.getCount();
            for (int j = 0; j < adapterListCount; j++) {
                ProjectorStatus pjStatus = (ProjectorStatus)m_PJSearchAdapter.getItem(j);
                Log.d("DEBUG_TEST",new DebugInfo() + (new Gson()).toJson(pjStatus));
            }

            Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }
    }

    /********************************
     * プロジェクタ切断タスク
     *****************************/
    class ProjectorDiconnectTask extends AsyncTask<Object, Object, Object> {
        /**
         * Spinner shown while the live session is stopped; it cannot be cancelled, and the key
         * listener below returns true for every key so back never reaches it.
         */
        private ProgressDialog m_dialog;

        public ProjectorDiconnectTask(Context context) {
            m_dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            m_dialog.setCancelable(false);
            m_dialog.setMessage(m_context.getString(R.string.disconnection_to_projector));
            m_dialog.setIndeterminate(false);
            m_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    //BackKeyが入るとキャンセルされてしまう。
                    return true;
                }
            });
            // With the dialog not cancelable this only logs if it is cancelled from code.
            m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                }
            });

             m_dialog.show();
             Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }

        /**
         * Stops with VueMagicLiveStop when the connected projector is in VueMagic mode, otherwise
         * with liveStop, which is also called when no projector is reported as connected.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Log.d("DEBUG_TEST",new DebugInfo() + "start");

            ProjectorStatus result = ServiceController.getInstance().getConnectedProjector(); /* 接続中のプロジェクタを取得 */

            if (result == null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                //切断
                ServiceController.getInstance().liveStop(m_context.getPackageName());
            }
            else {
                if(true == result.getVueMagicMode()) {
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    //切断
                    ServiceController.getInstance().VueMagicLiveStop(m_context.getPackageName());
                }else{
                    Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                    //切断
                    ServiceController.getInstance().liveStop(m_context.getPackageName());
                }

            }
            Log.d("DEBUG_TEST",new DebugInfo() + "end");
            return null;
        }

        /**
         * Closes the spinner and redraws the rows; the adapter check keeps an instance built with
         * disp false from failing here.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            if(m_dialog!=null && m_dialog.isShowing()) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_dialog.dismiss();
            }

            if (m_PJSearchAdapter != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_PJSearchAdapter.notifyDataSetChanged();
            }

            Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }

        /**
         * Same cleanup as onPostExecute, for a task cancelled through cancelDisconnectProjector.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("DEBUG_TEST",new DebugInfo() + "start");
            if(m_dialog!=null && m_dialog.isShowing()) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                m_dialog.dismiss();
            }

            if (m_PJSearchAdapter != null) {
                Log.d("DEBUG_TEST",new DebugInfo() + "one step");
                 m_PJSearchAdapter.notifyDataSetChanged();
            }

            Log.d("DEBUG_TEST",new DebugInfo() + "end");
        }
    }

    /**
     * Orders rows by descending getLevel with null rows last; levels 2, 5 and null sort as 5, 2,
     * null. Equal levels return 0, and ArrayAdapter.sort uses Collections.sort, which is stable,
     * so rows of equal level keep their insertion order.
     */
    private class LevelSort implements Comparator<ProjectorStatus>{

        @Override
        public int compare(ProjectorStatus lhs, ProjectorStatus rhs) {
            // Handles nulls first so getLevel is never called on a null row; a null left side
            // returns 1 to move it after the other.
            if((lhs == null) || (rhs == null)) {
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return 1;
                } else {
                    return -1;
                }
            }
            
            if(lhs.getLevel() > rhs.getLevel()) {
                return -1;
            } else if(lhs.getLevel() < rhs.getLevel()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
