/*
 * Main menu screen of the payment app. It starts other screens and runs database backup and
 * restore. onCreate loads the organisation id and the first-launch time from the "options"
 * preferences, and onResume turns the time since then into a demo status that it logs to Firebase
 * Analytics. Buttons open list and report activities, or one of two managed dialogs. The service
 * dialog makes a date-named copy in internal storage, exports through a system create-document
 * picker, or restores from a ListBackUp pick or an opened document. Each result comes back to
 * onActivityResult under its request code, and replaceGlobal carries the picked file name into the
 * confirm dialog.
 */
package ru.dorvevio.paymaster;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Each button in the layout is routed through butOnClick by its view id. Dialogs are built lazily
 * by onCreateDialog the first time showDialog is called with an id.
 */
public class SBPayMaster extends AppCompatActivity {

    /**
     * Holds the organisation id for this screen. onResume reads it back to decide whether the
     * activation button and the ad flag apply.
     */
    private final ComMod comMod = new ComMod();

    private Button butActivProg;

    private Button butRequestPermission;

    /**
     * Reused by both dialog cases in onCreateDialog. Each case assigns a fresh builder before
     * using it.
     */
    private AlertDialog.Builder aDial;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog. A value that matches neither
     * makes onCreateDialog return null.
     */
    private final int IDD_LIST_REP = 3;
    private final int IDD_LIST_SERV = 4;

    /**
     * Request codes let onActivityResult tell the results apart. Only REQUEST_CODE_SELECT_1,
     * REQUEST_SAVE and REQUEST_LOAD are started in this class; REQUEST_CODE_SELECT_2 is handled
     * there as well.
     */
    final int REQUEST_CODE_SELECT_1 = 21;
    final int REQUEST_CODE_SELECT_2 = 22;
    final int REQUEST_CODE_SELECT_3 = 23;
    final int REQUEST_CODE_DRIVE_1 = 31;

    /**
     * Request code for the storage permission prompt in testPermission. REQUEST_SAVE and
     * REQUEST_LOAD pair saveDoc and selDoc with their onActivityResult branches.
     */
    final int REQUEST_SD = 50;
    final int REQUEST_SAVE = 70;
    final int REQUEST_LOAD = 71;

    /**
     * Set in onResume: true for an unregistered user whose demo period (absolute value) has
     * reached ComMod.demoDayCount days, false otherwise.
     */
    private Boolean flagAdMob = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty "orgid" means the app is not registered, which onResume checks to show the
        // activation button.
        SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);

        comMod.setOrgID(settings.getString("orgid", ""));

        // The first-launch time is written only when the key is still 0. It must be written before
        // the read below, so that on the very first start initDat gets the current time instead of
        // 0.
        if (settings.getLong("initdat", 0L) == 0L) {
            Calendar calendar = Calendar.getInstance();
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("initdat", calendar.getTimeInMillis());
            editor.apply();
        }

        // ComMod.initDat is static, so every later getDeltaDemo call measures from this stored
        // first-launch moment.
        ComMod.initDat.setTimeInMillis(settings.getLong("initdat", 0));

        // The layout is set after the preference work but before findViewById. Every view lookup
        // below depends on it.
        setContentView(R.layout.activity_main);

        butActivProg = findViewById(R.id.butActivProg);

        //Инициализация Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Вывод рекламы
        if (comMod.testYandexAd()) {
            // The banner is shown only when comMod.testYandexAd() returns true; otherwise it is
            // hidden so it takes no layout space.
            BannerAdView mBannerAdView = findViewById(R.id.banner_view);
            mBannerAdView.setAdUnitId("YOUR_AD_UNIT_ID");
            mBannerAdView.setAdSize(AdSize.BANNER_300x250);

            AdRequest adRequest = new AdRequest.Builder().build();
            mBannerAdView.loadAd(adRequest);
        } else {
            // GONE removes the banner from layout entirely, not just from sight.
            findViewById(R.id.banner_view).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so a registration finished in Billing hides the
        // activation button as soon as the user comes back.
        if (comMod.getOrgID().equalsIgnoreCase("")) {
            //Активация
            butActivProg.setVisibility(View.VISIBLE);
            // Example: with a delta of 40 and demoDayCount 30, 40 >= 30 sets flagAdMob to true.
            // abs makes a negative delta count by its size.
            if (Math.abs(ComMod.getDeltaDemo()) >= ComMod.demoDayCount) {flagAdMob = true;} else {flagAdMob = false;}
        } else {
            //Зарегистрировали
            flagAdMob = false;
            butActivProg.setVisibility(View.GONE);
        }

        //Event для счётчика запуска
        Log.i("ActivProg", comMod.getOrgID() + " " + ComMod.getDeltaDemo().longValue());
        //Количество месяцев, отработанных в приложении (не более 12)
        Long itemPlus = ComMod.getDeltaDemo() / 30;
        // Months are whole 30-day blocks capped at 12. For example, 45 days gives 1 and 400 days
        // gives 13, which is cut to 12.
        if (itemPlus > 12) {itemPlus = 12L;}

        //Статус работы в приложении
        String termPlus = "-";
        // Later checks overwrite earlier ones, so only the 100-day bands decide above 100 days.
        // For 150 days the result is isAdSense100 whatever demoDayCount is. At or below 100 days
        // it is isDemo or isAdSense, by comparison with demoDayCount.
        if (ComMod.getDeltaDemo() <= ComMod.demoDayCount) {
            termPlus = "isDemo";
        }
        if (ComMod.getDeltaDemo() > ComMod.demoDayCount) {
            termPlus = "isAdSense";
        }
        if (ComMod.getDeltaDemo() > 100 && ComMod.getDeltaDemo() <= 200) {
            termPlus = "isAdSense100";
        }
        if (ComMod.getDeltaDemo() > 200 && ComMod.getDeltaDemo() <= 300) {
            termPlus = "isAdSense200";
        }
        // Any delta over 300 lands here. The 200 and 300 bands use a strict lower bound, so
        // exactly 200 stays isAdSense100.
        if (ComMod.getDeltaDemo() > 300) {
            termPlus = "isAdSense300";
        }

        // Two SELECT_CONTENT events go out on each resume: one carries the status band as
        // LEVEL_NAME, the other the capped month count as LEVEL.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "deltaPlus");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Статус");
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, termPlus);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "dayPlus");
        bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Количество месяцев");
        bundle2.putString(FirebaseAnalytics.Param.LEVEL, itemPlus.toString());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

    }

    @Override
    protected AlertDialog onCreateDialog(int id) {
        String[] mL;
        // Each case builds and returns a new dialog. Through showDialog the activity keeps it, so
        // this runs once per id.
        switch (id) {
            case IDD_LIST_REP:
                mL = new String[]{getString(R.string.stRepPlusPF), getString(R.string.stRepMinusPF), getString(R.string.stRepMoney), getString(R.string.stRepMoveMember), getString(R.string.stRepMoveMoney), getString(R.string.stRepMoveCosts)};
                aDial = new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab24));
                aDial.setCancelable(true);
                // Item order in mL fixes the mapping: index 0 to 5 opens RepPlusPF, RepMinusPF,
                // RepMoney, RepMoveMember, RepMoveMoney and RepMoveCosts.
                aDial.setItems(mL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                startActivity(new Intent().setClass(getApplicationContext(), RepPlusPF.class));
                                break;
                            case 1:
                                startActivity(new Intent().setClass(getApplicationContext(), RepMinusPF.class));
                                break;
                            case 2:
                                startActivity(new Intent().setClass(getApplicationContext(), RepMoney.class));
                                break;
                            case 3:
                                startActivity(new Intent().setClass(getApplicationContext(), RepMoveMember.class));
                                break;
                            case 4:
                                startActivity(new Intent().setClass(getApplicationContext(), RepMoveMoney.class));
                                break;
                            case 5:
                                startActivity(new Intent().setClass(getApplicationContext(), RepMoveCosts.class));
                                break;
                        }
                    }
                });
                return aDial.create();
            // Service list: 0 makes an internal dated backup, 1 exports through a create-document
            // picker, 2 picks an internal backup to restore, and 3 opens a document to restore.
            case IDD_LIST_SERV:
                mL = new String[]{getString(R.string.stLab20), getString(R.string.stLab21), getString(R.string.stLab22), getString(R.string.stLab23)};
                aDial = new AlertDialog.Builder(this);
                aDial.setTitle(getString(R.string.stLab25));
                aDial.setCancelable(true);
                aDial.setItems(mL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                copyDataBaseInt();
                                break;
                            case 1:
                                saveDoc();
                                break;
                            case 2:
                                // flagInt 1 asks ListBackUp for the internal backup list. Its
                                // answer returns as REQUEST_CODE_SELECT_1 and is restored by
                                // replaceDataBaseInt from the same folder copyDataBaseInt writes
                                // to.
                                Intent intent = new Intent().setClass(getApplicationContext(), ListBackUp.class);
                                intent.putExtra("flagInt", 1);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_1);
                                break;
                            case 3:
                                selDoc();
                                break;
                        }
                    }
                });
                return aDial.create();
            default:
                return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled here. Cancelled or failed results go to the
        // superclass, so a dismissed picker changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_1) {
                // Kept in a field, not a local variable, because the confirm button listener reads
                // it later when the user presses it.
                replaceGlobal = data.getStringExtra("selFileName");
                if (replaceGlobal != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.stLab22));
                    builder.setMessage(getString(R.string.stMes28));
                    builder.setCancelable(false);
                    // Restoring happens only after the user confirms. The dialog cannot be
                    // cancelled by back or outside taps, so one of the two buttons must be chosen.
                    builder.setPositiveButton(getString(R.string.stMes10),
                            new DialogInterface.OnClickListener() {
                                // finish closes this screen straight after the file copy. Without
                                // it the activity would go on with the old state while the
                                // database file had been replaced.
                                public void onClick(DialogInterface dialog, int id) {
                                    // Если пользователь подтвердил намерение воспользоваться резервной копией, начинаем восстановление базы из файла
                                    replaceDataBaseInt(replaceGlobal);
                                    // Завершаем приложение, что бы при следующем запуске использовалась новая копия
                                    finish();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.stMes11),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }
            // Same flow as the branch above, but restores from the external app files folder
            // through replaceDataBaseExt.
            if (requestCode == REQUEST_CODE_SELECT_2) {
                replaceGlobal = data.getStringExtra("selFileName");
                if (replaceGlobal != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.stLab23));
                    builder.setMessage(getString(R.string.stMes28));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.stMes10),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Если пользователь подтвердил намерение воспользоваться резервной копией, начинаем восстановление базы из файла
                                    replaceDataBaseExt(replaceGlobal);
                                    // Завершаем приложение, что бы при следующем запуске использовалась новая копия
                                    finish();
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.stMes11),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }
            // data is checked before use, since a picker can return RESULT_OK with no intent.
            if (requestCode == REQUEST_SAVE) {
                if (data != null) {

                    // The database is opened for writing through DBHelper and closed again before
                    // its file is copied, so the export reads a closed file.
                    DBHelper dbHelper = new DBHelper(this, comMod.getVerDB());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.close();

                    Uri uri = data.getData();
                    // Keeps read and write access to the chosen document across restarts, beyond
                    // this one result.
                    getContentResolver().takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    Log.i("Excel Uri: ", uri.toString());
                    Log.i("Excel Uri: ", uri.getEncodedPath());
                    try {
                        // Copies the file at ComMod.localDirDB/DB_NAME into the chosen document.
                        // Any exception here ends in the failure toast, not a crash.
                        copyFileUri(ComMod.localDirDB + "/" + DBHelper.DB_NAME, uri);
                        Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
                        Log.i("Excel Uri: ", String.valueOf(ex.getMessage()));
                    }
                }
            }
            // A document picked by selDoc is checked by name and, if it passes, copied over the
            // database through replaceDB.
            if (requestCode == REQUEST_LOAD) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Only read permission is persisted, since the document is only read during a
                    // restore.
                    getContentResolver().takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    Log.i("Excel Uri: ", uri.toString());
                    Log.i("Excel Uri: ", uri.getEncodedPath());
                    try {
                        // Only documents whose name ends in .pmdb are restored, matching the
                        // extension saveDoc suggests. The name is the provider's display name
                        // (URIs with numeric document ids carry no extension), else the URI text.
                        // The check looks at the name, not the file content.
                        String name = uri.toString();
                        // The cursor is closed by try-with-resources. A null cursor, an empty
                        // result or a null column leaves name as the URI text.
                        try (Cursor cName = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cName != null && cName.moveToFirst() && !cName.isNull(0)) name = cName.getString(0);
                        }
                        // For example, "Backup-PM-x.pmdb" passes, while "backup.db" shows the
                        // stLab51_1 message and leaves the database alone.
                        if (name.endsWith(".pmdb")) {
                            replaceDB(uri);
                            Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, getString(R.string.stLab51_1), Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException ex) {
                        Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Only non-OK results reach the superclass; OK results for any request code stop here.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Click handler for the layout buttons, chosen by view id. An id not listed does nothing.
     */
    public void butOnClick(View view) {
        switch (view.getId()) {
            case R.id.butActivProg:
                startActivity(new Intent().setClass(this, Billing.class));
                break;
            case R.id.butAbout:
                startActivity(new Intent().setClass(this, About.class));
                break;
            case R.id.butSettings:
                startActivity(new Intent().setClass(this, Settings.class));
                break;
            case R.id.butReport:
                showDialog(IDD_LIST_REP);
                break;
            case R.id.butServ:
                showDialog(IDD_LIST_SERV);
                break;
            // docType tells ListPay which list to show: 3 and 4 for the two plain lists, 1 and 2
            // for the planned ones, as the button names pair them.
            case R.id.butListPlus:
                Intent intentLPlus = new Intent().setClass(this, ListPay.class);
                intentLPlus.putExtra("docType", 3);
                startActivity(intentLPlus);
                break;
            case R.id.butListMinus:
                Intent intentLMinus = new Intent().setClass(this, ListPay.class);
                intentLMinus.putExtra("docType", 4);
                startActivity(intentLMinus);
                break;
            case R.id.butListPlanPlus:
                Intent intentLPlanPlus = new Intent().setClass(this, ListPay.class);
                intentLPlanPlus.putExtra("docType", 1);
                startActivity(intentLPlanPlus);
                break;
            case R.id.butListPlanMinus:
                Intent intentLPlanMinus = new Intent().setClass(this, ListPay.class);
                intentLPlanMinus.putExtra("docType", 2);
                startActivity(intentLPlanMinus);
                break;
            // Klients gets codeType 1 to 4 for members, costs, cashboxes and profits, always with
            // defAction 2.
            case R.id.butListMembers:
                Intent intentLMembers = new Intent().setClass(this, Klients.class);
                intentLMembers.putExtra("codeType", 1);
                intentLMembers.putExtra("defAction", 2);
                startActivity(intentLMembers);
                break;
            case R.id.butListСosts:
                Intent intentLCosts = new Intent().setClass(this, Klients.class);
                intentLCosts.putExtra("codeType", 2);
                intentLCosts.putExtra("defAction", 2);
                startActivity(intentLCosts);
                break;
            case R.id.butListCashbox:
                Intent intentLCashbox = new Intent().setClass(this, Klients.class);
                intentLCashbox.putExtra("codeType", 3);
                intentLCashbox.putExtra("defAction", 2);
                startActivity(intentLCashbox);
                break;
            case R.id.butListProfits:
                Intent intentLProfits = new Intent().setClass(this, Klients.class);
                intentLProfits.putExtra("codeType", 4);
                intentLProfits.putExtra("defAction", 2);
                startActivity(intentLProfits);
                break;
        }
    }

    /**
     * If either storage permission is missing, both are requested at once; the answer arrives
     * under REQUEST_SD.
     */
    private void testPermission() {
        //Разрешения
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // если разрешение не дано, то запрашиваем
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
        }
    }

    //Внутрянка
    private void copyDataBaseInt() {
        // Copies the live database into the internal backup folder under a dd-MM-yyyy name. A
        // second backup on the same day overwrites the first.
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            // mkdirs creates any missing parent folders, so the output stream below has a folder
            // to write into.
            File root = new File(getFilesDir() + ComMod.dirBackupDB);
            if (!root.exists()) {
                root.mkdirs();
            }

            // The success toast is only reached if copyDataBase returns without an IOException.
            copyDataBase(root + "/" + sdf.format(calendar.getTime()) + ".db");
            Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like copyDataBaseInt, but writes to a cache subfolder and returns the full path. The result
     * is "" when the copy fails, so callers can test for an empty string.
     */
    private String copyDataBaseCloud() {
        String fullFileName = "";
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            File root = new File(getCacheDir() + ComMod.dirCloudBackupDB);
            if (!root.exists()) {
                root.mkdirs();
            }
            // The name joins comMod.getStrIndDB(), an underscore and the date, so each distinct
            // value of that string gets its own file per day.
            fullFileName = root + "/" + comMod.getStrIndDB() + "_" + sdf.format(calendar.getTime()) + ".db";
            copyDataBase(fullFileName);
            Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
            // Reset so a partly built path is never returned after a failure.
            fullFileName = "";
        }
        return fullFileName;
    }

    //Внешняя папка
    private void copyDataBaseExt() {
        try {
            // Writes only when external storage reports MEDIA_MOUNTED; otherwise it shows stMes18
            // and nothing is copied.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                File dbPathImport = this.getExternalFilesDir(null);
                File root = new File(dbPathImport + ComMod.dirBackupDB);
                if (!root.exists()) {
                    root.mkdirs();
                }
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                // The path is built from getExternalFilesDir plus ComMod.dirBackupDB, which
                // replaceDataBaseExt uses to find files picked under REQUEST_CODE_SELECT_2.
                copyDataBase(dbPathImport + ComMod.dirBackupDB + "/" + comMod.getStrIndDB() +
                             "_" + sdf.format(calendar.getTime()) + ".db");
                Toast.makeText(this, getString(R.string.stMes16),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.stMes18),
                        Toast.LENGTH_LONG).show();
            }
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.stMes17),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Shared by all three backup methods: it copies the file from getDatabasePath(DB_NAME) byte
     * for byte to outFileName. Any IOException goes to the caller, which shows the failure toast.
     */
    private void copyDataBase(String outFileName) throws IOException {
        // Both streams are closed on every path, an error during the copy included.
        try (InputStream myInput = new FileInputStream(
                this.getDatabasePath(DBHelper.DB_NAME).getPath());
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            byte[] buffer = new byte[8192];
            int length;

            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // length bytes read, not the whole 8192-byte buffer.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Flushed before the try-with-resources closes both streams.
            myOutput.flush();
        }

    }

    /**
     * fileName is a bare name relative to the internal backup folder, as returned by ListBackUp.
     */
    private void replaceDataBaseInt(String fileName) {
        try {
            replaceDataBase(getFilesDir() + ComMod.dirBackupDB + "/" + fileName);
            Toast.makeText(this, getString(R.string.stMes19),
                    Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.stMes20),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same mount check as copyDataBaseExt, so a restore reads from the folder that method writes
     * to.
     */
    private void replaceDataBaseExt(String fileName) {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                File dbPathImport = this.getExternalFilesDir(null);
                replaceDataBase(dbPathImport + ComMod.dirBackupDB + "/" + fileName);
                Toast.makeText(this, getString(R.string.stMes19),
                        Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, getString(R.string.stMes18),
                        Toast.LENGTH_LONG).show();
            }
        } catch (IOException ex) {
            Toast.makeText(this, getString(R.string.stMes20),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike replaceDB, this writes straight into the file at getDatabasePath(DB_NAME); opening
     * the output stream truncates it before the copy starts.
     */
    private void replaceDataBase(String strPathImport) throws IOException {

        // Both streams are closed on every path.
        try (InputStream myInput = new FileInputStream(strPathImport);
             OutputStream myOutput = new FileOutputStream(
                     this.getDatabasePath(DBHelper.DB_NAME).getPath())) {

            byte[] buffer = new byte[8192];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    /**
     * Set in onActivityResult and read by the confirm listener. It holds the most recently
     * selected backup name.
     */
    private String replaceGlobal;

    /**
     * Starts the system create-document picker with a suggested name. The user may change the
     * name; the chosen URI returns under REQUEST_SAVE.
     */
    private void saveDoc() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // The .pmdb ending matches the extension the REQUEST_LOAD branch accepts on restore.
        String strLFileName = "Backup-PM-" + sdf.format(Calendar.getInstance().getTime()) + ".pmdb";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Create a file with the requested MIME type.
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_TITLE, strLFileName);
        // No file is written here; the copy happens in onActivityResult once a target is chosen.
        startActivityForResult(intent, REQUEST_SAVE);

    }

    /**
     * Writes the local file into a document URI from the content resolver, as used by the
     * REQUEST_SAVE export.
     */
    private void copyFileUri(String strFileName, Uri fileUri) throws IOException {
        // Файлы; the streams and the descriptor are closed on every path.
        // Opened in "w" mode, so the document's previous content is replaced.
        try (InputStream myInput = new FileInputStream(strFileName);
             ParcelFileDescriptor pfd = getContentResolver().
                     openFileDescriptor(fileUri, "w");
             OutputStream myOutput = new FileOutputStream(pfd.getFileDescriptor())) {

            byte[] buffer = new byte[8192];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
                // Logs each chunk size. A full chunk logs 8192 and the last one logs the
                // remainder.
                Log.i("REP", Integer.valueOf(length).toString());
            }

            myOutput.flush();
        }

    }

    protected void selDoc() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("application/*");

        startActivityForResult(intent, REQUEST_LOAD);
    }


    /**
     * The document is first copied whole beside the database, so a source that can't be opened
     * or read leaves the old database as it was. Only then is the old file deleted and the copy
     * put in its place. deleteDatabase also removes the journal, -wal and -shm files, so no
     * leftover side file is applied to the new data.
     */
    private void replaceDB(Uri fileUri) throws IOException {
        // Target is ComMod.localDirDB/DB_NAME. The copy is staged beside it under the same name
        // plus ".new", and FileOutputStream overwrites any earlier ".new" file.
        File dbFile = new File(ComMod.localDirDB + "/" + DBHelper.DB_NAME);
        // If the rename after deleteDatabase fails, the old file is already gone. The IOException
        // then shows stMes20 in the REQUEST_LOAD branch.
        File newFile = new File(dbFile.getPath() + ".new");

        try (InputStream myInput = getContentResolver().
                openInputStream(fileUri);
             OutputStream myOutput = new FileOutputStream(newFile)) {

            byte[] buffer = new byte[8192];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }

        //Удаляем старый файл
        SQLiteDatabase.deleteDatabase(dbFile);

        //Заменяем новым файлом
        if (!newFile.renameTo(dbFile)) throw new IOException("Can't rename " + newFile);
    }
}
