/*
 * Scans for large JPEG files (name ending in .jpg, over 30,000,000 bytes) and cuts off the run of
 * zero bytes at their end. It works either on the public DCIM folder through File access or on a
 * folder tree the user picked through the Storage Access Framework. onCreate restores the last
 * picked tree from preferences and asks for storage write permission, and the picker result is
 * saved with its access made persistent. Each clean-up runs nettoyage on a new worker thread
 * started by a button handler. That thread fills listFiles or listDocumentFiles, truncates every
 * entry and sums sizes in shared fields, while all view updates go through mHandler onto the UI
 * thread.
 */
package com.example.daniel.cleanjpga5;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * The tree chosen in the folder picker or restored from preferences in onCreate; it stays null
     * until one exists.
     */
    Uri treeUri;
    Progress progress;
    /**
     * Running totals for one clean-up, reset by nettoyage after the scan: the original and
     * truncated byte sizes of the files actually cut, and (nbTraites) how many were cut.
     */
    long tailleTotale;
    long tailleCompressee;
    long nbTraites;

    /**
     * Request code shared by the direct request, the rationale dialog and
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 0;




        public ProgressBar progressBar;
        public TextView line1;
        public TextView line2;
        public TextView line3;
        public TextView line4;
        public Button buttonInterne;
        public Button buttonSelectionne;
        private static final String TAG = "MainActivity";
        /**
         * Activity-private preferences holding the picked tree URI string under the key
         * "repertoire"; assigned in onCreate before onActivityResult can use it.
         */
        SharedPreferences settings;
        public TextView textViewSelected;
        // The array of File objects where the data is kept
        ArrayList<File> listFiles;
        /**
         * Counterpart of listFiles for the picked tree; both lists are recreated at the start of
         * every nettoyage run.
         */
        ArrayList<DocumentFile> listDocumentFiles;





    /**
     * Does nothing when write access is already granted; otherwise it either explains first, when
     * the system asks for a rationale, or requests directly, with the answer arriving in
     * onRequestPermissionsResult.
     */
    void requestStoragePermission() {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // show explanation to user

                    showRequestPermissionRationale(MY_PERMISSIONS_REQUEST_STORAGE);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_STORAGE);
                }
            }
    }


    /**
     * Maps a request code to its permission and explanation text; an unknown code shows no dialog
     * and requests nothing.
     */
    private void showRequestPermissionRationale(final int permission_code) {
        String[] permissions = null;
        int message_id = 0;
        boolean ok = true;

        if( permission_code == MY_PERMISSIONS_REQUEST_STORAGE ) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            message_id = R.string.permission_rationale_storage;
        }
        else {
            // internal error - selected an invalid permission_code
            ok = false;
        }

        if( ok ) {
            final String[] permissions_f = permissions;
            // The request is made from the dismiss listener, so it fires whether the user taps OK
            // or closes the dialog another way, and only after the explanation has been closed.
            new AlertDialog.Builder(this).setTitle(R.string.permission_rationale_title).setMessage(message_id)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(MainActivity.this, permissions_f,
                                    permission_code);
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }


    /**
     * Code 42 is what onActivityResult checks to recognise the picker's answer; the flag argument
     * is not read.
     */
    void openFolderChooserDialogSAF(boolean from_preferences) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, 42);
    }

    /**
     * Only a successful picker result with data is handled: the tree path is shown on the button,
     * the URI is stored as a string so onCreate can restore it, and read and write access is then
     * made persistent so the stored URI still works after a restart.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42 && resultCode == RESULT_OK && resultData != null) {
                treeUri = resultData.getData();
                if (treeUri != null) {
                    String path = treeUri.getPath();
                    path = getResources().getString(R.string.nettoyageSelectionne) + path;
                    buttonSelectionne.setText(path);
                    String chaine = treeUri.toString();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("repertoire", chaine);
                    editor.commit();
                    buttonSelectionne.setEnabled(true);
                }
                // persist permissions


                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        }
    }

        // returns number of items found
    public int addJpgCamera2(File repertoire) {
            // Recurses into every subfolder; a file qualifies only if its name ends in lower-case
            // .jpg and it is larger than 30,000,000 bytes, so a 12,000,000-byte photo or IMG.JPG
            // is skipped. listFiles must already exist, as nettoyage creates it before calling.
            int nb = 0;
            File[] files = repertoire.listFiles();
            // listFiles gives null for an unreadable folder; that folder then adds 0 to the count.
            if( files != null ) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        nb += addJpgCamera2(f);
                    } else {
                        if (f.getName().endsWith(".jpg")) {
                            if (f.length() > 30000000) {
                                listFiles.add(f);
                                nb++;
                            }
                        }
                    }
                }
            }
            return nb;
    }


    /**
     * Same recursive walk and size rule as the File version, over a Storage Access Framework tree,
     * adding matches to listDocumentFiles.
     */
    public int addJpgCamera2(DocumentFile repertoire) {
        repertoire.getName();
        int nb = 0;
        DocumentFile[] files= null;
        if( repertoire != null ) {
            files = repertoire.listFiles();
        }

        if( files != null ) {
            for (DocumentFile f : files) {



                if (f.isDirectory()) {
                    nb += addJpgCamera2(f);
                } else {
                    if (f.getName().endsWith(".jpg")) {
                        if (f.length() > 30000000) {
                            listDocumentFiles.add(f);
                            nb++;
                        }
                    }
                }
            }
        }
        return nb;
    }


    /**
     * Reads the entire file into memory, finds the last non-zero byte and cuts the file just after
     * it; returns 1 if cut and 0 otherwise, so nettoyage can sum the results.
     */
    public int truncate(File f) {
        int size = (int) f.length();
        int traite = 0;
        byte[] b = new byte[size];
        try (RandomAccessFile frandom= new RandomAccessFile(f,"rw")) {
            frandom.readFully(b);
            // skip the trailing zero padding, ignoring the last 9 bytes
            int lnUtile = size - 9;
            while ((lnUtile > 0) && ( b[lnUtile]) == 0) {
                lnUtile--;
            }
            // Example: for a 40,000,000-byte file whose last non-zero byte before the padding is
            // at index 11,999,999, tailleUtile is 12,000,000. If the byte at size-9 is non-zero,
            // tailleUtile is size-8, which can never pass the test below.
            int tailleUtile = lnUtile + 1;
            int total = size;
            // A file is only cut when more than 1000 bytes would go; only cut files add to the
            // totals, so the final percentage covers just those.
            if (tailleUtile < total - 1000) {
                frandom.setLength(tailleUtile);
                frandom.getChannel().truncate(tailleUtile);
                tailleCompressee += tailleUtile;
                tailleTotale += size;
                traite = 1;
            }
        }
        catch (IOException e){
            // The error text is shown on the fourth text line through the UI-thread handler, and
            // the file counts as not processed.
            final String message = e.getMessage();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    line4.setText(message);
                }
            });
            e.printStackTrace();
        }
        return traite;
    }

    /**
     * Same end-of-data detection as the File version, but the file is read through the content
     * resolver into one array of its full length.
     */
    public int truncate(DocumentFile f) {
        int size = (int) f.length();

        byte[] b = new byte[size];

        Uri u = f.getUri();
        int traite = 0;

        try (InputStream fstream= getContentResolver().openInputStream(u)) {
            BufferedInputStream buf = new BufferedInputStream(fstream);
            // a content stream may hand back fewer bytes than asked, so read until the array is full
            new DataInputStream(buf).readFully(b, 0, b.length);
            buf.close();
            // skip the trailing zero padding, ignoring the last 9 bytes
            int ln = size - 9;
            while ((ln > 0) && ( b[ln]) == 0) {
                ln--;
            }
            int tailleUtile = ln + 1;
            int total       = size;
            // Unlike the File version, the content is written back through the content resolver
            // because a tree document gives no RandomAccessFile. Only the first tailleUtile bytes
            // of the array are written; mode "wt" truncates the file to them.
            if (tailleUtile < total - 1000) {
                try (OutputStream foutstream = getContentResolver().openOutputStream(u, "wt")) {
                    BufferedOutputStream bufout = new BufferedOutputStream(foutstream);
                    bufout.write(b, 0, tailleUtile);
                    tailleCompressee += tailleUtile;
                    tailleTotale += size;
                    // Closing the buffer flushes the written bytes to the underlying stream before
                    // try-with-resources closes it.
                    bufout.close();
                    traite = 1;
                }
            }

        }
        catch( IOException e ){
            final String message = e.getMessage();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    line4.setText(message);
                }
            });
            e.printStackTrace();
        }
        return traite;
    }


    public void parcourirOnClick(View view) {
        openFolderChooserDialogSAF(true);
    }

    /**
     * Shared between the worker thread and the posted UI runnables: max is the number of files
     * found and pos the index being processed.
     */
    public class Progress {
        public ProgressBar progressBar;
        public int max;
        public int pos;
        Progress(){
            // Needs the layout to be set already, which is why onCreate builds this object after
            // setContentView.
            progressBar = findViewById(R.id.progressBar);
        }
    }


    /**
     * Activity method
     * Called on start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        line1 = findViewById(R.id.textViewLine1);
        line2 = findViewById(R.id.textViewLine2);
        line3 = findViewById(R.id.textViewLine3);
        line4 = findViewById(R.id.textViewLine4);
        line3.setText("");
        line4.setText("");

        PackageInfo pInfo = null;
        // If the package info cannot be read, the two title lines are left blank instead.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            line1.setText("Examplesoft- " + "CleanJpgA5" + " Version " + pInfo.versionName);
            line2.setText(getResources().getString(R.string.site));
        } catch (Exception e) {
            line1.setText("");
            line2.setText("");
        }
        buttonSelectionne   = findViewById(R.id.buttonSelectionne);
        buttonInterne       = findViewById(R.id.buttonInterne);




        progress            = new Progress();





        // recuperation eventuelle des donnees memorisees

        settings= getPreferences(MODE_PRIVATE);
        // An empty default means no tree was picked yet; otherwise the saved tree is restored and
        // its button enabled, relying on the grant persisted in onActivityResult.
        String s = settings.getString("repertoire", "");
        if( s != "" ){
            treeUri=Uri.parse(s);
            String path = treeUri.getPath();
            path = getResources().getString(R.string.nettoyageSelectionne) + path;
            buttonSelectionne.setText(path);
            buttonSelectionne.setEnabled(true);
        }




        /*******************initialisation de la gestion de perssmission
         *
         */


        requestStoragePermission();


    }


    /*****************************************************************************
     *      Operations de nettoyage
     ******************************************************************************
     */

    final  Thread threadSelecte = new Thread() {
        @Override
        public void run() {
            nettoyage(false);
        }
    };


    private int progressBarMax  = 0;
    private int progressBarPos  = 0;
    /**
     * Created with the activity on the UI thread, so runnables posted from the worker thread run
     * there; this is the route by which nettoyage and truncate change views.
     */
    private Handler mHandler    = new Handler();

    /**
     * Runs on a worker thread: it shows an indeterminate bar while scanning, then switches to a
     * bar sized to the file count, truncates each file in list order, and finally posts a summary
     * and re-enables the buttons.
     */
    public void nettoyage( boolean interne){

        listFiles = new ArrayList<File>();
        listDocumentFiles = new ArrayList<DocumentFile>();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                line1.setText(getResources().getString(R.string.search));
                line2.setText("");
                progress.progressBar.setProgress(0);
                progress.progressBar.setIndeterminate(true);

                // The click handlers already turned both buttons off; they stay disabled until the
                // final post, which keeps a second run from starting over the same lists.
                buttonInterne.setEnabled(false);
                buttonSelectionne.setEnabled(false);

            };
        });


        if( interne ) {
            // The public DCIM folder is scanned with plain File access, which relies on the
            // storage permission requested in onCreate.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if( folder != null ) {
                    addJpgCamera2(folder);
                }

            progress.max =  listFiles.size();
        }
        else{
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
            if( treeUri != null ) {
                addJpgCamera2(pickedDir);
            }

            progress.max =  listDocumentFiles.size();
        }



        // Counters are reset after the scan, just before truncation starts adding to them.
        tailleTotale = 0;
        tailleCompressee = 0;
        nbTraites = 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                line1.setText(getResources().getString(R.string.correct));
                line2.setText("");
                progress.progressBar.setIndeterminate(false);
                progress.progressBar.setProgress(0);
                progress.progressBar.setMax(progress.max);

            };
        });

        // Each file posts its index to the bar and is then truncated; the per-file results add up
        // to the processed count.
        for( int ii=0; ii<(progress.max); ii++ ){
            progress.pos = ii;
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    progress.progressBar.setProgress(progress.pos);
                };
            });
            if( interne ) {
                nbTraites += truncate(listFiles.get(ii));
            }
            else{
                nbTraites += truncate(listDocumentFiles.get(ii));
            }
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progress.progressBar.setMax(100);
                progress.progressBar.setProgress(100);
                long compression = 0;
                // The percentage is the share of bytes removed, using integer division: 80,000,000
                // bytes cut down to 20,000,000 gives 100 - 25 = 75; with nothing truncated it
                // stays 0.
                if( tailleTotale != 0 )
                    compression = (100 - (tailleCompressee * 100 / tailleTotale));
                line1.setText(getResources().getString(R.string.finished));
                line2.setText(nbTraites + " " + getResources().getString(R.string.fichiers) + compression + "%");
                buttonInterne.setEnabled(true);
                // The selection button comes back only when a tree is known, since
                // nettoyage(false) works on treeUri.
                if( treeUri != null )
                    buttonSelectionne.setEnabled(true);
            }
        });


    }
    /**
     * Both buttons are turned off here on the UI thread before the worker starts, and a new thread
     * is created for each click.
     */
    public void nettoyageInterneOnClick(View view) {
        final Thread threadInterne = new Thread() {
            @Override
            public void run() {
                nettoyage(true);
            }
        };
        buttonInterne.setEnabled(false);
        buttonSelectionne.setEnabled(false);
        threadInterne.start();
    }
    /**
     * Same as the internal handler, but the worker cleans the picked tree.
     */
    public void nettoyageSelectionOnClick(View view) {
        final Thread threadSelecte = new Thread() {
            @Override
            public void run() {
                nettoyage(false);
            }
        };
        buttonInterne.setEnabled(false);
        buttonSelectionne.setEnabled(false);
        threadSelecte.start();
    }
}
