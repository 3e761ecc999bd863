/*
 * Shows a searchable list of rows from the klients_plus view, filtered by a type code from the
 * starting intent, and either returns the tapped row to the caller or opens EditKl for it.
 * onCreate reads codeType, defAction and flagAll from the intent, opens the database and calls
 * loadKlients, which rebuilds the cursor and adapter. The search box's text watcher and any
 * RESULT_OK back from EditKl call loadKlients again. The tap and context-menu handlers read rows
 * from the shared cursor curKl by position, so it must match the list on screen. Deleting only
 * sets flag_del on a row, which the query then hides.
 */
package ru.dorvevio.paymaster;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Klients extends AppCompatActivity {

    /**
     * selPosKl holds the list position captured when the context menu opens. codeType picks which
     * type_kl rows are listed and defaults to 1. defAction decides what a plain tap does: 2 opens
     * the editor, and any other value returns the row.
     */
    private Integer selPosKl, codeType = 1, defAction = 1;
    /**
     * When true, the query also keeps the row with id 1 even if it is flagged deleted.
     */
    private Boolean flagAll = false;
    private SimpleCursorAdapter adpKl;
    private ListView listKl;
    private EditText edFind;
    private final ComMod comMod = new ComMod();
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Parses dates stored in the database as year-month-day text before localDF reformats them for
     * display.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Current result cursor behind adpKl; loadKlients closes and replaces it on each call, and
     * onDestroy closes it.
     */
    private Cursor curKl;
    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    private Integer delID = 0;
    /**
     * Request code passed to EditKl; onActivityResult does not check it and reloads on any
     * RESULT_OK.
     */
    final int REQUEST_CODE_EDIT = 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);

        AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)menuInfo;
        // Saves the long-pressed row's position so onContextItemSelected can move curKl to it,
        // because the chosen menu item carries no row of its own.
        selPosKl=acmi.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Integer selID;
        Long idKl;
        String nameKl, datBeg, datEnd;
        Integer groupKl;
        Intent intent;

        switch (item.getItemId()) {
            // Gives the same result as a plain tap in select mode: the row's id, type, name and
            // both dates go back to the caller as extras, and the activity closes.
            case R.id.kl_select:
                curKl.moveToPosition(selPosKl);
                idKl =  curKl.getLong(curKl.getColumnIndexOrThrow("id"));
                groupKl =  curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
                nameKl =  curKl.getString(curKl.getColumnIndexOrThrow("name"));
                datBeg =  curKl.getString(curKl.getColumnIndexOrThrow("dat_begin"));
                datEnd =  curKl.getString(curKl.getColumnIndexOrThrow("dat_end"));
                intent = new Intent();
                intent.putExtra("selKlCode", idKl);
                intent.putExtra("selKlName", nameKl);
                intent.putExtra("selKlGroup", groupKl);
                intent.putExtra("selDatBegin", datBeg);
                intent.putExtra("selDatEnd", datEnd);

                setResult(RESULT_OK, intent);
                finish();
                return true;
            // Delete and edit both read the row id from curKl at the position saved in
            // onCreateContextMenu.
            case R.id.kl_del:
                curKl.moveToPosition(selPosKl);
                selID =  curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (selID != null) { runDel(selID);}
                return true;
            case R.id.kl_info:
                curKl.moveToPosition(selPosKl);
                selID =  curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (selID != null) { runEdit(selID);}
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klients);

        listKl = findViewById(R.id.listKlients);
        edFind = findViewById(R.id.edFind);
        ImageButton butAdd = findViewById(R.id.butAdd);
        registerForContextMenu(listKl);
        listKl.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);

        // comMod.getVerDB supplies the schema version to the helper; the database is opened once
        // here and closed through the helper in onDestroy.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getReadableDatabase();

        Intent intent = getIntent();
        // Both defaults are 1, so an intent without extras lists type 1 rows and returns the
        // tapped row.
        codeType = intent.getIntExtra("codeType", 1);
        defAction = intent.getIntExtra("defAction", 1);
        flagAll = intent.getBooleanExtra("flagAll", false);

        // Only codeType 1 to 4 set a title; any other value leaves the title unchanged.
        if (codeType == 1)	{setTitle(getString(R.string.stListMembers)); }
        if (codeType == 2)	{setTitle(getString(R.string.stListCosts)); }
        if (codeType == 3)	{setTitle(getString(R.string.stListCashbox)); }
        if (codeType == 4)	{setTitle(getString(R.string.stListProfits)); }

        loadKlients();
        listKl.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (curKl != null) curKl.close();
        MyDBHelper.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from the editor refreshes the list so that new or changed rows appear;
        // other results go to the superclass.
        if (resultCode == RESULT_OK) {
            loadKlients();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A new cursor and adapter are built on every call, so the search text and codeType are
     * applied again each time. The previous cursor is closed first.
     */
    private void loadKlients() {
        if (curKl != null) curKl.close();
        curKl = getKlients();
        String [] from = {"name", "prim", "dat_begin", "dat_end"};
        int[] to = {R.id.textName, R.id.textInfo, R.id.textDolg, R.id.textDolg};
        adpKl = new SimpleCursorAdapter(this, R.layout.klient_row, curKl, from, to);
        listKl.setAdapter(adpKl);
        adpKl.setViewBinder(new InfoBinder());
    }
    /**
     * Builds the filter from the search box. The text is trimmed, upper-cased and matched anywhere
     * in upname, so typing " ab " becomes the pattern %AB%, and an empty box gives %%, which
     * matches every non-null upname. Returns null if the database is not open.
     */
    private Cursor getKlients() {
        // Status filtr
        String find = edFind.getText().toString().trim().toUpperCase();
        String whr = "(upname LIKE ?)AND(flag_del = 0)AND(type_kl = ?)";
        if (flagAll) {
            whr = "(upname LIKE ?)AND((flag_del = 0)OR(id = 1))AND(type_kl = ?)";
        }
        String [] arg = {"%"+find+"%", codeType.toString()};
        Cursor cur = null;
        if (MyDB.isOpen()) {
            // Sorted by upname using the device locale's collation.
            cur = MyDB.query("klients_plus", null, whr, arg, null, null, "upname COLLATE LOCALIZED ASC");
        }
        return cur;
    }

    /**
     * The add button passes -1 here in place of a row id; codeType goes along with it so the
     * editor gets the same type.
     */
    private void runEdit(Integer selID) {
        Intent intent = new Intent().setClass(Klients.this, EditKl.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("codeType", codeType);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }
    private void runDel(Integer selID) {
        final Integer fSelID;

        // Only codeType 2, 3 and 4 rows can be deleted; for any other type the else branch shows a
        // message whose single button just closes it.
        if (codeType == 2  || codeType == 3  || codeType == 4) {
            // The anonymous listener below needs a final copy of the id.
            fSelID = selID; delID = selID;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            if (codeType == 2) {ad.setTitle(getString(R.string.stDelCosts)); ad.setMessage(getString(R.string.stMesDelCosts)+"\n"+getString(R.string.stMes09)); }
            if (codeType == 3) {ad.setTitle(getString(R.string.stDelCashbox)); ad.setMessage(getString(R.string.stMesDelCashbox)+"\n"+getString(R.string.stMes09)); }
            if (codeType == 4) {ad.setTitle(getString(R.string.stDelProfits)); ad.setMessage(getString(R.string.stMesDelProfits)+"\n"+getString(R.string.stMes09)); }
            // Not cancelable, so the dialog closes only through one of its buttons.
            ad.setCancelable(false);
            ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (MyDB.isOpen()) {
                        String selWhr = "(id = ?)";
                        String[] selArg = {fSelID.toString()};
                        ContentValues cv = new ContentValues();
                        // The row stays in klients with flag_del set to 1, and the flag_del = 0
                        // clause in getKlients hides it; the list reloads even if the database was
                        // not open.
                        cv.put("flag_del", 1);          // Ставим признак удаления
                        MyDB.update("klients", cv, selWhr, selArg);
                    }
                    loadKlients();
                    dialog.cancel();
                }
            });
            ad.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            ad.show();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(getString(R.string.stDelMember));
            ad.setMessage(getString(R.string.stMesDelMember));
            ad.setCancelable(false);
            ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            ad.show();
        }
    }

    private final View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runEdit(-1);
        }
    };
    /**
     * Every edit to the search box re-queries through loadKlients, so the list filters as the user
     * types.
     */
    private TextWatcher myTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
            loadKlients();
        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {	}
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {	}
    };

    /**
     * adpKl calls this for each mapped column. Both dat_begin and dat_end map to textDolg, so it
     * runs twice for that view and each time rebuilds the full text from the row. Returning false
     * for other views lets the adapter set their text itself.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Дополнительная заббота по отображению инфопомк (info) формируем срок действия
            int viewId = view.getId() ;
            if ( viewId == R.id.textDolg) {
                String tmpStr = "";
                Calendar dDatBegin = Calendar.getInstance();
                Calendar dDatEnd = Calendar.getInstance();

                // Only codeType 1 shows dates. A date that fails to parse is skipped, so the text
                // may hold just the begin part, just the end part, or nothing.
                if (codeType == 1) {
                    try {
                        dDatBegin.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("dat_begin"))));
                        tmpStr = getString(R.string.labDatIn)+": "+localDF.format(dDatBegin.getTime());
                    } catch (ParseException ignored) {}
                    try {
                        dDatEnd.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow("dat_end"))));
                        tmpStr = tmpStr + " "+getString(R.string.labDatOut)+": "+localDF.format(dDatEnd.getTime());
                    } catch (ParseException ignored) {}
                    ((TextView) view).setText(tmpStr);
                } else {
                    ((TextView) view).setText("");
                }
                return true;
            }
            return false;
        }
    }
    private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            Long idKl;
            String nameKl, datBeg, datEnd;
            Integer groupKl;
            Intent intent;

            // defAction 2 opens the editor for the tapped row; any other value returns the row to
            // the caller, like the context menu's select item.
            if (defAction == 2 ) {        // Признак того, что требуется редактировать
                curKl.moveToPosition(position);
                Integer eID = curKl.getInt(curKl.getColumnIndexOrThrow("id"));
                if (eID != null) { runEdit(eID);}
            } else {
                curKl.moveToPosition(position);
                idKl =  curKl.getLong(curKl.getColumnIndexOrThrow("id"));
                groupKl =  curKl.getInt(curKl.getColumnIndexOrThrow("type_kl"));
                nameKl =  curKl.getString(curKl.getColumnIndexOrThrow("name"));
                datBeg =  curKl.getString(curKl.getColumnIndexOrThrow("dat_begin"));
                datEnd =  curKl.getString(curKl.getColumnIndexOrThrow("dat_end"));
                intent = new Intent();
                intent.putExtra("selKlCode", idKl);
                intent.putExtra("selKlName", nameKl);
                intent.putExtra("selKlGroup", groupKl);
                intent.putExtra("selDatBegin", datBeg);
                intent.putExtra("selDatEnd", datEnd);

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };
}
