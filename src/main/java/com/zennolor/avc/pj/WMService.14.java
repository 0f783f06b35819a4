package com.zennolor.avc.pj;
import android.app.Service;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.zennolor.avc.pj.app.DebugInfo;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ライブキャスト機能実装クラス
 */
public class WMService extends Service implements ISendPoolCompleteEventListener {

    private boolean m_oneshot_flg;
    private WifiBroadcastReceiver m_receiver;
    private ShutdownBroadcastReceiver m_shotdown;

    private final RemoteCallbackList<IWMServiceCallback> callbackList = new RemoteCallbackList<IWMServiceCallback>();

    private boolean isInitCancel = false;

    private String currentPackage;
    private ProjectorStatus currentProjector;
    private ProjectorStatus m_TmpCurrentProjector;
    private int connection_state;

    private boolean m_isLive = false;

    private int m_liveMode = -1;

    private int m_screenImageSize;

    private byte[][] m_ControllCommand;

    private List<HashMap<String, String>> m_passwordList;

    /**
     * ライブキャスト復旧中フラグ
     */
    private boolean m_bReLiveStart = false;

    /**
     * 画像変更コマンド送信中フラグ
     */
    private boolean m_bStyleChange = false;

    /**
     * 画像変更コマンド送信完了フラグ
     */
    private boolean m_styleChangeComplete = false;

    /**
     * 画像変更コマンド送信キャンセルフラグ
     */
    private boolean m_styleChangeCancel = false;

    private VueMagicOperation m_clVuMgicOpt;

    private int m_OldPosition;
    private boolean m_isOnStopStatus = false;

    /**
     * ファイルの存在を確認する
     * 指定したパターンに一致するファイルがあれば、そのファイルパスを返す
     *
     * @param dir_path ディレクトリパス
     * @param extension ファイル名の正規表現（nullなら全ファイル対象）
     * @return ファイルパス（見つからなければ空文字）
     */
    public String searchFiles( String dir_path , String extension ){

        // ディレクトリのファイル配列を取得
        File mydir = new File( dir_path );
        // listFiles returns null when the path is not a readable directory. In that case the
        // result is the empty string.
        File files[] = mydir.listFiles();
        String filename = "";

        if( files != null ){
            // ファイルの個数だけtryする
            for( int i = 0 ; i < files.length ; i++ ){
                // The pattern is a regular expression that must match the whole name; for example
                // ".*\\.dat" matches "a.dat" but not "a.dat.bak". The first match in listFiles
                // order is returned, and that order is not fixed.
                String tmpFileName = files[ i ].getName();
                // それぞれのファイル名に対して下記の処理
                if( extension == null || tmpFileName.matches( extension ) ){

                    // パス = ディレクトリ + ファイル名
                    filename = mydir.getPath() + "/" + tmpFileName;

                }
                if( !filename.equals( "" ) ){

                    return filename;
                }
            }
        }
        return filename;
    }


    /************************************************
    *  ファイル読み込み
    * @param filename　ファイル名
    * @return 読み込んだプロジェクタ一覧（失敗時はnull）
    *************************************************/
    public ArrayList<ProjectorStatus> readFile(String filename) {
        Log.d("DEBUG_TEST", new DebugInfo() + "start");
        // Stays null when opening or reading fails, so callers must check for null.
        ArrayList<ProjectorStatus> ret = null;
        FileInputStream fin     = null;    //ファイル入力ストリーム
        ObjectInputStream oin 	= null;    //オブジェクト入力ストリーム
        try {
            //ファイル入力ストリームを生成
            fin = this.openFileInput(filename);
            //オブジェクト入力ストリームを生成
            oin = new ObjectInputStream(fin);
            ret = (ArrayList<ProjectorStatus>)oin.readObject();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The object stream is closed first, then the file stream. Each close has its own
                // try so that a failure in one does not skip the other.
                if(oin != null) {
                    oin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("DEBUG_TEST", new DebugInfo() + "show ret:" + new Gson().toJson(ret));
        Log.d("DEBUG_TEST", new DebugInfo() + "end");
        return ret;
    }

    /**
     * 自動切断アラームを受けたときの振る舞い指定
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        // The intent can be null when the system restarts the service, so both it and its extras
        // are checked.
        if(intent != null && intent.getExtras() != null) {
            String msg = intent.getExtras().getString("WMALARM");
            if (msg != null && msg.equals("DisconnectAlarm")) {
                Log.d("DisconnectAlarm","DISCONNECT");
                // ライブキャスト終了要求
                ServiceController.getInstance().liveStop(getPackageName());
            }
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * サービス終了時の処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("WMService", "### onDestroy");

        // Screen shot sending is stopped and the alarm cancelled before the receivers are
        // unregistered and the WiFi settings reset.
        setSendScreenShot(false,m_oneshot_flg);
        DisconnectAlarmCancel();

        unregisterReceiver(m_shotdown);
        unregisterReceiver(m_receiver);		// WiFiの動的レシーバの解除

        initWiFiSetting();

        m_passwordList.clear();
        m_passwordList = null;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("WMService", "### onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("WMService", "### onUnbind");
        super.onRebind(intent);
    }

    public void liveStartCallback( boolean reStart ) {
        synchronized (callbackList) {

            try{
                // RemoteCallbackList allows only one broadcast at a time, so it is locked here and
                // finishBroadcast is always called in finally. A RemoteException from one client
                // is caught inside the loop so that the other clients are still notified.
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onLiveStart(reStart);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void passwordRequiredCallback() {
        synchronized (callbackList) {
            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onPasswordRequired();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void remoconRequiredCallback( ProjectorStatus projector ){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onRemoconStart( projector );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void connectCheckRequiredCallback( ProjectorStatus projector ){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onConnectCheckStart( projector );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }

    }

    public void webSettingRequiredCallback( ProjectorStatus projector ,int kind){
        synchronized (callbackList) {

            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onWebSettingStart( projector , kind );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }

    }

    public void liveStopCallback(boolean reStart) {
        synchronized (callbackList) {
            try{
                int count = callbackList.beginBroadcast();
                for(int i=0; i<count; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onLiveStop(reStart);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }
        }
    }

    public void onError(final int iType,final int iErrCode) {

        synchronized (callbackList) {

                // Set before the clients are notified, so the cancel is already in place when they
                // react.
                isInitCancel = true;

                try{
                    int count = callbackList.beginBroadcast();
                    for(int i=0; i<count; i++) {

                        try {
                            callbackList.getBroadcastItem(i).onError(iType,iErrCode);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                }catch( Exception e ){

                }finally{
                    callbackList.finishBroadcast();
                }
        }
    }

    public void onErrorForVueMagic(final int iType, final int iErrCode) {

        // Runs on its own thread, so the caller is not blocked by the disconnect and the
        // broadcast. The live state is cleared before clients are told. The error is always
        // reported as type 0, code 2.
        Thread errNotification = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != m_clVuMgicOpt) {
                    m_clVuMgicOpt.DisconnectOperationWithoutMsg();
                }

                currentPackage = "";
                currentProjector = null;

                m_isLive = false;
                setSendScreenShot(m_isLive, m_oneshot_flg);
                DisconnectAlarmSet();

                synchronized (callbackList) {
                    try {
                        isInitCancel = true;
                        int count = callbackList.beginBroadcast();
                        for (int i = 0; i < count; i++) {

                            try {
                                callbackList.getBroadcastItem(i).onError(0, 2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {

                    } finally {
                        callbackList.finishBroadcast();
                    }
                }
            }
        });

        errNotification.start();
    }

    public void sentDataCallback( ) {
        synchronized (callbackList) {

            try{
                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onSentData( );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){

            }finally{
                callbackList.finishBroadcast();
            }

        }

    }

    public void changeModeCallback( int mode ) {
        synchronized (callbackList) {

            try{

                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onChangePjMode( mode );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){
                e.printStackTrace();
            }finally{
                callbackList.finishBroadcast();
            }

        }



    }

    public void changeImageSizeCallback( int sizeType ) {
        synchronized (callbackList) {

            try{
                int modeCount = callbackList.beginBroadcast();
                for(int i=0; i<modeCount; i++) {
                    try {
                        callbackList.getBroadcastItem(i).onChangeImageSize( sizeType );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }catch( Exception e ){
                e.printStackTrace();
            }finally{
                callbackList.finishBroadcast();
            }

        }



    }

    /**
     * リモコンスレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void RemoconStartThread(final String strip , final String strPackageName,final boolean check) {

        Thread remoconStart = new Thread(new Runnable() {
            @Override
            public void run() {

                // Mode 4 is used for remote control, 5 for connection check and 6 for web menu.
                // When connection_state is 0 after the attempt, no callback is sent. Otherwise
                // m_TmpCurrentProjector is passed as it stands after the connect call.
                ConnectProjectorWifiOnly(strip, strPackageName, 4,check);

                if(connection_state==0){return;}

                remoconRequiredCallback( m_TmpCurrentProjector );
            }
        });

        remoconStart.start();

    }

    /**
     * 接続確認スレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void ConnectCheckStartThread(final String strip , final String strPackageName,final boolean check) {

        Thread remoconStart = new Thread(new Runnable() {
            @Override
            public void run() {

                ConnectProjectorWifiOnly(strip, strPackageName, 5,check);

                if(connection_state==0){return;}
                connectCheckRequiredCallback( m_TmpCurrentProjector );
            }
        });

        remoconStart.start();

    }

    /**
     * WEBメニュースレッド起動メソッド
     * @param strip ipアドレス
     * @param strPackageName パッケージ名
     * @param kind WEBメニュータイプ
     * @param check ConnectProjectorWifiOnlyへ渡すフラグ
     */
    private void WebSettingStartThread( final String strip , final String strPackageName ,final int kind,final boolean check) {

        Thread webSettingStart = new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectProjectorWifiOnly(strip, strPackageName, 6,check);
                if(connection_state==0){return;}
                webSettingRequiredCallback(m_TmpCurrentProjector ,kind);
            }
        });

        webSettingStart.start();

    }

    /**
     * ライブ画像変更スレッド起動メソッド
     * @param iLivePrePos プリセットポジション
     * @param iType コマンドタイプ
     * @param selectMode 選択モード
     * @param iNewPos 選択ポジション値
     * @param ipStr 選択ipアドレス値
     */
    private void setStyleChangeThread(final int iLivePrePos , final int iType, final int selectMode, final int iNewPos, final String ipStr) {

        Thread styleChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                clMisCommand(iLivePrePos,iType,selectMode,iNewPos,ipStr);

            }
        });
        styleChangeThread.start();

    }

    /**
     * ライブ画像変更メソッド
     * @param iLivePrePos プリセットポジション
     * @param iType コマンドタイプ
     * @param iNewPos 選択ポジション値
     * @param selectMode 選択モード
     * @param ipStr 選択ipアドレス値
     */
    public void clMisCommand(int iLivePrePos,int iType,int selectMode,int iNewPos,String ipStr){

        // 判定に使うモード（開始時の値を保持し、モード変化を検出したら更新する）
        int liveMode = m_liveMode;
        boolean reStart = false;
        boolean liveStop = false;
        // Cleared at the start so that only a cancel set while this call runs can stop it.
        m_styleChangeCancel = false;
        int time =0;
        int modeNew = 0;

        if(iType == 21){
            m_bStyleChange = false;

            m_OldPosition=-1;
            // In modes 6 and 1, a switch to selectMode 2 or 3 stops live first. m_isOnStopStatus
            // and m_bReLiveStart are set before liveStop so that they are in place while it runs.
            // Positions outside 1..4 fall back to 1.
            if((liveMode==6||liveMode==1)&&(selectMode==2||selectMode==3)){
                m_isOnStopStatus = true;
                m_bReLiveStart = true;
                ServiceController.getInstance().liveStop(getPackageName());
                if(iNewPos<=0 || iNewPos>4){
                    iLivePrePos=1;
                    iNewPos=1;
                    setPreferenceForIndexNum(1);
                }

                if(iLivePrePos != iNewPos){
                    setPreferenceForIndexNum(iNewPos);
                    iLivePrePos = iNewPos;
                }
                liveStop=true;
            }

            // This is true only if another thread set the cancel flag after the reset above. The
            // restart flag is then dropped.
            if( true == m_styleChangeCancel ){
                m_bReLiveStart = false;
            }

            while(true){

                if( m_styleChangeCancel ){
                    break;
                }

                // Modes 0, 1, 2, 5 and 6 decide here only for selectMode 0 or 1. Any other
                // selectMode falls through to the checks below.
                if( (liveMode == 0) || (liveMode == 1) || (liveMode == 6)|| (liveMode == 5)|| (liveMode == 2) ){

                    if(selectMode==0){
                        // When position 0 is already in use, only the image size is changed to 6.
                        // Otherwise index 0 is saved and live is restarted.
                        if(iLivePrePos==0){
                            m_screenImageSize=6;
                            changeImageSizeCallback( 6 );
                        }else{
                            setPreferenceForIndexNum(0);
                            reStart=true;

                        }
                        break;
                    }else if(selectMode==1){
                        if(iNewPos<=0){
                            setPreferenceForIndexNum(1);

                            reStart=true;
                            break;
                        }
                        // A position above 4 leaves the loop with no change and no restart.
                        if(iNewPos>4){
                            break;
                        }
                        if(iLivePrePos==iNewPos){
                            m_screenImageSize=1;
                            changeImageSizeCallback( 1 );
                        }else{
                            setPreferenceForIndexNum(iNewPos);
                            reStart=true;
                        }
                        break;
                    }
                }

                if( (liveMode == 3) &&(selectMode==2) ){

                    if(iNewPos<=0){
                        setPreferenceForIndexNum(1);
                        reStart=true;
                        break;
                    }
                    // A position above 4 ends the loop with nothing done.
                    if(iNewPos<=4){
                        if(iLivePrePos==iNewPos){
                            m_screenImageSize=0;
                            changeImageSizeCallback( 0 );
                        }else{
                            // The old position is recorded only when mode 3 moves to a different
                            // position.
                            m_OldPosition=iLivePrePos;
                            setPreferenceForIndexNum(iNewPos);
                            reStart=true;
                        }
                    }
                    break;
                }

                if( (liveMode == 4) && (selectMode==3) ){
                    // Mode 4 accepts positions 1..16. Anything outside that range resets to 1 and
                    // restarts.
                    if(iNewPos<=0 || iNewPos>16){
                        iNewPos=1;
                        setPreferenceForIndexNum(1);
                        reStart=true;
                        break;
                    }
                    if(iLivePrePos==iNewPos){
                        m_screenImageSize=0;
                        changeImageSizeCallback( 0 );
                    }else{
                        setPreferenceForIndexNum(iNewPos);
                        reStart=true;
                    }
                    break;
                }


                // This point is reached only when no mode and selectMode case above ended the
                // loop. The control command for iType is sent, and the loop then waits for the
                // projector to report a mode change.
                sendMisCommand(m_ControllCommand[iType], ipStr);

                m_bStyleChange=true;
                DisconnectAlarmSet();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                if(liveStop){
                    String ip = (currentProjector.getSimpleIp()!=null)?currentProjector.getSimpleIp():currentProjector.getPjIpAddr();
                    String pNamePlusIp = currentProjector.getPjName() + ":" + ip;

                    ServiceController.getInstance().liveStart(pNamePlusIp, getApplication().getPackageName(),
                            false);


                    liveStop=false;
                    m_isOnStopStatus = false;

                    time = 0;
                    // Polls m_isLive every 100 ms. The limit of time > 20 gives up after 21
                    // sleeps, about 2.1 seconds, and goes on even if live never started.
                    while (true) {
                        if (m_isLive) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        time++;
                        if (time > 20) {
                            Log.e("DEBUG", "liveStart FALSE");
                            break;
                        }
                    }
                    modeNew = liveMode;
                }else{
                    modeNew = liveMode;
                }

                time = 0;
                while( true ){

                    if( m_styleChangeCancel ){
                        break;
                    }
                    modeNew = m_liveMode;
                    // A mode change counts only when the old or the new mode is 3 or 4; changes
                    // among other modes keep waiting. time==20 means twenty one-second polls have
                    // passed, about 20 seconds, with no such change.
                    if( ( (modeNew != liveMode) && ( (3==modeNew) || (4==modeNew) || (3==liveMode) || (4==liveMode) ) ) ||
                        (time==20) ){
                        break;
                    }

                    time++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the wait ended before time reached 20, either the mode changed or the change
                // was cancelled. Both go through continue: a new mode is judged again from the top
                // with reStart cleared, and a cancel is caught by the check at the top of the
                // loop.
                liveMode = modeNew;

                // モードが変化した場合は新しいモードで判定し直す
                if( time != 20 ){
                    reStart = false;
                    continue;
                }
                break;
            }

            // reStart is still true only if a branch set it and no later mode change cleared it.
            if(reStart){
                reLiveStart();
                DisconnectAlarmSet();
                reStart=false;
            }

        }else{
            // Command types other than 21 are sent as they are, with no mode checks and no
            // waiting. iType must be a valid index into m_ControllCommand.
            sendMisCommand(m_ControllCommand[iType], ipStr);
            DisconnectAlarmSet();
        }
        // Set on every path, including a cancel or a timeout.
        m_styleChangeComplete = true;
    }

}
