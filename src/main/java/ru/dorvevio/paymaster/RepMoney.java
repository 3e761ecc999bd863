/*
 * Builds a per-client money report for a chosen period and shows it as an HTML page. onCreate sets
 * the default period to one calendar year, opens the database for reading and sets up the ad
 * banner. The date buttons open pickers that change the period bounds. The Run button calls
 * runRep, which queries four sums per client into the shared cursor curRep. runRepHTML then reads
 * that cursor, writes an HTML table to the cache directory and opens HtmlRep on it, and runRep
 * closes the cursor afterwards.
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

public class RepMoney extends AppCompatActivity {

    private SQLiteDatabase MyDB;
    private DBHelper MyDBHelper;
    /**
     * Holds the report query result only while runRep runs. runRepHTML reads it, so it must be set
     * before runRepHTML is called.
     */
    private Cursor curRep;

	// Локальный формат даты,
	// Формат даты базы данных
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * yyyy-MM-dd strings sort in date order. This lets the query compare docdate as text against
	 * the period bounds, provided docdate is stored in the same form.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Inclusive start of the report period. Documents dated on this day count as inside the
	 * period.
	 */
	private final Calendar beginDat = Calendar.getInstance();
	/**
	 * Exclusive end of the period, because the query uses docdate < end. Documents dated on the
	 * chosen end day fall outside it.
	 */
	private final Calendar endDat = Calendar.getInstance();
	private final ComMod comMod = new ComMod();
	
	private Button butBeginDat;
	private Button butEndDat;
	private CheckBox cBoxVideoBegin;
	private CheckBox cBoxVideoPlus;
	private CheckBox cBoxVideoMinus;
	private CheckBox cBoxVideoEnd;
	
	// РЕГИСТРИРУЕМ НАШИ КОНСТАНТЫ
	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_CODE_HTML = 30;
	final int REQUEST_CODE_SEL_KL = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.rep_money);

		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		Button butRun = findViewById(R.id.butRun);

		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		butRun.setOnClickListener(listRun);

		cBoxVideoBegin = findViewById(R.id.cBoxVideoBegin);
		cBoxVideoPlus = findViewById(R.id.cBoxVideoPlus);
		cBoxVideoMinus = findViewById(R.id.cBoxVideoMinus);
		cBoxVideoEnd = findViewById(R.id.cBoxVideoEnd);

		// The default start is January 1 of the current year at midnight. Only the date part
		// reaches the query through dbDF.
		beginDat.set(Calendar.DATE, 1);
		beginDat.set(Calendar.HOUR_OF_DAY, 0);
		beginDat.set(Calendar.MINUTE, 0);
		beginDat.set(Calendar.SECOND, 0);
		beginDat.set(Calendar.MILLISECOND, 0);
		beginDat.set(Calendar.MONTH, Calendar.JANUARY);

		endDat.set(Calendar.DATE, 1);
		endDat.set(Calendar.HOUR_OF_DAY, 0);
		endDat.set(Calendar.MINUTE, 0);
		endDat.set(Calendar.SECOND, 0);
		endDat.set(Calendar.MILLISECOND, 0);
		endDat.set(Calendar.MONTH, Calendar.JANUARY);
		// Moving the end one year forward to January 1 of next year makes the default period cover
		// the whole current year, given the exclusive end.
		endDat.add(Calendar.YEAR, 1);
		
		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));
	
		//Открываем БД
		MyDBHelper = new DBHelper(RepMoney.this, comMod.getVerDB());
		// The readable database stays open for the whole life of the activity and is released
		// through the helper in onDestroy.
		MyDB = MyDBHelper.getReadableDatabase();
        // When testYandexAd is false the banner view is hidden and no ad request is made;
        // otherwise a 300x250 banner is loaded.
        if (!comMod.testYandexAd()) {
            BannerAdView mBannerAd = findViewById(R.id.banner_view);
            mBannerAd.setVisibility(View.GONE);
        } else {
            BannerAdView mBannerAd = findViewById(R.id.banner_view);
            mBannerAd.setAdUnitId("YOUR_AD_UNIT_ID");
            mBannerAd.setAdSize(AdSize.BANNER_300x250);
            AdRequest adRequest = new AdRequest.Builder().build();
            mBannerAd.loadAd(adRequest);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    // Выбор даты начала периода
	private View.OnClickListener listBegin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBeginDD();
		}
	};

	/**
	 * The dialog opens at the current start date. Its callback changes only year, month and day,
	 * so the zeroed time fields stay as they were. Nothing checks that the start is before the
	 * end; if it is not, the in-period sums match no rows and come out as zero.
	 */
	private void showBeginDD() {
    	DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
	      @Override
	      public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			  beginDat.set(Calendar.YEAR, year);
			  beginDat.set(Calendar.MONTH, monthOfYear);
			  beginDat.set(Calendar.DATE, dayOfMonth);
	          butBeginDat.setText(localDF.format(beginDat.getTime()));
	      }
    	};

    	// диалог
    	DatePickerDialog dpd = new DatePickerDialog(RepMoney.this, d,
				beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH),
				beginDat.get(Calendar.DAY_OF_MONTH));
		dpd.setTitle(getString(R.string.stLab11));
    	dpd.show();
	}

    // Выбор даты конца периода
	private View.OnClickListener listEnd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEndDD();
		}
	};

	/**
	 * Same as showBeginDD but for the exclusive end bound. The button label is refreshed so it
	 * always shows the value the next report will use.
	 */
	private void showEndDD() {
    	DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
	      @Override
	      public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			  endDat.set(Calendar.YEAR, year);
			  endDat.set(Calendar.MONTH, monthOfYear);
			  endDat.set(Calendar.DATE, dayOfMonth);
	          butEndDat.setText(localDF.format(endDat.getTime()));
	      }
    	};

    	// диалог
    	DatePickerDialog dpd = new DatePickerDialog(RepMoney.this, d,
				endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH),
				endDat.get(Calendar.DAY_OF_MONTH));
		dpd.setTitle(getString(R.string.stLab12));
    	dpd.show();
	}

    // help
    private View.OnClickListener listHelp = new View.OnClickListener() {
  	  @Override
  	  public void onClick(View v) {
  		// открываем справку по ссылке
        Intent myIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.stHelpURL)));
        // The help page address comes from a string resource and opens in whatever app handles
        // ACTION_VIEW for it.
        startActivity(myIntent);
  	  }
    };
    
    private View.OnClickListener listRun = new View.OnClickListener() {
  	  @Override
  	  public void onClick(View v) {
  		runRep();
  	  }
    };
    
  // Запускаем отчет
	private void runRep() {
		// БД должна быть открыта
		if (!MyDB.isOpen()) {
		// With the database closed, no report is built and no viewer is opened.
		curRep = null;
		return;
		}

		String curBeginDat = dbDF.format(beginDat.getTime());
		String curEndDat = dbDF.format(endDat.getTime());
		
		// Each client with type_kl 3 gets four correlated sums, ordered by name. The plus sums
		// take doc_type 3 or 5 matched on id_klient_p, and the minus sums take doc_type 4 or 5
		// matched on id_klient_i, so a type 5 row can count on both sides. The _begin columns
		// cover docdate before the start, and the other two cover start <= docdate < end. SUM
		// yields NULL when no rows match, and runRepHTML turns that into 0.
		String sSQL = "SELECT k.*," +
  	    	" ( SELECT SUM(m.sum_m)" +
  			"   FROM money m" +
  			"   WHERE ((m.doc_type = 3)or(m.doc_type = 5))and(m.docdate < '" +
				curBeginDat + "')and(m.id_klient_p = k.id) ) AS sum_plus_begin," +
  	    	" ( SELECT SUM(m.sum_m)" +
  			"   FROM money m" +
  			"   WHERE ((m.doc_type = 4)or(m.doc_type = 5))and(m.docdate < '" +
				curBeginDat + "')and(m.id_klient_i = k.id) ) AS sum_minus_begin," +
  	    	" ( SELECT SUM(m.sum_m)" +
  			"   FROM money m" +
  			"   WHERE ((m.doc_type = 3)or(m.doc_type = 5))and(m.docdate >= '" +
				curBeginDat + "')and(m.docdate < '" + curEndDat + "')and(m.id_klient_p = k.id) ) AS sum_plus," +
  	    	" ( SELECT SUM(m.sum_m)" +
  			"   FROM money m" +
  			"   WHERE ((m.doc_type = 4)or(m.doc_type = 5))and(m.docdate >= '" +
				curBeginDat + "')and(m.docdate < '" +
				curEndDat + "')and(m.id_klient_i = k.id) ) AS sum_minus" +
  
			" FROM klients k" +
			" WHERE (k.type_kl = 3)" +
			" ORDER BY k.name ";

		// The cursor is used and closed in the same call: runRepHTML must finish reading curRep
		// before the close below.
		curRep = MyDB.rawQuery(sSQL, null);
		runRepHTML();
		curRep.close();
	}

  // Отчет в HTML
  private void runRepHTML() {

      // A fixed file name in the cache directory, so each run overwrites the previous report.
      String filePath = getCacheDir() + "/money.html";

      try (FileWriter repHTML = new FileWriter(filePath)) {


          // Упрощенные HTML тэги
          repHTML.write("<!DOCTYPE html>");
          repHTML.write("<html>");
          repHTML.write("<head><meta charset=\"utf-8\"></head>");
          repHTML.write("<body>");

          repHTML.write("<table border=\"1\" width=\"95%\" >");

          // Заголовок отчета
          repHTML.write("<p>" + getString(R.string.stRepMoney) + "<br/>");

          // Надпись с датами периода
          repHTML.write(getString(R.string.stLabRep02) + " " +
                  localDF.format(beginDat.getTime()) +
                  " " + getString(R.string.stLabRep03) + " " +
                  localDF.format(endDat.getTime()) + "</p>");


          // The header, every client row and the total row test the same four checkboxes in the
          // same order, so the cells line up with their headers.
          repHTML.write("<thead>");
          repHTML.write("<tr>");
          repHTML.write("<td>" + getString(R.string.stLabRep28) + "</td>");
          if (cBoxVideoBegin.isChecked())
              repHTML.write("<td>" + getString(R.string.stLabRep79) + "</td>");
          if (cBoxVideoPlus.isChecked())
              repHTML.write("<td>" + getString(R.string.stLabRep80) + "</td>");
          if (cBoxVideoMinus.isChecked())
              repHTML.write("<td>" + getString(R.string.stLabRep81) + "</td>");
          if (cBoxVideoEnd.isChecked())
              repHTML.write("<td>" + getString(R.string.stLabRep82) + "</td>");
          repHTML.write("</tr>");
          repHTML.write("</thead>");

          // Итоги по колонкам
          Double Itg_begin = 0.0;
          // The totals add up only the rows that are actually printed, so the total row matches
          // the visible client rows.
          Double Itg_plus = 0.0;
          Double Itg_minus = 0.0;
          Double Itg_end = 0.0;

          Double sum_plus_begin;
          Double sum_minus_begin;
          Double sum_begin;
          Double sum_plus;
          Double sum_minus;
          String name;

          // Walks the cursor by absolute position. An empty result still produces the header and a
          // total row of zeros.
          for (int ii = 0; ii < curRep.getCount(); ii++) {
              curRep.moveToPosition(ii);

              name = curRep.getString(curRep.getColumnIndexOrThrow("name"));

              //Остаток на начало
              sum_plus_begin = 0.0;
              // A NULL sum means no matching documents and stays 0.0.
              if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_plus_begin"))) {
                  sum_plus_begin = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_plus_begin"));
              }
              sum_minus_begin = 0.0;
              if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_minus_begin"))) {
                  sum_minus_begin = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_minus_begin"));
              }

              // Balance at the start is plus minus minus before the period. For example, 500
              // received and 200 given earlier gives 300.
              sum_begin = sum_plus_begin - sum_minus_begin;

              //Получено, Отдано, Остаток на конец
              sum_plus = 0.0;
              if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_plus"))) {
                  sum_plus = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_plus"));
              }

              sum_minus = 0.0;
              if (!curRep.isNull(curRep.getColumnIndexOrThrow("sum_minus"))) {
                  sum_minus = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_minus"));
              }

              // Continuing the example, 300 + 150 received - 50 given in the period gives a
              // closing balance of 400.
              double sum_end = sum_begin + sum_plus - sum_minus;

              // A client is left out when the opening balance, the receipts and the payments are
              // all exactly zero, which also makes the closing balance zero. A client whose
              // earlier sums cancel out and who has no activity in the period is also left out.
              if (sum_begin.compareTo(0.0) != 0 || sum_plus.compareTo(0.0) != 0 || sum_minus.compareTo(0.0) != 0) {
                  // Формируем строку отчета

                  Itg_begin += sum_begin;
                  Itg_plus += sum_plus;
                  Itg_minus += sum_minus;
                  Itg_end += sum_end;

                  // 1 ячейка -- Клиент
                  repHTML.write("<tr align=\"right\">");
                  // The name is HTML-escaped before it is written. A null name is concatenated as
                  // the text "null".
                  repHTML.write("<td align=\"left\">" + (name != null ? TextUtils.htmlEncode(name) : name) + "</td>");

                  // Остаток на начало
                  if (cBoxVideoBegin.isChecked())
                      repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(sum_begin) + "</td>");

                  // Получено
                  if (cBoxVideoPlus.isChecked())
                      repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(sum_plus) + "</td>");

                  // Отдано
                  if (cBoxVideoMinus.isChecked())
                      repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(sum_minus) + "</td>");

                  // Остаток на конец
                  if (cBoxVideoEnd.isChecked())
                      repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(sum_end) + "</td>");

                  // Закрываем строку
                  repHTML.write("</tr>");
              }
          }

          // Строка ИТОГ в отчете
          repHTML.write("<tr align=\"right\">");
          // ИТОГ
          repHTML.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
          // Остаток на начало, Получение, Отдача, Остаток на конец
          // (ИТОГ из суммы по клиентам)
          if (cBoxVideoBegin.isChecked())
              repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(Itg_begin) + "</td>");

          // Total cells use the same checkbox tests as the per-client cells.
          if (cBoxVideoPlus.isChecked())
              repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(Itg_plus) + "</td>");

          if (cBoxVideoMinus.isChecked())
              repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(Itg_minus) + "</td>");

          if (cBoxVideoEnd.isChecked())
              repHTML.write("<td width=\"10%\">" + ComMod.fSum.format(Itg_end) + "</td>");

          // Закрываем строку
          repHTML.write("</tr>");


          // Закрываем таблицу
          repHTML.write("</table>");

          // Закрываем HTML
          repHTML.write("</body>");
          repHTML.write("</html>");

          // Закрываем файл
          repHTML.flush();
          // The file is complete before the viewer starts. The automatic close from
          // try-with-resources that follows has no further effect.
          repHTML.close();

          // Интент на запуск просмотра HTML
          Intent intent = new Intent().setClass(RepMoney.this, HtmlRep.class);

          // передаем имя файла
          intent.putExtra("repFile", filePath);
          // HtmlRep gets the file path to display and a separate user-facing file name from
          // resources.
          intent.putExtra("repFileUserName", getString(R.string.stFileMoney));

          // и вызываем
          startActivityForResult(intent, REQUEST_CODE_HTML);

      } catch (IOException e) {
          // On a write error the report is dropped with a message, and the viewer is not
          // opened.
          Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
      }
  }

  @Override
  protected void onDestroy() {
      // Closing the helper releases the database opened in onCreate.
      MyDBHelper.close();
      super.onDestroy();
  }
}
