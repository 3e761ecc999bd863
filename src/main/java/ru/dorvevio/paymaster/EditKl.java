/*
 * Edits or creates one record of the "klients" table. The calling intent supplies the record ID
 * ("SelID") and a type code ("codeType"); the code picks the title and, for type 1 only, shows the
 * begin and end date buttons. loadKl fills the fields from the row with that ID. The date buttons
 * open pickers that fill two Calendar fields and set matching flags, and the clear buttons drop
 * those flags. Save calls saveKl to update or insert the row, then returns RESULT_OK to the
 * caller.
 */
package ru.dorvevio.paymaster;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditKl extends AppCompatActivity{
    private EditText edName, edPrim;
    private Button butDatIn, butDatOut;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    private final ComMod comMod=new ComMod();

    /**
     * selID -1 marks a new record: saveKl inserts instead of updating. codeType defaults to 1, the
     * only type whose date columns are written.
     */
    private Integer selID=-1, codeType=1;
    private final Calendar datIn= Calendar.getInstance();
    private final Calendar datOut= Calendar.getInstance();
    /**
     * Each flag says whether its Calendar holds a real date. saveKl writes the formatted date only
     * when the flag is true and writes an empty string otherwise. Both calendars start at the
     * current moment, so a picker with no stored date opens on today.
     */
    private Boolean flagDatIn = false, flagDatOut = false;

    private final DateFormat localDF=DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * localDF formats dates for the button labels in the device's style. dbDF is the stored form:
     * four-digit year, month and day, joined by hyphens.
     */
    private final SimpleDateFormat dbDF=new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_kl);

        edName = findViewById(R.id.editNameKl);
        edPrim = findViewById(R.id.editPrimKl);
        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);
        butDatIn = findViewById(R.id.butDatIn);
        butDatOut = findViewById(R.id.butDatOut);
        ImageButton butClearIn = findViewById(R.id.butClearIn);
        ImageButton butClearOut = findViewById(R.id.butClearOut);
        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);
        butDatIn.setOnClickListener(listDatIn);
        butDatOut.setOnClickListener(listDatOut);
        butClearIn.setOnClickListener(listClearIn);
        butClearOut.setOnClickListener(listClearOut);

        // One writable handle is opened here, used by both loadKl and saveKl and closed in
        // onDestroy.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        // When the extras are missing, the defaults give a new record of type 1.
        selID = intent.getIntExtra("SelID", -1);
        codeType = intent.getIntExtra("codeType", 1);

        // Codes 1 to 4 each get their own title; any other code keeps the layout's title.
        if (codeType == 1) setTitle(getString(R.string.stMember));
        if (codeType == 2) setTitle(getString(R.string.stCosts));
        if (codeType == 3) setTitle(getString(R.string.stCashbox));
        if (codeType == 4) setTitle(getString(R.string.stProfits));

        // The date controls appear only for type 1. saveKl also touches the date columns only for
        // type 1, so updating a record of another type leaves those columns as they were.
        if (codeType == 1){
            butDatIn.setVisibility(View.VISIBLE);
            butDatOut.setVisibility(View.VISIBLE);
            butClearIn.setVisibility(View.VISIBLE);
            butClearOut.setVisibility(View.VISIBLE);
        }else{
            butDatIn.setVisibility(View.GONE);
            butDatOut.setVisibility(View.GONE);
            butClearIn.setVisibility(View.GONE);
            butClearOut.setVisibility(View.GONE);
        }

        // Runs after the views are bound and MyDB is open, because loadKl needs both.
        loadKl();
        edName.requestFocus();
    }

    private void loadKl(){
        String selection = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selectionArgs = { selID.toString() };
        Cursor cur = MyDB.query("klients", null, selection, selectionArgs, null, null, null);
        if (cur.moveToFirst()){
            edName.setText(cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_NAME)));
            edPrim.setText(cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_PRIM)));
            try {
                // A stored value that does not parse, such as the empty string saveKl writes when
                // no date is set, raises ParseException. The flag is then cleared, and the button
                // keeps the text it already had.
                datIn.setTime(dbDF.parse(cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_DAT_BEGIN))));
                butDatIn.setText(getString(R.string.labDatIn) + ": " + localDF.format(datIn.getTime()));
                flagDatIn=true;
            } catch (ParseException e) {
                flagDatIn=false;
            }
            try {
                datOut.setTime(dbDF.parse(cur.getString(cur.getColumnIndexOrThrow(MyDBHelper.COL_DAT_END))));
                butDatOut.setText(getString(R.string.labDatOut) + ": " + localDF.format(datOut.getTime()));
                flagDatOut=true;
            } catch (ParseException e) {
                flagDatOut=false;
            }
        }else{
            // No row matches the ID, as for a new record, so the fields start blank and the
            // buttons show their prompt labels.
            edName.setText("");
            edPrim.setText("");
            butDatIn.setText(getString(R.string.stDatIn));
            butDatOut.setText(getString(R.string.stDatOut));
        }
        cur.close();
    }

    @Override
    protected void onDestroy() {
        // Closing the helper also closes the MyDB handle opened in onCreate.
        MyDBHelper.close();
        super.onDestroy();
    }

    final private View.OnClickListener listSave=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row is written before finishing. The result intent is empty, so the caller
            // learns only that a save happened, not which ID.
            saveKl();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    final private View.OnClickListener listCancel=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    final private View.OnClickListener listDatIn=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDatIn();
        }
    };

    final private View.OnClickListener listDatOut=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatOut();
        }
    };

    final private View.OnClickListener listClearIn=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the label and the flag are reset. datIn keeps its last value, so reopening the
            // picker starts on that date, but saveKl now writes an empty begin date.
            butDatIn.setText(getString(R.string.stDatIn));
            flagDatIn=false;
        }
    };

    final private View.OnClickListener listClearOut=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            butDatOut.setText(getString(R.string.stDatOut));
            flagDatOut=false;
        }
    };


    private void saveKl(){
        ContentValues newValues = new ContentValues();
        newValues.put(MyDBHelper.COL_NAME, edName.getText().toString()); // название
        // The upper-cased copy of the name goes in its own column. toUpperCase uses the default
        // locale.
        newValues.put(MyDBHelper.COL_UPNAME, edName.getText().toString().toUpperCase());
        newValues.put(MyDBHelper.COL_PRIM, edPrim.getText().toString());

        if (codeType == 1){
            if (flagDatIn) newValues.put(MyDBHelper.COL_DAT_BEGIN, dbDF.format(datIn.getTime()));
            else newValues.put(MyDBHelper.COL_DAT_BEGIN, "");
            if (flagDatOut) newValues.put(MyDBHelper.COL_DAT_END, dbDF.format(datOut.getTime()));
            else newValues.put(MyDBHelper.COL_DAT_END, "");
        }

        // The update is keyed on the ID. COL_TYPE_KL is put only on insert, so an existing record
        // never changes type.
        if (selID != -1){
            String selection = "(" + MyDBHelper.COL_ID + " = ?)";
            String[] selectionArgs = { selID.toString() };
            MyDB.update("klients", newValues, selection, selectionArgs);
        } else{
            newValues.put(MyDBHelper.COL_TYPE_KL, codeType);
            MyDB.insert("klients", null, newValues);
        }
    }

    private void showDatIn() {
        DatePickerDialog.OnDateSetListener pd=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, as Calendar.MONTH is, so the value passes
                // through unchanged.
                datIn.set(Calendar.YEAR, year);
                datIn.set(Calendar.MONTH, month);
                datIn.set(Calendar.DAY_OF_MONTH, day);
                butDatIn.setText(getString(R.string.labDatIn) + ": " + localDF.format(datIn.getTime()));
                flagDatIn=true;
            }
        };

        // The picker opens on datIn's current value: the stored date, the last picked date, or
        // today.
        DatePickerDialog ch=new DatePickerDialog(this, pd,
                datIn.get(Calendar.YEAR),
                datIn.get(Calendar.MONTH),
                datIn.get(Calendar.DAY_OF_MONTH));
        ch.setTitle(getString(R.string.labDatIn));
        ch.show();
    }

    private void showDatOut() {
        DatePickerDialog.OnDateSetListener pd = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                datOut.set(Calendar.YEAR, year);
                datOut.set(Calendar.MONTH, month);
                datOut.set(Calendar.DAY_OF_MONTH, day);
                butDatOut.setText(getString(R.string.labDatOut) + ": " + localDF.format(datOut.getTime()));
                flagDatOut=true;
            }
        };

        DatePickerDialog ch = new DatePickerDialog(this, pd,
                datOut.get(Calendar.YEAR),
                datOut.get(Calendar.MONTH),
                datOut.get(Calendar.DAY_OF_MONTH));
        ch.setTitle(getString(R.string.labDatOut));
        ch.show();
    }
}
