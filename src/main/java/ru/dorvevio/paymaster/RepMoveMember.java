/*
 * Builds a per-member contribution report for a chosen date range and shows it as an HTML page. On
 * start it sets the default range from 1 January of the current year to 1 January of the next year
 * and opens the database. The user then picks a member through the Klients screen, and the reply
 * in onActivityResult stores the member's code, name and join and exit dates. Pressing run makes
 * runRep query the money table and hand the cursor to runRepHTML. runRepHTML folds earlier rows
 * into an opening balance, writes one row per document in the range with a running balance, and
 * opens HtmlRep on the written file.
 */
package ru.dorvevio.paymaster;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class RepMoveMember extends AppCompatActivity {
    //=== Свойства класса
    private SQLiteDatabase MyDB; //Доступ к БД
    private DBHelper MyDBHelper; //Описание структуры БД
    private Cursor curRep; //Курсор запроса к БД
    /**
     * Stored dates are text in this zero-padded, year-first form. Plain string comparison of two
     * such dates therefore orders them by time ("2023-12-31" < "2024-01-01"), and runRepHTML
     * relies on this for every date test.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd"); //Формат запроса к БД
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); //Формат для вывода на экран
    /**
     * Inclusive start of the report period: rows dated earlier only feed the opening balance.
     */
    private final Calendar beginDat = Calendar.getInstance();  //Диапазон расчета баланса
    /**
     * Exclusive end of the period: the query keeps only rows with docdate strictly before this
     * date.
     */
    private final Calendar endDat = Calendar.getInstance();
    private final ComMod comMod=new ComMod(); //Набор общих функций
    //=== Поля класса
    private Button butBeginDat; //Кнопки на экране
    private Button butEndDat;
    private Button butSelKl;
    private String nameKl="(not)"; //Член
    /**
     * When this parses as yyyy-MM-dd, rows dated before it are left out of both the balance and
     * the listing. An unparsable value such as the empty default sets no lower limit.
     */
    private String datBeginKl = ""; //Дата принятия
    private String datEndKl = ""; //Дата выхода
    /**
     * Stays 0 until a member is picked, so a run before any selection filters on code 0.
     */
    private Long codeKl=0L; //Код выбранного
    private Integer groupKl=1;  //Группа для печати
    /**
     * Reset to 0 by each runRep; runRepHTML works on a local copy that starts from this value.
     */
    private Double beginOst=0.0; //Начальный остаток
    //=== Переменные
    final int REQUEST_CODE_SEL_KL = 10; //для выбора Клиента
    final int REQUEST_CODE_HELP = 20; //для вызова помощи
    final int REQUEST_CODE_HTML = 30; //для просмотра html-файла

    //=== Обработчики событий
    private View.OnClickListener listBegin=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };
    private View.OnClickListener listEnd=new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }};
    private View.OnClickListener listHelp=new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the help address from resources in whatever app handles ACTION_VIEW for it.
            Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.stHelpURL)));
            startActivity(it);
        }
    };
    private View.OnClickListener listRun=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };
    private View.OnClickListener listSelKl=new View.OnClickListener() {
        public void onClick(View v) {
            // The chosen member comes back through onActivityResult under REQUEST_CODE_SEL_KL.
            Intent it = new Intent().setClass(RepMoveMember.this, Klients.class);
            it.putExtra("codeType", 1);//Только реальные клиенты
            startActivityForResult(it,REQUEST_CODE_SEL_KL);
        }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Прорисовка формы
        setContentView(R.layout.rep_move_member);
        ///Основные кнопки
        //Найдем кнопки на экране
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        butSelKl = findViewById(R.id.butSelKl);
        Button butRun = findViewById(R.id.butRun);
        //Повесим обработчики на кнопки
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelKl.setOnClickListener(listSelKl);
        butRun.setOnClickListener(listRun);
        //Начальные значения дат
        beginDat.set(Calendar.DAY_OF_MONTH, 1);  //Начало текущего года
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY); //январь=0

        endDat.set(Calendar.DAY_OF_MONTH, 1); //Начало следующего года
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.set(Calendar.MONTH, Calendar.JANUARY);
        // One year later gives 2025-01-01 in that example. Because the end bound is exclusive, the
        // default range covers the whole current year.
        endDat.add(Calendar.YEAR, 1);
        //Отобразим даты на экране
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        //Откроем БД
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The database stays open for the activity's lifetime and is released by closing the
        // helper in onDestroy.
        MyDB = MyDBHelper.getReadableDatabase();

        //Ждем выбора участника
        butSelKl.setText(getString(R.string.stSelMember));

        //Включаем рекламу
        BannerAdView bannerAdView;
        // The banner is loaded only when comMod.testYandexAd() returns true; otherwise its view is
        // hidden.
        if (comMod.testYandexAd()) {
            bannerAdView = findViewById(R.id.banner_view);
            bannerAdView.setAdUnitId("YOUR_AD_UNIT_ID");
            bannerAdView.setAdSize(AdSize.BANNER_300x250);
            final AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        } else {
            bannerAdView = findViewById(R.id.banner_view);
            bannerAdView.setVisibility(View.GONE);
        }
    }
    //Выбор даты для начала диапазона
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            // DatePicker months are 0-based like Calendar.MONTH, so they pass straight through.
            // Only year, month and day change, so the midnight time set in onCreate is kept.
            public void onDateSet(DatePicker view, int year, int month, int day) {
                beginDat.set(Calendar.YEAR,year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, day);
                butBeginDat.setText(localDF.format(beginDat.getTime())); //Отображение на экране
            }
        };
        // Диалог
        DatePickerDialog dpDialog = new DatePickerDialog(this, callBack,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dpDialog.setTitle(getString(R.string.stLab11));
        dpDialog.show();
    }
    //Выбор даты для окончания диапазона
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            // Same handling as the start date; the new value becomes the exclusive upper bound of
            // the next query.
            public void onDateSet(DatePicker view, int year, int month, int day) {
                endDat.set(Calendar.YEAR,year);
                endDat.set(Calendar.MONTH,month);
                endDat.set(Calendar.DAY_OF_MONTH,day);
                butEndDat.setText(localDF.format(endDat.getTime())); //Отображение на экране
            }
        };
        // Диалог
        DatePickerDialog dpDialog = new DatePickerDialog(this, callBack,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dpDialog.setTitle(getString(R.string.stLab12));
        dpDialog.show();
    }
    //Запуск формирования отчета
    private void runRep(){
        beginOst=0.0; //Начальный остаток
        // When the database is not open, no report is built and the cursor is left null.
        if (MyDB.isOpen()){
            String datEnd = dbDF.format(endDat.getTime());

            //Запрос для взносов выбранного участника
            String sql = "SELECT m.*, "+
                    "(SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_i) AS name_klient_i, "+
                    "(SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_p) AS name_klient_p "+
                    "FROM money m "+
                    "WHERE ((m.doc_type = 1)and "+
                    "\t\t(m.docdate < '"+datEnd+"')and "+
                    "\t\t((m.id_klient_i = "+codeKl.toString()+")or(m.id_klient_i = 1)))or "+ //Отберем все по клиенту или по созданной всем на общий
                    "\t   ((m.doc_type = 3)and "+
                    "\t\t(m.docdate < '"+datEnd+"')and "+
                    "\t\t(m.id_klient_i = "+codeKl.toString()+")) "+
                    "ORDER BY m.docdate, m.id ";
            // curRep must be set before runRepHTML reads it; it is closed only after the whole
            // report has been written.
            curRep = MyDB.rawQuery(sql, null);
            runRepHTML();
            curRep.close();
        } else {
            curRep = null;
        }
    }

    //=== Отображение отчета в html-виде
    private void runRepHTML(){
        // A fixed name in the cache directory, so each run overwrites the previous report.
        String fOut = getCacheDir()+"/move_member.html"; //Файл для отчета

        //Диапазон расчета
        boolean existBegin=false; //Есть левая граница
        Calendar dat = Calendar.getInstance();
        boolean existEnd=false;  //Есть правая граница
        String datDiapazon = "";
        // When parsing the join date fails, existBegin stays false and no join-date filter is
        // applied below.
        try { //левая граница
            dat.setTime(dbDF.parse(datBeginKl));
            datDiapazon = getString(R.string.labDatIn)+": "+localDF.format(dat.getTime()); //Дата входа
            existBegin=true;
        } catch (ParseException e) {}
        // The exit date only adds text to the header; it filters no rows.
        try { //правая граница
            dat.setTime(dbDF.parse(datEndKl));
            datDiapazon = datDiapazon + " "+ getString(R.string.labDatOut)+": "+localDF.format(dat.getTime()); //Дата выхода
            existEnd=true;
        } catch (ParseException e) {}

        // On an IOException stMesRepFile is shown and the report viewer is not opened.
        try (FileWriter writer = new FileWriter(fOut)) {
            writer.write("<!DOCTYPE html>");
            writer.write("<html>");
            writer.write("<head><meta charset=\"utf-8\"></head>");
            writer.write("<body>");
            writer.write("<table border=\"1\" width=\"95%\" >"); //Заголовок
            writer.write("<p>" + getString(R.string.stRepMoveMember)+" "+nameKl + "<br/>");
            // The join/exit line is written only when at least one of the two dates parsed.
            if (!datDiapazon.trim().equalsIgnoreCase("")){
                writer.write(datDiapazon + "<br/>");
            };
            writer.write(getString(R.string.stLabRep02) + " " +localDF.format(beginDat.getTime()) + " "+getString(R.string.stLabRep03)+" " +localDF.format(endDat.getTime())+"</p>");
            //Головка таблицы
            writer.write("<thead>");
            writer.write("<tr>");
            writer.write("<td width=\"10%\">"+ getString(R.string.stLabRep04)+"</td>"); //Дата
            writer.write("<td>"+ getString(R.string.stLabRep49) +"</td>"); //Описание
            writer.write("<td width=\"10%\">"+ getString(R.string.stRepPlanPlus) +"</td>"); //Сумма начислено
            writer.write("<td width=\"10%\">"+ getString(R.string.stRepFactPlus) +"</td>"); //Зачтено
            writer.write("<td width=\"10%\">"+ getString(R.string.stRepDolg) +"</td>"); //Остаток
            writer.write("</tr>");
            writer.write("</thead>");

            //Данные - Расчет начального остатка
            String datBeg = dbDF.format(beginDat.getTime());
            Integer tDoc; //Вид документа 1-взнос на свой, 3-взнос за участника
            Double beginOst=this.beginOst;
            // First pass over all rows gives the opening balance. It counts rows dated before the
            // period start and not before the join date: type 1 adds and type 3 subtracts.
            // Example: type 1 of 500 on 2023-05-10 and type 3 of 200 on 2023-06-01, with start
            // 2024-01-01 and join 2023-01-15, give an opening balance of 300.
            for (int i=0; i<curRep.getCount(); i++){
                curRep.moveToPosition(i);
                Double money = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_m"));
                tDoc = curRep.getInt(curRep.getColumnIndexOrThrow("doc_type"));
                String daDoc = curRep.getString(curRep.getColumnIndexOrThrow("docdate"));
                Log.i("Move docDate", daDoc);
                Log.i("Move datBegin", datBeg);
                Log.i("Move datBegin", daDoc.compareTo(datBeg)+"");
                if (daDoc.compareTo(datBeg)<0){ //Дата документа меньше начальной даты расчета
                    if ((!existBegin)||daDoc.compareTo(datBeginKl)>=0){
                        //Дата в границах начала расчета или начала работы с этим клиентом
                        if (tDoc.compareTo(1)==0){
                            beginOst=beginOst+money;
                        }
                        if (tDoc.compareTo(3)==0){
                                beginOst=beginOst-money;
                        }
                    }
                }
            }
            //Начальный остаток
            writer.write("<tr>");
            writer.write("<td width=\"10%\"></td>"); //Дата
            writer.write("<td>"+ getString(R.string.stRepDolgBegin) +"</td>"); //Описание
            writer.write("<td width=\"10%\"></td>"); //Сумма начислено
            writer.write("<td width=\"10%\"></td>"); //Зачтено
            writer.write("<td width=\"10%\" align=\"right\">"+ ComMod.fSum.format(beginOst) +"</td>"); //Остаток
            writer.write("</tr>");

            //Данные - записи отчета на заданный период
            Double sumP=0.0; //Сумма взнос для клиента
            Double sumR=0.0; //Сумма взнос за клиента
            // Second pass lists rows from the period start onward, using the same join-date
            // filter. The query already dropped rows on or after the end date.
            for (int i=0; i<curRep.getCount(); i++){
                curRep.moveToPosition(i);
                String daDoc = curRep.getString(curRep.getColumnIndexOrThrow("docdate"));
                String name_kl_p = curRep.getString(curRep.getColumnIndexOrThrow("name_klient_p"));
                String docName = name_kl_p+" "+curRep.getString(curRep.getColumnIndexOrThrow("prim"));
                Double money = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_m"));
                tDoc = curRep.getInt(curRep.getColumnIndexOrThrow("doc_type"));
                if (daDoc.compareTo(datBeg)>=0){ //Дата документа больше или равно начальной даты расчета
                    if ((!existBegin)|| daDoc.compareTo(datBeginKl)>=0){
                        //Дата в границах начала расчета или начала работы с этим клиентом

                        if (tDoc.compareTo(1)==0){
                            // The balance is updated before the row is written, so the last cell
                            // shows the balance including this document.
                            beginOst = beginOst + money;
                        };
                        if (tDoc.compareTo(3)==0){
                            beginOst = beginOst - money;
                        };
                            //Вывод
                            writer.write("<tr align=\"right\">");
                            // If the stored date does not parse, the date cell stays empty but the
                            // row is still written.
                            String oDat=""; //Для корректного отображения даты
                            try {
                                dat.setTime(dbDF.parse(daDoc));
                                oDat=localDF.format(dat.getTime());
                            } catch (ParseException e) {
                            }
                            // The date cell links to a URL that carries the row's id.
                            writer.write("<td width=\"10%\"><a href=\"http://money/"+curRep.getLong(curRep.getColumnIndexOrThrow("id"))+"\">"+oDat+"</a></td>"); //Дата
                            writer.write("<td align=\"left\">"+docName+"</td>"); //Описание
                            // Type 1 amounts go to the first sum column and sumP. Every other
                            // type, which the query limits to 3, goes to the second column and
                            // sumR.
                            if (tDoc.compareTo(1)==0){
                                writer.write("<td width=\"10%\">"+ComMod.fSum.format(money)+"</td>"); //Сумма начислено
                                writer.write("<td width=\"10%\"></td>"); //Зачтено
                                sumP=sumP+money;
                            } else {
                                writer.write("<td width=\"10%\"></td>"); //Сумма начислено
                                writer.write("<td width=\"10%\">"+ComMod.fSum.format(money)+"</td>"); //Зачтено
                                sumR=sumR+money;
                            };
                            writer.write("<td width=\"10%\">"+ComMod.fSum.format(beginOst)+"</td>"); //Остаток
                            writer.write("</tr>");
                    }
                }
            }

            //Подвал таблицы
            writer.write("<tr align=\"right\">");
            writer.write("<td width=\"10%\"></td>"); //Дата
            writer.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>"); //Описание
            writer.write("<td width=\"10%\">"+ComMod.fSum.format(sumP)+"</td>"); //Сумма начислено
            writer.write("<td width=\"10%\">"+ComMod.fSum.format(sumR)+"</td>"); //Зачтено
            writer.write("<td width=\"10%\">"+ComMod.fSum.format(beginOst)+"</td>"); //Остаток
            writer.write("</tr>");

            //Завершение таблицы
            writer.write("</table>");
            writer.write("</body>");
            writer.write("</html>");
            writer.flush();
            writer.close();

            //Показ в браузере
            Intent it = new Intent().setClass(RepMoveMember.this, HtmlRep.class);
            it.putExtra("repFile", fOut);//Имя файла отчета
            it.putExtra("repFileUserName", getString(R.string.stFileMoveMember));//Пользовательное имя формируемого файла отчета
            startActivityForResult(it,REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onDestroy() {
        // Closing the helper releases the database opened in onCreate.
        MyDBHelper.close();
        super.onDestroy();
    }


    //Обработка ответов в результате вызова
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful replies are used, and of those only the member selection; every other
        // reply goes to the superclass.
        if (resultCode == RESULT_OK) {
            //Вернулись с выбора участника
            if (requestCode == REQUEST_CODE_SEL_KL){
                // Missing extras fall back to code 0; the name and dates then become null.
                codeKl = data.getLongExtra("selKlCode",0L);
                nameKl = data.getStringExtra("selKlName");
                groupKl = data.getIntExtra("selKlGroup",1);
                datBeginKl = data.getStringExtra("selDatBegin");
                datEndKl = data.getStringExtra("selDatEnd");
                // The button shows the chosen name so the user can see which member the next run
                // will use.
                butSelKl.setText(nameKl);
            };

        } else {
            //Вызов завершен неудачно - передаем обработку дальше
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Запись для отображения движения по участнику
    private class RecordMoveKl{
        public String dat = "";
        public String nameKl = "";
        public String docName = "";
        public Double sumP, sumR;
        public String link = "";

        public RecordMoveKl(String daDoc, String name_kl_p, String docName, Double money_p, Double money_r, String link){
            Calendar dat = Calendar.getInstance();
            try {
                dat.setTime(dbDF.parse(daDoc));
                this.dat = localDF.format(dat.getTime()); //Для корректного отображения даты
            } catch (ParseException e) {
                this.dat = "";
            }
            this.nameKl = name_kl_p;
            this.docName = docName;
            this.sumP = money_p;
            this.sumR = money_r;
            this.link = link;

        }
    }
}
