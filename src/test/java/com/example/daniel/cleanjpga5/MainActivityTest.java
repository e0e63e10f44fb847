/*
 * Robolectric tests that drive MainActivity against a throwaway shared storage. Before each test,
 * setUp points the storage and the documents provider at a fresh TemporaryFolder. padded then
 * builds JPEG-named files that are data followed by zeros. Each test launches the activity, taps
 * buttons directly or through Launch.tap (which answers the folder picker and waits for the run),
 * idles the main looper so posted UI updates land, and then checks file lengths and the four text
 * lines.
 */
package com.example.daniel.cleanjpga5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared with the first permission the activity asked for, so only that entry is checked.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        // The rule has already created the folder when this runs. Every launch therefore sees this
        // test's own empty storage, with nothing left over from an earlier test.
        Launch.storage(storage.getRoot());
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so a
        // permission request or dialog made at startup has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A file of size bytes whose first useful bytes are not zero, the rest zero padding. */
    private File padded(String path, long size, int useful) throws IOException {
        File file = new File(storage.getRoot(), path);
        // Creates the missing folders, such as DCIM/Camera, before the file is opened.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            byte[] data = new byte[useful];
            Arrays.fill(data, (byte) 1);
            out.write(data);
            // Growing the file fills everything after the useful bytes with zeros. For example,
            // size 40000000 and useful 12000000 give 12 MB of ones and 28 MB of zeros.
            out.setLength(size);
        }
        return file;
    }

    private static void assertEndScreen(MainActivity activity, String cut) {
        // The end screen shows the finished text on line1, the count and percentage on line2, and
        // the internal-storage button usable again.
        assertEquals(activity.getString(R.string.finished), activity.line1.getText().toString());
        assertEquals(cut, activity.line2.getText().toString());
        assertTrue(activity.buttonInterne.isEnabled());
    }

    @Test
    public void launchShowsVersionAndSiteAndAsksForStorage() {
        MainActivity activity = launch();
        assertTrue(activity.line1.getText().toString().endsWith(" Version 1.0"));
        assertEquals(activity.getString(R.string.site), activity.line2.getText().toString());
        assertEquals("", activity.line3.getText().toString());
        assertEquals("", activity.line4.getText().toString());
        assertFalse(activity.buttonSelectionne.isEnabled());
        // Without a rationale flag set, the permission is requested straight at launch.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rationaleShowsFirstAndItsDismissalAsks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        MainActivity activity = launch();
        // While the rationale dialog is up, no permission request has been made yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_rationale_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_rationale_storage), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Runs the work that dismiss posted to the main looper, which is where the request is
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pickedFolderIsShownEnabledAndKeptForTheNextLaunch() throws InterruptedException {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonParcourir).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        assertEquals(42, asked.requestCode);
        // A cancelled pick leaves no folder, so the selected-folder button stays disabled.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.buttonSelectionne.isEnabled());

        Launch.tap(activity, "buttonParcourir", "Pictures");
        // The button text is the label followed by the path of the tree URI that Launch.tap
        // answered with.
        String shown = activity.getString(R.string.nettoyageSelectionne) + "/tree/primary:Pictures";
        assertEquals(shown, activity.buttonSelectionne.getText().toString());
        assertTrue(activity.buttonSelectionne.isEnabled());
        // A second activity instance shows the same folder, so the choice is stored outside the
        // first activity.
        MainActivity again = launch();
        assertEquals(shown, again.buttonSelectionne.getText().toString());
        assertTrue(again.buttonSelectionne.isEnabled());
    }

    @Test
    public void dcimCleaningCutsThePadding() throws Exception {
        // Cutting a 40000000-byte file to its 12000000 useful bytes removes 28000000 bytes, which
        // is the 70% expected on line2.
        File jpg = padded("DCIM/Camera/a.jpg", 40000000, 12000000);
        MainActivity activity = launch();
        activity.buttonInterne.performClick();
        // off before the run posts anything, so a quick second tap starts no second run
        assertFalse(activity.buttonInterne.isEnabled());
        // Polls for up to 120 s, idling the main looper every 10 ms so the run's posted updates
        // apply. The loop stops when the button comes back on.
        for (long end = System.currentTimeMillis() + 120000; !activity.buttonInterne.isEnabled() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12000000, jpg.length());
        assertEndScreen(activity, "1 " + activity.getString(R.string.fichiers) + "70%");
        // Still disabled, because no folder was picked in this test.
        assertFalse(activity.buttonSelectionne.isEnabled());
    }

    @Test
    public void upperCaseSmallOrThinlyPaddedFilesAreLeftAlone() throws Exception {
        File upper = padded("DCIM/b.JPG", 40000000, 12000000);
        File small = padded("DCIM/c.jpg", 30000000, 12000000);
        // Only 1000 bytes of zeros trail this file.
        File thin = padded("DCIM/d.jpg", 31000000, 30999000);
        MainActivity activity = launch();
        Launch.tap(activity, "buttonInterne", null);
        assertEquals(40000000, upper.length());
        assertEquals(30000000, small.length());
        assertEquals(31000000, thin.length());
        // None of the three files is cut, so line2 shows 0 files and 0%.
        assertEndScreen(activity, "0 " + activity.getString(R.string.fichiers) + "0%");
    }

    @Test
    public void fileThatCannotBeOpenedShowsItsErrorOnLine4() {
        MainActivity activity = launch();
        File missing = new File(storage.getRoot(), "DCIM/gone/a.jpg");
        // truncate gives 0 for a file it cannot open. The error text is posted, so the looper must
        // idle before line4 can be read.
        assertEquals(0, activity.truncate(missing));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.line4.getText().toString().contains(missing.getPath()));
    }

    @Test
    public void pickedFolderCleaningCutsThePaddingThroughTheDocumentTree() throws Exception {
        File jpg = padded("Pictures/Voyage/a.jpg", 40000000, 12000000);
        // A 2000-byte file with only 10 useful bytes is expected to keep its full length.
        File small = padded("Pictures/Voyage/b.jpg", 2000, 10);
        File streamed = padded("Pictures/Voyage/c.jpg", 40000000, 12000000);
        MainActivity activity = launch();
        // served as a network stream is: at most 65536 bytes a read, and none said to be ready
        shadowOf(activity.getContentResolver()).registerInputStream(DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Pictures"), "primary:Pictures/Voyage/c.jpg"),
                new FilterInputStream(new FileInputStream(streamed)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps every read at 64 KiB, so the reader has to loop to fill a larger
                        // buffer.
                        return super.read(b, off, Math.min(len, 65536));
                    }

                    @Override
                    public int available() {
                        // Reports nothing ready, so code that sizes its reads from available()
                        // gets 0.
                        return 0;
                    }
                });
        Launch.tap(activity, "buttonParcourir", "Pictures");
        Launch.tap(activity, "buttonSelectionne", null);
        // Both the file read through the provider and the one read from the capped stream end at
        // 12000000 bytes.
        assertEquals(12000000, jpg.length());
        assertEquals(12000000, streamed.length());
        assertEquals(2000, small.length());
        assertEndScreen(activity, "2 " + activity.getString(R.string.fichiers) + "70%");
        // Unlike the DCIM run, the picked folder's button is usable again after the run.
        assertTrue(activity.buttonSelectionne.isEnabled());
    }
}
