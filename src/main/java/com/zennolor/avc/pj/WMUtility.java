/*
 * Provides static helpers for the app: a recursive image-folder scan that feeds a list adapter,
 * fixed-offset field readers for a PJ.DAT byte record, IPv4 address and subnet arithmetic, and
 * small file, string and screen utilities. Every record reader starts from the three-character
 * message ID in bytes 0-2. For "602" records, the four-character version in bytes 22-25 also
 * decides the offsets of later fields. A lazily created singleton holds the only instance state: a
 * volatile cancel flag that the scan polls, and a Handler through which the scan posts adapter
 * updates. The IP helpers share a packed int form with the first dotted octet in the lowest byte,
 * so stringToIpAddr, intToIpString and masks parsed from strings must be combined only with each
 * other.
 */
package com.zennolor.avc.pj;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * ユーティリティ関連のクラス
 *
 */
public class WMUtility {
	/**
	 * The one shared instance, created by the first getInstance call; listFiles reaches the cancel
	 * flag and the handler through it.
	 */
	private static WMUtility util;
	/**
	 * Volatile so that a value set on one thread is seen by a scan running on another. listFiles
	 * checks it before each directory entry and stops when it is true. Nothing in this class sets
	 * it back to false, so callers must clear it before starting a new scan.
	 */
	private volatile boolean isFolderSearchCancel = false;
	/**
	 * Handler() binds to the Looper of the thread that constructs the singleton. The first
	 * getInstance call must therefore come from a thread with a Looper, normally the UI thread, or
	 * construction throws; scan results are delivered to that thread.
	 */
	private Handler		handler = new Handler();
	/**
	 * Starts empty and holds whatever setPackageName last stored.
	 */
	private String packagename = "";


	/**
	 * Creates the instance on the first call and returns the same object afterwards, so all
	 * callers share one cancel flag and one handler.
	 */
	public static WMUtility getInstance() {
		if (util == null) {
    		util = new WMUtility();
    	}
    	return util;
	}

	
	/**
	 * パッケージ名を取得する
	 * @return パッケージ名
	 */
	public String getPackageName() {
		return this.packagename;
	}
	
	
	/**
	 * パッケージ名を保存する
	 * 
	 * @param value パッケージ名
	 */
	public void setPackageName(String value) {
		this.packagename = value;
	}
	
	
	/**
	 * スリープとならないように設定する
	 * @param activity Activity
	 */
    public static void setNoneSleepMode(Activity activity){
		// FLAG_KEEP_SCREEN_ON acts only while this window is visible; resetNoneSleepMode removes
		// it again.
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    
	/**
	 * スリープとならない設定を解除する
	 * @param activity Activity
	 */
    public static void resetNoneSleepMode(Activity activity){
		Window window = activity.getWindow();
		window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
 
    
	/**
	 * フォルダ検索のキャンセル値をセットする
	 * 
	 * @param value キャンセル値
	 */
	public void setFolderSearchCancel(boolean value){
		this.isFolderSearchCancel = value;
	}
	
	
	/**
	 * フォルダ検索のキャンセル値を取得する
	 * 
	 * @return キャンセル値
	 */
	public boolean getFolderSearchCancel(){
		return this.isFolderSearchCancel;
	}

	
	/**
	 * 選択されたディレクトリ以下の画像リスト取得
	 * （再帰処理）
	 * 
	 * @param 	strDir
	 * 			検索ディレクトリ
	 * @param 	strPeriod
	 * 			検索拡張子
	 * @param 	arrayAdapter
	 * 			一覧表示用Adapter
	 * @param 	arrFile
	 * 			ファイル名格納用リスト
	 * @param 	arrSubDir
	 * 			サブディレクトリ格納用リスト
	 * @param 	isSubFolder
	 * 			サブディレクトリ対象フラグ
	 * @param 	task
	 * 			内部タスク
	 */
	public static void listFiles(final String strDir, 
			final String strPeriod,
			final ArrayAdapter<String> arrayAdapter, 
			final ArrayList<String> arrFile, 
			final ArrayList<String> arrSubDir, 
			final boolean isSubFolder,
			final AsyncTask<Object,  Object, Object> task)
	{
		File	file = new File(strDir);
		try {
			// ディレクトリ以外は恐い！
			if (!file.isDirectory()) {
				return;
			}
			
			// ディレクトリがhiddenは恐い！
			if (file.isHidden()) {
				return;
			}
	
			// listFiles() returns null for a directory that cannot be read. files.length then
			// throws, and the catch at the end swallows it, so such a directory simply contributes
			// nothing.
			final File[] files = file.listFiles();
			FileWrapper[] files2 = new FileWrapper[files.length];
	
			for (int i = 0; i < files.length; i++) {
				// Each entry is wrapped so that Arrays.sort can order it through FileWrapper; the
				// loop below walks the sorted array files2.
				files2[i] = new FileWrapper(files[i]);
			}
			Arrays.sort(files2); // 並び替えるだけ
	
			// Subdirectories are collected here and searched only after every file at this level,
			// so the scan is depth-first with each directory's own files first.
			List<File> dirs = new ArrayList<File>();
			int i;
			int length = files.length;
			for (i = 0; i < length; i++) {
				// Either cancel signal ends this level at once. Each pending recursive call meets
				// the same check on its first entry, so the whole scan winds down.
				if (getInstance().isFolderSearchCancel) {
					return;
				} 
				if (task != null && task.isCancelled()) {
					return;
				}
				
				File temp = files2[i].getFile();
				boolean isDir = temp.isDirectory();
				// Directories are queued for recursion only when subfolders are requested.
				if (isDir && isSubFolder) {
					dirs.add(temp);
				} else {
					// hiddenは除く。
					if (temp.isHidden()) {
						continue;
					}
					// Matching uses the upper-cased name, so strPeriod has to be given in upper
					// case, for example ".JPG". Names ending in PNG are accepted whatever
					// strPeriod is.
					String filename = temp.getName().toUpperCase();
					
					// 指定拡張子またはPNGのファイルを取得
					if (filename.endsWith(strPeriod) || filename.toUpperCase().endsWith("PNG") ) {
						if (arrFile != null)
							arrFile.add(temp.getPath());
						
						// arrSubDir keeps each parent path once, so every directory adds a single
						// adapter entry, on its first matching file.
						if (arrSubDir != null) {
							//ディレクトリ名が存在するかチェックする
							if (!arrSubDir.contains(temp.getParent())) {
								if (temp.getParentFile().getName().charAt(0) == '.') {
									return;
								}
								arrSubDir.add(temp.getParent());
								final int index = i;
								// The adapter is changed through the handler rather than directly,
								// so the add runs on the handler's thread even while the scan runs
								// in a background task.
								getInstance().handler.post(new Runnable() {
									public void run() {
										if (arrayAdapter != null) {													
											arrayAdapter.add(files[index].getParentFile().getName());
										}
									}
								});
							}
						}
					}
				}
			}
			// Each recursive call receives the same lists, adapter and task, so results accumulate
			// in one place and one cancellation stops all levels.
			if (dirs.size() > 0) {
				int size = dirs.size();
				for (i = 0; i<size; i++) {
					listFiles(dirs.get(i).getAbsolutePath(), 
							  strPeriod, 
							  arrayAdapter, 
							  arrFile, 
							  arrSubDir,
							  isSubFolder, 
							  task);
				}
			}

		} catch (Exception e) { /* nop */
		}
	}
	
	
	
	/**
	 * 文字列の任意の文字列を挿入して指定の長さにする
	 * @param strSrc		挿入する前の文字列
	 * @param strLR			文字列の挿入方向を指定(L:左から、R:右から)
	 * @param strLength		左詰めする(何バイトに対して左詰めをおこなうかを指定)
	 * @param strFill		左詰めに挿入する文字列
	 * @return 			Stringで変換後の文字列を返却する。
	 */
	public static String fillString(
			String strSrc, String strLR, int strLength, String strFill) {
		
		// strWork may be shortened on the left-fill path and stays shortened for any later pass of
		// the loop.
		String strWork = strFill;
		if (strFill == null || strFill.length() == 0)
			throw new IllegalArgumentException(
					"挿入する文字列の値が不正です。addStr=" + strFill);

		// A null source is treated as empty. The loop then repeats the fill text until the length
		// reaches strLength.
		StringBuffer src = new StringBuffer(strSrc == null ? "" : strSrc);
		while (strLength > src.length()) {
			// strLR is read only when padding is needed. "l" or "L" pads on the left, and any
			// other non-null value pads on the right.
			if (strLR.equalsIgnoreCase("l")) {
				// Left trace: fillString("ab","L",5,"xy"). Pass 1 gives rem = 4, not over 5, so
				// the result is "xyab". Pass 2 gives rem = 6, so "xy" is cut to "x" and the result
				// is "xxyab".
				int rem = src.length() + strWork.length();
				if (rem > strLength) {
					strWork = strWork.substring(0, 
							strWork.length() - (rem - strLength));
					src.insert(0, strWork);
				} else
					src.insert(0, strWork);
			} else {
				// Right padding may overshoot, for example "ab" becomes "abxy" and then "abxyxy".
				// The final substring cuts this to "abxyx" when strLength is 5.
				src.append(strWork);
			}
		}
		if (src.length() == strLength) {
			return src.toString();
		}
		// Also cuts a source that is already too long: fillString("abcdef","R",4," ") returns
		// "abcd".
		return src.toString().substring(0, strLength);

	}
	
	
	
	/**
	 * SDカードにアクセス可否のチェックを行なう。
	 * @return 	true 	SD接続あり、false　	SD接続なし
	 */
	public static boolean isSdCardWriteable() {
		boolean state = false;
			String storageState = Environment.getExternalStorageState();
			// MEDIA_MOUNTED is the read-write state. A read-only mount reports a different state
			// and gives false.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				state = true;
			}
		return state;
	}
	
	
	/**
	 * SDカードのパスを返却
	 * @return SDカードのパス
	 */
	public static File getSdCardPath() {
			// Returns the path without checking the mount state, so pair it with
			// isSdCardWriteable.
			return Environment.getExternalStorageDirectory();
	}
	
	
	/**
	 * 指定の桁で小数点以下を切り捨てる。
	 * @param 	dValue	切捨て前の値
	 * @param 	iDigits	切捨ての値(小数点以下の桁数を指定)
	 * @return	切捨て後の値(桁)
	 */
	public static final float ToRoundDown(final float dValue, final int iDigits) {
		// Scales so the digits to keep sit left of the point. For example, 1.239f with 2 digits
		// gives coefficient 100 and 123.9.
		float dCoef = (float) Math.pow(10, iDigits);
		// Floor for positive values and ceil otherwise truncates toward zero. 123.9 becomes 123,
		// giving 1.23; -123.9 becomes -123, giving -1.23.
		float dTemp = (dValue > 0 ? (float) Math.floor(dValue * dCoef) : (float) Math
				.ceil(dValue * dCoef));
		return dTemp / dCoef;
	}
	
	
	/**
	 * メッセージIDを取得<br>
	 * 
	 * PJ.DATに対して、getMessageIDを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	メッセージID
	 */
	public static String getMessageID(byte[] files)
	{
		// Stays "" when files is null or shorter than 3 bytes, because those exceptions are
		// caught. The ID checks in the other readers then match no branch.
		String msgID = "";
		try {
			// ISO-8859-1 maps each byte to exactly one char, so a successful read always yields 3
			// characters.
			msgID = new String(files, 0, 3, "ISO-8859-1");
		} 
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return msgID;
	}

	
	/**
	 * PanaFlowApliバージョンの取得<br>
	 * 
	 * PJ.DATに対して、getAppliVesionを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	PanaFlowApliバージョン
	 */
	public static String getAppliVesion(byte[] files)
	{
		String appliVesion = "";
		try {
			// Bytes 22-25; a record shorter than 26 bytes leaves the result "".
			appliVesion = new String(files, 22, 4, "ISO-8859-1");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return appliVesion;
	}
	
	
	/**
	 * モード取得<br>
	 * 
	 * PJ.DATに対して、getModeを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	モード
	 */
	public static String getMode(byte[] files) {

		String msgID = "";
		String appliVesion = "";
		// Null is returned for "601", for any unrecognised ID, and whenever an exception is
		// caught.
		String mode = null;

		try {
			msgID = WMUtility.getMessageID(files);
			appliVesion = WMUtility.getAppliVesion(files);

			if( msgID.equals("601") ) {
				mode = null;
			} 
			else if( msgID.equals("602") ) {
				// For "602" records, versions "0350", "0360" and "0400" place the later fields 4
				// bytes earlier than other versions. Mode is at 59 rather than 63, name at 34
				// rather than 38, and number at 50 rather than 54.
				if ((appliVesion.equals("0350")) || (appliVesion.equals("0360"))|| (appliVesion.equals("0400"))) {
					mode = new String(files, 59, 1, "ISO-8859-1");
				} else {
					mode = new String(files, 63, 1, "ISO-8859-1");
				}
			} 
			else if( msgID.equals("603") ) {
				// "603" records shift the layout another 4 bytes, putting mode at 67.
				mode = new String(files, 67, 1, "ISO-8859-1");
			}
		}catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.getStackTrace();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return mode;
	}
	
	
	/**
	 * プロジェクタモデル名の取得<br>
	 * 
	 * PJ.DATに対して、getModelNameを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	プロジェクタモデル名
	 */
	public static String getModelName(byte[] files) {
		String modelName = null;
		try {
			// 空白区切りの先頭部分のみをモデル名として返す
			String modelNameArray = new String(files, 12, 10, "ISO-8859-1");
			// Bytes 12-21 are split on single spaces and the first piece is kept, whatever the
			// message ID. "ABC 12    " gives "ABC", and a leading space gives "". An all-space
			// field splits to an empty array, so strAry[0] throws and null is returned.
			String[] strAry = modelNameArray.split(" ");
			modelName = strAry[0];
		}
		catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.getStackTrace();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return modelName;
	}

	
	/**
	 * プロジェクタ名の取得<br>
	 * 
	 * PJ.DATに対して、GetPJNameを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	プロジェクタ名
	 */
	public static String GetPJName(byte[] files) {

		String msgID = "";
		String appliVesion = "";
		String ret = null;

		try {
			msgID = WMUtility.getMessageID(files);
			appliVesion = WMUtility.getAppliVesion(files);

			// Every branch builds the 16-character name, five spaces and a colon, then the
			// 8-character number field. "601" records have no number, so their text ends at the
			// colon.
			if( msgID.equals("601") ) {
				String str1;
				String str2;
				String str;
				str1 = new String(files, 34, 16, "ISO-8859-1"); //PJ名
				if (str1.length() < 16) {
					str1 = fillString(str1, "R", 16, " ");
				}
				str2 = "";

				str = str1 + "     :" + str2;
				ret = str;
			} 
			else if( msgID.equals("602") ) {
				String str1;
				String str2;
				String str;
				if((appliVesion.equals("0350")) || (appliVesion.equals("0360")) || (appliVesion.equals("0400"))) {
					str1 = new String(files, 34, 16, "ISO-8859-1"); //PJ名
					if (str1.length() < 16) {
						str1 = fillString(str1, "R", 16, " ");
					}
					str2 = new String(files, 50, 8, "ISO-8859-1");
				} 
				else {
					// Same two fields as the older branch, each moved 4 bytes later, matching
					// getMode's layout choice.
					str1 = new String(files, 38, 16, "ISO-8859-1"); //PJ名
					if (str1.length() < 16) {
						str1 = fillString(str1, "R", 16, " ");
					}
					str2 = new String(files, 54, 8, "ISO-8859-1"); //PJNo
				}
				str = str1 + "     :" + str2;
				ret = str;
			} 
			else if( msgID.equals("603") ) {
				String str1;
				String str2;
				String str;

				// "603" offsets: name at 42 and number at 58.
				str1 = new String(files, 42, 16, "ISO-8859-1");//PJ名
				if (str1.length() < 16) {
					str1 = fillString(str1, "R", 16, " ");
				}
				str2 = new String(files, 58, 8, "ISO-8859-1"); //PJNo

				str = str1 + "     :" + str2;
				ret = str;
			}
		}catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.getStackTrace();
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return ret;

	}
	

	/**
	 * プロジェクタのホスト名を取得<br>
	 * 
	 * PJ.DATに対して、GetPJHostNameの行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	プロジェクタホスト名
	 */
	public static byte[] GetPJHostName(byte[] files) {

		String msgID = "";
		String appliVesion = "";
		byte[] ret = null;
		// Copies the same 16 raw bytes that GetPJName decodes, with no charset conversion. Null is
		// returned for an unrecognised ID or when the copy runs past the end of files.
		byte[] BA2 = new byte[16];
		
		try {
			msgID = WMUtility.getMessageID(files);
			appliVesion = WMUtility.getAppliVesion(files);

			if( msgID.equals("601") ) {
				System.arraycopy(files, 34, BA2, 0, 16); // PJ名
				ret = BA2;
			} 
			else if( msgID.equals("602") ) {
				if((appliVesion.equals("0350")) || (appliVesion.equals("0360")) || (appliVesion.equals("0400"))) {
					System.arraycopy(files, 34, BA2, 0, 16); // PJ名
				} 
				else {
					System.arraycopy(files, 38, BA2, 0, 16); // PJ名
				}
				ret = BA2;
			} 
			else if( msgID.equals("603") ) {
				System.arraycopy(files, 42, BA2, 0, 16); // PJ名
				ret = BA2;
			}
		}catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return ret;

	}
	
	
	/**
	 * プロジェクタNoの16進数Byteを取得<br>
	 * 
	 * PJ.DATに対して、GetPJIDを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	プロジェクタNo
	 */
	public static byte[] GetPJID(byte[] files) {

		String msgID = "";
		String appliVesion = "";
		byte[] ret = null;
		// Holds the 8 raw bytes of the number field. "601" has no such field, so that ID returns
		// null.
		byte[] BA2 = new byte[8];
		
		try {
			msgID = WMUtility.getMessageID(files);
			appliVesion = WMUtility.getAppliVesion(files);

			if( msgID.equals("601") ) {
			} 
			else if( msgID.equals("602") ) {
				if((appliVesion.equals("0350")) || (appliVesion.equals("0360")) || (appliVesion.equals("0400"))) {
					System.arraycopy(files, 50, BA2, 0, 8); // PJNo
				} 
				else {
					System.arraycopy(files, 54, BA2, 0, 8); // PJNo
				}
				ret = BA2;
			} 
			else if( msgID.equals("603") ) {
				System.arraycopy(files, 58, BA2, 0, 8); // PJNo
				ret = BA2;
			}
		}catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return ret;

	}
	
	
	/**
	 * ステータス(プロジェクタ情報)を取得<br>
	 * 
	 * PJ.DATに対して、GetPJStatusを行う。
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	ステータス(プロジェクタ情報)
	 */
	public static byte[] GetPJStatus(byte[] files) {
		
		String msgID = "";
		String appliVesion = "";
		byte[] ret = null;
		// The result is always 64 bytes, but only 40 (listed "602" versions), 48 (other "602") or
		// 64 ("603") come from the record. The rest stays zero, so the result's length does not
		// show how much is real data.
		byte[] BA2 = new byte[64];
		
		try {
			msgID = WMUtility.getMessageID(files);
			appliVesion = WMUtility.getAppliVesion(files);

			if( msgID.equals("601") ) {
			} 
			else if( msgID.equals("602") ) {
				if((appliVesion.equals("0350")) || (appliVesion.equals("0360")) || (appliVesion.equals("0400"))) {
					System.arraycopy(files, 58, BA2, 0, 40); // Info
				} 
				else {
					System.arraycopy(files, 62, BA2, 0, 48); // Info
				}
				ret = BA2;
			} 
			else if( msgID.equals("603") ) {
				System.arraycopy(files, 66, BA2, 0, 64); // Info
				ret = BA2;
			}
		}catch (NullPointerException e) {
			e.getStackTrace();
		} 	
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (Exception e) {
			e.getStackTrace();
		}
		
		return ret;
		
	}

	
	/**
	 * サイネージ設定を取得<br>
	 * 値が"1"の場合、サイネージ可<br>
	 * 値が"0"の場合、サイネージ不可<br>
	 * 
	 * PJ.DATに対して、GetSignageSettingを行う。<br>
	 * 
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	サイネージ可否
	 */
	public static boolean GetSignageSetting( byte[] files ) {

		String msgID = "";
		byte ret = 0x30;
		boolean result = false;

		try{
			msgID = WMUtility.getMessageID(files);

			if( msgID.equals("601") ){
			} 
			else if( msgID.equals("602") ){
			} 
			else if( msgID.equals("603") ){
				// Only "603" records carry this flag, at byte 73. 0x31 is the ASCII digit '1'. Any
				// other byte, a short record or another ID gives false.
				ret = files[73];
				if( ret == 0x31 ){
					result = true;
				}
			}
		}catch(NullPointerException e) {
			e.getStackTrace();
		}	
		catch(IndexOutOfBoundsException e) {
			e.getStackTrace();
		}
		catch(Exception e) {
			e.getStackTrace();
		}
		
		return result;
		
	}

	
	/**
	 * カテゴリー取得<br>
	 * 
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	カテゴリー（取得できない場合は"00"）
	 */
	public static String GetCategory( byte[] files ) {

		String msgID = "";
		String strCategory = "";
		String strCategoryDefault = "00";

		try{
			msgID = WMUtility.getMessageID(files);

			if( msgID.equals("601") ){
			} 
			else if( msgID.equals("602") ) {
			} 
			else if( msgID.equals("603") ) {
				// Bytes 26-27 are returned directly. Every other path, including caught
				// exceptions, falls through to "00".
				strCategory = new String(files, 26, 2, "ISO-8859-1");
				// カテゴリーを取得できた場合はカテゴリーを返す
				return strCategory;
			}

		}catch(NullPointerException e) {
			e.getStackTrace();
		}	
		catch(IndexOutOfBoundsException e) {
			e.getStackTrace();
		}
		catch(UnsupportedEncodingException e) {
			e.getStackTrace();
		}
		catch(Exception e) {
			e.getStackTrace();
		}
		
		return strCategoryDefault;
		
	}
	
	
	/**
	 * ブラウザリモコン有無を取得<br>
	 * 値が"1"の場合、ブラウザリモコン画面対応<br>
	 * 値が"0"の場合、ブラウザリモコン画面未対応<br>
	 * 
	 * PJ.DATに対して、GetBrowserRemoconを行う。<br>
	 * 
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	リモコン画面対応可否
	 */
	public static boolean GetBrowserRemocon( byte[] files ) {

		String msgID = "";
		byte ret = 0x30;
		boolean result = false;

		try{
			msgID = WMUtility.getMessageID(files);

			if( msgID.equals("601") ){
			} 
			else if( msgID.equals("602") ){
			} 
			else if( msgID.equals("603") ){
				// Byte 115 of a "603" record, read with the same '1'-means-true rule as the
				// signage flag.
				ret = files[115];
				if( ret == 0x31 ){
					result = true;
				}
			}
		}catch(NullPointerException e) {
			e.getStackTrace();
		}	
		catch(IndexOutOfBoundsException e) {
			e.getStackTrace();
		}
		catch(Exception e) {
			e.getStackTrace();
		}
		
		return result;
		
	}

	
	/**
	 * カンファレンスプロジェクタかどうかを取得<br>
	 * 値が"1"の場合、カンファレンスデバイスに対応<br>
	 * 値が"0"の場合、カンファレンスデバイスに未対応<br>
	 * 
	 * PJ.DATに対して、getConferenceModeを行う。<br>
	 * 
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	カンファレンスデバイス対応可否
	 */
	public static boolean getConferenceMode( byte[] files ) {

		String msgID = "";
		byte ret = 0x30;
		boolean result = false;

		try {
			msgID = WMUtility.getMessageID(files);

			if (msgID.equals("601")) {
			} 
			else if (msgID.equals("602")) {
			} 
			else if (msgID.equals("603")) {
				// Byte 116 of a "603" record; other IDs or a shorter record give false.
				ret = files[116];
				if (ret == 0x31) {
					result = true;
				}
			}
		} 
		catch (NullPointerException e) {
			e.getStackTrace();
		} 
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (Exception e) {
			e.getStackTrace();
		}

		return result;
	}

	
	/**
	 * パスワード設定機能有無を取得<br>
	 * 値が"1"の場合、パスワード設定機能に対応<br>
	 * 値が"0"の場合、パスワード設定機能に未対応<br>
	 * 
	 * PJ.DATに対して、getSetPasswordを行う。<br>
	 * 
	 * @param	byte[] files
	 * 			PJ.DATファイル情報を格納
	 * @return	パスワード設定機能対応可否
	 */
	public static boolean getSetPassword( byte[] files ){

		String msgID = "";
		byte ret = 0x30;
		boolean result = false;

		try {
			msgID = WMUtility.getMessageID(files);

			if (msgID.equals("601")) {
			} 
			else if (msgID.equals("602")) {
			} 
			else if (msgID.equals("603")) {
				// Byte 119 of a "603" record; other IDs or a shorter record give false.
				ret = files[119];
				if (ret == 0x31) {
					result = true;
				}
			}
		} 
		catch (NullPointerException e) {
			e.getStackTrace();
		} 
		catch (IndexOutOfBoundsException e) {
			e.getStackTrace();
		} 
		catch (Exception e) {
			e.getStackTrace();
		}

		return result;
	}

	
	/**
	 * ネットワーク状態からIPアドレスを取得する。
	 * 
	 * @return IPアドレス情報
	 */
	public static List<String> getIPAddresses() throws IOException {
		// Null only when the platform returns no interface enumeration; otherwise a list that may
		// be empty.
		List<String> ipAddrList = null;
		Enumeration<NetworkInterface> list = NetworkInterface
				.getNetworkInterfaces();
		if (list == null)
			return ipAddrList;
		ipAddrList = new ArrayList<String>();
		while (list.hasMoreElements()) {
			NetworkInterface iface = list.nextElement();
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			String name = iface.getName();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (address instanceof Inet4Address) { // IPv4アドレスのみ返す
					String addr = address.getHostAddress();
					// Loopback and unspecified addresses are skipped because no peer can reach
					// them.
					if ("127.0.0.1".equals(addr))
						continue;
					if ("0.0.0.0".equals(addr))
						continue;
					ipAddrList.add(name + "," + addr);
				}
			}
		}
		return ipAddrList;
	}

	
	/**
	 * ネットワーク状態(IPアドレス)を取得する。
	 * 
	 * @return IPアドレス情報
	 */
	public static String getIpAddr() {
		String ipAddr = "";
		try {
			List<String> ipAddrList = getIPAddresses();
			if (ipAddrList == null)
				return "";
			if (ipAddrList.size() <= 0)
				return "";
			// With exactly one address, that address is used whatever its interface name.
			if (ipAddrList.size() == 1) {
				String array[] = ipAddrList.get(0).split(",");
				if (array.length == 2)
					ipAddr = array[1];
			} else {
				// テザリングの場合
				int size = ipAddrList.size();
				for (int i = 0; i < size; i++) {
					String array[] = ipAddrList.get(i).split(",");
					if (array == null)
						continue;
					if (array.length != 2)
						continue;
					if (array[0].equals(TETHER_STR)) // テザリングポイント名で判断
						return array[1];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ipAddr;
	}
	
	/**
	 * ブロードキャストアドレス取得
	 * 
	 * @param ipaddr IPアドレス
	 * @return ブロードキャストアドレス:ネットワーク長
	 */
	public static String getBroadCastAddress(String ipaddr) {
		try {
			// A null ipaddr throws here, and the catch turns it into "".
			if (ipaddr.equals(""))
				return "";
			
			Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
			
			if (ni == null)
				return "";
			
			while( ni.hasMoreElements() ){
				  NetworkInterface vni = ni.nextElement();
				  List<InterfaceAddress> lif = vni.getInterfaceAddresses();
				  for (InterfaceAddress obj : lif) {
					  // 一致するIPアドレス見つけブロードキャストアドレス返す
					  if(true == ipaddr.equals(obj.getAddress().getHostAddress()))
						  return obj.getBroadcast().getHostAddress() + ":" + intToSubMaskString(obj.getNetworkPrefixLength()); 
				  
				  }
			}

			// ネットワークインターフェースが見つからない場合
			// ネットワークアドレスの終端にブロードキャストを行う
			int ip = stringToIpAddr(ipaddr);
			int mask = stringToIpAddr("255.255.255.0");
			int broadcast = ip & mask | (~mask);
			return intToIpString(broadcast) + ":" + intToSubMaskString(24);
		} catch (Exception e) {
		}
		  return "";
	}
	

	/**
	 * int型IPアドレスを文字列に変換
	 * 
	 * @param addr IPアドレス
	 * @return IPアドレス文字列
	 */
	public static String intToIpString(int addr) {
		return ((addr & 0xff)+ "."
				+ ((addr >> 8) & 0xff) + "."
				+ ((addr >> 16) & 0xff) + "." +
				  ((addr >> 24) & 0xff)) ;
	}

	/**
	 * 文字列型IPアドレスをint型に変換
	 * 
	 * @param addrString IPアドレス
	 * @return IPアドレス(int型)
	 */
	public static int stringToIpAddr(String addrString)
			throws UnknownHostException {
		try {
			// The dot is escaped because split takes a regular expression.
			String[] parts = addrString.split("\\.");
			if (parts.length != 4) {
				throw new UnknownHostException(addrString);
			}

			int a = Integer.parseInt(parts[0]);
			int b = Integer.parseInt(parts[1]) << 8;
			int c = Integer.parseInt(parts[2]) << 16;
			int d = Integer.parseInt(parts[3]) << 24;

			return a | b | c | d;
		} catch (NumberFormatException ex) {
			// Non-numeric parts are reported as UnknownHostException, so callers handle a single
			// exception type.
			throw new UnknownHostException(addrString);
		}
	}

	/**
	 * サブネットマスクの文字列表現を返す
	 * 
	 * @param nplength ネットワークアドレス長
	 */
	public static String intToSubMaskString(int nplength) {

		// Prefix lengths outside 0-32 fall back to the /24 mask.
		if (nplength < 0 || 32 < nplength)
			return "255.255.255.0";

		int mask = 0;
		if (nplength != 0) {
			mask = 0x80000000 >> (nplength - 1);
		}

		// maskの各バイトを上位から0 - 255で表現し、"."区切りの文字列に変換
		StringBuffer buf = new StringBuffer();
		int finish = 24;
		// i runs 24, 16, 8, 0, taking the most significant byte first. The string is therefore in
		// normal dotted order, unlike the packed ints.
		for (int i = finish; i >= 0; i -= 8) {
			// maskを1バイトずつ取り出す
			int value = (mask >> i) & 0xff;
			buf.append(value);
			buf.append(".");
		}
		// 最後の"."は不要なので削除
		buf.setLength(buf.length() - 1);
		return buf.toString();
	}

	/**
	 * 同一セグメント判断
	 * 
	 * @param addr1 IPアドレス1
	 * @param addr2 IPアドレス2
	 * @param submask サブネットマスク
	 * @return true:同一セグメント false:異なる
	 */
	public static boolean compSubnetAddress(String addr1, String addr2, String submask) {
		try {
			int address1 = stringToIpAddr(addr1);
			int address2 = stringToIpAddr(addr2);
			int mask = stringToIpAddr(submask); 

			if ((address1 & mask) == (address2 & mask))
				return true;

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return false;

	}
	
    // テザリング時のテザリングポイント名
	public final static String TETHER_STR = "wl0.1";

	/**
	 * ファイルの最終更新(yyyy/MM/dd HH:mm:ss)を取得
	 * @param f ファイルインスタンス
	 * @return "yyyy/MM/dd HH:mm:ss"形式文字列
	 */
	public static String getFileLastModefied(File f) {
		long time = f.lastModified();
		// java.sql.Date is used as a java.util.Date and formatted in the default time zone. A
		// missing file has lastModified 0, so the epoch is printed.
		Date t = new Date(time); 
		// Kept local: SimpleDateFormat is not thread-safe, so it must not become a shared static
		// field.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(t);
	}


	/**
	 * ファイルの最終更新(yyyy/MM/dd HH:mm:ss)を取得
	 * @param path ファイルパス
	 * @return "yyyy/MM/dd HH:mm:ss"形式文字列
	 */
	public static String getFileLastModefied(String path) {
		File f = new File(path);
		return getFileLastModefied(f);
	}
	
	
	/**
	 * ファイルの容量を取得
	 * @param f フアイル
	 * @return ファイルサイズ
	 */
	public static long getFileSize(File f) {
		long flen = 0;
		try {
			// length() gives 0 for a missing file. A null f throws, and the catch leaves 0 as
			// well.
			flen = f.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flen;
	}
	

	/**
	 * ファイルパスを指定してファイル容量を取得
	 * @param path フアイルパス
	 * @return ファイルサイズ
	 */
	public static long getFileSize(String path) {
		return getFileSize(new File(path));
	}
	
	
	/**
	 * Exif情報を取得
	 * 
	 * @param cPath パス
	 * @return ExifInterface 
	 */
	public static ExifInterface	getExif(String cPath)
	{
		ExifInterface exif =  null;
		try {		
			// Null comes back when the file cannot be read, so callers must check it before
			// reading tags.
			exif = new ExifInterface(cPath);
		} catch(IOException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return exif;
	}
	
	
	/**
	 * イメージファイルのサイズ情報を取得
	 * 
	 * @param cPath パス
	 * @return BitmapFactory.Options
	 */
	public static BitmapFactory.Options	getBitmapOptions(String cPath)
	{
		BitmapFactory.Options		imgOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth,
		// outHeight and related fields of imgOptions.
		imgOptions.inJustDecodeBounds = true;		// imgOptionsを設定して、imgを読み込まない
		imgOptions.inDither = false;
		BitmapFactory.decodeFile(cPath, imgOptions);
		
		return imgOptions;
	}
	
	
	public static void MediaScan(final Context c) {

    }
}
