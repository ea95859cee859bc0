/*
 * Robolectric tests of FileChooserActivity against a small tree built under the external storage
 * root: two folders, one holding a subfolder and a file, a hidden folder, a hidden file and two
 * visible files. They check list order and extension filtering, opening folders and going back,
 * the empty text, and the result returned when a file is tapped.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraFile;

import static kr.ne.pridania.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.ne.pridania.R;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {
    /**
     * Root of the listing that FileChooserActivity shows at start.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // mkdirs and createNewFile leave existing entries in place, so setUp also works on a tree
        // that already exists.
        new File(root, "b-folder/inner").mkdirs();
        new File(root, "a-folder").mkdirs();
        new File(root, ".hidden").mkdirs();
        new File(root, "z-report.PDF").createNewFile();
        new File(root, "notes.txt").createNewFile();
        new File(root, ".secret.txt").createNewFile();
        new File(root, "b-folder/photo.jpg").createNewFile();
    }

    /**
     * Renders each adapter row with getView and joins the title texts with commas.
     */
    private static String titles(FileChooserActivity activity) {
        ListView list = activity.findViewById(R.id.file_listView);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_title)).getText().toString();
        }
        return String.join(",", titles);
    }

    private static void tap(FileChooserActivity activity, int position) {
        ListView list = activity.findViewById(R.id.file_listView);
        // Fires the list's item listener with the position as both position and id, and a null row
        // view.
        list.performItemClick(null, position, position);
    }

    @Test
    public void foldersComeFirstHiddenNamesAreSkippedAndTheExtensionFilters() {
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        // Folders come before files, each sorted by name, and entries whose names start with a dot
        // are left out.
        assertEquals("a-folder,b-folder,notes.txt,z-report.PDF", titles(activity));

        // The extension extra keeps all folders and only files ending in it; pdf matches
        // z-report.PDF, so the match ignores case.
        Intent pdfOnly = new Intent(context(), FileChooserActivity.class).putExtra("extension", "pdf");
        activity = Robolectric.buildActivity(FileChooserActivity.class, pdfOnly).setup().get();
        assertEquals("a-folder,b-folder,z-report.PDF", titles(activity));
    }

    @Test
    public void foldersOpenAndBackReturnsAndAnEmptyFolderShowsTheEmptyText() {
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        // Position 1 is b-folder, whose subfolder is listed before its file.
        tap(activity, 1);
        assertEquals("inner,photo.jpg", titles(activity));
        // inner is empty, so the empty text is shown.
        tap(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyFile).getVisibility());
        // Two backs lead from inner to b-folder and then to the root, without finishing the
        // activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.emptyFile).getVisibility());
        assertEquals("a-folder,b-folder,notes.txt,z-report.PDF", titles(activity));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void pickingAFileReturnsIt() {
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        // Position 2 is notes.txt, the first file after the two folders.
        tap(activity, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the File itself as a serializable extra under FILE_SELECT.
        assertEquals(new File(root, "notes.txt"), shadowOf(activity).getResultIntent().getSerializableExtra(FileChooserActivity.FILE_SELECT));
    }
}
