package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.WMUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;

public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener, IServiceEvent, View.OnLongClickListener, View.OnClickListener, DialogInterface.OnClickListener {

    private ListView m_ContentsList;


    /**
     * Any other value makes both CreateList methods query nothing.
     */
    private int m_select = 0; // 0:image 1:pdf


    public ArrayList<String> m_tmpFilePathArray;

    private String m_dirPath = "";

    public Handler handler = new Handler();

    private static final String[] IGNORE_PATH_NAME = {
            "com.google.android.apps.docs",
            "Android/dtgsync",
            "/.",
    };

    class SlideShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread must not touch views, so slideshow runs through handler on the
            // thread that created the activity.
            handler.post(new Runnable() {
                public void run() {
                    slideshow();
                }
            });
        }
    }



    class FileSearchTask extends AsyncTask<Object, Object, Object> {
        private fileListAdapter adapter;
        private Context m_Context;
        private ProgressDialog diag;
        private boolean isAlive = false;
        private Comparator<String> m_Comparator;

        public FileSearchTask(Context context) {
            diag = new ProgressDialog(context);
            m_Context = context;
            // Uses plain String order, which is case-sensitive, so upper-case names sort before
            // lower-case ones.
            m_Comparator = new Comparator<String>() {
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }
            };
        }
        public boolean IsAlive() {
            return isAlive;
        }
        @Override
        protected Object doInBackground(Object... params) {
            isAlive = true;
            try {
                if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                    PDFCreateList();
                } else {
                    CreateList();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after normal completion and after a caught exception alike.
            isAlive = false;
            return null;
        }

        /**
         * With cancel(true) this runs instead of onPostExecute. Entries already published stay,
         * and a non-empty list remains clickable.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            if (adapter != null && !adapter.isEmpty()) {
                m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
            } else {
                showDialog(7);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            // adapter is always created in onPreExecute, so in this branch an empty list still
            // gets the click listener instead of dialog 7.
            if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                if (adapter == null) {
                    showDialog(7);
                } else {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                }
            } else {
                if (adapter != null && !adapter.isEmpty()) {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                } else {
                    showDialog(7);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            adapter = new fileListAdapter(WMLiveActivity.this, R.layout.folder_list);
            // onPreExecute runs on the UI thread before any onProgressUpdate. The path list is
            // therefore empty whenever a new search starts.
            if(m_tmpFilePathArray == null){
                m_tmpFilePathArray = new ArrayList<>();
            }
            m_tmpFilePathArray.clear();

            m_ContentsList.setAdapter(adapter);
            diag.setTitle(getString(R.string.pj_searching_Title));

            diag.setMessage(getString(R.string.pj_searching_Contants));
            diag.setCancelable(false);

            diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Every key release is consumed while the dialog is up. Only Back cancels the
                    // search.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            cancel(true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    cancel(true);
                }
            });
            diag.setIndeterminate(false);
            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            diag.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            adapter.add(values[0].toString());
            // The path is the text before the first ":". A path that itself contains ":" is cut at
            // that colon.
            String[] fileName = values[0].toString().split(":");
            if (fileName != null && fileName.length > 0) {
                m_tmpFilePathArray.add(fileName[0]);
            }
            // Both the adapter and the path list are re-sorted after every addition with the same
            // comparator, so their order follows the full path prefix.
            adapter.sort(m_Comparator);
            adapter.notifyDataSetChanged();
            Collections.sort(m_tmpFilePathArray, m_Comparator);
        }

        public void CreateList() {
            Cursor c = null;
            ContentResolver cr = getApplicationContext().getContentResolver();
            if (m_select == 0) {
                c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"DISTINCT bucket_id", "bucket_display_name"}, MediaStore.Images.Media.DATA + " like '%jpg' or " + MediaStore.Images.Media.DATA + " like '%jpeg' or " + MediaStore.Images.Media.DATA + " like '%png'", null, null);
            } else if(m_select == 1){

                Uri uri = MediaStore.Files.getContentUri("external");
                String editDirPath = "";

                // Builds one "_" per character of m_dirPath plus one for the separator. In SQL
                // LIKE each "_" matches exactly one character, so the pattern skips the directory
                // prefix itself.
                for(int i = 0; i < m_dirPath.length() + 1; i++){ // + 1 : "/"
                    editDirPath = editDirPath + "_";
                }
                // Keeps only PDFs directly inside m_dirPath. For example, with m_dirPath
                // "/sdcard/Docs" (12 characters) there are 13 underscores, so "/sdcard/Docs/a.pdf"
                // is kept, while "/sdcard/Docs/sub/b.pdf" is dropped because a "/" follows the
                // first 13 characters.
                String where = "(" + MediaStore.Files.FileColumns.DATA + " like ?) AND " + "(" + MediaStore.Files.FileColumns.DATA + " NOT like '" + editDirPath + "%/%')";

                c = cr.query(uri,new String[]{MediaStore.Files.FileColumns.BUCKET_ID,
                        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DISPLAY_NAME}, where,new String[]{m_dirPath + "%.pdf"},null);
            }

            if (c == null) {
                return;
            }

            try {
                // On an empty cursor getCount is 0, so the loop never reads a row.
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); ++i) {
                    String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    String[] fileName = filePath.split("/");
                    String title = "";
                    if (fileName.length > 0 && fileName[fileName.length - 1] != null) {
                        title = fileName[fileName.length - 1];
                    }
                    // filePath + ":" + fileName
                    publishProgress(filePath + ":" + title);
                    c.moveToNext();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            c.close();
        }

        public void PDFCreateList() {
            // listFiles returns null when the PDFFiles directory does not exist, and then nothing
            // is listed.
            File[] file = new File(m_Context.getFilesDir().getAbsolutePath() + "/PDFFiles").listFiles();
            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    //filePath : filePath + ":" + fileName
                    publishProgress(file[i].getAbsoluteFile() + ":" + file[i].getName());
                }
            }
        }
    }



    class FolderSearchTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog diag;
        private boolean isAlive = false;
        private folderListAdapter adapter;
        private final int PDF_RENDERER_ANDROID_VERSION = 21;
        private boolean m_bUsePdfRender = false;

        public FolderSearchTask(Context context) {
            diag= new ProgressDialog(context);
        }
        public boolean IsAlive() {
            return isAlive;
        }
        @Override
        protected Object doInBackground(Object... params) {
            isAlive = true;

            // m_bUsePdfRender is set by onPreExecute before this runs. Below Lollipop the PDF mode
            // does no search, and onPostExecute shows dialog 17.
            if(m_select == 1 && false == m_bUsePdfRender){
                return null;
            }
            try {
                if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                    // On API 29 and above, PDF mode lists nothing here. It opens the system
                    // document picker instead, and the chosen file comes back under request code
                    // 200.
                    PDFCreateList("SELECT_PDF");
                } else {
                    CreateList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isAlive = false;
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            // Clears the shared cancel flag so the next folder search does not start out
            // cancelled. The dialog handlers set it to true before calling cancel(true).
            WMUtility.getInstance().setFolderSearchCancel(false);

            if(m_select == 1 && false == m_bUsePdfRender)
            {
                showDialog(17);
                return;
            }

            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }

            if (adapter != null && !adapter.isEmpty()) {
                m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
            } else {
                if(m_select == 0){
                    showDialog(4);
                }else{
                    showDialog(5);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            WMUtility.getInstance().setFolderSearchCancel(false);

            if(m_select == 1 && false == m_bUsePdfRender)
            {
                showDialog(17);
                return;
            }

            if (diag != null && diag.isShowing()) {
                diag.dismiss();
            }
            if (m_select == 1 && Build.VERSION.SDK_INT >= 29) {
                if (adapter == null) {
                    showDialog(7);
                } else {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                }
            } else {
                if (adapter != null && !adapter.isEmpty()) {
                    m_ContentsList.setOnItemClickListener(WMLiveActivity.this);
                } else {
                    showDialog(7);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(m_select == 1)
            {
                checkUsePdfRender();
                if(false == m_bUsePdfRender)
                {
                    // Returning here leaves adapter null and the progress dialog unshown. That is
                    // why the later callbacks return early in the same case.
                    return;
                }
            }

            adapter = new folderListAdapter(WMLiveActivity.this, R.layout.folder_list);

            m_ContentsList.setAdapter(adapter);
            diag.setTitle(getString(R.string.pj_searching_Title));
            diag.setMessage(getString(R.string.pj_searching_Contants));
            diag.setCancelable(false);

            diag.setOnKeyListener(new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            WMUtility.getInstance().setFolderSearchCancel(true);
                            cancel(true);
                        }
                        return true;
                    }
                    return false;
                }
            });

            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WMUtility.getInstance().setFolderSearchCancel(true);
                    cancel(true);
                }
            });
            diag.setButton(getString(R.string.pj_search_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WMUtility.getInstance().setFolderSearchCancel(true);
                    cancel(true);
                }
            });
            diag.setIndeterminate(false);
            diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            diag.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if(m_select == 1 && false == m_bUsePdfRender)
            {
                return;
            }

            // Entries have the form "fullPath:dirName:bucketId". An entry equal to one already in
            // the adapter is ignored, and cancellation is checked on each comparison.
            String addName = values[0].toString();

            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().equals(addName) == true) {
                    return;
                }
                if(isCancelled()){
                    return;
                }
            }
            adapter.add(addName);
            adapter.notifyDataSetChanged();
        }
        public void checkUsePdfRender() {
            // PdfRenderer exists from Lollipop (API 21) onward.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                m_bUsePdfRender = true;
            }
            else {
                m_bUsePdfRender = false;
            }
        }

        public void CreateList() {

            Cursor c = null;
            ContentResolver cr = getApplicationContext().getContentResolver();
            if (m_select == 0) {
                // A null projection returns every column and one row per image, so the same bucket
                // repeats. onProgressUpdate drops those duplicates.
                c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " like '%jpg' or " + MediaStore.Images.Media.DATA + " like '%jpeg' or " + MediaStore.Images.Media.DATA + " like '%png'", null, null);
            } else if (m_select == 1) {// pdf
                Uri uri = MediaStore.Files.getContentUri("external");
                // Prefixing the first projected column with "DISTINCT " makes the query return one
                // row per bucket rather than one row per PDF file.
                c = cr.query(uri,new String[]{"DISTINCT " + MediaStore.Files.FileColumns.BUCKET_ID,MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME},MediaStore.Files.FileColumns.DATA + " like '%.pdf'",null,null);
            }

            if (c == null) {
                return;
            }

            try {
                c.moveToFirst();
                Log.e("", "DB_Contents_BUCKET,===============" + c.getCount());
                for (int i = 0; i < c.getCount(); ++i) {
                    String bucket_id = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID));
                    String sFullPath = getFullPath(bucket_id);
                    String sDirName = "";
                    boolean skip = false;
                    boolean abort = false;
                    // The ignore entries are plain substring tests. "/." excludes any path that
                    // passes through a hidden directory.
                    for (int j = 0; j < IGNORE_PATH_NAME.length; j++) {
                        if (sFullPath.indexOf(IGNORE_PATH_NAME[j]) != -1) {
                            // skip
                            skip = true;
                            // The cursor advances here for a skipped bucket and further down for a
                            // kept one. Each row must advance exactly once.
                            c.moveToNext();
                            break;
                        }
                        if(isCancelled()){
                            abort = true;
                            break;
                        }

                    }
                    if (abort) {
                        break;
                    }
                    if (!skip) {
                        // sFullPath : sDirName : bucketId
                        // substring : last path component (directory name)
                        int pos = sFullPath.lastIndexOf('/');
                        sDirName = sFullPath.substring(pos + 1, sFullPath.length());
                        publishProgress(sFullPath + ":" + sDirName + ":" + bucket_id);
                        Log.e("DEBUG", "sFullPath" + sFullPath + " sDirName:" + sDirName);
                        c.moveToNext();
                        if(isCancelled()){
                            break;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            c.close();
        }
        public void PDFCreateList(String addName) {
            // "SELECT_PDF" opens the picker. Any other string is published as a list entry as it
            // is.
            if (addName.equals("SELECT_PDF")) {
                // Starts the picker in the Documents folder of primary shared storage.
                Uri start =  Uri.parse("content://com.android.externalstorage.documents/document/" + "primary:" + Environment.DIRECTORY_DOCUMENTS);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
                startActivityForResult(intent, 200);
            } else {
                if (addName == null) {
                    showDialog(7);
                    return;
                }
                publishProgress(addName);
            }
        }
    }


}
