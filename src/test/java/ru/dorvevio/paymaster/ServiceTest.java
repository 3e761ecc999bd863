/*
 * Tests the main screen's service menu. Item 0 writes a backup named by date into files/BackupDB.
 * Item 2 lists the backups and restores the chosen one after a confirm dialog. Item 1 saves a copy
 * through a create-document request, and item 3 loads one through an open-document request. Each
 * test adds a client row and runs a flow, then checks client names in the live database with
 * names() or in a file with namesIn. Picker results go back to the main screen through
 * receiveResult.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The service menu's backups and restores. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Holds ComMod.localDirDB as it was when this instance was built. JUnit builds one instance
     * per test, so each test puts back what it found.
     */
    private final String deviceDir = ComMod.localDirDB;

    @Before
    public void databaseHere() {
        // Points ComMod.localDirDB at the folder that holds the test application's
        // DBHelper.DB_NAME database, where the tests add their rows.
        ComMod.localDirDB = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME).getParent();
    }

    @After
    public void databaseOnDevice() {
        ComMod.localDirDB = deviceDir;
    }

    private static String names() {
        // The names of all client rows with id above 1, joined by commas; null when there are
        // none.
        return Ui.scalar("SELECT group_concat(name) FROM klients WHERE id > 1");
    }

    private static String namesIn(File db) {
        // Opens the copy read-only; the finally block closes it even if the query throws.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.stringForQuery(copy, "SELECT group_concat(name) FROM klients WHERE id > 1", null);
        } finally {
            copy.close();
        }
    }

    @Test
    public void backupHoldsTheRowsAndRestoreBringsThemBack() {
        Ui.klient("Старый", 2, "", "");
        SBPayMaster main = Ui.main();
        Ui.menu(main, R.id.butServ, 0);
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        // The backup is named after today's date, as dd-MM-yyyy followed by .db.
        String name = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()) + ".db";
        File backup = new File(main.getFilesDir(), "BackupDB/" + name);
        assertEquals("Старый", namesIn(backup));

        // Changing the live data lets the test see the restore bring the old name back.
        Ui.db().execSQL("UPDATE klients SET name = 'Новый' WHERE id > 1");
        ListBackUp list = (ListBackUp) Ui.menu(main, R.id.butServ, 2);
        Ui.tap(list, R.id.listFiles, 0);
        // ListBackUp returns the tapped file name in selFileName.
        assertEquals(name, shadowOf(list).getResultIntent().getStringExtra("selFileName"));
        // Handing that result to the main screen brings up the dialog whose positive button the
        // next line presses.
        Ui.back(main, list);
        Ui.latestDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        // After a restore the main screen finishes itself.
        assertTrue(main.isFinishing());
        assertEquals("Старый", names());
    }

    @Test
    public void saveAndLoadRoundTripThroughPickedDocuments() {
        Ui.klient("Сохранённый", 2, "", "");
        SBPayMaster main = Ui.main();
        Ui.menu(main, R.id.butServ, 1);
        // Item 1 starts no component, so Ui.menu returns null and leaves the create-document
        // intent queued for this line.
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).endsWith(".pmdb"));
        File saved = new File(main.getCacheDir(), "copy.pmdb");
        // Answers the request with a file URI in the cache folder as the chosen document; the app
        // writes its copy there.
        shadowOf(main).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("Сохранённый", namesIn(saved));

        // This row is added after the save, so a successful load must remove it.
        Ui.klient("Лишний", 2, "", "");
        Ui.menu(main, R.id.butServ, 3);
        Intent load = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.getAction());
        shadowOf(main).receiveResult(load, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals("Сохранённый", names());
    }

    /** A document provider whose URIs carry only a numeric id; the name comes as the display name. */
    public static class NumberedDocuments extends ContentProvider {
        /**
         * Set by the test before the load. It is static, so every instance of the provider serves
         * this one file.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one DISPLAY_NAME row holding the file's name, whatever the URI,
         * projection or selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor name = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            name.addRow(new Object[]{file.getName()});
            return name;
        }
        /**
         * Opens the file read-only, whatever the URI and mode.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Chooses item 3 and answers its open-document request with the given document.
     * getNextStartedActivity takes the intent off the queue.
     */
    private static void load(SBPayMaster main, Uri document) {
        Ui.menu(main, R.id.butServ, 3);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void loadTakesTheNameOfADocumentWithANumericId() {
        Ui.klient("Сохранённый", 2, "", "");
        SBPayMaster main = Ui.main();
        Ui.menu(main, R.id.butServ, 0);
        NumberedDocuments.file = new File(main.getCacheDir(), "copy.pmdb");
        // The backup just made moves to copy.pmdb in the cache, which gives the provider a name
        // ending in .pmdb.
        new File(main.getFilesDir(), "BackupDB").listFiles()[0].renameTo(NumberedDocuments.file);
        Ui.klient("Лишний", 2, "", "");
        Robolectric.setupContentProvider(NumberedDocuments.class, "docs");
        // The path ends in 42, so the .pmdb name can come only from the display name that query
        // returns.
        load(main, Uri.parse("content://docs/document/42"));
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        assertEquals("Сохранённый", names());
    }

    @Test
    public void loadThatCannotReadTheDocumentKeepsTheDatabase() {
        Ui.klient("Текущий", 2, "", "");
        SBPayMaster main = Ui.main();
        Uri broken = Uri.parse("content://docs/broken.pmdb");
        // Any read of this URI throws, so the copy fails partway.
        shadowOf(main.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException {
                throw new IOException("provider error");
            }
        });
        load(main, broken);
        assertEquals(main.getString(R.string.stMes20), ShadowToast.getTextOfLatestToast());
        assertEquals("Текущий", names());
    }

    @Test
    public void loadRefusesANameWithoutPmdb() {
        Ui.klient("Текущий", 2, "", "");
        SBPayMaster main = Ui.main();
        Ui.menu(main, R.id.butServ, 0);
        // The backup file ends in .db rather than .pmdb.
        File other = new File(main.getFilesDir(), "BackupDB").listFiles()[0];
        Ui.klient("Новый", 2, "", "");
        load(main, Uri.fromFile(other));
        assertEquals(main.getString(R.string.stLab51_1), ShadowToast.getTextOfLatestToast());
        // Both names are still there, so the refused load left the database as it was.
        assertEquals("Текущий,Новый", names());
    }
}
