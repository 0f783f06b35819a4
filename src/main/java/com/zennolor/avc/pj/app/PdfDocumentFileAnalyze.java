package com.zennolor.avc.pj.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.avc.pj.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wraps PdfRenderer for one PDF file at a time and keeps at most one page open. Failures come back
 * as false or null, with the cause in m_errorCode and, for openFile, in a dialog.
 */
public class PdfDocumentFileAnalyze {
	// 暗号化チェック用ネイティブライブラリ
	static {
		// Runs when the class loads. checkEncrypt cannot be called until this library is loaded.
		System.loadLibrary("PDFChecker");
	}
	public final static int ERRTYPE_NONE = -1;
	public final static int ERRTYPE_EXCEPTION = 0;
	public final static int ERRTYPE_MEMORY = 1;
	public final static int ERRTYPE_IO = 2;
	public final static int ERRTYPE_SECURITY = 3;
	public final static int ERRTYPE_FILE_NOT_FOUND = 4;
	public final static int ERRTYPE_RUNTIME = 5;
	public final static int ERRTYPE_ILLEGALSTATE = 6;
	public final static int ERRTYPE_ILLEGALARGUMENT =7;
	public boolean m_bOutOfMemoryError = false;
	public int m_errorCode = -1;
	public final static int ERRCODE_MEMORY = 1;

	private String m_tmpFilePath = "";
	private ParcelFileDescriptor m_parcelFD = null;
	private PdfRenderer m_pdfRenderer = null;
	private PdfRenderer.Page m_nowPage = null;
	private int m_iNowPage = -1;
	private int m_iTotalPage = -1;
	private int m_iThumWidth = 150;
	private int m_iThumHeight = 150;

	private WMLiveActivity m_clWmLiveActivity=null;

	//暗号化NG
	public static final int NATIVE_ERROR_TYPE_OK =0;
	public static final int NATIVE_ERROR_TYPE_NG_PDF =129;
	public static final int NATIVE_ERROR_TYPE_NG_ANALYZE =130;
	public static final int NATIVE_ERROR_TYPE_NG_PASSWORD =131;


	public PdfDocumentFileAnalyze(Context context) {
		Log.d("PdfDocumentFileAnalyze", "PdfDocumentFileAnalyze()");

		setInitialize();

		// setInitialize clears m_clWmLiveActivity, so this must come after it. The context must be
		// a WMLiveActivity or the cast throws ClassCastException.
		this.m_clWmLiveActivity=(WMLiveActivity)context;
	}

	private void setInitialize() {
		m_clWmLiveActivity=null;

		m_bOutOfMemoryError = false;
		m_errorCode = -1;
		m_tmpFilePath = "";
		m_parcelFD = null;
		m_pdfRenderer = null;
		m_openFlag = false;
		m_nowPage = null;
		m_iNowPage = -1;
		m_iTotalPage = -1;
	}

	/**
	 * Same as setInitialize but keeps m_clWmLiveActivity, because openFile may still show a dialog
	 * after closing the previous file.
	 */
	private void setCloseFileInitialize()
	{
		m_bOutOfMemoryError = false;
		m_errorCode = -1;
		m_tmpFilePath = "";
		m_parcelFD = null;
		m_pdfRenderer = null;
		m_openFlag = false;
		m_nowPage = null;
		m_iNowPage = -1;
		m_iTotalPage = -1;
	}

	public boolean openFile(String sFullPath,ViewGroup rLayout)
	{
		Log.d("PdfDocumentFileAnalyze", "openFile()");

		// Compares against the decoded path stored when the last open succeeded. On a match the
		// open file and page are reused untouched.
		if (true == checkSameFile(Uri.decode(sFullPath))) {
			Log.d("PdfDocumentAnalyze", "same File : "+ sFullPath);
			return true;
		}

		Log.d("PdfDocumentAnalyze", "closeFile : "+ m_tmpFilePath);

		// The previous file is closed before the new one is checked, so a failed open leaves
		// nothing open.
		ownCloseFile();
		try {

			//暗号化チェックを行う
			int iCheckEncrypt=checkEncrypt(Uri.decode(sFullPath));

			if( NATIVE_ERROR_TYPE_NG_PDF == iCheckEncrypt ){
				showErrorDialog(0);
				return false;
			}
			else if( NATIVE_ERROR_TYPE_NG_ANALYZE == iCheckEncrypt ){
				showErrorDialog(0);
				return false;
			}
			else if( NATIVE_ERROR_TYPE_NG_PASSWORD == iCheckEncrypt ){
				showErrorDialog(ERRTYPE_SECURITY);
				return false;
			}

			// Percent escapes are decoded before the File is built, so "a%20b.pdf" opens "a
			// b.pdf". The decoded form is what gets stored for checkSameFile.
			String sUtf8Url = Uri.decode(sFullPath);
			Log.d("PdfDocumentFileAnalyze", "openFile(): Uri.decode() = " + sUtf8Url);
			m_parcelFD = ParcelFileDescriptor.open(new File(sUtf8Url),
					ParcelFileDescriptor.MODE_READ_ONLY);
			Log.d("PdfDocumentFileAnalyze", "openFile(): ParcelFileDescriptor() = " + m_parcelFD);

			if (m_parcelFD != null) {
				m_pdfRenderer = new PdfRenderer(m_parcelFD);
				Log.d("PdfDocumentFileAnalyze", "openFile(): new PdfRenderer()");
				m_tmpFilePath = sUtf8Url;
			}
			if (m_pdfRenderer != null) {
				m_iTotalPage = m_pdfRenderer.getPageCount();
				Log.d("PdfDocumentFileAnalyze", "openFile(): getPageCount()");
				m_openFlag = true;
			} else {
				return false;
			}
		} catch (IllegalStateException e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): IllegalStateException" + e.toString());
			showErrorDialog(ERRTYPE_ILLEGALSTATE);
			e.printStackTrace();
			return false;

		} catch (SecurityException e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): SecurityException" + e.toString());
			showErrorDialog(ERRTYPE_SECURITY);
			e.printStackTrace();
			return false;

		} catch (FileNotFoundException e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): FileNotFoundException" + e.toString());
			showErrorDialog(ERRTYPE_FILE_NOT_FOUND);
			e.printStackTrace();
			return false;

		} catch (RuntimeException e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): RuntimeException" + e.toString());
			showErrorDialog(ERRTYPE_RUNTIME);
			e.printStackTrace();
			return false;

		} catch (IOException e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): IOException" + e.toString());
			showErrorDialog(ERRTYPE_IO);
			e.printStackTrace();
			return false;

		} catch (Exception e) {
			Log.e("PdfDocumentFileAnalyze", "openFile(): Exception" + e.toString());
			showErrorDialog(ERRTYPE_EXCEPTION);
			e.printStackTrace();
			return false;

		} finally {
			Log.d("PdfDocumentFileAnalyze", "finally");
		}
		return true;
	}

	private void ownCloseFile()
	{
		dispose();
		setCloseFileInitialize();
	}

	public void closeFile()
	{
		dispose();
		setInitialize();

	}

	private void dispose() {
		Log.d("PdfDocumentFileAnalyze", "dispose()");
		// PdfRenderer allows only one open page, and the page must be closed before the renderer
		// is.
		if (m_nowPage != null) {
			Log.d("PdfDocumentFileAnalyze", "dispose(): m_nowPage");
			m_nowPage.close();
		}
		if (m_pdfRenderer != null) {
			Log.d("PdfDocumentFileAnalyze", "dispose(): m_pdfRenderer");
			m_pdfRenderer.close();
			System.gc();
		}
		if (m_parcelFD != null) {
			try {
				m_parcelFD.checkError();
				m_parcelFD.closeWithError("");
				Log.d("PdfDocumentFileAnalyze", "dispose(): m_parcelFD " + "");
				m_parcelFD.close();
			} catch (IOException e) {
				Log.e("PdfDocumentFileAnalyze", "dispose(): IOException" + e.toString());
				e.printStackTrace();
			}
		}
	}

	public int getDocumentPage() {
		return 0;
	}

	public boolean checkSameFile(String sFullPath) {
		Log.d("PdfDocumentFileAnalyze", "checkSameFile()");
		if (true == sFullPath.equals(m_tmpFilePath)) {
			return true;
		}
		return false;
	}

	public boolean m_openFlag = false;

	public void setPassWord(String pass) {
	}

	public String m_passWord="";

	/**
	 * Returns -1 when no file is open or the count fails, and copies the result into m_iTotalPage
	 * either way.
	 */
	public int getNumOfPage() {
		int iNumOfPage = -1;
		m_errorCode = -1;
		if (m_pdfRenderer != null) {
			try {
				iNumOfPage = m_pdfRenderer.getPageCount();
			} catch (IllegalStateException e) {
				Log.e("PdfDocumentFileAnalyze", "getNumOfPage(): IllegalStateException" + e.toString());
				m_errorCode = ERRTYPE_ILLEGALSTATE;
			} catch (RuntimeException e) {
				Log.e("PdfDocumentFileAnalyze", "getNumOfPage(): RuntimeException" + e.toString());
				m_errorCode = ERRTYPE_RUNTIME;
			} catch (Exception e) {
				Log.e("PdfDocumentFileAnalyze", "getNumOfPage(): Exception" + e.toString());
				m_errorCode = ERRTYPE_EXCEPTION;
			}
		}

		m_iTotalPage=iNumOfPage;
		return iNumOfPage;
	}

	public boolean openPdfPage(int iPage) {
		m_errorCode=-1;
		if (m_pdfRenderer == null) {
			Log.d("PdfDocumentFileAnalyze", "m_clPdfRender == null");
			return false;
		}
		if (m_iTotalPage <= iPage) {
			Log.d("PdfDocumentFileAnalyze", "m_iNumOfPage < iPage" + m_iTotalPage + "  " + iPage);
			return false;
		}
		// The requested page is already open, so it is reused without reopening.
		if ( (-1 != m_iNowPage) && (iPage == m_iNowPage) ) {
			return true;
		}

		// The current page must be closed first, since PdfRenderer rejects openPage while another
		// page is open.
		if (m_nowPage != null) {
			m_nowPage.close();
			m_nowPage = null;
			m_iNowPage = -1;
		}
		try {
			m_nowPage = m_pdfRenderer.openPage(iPage);

			if (m_nowPage == null) {
				return false;
			}
			else {
				m_iNowPage = iPage;
			}

		} catch (IllegalStateException e) {
			Log.e("PdfDocumentFileAnalyze", "openPdfPage(): IllegalStateException" + e.toString());
			m_errorCode = ERRTYPE_ILLEGALSTATE;
			return false;
		} catch (RuntimeException e) {
			Log.e("PdfDocumentFileAnalyze", "openPdfPage(): RuntimeException" + e.toString());
			m_errorCode = ERRTYPE_RUNTIME;
			return false;
		} catch (Exception e) {
			Log.e("PdfDocumentFileAnalyze", "openPdfPage(): Exception" + e.toString());
			m_errorCode = ERRTYPE_EXCEPTION;
			return false;
		}
		return true;
	}

	public Bitmap getThumbnailPageData(int iPage) {
		Log.d("PdfDocumentFileAnalyze", "getThumbnailPageData()");
		System.gc();

		Bitmap bmpThumbnail = null;
		m_errorCode=-1;
		m_bOutOfMemoryError =false;

		// With no open page this skips straight to the grey placeholder.
		if (m_nowPage != null) {
			float fPercent = getPercentRate(m_nowPage);
			int iThWidth = (int) (m_nowPage.getWidth() * fPercent);
			int iThHeight = (int) (m_nowPage.getHeight() * fPercent);

			Log.d("PdfDocumentFileAnalyze", "getThumbnailPageData(): getPercentRate()");
			if (0 < iThWidth) {
				if (0 < iThHeight) {
					// Up to 5 allocation attempts, 300 ms apart. A success breaks out before the
					// sleep.
					for (int i = 0; i < 5; i++) {
						try {
							bmpThumbnail = Bitmap.createBitmap(iThWidth, iThHeight, Bitmap.Config.ARGB_8888);
							if (null != bmpThumbnail) {
								// render draws onto the existing pixels, so a white fill gives
								// pages without a background a white one. PdfRenderer requires an
								// ARGB_8888 destination.
								bmpThumbnail.eraseColor(Color.WHITE);
								Log.d("PdfDocumentFileAnalyze", "getThumbnailPageData(): createBitmap()");
								m_errorCode = -1;
								m_bOutOfMemoryError = false;
								break;
							}
						} catch (OutOfMemoryError e) {
							m_errorCode = ERRCODE_MEMORY;
							m_bOutOfMemoryError = true;
							if (null != bmpThumbnail) {

								if (!bmpThumbnail.isRecycled()) {
									bmpThumbnail.recycle();
								}
								bmpThumbnail = null;
							}
							e.printStackTrace();
						}
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				} else {

					bmpThumbnail = null;
				}
			} else {

				bmpThumbnail = null;
			}

			if (bmpThumbnail != null) {
				try {
					// With null clip and transform, the whole page is scaled to fill the bitmap.
					m_nowPage.render(bmpThumbnail, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					Log.d("PdfDocumentFileAnalyze", "getThumbnailPageData(): render()");
				} catch (IllegalArgumentException e) {
					m_errorCode = ERRTYPE_ILLEGALARGUMENT;
					bmpThumbnail.recycle();
					bmpThumbnail = null;
					e.printStackTrace();

				} catch (RuntimeException e) {
					m_errorCode = ERRTYPE_RUNTIME;
					bmpThumbnail.recycle();
					bmpThumbnail = null;
					e.printStackTrace();
				} catch (Exception e) {
					m_errorCode = ERRTYPE_EXCEPTION;
					bmpThumbnail.recycle();
					bmpThumbnail = null;
					e.printStackTrace();
				}finally {
					Log.e("HOGE", "DOC page:"+ m_iNowPage +"fially");
				}
			}
		}
		if (bmpThumbnail == null) {
			Log.e("### PageThumbnail", "get***Thumbnail()==NULL");
			// The placeholder can itself be null if all its attempts fail.
			bmpThumbnail = getTemporaryThumbnail();
		}
		return bmpThumbnail;
	}

	/**
	 * Returns a 150x150 dark grey bitmap, or null after 5 failed allocations.
	 */
	public Bitmap getTemporaryThumbnail() {
		Log.d("PdfDocumentFileAnalyze", "getTemporaryThumbnail()");
		Bitmap bmpThumbnail = null;
		for (int i = 0; i < 5; i++) {

			try {
				bmpThumbnail = Bitmap.createBitmap(m_iThumWidth, m_iThumHeight, Bitmap.Config.ARGB_8888);
				bmpThumbnail.eraseColor(Color.DKGRAY);

			} catch (OutOfMemoryError e) {
				m_errorCode = ERRCODE_MEMORY;
				m_bOutOfMemoryError = true;
				if (bmpThumbnail != null) {

					bmpThumbnail.recycle();
					bmpThumbnail = null;
				}
				e.printStackTrace();
			}
			if (bmpThumbnail != null) {

				break;
			}
			try {
				System.gc();
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return bmpThumbnail;
	}

	/**
	 * Takes the smaller of the width and height ratios to a 150x150 box, clamped to 0.01–0.5. A
	 * 612x792 page gives min(0.245, 0.189) = 0.189, about 115x150. A 100x100 page would give 1.5,
	 * clamped to 0.5, so 50x50. Any exception falls back to 0.3.
	 */
	private float getPercentRate(PdfRenderer.Page nowpage) {
		Log.d("PdfDocumentFileAnalyze", "getPercentRate()");
		float fPercent = 0.3f;
		try {
			int iPageWidth = nowpage.getWidth();
			int iPageHeight = nowpage.getHeight();
			fPercent = (float) m_iThumWidth / (float) iPageWidth;
			float fPercentHeight = (float) m_iThumHeight / (float) iPageHeight;
			if (fPercent >= fPercentHeight) {
				fPercent = fPercentHeight;
			}
			if (0.01f > fPercent) {
				fPercent = 0.01f;
			} else if (0.5f < fPercent) {
				fPercent = 0.5f;
			}
		} catch (Exception e) {
			fPercent = 0.3f;
		}
		return fPercent;
	}

	private void showErrorDialog(int iErrorNum) {
		Log.d("PdfDocumentFileAnalyze", "showErrorDialog()");
		m_errorCode = iErrorNum;
		// The dialog is built on the UI thread, so this can be called from any thread. The message
		// is chosen from m_errorCode when the UI runnable runs, not when this method was called.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				m_clWmLiveActivity.runOnUiThread(new Runnable() {
					public void run() {
					String errorStr = null;
					switch (m_errorCode) {
						case ERRTYPE_EXCEPTION:
							errorStr = m_clWmLiveActivity.getString(R.string.CannotOpenFile);
							break;
						case ERRTYPE_ILLEGALSTATE:
							errorStr = m_clWmLiveActivity.getString(R.string.errorCode2);
							break;
						case ERRTYPE_ILLEGALARGUMENT:
							errorStr = m_clWmLiveActivity.getString(R.string.errorCode2);
							break;
						case ERRTYPE_IO:
							errorStr = m_clWmLiveActivity.getString(R.string.CannotOpenFile);
							break;
						case ERRTYPE_SECURITY:
							errorStr = m_clWmLiveActivity.getString(R.string.errorCode6);
							break;
						case ERRTYPE_RUNTIME:
							errorStr = m_clWmLiveActivity.getString(R.string.CannotOpenFile);
							break;
						case ERRTYPE_FILE_NOT_FOUND:
							errorStr = m_clWmLiveActivity.getString(R.string.CannotOpenFile);
							break;
						case ERRTYPE_MEMORY:
							errorStr = m_clWmLiveActivity.getString(R.string.errorCode0_3);
							break;
						default:
							errorStr = "Error:" + m_errorCode;
							break;
					}
						AlertDialog.Builder AD = new AlertDialog.Builder(m_clWmLiveActivity);
						AD.setMessage(errorStr);
						AD.setCancelable(false);
						AD.setPositiveButton(m_clWmLiveActivity.getString(R.string.content_back), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (ERRTYPE_MEMORY == m_errorCode) {
									System.gc();
								}
								dispose();
							}
						});
						AD.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Back is acted on only at ACTION_UP, but true is returned for
								// both down and up so the key does not reach the activity.
								if (KeyEvent.KEYCODE_BACK == keyCode) {
									if (KeyEvent.ACTION_UP == event.getAction()) {
										dialog.dismiss();
										if (ERRTYPE_MEMORY == m_errorCode) {
											System.gc();
										}
										dispose();
									}
									return true;
								} else {
									return false;
								}
							}
						});
						AlertDialog alert = AD.create();
						alert.show();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Returns null when there is no open page, the target size is zero, or allocation or rendering
	 * fails. Unlike the thumbnail there is no placeholder.
	 */
	public Bitmap getPageImage(){
		Log.d("PdfDocumentFileAnalyze", "getPageImage()");

		// 最大サイズ
		Point clWantSize = new Point();

		Bitmap bmpPdf = null;
		System.gc();
		m_errorCode=-1;
		m_bOutOfMemoryError =false;

		if (m_nowPage != null) {
			clWantSize = getWantMainSize(m_nowPage);

			// A zero size, for example when m_pj_width or m_pj_height is 0, skips allocation and
			// leaves the result null.
			if( (0!=clWantSize.x) && (0!=clWantSize.y) ){
				// CreateBitmap
				for (int i = 0; i < 5; i++) {
					try {
						bmpPdf = Bitmap.createBitmap(clWantSize.x, clWantSize.y, Bitmap.Config.ARGB_8888);

						if (null != bmpPdf) {
							bmpPdf.eraseColor(Color.WHITE);
							m_errorCode = -1;
							m_bOutOfMemoryError = false;
							break;
						}
					} catch (OutOfMemoryError e) {
						System.gc();
						m_errorCode = ERRCODE_MEMORY;
						m_bOutOfMemoryError = true;
						if (null != bmpPdf) {
							bmpPdf.recycle();
							bmpPdf = null;
						}
						e.printStackTrace();
					}
					try {
						System.gc();
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (null != bmpPdf) {
				try {
					m_nowPage.render(bmpPdf, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				} catch (IllegalArgumentException e) {
					System.gc();
					m_errorCode = ERRTYPE_ILLEGALARGUMENT;
					bmpPdf.recycle();
					bmpPdf = null;
					e.printStackTrace();
				} catch (RuntimeException e) {
					System.gc();
					m_errorCode = ERRTYPE_RUNTIME;
					bmpPdf.recycle();
					bmpPdf = null;
					e.printStackTrace();
				} catch (Exception e) {
					System.gc();
					m_errorCode = ERRTYPE_EXCEPTION;
					bmpPdf.recycle();
					bmpPdf = null;
					e.printStackTrace();
				}finally {
					Log.e("HOGE", "DOC page:"+ m_iNowPage +"fially");
				}
			}
		}
		return bmpPdf;
	}

	/**
	 * 自分が変更したい最大サイズを返します
	 *
	 * @return 変更したい最大サイズ
	 */
	public Point getWantMainSize(PdfRenderer.Page page) {
		Log.d("PdfDocumentFileAnalyze", "getWantMainSize()");

		int intLiveWidth;
		int intLiveHeight;
		float scaleW;
		float scaleH;

		Point clReturnSize = new Point();
		clReturnSize.x = 0;
		clReturnSize.y = 0;

		try {
		intLiveWidth = (int) (this.m_clWmLiveActivity.m_pj_width * 2.0f);
		intLiveHeight = (int) (this.m_clWmLiveActivity.m_pj_height * 2.0f);
		scaleW = (float) intLiveWidth * 1 / (float) page.getWidth();
		scaleH = (float) intLiveHeight * 1/ (float) page.getHeight();
		if (scaleW < scaleH) {
			clReturnSize.x = (int) ((float) page.getWidth() * scaleW);
			clReturnSize.y = (int) ((float) page.getHeight() * scaleW);
		} else {
			clReturnSize.x = (int) ((float) page.getWidth() * scaleH);
			clReturnSize.y = (int) ((float) page.getHeight() * scaleH);
		}

		} catch (Exception e) {
			// On any exception the page's own size is used unscaled.
			clReturnSize.x = page.getWidth();
			clReturnSize.y = page.getHeight();
		}

		return clReturnSize;
	}

	/*----------------------------------------------------------*
	 *　暗号化のチェック　ネイティブ　メソッド型定義              *
	 *----------------------------------------------------------*/
	//JNI
	public native int checkEncrypt(String filepath);

	public View getView() { return null; }
	public int getFitZoom() { return 100; }
	public int getZoom() { return 100; }
	public void setZoom(int type, int zoomLevel, int scaleType) { }
}
