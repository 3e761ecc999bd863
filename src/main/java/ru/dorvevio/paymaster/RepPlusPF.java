/*
 * Builds a per-client report for a chosen date period and shows it as an HTML table. onCreate sets
 * the default period, opens a readable database and binds the buttons. The date buttons open
 * pickers that change the two Calendar fields and their labels. The run button calls runRep, which
 * queries plan and fact sums per client into curRep, then runRepHTML writes the table to a cache
 * file and opens HtmlRep on it. Four checkboxes pick the visible columns, and a fifth decides
 * whether the opening balance is added into the closing balance.
 */
package ru.dorvevio.paymaster;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class RepPlusPF extends AppCompatActivity {

    /**
     * localDF formats dates for the button labels and the report heading; dbDF gives the
     * yyyy-MM-dd strings used in SQL, which sort as text in date order, so '2024-01-31' <
     * '2024-02-01' acts as a date comparison.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * beginDat and endDat bound a half-open period: the SQL counts documents with docdate >= begin
     * and docdate < end.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();
    private final ComMod comMod = new ComMod();

    /**
     * Set by runRep and read only by runRepHTML while it is open; runRep closes it right after the
     * HTML is written.
     */
    private Cursor curRep;
    private Button butBeginDat;
    private Button butEndDat;
    private CheckBox cBoxUseBegin;
    private CheckBox cBoxVideoBegin;
    private CheckBox cBoxVideoPlan;
    private CheckBox cBoxVideoFact;
    private CheckBox cBoxVideoEnd;
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    final int REQUEST_CODE_HELP = 20;                               // Идентификатор сообщения из справки
    final int REQUEST_CODE_HTML = 30;                               // Идентификатор сообщения из HTML таблицы
    final int REQUEST_CODE_SEL_KL = 50;                             // Идентификатор сообщения из выбора клиента

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_plus_pf);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        cBoxUseBegin =findViewById(R.id.cBoxUseBegin);
        cBoxVideoBegin =findViewById(R.id.cBoxVideoBegin);
        cBoxVideoPlan =findViewById(R.id.cBoxVideoPlan);
        cBoxVideoFact =findViewById(R.id.cBoxVideoFact);
        cBoxVideoEnd =findViewById(R.id.cBoxVideoEnd);
        // Started on any day of year Y, these steps give a begin of Y-01-01 00:00 and an end of
        // Y+1-01-01, so the default report covers the whole current year under the half-open rule.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY); // январь
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.set(Calendar.MONTH, Calendar.JANUARY); // январь
        endDat.add(Calendar.YEAR, 1); // след. год
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // Подключаем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The database stays open for the activity's lifetime; onDestroy closes it through the
        // helper.
        MyDB = MyDBHelper.getReadableDatabase();

        // Реклама от Yandex
        if (comMod.testYandexAd()){
            BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
            mAdView.setAdSize(AdSize.BANNER_300x250);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            BannerAdView mAdView = findViewById(R.id.banner_view);
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }


    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Help is an external page: the URL comes from a string resource and opens through
            // ACTION_VIEW in whatever app handles it.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(getString(R.string.stHelpURL)));
            startActivity(intent);
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    // Отображаем диалог с выбором даты начала периода
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener beginDL = new DatePickerDialog.OnDateSetListener() {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged; the
            // time of day keeps the midnight set in onCreate.
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                beginDat.set(Calendar.YEAR,year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, day);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog beginDD = new DatePickerDialog(RepPlusPF.this, beginDL,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        beginDD.setTitle(getString(R.string.stLab11));
        beginDD.show();
    }

    // Отображаем диалог с выбором даты окончания периода
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener endDL = new DatePickerDialog.OnDateSetListener() {
            // Nothing checks the end date against the begin date; if the end is not after the
            // begin, the in-period subqueries match no rows and those sums come out as 0.
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                endDat.set(Calendar.YEAR,year);
                endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, day);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog endDD = new DatePickerDialog(RepPlusPF.this, endDL,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        endDD.setTitle(getString(R.string.stLab12));
        endDD.show();
    }

    // Выполнение отчета
    private void runRep() {
        // If the database is not open, no query runs, curRep is set to null and no report is
        // produced.
        if (MyDB.isOpen()) {        // Контролируем чтобы БД была открыта
            // Both bounds are formatted with dbDF so that they compare as text against the stored
            // docdate and dat_begin/dat_end values.
            String stBeginDat = dbDF.format(beginDat.getTime());
            String stEndDat = dbDF.format(endDat.getTime());
            // One row per client with type_kl = 1 and flag_del = 0 whose own range overlaps the
            // period, where an empty dat_begin or dat_end counts as unbounded. For example, a
            // client with dat_begin '2024-03-15' qualifies for 2024 because the date is before
            // '2025-01-01'. Plan sums use doc_type 1 and count rows for this client or for
            // id_klient_i = 1, clipped to the client's own range. Fact sums use doc_type 3 and
            // only the client's own rows. Each pair is taken once before the begin date and once
            // within the period.
            String stSQL =
                    "SELECT k.*, " +
                            "       ( SELECT SUM(m.sum_m) " +
                            "         FROM money m " +
                            "         WHERE (m.doc_type = 1)and(m.docdate < '" + stBeginDat + "')" +
                            "and((m.id_klient_i = k.id)or(m.id_klient_i = 1))and((k.dat_begin = '')or(m.docdate >= k.dat_begin))and((dat_end = '')or(m.docdate < k.dat_end)) ) AS sum_plan_begin, " +
                            "       ( SELECT SUM(m.sum_m) " +
                            "         FROM money m " +
                            "         WHERE (m.doc_type = 3)and(m.docdate < '" + stBeginDat + "')" +
                            "and(m.id_klient_i = k.id) ) AS sum_fact_begin, " +
                            "       ( SELECT SUM(m.sum_m) " +
                            "         FROM money m " +
                            "         WHERE (m.doc_type = 1)and(m.docdate >= '" + stBeginDat + "')and(m.docdate < '" + stEndDat + "')" +
                            "and((m.id_klient_i = k.id)or(m.id_klient_i = 1))and((k.dat_begin = '')or(m.docdate >= k.dat_begin))and((dat_end = '')or(m.docdate < k.dat_end)) ) AS sum_plan, " +
                            "       ( SELECT SUM(m.sum_m) " +
                            "         FROM money m " +
                            "         WHERE (m.doc_type = 3)and(m.docdate >= '" + stBeginDat + "')and(m.docdate < '" + stEndDat + "')" +
                            "and(m.id_klient_i = k.id) ) AS sum_fact " +
                            "FROM klients k " +
                            "WHERE (k.type_kl = 1)" +
                            "and(k.flag_del = 0)" +
                            "and((dat_begin = '')or(dat_begin < '" + stEndDat + "'))" +
                            "and((dat_end = '')or(dat_end >= '" + stBeginDat + "')) " +
                            "ORDER BY k.name " +
                            "";
            // SUM yields NULL when no money rows match, so any of the four sum columns can be
            // NULL; runRepHTML turns NULL into 0.0.
            curRep = MyDB.rawQuery(stSQL, null);
            // runRepHTML reads every row before returning, so closing the cursor on the next line
            // is done only after the whole report is written.
            runRepHTML();
            curRep.close();
        } else {
            curRep = null;
        }
    }

    private void runRepHTML(){
        // The same cache file name is used on every run, so each report overwrites the previous
        // file.
        String fHtmlName = getCacheDir() + "/plus_pf.html";
        try (FileWriter fileWriter = new FileWriter(fHtmlName)) {
            fileWriter.write("<!DOCTYPE html>");
            fileWriter.write("<html>");                                 // Заголовок htlm страницы
            fileWriter.write("<head><meta charset=\"utf-8\"></head>");
            fileWriter.write("<body>");
            fileWriter.write("<table border=\"1\" width=\"95%\" >");   // Начало таблицы
            fileWriter.write("<p>" + getString(R.string.stRepPlusPF) + "<br/>");  // Отчет
            fileWriter.write(getString(R.string.stLabRep02)
                    + " " + localDF.format(beginDat.getTime()) + " "
                    + getString(R.string.stLabRep03)
                    + " " + localDF.format(endDat.getTime()) + "</p>");  // Период

            fileWriter.write("<thead>");
            fileWriter.write("<tr>");                                                   // Начало строки
            fileWriter.write("<td>" + getString(R.string.stLabRep28) + "</td>");
            // The header cells follow the same checkbox order as the data and totals rows, which
            // keeps the columns aligned; changing one of these blocks means changing the matching
            // blocks below.
            if (cBoxVideoBegin.isChecked()) {
                fileWriter.write("<td>" + getString(R.string.stLabRep71) + "</td>");
            }
            if (cBoxVideoPlan.isChecked()) {
                fileWriter.write("<td>" + getString(R.string.stLabRep72) + "</td>");
            }
            if (cBoxVideoFact.isChecked()) {
                fileWriter.write("<td>" + getString(R.string.stLabRep73) + "</td>");
            }
            if (cBoxVideoEnd.isChecked()) {
                fileWriter.write("<td>" + getString(R.string.stLabRep74) + "</td>");
            }
            fileWriter.write("</tr>");
            fileWriter.write("</thead>");

            // Обработка данных отчета
            Double sumPlanBegin;
            Double sumFactBegin;
            Double sumBegin;
            Double sumPlan;
            Double sumFact;
            Double sumEnd;
            Double sumBeginAll = 0.0;
            Double sumPlanAll = 0.0;
            Double sumFactAll = 0.0;
            Double sumEndAll = 0.0;
            // Rows are read by position; an empty cursor gives a table with only the header and a
            // totals row of zeros.
            for (int i = 0; i < curRep.getCount(); i++) {
                curRep.moveToPosition(i);
                int intName = curRep.getColumnIndexOrThrow("name");
                String stName = curRep.getString(intName);
                // Сумма планового долга на начало проверяемого периода
                int intSPB = curRep.getColumnIndexOrThrow("sum_plan_begin");
                // Each sum starts at 0.0 and is replaced only when the column is not NULL, so a
                // client with no matching documents shows zeros.
                sumPlanBegin = 0.0;
                if (!curRep.isNull(intSPB)) sumPlanBegin = curRep.getDouble(intSPB);
                // Сумма фактических оплат на начало проверяемого периода
                int intSFB = curRep.getColumnIndexOrThrow("sum_fact_begin");
                sumFactBegin = 0.0;
                if (!curRep.isNull(intSFB)) sumFactBegin = curRep.getDouble(intSFB);
                // Сумма долга на начало проверяемого периода
                sumBegin = sumPlanBegin - sumFactBegin;
                // Сумма планового долга в проверяемом периоде
                int intSP = curRep.getColumnIndexOrThrow("sum_plan");
                sumPlan = 0.0;
                if (!curRep.isNull(intSP)) sumPlan = curRep.getDouble(intSP);
                // Сумма фактических оплат в проверяемом периоде
                int intSF = curRep.getColumnIndexOrThrow("sum_fact");
                sumFact = 0.0;
                if (!curRep.isNull(intSF)) sumFact = curRep.getDouble(intSF);
                // Сумма долга на окончание проверяемого периода
                sumEnd = sumPlan - sumFact;
                if (cBoxUseBegin.isChecked()) {
                    sumEnd = sumBegin + sumEnd;
                }
                // Итоги по всем клиентам
                sumBeginAll += sumBegin;
                sumPlanAll += sumPlan;
                sumFactAll += sumFact;
                sumEndAll += sumEnd;

                fileWriter.write("<tr align=\"right\">");
                fileWriter.write("<td align=\"left\">" + stName + "</td>");
                if (cBoxVideoBegin.isChecked()) {
                    // Amounts are formatted with the shared ComMod.fSum formatter, so every cell
                    // and the totals use the same number format.
                    fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumBegin) + "</td>");
                }
                if (cBoxVideoPlan.isChecked()) {
                    fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumPlan) + "</td>");
                }
                if (cBoxVideoFact.isChecked()) {
                    fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumFact) + "</td>");
                }
                if (cBoxVideoEnd.isChecked()) {
                    fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumEnd) + "</td>");
                }
                fileWriter.write("</tr>");

            }

            // Строка итогов
            fileWriter.write("<tr align=\"right\">");
            // The totals row uses the same cell widths and checkbox conditions as the client rows
            // so that it lines up under them.
            fileWriter.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            if (cBoxVideoBegin.isChecked()) {
                fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumBeginAll) + "</td>");
            }
            if (cBoxVideoPlan.isChecked()) {
                fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumPlanAll) + "</td>");
            }
            if (cBoxVideoFact.isChecked()) {
                fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumFactAll) + "</td>");
            }
            if (cBoxVideoEnd.isChecked()) {
                fileWriter.write("<td width=\"10%\">" + ComMod.fSum.format(sumEndAll) + "</td>");
            }
            fileWriter.write("</tr>");

            fileWriter.write("</table>");
            fileWriter.write("</body>");
            fileWriter.write("</html>");
            // The writer is flushed and closed before HtmlRep starts, so the viewer reads a
            // complete file; the try-with-resources close that follows has no further effect on a
            // closed writer.
            fileWriter.flush();
            fileWriter.close();
            // HtmlRep receives the cache file path in repFile and the file name meant for the user
            // in repFileUserName.
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", fHtmlName);
            intent.putExtra("repFileUserName", getString(R.string.stFilePlusPF));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            // On a write error, no report activity is started and stMesRepFile is shown.
            Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
        }

    };

    @Override
    protected void onDestroy() {
        // Closing the helper releases the database opened in onCreate; it runs before
        // super.onDestroy so cleanup happens while the activity still exists.
        MyDBHelper.close();
        super.onDestroy();
    }


}

// Здесь выводить в HTML файл в кэш и просматривать через intent в другой активности
