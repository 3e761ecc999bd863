/*
 * Builds a cash-movement report for one selected cashbox over a chosen date range and shows it as
 * an HTML page. The user sets the start and end dates through date dialogs and picks the cashbox
 * in Klients, whose result fills codeKl and nameKl in onActivityResult. Run calls runRep, which
 * queries money documents dated before the end date that touch that cashbox. runRepHTML then walks
 * the cursor twice: once to sum an opening balance from rows before the start date, and once to
 * write the period rows with a running balance and totals. It writes the page to the cache
 * directory and hands it to HtmlRep, while the database opened in onCreate stays open until
 * onDestroy.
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

public class RepMoveMoney extends AppCompatActivity {
	/**
	 * Created in onCreate with the schema version from comMod and closed in onDestroy; MyDB is the
	 * readable database taken from it.
	 */
	private DBHelper	MyDBHelper;
	private SQLiteDatabase MyDB;
	private
	Cursor curRep;

	/**
	 * Matches the stored docdate text, and is used both to build the SQL bounds and to parse row
	 * dates back for display.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Locale medium style, used for the button labels and every date printed in the report.
	 */
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private Button butBeginDat;
	private Button butEndDat;
	private Button butSelKl;

	/**
	 * onCreate sets these to the first day of the current and next year; the dialogs change only
	 * year, month and day, so the time fields stay at midnight.
	 */
	private final Calendar beginDat = Calendar.getInstance();
	private final Calendar endDat = Calendar.getInstance();

	private final ComMod comMod = new ComMod();

	/**
	 * The selected cashbox, replaced in onActivityResult; codeKl goes into the query and into
	 * ownSide.
	 */
	private String nameKl = "(not)";
	private Long codeKl = 0L;
	private Integer groupKl = 1;
	private Double beginOst = 0D;

	/**
	 * Only REQUEST_CODE_SEL_KL is acted on in onActivityResult.
	 */
	final int REQUEST_CODE_SEL_KL = 10;
	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_CODE_HTML = 30;

	private class RecordMoveKl{
		public String dat = "";
		public String nameKl = "";
		public String docName = "";
		public Double sumP = 0d;
		public Double sumR = 0d;
		public String link = "";

		public RecordMoveKl(String docDate, String nameKl, String docName, Double sumP, Double sumR, String link){
			Calendar tmpDate = Calendar.getInstance();
			try {
				tmpDate.setTime(dbDF.parse(docDate));
				this.dat = localDF.format(tmpDate.getTime());
			} catch (ParseException e) {
				this.dat = "";
			}
			this.nameKl = nameKl;
			this.docName = docName;
			this.sumP = sumP;
			this.sumR = sumR;
			this.link = link;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_move_money);

		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		butSelKl = findViewById(R.id.butSelKl);
		Button butRun = findViewById(R.id.butRun);

		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		butSelKl.setOnClickListener(listSelKl);
		butRun.setOnClickListener(listRun);

		// Day 1 plus January at midnight gives the first day of the current year; endDat gets the
		// same and then one more year. Because the query uses docdate < end, the default period
		// covers the whole current year through the last day of December.
		beginDat.set(Calendar.DAY_OF_MONTH, 1);
		beginDat.set(Calendar.HOUR_OF_DAY, 0);
		beginDat.set(Calendar.MINUTE, 0);
		beginDat.set(Calendar.SECOND, 0);
		beginDat.set(Calendar.MILLISECOND, 0);
		beginDat.set(Calendar.MONTH, Calendar.JANUARY);
		endDat.set(Calendar.DAY_OF_MONTH, 1);
		endDat.set(Calendar.HOUR_OF_DAY, 0);
		endDat.set(Calendar.MINUTE, 0);
		endDat.set(Calendar.SECOND, 0);
		endDat.set(Calendar.MILLISECOND, 0);
		endDat.set(Calendar.MONTH, Calendar.JANUARY);
		endDat.add(Calendar.YEAR, 1);
		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));

		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper .getReadableDatabase();

		butSelKl.setText(getString(R.string.stSelCashbox));
		// The banner loads only when comMod.testYandexAd() is true; otherwise its view is removed
		// from layout.
		if (comMod.testYandexAd()){
			BannerAdView mAdView = findViewById(R.id.banner_view);
			mAdView.setAdUnitId("YANDEX_AD_UNIT_ID");
			mAdView.setAdSize(AdSize.BANNER_300x250);
			AdRequest adRequest = new AdRequest.Builder().build();
	    	mAdView.loadAd(adRequest);
		}else
			findViewById(R.id.banner_view).setVisibility(View.GONE);
	}

	private View.OnClickListener listBegin = new View.OnClickListener() {
		public void onClick(View v) {
			showBeginDD();
		}
	};
	private View.OnClickListener listEnd = new View.OnClickListener() {
		public void onClick(View v) {
			showEndDD();
		}
	};
	private View.OnClickListener listHelp = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the help URL from a string resource in whatever app handles ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.stHelpURL)));
			startActivity(intent);
		}
	};
	private View.OnClickListener listRun = new View.OnClickListener() {
		public void onClick(View v) {
			runRep();
		}
	};
	private View.OnClickListener listSelKl = new View.OnClickListener() {
		public void onClick(View v) {
			// The chosen entry comes back through onActivityResult as selKlCode, selKlName and
			// selKlGroup.
			Intent intent = new Intent().setClass(RepMoveMoney.this, Klients.class);
			intent.putExtra("codeType",3);
			startActivityForResult(intent, REQUEST_CODE_SEL_KL);
		}
	};

	/**
	 * The dialog opens on the current start date, and picking a date refreshes the button; nothing
	 * checks it against the end date.
	 */
	private void showBeginDD() {
		DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				beginDat.set(Calendar.YEAR, year);
				beginDat.set(Calendar.MONTH, monthOfYear);
				beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				butBeginDat.setText(localDF.format(beginDat.getTime()));
			}
		};
		DatePickerDialog dpd = new DatePickerDialog(this, d, beginDat.get(Calendar.YEAR),
				beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
		dpd.setTitle(getString(R.string.stLab11));
		dpd.show();
	}

	/**
	 * Same as the start picker; the chosen end day itself is excluded by the query's strict
	 * less-than.
	 */
	private void showEndDD() {
		DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				endDat.set(Calendar.YEAR, year);
				endDat.set(Calendar.MONTH, monthOfYear);
				endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				butEndDat.setText(localDF.format(endDat.getTime()));
			}
		};
		DatePickerDialog dpd = new DatePickerDialog(this, d, endDat.get(Calendar.YEAR),
				endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
		dpd.setTitle(getString(R.string.stLab12));
		dpd.show();
	}

	private void runRep() {
		// Resets the field that runRepHTML copies as the starting value of its running balance.
		beginOst = 0D;
		if (MyDB.isOpen()){
			String cond_end = dbDF.format(endDat.getTime());
			// Types 3 and 5 match when the cashbox is id_klient_p, and types 4 and 5 when it is
			// id_klient_i, so a transfer appears once whichever side it is. There is no lower date
			// bound, because earlier rows feed the opening balance. The two subqueries add the
			// names of both sides.
			String sql = "SELECT m.*, " +
			"(SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_i) AS name_klient_i, " +
			"(SELECT MAX(k.name) FROM klients k WHERE k.id = m.id_klient_p) AS name_klient_p " +
			"FROM money m " +
			"WHERE (((m.doc_type = 3)or(m.doc_type = 5))and " +
			"\t\t(m.docdate < '" + cond_end + "')and " +
			"\t\t(m.id_klient_p = " + codeKl.toString() + "))or " +
			"\t   (((m.doc_type = 4)or(m.doc_type = 5))and " +
			"\t\t(m.docdate < '" + cond_end + "')and " +
			"\t\t(m.id_klient_i = " + codeKl.toString() + ")) " +
			"ORDER BY m.docdate, m.id ";
			// runRepHTML consumes the whole cursor before it is closed; if the database is not
			// open, no report is written.
			curRep = MyDB.rawQuery(sql, null);
			runRepHTML();
			curRep.close();
		}else
			curRep = null;

	}

	/**
	 * A transfer (type 5) on the current row comes into this cashbox when it is the receiving side
	 * (type 3) and goes out of it otherwise (type 4). Other types stay as they are.
	 */
	private Integer ownSide(Integer docType) {
		if (docType.compareTo(5) != 0) return docType;
		// Reads the current row, so the cursor must already be positioned on the row whose type is
		// passed in.
		return (curRep.getLong(curRep.getColumnIndexOrThrow("id_klient_p")) == codeKl) ? 3 : 4;
	}

	private void runRepHTML() {
		// Fixed name in the cache directory, overwritten on every run.
		String repFileName = getCacheDir() + "/move_money.html";
		// Any IOException while writing shows a toast, and HtmlRep is not started.
		try (FileWriter fw = new FileWriter(repFileName)) {
			fw.write("<!DOCTYPE html>");
			fw.write("<html>");
			fw.write("<head><meta charset=\"utf-8\"></head>");
			fw.write("<body>");
			fw.write("<table border=\"1\" width=\"95%\" >");
			fw.write("<p>" + getString(R.string.stRepMoveMoney) + " " + nameKl + "<br/>");
			fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " +
					getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");
			fw.write("<thead>");
			fw.write("<tr>");
			fw.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
			fw.write("<td>" + getString(R.string.stLabRep49) + "</td>");
			fw.write("<td width=\"10%\">" + getString(R.string.stRepMoneyPlus) + "</td>");
			fw.write("<td width=\"10%\">" + getString(R.string.stRepMoneyMinus) + "</td>");
			fw.write("<td width=\"10%\">" + getString(R.string.stRepOst) + "</td>");
			fw.write("</tr>");
			fw.write("</thead>");
			String cond_begin = dbDF.format(beginDat.getTime());
			// One running balance for both loops: it ends the first loop as the opening balance
			// and the second as the closing one.
			Double beginOst = this.beginOst;
			// opening balance from documents dated before the period start
			for(int i = 0; i < curRep.getCount();i++){
				// Example: before the start there is a type 3 row of 100 and a type 4 row of 30,
				// so the opening balance is 70.
				curRep.moveToPosition(i);
				Double tmpSumm = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_m"));
				Integer tmpDocType = curRep.getInt(curRep.getColumnIndexOrThrow("doc_type"));
				String tmpDat = curRep.getString(curRep.getColumnIndexOrThrow("docdate"));
				tmpDocType = ownSide(tmpDocType);
				// yyyy-MM-dd strings sort the same as the dates they hold, so string comparison
				// works. Rows dated on the start day itself belong to the period rows, not to the
				// opening balance.
				if(tmpDat.compareTo(cond_begin) < 0) {
					// Type 3 (and an incoming transfer) adds, type 4 (and an outgoing one) subtracts.
					if (tmpDocType.compareTo(3) == 0) {
						beginOst += tmpSumm;
					}
					if (tmpDocType.compareTo(4) == 0) {
						beginOst -= tmpSumm;
					}
				}
			}
			// Opening-balance row; only the balance column is filled.
			fw.write("<tr>");
			fw.write("<td width=\"10%\"></td>");
			fw.write("<td>" + getString(R.string.stRepOstBegin) + "</td>");
			fw.write("<td width=\"10%\"></td>");
			fw.write("<td width=\"10%\"></td>");
			fw.write("<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(beginOst) + "</td>");
			fw.write("</tr>");
			// Period totals of incoming and outgoing amounts.
			Double ressumP = 0D;
			Double ressumR = 0D;
			for(int i = 0; i < curRep.getCount();i++){
				curRep.moveToPosition(i);
				Integer tmpDocType = curRep.getInt(curRep.getColumnIndexOrThrow("doc_type"));
				String tmpDat = curRep.getString(curRep.getColumnIndexOrThrow("docdate"));
				// Names are chosen from the raw type, before ownSide runs, so a transfer still
				// shows both sides as source then target; type 3 shows the paying side and type 4
				// the receiving side.
				String tmpNameDoct = "";
				if(tmpDocType.compareTo(3) == 0) {
					tmpNameDoct = curRep.getString(curRep.getColumnIndexOrThrow("name_klient_i"));
				}
				if(tmpDocType.compareTo(4) == 0) {
					tmpNameDoct = curRep.getString(curRep.getColumnIndexOrThrow("name_klient_p"));
				}
				if(tmpDocType.compareTo(5) == 0) {
					String tmpNameRDoct = curRep.getString(curRep.getColumnIndexOrThrow("name_klient_i"));
					tmpNameDoct = tmpNameRDoct + " \u279e " + curRep.getString(curRep.getColumnIndexOrThrow("name_klient_p"));
				}

				// The row's prim text is appended after the names.
				String name_doct = tmpNameDoct + " " +
						curRep.getString(curRep.getColumnIndexOrThrow("prim"));
				Double tmpSumm = curRep.getDouble(curRep.getColumnIndexOrThrow("sum_m"));
				tmpDocType = ownSide(tmpDocType);
				// Only rows on or after the start date are listed, so none repeats what the
				// opening balance already counts.
				if (tmpDat.compareTo(cond_begin) >= 0){
					// A date that fails to parse leaves the link text empty, but the row is still
					// written.
					String strDat = "";
					fw.write("<tr align=\"right\">");
					try {
						Calendar tmpDate = Calendar.getInstance();
						tmpDate.setTime(dbDF.parse(tmpDat));
						strDat = localDF.format(tmpDate.getTime());
					} catch (ParseException e) {
						strDat = "";
					}
					// The href carries the document id of this money row.
					fw.write("<td width=\"10%\"><a href=\"http://money/" + curRep.getLong(curRep.getColumnIndexOrThrow("id")) + "\">" + strDat + "</a></td>");
					fw.write("<td align=\"left\">" + name_doct + "</td>");
					// A transfer was turned into type 3 or 4 above, so it fills only its own side.
					if (tmpDocType.compareTo(3) == 0){
						beginOst += tmpSumm;
						ressumP += tmpSumm;
						fw.write("<td width=\"10%\">" + ComMod.fSum.format(tmpSumm) + "</td>");
						fw.write("<td width=\"10%\"></td>");
					};
					if (tmpDocType.compareTo(4) == 0){
						beginOst -= tmpSumm;
						ressumR += tmpSumm;
						fw.write("<td width=\"10%\"></td>");
						fw.write("<td width=\"10%\">" + ComMod.fSum.format(tmpSumm) + "</td>");
					}
					// Balance after this row. Continuing the example: 70, then a type 3 row of 50
					// gives 120, then a type 4 row of 20 gives 100.
					fw.write("<td width=\"10%\">" + ComMod.fSum.format(beginOst) + "</td>");
					fw.write("</tr>");
				}
			}

			// Totals row; with the example it shows 50 in, 20 out and a closing balance of 100,
			// which is opening plus in minus out.
			fw.write("<tr align=\"right\">");
			fw.write("<td width=\"10%\"></td>");
			fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
			fw.write("<td width=\"10%\">" + ComMod.fSum.format(ressumP) + "</td>");
			fw.write("<td width=\"10%\">" + ComMod.fSum.format(ressumR) + "</td>");
			fw.write("<td width=\"10%\">" + ComMod.fSum.format(beginOst) + "</td>");
			fw.write("</tr>");
			fw.write("</table>");
			fw.write("</body>");
			fw.write("</html>");
			// The file is flushed and closed here so it is complete before HtmlRep reads it;
			// closing a FileWriter again at the end of the try block has no further effect.
			fw.flush();
			fw.close();
			Intent repIntent = new Intent().setClass(RepMoveMoney.this, HtmlRep.class);
			// HtmlRep receives the file path and a display file name from resources.
			repIntent.putExtra("repFile",repFileName);
			repIntent.putExtra("repFileUserName",getString(R.string.stFileMoveMoney));
			startActivityForResult(repIntent, REQUEST_CODE_HTML);
		}catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMesRepFile), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate, so MyDB is no longer usable afterwards.
		MyDBHelper.close();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the cashbox request changes the selection; other results go to the
		// superclass.
		if (resultCode == RESULT_OK){
			if (requestCode == REQUEST_CODE_SEL_KL){
				// Falls back to code 0 and group 1 when the extras are missing.
				codeKl = data.getLongExtra("selKlCode", 0);
				nameKl = data.getStringExtra("selKlName");
				groupKl = data.getIntExtra("selKlGroup",1);
				butSelKl.setText(nameKl);
			}
		}else
			super.onActivityResult(requestCode,resultCode,data);
	}

}
