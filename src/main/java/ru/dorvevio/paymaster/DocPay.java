/*
 * An Android screen that views, creates or edits one row of the money table, a payment document
 * whose type, 1 to 4, sets the title, the labels and which Klients lists the two client buttons
 * open. onCreate reads the launch extras, opens the database, locks the inputs in view mode and
 * calls videoDoc, which loads the row by selID or fills defaults for a new document. Client picks
 * return through onActivityResult and the date through a picker dialog; both only change fields
 * held in memory. saveDoc reads the two text inputs and then inserts when selID is -1 or updates
 * otherwise, and videoDolg shows a balance for the member on the i side in types 1 and 3.
 */
package ru.dorvevio.paymaster;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public class DocPay extends AppCompatActivity {
    /**
     * Used only to get the database version.
     */
    private final ComMod comMod = new ComMod();

    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;

    /**
     * Starts as now, is replaced by videoDoc and by the date picker, and is stored as yyyy-MM-dd
     * text.
     */
    private final Calendar docD = Calendar.getInstance();
    private EditText editSum, editPrim;

    private Button but_kl_i, but_kl_p, butDocDat;

    /**
     * defKlCode seeds both client sides of a new document; selID -1 marks a new document and
     * becomes the inserted row id after saving.
     */
    private Long defKlCode = 1L, klient_i = 1L, klient_p = 1L, selMode = 1L, selID = -1L;
    private String name_kl_i = "", name_kl_p = "";
    private Integer docType = 1;
    private Double sumM = 0D;
    private String prim = "";

    /**
     * videoDF is for display; dbDF is the stored form, whose year-month-day order makes the text
     * comparisons in videoDolg chronological.
     */
    private final SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    //    Коды запросов
    final int REQUEST_CODE_SEL_KL_I = 10;
    /**
     * These codes tell onActivityResult which of the two client buttons a returned pick belongs
     * to.
     */
    final int REQUEST_CODE_SEL_KL_P = 15;
    final int REQUEST_CODE_HELP = 20;


    // Нажатие на кнопку OK
    private View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A failed save keeps the screen open with a message; a good one returns RESULT_OK
            // with an empty intent.
            if (saveDoc()) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            } else {
                Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }
    };
    // Нажатие на кнопку Cancel
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is written; edits made on screen are dropped.
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            finish();
        }
    };

    // Кнопка HELP
    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the help URL from a string resource in whatever app handles ACTION_VIEW;
            // startActivity throws ActivityNotFoundException if none does.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.stHelpURL)));
            startActivity(browserIntent);
        }
    };

    // Нажатие на кнопку Выбор даты
    private View.OnClickListener listDocDat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDocDat();
        }
    };


    // Кнопка "Выбор клиента"
    private View.OnClickListener list_kl_i = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // codeType and flagAll are read by Klients. Types 1 and 3 both ask for codeType 1 and
            // differ only in flagAll; type 4 asks for codeType 3, the list the p side uses in type
            // 3. Type 2 opens nothing, and its button is hidden anyway.
            if (docType == 1) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 1);
                i.putExtra("flagAll", true);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_I);
            }
//            Покупатель
            if (docType == 3) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 1);
                i.putExtra("flagAll", false);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_I);
            }
//            Касса
            if (docType == 4) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 3);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_I);
            }
        }
    };

    // Кнопка "Выбор клиента"
    private View.OnClickListener list_kl_p = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // codeType by document type: 1 gives 4, 2 and 4 give 2, 3 gives 3.
            if (docType == 1) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 4);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_P);
            }

            if (docType == 2) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 2);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_P);
            }
            if (docType == 3) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 3);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_P);
            }
            if (docType == 4) {
                Intent i = new Intent().setClass(DocPay.this, Klients.class);
                i.putExtra("codeType", 2);
                startActivityForResult(i, REQUEST_CODE_SEL_KL_P);
            }
        }
    };


    /**
     * The steps run in order: views, database, extras, view-only lock, labels, then videoDoc,
     * which needs docType and every view already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_doc);
//    Назначение делегатов
        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        but_kl_i = findViewById(R.id.but_kl_i);
        but_kl_p = findViewById(R.id.but_kl_p);
        butDocDat = findViewById(R.id.butDD);

        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);

        editSum = findViewById(R.id.editSum);
        editPrim = findViewById(R.id.editPrim);

        //    Инициализация БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

//    Установка параметров по-умолчанию
        Intent myIntent = getIntent();
        // Missing extras mean view only, a new document (-1) and client 0. Without a docType (a
        // report link) the opened document gives its own type, and a new one is type 1.
        selMode = myIntent.getLongExtra("modeInd", 1L);
        selID = myIntent.getLongExtra("SelID", -1L);
        defKlCode = myIntent.getLongExtra("selKlCode", 0L);
        docType = myIntent.getIntExtra("docType", 1);
        if (!myIntent.hasExtra("docType")) {
            Cursor cType = MyDB.rawQuery("SELECT " + MyDBHelper.COL_DOC_TYPE + " FROM " + MyDBHelper.MONEY_TAB +
                    " WHERE " + MyDBHelper.COL_ID + " = ?", new String[]{selID.toString()});
            if (cType.moveToFirst()) docType = cType.getInt(0);
            cType.close();
        }

        // Режим только для просмотра
        if (selMode == 1L) {
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }

        if (docType == 1) {
            this.setTitle(getString(R.string.stListPlanPlus));
            ((TextView) findViewById(R.id.textLabI)).setText(getString(R.string.stMember));
            ((TextView) findViewById(R.id.textLabP)).setText(getString(R.string.stProfits));
        }

        // The i side is hidden, so klient_i keeps its loaded or default value and is still written
        // on save.
        if (docType == 2) {
            this.setTitle(getString(R.string.stListPlanMinus));
            findViewById(R.id.textLabI).setVisibility(View.GONE);
            but_kl_i.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textLabP)).setText(getString(R.string.stCosts));
        }

        if (docType == 3) {
            this.setTitle(getString(R.string.stListPlus));
            ((TextView) findViewById(R.id.textLabI)).setText(getString(R.string.stMember));
            ((TextView) findViewById(R.id.textLabP)).setText(getString(R.string.stCashbox));
        }

        if (docType == 4) {
            this.setTitle(getString(R.string.stListMinus));
            ((TextView) findViewById(R.id.textLabI)).setText(getString(R.string.stCashbox));
            ((TextView) findViewById(R.id.textLabP)).setText(getString(R.string.stCosts));
        }

        // Loads the row or defaults into the fields and views, then shows the balance.
        videoDoc();
    } // конец

    @Override
    protected void onDestroy() {
        // Closing the helper also closes MyDB, which it opened.
        MyDBHelper.close();
        super.onDestroy();
    }

    public void videoDoc() {

        // Each client name comes from a correlated subquery on klients, so a missing client gives
        // a NULL name instead of dropping the row; GROUP BY keeps one name per id. The select also
        // expects a _id column in money.
        String[] columns = {"z._id", "z." + MyDBHelper.COL_ID, "z." + MyDBHelper.COL_DOCDATE,
                "z." + MyDBHelper.COL_ID_KLIENT_I, "z." + MyDBHelper.COL_ID_KLIENT_P, "z." + MyDBHelper.COL_PRIM,
                "z." + MyDBHelper.COL_SUM_M, "(SELECT k." + MyDBHelper.COL_NAME + " FROM " + MyDBHelper.KLIENTS_TAB +
                " k WHERE k." + MyDBHelper.COL_ID + " = z." + MyDBHelper.COL_ID_KLIENT_I + " GROUP BY k." + MyDBHelper.COL_ID + ") AS name_klient_i",
                "(SELECT k." + MyDBHelper.COL_NAME + " FROM " + MyDBHelper.KLIENTS_TAB +
                        " k WHERE k." + MyDBHelper.COL_ID + " = z." + MyDBHelper.COL_ID_KLIENT_P + " GROUP BY k." + MyDBHelper.COL_ID + ") AS name_klient_p"};


        String condition;
        condition = "(z." + MyDBHelper.COL_ID + " = ?)";
        String[] Args = {selID.toString()};

        // The alias "z" rides in the table string so the z-prefixed columns resolve.
        Cursor cursor = MyDB.query(MyDBHelper.MONEY_TAB + " z ", columns, condition, Args, null, null, null);

        if (cursor.moveToFirst()) {
            try {
                // A date not in yyyy-MM-dd form falls back to today.
                docD.setTime(dbDF.parse(cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_DOCDATE))));
            } catch (ParseException e) {
                docD.setTime(Calendar.getInstance().getTime());

            }

            klient_i = cursor.getLong(cursor.getColumnIndexOrThrow(MyDBHelper.COL_ID_KLIENT_I));
            klient_p = cursor.getLong(cursor.getColumnIndexOrThrow(MyDBHelper.COL_ID_KLIENT_P));

            name_kl_i = cursor.getString(cursor.getColumnIndexOrThrow("name_klient_i"));
            name_kl_p = cursor.getString(cursor.getColumnIndexOrThrow("name_klient_p"));

            sumM = cursor.getDouble(cursor.getColumnIndexOrThrow(MyDBHelper.COL_SUM_M));
            prim = cursor.getString(cursor.getColumnIndexOrThrow(MyDBHelper.COL_PRIM));
        } else {

            docD.setTime(Calendar.getInstance().getTime());
            // A new document puts defKlCode, 0 when no extra was given, on both sides and shows
            // placeholder labels instead of client names.
            klient_i = defKlCode;
            klient_p = defKlCode;

            name_kl_i = getString(R.string.stLab41);
            name_kl_p = getString(R.string.stLab42);

            sumM = 0D;
            prim = "";
        }
        cursor.close();

        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);

        butDocDat.setText(videoDF.format(docD.getTime()));

        // A zero sum shows an empty field; otherwise fInput writes it, e.g. 1234.5 as "1234.5"
        // with the locale's separator, and the cursor goes to the end so typing appends.
        if (sumM.compareTo(0D) == 0) {
            editSum.setText("");
        } else {
            editSum.setText(ComMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);
        videoDolg();

    } // конец

    /*
     Процедуры расчетов и проводок
    */

    private void addNewDoc() {
//     Запись нового деления
        ContentValues newValues = new ContentValues();

        // Client ids are put as text; the inserted row also records docType, which saveOldDoc
        // never changes later.
        newValues.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        newValues.put(MyDBHelper.COL_ID_KLIENT_I, klient_i.toString());
        newValues.put(MyDBHelper.COL_ID_KLIENT_P, klient_p.toString());
        newValues.put(MyDBHelper.COL_SUM_M, sumM);
        newValues.put(MyDBHelper.COL_PRIM, prim);
        newValues.put(MyDBHelper.COL_DOC_TYPE, docType);

//    Запись нового документа
        selID = MyDB.insert(MyDBHelper.MONEY_TAB, null, newValues);

    }         // Формирование и операция записи нового документа

    /**
     * Writes date, both clients, sum and note back to the row with id selID; doc_type is left as
     * stored.
     */
    private void saveOldDoc() {


//     Корректировка существующего деления
        ContentValues editValues = new ContentValues();

        editValues.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        editValues.put(MyDBHelper.COL_ID_KLIENT_I, klient_i.toString());
        editValues.put(MyDBHelper.COL_ID_KLIENT_P, klient_p.toString());

        editValues.put(MyDBHelper.COL_SUM_M, sumM);
        editValues.put(MyDBHelper.COL_PRIM, prim);


//     Определение выборки
        String condition = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] Args = {selID.toString()};

//     Изменение платежных данных платежного документа
        MyDB.update(MyDBHelper.MONEY_TAB, editValues, condition, Args);

    }         // Формирование и операция изменения существующего документа


    private Boolean saveDoc() {
        // The note is read and trimmed before the try, so it is set in memory even when the sum
        // fails to parse.
        prim = editPrim.getText().toString().trim();

        try {
            // Проверка данных
            if (editSum.getText().toString().trim().equalsIgnoreCase("")) {
                sumM = 0D;
            } else {
                // A comma becomes a dot, so "12,50" gives 12.5; text such as "1 000" throws
                // NumberFormatException, the method returns false and nothing is written.
                sumM = Double.parseDouble(editSum.getText().toString().replace(",", "."));
            }

//    Процедуры выбора типа сохранения: добавить или изменить
            if (selID == -1L) {   // <SELL_ID> = -1 : Создаем новый
                addNewDoc();
            } else {    // <SELL_ID> != -1 : Изменяем существующий
                saveOldDoc();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    } // Формирование и операция записи документа


    // Callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Cancelled or failed picks go to super and change nothing. A missing selKlCode reads as
        // 0; each pick replaces the id and label of its side and redraws the balance.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                klient_i = data.getLongExtra("selKlCode", 0);
                name_kl_i = data.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
                videoDolg();
            }
            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = data.getLongExtra("selKlCode", 0);
                name_kl_p = data.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
                videoDolg();
            }


        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The picker starts at the current document date. DatePicker and Calendar both count months
     * from 0, so the values pass through unchanged; the time of day stays, but dbDF drops it on
     * save.
     */
    private void showDocDat() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };


        DatePickerDialog dpDialog = new DatePickerDialog(this, callback,
                docD.get(Calendar.YEAR), docD.get(Calendar.MONTH), docD.get(Calendar.DAY_OF_MONTH));
        dpDialog.setTitle("Дата документа");
        dpDialog.show();
    }

    /**
     * Shows the debt of the member on the "i" side (docType 1 and 3): plans to the member or to
     * row id 1 inside the member's dates, less the member's facts (doc_type 3), as RepPlusPF
     * counts them, over all dates.
     */
    private void videoDolg() {
        TextView textDolg = findViewById(R.id.textDolg);
        textDolg.setText("");
        // Types 2 and 4 leave the line empty.
        if ((docType != 1) && (docType != 3)) return;
        // Empty dat_begin or dat_end leaves that end of the range open, and the bounds compare as
        // yyyy-MM-dd text, start included and end excluded. No row comes back when the client is
        // not type_kl 1, is marked deleted, or is id 0, which leaves the line empty.
        Cursor cursor = MyDB.rawQuery("SELECT " +
                "(SELECT SUM(m.sum_m) FROM money m WHERE (m.doc_type = 1)" +
                "and((m.id_klient_i = k.id)or(m.id_klient_i = 1))and((k.dat_begin = '')or(m.docdate >= k.dat_begin))" +
                "and((k.dat_end = '')or(m.docdate < k.dat_end))) AS sum_plan, " +
                "(SELECT SUM(m.sum_m) FROM money m WHERE (m.doc_type = 3)and(m.id_klient_i = k.id)) AS sum_fact " +
                "FROM klients k WHERE (k.id = ?)and(k.type_kl = 1)and(k.flag_del = 0)", new String[]{klient_i.toString()});
        if (cursor.moveToFirst()) {
            // SUM over no rows gives NULL, which getDouble reads as 0.
            Double dolg = cursor.getDouble(0) - cursor.getDouble(1);
            // Example: plans of 100 and 50 within the range and facts of 120 give 30.00.
            textDolg.setText(getString(R.string.stRepDolg) + ": " + ComMod.fSum.format(dolg));
        }
        cursor.close();
    }

}
