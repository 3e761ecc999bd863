/*
 * Builds an expense-movement report for one chosen expense item over a date range. onCreate sets
 * the range to 1 January of the current year through 1 January of the next year, opens a readable
 * database and wires the buttons. The item is picked in Klients, and onActivityResult stores its
 * code and name. The run button calls runRep, which queries money rows of doc_type 2 and 4 for
 * that item before the end date. runRepHTML then walks the cursor, writes an HTML table to the
 * cache directory and passes the file path to HtmlRep. Type 2 rows count as planned and the other
 * type as actual, and the table carries a running planned-minus-actual delta down its rows.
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

public class RepMoveCosts extends AppCompatActivity {
// Движение расходов
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private Cursor curRep;
	/**
	 * Matches the text form of docdate, which is compared as a plain string against formatted
	 * bounds. That ordering is correct because yyyy-MM-dd is fixed-width and year-first, so day 5
	 * of March sorts before day 1 of November.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used only to format dates for the buttons and the report text, in the device locale's medium
	 * style.
	 */
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private Button butBeginDat;
	private Button butEndDat;
	private Button butSelKl;
	/**
	 * The dialogs change only the year, month and day, so the zeroed time fields set in onCreate
	 * persist and the bounds stay at day granularity.
	 */
	private final Calendar beginDat = Calendar.getInstance();
	private final Calendar endDat = Calendar.getInstance();
	// Передаваемые настройки
	private final ComMod comMod = new ComMod();
	/**
	 * Stays "(not)" until an item is chosen, and it then appears in the report header. A run made
	 * before choosing filters on id_klient_p = 0.
	 */
	private String nameKl = "(not)";
	private Long codeKl = 0L;
	private Integer groupKl = 1;

	// Идентификаторы вызываемых активити
	final int REQUEST_CODE_SEL_KL = 10;
	final int	REQUEST_CODE_HELP = 20;
	/**
	 * onActivityResult handles only REQUEST_CODE_SEL_KL, so a result from HtmlRep under this code
	 * falls to the default branch.
	 */
	final int REQUEST_CODE_HTML = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_move_costs);

		// Находим элементы управления
		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		butSelKl = findViewById(R.id.butSelKl);
		Button butRun = findViewById(R.id.butRun);
		// Вешаем обработчики
		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		butSelKl.setOnClickListener(listSelKl);
		butRun.setOnClickListener(listRun);
		// Начало текущего года и начало следующего года
		beginDat.set(Calendar.DAY_OF_MONTH, 1);
		beginDat.set(Calendar.HOUR_OF_DAY, 0);
		beginDat.set(Calendar.MINUTE, 0);
		beginDat.set(Calendar.SECOND, 0);
		beginDat.set(Calendar.MILLISECOND, 0);
		// Day 1 is set before January, so a call made in mid-August of year Y gives 1 January Y at
		// midnight.
		beginDat.set(Calendar.MONTH, Calendar.JANUARY);
		endDat.set(Calendar.DAY_OF_MONTH, 1);
		endDat.set(Calendar.HOUR_OF_DAY, 0);
		endDat.set(Calendar.MINUTE, 0);
		endDat.set(Calendar.SECOND, 0);
		endDat.set(Calendar.MILLISECOND, 0);
		endDat.set(Calendar.MONTH, Calendar.JANUARY);
		// Because the SQL end bound is exclusive, 1 January Y+1 makes the default range cover all
		// of year Y.
		endDat.add(Calendar.YEAR, 1);
		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));
		// Подключаемся к базе данных
		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		// The database stays open for the activity's lifetime, and runRep checks isOpen before it
		// queries.
		MyDB = MyDBHelper.getReadableDatabase();
		butSelKl.setText(getString(R.string.stSelCosts));

		// When testYandexAd returns false, the banner is set to GONE so it takes no layout space.
		if (comMod.testYandexAd()) {
			// Показываем рекламу
			BannerAdView mAdViewBanner = findViewById(R.id.banner_view);
			mAdViewBanner.setAdUnitId("YOUR_AD_UNIT_ID");
			mAdViewBanner.setAdSize(AdSize.BANNER_300x250);
			mAdViewBanner.loadAd(new AdRequest.Builder().build());
		} else {
			BannerAdView mAdViewBanner = findViewById(R.id.banner_view);
			mAdViewBanner.setVisibility(View.GONE);
		}
	}

	// Обработчики нажатий
	// Начальная дата
	private View.OnClickListener listBegin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBeginDD();
		}
	};

	// Конечная дата
	private View.OnClickListener listEnd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEndDD();
		}
	};

	// Kнопка help
	private View.OnClickListener listHelp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the stHelpURL address in whichever app handles ACTION_VIEW for it.
			Intent callIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.stHelpURL)));
			startActivity(callIntent);
		}
	};

	// Kнопка run
	private View.OnClickListener listRun = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			runRep();
		}
	};

	// Выбор статьи расходов
	private View.OnClickListener listSelKl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// codeType 2 is passed to Klients, and the chosen item comes back through
			// onActivityResult under REQUEST_CODE_SEL_KL.
			Intent resIntent = new Intent().setClass(RepMoveCosts.this, Klients.class);
			resIntent.putExtra("codeType", 2);
			startActivityForResult(resIntent, REQUEST_CODE_SEL_KL);
		}
	};

	// Создание диалога для выбора даты
	private void showBeginDD() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			// The month is 0-based in both DatePicker and Calendar, so it is stored unchanged.
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				beginDat.set(Calendar.YEAR, year);
				beginDat.set(Calendar.MONTH, month);
				beginDat.set(Calendar.DAY_OF_MONTH, day);
				butBeginDat.setText(localDF.format(beginDat.getTime()));
			}
		};
		// The dialog opens on the current begin date, so it shows the last choice.
		DatePickerDialog dialog=new DatePickerDialog(this, listener,
			beginDat.get(Calendar.YEAR),
			beginDat.get(Calendar.MONTH),
			beginDat.get(Calendar.DAY_OF_MONTH)
		);
		dialog.setTitle(getString(R.string.stLab11));
		dialog.show();
	}

	// Создание диалога для выбора даты
	private void showEndDD() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			// No check ties this date to the begin date. If the end falls before the begin, every
			// row the query returns fails the begin test and only a zero totals row is written.
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				endDat.set(Calendar.YEAR, year);
				endDat.set(Calendar.MONTH, month);
				endDat.set(Calendar.DAY_OF_MONTH, day);
				butEndDat.setText(localDF.format(endDat.getTime()));
			}
		};
		DatePickerDialog dialog=new DatePickerDialog(this, listener,
			endDat.get(Calendar.YEAR),
			endDat.get(Calendar.MONTH),
			endDat.get(Calendar.DAY_OF_MONTH)
		);
		dialog.setTitle(getString(R.string.stLab12));
		dialog.show();
	}

	// Выполнение запроса к БД
	private void runRep() {
		// When the database is closed, no report is built and curRep is set to null.
		if (MyDB.isOpen()) {
			String sql;
			String edsql = dbDF.format(endDat.getTime());

			// SQL bounds only the end date, and that bound is exclusive. The begin date is applied
			// later in runRepHTML with a string test. Rows dated before the begin date are read
			// but skipped, and they add nothing to the totals.
			sql = "SELECT m.*, (SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_i) AS name_klient_i, "
				+ "(SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_p) AS name_klient_p "
				+ "FROM money m WHERE ((m.doc_type = 2"
				+ ")and "
				+ "\t\t(m.docdate < '" + edsql + "')and "
				+ "\t\t(m.id_klient_p = " + codeKl.toString() + "))or "
				+ "\t   ((m.doc_type = 4"
				+ ")and "
				+ "\t\t(m.docdate < '" + edsql + "')and "
				+ "\t\t(m.id_klient_p = " + codeKl.toString() + ")) "
				+ "ORDER BY m.docdate, m.id ";

			// Rows come ordered by date and then id, so the running delta follows the real order
			// of the documents. The MAX subqueries give one name per row, or NULL when no klients
			// row matches. The cursor is closed right after runRepHTML returns.
			curRep = MyDB.rawQuery(sql,null);
			runRepHTML();
			curRep.close();
		} else {
			curRep = null;
		}
	}

	// Формирование HTML и запуск активити для его просмотра
	private void runRepHTML() {
		String fileName;
		String tmpStr;
		String sDoc;
		String ddoc;

		// Запишем данные в файл HTML в кэш-каталог.
		fileName = getCacheDir() + "/move_costs.html";
		// Each run overwrites the same file in the cache directory. On any IOException the report
		// activity is not started and stMesRepFile is shown.
		try (FileWriter tmpWriter = new FileWriter(fileName)) {
			tmpWriter.write("<!DOCTYPE html>");
			tmpWriter.write("<html>");
			tmpWriter.write("<head><meta charset=\"utf-8\"></head>");
			tmpWriter.write("<body>");
			tmpWriter.write("<table border=\"1\" width=\"95%\" >");

			// Заголовок таблицы
			tmpStr = getString(R.string.stRepMoveCosts) + " " + nameKl + "<br/>";
			tmpWriter.write("<p>" + tmpStr);
			tmpStr = getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " "
				+ getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime());
			tmpWriter.write(tmpStr + "</p>");

			// Шапка таблицы
			tmpWriter.write("<thead>");
			tmpWriter.write("<tr>");
			tmpWriter.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
			tmpWriter.write("<td>" + getString(R.string.stLabRep49) + "</td>");
			tmpWriter.write("<td width=\"10%\">" + getString(R.string.stRepPlanCosts) + "</td>");
			tmpWriter.write("<td width=\"10%\">" + getString(R.string.stRepFactCosts) + "</td>");
			tmpWriter.write("<td width=\"10%\">" + getString(R.string.stRepDeltaCosts) + "</td>");
			tmpWriter.write("</tr>");
			tmpWriter.write("</thead>");

			// Сквозное значение
			Double dResSum = 0.0;
			// dPlanSum adds type 2 amounts and dFactSum adds the others, while dResSum adds
			// planned and subtracts actual. For example, planned 100 and then actual 30 print
			// deltas of 100 and then 70.
			Double dPlanSum = 0.0;
			Double dFactSum = 0.0;
			// Начальная дата в формате БД
			tmpStr = dbDF.format(beginDat.getTime());

			// Строки таблицы
			for (int i = 0; i < curRep.getCount(); i++) {
				// The loop indexes by position, so each row is visited exactly once in query
				// order.
				curRep.moveToPosition(i);

				// The date is kept as the raw database string so it can be compared with the
				// formatted begin date.
				ddoc = curRep.getString(curRep.getColumnIndexOrThrow("docdate"));  //получаем поле Дата
				// Подключаем Имя Корреспондента
				if (!curRep.isNull(curRep.getColumnIndexOrThrow("name_klient_i"))) {       //если поле не пустое
					sDoc = curRep.getString(curRep.getColumnIndexOrThrow("name_klient_i"));  //получаем поле
					sDoc = sDoc + " " + curRep.getString(curRep.getColumnIndexOrThrow("prim"));
				} else sDoc = " " + curRep.getString(curRep.getColumnIndexOrThrow("prim"));
				// Сумма и тип документа
				Double dTekSum = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_m"));
				// The query returns only types 2 and 4, so the else branch below handles type 4 as
				// actual spending.
				Integer docType = curRep.getInt(curRep.getColumnIndexOrThrow("doc_type"));

				// вносим проведение в таблицу HTML, если оно не раньше начальной даты
				if (ddoc.compareTo(tmpStr) >= 0) {
					tmpWriter.write("<tr align=\"right\">");
					// Дата платежа
					String sDate = "";
					// If docdate does not parse in the yyyy-MM-dd form, the date cell is left
					// empty and the row is still written.
					try {
						Calendar cal = Calendar.getInstance();
						cal.setTime(dbDF.parse(ddoc));
						sDate = localDF.format(cal.getTime());
					} catch (ParseException ignored) {
					}
					tmpWriter.write("<td width=\"10%\">" + sDate + "</td>");
					// Текст документа
					tmpWriter.write("<td align=\"left\">" + sDoc + "</td>");
					// Планируемые или фактические расходы
					if (docType.compareTo(2) == 0) {
						// The planned amount goes in the third column and the actual column stays
						// empty, which keeps five cells per row.
						dPlanSum = dPlanSum + dTekSum;
						dResSum = dResSum + dTekSum;
						tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dTekSum) + "</td>");
						tmpWriter.write("<td width=\"10%\"></td>");
					} else {
						// Actual spending goes in the fourth column and lowers the delta.
						dFactSum = dFactSum + dTekSum;
						dResSum = dResSum - dTekSum;
						tmpWriter.write("<td width=\"10%\"></td>");
						tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dTekSum) + "</td>");
					}
					// Дельта между плановыми и фактическими расходами
					tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dResSum) + "</td>");
					tmpWriter.write("</tr>");
				}
			}

			// Строка с итогом таблицы
				tmpWriter.write("<tr align=\"right\">");
				// The totals row is written even when no row passed the date test, and then it
				// shows zeros.
				tmpWriter.write("<td width=\"10%\"></td>");
				tmpWriter.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
				tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dPlanSum) + "</td>");
				tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dFactSum) + "</td>");
				tmpWriter.write("<td width=\"10%\">" + ComMod.fSum.format(dResSum) + "</td>");
				tmpWriter.write("</tr>");

			// Закрываем HTML файл
			tmpWriter.write("</table>");
			tmpWriter.write("</body>");
			tmpWriter.write("</html>");
			// The file is flushed and closed before HtmlRep starts, so the viewer reads a complete
			// file. The later automatic close from try-with-resources has nothing left to write.
			tmpWriter.flush();
			tmpWriter.close();

			// HtmlRep gets the cache path and a display name for the file.
			Intent resIntentHTML = new Intent().setClass(RepMoveCosts.this, HtmlRep.class);
			resIntentHTML.putExtra("repFile", fileName);
			resIntentHTML.putExtra("repFileUserName", getString(R.string.stFileMoveCosts));
			startActivityForResult(resIntentHTML, REQUEST_CODE_HTML);
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Closing the helper also closes MyDB, which is used by runRep.
		MyDBHelper.close();
		super.onDestroy();
	}

	// Ловим завершение вызванных активити
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Results other than RESULT_OK are passed on to the superclass without changing the
		// selection.
		if (resCode == RESULT_OK) {
			switch (reqCode) {
				// Выбор статьи расходов
				case REQUEST_CODE_SEL_KL:
				// A missing code extra gives 0 and a missing group extra gives 1. The name is
				// shown on the selection button.
				codeKl = data.getLongExtra("selKlCode", 0);
					nameKl = data.getStringExtra("selKlName");
					groupKl = data.getIntExtra("selKlGroup", 1);
					butSelKl.setText(nameKl);
					break;
				default:
					break;
			}
		}
		else {
			super.onActivityResult(reqCode, resCode, data);
		}
	}

}  // Класс RepMoveCosts
