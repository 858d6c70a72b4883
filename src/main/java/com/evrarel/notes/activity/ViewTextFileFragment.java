/*
 * Shows a text file named by the launching intent as a read-only list of text chunks. onCreate
 * stores the intent's uri and data string. Then init, or the permission callback once storage
 * access is granted, resolves and size-checks the file with loadFile, builds the adapter around an
 * empty list and posts delayWhat after 100 ms. Handling delayWhat starts FileLineLoader on a new
 * thread, which reads the file and posts growing chunk lists back as loadLinesWhat messages that
 * ui hands to the adapter. The edit menu item passes the resolved path to the editor and closes
 * the viewer.
 */
package com.evrarel.notes.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TextWatchAdapter;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a text file from the launching intent as read-only chunks in a list. On API 23 and up it
 * first asks for storage permission.
 */
public class ViewTextFileFragment extends BaseFragment
{
    /**
     * This is only the adapter's first list. The loader never adds to it and sends fresh lists
     * instead.
     */
    private List<String> lines;
    private String filePath;
    /**
     * Read by the loader thread after loadFile has run. loadFile leaves it null on any failure,
     * and the activity is then finishing.
     */
    private File file = null;
    private Uri fileUri;
    private RecyclerView recyclerView;
    private TextWatchAdapter adapter;
    private String dataString;
    /**
     * Handler codes routed by ui(). loadLinesWhat also serves as the loader's mode, so it has to
     * stay equal to the case label in FileLineLoader.run.
     */
    private final int loadLinesWhat = 1;
    private final int delayWhat = 2;
    /**
     * The generic failure text. It is replaced with the size-limit text only when the file is too
     * large.
     */
    private int errorMessageRes = R.string.warning_view_file_error;

    public ViewTextFileFragment()
    {
    }

    /**
     * Looks up the path in the DATA column of the content resolver. Returns null when the query
     * yields no row.
     */
    public String queryFilePath(Uri uri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // A null cursor from query would throw at moveToFirst, and loadFile's catch turns that
        // into the generic error.
        Cursor cursor = mDoMoActivity.getContentResolver().query(uri, proj, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    /**
     * Creates the empty list that the adapter shares. Chunks arrive later through ui().
     */
    public void initRecyclerView()
    {
        lines = new ArrayList<>();
        recyclerView = (RecyclerView)findViewById(R.id.text_recyclerview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mDoMoActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TextWatchAdapter(mDoMoActivity, lines);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Resolves the path and rejects oversized files. The finally block runs even after the early
     * returns, so whenever file is still null the activity shows errorMessageRes and finishes.
     * This includes a null uri on the first call.
     */
    public void loadFile(Uri datauri, String dataString)
    {
        try {
            if (datauri == null || datauri.getPath() == null) {
                return;
            }
            if (dataString.startsWith("file")) {
                this.filePath = Uri.decode(dataString.substring(6, dataString.length()));
            } else {
                this.filePath = queryFilePath(datauri);
            }
            // Sizes are compared in whole kilobytes, rounded down. 512,500 bytes gives 500 and
            // passes, while 513,024 bytes gives 501 and is rejected. A file that does not exist
            // has length 0 and passes this check.
            this.file = new File(filePath);
            // Files larger than 500 KB are not shown
            if (file.length() / 1024 > 500) {
                // Clearing file makes the finally block show this size message instead of the
                // generic one.
                errorMessageRes = R.string.warning_view_file_error_max_length;
                file = null;
                return;
            } else {
                mDoMoActivity.setTitleText(file.getName());
            }
        }catch (Exception e){
            // Any failure, such as a null path from queryFilePath reaching new File, falls back to
            // the generic error message.
            file = null;
        } finally {
            // file is non-null only after the size check passed and the title was set.
            if (file == null) {
                AppUtils.showToast(mActivity, errorMessageRes);
                // Finishing does not return from the caller. init and the permission callback
                // still build the list and post delayWhat after this.
                mActivity.finish();
            }
        }
    }
    @Override
    public void init( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState ) {
        rootView = inflater.inflate( R.layout.fragment_view_text_file, null );
        // Without permission, loading waits for onRequestPermissionsResult with request code 3.
        // Both paths run the same three steps in the same order.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Write access is requested too, but the callback looks only at the first result,
            // which is the read permission.
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            loadFile(fileUri, dataString);
            initRecyclerView();
            // The loader thread starts only when this message is handled, after the adapter
            // exists.
            mHandler.sendEmptyMessageDelayed(delayWhat, 100);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so init and the permission callback have them before loadFile runs.
        fileUri = mActivity.getIntent().getData();
        dataString = mActivity.getIntent().getDataString();

        // The viewer restyles the shared toolbar with a white background, a black back icon and a
        // black title.
        mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(),R.color.white,null));
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.ic_back_black_f);
        mDoMoActivity.toolbar.setTitleTextColor(ResourcesCompat.getColor(mDoMoActivity.getResources(),
                R.color.black1,null));
    }

    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
        super.onCreateCustomOptionsMenus(menu, inflater);
        // Supplies the text_edit item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.text_actionbar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.text_edit:
                // Hands the path to the editor and closes this viewer.
                Intent intent = AgentActivity.createEditIntentWithContent(mActivity, 1, -2, filePath);

                mActivity.startActivity(intent);
                mDoMoActivity.finish();
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * Reads the file off the main thread. Only mode 1 does work, and callers pass loadLinesWhat,
     * which equals 1.
     */
    class FileLineLoader implements Runnable{
        int mode;
        public FileLineLoader(int mode){
            this.mode = mode;
        }
        @Override
        public void run() {
            switch (mode){
                case 1:
                    // try-with-resources closes the reader on every exit. Any read error is
                    // swallowed, so chunks already posted stay on screen and no final message is
                    // sent.
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        ArrayList<String> items = new ArrayList<>();
                        StringBuffer buffer = new StringBuffer();
                        int lineNumber = 0;
                        String line ;
                        // Publish the text in chunks of 100 lines
                        while ((line= reader.readLine())!=null){
                            lineNumber++;
                            buffer.append(line).append("\n");
                            // A copy of the growing list is sent after every 100 lines. For 250
                            // lines the messages carry 1, 2 and then 3 chunks, the last holding 50
                            // lines. When the count is an exact multiple of 100, the last chunk is
                            // an empty string.
                            if (lineNumber%100==0){
                                items.add(buffer.toString());
                                // The copy is needed because this thread keeps adding to items
                                // while the UI side may still hold the posted list.
                                mHandler.sendMessage(mHandler.obtainMessage(loadLinesWhat,new ArrayList<>(items)));
                                buffer=new StringBuffer();
                                // Resetting makes lineNumber count only the lines of the current
                                // chunk, so after the loop it is always below 100.
                                lineNumber=0;
                            }
                        }
                        // Because of that reset, this test always passes and the tail chunk is
                        // always added, even when it is empty.
                        if (lineNumber<100){
                            items.add(buffer.toString());
                        }
                        // The last list is posted without a copy, because this thread stops using
                        // it. An empty file posts a single empty-string chunk.
                        mHandler.sendMessage(mHandler.obtainMessage(loadLinesWhat,items));
                    }catch (Exception e){}
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void ui( int what, Message msg) {
        switch (what){
            case loadLinesWhat:
                // Each message replaces the adapter's whole list. The last one posted holds every
                // chunk, and it is the one that stays.
                adapter.setItems((ArrayList<String>) msg.obj);
                break;
            case delayWhat:
                // Each delayWhat message starts a new loader thread.
                new Thread(new FileLineLoader(loadLinesWhat)).start();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale( @NonNull String permission ) {
        // Only defers to the inherited behavior.
        return super.shouldShowRequestPermissionRationale( permission );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as on a cancelled request, counts as denied. Only the first
        // permission is checked.
        int result = grantResults != null && grantResults.length > 0?grantResults[0]:-1;
        switch (requestCode) {
            case 3:
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // On denial nothing is loaded, and the dialog naming the storage permission is
                    // the only response.
                    ExitDialogManager.getInstance().showDialog(mDoMoActivity,mDoMoActivity.getString(R.string.permission_error,mDoMoActivity.getString(R.string.permission_storage)),false);
                } else {
                    // Same sequence as init's granted branch. fileUri and dataString were stored
                    // by onCreate.
                    loadFile(fileUri,dataString);
                    initRecyclerView();
                    mHandler.sendEmptyMessageDelayed(delayWhat, 100);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDoMoActivity != null) {
            // Runs on every resume, not only the first.
            mDoMoActivity.refreshViews();
        }
    }
}
