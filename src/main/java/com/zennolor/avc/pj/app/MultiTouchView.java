/*
 * Shows one source bitmap in an ImageView and lets the user drag, pinch or double-tap to zoom,
 * swipe between files or pages, and long-press to drag the activity's controller. The current view
 * is a crop rectangle of that bitmap, kept in shared fields: centre (iViewMidX/Y), top-left
 * (iLeftX/Y), size in bitmap pixels (iRateWidth/Height) and the scales fBaseScale, fDifScale and
 * fScale. Each loader (the three setmSrcPathJpeg overloads, setBaseBitmap, errorBitmap) fills
 * mSrcBitmap and resets that geometry through one of the Init*Values methods, then most of them
 * pass the bitmap and rectangle to the activity's OperationThrowImage and call onDrawManual.
 * onDrawManual runs CaleNewCenter, CaleScale and CaleLeftPosition in that order, turning pending
 * move offsets and the pinch ratio into a clamped rectangle, and then shows the cropped, scaled
 * bitmap. setActivity has to be called before any touch or load, because mActivity and
 * gestureDetector are set only there.
 */
package com.zennolor.avc.pj.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.WMUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;


/**
 * Acts as its own GestureDetector listener; of the listener callbacks only onLongPress does any
 * work, and the rest return false or do nothing.
 */
public class MultiTouchView extends ImageView implements GestureDetector.OnGestureListener{

  /**
   * Created in setActivity; onTouchEvent calls it unconditionally, so touches before setActivity
   * would hit a null reference.
   */
  private GestureDetector gestureDetector;
  
  /**
   * The bitmap every crop is taken from; loaders replace it, and clearBitmap and setBaseBitmap
   * recycle it before it is replaced.
   */
  private Bitmap mSrcBitmap = null;

  /**
   * DOWN after the first finger, MOVE while dragging or once one of two fingers lifts, ZOOM after
   * two fingers land more than 10 px apart; reset to NONE after a release.
   */
  private int mMode;
  private static final int NONE  = 0;
  private static final int MOVE  = 1;
  private static final int ZOOM  = 2;
  private static final int DOWN  = 3; 
  
  /**
   * Set when a second finger lands and cleared on the next first-finger down; while set, a release
   * does no swipe or double-tap handling.
   */
  private boolean mTwoTouchflag = false;
  /**
   * Finger distance at the previous zoom step; the ratio of the new distance to this one becomes
   * fSs.
   */
  private float mOldDist;

  /**
   * Centre of the crop rectangle in bitmap pixels, shifted by iMoveX/iMoveY and clamped by
   * CaleLeftPosition.
   */
  private int iViewMidX;
  private int iViewMidY; 
  /**
   * Last centre saved during a zoom, restored by CaleNewCenter when a zoom step carries no offset.
   */
  private int iViewMidXTmp;
  private int iViewMidYTmp; 
  /**
   * Top-left corner of the crop rectangle in bitmap pixels, derived from the centre in
   * CaleLeftPosition.
   */
  private int iLeftX;   
  private int iLeftY; 
  /**
   * Pinch midpoint in view pixels, also reused by setAspect for the tap point.
   */
  private int iNewX; 
  private int iNewY; 
  /**
   * Pending centre shift, added by CaleNewCenter and then zeroed; CaleLeftPosition writes its
   * clamp correction back here, so the next CaleNewCenter applies it.
   */
  private int iMoveX;
  private int iMoveY; 
  /**
   * Pending pinch ratio; CaleScale multiplies it into fDifScale and puts it back to 1.
   */
  private float   fSs;
  /**
   * Scale at which the whole bitmap fits the view: the smaller of the view/bitmap width and height
   * ratios.
   */
  private float   fBaseScale;
  /**
   * User zoom on top of the fit; CaleScale keeps it between 1 and MAX_SCALE, and the swipe, button
   * and tap logic compare against it.
   */
  private float   fDifScale;
  /**
   * On-screen scale, normally fBaseScale * fDifScale, used for the display matrix.
   */
  private float   fScale;
  /**
   * Document-mode zoom at which the bitmap width fills the view width; set in InitDocImageValues.
   */
  private float   m_fFitScale;
  private int   iRealWidth;
  private int   iRealHeight; 
  /**
   * Size of the crop rectangle in bitmap pixels, kept within iRealWidth x iRealHeight before use.
   */
  private int   iRateWidth; 
  private int   iRateHeight; 
  /**
   * Letterboxed view size set by onWindowSizeChanged; every fit and region calculation divides by
   * or compares with it.
   */
  private int   mViewWidth; 
  private int   mViewHeight;
  
  /**
   * Minimum finger travel in pixels, on either axis, before touch_move redraws.
   */
  private final static float TOUCH_TOLERANCE = 10;

  private WMLiveActivity mActivity;

  /**
   * Upper limit for fDifScale in pinch, buttons and the zoom-button state.
   */
  private final int MAX_SCALE = 5; 
  /**
   * Last processed touch position; touch_move measures travel from here.
   */
  private float   mX, mY;
  private boolean mInitStatus  = false;
  
  /**
   * A release counts as a swipe when it comes under mFlingLimit ms after the down and more than
   * mXDisLimit px away horizontally; mFirstTap holds the down time of the last plain tap, for
   * double-tap detection within mDoubleTapLimit ms.
   */
  private float   mStartX   = 0; 
  private long    mStartTime= 0;
  private float   mEndX     = 0;
  private long    mEndTime  = 0;
  private long    mFirstTap = 0;
  private final long     mFlingLimit      = 500;
  private final float    mXDisLimit       = 100;
  private final long     mDoubleTapLimit  = 500;

  /**
   * Size of the black placeholder drawn when there is no bitmap; zero until a loader records it.
   */
  private int currentScreenW = 0;
  private int currentScreenH = 0;
  /**
   * Angle used by the last rotateBitmap call; the path loader resets it to 0.
   */
  private float degree = 0F;
  /**
   * True from onLongPress until release; while set, moves go to the activity's controller and
   * onDraw skips layout_Controller.
   */
  private boolean m_isLongPress = false;
  /**
   * Set once the black placeholder is shown, so later draws with no bitmap do not rebuild it.
   */
  private boolean isWriteBlack = false;
  private boolean isMoving = false;
  
  int m_iMaxPage = 0;
  /**
   * Document mode: swipes change pages instead of files, and zoom toggles relate to m_fFitScale
   * rather than 1.
   */
  private boolean m_bOffice = false;

  int m_index = 1;
  
  /**
   * Starts with a neutral geometry: every scale is 1, the region is 1x1 and no activity is
   * attached yet.
   */
  public MultiTouchView(Context context, AttributeSet attrs) {
      super(context, attrs);
      mMode = NONE;
      iViewMidX = 0; 
      iViewMidY = 0; 
      iViewMidXTmp = 0;
      iViewMidYTmp = 0; 
      iLeftX = 0;   
      iLeftY = 0; 
      iNewX = 0; 
      iNewY = 0; 
      iMoveX = 0;
      iMoveY = 0;  
      
      fSs = 1.0f;
      fBaseScale = 1.0f;
      fDifScale = 1.0f;
      fScale = 1.0f;
      m_fFitScale = 1.0f;
      
      iRealWidth = 0;
      iRealHeight = 0;
      iRateWidth = 1;
      iRateHeight = 1;
      mViewWidth = 0;
      mViewHeight = 0;
      mOldDist = 0;
  }

  /**
   * Returns the angle of the last rotateBitmap call, or 0 after a path load.
   */
  public float getRotate(){
    return degree;
  }
  
  /**
   * "+" rotates 90 degrees and "-" rotates -90; any other string reuses the previous angle, which
   * is 0 after a path load and gives an unrotated copy. Needs mSrcBitmap and mActivity to be set.
   */
  public void rotateBitmap(String rotateMode){ 
    if(rotateMode.equals("+")){
      degree = 90f; 
    }else if(rotateMode.equals("-")){
      degree = -90f; 
    } 
    Matrix matrix = new Matrix();
    matrix.postRotate(degree);
    // A quarter turn swaps width and height, so InitViewImageValues must run next to recompute the
    // fit and the region, keeping the current zoom.
    mSrcBitmap = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), matrix,true); 
    
    InitViewImageValues();
    
    mActivity.OperationThrowImage(mActivity.m_filePath, mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
    
    onDrawManual(); 
  }
  
  public boolean hasSrcBitmap(){
    return mSrcBitmap!=null;
  }

  public Bitmap getSrcBitmap(){
    return mSrcBitmap;
  }
    
  /**
   * Passes the current region to the activity again; an out-of-memory error triggers a gc request,
   * and any other exception is ignored.
   */
  public void sendViewJpg()
  {
    try {
      mActivity.OperationThrowImage(mActivity.m_filePath, mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
    } catch (OutOfMemoryError e) {
      System.gc(); 
    } catch (Exception e){
    }
  }

  /**
   * Recycles and drops the bitmap if one is live; calling it again is harmless and only requests a
   * gc.
   */
  public void clearBitmap(){
    if ((mSrcBitmap != null) && (!mSrcBitmap.isRecycled())){
      mSrcBitmap.recycle(); 
      mSrcBitmap = null;
    }
    System.gc(); 
  }
  
  /**
   * Replaces mSrcBitmap with a 1024x768 black RGB_565 placeholder and returns it; if allocation
   * fails, mSrcBitmap keeps its previous value and that is returned.
   */
  public Bitmap errorBitmap(){
    try { 
      mSrcBitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.RGB_565);
    } catch (OutOfMemoryError e){
      e.printStackTrace(); 
    } catch (Exception e){
      e.printStackTrace(); 
    } 
    if (mSrcBitmap != null){
      mSrcBitmap.eraseColor(0xFF000000); 
      InitViewImageValues();
    }
    return mSrcBitmap; 
  }
  
  /**
   * Decodes the first imageSize bytes of imageBuffer in two passes: the first reads only the
   * dimensions, the second decodes downsampled towards nWidth x nHeight. Then it resets the view
   * to the whole image and passes it on.
   */
  public void setmSrcPathJpeg(byte[] imageBuffer, int imageSize, int nWidth, int nHeight)
  {    
    int sampleSize = 1; 
    int imageWidth = 0;
    int imageHeight = 0;

    clearBitmap();
    
    mActivity.SetZoomDownBtnEnable(false);
    mActivity.SetZoomUpBtnEnable(true);
    
    BitmapFactory.Options op = new BitmapFactory.Options();
    // The bounds-only pass fills outWidth/outHeight without allocating pixels; both stay
    // non-positive if the data cannot be read.
    op.inJustDecodeBounds = true;
    op.inDither           = false;
    
    // Kept for the black placeholder that onDrawManual draws when no bitmap exists.
    currentScreenW = nWidth;
    currentScreenH = nHeight; 
      
    BitmapFactory.decodeByteArray(imageBuffer, 0, imageSize, op);
    
    imageWidth = op.outWidth;
    imageHeight = op.outHeight;
    if ((imageWidth > 0) && (imageHeight > 0)){
      // Integer ratios: a 4000x3000 image for a 1280x720 target gives w=3 and h=4, so sampleSize
      // is 4. The decoder rounds values that are not powers of two down to one.
      int w = imageWidth / nWidth;
      int h = imageHeight / nHeight;
      sampleSize = Math.max(w, h);
      // An image smaller than the target on both axes gives 0, which is replaced by 1 (no
      // downsampling).
      if (sampleSize == 0) sampleSize = 1;
    
      op.inJustDecodeBounds = false;
      op.inDither           = false;
      op.inSampleSize = sampleSize; 
      
      try {
        // A decode failure swaps in the black placeholder, so the code below still has a bitmap.
        mSrcBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageSize, op);
      } catch ( OutOfMemoryError e){
        mSrcBitmap = errorBitmap(); 
        e.printStackTrace(); 
      } catch ( Exception e) {
        mSrcBitmap = errorBitmap(); 
        e.printStackTrace(); 
      }
      
      if (mSrcBitmap != null) {
        // Resets zoom to 1 and the region to the whole bitmap, centred.
        InitImageValues(); 
        
        Matrix matrix = new Matrix();
        matrix.setScale(fDifScale, fDifScale); 
          // Trims the region to the bitmap edge. For a 400x300 bitmap in a 1200x900 view,
          // InitImageValues gives a 1200x900 region, which becomes 400x300 here.
          if (iRealWidth < iLeftX+iRateWidth) iRateWidth = iRealWidth - iLeftX;
          if (iRealHeight < iLeftY+iRateHeight) iRateHeight = iRealHeight - iLeftY;
        
        if((iRealWidth == 0) || (iRealHeight == 0)){
          iRealWidth = 0;
        }
        
        try {
          mActivity.OperationThrowImage("", mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
          onDrawManual(); 
        } catch (Exception e){
          Log.d("SendFile", "SendFile_Exception, "+e.getMessage());
        }
      }else{
        // The decode returned null without throwing: the activity gets a null bitmap, with the
        // view size in the offset arguments.
        mActivity.OperationThrowImage("", null, iRateWidth, iRateHeight, mViewWidth, mViewHeight, false);
      }
    } else {
      // Unreadable dimensions: show the placeholder and pass a null bitmap with a zero region.
      mSrcBitmap = errorBitmap(); 
      mActivity.OperationThrowImage("", null, 0, 0, 0, 0, false);
      onDrawManual(); 
    }
  }

  /**
   * Same two-pass decode, followed by an optional crop and rotation: posX/posY/cutX/cutY are given
   * in original-image pixels and oriention in degrees. operationType is forwarded to the activity
   * only from here.
   */
  public void setmSrcPathJpeg(byte[] imageBuffer, int imageSize,
                              int nWidth, int nHeight, int oriention, 
                              int posX, int posY, int cutX, int cutY, boolean operationType)
  {
    int sampleSize = 1; 
    int imageWidth = 0;
    int imageHeight = 0;
    
    clearBitmap(); 
    
    mActivity.SetZoomDownBtnEnable(false);
    mActivity.SetZoomUpBtnEnable(true);
    
    BitmapFactory.Options op = new BitmapFactory.Options();
    op.inJustDecodeBounds = true;
    op.inDither           = false;
    
    currentScreenW = nWidth;
    currentScreenH = nHeight; 
      
    BitmapFactory.decodeByteArray(imageBuffer, 0, imageSize, op);
    
    imageWidth = op.outWidth;
    imageHeight = op.outHeight;

    if ((imageWidth > 0) && (imageHeight > 0)){
      int w = (imageWidth/nWidth);
      int h = (imageHeight/nHeight);
      sampleSize = Math.max(w, h); 
      if (sampleSize == 0) sampleSize = 1; 
    
      op.inJustDecodeBounds = false;
      op.inDither           = false;
      op.inSampleSize = sampleSize; 
      

      try {
        mSrcBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageSize, op);
      } catch ( OutOfMemoryError e){
        mSrcBitmap = errorBitmap(); 
        e.printStackTrace(); 
      } catch ( Exception e) {
        mSrcBitmap = errorBitmap(); 
       e.printStackTrace(); 
      }
      
      // ratio between the original and the decoded size, used to scale the crop area
      int scale = (mSrcBitmap == null) ? 1 : Math.max((int)(imageWidth/mSrcBitmap.getWidth()),(int)(imageHeight/mSrcBitmap.getHeight()));
        
        // Crops or rotates only when an angle is set, both offsets are non-zero, or the crop is
        // smaller than the original on either axis.
        if(mSrcBitmap != null && (oriention != 0 || (posX != 0 && posY != 0) || cutX < imageWidth || cutY < imageHeight)) {
          // Each non-zero value is divided by the decode ratio and kept at least 1: with scale 4,
          // posX 150 becomes 37 and posX 2 becomes 1; zeros stay zero.
          if(scale > 1) {
            if(posX != 0) {
              posX = posX/scale;
              if(posX < 1) posX = 1;
            }
            if(posY != 0) {
              posY = posY/scale;
              if(posY < 1) posY = 1;
            }
            
            if(cutX != 0) {
              cutX = cutX/scale;
              if(cutX < 1) cutX = 1;
            }
            if(cutY != 0) {
              cutY = cutY/scale;
              if(cutY < 1) cutY = 1;
            }
          }
          // createBitmap needs posX+cutX and posY+cutY to lie within the decoded bitmap; the
          // rotation is applied around the cropped area.
          Matrix tmpMatrix = new Matrix();
        tmpMatrix.postRotate(oriention);
          mSrcBitmap = Bitmap.createBitmap(mSrcBitmap,posX,posY,cutX,cutY,tmpMatrix,true);
        }
      
      
      if (mSrcBitmap != null) {
        // Geometry is reset from the final (cropped and rotated) bitmap size.
        InitImageValues(); 
        
        Matrix matrix = new Matrix();
        matrix.setScale(fDifScale, fDifScale); 
          if (iRealWidth < iLeftX+iRateWidth) iRateWidth = iRealWidth - iLeftX;
          if (iRealHeight < iLeftY+iRateHeight) iRateHeight = iRealHeight - iLeftY;
        
        if((iRealWidth == 0) || (iRealHeight == 0)){
          iRealWidth = 0;
        }
        
        try {
          Log.d("debug", "#####4#####");
          mActivity.OperationThrowImage("", mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, operationType);
          Log.d("debug", "#####4---#####");
          onDrawManual(); 
        } catch (Exception e){
          // A failure while passing or drawing leaves the placeholder in mSrcBitmap, but it is
          // neither passed on nor drawn here.
          mSrcBitmap = errorBitmap(); 
          Log.d("debug", "#####a---#####");
          e.printStackTrace();
          Log.d("SendFile", "SendFile_Exception, "+e.getMessage());
        }
      }else{
        mActivity.OperationThrowImage("", null, iRateWidth, iRateHeight, mViewWidth, mViewHeight, false);
      }
      Log.d("debug", "#####b---#####");
    } else {
      mSrcBitmap = errorBitmap(); 
      mActivity.OperationThrowImage("", null, 0, 0, 0, 0, false);
      onDrawManual(); 
    }
  }  
  
  /**
   * Loads a file: it reads the dimensions from the path and the EXIF orientation, decodes the
   * pixels through the MediaStore content URI whose DATA column matches the path, applies rotation
   * and mirroring, and then passes the image with the activity's m_filePath.
   */
  public void setmSrcPathJpeg(String imagePath, int nWidth, int nHeight, boolean isThreadCall)
  {
    int sampleSize = 1; 
    int imageWidth = 0;
    int imageHeight =0;
    // A newly loaded image starts unrotated.
    degree = 0f; 

    clearBitmap();
    
    mActivity.SetZoomDownBtnEnable(false);
    mActivity.SetZoomUpBtnEnable(true);
    
    // With no path there is no decode; the activity gets a null bitmap with whatever region values
    // are left over.
    if ((imagePath==null) || (imagePath.equals(""))){
      mActivity.OperationThrowImage("", null, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
    }else{
      BitmapFactory.Options op = new BitmapFactory.Options();
      op.inJustDecodeBounds = true;
      op.inDither           = false;
      
      currentScreenW = nWidth;
      currentScreenH = nHeight; 
      
      BitmapFactory.decodeFile(imagePath, op);
      
      imageWidth = op.outWidth;
      imageHeight = op.outHeight; 
      
     if ((imageWidth > 0) && (imageHeight > 0)){
       // Sample size is the larger ratio rounded up to an even number: 1.5 gives 2, 3.2 gives 4,
       // 4.0 stays 4, 5.0 gives 6 (which the decoder then treats as 4); a ratio of 1 or less means
       // 1.
       double w = imageWidth / (double)nWidth;
       double h = imageHeight / (double)nHeight;
       double max = Math.max(w, h);
       if (1.0 >= max){
         sampleSize = 1;
       }else{
         sampleSize = (int)(max / 2.0) * 2;
         sampleSize += ((max % 2.0) == 0.0) ? 0 : 2;
       }
       
       op.inJustDecodeBounds = false;
       op.inDither           = false;
       op.inSampleSize = sampleSize; 
      
       // expOrientation is the clockwise angle; flipHV is 1 for a vertical mirror and 2 for a
       // horizontal one, applied after the rotation. If reading EXIF fails, both stay 0 and the
       // image is shown as stored.
       int orientation = 0; 
       int flipHV = 0;
       int expOrientation = 0; 
       try{
         ExifInterface exif= new ExifInterface(imagePath);
         orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
         
         switch (orientation) {
           case ExifInterface.ORIENTATION_NORMAL:
             expOrientation = 0; 
             flipHV = 0; 
        break; 
           
           case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
             expOrientation = 0; 
             flipHV = 2; 
        break; 
           
           case ExifInterface.ORIENTATION_ROTATE_180:
             expOrientation = 180;
             flipHV = 0;
        break; 
           
           case ExifInterface.ORIENTATION_FLIP_VERTICAL:
             expOrientation = 0;
             flipHV = 1;
        break; 
       
           // Transpose is built as a 270-degree turn followed by a vertical mirror; transverse is
           // 90 degrees plus the same mirror.
           case ExifInterface.ORIENTATION_TRANSPOSE:
             expOrientation = 270;
             flipHV = 1;
        break; 
           
           case ExifInterface.ORIENTATION_ROTATE_90:
             expOrientation = 90;
             flipHV = 0;
        break; 
           
           case ExifInterface.ORIENTATION_TRANSVERSE:
             expOrientation = 90;
             flipHV = 1;
        break; 
           
           case ExifInterface.ORIENTATION_ROTATE_270:
             expOrientation = 270;
             flipHV = 0;
        break; 

           // Any other tag value is used directly as degrees; ORIENTATION_UNDEFINED is 0, so it
           // means no rotation.
           default:
             expOrientation = orientation;
             flipHV = 0;
        break; 
         }
       }catch (IOException e){
         e.printStackTrace(); 
       }catch (Exception e){
         e.printStackTrace(); 
       }
       
       Uri img_Uri;
       InputStream inStream = null; 
       ContentResolver cResolver = getContext().getContentResolver();
     
       // A null cursor returns straight away: the old bitmap is already cleared and the activity
       // is not called.
       Cursor cursor = cResolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, MediaStore.MediaColumns.DATA+"=?", new String[]{imagePath}, null );
       if ( cursor == null ){
         return;
       }
       cursor.moveToFirst();
     
       // With no matching row the loop does not run, and the URI carries Long.MIN_VALUE; opening
       // it then ends in one of the catch blocks below.
       long thumbnailId = Long.MIN_VALUE;
       try{
         Log.e("","DB_Contents_THUMB_ID,==================================================================================");    
             // Walks every matching row, keeping the id of the last one.
             for(int i=0; i<cursor.getCount(); ++i){
               thumbnailId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
               Log.e("","DB_Contents_THUMB, _id="+thumbnailId+"");    
               Log.e("","DB_Contents_THUMB_ID,==================================================================================");    
                 cursor.moveToNext(); 
             }
             img_Uri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( thumbnailId) );
       
       
             inStream = cResolver.openInputStream( img_Uri );
             long t1 = System.currentTimeMillis();
         // Reuses the options from the bounds pass, so the computed sample size applies to this
         // decode.
         mSrcBitmap = BitmapFactory.decodeStream( inStream, null, op );
         long t2 = System.currentTimeMillis();
         long tt = t2 - t1;
         Log.e("","Decode_Speed_File,"+tt);
       }catch ( FileNotFoundException e ) {
         mSrcBitmap = errorBitmap(); 
         e.printStackTrace();
       }catch ( OutOfMemoryError e ){
         e.printStackTrace();
         // Out of memory is reported to the activity with onError(1, 1) before the placeholder is
         // used.
         mActivity.onError(1, 1); 
         mSrcBitmap = errorBitmap(); 
       } catch ( IllegalArgumentException e ){
         mSrcBitmap = errorBitmap(); 
         e.printStackTrace();
       } catch ( Exception e ){
         mSrcBitmap = errorBitmap(); 
         e.printStackTrace();
       }
       // The cursor and stream are closed on both the success and the failure paths.
       cursor.close();
       if (inStream != null) {
         try { inStream.close(); } catch (IOException e) { e.printStackTrace(); }
       }
       
       
       
         // Rotation and mirror are combined in one matrix, so the pixels are rewritten only once;
         // a failure here keeps the unrotated bitmap.
         if ((expOrientation != 0) || (flipHV != 0)){
           Matrix tmpMatrix = new Matrix();
           if (expOrientation != 0) tmpMatrix.postRotate(expOrientation);
           if (flipHV ==1) tmpMatrix.postScale(1.0f, -1.0f);
           else if (flipHV ==2) tmpMatrix.postScale(-1.0f, 1.0f);
           try {
             mSrcBitmap = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), tmpMatrix,true);
          } catch ( OutOfMemoryError e){ 
            mActivity.onError(1, 1);
            e.printStackTrace(); 
          } catch ( Exception e) {
            e.printStackTrace(); 
          }
         }
         
       if (mSrcBitmap != null) {
         InitImageValues(); 
         
         Matrix matrix = new Matrix();
         matrix.setScale(fDifScale, fDifScale); 
           if (iRealWidth < iLeftX+iRateWidth) iRateWidth = iRealWidth - iLeftX;
           if (iRealHeight < iLeftY+iRateHeight) iRateHeight = iRealHeight - iLeftY;
         
         if((iRealWidth == 0) || (iRealHeight == 0)){
           iRealWidth = 0;
         }
         
         try {
           mActivity.OperationThrowImage(mActivity.m_filePath, mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
          onDrawManual(); 
         } catch (Exception e){
           mSrcBitmap = errorBitmap(); 
           Log.d("SendFile", "SendFile_Exception, "+e.getMessage());
         }
       }else{
         mActivity.OperationThrowImage("", null, iRateWidth, iRateHeight, mViewWidth, mViewHeight, false);
        }
     } else {
       mSrcBitmap = errorBitmap(); 
       mActivity.OperationThrowImage("", null, 0, 0, 0, 0, false);
       onDrawManual(); 
     }
    }
  }  
  
  /**
   * Attaches the owning activity and creates the gesture detector; call it before anything else.
   */
  public void setActivity(WMLiveActivity activity) {
    mActivity = activity;
    gestureDetector = new GestureDetector(getContext(), this);
  }
  
  /**
   * Letterboxes the view inside w x h at the currentW:currentH aspect, sets the size on its
   * RelativeLayout params, and recomputes the region if a bitmap is loaded. currentH and currentW
   * must be non-zero.
   */
  public void onWindowSizeChanged(int w, int h, int currentW, int currentH)
  {
    int viewWidth  = w;
    int viewHeight = h;

    // fit the view into w x h keeping the currentW : currentH aspect ratio
    final int numWidth = h * currentW / currentH;
    // For 1920x1080 with a 1024x768 image, numWidth is 1440, so the view becomes 1440x1080; for
    // 1000x1080, 1440 is too wide and the height becomes 768*1000/1024 = 750.
    if(numWidth > w){
      viewHeight = currentH * w / currentW;
    } 
    else{
      viewWidth  = numWidth;
    }
    
    mViewWidth  = viewWidth;
    mViewHeight = viewHeight;
    
    // Assumes the parent is a RelativeLayout; another parent type makes the cast fail.
    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams(); 
    param.height = mViewHeight;
    param.width = mViewWidth;
    param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    setLayoutParams(param);

    

    if (mSrcBitmap != null){
      InitViewImageValues();    
    }
  }
  
  /**
   * Only logs; the geometry comes from onWindowSizeChanged, not from here.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.v("View", "onSizeChanged Width:"+w+",Height:"+h); 
  }
  
  /**
   * Recomputes the fit and the region for a new view or bitmap size while keeping fDifScale; the
   * centre and corner are left for CaleLeftPosition.
   */
  private void InitViewImageValues(){
    iRealWidth = mSrcBitmap.getWidth();
    iRealHeight = mSrcBitmap.getHeight();

    fBaseScale = Math.min(((float)mViewWidth / (float)iRealWidth), ((float)mViewHeight / (float)iRealHeight));
    fScale = fBaseScale * fDifScale;

    iRateWidth  = (int)((float)iRealWidth / (fScale / fBaseScale));
    iRateHeight = (int)((float)iRealHeight / (fScale / fBaseScale));
    
    // Shared region rule (also used in CaleScale, setAspect and ZoomClick): if the fitted bitmap
    // fits the view on an axis, the region is the view size divided by fScale once zoomed past the
    // view, otherwise the whole axis. Bitmap 2000x1000 in a 1000x750 view has fBaseScale 0.5; at
    // zoom 2 (fScale 1) the region is 1000x750, and at zoom 1 it is 2000x1000.
    if ( (int)(((double)iRealWidth + 0.5 ) * (double)fBaseScale) <= mViewWidth){
      if ((((double)iRealWidth + 0.5 ) * (double)fScale) > mViewWidth){
        iRateWidth = (int)((float)mViewWidth / fScale);
      }else{
        iRateWidth = iRealWidth; 
      } 
    }else iRateWidth = (int)((float)iRealWidth / fDifScale);
    if ( (int)(((double)iRealHeight + 0.5 ) * (double)fBaseScale) <= mViewHeight){
      if ((((double)iRealHeight + 0.5) * (double)fScale) > mViewHeight){
        iRateHeight = (int)((float)mViewHeight / fScale);
      }else{
        iRateHeight = iRealHeight;
      } 
    }else iRateHeight = (int)((float)iRealHeight / fDifScale);
    
    // Caps the region at the bitmap size, since division by a zoom below 1 could exceed it.
    if (iRateWidth > iRealWidth) iRateWidth = iRealWidth;
    if (iRateHeight > iRealHeight) iRateHeight = iRealHeight;
    
    
    
    if (!mInitStatus)  mInitStatus=true;
  }  

  /**
   * Document-mode setup. m_fFitScale is the zoom that makes the page width fill the view: a
   * 1000x1400 page in a 1000x750 view fits at 0.5357, about 536 px wide, so the fit zoom is about
   * 1.867. The activity's first-open flag decides whether that zoom is applied.
   */
  private void InitDocImageValues(){
    iRealWidth = mSrcBitmap.getWidth();
    iRealHeight = mSrcBitmap.getHeight();

    fBaseScale = Math.min(((float)mViewWidth / (float)iRealWidth), ((float)mViewHeight / (float)iRealHeight));
    fSs = 1f;

    float fFitWidthScale = iRealWidth*fBaseScale; 
    m_fFitScale = mViewWidth/fFitWidthScale;

    if (mActivity.m_firstOpenFlg == true){
      fDifScale = m_fFitScale;
    }
    fScale = fBaseScale * fDifScale;

    // The region is the view size in bitmap pixels at the current scale: fScale 1.0 gives
    // 1000x750.
    iRateWidth  = (int)(mViewWidth / fScale);
    iRateHeight = (int)(mViewHeight / fScale);
    
    
    if (mActivity.m_firstOpenFlg == true){
      // On first open the centre starts at the right edge, for CaleLeftPosition to pull back
      // inside; the Y expression reduces to (iRateHeight+1)/2, so the region touches the top (750
      // gives 375).
      iViewMidX = iRealWidth - 0;
      iViewMidY = ((iRealHeight - (iRealHeight-iRateHeight)) + 1) / 2; 
    }else{
      iViewMidX = iRealWidth/2;
      iViewMidY = iRealHeight/2;
    }
    iLeftX = 0;
    iLeftY = 0; 
    
    if (!mInitStatus)  mInitStatus=true;
  }
  
  /**
   * Resets to no user zoom with the region covering the whole bitmap, centred and with no offset.
   */
  private void InitImageValues(){
    iRealWidth = mSrcBitmap.getWidth();
    iRealHeight = mSrcBitmap.getHeight();

    fBaseScale = Math.min(((float)mViewWidth / (float)iRealWidth), ((float)mViewHeight / (float)iRealHeight));
    fScale = fBaseScale;

    fDifScale = 1.0f;
    fSs = 1.0f;
    
    // fDifScale is 1 here, so this branch runs only when the bitmap is smaller than the view (fit
    // above 1), giving a region larger than the bitmap that callers later trim.
    if (fDifScale < fBaseScale){
      iRateWidth  = (int)((float)iRealWidth * fBaseScale);
      iRateHeight = (int)((float)iRealHeight * fBaseScale);
    } else {
      iRateWidth  = (int)(iRealWidth);
      iRateHeight = (int)(iRealHeight);
    }

    iViewMidX = iRealWidth/2;
    iViewMidY = iRealHeight/2;
    iLeftX = 0;
    iLeftY = 0; 

    
    
    if (!mInitStatus)  mInitStatus=true;
  }
  
  /**
   * Applies the pending offset to the centre and clears it. In ZOOM mode a non-zero offset also
   * saves the new centre, and a zero offset restores the saved one; in NONE and DOWN modes the
   * offset is dropped.
   */
  private void CaleNewCenter(){
    if (ZOOM == mMode){
      if((0 != iMoveX) || (0 != iMoveY)){
        iViewMidX += iMoveX;
        iViewMidY += iMoveY;
        
        iViewMidXTmp = iViewMidX;
        iViewMidYTmp = iViewMidY; 
      } else {
        iViewMidX = iViewMidXTmp;
        iViewMidY = iViewMidYTmp;  
      }
    }else if (MOVE == mMode){
      iViewMidX += iMoveX;
      iViewMidY += iMoveY;
    }
    iMoveX = 0;
    iMoveY = 0;
  }
  
  /**
   * Only in ZOOM mode: folds fSs into fDifScale within 1..MAX_SCALE, then recomputes fScale and
   * the region by the shared rule. Zoom 1.5 with fingers spreading from 200 to 300 px gives 2.25;
   * 4 times 1.5 is capped at 5; anything below 1 becomes 1.
   */
  private void CaleScale(){   
    if (ZOOM == mMode){
        
      if (1.0f > fDifScale*fSs){
       fDifScale = 1.0f;
       fSs = 1.0f;
      }else if ((fDifScale*fSs) > MAX_SCALE){
        fDifScale = (float)MAX_SCALE;
        fSs = 1.0f; 
      }else{
        fDifScale = fDifScale*fSs;
        fSs = 1.0f; 
      }

      fScale = fBaseScale * fDifScale;
      if ( (int)(((double)iRealWidth + 0.5 ) * (double)fBaseScale) <= mViewWidth){
        if ((((double)iRealWidth + 0.5 ) * (double)fScale) > mViewWidth){
          iRateWidth = (int)((float)mViewWidth / fScale);
        }else{
          iRateWidth = iRealWidth; 
        } 
      }else iRateWidth = (int)((float)iRealWidth / fDifScale);
      if ( (int)(((double)iRealHeight + 0.5 ) * (double)fBaseScale) <= mViewHeight){
        if ((((double)iRealHeight + 0.5) * (double)fScale) > mViewHeight){
          iRateHeight = (int)((float)mViewHeight / fScale);
        }else{
          iRateHeight = iRealHeight;
        } 
      }else iRateHeight = (int)((float)iRealHeight / fDifScale);      
      
      if (iRateWidth > iRealWidth) iRateWidth = iRealWidth;
      if (iRateHeight > iRealHeight) iRateHeight = iRealHeight;
    }
  }
  
  /**
   * Moves the centre so that a region of half-size (iRateWidth+1)/2 stays inside the bitmap, then
   * derives the corner. Width 2000 with a 1000 region: centre 300 moves to 500, and centre 1800
   * moves to 1500. The correction is also left in iMoveX/iMoveY.
   */
  private void CaleLeftPosition(){ 
    int iZoomRateWidth = (iRateWidth+1) / 2;
    int iZoomRateHeight = (iRateHeight+1) / 2;
    
    if (iViewMidX < iZoomRateWidth){
      iMoveX = iZoomRateWidth - iViewMidX;
      iViewMidX += iMoveX;
    }else
      if (iRealWidth < iViewMidX+iZoomRateWidth){
        iMoveX = (iRealWidth - iViewMidX - iZoomRateWidth) * -1;
        iViewMidX += (iRealWidth - iViewMidX - iZoomRateWidth);
      }
    if (iViewMidY < iZoomRateHeight){
      iMoveY = iZoomRateHeight - iViewMidY;
      iViewMidY += iMoveY;
    }else
      if (iRealHeight < iViewMidY+iZoomRateHeight){
        iMoveY = iRealHeight - iViewMidY - iZoomRateHeight;
        iViewMidY += iMoveY;
      }
    
    iLeftX = iViewMidX - iZoomRateWidth; 
    iLeftY = iViewMidY - iZoomRateHeight; 
  }
  
  /**
   * Rebuilds the displayed image from the shared geometry; the Cale* steps must run first, in this
   * order, so offsets and pinch are applied before clamping. With no bitmap it shows a black
   * screen of the last loaded size.
   */
  public void onDrawManual()
  {
    try {
      float bodyJpgW = 0;
      float bodyJpgH = 0;
      float rateW = 0;
      float rateH = 0;
      
      // Drops the previous drawable before the new bitmap is built.
      setImageDrawable(null); 
      Log.d("debug", "#####5#####");
      if ( mSrcBitmap != null )
      { 
        Log.d("debug", "#####6#####");

        isWriteBlack = false;
        Matrix matrix = new Matrix();

        CaleNewCenter();
        CaleScale();
        CaleLeftPosition();
        
        // A zero scale would give an empty matrix and an empty bitmap, so it falls back to 1.
        if(fScale==0) fScale = 1;
        matrix.setScale(fScale, fScale);  

        if (iLeftX < 0) iLeftX = 0;
        if (iLeftY < 0) iLeftY = 0;

        // Trims the region to the bitmap edge and keeps it even: width 1001 with corner 0 and
        // region 1200 becomes 1001 and then 1000.
        if (iRealWidth < iLeftX+iRateWidth) { 
          iRateWidth = iRealWidth - iLeftX;
          if(iRateWidth%2==1) iRateWidth--; 
        }
        
        if (iRealHeight < iLeftY+iRateHeight) { 
          iRateHeight = iRealHeight - iLeftY;
          if(iRateHeight%2==1) iRateHeight--; 
        }
        
        // An empty bitmap stops here, before createBitmap could fail on it.
        if((iRealHeight == 0) || (iRealWidth == 0)){
          return;
        }
        
        // createBitmap rejects zero or negative sizes, so the region is at least 1x1.
        if (iRateWidth <= 0) iRateWidth = 1; 
        if (iRateHeight <= 0) iRateHeight = 1; 
        
        // A corner at or past the edge is moved back by one bitmap length.
        if (iLeftX >= iRealWidth) iLeftX = iLeftX - iRealWidth;
        if (iLeftY >= iRealHeight) iLeftY = iLeftY - iRealHeight;
        
        try{
          // Displayed size of the region at fScale, compared below with the size of the whole
          // bitmap at fit scale.
          bodyJpgW = (float)iRateWidth * fScale;
          bodyJpgH = (float)iRateHeight * fScale;

          rateW = fBaseScale * iRealWidth;
          rateH = fBaseScale * iRealHeight;
          // A zoom larger than the bitmap's pixel width or height, which only tiny bitmaps allow,
          // falls back to the plain fit.
          if (fDifScale > iRealWidth || fDifScale > iRealHeight){
            fDifScale = 1.0f;
            fScale = 1.0f * fBaseScale;
            matrix.setScale(fScale, fScale);
          }
          else if ((bodyJpgW < rateW) || (bodyJpgH < rateH))
          {
            // If the region would be drawn smaller than the fitted whole image, fScale is raised
            // to fill it: a region of 400x300 at scale 2 against 1000x750 fitted gives 2.5. The
            // new fScale stays in the field.
            float Zw  = (float)rateH  / iRateHeight;
            float Gh  = (float)rateW / iRateWidth;
            fScale = Math.min(Zw, Gh);
            matrix.setScale(fScale, fScale); 
          }
          
          // With no crop and scale 1, the source is shown directly instead of being copied.
          if (iLeftX == 0 && iLeftY == 0 && iRateWidth == iRealWidth && iRateHeight == iRealHeight && fScale == 1.0f) {
            setImageBitmap(mSrcBitmap);
          } else {
             setImageBitmap(Bitmap.createBitmap(mSrcBitmap, iLeftX, iLeftY, iRateWidth, iRateHeight, matrix, true)); 
          } 
        }catch ( OutOfMemoryError e ) {
          System.gc();
          mSrcBitmap = errorBitmap();
          mActivity.onError(1, 1); 
        }catch ( Exception e){
          mSrcBitmap = errorBitmap();
          e.printStackTrace();
          Toast.makeText(getContext(), getContext().getString(R.string.error_bitmap), Toast.LENGTH_SHORT).show();
        }
      } 
      else if (isWriteBlack == false){
        try {
          // Before any load, currentScreenW/H are 0, so createBitmap throws and the outer catch
          // only logs.
          Bitmap writeBlack = Bitmap.createBitmap(currentScreenW, currentScreenH, Bitmap.Config.RGB_565);
          writeBlack.eraseColor(0xFF000000);
          setImageBitmap(writeBlack);
          isWriteBlack = true; 
        } catch (OutOfMemoryError e) {
          mActivity.onError(1, 1); 
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      Log.e("BitmapErr","onDraw");
    }
  }
  
  /**
   * After the normal drawing, asks the activity to lay out its controller, except during a
   * long-press drag.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    if(!m_isLongPress) {
      mActivity.layout_Controller();
    }
  }
  
  /**
   * Records where a one-finger gesture starts, as the base for touch_move.
   */
  private void touch_start(float x, float y) 
  {
    Log.v("View", "touch_start");
    mX = x;
    mY = y;
  }
  
  /**
   * Ignores travel under TOUCH_TOLERANCE on both axes, so slow drags build up until they cross it.
   * The offset is previous minus current (520 after 500 gives -20), and the view redraws at once;
   * returns true when a move was applied.
   */
  private boolean touch_move(float x, float y)
  {
    Log.d("View", "touch_move");
    float dx = Math.abs(x - mX);
    float dy = Math.abs(y - mY);
    
    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){
      iMoveX = (int)(mX - x);
      iMoveY = (int)(mY - y);

      Log.d("MOVE_Event", "MoveEvent, iMoveX="+iMoveX+" : mX="+mX+" : x="+x+"iMoveY="+iMoveY+" : mY="+mY+" : y="+y);
      
      mX = x;
      mY = y;
      
      onDrawManual();
      
      return true;
    }
    return false;
  }
  
  /**
   * Order matters: slideshow first, then the gesture detector (which has to see events in order to
   * fire onLongPress), then the state machine. The callbacks here return false, so events go on to
   * the switch.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    float x = event.getX();
    float y = event.getY();
    
    // During a slideshow a release or cancel stops it; every event is consumed and no pan or zoom
    // happens.
    if (mActivity.isSlideShow()) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          mActivity.stopSlideShow();
          break;
      }
      return true;
    }

    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }
    
    // With no bitmap, the event is not consumed.
    if ( mSrcBitmap == null ){
      return false;
    }

    // true when the current view region does not have to be sent on release
    boolean flgUp = false;
    
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // Start x and down time feed the swipe test and mFirstTap on release.
        mStartX = x;
        mStartTime = event.getDownTime();
        

        mTwoTouchflag = false; 
        mMode = DOWN; 
        touch_start(x, y);
        return true;
        
      // second finger down
      case MotionEvent.ACTION_POINTER_2_DOWN:
        // The flag holds until the next first-finger down, so this gesture's release will not
        // count as a swipe or tap.
        mTwoTouchflag = true; 
        // Zooms only with exactly two fingers more than 10 px apart, which keeps the first
        // distance ratio finite. The first offset is the midpoint minus half the region: midpoint
        // (600,400) and region 1000x750 give (100,25).
        if (event.getPointerCount() == 2){
          mOldDist = spacing(event);
          if (mOldDist > 10f){
            mMode = ZOOM;

            float tmpX1 = event.getX(0);
            float tmpX2 = event.getX(1);
            float tmpY1 = event.getY(0);
            float tmpY2 = event.getY(1);
            
            iNewX = (int)((tmpX1 + tmpX2) / 2f);
            iNewY = (int)((tmpY1 + tmpY2) / 2f);

            iMoveX = (int)(iNewX-(int)(iRateWidth/2));
            iMoveY = (int)(iNewY-(int)(iRateHeight/2));
            
            Log.d("Zoom", "ZoomEvent, iMoveX="+iMoveX+" : iMoveY="+iMoveY);
          }
          else mMode = NONE;
        } 
        else mMode = NONE;
        return true;

      case MotionEvent.ACTION_POINTER_1_UP:
      // Lifting either finger turns the rest of the gesture into a drag.
      case MotionEvent.ACTION_POINTER_2_UP:
        mMode = MOVE;
        return true;

      case MotionEvent.ACTION_MOVE:
        // During a long press the moves drive the activity's controller in parent coordinates
        // (view offset added) and are reported as not consumed.
        if(m_isLongPress) {
          mActivity.moveController(event.getX() + getLeft(), event.getY() + getTop());
          return false;
        }
        switch(mMode)
        {
          case DOWN:
          case MOVE:
            // isMoving is set once a drag actually moves while zoomed in.
            if(touch_move(x, y) && !isMoving) {
              if(fDifScale>1) isMoving = true;
            }
            mMode = MOVE; 
            break;
            
          case ZOOM:
            // The pinch ratio updates only when pointer 0 has moved past the tolerance: fingers
            // going from 200 to 240 px apart give fSs 1.2. Clearing the activity's first-open flag
            // stops InitDocImageValues from resetting to fit width.
            if (true == touch_move(x, y)){
              float newDist = spacing(event);
              
              float oldDist = mOldDist;
              mOldDist = newDist;
             
              float scale = newDist/oldDist; 
              
              fSs  = scale;
              
              Log.i("Scale", "Scale, " + fSs);
              
              onDrawManual();
              mActivity.m_firstOpenFlg = false;
            }
            break;
        } 
        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Log.d("UP_Event", "UP_Event, ACTION_UP");

        // A long press ends on release: the background is restored and the controller move
        // finished only for ACTION_UP; a cancel just clears the flag.
        if(m_isLongPress) {
          m_isLongPress = false;
          if(event.getAction() == MotionEvent.ACTION_UP) {
            mActivity.setViewBackground(-1);
            mActivity.endMoveController(event.getX() + getLeft(),event.getY() + getTop());
            invalidate();
          }
        }

        if (false == mTwoTouchflag){
          mEndX      = event.getX();
          mEndTime   = event.getEventTime();
          
          // a short horizontal swipe changes the page or the file
          if (((mEndTime-mStartTime) < (mFlingLimit)) && 
             (Math.abs(mStartX-mEndX) > mXDisLimit)){
              Log.d("onTouch", "Send_Bitmap, Before_Flick");

              Log.d("onTouch", "Send_Bitmap, Action_Flick");        
              
              // In document mode a swipe changes pages only when not zoomed past fit width. Right
              // swipes go back and left swipes go forward; at page 2, a right swipe loads page 1
              // and disables Previous. Returning early leaves mMode unchanged.
              if (m_bOffice){
                if(fDifScale<=m_fFitScale) {
                  if (mStartX < mEndX){
                    if (mActivity.m_filePage<=1){
                      mActivity.SetPrevBtnEnable(false);
                    }else{
                      int nextFilePage=mActivity.m_filePage-1;
                      if (nextFilePage<=1){
                        mActivity.SetPrevBtnEnable(false);
                      }else{
                        mActivity.SetPrevBtnEnable(true);
                      }
                      mActivity.SetNextBtnEnable(true);
                      mActivity.newPage(nextFilePage);
                    }
                    
                    return true; 
                    
                  }else if ((mStartX > mEndX)&&(m_bOffice)){
                    int maxPage = mActivity.m_fileTotalPage;
                    if (mActivity.m_filePage>=maxPage){
                      mActivity.SetNextBtnEnable(false);
                    }else{
                      int nextFilePage=mActivity.m_filePage+1;
                      if (nextFilePage>=maxPage){
                        mActivity.SetNextBtnEnable(false);
                      }else{
                        mActivity.SetNextBtnEnable(true);
                      }
                      mActivity.SetPrevBtnEnable(true);
                      mActivity.newPage(nextFilePage);
                    }
                    
                    return true;
                  }
                }
              }
              else {
                // In image mode a swipe changes files only at zoom 1; with an empty list it is
                // consumed with no action.
                if (fDifScale == 1.0f){
                  Log.d("onTouch", "Send_Bitmap, Flick_In");
  
                  if ((mActivity.m_filePathArray == null) || (mActivity.m_filePathArray.size() == 0)) return true;
                      
                  if ((mStartX < mEndX)&&(!m_bOffice)){
                    if (mActivity.m_fileIndex <= 0){
                      mActivity.SetPrevBtnEnable(false);
                    } else {
                      // Both buttons stay disabled while the activity loads the new file, then are
                      // set again from the new index.
                      mActivity.MinusFileIndex();
                      mActivity.SetPrevBtnEnable(false);
                      mActivity.SetNextBtnEnable(false);
                      mActivity.m_filePath = mActivity.m_filePathArray.get(mActivity.m_fileIndex);
                      
                      Log.d("DEBUG", "m_filePath:"+mActivity.m_filePath+" mActivity.count:"+mActivity.m_fileIndex);
                      clearBitmap();
                      mActivity.ImageSendOperation_kai(mActivity.m_filePath, false);
                      if (mActivity.m_fileIndex <= 0){
                        mActivity.SetPrevBtnEnable(false);
                      } else {
                        mActivity.SetPrevBtnEnable(true);
                      }
                      mActivity.SetNextBtnEnable(true);
                                          
                      mFirstTap = 0; 
                    }
                    // After a swipe the region is not passed again, since a new file is being
                    // loaded.
                    flgUp = true;
    
                  } else if ((mStartX > mEndX) ){
                    // At the last index a left swipe only disables Next.
                    if (mActivity.m_fileIndex >= (mActivity.m_filePathArray.size()-1)){
                      mActivity.SetNextBtnEnable(false);
                    } else {
                      mActivity.AddFileIndex();
                      mActivity.SetPrevBtnEnable(false);
                      mActivity.SetNextBtnEnable(false);
                      mActivity.m_filePath = mActivity.m_filePathArray.get(mActivity.m_fileIndex);
                      
                      Log.d("DEBUG", "m_filePath:"+mActivity.m_filePath+" mActivity.count:"+mActivity.m_fileIndex);
                      clearBitmap();
                      mActivity.ImageSendOperation_kai(mActivity.m_filePath, false);
                      if (mActivity.m_fileIndex >= (mActivity.m_filePathArray.size()-1)){
                        mActivity.SetNextBtnEnable(false);
                      } else {
                        mActivity.SetNextBtnEnable(true);
                      }

                      mActivity.SetPrevBtnEnable(true);

                      mFirstTap = 0; 
                      
                    }
                    flgUp = true;
                  }
                }
              }
          }else{
              // a second tap within the limit toggles the zoom
              if(mFirstTap != 0 && Math.abs(mEndTime - mFirstTap) < (mDoubleTapLimit) && mSrcBitmap != null){
                  
                  // The interval runs from the previous tap's down to this release: down at 1000
                  // and second release at 1320 gives 320, under 500, so the zoom toggles.
                  this.setAspect();
                  mFirstTap = 0; 
              }
              else {
                // A plain tap records its down time; a drag clears flgUp so that the moved region
                // is passed on.
                mFirstTap = mStartTime;
                flgUp = (mMode==MOVE) ? false:true; 
              }
          }
        }

        if(!flgUp) {
          Matrix matrix = new Matrix();
          matrix.setScale(fDifScale, fDifScale);

          // Zoom buttons follow fDifScale: Up is off at MAX_SCALE, Down is off at 1 or below.
          if (fDifScale >= MAX_SCALE){
            mActivity.SetZoomUpBtnEnable(false);
            mActivity.SetZoomDownBtnEnable(true);
          }else {
            mActivity.SetZoomUpBtnEnable(true);
            if (fDifScale <= 1.0f){
              mActivity.SetZoomDownBtnEnable(false);
            } else {
              mActivity.SetZoomDownBtnEnable(true);
            }
          }

          if (mSrcBitmap == null){
            mMode = NONE;
            return true;
          }

          // Clamps the region into the bitmap before the activity receives it.
          if (iRealWidth < iLeftX+iRateWidth) iRateWidth = iRealWidth - iLeftX;
          if (iRealHeight < iLeftY+iRateHeight) iRateHeight = iRealHeight - iLeftY;
          if (iRealWidth < iRateWidth) iRateWidth = iRealWidth;
          if (iRealHeight < iRateHeight) iRateHeight = iRealHeight;
          if (iLeftX < 0) iLeftX = 0;
          if (iLeftY < 0) iLeftY = 0;

          try {
            mActivity.OperationThrowImage(mActivity.m_filePath, mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
          } catch (OutOfMemoryError e) {
            System.gc(); 
          } catch (Exception e){
          }
        }
        break;
      }
    
    // Every release, cancel or other action not returned above ends the gesture.
    mMode = NONE;
    return true;
  }

  // toggles between the fitted size and double zoom
  public void setAspect() {
    // Zooms out when, in image mode, the zoom is not 1, or, in document mode, it is not fit width;
    // otherwise zooms in to twice that base.
    if(((fDifScale != 1.0f) || (m_bOffice == true)) && ((m_bOffice == false) || (fDifScale != m_fFitScale))) {
      if (m_bOffice == false) fDifScale = 1.0f;
      else {
        fDifScale = m_fFitScale;
        mActivity.m_firstOpenFlg = true;
      }
      fScale = fBaseScale * fDifScale;
      
      if ( (int)(((double)iRealWidth + 0.5 ) * (double)fBaseScale) <= mViewWidth){
        if ((((double)iRealWidth + 0.5 ) * (double)fScale) > mViewWidth){
          iRateWidth = (int)((float)mViewWidth / fScale);
        }else{
          iRateWidth = iRealWidth; 
        } 
      }else iRateWidth = (int)((float)iRealWidth / fDifScale);
      if ( (int)(((double)iRealHeight + 0.5 ) * (double)fBaseScale) <= mViewHeight){
        if ((((double)iRealHeight + 0.5) * (double)fScale) > mViewHeight){
          iRateHeight = (int)((float)mViewHeight / fScale);
        }else{
          iRateHeight = iRealHeight;
        } 
      }else iRateHeight = (int)((float)iRealHeight / fDifScale);
      
      if (iRateWidth > iRealWidth) iRateWidth = iRealWidth;
      if (iRateHeight > iRealHeight) iRateHeight = iRealHeight;
      
      iLeftX = 0;
      iLeftY = 0;
      
      fSs = 1.0f;
      
      mActivity.SetZoomDownBtnEnable(false);
      mActivity.SetZoomUpBtnEnable(true);
    } else {
      if(m_bOffice == false) fDifScale = 2.0f;
      else {
        fDifScale = 2.0f * m_fFitScale;
        mActivity.m_firstOpenFlg = false; 
      }
      fScale = fBaseScale * fDifScale;
      
      // Setting ZOOM makes the next onDrawManual apply the offset and recompute the region through
      // CaleScale.
      mMode = ZOOM;
      
      // The midpoint of mX-w and mX+w is just mX, so the offset is the tap distance from the view
      // centre times the integer part of the zoom: a tap at 700 in a 1000-wide view at zoom 2
      // gives 400.
      float tmpX1 = mX - mViewWidth;
      float tmpX2 = mX + mViewWidth;
      float tmpY1 = mY - mViewHeight;
      float tmpY2 = mY + mViewHeight;
      
      iNewX = (int)((tmpX1 + tmpX2) / 2f);
      iNewY = (int)((tmpY1 + tmpY2) / 2f);

      iMoveX = (int)(iNewX-(int)(mViewWidth/2f)) * (int)fDifScale;
      iMoveY = (int)(iNewY-(int)(mViewHeight/2f)) * (int)fDifScale;
      
      mActivity.SetZoomDownBtnEnable(true); 
    }
    
    if (mSrcBitmap != null){
      onDrawManual();
    }
  }
  
  /**
   * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
   */
  private float spacing(MotionEvent event) 
  {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(x * x + y * y);
  }

  /**
   * ZoomMode 0 zooms out and any other value zooms in, in steps of 0.2 on ten times the
   * ToRoundDown result: an odd tenth snaps to the even neighbour (15 gives 1.6 going in, 1.4 going
   * out), and an even one moves by 2 (14 gives 1.6 or 1.2).
   */
  public void ZoomClick(int ZoomMode){
    if ((mSrcBitmap == null)) return;

    if (ZoomMode == 0)
    {
      // At or below 1, zooming out resets to the whole bitmap.
      if (fDifScale <= 1.0f){
        fScale = fBaseScale;
        fDifScale = 1;
        iRateWidth  = iRealWidth; 
        iRateHeight = iRealHeight; 
        
        iLeftX = 0;
        iLeftY = 0;
        
        mActivity.SetZoomDownBtnEnable(false);
        mActivity.SetZoomUpBtnEnable(true);
      }else{
        mActivity.SetZoomDownBtnEnable(true);
        mActivity.SetZoomUpBtnEnable(true);
        
        int i=(int)(WMUtility.ToRoundDown(fDifScale,1) * 10);   
        int iMod = (int)(i%2); 
        
        if (iMod != 0) fDifScale = (float)(i - iMod) / 10;
        else {
          fDifScale = ((float)i - 2.0f) / 10.0f; 
          if (fDifScale <= 1.0f){
            fDifScale = 1.0f;
            
            mActivity.SetZoomDownBtnEnable(false);
            mActivity.SetZoomUpBtnEnable(true);
          }
        }
        
        fScale = fBaseScale * fDifScale;
        if ( (int)(((double)iRealWidth + 0.5 ) * (double)fBaseScale) <= mViewWidth){
          if ((((double)iRealWidth + 0.5 ) * (double)fScale) > mViewWidth){
            iRateWidth = (int)((float)mViewWidth / fScale);
          }else{
            iRateWidth = iRealWidth; 
          } 
        }else iRateWidth = (int)((float)iRealWidth / fDifScale);
        if ( (int)(((double)iRealHeight + 0.5 ) * (double)fBaseScale) <= mViewHeight){
          if ((((double)iRealHeight + 0.5) * (double)fScale) > mViewHeight){
            iRateHeight = (int)((float)mViewHeight / fScale);
          }else{
            iRateHeight = iRealHeight;
          } 
        }else iRateHeight = (int)((float)iRealHeight / fDifScale);
      }
    }else
    {
      // Already at MAX_SCALE: only the buttons are updated, and the region is not passed on.
      if (fDifScale >= MAX_SCALE){
        mActivity.SetZoomUpBtnEnable(false);
        mActivity.SetZoomDownBtnEnable(true);
        return;
      }
      
      mActivity.SetZoomUpBtnEnable(true);
      mActivity.SetZoomDownBtnEnable(true);  
      
      int i=(int)(WMUtility.ToRoundDown(fDifScale,1) * 10);   
      int iMod = (int)(i%2); 
      if (iMod != 0) fDifScale = (float)(i + iMod) / 10;
      else {
        fDifScale = ((float)i + 2.0f) / 10.0f; 
        // An even step past the limit is capped, for example 48 gives 5.0, and Zoom Up is
        // disabled.
        if (fDifScale >= MAX_SCALE){
          fDifScale = (float)MAX_SCALE;
          mActivity.SetZoomUpBtnEnable(false);
          mActivity.SetZoomDownBtnEnable(true);
        }
      }
      
      fScale = fBaseScale * fDifScale;
      if ( (int)(((double)iRealWidth + 0.5 ) * (double)fBaseScale) <= mViewWidth){
        if ((((double)iRealWidth + 0.5 ) * (double)fScale) > mViewWidth){
          iRateWidth = (int)((float)mViewWidth / fScale);
        }else{
          iRateWidth = iRealWidth; 
        } 
      }else iRateWidth = (int)((float)iRealWidth / fDifScale);
      if ( (int)(((double)iRealHeight + 0.5 ) * (double)fBaseScale) <= mViewHeight){
        if ((((double)iRealHeight + 0.5) * (double)fScale) > mViewHeight){
          iRateHeight = (int)((float)mViewHeight / fScale);
        }else{
          iRateHeight = iRealHeight;
        } 
      }else iRateHeight = (int)((float)iRealHeight / fDifScale);
    }
    // Clears any pending pinch so CaleScale does not apply it again.
    fSs=1.0f;
    
    if (mSrcBitmap == null) return;
    
    setImageDrawable(null);
    
    // Keeps the current centre and clamps it for the new region size.
    CaleLeftPosition();
    Matrix matrix = new Matrix();
    matrix.setScale(fScale, fScale);
      
    // A negative value on either axis resets both to the top-left corner.
    if ((iLeftX < 0) || (iLeftY < 0)){
      iLeftX = 0;
      iLeftY = 0;
    }

    // Trims to the edge and keeps the size even, as onDrawManual does.
    if (iRealWidth < iLeftX+iRateWidth) { 
      iRateWidth = iRealWidth - iLeftX;
      if(iRateWidth%2==1) iRateWidth--; 
    }
    
    if (iRealHeight < iLeftY+iRateHeight) {
      iRateHeight = iRealHeight - iLeftY;
      if(iRateHeight%2==1) iRateHeight--;
    }
    
    if((iRealHeight == 0) || (iRealWidth == 0))
      return;
    

    try {
      mActivity.OperationThrowImage(mActivity.m_filePath, mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
    } catch (OutOfMemoryError e) {
      System.gc(); 
    } catch (Exception e){
    }
    
    // Outside ZOOM mode the Cale* steps in onDrawManual keep the region computed here.
    onDrawManual();
  }
  
  /**
   * Returning false keeps the detector from consuming the event, so the state machine in
   * onTouchEvent still sees it.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }
 
  @Override
  public void onShowPress(MotionEvent e) {
    
  }
 
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
   return false;
  }
 
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
          float distanceY) {
   return false;
  }
 
  /**
   * A long press with one finger and a bitmap sets the zoom buttons, shows the controller at the
   * press point and enters drag mode; invalidate makes onDraw run again with layout_Controller
   * skipped.
   */
  @Override
  public void onLongPress(MotionEvent e) {
    
    if ((mTwoTouchflag == false) && (mSrcBitmap != null)){  
      if (fDifScale <= 1.0f){
        mActivity.SetZoomDownBtnEnable(false);
        mActivity.SetZoomUpBtnEnable(true);
      }else if (fDifScale >= MAX_SCALE){
        mActivity.SetZoomUpBtnEnable(false);
        mActivity.SetZoomDownBtnEnable(true);
      }
      
      mActivity.SetViewControllVisibleWithPoint(e);
      if(!m_isLongPress) {
        m_isLongPress = true;
        mActivity.setViewBackground(R.drawable.control_move_box_pressed);
        mActivity.endMoveController(e.getX() + getLeft(), e.getY() + getTop());
        invalidate();
      }
    }
  }
  
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
          float velocityY) {
    
    return false;
  }

  /**
   * Returns an unscaled copy of the current region, or null if memory runs out. It needs a bitmap
   * and a region inside it, since other createBitmap failures are not caught.
   */
  public Bitmap getBitmapForMarker(){
    Bitmap tmpBitmap = null; 
    try {
      tmpBitmap = Bitmap.createBitmap(mSrcBitmap, iLeftX, iLeftY, iRateWidth, iRateHeight, null, true);
    } catch (OutOfMemoryError e){
      e.printStackTrace(); 
    }
    
    return tmpBitmap; 
  }


  /**
   * Switches swipe handling between pages and files, and the double-tap base between m_fFitScale
   * and 1.
   */
  public void setOfficeMode(boolean isForOffice){
    m_bOffice = isForOffice; 
  }
  
  /**
   * Takes ownership of baseBmp: it is copied into a mutable ARGB_8888 bitmap and then recycled, so
   * the caller must not use it afterwards. It blocks for at least 500 ms when a bitmap was already
   * loaded. Returns true when the copy exists and no later step threw.
   */
  public synchronized boolean setBaseBitmap(Bitmap baseBmp, boolean sizeChanged){
    
    
    boolean retValue = false;
    
      try {
        if((baseBmp != null)) {
          // Differing size, or no live bitmap, forces a geometry reset even if the caller passed
          // false.
          if(sizeChanged == false && (mSrcBitmap == null || mSrcBitmap.isRecycled() == true || mSrcBitmap.getWidth() != baseBmp.getWidth() ||  mSrcBitmap.getHeight() != baseBmp.getHeight())){
            sizeChanged = true; 
          }
          
          if (mSrcBitmap != null){
            mSrcBitmap.recycle(); 
            mSrcBitmap=null; 
            // Pauses 500 ms and requests a gc before the copy is allocated.
            try{ Thread.sleep(500); }catch(InterruptedException e){ e.printStackTrace(); }
            System.gc();
            
          }
          
          
          // Two copy attempts, with a 500 ms pause and a gc request after an out-of-memory error.
          for(int retry = 0; retry < 2; retry++){
          try {
            mSrcBitmap = baseBmp.copy(Bitmap.Config.ARGB_8888, true);
          }catch(OutOfMemoryError e){
            e.printStackTrace();
            System.gc();
            try{ Thread.sleep(500); }catch(InterruptedException eOOM){ eOOM.printStackTrace(); }
          }
          if(mSrcBitmap != null){ 
            break;
          }
        }
        retValue = (mSrcBitmap != null) ? true : false;
        baseBmp.recycle(); 
      }        
      
      if(sizeChanged == true) {
        // Document setup runs first for the fit zoom and centre; InitViewImageValues then
        // recomputes the region from that zoom.
        InitDocImageValues();
        InitViewImageValues(); 
      }
        // Runs even when baseBmp is null, redrawing whatever mSrcBitmap holds.
        onDrawManual();
        
        if (fDifScale >= MAX_SCALE){
          mActivity.SetZoomUpBtnEnable(false);
          mActivity.SetZoomDownBtnEnable(true);
        }else {
          mActivity.SetZoomUpBtnEnable(true);
          if (fDifScale <= 1.0f){
            mActivity.SetZoomDownBtnEnable(false);
          } else {
            mActivity.SetZoomDownBtnEnable(true);
          }
        }
        
      } catch(OutOfMemoryError e) {
        System.gc();
        retValue = false;
      } catch(Exception e) {
        Log.d("MultiTouchView", "GetBitmap, "+e.getMessage());
        retValue = false;
      }
      try {
        // Passed even after a failure above, in which case mSrcBitmap may be null.
        mActivity.OperationThrowImage("", mSrcBitmap, iRateWidth, iRateHeight, iLeftX, iLeftY, false);
      } catch(OutOfMemoryError e) {
        System.gc(); 
        retValue = false;
      } catch (Exception e) {
        retValue = false;
      } 

    return retValue;
  }

}
