/*
 * Helpers shared by the tests, in three groups. One starts activities through Robolectric as the
 * host would: launcher lookup, started intents and results handed back. One drives widgets and
 * dialogs: clicks, list taps, context menus, date pickers and running the main looper. The last
 * adds rows to the app's SQLite database and reads them back through DBHelper. Screens start with
 * setup(), so each is resumed and visible before a test touches it. Dialog clicks post work to the
 * main looper, so latestDialogButton and pickDate run it before they return.
 */
package ru.dorvevio.paymaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

/** Helpers shared by the tests: start screens the way the app starts them, and read the database. */
final class Ui {
    /**
     * Read once when the class loads; date() and ReportsTest's LAST_YEAR both build on it.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private Ui() {
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the manifest's launcher activity, as the host does. */
    static SBPayMaster main() {
        return (SBPayMaster) mainController().get();
    }

    static ActivityController<? extends Activity> mainController() {
        Context app = RuntimeEnvironment.getApplication();
        // The class is found by the name in the launcher intent, so whichever activity the
        // manifest marks as launcher is the one that starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view and starts the activity that the click asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T click(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        // An unchecked cast: if the caller's expected type does not match the started activity, a
        // ClassCastException is thrown where the result is assigned.
        return (T) next(from);
    }

    static Intent nextIntent(Activity from) {
        // Peeks without removing, so a later next() still finds this intent.
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Starts the activity that {@code from} asked for last. */
    static Activity next(Activity from) {
        // Takes the intent off the queue and starts its component, so the intent must be explicit.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of {@code to} (finished) back to {@code from}, as the host does. */
    static void back(Activity from, Activity to) {
        Intent request = to.getIntent();
        // Calls from's onActivityResult with the original request intent and to's result code and
        // data, as if to had finished.
        shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Picks the item of the main screen's menu dialog (reports, service); starts the screen it opens. */
    static Activity menu(SBPayMaster main, int buttonId, int item) {
        main.findViewById(buttonId).performClick();
        // Expects an appcompat AlertDialog that shows a list of items.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The item's position is also passed as its id.
        list.performItemClick(null, item, item);
        Intent started = shadowOf(main).peekNextStartedActivity();
        // An item that starts nothing, or an implicit intent such as a document picker, returns
        // null and leaves any such intent queued for the caller. Only an explicit intent is
        // started.
        return started == null || started.getComponent() == null ? null : next(main);
    }

    /** Picks the row of the client list that the button opens and hands it back to {@code from}. */
    static <T extends Activity> T pick(T from, int buttonId, int row) {
        // Assigning the result to Klients fixes the type that click casts to, so the button must
        // open the client list.
        Klients list = click(from, buttonId);
        tap(list, R.id.listKlients, row);
        back(from, list);
        return from;
    }

    static void tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Passes the adapter's own id for the row, so a listener that reads the id gets the row's
        // real id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    static void contextItem(Activity activity, int listId, int position, int itemId) {
        ListView list = activity.findViewById(listId);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info carries the position but id 0, so a handler that reads info.id sees 0.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
        activity.onContextItemSelected(menu.findItem(itemId));
    }

    static void latestDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs may come from the framework or from appcompat. Both classes are called
        // AlertDialog, so the framework one is named in full.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Runs what the clicks posted to the main looper (dialog buttons post their clicks). */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks the view, sets the date picker it opens (month from 1) and confirms it. */
    static void pickDate(Activity activity, int viewId, int year, int month, int day) {
        activity.findViewById(viewId).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 3 (March) is passed as 2.
        picker.updateDate(year, month - 1, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click posts its work; running the looper hands the date to the screen
        // before this returns.
        idle();
    }

    /** The column of every row that the list's adapter shows. */
    static java.util.List<String> column(Activity activity, int listId, String column) {
        // Expects an adapter backed by a cursor: each item is cast to Cursor, and a missing column
        // throws.
        android.widget.ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        java.util.List<String> values = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // For a CursorAdapter, getItem returns the shared cursor moved to row i, so the value
            // is read before the next row moves it.
            Cursor row = (Cursor) adapter.getItem(i);
            values.add(row.getString(row.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    /** The cursor behind the list that the screen shows now. */
    static Cursor cursor(Activity activity, int listId) {
        // Throws ClassCastException unless the list's adapter is a CursorAdapter.
        return ((android.widget.CursorAdapter) ((ListView) activity.findViewById(listId)).getAdapter()).getCursor();
    }

    static String text(Activity activity, int viewId) {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }

    static void type(Activity activity, int viewId, String text) {
        ((android.widget.TextView) activity.findViewById(viewId)).setText(text);
    }

    static boolean shown(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    static SQLiteDatabase db() {
        // Builds a new helper on each call, at the version ComMod reports, and returns a writable
        // database.
        return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getWritableDatabase();
    }

    static long klient(String name, int type, String datBegin, String datEnd) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("name", name);
        // upname holds an upper-case copy of the name, made in the default locale.
        cv.put("upname", name.toUpperCase());
        cv.put("type_kl", type);
        cv.put("dat_begin", datBegin);
        cv.put("dat_end", datEnd);
        // Returns the new row id, or -1 if the insert fails.
        return db().insert("klients", null, cv);
    }

    static long money(int docType, String date, long klientI, long klientP, double sum, String prim) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("docdate", date);
        cv.put("id_klient_i", klientI);
        cv.put("id_klient_p", klientP);
        cv.put("sum_m", sum);
        cv.put("prim", prim);
        cv.put("doc_type", docType);
        // Returns the money row id; ReportsTest uses it to expect the link to that row.
        return db().insert("money", null, cv);
    }

    static String scalar(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // Returns the first column of the first row, or null when the query finds no rows; the
            // cursor is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String read(String path) {
        try {
            // Reads the whole file as UTF-8; an IOException fails the test as an AssertionError.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String date(int month, int day) {
        // A zero-padded date in the current year: date(3, 1) gives YEAR-03-01.
        return String.format("%d-%02d-%02d", YEAR, month, day);
    }
}
