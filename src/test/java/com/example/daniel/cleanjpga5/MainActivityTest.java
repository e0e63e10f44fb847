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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        Launch.storage(storage.getRoot());
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsVersionAndSiteAndAsksForStorage() {
        MainActivity activity = launch();
        assertTrue(activity.line1.getText().toString().endsWith(" Version 1.0"));
        assertEquals(activity.getString(R.string.site), activity.line2.getText().toString());
        assertEquals("", activity.line3.getText().toString());
        assertEquals("", activity.line4.getText().toString());
        assertFalse(activity.buttonSelectionne.isEnabled());
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rationaleShowsFirstAndItsDismissalAsks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        MainActivity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_rationale_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_rationale_storage), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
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
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.buttonSelectionne.isEnabled());

        Launch.tap(activity, "buttonParcourir", "Pictures");
        String shown = activity.getString(R.string.nettoyageSelectionne) + "/tree/primary:Pictures";
        assertEquals(shown, activity.buttonSelectionne.getText().toString());
        assertTrue(activity.buttonSelectionne.isEnabled());
        MainActivity again = launch();
        assertEquals(shown, again.buttonSelectionne.getText().toString());
        assertTrue(again.buttonSelectionne.isEnabled());
    }
}
