package com.zennolor.avc.pj;
import android.app.Service;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import com.zennolor.avc.pj.vuemagic.VueMagicOperation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class WMService extends Service implements ISendPoolCompleteEventListener {
    Bitmap m_CacheBitmap = null;
    Rect m_clRectCacheBitmap = null;
    /**
     * Every image built by SendPoolObject is scaled to these projector dimensions.
     */
    private int m_pj_width = 1024;
    private int m_pj_height = 768;
    private CopyOnWriteArrayList<SendPoolObject> sendPoolList = new CopyOnWriteArrayList<>();
    private boolean m_isLive = false;
    private int m_liveMode = -1;
    /**
     * Value 1 makes SendPoolObject split the image into 320-row blocks.
     */
    private int m_displayMode = 1;
    private VueMagicOperation m_clVuMgicOpt;
    private ProjectorStatus currentProjector;

    /**
     * One queued image. It holds either up to three JPEG blocks in m_SepaJpeg or a single JPEG in
     * jpegData.
     */
    class SendPoolObject {

        // JPEGデータ格納変数
        private byte[] jpegData                                                         = null;
        private int    jpegWidth                                                        = 0;
        private int    jpegHeight                                                       = 0;

        // Bitmap格納変数
        private Bitmap bitmap                                                           = null;

        // Project拡大フラグ格納変数
        private boolean pjExpandFlag                                                    = false;

        private String m_path = null;
        private boolean errorFlag                                                       = false;

        private boolean operationType                                                   = false;
        public boolean getOperationType() {
            return operationType;
        }

        class SeparateJpeg {

            private byte[] m_JpegData                                                    = null;
            private int    m_JpegWidth                                                   = -1;
            private int    m_JpegHeight                                                  = -1;
            private int    m_JpegOffsetY                                                 = -1;
            private int    m_JpegQuality                                                 = -1;
            private boolean m_JpegDisplay                                                = false;


            /**
             * Crops the given region of src and stores it as one JPEG. The region must lie inside
             * src. A null, recycled or too small src sets the enclosing object's errorFlag without
             * calling onError. onError(1, 1) is raised only when the last failure was an
             * OutOfMemoryError.
             */
            public SeparateJpeg(Bitmap src,int pmoffsetX,int pmoffsetY,int pmwidth,int pmheight,int pmquality, boolean RetryFlag, boolean pmdisplay) {
                // 元画像の範囲外を切り出そうとした場合はエラーとする
                boolean iserr = false;
                boolean iscerr = false;
                Bitmap dst = null;
                if ( (null == src) || (src.isRecycled()) ||
                        (src.getWidth() < pmoffsetX + pmwidth) || (src.getHeight() < pmoffsetY + pmheight) )
                {
                    iserr = true;
                    iscerr = false;
                }
                else
                {
                    for( int trycount=0; trycount < 3; trycount++ )
                    {
                        try
                        {
                            // A full-size request uses copy() so that dst is always a separate
                            // bitmap. That way dst.recycle() below can never recycle src, which
                            // the caller still needs for the next block.
                            if ( ( 0 == pmoffsetX ) &&
                                    ( 0 == pmoffsetY ) &&
                                    ( src.getWidth() == pmwidth ) &&
                                    ( src.getHeight() == pmheight ) )
                            {
                                dst = src.copy(src.getConfig(), true);
                            }
                            else
                            {
                                dst = Bitmap.createBitmap( src, pmoffsetX, pmoffsetY, pmwidth, pmheight );
                            }
                            iscerr = false;
                            iserr = false;
                            break;
                        }
                        catch(OutOfMemoryError e) {
                            // Requests a collection before the next crop attempt; three attempts
                            // are made in all.
                            System.gc();
                            e.printStackTrace();
                            iscerr = true;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            iscerr = false;
                        }
                    }
                }

                if(null != dst) {
                    ByteArrayOutputStream s = null;

                    // Up to five encodings, each kept only if it is at most 512000 bytes. With
                    // RetryFlag the quality drops by 5 per try, so from 100 the tries are 100, 95,
                    // 90, 85, 80. Without it the same quality is repeated.
                    for( int trycount=0; trycount < 5; trycount++ )
                    {
                        try {
                            //JPEG圧縮
                            if ( null != s )
                            {
                                s.close();
                                s = null;
                            }
                            s = new ByteArrayOutputStream();
                            dst.compress(Bitmap.CompressFormat.JPEG, pmquality, s);
                            int size = s.size();
                            //500KB超なら再試行（RetryFlag指定時はquality 5下げる）
                            if ( 512000 < size )
                            {
                                if ( true == RetryFlag )
                                {
                                    pmquality -= 5;
                                }
                                iscerr = false;
                                iserr = false;
                                continue;
                            }

                            //JPEGデータを格納
                            m_JpegData = s.toByteArray();
                            m_JpegWidth = pmwidth;
                            m_JpegHeight = pmheight;
                            m_JpegOffsetY = pmoffsetY;
                            m_JpegQuality = pmquality;
                            m_JpegDisplay = pmdisplay;
                            s.close();
                            iscerr = false;
                            iserr = false;
                            break;
                        } catch(OutOfMemoryError e) {
                            System.gc();
                            e.printStackTrace();
                            iscerr = true;
                            iserr = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            iscerr = false;
                            iserr = true;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            iscerr = false;
                            iserr = true;
                        }
                    }
                    // Only the JPEG bytes are kept, so the cropped bitmap is released here on
                    // every path that produced one.
                    dst.recycle();
                }
                else
                {
                    iserr = true;
                }

                // errorFlag belongs to the enclosing SendPoolObject, and the caller checks it
                // after each block.
                if(true == iserr) {
                    // エラー処理
                    errorFlag = true;
                    if(iscerr) {
                        onError(1, 1);
                    }
                }
            }
            
            public byte[] getData()
            {
                return m_JpegData;
            }

            public int getWidth()
            {
                return m_JpegWidth;
            }

            public int getHeight()
            {
                return m_JpegHeight;
            }

            public int getOffsetY()
            {
                return m_JpegOffsetY;
            }

            public int getQuality()
            {
                return m_JpegQuality;
            }

            public boolean getDisplay()
            {
                return m_JpegDisplay;
            }

            /**
             * Resets the fields to the same unset values the fields start with.
             */
            public void delete()
            {
                m_JpegData = null;
                m_JpegWidth = -1;
                m_JpegHeight = -1;
                m_JpegOffsetY = -1;
                m_JpegQuality = -1;
                m_JpegDisplay = false;
            }
        }

        /**
         * A null value makes Send use the single-image path.
         */
        private SeparateJpeg[] m_SepaJpeg                                               = null;

        /**
         * コンストラクタ キャッシュ画像からSendPoolオブジェクトを生成
         * 
         * @param operationType 操作種別
         * @param pjExpandFlag Project拡大フラグ
         */
        public SendPoolObject(boolean operationType, boolean  pjExpandFlag) {
            System.gc();

            this.operationType = operationType;
            this.pjExpandFlag = pjExpandFlag;

            // If m_CacheBitmap is null, the object is left with no data and errorFlag false.
            if (null != m_CacheBitmap)
            {
                Bitmap sendBitmap;
                Bitmap tmp;
                int width = m_CacheBitmap.getWidth();
                int height = m_CacheBitmap.getHeight();
                if ((width == m_pj_width) && (height == m_pj_height))
                {
                    sendBitmap = m_CacheBitmap;
                    tmp = null;
                }
                else
                {
                    sendBitmap = null;
                    try {
                        // プロジェクタ解像度に合わせて縮小・中央配置
                        sendBitmap = Bitmap.createBitmap(m_pj_width, m_pj_height , Bitmap.Config.RGB_565);
                        sendBitmap.eraseColor(Color.BLACK);
                        Canvas canvas = new Canvas(sendBitmap);
                        // In live modes 3 and 4 with display mode 0, only m_clRectCacheBitmap is
                        // scaled, so it must be non-null there.
                        if ( ( ( 3 == m_liveMode ) || ( 4 == m_liveMode ) ) && ( 0 == m_displayMode ) )
                        {
                            width = m_clRectCacheBitmap.right - m_clRectCacheBitmap.left;
                            height = m_clRectCacheBitmap.bottom - m_clRectCacheBitmap.top;
                        }
                        float scaleX = (float)m_pj_width / width;
                        float scaleY = (float)m_pj_height / height;
                        float scale = scaleX < scaleY ? scaleX : scaleY;
                        int left = (m_pj_width - (int)((float)width * scale)) / 2;
                        int top = (m_pj_height - (int)((float)height * scale)) / 2;
                        Rect dst = new Rect(left, top, left + (int)((float)width * scale),  top + (int)((float)height * scale));
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                        // The crop rectangle is the draw source for live mode 3 in any display
                        // mode, and for live mode 4 with display mode 0. Otherwise the whole
                        // bitmap is drawn.
                        if ( ( 3 != m_liveMode ) && ( ( 4 != m_liveMode ) || ( 0 != m_displayMode ) ) )
                        {
                            Rect src = new Rect(0, 0, width, height);
                            canvas.drawBitmap(m_CacheBitmap, src, dst, paint);
                        }
                        else
                        {
                            canvas.drawBitmap(m_CacheBitmap, m_clRectCacheBitmap, dst, paint);
                        }
                        canvas.setBitmap(null);
                        // tmp holds the scaled bitmap so it is recycled after encoding. It stays
                        // null when m_CacheBitmap is used directly, so the cache is never recycled
                        // here.
                        tmp = sendBitmap;

                    }  catch(OutOfMemoryError e) {
                        onError(1, 1);
                        errorFlag = true;
                        e.printStackTrace();
                        // On failure tmp still takes the partly built bitmap for release, and the
                        // null sendBitmap marks the error path below.
                        tmp = sendBitmap;
                        sendBitmap = null;
                    } catch(Exception e) {
                        errorFlag = true;
                        e.printStackTrace();
                        tmp = sendBitmap;
                        sendBitmap = null;
                    }
                }
                if(null != sendBitmap) {
                    // In VueMagic mode the unscaled m_CacheBitmap goes to m_clVuMgicOpt and the
                    // constructor returns before any JPEG is built. m_SepaJpeg and jpegData
                    // therefore stay null.
                    if ( ( null != currentProjector )  && ( true == currentProjector.getVueMagicMode() ) )
                    {
                        if(true == currentProjector.getVueMagicMode() )
                        {
                            m_clVuMgicOpt.SendImageDataForVueMagic(m_CacheBitmap);
                        }
                        return;
                    }

                    // Display mode 1 splits the image into 320-row blocks, at most three, covering
                    // at most 960 rows. For a height of 768: offsets 0, 320 and 640, and the last
                    // block is 128 rows high with its display flag set. Only a block that reaches
                    // the bottom row gets the display flag.
                    if ( 1 == m_displayMode )
                    {
                        // 320ライン毎に最大3ブロックへ分割
                        m_SepaJpeg = new SeparateJpeg[3];
                        int nSepaQuality = 100;
                        int nOffsetY;
                        int nHeight;
                        boolean nDisplay;
                        for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ )
                        {
                            nOffsetY = tmpcnt * 320;
                            nDisplay = false;
                            if ( ( nOffsetY + 320 ) >= sendBitmap.getHeight() )
                            {
                                nDisplay = true;
                                nHeight = sendBitmap.getHeight() - nOffsetY;
                            }
                            else
                            {
                                nHeight = 320;
                            }

                            
                            m_SepaJpeg[tmpcnt] = new SeparateJpeg(sendBitmap, 0, nOffsetY, sendBitmap.getWidth(), nHeight, nSepaQuality, true, nDisplay);
                            // The break comes before the quality check, so nSepaQuality is the
                            // lowest quality among the blocks before the last one. The last block
                            // keeps whatever quality its own encoding reached.
                            if ( ( true == errorFlag )||
                                    ( true == nDisplay ) )
                            {
                                // エラーもしくは最後のブロックの場合
                                break;
                            }

                            if ( nSepaQuality >  m_SepaJpeg[tmpcnt].getQuality() )
                            {
                                nSepaQuality = m_SepaJpeg[tmpcnt].getQuality();
                            }
                        }
                        // Second pass: leading blocks are re-encoded at nSepaQuality with
                        // RetryFlag false, stopping at the first block already at that quality.
                        // Example: qualities 100, 90 give a minimum of 90, so block 0 is
                        // re-encoded at 90 and the pass stops at block 1.
                        if(false == errorFlag)
                        {
                            // 最小品質に揃えて再エンコード
                            for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                                if ( null != m_SepaJpeg[tmpcnt] )
                                {
                                    if ( nSepaQuality == m_SepaJpeg[tmpcnt].getQuality() )
                                    {
                                        // 最小品質のブロックに達したら終了
                                        break;
                                    }

                                    nOffsetY = m_SepaJpeg[tmpcnt].getOffsetY();
                                    nHeight = m_SepaJpeg[tmpcnt].getHeight();
                                    nDisplay = m_SepaJpeg[tmpcnt].getDisplay();
                                    m_SepaJpeg[tmpcnt].delete();
                                    m_SepaJpeg[tmpcnt] = null;
                                    m_SepaJpeg[tmpcnt] = new SeparateJpeg(sendBitmap, 0, nOffsetY, sendBitmap.getWidth(), nHeight, nSepaQuality, false, nDisplay);
                                }
                                if ( true == errorFlag )
                                {
                                    break;
                                }
                            }
                        }

                        // On any error every block is dropped and m_SepaJpeg becomes null, so Send
                        // never sends only some of the blocks.
                        if ( ( true == errorFlag )&&
                                ( null != m_SepaJpeg ) ) {
                            for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                                if ( null != m_SepaJpeg[tmpcnt] )
                                {
                                    m_SepaJpeg[tmpcnt].delete();
                                    m_SepaJpeg[tmpcnt] = null;
                                }
                            }
                            m_SepaJpeg = null;
                        }
                    }
                    else
                    {
                        // Single-image path: qualities 100, 95, 90, 85 and 80, keeping the first
                        // result of at most 512000 bytes. If all five are larger, jpegData stays
                        // null.
                        ByteArrayOutputStream s = null;
                        int _quality = 100;

                        for( int trycount=0; trycount < 5; trycount++ )
                        {
                            try
                            {       
                                //JPEG圧縮
                                if ( null != s )
                                {
                                    // The old stream is closed before a new one replaces it on
                                    // each retry.
                                    s.close();
                                }
                                s = new ByteArrayOutputStream();
                                sendBitmap.compress(Bitmap.CompressFormat.JPEG, _quality, s);
                                int size = s.size();
                                //500KB超ならquality 5下げて再試行
                                if ( 512000 < size )
                                {
                                    Log.d("DEBUG","SendPoolObject size Over" + size);
                                    _quality -= 5;
                                    continue;
                                }
                                
                                //JPEGデータを格納
                                jpegData = s.toByteArray();
                                jpegWidth = sendBitmap.getWidth();
                                jpegHeight = sendBitmap.getHeight();
                                s.close();
                                break;
                                
                            } catch(OutOfMemoryError e) {
                                onError(1, 1);
                                e.printStackTrace();
                                break;
                            } catch (IOException e) {
                                errorFlag = true;
                                e.printStackTrace();
                                break;
                            }
                            catch(Exception e) {
                                errorFlag = true;
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
                else
                {
                    errorFlag = true;
                }
                // Releases only the scaled copy made above, never m_CacheBitmap.
                if(null != tmp) {
                    tmp.recycle();
                }
            }
        }

        /**
         * コンストラクタ JPEGデータからSendPoolオブジェクトを生成
         * 
         * @param sendData JPEGデータ
         * @param width 幅
         * @param height 高さ
         * @param pjExpandFlag Project拡大フラグ
         * @param operationType 操作種別
         */
        public SendPoolObject(byte[] sendData, int width, int height, boolean pjExpandFlag, boolean operationType) {
            // sendData must not be null. toByteArray() returns a new array, so later changes to
            // the caller's array do not reach the queued data.
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            try {
                s.write(sendData);
            } catch (IOException e) {
                errorFlag = true;
                e.printStackTrace();
            }
            jpegData = s.toByteArray();
            jpegWidth = width;
            jpegHeight = height;
            this.pjExpandFlag = pjExpandFlag;
            this.operationType = operationType;
            try {
                s.close();
            } catch (IOException e) {
                errorFlag = true;
                e.printStackTrace();
            }
            m_path = "";
        }

        /**
         * Decodes the image at cPath through its MediaStore content URI, downsampled towards
         * nWidth x nHeight and turned upright by its Exif orientation. Returns null for a null or
         * empty path, when the query returns no cursor, or when decoding fails. nWidth and nHeight
         * must be non-zero.
         */
        public Bitmap setmSrcPathJpeg(String cPath, int nWidth, int nHeight, boolean isThreadCall) {
            Bitmap srcBitmap = null;
            BitmapFactory.Options cBmFacOpt = null;
            ContentResolver cContentsResolver = null;
            InputStream in = null;
            long in_time = 0;

            // Exifから取得される回転・反転情報の初期化
            int nRotate = 0;
            int nFlip = 0;
            int nOrient = ExifInterface.ORIENTATION_UNDEFINED;
            ExifInterface objExif;
            int nSampleSize = 1;

            if((null == cPath) || (cPath.equals(""))) return null;
            cBmFacOpt = new BitmapFactory.Options();
            //Bitmapのサイズのみをファイルから読み出す。
            cBmFacOpt.inJustDecodeBounds = true;
            cBmFacOpt.inDither = false;
            BitmapFactory.decodeFile(cPath, cBmFacOpt);

            //Bitmapのサイズを取得
            int nImgWidth = cBmFacOpt.outWidth;
            int nImgHeight = cBmFacOpt.outHeight;

            // Integer division, so a source smaller than the target gives 0, which becomes 1; the
            // image is never upscaled. Example: 4000x3000 into 1024x768 gives 3 and 3, so the
            // sample size is 3. The decoder rounds this down to a power of two, 2.
            int siw_sample = nImgWidth/nWidth;
            int sih_sample = nImgHeight/nHeight;
            int sample = Math.max(siw_sample, sih_sample);
            if(sample == 0) nSampleSize = 1;
            else            nSampleSize = sample;

            cBmFacOpt.inJustDecodeBounds = false;
            //縮小サイズを設定
            cBmFacOpt.inDither = false;
            cBmFacOpt.inSampleSize = nSampleSize;

            //Exif情報によってBitmapを回転・反転
            try {
                objExif = new ExifInterface(cPath);
                nOrient = objExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // nFlip 1 is a vertical mirror and 2 a horizontal one. Transpose is 270 degrees
                // plus a vertical flip, and transverse is 90 degrees plus a vertical flip.
                // ORIENTATION_UNDEFINED is 0, so a missing tag falls to the default with no
                // rotation.
                switch(nOrient) {
                    case ExifInterface.ORIENTATION_NORMAL://正常（回転なし）
                        nRotate = 0;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90://90度回転
                        nRotate = 90;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180://180度回転
                        nRotate = 180;
                        nFlip = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270://270度回転
                        nRotate = 270;
                        nFlip = 0;
                        break;

                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        nRotate = 0;
                        nFlip = 2;
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        nRotate = 0;
                        nFlip = 1;
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        nRotate = 270;
                        nFlip = 1;
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        nRotate = 90;
                        nFlip = 1;
                        break;
                    default:
                        nRotate = nOrient;
                        nFlip = 0;
                        break;
                }
            } catch(IOException e) {
                e.printStackTrace();
                nRotate = 0;
                nFlip = 0;
            } catch(Exception e) {
                e.printStackTrace();
                nRotate = 0;
                nFlip = 0;
            }

            cContentsResolver = getContentResolver();
            String[] objProjection = new String[]{MediaStore.Images.Media._ID,};
            String objWhere = MediaStore.Images.Media.DATA + "=?";
            String[] objWhereArgs = new String[]{cPath,};
            Cursor cursor = cContentsResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, objProjection, objWhere, objWhereArgs, null);

            long _id = Long.MIN_VALUE;
            if(null == cursor) {
                return null;
            }
            else {
                cursor.moveToFirst();
                try {
                    Log.e("", "DB_Contents_THUMB_ID,==================================================================================");
                    // When several rows match the path, the _id of the last row is used.
                    // getColumnIndexOrThrow raises IllegalArgumentException if the column is
                    // absent, and that is caught below.
                    for(int i = 0;i < cursor.getCount();i++) {
                        _id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        Log.e("", "DB_Contents_THUMB, _id="  + _id);
                        Log.e("", "DB_Contents_THUMB_ID,==================================================================================");
                        cursor.moveToNext();
                    }
                    Uri outgoingMultiwindowUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(_id));
                    in = cContentsResolver.openInputStream(outgoingMultiwindowUri);
                    in_time = System.currentTimeMillis();
                    srcBitmap = BitmapFactory.decodeStream(in, null, cBmFacOpt);
                    Log.e("", "Decode_Speed_File," + (System.currentTimeMillis()-in_time));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();

            //Exif情報による回転・反転が必要なら行う
            if((null != srcBitmap) && ((0 != nRotate) || (0 != nFlip))) {
                Matrix matrix = new Matrix();
                // Rotation is applied first, then the flip, so the flip acts on the rotated image.
                if ( 0 != nRotate )
                {
                    matrix.postRotate(nRotate);
                }
                if ( 1 == nFlip )
                {
                    matrix.postScale(1, -1);
                }
                else if ( 2 == nFlip )
                {
                    matrix.postScale(-1, 1);
                }
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            }
            if(null != srcBitmap) return srcBitmap;
            return null;
        }

        /**
         * Sends the blocks in order, stopping at the first null one, or else the single image.
         * Afterwards all image data is released, so each object is meant to be sent once.
         */
        public void Send(boolean operationType)
        {
            // Sendを開始
            if ( null != m_SepaJpeg )
            {
                for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ )
                {
                    if ( null == m_SepaJpeg[tmpcnt] )
                    {
                        break;
                    }

                    // 画像データを送信
                    OperationThrowImageSeparate(operationType, pjExpandFlag, 
                            m_SepaJpeg[tmpcnt].getData(),
                            m_SepaJpeg[tmpcnt].getWidth(),
                            m_SepaJpeg[tmpcnt].getHeight(),
                            m_SepaJpeg[tmpcnt].getOffsetY(),
                            m_SepaJpeg[tmpcnt].getDisplay());
                }
            }
            else
            {
                // 静止画を送信
                OperationThrowImage(m_path, bitmap, false, false, operationType, pjExpandFlag, jpegData, jpegWidth, jpegHeight);
            }
            if ( null != bitmap )
            {
                if ( ( false == bitmap.isRecycled() ) )
                {
                    bitmap.recycle();        
                }
                bitmap = null;
                System.gc();
            }
            if ( null != jpegData )
            {
                jpegData = null;
            }
            if ( null != m_SepaJpeg ) {
                for( int tmpcnt = 0; tmpcnt < 3; tmpcnt ++ ) {
                    if ( null != m_SepaJpeg[tmpcnt] )
                    {
                        m_SepaJpeg[tmpcnt].delete();
                        m_SepaJpeg[tmpcnt] = null;
                    }
                }
                m_SepaJpeg = null;
            }
        }
    }

    /**
     * Consumer of sendPoolList. While m_isLive is true it sends the head item, removes it, and
     * pauses 100 ms. Once m_isLive turns false, any items still queued are discarded and the
     * listener gets onComplete.
     */
    class SendPoolThread extends Thread {

        private ISendPoolCompleteEventListener listener                                 = null;

        /**
         * コンストラクタ
         * 
         * @param obj ISendPoolCompleteEventListener
         */
        public SendPoolThread(ISendPoolCompleteEventListener obj) {
            super();
            try {
                this.listener = obj;
            } catch (Exception e) {
                this.listener = null;
            }
        }

        // QueueにpoolされたSendPoolObjectからデータを送信する
        // Thread停止までループを繰り返す
        @Override
        public void run() {
            super.run();

            while (m_isLive) {
                if((null != sendPoolList) && (0 < sendPoolList.size()))
                {
                    try {
                        long ttt = System.currentTimeMillis();
                        sendPoolList.get(0).Send(sendPoolList.get(0).getOperationType());
                        Log.e("SendPoolThread", "###sendPoolList.get(0).Send:" + (System.currentTimeMillis() - ttt));
                        Log.d("WMService", "1:Send_Method_Call");
                    } catch (Exception e) {
                        Log.d("SendFile", "SendFile_Error, " + e.getMessage());
                        e.printStackTrace();
                    }
                    finally {
                        // Removal sits in finally so an item whose Send threw is still dropped,
                        // rather than being retried at the head forever.
                        if((null != sendPoolList) && (0 < sendPoolList.size())) {
                            poolListRemove(sendPoolList.get(0));
                        }
                    }
                }
                try {
                    // An interrupt only cuts the pause short; the loop ends only when m_isLive
                    // turns false.
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if((null != sendPoolList) && (0 < sendPoolList.size())) sendPoolList.clear();

            if( null != listener) {
                listener.onComplete();
            }
        }
    }
}
