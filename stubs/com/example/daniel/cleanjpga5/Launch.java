/*
 * Launcher, not part of the app: does the phone's part under Robolectric. It starts MainActivity
 * through its lifecycle, then taps the views whose id names -Dtap lists (comma separated), and
 * prints the screen after each step. The folder picker is answered with the tree of -Dpick, a
 * folder under the shared storage (cancelled when not given). -Dstorage names the folder that
 * stands for the phone's shared storage; DCIM lies inside it.
 */
package com.example.daniel.cleanjpga5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Button;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Makes dir the shared storage, DCIM included, served by the documents provider as on a phone. */
    static void storage(File dir) {
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath());
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    /**
     * Taps the view of that id name. A folder request is answered as the system's picker would,
     * with the tree of pick (a path under the shared storage), or cancelled when pick is null.
     * Then waits, at most two minutes, for the cleaning run that the tap started.
     */
    static void tap(MainActivity activity, String idName, String pick) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) {
            Intent answer = pick == null ? null : new Intent()
                    .setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + pick))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            shadowOf(activity).receiveResult(asked.intent, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        }
        long end = System.currentTimeMillis() + 120000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(MainActivity activity, String step) {
        System.out.println("== " + step);
        System.out.println("line1: " + activity.line1.getText());
        System.out.println("line2: " + activity.line2.getText());
        System.out.println("line3: " + activity.line3.getText());
        System.out.println("line4: " + activity.line4.getText());
        for (int id : new int[]{R.id.buttonInterne, R.id.buttonParcourir, R.id.buttonSelectionne}) {
            Button button = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": [" + button.getText() + "] "
                    + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }

    @Test
    public void run() throws InterruptedException {
        storage(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity, "launch");
        for (String idName : System.getProperty("tap", "").split(",")) {
            if (!idName.trim().isEmpty()) {
                tap(activity, idName.trim(), System.getProperty("pick"));
                print(activity, "tap " + idName.trim());
            }
        }
    }
}
