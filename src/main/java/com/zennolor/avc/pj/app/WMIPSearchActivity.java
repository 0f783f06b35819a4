/*
 * Keeps a list of projector entries, persists it as XML in app-private storage, and connects to an
 * entry or opens its web pages. Rows are string maps in m_listdata: xmlParse fills the list
 * through displayToList, and each add, edit, delete or import rewrites default.xml through
 * xmlFileWrite. IPProjectorSearchTask polls ServiceController for one projector's status, then
 * either returns it to the caller with RESULT_OK or offers to update the row. ServiceController
 * callbacks close progress dialogs and finish row actions on the main thread through m_handler.
 * They read m_listposition, which each row action and the import dialog set beforehand.
 */
package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennolor.avc.pj.ActivityDisplay;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WMIPSearchActivity extends Activity implements OnClickListener, IServiceEvent {
	/**
	 * Folder name used in two places: under external storage as the source of the first-start
	 * migration, and under getFilesDir() as the target that onActivityResult copies into.
	 */
	private static final String XML_FOLDER = "projectorinfo";
	/**
	 * Directory that the import list is read from, that xmlParse opens for any name other than
	 * XML_DEFAULT_NAME, and that export writes into.
	 */
	private static final String XML_USER_PATH = "/data/data/com.zennolor.avc.pj/files/projectorinfo";
	/**
	 * Working list kept in the app's own files directory. It is opened with openFileInput and
	 * openFileOutput rather than through XML_USER_PATH, and it is rewritten after every change to
	 * the rows.
	 */
	private static final String XML_DEFAULT_NAME = "default.xml";
	/**
	 * Row-map keys for the web-setting and password flags. VUEMAGIC_WEB_PASSWORD holds the same
	 * text as the "VueMagicIniPassword" key that displayToList writes, so both spellings reach one
	 * entry.
	 */
	private final static String VUEMAGIC_WEB_SETTING = "VueMagicWebSetting";
	private final static String VUEMAGIC_WEB_PASSWORD = "VueMagicIniPassword";

	/**
	 * Register and edit dialog fields. Each call to createRegisterDialog points them at the views
	 * of the newly inflated dialog, and that dialog's watchers, input filter and buttons read
	 * them.
	 */
	private EditText m_edit_name = null;
	private EditText m_edit_IP1 = null;
	private EditText m_edit_IP2 = null;
	private EditText m_edit_IP3 = null;
	private EditText m_edit_IP4 = null;
	/**
	 * Flag values for the entry being registered. createRegisterDialog resets them to defaults
	 * each time it opens, and a successful name confirmation in IPProjectorSearchTask overwrites
	 * them. Regist writes them into the row as strings.
	 */
	private String m_categoryStr = null;
	private String m_signageStr = null;
	private String m_browserRemoconStr = null;
	private String m_browserModeratorStr = null;

	private String m_VueMagicStr = null;
	/**
	 * Unlike the flags above, these two fields are not reset by createRegisterDialog. They keep
	 * whatever the last edit or name confirmation left, and they are null before either has run.
	 */
	private String m_stVueMagicSetPassword = null;
	private String m_sTVueMagicWebBrowser = null;

	/**
	 * Name fields of the register dialog. They are filled from the row or from the projector's
	 * reply, and their text is what Regist saves under "idname" and "pjname".
	 */
	private EditText m_idNameView;
	private EditText m_pjNameView;

	private Button m_btnAdd, m_btnImport, m_btnExport;
	private Button m_btnConfirm, m_btnRegist;

	private Dialog m_register_dialog;
	private IPSearchListAdapter m_adapter;
	/**
	 * One map per row, with the keys idname, pjname, ip, name, category, signage, browserRemocon,
	 * browserModerator, VueMagicMode, VueMagicWebSetting and VueMagicIniPassword. Every value is a
	 * string, and the adapter draws straight from this list.
	 */
	private List<Map<String, String>> m_listdata;
	private ListView m_listView;
	/**
	 * Index of the row an action applies to. It is set before a dialog or search starts and read
	 * when that step finishes. createImportDialog reuses it as the chosen file index, starting
	 * from 0.
	 */
	private int m_listposition;
	/**
	 * Name of the file the list was last loaded from.
	 */
	private String m_stInportFile = "";

	/**
	 * File names offered by the last import dialog. The dialog's OK handler indexes this array
	 * with m_listposition when the user confirms.
	 */
	String[] m_existFileName = null;
	/**
	 * Row currently shown expanded with its action buttons, or -1 when no row is expanded.
	 */
	private int m_SelectItemPosition = -1;


	/**
	 * Created in onCreate. Row buttons call it to start connections, and the ServiceController
	 * callbacks read and clear its different-projector state.
	 */
	PJSearchFeature m_PJSearchFeature = null;
	/**
	 * Holds the most recent search. A new task is created for every search because an AsyncTask
	 * instance can execute only once.
	 */
	private IPProjectorSearchTask m_clPjSearchTask;

	/**
	 * Search kinds for IPProjectorSearchTask. NAME fills the register dialog from the reply.
	 * CONNECT compares the reply with the row at m_listposition and finishes with it on a match.
	 */
	private static final int IPSEARCH_CONFIRM_NAME = 0;
	private static final int IPSEARCH_CONFIRM_CONNECT = 1;

	/**
	 * Message codes for toastMessage.
	 */
	private static final int TOAST_MSG_PROJECT_DETECT = 0;
	private static final int TOAST_MSG_FAILED_CONNECT = 1;
	private static final int TOAST_MSG_IMPORT_SUCCESS = 2;
	private static final int TOAST_MSG_IMPORT_FAILED = 3;
	private static final int TOAST_MSG_EXPORT_SUCCESS = 4;
	private static final int TOAST_MSG_EXPORT_FAILED = 5;

	/**
	 * Error types as delivered to onError. The row buttons also pass the bare codes 7, 9, 11 and
	 * 13 to ConnectProjector, and createConfirmDialog opens a page for 7, 9 and 11.
	 */
	private static final int ERRTYPE_CONNECT = 0;
	private static final int ERRTYPE_REMOCON = 4;
	private static final int ERRTYPE_CONNECT_CHECK = 5;
	private static final int ERRTYPE_WEB_SETTING = 6;

	/**
	 * Error codes that onError handles for the remocon, connect-check and web-setting types.
	 */
	private static final int ERRCODE_CONNECTION = 1;
	private static final int ERRCODE_DESCONNECTED = 2;
	private static final int ERRCODE_RUN_SINGLEMODE = 3;
	private static final int ERRCODE_PASSWORD_ERR = 4;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and shown or dismissed through
	 * showDialog and dismissDialog. The NO_CANCEL variants swallow key-up events and have no
	 * cancel button.
	 */
	private static final int PASSWARD_DIALOG = 0;
	private static final int CONNECT_PROGRESS_DIALOG = 1;
	private static final int CONNECT_PROGRESS_DIALOG_NO_CANCEL = 12;
	private static final int NETWORK_CHANGE_DIALOG = 14;
	private static final int NETWORK_CHANGE_DIALOG_NO_CANCEL = 15;
	/**
	 * Progress dialogs are kept in fields so that callbacks can check isShowing before calling
	 * dismissDialog. Each stays null until onCreateDialog first builds that id.
	 */
	ProgressDialog prgDiag = null;
	ProgressDialog m_prgDiagNoCancel = null;
	ProgressDialog m_NetwordChangeDialog = null;
	ProgressDialog m_NetwordChangeDialogNoCancel = null;

	private boolean m_bDoLiveDialog = false;

	/**
	 * Created while the activity is constructed on the main thread, so its posted runnables run
	 * there. Callbacks and toastMessage use it whenever they need to touch views.
	 */
	private Handler m_handler = new Handler();

	/**
	 * Password dialog views. They are created once by onCreateDialog and reused every time the
	 * managed dialog is shown, which is why every exit path clears the text.
	 */
	EditText text_password = null;
	CheckBox check_password = null;

	/**
	 * Builds the screen, loads the saved list, wires row taps and long presses, and registers with
	 * ServiceController. The listener is removed again in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipsearch);

		// Sets the default result, so leaving without a successful connection reports
		// RESULT_CANCELED to the caller. Only IPProjectorSearchTask replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		m_btnAdd = (Button) this.findViewById(R.id.addIPButton);
		m_btnImport = (Button) this.findViewById(R.id.importButton);
		m_btnExport = (Button) this.findViewById(R.id.exportButton);

		m_btnAdd.setOnClickListener(this);
		m_btnImport.setOnClickListener(this);
		m_btnExport.setOnClickListener(this);

		m_listdata = new ArrayList<Map<String, String>>();
		m_listView = (ListView) this.findViewById(R.id.listView1);
		// The adapter receives m_listdata itself, so rows change by editing that list and calling
		// notifyDataSetChanged. getView draws its own row layout, so the from/to mapping given
		// here does not decide what is shown.
		m_adapter = new IPSearchListAdapter(getApplicationContext(), m_listdata,
				android.R.layout.simple_list_item_2, new String[] { "name",
						"idname" }, new int[] { android.R.id.text1,
						android.R.id.text2 });

		m_listView.setAdapter(m_adapter);

		// Starts from the private default list. A missing file leaves the list empty, because
		// xmlParse then returns false.
		m_stInportFile = XML_DEFAULT_NAME;
		xmlParse(XML_DEFAULT_NAME);

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Tapping the expanded row collapses it, since both inner branches clear the
				// selection. Tapping any other row expands that row instead.
				if(m_SelectItemPosition == position){
					Map<String, String> map = m_listdata.get(position);
					if(map != null)
					{
						m_SelectItemPosition = -1;
					}
					else{
						m_SelectItemPosition = -1;
					}
				}
				else{
					m_SelectItemPosition = position;
				}
				// Redraws every row so that a previously expanded row collapses.
				m_adapter.notifyDataSetChanged();
			}
		});

		// registered for a long click listener.
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered for the edit and delete dialogs, which act on this index after the
				// user picks an option.
				m_listposition = position;
				createEditDialog();
				// Returning true consumes the long press, so it is not also handled as a tap that
				// would toggle the selection.
				return true;
			}
        });

		m_PJSearchFeature = new PJSearchFeature(this, false);
		// The service is started before this activity registers for its callbacks.
		ServiceController.getInstance().startService(getApplicationContext());
		ServiceController.getInstance().addListenter(this);
	}

	/**
	 * Unregisters so that callbacks stop reaching a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ServiceController.getInstance().removeListener(this);
	}

	/**
	 * Appends one row and redraws. The first argument is stored under "idname" and the second
	 * under "pjname". xmlParse passes the <id> text first and the <name> text second, and
	 * xmlFileWrite reads the keys back in the same crossed order, so a save-and-load round trip
	 * keeps <id> as <id>.
	 */
	private void displayToList(String pjname, String idname, String ip, String name
			, String category, String signage,String brwRemocon,String brwModerator
			, String vueMagicMode, String vueMagicWebSetting, String vueMagicIniPassword)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("idname", pjname);
		map.put("pjname", idname);
		map.put("ip", ip);
		map.put("name", name);
		map.put("category", category);
		map.put("signage", signage);
		map.put("browserRemocon",brwRemocon);
		map.put("browserModerator",brwModerator);

		map.put("VueMagicMode",vueMagicMode);
		map.put("VueMagicWebSetting",vueMagicWebSetting);
		map.put("VueMagicIniPassword",vueMagicIniPassword);

		m_listdata.add(map);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Replaces m_listdata with the entries of an XML list file and returns true only when parsing
	 * reaches the end of the document. XML_DEFAULT_NAME is read from private storage with
	 * openFileInput, and any other name from XML_USER_PATH. An empty name or a missing user file
	 * returns false before the list is touched.
	 */
	public boolean xmlParse(String filename)
	{
		File file = null;

		if(filename.length() <= 0){
			return false;
		}
		if(!filename.equals(XML_DEFAULT_NAME)){
			String sdPath = XML_USER_PATH+"/"+filename;
			file = new File(sdPath);
			if(!file.exists()){
				return false;
			}
		}

	    XmlPullParser parser = Xml.newPullParser();
	    Boolean startFlag = false;
	    String pjname = "";
	    String idname = "";
	    String name = "";
	    String ip = "";
	    String tmp_str = "";
	    String category = "";
	    String signage = "";
	    String browserRemocon = "";
	    String browserModerator = "";
		String vuemagicMode = "";
		String vuemagicWebSetting = "";
		String vuemagicIniPassword = "";

		// The list is cleared before the file is opened. A missing default file or a parse error
		// therefore leaves the list empty, or holding only the entries completed before the error.
		m_listdata.clear();
		m_adapter.notifyDataSetChanged();;

		FileInputStream fInStream;
		try {
			// file is still null only when the name is XML_DEFAULT_NAME, because that branch above
			// skipped building a File.
			if(file == null) {
				fInStream = openFileInput(XML_DEFAULT_NAME);
			}
			else {
				fInStream = new FileInputStream(file);
			}

			parser.setInput(fInStream, "UTF-8");

		    try {
			    int eventType = parser.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT){

			        if(eventType == XmlPullParser.START_DOCUMENT){
			            Log.d("XmlPullParser", "Start document");
			        }else if(eventType == XmlPullParser.END_DOCUMENT){
			        	Log.d("XmlPullParser", "End document");
			        }else if(eventType == XmlPullParser.START_TAG){

			            // tmp_str remembers the innermost open tag, and startFlag marks that this
			            // tag has not been closed yet. Together they ensure only text directly
			            // after a start tag is stored.
			            Log.d("XmlPullParser", "Start tag "+parser.getName());
			            tmp_str = parser.getName();
			            startFlag = true;
			        }else if(eventType == XmlPullParser.END_TAG){

			            Log.d("XmlPullParser", "End tag "+parser.getName());
			            // A closing </index> ends one entry. Missing fields get defaults (category
			            // "0", each flag "false"), the row is added, and all fields are reset so
			            // nothing carries into the next entry. Example: an entry with only <id>,
			            // <name>, <ip> and <alias> becomes a row with category "0" and all six
			            // flags "false".
			            if(parser.getName().equals("index")){
			            	if(category.equals("")) {
			            		category = "0";
			            	}
			            	if(signage.equals("")) {
				            	signage = "false";
				            }
				           	if(browserRemocon.equals("")) {
				           		browserRemocon = "false";
				            }
				           	if(browserModerator.equals("")) {
				           		browserModerator = "false";
				            }
				           	if(vuemagicMode.equals(""))	{
				           		vuemagicMode = "false";
				            }
				           	if(vuemagicWebSetting.equals("")) {
				           		vuemagicWebSetting = "false";
				            }
				           	if(vuemagicIniPassword.equals("")) {
				           		vuemagicIniPassword = "false";
				            }
			            	displayToList(pjname, idname, ip, name
			            			, category, signage, browserRemocon, browserModerator,vuemagicMode,vuemagicWebSetting,vuemagicIniPassword);

			            	startFlag = false;
			            	name = "";
			            	pjname = "";
			            	idname = "";
			            	ip = "";
			            	category = "";
			            	signage = "";
			            	browserRemocon = "";
			            	browserModerator = "";
			            	vuemagicMode = "";
			            	vuemagicWebSetting = "";
			            	vuemagicIniPassword = "";
			            }
			            else {
			            	// Any other end tag stops text capture. Whitespace between sibling
			            	// tags is then not stored in the field that was just closed.
			            	startFlag = false;
			            }
			        }else if(eventType == XmlPullParser.TEXT){
			            Log.d("XmlPullParser", "Text "+parser.getText());

			            // Only the tags below are kept. <size>, <group> and unknown tags are read
			            // and dropped, and a repeated tag overwrites the earlier value.
			            if(true == startFlag){
				            if(tmp_str.equals("id")) {
				            	pjname = parser.getText();
				            }
				            else if(tmp_str.equals("name")){
				            	idname = parser.getText();
				            }
				            else if(tmp_str.equals("ip")){
				            	 ip = parser.getText();
				            }
				            else if(tmp_str.equals("alias")){
				            	 name = parser.getText();
				            }
				            else if(tmp_str.equals("category")){
				            	category = parser.getText();
				            	Log.d("xmlParse_category",category);
				            }
				            else if(tmp_str.equals("signage_settings")){
				            	signage = parser.getText();
				            	Log.d("xmlParse_signage",signage);
				            }
				            else if(tmp_str.equals("browser_remocon")){
				            	browserRemocon = parser.getText();
				            }
				            else if(tmp_str.equals("browser_moderator")){
				            	browserModerator = parser.getText();
				            }
				            else if(tmp_str.equals("VueMagicMode")){
				            	vuemagicMode = parser.getText();
				            }
				            else if(tmp_str.equals("VueMagicWebSetting")){
				            	vuemagicWebSetting = parser.getText();
				            }
				            else if(tmp_str.equals("VueMagicIniPassword")){
				            	vuemagicIniPassword = parser.getText();
				            }
			            }
			          }
			           eventType = parser.next();
			      }
			    // Reaching END_DOCUMENT is the only path that returns true.
			    return true;
			    } catch (Exception e) {
			          // Any exception during the walk, including a malformed file, is logged and
			          // the method returns false.
			          Log.d("XmlPullParserSample", "Error");
			          e.printStackTrace();
			    }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

	    return false;
	}

	/**
	 * Serializes every row to XML and returns true on success. When either argument is null it
	 * writes the private default list, otherwise exportpath/exportfilenm. Up to three attempts are
	 * made, and if all fail the target file is deleted so no partial file remains.
	 */
	@SuppressWarnings("resource")
	public boolean xmlFileWrite(String exportpath, String exportfilenm)
	{
		FileOutputStream fileOutputStream = null;
		BufferedWriter br = null;
		boolean ret_flg = true;

		// up to three attempts
		for(int j = 0;j < 3;j++){
			// Built fresh for each attempt, so a retry doesn't append to the text of a failed
			// attempt. The <size> element records the row count; for example, three rows give
			// <size>3</size>.
			String writestr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"+
					"<pj_registration_indexes>\r\n <size>"+m_listdata.size()+"</size>\r\n";
			// Order matters: "&" must be replaced first. Otherwise the "&" inside the later
			// entities would be escaped again, and "<" would end up as "&amp;lt;".
			String ReplaceChars[][] = {{"&","&amp;"},{"<","&lt;"},{">","&gt;"},{"\"","&quot;"},{"'","&apos;"}};
	    	// The row index also restarts for each attempt.
	    	int i = 0;
	    	ret_flg = true;
			try {
				if(null==exportpath || null==exportfilenm )
				{
					// MODE_PRIVATE truncates the existing default list. The whole document is
					// written in one call once it is fully built.
					fileOutputStream = openFileOutput(XML_DEFAULT_NAME, Context.MODE_PRIVATE);

					while(i < m_listdata.size()){
						Map<String, String> map = m_listdata.get(i);
						String pjname = map.get("idname");
						String idname = map.get("pjname");
						String ip = map.get("ip");
						String name = map.get("name");
						String category = map.get("category");
						String signage = map.get("signage");
						String browserRemocon = map.get("browserRemocon");
						String browserModerator = map.get("browserModerator");
						String vueMagicMode = map.get("VueMagicMode");
						String vueMagicWebSetting = map.get("VueMagicWebSetting");
						String vueMagicIniPassword = map.get("VueMagicIniPassword");

						// escape XML special characters
						for(int j1 = 0;j1 < ReplaceChars.length;j1++){
							// Only the id, name, ip and alias values are escaped; the flag fields
							// are written as stored. Example: the alias "A&B" is written as
							// "A&amp;B". A null value in any of these four fields throws, which
							// counts as a failed attempt.
							pjname = pjname.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							idname = idname.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							ip = ip.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							name = name.replace(ReplaceChars[j1][0], ReplaceChars[j1][1]);
						}

		     			// <group> is always written as 6, and xmlParse ignores it when reading the
		     			// file back.
		     			writestr += " <index>\r\n  <id>"+ pjname +
		     							"</id>\r\n  <name>"+idname+
		     							"</name>\r\n  <ip>"+ip+
		     							"</ip>\r\n  <alias>"+name+
		     							"</alias>\r\n  <group>6</group>\r\n  <category>"+category+
		     							"</category>\r\n  <signage_settings>"+signage+
		     							"</signage_settings>\r\n  <browser_remocon>"+browserRemocon+
		     							"</browser_remocon>\r\n  <browser_moderator>"+browserModerator+
		     							"</browser_moderator>\r\n  <VueMagicMode>"+vueMagicMode+
		     							"</VueMagicMode>\r\n  <VueMagicWebSetting>"+vueMagicWebSetting+
		     							"</VueMagicWebSetting>\r\n <VueMagicIniPassword>"+vueMagicIniPassword+
		     							"</VueMagicIniPassword>\r\n </index>\r\n";
		     			i++;
			        }
			        writestr += "</pj_registration_indexes>\r\n";

					// String.getBytes() uses the platform default charset, which on Android is
					// UTF-8, matching the declaration in the header.
					fileOutputStream.write(writestr.getBytes());
					fileOutputStream.close();
					// Set to null so the finally block doesn't close the stream a second time.
					fileOutputStream = null;
				}
				else {
					// mkdir creates only the last directory level. If the parent is missing, the
					// writer below fails and the attempt counts as failed.
					File dirFile = new File(exportpath);
					if(!dirFile.exists()){
						dirFile.mkdir();
					}
					File dstFile = new File(exportpath+"/"+exportfilenm);
					// An existing file with the same name is replaced. The export dialogs ask the
					// user before a name that already exists gets here.
					if(dstFile.exists() == true){
						dstFile.delete();
					}
					dstFile.createNewFile();
					// FileWriter also uses the platform default charset.
					br = new BufferedWriter( new FileWriter(dstFile));

					while(i < m_listdata.size()){
						Map<String, String> map = m_listdata.get(i);
						String pjname = map.get("idname");
						String idname = map.get("pjname");
						String ip = map.get("ip");
						String name = map.get("name");
						String category = map.get("category");
						String signage = map.get("signage");
						String browserRemocon = map.get("browserRemocon");
						String browserModerator = map.get("browserModerator");
						String vueMagicMode = map.get("VueMagicMode");
						String vueMagicWebSetting = map.get("VueMagicWebSetting");
						String vueMagicIniPassword = map.get("VueMagicIniPassword");

						// escape XML special characters
						for(int j1 = 0;j1 < ReplaceChars.length;j1++){
							pjname = pjname.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							idname = idname.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							ip = ip.replaceAll(ReplaceChars[j1][0], ReplaceChars[j1][1]);
							name = name.replace(ReplaceChars[j1][0], ReplaceChars[j1][1]);
						}


		     			writestr += " <index>\r\n  <id>"+ pjname +
		     							"</id>\r\n  <name>"+idname+
		     							"</name>\r\n  <ip>"+ip+
		     							"</ip>\r\n  <alias>"+name+
		     							"</alias>\r\n  <group>6</group>\r\n  <category>"+category+
		     							"</category>\r\n  <signage_settings>"+signage+
		     							"</signage_settings>\r\n  <browser_remocon>"+browserRemocon+
		     							"</browser_remocon>\r\n  <browser_moderator>"+browserModerator+
		     							"</browser_moderator>\r\n  <VueMagicMode>"+vueMagicMode+
		     							"</VueMagicMode>\r\n  <VueMagicWebSetting>"+vueMagicWebSetting+
		     							"</VueMagicWebSetting>\r\n <VueMagicIniPassword>"+vueMagicIniPassword+
		     							"</VueMagicIniPassword>\r\n </index>\r\n";
		     			i++;
			        }
			        writestr += "</pj_registration_indexes>\r\n";
					br.write(writestr);
					br.close();
					br = null;
				}
				ret_flg = true;
			}
			catch(Exception e) {
				e.printStackTrace();
				ret_flg = false;
			}
			finally {
				// Closes whatever an exception left open, then decides the loop's course: a
				// successful attempt breaks out, and a failed one tries again until the third
				// attempt.
				if(fileOutputStream != null){
		                try{
		                	fileOutputStream.close();
		                }
		                catch (IOException e){
		                	e.printStackTrace();
		                }
		                fileOutputStream = null;
		            }
				if(br != null){
		                try{
		                	br.close();
		                }
		                catch (IOException e){
		                	e.printStackTrace();
		                }
		                br = null;
		            }
				if(ret_flg == true){
		            	break;
		            }
			}
		}
		// After three failures the file is removed, so a reader never sees a half-written list.
		// For the default list this means the next xmlParse finds no file and shows an empty list.
		if(ret_flg == false){
			File dstfile;
			if(null==exportpath || null==exportfilenm) {
				dstfile = new File(getFilesDir()+"/"+XML_DEFAULT_NAME);
			}
			else {
				dstfile = new File(exportpath+"/"+exportfilenm);
			}
			if(dstfile.exists() == true){
				dstfile.delete();
			}
		}
		return ret_flg;
	}


	/**
	 * Asks before deleting the row at m_listposition. On OK it keeps ServiceController's
	 * registered position in step with the shorter list, removes the row, collapses any expansion,
	 * saves default.xml, and marks the list as changed since the last export.
	 */
	public void createDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ipsearch_delete);
		builder.setMessage(R.string.ipsearch_delete_msg);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Only the key-up of Back cancels the dialog, so the down and up events of one
                // press don't both act.
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				int l_PrevRegPjPosition = 0;
				l_PrevRegPjPosition = ServiceController.getInstance().getIPSearchRegisterPosition();
				// When the deleted row is at or before the registered position, the registration
				// is re-recorded one index lower. It uses the names and IP of the row currently at
				// that position, read before remove shifts later rows up. Example: registered
				// position 4 and delete row 2 re-register that entry as 3, where it lands.
				if (m_listposition <= l_PrevRegPjPosition) {

					Map<String, String> l_map = m_listdata.get(l_PrevRegPjPosition);
					ServiceController.getInstance().setIPSearchRegister(l_PrevRegPjPosition-1, l_map.get("pjname"), l_map.get("idname"),l_map.get("ip"));
				}

				m_listdata.remove(m_listposition);
				m_SelectItemPosition = -1;
				m_adapter.notifyDataSetChanged();;
				xmlFileWrite(null,null);
				// false records that the list has changed since the last import or export, which
				// makes the next import ask for confirmation.
				setPreferenceForFileExport(false);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Asks whether to connect to the row at m_listposition. The title is
	 * pj_connection_information_title_E, a space and a line break, then str_msg and
	 * pj_connection_information_title. When the first string is empty, the line break goes after
	 * str_msg instead. OK starts IPProjectorSearchTask in CONNECT mode for the row's IP.
	 */
	public void createConnectDialog(String str_msg){
		AlertDialog.Builder l_pcdBuilder = new AlertDialog.Builder(this);

		String l_stTitleMsg = getString(R.string.pj_connection_information_title_E);
		if(null != l_stTitleMsg) {

			if(l_stTitleMsg.equals("")) {
				str_msg = str_msg + "\n";
			}
			else {
				l_stTitleMsg = l_stTitleMsg + ' ' + '\n';
			}
			l_pcdBuilder.setTitle(l_stTitleMsg + str_msg + getString(R.string.pj_connection_information_title));
		}

		l_pcdBuilder.setMessage(getString(R.string.pj_connection_information));
		l_pcdBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                	// m_bDoLiveDialog is cleared on every way out of this dialog: Back, OK and
                	// Cancel.
                	m_bDoLiveDialog = false;
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		l_pcdBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p_diDialog, int p_iID) {
				// m_listposition was set by the row button that opened this dialog.
				Map<String, String> l_mpData = m_listdata.get(m_listposition);


				m_bDoLiveDialog = false;
				if(l_mpData != null) {
					try
					{
						m_clPjSearchTask = new IPProjectorSearchTask(WMIPSearchActivity.this,l_mpData.get("ip"),IPSEARCH_CONFIRM_CONNECT);
						m_clPjSearchTask.execute();

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		l_pcdBuilder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p_diDialog, int id) {
				m_bDoLiveDialog = false;
			}
		});
		l_pcdBuilder.setCancelable(false);
		l_pcdBuilder.show();
	}

	/**
	 * Shows a delete prompt naming the pressed row, built from its map's toString followed by the
	 * delete message. Both buttons only cancel the dialog, and m_listdata is not changed here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo acmiInfo = (AdapterContextMenuInfo) menuInfo;
		ListView neuListView = (ListView) v;

		AlertDialog.Builder adbDialog = new AlertDialog.Builder(this);
		adbDialog.setTitle(getString(R.string.ipsearch_delete));
		adbDialog.setMessage(neuListView.getItemAtPosition(acmiInfo.position)
				.toString()
				+ getString(R.string.ipsearch_delete_msg));

		adbDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p_diDialog, int p_iID) {
				p_diDialog.cancel();
			}
		});
		adbDialog.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p_diDialog, int p_iID) {
				p_diDialog.cancel();
			}
		});

		AlertDialog adDialog = adbDialog.create();
		adDialog.show();
	}

	/**
	 * Offers Edit (index 0) and Delete (index 1). Edit reopens the register dialog prefilled from
	 * the row at m_listposition; Delete asks for confirmation first.
	 */
	public void createEditDialog(){
		String[] data = new String[] { getText(R.string.ipsearch_edit).toString(), getText(R.string.ipsearch_delete).toString() };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ipsearch_edit_title);
		builder.setItems(data, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dia, int idx) {
	        	if (idx == 0){
					dia.cancel();
					createRegisterDialog(true);
	        	}
	            else if (idx == 1){
	            	dia.cancel();
					createDeleteDialog();
	            }
	        }
	    });
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });

		builder.setCancelable(true);

		builder.create().show();
	}

	/**
	 * Shows the add/edit dialog. edit=true prefills from the row at m_listposition, and Regist
	 * then replaces that row; edit=false starts empty and appends. Confirm asks the projector at
	 * the typed IP for its names and flags. Regist saves the list and closes the dialog.
	 */
	public void createRegisterDialog(final boolean edit){
        //read layout
        LayoutInflater factory = LayoutInflater.from(this);
        final View layout = factory.inflate(R.layout.custom_dialog,
                (ViewGroup)findViewById(R.id.layout_root));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //component
        m_edit_name = (EditText)layout.findViewById(R.id.edit_name);
        m_edit_IP1 = (EditText)layout.findViewById(R.id.edit_IP1);
        m_edit_IP2 = (EditText)layout.findViewById(R.id.edit_IP2);
        m_edit_IP3 = (EditText)layout.findViewById(R.id.edit_IP3);
        m_edit_IP4 = (EditText)layout.findViewById(R.id.edit_IP4);
        m_btnConfirm = (Button)layout.findViewById(R.id.button_ipsearch_confirm);
        m_btnRegist = (Button)layout.findViewById(R.id.button_ipsearch_regist);

        m_idNameView = (EditText)layout.findViewById(R.id.text_idName);
        m_pjNameView = (EditText)layout.findViewById(R.id.text_pjName);

        // Defaults for a new entry. The edit branch below overwrites each value for which the row
        // holds non-empty text.
        m_categoryStr = "0";

        m_signageStr = "false";
        m_browserRemoconStr = "false";
        m_browserModeratorStr = "false";

        m_VueMagicStr = "false";

        if(edit) {
        	Map<String, String> map = m_listdata.get(m_listposition);
			if(map != null) {
				if(map.get("name") != null && !map.get("name").equals("")) {
					m_edit_name.setText(map.get("name"));
				}

				if(map.get("ip") != null) {
					// The stored IP is split on dots. Anything other than exactly four parts, for
					// example "10.0.0", leaves the octet fields empty.
					String[] addr = map.get("ip").split("\\.");
					if(4 == addr.length){
						m_edit_IP1.setText(addr[0]);
						m_edit_IP2.setText(addr[1]);
						m_edit_IP3.setText(addr[2]);
						m_edit_IP4.setText(addr[3]);
					}
				}

				if(map.get("idname") != null && !map.get("idname").equals("")) {
					m_idNameView.setText(map.get("idname"));
				}

				if(map.get("pjname") != null && !map.get("pjname").equals("")) {
					m_pjNameView.setText(map.get("pjname"));
				}

				if(map.get("category") != null && !map.get("category").equals("")) {
					m_categoryStr = map.get("category");
				}

				if(map.get("signage") != null && !map.get("signage").equals("")) {
					m_signageStr = map.get("signage");
				}

				if(map.get("browserRemocon") != null && !map.get("browserRemocon").equals("")) {
					m_browserRemoconStr = map.get("browserRemocon");
				}

				if(map.get("browserModerator") != null && !map.get("browserModerator").equals("")) {
					m_browserModeratorStr = map.get("browserModerator");
				}

				if(map.get("VueMagicMode") != null && !map.get("VueMagicMode").equals("")) {
					m_VueMagicStr = map.get("VueMagicMode");
				}

				if(map.get("VueMagicIniPassword") != null && !map.get("VueMagicIniPassword").equals("")) {
					m_stVueMagicSetPassword = map.get("VueMagicIniPassword");
				}

				if(map.get(VUEMAGIC_WEB_SETTING) != null && !map.get(VUEMAGIC_WEB_SETTING).equals("")) {
					m_sTVueMagicWebBrowser = map.get(VUEMAGIC_WEB_SETTING);
				}

				// A VueMagicMode row shows "----" as its id. Saving an edited VueMagicMode row
				// therefore stores "----" under "idname".
				if(true == Boolean.TRUE.toString().equals(m_VueMagicStr)) {
					m_idNameView.setText("----");
				}
			}
        }

        // Sets the initial button state before any typing; the watchers below re-check it after
        // each edit.
        ipConnectButtonEnable();

        m_edit_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				ipConnectButtonEnable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

        m_edit_IP1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				ipConnectButtonEnable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

        m_edit_IP2.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				ipConnectButtonEnable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

        m_edit_IP3.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				ipConnectButtonEnable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

        m_edit_IP4.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				ipConnectButtonEnable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});


        // The phone class with the decimal flag asks for a numeric keypad. The filter below still
        // decides what is accepted.
        m_edit_IP1.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_edit_IP2.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_edit_IP3.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        m_edit_IP4.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// One filter serves all four octet fields. It computes the text that would result, a, and
		// accepts only digits giving 0 to 255. A lone or double zero is accepted. A
		// three-character value with a leading zero is rewritten without that zero, and a full
		// three-digit value moves focus on. Non-blank, non-digit keys are never inserted.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {

				String strCurrent = dest.toString();

				View ipDialogView = layout.findFocus();

				EditText ipEditText = getFocusedView(ipDialogView);

	            if (source.toString().matches("^[0-9]+$"))
				{
					// Example: field "25" with "6" typed at the end gives a = "256". That exceeds
					// 255, so returning "" rejects the key.
					String a = strCurrent.substring(0, dstart) + source + strCurrent.substring(dend);
	                int b = Integer.parseInt(a);

	                if (0 == b && a.length() < 3)
					{
						return source;
					}
	                else if ( b < 0 || b > 255)
					{
						return "";
					}
					else
					{
						if(a.length() >= 3)
						{
							// drop the leading zero and move on to the next field
							if(true == a.startsWith("0"))
							{
								// Example: "01" plus "2" gives a = "012" and b = 12, so the field
								// becomes "12"; "000" becomes "0". setText runs this filter again
								// over the whole old text, and that pass accepts the new value
								// unchanged.
								String str = "" + b;
								setTextWithChangeFocus(str, ipEditText);

							    checkMoveFocusOfText(layout, "" + b);
								return "";
							}
						    // Example: "19" plus "2" moves focus to the next field, and "192" is
						    // still kept in this one.
						    checkMoveFocusOfText(layout, "" + b);
						}
					}
					return source;
			    }
				else
				{
					// An empty source is a deletion. Returning "" still lets it happen because the
					// replacement is empty either way, and focus stays put.
					Log.d("Test",String.valueOf(source.length()));
	                // a non-blank, non-numeric key moves the focus to the next field
	                if (source.length() != 0 && !source.toString().matches("^[ ]+$"))
					{
				    	checkMoveFocusOfText(layout, strCurrent);
					}
					return "";
				}
			}
		};

		// The same filter instance works for every field because it looks up the focused field
		// each time it runs.
		m_edit_IP1.setFilters(filters);
		m_edit_IP2.setFilters(filters);
		m_edit_IP3.setFilters(filters);
		m_edit_IP4.setFilters(filters);

		m_btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built from the four fields with no further checks. The button is enabled only
				// when all four fields are non-empty.
				String ip_addr = m_edit_IP1.getText().toString() + "." +
						m_edit_IP2.getText().toString() + "." +
						m_edit_IP3.getText().toString() + "." +
						m_edit_IP4.getText().toString();

				if(ip_addr != null) {
					try
					{
						// NAME mode: when the reply arrives, onPostExecute fills the id and name
						// fields and the flag fields that Regist will save.
						m_clPjSearchTask = new IPProjectorSearchTask(WMIPSearchActivity.this,ip_addr,IPSEARCH_CONFIRM_NAME);
						m_clPjSearchTask.execute();

					}catch(Exception e){
						e.printStackTrace();
					}
				}

			}
		});

		m_btnRegist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = m_edit_name.getText().toString();
				String ip_addr = m_edit_IP1.getText().toString() + "." +
						m_edit_IP2.getText().toString() + "." +
						m_edit_IP3.getText().toString() + "." +
						m_edit_IP4.getText().toString();
				String idname = m_idNameView.getText().toString();
				String pjname = m_pjNameView.getText().toString();

				// Edit replaces the row with a fresh map using the same keys that displayToList
				// writes. Add appends through displayToList, whose crossed parameter order puts
				// idname and pjname back under their own keys.
				if(edit) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("idname", idname);
					map.put("pjname", pjname);
					map.put("ip", ip_addr);
					map.put("name", name);
					map.put("category", m_categoryStr);
					map.put("signage", m_signageStr);
					map.put("browserRemocon", m_browserRemoconStr);
					map.put("browserModerator", m_browserModeratorStr);

					map.put("VueMagicMode",m_VueMagicStr);
					map.put("VueMagicIniPassword",m_stVueMagicSetPassword);
					map.put(VUEMAGIC_WEB_SETTING,m_sTVueMagicWebBrowser);

					m_listdata.set(m_listposition, map);

					m_SelectItemPosition = -1;
					m_adapter.notifyDataSetChanged();;
				}
				else {
					displayToList(idname, pjname, ip_addr, name
							, m_categoryStr, m_signageStr, m_browserRemoconStr, m_browserModeratorStr,m_VueMagicStr,m_sTVueMagicWebBrowser,m_stVueMagicSetPassword);
				}

				// Every change is saved at once and marks the list as not yet exported.
				xmlFileWrite(null,null);
				setPreferenceForFileExport(false);

				m_register_dialog.dismiss();

			}
		});

		// The same dialog serves add and edit; only the title and Regist's branch differ.
		builder.setTitle(edit ? getString(R.string.ipsearch_edit) : getString(R.string.ipsearch_regist));
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				Log.d("","setNegativeButton");
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setView(layout);
		builder.setCancelable(false);
		// Kept in a field so that Regist's click handler, which is not a dialog button, can
		// dismiss it.
		m_register_dialog = builder.create();
		m_register_dialog.show();
	}

	/**
	 * Lets the user pick one of the listed files. If the list is empty or unchanged since the last
	 * import or export (preference true, also the default), the file loads at once. Otherwise the
	 * choice goes to createImportConfirmDialog. m_listposition holds the chosen index and starts
	 * at 0 to match the preselected item.
	 */
	private void createImportDialog(String[] filelist) {
		m_listposition = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ipsearch_import));
		builder.setSingleChoiceItems(filelist,
				m_listposition, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_listposition = which;
					}
		});
		builder.setPositiveButton(getString(R.string.ipsearch_import), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(getPreferenceForFileExport() == true || m_listdata.size() == 0){

					boolean bFileparse = true;
					// m_existFileName was filled by onClick just before this dialog opened.
					m_stInportFile = m_existFileName[m_listposition];
					// The loaded list is copied into default.xml right away, and the export flag
					// is set true because the list now matches a file. ServiceController's
					// registered position is cleared because the rows were replaced.
					bFileparse = xmlParse(m_stInportFile);
					xmlFileWrite(null,null);
					setPreferenceForFileExport(true);

					m_SelectItemPosition = -1;

					ServiceController.getInstance().clearIPSearchRegister();

					dialog.cancel();

					// A failed parse still overwrites default.xml with whatever xmlParse left
					// behind, which may be an empty list.
					if(bFileparse) {
						toastMessage(TOAST_MSG_IMPORT_SUCCESS);

					}
					else {
						toastMessage(TOAST_MSG_IMPORT_FAILED);
					}

				} else {

					dialog.cancel();

					createImportConfirmDialog();
				}

			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown when XML_USER_PATH doesn't exist or holds no file ending in ".xml".
	 */
	private void createImportErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ipsearch_import));
		builder.setMessage(R.string.ipsearch_import_error_msg);
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Second step of import when the current list has unexported changes. It loads the file chosen
	 * in createImportDialog, read from m_existFileName at m_listposition, exactly as the direct
	 * path does.
	 */
	private void createImportConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ipsearch_import));
		builder.setMessage(R.string.ipsearch_import_confirm_msg);
		builder.setPositiveButton(getString(R.string.ipsearch_import), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				boolean bFileparse = true;
				m_stInportFile = m_existFileName[m_listposition];
				bFileparse = xmlParse(m_stInportFile);
				xmlFileWrite(null,null);
				setPreferenceForFileExport(true);

				m_SelectItemPosition = -1;

				ServiceController.getInstance().clearIPSearchRegister();

		        if(bFileparse) {
		        	toastMessage(TOAST_MSG_IMPORT_SUCCESS);
				}
				else {
					toastMessage(TOAST_MSG_IMPORT_FAILED);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for an export name, prefilled with defstr, and writes the list to XML_USER_PATH as that
	 * name plus ".xml". If such a file already exists, it asks first.
	 */
	private void createExportDialog(String defstr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The filter judges the text that would result: more than 16 characters, or a leading dot,
		// is refused. Example: typing "a/b" is rejected as a whole, while "PJList0001" (10
		// characters) passes.
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String strCurrent = dest.toString();
				String a = strCurrent.substring(0, dstart) + source + strCurrent.substring(dend);

				// at most 16 characters, no leading dot, no characters invalid in file names
				if(a.length() > 16){
					return "";
				}
				else if(a.startsWith(".")){
					return "";
				}
				else {
					String[] p = {":", ";", "/", (char)Integer.decode("0x005c").intValue()+"", (char)Integer.decode("0x00A5").intValue()+"",  "|",",", "*", "?", "\"","<",">"};
					for (int i = 0; i < p.length; i++){
						// Forbidden characters are searched for only in the typed piece; the
						// length and dot checks use the resulting text.
						if (source.toString().indexOf(p[i]) != -1) return "";
					}

					return source;
				}
		}}});

		editText.setText(defstr);
		builder.setTitle(getString(R.string.ipsearch_export));
		builder.setMessage(getString(R.string.ipsearch_export_msg));
		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String writepath = XML_USER_PATH;
				String writefile = editText.getText().toString();

				// Hides the keyboard before the dialog goes away.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				// An existing file with the same name sends the user to createExportConfirmDialog,
				// which can return here with the typed name.
				if(getExportFileExist(writepath,writefile+".xml") ==true){
					dialog.cancel();
					createExportConfirmDialog(writefile);
				}
				else {
					boolean bFileWrite = true;

					bFileWrite = xmlFileWrite(writepath, writefile+".xml");

					// Set after the write regardless of its result. true lets the next import
					// proceed without confirmation.
					setPreferenceForFileExport(true);

					dialog.cancel();

					if(bFileWrite) {
						toastMessage(TOAST_MSG_EXPORT_SUCCESS);
					}
					else {
						toastMessage(TOAST_MSG_EXPORT_FAILED);
					}
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown when export is pressed while the list is empty.
	 */
	private void createExportErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ipsearch_export));
		builder.setMessage(R.string.ipsearch_export_error_msg);
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Overwrite confirmation. OK writes over tmpstr.xml, with xmlFileWrite deleting the old file
	 * first. Cancel reopens the name dialog with tmpstr so the user can choose another name.
	 */
	private void createExportConfirmDialog(final String tmpstr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ipsearch_export));
		builder.setMessage(getString(R.string.ipsearch_export_confirm_msg));
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				boolean bFileWrite = true;

				bFileWrite = xmlFileWrite(XML_USER_PATH,tmpstr+".xml");
				setPreferenceForFileExport(true);

				dialog.cancel();

				if(bFileWrite) {
					toastMessage(TOAST_MSG_EXPORT_SUCCESS);
				}
				else {
					toastMessage(TOAST_MSG_EXPORT_FAILED);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				createExportDialog(tmpstr);
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown when a connect search found a projector at the row's IP whose names don't match the
	 * row. OK replaces the row with what the projector reported, keeping the user's alias, saves
	 * the list, and searches again. A second search that returns the same status then matches and
	 * finishes the activity.
	 */
	private void createConnectConfirmDialog(final ProjectorStatus tmpstatus) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ipsearch_connect_confirm_msg));
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int category = 0;
				// Parsing and reformatting normalizes the category, for example "03" becomes "3".
				// A non-numeric category throws NumberFormatException.
				category = Integer.parseInt(tmpstatus.getCategory());
				Map<String, String> map = new HashMap<String, String>();
				map.put("idname", tmpstatus.getPjName());
				map.put("pjname", tmpstatus.getName());
				map.put("ip", tmpstatus.getPjIpAddr());
				map.put("name", (String) m_listdata.get(m_listposition).get("name"));
				map.put("category", String.valueOf(category));
				map.put("signage", String.valueOf(tmpstatus.getSignageSetting()));
				map.put("browserRemocon", String.valueOf(tmpstatus.getBrowserRemocon()));
				map.put("browserModerator", String.valueOf(tmpstatus.getConferenceMode()));
				map.put("VueMagicMode",String.valueOf(tmpstatus.getVueMagicMode()));
				map.put("VueMagicIniPassword", String.valueOf(tmpstatus.getSetPassword()));
				map.put(VUEMAGIC_WEB_SETTING, String.valueOf(tmpstatus.setExitWebForVueMagic()));
				m_listdata.set(m_listposition, map);

				xmlFileWrite( null,null);
				setPreferenceForFileExport(false);

				dialog.cancel();

				try
				{
					m_clPjSearchTask = new IPProjectorSearchTask(WMIPSearchActivity.this,tmpstatus.getPjIpAddr(),IPSEARCH_CONFIRM_CONNECT);
					m_clPjSearchTask.execute();

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when both the directory and path/writefile exist.
	 */
	private boolean getExportFileExist(String path,String writefile){
		File dirfile = new File(path);
		boolean bRet = false;

		if(dirfile.exists() == true){
			File filename = new File(path+"/"+writefile);
			if(filename.exists() == true){
				bRet= true;
			}
		}
		return bRet;
	}

	/**
	 * Dispatches the three toolbar buttons. Add opens an empty register dialog. Import lists the
	 * .xml files in XML_USER_PATH, or shows an error dialog when there are none or the folder is
	 * missing. Export needs at least one row.
	 */
	public void onClick(View v) {
		if (v == m_btnAdd) {
			createRegisterDialog(false);
		}
		else if (v == m_btnImport) {
			File file = new File(XML_USER_PATH);
			if(file.exists() == true) {
				FilenameFilter filter = getFileExtensionFilter(".xml");
				File[] existFile = file.listFiles(filter);

				if(existFile.length != 0) {
					String[] existFileName= new String[existFile.length];
					for(int i = 0;i< existFile.length;i++){
						File exist_file = existFile[i];

						existFileName[i] = exist_file.getName();
					}
					// Stored so the import dialog's OK handler can map the chosen index back to a
					// file name.
					m_existFileName= existFileName;
					createImportDialog(existFileName);
				}
				else {
					createImportErrorDialog();
				}
			}
			else {
				createImportErrorDialog();
			}
		}
		else if (v == m_btnExport) {
			if(m_listdata.size() != 0) {
				createExportDialog(getExportDefaultFileName());
			}
			else {
				createExportErrorDialog();
			}
		}
	}

	/**
	 * Suggests "PJList" plus a four-digit number one higher than the highest PJListNNNN.xml in
	 * XML_USER_PATH. Example: PJList0001.xml and PJList0003.xml give PJList0004, and no such files
	 * give PJList0000.
	 */
	private String getExportDefaultFileName() {
		File file = new File(XML_USER_PATH);
		FilenameFilter filter = null;
		File[] existFile;
		File exist_file;
		String existFileName;
		List<Integer> searchList = null;
		Integer searchLastNum = -1;
		int searchLastNum1 = 0;
		searchList = new ArrayList<Integer>();

		if (file.exists() == true) {
			filter = getFileExtensionFilter(".xml");
			existFile = file.listFiles(filter);

			for (int i = 0; i < existFile.length; i++) {
				exist_file = existFile[i];
				existFileName = exist_file.getName();
				// The dot in the pattern matches any character. substring(6, 10) takes the four
				// digits after "PJList".
				if (existFileName.matches("PJList[0-9]{4}.xml")) {
					try {
						searchLastNum1 = Integer.parseInt(existFileName.substring(6, 10));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						searchLastNum1 = 0;
					}
					catch (IndexOutOfBoundsException e1){
						e1.printStackTrace();
						searchLastNum1 = 0;
					}

					if (searchLastNum < searchLastNum1) {
						searchLastNum = searchLastNum1;
					}
					// Every matching number is kept for the gap search below.
					searchList.add(searchLastNum1);
				}
			}
		}

		// when PJList9999 is taken, use the first gap in the numbering
		if (9999 == searchLastNum) {
			// Example: the numbers 1, 2, 3 and 9999 sort into that order. The scan stops when 9999
			// isn't 3 + 1, so the suggestion is PJList0004. A gap below the lowest number, such as
			// a missing 0000, isn't considered.
			Collections.sort(searchList);
			searchLastNum1 = searchList.get(0);
			for (int i = 1; i < searchList.size(); i++) {
				if ((searchLastNum1 + 1) != searchList.get(i)) {
					break;
				}
				searchLastNum1 = searchList.get(i);
			}
			searchLastNum = searchLastNum1 + 1;
		} else {
			searchLastNum = searchLastNum + 1;
		}

		// Reached only when 0000 through 9999 are all taken. 9999 + 1 is capped at 9999, so the
		// suggestion names an existing file and export asks before overwriting it.
		if (9999 < searchLastNum) {
			searchLastNum = 9999;
		}

		// Pads to four digits, for example 4 becomes "0004".
		DecimalFormat df = new DecimalFormat("0000");
		String fileNumber = df.format(searchLastNum);

		return "PJList" + fileNumber;
	}

	/***********************
	 * Enables or disables the confirm and register buttons.
	 **********************/
	public void ipConnectButtonEnable() {
		// Confirm needs all four octets; Register additionally needs a non-empty name. Example:
		// 192, 168, 0 and an empty fourth field disable both buttons.
		String name = m_edit_name.getText().toString();
		String ip1 = m_edit_IP1.getText().toString();
		String ip2 = m_edit_IP2.getText().toString();
		String ip3 = m_edit_IP3.getText().toString();
		String ip4 = m_edit_IP4.getText().toString();
		if ((ip1.length() == 0) || (ip2.length() == 0) || (ip3.length() == 0) || (ip4.length() == 0)) {
			m_btnConfirm.setEnabled(false);
			m_btnRegist.setEnabled(false);
		}
		else {
			m_btnConfirm.setEnabled(true);
			if(name.length() != 0) {
				m_btnRegist.setEnabled(true);
			}
			else {
				m_btnRegist.setEnabled(false);
			}

		}
	}

	/**
	 * Maps the focused view to its octet field by id. Returns null when focus is on any other
	 * view.
	 */
	private EditText getFocusedView(View ipDialogView){
		EditText ipEditText = null;
		int id = ipDialogView.getId();

		if(id == R.id.edit_IP1) ipEditText = m_edit_IP1;
		else if(id == R.id.edit_IP2) ipEditText = m_edit_IP2;
		else if(id == R.id.edit_IP3) ipEditText = m_edit_IP3;
		else if(id == R.id.edit_IP4) ipEditText = m_edit_IP4;

		return ipEditText;
	}

	/**
	 * Predicts the field text after inserting source. At position 0 source is prepended; at
	 * position 1 in a two-character field it goes between the two characters; otherwise it is
	 * appended. Example: field "12", source "5", dstart 1 gives "152". The middle case splits the
	 * field's bytes, so it assumes one byte per character.
	 */
	private String getInputEditText(CharSequence source, int dstart, EditText ipEditText) {
		String result = null;
		if(dstart == 0) {
			result = source.toString() + ipEditText.getText().toString();
		}
		else if(dstart == 1 && ipEditText.getText().toString().length() == 2){

			byte[] origin = ipEditText.getText().toString().getBytes();
			String one = null;
			String two = null;
			try {
				one = new String(origin,0,1,"ISO-8859-1");
				two = new String(origin,1,1, "ISO-8859-1");
				result = one + source.toString() +two;
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			}
		}
		else {
			result = ipEditText.getText().toString() + source.toString();
		}

		return result;
	}

	/**
	 * Replaces the field's text with currentIp.
	 */
	private void setTextWithChangeFocus(String currentIp, EditText ipEditText) {

		String newString = new String(currentIp.getBytes());
		ipEditText.setText(newString);

	}

	/**
	 * Moves focus from the focused octet field to the next one. The fourth field, or any other
	 * focused view, wraps to the first field.
	 */
	private void checkMoveFocusOfText(View ipDialogView, String currentIp) {
		View view = ipDialogView.findFocus();
		EditText currentFocusText = null;
		EditText nextFocusText = null;

		if(view.getId() == R.id.edit_IP1) {
			currentFocusText = m_edit_IP1;
			nextFocusText = m_edit_IP2;
		}
		else if(view.getId() == R.id.edit_IP2){
			currentFocusText = m_edit_IP2;
			nextFocusText = m_edit_IP3;
		}
		else if(view.getId() == R.id.edit_IP3){
			currentFocusText = m_edit_IP3;
			nextFocusText = m_edit_IP4;
		}
		else {
			currentFocusText = m_edit_IP4;
			nextFocusText = m_edit_IP1;
		}

		moveFocusOfText(currentFocusText, nextFocusText);
	}

	/**
	 * Turning focusability off on the current field makes it give up focus.
	 * setFocusableInTouchMode(true) makes it focusable again at once, so the user can still tap
	 * back into it.
	 */
	private void moveFocusOfText(EditText currentFocusText, EditText nextFocusText) {

		currentFocusText.setFocusable(false);
		currentFocusText.setFocusableInTouchMode(true);
		nextFocusText.requestFocus();
		nextFocusText.setFocusable(true);
		nextFocusText.setFocusableInTouchMode(true);

	}

	/**
	 * Case-sensitive suffix match: "list.XML" is not accepted for ".xml".
	 */
	public static FilenameFilter getFileExtensionFilter(String extension) {
			final String _extension = extension;

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					return name.endsWith(_extension);
				}
			};
			return filter;
	}

	/**
	 * Stores in the "RegisterIP" preferences whether the list matches an imported or exported file
	 * (true) or has changed since (false). Mode 0 is MODE_PRIVATE.
	 */
	private void setPreferenceForFileExport(boolean bsetflg){
		SharedPreferences.Editor editor = getSharedPreferences("RegisterIP",0).edit();
		editor.putBoolean("FileExport",bsetflg);
		editor.commit();
	}
	/**
	 * Defaults to true when never set, so a first import proceeds without confirmation.
	 */
	private boolean getPreferenceForFileExport(){
		SharedPreferences test_store_config = getSharedPreferences("RegisterIP",MODE_PRIVATE);

		if( test_store_config.getBoolean("FileExport", true) == true){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Posts the toast to the main thread, so this can be called from any callback. An unknown code
	 * shows nothing. Import and export results use the larger 3000 duration argument.
	 */
	private void toastMessage(final int msg_code){

		m_handler.post(new Runnable() {
			@Override
			public void run() {
		        switch(msg_code){
		        case TOAST_MSG_PROJECT_DETECT :
		        	new QuickToastTask(getApplicationContext(),R.string.no_projector_detected,1600).execute("");
		        	break;
		        case TOAST_MSG_FAILED_CONNECT :
		        	new QuickToastTask(getApplicationContext(),R.string.failed_to_connect,1600).execute("");
		        	break;
		        case TOAST_MSG_IMPORT_SUCCESS :
		        	new QuickToastTask(getApplicationContext(),R.string.ipsearch_import_success_msg,3000).execute("");
		        	break;
		        case TOAST_MSG_IMPORT_FAILED :
		        	new QuickToastTask(getApplicationContext(),R.string.ipsearch_import_faild_msg,3000).execute("");
		        	break;
		        case TOAST_MSG_EXPORT_SUCCESS :
		        	new QuickToastTask(getApplicationContext(),R.string.ipsearch_export_success_msg,3000).execute("");
		        	break;
		        case TOAST_MSG_EXPORT_FAILED :
		        	new QuickToastTask(getApplicationContext(),R.string.ipsearch_export_faild_msg,3000).execute("");
		        	break;
		    	}
			}
		});
	}

	/**
	 * Looks up one projector by IP in the background while a spinner is shown. doInBackground asks
	 * ServiceController to search and polls for the status, and onPostExecute acts on it according
	 * to m_kind. Back, the dialog's cancel and its button each call cancel(true), after which
	 * onCancelled runs instead of onPostExecute.
	 */
	class IPProjectorSearchTask extends AsyncTask<Object, Object, Object>{
		private ProgressDialog m_diag;
		/**
		 * True from onPreExecute until the search ends; every exit path clears it.
		 */
		private boolean m_isAlive = false;
		private String m_ipAddr = null;
		private int m_kind;

		public IPProjectorSearchTask(Context context, String ipAddr, int kind) {
			// Built with the activity context passed in, because a dialog needs an activity
			// window.
			m_diag = new ProgressDialog(context);
			m_ipAddr = ipAddr;
			m_kind = kind;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_isAlive = true;
			m_diag.setTitle(getString(R.string.app_name));
			m_diag.setMessage(getString(R.string.pj_searching));

			m_diag.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back is handled on key-down here and consumed, which cancels the task.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							m_isAlive = false;
							cancel(true);
							return true;
						}
					}
					return false;
				}
			});

			m_diag.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface paramDialogInterface) {
					m_isAlive = false;
					cancel(true);
				}
			});

			m_diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_isAlive = false;
					cancel(true);
				}
			});


			m_diag.setIndeterminate(false);
			m_diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable by the default Back handling, so cancelling goes only through the
			// listeners above.
			m_diag.setCancelable(false);
			m_diag.show();
		}

		public boolean IsAlive()
		{
			return m_isAlive;
		}

		@Override
		protected Object doInBackground(Object... args) {
			ProjectorStatus status = null;
			try
			{
				// Starts the one-off search, then polls every 1 ms until a status arrives,
				// ServiceController reports the search finished, or the task is cancelled.
				ServiceController.getInstance().pjOneSearch(m_ipAddr);
				while(true)
				{
					status = ServiceController.getInstance().getProjectorOneStatus();
					if (status != null)
					{
						break;
					}
					else if(status == null && true ==(ServiceController.getInstance().getOneSearchStatus())){
							// A finished search with no status means nothing answered at that IP,
							// so null is returned.
							break;
					}
					else if(isCancelled() == true){
						break;
					}

					// cancel(true) interrupts this thread. The sleep then throws, and the catch
					// ends the loop with status still null.
					Thread.sleep(1);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Cleared on the worker thread too, so IsAlive turns false as soon as polling stops.
			m_isAlive = false;
			return status;
		}

		/**
		 * Closes the spinner; any search result is discarded.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (m_diag != null && m_diag.isShowing() == true)
			{
				try
				{
					m_diag.dismiss();
				}
				catch(IllegalArgumentException e)
				{
					// dismiss throws this when the dialog's window is no longer attached.
					e.printStackTrace();
				}
			}
			m_isAlive = false;

			m_bDoLiveDialog = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			ProjectorStatus status = (ProjectorStatus) result;

			// The dialog-in-progress flag is cleared before acting on the result.
			m_bDoLiveDialog = false;

			if (m_diag != null && m_diag.isShowing() == true)
			{
				try
				{
					m_diag.dismiss();
				}
				catch(IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}

			if (status != null)
			{
				// NAME mode fills the open register dialog. The id field shows "----" for a
				// VueMagicMode projector, and the flag fields take the projector's values so that
				// Regist saves them.
				if(m_kind == IPSEARCH_CONFIRM_NAME) {
					if(m_idNameView != null) {
						if(true == status.getVueMagicMode()) {
							m_idNameView.setText("----");
						}
						else {
							m_idNameView.setText(status.getPjName());
						}

					}
					if(m_pjNameView != null) {
						m_pjNameView.setText(status.getName());
					}

					// The integer round trip normalizes the category, for example "05" becomes
					// "5". A non-numeric value throws here on the main thread.
					m_categoryStr = String.valueOf(Integer.parseInt(status.getCategory()));
					m_signageStr = String.valueOf(status.getSignageSetting());
					m_browserRemoconStr = String.valueOf(status.getBrowserRemocon());
					m_browserModeratorStr = String.valueOf(status.getConferenceMode());
					m_VueMagicStr = String.valueOf(status.getVueMagicMode());
					m_stVueMagicSetPassword = String.valueOf(status.getSetPassword());
					m_sTVueMagicWebBrowser = String.valueOf(status.setExitWebForVueMagic());
				}
				else if(IPSEARCH_CONFIRM_CONNECT == m_kind){
					// CONNECT mode compares the reply with the row at m_listposition. A
					// VueMagicMode projector matches on name and IP alone; others also need the id
					// to match. On a match the row index is registered, the status is returned
					// with ConnectKind 1, and the screen finishes. Otherwise the user is asked to
					// update the row.
					Map<String, String> map = m_listdata.get(m_listposition);
					if(map != null) {

						if((true == status.getVueMagicMode()) && (status.getName() != null &&
								status.getName().equals(map.get("pjname")) &&
								status.getPjIpAddr() != null && status.getPjIpAddr().equals(map.get("ip")))
								) {
							int l_iID = m_listposition;

			        		ServiceController.getInstance().setIPSearchRegister(l_iID, status.getName(), status.getPjName(), status.getPjIpAddr());
			        		Intent intent = new Intent();
			                intent.putExtra("PJStatus",(Parcelable) status);
			                intent.putExtra("ConnectKind",1);
			        		setResult(RESULT_OK, intent);
			        		finish();
						}
						else if(status.getName() != null && status.getName().equals(map.get("pjname")) &&
								status.getPjName() != null && status.getPjName().equals(map.get("idname")) &&
								status.getPjIpAddr() != null && status.getPjIpAddr().equals(map.get("ip")))
						{
							int l_iID = m_listposition;

			            	ServiceController.getInstance().setIPSearchRegister(l_iID, status.getName(), status.getPjName(), status.getPjIpAddr());
			            	Intent intent = new Intent();
			                intent.putExtra("PJStatus",(Parcelable) status);
			                intent.putExtra("ConnectKind",1);
			        		setResult(RESULT_OK, intent);
			        		finish();
						}
						else {
							createConnectConfirmDialog(status);
						}
					}
				}
			}
			else
			{
				// With no status, NAME mode reports that no projector was detected and CONNECT
				// mode reports that connecting failed.
				if(m_kind == IPSEARCH_CONFIRM_NAME) {
					toastMessage(TOAST_MSG_PROJECT_DETECT);
				}
				else if(IPSEARCH_CONFIRM_CONNECT == m_kind){
					toastMessage(TOAST_MSG_FAILED_CONNECT);
				}
			}

			m_isAlive = false;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Draws each row from m_listdata and the currently connected projector. A row takes one of
	 * three forms: expanded with action buttons for the selected non-VueMagicMode row, the
	 * VueMagicMode layout, or the plain collapsed layout. Views are recycled, so each form must
	 * set every visibility it depends on.
	 */
	public class IPSearchListAdapter extends SimpleAdapter{

		private LayoutInflater inflater;

		public IPSearchListAdapter(Context context, List<? extends Map<String, ?>> data
			,int resource, String[] from, int[] to) {

			super(context, data, resource, from, to);
			inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Reads m_listdata by position; it is the same list the adapter was built with.
			final Map<String, String> item = m_listdata.get(position);
			ProjectorStatus pjStatus;
			boolean is_connected = false;

			if(view == null) {
				view = inflater.inflate(R.layout.ipsearchrow, null);
			}

			if(item != null) {
				// A row counts as connected when the connected projector's name, id and IP equal
				// the row's and ServiceController confirms this position as the registered one.
				ProjectorStatus l_ps = ServiceController.getInstance().getConnectedProjector();
				if(l_ps != null && l_ps.getName() != null &&
						l_ps.getName().equals(item.get("pjname")) &&
						l_ps.getPjName() != null && l_ps.getPjName().equals(item.get("idname")) &&
						l_ps.getPjIpAddr() != null && l_ps.getPjIpAddr().equals(item.get("ip")) &&
						true == ServiceController.getInstance().checkIPSearchRegister(
								position, l_ps.getName(), l_ps.getPjName(), l_ps.getPjIpAddr())) {
					is_connected = true;
				}
				String name = "";
				if(item.get("name") != null) {
					name = (String)item.get("name");
				}
				// A status built from the row's strings for the buttons to use. Missing keys leave
				// the empty defaults, and a flag becomes true only for the exact text "true".
				pjStatus = new ProjectorStatus("","","","","",false,"",0,"",false,"",false);
				if(item.get("pjname") != null) {
					pjStatus.setName((String)item.get("pjname"));
				}
				if(item.get("idname") != null) {
					pjStatus.setPjName((String)item.get("idname"));
				}
				if(item.get("ip") != null) {
					pjStatus.setPjIpAddr((String)item.get("ip"));
				}
				if(item.get("category") != null) {
					int category = 0;
					// Throws NumberFormatException for a non-numeric category.
					category = Integer.parseInt((String)item.get("category"));
					pjStatus.setCategory(String.valueOf(category));
				}
				if(item.get("signage") != null) {
					if((((String)item.get("signage"))).equals("true")) {
						pjStatus.setSignageSetting(true);
					}
				}
				if(item.get("browserRemocon") != null) {
					if((((String)item.get("browserRemocon"))).equals("true")) {
						pjStatus.setBrowserRemocon(true);
					}
				}
				if(item.get("browserModerator") != null) {
					if((((String)item.get("browserModerator"))).equals("true")) {
						pjStatus.setConferenceMode(true);
					}
				}
				boolean bVMEnable = false;

				if(item.get("VueMagicMode") != null && (((String)item.get("VueMagicMode"))).equals(Boolean.TRUE.toString())) {
					pjStatus.setVueMagicMode(true);
					bVMEnable = true;
				}
				else {
					pjStatus.setVueMagicMode(false);
				}

				// The web and password flags are read only for VueMagicMode rows; other rows keep
				// the constructor's values.
				if(true ==  bVMEnable) {
					if(item.get(VUEMAGIC_WEB_SETTING) != null && (((String)item.get(VUEMAGIC_WEB_SETTING))).equals(Boolean.TRUE.toString())) {
						pjStatus.setSetExitWebForVueMagic(true);
					}
					else {
						pjStatus.setSetExitWebForVueMagic(false);
					}

					if(item.get(VUEMAGIC_WEB_PASSWORD) != null && (((String)item.get(VUEMAGIC_WEB_PASSWORD))).equals(Boolean.TRUE.toString())) {
						pjStatus.setSetPassword(true);
					}
					else {
						pjStatus.setSetPassword(false);
					}
		       	}

				// item_upper is the collapsed part and item_bottom the expanded part. When both
				// exist, each branch below leaves exactly one of them visible.
				View connect_info1 = view.findViewById(R.id.item_upper);
				View connect_info2 = view.findViewById(R.id.item_bottom);

				// Expanded layout: used only for the selected row, and never for a VueMagicMode
				// row, which has its own layout below.
				if((m_SelectItemPosition != -1) && (m_SelectItemPosition == position) && (false==pjStatus.getVueMagicMode())){

					TextView pjNameView2 = (TextView)view.findViewById(R.id.text_ipsearch_name2);
					ImageView connect_check_button = (ImageView)view.findViewById(R.id.connect_button);
					ImageView connect_check = (ImageView)view.findViewById(R.id.connect_check_button);
					ImageView web_setting_button = (ImageView)view.findViewById(R.id.web_setting_button);
					ImageView signage_setting_button = (ImageView)view.findViewById(R.id.signage_setting_button);
					ImageView browser_remocon_buton = (ImageView)view.findViewById(R.id.browser_remocon_button);
					ImageView browser_moderator_buton = (ImageView)view.findViewById(R.id.browser_moderator_button);
					View connect_check_button_layout = (View)view.findViewById(R.id.connect_check_button_layout);
					View signage_setting_button_layout = (View)view.findViewById(R.id.signage_setting_button_layout);
					final View browser_remocon_buton_layout = (View)view.findViewById(R.id.browser_remocon_button_layout);
					View browser_remocon_spacer = (View)view.findViewById(R.id.browser_remocon_spacer);
					View browser_moderator_buton_Layout = (View)view.findViewById(R.id.browser_moderator_button_Layout);
					if(connect_info1 != null && connect_info2 != null) {
						connect_info1.setVisibility(View.GONE);
						connect_info2.setVisibility(View.VISIBLE);
					}

					// A view recycled from a VueMagic row has these hidden. Here the layouts
					// below decide what shows.
					connect_check.setVisibility(View.VISIBLE);
					signage_setting_button.setVisibility(View.VISIBLE);
					browser_remocon_buton.setVisibility(View.VISIBLE);
					browser_moderator_buton.setVisibility(View.VISIBLE);
					view.findViewById(R.id.ipsearch_web_layout).setVisibility(View.VISIBLE);

					if(pjNameView2 != null) {
						pjNameView2.setText(name);
						if(is_connected == true) {
							// The connected row's alias is drawn in pj_select, every other row's
							// in white.
							pjNameView2.setTextColor((getResources().getColor(R.color.pj_select)));
						}
						else {
							pjNameView2.setTextColor((Color.WHITE));
						}

					}

					// The signage flag shows both the connect-check and signage buttons. Browser
					// remocon has its own flag, and the web and moderator buttons also depend on
					// the id below.
					if(pjStatus.getSignageSetting() == true) {
						connect_check_button_layout.setVisibility(View.VISIBLE);;
						signage_setting_button_layout.setVisibility(View.VISIBLE);;
					}
					else {
						connect_check_button_layout.setVisibility(View.GONE);;
						signage_setting_button_layout.setVisibility(View.GONE);;
					}

					if(pjStatus.getBrowserRemocon() == true) {
						browser_remocon_buton_layout.setVisibility(View.VISIBLE);;
					}
					else {
						browser_remocon_buton_layout.setVisibility(View.GONE);;
					}

					if(web_setting_button != null)
					{
						// getPjName holds the row's "idname" value. A blank id hides the web
						// button.
						if(pjStatus.getPjName().trim().length() == 0){
							web_setting_button.setVisibility(View.GONE);
						}
						else{
							web_setting_button.setVisibility(View.VISIBLE);
						}
					}

					if(browser_moderator_buton_Layout != null){
						// The moderator button needs both a non-blank id and the moderator flag.
						if(pjStatus.getPjName().trim().length() == 0){
							browser_moderator_buton_Layout.setVisibility(View.GONE);
						}
						else{

							if(true == pjStatus.getConferenceMode()){
								browser_moderator_buton_Layout.setVisibility(View.VISIBLE);
							}
							else{
								browser_moderator_buton_Layout.setVisibility(View.GONE);
							}
						}
					}

					// On a connected row the connect button does nothing. On other rows it opens
					// createConnectDialog with a label built from the alias and id.
					if(connect_check_button != null) {
						if(is_connected == true) {
							connect_check_button.setOnClickListener(null);
						}
						else {
							connect_check_button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
					            	m_listposition = position;
					            	StringBuffer str_msg = new StringBuffer();

					                if(item != null){
					                	String stPjName = (String)item.get("name");

					                	if((stPjName != null) && (!stPjName.equals(""))) {
						                	str_msg.append("'");

						                	// Alias truncation: a name longer than 9 characters
						                	// keeps its first 8 plus an ellipsis, so "ProjectorA1"
						                	// becomes "Projecto…", while exactly 9 stays whole.
						                	// The message becomes 'Projecto…' (id), with the id
						                	// part only when it is non-empty.
						                	if(stPjName.length() > 9) {
						                		str_msg.append(stPjName.substring(0, 8));
						                		str_msg.append("\u2026");
						                	}
						                	else {
					                		str_msg.append(stPjName);
						                	}

						                	str_msg.append("' ");

						                	String stEqPjName = (String)item.get("idname");
						                	if((stEqPjName != null) && (!stEqPjName.equals(""))) {
						                		str_msg.append("(");

						                		str_msg.append(stEqPjName);

						                		str_msg.append(")");
						                	}
					                	}
					                }
					            	createConnectDialog(str_msg.toString());
								}
							});
						}
					}

					// Each action button records its row in m_listposition and asks
					// PJSearchFeature to connect with a code for the action. The result comes back
					// through onConnectCheckStart, onWebSettingStart or onError, which read that
					// index.
					if(connect_check != null) {
						connect_check.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(m_PJSearchFeature != null){

									m_listposition = position;
									m_PJSearchFeature.ConnectProjector(pjStatus,ERRTYPE_CONNECT_CHECK);
								}
							}
						});
					}

					if(web_setting_button != null)
					{
						web_setting_button.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(m_PJSearchFeature != null){

									m_listposition = position;
									// Passed as a bare code. createConfirmDialog opens the root
									// page for 7, /signage for 9 and the remocon page for 11.
									m_PJSearchFeature.ConnectProjector(pjStatus,7);
								}
							}});
					}

					if(signage_setting_button != null)
					{
						signage_setting_button.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(m_PJSearchFeature != null){

					        		m_listposition = position;
									m_PJSearchFeature.ConnectProjector(pjStatus,9);
								}
							}
						});
					}

					if(browser_remocon_buton != null)
					{
						browser_remocon_buton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(m_PJSearchFeature != null){
					        		m_listposition = position;
									m_PJSearchFeature.ConnectProjector(pjStatus,11);
								}
							}
						});
					}

					if(browser_moderator_buton != null)
					{
						browser_moderator_buton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(m_PJSearchFeature != null){
					        		m_listposition = position;

									m_PJSearchFeature.ConnectProjector(pjStatus,13);
								}
							}
						});
					}
				}
				else
				{
					// VueMagicMode layout: the signage, moderator and check buttons are all
					// hidden, and the web and remocon buttons appear only when the web-setting
					// flag is true.
					if(true == pjStatus.getVueMagicMode()) {

						TextView pjNameView = (TextView)view.findViewById(R.id.text_ipsearch_name1);
						TextView pjNameView2 = (TextView)view.findViewById(R.id.text_ipsearch_name2);
						TextView textPjname = (TextView)view.findViewById(R.id.text_ipsearch_pjname1);
						TextView textIdname = (TextView)view.findViewById(R.id.text_ipsearch_idname);
						ImageView connect_check_button = (ImageView)view.findViewById(R.id.connect_button);
						ImageView connect_check = (ImageView)view.findViewById(R.id.connect_check_button);
						ImageView web_setting_button = (ImageView)view.findViewById(R.id.web_setting_button);
						ImageView signage_setting_button = (ImageView)view.findViewById(R.id.signage_setting_button);
						ImageView browser_remocon_buton = (ImageView)view.findViewById(R.id.browser_remocon_button);
						ImageView browser_moderator_buton = (ImageView)view.findViewById(R.id.browser_moderator_button);
						View connect_check_button_layout = (View)view.findViewById(R.id.connect_check_button_layout);
						View signage_setting_button_layout = (View)view.findViewById(R.id.signage_setting_button_layout);
						View web_setting_button_layout  =(View)view.findViewById(R.id.ipsearch_web_layout);
						final View browserRemocon = (View)view.findViewById(R.id.browser_remocon_button_layout);
						View browser_moderator_buton_Layout = (View)view.findViewById(R.id.browser_moderator_button_Layout);
						final Map<String, String> itemtmp = item;

						ImageView DisconectButton = (ImageView)view.findViewById(R.id.disconnectButton);

						connect_check_button_layout.setVisibility(View.GONE);;
						connect_check.setVisibility(View.GONE);
						signage_setting_button_layout.setVisibility(View.GONE);;
						signage_setting_button.setVisibility(View.GONE);
						browser_moderator_buton_Layout.setVisibility(View.GONE);;
						browser_moderator_buton.setVisibility(View.GONE);
						browserRemocon.setVisibility(View.GONE);;
						web_setting_button_layout.setVisibility(View.GONE);

						// The selected VueMagicMode row shows the lower part and the others show
						// the upper part, in both cases without the action buttons of the expanded
						// layout.
						if(connect_info1 != null && connect_info2 != null) {
							if((m_SelectItemPosition != -1)&&(m_SelectItemPosition == position)){
								connect_info1.setVisibility(View.GONE);
								connect_info2.setVisibility(View.VISIBLE);
							}
							else{
								connect_info1.setVisibility(View.VISIBLE);
								connect_info2.setVisibility(View.GONE);
							}
						}

						// a VueMagic projector is matched by name and IP only
						if((null != l_ps) && (true == l_ps.getVueMagicMode())) {

							if((l_ps.getName() != null) && (l_ps.getName().equals(itemtmp.get("pjname")) &&
									l_ps.getPjIpAddr() != null && l_ps.getPjIpAddr().equals(itemtmp.get("ip"))) &&
									(true == ServiceController.getInstance().checkIPSearchRegister(
											position, l_ps.getName(),
											l_ps.getPjName(), l_ps.getPjIpAddr()))
							) {
								is_connected = true;
							}
						}
						else {
							// Without a connected VueMagicMode projector this row never shows as
							// connected, overriding the check made at the top of getView.
							is_connected = false;
						}

						if(pjNameView != null) {

							pjNameView.setText(name);
							if(is_connected == true) {
								pjNameView.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								pjNameView.setTextColor((Color.WHITE));
							}
						}

						if(pjNameView2 != null) {
							pjNameView2.setText(name);
							if(is_connected == true) {
								pjNameView2.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								pjNameView2.setTextColor((Color.WHITE));
							}
						}

						if(textPjname != null) {
							textPjname.setText(pjStatus.getName().trim());
							if(is_connected == true) {
								textPjname.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								textPjname.setTextColor((Color.WHITE));
							}
						}

						if(textIdname != null) {

							// The id is always shown as "----" for these rows.
							textIdname.setText("----");
							if(is_connected == true) {
								textIdname.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								textIdname.setTextColor((Color.WHITE));
							}
						}

						if(connect_check_button != null) {
							if(is_connected == true) {
								// When connected, the connect button runs a fresh CONNECT search
								// for the row's IP. On a match that search returns the status to
								// the caller again.
								connect_check_button.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										m_listposition = position;
										Map<String, String> map = (Map<String, String>)m_listdata.get(m_listposition);
										m_bDoLiveDialog = false;
										if(map != null) {
											try
											{
												m_clPjSearchTask = new IPProjectorSearchTask(WMIPSearchActivity.this,(String)map.get("ip"),IPSEARCH_CONFIRM_CONNECT);
												m_clPjSearchTask.execute();

											}catch(Exception e){
												e.printStackTrace();
											}
										}
									}
								});
							}
							else {
								connect_check_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
						            	m_listposition = position;
						            	StringBuffer str_msg = new StringBuffer();

						                if(itemtmp != null){
						                	String stPjName = (String)itemtmp.get("name");

						                	if((stPjName != null) && (!stPjName.equals(""))) {
							                	str_msg.append("'");

							                	if(stPjName.length() > 9) {
							                		str_msg.append(stPjName.substring(0, 8));
							                		str_msg.append("\u2026");
							                	}
							                	else {
						                		str_msg.append(stPjName);
							                	}

							                	str_msg.append("' ");

							                	String stEqPjName = (String)itemtmp.get("idname");
							                	if((stEqPjName != null) && (!stEqPjName.equals(""))) {
							                		str_msg.append("(");

							                		str_msg.append(stEqPjName);

							                		str_msg.append(")");
							                	}
						                	}
						                }


						            	createConnectDialog(str_msg.toString());
									}
								});
							}
						}

						if(browser_remocon_buton != null) {
							if (true == pjStatus.setExitWebForVueMagic()) {
								browserRemocon.setVisibility(View.VISIBLE);;
								browser_remocon_buton.setVisibility(View.VISIBLE);
								final ProjectorStatus status = pjStatus;
								browser_remocon_buton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// A set password blocks browser access and reports the
										// error through PJSearchFeature. Otherwise the remocon
										// page at the row's IP opens.
										if(true == status.getSetPassword()) {
											m_PJSearchFeature.connectPasswordError();
										}
										else {
											Uri uri = Uri.parse("http://" + status.getPjIpAddr() + getString(R.string.browser_remocon_url));
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									}
								});
							}
							else {
								browserRemocon.setVisibility(View.GONE);;
								browser_remocon_buton.setVisibility(View.GONE);
							}
						}

						if(web_setting_button != null) {
							if (true == pjStatus.setExitWebForVueMagic()) {
								web_setting_button_layout.setVisibility(View.VISIBLE);
								web_setting_button.setVisibility(View.VISIBLE);
								final ProjectorStatus status = pjStatus;
								web_setting_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if(true == status.getSetPassword()) {
											m_PJSearchFeature.connectPasswordError();
										}
										else {
											Uri uri = Uri.parse("http://" + status.getPjIpAddr());
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									}
								});
							}
							else {
								web_setting_button_layout.setVisibility(View.GONE);
								web_setting_button.setVisibility(View.GONE);
							}
						}

						// Disconnect is offered only on the connected row. Other rows hide it and
						// drop the listener, so a recycled view can't trigger a disconnect.
						if(DisconectButton != null){
							if(is_connected== true){
								DisconectButton.setVisibility(View.VISIBLE);
								DisconectButton.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if(m_PJSearchFeature != null){

											m_PJSearchFeature.DisconnectProjector();
										}
									}
								});
							}
							else{
								DisconectButton.setVisibility(View.GONE);
								DisconectButton.setOnClickListener(null);
							}
						}

					}
					else {

						// Collapsed layout for ordinary rows: alias, name and id in the upper
						// part, and the web button only when the id is non-blank.
						final ProjectorStatus status = pjStatus;
						final Map<String, String> itemtmp = item;

						TextView pjNameView = (TextView)view.findViewById(R.id.text_ipsearch_name1);
						TextView textPjname = (TextView)view.findViewById(R.id.text_ipsearch_pjname1);
						TextView textIdname = (TextView)view.findViewById(R.id.text_ipsearch_idname);
						ImageView connect_check_button = (ImageView)view.findViewById(R.id.connect_button);
						ImageView web_setting_button = (ImageView)view.findViewById(R.id.web_setting_button);
						ImageView DiconnectButton = (ImageView)view.findViewById(R.id.disconnectButton);
						View web_setting_button_layout  =(View)view.findViewById(R.id.ipsearch_web_layout);

						if(connect_info1 != null && connect_info2 != null) {
							connect_info1.setVisibility(View.VISIBLE);
							connect_info2.setVisibility(View.GONE);
						}

						if(pjNameView != null) {
							pjNameView.setText(name);
							if(is_connected == true) {
								pjNameView.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								pjNameView.setTextColor((Color.WHITE));
							}
						}

						if(textPjname != null) {
							textPjname.setText(status.getName().trim());
							if(is_connected == true) {
								textPjname.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								textPjname.setTextColor((Color.WHITE));
							}
						}

						if(textIdname != null) {

							textIdname.setText(status.getPjName().trim());
							if(is_connected == true) {
								textIdname.setTextColor((getResources().getColor(R.color.pj_select)));
							}
							else {
								textIdname.setTextColor((Color.WHITE));
							}
						}

						if(web_setting_button != null)
						{
							// A blank id hides both the web button and its layout.
							if(status.getPjName().trim().length() == 0){
								web_setting_button.setVisibility(View.GONE);
							}
							else{
								web_setting_button.setVisibility(View.VISIBLE);
							}
						}

						if(web_setting_button_layout != null)
						{
							if(status.getPjName().trim().length() == 0){
								web_setting_button_layout.setVisibility(View.GONE);
							}
							else{
								web_setting_button_layout.setVisibility(View.VISIBLE);
							}
						}

						if(connect_check_button != null) {
							if(is_connected == true) {
								connect_check_button.setOnClickListener(null);
							}
							else {
								connect_check_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
						            	m_listposition = position;
						            	StringBuffer str_msg = new StringBuffer();

						                if(itemtmp != null){
						                	String stPjName = (String)itemtmp.get("name");

						                	if((stPjName != null) && (!stPjName.equals(""))) {
							                	str_msg.append("'");

							                	if(stPjName.length() > 9) {
							                		str_msg.append(stPjName.substring(0, 8));
							                		str_msg.append("\u2026");
							                	}
							                	else {
						                		str_msg.append(stPjName);
							                	}

							                	str_msg.append("' ");

							                	String stEqPjName = (String)itemtmp.get("idname");
							                	if((stEqPjName != null) && (!stEqPjName.equals(""))) {
							                		str_msg.append("(");

							                		str_msg.append(stEqPjName);

							                		str_msg.append(")");
							                	}
						                	}
						                }
						            	createConnectDialog(str_msg.toString());
									}
								});
							}
						}

						//DisConnect
						if(DiconnectButton != null){
							if(is_connected== true){
								DiconnectButton.setVisibility(View.VISIBLE);
								DiconnectButton.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if(m_PJSearchFeature != null){

											m_PJSearchFeature.DisconnectProjector();
										}
									}
								});
							}
							else{
								DiconnectButton.setVisibility(View.GONE);
								DiconnectButton.setOnClickListener(null);
							}
						}
					}
				}
			}
			return view;
		}
	}

	/**
	 * Asks to update the row at m_listposition with the status a projector reported for a row
	 * action, then finishes that action. kind decides what follows: 7 opens the root page, 9
	 * /signage, 11 the remocon page, and ERRTYPE_CONNECT_CHECK sends the 607 command. Any other
	 * kind only updates and saves the row.
	 */
	private void createConfirmDialog(final ProjectorStatus tmpstatus,final int kind) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ipsearch_connect_confirm_msg));
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(null == tmpstatus)
				{
					return;
				}
				int category = 0;
				category = Integer.parseInt(tmpstatus.getCategory());
				Map<String, String> map = new HashMap<String, String>();
				map.put("idname", tmpstatus.getPjName());
				map.put("pjname", tmpstatus.getName());
				map.put("ip", tmpstatus.getPjIpAddr());
				// The alias stays the user's; every other field comes from the projector.
				map.put("name", (String) m_listdata.get(m_listposition).get("name"));
				map.put("category", String.valueOf(category));
				map.put("signage", String.valueOf(tmpstatus.getSignageSetting()));
				map.put("browserRemocon", String.valueOf(tmpstatus.getBrowserRemocon()));
				map.put("browserModerator", String.valueOf(tmpstatus.getConferenceMode()));

				map.put("VueMagicMode",String.valueOf(tmpstatus.getVueMagicMode()));
				map.put("VueMagicIniPassword",String.valueOf(tmpstatus.getSetPassword()));
				map.put("VueMagicWebSetting",String.valueOf(tmpstatus.setExitWebForVueMagic()));

				m_listdata.set(m_listposition, map);

				// A connect check keeps the row expanded; other actions collapse it.
				if(kind != ERRTYPE_CONNECT_CHECK){
					m_SelectItemPosition = -1;
				}

				m_adapter.notifyDataSetChanged();;

				// Saved and marked as changed since the last export, like any other edit.
				xmlFileWrite(null,null);
				setPreferenceForFileExport(false);

				dialog.cancel();

				if(kind == 7) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + tmpstatus.getPjIpAddr()));
					startActivity(intent);
				}
				else if(kind == 9) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + tmpstatus.getPjIpAddr() + "/signage"));
					startActivity(intent);
				}
				else if(kind == 11) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + tmpstatus.getPjIpAddr() + getString(R.string.browser_remocon_url)));
					startActivity(intent);
				}
				else if(kind == ERRTYPE_CONNECT_CHECK) {
					// The command goes to the projector's reported IP, which the row now stores.
					ServiceController.getInstance().send607Command(tmpstatus.getPjIpAddr());
				}
			}
		});

		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True until updateFirstFlag stores "done" under "first"; an absent key reads as empty.
	 */
	private boolean getFirstFlag()
	{
		SharedPreferences test_store_config = getSharedPreferences("AppStart",MODE_PRIVATE);
		if(true == test_store_config.getString("first", "").isEmpty()){

			return true;
		}
		else {

			return false;
		}
	}
	private void updateFirstFlag()
	{
		SharedPreferences.Editor editor = getSharedPreferences("AppStart",0).edit();
		editor.putString("first","done");
		editor.commit();
	}

	/**
	 * True when the projectorinfo folder on external storage exists. When storage isn't mounted
	 * the path stays empty, and a File with an empty path doesn't exist, so the result is false.
	 */
	private boolean getOldUser()
	{
		boolean bRet = false;
		String oldFolderString = "";
        String state = Environment.getExternalStorageState();

        if(state.equals(Environment.MEDIA_MOUNTED)){

            oldFolderString =  Environment.getExternalStorageDirectory() + "/" +"projectorinfo";
        }
        File oldFolerFile = new File(oldFolderString);
        if(oldFolerFile.exists() == true)
        {
        	bRet = true;
        }

        return bRet;
	}

    /**
     * Tells ActivityDisplay this screen is in front, re-arms PJSearchFeature's network callback,
     * and on the very first start migrates lists from external storage.
     */
    @Override
    protected void onResume() {

		super.onResume();

		ActivityDisplay.getInstance().setWmIpSearchActivityOnResume();

		if(null != m_PJSearchFeature)
		{
			m_PJSearchFeature.setNetworkCallback();
		}

		// on first start, bring over the lists an older version kept on external storage
       boolean IsFirst = getFirstFlag();
       boolean IsOldUser = getOldUser();

		if(IsFirst == true)
		{
			if(IsOldUser == true)
			{
				// From API 30 the old folder is reached through the system folder picker, starting
				// at that folder, and onActivityResult copies what the user grants. Older versions
				// copy the folder directly into XML_USER_PATH.
				if (Build.VERSION.SDK_INT >= 30) {

					Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:projectorinfo");
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
					startActivityForResult(intent, CODE_DOC_READ);
				} else {
					copy(Environment.getExternalStorageDirectory().getPath() + "/" +XML_FOLDER,XML_USER_PATH);
				}
			}
			// Set right away whatever the user does in the picker, so the migration is offered
			// only once.
			updateFirstFlag();
		}
    }

    @Override
	protected void onPause() {
		super.onPause();

		ActivityDisplay.getInstance().setWmIpSearchActivityOnPause();
	}

	/**
	 * Request code matching the picker started in onResume.
	 */
	private static final int CODE_DOC_READ = 200;

	/**
	 * Copies every top-level file in the granted folder into projectorinfo under getFilesDir(),
	 * replacing files with the same name. Each file's name comes from its document's DISPLAY_NAME.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == CODE_DOC_READ && data != null ) // doc start
		{
			DocumentFile sourceDir = DocumentFile.fromTreeUri(this, data.getData());
			for(DocumentFile sourceFile : sourceDir.listFiles())
			{
				Uri uri = sourceFile.getUri();
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, null, null, null, null);
				// Entries whose query returns no row are skipped.
				if(cursor.moveToFirst()) {

					int columIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					String imageName = cursor.getString(columIdx);

					FileOutputStream fileOutputStream = null;
					try {
						InputStream inputStream = resolver.openInputStream(uri);

						File dirFile = new File(this.getFilesDir().getAbsolutePath() + "/" +XML_FOLDER);
						if(!dirFile.exists()){
							dirFile.mkdir();
						}
						File outputfile = new File(dirFile.getPath(), imageName);
						if(outputfile.exists() == true){
							outputfile.delete();
						}
						fileOutputStream = new FileOutputStream(outputfile);
						// android.os.FileUtils.copy exists from API 29; this path runs only on API
						// 30 and later.
						FileUtils.copy(inputStream, fileOutputStream);
						fileOutputStream.close();
						inputStream.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if(data != null){
				Log.i("TAG", data.getData().toString());
			}
		} // doc end

	}

	/**
	 * Recursively copies the contents of src into des, creating des as needed. Returns false only
	 * when src is missing; failures of single files are ignored.
	 */
	public boolean copy(String src, String des) {
		File file =new File(src);
		if(!file.exists()){
			return false;
		}

		File[] fileList =file.listFiles();
		File dir = new File(des);
		if(!dir.exists()){
			dir.mkdirs();
		}

		for(int i = 0; i < fileList.length; i++){
		    if(fileList[i].isDirectory()){
		        copy(fileList[i].getPath() + "/" , des + "/" + fileList[i].getName() + "/");
		    }else{
		    	CopySdcardFile(fileList[i].getPath(),des + "/" + fileList[i].getName());
		    }
		}
		return true;
	}

	/**
	 * Copies one file in 1 KB chunks, creating or truncating the destination, and returns false on
	 * any exception.
	 */
	public boolean CopySdcardFile(String fromFile, String toFile) {
	    try {

	        InputStream fosfrom = new FileInputStream(fromFile);
	        OutputStream fosto = new FileOutputStream(toFile);
	        byte bt[] = new byte[1024];
	        int c;
	        while ((c = fosfrom.read(bt)) > 0) {
	            fosto.write(bt, 0, c);
	        }
	        fosfrom.close();
	        fosto.close();

	        return true;

	    } catch (Exception ex) {
	        return false;
	    }
	}

	/**
	 * Builds each managed dialog once per id, and later showDialog calls reuse that instance, so
	 * the fields set here stay valid while the activity lives. Unknown ids are logged and return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PASSWARD_DIALOG:
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			text_password = new EditText(this);
			text_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			text_password.setText("");
			text_password.setPadding(10, 0, 10, 0);
			// The password is limited to 16 characters.
			text_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });

			check_password = new CheckBox(this);
			check_password.setText(getString(R.string.show_password));
			check_password.setChecked(false);
			// Toggling the checkbox switches between hidden and visible password input.
			check_password.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox check = (CheckBox)v;
					if (check.isChecked()) {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			});
			layout.addView(text_password);
			layout.addView(check_password);

			return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.password_input))
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
						// Sends the typed password to the service and clears the field, so the
						// reused dialog opens empty next time.
						ServiceController.getInstance().sendPassword(text_password.getText().toString());
						text_password.setText("");
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back is consumed on both down and up and acts only on key-up. Like
						// Cancel, it aborts the pending connection with pjInitCancel.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
								ServiceController.getInstance().pjInitCancel();
								text_password.setText("");
								dialog.dismiss();
							}
							return true;
						}
						return false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramDialogInterface) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
						ServiceController.getInstance().pjInitCancel();
						text_password.setText("");
						paramDialogInterface.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
						ServiceController.getInstance().pjInitCancel();
						text_password.setText("");
					}
				})
				.create();
		}
		case CONNECT_PROGRESS_DIALOG:
		{
			// Built once. onError and onLiveStop check this field before calling dismissDialog,
			// because dismissDialog throws for an id that was never shown.
			prgDiag = new ProgressDialog(this);
			prgDiag.setCancelable(false);
			prgDiag.setMessage(getString(R.string.connecting_to_projector));
			prgDiag.setIndeterminate(true);
			prgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back on key-up aborts both the service connection and PJSearchFeature's
					// pending different-projector state. Every key-up is consumed.
					if(event.getAction() == KeyEvent.ACTION_UP){
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							ServiceController.getInstance().pjInitCancel();
							m_PJSearchFeature.cancelDiffPjConnect();
						}
						return true;
					}
					return false;
				}
			});

			prgDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface paramDialogInterface) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			prgDiag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			return prgDiag;

		}
		case CONNECT_PROGRESS_DIALOG_NO_CANCEL:
		{
			m_prgDiagNoCancel = new ProgressDialog(this);
			m_prgDiagNoCancel.setCancelable(false);
			m_prgDiagNoCancel.setMessage(getString(R.string.connecting_to_projector));
			m_prgDiagNoCancel.setIndeterminate(true);
			m_prgDiagNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_prgDiagNoCancel.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Swallows every key-up, so Back can't close this dialog; only dismissDialog
					// in a callback removes it.
					if(event.getAction() == KeyEvent.ACTION_UP){
						return true;
					}
					return false;
				}
			});

			return m_prgDiagNoCancel;
		}
		case NETWORK_CHANGE_DIALOG:
		{
			m_NetwordChangeDialog = new ProgressDialog(this);
			m_NetwordChangeDialog.setCancelable(false);
			m_NetwordChangeDialog.setMessage(getString(R.string.network_change));
			m_NetwordChangeDialog.setIndeterminate(true);
			m_NetwordChangeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_NetwordChangeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP){
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							ServiceController.getInstance().pjInitCancel();
							m_PJSearchFeature.cancelDiffPjConnect();
						}
						return true;
					}
					return false;
				}
			});

			m_NetwordChangeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface paramDialogInterface) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			m_NetwordChangeDialog.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			return m_NetwordChangeDialog;
		}
		case NETWORK_CHANGE_DIALOG_NO_CANCEL:
		{
			m_NetwordChangeDialogNoCancel = new ProgressDialog(this);
			m_NetwordChangeDialogNoCancel.setCancelable(false);
			m_NetwordChangeDialogNoCancel.setMessage(getString(R.string.network_change));
			m_NetwordChangeDialogNoCancel.setIndeterminate(true);
			m_NetwordChangeDialogNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_NetwordChangeDialogNoCancel.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP){
						return true;
					}
					return false;
				}
			});

			return m_NetwordChangeDialogNoCancel;
		}
		}
		Log.e("DEBUG", "onCreateDialog error id:" + id);
		return null;
	}

	/* IServiceEvent */
	@Override
	public void onUnbind() {
	}

	@Override
	public void onSearchResult(ProjectorStatus status) {
	}

	@Override
	public void onSearchComplete() {
	}

	@Override
	public void onChangeImageSize(int inputAspect) {
	}

	@Override
	public void onChangePjMode(int command) {
	}

	/**
	 * Closes the connecting and network-change dialogs, then continues on the main thread. Unless
	 * a restart follows, a different-projector state of 1 shows the matching non-cancelable dialog
	 * (network change if that dialog was open, otherwise connecting). State 2 shows nothing, and
	 * any other value shows a disconnected toast. The state is then cleared and the rows redrawn.
	 */
	@Override
	public void onLiveStop(final boolean restart) {

		// Read now, because the posted runnable needs the state that was pending at this moment.
		int diffpj = m_PJSearchFeature.getDiffPjConnect();
		if ((prgDiag != null) && (prgDiag.isShowing() == true)) {
			dismissDialog(CONNECT_PROGRESS_DIALOG);
		}
		boolean network = false;
		if ((m_NetwordChangeDialog != null) && (m_NetwordChangeDialog.isShowing() == true)) {
			dismissDialog(NETWORK_CHANGE_DIALOG);
			network = true;
		}
		final int m_diffpj = diffpj;
		final boolean m_network = network;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!restart) {
					if (m_diffpj == 1) {
						if (m_network) {
							showDialog(NETWORK_CHANGE_DIALOG_NO_CANCEL);
						} else {
							showDialog(CONNECT_PROGRESS_DIALOG_NO_CANCEL);
						}
					} else if (m_diffpj != 2) {
						new QuickToastTask(getApplicationContext(),R.string.projector_disconnected,800).execute("");
					}
				}
				m_PJSearchFeature.clearDiffPjConnect();
				m_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSentData() {
	}

	/**
	 * For remocon, connect-check and web-setting errors, closes all four progress dialogs, clears
	 * the pending state and reports by code on the main thread. For ERRTYPE_CONNECT it only
	 * redraws the rows.
	 */
	@Override
	public void onError(final int errtype,final int code) {
		if((errtype == ERRTYPE_REMOCON) || (errtype == ERRTYPE_CONNECT_CHECK) || (errtype == ERRTYPE_WEB_SETTING)){
			if ((prgDiag != null) && (prgDiag.isShowing() == true)) {
				dismissDialog(CONNECT_PROGRESS_DIALOG);
			}
			if ((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true)) {
				dismissDialog(CONNECT_PROGRESS_DIALOG_NO_CANCEL);
			}
			if ((m_NetwordChangeDialog != null) && (m_NetwordChangeDialog.isShowing() == true)) {
				dismissDialog(NETWORK_CHANGE_DIALOG);
			}
			if ((m_NetwordChangeDialogNoCancel != null) && (m_NetwordChangeDialogNoCancel.isShowing() == true)) {
				dismissDialog(NETWORK_CHANGE_DIALOG_NO_CANCEL);
			}
			m_PJSearchFeature.clearDiffPjConnect();
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					switch(code){
						case ERRCODE_CONNECTION:
						{
							// A connect check reports a communication error instead of a
							// connection failure.
							new QuickToastTask(getApplicationContext(),
								(errtype!=ERRTYPE_CONNECT_CHECK) ? R.string.failed_to_connect : R.string.communication_error , 1600).execute("");
							break;
						}
						case ERRCODE_DESCONNECTED:
						{
							new QuickToastTask(getApplicationContext(),R.string.projector_disconnected_from, 1600).execute("");
							break;
						}
						case ERRCODE_RUN_SINGLEMODE:
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(WMIPSearchActivity.this);

							builder.setCancelable(false);
							builder.setTitle(getString(R.string.alert_Message));
							builder.setMessage(getString(R.string.another_user_using_projector));
							builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
							    }
							});
							builder.setOnKeyListener(new DialogInterface.OnKeyListener()
							{
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (KeyEvent.KEYCODE_BACK == keyCode) {
										if (KeyEvent.ACTION_UP == event.getAction()) {
											dialog.dismiss();
										}
										return true;
									}
									return false;
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});

							builder.show();
							break;
						}
						case ERRCODE_PASSWORD_ERR:
						{
							ProjectorStatus status;
							if(errtype == ERRTYPE_CONNECT) status = m_PJSearchFeature.getProjectorStatus();
							else status = ServiceController.getInstance().getAccessProjector();
							// accessData is "<id>:<ip>", using the simple IP when present; for
							// example, id "PJ01" with no simple IP and address a.b.c.d gives
							// "PJ01:a.b.c.d". The start call for this error type is repeated
							// before the password prompt appears.
							String accessData = status.getPjName() + ":" +  ((status.getSimpleIp() != null) ? status.getSimpleIp() : status.getPjIpAddr());

							if(errtype == ERRTYPE_CONNECT) ServiceController.getInstance().liveStartRecPj(accessData,getPackageName(),true);
							else if(errtype == ERRTYPE_REMOCON) ServiceController.getInstance().remoconStart(accessData,getPackageName(),false);
							else if(errtype == ERRTYPE_CONNECT_CHECK) ServiceController.getInstance().connectCheckStart(accessData, getPackageName(),false);
							else if(errtype == ERRTYPE_WEB_SETTING) ServiceController.getInstance().webSettingStart(accessData, getPackageName(),0,false);

							showDialog(PASSWARD_DIALOG);
							break;
						}
					}
					// Redraws so the connected marker reflects the failure.
					m_adapter.notifyDataSetChanged();
				}
			});
		}
		else if(errtype == ERRTYPE_CONNECT){
			m_handler.post(new Runnable(){
				@Override
				public void run() {
					m_adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onRemoconStart(final ProjectorStatus pjStatus) {
	}

	@Override
	public void onVueMagicError(int arg0, int arg1) {
	}

	@Override
	public void onVueMagicLiveStart() {
	}

	@Override
	public void onVueMagicLiveStop() {
	}

	@Override
	public void onVueMagicChangePjMode(int command) {
	}

	@Override
	public void onVueMagicPasswordRequired() {
	}

	/**
	 * Shows the shared password dialog on the main thread.
	 */
	@Override
	public void onPasswordRequired(){
		m_handler.post(new Runnable() {
			@Override
			public void run() {

				showDialog(PASSWARD_DIALOG);

			}
		});
	}

	@Override
	public void onPasswordComplete() {
	}

	@Override
	public void onLiveStart(final boolean restart) {
	}

	/**
	 * Runs when a connect check reached a projector. On the main thread it compares the projector
	 * with the row at m_listposition. A match sends the 607 command right away; a mismatch asks
	 * through createConfirmDialog to update the row first, and that dialog then sends the command.
	 */
	@Override
	public void onConnectCheckStart(final ProjectorStatus pjStatus) {

		Log.d("DEBUG", "WMIPSearchActivity onConnectCheckStart");
		// Only the network-change dialogs are closed here.
		if((m_NetwordChangeDialog != null) && (m_NetwordChangeDialog.isShowing() == true)) {
			dismissDialog(NETWORK_CHANGE_DIALOG);
		}
		if((m_NetwordChangeDialogNoCancel != null) && (m_NetwordChangeDialogNoCancel.isShowing() == true)) {
			dismissDialog(NETWORK_CHANGE_DIALOG_NO_CANCEL);
		}
		m_PJSearchFeature.clearDiffPjConnect();

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				int l_iID = m_listposition;
				Map<String, String> map = m_listdata.get(l_iID);

				if((map != null) && (pjStatus != null)) {
					if((pjStatus.getName() != null && pjStatus.getName().equals(map.get("pjname")))
						&& (pjStatus.getPjName() != null && pjStatus.getPjName().equals(map.get("idname")))
						&& (pjStatus.getPjIpAddr() != null && pjStatus.getPjIpAddr().equals(map.get("ip")))
					) {
						ServiceController.getInstance().send607Command(pjStatus.getPjIpAddr());
					}
					else {
			        	createConfirmDialog(pjStatus,ERRTYPE_CONNECT_CHECK);
					}
				}
			}
		});
	}

	/**
	 * Runs when a web-page action reached a projector. On a match with the row at m_listposition
	 * it collapses the row and opens the page for kind: 1 signage, 2 browser remocon, 3 moderator,
	 * anything else the root. A set password reports an error instead. On a mismatch
	 * createConfirmDialog is offered with 9, 11, 13 or 7 for those kinds.
	 */
	@Override
	public void onWebSettingStart(final ProjectorStatus pjStatus,final int kind) {
		Log.d("DEBUG", "WMIPSearchActivity onWebSettingStart kind:" + kind);

		// Only the connecting dialogs are closed here.
		if((prgDiag != null) && (prgDiag.isShowing() == true)) {
			dismissDialog(CONNECT_PROGRESS_DIALOG);
		}

		if((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true)) {
			dismissDialog(CONNECT_PROGRESS_DIALOG_NO_CANCEL);
		}
		m_PJSearchFeature.clearDiffPjConnect();

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				int l_iID = m_listposition;
				Map<String, String> map = m_listdata.get(l_iID);


				if((map != null)&&(pjStatus != null)) {
					if((pjStatus.getName() != null && pjStatus.getName().equals(map.get("pjname")))
							&& (pjStatus.getPjName() != null && pjStatus.getPjName().equals(map.get("idname")))
							&& (pjStatus.getPjIpAddr() != null && pjStatus.getPjIpAddr().equals(map.get("ip")))
					) {
						m_SelectItemPosition = -1;
						m_adapter.notifyDataSetChanged();

						Uri uri = null;
						// A feature the projector reports as off ends the action with a redraw and
						// no page.
						if(kind == 1) {

							if(pjStatus.getSignageSetting() == true){
								uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + "/signage");
							}
							else{
								m_adapter.notifyDataSetChanged();
								return;
							}
						}
						else if(kind == 2) {

							if(pjStatus.getBrowserRemocon() == true){
								uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString(R.string.browser_remocon_url));
							}
							else{
								m_adapter.notifyDataSetChanged();
								return;
							}
						}
						else if(kind == 3){
							if(pjStatus.getConferenceMode() == true){
								uri = Uri.parse("http://" + pjStatus.getPjIpAddr() + getString(R.string.browser_moderator_mode_url));
							}
							else{
								m_adapter.notifyDataSetChanged();
								return;
							}
						}
						else {
							uri = Uri.parse("http://" + pjStatus.getPjIpAddr());
						}

						// VueMagickm 경우 비밀번호가 설정되있는지 우선 체크하여준다.(비밀번호가 설정되어 있을경우 webbrowser로  접근금지)
						if(true == pjStatus.getSetPassword())
						{
							// pj에 접근 불가이다.
							m_PJSearchFeature.connectPasswordError();
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
					else {
						// Code 13 has no page branch in createConfirmDialog, so for the moderator
						// case that dialog only updates and saves the row.
						if(kind == 1)
							createConfirmDialog(pjStatus,9);
						else if (kind == 2)
							createConfirmDialog(pjStatus,11);
						else if (kind == 3)
							createConfirmDialog(pjStatus,13);
						else
							createConfirmDialog(pjStatus,7);

					}
				}
			}
		});
	}

}
