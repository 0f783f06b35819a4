/*
 * Scans camera preview frames for a QR code, matches the decoded ID against projector statuses
 * held by ServiceController, and finishes with a result intent that carries that ID. onResume
 * opens a camera, trying back-facing ids first and then front-facing ones, and onPause releases
 * it. The SurfaceHolder callbacks set orientation, preview size, picture size and focus mode, then
 * startQrAnalyze starts a cycle in which a one-shot preview callback, sent directly or after an
 * autofocus pass, hands one frame to onPreviewFrame. A frame with no readable code restarts the
 * cycle; a decoded code stops the preview and opens one of three dialogs, kept one at a time in
 * m_clDialog. If no listed projector has the ID, the user can start ProjectorSearchTask, which
 * merges polled search results, saves them to PJLIST.dat and reopens the matching dialog.
 */
package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * QRコード解析用Activity
 */
public class WMQrAnalyzeCameraActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback
{
    private final String TAG = WMQrAnalyzeCameraActivity.class.getSimpleName( );    //ログ用

    /**
     * These three values are the states of m_AutoFocusCall and are also the ints stored per camera
     * id in the AutoFocusCall shared preferences; NO_JUDGE is the default read back when nothing
     * has been stored yet.
     */
    private final static int AUTO_FOCUS_CALL_NO_JUDGE = 0;                          //オートフォーカス対応判定不実施
    private final static int AUTO_FOCUS_CALL_OK = 1;                                //オートフォーカス対応
    private final static int AUTO_FOCUS_CALL_NG = 2;                                //オートフォーカス非対応

    /**
     * Both exposure constants are read only by setOwnExposureCompensation: the first divides the
     * minimum compensation into steps, and the second is the length of the cycle that m_iExposure
     * runs through.
     */
    private final static int TYPE_OF_EXPOSURE_MODE = 6;
    private final static int TYPE_OF_EXPOSURE = 12;                                 //露出調整範囲


    //プレビュー用最大解像度
    private static final int      MAX_PREVIEW_PIXELS  = 1280 * 720;

    //プレビュー用最低解像度
    private static final int      MIN_PREVIEW_PIXELS  = 470 * 320;

    private Context m_clContext = null;                                             //コンテキスト
    private Camera mCamera = null;                                                  // Cameraオブジェクト
    private SurfaceView mSurfaceView;                                               // SurfaceViewオブジェクト
    /**
     * Set to true only by startQrAnalyze, and set to false wherever the preview is stopped;
     * surfaceChanged reads it to decide whether the preview has to be stopped before parameters
     * change.
     */
    private boolean mPreviewRunning = false;                                        // プレビュー状態保持フラグ

    /**
     * Holds the id that onResume actually opened; surfaceChanged uses it for getCameraInfo, and it
     * forms the preference key suffix for the stored autofocus result.
     */
    private int mCameraId = 0;                                                      //使用中のカメラID
    private int []m_csInCamera = null;                                              // 前向きカメラ
    /**
     * Counts the valid leading entries of m_csOutCamera, which is filled with back-facing ids; the
     * array is sized to the total camera count, so slots past this count stay zero.
     */
    private int m_iBackNum = 0;                                                     // 背面カメラ数
    private int []m_csOutCamera = null;                                             // 背面カメラ
    /**
     * Counts the valid leading entries of m_csInCamera, which is filled with front-facing ids by
     * MakeCameraFace.
     */
    private int m_iFrontNum = 0;                                                    // 前面カメラ数

    private CharSequence[]    m_csFocus = null;                                     //CAMERAのフォーカス種別
    /**
     * AutoSetCameraFocus sets these flags, and at most one of the two ends up true; startQrAnalyze
     * then uses them to choose between an immediate frame capture and an autofocus pass.
     */
    private boolean           m_bContinueFocus = false;                             //連続フォーカスフラグ
    private boolean           m_bAutoFocus = false;                                 //フォーカスフラグ

    /**
     * x is the preview width and y the preview height, chosen by setPreviewSize; onPreviewFrame
     * depends on these exact values to read the frame buffer.
     */
    private Point mPreviewSize;                                                     //カメラ用座標
    private Point mTakePitcureSize;                                                 //カメラ用座標

    /**
     * Runs from 0 to TYPE_OF_EXPOSURE - 1 and advances by one on each successful exposure change.
     */
    private int               m_iExposure = 0;                                      //露光量

    /**
     * Becomes true once the user starts a re-search from the restart dialog, and is reported to
     * the caller as QRInfo_Research.
     */
    private boolean           m_bResearchPjList = false;                            //プロジェクタ再検索フラグ

    private ProjectorSearchTask m_clProjectorSearch = null;                         //プロジェクタ検索用

    /**
     * Loaded from preferences in onResume for the opened camera and updated by startQrAnalyze
     * around the autofocus call.
     */
    private int               m_AutoFocusCall = AUTO_FOCUS_CALL_NO_JUDGE;           //フォーカス対応判定

    /**
     * Each create...Dialog method dismisses any dialog held here before storing its own, and every
     * button or back-key handler clears it again.
     */
    private Dialog            m_clDialog = null;                                    //ダイアログ

    /**
     * 処理名    ：onCreate
     * @param  Bundle savedInstanceState
     * @return 無し
     * @exception     無し
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //スクリーンデザインをセット
        setContentView(R.layout.qr_analyze_camera);

        //画面表示経過をログ出力
        Log.d("QRActivity", "onCreate");

        // When the device reports neither a back nor a front camera feature, resultIntet sends a
        // cancelled result and finishes the activity.
        if (  (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false)
            &&(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) == false)) {
            //カメラが無い場合結果情報を戻す
            resultIntet(false,null);
        }

        // Kept so dialog click handlers can give ProjectorSearchTask a context for its progress
        // dialog and file output.
        m_clContext = this;

        //スリープ機能を解除する
        WMUtility.getInstance().setNoneSleepMode(this);

        //サービスを起動する
        ServiceController.getInstance().startService(getApplicationContext());

        //カメラの初期化処理を行う
        initCamera();
    }

    /**
     * 処理名    ：onResume
     * @param   無し
     * @return 無し
     * @exception     無し
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as shown in ActivityDisplay; onPause clears the same flag.
        ActivityDisplay.getInstance().setWmQrAnalyzeActivity(true);

        // A dialog left from before the pause is dropped, because the camera is reopened below and
        // the QR scan cycle starts again.
        if( null != m_clDialog ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }

        //カメラを取得する
        for(int i = 0;i<m_iBackNum;i++){
            // Camera.open throws a RuntimeException when an id cannot be opened, for example while
            // another client holds it; such an id is skipped and the next one of the same facing
            // is tried.
            try{
                //カメラを取得する
                mCamera = Camera.open(m_csOutCamera[i]);
                if( null != mCamera ) {
                    //成功の場合ループ終了
                    mCameraId = m_csOutCamera[i];
                    break;
                }
            }catch(RuntimeException runtime){
                //何もしない
            }
        }
        // Front-facing ids are tried only when none of the back-facing ids could be opened.
        if( null == mCamera)
        {
            //取得カメラが無い場合
            for(int i = 0;i<m_iFrontNum;i++){
                try{
                    //カメラを取得する
                    mCamera = Camera.open(m_csInCamera[i]);
                    if( null != mCamera ) {
                        //カメラ取得した場合ループ終了
                        mCameraId = m_csInCamera[i];
                        break;
                    }
                }catch(RuntimeException runtime){
                    //何もしない
                }
            }
        }
        // With no camera open, the activity returns a cancelled result and closes.
        if( null == mCamera)
        {
            //カメラの取得に失敗した場合
            //結果情報を戻す
            resultIntet(false,null);
        } else {
            //フォーカス対応判定結果をプリファレンスから取得する
            getCanDoAutoForcusStatus(mCameraId);

            // When the surface survived the pause, its callbacks will not run again, so the
            // preview is set up here for the reopened camera.
            SurfaceHolder holder = mSurfaceView.getHolder();
            // The frame size comes from the live surface so surfaceChanged can redo orientation
            // and sizes with its current dimensions; the format argument is passed as 0 because
            // surfaceChanged does not read it.
            if( (null != holder.getSurface()) && holder.getSurface().isValid() ) {
                Rect frame = holder.getSurfaceFrame();
                surfaceCreated(holder);
                surfaceChanged(holder, 0, frame.width(), frame.height());
            }
        }
    }

    /**
     * 処理名    ：onPause
     * @param   無し
     * @return 無し
     * @exception     無し
     */
    @Override
    protected void onPause() {

        super.onPause();

        //画面表示経過をログ出力
        Log.d("QRActivity", "onPause");

        ActivityDisplay.getInstance().setWmQrAnalyzeActivity(false);

        if( null != m_clDialog ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }

        // The preview is stopped and the preview callback cleared before release so no further
        // frame reaches this activity; mCamera is set to null so the null checks in the surface
        // callbacks and startQrAnalyze skip camera work until onResume opens a camera again.
        if (mCamera != null) {
            // プレビュー停止
            mCamera.stopPreview();

            mPreviewRunning = false;
            // コールバック解除
            mCamera.setPreviewCallback(null);
            // 解放
            mCamera.release();

            mCamera = null;
        }
    }

    /**
     * KeyDownイベント処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A BACK key-down returns true without calling super, which keeps it out of the default
        // key handling; the cancelled result is sent from onKeyUp instead.
        boolean result = true;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * KeyUpイベント処理
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = true;

        switch (keyCode) {

            // Releasing BACK ends the scan with a cancelled result and no projector name.
            case KeyEvent.KEYCODE_BACK:
                //結果情報を戻す
                resultIntet(false,null);
                break;
            default:
                result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    // ---surfaceが生成されたときに呼ばれる---
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Binds the camera preview to this surface; an IOException is only logged, so the preview
        // then has no display target.
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }

    }

    // ---変更されたときに呼ばれる
    public void surfaceChanged(SurfaceHolder holder, int format
            ,int width, int height) {

        //画面表示をログ出力
        Log.d(TAG,"surfaceChanged");

        if (mCamera != null) {

            // A running preview is stopped before new sizes, orientation and focus mode are
            // applied; the pending one-shot callback is cleared first so no frame arrives during
            // the change.
            if (mPreviewRunning) {
                //プレビュー中の場合プレビューコールバック解除
                mCamera.setOneShotPreviewCallback(null);

                //プレビュー停止
                mCamera.stopPreview();

                mPreviewRunning = false;
            }

            // All parameter changes below are made on this one copy and written back together by
            // setParameters, after the size helpers have read their own copies.
            Camera.Parameters parameters = mCamera.getParameters();

            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int deviceRotation;
            Camera.getCameraInfo(mCameraId, camInfo);

            int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();

            // Maps the display's rotation constant to degrees; any unexpected value is treated as
            // 0.
            switch (rotation) {
                case Surface.ROTATION_0:
                    deviceRotation = 0;
                    break;
                case Surface.ROTATION_90:
                    deviceRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    deviceRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    deviceRotation = 270;
                    break;
                default:
                    deviceRotation = 0;
                    break;
            }

            int angle;
            int displayAngle;
            // For a front camera the preview is mirrored, so the sum is inverted: orientation 270
            // with device rotation 90 gives angle 360, then 360 % 360 = 0 and (360 - 0) % 360 = 0
            // degrees.
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                angle = camInfo.orientation + deviceRotation;
                displayAngle = (360 - (angle % 360)) % 360;
            } else {
                // For a back camera the device rotation is subtracted and 360 added to keep the
                // result non-negative: orientation 90 with rotation 270 gives -180, then (-180 +
                // 360) % 360 = 180.
                angle = camInfo.orientation - deviceRotation;
                displayAngle = (angle + 360) % 360;
            }

            mCamera.setDisplayOrientation(displayAngle);

            // At 90 or 270 degrees the surface's width and height are swapped to match the sensor:
            // a 1080x1920 surface with displayAngle 90 is matched as 1920x1080; at 0 or 180 the
            // surface size is used as it is.
            int previewWidth = height;
            int previewHeight = width;
            if (displayAngle == 0 || 180 == displayAngle) {
                previewWidth = width;
                previewHeight = height;
            }

            //プレビュー用座標を設定
            if( !setPreviewSize(previewWidth,previewHeight) ) {
                resultIntet(false,null);    //カメラの取得に失敗した場合 結果情報を戻す
            }

            //プレビュー用座標をカメラに設定
            parameters.setPreviewSize(mPreviewSize.x, mPreviewSize.y);

            // The picture size is matched against the whole display rather than against the
            // surface size used for the preview.
            setPitcureSize();

            //キャプチャー用座標をカメラに設定
            parameters.setPictureSize(mTakePitcureSize.x, mTakePitcureSize.y);

            //カメラのフォーカス制御情報を取得
            parameters = AutoSetCameraFocus(parameters);

            //カメラに設定した座標をセットする
            mCamera.setParameters(parameters);

            // Scanning starts only after setParameters, so the first frame already has the new
            // preview size that onPreviewFrame assumes.
            startQrAnalyze();
        }
    }

    // ---surfaceが捨てられるときに呼ばれる---
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview is stopped here; the camera stays open until onPause releases it.
        if (mCamera != null) {

            //プレビュー停止
            mCamera.stopPreview();

            mPreviewRunning = false;
        }
    }

    /**
     * 処理名    ：initCamera
     * 処理内容  ：カメラ初期化処理
     * @param   無し
     * @return  無し
     * @exception     無し
     */
    private void initCamera()
    {
        //SurfaceViewを取得
        mSurfaceView = (SurfaceView)findViewById(R.id.surfaceViewforQrAnalyzeCamera);
        //このクラス自身のcallbackメソッドを登録
        mSurfaceView.getHolder().addCallback(this);

        // Fills the back and front id lists that onResume walks. It runs once from onCreate, so
        // the lists reflect the cameras present when the activity was created.
        MakeCameraFace();


    }

    /**
     * 処理名    ：setPreviewSize
     * 処理内容  ：プレビュー座標サイズ取得処理
     * @param   iWidth  表示幅
     * @param   iHeight 表示高さ
     * @return 常にtrue
     * @exception     無し
     */
    private boolean setPreviewSize(int iWidth,int iHeight)
    {

        // Picks the supported preview size whose aspect ratio is closest to iWidth/iHeight, taking
        // an exact size match at once; the choice goes into mPreviewSize and the method returns
        // true.
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> mSortedSupportedPreviewSizes = new ArrayList<Camera.Size>(mSupportedPreviewSizes);
        // Orders sizes from most to fewest pixels; since a later size replaces the best only when
        // its ratio difference is strictly smaller, ties keep the larger size.
        Collections.sort(mSortedSupportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        // Example: for a 2000x1000 target, 2.0; 1920x1080 (1.778, difference 0.222) is picked
        // before 1280x720, which has the same ratio and so does not replace it.
        float screenAspectRatio = (float) iWidth / (float) iHeight;

        float diff = Float.POSITIVE_INFINITY;
        Point bestSize = null;
        for (Camera.Size supportedPreviewSize : mSortedSupportedPreviewSizes) {
            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;

            // Portrait sizes are turned to landscape for the comparison only; the stored Point
            // keeps the size as the camera reports it.
            boolean isCandidatePortrait = realWidth < realHeight;
            int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
            int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;

            // Perfect match
            if (maybeFlippedWidth == iWidth && maybeFlippedHeight == iHeight) {
                // An exact match ends the search, even if a larger size has the same ratio.
                bestSize = new Point(realWidth, realHeight);
                break;
            }

            float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);
            if (newDiff < diff) {
                bestSize = new Point(realWidth, realHeight);
                diff = newDiff;
            }
        }
        // With no supported sizes listed, the camera's current preview size is kept.
        if (null == bestSize) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            bestSize = new Point(defaultSize.width, defaultSize.height);
        }
        mPreviewSize = bestSize;
        return true;
    }

    /**
     * 処理名    ：setPitcureSize
     * 処理内容  ：キャプチャー座標サイズ取得処理
     * @param   無し
     * @return 常にtrue
     * @exception     無し
     */
    private boolean setPitcureSize()
    {
        // Chooses the picture size the same way as setPreviewSize, but against the display size
        // and only among sizes within the pixel limits; the result goes into mTakePitcureSize.
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> mSupportedPictureSize = parameters.getSupportedPictureSizes();
        List<Camera.Size> mSortedSupportedPictureSize = new ArrayList<Camera.Size>(mSupportedPictureSize);
        Collections.sort(mSortedSupportedPictureSize, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        // getWidth and getHeight give the display size in its current rotation, so the target
        // ratio changes between portrait and landscape.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayWidth =display.getWidth();
        int displayHeight =display.getHeight();

        float screenAspectRatio = (float) displayWidth / (float) displayHeight;

        float diff = Float.POSITIVE_INFINITY;
        Point bestSize = null;
        for (Camera.Size supportedPictureSize : mSortedSupportedPictureSize) {
            int realWidth = supportedPictureSize.width;
            int realHeight = supportedPictureSize.height;

            int total = realWidth * realHeight;
            // Keeps sizes from 150,400 to 921,600 pixels inclusive: 1280x720 (921,600) and 640x480
            // (307,200) pass, 1920x1080 and 320x240 are skipped.
            if (total < MIN_PREVIEW_PIXELS || total > MAX_PREVIEW_PIXELS) {
                continue;
            }

            boolean isCandidatePortrait = realWidth < realHeight;
            int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
            int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;

            // Perfect match
            if (maybeFlippedWidth == displayWidth && maybeFlippedHeight == displayHeight) {
                bestSize = new Point(realWidth, realHeight);
                break;
            }

            float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);
            if (newDiff < diff) {
                bestSize = new Point(realWidth, realHeight);
                diff = newDiff;
            }
        }
        // When no size falls inside the limits, the preview size reported by this parameter copy
        // is used as the picture size.
        if (null == bestSize) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            bestSize = new Point(defaultSize.width, defaultSize.height);
        }
        mTakePitcureSize = bestSize;
        return true;
    }

    /**
     * QRコード判定コールバック
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
     */
    public void onPreviewFrame(final byte[]
            bt, Camera c) {

        // Clears the one-shot callback so no other frame is delivered while this one is decoded;
        // the next frame is requested only by startQrAnalyze or onAutoFocus.
        mCamera.setOneShotPreviewCallback(null);

        String sIpAddress = null;

        // The frame is decoded from its first mPreviewSize.x * mPreviewSize.y bytes, the luminance
        // plane of the default preview format, over the full frame with no crop or mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                bt, mPreviewSize.x, mPreviewSize.y, 0, 0, mPreviewSize.x, mPreviewSize.y, false);
        BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        boolean bAllFlag = false;
        boolean bClose = false;
        //QRコード取得
        try{
            // decode throws when no QR code is found in the frame; that goes to the outer catch,
            // which sets bClose false so scanning goes on.
            com.google.zxing.Result decodeResult = reader.decode(bmp);
            try {
                // Once a code is decoded the preview stays stopped whether or not its content is
                // valid; the dialogs restart it or leave the screen.
                mCamera.stopPreview();

                mPreviewRunning = false;

                String sQrCode = decodeResult.getText();

                // The text is split on double quotes and must give "ver" at index 1, "id" at index
                // 3 and the value at index 5: a"ver"b"id"c"XYZ" splits into a, ver, b, id, c, XYZ
                // and yields XYZ. Fewer pieces throw, which the inner catch turns into an invalid
                // code.
                String []sSplitResult = sQrCode.split("\"", 0);
                if( (true == sSplitResult[1].equals("ver"))
                        && (true == sSplitResult[3].equals("id")) ) {
                    sIpAddress = "" + sSplitResult[5];
                }
                if(null != sIpAddress) {
                    bAllFlag = true;
                } else {
                    bAllFlag = false;
                }
            }
            catch(Exception ex)
            {
                bAllFlag = false;
            }
            bClose = true;
        }catch(Exception e){
            //QRコードが読み取れなかった場合は解析を継続する
            bClose = false;
        }
        // A decoded, valid ID either opens the connect dialog when a listed projector has it, or
        // the re-search dialog; a decoded but invalid code opens the invalid-code dialog, and no
        // code restarts the cycle.
        if(true == bClose ) {
            if( true == bAllFlag ) {

                ProjectorStatus stProjectorStatus = checkSearchProjector(sIpAddress);
                if( null != stProjectorStatus ) {
                    //同一接続IDのプロジェクタが存在する
                    //接続完了
                    createConnectProjectorDialog(stProjectorStatus, sIpAddress);

                } else {
                    //同一接続IDのプロジェクタが存在しない
                    //再検索
                    createReStartQrAnalyzerDialog(sIpAddress);

                }
            } else {
                //QRコードが無効
                createNoProjectorQrCodeDialog();
            }
        } else {
            //QRコード未検出のため解析を再開する
            if(null != mCamera ) {
                startQrAnalyze();
            }
        }
    }

    /**
     * Returns the first non-null status whose getPjName equals the given ID, searching the list
     * held by ServiceController; a null list or no match gives null.
     */
    private ProjectorStatus checkSearchProjector(String sPjName ) {

        ArrayList<ProjectorStatus> arPjStatus = ServiceController.getInstance().getProjcetorStatus();
        if(null == arPjStatus ) {
            return null;
        }
        int iCount = arPjStatus.size();
        ProjectorStatus stProjectorStatus = null;
        ProjectorStatus stSearchProjectorStatus = null;

        for(int iStep = 0; iStep < iCount; iStep++) {
            stSearchProjectorStatus = arPjStatus.get(iStep);
            if(null == stSearchProjectorStatus) {
                continue;
            }
            if(true == stSearchProjectorStatus.getPjName( ).equals(sPjName) ) {
                stProjectorStatus = stSearchProjectorStatus;
                break;
            }
        }
        return stProjectorStatus;
    }

    /**
     * フォーカスハンドラコールバック
     * @see android.hardware.Camera.AutoFocusCallback#onAutoFocus(boolean, android.hardware.Camera)
     */
    public void onAutoFocus(final boolean bResult, Camera c)
    {
        try
        {
            // Clears the finished autofocus pass; a failure is only printed and does not stop the
            // next step.
            mCamera.cancelAutoFocus(); //プレビュー再開
        }
        catch( Exception e1 )
        {
            e1.printStackTrace();
        }

        // Requests the next frame whether or not focusing succeeded, so the frame goes to
        // onPreviewFrame in either case.
        mCamera.setOneShotPreviewCallback(this);
    }

    /**
     * 処理名    ：onTouchEvent
     * @param   event タッチイベント
     * @return 処理結果
     * @exception     無し
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 処理名    ：onStop
     * @param  なし
     * @return 無し
     * @exception     無し
     */
    @Override
    protected void onStop() {
        super.onStop();

        //画面表示経過をログ出力
        Log.d("QRActivity", "onStop");
    }

    /**
     * 処理名    ：onDestroy
     * @param   無し
     * @return 無し
     * @exception     無し
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        //画面表示経過をログ出力
        Log.d("QRActivity", "onDestroy");
    }

    //フォーカス種別を選択して設定する
    public Camera.Parameters AutoSetCameraFocus(Camera.Parameters mCameraParam) {

        // Without the autofocus feature no focus mode is chosen and the parameters come back
        // unchanged.
        if( false == getApplicationContext().getPackageManager( ).hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) ) {
            //カメラが自動フォーカス非対応の場合

            m_csFocus = null;
        } else {
            //カメラが自動フォーカス対応の場合

            //フォーカスフラグの初期化
            m_bAutoFocus = false;
            // The flags are reset on each call so a reconfigured camera does not keep the focus
            // choice of an earlier call.
            m_bContinueFocus = false;
            m_csFocus = null;

            List<String> FocusModes = mCameraParam.getSupportedFocusModes();
            // m_csFocus mirrors the supported mode names in the same order, so iMode indexes both
            // it and FocusModes.
            if ((FocusModes != null) && (FocusModes.size() > 0))  {
                m_csFocus = new CharSequence[FocusModes.size()];
                int iMode = 0;
                int iStep = 0;
                iMode = 0;
                boolean bFindMode = false;
                for (iStep = 0; iStep < FocusModes.size(); iStep++)
                {
                    m_csFocus[iStep] = new String(FocusModes.get(iStep).toString());
                    // Continuous-picture wins at once; continuous-video is remembered without
                    // breaking, so a later continuous-picture entry still replaces it.
                    if( m_csFocus[iStep].equals( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ) {
                        iMode = iStep;
                        m_bContinueFocus = true;
                        bFindMode = true;
                        break;
                    } else if (m_csFocus[iStep].equals( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) ) {
                        iMode = iStep;
                        m_bContinueFocus = true;
                        bFindMode = true;
                    }
                }
                // Only when no continuous mode exists is auto focus looked for, and that path sets
                // m_bAutoFocus.
                if( bFindMode == false ) {
                    for (iStep = 0; iStep < FocusModes.size(); iStep++)
                    {
                        m_csFocus[iStep] = new String(FocusModes.get(iStep).toString());
                        if( m_csFocus[iStep].equals(Camera.Parameters.FOCUS_MODE_AUTO) ) {
                            iMode = iStep;
                            m_bAutoFocus = true;
                            bFindMode = true;
                            break;
                        }
                    }
                    // With neither continuous nor auto modes, the camera's current focus mode is
                    // kept; if it is not found in the list, iMode stays 0 and the first supported
                    // mode is applied.
                    if (bFindMode == false) {
                        String curMode = mCameraParam.getFocusMode();

                        for (iStep = 0; iStep < FocusModes.size(); iStep++)
                        {
                            if( m_csFocus[iStep].equals(curMode) ) {
                                iMode = iStep;
                                break;
                            }
                        }
                    }
                }
                // Auto mode on a camera stored as NG is neither applied nor used for autofocus
                // calls, so startQrAnalyze captures frames directly with the camera's default
                // focus.
                if(  (true == m_bAutoFocus)
                        && (m_AutoFocusCall == AUTO_FOCUS_CALL_NG) ) {
                    m_bAutoFocus = false;
                } else {
                    if(FocusModes.size() > iMode) {
                        mCameraParam.setFocusMode(m_csFocus[iMode].toString());
                    }
                }
            }
        }
        return mCameraParam;
    }

    /**
     * カメラID取得処理（外側向き／内側向き）
     *
     */
    public void MakeCameraFace()
    {
        // Sorts camera ids into back-facing and front-facing arrays in ascending id order;
        // onResume tries them in that order.
        int iCamNum = Camera.getNumberOfCameras();
        int iStep = 0;
        int iType = 0;
        // Previous lists and counts are reset so a repeated call does not append to old entries.
        if(null != m_csInCamera ){
            m_iFrontNum = 0;
            m_csInCamera = null;
        }
        if(null != m_csOutCamera ){
            m_iBackNum = 0;
            m_csOutCamera = null;
        }
        // With zero cameras both arrays stay null and both counts stay 0, so onResume opens
        // nothing and returns a cancelled result.
        if( 0 < iCamNum) {
            m_csInCamera = new int[iCamNum];
            m_csOutCamera = new int[iCamNum];
            Camera.CameraInfo info = new Camera.CameraInfo();
            for( iStep = 0; iStep < iCamNum; iStep++ )
            {
                Camera.getCameraInfo(iStep, info);
                iType = info.facing;
                if(iType == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    m_csOutCamera[m_iBackNum] = iStep;
                    m_iBackNum++;
                } else if(iType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    m_csInCamera[m_iFrontNum] = iStep;
                    m_iFrontNum++;
                }
            }
        }

    }

    /**
     * Steps the exposure compensation through a cycle based only on the minimum value; it returns
     * false when compensation is unsupported or the camera rejects the change, and true otherwise,
     * including when no camera is open.
     */
    private boolean setOwnExposureCompensation() {

        try {
            if( null == mCamera ) {
                return true;
            }
            int iMinNum = mCamera.getParameters( ).getMinExposureCompensation( );
            int iMaxNum = mCamera.getParameters( ).getMaxExposureCompensation( );

            // A range of 0 to 0 means the camera offers no exposure compensation.
            if( (iMinNum == 0) && ( iMaxNum == 0 ) ) {
                //露出補正非対応
                return false;
            }

            Camera.Parameters cp = mCamera.getParameters( );

            // Example with a minimum of -12: m_iExposure 0 to 5 gives 0, -2, -4, -6, -8, -10; at 6
            // iStep is 0, giving 0; 7 to 11 give -10, -8, -6, -4, -2.
            int iStep = m_iExposure % TYPE_OF_EXPOSURE_MODE;

            if(m_iExposure <= TYPE_OF_EXPOSURE_MODE ) {
                cp.setExposureCompensation( (int)(iMinNum * 1.0/TYPE_OF_EXPOSURE_MODE * iStep ) ) ;
            } else {
                cp.setExposureCompensation( iMinNum - (int)(iMinNum * 1.0/TYPE_OF_EXPOSURE_MODE * iStep ) );
            }
            mCamera.setParameters(cp);

            // Advances only after setParameters succeeds; a RuntimeException leaves the index
            // unchanged.
            m_iExposure = (m_iExposure+1) % TYPE_OF_EXPOSURE;
        } catch( RuntimeException e ) {
            return false;
        }
        return true;
    }

    /**
     * Starts the preview and arranges for exactly one frame to reach onPreviewFrame, either right
     * away or after an autofocus pass.
     */
    private void startQrAnalyze() {

        if(null == mCamera ) {
            return;
        }

        //プレビュー開始
        mCamera.startPreview();
        mPreviewRunning = true;

        // Continuous focus needs no autofocus call, so the next frame is requested directly.
        if( true == m_bContinueFocus ) {

            mCamera.setOneShotPreviewCallback(this);

        } else if( true == m_bAutoFocus ) {

            // Autofocus is skipped when no focus modes were read or when this camera is stored as
            // NG.
            if( (null == m_csFocus )
                    || (m_AutoFocusCall == AUTO_FOCUS_CALL_NG) ) {

                mCamera.setOneShotPreviewCallback(this);

            } else {

                // NG is committed before autoFocus is called and replaced with OK only after the
                // call returns, so if autoFocus throws, NG stays stored for this camera id and
                // later runs skip autofocus.
                if( m_AutoFocusCall == AUTO_FOCUS_CALL_NO_JUDGE )  {
                    //フォーカス対応は判定なしの場合
                    m_AutoFocusCall = AUTO_FOCUS_CALL_NG;

                    //フォーカス対応判定結果をプリファレンスに記憶する
                    SharedPreferences preferenceAutoFocus = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
                    SharedPreferences.Editor putdataAutoForcus = preferenceAutoFocus.edit();
                    putdataAutoForcus.putInt("AutoFocusCall_Number_" + mCameraId , AUTO_FOCUS_CALL_NG);
                    putdataAutoForcus.commit();
                }

                // Any pending focus pass is cancelled before a new one starts; the frame is then
                // requested from onAutoFocus.
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(this);

                if( m_AutoFocusCall != AUTO_FOCUS_CALL_OK ) {

                    m_AutoFocusCall = AUTO_FOCUS_CALL_OK;

                    //フォーカス対応判定結果をプリファレンスに記憶する
                    SharedPreferences preferenceAutoFocus = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
                    SharedPreferences.Editor putdataAutoForcus = preferenceAutoFocus.edit();
                    putdataAutoForcus.putInt("AutoFocusCall_Number_" + mCameraId , AUTO_FOCUS_CALL_OK);
                    putdataAutoForcus.commit();
                }
            }
        } else {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Shows the matched projector's name and ID; OK and the back key both finish with a successful
     * result carrying sNfName, and Cancel finishes with a cancelled result.
     */
    private void createConnectProjectorDialog(ProjectorStatus stPjStatus, final String sNfName ) {

        if( null != m_clDialog ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }

        String sDate = "";
        sDate += getText(R.string.ipsearch_regist_pjname) + " : " + stPjStatus.getName( ) + "\n";
        sDate += getString(R.string.connection_ID) + " : " + stPjStatus.getPjName() + "\n\n";
        sDate += getString(R.string.pj_connection_information);

        m_clDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pj_connection_title)
                .setMessage(sDate)
                .setPositiveButton(getText(R.string.dialog_ok).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                m_clDialog.dismiss();
                                m_clDialog = null;

                                resultIntet(true,sNfName);
                            }
                        })
                .setNegativeButton(getText(R.string.dialog_cancel).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                m_clDialog.dismiss();
                                m_clDialog = null;

                                //結果情報を戻す
                                resultIntet(false,null);
                            }
                        })
                .setOnKeyListener(new AlertDialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Key code 4 is KeyEvent.KEYCODE_BACK and action 1 is ACTION_UP; both the
                        // down and up events are consumed, but the dialog closes only on release.
                        if (keyCode == 4) {
                            if (event.getAction() == 1) {
                                m_clDialog.dismiss();
                                m_clDialog = null;

                                resultIntet(true,sNfName);
                            }

                            return true;
                        } else {
                            return false;
                        }}
                })

                .setCancelable(false)
                .create();

        m_clDialog.show();
    }

    /**
     * Offers a projector search for an ID that is not in the current list; OK starts
     * ProjectorSearchTask while the preview stays stopped, and Cancel or the back key finishes
     * with a cancelled result.
     */
    private void createReStartQrAnalyzerDialog(final String sPjName) {

        if( null != m_clDialog ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }

        String sDate = "";
        sDate += getString(R.string.connection_ID) + " : " + sPjName + "\n\n";

        m_clDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.reconnection_using_the_qr_code)
                .setMessage(sDate)
                .setPositiveButton(getText(R.string.dialog_ok).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                m_clDialog.dismiss();
                                m_clDialog = null;

                                // The search task reopens this dialog or the connect dialog when
                                // it completes, so the user can retry the search several times.
                                m_clProjectorSearch = new ProjectorSearchTask(m_clContext,sPjName);
                                m_clProjectorSearch.execute();
                                m_bResearchPjList = true;
                            }
                        })
                .setNegativeButton(getText(R.string.dialog_cancel).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                m_clDialog.dismiss();
                                m_clDialog = null;

                                //結果情報を戻す
                                resultIntet(false,null);
                            }
                        })
                .setOnKeyListener(new AlertDialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == 4) {

                            if (event.getAction() == 1) {
                                m_clDialog.dismiss();
                                m_clDialog = null;

                                //結果情報を戻す
                                resultIntet(false,null);
                            }
                            return true;

                        } else {
                            return false;
                        }}
                })

                .setCancelable(false)
                .create();

        m_clDialog.show();
    }

    /**
     * Reports a decoded code without a valid ID; OK and the back key both dismiss it and restart
     * the scan cycle, since the preview was stopped after decoding.
     */
    private void createNoProjectorQrCodeDialog() {

        if( null != m_clDialog ) {
            m_clDialog.dismiss();
            m_clDialog = null;
        }

        String sDate = "";
        sDate += getText(R.string.try_reading_the_qr_code_again).toString();

        m_clDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.invalid_qr_code)
                .setMessage(sDate)
                .setPositiveButton(getText(R.string.dialog_ok).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                m_clDialog.dismiss();
                                m_clDialog = null;

                                startQrAnalyze();
                            }
                        })
                .setOnKeyListener(new AlertDialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == 4) {

                            if (event.getAction() == 1) {
                                m_clDialog.dismiss();
                                m_clDialog = null;

                                startQrAnalyze();
                            }
                            return true;

                        } else {
                            return false;
                        }}
                })
                .setCancelable(false)
                .create();

        m_clDialog.show();

    }

    /**
     * Loads this camera's stored autofocus result into m_AutoFocusCall, falling back to NO_JUDGE
     * when no value exists; the return value is always 0.
     */
    private int getCanDoAutoForcusStatus( int iCameraId ) {
        m_AutoFocusCall = AUTO_FOCUS_CALL_NO_JUDGE;
        //フォーカス対応判定結果をプリファレンスから取得する
        SharedPreferences preferenceAutoFocus = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
        m_AutoFocusCall = preferenceAutoFocus.getInt("AutoFocusCall_Number_" + iCameraId , AUTO_FOCUS_CALL_NO_JUDGE);
        return 0;
    }

    /**
     * Builds the caller's result: QRInfo_Research is added in every case, QRInfo_PjName only on
     * success, and the activity then finishes.
     */
    private void resultIntet(boolean bResult,String sPjName) {
        Intent intent = new Intent();

        intent.putExtra("QRInfo_Research", m_bResearchPjList);
        if( true == bResult ) {
            setResult( Activity.RESULT_OK, intent );
            intent.putExtra("QRInfo_PjName", sPjName);
        } else {
            setResult( Activity.RESULT_CANCELED, intent );
        }

        finish();
    }

    /**
     * プロジェクタ探索処理を行う
     *
     */
    class ProjectorSearchTask extends AsyncTask<Object, Object, Object>{

        //プロジェクタ探索処理を行う
        private Context m_clContext = null;

        //プロジェクタ探索処理が動作中かの判定を行う
        private boolean isAlive = false;

        //探索中の状態表示
        private ProgressDialog diag;

        //検索済みのプロジェクタ情報
        private ArrayList<ProjectorStatus> listPjStatus = null;
        /**
         * The ID decoded from the QR code; onPostExecute compares the merged search results
         * against it.
         */
        private String m_pjName = null;

        /**
         * コンストラクタ
         * @param contextview 画面描写に必要な状態を保持する
         */
        public ProjectorSearchTask(Context contextview,String sNfName) {
            // The progress dialog is created here from the given context and is shown in
            // onPreExecute.
            m_clContext = contextview;
            m_pjName = sNfName;

            //プロジェクタ探索の状態を表す
            diag = new ProgressDialog(contextview);

            //検索済みのプロジェクタ情報を保持する
            listPjStatus = new ArrayList<ProjectorStatus>();
        }

        /**
         * プロジェクタ探索処理が動作中かの判定
         * @return true:動作中、false:停止中
         */
        public boolean IsAlive()
        {
            // isAlive is true from onPreExecute until the background work or onPostExecute ends.
            return( isAlive );
        }

        /**
         * プロジェクタ探索処理を行う
         * @param  arg0 Object[]     未使用
         * @return 戻り値 Object     常にnull
         */
        @Override
        protected Object doInBackground(Object... arg0) {

            // The search runs only when ServiceController reports its service as usable; otherwise
            // the task finishes at once with an empty list.
            try {
                //リファレンスのサービスが動いているかを確認する
                if(ServiceController.getInstance().isReferServiceIf() == true) {

                    //単一ブロードキャスト検索を行う
                    ServiceController.getInstance().pjSearch(true);
                    // Publishes the service's current status list about once per millisecond until
                    // getSearchStatus returns true; each list is merged on the UI thread by
                    // onProgressUpdate.
                    while(true) {
                        // 現在のステータスを通知する
                        publishProgress(ServiceController.getInstance().getProjcetorStatus());

                        //次のポーリングまでの待機
                        Thread.sleep(1L);

                        if(ServiceController.getInstance().getSearchStatus() == true) {
                            //検索が終了する場合
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception ends polling early; onPostExecute still runs with whatever has been
                // merged so far.
                ex.printStackTrace();
            }

            //プロジェクタ探索の動作状態は待機に設定する
            isAlive = false;
            return( null );
        }

        /**
         * On cancellation the service search is stopped, the spinner is closed, and any partial
         * results are still written to PJLIST.dat.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            //プロジェクタ探索処理を終了する
            ServiceController.getInstance().pjSearchCancel();

            try {
                //プロジェクタ検索状態を表す画面表示をクローズする
                if(diag != null && diag.isShowing()) {
                    diag.dismiss();
                }
            } catch(Exception ex) {

                //画面表示のクローズに失敗した場合の処理は無し
            }

            //検索されたプロジェクタ情報が存在する場合
            if(0 != listPjStatus.size()) {

                //ファイル保存を行う
                writeFile("PJLIST.dat");
            }
        }

        /**
         * プロジェクタ探索処理の前処理を行う
         * @param  無し
         * @return 無し
         */
        @Override
        protected void onPreExecute() {
            // Clears earlier results and shows a spinner that the user cannot dismiss, so only
            // onPostExecute or onCancelled closes it.
            super.onPreExecute();

            isAlive = true;

            //プロジェクタの状態を全消去する
            listPjStatus.clear();

            //プロジェクタ探索状態を表示する
            diag.setTitle(m_clContext.getString(R.string.app_name));
            diag.setMessage(m_clContext.getString(R.string.pj_searching));
            diag.setIndeterminate(false);
            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            diag.setCancelable(false);
            diag.show();
        }


        /**
         * 探索結果を検索済みのプロジェクタ情報にマージする
         * @param  values Object	探索結果のプロジェクタ一覧
         * @return 無し
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            // values[0] is the list passed by publishProgress; a null list is ignored for this
            // update.
            super.onProgressUpdate(values);

            //検索結果を取得する
            ArrayList<ProjectorStatus> listTmpPjStatus = (ArrayList<ProjectorStatus>)values[0];
            if(null == listTmpPjStatus ) {
                return;
            }

            //検索済みのプロジェクタ情報と検索結果をマージする
            int iSize = listTmpPjStatus.size();
            for(int iWordCount = 0; iWordCount < iSize; iWordCount++) {

                ProjectorStatus pjTmpStatus = listTmpPjStatus.get(iWordCount);
                boolean isExist = false;
                // Merge rule per incoming entry: the same name and connect mode is already
                // present, so it is skipped; the same name with another mode replaces the stored
                // entry; an unknown name is appended. Example: stored A/mode1, incoming A/mode2
                // removes A/mode1 and appends A/mode2.
                int iPjCount = listPjStatus.size();
                for(int iPjWordCount = 0; iPjWordCount < iPjCount; iPjWordCount++){

                    //プロジェクタ名が一致しているかを判定する
                    ProjectorStatus pjTarget = listPjStatus.get(iPjWordCount);
                    if(pjTarget.getPjName( ).equals( pjTmpStatus.getPjName( ) )) {

                        if(pjTarget.getConnectMode() == pjTmpStatus.getConnectMode() ){
                            isExist = true;
                            break;
                        }

                        //プロジェクタ名が同じで接続モードが
                        //異なるので対象データを削除する
                        listPjStatus.remove(pjTarget);
                        // The inner loop stops right after the removal, so the changed list size
                        // is never used for further indexing.
                        break;
                    }
                }

                if(false == isExist) {

                    //対象データが存在しないので検索データを
                    //プロジェクタリストに追加する
                    listPjStatus.add(pjTmpStatus);
                }
            }

            return;
        }

        /**
         * プロジェクタ探索処理の後処理を行う
         * @param  無し
         * @return 無し
         */
        @Override
        protected void onPostExecute(Object result) {
            // The spinner is closed first; an IllegalArgumentException from dismiss is only
            // printed.
            super.onPostExecute(result);

            //プロジェクタ検索状態を表す画面表示をクローズする
            if( null != diag) {
                if(diag.isShowing()) {
                    try {
                        diag.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            //探索処理が終了しているので実行中フラグを待機中に設定する
            isAlive = false;

            // The file is written only when something was found, so an empty search leaves an
            // earlier PJLIST.dat in place.
            if(0 != listPjStatus.size()) {

                //ファイル保存を行う
                writeFile("PJLIST.dat");
            }

            int iSearchCount = listPjStatus.size( );
            ProjectorStatus stProjectorStatus = null;
            ProjectorStatus stSearchProjectorStatus = null;
            int iStep;
            for(iStep = 0; iStep < iSearchCount; iStep++) {
                stSearchProjectorStatus = listPjStatus.get(iStep);
                if(null == stSearchProjectorStatus) {
                    continue;
                }
                if(true == m_pjName.equals( stSearchProjectorStatus.getPjName( ) ) ) {
                    stProjectorStatus = stSearchProjectorStatus;
                    break;
                }
            }
            // iSearchCount > iStep holds only when the loop left through break, that is when some
            // entry's getPjName equals m_pjName; otherwise the re-search dialog is shown again.
            if(iSearchCount > iStep) {
                //同一接続IDのプロジェクタが存在する
                //接続完了
                createConnectProjectorDialog(stProjectorStatus, m_pjName);

            } else {
                //同一接続IDのプロジェクタが存在しない
                //再検索
                createReStartQrAnalyzerDialog(m_pjName);

            }
        }

        /**
         * 探索結果をファイルに保存する
         * @param fileName String	ファイル名
         * @return 無し
         */
        public void writeFile(String fileName){

            // Serializes a copy of the merged list as one ArrayList into an app-private file,
            // replacing earlier content; any failure is printed and the streams are closed in
            // finally.
            FileOutputStream fos=null;
            ObjectOutputStream oos=null;
            try{
                fos=m_clContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                oos=new ObjectOutputStream(fos);

                ArrayList<ProjectorStatus> list=new ArrayList<ProjectorStatus>();

                for(int iCount = 0; iCount < listPjStatus.size();iCount++){
                    list.add(listPjStatus.get(iCount));
                }
                // writeObject needs every element to be serializable; if one is not, the exception
                // is caught and printed like any other write failure.
                oos.writeObject(list);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(oos!=null){
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
