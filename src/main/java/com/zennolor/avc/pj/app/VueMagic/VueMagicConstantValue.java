/*
 * Holds the shared VueMagic constants: port numbers, byte offsets for reading a search reply,
 * fixed byte messages, single-byte command ids, connection modes, the view-mode codes that the
 * range dialog sends, and error codes with matching text.
 */
package com.zennolor.avc.pj.app.VueMagic;

/**
 * 
 * VueMagic機能 定数
 *
 */
public class VueMagicConstantValue {
	/**
	 * The search port is separate from the connection ports below.
	 */
	public static final int VUEMAGIC_SEARCH_PORT = 5600;
	
	/* 問い合わせ／応答関連 */
	public static final int VUEMAGIC_CONNECT_REQ_PORT = 5500;
	/**
	 * Has the same value as VUEMAGIC_CONNECT_REQ_PORT, so the request and the server use one port
	 * number.
	 */
	public static final int VUEMAGIC_CONNECTION_SERVER_PORT = 5500;
	/**
	 * Fixed width of the host-name field; it also sets where the extension field starts.
	 */
	public static final int PJ_VUE_HOST_NAME_LEN = 15;
	
	/* データ　パース */
	public static final int SEARCH_RES_MESSAGE_LEN = 28;
	/**
	 * These positions are byte offsets into a received search reply. The name starts at 28, which
	 * equals SEARCH_RES_MESSAGE_LEN.
	 */
	public static final int SEARCH__RES_MAGIC_POS = 4;
	public static final int SEARCH__RES_NAMELEN_POS = 24;
	public static final int SEARCH__RES_NAME_POS = 28;
	/**
	 * Works out to 28 + 15 = 43, the first byte after a full-width name field.
	 */
	public static final int SEARCH__RES_EXTENSION_POS = SEARCH__RES_NAME_POS + PJ_VUE_HOST_NAME_LEN;
	
	/* 定数 */
	public static final byte[] SEARCH_MSG_UNICAST = {(byte) 0x8c, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte)0x50, (byte) 0x4e, (byte)0x4e, (byte)0x44};
	/**
	 * Differs from SEARCH_MSG_UNICAST only in the second byte (0x00 instead of 0x01).
	 */
	public static final byte[] SEARCH_MSG_BROADCAST = {(byte) 0x8c, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte)0x50, (byte) 0x4e, (byte)0x4e, (byte)0x44};
	public static final byte[] SEARCH_MSG_RES = {(byte) 0x8D};
	/**
	 * getBytes with no charset uses the platform default; for these ASCII letters it gives one
	 * byte per character.
	 */
	public static final byte[] SEARCH_MAGIC_NUMBER = "PNND".getBytes();
	
	/**
	 * Holds the same single byte as STATUS_UPDATE_MSG, wrapped in an array.
	 */
	public static final byte[] CHECK_PJ_STATUS = {(byte) 0x82};
	
	/* _接続要求　1D	PWA	000.001 */
	public static final byte[] SESSION_START_FIRST = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0c, (byte)0x17 };
	public static final byte[] SESSION_START_SECOND = {(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x11, (byte)0x00, (byte)0x00 };
	public static final byte[] SESSION_RES_MESSAGE = "PWA".getBytes();
	public static final byte[] SESSIONN_SEND_PASSWORD = {0x01, 0x00, 0x00, 0x00};
	
	/**
	 * Each char literal becomes one byte, giving 13 bytes; '\6' is a Java octal escape for the
	 * value 6.
	 */
	public static final byte[] SEND_IMAGE_PASSWORD = {'P', 'W', 'A', ' ', '0', '0', '0', '.', '0', '0', '1', '\n', '\6'};
	public static final byte[] SEND_IMAGE_PROTOCOL = "RFB 003.013".getBytes();
	
	public static final byte[] I2SBUFFER_SETTING_CMD = {0x0e, (byte) 0x03, 0x00, 0x00};
	public static final byte[] I2SBUFFER_SETTING_CMD2 = {0x0c, 0x00, 0x02, 0x00, 0x00, 0x00};
	
	/* コマンド */
	public static final byte DISPLAY_UPDATE = (byte) 0x03;			/*  Cmd ID:　Display Update			*/
	
	public static final byte PIXEL_FORMAT_ID = (byte) 0x00;			/*  Cmd ID:　Pixel format			*/
	public static final byte PIXEL_ENCODE_ID = (byte) 0x02;			/*  Cmd ID:　Pixel Encode			*/
	public static final byte AUDIO_SETTING_ID = (byte) 0x0D;		/*	Cmd ID:	Audio Setting			*/
	public static final byte STATUS_UPDATE_MSG = (byte)0x82;		/* 	Cmd ID: ステータス遷移要求		*/
	
	/**
	 * Has the same value as DISPLAY_UPDATE.
	 */
	public static final byte DISPLAY_UPDATE_MSG = (byte) 0x03;		/*	Cmd ID:	Display Update			*/
	public static final byte AUDIO_ENABLE_MSG = (byte) 0x0C;		/*  Cmd ID: Audio Enable			*/
	public static final byte WIN_SIZE_CHANGE = (byte)0x66;			/* 	Cmd ID: 範囲変更要求			*/
	public static final byte KEEP_ALIVE = (byte)0x96;			/*	Cmd ID:	KEEP ALIVE				*/
	public static final byte STATUS_PJ_RECV = 0x70;					/*	Cmd ID:	ステータス遷移応答		*/
	public static final byte MULTI_FIN_RES = 0x6f;					/*	Cmd ID:	マルチライブ終了	To App	*/
	public static final byte WIN_SIZE_CHANGE_RES = 0x65;			/*	Cmd ID:	範囲変更応答		*/
	public static final byte CHANGE_BACKGROUND = (byte)0x86;/*	Cmd	ID:	背景ON OFF応答		*/
	public static final byte DISCONNECT_SESSION = 0x7a;		/*	Cmd	ID: 終了要求			*/
	public static final byte DISCONNECT_RESPONSE = 0x79;	/*	Cmd	ID: 終了応答			*/
	
	/**
	 * This 18-byte message starts with the DISCONNECT_RESPONSE byte 0x79. The 00 literals are
	 * octal zeros in Java.
	 */
	public static final byte[] DISCONNECT_REQUEST = {0x79, 0x01, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
	/**
	 * Its first byte equals MULTI_FIN_RES.
	 */
	public static final byte[] MULTI_FIN = {0x6f, 0x00};

	public static final byte[] CHANGE_POSTION = {0x6e, 0x00};
	
	/*  モード */
	public static final int MODE_OF_CONNECT_NONE		= 0x00;	/* モード　設定無し			*/
	public static final int MODE_OF_CONNECT_FORGOUND	= 0x01;	/* モード　地上ライブ		*/
	public static final int MODE_OF_CONNECT_BACKGROUND	= 0x02;	/* モード　バックグラウンド		*/
	/**
	 * DONE uses the bit 0x10, which is separate from the bits of the foreground and background
	 * values.
	 */
	public static final int MODE_OF_CONNECT_DONE		= 0x10;	/* モード　ライブ作成済み	*/
	
	/**
	 * View-mode codes run from 1 to 7. VueMagicControlDialog.onClick maps each of its seven
	 * buttons to one code, and the center button maps to ALL.
	 */
	public static final int TYPE_OF_VIEW_MODE_ALL = 1;
	public static final int TYPE_OF_VIEW_MODE_LEFT = 2;
	public static final int TYPE_OF_VIEW_MODE_RIGHT = 3;
	public static final int TYPE_OF_VIEW_MODE_LEFT_TOP = 4;
	public static final int TYPE_OF_VIEW_MODE_RIGHT_TOP = 5;
	public static final int TYPE_OF_VIEW_MODE_LEFT_BOTTOM = 6;
	public static final int TYPE_OF_VIEW_MODE_RIGHT_BOTTOM = 7;
	
	/* エラー種別	*/
	public static final int ERROR_TYPE_NONE = 0x0000;
	/**
	 * Every error code except NONE has the 0x8000 bit set.
	 */
	public static final int ERROR_TYPE_UNKNOWN = 0x8000;
	public static final int ERROR_TYPE_CONNECTION = 0x8001;
	public static final int ERROR_TYPE_DISCONNECTION = 0x8002;
	
	/**
	 * There is one text per error code, each named after its constant.
	 */
	public static final String ERROR_TYPE_MSG_NONE = "NONE";
	public static final String ERROR_TYPE_MSG_UNKNOWN = "UNKNOWN";
	public static final String ERROR_TYPE_MSG_CONNECTION = "CONNECTION";
	public static final String ERROR_TYPE_MSG_DISCONNECTION = "DISCONNECTION";
}
