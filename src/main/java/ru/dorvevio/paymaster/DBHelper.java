/*
 * Opens the app's SQLite file by a fixed name and, when the file does not yet exist, creates the
 * schema by running a SQL script read from the raw resources. Table, view and column names are
 * kept as instance string constants, which DocPay joins into its queries and ContentValues keys.
 * The constructor keeps the context that onCreate needs to reach the script; the version number
 * comes from the caller. onUpgrade has an empty body, so an existing database is kept as it is
 * when the version rises.
 */
package ru.dorvevio.paymaster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DBHelper extends SQLiteOpenHelper {
    // Константы класса
    public static String DB_NAME = "sb-sklad.sdb";

    public final String DOC_TAB = "doc";
    public final String KLIENTS_TAB = "klients";

    public final String GOODS_TAB = "goods";
    public final String PRH_Z_TAB = "prh_z";
    public final String PRH_TL_TAB = "prh_tl";
    public final String NKL_Z_TAB = "nkl_z";
    public final String NKL_TL_TAB = "nkl_tl";
    public final String MONEY_TAB = "money";
    public final String PHOTO_TAB = "photo";
    public final String OST_VIEW = "ost";
    public final String REST_VIEW = "rest";
    public final String REST_WITH_ZERO_VIEW = "rest_with_zero";
    public final String KLIENTS_VIEW = "klients_plus";

    // имена вспомогательных колонок
    public final String COL_ID = "id";
    public final String COL_DOCDATE = "docdate";
    public final String COL_ID_KLIENTS = "id_klients";
    public final String COL_NAME_KLIENTS = "name_klients";
    public final String COL_ID_STORES = "id_stores";
    public final String COL_ID_GOODS = "id_goods";
    public final String COL_ID_Z = "id_z";
    public final String COL_KOL = "kol";
    public final String COL_PACK = "pack";
    public final String COL_CODE = "code";
    public final String COL_BARCODE = "barcode";
    public final String COL_PCEN = "pcen";
    public final String COL_PSUM = "psum";
    public final String COL_ZCEN = "zcen";
    public final String COL_ZSUM = "zsum";
    public final String COL_RCEN = "rcen";
    public final String COL_RSUM = "rsum";
    public final String COL_FLAGDEL = "flag_del";
    public final String COL_NAME = "name";
    public final String COL_UPNAME = "upname";
    public final String COL_PRIM = "prim";
    public final String COL_OST_KOL = "ost_kol";
    public final String COL_FC = "first_char";
    public final String COL_TYPE_KL = "type_kl";
    public final String COL_ID_KLIENT_I = "id_klient_i";
    public final String COL_ID_KLIENT_P = "id_klient_p";
    public final String COL_SUM_M = "sum_m";
    public final String COL_URI = "uri_photo";
    public final String COL_GRCODE = "grcode";
    public final String COL_DAT_BEGIN = "dat_begin";
    public final String COL_DAT_END = "dat_end";
    public final String COL_DOC_TYPE = "doc_type";
    public final String COL_SUM_Z = "sum_z";
    public final String COL_SUM_R = "sum_r";
    public final String COL_TYPE = "type_account";
    //  Константы класса

    private Context localContext;

    /**
     * The null factory gives default cursors; DB_NAME is read here, so only helpers built after a
     * change to it see the new name.
     */
    public DBHelper(Context con, int verDB) {
        super(con, DB_NAME, null, verDB);
        localContext = con;
    }


    /**
     * SQLiteOpenHelper calls this inside a transaction on the first getWritableDatabase or
     * getReadableDatabase when the file is new.
     */
    public void onCreate(SQLiteDatabase db) {
        /*
            Создание базы данных с нуля
         */

        InputStream inputStream =
                localContext.getResources().openRawResource(R.raw.new_db);

        String All_sql = "";
        try {
            All_sql = convertStreamToString(inputStream);
            // Newlines, tabs and other control characters become spaces, so each statement ends up
            // on one line; a "--" comment in the script would then run on until the next ';'.
            All_sql = All_sql.replaceAll("[\\x00-\\x1F]", " ");
            inputStream.close();
            Log.i("SQL", All_sql);
        } catch (IOException e) {
            // A read failure leaves an empty script, so no statement runs and no table is created.
            All_sql = "";
        }

        // Every ';' ends a statement, so the script must have none inside string literals or
        // trigger bodies; empty pieces, such as the text after the last ';', are skipped below.
        String[] sql_arr = All_sql.split(";");
        // SQL инструкции
        for (String sql_i : sql_arr) {
            Log.i("SQL", sql_i);
            if (!sql_i.trim().equalsIgnoreCase("")) {
                // An SQL error throws out of onCreate, the open fails and SQLiteOpenHelper rolls
                // the transaction back.
                db.execSQL(sql_i);
            }
        }
    }

    /**
     * Reads one byte at a time into memory, then decodes with the platform default charset, which
     * is UTF-8 on Android.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        /*
          convert InputStream to String
         */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    /**
     * An existing database with an older version is opened unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
