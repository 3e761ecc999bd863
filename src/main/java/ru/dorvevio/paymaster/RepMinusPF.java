/*
 * Builds an HTML report of clients whose type_kl is 2, with each one's planned (doc_type 2) and
 * actual (doc_type 4) money totals over a chosen date range. The date buttons open pickers that
 * rewrite beginDat and endDat, and the run button calls runRep. runRep queries into curRep, then
 * runRepHTML reads that cursor, writes the file and opens it in HtmlRep. The checkboxes decide
 * which columns appear in the header, in each row and in the totals row. MyDB is opened in
 * onCreate and released through its helper in onDestroy.
 */
package ru.dorvevio.paymaster;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

public class RepMinusPF extends AppCompatActivity {

    private Button butBeginDat;
    private Button butEndDat;

    private CheckBox cBoxVideoPlan;
    private CheckBox cBoxVideoFact;
    private CheckBox cBoxVideoDelta;

    /**
     * localDF shows dates in the user's locale on buttons and in the report heading. dbDF gives
     * yyyy-MM-dd strings, which sort as text in date order, so the SQL range checks on docdate can
     * compare them directly.
     */
    private final DateFormat localDF = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Period bounds shared by the pickers, the query and the report heading. The end bound is
     * exclusive, because the query uses docdate < end.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();

    private final ComMod comMod = new ComMod();

    // Константы для процедуры startActivityForResult
    final int REQUEST_CODE_HELP = 20;  // справка
    /**
     * Request code passed to startActivityForResult when the report viewer is opened.
     */
    final int REQUEST_CODE_HTML = 30;  // запуск формы просмотра отчета по файлу html
    final int REQUEST_CODE_SEL_KL = 50;  // Вызов формы выбора перечня клиентов

    /**
     * The helper stays in a field so that onDestroy can close it, which also closes the database
     * it handed out.
     */
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;

    /**
     * Valid only from the rawQuery in runRep until the close that follows runRepHTML.
     */
    private Cursor curRep;  // Курсор со строками отчета


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_minus_pf);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);

        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);


        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        cBoxVideoPlan = findViewById(R.id.cBoxVideoPlan);
        cBoxVideoFact = findViewById(R.id.cBoxVideoFact);
        cBoxVideoDelta = findViewById(R.id.cBoxVideoDelta);

        // Корректировка начальной и/или конечной даты отчета
        beginDat.set(Calendar.DAY_OF_MONTH, 1);  // Первое число
        beginDat.set(Calendar.HOUR_OF_DAY,0);  // обнулить время
        beginDat.set(Calendar.MINUTE,0);
        beginDat.set(Calendar.SECOND,0);
        beginDat.set(Calendar.MILLISECOND,0);
        // By default the whole current year is covered: opened on any day of year Y, begin becomes
        // the first of January of Y.
        beginDat.set(Calendar.MONTH,Calendar.JANUARY);  // Начало текущего года

        endDat.set(Calendar.DAY_OF_MONTH, 1);  // Первое число
        endDat.set(Calendar.HOUR_OF_DAY,0);  // обнулить время
        endDat.set(Calendar.MINUTE,0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.set(Calendar.MONTH,Calendar.JANUARY);
        // End becomes the first of January of Y+1. Because the query excludes the end date itself,
        // the default range takes in every day of Y and nothing of Y+1.
        endDat.add(Calendar.YEAR, 1);  // Через год

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // Открываем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The report only runs SELECT statements, so read access is enough.
        MyDB = MyDBHelper.getReadableDatabase();

        // Реклама Yandex
        if (comMod.testYandexAd()) {
            // The banner is loaded only when comMod allows ads. Otherwise it is set to GONE so it
            // takes no layout space.
            final BannerAdView bannerAdView = findViewById(R.id.banner_view);
            bannerAdView.setAdUnitId("YOUR_AD_UNIT_ID");
            bannerAdView.setAdSize(AdSize.BANNER_300x250);
            final AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        } else {
            findViewById(R.id.banner_view).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // При нажатии кнопки вызываем браузер пользователя
            Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.stHelpURL)));
            // ACTION_VIEW with the help URL hands the page to whatever browser the device
            // resolves.
            startActivity(viewIntent);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    // Диалог изменения начальной даты
    private void showBeginDD() {
        // Создаем колбек, чтобы поймать событие установки даты
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so they go in unchanged.
                // The time fields keep the zeros set in onCreate.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };

        // The dialog opens on the date currently held in beginDat, so reopening it shows the last
        // choice.
        DatePickerDialog beginDatePD = new DatePickerDialog(this, myCallBack, beginDat
                .get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat
                .get(Calendar.DAY_OF_MONTH));
        beginDatePD.setTitle(getString(R.string.stLab11));

        beginDatePD.show();
    }

    // Диалог изменения конечной даты
    private void showEndDD() {
        // Создаем колбек, чтобы поймать событие установки даты
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Same pattern as the begin picker, but it writes endDat and the end button.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        DatePickerDialog endDatePD = new DatePickerDialog(this, myCallBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat
                .get(Calendar.DAY_OF_MONTH));
        endDatePD.setTitle(getString(R.string.stLab12));

        endDatePD.show();
    }

    // Непосредственно построение ОТЧЕТА
    private void runRep(){
        String sSQL;

        // With a closed database no report is built and curRep is left null.
        if (!MyDB.isOpen()){
            curRep = null;
            return;
        }

        // These strings are put straight into both subqueries as the inclusive start and exclusive
        // end of the period.
        String sBegin = dbDF.format(beginDat.getTime());  // Начало периода отчета
        String sEnd = dbDF.format(endDat.getTime());   // Конец периода отчета

        // Получить перечень клиентов с планами (doc_type=2) и фактами (doc_type=4) по выводимым периодам
        sSQL = "SELECT *, "+
                "      ( SELECT SUM(m.sum_m)"+
                "        FROM money m"+
                "        WHERE (m.doc_type = 2)and(m.docdate >= '"+sBegin+"')and(m.docdate < '"+sEnd+"')and(m.id_klient_p = k.id) ) AS sum_plan, "+
                "      ( SELECT SUM(m.sum_m)"+
                "        FROM money m"+
                "        WHERE (m.doc_type = 4)and(m.docdate >= '"+sBegin+"')and(m.docdate < '"+sEnd+"')and(m.id_klient_p = k.id) ) AS sum_fact"+
                " FROM klients k"+
                " WHERE (k.type_kl = 2)"+
                " ORDER BY k.name "
        ;

        // Returns one row per client of type 2 in name order, including clients with no documents.
        // SUM over no matching rows gives NULL, which runRepHTML turns into 0.
        curRep = MyDB.rawQuery(sSQL, null);

        // Сформировать отчет в формате HTML
        runRepHTML();
        // runRepHTML does not close the cursor, so it is closed here once the file is written or
        // the write has failed.
        curRep.close();
    }

    // Формирование отчета в формате HTML и его вывод на форму
    private void runRepHTML() {
        int i;

        // Наименование файла отчета
        String fileRep = getCacheDir() +"/minus_pf.html";

        // Ключевые переменные
        String clientName;
        Double clientFactSum;
        Double clientPlanSum;
        Double clientDeltaPlusSum;
        Double clientDeltaMinusSum;


        // Running totals; they grow only for clients whose row is printed.
        Double allFactSum = 0.0;
        Double allPlanSum = 0.0;
        Double allDeltaPlusSum = 0.0;
        Double allDeltaMinusSum = 0.0;

        // Объект для записи информации
        try (FileWriter fw = new FileWriter(fileRep)) {

            //создаем шапку файла
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"></head>");
            fw.write("<body>");
            // Начало вывода таблицы
            fw.write("<table border=\"1\" width=\"95%\" >");
            fw.write("<p>"+getString(R.string.stRepMinusPF)+"<br/>");
            fw.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+" "+getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");

            // Заголовок таблицы
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td>"+getString(R.string.stLabRep28)+"</td>");
            // The delta checkbox adds two columns, shortfall first and then excess. Data rows and
            // the totals row write their cells in the same order so the columns line up.
            if (cBoxVideoPlan.isChecked())  fw.write("<td>"+getString(R.string.stLabRep75)+"</td>");
            if (cBoxVideoFact.isChecked())  fw.write("<td>"+getString(R.string.stLabRep76)+"</td>");
            if (cBoxVideoDelta.isChecked())  fw.write("<td>"+getString(R.string.stLabRep77)+"</td>");
            if (cBoxVideoDelta.isChecked())  fw.write("<td>"+getString(R.string.stLabRep78)+"</td>");
            fw.write("</tr>");
            fw.write("</thead>");

            //Строки таблицы с данными
            for (i = 0; i < curRep.getCount(); i++) {
                curRep.moveToPosition(i);
                clientName = curRep.getString(curRep.getColumnIndexOrThrow(MyDBHelper.COL_NAME));

                clientPlanSum = 0.0;
                if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_plan"))) {
                    clientPlanSum = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_plan"));
                }

                clientFactSum = 0.0;
                if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_fact"))) {
                    clientFactSum = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_fact"));
                }

                clientDeltaPlusSum = 0.0;
                clientDeltaMinusSum = 0.0;
                // Расчитываем разницу ПлюсСумма или МинусСумма, если она больше нуля, то в нужную колонку
                if (clientFactSum.compareTo(clientPlanSum) > 0) {
                    clientDeltaPlusSum = clientFactSum - clientPlanSum;
                } else {
                    clientDeltaMinusSum = clientPlanSum - clientFactSum;
                }

                // Поставим флаг показа строки клиента
                boolean isClientPrint = false;
                // A client is skipped, and kept out of the totals, only when both plan and fact
                // are zero, which includes having no documents in the period.
                if ((clientPlanSum.compareTo(0.0) != 0) || (clientFactSum.compareTo(0.0) != 0)) {
                    isClientPrint = true;
                }

                if (isClientPrint) {
                    allPlanSum = allPlanSum + clientPlanSum;
                    allFactSum = allFactSum + clientFactSum;
                    allDeltaPlusSum = allDeltaPlusSum + clientDeltaPlusSum;
                    allDeltaMinusSum = allDeltaMinusSum + clientDeltaMinusSum;

                    //значения колонок
                    fw.write("<tr align=\"right\">");
                    // The name is HTML-escaped so characters like < or & show as text.
                    // String.valueOf writes a NULL name as "null".
                    fw.write("<td align=\"left\">" + TextUtils.htmlEncode(String.valueOf(clientName)) + "</td>");
                    if (cBoxVideoPlan.isChecked())
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(clientPlanSum) + "</td>");
                    if (cBoxVideoFact.isChecked())
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(clientFactSum) + "</td>");
                    if (cBoxVideoDelta.isChecked()) {
                        // Only a positive gap is printed. Otherwise an empty cell keeps the
                        // columns aligned, so a client with plan equal to fact gets two blank
                        // delta cells.
                        if (clientDeltaMinusSum.compareTo(0.0) > 0) {
                            fw.write("<td width=\"10%\">" + ComMod.fSum.format(clientDeltaMinusSum) + "</td>");
                        } else {
                            fw.write("<td width=\"10%\">" + "</td>");
                        }
                        if (clientDeltaPlusSum.compareTo(0.0) > 0) {
                            fw.write("<td width=\"10%\">" + ComMod.fSum.format(clientDeltaPlusSum) + "</td>");
                        } else {
                            fw.write("<td width=\"10%\">" + "</td>");
                        }
                    }
                    fw.write("</tr>");
                }
            }

            // Итоговая строка с общими суммами
            fw.write("<tr align=\"right\">");
            // The totals row is always written, showing zeros when no client was printed. Unlike
            // the rows, its delta cells show zeros instead of blanks.
            fw.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");
            if (cBoxVideoPlan.isChecked()) fw.write("<td width=\"10%\">"+ComMod.fSum.format(allPlanSum)+"</td>");
            if (cBoxVideoFact.isChecked()) fw.write("<td width=\"10%\">"+ComMod.fSum.format(allFactSum)+"</td>");
            if (cBoxVideoDelta.isChecked()) fw.write("<td width=\"10%\">"+ComMod.fSum.format(allDeltaMinusSum)+"</td>");
            if (cBoxVideoDelta.isChecked()) fw.write("<td width=\"10%\">"+ComMod.fSum.format(allDeltaPlusSum)+"</td>");
            fw.write("</tr>");

            // Конец вывода таблицы
            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");
            // Закрыть файл
            fw.flush();
            fw.close();

            //Показать отчет
            Intent i1 = new Intent().setClass(this, HtmlRep.class);
            // Параметры для трансфера  в другой активити
            i1.putExtra("repFile", fileRep);
            i1.putExtra("repFileUserName", getString(R.string.stFileMinusPF));

            startActivityForResult(i1, REQUEST_CODE_HTML);

        }
        catch (IOException ioe){
            // If the file cannot be written, a message is shown and the viewer is not started.
            Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onDestroy() {
        // The helper is closed before the superclass call, which also closes MyDB, the database
        // opened from it in onCreate.
        MyDBHelper.close();
        super.onDestroy();
    }


}
