package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileUtils;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.QuickToastTask;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener,DialogInterface.OnClickListener, IServiceEvent {
    /**
     * This is static, so it is shared by every instance of this activity in the process and
     * outlives a recreated activity.
     */
    private static boolean m_allDisplayMode = false;
    
    private Button m_NextImageBtn;
    private Button m_PrevImageBtn;
    private int m_iPage;
    private int m_iFirstCurrentIndex;
    private int m_iLastCurrentIndex;
    public  int m_fileIndex;
    public ArrayList<String> m_filePathArray;
    private TextView m_fileIndexTextView;
    private TextView m_FileIndexTextView_Land;
    /**
     * While true, errTypes 4, 5 and 6 in onError and onPasswordRequired are ignored.
     */
    public  boolean m_bCallbackLock = false;
    private PJSearchFeature              m_PJSearchFeature;
    private PageSearchTask m_PageSearchTask;
    private PictureSearchTask m_PictureSearchTask;
    private FileSearchTask m_FileSearchTask;
    private FolderSearchTask m_FolderSearchTask;

    public  boolean isLiveStart = false;
    public Handler handler = new Handler();
    private ListView     m_ContentsList;
    private GridView     m_ThumbnailView;
    private Button                      m_FolderSelectBtn;
    private Button                      m_FileSelectBtn;

    private ImageButton                 m_FolderInfoBtn;

    private int m_view = 0;
    private int m_selectView  = 0;

    public String m_filePath = "";
    private FileInofViewMode viewMode = FileInofViewMode.modePage;

    ProgressDialog prgDiag = null;          // dismiss用
    ProgressDialog m_prgDiagNoCancel = null;// dismiss用
    ProgressDialog m_NetwordChangeDialog = null;// dismiss用
    ProgressDialog m_NetwordChangeDialogNoCancel = null;// dismiss用
    private Dialog m_multiModeDialog = null;

    private int m_tmpSelectButton = 1;
    private ImageButton m_index1Button = null;
    /**
     * This stays -1 until the first onChangePjMode call.
     */
    private int m_pjMode = -1;
    private int m_imageSize;
    // VueMagic
    private VueMagicApp m_clVueMagicApp;

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            // Releases the lock so onError and onPasswordRequired react again once the selection
            // screen has returned.
            m_bCallbackLock = false;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    ProjectorStatus clPjStatus = data.getParcelableExtra("PJStatus");

                    // A VueMagic projector gets a fresh VueMagicApp instance before the live start
                    // is prepared. Other projectors connect directly.
                    if (true == clPjStatus.getVueMagicMode()) {
                        m_clVueMagicApp = VueMagicApp.createFirstInstance(this);
                        m_clVueMagicApp.setVueMagicProjector(clPjStatus);

                        m_PJSearchFeature.PreLiveStart(clPjStatus);
                    } else {
                        // The connect kind is 2 when the extra is absent.
                        int kind = data.getIntExtra("ConnectKind", 2);
                        m_PJSearchFeature.ConnectProjector(clPjStatus, kind);
                    }
                }
            }
        } else if (requestCode == 20) {
            Log.d("WMLiveActivity","requestCode: "+ resultCode);
            m_bCallbackLock = false;
            if (data != null) {
                // The list reload is requested whatever the result code is.
                if (true == data.getBooleanExtra("QRInfo_Research", false)) {
                    m_PJSearchFeature.reloardProjectorList();
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // QRコードの情報を取得
                    String name = data.getStringExtra("QRInfo_PjName");
                    ArrayList<ProjectorStatus> sPJStatus = ServiceController.getInstance().getProjcetorStatus();
                    int i;
                    // The loop leaves i equal to the size only when no name matched. That includes
                    // an empty list and a missing name, since equals(null) is false.
                    for (i = 0; i < sPJStatus.size(); i++) {
                        ProjectorStatus clPj = sPJStatus.get(i);
                        if (clPj.getPjName().equals(name) == true) {
                            m_PJSearchFeature.ConnectProjector(clPj, 0);
                            break;
                        }
                    }
                    if (i == sPJStatus.size()) {
                        new QuickToastTask(getApplicationContext(), R.string.failed_to_connect, 1600).execute("");

                    }
                }
            }
        }
        else if (requestCode == 200) {
            // SAFのファイラーから選択されたファイルの処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (data != null) {
                    Uri uri = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    Cursor cursor = contentResolver.query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        try {
                            InputStream inputStream = contentResolver.openInputStream(uri);
                            File path = new File(getFilesDir().getAbsolutePath() +"/PDFFiles");
                            if (!path.exists()) {
                                path.mkdir();
                            }
                            File file = new File(path.getPath(), new File(filename).getName());
                            // Stripping directories with getName() still lets a name such as ".."
                            // through; comparing canonical paths rejects any name whose resolved
                            // parent is not PDFFiles itself, and the stream is closed before the
                            // throw.
                            if (!path.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                                inputStream.close();
                                throw new IOException("Invalid file name: " + filename);
                            }
                            // A file picked again under the same display name replaces the earlier
                            // copy.
                            if (file.exists()) {
                                file.delete();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            FileUtils.copy(inputStream, fileOutputStream);
                            fileOutputStream.close();
                            inputStream.close();
                            // The entry passed to PDFCreateList has the form parent + ":PDFFiles:"
                            // + name, e.g. "P:PDFFiles:a.pdf" for parent P.
                            m_FolderSearchTask.PDFCreateList(file.getParent() + ":PDFFiles:" + file.getName());
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Reached when the picker returned no data.
                    showDialog(7);
                }
            }
        }
    }

    @Override
    public void onError(int errType,int code) {
        isLiveStart = false;
        if ((errType == 0) || (errType == 4) || (errType == 5) ||
              (errType == 6) || (errType == 7)) {
            // Types 0 and 7 are always handled. Types 4, 5 and 6 are dropped while m_bCallbackLock
            // is set, which covers the time a request-10 or request-20 activity is open.
            if (errType == 0 || errType == 7) {
                isLiveStart = false;
            }
            else {
                if (m_bCallbackLock) {
                    return;
                }
            }
            // dismissDialog throws IllegalArgumentException for an id that was never shown, so
            // each progress dialog is dismissed only while it is showing.
            if ((prgDiag != null) && (prgDiag.isShowing() == true))
            {
                this.dismissDialog(1);
            }
            if ((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true))
            {
                this.dismissDialog(12);
            }
            if ((m_NetwordChangeDialog != null) && (m_NetwordChangeDialog.isShowing() == true))
            {
                this.dismissDialog(14);
            }
            if ((m_NetwordChangeDialogNoCancel != null) && (m_NetwordChangeDialogNoCancel.isShowing() == true))
            {
                this.dismissDialog(15);
            }
            // 再接続無効
            m_PJSearchFeature.clearDiffPjConnect();

            // The UI work is posted to the handler created with the activity, so it runs on that
            // thread whichever thread reported the error.
            handler.post(new Runnable() {
                public void run() {
                    cancelPointerMode();
                    if ((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true)) 
                    {
                        setAllEnable(false);
                    }

                    int messageId;
                    switch (code) {
                    case 3:
                    case 12:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WMLiveActivity.this);                         
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.alert_Message));
                        builder.setMessage(getString(R.string.another_user_using_projector));
                       
                        builder.setPositiveButton(
                                getString(R.string.dialog_ok), 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                            );
                        builder.setOnKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        // Both the down and up events of Back are consumed, and
                                        // the dialog closes only on up, so one press dismisses it
                                        // once.
                                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                                            if (KeyEvent.ACTION_UP == event.getAction()) {
                                                dialog.dismiss();
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                }
                            );
                        builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }
                            );

                        builder.show();
                        
                        // For code 12 with the multi-mode dialog open, the saved index button is
                        // reselected, but only in projector modes 2 and 3.
                        if (code == 12)
                        {
                           if ((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true))
                           {
                               m_tmpSelectButton = getPreferenceForIndexNum();
                               if ((m_pjMode == 2) || (m_pjMode == 3))
                               {
                                   setPositionImageButtonEnable(m_tmpSelectButton);
                               }
                           }
                        }

                    }
                        
                        break;
                    case 1:
                        if (errType == 5) {
                            messageId = R.string.communication_error;
                        }
                        else {
                            messageId = R.string.failed_to_connect;
                        }
                        new QuickToastTask(getApplicationContext(), messageId, 1600).execute("");
                        break;

                    case 2:
                        new QuickToastTask(getApplicationContext(), R.string.projector_disconnected_from, 1600).execute("");
                        break;

                    case 5:
                        new QuickToastTask(getApplicationContext(), R.string.error_none_app_mode, 5000).execute("");
                        break;

                    case 6:
                        new QuickToastTask(getApplicationContext(), R.string.error_pj_power_off, 5000).execute("");
                        break;

                    case 7:
                        new QuickToastTask(getApplicationContext(), R.string.error_cutin, 5000).execute("");
                        break;

                    case 8:
                        new QuickToastTask(getApplicationContext(), R.string.error_style_change, 5000).execute("");
                        break;

                    case 9:
                        new QuickToastTask(getApplicationContext(), R.string.error_app_mode_change, 5000).execute("");
                        break;

                    case 11:
                        new QuickToastTask(getApplicationContext(), R.string.error_none_app_mode_and_standby, 5000).execute("");
                        break;

                    case 4:
                    {
                        // For errTypes 0 and 7 the projector comes from the search feature. For
                        // the other types it comes from the service's access projector.
                        ProjectorStatus clPjStatus;
                        if ((errType != 0) && (errType != 7)) {
                            clPjStatus = ServiceController.getInstance().getAccessProjector();
                        }
                        else {
                            clPjStatus = m_PJSearchFeature.getProjectorStatus();
                        }
    
                        // A VueMagic session uses the IP alone. Otherwise the format is "name:"
                        // followed by the simple IP when present, else the IP, e.g. "PJ1:" plus
                        // the address.
                        String strIpForSession;
                        if (true == clPjStatus.getVueMagicMode()) {
                            strIpForSession = clPjStatus.getPjIpAddr();
                        } else {
                            strIpForSession = clPjStatus.getPjName() + ":";
                            if (clPjStatus.getSimpleIp() != null) {
                                strIpForSession = strIpForSession + clPjStatus.getSimpleIp();
                            } else {
                                strIpForSession = strIpForSession + clPjStatus.getPjIpAddr();
                            }
                        }
    
                        // The same operation that failed is restarted with its errType. Type 6
                        // also passes 0 to webSettingStart.
                        if (errType == 0) {
                            ServiceController.getInstance().liveStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 7) {
                            ServiceController.getInstance().liveStartRecPj(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 4) {
                            ServiceController.getInstance().remoconStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 5) {
                            ServiceController.getInstance().connectCheckStart(strIpForSession, getPackageName(), true);
                        }
                        else if (errType == 6) {
                            ServiceController.getInstance().webSettingStart(strIpForSession, getPackageName(), 0, true);
                        }
                        // This shows dialog 0, the same dialog onPasswordRequired shows.
                        WMLiveActivity.this.showDialog(0);
                    }
                        break;

                    case 10:
                        // 切断された場合もクリア
                        if(m_view == 2) {
                            changeMenuLeft();
                        }
                        if(m_PJSearchFeature != null) {
                            m_PJSearchFeature.clearProjectorList(true);
                        }
                        break;
                        
                    default:
                        break;
                    };
                    
                    // プロジェクタ一覧を更新
                    m_PJSearchFeature.updateProjectorList(false);
                }
            });        
        }
        else if (errType == 1) {
            handler.post(new Runnable() {
                public void run() {
                    if (code == 1) {
                        new QuickToastTask(getApplicationContext(), R.string.memory_not_display, 3000).execute("");
                    }
                }
            });
        }
        else if (errType == 2) {
            // Type 2 only closes the two progress dialogs. The reconnect setting and the list are
            // left as they are.
            if ((prgDiag != null) && (prgDiag.isShowing() == true))
            {
                this.dismissDialog(1);
            }
            if ((m_prgDiagNoCancel != null) && (m_prgDiagNoCancel.isShowing() == true))
            {
                this.dismissDialog(12);
            }
        }
        else if (errType == 3) {
            handler.post(new Runnable() {
                public void run() {
                    if (code == 1) {
                        WMLiveActivity.this.showDialog(8);
                        m_PJSearchFeature.setInfoText(getString(R.string.pj_check_network_settings));
                    }
                    else if (code == 2 || code == 3) {
                        WMLiveActivity.this.showDialog(9);
                        m_PJSearchFeature.setInfoText(getString(R.string.PJ_INFO_NO_TEXT));
                    }
                    else {
                        Log.e("DEBUG", "ERRTYPE_SEARCH error");
                    }
                }
            });
        }
    }

    @Override
    public void onUnbind() {
        // サービス切断
        ServiceController.getInstance().stopService(this, false);
    }

    @Override
    public void onPasswordRequired() {
        if (m_bCallbackLock) {
            return;
        }
            
        handler.post(new Runnable() {
            public void run() {                
                WMLiveActivity.this.showDialog(0); 
            }
        });  
    }

    @Override
    public void onSentData() {
        // サービス切断
        ServiceController.getInstance().stopService(this, false);
        // アクティビティ終了
        finish();
    }
    
    @Override
    public void onChangePjMode(int currentMode) {
        // The mode is stored before posting, so onError's code-12 branch sees the newest value.
        m_pjMode = currentMode;
        handler.post(new Runnable() {
            public void run() {
            	if((m_multiModeDialog != null) && (m_multiModeDialog.isShowing() == true))
            	{
            		setAllEnable(false);
            	}
            }
        });
    }

    @Override
    public void onChangeImageSize(int currentImageSize) {

        // Bit 0x4 carries the all-display flag and the remaining bits carry the size. For example,
        // 6 means all-display on with size 2.
        m_allDisplayMode = ((currentImageSize & 0x4) == 0x4) ? true : false;
        
        // The pointer-mode cancel is flagged only when leaving size 2. For example, with a
        // previous size of 2 and 5 reported, the part is 1, so the flag is set and m_imageSize
        // becomes 1.
        if (m_imageSize == 2) {
            int imageSizePart = currentImageSize & ~0x4;

            if (imageSizePart != 2) {
                m_bSizeChangeFlag = true;
            }
        }
        
        m_imageSize = currentImageSize & ~0x4;

        handler.post(new Runnable() {
            final boolean bSizeChangeFlag = m_bSizeChangeFlag;

            @Override
            public void run() {
                if (m_index1Button != null) {
                    setAllEnable(false);
                }
                if (bSizeChangeFlag) {
                    cancelPointerMode();
                }
            }
        });
        m_bSizeChangeFlag = false;
    }

    /**
     * Stops any running search tasks, then switches the layout. 1 gives the list with folder
     * buttons, 2 gives thumbnails with the file button, and 3 gives thumbnails without it. Any
     * other value gives the list without folder buttons and stores 0. The stored view number is
     * returned.
     */
    public int changeSelectView( int select_num ) {
        // タスクキル
        if(m_FolderSearchTask != null) {
            if (m_FolderSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_FolderSearchTask.cancel(true);
                
                while(true) {
                    if (m_FolderSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_FolderSearchTask = null;
        }
        // タスクキル
        if (m_FileSearchTask != null) {
            if (m_FileSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_FileSearchTask.cancel(true);
                
                while(true) {
                    if (m_FileSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_FileSearchTask = null;
        }
        // タスクキル
        if (m_PictureSearchTask != null) {
            if (m_PictureSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_PictureSearchTask.cancel(true);
                
                while(true) {
                    if (m_PictureSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_PictureSearchTask = null;
        }
        // タスクキル
        if (m_PageSearchTask != null) {
            if (m_PageSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                m_PageSearchTask.setCancelDialogEnable(false);
                m_PageSearchTask.cancel(true);
                
                while(true) {
                    if (m_PageSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            Thread.sleep( 500 );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            m_PageSearchTask = null;
        }
        
        if( select_num == 1 ) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.VISIBLE);
            m_ThumbnailView.setVisibility(View.GONE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
                        
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ThumbnailView.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ThumbnailView.setAdapter(null);

            m_selectView= select_num;
        } else if(select_num == 2) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.VISIBLE);
            m_ContentsList.setVisibility(View.GONE);
            m_ThumbnailView.setVisibility(View.VISIBLE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ContentsList.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ContentsList.setAdapter(null);
            
            // The thumbnail views start from the first page with an empty index range.
            m_iPage          = 0;
            m_iFirstCurrentIndex  = 0;
            m_iLastCurrentIndex   = 0;
            
            m_selectView= select_num;
        } else if(select_num == 3) {
            m_FolderSelectBtn.setVisibility(View.VISIBLE);
            m_FolderInfoBtn.setVisibility(View.VISIBLE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.GONE);
            m_ThumbnailView.setVisibility(View.VISIBLE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ContentsList.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ContentsList.setAdapter(null);
            
            m_iPage          = 0;
            m_iFirstCurrentIndex  = 0;
            m_iLastCurrentIndex   = 0;
            
            m_selectView= select_num;
        } else {
            m_FolderSelectBtn.setVisibility(View.GONE);
            m_FolderInfoBtn.setVisibility(View.GONE);
            m_FileSelectBtn.setVisibility(View.GONE);
            m_ContentsList.setVisibility(View.VISIBLE);
            m_ThumbnailView.setVisibility(View.GONE);
            m_PrevImageBtn.setVisibility( View.GONE );
            m_NextImageBtn.setVisibility( View.GONE );
            // 以前の状態をクリア
            ArrayAdapter adapter = (ArrayAdapter) m_ThumbnailView.getAdapter();
            if(adapter != null) {
                adapter.clear();
            }
            m_ThumbnailView.setAdapter(null);
    
            m_selectView= 0;
        }
        return m_selectView;    
    }

    private boolean m_bSizeChangeFlag;

    public void setBitmapInfo()
    {
        // Any mode other than modePage shows the file name instead of the counter.
        if(viewMode == FileInofViewMode.modePage) {
            setBitmapIndex();
        }else{
            setBitmapText();
        }
    }
    
    public void setBitmapIndex()
    {
        // The "00" pattern pads to at least two digits, so page 3 of 12 shows "03/12" while 123
        // stays "123".
        DecimalFormat format = new DecimalFormat("00");
        if (checkDocument(m_filePath)) {
            int now = getDocumentPage();
            int total = getDocumentTotalPage();
            // When the current or total page is zero or below, the text keeps its previous value.
            if (now > 0 && total > 0) {
                m_fileIndexTextView.setText(format.format(now) + "/" + format.format(total));
                m_FileIndexTextView_Land.setText(format.format(now) + "/" + format.format(total));
            }
        }
        else {
            // m_fileIndex is zero-based and shown one-based, so index 0 of 5 files shows "01/05".
            // This branch needs m_filePathArray to be non-null.
            m_fileIndexTextView.setText(format.format(m_fileIndex + 1) + "/" + format.format(m_filePathArray.size()));
            m_FileIndexTextView_Land.setText(format.format(m_fileIndex + 1) + "/" + format.format(m_filePathArray.size()));
        }
    }
    
    public void setBitmapText()
    {
        // Nothing is shown when the list is null or the index is past its end.
        if ((m_filePathArray != null) && (m_filePathArray.size() > m_fileIndex)) {
            File file = new File(m_filePathArray.get(m_fileIndex));
            m_fileIndexTextView.setText(file.getName());
            
            m_FileIndexTextView_Land.setText(file.getName());
        }
    }


}
