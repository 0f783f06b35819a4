/*
 * Runs a camera screen that shows a live preview and turns frames into bitmaps handed to
 * ServiceController.bmpSend, in one of three ways: as a repeating interval stream, as one
 * autofocused still picture, or as a frozen frame saved to a private JPEG file for
 * WMMarkerActivity. The surface callbacks own the camera. surfaceCreated opens the device at index
 * m_LastInout. surfaceChanged records the first surface size and calls CameraInit, which chooses
 * the preview and picture sizes, flash, focus and on-screen preview size. surfaceDestroyed
 * releases the camera. Between those, button clicks and preview touches switch preview callbacks
 * and update shared flags such as isViewMode, isTimerflag and isMarkerImager, and each frame path
 * decodes with the same downsampling rule before handing the bitmap on.
 */
package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for every button and as the SurfaceHolder callback, so the camera
 * is opened and released together with the preview surface, not in onResume or onPause.
 */
public class WMCameraActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	
	/**
	 * Upper bound on picture width in ReloadCameraPicture: the widest supported picture size not
	 * wider than this is used.
	 */
	private static final int CAPTURE_SIZE = 1280;
	/**
	 * Bounds for downsampling decoded frames when ServiceController.getMenuWideSc() is not "WXGA";
	 * the MAX_VIEW_* pair is used when it is. For example, a 1280x720 frame here gives
	 * max(1280/1024, 720/768) = 1.25, so inSampleSize becomes 2.
	 */
	private static final int NORMAL_VIEW_WIDTH = 1024;
	private static final int NORMAL_VIEW_HEIGHT = 768;
	private static final int MAX_VIEW_WIDTH = 1280;
	private static final int MAX_VIEW_HEIGHT = 800;
	
	/**
	 * Width targets for the normal and high preview qualities in ReloadCameraPreview; the
	 * supported width closest to each target is picked, and ties go to the narrower size.
	 */
	private static final int PREVIEW_SIZE = 640;
	private static final int PREVIEW_SIZE_HIGH = 960;
	

	/**
	 * Private-storage file holding the last frozen frame as JPEG; lastpreviewCallback writes it,
	 * the one-shot button reads it, and it is passed by name to WMMarkerActivity.
	 */
	private static final String MARKER_BITMAP_FILE_NAME = "marker_bitmap.dat";
	
	SurfaceView surfaceView;
	private SurfaceHolder holder;
	private Camera camera = null;
	/**
	 * Picture size chosen by ReloadCameraPicture and applied in CameraInit.
	 */
	private int m_CapWidth = 0;
	private int m_CapHeight = 0;
	/**
	 * Current preview size; it also gives the dimensions used to wrap raw preview bytes in a
	 * YuvImage and to size m_frame, so it has to match what was last set with setPreviewSize.
	 */
	private int m_PreViewWidth = 0;
	private int m_PreViewHeight = 0;

	private static final int PAUSE_MARK_HIDE_TIME = 2000;
	/**
	 * States of m_AutoFocusCall, stored per camera index: not yet tried, autoFocus known to
	 * return, or autoFocus not to be used (takePicture is then called directly).
	 */
	private static final int AUTO_FOCUS_CALL_NO_JUDGE = 0;
	private static final int AUTO_FOCUS_CALL_OK = 1;
	private static final int AUTO_FOCUS_CALL_NG = 2;
	
	private ImageButton button_oneshot;
	private ImageButton button_capture;
	private ImageButton button_marker;
	/**
	 * The single buffer queued with addCallbackBuffer for interval capture; the delayed re-queue
	 * in previewCallback only hands back a buffer that is still this array.
	 */
	byte[] m_frame;
	
	private ImageView m_PauseMark;
	
	private ImageButton m_MenuBtn;
	private RelativeLayout m_MenuLayout;
	private ImageButton m_InOutBtn;
	private ImageButton m_LedBtn;
	private ImageButton m_QualityBtn;
	
	/**
	 * m_beforeTime is when the buffer was last queued; m_afterTime minus it is the time spent
	 * waiting for and sending one interval frame.
	 */
	private long m_beforeTime = 0;
	private long m_afterTime = 0;
	/**
	 * First surface size seen in surfaceChanged; the preview view is scaled to fit inside it.
	 */
	private int device_width = 0;
	private int device_height = 0;
	/**
	 * JPEG quality used when converting raw preview frames.
	 */
	private int jpeg_quality = 50;
	
	private CharSequence [] m_csInOut = null;
	private CharSequence [] m_csFocus = null;

	private CharSequence [] m_csLed = null;
	/**
	 * m_LastInout is the open camera's index and m_InoutNum the camera count it wraps at.
	 * m_LastLed and m_NextLed index m_csLed. m_DefaultLed and m_TorchLed are the off (or current)
	 * and torch indices found by MakeCameraLed.
	 */
	private int m_LastInout = 0;
	private int m_InoutNum = 0;
	private int m_LastLed = 0;
	private int m_NextLed = 0;
	private int m_DefaultLed = 0; // off
	private int m_TorchLed = 0; // torch
	/**
	 * 0 is normal and 1 is high preview quality.
	 */
	private int m_LastQuality = 0;
	private int m_NextQuality = 0;
	
	/**
	 * Indices into the supported preview size list, -1 when no size was chosen; m_NormalSize and
	 * m_HighSize hold the matching sizes.
	 */
	private int m_NormalNum = -1;
	private int m_HighNum = -1;
	
	private Camera.Size m_NormalSize = null;
	private Camera.Size m_HighSize = null;
	
	/**
	 * Runs the delayed buffer re-queues and the pause-mark hiding on the thread that created the
	 * activity; m_timer only triggers the hiding.
	 */
	private Handler m_handler = new Handler();
	private Timer m_timer = null;

	/**
	 * Minimum gap between two interval sends. onPreviewFrame delays re-queuing the buffer by any
	 * remainder.
	 */
	private int interval_period = 500; // msec
	/**
	 * isTimerflag: interval capture is running. isViewMode: the preview is started. isFocusLock:
	 * an autoFocus is outstanding. isPreReturnflag: restart the preview after the picture.
	 * isMarkerImager: a frozen frame was saved to the marker file, and any preview restart clears
	 * it. isQuickMarker: open the marker screen once the next frozen frame is saved.
	 * m_bDoTakePicture: a takePicture is outstanding.
	 */
	Timer timer = null;
	boolean isTimerflag = false;
	boolean isTimerReturnflag = false;
	boolean isFocusLock = false;
	boolean isViewMode = false;
	boolean isPreReturnflag = false;
	boolean isMarkerImager = false;
	boolean isQuickMarker = false;
	boolean m_bDoTakePicture = false;
	private int m_AutoFocusCall = AUTO_FOCUS_CALL_NO_JUDGE;
	WMCameraActivity myself;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WMCameraActivity", "onCreate");

		// Return if no camera and no front camera found
		if(!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
			|| getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))){
			finish();
		}
		
		// Set this Activity layout
		setContentView(R.layout.camera);
		
		WMUtility.getInstance().setNoneSleepMode(WMCameraActivity.this);
		
		button_oneshot = (ImageButton)findViewById(R.id.buttonforCameraOneshot);
		button_oneshot.setOnClickListener(this);
		
		button_capture = (ImageButton)findViewById(R.id.buttonforCameraCapture);
		button_capture.setOnClickListener(this);

		button_marker = (ImageButton)findViewById(R.id.buttonforMarkerMobe);
		button_marker.setOnClickListener(this);
		
		m_PauseMark = (ImageView)findViewById(R.id.camera_interval_pause_mark);
		// The pause mark is shown only for PAUSE_MARK_HIDE_TIME after interval capture stops.
		m_PauseMark.setVisibility(View.GONE);
		
		m_MenuBtn = (ImageButton)findViewById(R.id.camera_menu);
		m_MenuBtn.setOnClickListener(this);
		
		m_MenuLayout = (RelativeLayout)findViewById(R.id.camera_menu_layout);
		
		m_InOutBtn = (ImageButton)findViewById(R.id.camera_inout);
		m_InOutBtn.setOnClickListener(this);
		m_LedBtn = (ImageButton)findViewById(R.id.camera_led);
		m_LedBtn.setOnClickListener(this);
		m_QualityBtn = (ImageButton)findViewById(R.id.camera_quality);
		m_QualityBtn.setOnClickListener(this);
		
		m_MenuLayout.setOnTouchListener(new SurfaceView.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if((v == m_InOutBtn) || (v == m_LedBtn) || (v == m_QualityBtn)) {
					// OUT[IN]ボタン or LIGHTボタンが押された場合の処理はonClick関数にまかせる
				} else {
					// それ以外はメニューを閉じる
					m_MenuLayout.setVisibility(View.GONE);
				}
				return true;
			}});
		
		// Add a listener so to get a callback
		surfaceView = (SurfaceView)findViewById(R.id.surfaceViewforCamera);
		// Touching the preview toggles between live and frozen. While live, the interval callback
		// is cleared and the next frame goes to lastpreviewCallback, which stops the preview and
		// saves the frame. While stopped, the preview restarts and interval capture, if still on,
		// gets a fresh buffer. Only ACTION_DOWN acts, and every event is consumed.
		surfaceView.setOnTouchListener(new SurfaceView.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(camera == null) {
					return true;
				}
				
				int action = event.getAction();

				switch(action) {
					case MotionEvent.ACTION_DOWN:
						// When viewing the current image
						if(isViewMode) {
							// prohibit plevieCallbacks
							camera.setPreviewCallbackWithBuffer(null);
							// get oneShotCallback
							camera.setOneShotPreviewCallback(lastpreviewCallback);
						} 
						// When being stop then
						else {
							// view a image
							camera.startPreview();
							isViewMode = true;
							isMarkerImager = false;
							
							// timer set
							if(isTimerflag) {
								camera.setPreviewCallbackWithBuffer(null);
								camera.setPreviewCallbackWithBuffer(previewCallback);
								
								// Buffer size comes from the preview format: a 12-bit format such
								// as NV21 at 640x480 needs 640*480*12/8 = 460800 bytes.
								int pixelformat = camera.getParameters().getPreviewFormat();
								int bitsperpixel = android.graphics.ImageFormat.getBitsPerPixel(pixelformat);
								int frameSize =  (m_PreViewWidth * m_PreViewHeight * bitsperpixel) / 8;
								// A new array replaces m_frame, so any delayed re-queue still
								// holding the old array is dropped by its identity check.
								m_frame = null;
								camera.addCallbackBuffer(null);
								m_frame = new byte[frameSize];
								camera.addCallbackBuffer(m_frame);
							}

						}
				}
				return true;
			}});

		// Add CallBack
		holder = surfaceView.getHolder();
		// The camera is opened and configured from these surface callbacks, not in onCreate.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		ServiceController.getInstance().startService(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("WMCameraActivity", "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("WMCameraActivity", "onResume");
		ActivityDisplay.getInstance().setWmCameraActivityOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("WMCameraActivity", "onPause");
		ActivityDisplay.getInstance().setWmCameraActivityOnPause();

		// Interval capture is stopped with the same pause sequence the buttons use, but the camera
		// stays open; it is released in surfaceDestroyed.
		if(camera == null) {
			return;
		}
		
		// Interval pause
		if(isTimerflag) {
			isTimerflag = false; 
			button_capture.setImageResource(R.drawable.ic_camera_interval_start);
			button_capture.setSelected(false);
			m_PauseMark.setVisibility(View.VISIBLE);
			startPauseMarkHideTimer();
			camera.setPreviewCallbackWithBuffer(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("WMCameraActivity", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("WMCameraActivity", "onDestroy");
		// Cancels any pending pause-mark hide so its task does not run after the activity is gone.
		stopPauseMarkHideTimer();
	}

	@Override
	public void onClick(View v) {
		
		// Every button works on the open camera, so clicks are ignored while none is open, for
		// example between surfaceDestroyed and the next surfaceCreated.
		if(camera == null) {
			return;
		}

		myself = this;

		if(v == button_oneshot) {
			// Interval pause
			if(isTimerflag) {
				isTimerflag = false; 
				button_capture.setImageResource(R.drawable.ic_camera_interval_start);
				button_capture.setSelected(false);
				m_PauseMark.setVisibility(View.VISIBLE);
				startPauseMarkHideTimer();
				camera.setPreviewCallbackWithBuffer(null);
			}
			// While live, a still is taken through autoFocus. isPreReturnflag makes jpegCallback
			// restart the preview, because takePicture leaves it stopped.
			if(isViewMode) {
				
				// auto focus
				if(isViewMode) {
					// get picture on auto focus executing
					isPreReturnflag = true;
					
				}
				autoFocus(autofocusCallback);
			} else {
				// send the saved marker image
				if(isMarkerImager) {
					// While frozen, the saved marker JPEG is decoded and sent instead of a fresh
					// picture; nothing happens if no frame was saved.
					try {
						FileInputStream openedFile  = openFileInput(MARKER_BITMAP_FILE_NAME);
						if(openedFile != null) {
							Bitmap bitmap = BitmapFactory.decodeStream(openedFile);
							openedFile.close();
							if(bitmap != null) {
								ServiceController.getInstance().bmpSend(bitmap);
								bitmap.recycle();
							}
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(v == button_capture) {
			// Interval capture start
			if(!isTimerflag) {
				// Starting interval capture registers the buffer callback, queues one buffer sized
				// for the current preview, and starts the preview if it is stopped. Frames then
				// arrive one at a time, because previewCallback re-queues the only buffer after
				// each send.
				isTimerflag = true;
				button_capture.setImageResource(R.drawable.ic_camera_interval_stop);
				button_capture.setSelected(true);
				m_PauseMark.setVisibility(View.GONE);
				stopPauseMarkHideTimer();

				// Register a callback
				camera.setPreviewCallbackWithBuffer(null);
				camera.setPreviewCallbackWithBuffer(previewCallback);

				// Set a buffer for callback execution
				int pixelformat = camera.getParameters().getPreviewFormat();
				int bitsperpixel = android.graphics.ImageFormat.getBitsPerPixel(pixelformat);
				int frameSize =  (m_PreViewWidth * m_PreViewHeight * bitsperpixel) / 8;
				m_frame = null;
				camera.addCallbackBuffer(null);
				m_frame = new byte[frameSize];
				camera.addCallbackBuffer(m_frame);
				
				// Start a preview so as to callback
				if(!isViewMode) {
					camera.startPreview();
					isViewMode = true;
					isMarkerImager = false;
				}
			}
			// Interval capture stop
			else {
				// Stopping only clears the callback; the preview keeps running.
				isTimerflag = false;
				button_capture.setImageResource(R.drawable.ic_camera_interval_start);
				button_capture.setSelected(false);
				m_PauseMark.setVisibility(View.VISIBLE);
				startPauseMarkHideTimer();
				
				// Stop callback
				camera.setPreviewCallbackWithBuffer(null);
			}
		}
		else if(v == button_marker) {
			// With a saved frame, the marker screen opens at once. While live, the next frame is
			// frozen and saved first, and lastpreviewCallback opens the screen because
			// isQuickMarker is set. While stopped with no saved frame, a QuickToastTask runs with
			// errorCode0.
			if(isMarkerImager) {
				Intent intent = new Intent();
				intent.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMMarkerActivity");
				intent.putExtra("file_name", MARKER_BITMAP_FILE_NAME);
				startActivity(intent);
			} else {
				if(isViewMode) {
					// prohibit plevieCallbacks
					camera.setPreviewCallbackWithBuffer(null);
					// get oneShotCallback
					camera.setOneShotPreviewCallback(lastpreviewCallback);
					isQuickMarker = true;
				} else {
					new QuickToastTask(getApplicationContext(), R.string.errorCode0, 1600).execute("");
				}
			}
		}
		else if(v == m_MenuBtn) {
			if(m_MenuLayout.getVisibility() == View.VISIBLE) {
				m_MenuLayout.setVisibility(View.GONE);
			} else {
				m_MenuLayout.setVisibility(View.VISIBLE);
			}
		}
		else if(v == m_InOutBtn) {
			// Interval pause
			if(isTimerflag) {
				isTimerflag = false; 
				button_capture.setImageResource(R.drawable.ic_camera_interval_start);
				button_capture.setSelected(false);
				m_PauseMark.setVisibility(View.VISIBLE);
				startPauseMarkHideTimer();
				camera.setPreviewCallbackWithBuffer(null);
			}
			// The current camera is released before Camera.open takes the next one.
			if(camera != null) {
				camera.stopPreview();
				isViewMode = false;
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
				camera = null;
			}
			
			// camera change
			m_LastInout++;
			// Cycles to the next camera index with wrap-around: with 2 cameras, index 1 goes to 2
			// and wraps to 0.
			if(m_LastInout >= m_InoutNum) {
				m_LastInout = 0;
			}
			
			// Open the next camera
			try {
				camera = Camera.open(m_LastInout);
				if(camera != null) {
					camera.setPreviewDisplay(holder);
					// CameraInit reselects sizes, flash and focus for the new camera and loads its
					// stored autofocus state.
					CameraInit();
					camera.startPreview();
					isViewMode = true;
					isMarkerImager = false;
				} else {
					new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
					finish();
				}
			} catch (RuntimeException e) {
				new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
				finish();
			} catch (IOException e) {
				new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
				finish();
			}
		}
		else if(v == m_LedBtn) {
			// Active only when MakeCameraLed found a torch mode at a nonzero index. The flash mode
			// is changed with the preview stopped and alternates between the default and torch
			// entries.
			if(m_TorchLed != 0) {
				// Interval pause
				if(isTimerflag) {
					isTimerflag = false; 
					button_capture.setImageResource(R.drawable.ic_camera_interval_start);
					button_capture.setSelected(false);
					m_PauseMark.setVisibility(View.VISIBLE);
					startPauseMarkHideTimer();
					camera.setPreviewCallbackWithBuffer(null);
				}
				camera.stopPreview();
				isViewMode = false;
				
				// camera light change
				if(m_DefaultLed == m_LastLed) {
					m_NextLed = m_TorchLed;
				} else if(m_TorchLed == m_LastLed) {
					m_NextLed = m_DefaultLed;
				}
				
				// If m_LastLed matched neither index, m_NextLed keeps its earlier value.
				Camera.Parameters parameter = camera.getParameters();
				parameter.setFlashMode(m_csLed[m_NextLed].toString());
				m_LastLed = m_NextLed;
				camera.setParameters(parameter);
				
				camera.startPreview();
				isViewMode = true;
				isMarkerImager = false;
			}
		}
		else if(v == m_QualityBtn) {
			// Runs only when a high preview size exists: switches between the normal and high
			// sizes, then rescales the view to the new size as CameraInit does.
			if(m_HighNum != -1) {
				// Interval pause
				if(isTimerflag) {
					isTimerflag = false; 
					button_capture.setImageResource(R.drawable.ic_camera_interval_start);
					button_capture.setSelected(false);
					m_PauseMark.setVisibility(View.VISIBLE);
					startPauseMarkHideTimer();
					camera.setPreviewCallbackWithBuffer(null);
				}
				camera.stopPreview();
				isViewMode = false;
				
				if(m_LastQuality == 0)
					m_NextQuality = 1;
				else if(1 == m_LastQuality)
					m_NextQuality = 0;
	
				Camera.Parameters p = camera.getParameters();
				
				// resize preview
				ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
				float tmp = 1;
				if(m_NextQuality == 0) {
					m_PreViewWidth = m_NormalSize.width;
					m_PreViewHeight = m_NormalSize.height;
					m_QualityBtn.setImageResource(R.drawable.camera_quality);
				} else {
					m_PreViewWidth = m_HighSize.width;
					m_PreViewHeight = m_HighSize.height;
					m_QualityBtn.setImageResource(R.drawable.camera_quality_high);
				}
				p.setPreviewSize(m_PreViewWidth, m_PreViewHeight);
				
				// Scales by the smaller of the two ratios so the whole preview fits. A 640x480
				// preview on a 1280x800 surface uses 800/480 ≈ 1.67 rather than 2.0, giving about
				// 1066x800.
				if(((float)device_height / (float)m_PreViewHeight) < ((float)device_width / (float)m_PreViewWidth)) {
					// tuning for height
					tmp = (float)device_height / (float)m_PreViewHeight;
				} else {
					// turning for width
					tmp = (float)device_width / (float)m_PreViewWidth;
				}
					
				layout.height = (int)((float)m_PreViewHeight * tmp);
				layout.width = (int)((float)m_PreViewWidth * tmp);
				surfaceView.setLayoutParams(layout);
				
				m_LastQuality = m_NextQuality;
				camera.setParameters(p);
				
				camera.startPreview();
				isViewMode = true;
				isMarkerImager = false;
			}
		}
	}
	
	/**
	 * Builds m_csLed from the supported flash modes and records the indices of "off" and "torch";
	 * without "off", the index of the current mode becomes the default. The default mode is set on
	 * p and recorded as m_LastLed. m_TorchLed stays 0 when no torch is listed, and the LED button
	 * is enabled only when it is nonzero. With no supported flash modes, p is returned unchanged
	 * and m_csLed keeps its previous contents.
	 */
	public Camera.Parameters MakeCameraLed(Camera.Parameters p) {
		m_DefaultLed = 0; // off
		m_TorchLed = 0;
		boolean flag_off = false;
		List<String> m_plist = p.getSupportedFlashModes();    
        
        if(null != m_plist && 0 < m_plist.size()){
        	m_csLed = new CharSequence[m_plist.size()];
	        for(int j = 0; j < m_plist.size(); j++) {
	        	m_csLed[j] = new String(m_plist.get(j).toString());
	        	if(m_csLed[j].equals("off")) {
	        		m_DefaultLed = j;
	        		flag_off = true;
	        	} else if(m_csLed[j].equals("torch")) {
	        		m_TorchLed = j;
	        	}
	        }
    		
	        // off がない時は現在の値を設定
	        if(flag_off == false) {
	        	String setting_value = p.getFlashMode();
	        	// There is no break, so if the current mode is listed more than once the last
	        	// match wins; if it is not listed, index 0 stays.
	        	for(int i = 0; i < m_plist.size(); i++) {
	        		if(m_csLed[i].equals(setting_value)) {
	        			m_DefaultLed = i;
	        		}
	        	}
	        }
	        
	        p.setFlashMode(m_csLed[m_DefaultLed].toString());
	        m_LastLed = m_DefaultLed;
        }
        
        if(m_LedBtn != null) {
	        if(m_TorchLed != 0) {
	        	m_LedBtn.setEnabled(true);
	        	m_LedBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_led));
	        } else {
	        	m_LedBtn.setEnabled(false);
	        	m_LedBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_led_d));
	        }
        }
		
		return p;
	}
	
	/**
	 * Sets p's focus mode to the first available of continuous-video, auto, or the current mode,
	 * falling back to index 0 of the supported list when the current mode is not listed. m_csFocus
	 * is filled as a side effect; with no supported modes, p is returned unchanged.
	 */
	public Camera.Parameters AutoSetCameraFocus(Camera.Parameters p)
	{
		int specific_num = 0;
		boolean m_SetFlg = false;
		
		List<String> m_plist = p.getSupportedFocusModes();

	    if(null != m_plist && 0 < m_plist.size()){
	        m_csFocus = new CharSequence[m_plist.size()];
	        for(int j = 0; j < m_plist.size(); j++) {
	        	m_csFocus[j] = new String(m_plist.get(j).toString());
	        	if(m_csFocus[j].equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	        		specific_num = j;
	        		m_SetFlg = true;
	        		break;
	        	}
	        }
	        if(m_SetFlg == false) {
	        	for(int j = 0; j < m_plist.size(); j++) {
	        		m_csFocus[j] = new String(m_plist.get(j).toString());
		        	if(m_csFocus[j].equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
		        		specific_num = j;
		        		m_SetFlg = true;
		        		break;
		        	}
		        }
	        }
	        
	        // Specific focus not found, set Current Focus Setting
	        if(m_SetFlg == false) {
	        	String setting_value = p.getFocusMode();
	        	for(int i = 0; i < m_plist.size(); i++) {
	        		if(m_csFocus[i].equals(setting_value)) {
	        			specific_num = i;
	        			break;
	        		}
	        	}
	        }
	        
	     // Set a new Camera Settings
	        p.setFocusMode(m_csFocus[specific_num].toString());
	    }
	    
	 	return p;
	}
	
	/**
	 * Labels every camera OUT, IN or UNKNOWN by facing, numbered within each facing (two back
	 * cameras give "OUT - 1" and "OUT - 2"). It enables the in/out button only when at least one
	 * back and one front camera exist, and stores the total count in m_InoutNum for the index
	 * cycling in onClick.
	 */
	public void MakeCameraFace() {
		int out_count = 0, in_count = 0;
		int in_flag = 0, out_flag = 0;
		
		m_InoutNum = 0;
		int numCameras = Camera.getNumberOfCameras();
		if(numCameras > 0) {
			m_csInOut = new CharSequence[numCameras];
			for(int i = 0; i < numCameras; i++) {
				CameraInfo camerainfo = new CameraInfo();
				Camera.getCameraInfo(i, camerainfo);
				if(camerainfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					out_count++;
					m_csInOut[i] = new String("OUT - " + out_count);
					out_flag = 1;
				} else if(camerainfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					in_count++;
					m_csInOut[i] = new String("IN - " + in_count);
					in_flag = 1;
				} else {
					m_csInOut[i] = new String("UNKNOWN");
				}
			}
		}
		
		if((1 == out_flag) && (1 == in_flag)) {
			if(m_InOutBtn != null)
            {
            	m_InOutBtn.setEnabled(true);
            	m_InOutBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_inout));
            }
		} else {
			if(m_InOutBtn != null)
			{
				m_InOutBtn.setEnabled(false);
				m_InOutBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_inout_d));
			}
		}
		
		m_InoutNum = numCameras;
	}
	
	/**
	 * Picks the widest supported picture size no wider than CAPTURE_SIZE, or the narrowest if
	 * every size is wider, into m_CapWidth and m_CapHeight. Widths 640, 1280 and 2592 give 1280;
	 * only 1600 and 2048 give 1600. Among equal widths the first listed wins. Returns false,
	 * leaving the fields untouched, when no sizes are listed.
	 */
	public boolean ReloadCameraPicture() {
		
		Camera.Parameters parametersForCapture = camera.getParameters();
		List<Size> list_capture_size = parametersForCapture.getSupportedPictureSizes();
		int pNum = list_capture_size.size();
		if(pNum == 0) {
			return false;
		}
	
		// index of the widest size not exceeding CAPTURE_SIZE (-1 means not found)
		int specifiss_num_of_size = -1;
		int max_width = 0;
		for(int i=0; i< pNum; i++) {
			if(list_capture_size.get(i).width <= CAPTURE_SIZE) {
				int tmp_size = list_capture_size.get(i).width;
				if(max_width < tmp_size) {
					max_width = tmp_size;
					specifiss_num_of_size = i;
				}
			}
		}
		
		if(specifiss_num_of_size != -1 ) {
			m_CapWidth = list_capture_size.get(specifiss_num_of_size).width;
			m_CapHeight = list_capture_size.get(specifiss_num_of_size).height;
		} else {
			// use the smallest size
			int min_num = 0;
			int tmp_size = list_capture_size.get(0).width;
			for(int i=1; i< pNum; i++) {
				if(tmp_size > list_capture_size.get(i).width) {
					tmp_size = list_capture_size.get(i).width;
					min_num = i;
				}
			}
			m_CapWidth = list_capture_size.get(min_num).width;
			m_CapHeight = list_capture_size.get(min_num).height;
		}
		return true;
	}
	
	/**
	 * Chooses the normal and high preview size indices from the supported list. One size gives
	 * only a normal size. Two sizes make the narrower one normal and the wider one high (with
	 * equal widths, index 0 is normal). With three or more, each target is handled as in the loop
	 * below; widths 320, 640, 800 and 1280 give normal 640 and high 800 (160 below 960 against 320
	 * above).
	 */
	public boolean ReloadCameraPreview() {
		
		m_NormalNum = -1;
		m_HighNum = -1;
		
		Camera.Parameters parametersForPreview = camera.getParameters();
		//プレビューサイズ
		List<Size> list_preview_size = parametersForPreview.getSupportedPreviewSizes();
		//プレビューサイズリストをループでサイズ出力
		int pNum = list_preview_size.size();
		if(pNum == 0) {
			return false;
		}
		
		if(pNum == 1) {
			m_NormalNum = 0;
			m_HighNum = -1;
		} else if (pNum == 2) {
			// リストが２つのときはそのリストを適切に選ぶ
			int num_1 = list_preview_size.get(0).width;
			int num_2 = list_preview_size.get(1).width;
			if(num_1 > num_2) {
				m_NormalNum = 1;
				m_HighNum = 0;
			} else {
				m_NormalNum = 0;
				m_HighNum = 1;
			}
		} else {
			// リストが３つ以上あるときは処理を実行
			// PREVIEW_SIZEと幅の値が一番近いものを通常のクォリティとして決定する
			// 同じく PREVIEW_SIZE_HIGHとの差が一番近いものをハイクオリティとして決定する
			int normal_min = Integer.MIN_VALUE;
			int normal_max = Integer.MAX_VALUE;
			int high_min = Integer.MIN_VALUE;
			int high_max = Integer.MAX_VALUE;
			int normal_min_i = -1;
			int normal_max_i = -1;
			int high_min_i = -1;
			int high_max_i = -1;
			
			// Each target keeps the widest size below it and the narrowest at or above it. Strict
			// comparisons keep the first of equal widths, and an index stays -1 when no size fell
			// on that side.
			for(int i=0; i< pNum; i++) {
				int tmp_size_normal = list_preview_size.get(i).width;
				Log.d("DEBUG", "size:width:" + list_preview_size.get(i).width + " height:" + list_preview_size.get(i).height);
				if(PREVIEW_SIZE > tmp_size_normal) {
					if(normal_min < tmp_size_normal) {
						normal_min = tmp_size_normal;
						normal_min_i = i;
					}
				} else if( normal_max > tmp_size_normal) {
					normal_max = tmp_size_normal;
					normal_max_i = i;
				}
				
				int high_tmp_size = list_preview_size.get(i).width;
				if(PREVIEW_SIZE_HIGH > high_tmp_size) {
					if(high_min < high_tmp_size) {
						high_min = high_tmp_size;
						high_min_i = i;
					}
				} else if( high_max > high_tmp_size) {
					high_max = high_tmp_size;
					high_max_i = i;
				}
			}
			
			
			Log.d("DEBUG", "normal_min_i:" + normal_min_i + " normal_max_i:" + normal_max_i + " high_min_i:" + high_min_i + " high_max_i" + high_max_i );
			if(normal_max_i == -1 && normal_min_i != -1) {
				m_NormalNum = normal_min_i;
			} else if(normal_max_i != -1 && normal_min_i == -1) {
				m_NormalNum = normal_max_i;
			} else if(normal_max_i == -1 && normal_min_i == -1){
				m_NormalNum = -1;
			} else {
				// A is the gap below the target and B the gap above; the upper size is used only
				// when the lower gap is strictly larger.
				int A = PREVIEW_SIZE - normal_min;
				int B = normal_max - PREVIEW_SIZE;
				if(A > B) {
					m_NormalNum = normal_max_i;
				} else {
					m_NormalNum = normal_min_i;
				}
			}
			
			if(high_max_i == -1 && high_min_i != -1) {
				m_HighNum = high_min_i;
			} else if(high_max_i != -1 && high_min_i == -1) {
				m_HighNum = high_max_i;
			} else if(high_max_i == -1 && high_min_i == -1){
				m_HighNum = -1;
			} else {
				int A = PREVIEW_SIZE_HIGH - high_min;
				int B = high_max - PREVIEW_SIZE_HIGH;
				if(A > B) {
					m_HighNum = high_max_i;
				} else {
					m_HighNum = high_min_i;
				}
			}
			
			// From m_HighNum, we can get the value below m_HighNum
			if(m_NormalNum == m_HighNum) {
				// When both picks land on the same size, normal falls back to the widest size
				// narrower than it. Widths 480, 640 and 1280 first give 640 for both (640 ties for
				// 960), then normal becomes 480. If nothing is narrower, both keep the same index.
				int search_tmp = 0;
				int search_num = -1;
				// Set a high_size as standard
				Size size_high = list_preview_size.get(m_HighNum);
				
				for(int i=0; i< pNum; i++) {
					Size tmp_size_NormalList = list_preview_size.get(i);
					if( (size_high.width  > tmp_size_NormalList.width) && 
						(search_tmp < tmp_size_NormalList.width)) {
						
						search_tmp = tmp_size_NormalList.width;
						search_num = i;
					}
				}
				if(search_num != -1) {
					m_NormalNum = search_num;
				}
			}
			Log.d("DEBUG", "m_NormalNum:" + m_NormalNum + " m_HighNum:" + m_HighNum);
			if(m_NormalNum != -1) {
				Log.d("DEBUG", "normal:width:" + list_preview_size.get(m_NormalNum).width + " height:" + list_preview_size.get(m_NormalNum).height);
			}
			if(m_HighNum != -1) {
				Log.d("DEBUG", "high:width:" + list_preview_size.get(m_HighNum).width + " height:" + list_preview_size.get(m_HighNum).height);
			}
		}
		
		if(m_NormalNum != -1) {
			m_NormalSize = list_preview_size.get(m_NormalNum);
		}
		if(m_HighNum != -1) {
			m_HighSize = list_preview_size.get(m_HighNum);
		}
		return true;
	}
	
	/**
	 * Reconfigures the open camera with the preview stopped. Preview size and on-screen scale,
	 * picture size, facing info, flash and focus are collected into one Parameters object and
	 * applied together before the preview restarts. It then loads this camera index's autofocus
	 * state from SharedPreferences, forcing NG when hasFeatureAutoFocus() is false. Callers open
	 * the camera first, and surfaceChanged sets the device size it scales against.
	 */
	public void CameraInit() {
		Log.d("WMCameraActivity", "CameraInit");

		camera.stopPreview();
		isViewMode = false;

		Camera.Parameters p = camera.getParameters();

        // Preview size
		if(ReloadCameraPreview() == true) {
			if(m_NormalNum != -1) {
				// A high quality carried over from another camera falls back to normal when this
				// camera has no high size.
				if(m_LastQuality == 0) {
					m_PreViewWidth = m_NormalSize.width;
					m_PreViewHeight = m_NormalSize.height;
				} else {
					if(m_HighNum != -1) {
						m_PreViewWidth = m_HighSize.width;
						m_PreViewHeight = m_HighSize.height;
					} else {
						// 画面再構築され、ハイクオリティがなくなった場合
						m_NextQuality = 0;
						m_LastQuality = m_NextQuality;
						m_PreViewWidth = m_NormalSize.width;
						m_PreViewHeight = m_NormalSize.height;
						if(m_QualityBtn != null) {
							m_QualityBtn.setImageResource(R.drawable.camera_quality);
						}
					}
				}
				p.setPreviewSize(m_PreViewWidth, m_PreViewHeight);
				
				if(m_QualityBtn != null) {
					if(m_HighNum != -1) {
						m_QualityBtn.setEnabled(true);
						if(m_LastQuality == 0) {
							m_QualityBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_quality));
						} else {
							m_QualityBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_quality_high));
						}
					} else {
						m_QualityBtn.setEnabled(false);
						m_QualityBtn.setImageDrawable(getResources().getDrawable(R.drawable.camera_quality_d));
					}
				}
				
				// preview resize
				ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
				// Uses the same fit-inside scaling as the quality toggle in onClick.
				float tmp = 1;
				// fit Camera preview
				if(((float)device_height / (float)m_PreViewHeight) < ((float)device_width / (float)m_PreViewWidth)) {
					// tuning for height
					tmp = (float)device_height / (float)m_PreViewHeight;
				} else {
					// tuning for width
					tmp = (float)device_width / (float)m_PreViewWidth;
				}
					
				layout.height = (int)((float)m_PreViewHeight * tmp);
				layout.width = (int)((float)m_PreViewWidth * tmp);
				surfaceView.setLayoutParams(layout);
			}
		}

		// Picture size
        if(ReloadCameraPicture() == true) {
        	// ReloadCameraPicture reads its own getParameters copy, but the result is set on p
        	// here, so it goes out in the single setParameters below.
        	p.setPictureSize(m_CapWidth, m_CapHeight);
        }

        // camera facing
		MakeCameraFace();

		// camera light
		p = MakeCameraLed(p);

		// camera focus
		p = AutoSetCameraFocus(p);

		camera.setParameters(p);

		camera.startPreview();
        isViewMode = true;
        isMarkerImager = false;
        
        // -----auto foucus proc -----
        SharedPreferences sp = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
		// The key is per camera index, for example "AutoFocusCall_Number_1" for the second camera,
		// so each camera keeps its own autoFocus result.
		m_AutoFocusCall = sp.getInt("AutoFocusCall_Number_" + m_LastInout, AUTO_FOCUS_CALL_NO_JUDGE);
        if(!hasFeatureAutoFocus()) {
        	m_AutoFocusCall = AUTO_FOCUS_CALL_NG;
        }
	}

	/**
	 * Opens the camera at m_LastInout, reset to 0 if the device now has fewer cameras, and binds
	 * it to the surface; configuration waits for surfaceChanged. On any failure, a QuickToastTask
	 * with camera_faild runs and the activity finishes.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("WMCameraActivity", "surfaceCreated");
		
		if(m_LastInout >= Camera.getNumberOfCameras()) {
			m_LastInout = 0;
		}
		
		// Create Camera Instance
		try {
			camera = Camera.open(m_LastInout);
			if(camera != null) {
				camera.setPreviewDisplay(holder);
			} else {
				new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
				finish();
			}
		} catch (RuntimeException e) {
			new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
			finish();
		} catch (IOException e) {
			new QuickToastTask(getApplicationContext(), R.string.camera_faild, 2000).execute("");
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d("WMCameraActivity", "surfaceChanged");
		if(camera == null) {
			return;	
		}
		
		// The size is captured only on the first call; later calls keep the first size as the fit
		// target.
		if(device_width == 0) {
			device_width = w;
		}
		if(device_height == 0) {
			device_height = h;
		}
		
		CameraInit();
	}

	/**
	 * Stops the preview, clears the buffer callback and releases the camera. camera becomes null,
	 * so clicks and touches are ignored until surfaceCreated opens one again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("WMCameraActivity", "surfaceDestroyed");      			

		if(camera == null) {
			return;
		}

		camera.stopPreview();
		isViewMode = false;
		camera.setPreviewCallbackWithBuffer(null);
        camera.release();
        camera = null;
	}

	/**
	 * Handles interval capture. Each raw frame is compressed to JPEG at jpeg_quality, decoded with
	 * downsampling, passed to ServiceController.bmpSend and recycled. The same buffer is then
	 * re-queued either at once or after the rest of interval_period. Because only one buffer is
	 * queued, no frame arrives until that re-queue.
	 */
	PreviewCallback previewCallback = new PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera callbackCamera) {
			
			Log.d("TEST", "onPreviewFrame: preview: data=" + data);

			Bitmap bmp = null;
			if(data != null) {
				// The format comes from the camera, but the dimensions come from m_PreViewWidth
				// and m_PreViewHeight, so those fields have to match the active preview size.
				Camera.Parameters parameters = camera.getParameters();
				YuvImage image = new YuvImage(data,parameters.getPreviewFormat(),m_PreViewWidth,m_PreViewHeight,null);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					// YUVをJPEGに変換
					image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), jpeg_quality, bos);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				byte[] jpegData = bos.toByteArray();
				try {
						// サイズが大きいときはサイズを設定
						// サイズを小さくしたものを取得する
						opts.inJustDecodeBounds = true;
						// The first decode reads only bounds into outWidth and outHeight; no
						// pixels are allocated.
						bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
						
						// 画面サイズに応じたインサンプルサイズの決定
						double promise = 1.0;
						String wide = ServiceController.getInstance().getMenuWideSc();
						if(wide != null && wide.equals("WXGA")) {
							promise = Math.max(((double)opts.outWidth/MAX_VIEW_WIDTH),((double)opts.outHeight/MAX_VIEW_HEIGHT));
						} else {
							promise = Math.max(((double)opts.outWidth/NORMAL_VIEW_WIDTH),((double)opts.outHeight/NORMAL_VIEW_HEIGHT));
						}
						int insamplesize = 1;
						// Frames within the bound decode at full size; otherwise the ratio is
						// doubled and truncated, so 1.25 gives 2 and 1.6 gives 3. BitmapFactory
						// rounds a non-power-of-two down, so 3 acts as 2.
						if(promise <= 1.0) {
							insamplesize = 1;
						} else {
							insamplesize = (int) (promise * 2);
						}
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = insamplesize;
						opts.inPurgeable = true;
						bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length,opts);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(bmp != null)
				{
					ServiceController.getInstance().bmpSend(bmp);
					bmp.recycle();
				}
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Send Interval
				m_afterTime = System.currentTimeMillis();
				// If sending took 120 ms, the buffer is re-queued after 380 ms, so frames go out no
				// faster than one per 500 ms.
				long proc_time = m_afterTime - m_beforeTime;
				if( proc_time < interval_period) {
					final byte[] buffer = data;
					final Camera sentCamera = callbackCamera;
					m_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							m_beforeTime = System.currentTimeMillis();
							// The delayed re-queue is dropped if the camera was reopened or
							// m_frame replaced since this frame arrived, so only the current
							// buffer of the current camera is queued.
							if(camera != null && camera == sentCamera && buffer == m_frame) {
								camera.addCallbackBuffer(buffer);
							}
						}
					}, interval_period-proc_time);
					// Returns so the buffer is not also queued immediately below.
					return;
				}
				m_beforeTime = System.currentTimeMillis();

				camera.addCallbackBuffer(data);
			}
		}
	};
	
	/**
	 * One-shot handler that freezes the preview. It stops the preview, converts the frame like
	 * previewCallback, and saves the result at JPEG quality 100 to the marker file, setting
	 * isMarkerImager from the compress result. It opens WMMarkerActivity when the marker button
	 * asked for it through isQuickMarker.
	 */
	PreviewCallback lastpreviewCallback = new PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera callbackCamera) {
			
			Log.d("TEST", "onPreviewFrame: preview: data=" + data);

			Bitmap bmp = null;
			if(data != null) {
				// The preview is stopped first so the displayed image stops on this frame and
				// isViewMode reads false until a touch or button restarts it.
				camera.stopPreview();
				isViewMode = false;
				camera.setPreviewCallbackWithBuffer(null);
				Camera.Parameters parameters = camera.getParameters();
				YuvImage image = new YuvImage(data,parameters.getPreviewFormat(),m_PreViewWidth,m_PreViewHeight,null);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					// YUVをJPEGに変換
					image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), jpeg_quality, bos);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				byte[] jpegData = bos.toByteArray();
				try {
						// サイズが大きいときはサイズを設定
						// サイズを小さくしたものを取得する
						opts.inJustDecodeBounds = true;
						bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);
						
						// 画面サイズに応じたインサンプルサイズの決定
						double promise = 1.0;
						String wide = ServiceController.getInstance().getMenuWideSc();
						if(wide != null && wide.equals("WXGA")) {
							promise = Math.max(((double)opts.outWidth/MAX_VIEW_WIDTH),((double)opts.outHeight/MAX_VIEW_HEIGHT));
						} else {
							promise = Math.max(((double)opts.outWidth/NORMAL_VIEW_WIDTH),((double)opts.outHeight/NORMAL_VIEW_HEIGHT));
						}
						int insamplesize = 1;
						if(promise <= 1.0) {
							insamplesize = 1;
						} else {
							insamplesize = (int) (promise * 2);
						}
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = insamplesize;
						opts.inPurgeable = true;
						bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length,opts);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(bmp != null)
				{
					try {
						// 前回のファイルを消しておく
						deleteFile(MARKER_BITMAP_FILE_NAME);
						
						// 画像を保存しておく
						FileOutputStream fout  = openFileOutput(MARKER_BITMAP_FILE_NAME, MODE_PRIVATE);
						if(fout == null) {
							throw(new Exception());
						} else {
							isMarkerImager = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
							fout.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					bmp.recycle();
				}
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// isQuickMarker is cleared even when saving failed, so a later frozen frame does
				// not open the screen by itself.
				if(isQuickMarker) {
					isQuickMarker = false;
					if(isMarkerImager) {
						Intent intent = new Intent();
						intent.setClassName("com.zennolor.avc.pj", "com.zennolor.avc.pj.app.WMMarkerActivity");
						intent.putExtra("file_name", MARKER_BITMAP_FILE_NAME);
						startActivity(intent);
					}
				}
				
				// 続きからのときのため処理を戻しておく
				camera.addCallbackBuffer(data);
			}
		}
	};
	
	// for auto focus
	public void autoFocus(AutoFocusCallback autofocusCallback) {
		// Takes a still. When autofocus is not marked NG and none is outstanding, camera.autoFocus
		// runs and takePicture follows in autofocusCallback; when it is marked NG, takePicture is
		// called directly. The stored state is written as NG before the autoFocus call and as OK
		// after it returns, so a camera whose call throws or is cut short stays NG for later
		// presses.
		if(m_AutoFocusCall != AUTO_FOCUS_CALL_NG) {
			if(!isFocusLock)
			{
				try {
					// The preparation that makes autofocus processing possibly
					camera.cancelAutoFocus();
					// isFocusLock blocks further presses until jpegCallback or the catch below
					// clears it.
					isFocusLock = true;
					
					if(m_AutoFocusCall == AUTO_FOCUS_CALL_NO_JUDGE) {
						m_AutoFocusCall = AUTO_FOCUS_CALL_NG;
						SharedPreferences sp = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						e.putInt("AutoFocusCall_Number_" + m_LastInout, AUTO_FOCUS_CALL_NG);
						e.commit();
					}
					
					camera.autoFocus(autofocusCallback);
					if(m_AutoFocusCall != AUTO_FOCUS_CALL_OK) {
						m_AutoFocusCall = AUTO_FOCUS_CALL_OK;
						SharedPreferences sp = getSharedPreferences("AutoFocusCall", MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						e.putInt("AutoFocusCall_Number_" + m_LastInout, AUTO_FOCUS_CALL_OK);
						e.commit();
					}
				}catch(Exception e) {
					isFocusLock = false;
					e.printStackTrace();
				}
			}
		} else {
			//auto focus not implementation
			if(!m_bDoTakePicture){
				// m_bDoTakePicture stops a second takePicture from starting before jpegCallback
				// clears it.
				m_bDoTakePicture = true;
				try {
					camera.takePicture(null, null, jpegCallback);
				} catch (RuntimeException e) {
					m_bDoTakePicture = false;
					e.printStackTrace();
				} catch (Exception e) {
					m_bDoTakePicture = false;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the picture whether or not focusing succeeded; success is not checked.
	 */
	AutoFocusCallback autofocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera callbackCamera) {

			try{
				camera.cancelAutoFocus();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(!m_bDoTakePicture){
				m_bDoTakePicture = true;
				try {
					camera.takePicture(null, null, jpegCallback);
				} catch (RuntimeException e) {
					m_bDoTakePicture = false;
					e.printStackTrace();
				} catch (Exception e) {
					m_bDoTakePicture = false;
					e.printStackTrace();
				}
			}
		}		
	};

	// for save a file at shutter sound
	PictureCallback jpegCallback = new PictureCallback() {
		// Decodes the JPEG picture with the same downsampling rule as the preview paths and hands
		// it to bmpSend; a 1280x960 picture in non-WXGA mode gives ratio 1.25 and sample size 2,
		// so 640x480. It restarts the preview when the still came from a live preview, then clears
		// m_bDoTakePicture and isFocusLock so the next still can start.
		public void onPictureTaken(byte[] data, Camera callbackCamera) {
			Bitmap bmp = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			
			try {
					// サイズが大きいときはサイズを設定
					// サイズを小さくしたものを取得する
					opts.inJustDecodeBounds = true;
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					
					// 画面サイズに応じたインサンプルサイズの決定
					double promise = 1.0;
					String wide = ServiceController.getInstance().getMenuWideSc();
					if(wide != null && wide.equals("WXGA")) {
						promise = Math.max(((double)opts.outWidth/MAX_VIEW_WIDTH),((double)opts.outHeight/MAX_VIEW_HEIGHT));
					} else {
						promise = Math.max(((double)opts.outWidth/NORMAL_VIEW_WIDTH),((double)opts.outHeight/NORMAL_VIEW_HEIGHT));
					}
					int insamplesize = 1;
					if(promise <= 1.0) {
						insamplesize = 1;
					} else {
						insamplesize = (int) (promise * 2);
					}
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = insamplesize;
					opts.inPurgeable = true;
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length,opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(bmp != null)
			{
				ServiceController.getInstance().bmpSend(bmp);
				bmp.recycle();
			}
			if(isPreReturnflag) {
				isPreReturnflag = false;
				
				camera.startPreview();
				isViewMode = true;
				isMarkerImager = false;
			}
			m_bDoTakePicture = false;
			isFocusLock = false;
		}
	};
	
	/**
	 * Hides the pause mark after PAUSE_MARK_HIDE_TIME ms; the Timer thread posts to m_handler so
	 * the view changes on the UI thread. A call while a timer exists adds a second task to it, and
	 * the first task to run cancels the Timer, which discards the rest.
	 */
	private void startPauseMarkHideTimer() {
		if(m_timer == null) {
			m_timer = new Timer();
		}
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_PauseMark.setVisibility(View.GONE);
						stopPauseMarkHideTimer();
					}
				});
			}
		}, PAUSE_MARK_HIDE_TIME);
	}
	
	/**
	 * Cancels every pending hide and drops the Timer, so the next start creates a new one.
	 */
	private void stopPauseMarkHideTimer() {
		if(m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	/**
	 * Returns true only when the system reports the autofocus camera feature and the open camera's
	 * current focus mode is auto, continuous-video or macro. Any exception, such as no camera
	 * being open, gives false.
	 */
	public boolean hasFeatureAutoFocus()    {
        boolean bhasSystemFeature = false;
        boolean bAutoFocusOK = false;
        try{
	        bhasSystemFeature = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	        
	        Camera.Parameters parameter = camera.getParameters();
	        if(     (parameter.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) ||
	                (parameter.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))    ||
	                (parameter.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) ){
	                bAutoFocusOK = true;
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        return (bhasSystemFeature && bAutoFocusOK);
	}
	
	/**
	 * Converts a YUV 4:2:0 semi-planar frame to ARGB ints. The input is width*height luma bytes,
	 * followed by one row of interleaved V,U pairs for every two luma rows, each pair shared by
	 * two pixels. The arithmetic is fixed point with 10 fractional bits; each channel is clamped
	 * to 0..262143 (18 bits) and its top 8 bits are packed with opaque alpha. rgb must hold
	 * width*height entries.
	 */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		  final int frameSize = width * height;
		  for (int j = 0, yp = 0; j < height; j++) {
		    // uvp points at the chroma row for this pair of luma rows: row j uses chroma row j/2,
		    // so rows 4 and 5 both start at frameSize + 2*width.
		    int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
		    for (int i = 0; i < width; i++, yp++) {
		      int y = (0xff & yuv420sp[yp]) - 16;
		      // Luma below 16 clamps to 0 after the offset, and chroma is centred by subtracting
		      // 128.
		      if (y < 0) y = 0;
		      if ((i & 1) == 0) {
		        v = (0xff & yuv420sp[uvp++]) - 128;
		        u = (0xff & yuv420sp[uvp++]) - 128;
		      }
		      int y1192 = 1192 * y;
		      int r = (y1192 + 1634 * v);
		      int g = (y1192 - 833 * v - 400 * u);
		      int b = (y1192 + 2066 * u);
		      r = r < 0 ? 0 : (r > 262143) ? 262143 : r;
		      g = g < 0 ? 0 : (g > 262143) ? 262143 : g;
		      b = b < 0 ? 0 : (b > 262143) ? 262143 : b;
		      // r<<6 moves bits 10..17 to 16..23, g>>2 moves them to 8..15, and b>>10 moves them
		      // to 0..7.
		      rgb[yp] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000;
		    }
		  }
		}
}
