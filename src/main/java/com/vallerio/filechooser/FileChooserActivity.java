/*
 * Lets the user browse external storage, starting in the app's backup folder, and hands the chosen
 * file's absolute path back to the launching activity. onCreate may build a FileFilter from an
 * extension list in the intent, then calls loadDirectory, which turns the current directory into
 * FileItem rows inside a new FileListAdapter. Tapping a folder or ".." row reloads the list with
 * that path. Tapping a file opens a confirmation dialog whose positive button sets RESULT_OK with
 * the path and finishes. backupDir and fileAdapter always describe the list on screen, and a
 * Flurry session spans onStart to onStop.
 */
package com.vallerio.filechooser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flurry.android.FlurryAgent;

import com.vallerio.instant.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FileChooserActivity extends AppCompatActivity {
    Context context;
    /**
     * Directory currently listed; it starts at the backups folder and is replaced on every folder
     * or ".." click.
     */
    private File backupDir;

    Toolbar toolbar;

    ListView fileList;
    /**
     * Stays null when the intent carries no extension list, and loadDirectory then lists every
     * entry.
     */
    private FileFilter fileFilter;
    /**
     * Entries include the leading dot, such as ".instant", because the filter compares the
     * substring from the last dot onward.
     */
    private ArrayList<String> extensionFilter;
    private FileListAdapter fileAdapter;
    private File selectedFile;

    /**
     * The dialog cannot be cancelled by tapping outside it, so the user must choose a button.
     * Cancel passes a null listener and only closes the dialog, leaving the chooser open on the
     * same directory.
     */
    private void showImportDialog(final FileItem item) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(R.string.delete_data_to_import_this);
        alertDialog.setNegativeButton(R.string.btn_cancel, null);
        alertDialog.setPositiveButton(R.string.btn_import, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectedFile = new File(item.getPath());
                Intent intent = new Intent();
                // The caller receives the chosen path under the "fileSelected" extra key.
                intent.putExtra("fileSelected", selectedFile.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        alertDialog.show();
    }

    private void loadDirectory(File dir) {
        // File.listFiles returns null when dir is not a readable directory, and the null check
        // below then leaves only the ".." row.
        File[] entries;
        if (fileFilter != null) {
            entries = dir.listFiles(fileFilter);
        } else {
            entries = dir.listFiles();
        }

        setTitle(getString(R.string.currentDir) + ": " + dir.getName());

        List<FileItem> dirs = new ArrayList<FileItem>();
        List<FileItem> files = new ArrayList<FileItem>();

        if (entries != null) {
            try {
                for (File file : entries) {
                    // Hidden entries are skipped whether they are folders or files.
                    if (file.isDirectory() && !file.isHidden()) {
                        dirs.add(new FileItem(file.getName(), getString(R.string.folder), file.getAbsolutePath(), true, false));
                    } else {
                        if (!file.isHidden()) {
                            // Size uses 1000 bytes per kb, so a 2500-byte file shows as 2.5 kb.
                            float size = file.length() / 1000f;
                            files.add(new FileItem(file.getName(), getString(R.string.fileSize) + ": " + size + " kb",
                                    file.getAbsolutePath(), false, false));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each group is sorted by FileItem's own ordering, then files are appended so all folders
        // come before all files.
        Collections.sort(dirs);
        Collections.sort(files);
        dirs.addAll(files);

        // The ".." row is inserted at index 0 after sorting, so it always stays on top. It is left
        // out for a directory named "sdcard" in any case. Its path is the parent, or the directory
        // itself when there is no parent.
        if (!dir.getName().equalsIgnoreCase("sdcard")) {
            if (dir.getParentFile() != null) {
                if(!dir.getParent().equalsIgnoreCase("/")){
                    dirs.add(0, new FileItem("..", getString(R.string.parentDirectory), dir.getParent(), false, true));
                }else{
                    dirs.add(0, new FileItem("..", getString(R.string.parentDirectory), dir.getParent(), false, true));
                }
            } else {
                dirs.add(0, new FileItem("..", getString(R.string.parentDirectory), dir.getAbsolutePath(), false, true));
            }
        }

        // A fresh adapter is built on each load because the click handler resolves positions
        // through fileAdapter, which must match the rows shown.
        fileAdapter = new FileListAdapter(this, R.layout.file_view, dirs);
        fileList.setAdapter(fileAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_file_chooser);

        context = this;

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The filter is created only when the extra list exists; otherwise fileFilter stays null.
        if ((extras != null) && (extras.getStringArrayList("filterFileExtension") != null)) {
            extensionFilter = extras.getStringArrayList("filterFileExtension");
            fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Directories always pass so the user can still navigate into them, though
                    // hidden ones are dropped later.
                    if (file.isDirectory()) return true;

                    if (file.getName().contains(".")) {
                        // Worked example: "db.instant" yields ".instant", while "a.tar.gz" yields
                        // only ".gz". A name without any dot, like "README", is rejected by the
                        // else branch.
                        return extensionFilter.contains(file.getName().substring(file.getName().lastIndexOf(".")));
                    } else {
                        return false;
                    }
                }
            };
        }
        fileList = findViewById(R.id.list_file_chooser);

        // If this folder does not exist, listFiles returns null and the screen shows only the ".."
        // row pointing to its parent.
        File startDir = new File(Environment.getExternalStorageDirectory(), "data/instant/backups/db");

        backupDir = startDir;
        loadDirectory(backupDir);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> items, View v, int position, long id) {
                FileItem item = fileAdapter.getItem(position);
                // The ".." row has isParent true and isFolder false, so both flags are needed to
                // treat it as navigation rather than a file.
                if (item.isFolder() || item.isParent()) {
                    backupDir = new File(item.getPath());
                    loadDirectory(backupDir);
                } else {
                    showImportDialog(item);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // No result is set here, so the caller receives the default RESULT_CANCELED.
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow is routed through onBackPressed, like the system back
                // button.
                onBackPressed();
                return true;
        }

        if (super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

   @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        // Passing true starts a timed event, which onStop closes with endTimedEvent under the same
        // name.
        FlurryAgent.logEvent("import_backup_activity", new HashMap<String, String>(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        FlurryAgent.endTimedEvent("import_backup_activity");
    }

}
