/*
 * Lets the user annotate an image shown on a projector, using three bitmaps at projector
 * resolution: the base image, a transparent ARGB_4444 layer of pen strokes, and their composite.
 * startMarkerMode must run first because it creates the bitmaps, canvases, matrices and paints
 * that every drawing method uses, and endMarkerMode releases and nulls them. Touches are converted
 * from view pixels to bitmap pixels through m_RateDif and m_moveX/m_moveY. They are then drawn
 * onto the layer or, in pointer mode, sent through PointerService. onDraw shows base and layer
 * through m_viewMatrix, while SendImage and SaveImage rebuild the composite at projector size and
 * pass it to the activity or to MediaStore.
 */
package com.zennolor.avc.pj.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* マーカーモード画面のカスタムビュー用のクラスです。
*
*/
public class MarkerView extends ImageView {
    /** コンテキスト。 */
    private Context m_context;
    /** Activity */
    private WMMarkerActivity mActivity;
    /** プロジェクタ画面の幅 */
    private int m_pjWidth = 1024;
    /** プロジェクタ画面の高さ */
    private int m_pjHeight = 768;

    /** 転送表示用画像（ベース画像と全画面描画レイヤー画像を合成したもの） */
    private Bitmap m_dispBitmap = null;
    /** Canvas(m_dispBitmapをアタッチ) */
    private Canvas m_dispCanvas = null;

    /** ベース画像 */
    private Bitmap m_baseBitmap = null;
    /** Canvas(m_baseBitmapをアタッチ) */
    private Canvas m_baseCanvas = null;
    /** ベース画像に対するマトリクス(スケール専用) */
    private Matrix m_baseMatrix = null;

    /** 全画面描画レイヤー画像 */
    private Bitmap m_layerBitmap = null;
    /** Canvas(m_layerBitmapをアタッチ) */
    private Canvas m_layerCanvas = null;
    /** ペイント */
    private Paint m_Paint = null;
    /** イレース */
    private Paint m_EraserPaint = null;
    /** レイヤー画像描画用ペイント */
    private Paint m_bitmapPaint = null;
    /** パス */
    private Path m_Path = null;
    /** 表示サーフェースに対するマトリクス(スケール＋移動) */
    private Matrix m_viewMatrix = null;
    /** ペン幅 */
    private int m_PenWidth = 12;
    /** 消しゴム幅 */
    private int m_EraserWidth = 12;
    /** ベース画像に対するレイヤー画像の拡大・縮小率 */
    private float m_RateDif = 0.0f;
    /** ベース画像に対する表示サーフェースの拡大・縮小率 */
    private float m_RateDifBase = 0.0f;
    /** マーカーモードとするか否かの状態変数 */
    private boolean m_bMarkerMode = true;
    /** 画面表示モードとするか否かの状態変数 */
    private boolean m_bDisplayMode = true;
    /** 黒板モードとするか否かの状態変数 */
    private boolean m_bChalkboardMode = false;
    /** ペン消しモードとするか否かの状態変数 */
    private boolean m_bPenEraceMode = false;
    /** 黒板色 */
    private int m_ChalkboardColor = 0xFF002200;
    /** プロジェクタのIPアドレス */
    private String m_pjIpAddr = null;
    /** ポインタモードとするか否かの状態変数 */
    private boolean m_bPointerMode = false;
    /** ポインタ送信クラス */
    private PointerService m_clPointerService = null;
    /** ポインタ送信中か否か */
    private boolean m_pointerSending = false;
    /** ベース画像に対する表示サーフェースの移動値 */
    private float m_moveX = 0.0f;
    /** ベース画像に対する表示サーフェースの移動値 */
    private float m_moveY = 0.0f;

    /** 何も操作されていない状態 */
    private static final int NONE = 0;
    /** 移動されている状態 */
    private static final int MOVE = 1;
    /** ズームされている状態 */
    private static final int ZOOM = 2;
    /** 描画タッチが押されている状態 */
    private static final int DOWN = 3;
    /** タッチの状態 */
    private int m_Mode = NONE;

    /** マトリクスの値を取得するための配列 */
    float m_values[] = new float[9];
    /** 直前タッチ時のＸ座標。次回基準値として使用する */
    float m_preX = 0;
    /** 直前タッチ時のＹ座標。次回基準値として使用する */
    float m_preY = 0;
    /** ビットマップの作成が成功したか否かを保持するフラグを保持する変数 */
    boolean m_bCreateBitmap = false;

    /**
    *
    * コンストラクタ。
    *
    * @param context     コンテキスト
    * @param attrs       属性情報
    *
    */
    public MarkerView(Context context, AttributeSet attrs) {
        // Only the context is kept here; SaveImage later uses it for the content resolver and
        // toasts. All bitmaps, canvases, matrices and paints stay null until startMarkerMode runs.
        super(context, attrs);
        m_context = context;
    }

    /**
    * マーカーモードを開始します。
    *
    * @param PjWidth     プロジェクタ画面の幅
    * @param PjHeight    プロジェクタ画面の高さ
    * @return            リソース取得の成否
    */
    public boolean startMarkerMode(int PjWidth, int PjHeight) {
        // The stored projector size also drives the fit calculations in onWindowSizeChanged and
        // setImageData, and it is the size SendImage passes on.
        m_pjWidth = PjWidth;
        m_pjHeight = PjHeight;

        try {
            // Every bitmap has the projector size, so one coordinate system serves base, layer and
            // composite. A width or height of zero or less makes createBitmap throw, which the
            // generic catch turns into a false result.
            m_baseBitmap = Bitmap.createBitmap(PjWidth, PjHeight, Bitmap.Config.ARGB_8888);
            m_baseCanvas = new Canvas(m_baseBitmap);

            // The stroke layer uses ARGB_4444, two bytes per pixel instead of four, while keeping
            // an alpha channel for its transparent areas; at 1024x768 that is 1,572,864 bytes
            // rather than 3,145,728.
            m_layerBitmap = Bitmap.createBitmap(m_pjWidth, m_pjHeight, Bitmap.Config.ARGB_4444);
            m_layerCanvas = new Canvas(m_layerBitmap);

            m_dispBitmap = Bitmap.createBitmap(m_pjWidth, m_pjHeight, Bitmap.Config.ARGB_8888);
            m_dispCanvas = new Canvas(m_dispBitmap);

            m_baseMatrix = new Matrix();
            m_viewMatrix = new Matrix();

            // Base and composite start black and the layer starts fully transparent, so before any
            // image or stroke both screen and projector show plain black.
            m_baseCanvas.drawColor(Color.BLACK);
            m_layerCanvas.drawColor(Color.TRANSPARENT);
            m_dispCanvas.drawColor(Color.BLACK);

            m_baseMatrix.reset();
            m_viewMatrix.reset();

            m_Paint = new Paint();
            m_Paint.setStyle(Paint.Style.STROKE);
            m_Paint.setAntiAlias(true);
            m_Paint.setStrokeCap(Paint.Cap.ROUND);
            m_Paint.setStrokeJoin(Paint.Join.ROUND);
            m_Paint.setColor(Color.RED);
            m_Paint.setStrokeWidth(m_PenWidth);
            // SRC mode makes stroke pixels replace layer pixels instead of blending with them, so
            // a translucent pen drawn twice over one spot keeps the pen's alpha rather than
            // growing more opaque.
            m_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            m_EraserPaint = new Paint();
            m_EraserPaint.setStyle(Paint.Style.STROKE);
            m_EraserPaint.setAntiAlias(true);
            m_EraserPaint.setStrokeCap(Paint.Cap.ROUND);
            m_EraserPaint.setStrokeJoin(Paint.Join.ROUND);
            m_EraserPaint.setColor(Color.TRANSPARENT);
            m_EraserPaint.setStrokeWidth(m_EraserWidth);
            // With a transparent color, SRC writes zero alpha into the layer, which is what lets
            // this paint erase strokes; under the default SRC_OVER mode a transparent stroke would
            // leave the layer unchanged.
            m_EraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            m_bitmapPaint = new Paint();
            m_bitmapPaint.setStyle(Paint.Style.STROKE);
            m_bitmapPaint.setAntiAlias(true);
            m_bitmapPaint.setDither(false);

        } catch(OutOfMemoryError e) {
            // Bitmaps or canvases created before the error stay in their fields; endMarkerMode
            // releases whatever is non-null, so it can still be called after a false result.
            System.gc();
            e.printStackTrace();
            return false;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
    * マーカーモードを終了します。
    */
    public boolean endMarkerMode() {
        // Each canvas is detached from its bitmap before the bitmaps are recycled below, so no
        // canvas stays attached to a recycled bitmap.
        if(null != m_baseCanvas) {
            m_baseCanvas.setBitmap(null);
            m_baseCanvas = null;
        }

        if(null != m_layerCanvas) {
            m_layerCanvas.setBitmap(null);
            m_layerCanvas = null;
        }

        if(null != m_dispCanvas) {
            m_dispCanvas.setBitmap(null);
            m_dispCanvas = null;
        }

        // The isRecycled check and the nulling that follows let endMarkerMode run twice; the
        // second call finds every field null and does nothing but return true.
        if(null != m_baseBitmap 
                && m_baseBitmap.isRecycled() == false) {
            m_baseBitmap.recycle();
        }
        m_baseBitmap = null;

        if(null != m_layerBitmap 
                && m_layerBitmap.isRecycled() == false) {
            m_layerBitmap.recycle();
        }
        m_layerBitmap = null;

        if(null != m_dispBitmap 
                && m_dispBitmap.isRecycled() == false) {
            m_dispBitmap.recycle();
        }
        m_dispBitmap = null;

        // Once these are null, methods that draw, send or set pen properties need a new
        // startMarkerMode call first.
        m_baseMatrix = null;
        m_viewMatrix = null;
        m_Paint = null;
        m_EraserPaint = null;
        m_bitmapPaint = null;

        // If a press went out without its release, a release (action 3) at 0,0 is sent and the
        // shared sending flag in ServiceController is cleared. The 100 ms sleep then blocks the
        // calling thread before finishPointerMode.
        if(null != m_clPointerService) {
            if(true == m_pointerSending) {
                m_clPointerService.sendPointer(0, 0, 3);
                ServiceController.getInstance().pointerSending(false);
                m_pointerSending = false;
            }
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
            m_clPointerService.finishPointerMode();
            m_clPointerService = null;
        }
        return true;
    }

    /**
    * WMMarkerActivityのインスタンスをセットします。
    * @param c MarkerViewに設定したいWMMarkerActivity型インスタンス。
    */
    public void setActivity(WMMarkerActivity c) {
        mActivity = c;
    }

    /**
    * onResumeにてMarkerViewの寸法と表示位置を調整する。
    * @param Width  ActionBarを含めたActivity領域の幅
    * @param Height ActionBarを含めたActivity領域の高さ
    * @param BarHeight  ActionBarの高さ
    */
    public void onWindowSizeChanged(int Width, int Height, int BarHeight) {
        // ImageViewのレイアウト情報を変更する
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)this.getLayoutParams();
        // WScale stays 1 on the first call, when the layout params do not yet hold a positive
        // size, and the passed Width and Height are used as they are. Later calls take the display
        // size instead and keep the projector aspect ratio.
        float WScale = 1.0f;
        if(lp.width > 0 && lp.height > 0) {
            Point clSize = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(clSize);
            Width  = clSize.x;
            // Worked example, portrait, with a 1024x768 projector and a 1080-pixel-wide display:
            // Height = 768 * 1080 / 1024 = 810.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 縦向きの場合、画面の幅に合わせて高さの調整を行う
                Height = (int)((double)(m_pjHeight * Width) / (double)m_pjWidth);
            } else {
                // 横向きの場合、画面の高さからバーの高さを引き、幅の調整を行う
                Height = clSize.y - (BarHeight + mActivity.getStatusBarHeight());
                // Worked example, landscape: display height 1080, action bar 112 and status bar 48
                // give Height 920, and Width = 1024 * 920 / 768 = 1226 after truncation.
                Width = (int)((double)(m_pjWidth * Height) / (double)m_pjHeight);
            }
            // WScale is the new height over the current height, so the user's zoom is scaled along
            // with the view instead of being reset.
            WScale = (float)Height / (float)lp.height;
        }

        // 幅、高さ共通
        int oldWidth = lp.width;
        int oldHeight = lp.height;
        lp.width = Width;
        lp.height = Height;
        // 新たにセットするHeightによっては位置がズレるのでセンター設定しなおし
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        setLayoutParams(lp);

        // スケールと移動量を再設定する
        float xTran = (float)(Width - oldWidth) / 2.0f;
        // Half of the size change, applied as a translation, keeps content centered as the view
        // grows or shrinks around its center; going from 1080 to 1226 pixels wide shifts it by 73.
        float yTran = (float)(Height - oldHeight) / 2.0f;
        // ベースMatrixのスケールを再計算する
        float scaleW = (float)Width * 1.0f / (float)m_pjWidth;
        float scaleH = (float)Height * 1.0f / (float)m_pjHeight;
        float scaleBaseNew;
        // The smaller ratio is the scale at which the whole projector image fits the view. For
        // 1226x920, 1226/1024 ≈ 1.1973 is below 920/768 ≈ 1.1979, so the width ratio wins.
        // m_RateDifBase is the unzoomed scale that setImageData uses and SendImage divides by.
        if(scaleW > scaleH) {
            scaleBaseNew = scaleH;
        } else {
            scaleBaseNew = scaleW;
        }
        m_RateDifBase = scaleBaseNew;
        // Viewスケールを再計算する
        // 画面表示モードの切り替えでスケールが維持されるようにする
        if(WScale != 1.0f) {
            // スケールと移動量を再設定する
            m_viewMatrix.postTranslate(xTran, yTran);
            // ImageViewに対する今までの拡大率で変換するPostScale利用
            // と同時にズーム蓄積しているm_RateDif値も再計算する
            m_viewMatrix.postScale(WScale, WScale, (float)Width / 2.0f, (float)Height / 2.0f);
            // The scale is applied about the view center and m_RateDif is multiplied by the same
            // factor, so m_RateDif keeps matching the scale held in m_viewMatrix, which the touch
            // mapping relies on.
            m_RateDif = m_RateDif * WScale;
        } else {
            // スケールに変化が無い場合は移動量の再設定のみ行う
            m_viewMatrix.postTranslate(xTran, yTran);
        }
        // ベースMatrixにスケールを設定する
        m_baseMatrix.setScale(1.0f / m_RateDif, 1.0f / m_RateDif);
        // 移動量を格納しなおす
        m_viewMatrix.getValues(m_values);
        // The translation is stored in bitmap pixels by dividing by the scale, because touches are
        // mapped as view / m_RateDif - m_move. With scale 1.2 and translation 60, m_moveX is 50,
        // and a touch at 300 maps to 300/1.2 - 50 = 200; the matrix sends that back to 200*1.2 +
        // 60 = 300.
        m_moveX = m_values[Matrix.MTRANS_X] / m_values[Matrix.MSCALE_X];
        m_moveY = m_values[Matrix.MTRANS_Y] / m_values[Matrix.MSCALE_Y];
        // 再描画させるためにinvalidateをコール
        invalidate();
    }

    /**
    * プロジェクタのIPアドレスを設定します。
    * @param ipaddr 設定したいIPアドレス。
    */
    public void setPjIpAddr(String ipaddr) {
        m_pjIpAddr = ipaddr;
    }

    /**
    * マーカーモードとするか否かを設定します。
    *
    * @param bMarkerMode     マーカーモードとするか否か
    */
    public void setMarkerMode(boolean bMarkerMode) {
        m_bMarkerMode = bMarkerMode;
    }

    /**
    * マーカーモードであるか否かを取得します。
    *
    */
    public boolean getMarkerMode() {
        return m_bMarkerMode;
    }

    /**
    * 画像表示モードとするか否かを設定します。
    *
    * @param bDisplayMode     画像表示モードとするか否か
    */
    public void setDisplayMode(boolean bDisplayMode) {
        m_bDisplayMode = bDisplayMode;
    }

    /**
    * 画像表示モードであるか否かを取得します。
    *
    */
    public boolean getDisplayMode() {
        return m_bDisplayMode;
    }

    /**
    * 黒板モードとするか否かを設定します。
    *
    * @param bChalkboardMode     黒板モードとするか否か
    */
    public void setChalkboardMode(boolean bChalkboardMode) {
        m_bChalkboardMode = bChalkboardMode;
    }

    /**
    * 黒板モードであるか否かを取得します。
    *
    */
    public boolean getChalkboardMode() {
        return m_bChalkboardMode;
    }

    /**
    * 黒板色設定します。
    *
    * @param iChalkboardColor      黒板色
    */
    public void setChalkboardColor(int iChalkboardColor) {
        m_ChalkboardColor = iChalkboardColor;
    }

    /**
    * 黒板色を取得します。
    *
    */
    public int getChalkboardColor() {
        return m_ChalkboardColor;
    }

    /**
    * ペン消しモードとするか否かを設定します。
    *
    * @param bPenEraceMode      ペン消しモードとするか否か
    */
    public void setPenEraceMode(boolean bPenEraceMode) {
        m_bPenEraceMode = bPenEraceMode;
    }

    /**
    * ペン消しモードであるか否かを取得します。
    *
    */
    public boolean getPenEraceMode() {
        return m_bPenEraceMode;
    }

    /**
    * ポインタ送信モードを設定します。
    *
    * @param bPointerMode  ポインタ送信モードの有効化、無効化
    */
    public void setPointerMode(boolean bPointerMode) {
        // Enabling creates the PointerService only once and reuses it. startPointerMode is called
        // only when an IP address is already set, so setPjIpAddr has to come before this call.
        m_bPointerMode = bPointerMode;
        if(true == m_bPointerMode) {
            if(null == m_clPointerService) {
                m_clPointerService = new PointerService();
            }
            // UpDownフラグの状態を初期化
            m_pointerSending = false;
            // ポインタモード開始
            if(null != m_pjIpAddr) {
                m_clPointerService.startPointerMode(m_pjIpAddr);
            }
        } else {
            // Disabling follows the same teardown as endMarkerMode: an open press gets its
            // release, and after 100 ms the service is finished and dropped, so the next enable
            // builds a new one.
            if(null != m_clPointerService) {
                // Downポインタ送信していたら完了送信を行う
                if(true == m_pointerSending) {
                    m_clPointerService.sendPointer(0, 0, 3);
                    ServiceController.getInstance().pointerSending(false);
                    m_pointerSending = false;
                }
                // 少し待ってからポインタモードを終了する
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                m_clPointerService.finishPointerMode();
                m_clPointerService = null;
            }
        }
    }

    /**
    * ポインタ送信モードを取得します。
    *
    * @return ポインタ送信モード
    */
    public boolean getPointerMode() {
        return m_bPointerMode;
    }

    /**
    * MarkerViewを再描画します。
    */
    public void updateView() {
        // invalidate refreshes the screen while SendImage rebuilds and passes on the projector
        // composite; both are needed for the two outputs to match.
        invalidate();
        SendImage();
    }

    /**
    * 指定された画像をベース画像に描画する。
    *
    * @param aSrc          描画する画像
    * @return              描画の成否
    */
    public boolean setImageData(Bitmap aSrc) {
        // 座標をリセットする
        m_moveX = 0.0f;
        // Loading an image resets pan and zoom: m_moveX/m_moveY go to zero and m_RateDif to the
        // fit scale. The view matrix becomes a pure scale and SendImage's BMRate becomes 1.
        m_moveY = 0.0f;
        m_baseMatrix = m_baseCanvas.getMatrix();
        m_baseMatrix.reset();
        // ベースのマトリックス
        m_RateDif = m_RateDifBase;
        m_baseMatrix.setScale(1.0f / m_RateDif, 1.0f / m_RateDif);
        // 画面のマトリックス
        m_viewMatrix = null;
        m_viewMatrix = new Matrix();
        m_viewMatrix.reset();
        m_viewMatrix.setScale(m_RateDif, m_RateDif);

        // The base is cleared before the null and recycled checks, so a failed call leaves a black
        // base. On that path the stroke layer is left as is and nothing is sent to the projector.
        m_baseCanvas.drawColor(Color.BLACK);
        if(null == aSrc) {
            invalidate();
            return false;
        }
        if(aSrc.isRecycled() == true) {
            invalidate();
            return false;
        }
        int nWidth = aSrc.getWidth();
        int nHeight = aSrc.getHeight();
        m_baseCanvas.drawColor(Color.BLACK);
        Rect rectSrc = new Rect(0, 0, nWidth, nHeight);
        // The image is letterboxed by the smaller ratio and centered. A 1920x1080 source into
        // 1024x768 gives ratios 0.533 and 0.711, so 0.533 is used: the image becomes 1024x576 with
        // dLeft 0 and dTop (768 - 576) / 2 = 96.
        double dWidthRatio = (double)m_pjWidth / (double)nWidth;
        double dHeightRatio = (double)m_pjHeight / (double)nHeight;
        double dRatio;
        if(dWidthRatio > dHeightRatio) {
            dRatio = dHeightRatio;
        } else {
            dRatio = dWidthRatio;
        }
        double dWidth = nWidth * dRatio;
        double dHeight = nHeight * dRatio;
        int dLeft = (int)(((double)m_pjWidth - dWidth) / 2.0);
        int dTop = (int)(((double)m_pjHeight - dHeight) / 2.0);
        Rect rectDst = new Rect(dLeft, dTop, (int)(dLeft + dWidth), (int)(dTop + dHeight));
        m_baseCanvas.drawBitmap(aSrc, rectSrc, rectDst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        // レイヤーをクリアして再描画
        m_layerBitmap.eraseColor(Color.TRANSPARENT);
        // Strokes drawn over the previous image are cleared so they do not carry over, and the new
        // composite is sent right away.
        m_layerCanvas.drawColor(Color.TRANSPARENT);
        invalidate();
        SendImage();
        return true;
    }

    /**
    * ペンカラーを設定します。
    *
    * @param color
    */
    public void setPenColor(int color) {
        // Choosing a color leaves eraser mode. Paint.setColor also replaces the alpha with the
        // color's own, so the previous alpha is read first and reapplied: with alpha 128, setting
        // opaque blue ends at alpha 128. Color.TRANSPARENT forces alpha 0, and under SRC mode such
        // a pen clears pixels like the eraser.
        m_bPenEraceMode = false;
        int Alpha;
        if(color != Color.TRANSPARENT) {
            Alpha = m_Paint.getAlpha();
        } else {
            Alpha = 0;
        }
        m_Paint.setColor(color);
        // 念の為アルファー値設定
        m_Paint.setAlpha(Alpha);
    }

    /**
    * ペンカラーを取得します
    *
    */
    public int getPenColor() {
        return m_Paint.getColor();
    }

    /**
    * ペン幅を設定します
    *
    * @param StrokeWidth
    */
    public void setPenStrokeWidth(int StrokeWidth) {
        m_PenWidth = StrokeWidth;
        // Paint widths are read when drawPath runs, so the new width applies from the next stroke
        // segment on; no range check is made.
        m_Paint.setStrokeWidth(m_PenWidth);
    }

    /**
    * ペン幅を取得します
    *
    */
    public int getPenStrokeWidth() {
        return m_PenWidth;
    }

    /**
    * 消しゴム幅を設定します
    *
    * @param StrokeWidth
    */
    public void setEraserStrokeWidth(int StrokeWidth) {
        m_EraserWidth = StrokeWidth;
        m_EraserPaint.setStrokeWidth(m_EraserWidth);
    }

    /**
    * 消しゴム幅を取得します
    *
    */
    public int getEraserStrokeWidth() {
        return m_EraserWidth;
    }

    /**
    * アルファー値を設定します
    *
    * @param Alpha
    */
    public void setPenAlpha(int Alpha) {
        // 設定したいアルファー値と差がある場合のみ設定する
        if(Alpha != m_Paint.getAlpha()) {
            // Only the alpha of m_Paint changes here, and setPenColor keeps this alpha when the
            // color changes later.
            m_Paint.setAlpha(Alpha);
        }
    }

    /**
    * アルファー値を取得します
    *
    */
    public int getPenAlpha() {
        return m_Paint.getAlpha();
    }

    /**
    * 画面を書き換えます。
    *
    * @param canvas キャンバス
    */
    @Override
    protected void onDraw(Canvas canvas) {
        // In chalkboard mode a solid color covers the base image without altering it, so turning
        // the mode off shows the image again; strokes are still drawn on top.
        if(true == m_bChalkboardMode) {
            // 黒板モード
            canvas.drawColor(m_ChalkboardColor);
        } else {
            // ノーマルモード
            // Canvasの保存
            int nOldCount = canvas.getSaveCount();
            // save and restoreToCount confine the concat to the base drawing, so the layer below,
            // which passes m_viewMatrix itself, is not transformed twice.
            canvas.save();
            // 描画用の変換
            BitmapDrawable bd = new BitmapDrawable(m_baseBitmap);
            // Bounds equal to the bitmap's own size draw it 1:1 in bitmap pixels, leaving all
            // scaling and panning to m_viewMatrix.
            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
            // 表示のための拡大・縮小率と移動量をセットする
            canvas.concat(m_viewMatrix);
            // Bitmapを描画する
            bd.draw(canvas);
            // Canvasを戻す
            canvas.restoreToCount(nOldCount);
        }
        // Drawing the layer with m_viewMatrix keeps strokes aligned with the base image at every
        // zoom and pan; with display mode off the layer is hidden but its content is kept.
        if(true == m_bDisplayMode) {
            // ベース画像と同じ変換マトリクスを使う
            canvas.drawBitmap(m_layerBitmap, m_viewMatrix, m_bitmapPaint);
        }
    }

    /**
    * タッチ時の処理を行います。
    *
    * @param event MotionEvent
    *
    * @return 処理の成否
    */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // マーカーモードの場合
        operateTouchEventForMarkerMode(event);
        // Returning true for every event, ACTION_DOWN included, keeps the gesture's following move
        // and up events coming to this view; marker mode is not checked here.
        return true;
    }

    /**
    * マーカーモードでのタッチ時の処理を行います。
    *
    * @param event MotionEvent
    */
    public void operateTouchEventForMarkerMode(MotionEvent event) {
        float TouchX = event.getX();
        float TouchY = event.getY();
        // 表示サーフェースに対する拡大・縮小率と移動量を考慮して
        // レイヤー画像上の座標に変換する
        float eventX = (TouchX) / m_RateDif - m_moveX;
        // Each touch is mapped from view pixels into bitmap pixels with the inverse of
        // m_viewMatrix, as worked through in onWindowSizeChanged.
        float eventY = (TouchY) / m_RateDif - m_moveY;
        // Coordinates come from the first pointer only; the multi-touch cases below just log.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Log.d("DEBUG", "ACTION_DOWN");
            // Each stroke gets a new Path and records its start point in m_preX/m_preY; nothing is
            // drawn until the first move.
            m_Mode = DOWN;
            m_Path = new Path();
            m_preX = eventX;
            m_preY = eventY;
            // ポインタ動作を行う
            if(true == m_bPointerMode) {
                // In pointer mode a press is sent as action 1 with bitmap coordinates truncated to
                // int, and m_pointerSending records that a release still has to follow.
                m_clPointerService.sendPointer((int)eventX, (int)eventY, 1);
                ServiceController.getInstance().pointerSending(true);
                m_pointerSending = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            Log.d("DEBUG", "ACTION_MOVE");
            // Moves count only after a DOWN; once UP or CANCEL has set m_Mode to NONE, later moves
            // are ignored.
            if(m_Mode == DOWN) {
                // Each move builds only the segment from the previous point through the batched
                // historical samples to the current point, draws it and resets the path, so the
                // layer builds up the stroke piece by piece. Skipping the historical points would
                // turn fast curves into straight chords.
                m_Path.moveTo(m_preX, m_preY);
                // ヒストリカルポイントありなら追加
                int iHSize = event.getHistorySize();
                for(int i = 0; i < iHSize; i++) {
                    m_Path.lineTo((event.getHistoricalX(i)) / m_RateDif - m_moveX, (event.getHistoricalY(i)) / m_RateDif - m_moveY);
                }
                m_Path.lineTo(eventX, eventY);
                m_preX = eventX;
                m_preY = eventY;
                // ポインタ動作を行う
                if(true == m_bPointerMode) {
                    // In pointer mode the layer is not drawn on; only the move coordinates (action
                    // 2) go to the service.
                    m_clPointerService.sendPointer((int)eventX, (int)eventY, 2);
                } else {
                    if(true == m_bDisplayMode) {
                        // 再描画。
                        if(true == m_bPenEraceMode) {
                            m_layerCanvas.drawPath(m_Path, m_EraserPaint);
                        } else {
                            m_layerCanvas.drawPath(m_Path, m_Paint);
                        }
                        // During a stroke only the screen is refreshed; the projector composite is
                        // rebuilt when the stroke ends.
                        invalidate();
                    }
                }
                // パスをリセット
                m_Path.reset();
            }
            break;
        case MotionEvent.ACTION_POINTER_2_DOWN:
            Log.d("DEBUG", "ACTION_POINTER_2_DOWN");
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            Log.d("DEBUG", "ACTION_UP/CANCEL");
            // CANCEL is handled like UP, so an interrupted stroke is finished and kept rather than
            // discarded. Resetting m_Mode here is what makes isMarkerTouchNow return false again.
            if(m_Mode == DOWN) {
                m_Mode = NONE;
                // 前回位置からタッチされた位置までパスを作成
                m_Path.reset();
                m_Path.moveTo(m_preX, m_preY);
                m_preX = 0.0f;
                m_preY = 0.0f;
                // The last segment runs from the previous point to the release position; the path
                // already holds m_preX/m_preY, so zeroing them does not affect it.
                m_Path.lineTo(eventX, eventY);
                // ポインタ動作を行う
                if(true == m_bPointerMode) {
                    m_clPointerService.sendPointer((int)eventX, (int)eventY, 3);
                    ServiceController.getInstance().pointerSending(false);
                    m_pointerSending = false;
                } else {
                    if(true == m_bDisplayMode) {
                        // 再描画
                        if(true == m_bPenEraceMode) {
                            m_layerCanvas.drawPath(m_Path, m_EraserPaint);
                        } else {
                            m_layerCanvas.drawPath(m_Path, m_Paint);
                        }
                        invalidate();
                        
                        // The updated layer is composited and sent once per finished stroke.
                        SendImage();
                    }
                }
                m_Path.reset();
                // The path is dropped after each stroke; ACTION_DOWN creates the next one.
                m_Path = null;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_2_UP:
            Log.d("DEBUG", "ACTION_POINTER_2_UP");
            break;
        default:
            Log.d("DEBUG", "default");
            break;
        }
    }

    /**
    * マーカの書き込み中か否かを取得します。
    *
    */
    public boolean isMarkerTouchNow() {
        // True only while marker mode is on and a stroke is in progress, that is between a DOWN
        // and the matching UP or CANCEL.
        if(m_bMarkerMode == false) {
            return false;
        }
        if(m_Mode != NONE) {
            // かきこみ中
            return true;
        }
        return false;
    }

    /**
    * キャンバスをクリアします。
    *
    * @return none
    */
    public void setClear() {
        // Only the stroke layer is cleared; the base image stays, and the cleared result is shown
        // and sent at once.
        m_layerBitmap.eraseColor(Color.TRANSPARENT);
        m_layerCanvas.drawColor(Color.TRANSPARENT);
        invalidate();
        SendImage();
    }

    /**
    * 画像を送信します。
    */
    public void SendImage() {
        Matrix dispCanvasMatrix = new Matrix();
        // 表示サーフェースのベース画像に対する比率を拡大・縮小率として設定
        // 移動量も同じ比率で変換する
        float BMRate = m_RateDif / m_RateDifBase;
        // BMRate is the zoom relative to the fit scale, and the pan is scaled by it too. Each
        // projector pixel therefore equals the view pixel divided by m_RateDifBase, and the
        // projector shows the same region as the screen. Right after setImageData, BMRate is 1 and
        // the pan is 0, so the composite is base plus layer at 1:1.
        dispCanvasMatrix.setScale(BMRate, BMRate);
        dispCanvasMatrix.postTranslate(m_moveX * BMRate, m_moveY * BMRate);
        if(true == m_bChalkboardMode) {
            // 黒板モード
            m_dispCanvas.drawColor(m_ChalkboardColor);
        } else {
            // Canvasの保存
            int nOldCount = m_dispCanvas.getSaveCount();
            m_dispCanvas.save();
            // 描画用の変換
            BitmapDrawable bd = new BitmapDrawable(m_baseBitmap);
            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
            m_dispCanvas.concat(dispCanvasMatrix);
            bd.draw(m_dispCanvas);
            // Restoring the save count keeps the concat from applying to the layer, which is drawn
            // with dispCanvasMatrix below.
            m_dispCanvas.restoreToCount(nOldCount);
        }
        // レイヤー画像の合成
        if(true == m_bDisplayMode) {
            m_dispCanvas.drawBitmap(m_layerBitmap, dispCanvasMatrix, m_bitmapPaint);
        }
        // The same m_dispBitmap object is passed on every call and is redrawn in place by the next
        // SendImage or SaveImage.
        mActivity.OperationThrowImage("", m_dispBitmap, m_pjWidth, m_pjHeight, 0, 0, false);
    }

    /**
    * 画像を保存します。
    */
    public boolean SaveImage() {
        // The composite is rebuilt exactly as in SendImage, so the saved picture matches what the
        // projector would show, but it is not sent.
        Matrix dispCanvasMatrix = new Matrix();
        // 表示サーフェースのベース画像に対する比率を拡大・縮小率として設定
        // 移動量も同じ比率で変換する
        float BMRate = m_RateDif / m_RateDifBase;
        dispCanvasMatrix.setScale(BMRate, BMRate);
        dispCanvasMatrix.postTranslate(m_moveX * BMRate, m_moveY * BMRate);
        if(true == m_bChalkboardMode) {
            // 黒板モード
            m_dispCanvas.drawColor(m_ChalkboardColor);
        } else {
            // Canvasの保存
            int nOldCount = m_dispCanvas.getSaveCount();
            m_dispCanvas.save();
            // 描画用の変換
            BitmapDrawable bd = new BitmapDrawable(m_baseBitmap);
            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
            m_dispCanvas.concat(dispCanvasMatrix);
            bd.draw(m_dispCanvas);
            m_dispCanvas.restoreToCount(nOldCount);
        }
        // レイヤー画像の合成
        if(true == m_bDisplayMode) {
            m_dispCanvas.drawBitmap(m_layerBitmap, dispCanvasMatrix, m_bitmapPaint);
        }
        if(null == m_dispBitmap) return false;
        // ファイル名作成
        boolean b = true;
        try {
            // Files go to a Marker folder under external storage, which is created when missing.
            String strDir = Environment.getExternalStorageDirectory().getPath() + "/Marker";
            File dirFile = new File(strDir);
            if(dirFile.exists() == false) {
                dirFile.mkdir();
            }
            
            Date dd = new Date();
            // The file name holds the current time to the second, as mk_ followed by date, time
            // and .jpg.
            SimpleDateFormat hm = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String str = "mk_" + hm.format(dd) + ".jpg";
            String strFilePath = strDir + "/" + str;
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            ContentResolver cr = m_context.getContentResolver();
            values.put(MediaStore.Images.ImageColumns.DATA, strFilePath);
            values.put(MediaStore.Images.ImageColumns.TITLE, str);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, str);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(time));
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, Long.valueOf(time));
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, Long.valueOf(time));
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE,  "image/jpg");
            // A MediaStore row is inserted with the target path first, and the JPEG is then
            // written at quality 100 through the resolver's output stream for that row.
            Uri imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = cr.openOutputStream(imageUri);
            m_dispBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // MediaStoreのサイズ情報を更新
            values.clear();
            // After the stream is closed, the file's length is read from its path and written back
            // as the row's SIZE.
            values.put(MediaStore.Images.ImageColumns.SIZE, Long.valueOf(new File(strFilePath).length()));
            cr.update(imageUri, values, null, null);
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception in the steps above, such as a null URI or stream, lands here and makes
            // the result false.
            b = false;
        }
        QuickToastTask qtt;
        // A toast is shown for either outcome, and the same result is returned.
        if (b == true) {
            qtt = new QuickToastTask(m_context.getApplicationContext(), R.string.marker_saved, 800);
        } else {
            qtt = new QuickToastTask(m_context.getApplicationContext(), R.string.marker_save_failed, 800);
        }
        qtt.execute("");
        return b;
    }

    /**
     * False until setmSrcBitmapJpeg succeeds; afterwards it reports the outcome of that method's
     * most recent call.
     */
    public boolean hasSrcBitmap() {
        return m_bCreateBitmap;
    }

    /**
     * Sends the current composite to the projector without redrawing the screen.
     */
    public void sendViewJpg() {
        SendImage(); 
    }

    /**
     * Delegates to setImageData and records its result for hasSrcBitmap, so a null or recycled
     * bitmap leaves the flag false.
     */
    public void setmSrcBitmapJpeg(Bitmap aSrc, int nWidth, int nHeight, boolean isThreadCall) {
        // 元画像をベース画像に設定
        if(setImageData(aSrc) == true) {
            m_bCreateBitmap = true;
        } else {
            m_bCreateBitmap = false;
        }
    }
}
