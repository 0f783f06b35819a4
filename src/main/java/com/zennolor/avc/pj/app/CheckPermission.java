/*
 * Finds which of six runtime permissions the app still lacks and asks for all of them in one
 * system request. doPermissionCheck resets the shared fields, then flags each permission that is
 * not granted and counts the flags. requestPermission runs that check and builds an array of
 * exactly that many names. The answers arrive later at the activity under MY_PERMISSIONS_REQUEST.
 */
package com.zennolor.avc.pj.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class CheckPermission {
    // Permission要求時のリクエストコード
    public static final int MY_PERMISSIONS_REQUEST = 0x10;

    // アクティビティ
    private Activity    m_clOwnActivity;    // アクティビティのコンテキスト
    /**
     * Set once by the constructor from Build.VERSION.SDK_INT and compared with
     * ANDROID_M_PERMISSION before any check runs.
     */
    private int         m_iAndroidVersion;  // Androidのバージョン

    // Permissionチェック
    private static final int ANDROID_M_PERMISSION = 23;     // Android M
    /**
     * Each flag below is true when that permission is missing and must be requested, not when it
     * is held.
     */
    private boolean m_bReadStorage;         // READ_EXTERNAL_STORAGE設定判断用
    private boolean m_bWriteStorage;        // WRITE_EXTERNAL_STORAGE設定判断用
    private boolean m_bCamera;              // CAMERA設定判断用
    private boolean m_bFineLocation;        // ACCESS_FINE_LOCATION設定判断用
    /**
     * Equals the number of flags set by the last doPermissionCheck and sizes the array in
     * requestPermission, so the flags and this count must change together.
     */
    private int m_iNumOfReqPermission;      // Permissionの必要な数
    /**
     * setInit clears this, so every new check, including the one inside requestPermission, resets
     * it until a request is actually sent.
     */
    private boolean m_bRequestPermission;   // 要求済みか       true:要求済み false:未要求
    private boolean m_bImages;              // READ_MEDIA_IMAGES設定判断用(Android 13 以上の端末対応)
    private boolean m_bWifi;                // NEARBY_WIFI_DEVICES設定判断用(Android 13 以上の端末対応)

    // コンストラクタ
    CheckPermission(Activity clActivity) {
        m_clOwnActivity = null;
        m_iAndroidVersion = 0;
        m_bReadStorage = false;
        m_bWriteStorage = false;
        m_bCamera = false;
        m_bFineLocation = false;
        m_iNumOfReqPermission = 0;
        m_bRequestPermission = false;
        m_bImages = false;
        m_bWifi = false;

        m_clOwnActivity = clActivity;
        // The version is read once here; no other path in this class refreshes it.
        getAndroidVersion();
        setInit();
    }

    /**
     * Permissionチェック関連の変数を初期化
     */
    public void setInit() {
        m_bReadStorage          = false;
        m_bWriteStorage         = false;
        m_bCamera               = false;
        m_bFineLocation         = false;
        m_iNumOfReqPermission   = 0;
        m_bRequestPermission    = false;
        m_bImages               = false;
        m_bWifi                 = false;
    }

    /**
     * 終了処理
     */
    public void destructor() {
        // Drops the activity reference and clears all flags; nothing in this class assigns the
        // activity again afterwards.
        m_clOwnActivity = null;
        setInit();
    }

    /**
     * アンドロイドのバージョン取得
     * Android 6 未満の場合はダイアログは表示されません
     */
    public void getAndroidVersion() {
        // Build.VERSION.SDK_INTで、SDKのバージョンが分かります
        m_iAndroidVersion = Build.VERSION.SDK_INT;
    }

    /**
     * リクエストパーミッション
     */
    public void requestPermission() {
        // Flags and count are recomputed right before the array is built, so the request matches
        // the current grants.
        doPermissionCheck();
        String[] permission;

        // Nothing is missing, or the device is below API 23: return without a request and leave
        // m_bRequestPermission false.
        if (m_iNumOfReqPermission == 0) {
            return;
        }
        // Each true flag below fills the next slot in turn. Example: if only CAMERA and
        // NEARBY_WIFI_DEVICES are denied, the count is 2, CAMERA goes to slot 0 and
        // NEARBY_WIFI_DEVICES to slot 1.
        permission = new String[m_iNumOfReqPermission];

        // 必要[m_iNumOfReqPermission]な個数分
        int ipermission = 0;
        if(true == m_bFineLocation) {
            permission[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            ipermission++;
        }
        if(true == m_bReadStorage) {
            permission[ipermission] = Manifest.permission.READ_EXTERNAL_STORAGE;
            ipermission++;
        }
        if(true == m_bWriteStorage) {
            permission[ipermission] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ipermission++;
        }
        if(true == m_bCamera) {
            permission[ipermission] = Manifest.permission.CAMERA;
            ipermission++;
        }
        if (true == m_bImages){
            permission[ipermission] = Manifest.permission.READ_MEDIA_IMAGES;
            ipermission++;
        }
        if (true == m_bWifi){
            permission[ipermission] = Manifest.permission.NEARBY_WIFI_DEVICES;
        }

        // Shows the system dialog; the user's choices come back asynchronously to the activity's
        // permission-result callback with this request code.
        ActivityCompat.requestPermissions(m_clOwnActivity, permission, MY_PERMISSIONS_REQUEST);

        m_bRequestPermission = true;
    }

    /**
     * パーミッションを要求済みか取得
     * true:要求済み false:未要求
     */
    public boolean getRequestPermission() {
        return m_bRequestPermission;
    }

    /**
     * パーミッションチェック
     */
    public void doPermissionCheck(){
        // Starting from all flags false and a count of 0 keeps repeated calls from counting twice.
        setInit();

        // Below API 23, permissions are granted at install time, so nothing is flagged and the
        // count stays 0.
        if(ANDROID_M_PERMISSION > m_iAndroidVersion) {
            return;
        }

        // カメラ要求チェック
        if(true == checkPermission(Manifest.permission.CAMERA)) {
            m_bCamera = true;
            m_iNumOfReqPermission++;
        }

        // ストレージ(READ)のpermission取得の有無
        if(true == checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            m_bReadStorage = true;
            m_iNumOfReqPermission++;
        }

        // ストレージ(WRITE)のpermission取得の有無
        if(true == checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            m_bWriteStorage = true;
            m_iNumOfReqPermission++;
        }

        // 位置情報
        if(true == checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            m_bFineLocation = true;
            m_iNumOfReqPermission++;
        }

        // Android 13 以上の端末対応
        if (true == checkPermission(Manifest.permission.READ_MEDIA_IMAGES)){
            m_bImages = true;
            m_iNumOfReqPermission++;
        }
        if (true == checkPermission(Manifest.permission.NEARBY_WIFI_DEVICES)){
            m_bWifi = true;
            m_iNumOfReqPermission++;
        }
    }

    /**
     * パーミッションが未許可か判定する
     * @param sPermission   カメラ : Manifest.permission.CAMERA
     *                      ストレージ（READ) : Manifest.permission.READ_EXTERNAL_STORAGE
     *                      ストレージ（WRITE) : Manifest.permission.WRITE_EXTERNAL_STORAGE
     *                      位置情報 : Manifest.permission.ACCESS_FINE_LOCATION
     *                      画像 : Manifest.permission.READ_MEDIA_IMAGES
     *                      NearbyWifi : Manifest.permission.NEARBY_WIFI_DEVICES
     * @return パーミッションあり : false パーミッションなし : true
     */
    private boolean checkPermission(String sPermission) {
        // Inverted result: true means the permission is missing, which is what the callers count.
        if (ActivityCompat.checkSelfPermission(m_clOwnActivity, sPermission) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }
}
