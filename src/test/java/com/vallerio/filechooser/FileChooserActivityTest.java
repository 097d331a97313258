/*
 * Builds a backup folder on emulated external storage and opens FileChooserActivity with a
 * ".instant" extension filter. It checks the sorted, filtered listing and one size line, steps
 * into a subfolder and back up through "..", then confirms a file and reads the path sent back in
 * the result. The helpers read row names from the list adapter and deliver clicks. After each
 * click they idle the main looper, so work the click posts has run before the next assertion.
 */
package com.vallerio.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.vallerio.instant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Choosing a backup file: listing, filtering, going into a folder and up, and the result. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Test
    public void browsesTheBackupFolderAndReturnsTheChosenPath() throws Exception {
        File backups = new File(Environment.getExternalStorageDirectory(), "data/instant/backups/db");
        File older = new File(backups, "older");
        assertTrue(older.mkdirs());
        assertTrue(new File(backups, "b.instant").createNewFile());
        // 2500 zero bytes, so the size line reads 2.5 kb, that is 2500 / 1000.
        Files.write(new File(backups, "A.instant").toPath(), new byte[2500]);
        // Lacks the ".instant" extension, so the filter keeps it out of the listing.
        assertTrue(new File(backups, "notes.txt").createNewFile());
        assertTrue(new File(older, "c.instant").createNewFile());

        Intent intent = new Intent().putStringArrayListExtra("filterFileExtension",
                new ArrayList<>(Arrays.asList(".instant")));
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class, intent)
                .setup().get();
        ListView list = activity.findViewById(R.id.list_file_chooser);
        // ".." comes first, then the folder, then the files, with A.instant ahead of b.instant.
        assertEquals(Arrays.asList("..", "older", "A.instant", "b.instant"), names(list));
        assertEquals(activity.getString(R.string.fileSize) + ": 2.5 kb", ((FileItem) list.getAdapter().getItem(2)).getData());

        // Row 1 is the folder "older"; clicking it lists that folder, whose only file is
        // c.instant.
        click(list, 1);
        assertEquals(Arrays.asList("..", "c.instant"), names(list));
        // Row 0, "..", goes back to the backup folder with the same listing as before.
        click(list, 0);
        assertEquals(Arrays.asList("..", "older", "A.instant", "b.instant"), names(list));

        // Row 2 is A.instant; choosing it opens a confirmation dialog, and its positive button
        // ends the activity with the path.
        click(list, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(backups, "A.instant").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("fileSelected"));
    }

    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
