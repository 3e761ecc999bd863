package ru.dorvevio.paymaster;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HtmlRep extends AppCompatActivity{
    /**
     * repFile is the source report path from the intent. repFileOut is the external-storage copy
     * made for mail. repFileOutBox is the cache copy made in onCreate for sharing.
     */
    private String repFile, repFileOut, repFileOutBox;
    private WebView mWebView;
    private final ComMod comMod=new ComMod();
    private String repFileUserName="";
    /**
     * Set in onCreate: true when no organisation ID is stored and the demo period has reached
     * demoDayCount days.
     */
    private Boolean flagAdMob=false;
    /**
     * Request code for the DocPay launch. Its result is not matched in onActivityResult, so it
     * goes to the superclass.
     */
    final int REQUEST_CODE_VIDEO=2;

    /**
     * Handles every link the report's pages try to open, deciding between launching DocPay and
     * loading inside the WebView.
     */
    private class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url != null) && url.startsWith("http://")) {
                Long selId;
                String[] sp =url.split("/");
                if (sp.length == 4){
                    if(sp[2].equalsIgnoreCase("money")){
                        selId = Long.parseLong(sp[3]);
                        Intent intent = new Intent().setClass(HtmlRep.this, DocPay.class);
                        intent.putExtra("SelID", selId); // Идентификатор записи для редакирования
                        intent.putExtra("modeInd", 1L);
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }
                }
                return true;
            }else{
                // Non-http URLs, such as file links between report pages, load in this same
                // WebView.
                view.loadUrl(url);
                return true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("REP", "start 000");
        super.onCreate(savedInstanceState);
        Log.i("REP", "start 00");
        setContentView(R.layout.html_rep);
        Log.i("REP", "start 0");
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        Button butPrev = findViewById(R.id.butPrev);
        Button butSave = findViewById(R.id.butSave);
        Button butSend = findViewById(R.id.butSend);
        Button butSendDropBox = findViewById(R.id.butSendDropBox);
        Button butPrintToPrinter = findViewById(R.id.butPrintToPrinter);
        butPrev.setOnClickListener(listPrev);
        butSave.setOnClickListener(listSave);
        butSend.setOnClickListener(listSendMail);
        butSendDropBox.setOnClickListener(listSendFile);
        butPrintToPrinter.setOnClickListener(listPrintToPrinter);

        // The demo check only sets flagAdMob. An empty organisation ID is treated as unregistered,
        // and the absolute value of the day delta is compared, so a negative delta counts as well.
        if (comMod.getOrgID().equalsIgnoreCase("") &&
                Math.abs(
                        /* Определяем просроченное время использования программы на локальном устройстве */
                        ComMod.getDeltaDemo()
                ) >= ComMod.demoDayCount){
            /* Программа использовалась больше demoDayCount дней и не зарегистрирована */
            flagAdMob=true;
        }else flagAdMob=false;

        Intent intent = getIntent();
        // Загрузка созданного документа из файлового кеша
        repFile=intent.getStringExtra("repFile");
        repFileUserName=intent.getStringExtra("repFileUserName");
        // Needs repFile and repFileUserName to be read first, because the cache copy is named from
        // repFileUserName. On a failed copy the field holds "".
        repFileOutBox=copyFileToOutBox();
        mWebView.loadUrl("file:///" + repFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    final private View.OnClickListener listPrev=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /********* Сохранение файла в выбранное пользователем место ****/
    final private View.OnClickListener listSave=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveDoc();
        }
    };

    final private View.OnClickListener listSendMail=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* Проверка и назначение прав */
            testPermission();
            /* Копируем файл в папку Report на внешнем носителе */
            repFileOut=copyFileExt();
            // copyFileExt returns "" on failure. SendMail is started whenever repFile is
            // non-empty, and receives whatever repFileOut holds.
            if (!repFile.equalsIgnoreCase("")) runSendMail();
        }
    };

    final private View.OnClickListener listPrintToPrinter=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The print document comes from the WebView's current page, so a page opened through a
            // link is printed instead of the report. The job is named with the app name plus the
            // report name and requests A4, 300 dpi, colour and no margins.
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter =
                    mWebView.createPrintDocumentAdapter(repFileUserName + ".pdf");

            printManager.print(
                    getString(R.string.app_name) + repFileUserName,
                    printAdapter,
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build());
        }
    };

    final private View.OnClickListener listSendFile=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("SendFile", "Start");
            /* Проверка и назначение прав */
            testPermission();
            Log.i("SendFile", repFileOutBox);

            // Shares through a chooser with ACTION_SEND. The OutBox copy is attached as a content
            // URI only when that file exists; otherwise the intent goes out with no stream.
            if (!repFile.equalsIgnoreCase("")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");

                Uri contentUri = null;

                /* Находим файл */
                if (repFileOutBox == null){
                    /* Файл не создан - отправляем без вложения */

                }else{
                    File fileOutBox = new File(repFileOutBox);
                    if (fileOutBox.exists()) {
                        // The authority passed is the package name, so a FileProvider declared
                        // with exactly that authority must cover the cache OutBox folder.
                        contentUri = FileProvider.getUriForFile(
                                HtmlRep.this,
                                getApplicationContext().getPackageName(),
                                fileOutBox);

                    } else Toast.makeText(HtmlRep.this, getString(R.string.stMes23), Toast.LENGTH_LONG).show();
                }
                /** Подготовка для отправки - добавление к стандартному e-mail сообщению */
                if (contentUri != null) intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(
                        Intent.createChooser(intent, getString(R.string.stLabRep30_1)));
            }
        }
    };

    /** Разрешение */
    final int REQUEST_CODE_SEND=10;
    /**
     * REQUEST_SD tags the storage permission request. REQUEST_SAVE tags the create-document picker
     * and is the only code onActivityResult handles itself.
     */
    final int REQUEST_SD=50;
    final int REQUEST_SAVE=90;
    /**
     * Asks for both storage permissions together if either one is missing, and returns without
     * waiting for the user's answer.
     */
    private void testPermission(){
        /** Запрос разрешения использования SD */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_SD);
        }
        /** !Запрос разрешения использования SD */
    }

    /**
     * SendMail receives the display name, the external copy path and the cache copy path. The
     * REQUEST_CODE_SEND result falls through to the superclass.
     */
    private void runSendMail() {
        Intent intent = new Intent().setClass(this, SendMail.class);
        intent.putExtra("repName", repFileUserName);
        intent.putExtra("repFile", repFileOut);
        intent.putExtra("repFileOutBox", repFileOutBox);
        // Открытие Activity для отправки сообщения
        startActivityForResult(intent, REQUEST_CODE_SEND);
    }

    /**
     * Writes repFileUserName.html into the Report folder of the app's external files directory,
     * replacing any earlier copy. It returns that path, or "" when storage is not mounted or the
     * copy fails, and shows a toast in each case.
     */
    private String copyFileExt(){
        try {
            // Создание выходной папки
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String extFileName = getExternalFilesDir(null) + "/Report/";
                File extFile = new File(extFileName);
                if (!extFile.exists()) extFile.mkdirs();
                copyFile(repFile, extFileName + repFileUserName + ".html");
                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
                return extFileName + repFileUserName + ".html";
            } else Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    private String copyFileExtPlus(){
        try {
            // Создание выходной папки
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String extFileName = getExternalFilesDir(null) + "/Report/";
                File extFile = new File(extFileName);
                if (!extFile.exists()) extFile.mkdirs();

                Date date=Calendar.getInstance().getTime();
                SimpleDateFormat myDF=new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
                Log.i("Rep ", myDF.format(date));

                copyFile(repFile,
                        extFileName + repFileUserName +
                                myDF.format(date) +
                                ".html");
                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
                return extFileName + repFileUserName + myDF.format(date) + ".html";
            } else Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
        return "";
    }

    /**
     * Copies in 8 KB chunks. An existing output file is truncated and rewritten. Both streams
     * are closed on every path.
     */
    private void copyFile(String inputFilePath, String outputFilePath) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(inputFilePath);
             OutputStream out = new FileOutputStream(outputFilePath)) {

            while (true) {
                int read = in.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                Log.i("REP", Integer.valueOf(read).toString());
            }
            out.flush();
        }
    }

    /**
     * Same chunked copy as copyFile, but the target is a document picked by the user, opened for
     * writing through its URI. The streams and the descriptor are closed on every path.
     */
    private void copyFileUri(String inputFilePath, Uri docLink) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(inputFilePath);
             ParcelFileDescriptor pfd =
                     getContentResolver().openFileDescriptor(docLink, "w");
             OutputStream out=new FileOutputStream(pfd.getFileDescriptor())) {

            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                Log.i("REP", Integer.valueOf(read).toString());
            }
            out.flush();
        }
    }

    private String copyFileToOutBox(){
        /* Копируем файл во вспомогательную для отправки папку */
        try {
            // The cache copy lives in OutBox under the internal cache directory and is overwritten
            // each time the activity is created. It returns the path, or "" if the copy fails.
            String cacheFileName = getCacheDir() + "/OutBox/";
            File cacheFile = new File(cacheFileName);
            if (!cacheFile.exists()) cacheFile.mkdirs();
            copyFile(repFile, cacheFileName + repFileUserName + ".html");
            Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
            return cacheFileName + repFileUserName + ".html";
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
        return "";
    }

    /**************************************************
     * Сохранение документа в выбранное пользователем место
     * */
    private Uri linkSave=null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData){
        // Результат выбора места сохранения документа
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_SAVE)){
            if (resultData != null){
                // Выбран документ для записи
                linkSave = resultData.getData();
                // Keeps read and write access to the picked document across restarts. A copy error
                // is logged and shown as stMes07.
                getContentResolver().takePersistableUriPermission(linkSave, (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                Log.i("Excel Uri: ", linkSave.toString());
                Log.i("Excel Uri: ", linkSave.getEncodedPath());
                try {
                    // Copies repFile through copyFileUri, which opens the document in "w" mode.
                    // Content already in the picked document is written over from the start.
                    copyFileUri(repFile, linkSave);
                } catch (Exception e){
                    Log.i("Excel Uri: ", String.valueOf(e.getMessage()));
                    Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void saveDoc(){
        // Drops the previous target. The picker suggests repFileUserName.html, and the chosen URI
        // arrives in onActivityResult under REQUEST_SAVE.
        linkSave = null;
        // Определяем название папки для хранения файла
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TITLE, repFileUserName + ".html");
        startActivityForResult(intent, REQUEST_SAVE);
    }
}
