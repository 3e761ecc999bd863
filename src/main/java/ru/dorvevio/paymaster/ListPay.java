package ru.dorvevio.paymaster;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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

//---------------------------------------------------------
//              Расчёты с клиентами(список)
//---------------------------------------------------------
public final class ListPay extends AppCompatActivity {

    /**
     * Dates are shown to the user in the device's medium locale format, while dbDF below is used
     * only for text stored in and compared against the database.
     */
    private final DateFormat localDF   = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Stored document dates are text in this form. Because year, month and day are zero-padded
     * from largest to smallest, comparing the strings in SQL gives the same order as comparing the
     * dates.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    // границы периода списка
    private final Calendar beginDat = Calendar.getInstance();
    /**
     * The period is half-open: a document falls in it when beginDat <= docdate < endDat, so a
     * document dated on endDat itself is not listed.
     */
    private final Calendar endDat   = Calendar.getInstance();
    // Набор полезных на многих модулях процедур и переменных
    private final ComMod comMod = new ComMod();

    // номер строки, по которой щёлкнули
    private Integer selPosListDoc;

    // "Мой" помощник при работе с базой данных
    private DBHelper MyDBHelper;
    // непосредственно сама БД
    private SQLiteDatabase MyDB;
    // Список документов
    private ListView listDoc;
    // курсор списка документов
    private Cursor curListDoc;
    // Адаптер списка документов
    private SimpleCursorAdapter adpListDoc;
    // строка поиска
    private  EditText edFind;

    // кнопка обработчик даты нижней границы
    private Button butBeginDat;
    // кнопка обработчик даты верхней границы
    private Button butEndDat;

    // тип документа списка
    private Integer docType = 1;

    // Коды запросов для вызываемых активити
    final int REQUEST_CODE_EDIT  = 1;
    /**
     * View mode uses its own code so that onActivityResult does not reload the list when it
     * returns.
     */
    final int REQUEST_CODE_VIDEO = 2;
    final int REQUEST_CODE_HELP = 20;

    // ID удаляемой записи
    private Long delID = 0L;


    //Вызов контекстного меню для списка документов
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Установка для меню документов
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.list_doc_menu, menu);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is kept because onContextItemSelected receives only the menu item. It
        // indexes curListDoc directly, so it assumes the rows appear in the same order as the
        // cursor.
        selPosListDoc = acmi.position;
    }//onCreateContextMenu

    //Обработчик контекстного меню для списка документов
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long docID;
        switch (item.getItemId()) {
            case R.id.doc_edit: // редактировать
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                if (docID != null) {
                    runEdit(docID);
                }
                break;
            case R.id.doc_del: // удалить
                // The row's date is read only to warn about deleting an old document. If it cannot
                // be parsed, today is used, the age comes out as 0 and no warning is added.
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                Calendar docDate = Calendar.getInstance();
                try {
                    docDate.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndexOrThrow("docdate"))));
                } catch (ParseException e) {
                    docDate.setTime(Calendar.getInstance().getTime());
                }
                if (docID != null) {
                    runDel(docID, docDate);
                }
                break;
            case R.id.doc_video: // просмотр без выбора
                curListDoc.moveToPosition(selPosListDoc);
                docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
                if (docID != null) {
                    runVideo(docID);
                }
                break;
            case R.id.doc_new:  // Если выбрали пункт меню НОВЫЙ
                // An ID of -1 tells DocPay to create a new document, so it does not depend on
                // selPosListDoc.
                runEdit(-1L);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }// end onContextItemSelected

    //-------------------------------------------------------------------------
    // CALLBACK на даты интервала
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myBeginCallBack= new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months start at 0, like Calendar.MONTH, so they are passed through
                // unchanged. The time stays at midnight as set in onCreate.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, day);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                // Every date change rebuilds the list with a fresh query.
                loadListDoc();
            }
        };// myBeginCallBack
        // выводим диалоговое окно для ввода даты
        DatePickerDialog changeBeginDat = new DatePickerDialog (ListPay.this,
                myBeginCallBack, beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        changeBeginDat.setTitle(getString(R.string.stLab11));
        changeBeginDat.show();
    }//showBeginDD
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myEndCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The chosen end date is exclusive. To include a whole day, pick the following
                // day.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, day);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        }; //myEndCallBack
        // выводим диалоговое окно для ввода даты
        DatePickerDialog changeEndDat = new DatePickerDialog (ListPay.this,
                myEndCallBack, endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        changeEndDat.setTitle(getString(R.string.stLab12));
        changeEndDat.show();
    }//showEndDD

    //--------------------------------------------------------------------------
    // Создание активности
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_pay);

        // список документов
        listDoc = findViewById(R.id.listD);
        // строка поиска
        edFind = findViewById(R.id.edFind);

        // кнопки
        ImageButton butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);

        //вешаем контекстное меню на список
        registerForContextMenu(listDoc);
        // назначаем слушателя кликов по элементу списка
        listDoc.setOnItemClickListener(myItemClickListener);

        // привязываем к строке поиска обработчик изменения текста
        edFind.addTextChangedListener(myTextWatcher);

        // привязываем обработчики для кнопок
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);

        // Период по-умолчанию - текущий год
        beginDat.set(Calendar.DATE, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY); // январь
        //
        endDat.set(Calendar.DATE, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.set(Calendar.MONTH, Calendar.JANUARY); // январь
        //
        endDat.add(Calendar.YEAR, +1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // класс по работе с базой через курсор
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // непосредственно БД, доступная только на чтение
        MyDB = MyDBHelper.getReadableDatabase();
        // берём информацию о типе документов списка
        Intent myInt = getIntent(); // полезная штука для межактиной интер
        // If the extra is missing, the list defaults to type 1. A value outside 1–4 keeps the
        // activity's default title but is still used as the query filter.
        docType = myInt.getIntExtra("docType",1);
        // устанавливаем название документа
        if (docType == 1) {
            setTitle(getString(R.string.stListPlanPlus));
        }
        if (docType == 2) {
            setTitle(getString(R.string.stListPlanMinus));
        }
        if (docType == 3) {
            setTitle(getString(R.string.stListPlus));
        }
        if (docType == 4) {
            setTitle(getString(R.string.stListMinus));
        }

        // развернём список в соответствии с настройками
        loadListDoc();

        // чтобы задолбанное окно поиска меня не доставало, переключаю фокус
        // на список. тогда кнопка BACK мгновенно возвращает меня в общее меню
        listDoc.requestFocus();

    }//onCreate
    //--------------------------------------------------------------------------
    // процедура цепляется при возобновлении программы
    @Override
    protected void onResume() {
        super.onResume();
    }
    // закрываем курсор и БД
    @Override
    protected void onDestroy() {
        if (curListDoc != null) curListDoc.close();
        MyDBHelper.close();
        super.onDestroy();
    }
    //--------------------------------------------------------------------------
    // Обрабатываем возврат управления от активити редактирования
    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data){
        // Only a return from the edit screen reloads the list, whatever its result code. The list
        // is not refreshed after view mode.
        switch (requestCode) {
            case (REQUEST_CODE_EDIT):
                loadListDoc();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }//onActivityResult
    //--------------------------------------------------------------------------
    // поштучный глумёж над ListView
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
            // с первой строкой
            if (aView.getId() == R.id.textName) {
                Double inSum;
                String inStr;
                // из текущей записи дату читаем
                Calendar ldDate = Calendar.getInstance();
                try {
                    ldDate.setTime(dbDF.parse(aCursor.getString(aCursor.getColumnIndexOrThrow("docdate"))));
                } catch (Exception ex) {
                    // A date that cannot be parsed is shown as today rather than failing the row.
                    ldDate.setTime(Calendar.getInstance().getTime());
                }
                // из текущей записи сумма
                inSum = aCursor.getDouble(aCursor.getColumnIndexOrThrow("sum_m"));
                inStr = getString(R.string.stLab38) + " " + ComMod.fSum.format(inSum);
                // запихиваем в textView значения из запроса
                ((TextView) aView).setText(localDF.format(ldDate.getTime()) + " " + inStr);
                return true;
            }
            // со второй строкой - наименования клиентов
            if (aView.getId() == R.id.textInfo) {
                String ins1; // первое значение
                String ins2; // второе значение
                String inStr; // строка под что угодно :)
                Integer inInt; // Целое значение под что угодно :)
                // берём оба значения с курсора
                ins1 = aCursor.getString(aCursor.getColumnIndexOrThrow("name_klient_i"));
                ins2 = aCursor.getString(aCursor.getColumnIndexOrThrow("name_klient_p"));
                // из текущей записи тип документа
                inInt = aCursor.getInt(aCursor.getColumnIndexOrThrow("doc_type"));
                // формируем вывод в зависимости от типа
                if (inInt.equals(2)) {
                    inStr = ins2;
                } else {
                    inStr = ins1+" ➞ "+ins2;
                }
                // запихиваем в textView значения из запроса
                ((TextView) aView).setText(inStr);
                return true;
            }
            // с третьей строкой - примечание
            if (aView.getId() == R.id.textPrim) {
                String inStr;
                // берём значение с курсора
                inStr = aCursor.getString(aCursor.getColumnIndexOrThrow("prim"));
                // запихиваем в textView значение из запроса
                ((TextView) aView).setText(inStr);
                return true;
            }
            return false;
        }
    }
    //--------------------------------------------------------------------------
    // ввод новой строки
    private final View.OnClickListener listAdd= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runEdit(-1L);
        }
    };// end listAdd
    //--------------------------------------------------------------------------
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };// end listBegin
    //--------------------------------------------------------------------------
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };// end listEnd
    //--------------------------------------------------------------------------
    // исправляем листвью в соответствии с введёнными данными
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // The list is queried again after every keystroke in the search field.
            loadListDoc();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };// myTextWatcher
    //--------------------------------------------------------------------------
    // вызов справки
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // через эту галиматью отображается страница в браузере телефона
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.stHelpURL)));
            startActivity(intent);
        }
    };// end listHelp
    //--------------------------------------------------------------------------
    // щёлкаем по элементу списка
    private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Long docID; // храним ID выбранной строки
            // с помощью курсора и переданной в функцию позиции
            // читаем данные выбранной строки
            curListDoc.moveToPosition(position);
            docID = curListDoc.getLong(curListDoc.getColumnIndexOrThrow("id"));
            if (docID != null) {
                runEdit(docID);
            }
        }
    };// myItemClickListener
    //--------------------------------------------------------------------------
    // собственно и есть процедура разворота списка
    private void loadListDoc() {
        // строка для списка отбора
        String [] inStr;
        // получаем курсор станочка, прежний закрываем
        if (curListDoc != null) curListDoc.close();
        curListDoc = getListDoc();

        // соединяем поля запроса в строки для отображения в listView
        // в который названия колонок передаём массивом inStr
        inStr = new String[]{ "z."+"id",
                "z."+"docdate", "z."+"prim", "name_klient_i",
                "z."+"doc_type" };

        // A new cursor and adapter are made on each call. The from and to arrays are paired by
        // position, so only the first three from-columns are matched to the three row views.
        adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row, curListDoc,
                // конкретно тут описаны переменные, которые кладём в listView
                inStr,
                // а тут - в какие пункты их кладём
                new int[] {R.id.textName, R.id.textInfo, R.id.textPrim});
        //
        adpListDoc.setViewBinder(new InfoBinder());
        //
        listDoc.setAdapter(adpListDoc);
        //
    } // LoadListDoc
    //--------------------------------------------------------------------------
    private Cursor getListDoc() {
        // описываем список полей запроса
        String [] columns = new String[] {
                "z.[_id]",
                "z.[id]",  // первые 2 важно назвать были так, чтобы
                "z.[docdate]", // в дальнейшем обрабатывать SimpleCursorAdapter
                "z.[id_klient_i]",
                "z.[id_klient_p]",
                "z.[prim]",
                "z.[sum_m]",
                "z.[doc_type]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i]"
                        +" GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_i]"
                        +" GROUP BY k.[id]) AS upname_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p]"
                        +" GROUP BY k.[id]) AS name_klient_p",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_p]"
                        +" GROUP BY k.[id]) AS upname_klient_p"
        };

        // строка поиска
        String inPoisk = edFind.getText().toString().trim().toUpperCase();

        // параметры запроса
        // начальная дата диапазона
        String parBegin;
        // конечная дата диапазона
        String parEnd;
        // тип документа
        Integer parDocType;

        // параметры в зависимости от режима списка
        // диапазон лет
        parBegin = dbDF.format(beginDat.getTime());
        parEnd = dbDF.format(endDat.getTime());
        // тип документа
        parDocType = docType;

        // аргументы запроса получения данных
        String [] selectionArgs;
        // There must be exactly one argument for each "?" in the selection, in order: 3 here and 7
        // in the search query.
        selectionArgs = new String [] {
                parBegin, parEnd, parDocType.toString()
        };

        // если в строке поиска что-нит напечатали
        if (inPoisk!=null) {
            if (!inPoisk.equalsIgnoreCase("")) {
                // The % on both sides makes LIKE match the text anywhere in the field, for example
                // "%ABC%".
                inPoisk = "%"+inPoisk+"%";
                // строка поиска есть - рулим через неё
                selectionArgs = new String [] {   parBegin, parEnd, parDocType.toString(),
                        inPoisk, inPoisk, inPoisk, inPoisk
                };
                // SQLite allows the result aliases upname_klient_i and upname_klient_p to be used
                // in WHERE. Newest dates come first, and documents on the same date are ordered by
                // id, highest first. If the database is closed, null is returned and the adapter
                // shows an empty list.
                return (MyDB.isOpen())?MyDB.query(
                        "money z ", columns,
                        "(z.[docdate] >= ?)AND(z.[docdate] < ?)AND(z.[doc_type] = ?)"+
                                "AND((z.[docdate] LIKE ?)OR(upname_klient_i LIKE ?)"+
                                "OR(upname_klient_p LIKE ?)OR(z.[prim] LIKE ?))", selectionArgs,
                        null, null, "z.[docdate] DESC, z.[id] DESC"):null;
            }
        }
        // иначе рулим только через интервал
        return (MyDB.isOpen())?MyDB.query(
                "money z ", columns,
                "(z.[docdate] >= ?)AND(z.[docdate] < ?)AND(z.[doc_type] = ?)", selectionArgs,
                null, null, "z.[docdate] DESC, z.[id] DESC" ):null;
    } // end getListDoc
    //--------------------------------------------------------------------------
    // Удаление запроса-подтверждения
    private void runDel(Long aID, Calendar aDat) {

        // The age in whole days is counted from the start of today. A document dated 3 days before
        // today gives 259200000 / 86400000 = 3.
        Long days;
        // начало текущих суток
        Calendar nowDay = Calendar.getInstance();
        nowDay.setTime(Calendar.getInstance().getTime());
        nowDay.set(Calendar.HOUR_OF_DAY, 0);
        nowDay.set(Calendar.MINUTE,0);
        nowDay.set(Calendar.SECOND,0);
        nowDay.set(Calendar.MILLISECOND,0);

        String mesAge = "";
        // запоминаем ID строки на удаление
        delID = aID;
        // кривой способ определения разности дат
        days = (nowDay.getTimeInMillis() - aDat.getTimeInMillis())/86400000;
        // A warning is added only for documents more than one day old. Today, yesterday and future
        // dates give no warning.
        if (days > 1) {
            mesAge = "\n"+getString(R.string.stMes15)+" "+days.toString()+" "+getString(R.string.stMes14);
        }

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(ListPay.this);
        ad.setTitle(getString(R.string.stLab15));
        ad.setMessage(getString(R.string.stMes12)+mesAge+"\n"+getString(R.string.stMes09));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        ad.setCancelable(false);
        // кнопка подтверждения удаления
        ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                runDel();
                dialog.cancel();
            }
        });
        // кнопка выхода
        ad.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        // вывод окна
        ad.show();
    } // runDel
    //--------------------------------------------------------------------------
    // редактирование
    private void runEdit(Long aID) {
        // вызов интерактиного модуля редактирования
        Intent intent = new Intent().setClass(this, DocPay.class);
        // The ID and modeInd are put as Long, so DocPay must read them as long extras. -1 means a
        // new document.
        intent.putExtra("SelID", aID);
        intent.putExtra("docType", docType);
        // modeInd 0 opens the document for editing. runVideo passes 1 for view mode.
        intent.putExtra("modeInd", 0L);
        // запуск активити проведения
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }//runEdit
    //--------------------------------------------------------------------------
    // просмотр
    private void runVideo(Long aID) {
        // вызов интерактиного модуля просмотра
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", aID);
        intent.putExtra("docType", docType);
        intent.putExtra("modeInd", 1L);
        // запуск активити проведения
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }//runVideo
    //--------------------------------------------------------------------------
    // удаление документа

    private void runDel (){
        // Deletes by the id column of the table, using the ID saved when the confirmation dialog
        // was shown.
        String delWhere = "("+"id"+" = ?)";
        String [] delArgs = new String [] { delID.toString() };

        // те же манипуляции, что и при редактировании, только УДАЛЕНИЕ
        MyDB.delete("money", delWhere, delArgs);

        // обновляем список документов
        loadListDoc();
        //
    } // end runDel
    //--------------------------------------------------------------------------

} // end ListPay
