/*
 * Runs a full-screen drawing screen that lays pen and eraser strokes over a picture or a plain
 * chalkboard, and works with MarkerView and ServiceController to keep it in step with a projector.
 * onCreate picks the projector resolution, starts marker mode and inflates a controller layout for
 * the current orientation. MarkerInit then binds that layout's buttons and restores pen, eraser,
 * colour and transparency settings from the "Marker" preferences. On window focus, setMarkerLayout
 * fits the drawing area to the projector aspect ratio, and the source picture, read once from a
 * private file, is handed to MarkerView. Clicks and long clicks change tools and colours and save
 * them back, while service events switch pointer mode off.
 */
package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.WMUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WMMarkerActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener,View.OnLongClickListener,IServiceEvent
{
	/**
	 * Five stroke widths. think_change steps through them in this order and wraps from 24 back to
	 * 4, while think_analyze and think_d_index map any width onto one of them.
	 */
	static final int MARKER_THINK_VERYTHIN  = 4;
	static final int MARKER_THINK_THIN      = 8;
	static final int MARKER_THINK_NORMAL    = 12;
	static final int MARKER_THINK_THICK     = 18;
	static final int MARKER_THINK_VERYTHICK = 24;

	/**
	 * Set from the service in onStart and by onLiveStart, onLiveStop and onError. onLongClick lets
	 * pointer mode start only while it is true.
	 */
	private boolean m_isLiveStart = false;
	/**
	 * Projector resolution used as the target aspect ratio. It becomes 1280x800 when the service
	 * reports the "WXGA" menu setting and 1024x768 otherwise, and is set again before each layout
	 * pass.
	 */
	private int m_pj_width = 1024;
	private int m_pj_height = 768;
	private static final int NORMAL_VIEW_WIDTH = 1024;
	private static final int NORMAL_VIEW_HEIGHT = 768;
	private static final int MAX_VIEW_WIDTH = 1280;
	private static final int MAX_VIEW_HEIGHT = 800;
	/**
	 * Pen alpha values passed to MarkerView.setPenAlpha; bTranslucent picks which one.
	 */
	static final int ALPHA_TRANSLUCENT = 128;
	static final int ALPHA_OPEQUE = 255;
	/**
	 * Name of a private app file holding the picture to draw over, taken from the "file_name"
	 * intent extra. A null or empty name means a chalkboard-only session.
	 */
	private String m_BitmapFileName = null;
	private int m_orientation;
	/**
	 * Current tool settings mirrored from the "Marker" preferences. Each change made in onClick or
	 * onLongClick writes the matching key back with commit.
	 */
	private int iBackColor;
	private int iPenFirstThink;
	private int iPenFirstColor;
	private int iPenSecondThink;
	private int iPenSecondColor;
	private int iPenThirdThink;
	private int iPenThirdColor;
	private int iEraserThink;
	/**
	 * Holds one of the MARKER_SELECT_ values 0 to 3. The colour buttons treat 0, 1 and 2 as the
	 * pen slot to recolour.
	 */
	private int iSelectItem;
	private boolean bTranslucent;
	static final int MARKER_SELECT_PEN_FIRST =0;
	static final int MARKER_SELECT_PEN_SECOND =1;
	static final int MARKER_SELECT_PEN_THIRD =2;
	static final int MARKER_SELECT_ERASER = 3;

	/**
	 * Indexed by think_d_index, so entry 0 is shown for width 4 and entry 4 for width 24. Both
	 * arrays must keep exactly five entries in thickness order.
	 */
	static final int[] d_eraseritem = {
		R.drawable.marker_eraser_1,
		R.drawable.marker_eraser_2,
		R.drawable.marker_eraser_3,
		R.drawable.marker_eraser_4,
		R.drawable.marker_eraser_5,
	};
	static final int[] d_penitem = {
		R.drawable.marker_pen_1,
		R.drawable.marker_pen_2,
		R.drawable.marker_pen_3,
		R.drawable.marker_pen_4,
		R.drawable.marker_pen_5,
	};

	/**
	 * Filled by setStatusBarHeight on window focus and read back by getStatusBarHeight. It stays 0
	 * until the window first gains focus.
	 */
	public int mStatusbarHeight;

    private WMLiveMainLayout ml_WMMarkerMainLayout;
	private RelativeLayout m_ActionBar;
	private MarkerView m_MarkerView;
	private RelativeLayout m_MarkerController;

    /**
     * Built at the end of onCreate and removed from m_handler in onDestroy, so a pending run
     * cannot touch views after the activity is gone.
     */
    Runnable m_clCalcRun;

	private ImageButton m_MarkerSaveBtn;
	private ImageButton m_MarkerDisplayBtn;
	private ImageButton m_MarkerBackColorBtn;
	private ImageButton m_MarkerModeOffBtn;
	private ImageButton m_MarkerAllEraseBtn;
	private ImageButton m_MarkerEraserBtn;
	private ImageButton m_MarkerPenFirstBtn;
	private ImageButton m_MarkerPenSecondBtn;
	private ImageButton m_MarkerPenThirdBtn;
	private ImageButton m_MarkerTransparentBtn;

	/**
	 * Colour grids: the right one holds the twelve pen colours and the left one the six background
	 * colours. Both MarkerInit and setMarkerLayout look them up again.
	 */
	private TableLayout m_MarkerRightColor;
	private TableLayout m_MarkerLeftColor;
	private Button m_MarkerColor1;
	private Button m_MarkerColor2;
	private Button m_MarkerColor3;
	private Button m_MarkerColor4;
	private Button m_MarkerColor5;
	private Button m_MarkerColor6;
	private Button m_MarkerColor7;
	private Button m_MarkerColor8;
	private Button m_MarkerColor9;
	private Button m_MarkerColor10;
	private Button m_MarkerColor11;
	private Button m_MarkerColor12;
	private Button m_MarkerBackColor1;
	private Button m_MarkerBackColor2;
	private Button m_MarkerBackColor3;
	private Button m_MarkerBackColor4;
	private Button m_MarkerBackColor5;
	private Button m_MarkerBackColor6;

	// 表示サイズ設定
	private final int IMG_SIZE_160x120		= 0;
	/**
	 * Size codes use the low bits, and IMG_SIZE_ALL_DISPLAY is a separate flag bit (value 4) that
	 * is masked off before any comparison. For example, 6 & ~4 gives 2, the 1024x768 code.
	 */
	private final int IMG_SIZE_640x480		= 1;
	private final int IMG_SIZE_1024x768		= 2;
	private final int IMG_SIZE_ALL_DISPLAY	= 1 << 2;

	/**
	 * Masked size code last reported by the service. Pointer mode may start only while it equals
	 * IMG_SIZE_1024x768.
	 */
	private int	m_imageSize = IMG_SIZE_1024x768;
	private boolean m_bSizeChangeFlag = false;	// サイズ変更→ポインタモードキャンセル用

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; this is
	 * what lets service callbacks change buttons safely.
	 */
	private Handler 	m_handler = new Handler();

	/**
	 * Limits the load-failure toast to at most once per activity instance, however often focus
	 * returns.
	 */
	private boolean m_bOutOfMemoryError = false;

	/**
	 * The order matters here. The content view and main layout must exist before MarkerView is set
	 * up, marker mode must start before the controller is inflated, and the file name must be read
	 * before MarkerInit(true) chooses between chalkboard and picture.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d( "WMMarkerActivity", "onCreate" );

		System.gc();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.marker);

		WMUtility.getInstance().setNoneSleepMode( this );

		m_orientation = getResources().getConfiguration().orientation;

		// Registers this activity for service events; onDestroy removes it again.
		ServiceController.getInstance().startService(this.getApplicationContext());
		ServiceController.getInstance().addListenter(this);

	    ml_WMMarkerMainLayout = (WMLiveMainLayout)findViewById(R.id.MarkerMainLayout);
	    ml_WMMarkerMainLayout.setActivity(this);

		// "WXGA" selects 1280x800 (16:10). Any other value, including null, keeps 1024x768 (4:3).
		String sc = ServiceController.getInstance().getMenuWideSc();
		if (sc != null && sc.equals("WXGA"))
		{
			m_pj_width = MAX_VIEW_WIDTH;
			m_pj_height = MAX_VIEW_HEIGHT;
		}
		else
		{
			m_pj_width = NORMAL_VIEW_WIDTH;
			m_pj_height = NORMAL_VIEW_HEIGHT;
		}

		m_ActionBar = (RelativeLayout)findViewById(R.id.ActionBarLayout);

		m_MarkerView = (MarkerView)findViewById(R.id.MarkerView);
		m_MarkerView.setActivity(this);

		m_MarkerController = (RelativeLayout)findViewById(R.id.MarkerController);

		// If marker mode cannot start, an error toast is shown and the activity finishes before
		// any controller views exist, so nothing below runs.
		if(m_MarkerView.startMarkerMode(m_pj_width, m_pj_height) == false){
			new QuickToastTask(this.getApplicationContext(), R.string.errorCode0, 1600).execute("");
			finish();
			return;
		}

		// The controller layout depends on orientation. An orientation that is neither landscape
		// nor portrait inflates nothing here.
		m_MarkerController.removeAllViews();
		if( m_orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			getLayoutInflater().inflate(com.zennolor.avc.pj.R.layout.marker_controller_landscape,m_MarkerController);
		}
		else if( m_orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			getLayoutInflater().inflate(com.zennolor.avc.pj.R.layout.marker_controller_portrait,m_MarkerController);
		}

		m_BitmapFileName = getIntent().getStringExtra("file_name");

		MarkerInit(true);

		m_bOutOfMemoryError = false;

		// Repeats the picture-loading sequence of onWindowFocusChanged, but inside a try block so
		// any exception is only printed.
		m_clCalcRun = new Runnable(){
			public void run(){
				Log.d( "WMMarkerActivity", "handle calcWindowSize()" );

				try{
					String sc = ServiceController.getInstance().getMenuWideSc();
					if (sc != null && sc.equals("WXGA"))
					{
						m_pj_width = MAX_VIEW_WIDTH;
						m_pj_height = MAX_VIEW_HEIGHT;
					}
					else
					{
						m_pj_width = NORMAL_VIEW_WIDTH;
						m_pj_height = NORMAL_VIEW_HEIGHT;
					}

				    setMarkerLayout();

				    if(m_MarkerView.hasSrcBitmap() == false){
						Bitmap bitmap = createBitmap();
						m_MarkerView.setmSrcBitmapJpeg(bitmap,m_pj_width,m_pj_height,false);
						if (bitmap != null) {
				    		bitmap.recycle();
						}
						else{
							if(m_BitmapFileName != null && m_BitmapFileName.equals("") == false){
								if(m_bOutOfMemoryError == false){
									m_bOutOfMemoryError = true;
									new QuickToastTask(WMMarkerActivity.this.getApplicationContext(), R.string.errorCode0_3, 3000).execute("");
								}
							}
						}
				    }

				    m_MarkerView.sendViewJpg();
				}
				catch(Exception eMenu){
					eMenu.printStackTrace();
				}
			}
		};


	}

	/**
	 * Passes the image and its placement to ServiceController.bmpSend unchanged.
	 */
	public void OperationThrowImage(String Name,Bitmap Image,int iWidth,int iHeight,int iOffsetX,int iOffsetY,boolean bTranslucent)
	{
		ServiceController.getInstance().bmpSend(Name, Image, iWidth, iHeight,  iOffsetX,  iOffsetY, bTranslucent);
	}

	@Override protected void onStart()
	{
		super.onStart();

		Log.d( "WMMarkerActivity", "onStart" );

		// Stays -1 when the service call throws, so m_imageSize then keeps its previous value.
		int size = -1;
		try
		{
			m_isLiveStart = ServiceController.getInstance().getIsLive();
			size = ServiceController.getInstance().getPjScreenImageSize();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		if (size != -1)
		{
			// Drops the all-display flag bit, so 6 becomes 2.
			m_imageSize = size & ~IMG_SIZE_ALL_DISPLAY;
		}
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		Log.d( "WMMarkerActivity", "onRestart" );
	}

	@Override protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		Log.d( "WMMarkerActivity", "onUserLeaveHint" );
	}

	@Override protected void onResume()
	{
		super.onResume();

		Log.d( "WMMarkerActivity", "onResume" );

		// Tells ActivityDisplay this screen is in the foreground; onPause reports the opposite.
		ActivityDisplay.getInstance().setWmMarkerActivityOnResume();
	}

	@Override protected void onPause()
	{
		super.onPause();

		Log.d( "WMMarkerActivity", "onPause" );
		ActivityDisplay.getInstance().setWmMarkerActivityOnPause();
	}

	@Override protected void onStop()
	{
		super.onStop();

		Log.d( "WMMarkerActivity", "onStop" );
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		Log.d( "WMMarkerActivity", "onDestroy" );

		// Ends marker mode, discards the controller views and unregisters from the service, so
		// later service events no longer reach this instance.
		m_MarkerView.endMarkerMode();

		m_MarkerController.removeAllViews();

		ServiceController.getInstance().removeListener(this);

		m_handler.removeCallbacks(m_clCalcRun);
	}

	/**
	 * The controller is inflated again for the new orientation, so MarkerInit(false) must rebind
	 * every button reference and listener to the new views. Passing false keeps MarkerView's
	 * drawing state, and setMarkerLayout then resizes for the new shape.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d( "WMMarkerActivity", "onConfigurationChanged()" );

		m_orientation = newConfig.orientation;

		m_MarkerController.removeAllViews();
		if( m_orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getLayoutInflater().inflate(com.zennolor.avc.pj.R.layout.marker_controller_landscape,m_MarkerController);
		}
		else if( m_orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			getLayoutInflater().inflate(com.zennolor.avc.pj.R.layout.marker_controller_portrait,m_MarkerController);
		}

		MarkerInit(false);

		setMarkerLayout();
	}

	/**
	 * Layout sizes are read here, once the window has focus: the status bar height, projector
	 * size, layout fit and first picture load all happen on focus gain. Losing focus only redoes
	 * the layout.
	 */
	@Override public void onWindowFocusChanged(boolean bWindowFocus)
	{
		super.onWindowFocusChanged(bWindowFocus);
		Log.d( "WMMarkerActivity", "onWindowFocusChanged()" );

		if(bWindowFocus)
		{
			setStatusBarHeight();

			String sc = ServiceController.getInstance().getMenuWideSc();
			if (sc != null && sc.equals("WXGA"))
			{
				m_pj_width = MAX_VIEW_WIDTH;
				m_pj_height = MAX_VIEW_HEIGHT;
			}
			else
			{
				m_pj_width = NORMAL_VIEW_WIDTH;
				m_pj_height = NORMAL_VIEW_HEIGHT;
			}

		    setMarkerLayout();

	    	// The picture is loaded only while MarkerView has no source bitmap. createBitmap
	    	// deletes the file after any attempt, so a later retry finds no file.
	    	if(m_MarkerView.hasSrcBitmap() == false)
		    {
				Bitmap bitmap = createBitmap();
				// Called even with a null bitmap. A decoded bitmap is recycled as soon as this
				// call returns, so this class never keeps it.
				m_MarkerView.setmSrcBitmapJpeg(bitmap,m_pj_width,m_pj_height,false);
				if (bitmap != null) {
		    		bitmap.recycle();
				}
				else{
					// A null result with a non-empty file name means the picture could not be
					// read, for example on running out of memory. A null or empty name is the
					// chalkboard case and shows no error.
					if(m_BitmapFileName != null && m_BitmapFileName.equals("") == false){
						if(m_bOutOfMemoryError == false){
							m_bOutOfMemoryError = true;
							new QuickToastTask(this.getApplicationContext(), R.string.errorCode0_3, 3000).execute("");
						}
					}
				}
		    }

		    // Sends the current view on every focus gain, whether or not a picture was loaded.
		    m_MarkerView.sendViewJpg();
		}else{
		    setMarkerLayout();
		}
	}

	/**
	 * Decodes the file named by m_BitmapFileName from the app's private file storage. Any failure,
	 * including OutOfMemoryError, is printed and the method returns null.
	 */
	public Bitmap createBitmap()
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		FileInputStream istrm = null;
		Bitmap bmp = null;

		System.gc();

		bmpFactoryOptions.inDither = false;
		bmpFactoryOptions.inPurgeable = true;

		try
		{
			istrm = openFileInput(m_BitmapFileName);
			bmp = BitmapFactory.decodeStream(istrm, null, bmpFactoryOptions);
		}
		catch (OutOfMemoryError ome)
		{
			ome.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the file even when decoding throws.
			if(istrm != null){
				try
				{
					istrm.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The file is removed whether or not decoding succeeded, so it can be read only once.
		if(m_BitmapFileName != null){
			deleteFile(m_BitmapFileName);
		}

		return bmp;
	}

	@Override public void onLiveStart(boolean imageDateChanged)
	{
		m_isLiveStart = true;
	}

	// ポインタモードキャンセル start
	@Override public void onLiveStop(boolean success)
	{
		// The flag is set at once, but cancelPointerMode is posted so its button changes run on
		// m_handler's thread.
		m_isLiveStart = false;
		m_handler.post(new Runnable()
		{
			@Override public void run(){
				cancelPointerMode();
			}
		});
	}

	/**
	 * Any service error is handled the same way as a live stop.
	 */
	@Override public void onError(int errorCode, int titleId)
	{
		m_isLiveStart = false;
		m_handler.post(new Runnable()
		{
			@Override public void run(){
				cancelPointerMode();
			}
		});
	}

	@Override public void onChangeImageSize(int imageSize)
	{
		// Flags only a change away from 1024x768, the one size at which pointer mode can start.
		// Going from 2 to 1 sets it; going from 1 to 2, or from 2 to 2, does not.
		if( (m_imageSize == IMG_SIZE_1024x768) && ((imageSize & ~IMG_SIZE_ALL_DISPLAY) != IMG_SIZE_1024x768) )	// [撮影サイズ]1024x768の状態からサイズ変更された際にフラグを立てる
		{
			m_bSizeChangeFlag = true;
		}
		m_imageSize = imageSize & ~IMG_SIZE_ALL_DISPLAY;
		if(m_bSizeChangeFlag)
		{
			// サイズ変更後の最初の1度だけ実行
			m_bSizeChangeFlag = false;
			// The flag is cleared before posting, so one size change queues at most one cancel.
			m_handler.post(new Runnable()
			{
				@Override public void run(){
					cancelPointerMode();
				}
			});
		}

	}
	// ポインタモードキャンセル end

	// ステータスバーの縦幅取得 start
	private void setStatusBarHeight()
	{
		// Takes the status bar height to be the part of the display height not covered by the main
		// layout and action bar, e.g. 1280 - (1100 + 100) = 80. Both views must already be laid
		// out.
		Display disp = this.getWindowManager().getDefaultDisplay();

		Point p = new Point();
		disp.getSize(p);

		mStatusbarHeight = p.y - (ml_WMMarkerMainLayout.getHeight() + m_ActionBar.getHeight() );
	}

	public int getStatusBarHeight()
	{
		return mStatusbarHeight;
	}
	// ステータスバーの縦幅取得  end

	public boolean startPointerMode()
	{
		// Pointer mode needs a connected projector with a known IP address that is not in VueMagic
		// mode. Otherwise nothing changes and false is returned.
		ProjectorStatus pj_status = ServiceController.getInstance().getConnectedProjector();
		if(pj_status != null &&
		   pj_status.getPjIpAddr() != null &&
		   pj_status.getVueMagicMode() == false)
		{
			m_MarkerView.setPjIpAddr(pj_status.getPjIpAddr());
			m_MarkerView.setPointerMode(true);
			m_MarkerDisplayBtn.setImageResource(R.drawable.pointer);
			m_MarkerDisplayBtn.setSelected(true);
			return true;
		}
		return false;
	}
	/**
	 * Returns true only when pointer mode was on and has now been turned off, and it restores the
	 * display button icon from the display mode. The null check covers calls posted before the
	 * view exists.
	 */
	public boolean cancelPointerMode()
	{
		if( (m_MarkerView != null) && (m_MarkerView.getPointerMode()) )
		{
			m_MarkerView.setPointerMode(false);
			if( m_MarkerView.getDisplayMode() )
			{
				m_MarkerDisplayBtn.setImageResource(R.drawable.marker_enable);
			}
			else
			{
				m_MarkerDisplayBtn.setImageResource(R.drawable.marker_disable);
			}
			m_MarkerDisplayBtn.setSelected(false);
			return true;
		}
		return false;
	}

	/**
	 * Any click while pointer mode is on only cancels pointer mode and does nothing else.
	 */
	@Override public void onClick(View v)
	{
		// ポインタモードキャンセル
		if(cancelPointerMode())
			return;

		if(v == m_MarkerSaveBtn)
		{
			// Save and exit are ignored while isMarkerTouchNow reports a touch in progress.
			if(m_MarkerView.isMarkerTouchNow() == false)
				m_MarkerView.SaveImage();
		}
		else if(v == m_MarkerDisplayBtn)
		{
			if(m_MarkerView.getDisplayMode() == false)
			{
				m_MarkerView.setDisplayMode(true);
				m_MarkerDisplayBtn.setImageResource(R.drawable.marker_enable);
			}
			else
			{
				m_MarkerView.setDisplayMode(false);
				m_MarkerDisplayBtn.setImageResource(R.drawable.marker_disable);
			}
			m_MarkerView.updateView();
		}
		else if(v == m_MarkerBackColorBtn)
		{
			// Chalkboard mode can be toggled only when a picture file was given; without one it
			// stays on, as set by MarkerInit(true). The view is refreshed either way.
			if(m_BitmapFileName != null && m_BitmapFileName.equals("") == false)
			{
				if(m_MarkerView.getChalkboardMode() == false)
				{
					m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_on);
					m_MarkerView.setChalkboardMode(true);
				}else{
					m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_off);
					m_MarkerView.setChalkboardMode(false);
				}
			}
			m_MarkerView.updateView();
		}
		else if(v == m_MarkerAllEraseBtn)
		{
			m_MarkerView.setClear();
			m_MarkerView.updateView();
		}
		else if(v == m_MarkerModeOffBtn)
		{
			if(m_MarkerView.isMarkerTouchNow() == false)
				finish();
		}
		else if(v == m_MarkerEraserBtn)
		{
			// The first tap selects the eraser, and a tap while it is already selected steps its
			// width (for example 12 to 18) and swaps the icon. Only the changed key is written
			// before commit.
			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			if(iSelectItem == MARKER_SELECT_ERASER){
				iEraserThink = think_change(iEraserThink);
				m_MarkerEraserBtn.setImageResource(d_eraseritem[think_d_index(iEraserThink)]);
				editor.putInt("EraserThink", iEraserThink);
			}
			else
			{
				iSelectItem = MARKER_SELECT_ERASER;
				editor.putInt("SelectItem", iSelectItem);

				markerSelectButton(iSelectItem);
			}

			editor.commit();

			// Applied on both paths, so MarkerView always receives the eraser width and erase mode
			// after the tap.
			m_MarkerView.setEraserStrokeWidth(iEraserThink);
			m_MarkerView.setPenEraceMode(true);
		}
		else if(v == m_MarkerPenFirstBtn)
		{
			// Follows the eraser's pattern for pen 1: the first tap selects it, and a repeat tap
			// steps its width and re-tints the new icon with the pen's colour.
			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			if(iSelectItem == MARKER_SELECT_PEN_FIRST){
				iPenFirstThink = think_change(iPenFirstThink);
				m_MarkerPenFirstBtn.setImageResource(d_penitem[think_d_index(iPenFirstThink)]);
				m_MarkerPenFirstBtn.setColorFilter(iPenFirstColor);
				editor.putInt("PenFirstThink", iPenFirstThink);
			}
			else
			{
				iSelectItem = MARKER_SELECT_PEN_FIRST;
				editor.putInt("SelectItem", iSelectItem);

				markerSelectButton(iSelectItem);
			}

			editor.commit();

			// Width, colour and non-erase mode go to MarkerView on both paths, and the colour grid
			// highlight follows this pen's colour.
			m_MarkerView.setPenStrokeWidth(iPenFirstThink);
			m_MarkerView.setPenColor(iPenFirstColor);
			m_MarkerView.setPenEraceMode(false);

			PenColorBtnSelect(iPenFirstColor);
		}
		else if(v == m_MarkerPenSecondBtn)
		{
			// Same handling as pen 1, using the PenSecond keys and fields.
			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			if(iSelectItem == MARKER_SELECT_PEN_SECOND){
				iPenSecondThink = think_change(iPenSecondThink);
				m_MarkerPenSecondBtn.setImageResource(d_penitem[think_d_index(iPenSecondThink)]);
				m_MarkerPenSecondBtn.setColorFilter(iPenSecondColor);
				editor.putInt("PenSecondThink", iPenSecondThink);
			}
			else
			{
				iSelectItem = MARKER_SELECT_PEN_SECOND;
				editor.putInt("SelectItem", iSelectItem);

				markerSelectButton(iSelectItem);
			}

			editor.commit();

			m_MarkerView.setPenStrokeWidth(iPenSecondThink);
			m_MarkerView.setPenColor(iPenSecondColor);
			m_MarkerView.setPenEraceMode(false);

			PenColorBtnSelect(iPenSecondColor);
		}
		else if(v == m_MarkerPenThirdBtn)
		{
			// Same handling as pen 1, using the PenThird keys and fields.
			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			if(iSelectItem == MARKER_SELECT_PEN_THIRD){
				iPenThirdThink = think_change(iPenThirdThink);
				m_MarkerPenThirdBtn.setImageResource(d_penitem[think_d_index(iPenThirdThink)]);
				m_MarkerPenThirdBtn.setColorFilter(iPenThirdColor);
				editor.putInt("PenThirdThink", iPenThirdThink);
			}
			else
			{
				iSelectItem = MARKER_SELECT_PEN_THIRD;
				editor.putInt("SelectItem", iSelectItem);

				markerSelectButton(iSelectItem);
			}

			editor.commit();

			m_MarkerView.setPenStrokeWidth(iPenThirdThink);
			m_MarkerView.setPenColor(iPenThirdColor);
			m_MarkerView.setPenEraceMode(false);

			PenColorBtnSelect(iPenThirdColor);
		}
		else if(v == m_MarkerTransparentBtn)
		{
			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// Switches between ALPHA_OPEQUE (255) and ALPHA_TRANSLUCENT (128). The setting is
			// shared by all pens and stored under "Translucent".
			if(bTranslucent)
			{
				bTranslucent = false;
				m_MarkerView.setPenAlpha(ALPHA_OPEQUE);
				m_MarkerTransparentBtn.setImageResource(R.drawable.marker_opeque);
			}
			else
			{
				bTranslucent = true;
				m_MarkerView.setPenAlpha(ALPHA_TRANSLUCENT);
				m_MarkerTransparentBtn.setImageResource(R.drawable.marker_translucent);
			}

			editor.putBoolean("Translucent", bTranslucent);
			editor.commit();
		}
		// 色
		else if( (v == m_MarkerColor1) || (v == m_MarkerColor2) || (v == m_MarkerColor3) || (v == m_MarkerColor4) ||
				 (v == m_MarkerColor5) || (v == m_MarkerColor6) || (v == m_MarkerColor7) || (v == m_MarkerColor8) ||
				 (v == m_MarkerColor9) || (v == m_MarkerColor10)|| (v == m_MarkerColor11)|| (v == m_MarkerColor12) )
		{
			// Maps the pressed button to a colour resource, then resolves it to an ARGB value. Red
			// is only the starting value, since one of the twelve branches always matches here.
			int color = R.color.red;

			if(v == m_MarkerColor1)
				color = R.color.red;
			else if(v == m_MarkerColor2)
				color = R.color.orange;
			else if(v == m_MarkerColor3)
				color = R.color.magenta;
			else if(v == m_MarkerColor4)
				color = R.color.purple;
			else if(v == m_MarkerColor5)
				color = R.color.blue;
			else if(v == m_MarkerColor6)
				color = R.color.cyan;
			else if(v == m_MarkerColor7)
				color = R.color.green;
			else if(v == m_MarkerColor8)
				color = R.color.yellow;
			else if(v == m_MarkerColor9)
				color = R.color.brown;
			else if(v == m_MarkerColor10)
				color = R.color.black;
			else if(v == m_MarkerColor11)
				color = R.color.gray;
			else if(v == m_MarkerColor12)
				color = R.color.white;

			color = getResources().getColor(color);

			Log.d("DEBUG", "RightColor:" + Integer.toHexString(color));

			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			ImageButton penbtn = null;
			// Slots 0, 1 and 2 are the MARKER_SELECT_PEN_ values. With the eraser selected (3), no
			// slot or button changes and only MarkerView.setPenColor receives the colour.
			if(iSelectItem == 0){
				iPenFirstColor = color;
				editor.putInt("PenFirstColor", iPenFirstColor);

				penbtn = m_MarkerPenFirstBtn;
			}
			else if(iSelectItem == 1){
				iPenSecondColor = color;
				editor.putInt("PenSecondColor", iPenSecondColor);

				penbtn = m_MarkerPenSecondBtn;

			}
			else if(iSelectItem == 2){
				iPenThirdColor = color;
				editor.putInt("PenThirdColor", iPenThirdColor);

				penbtn = m_MarkerPenThirdBtn;
			}

			editor.commit();

			if(penbtn != null)
				penbtn.setColorFilter(color);

			m_MarkerView.setPenColor(color);

			// The pen colour grid closes after a pick.
			m_MarkerRightColor.setVisibility(View.GONE);
		}
		else if (	(v == m_MarkerBackColor1)|| (v == m_MarkerBackColor2)|| (v == m_MarkerBackColor3)||
					(v == m_MarkerBackColor4)|| (v == m_MarkerBackColor5)|| (v == m_MarkerBackColor6) )
		{
			// Maps the six background buttons the same way. The result is stored under
			// "BackColor", applied as the chalkboard colour, and the left grid is closed.
			int color = R.color.chalkboard;

			if(v == m_MarkerBackColor1)
				color = R.color.white;
			else if(v == m_MarkerBackColor2)
				color = R.color.lightgray;
			else if(v == m_MarkerBackColor3)
				color = R.color.gray;
			else if(v == m_MarkerBackColor4)
				color = R.color.darkgray;
			else if(v == m_MarkerBackColor5)
				color = R.color.black;
			else if(v == m_MarkerBackColor6)
				color = R.color.chalkboard;

			iBackColor = getResources().getColor(color);

			Log.d("DEBUG", "LeftColor:" + Integer.toHexString(iBackColor));

			SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			editor.putInt("BackColor", iBackColor);
			editor.commit();

			m_MarkerView.setChalkboardColor(iBackColor);
			m_MarkerView.updateView();

			m_MarkerLeftColor.setVisibility(View.GONE);
		}
	}

	/**
	 * Each handled case returns true, so the same press does not also fire onClick; unhandled
	 * views return false.
	 */
	@Override public boolean onLongClick(View v)
	{
		if(v == m_MarkerBackColorBtn)
		{
			// Highlights the stored background colour, then shows only the left grid.
			BackColorBtnSelect(iBackColor);

			m_MarkerRightColor.setVisibility(View.GONE);
			m_MarkerLeftColor.setVisibility(View.VISIBLE);

			return true;
		}
		else if( (v == m_MarkerPenFirstBtn) || (v == m_MarkerPenSecondBtn) || (v == m_MarkerPenThirdBtn) )
		{
			// 選択中でないペンなら先に選択を切り替える
			if( (v == m_MarkerPenFirstBtn && iSelectItem != MARKER_SELECT_PEN_FIRST) ||
				(v == m_MarkerPenSecondBtn && iSelectItem != MARKER_SELECT_PEN_SECOND) ||
				(v == m_MarkerPenThirdBtn && iSelectItem != MARKER_SELECT_PEN_THIRD) )
			{
				// A long press on a pen that is not selected first selects it, saves the choice
				// and applies its width and colour, as a first tap would.
				SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				int u_iPen;
				int u_iColor;
				if(v == m_MarkerPenFirstBtn)
				{
					iSelectItem = MARKER_SELECT_PEN_FIRST;
					u_iPen = iPenFirstThink;
					u_iColor = iPenFirstColor;
				}
				else if(v == m_MarkerPenSecondBtn)
				{
					iSelectItem = MARKER_SELECT_PEN_SECOND;
					u_iPen = iPenSecondThink;
					u_iColor = iPenSecondColor;
				}
				else{
					iSelectItem = MARKER_SELECT_PEN_THIRD;
					u_iPen = iPenThirdThink;
					u_iColor = iPenThirdColor;
				}
				editor.putInt("SelectItem", iSelectItem);
				editor.commit();

				markerSelectButton(iSelectItem);

				m_MarkerView.setPenStrokeWidth(u_iPen);
				m_MarkerView.setPenColor(u_iColor);
				m_MarkerView.setPenEraceMode(false);
			}

			int color = m_MarkerView.getPenColor();
			// Forces the alpha byte to FF so the exact comparison in PenColorBtnSelect can match
			// the opaque resource colours, whatever alpha getPenColor carries.
			color |= 0xFF000000;//不透明度固定
			PenColorBtnSelect(color);

			m_MarkerRightColor.setVisibility(View.VISIBLE);
			m_MarkerLeftColor.setVisibility(View.GONE);
			return true;
		}
		else if( v == m_MarkerDisplayBtn )
		{
			// ポインタモードキャンセル start
			if( (m_MarkerView != null) && (m_MarkerView.getPointerMode()) )
			{
				cancelPointerMode();
			}
			else
			{
				// Pointer mode starts only during live video at size code 2 (1024x768). Otherwise
				// the long press is consumed with no effect.
				if( m_isLiveStart && (m_imageSize == IMG_SIZE_1024x768) )
				// ライブ映像が動いている場合のみ有効
				{
					startPointerMode();
				}
			}
			// ポインタモードキャンセル end
			return true;
		}

		return false;
	}

	/**
	 * The events here and below get empty handlers and change nothing on this screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onSearchResult(ProjectorStatus pj_status) {
	}

	@Override
	public void onConnectCheckStart(ProjectorStatus pj_status) {
	}

	@Override
	public void onRemoconStart(ProjectorStatus pj_status) {
	}

	@Override
	public void onChangePjMode(int mode) {
	}

	@Override
	public void onSearchComplete() {
	}

	@Override
	public void onPasswordRequired() {
	}

	@Override
	public void onPasswordComplete() {
	}

	@Override
	public void onUnbind() {
	}

	@Override
	public void onSentData() {
	}

	/**
	 * Called with true from onCreate and with false from onConfigurationChanged. It looks up every
	 * view again because the controller may have been re-inflated, registers this activity as
	 * click and long-click listener, and restores saved settings. Only a boot call pushes those
	 * settings into MarkerView; otherwise MarkerView keeps its state and the buttons are redrawn
	 * from it.
	 */
	private void MarkerInit(boolean boot)
	{
	   	m_MarkerRightColor = (TableLayout)findViewById(R.id.layout_marker_right_color);
       	m_MarkerLeftColor = (TableLayout)findViewById(R.id.layout_marker_left_color);

	   	m_MarkerSaveBtn = (ImageButton)findViewById(R.id.marker_save);
	   	m_MarkerDisplayBtn = (ImageButton)findViewById(R.id.marker_display);
	   	m_MarkerBackColorBtn = (ImageButton)findViewById(R.id.marker_back_color);
	   	m_MarkerModeOffBtn = (ImageButton)findViewById(R.id.marker_mode_off);
	   	m_MarkerAllEraseBtn = (ImageButton)findViewById(R.id.marker_all_erase);
	   	m_MarkerEraserBtn = (ImageButton)findViewById(R.id.marker_eraser);
	   	m_MarkerPenFirstBtn = (ImageButton)findViewById(R.id.marker_pen_first);
	   	m_MarkerPenSecondBtn = (ImageButton)findViewById(R.id.marker_pen_second);
	   	m_MarkerPenThirdBtn = (ImageButton)findViewById(R.id.marker_pen_third);
	   	m_MarkerTransparentBtn = (ImageButton)findViewById(R.id.marker_tansparent);

	   	// カラーボタン（右）
	   	m_MarkerColor1 = (Button)findViewById(R.id.marker_color_button1);
	   	m_MarkerColor2 = (Button)findViewById(R.id.marker_color_button2);
	   	m_MarkerColor3 = (Button)findViewById(R.id.marker_color_button3);
	   	m_MarkerColor4 = (Button)findViewById(R.id.marker_color_button4);
	   	m_MarkerColor5 = (Button)findViewById(R.id.marker_color_button5);
	   	m_MarkerColor6 = (Button)findViewById(R.id.marker_color_button6);
	   	m_MarkerColor7 = (Button)findViewById(R.id.marker_color_button7);
	   	m_MarkerColor8 = (Button)findViewById(R.id.marker_color_button8);
	   	m_MarkerColor9 = (Button)findViewById(R.id.marker_color_button9);
	   	m_MarkerColor10 = (Button)findViewById(R.id.marker_color_button10);
	   	m_MarkerColor11 = (Button)findViewById(R.id.marker_color_button11);
	   	m_MarkerColor12 = (Button)findViewById(R.id.marker_color_button12);

	   	// 背景カラーボタン（左）
	   	m_MarkerBackColor1 = (Button)findViewById(R.id.marker_back_color_button1);
	   	m_MarkerBackColor2 = (Button)findViewById(R.id.marker_back_color_button2);
	   	m_MarkerBackColor3 = (Button)findViewById(R.id.marker_back_color_button3);
	   	m_MarkerBackColor4 = (Button)findViewById(R.id.marker_back_color_button4);
	   	m_MarkerBackColor5 = (Button)findViewById(R.id.marker_back_color_button5);
	   	m_MarkerBackColor6 = (Button)findViewById(R.id.marker_back_color_button6);

	   	m_MarkerSaveBtn.setOnClickListener(this);
	   	m_MarkerDisplayBtn.setOnClickListener(this);
	   	m_MarkerBackColorBtn.setOnClickListener(this);
	   	m_MarkerModeOffBtn.setOnClickListener(this);
	   	m_MarkerAllEraseBtn.setOnClickListener(this);
	   	m_MarkerEraserBtn.setOnClickListener(this);
	   	m_MarkerPenFirstBtn.setOnClickListener(this);
	   	m_MarkerPenSecondBtn.setOnClickListener(this);
	   	m_MarkerPenThirdBtn.setOnClickListener(this);
	   	m_MarkerTransparentBtn.setOnClickListener(this);

	   	m_MarkerColor1.setOnClickListener(this);
	   	m_MarkerColor2.setOnClickListener(this);
	   	m_MarkerColor3.setOnClickListener(this);
	   	m_MarkerColor4.setOnClickListener(this);
	   	m_MarkerColor5.setOnClickListener(this);
	   	m_MarkerColor6.setOnClickListener(this);
	   	m_MarkerColor7.setOnClickListener(this);
	   	m_MarkerColor8.setOnClickListener(this);
	   	m_MarkerColor9.setOnClickListener(this);
	   	m_MarkerColor10.setOnClickListener(this);
	   	m_MarkerColor11.setOnClickListener(this);
	   	m_MarkerColor12.setOnClickListener(this);

	   	m_MarkerBackColor1.setOnClickListener(this);
	   	m_MarkerBackColor2.setOnClickListener(this);
	   	m_MarkerBackColor3.setOnClickListener(this);
	   	m_MarkerBackColor4.setOnClickListener(this);
	   	m_MarkerBackColor5.setOnClickListener(this);
	   	m_MarkerBackColor6.setOnClickListener(this);

	   	m_MarkerBackColorBtn.setOnLongClickListener(this);
	   	m_MarkerDisplayBtn.setOnLongClickListener(this);
	   	m_MarkerPenFirstBtn.setOnLongClickListener(this);
	   	m_MarkerPenSecondBtn.setOnLongClickListener(this);
	   	m_MarkerPenThirdBtn.setOnLongClickListener(this);

		// 色メニュー表示中のタッチはメニューを閉じるだけにする
		View.OnTouchListener clMarkerOnTouch = new View.OnTouchListener(){

			// When either colour grid is visible, ACTION_DOWN is consumed so the control under the
			// finger does not act. A touch on anything other than the grids also hides both grids;
			// with no grid open, it returns false and clicks proceed normally.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if((m_MarkerRightColor.getVisibility() == View.VISIBLE) || (m_MarkerLeftColor.getVisibility() == View.VISIBLE)){
						if(v != m_MarkerRightColor && v != m_MarkerLeftColor){
							m_MarkerRightColor.setVisibility(View.GONE);
							m_MarkerLeftColor.setVisibility(View.GONE);
						}

						return true;
					}
				}

				return false;
			}
		};

		m_MarkerRightColor.setOnTouchListener(clMarkerOnTouch);
		m_MarkerLeftColor.setOnTouchListener(clMarkerOnTouch);

		m_MarkerController.setOnTouchListener(clMarkerOnTouch);

		m_MarkerSaveBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerDisplayBtn.setOnTouchListener(clMarkerOnTouch);
	   	m_MarkerBackColorBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerModeOffBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerAllEraseBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerEraserBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerPenFirstBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerPenSecondBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerPenThirdBtn.setOnTouchListener(clMarkerOnTouch);
		m_MarkerTransparentBtn.setOnTouchListener(clMarkerOnTouch);


		// Defaults for missing keys: chalkboard background, width 12 everywhere, pens red, green
		// and blue, pen 1 selected, opaque.
		SharedPreferences pref = getSharedPreferences("Marker",MODE_PRIVATE);

		int color = getResources().getColor(R.color.chalkboard);
		iBackColor = pref.getInt("BackColor", 	  color);

		iEraserThink = pref.getInt("EraserThink", MARKER_THINK_NORMAL);
		iPenFirstThink = pref.getInt("PenFirstThink", MARKER_THINK_NORMAL);
		iPenFirstColor = pref.getInt("PenFirstColor", getResources().getColor(R.color.red));
		iPenSecondThink = pref.getInt("PenSecondThink", MARKER_THINK_NORMAL);
		iPenSecondColor = pref.getInt("PenSecondColor", getResources().getColor(R.color.green));
		iPenThirdThink = pref.getInt("PenThirdThink", MARKER_THINK_NORMAL);
		iPenThirdColor = pref.getInt("PenThirdColor", getResources().getColor(R.color.blue));
		iSelectItem = pref.getInt("SelectItem", MARKER_SELECT_PEN_FIRST);
		bTranslucent = pref.getBoolean("Translucent", false);

		// The display button icon follows MarkerView's current mode, with pointer mode taking
		// priority. After a configuration change this carries the mode over to the new button.
		if( m_MarkerView.getPointerMode() )
		{
			m_MarkerDisplayBtn.setImageResource(R.drawable.pointer);
			m_MarkerDisplayBtn.setSelected(true);
		}
		else if( m_MarkerView.getDisplayMode() )
		{
			m_MarkerDisplayBtn.setImageResource(R.drawable.marker_enable);
		}else{
			m_MarkerDisplayBtn.setImageResource(R.drawable.marker_disable);
		}

		if(m_MarkerView.getChalkboardMode()){
			m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_on);
		}else{
			m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_off);
		}
		// Stored widths are rounded up to a step before use (10 becomes 12), so each width matches
		// one of the five icons and the cycle in think_change.
		iEraserThink = think_analyze(iEraserThink);
		m_MarkerEraserBtn.setImageResource(d_eraseritem[think_d_index(iEraserThink)]);

		iPenFirstThink = think_analyze(iPenFirstThink);
		m_MarkerPenFirstBtn.setImageResource(d_penitem[think_d_index(iPenFirstThink)]);
		m_MarkerPenFirstBtn.setColorFilter(iPenFirstColor);

		iPenSecondThink = think_analyze(iPenSecondThink);
		m_MarkerPenSecondBtn.setImageResource(d_penitem[think_d_index(iPenSecondThink)]);
		m_MarkerPenSecondBtn.setColorFilter(iPenSecondColor);

		iPenThirdThink = think_analyze(iPenThirdThink);
		m_MarkerPenThirdBtn.setImageResource(d_penitem[think_d_index(iPenThirdThink)]);
		m_MarkerPenThirdBtn.setColorFilter(iPenThirdColor);

		if(bTranslucent){
			m_MarkerTransparentBtn.setImageResource(R.drawable.marker_translucent);
		}
		else{
			m_MarkerTransparentBtn.setImageResource(R.drawable.marker_opeque);
		}

		if(boot == true)
		{
			// A fresh start never begins on the eraser: a saved eraser selection is reset to pen 1
			// and written back.
			if(iSelectItem == MARKER_SELECT_ERASER)
			{
				SharedPreferences.Editor editor = pref.edit();

				iSelectItem = MARKER_SELECT_PEN_FIRST;
				editor.putInt("SelectItem", iSelectItem);
				editor.commit();
			}
		}

		markerSelectButton(iSelectItem);
		if(boot == true){
			// On boot, MarkerView is put into marker and display mode, and chalkboard mode is on
			// exactly when no picture file name was given.
			m_MarkerView.setMarkerMode(true);
			m_MarkerView.setDisplayMode(true);

			m_MarkerDisplayBtn.setImageResource(R.drawable.marker_enable);

			if(m_BitmapFileName == null || m_BitmapFileName.equals("")){
				m_MarkerView.setChalkboardMode(true);
				m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_on);
			}else{
				m_MarkerView.setChalkboardMode(false);
				m_MarkerBackColorBtn.setImageResource(R.drawable.marker_back_color_off);
			}

			m_MarkerView.setChalkboardColor(iBackColor);

			m_MarkerView.setEraserStrokeWidth(iEraserThink);

			// Picks the width and colour of the selected pen slot, with pen 1 as the fallback.
			int iThink = iPenFirstThink;
			int iPenColor = iPenFirstColor;
			if(iSelectItem == MARKER_SELECT_PEN_FIRST){
				iThink = iPenFirstThink;
				iPenColor = iPenFirstColor;
			}
			else if(iSelectItem == MARKER_SELECT_PEN_SECOND){
				iThink = iPenSecondThink;
				iPenColor = iPenSecondColor;
			}
			else if(iSelectItem == MARKER_SELECT_PEN_THIRD){
				iThink = iPenThirdThink;
				iPenColor = iPenThirdColor;
			}

			m_MarkerView.setPenStrokeWidth(iThink);
			m_MarkerView.setPenColor(iPenColor);
			m_MarkerView.setPenEraceMode(false);

			if(bTranslucent){
				m_MarkerView.setPenAlpha(ALPHA_TRANSLUCENT);
			}
			else{
				m_MarkerView.setPenAlpha(ALPHA_OPEQUE);
			}
		}
	}

	/**
	 * Marks exactly one of the four tool buttons as selected; any other value leaves all four as
	 * they were.
	 */
	private void markerSelectButton(int iSelectButton)
	{
		if(iSelectButton == MARKER_SELECT_PEN_FIRST){
			m_MarkerPenFirstBtn.setSelected(true);
			m_MarkerPenSecondBtn.setSelected(false);
			m_MarkerPenThirdBtn.setSelected(false);
			m_MarkerEraserBtn.setSelected(false);
		}
		else if(iSelectButton == MARKER_SELECT_PEN_SECOND){
			m_MarkerPenFirstBtn.setSelected(false);
			m_MarkerPenSecondBtn.setSelected(true);
			m_MarkerPenThirdBtn.setSelected(false);
			m_MarkerEraserBtn.setSelected(false);
		}
		else if(iSelectButton == MARKER_SELECT_PEN_THIRD){
			m_MarkerPenFirstBtn.setSelected(false);
			m_MarkerPenSecondBtn.setSelected(false);
			m_MarkerPenThirdBtn.setSelected(true);
			m_MarkerEraserBtn.setSelected(false);
		}
		else if(iSelectButton == MARKER_SELECT_ERASER){
			m_MarkerPenFirstBtn.setSelected(false);
			m_MarkerPenSecondBtn.setSelected(false);
			m_MarkerPenThirdBtn.setSelected(false);
			m_MarkerEraserBtn.setSelected(true);
		}
	}

	/**
	 * Highlights the pen grid button whose resolved colour equals the given ARGB value exactly and
	 * clears the rest. A colour outside the twelve highlights none.
	 */
	private void PenColorBtnSelect(int color)
	{
		if(color == getResources().getColor(R.color.red))
			m_MarkerColor1.setSelected(true);
		else
			m_MarkerColor1.setSelected(false);

		if(color == getResources().getColor(R.color.orange))
			m_MarkerColor2.setSelected(true);
		else
			m_MarkerColor2.setSelected(false);

		if(color == getResources().getColor(R.color.magenta))
			m_MarkerColor3.setSelected(true);
		else
			m_MarkerColor3.setSelected(false);

		if(color == getResources().getColor(R.color.purple))
			m_MarkerColor4.setSelected(true);
		else
			m_MarkerColor4.setSelected(false);

		if(color == getResources().getColor(R.color.blue))
			m_MarkerColor5.setSelected(true);
		else
			m_MarkerColor5.setSelected(false);

		if(color == getResources().getColor(R.color.cyan))
			m_MarkerColor6.setSelected(true);
		else
			m_MarkerColor6.setSelected(false);

		if(color == getResources().getColor(R.color.green))
			m_MarkerColor7.setSelected(true);
		else
			m_MarkerColor7.setSelected(false);

		if(color == getResources().getColor(R.color.yellow))
			m_MarkerColor8.setSelected(true);
		else
			m_MarkerColor8.setSelected(false);

		if(color == getResources().getColor(R.color.brown))
			m_MarkerColor9.setSelected(true);
		else
			m_MarkerColor9.setSelected(false);

		if(color == getResources().getColor(R.color.black))
			m_MarkerColor10.setSelected(true);
		else
			m_MarkerColor10.setSelected(false);

		if(color == getResources().getColor(R.color.gray))
			m_MarkerColor11.setSelected(true);
		else
			m_MarkerColor11.setSelected(false);

		if(color == getResources().getColor(R.color.white))
			m_MarkerColor12.setSelected(true);
		else
			m_MarkerColor12.setSelected(false);
	}

	/**
	 * Same exact-match highlighting for the six background colours.
	 */
	private void BackColorBtnSelect(int color)
	{
		if(color == getResources().getColor(R.color.white))
			m_MarkerBackColor1.setSelected(true);
		else
			m_MarkerBackColor1.setSelected(false);

		if(color == getResources().getColor(R.color.lightgray))
			m_MarkerBackColor2.setSelected(true);
		else
			m_MarkerBackColor2.setSelected(false);

		if(color == getResources().getColor(R.color.gray))
			m_MarkerBackColor3.setSelected(true);
		else
			m_MarkerBackColor3.setSelected(false);

		if(color == getResources().getColor(R.color.darkgray))
			m_MarkerBackColor4.setSelected(true);
		else
			m_MarkerBackColor4.setSelected(false);

		if(color == getResources().getColor(R.color.black))
			m_MarkerBackColor5.setSelected(true);
		else
			m_MarkerBackColor5.setSelected(false);

		if(color == getResources().getColor(R.color.chalkboard))
			m_MarkerBackColor6.setSelected(true);
		else
			m_MarkerBackColor6.setSelected(false);
	}

	/**
	 * Fits the drawing area into the main layout at the projector's aspect ratio, sizes the side
	 * controllers and colour grids from it, then passes the fitted size to MarkerView.
	 */
	private void setMarkerLayout()
	{
		int width = ml_WMMarkerMainLayout.getWidth();
		int height = ml_WMMarkerMainLayout.getHeight();

		// プロジェクタ画面と同じアスペクト比に収める
		int tmpWidth	= height * m_pj_width / m_pj_height;
		// With a 1200x700 layout and a 1024x768 projector, tmpWidth is 933 and tmpHeight is 900;
		// 933 fits within 1200, so the area is 933x700. A 700x1200 layout gives tmpWidth 1600,
		// which is too wide, so the area becomes 700x525. Integer division truncates.
		int tmpHeight	= width * m_pj_height / m_pj_width;

		if(tmpWidth > width)
		{
			height	= tmpHeight;
		}
		else
		{
			width	= tmpWidth;
		}

		// The save icon's intrinsic size sets the controller bars' proportions. Bar length is the
		// fitted width in portrait or height in landscape, and bar thickness is one fifth of that
		// length scaled by the icon's aspect ratio.
		Drawable d = getResources().getDrawable(R.drawable.marker_save);

		LinearLayout l_MarkerLeft = (LinearLayout)findViewById(R.id.layout_marker_left_controller);
		LinearLayout l_MarkerRight = (LinearLayout)findViewById(R.id.layout_marker_right_controller);
		m_MarkerLeftColor = (TableLayout)findViewById(R.id.layout_marker_left_color);
		m_MarkerRightColor = (TableLayout)findViewById(R.id.layout_marker_right_color);

		ViewGroup.LayoutParams left_lp = l_MarkerLeft.getLayoutParams();
		ViewGroup.LayoutParams right_lp = l_MarkerRight.getLayoutParams();
		ViewGroup.LayoutParams left_color_lp = m_MarkerLeftColor.getLayoutParams();
		ViewGroup.LayoutParams right_color_lp = m_MarkerRightColor.getLayoutParams();

		if(m_orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			left_lp.width	= width;
			right_lp.width	= width;

			// A 100x100 icon and a width of 700 give 140. The background grid is then 3x2 cells
			// (420x280) and the pen grid 4x3 cells (560x420).
			left_lp.height	= (((d.getIntrinsicHeight()*width)/5)/d.getIntrinsicWidth());
			right_lp.height	= (((d.getIntrinsicHeight()*width)/5)/d.getIntrinsicWidth());

			// 色メニュー
			left_color_lp.width = left_lp.height*3;
			left_color_lp.height = left_lp.height*2;
			right_color_lp.width = right_lp.height*4;
			right_color_lp.height = right_lp.height*3;

			m_MarkerLeftColor.setLayoutParams(left_color_lp);
			m_MarkerRightColor.setLayoutParams(right_color_lp);
		}else if(m_orientation == Configuration.ORIENTATION_LANDSCAPE){
			left_lp.width	= (((d.getIntrinsicWidth()*height)/5)/d.getIntrinsicHeight());
			right_lp.width	= (((d.getIntrinsicWidth()*height)/5)/d.getIntrinsicHeight());

			left_lp.height	= height;
			right_lp.height	= height;

			// 色メニュー
			left_color_lp.width = (left_lp.height/5)*3;
			// Landscape cells are height / 5, so a height of 700 gives 140-pixel cells, again
			// 420x280 and 560x420.
			left_color_lp.height = (left_lp.height/5)*2;
			right_color_lp.width = (right_lp.height/5)*4;
			right_color_lp.height = (right_lp.height/5)*3;

			m_MarkerLeftColor.setLayoutParams(left_color_lp);
			m_MarkerRightColor.setLayoutParams(right_color_lp);
		}

		// Viewのリサイズ
		int actionbar_height = m_ActionBar.getHeight();

	    // MarkerView receives the fitted size, not the full layout size, together with the action
	    // bar height.
	    m_MarkerView.onWindowSizeChanged(width,height,actionbar_height);
	}

	/**
	 * Rounds a width up to the next step, e.g. 10 to 12 and 0 to 4; anything above 18 becomes 24.
	 */
	private int think_analyze(int think)
	{
		if(think<=MARKER_THINK_VERYTHIN){
			return MARKER_THINK_VERYTHIN;
		}
		else if(think<=MARKER_THINK_THIN){
			return MARKER_THINK_THIN;
		}
		else if(think<=MARKER_THINK_NORMAL){
			return MARKER_THINK_NORMAL;
		}
		else if(think<=MARKER_THINK_THICK){
			return MARKER_THINK_THICK;
		}

		return MARKER_THINK_VERYTHICK;
	}

	/**
	 * Steps to the next larger width (4, 8, 12, 18, 24), then back to 4. An off-step value such as
	 * 10 goes to 18.
	 */
	private int think_change(int think)
	{
		if(think<=MARKER_THINK_VERYTHIN){
			return MARKER_THINK_THIN;
		}
		else if(think<=MARKER_THINK_THIN){
			return MARKER_THINK_NORMAL;
		}
		else if(think<=MARKER_THINK_NORMAL){
			return MARKER_THINK_THICK;
		}
		else if(think<=MARKER_THINK_THICK){
			return MARKER_THINK_VERYTHICK;
		}

		return MARKER_THINK_VERYTHIN;
	}

	/**
	 * Returns an icon index from 0 to 4 for d_penitem and d_eraseritem, using the same bands as
	 * think_analyze, so the result is always a valid index.
	 */
	private int think_d_index(int think)
	{
		if(think<=MARKER_THINK_VERYTHIN){
			return 0;
		}
		else if(think<=MARKER_THINK_THIN){
			return 1;
		}
		else if(think<=MARKER_THINK_NORMAL){
			return 2;
		}
		else if(think<=MARKER_THINK_THICK){
			return 3;
		}

		return 4;
	}

	/**
	 * Only logs the call.
	 */
	public void calcWindowSize()
	{
		Log.d( "WMMarkerActivity", "calcWindowSize()" );
	}

	/** (non-Javadoc)
	 * @see IServiceEvent#onVueMagicPasswordRequired()
	 */
	@Override public void onVueMagicPasswordRequired(){}

	/** (non-Javadoc)
	 * @see IServiceEvent#onVueMagicLiveStart()
	 */
	@Override public void onVueMagicLiveStart(){}

	/** (non-Javadoc)
	 * @see IServiceEvent#onVueMagicLiveStop()
	 */
	@Override public void onVueMagicLiveStop(){}

	/** (non-Javadoc)
	 * @see IServiceEvent#onVueMagicChangePjMode(int)
	 */
	@Override public void onVueMagicChangePjMode(int mode){}

	/** (non-Javadoc)
	 * @see IServiceEvent#onVueMagicError(int, int)
	 */
	@Override public void onVueMagicError(int errorCode, int titleId){}

	/** (non-Javadoc)
	 * @see IServiceEvent#onWebSettingStart(ProjectorStatus, int)
	 */
	@Override public void onWebSettingStart(ProjectorStatus projectorStatus, int kind){}
}
