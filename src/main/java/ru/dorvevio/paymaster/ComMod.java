/*
 * Shared settings and helpers for the app: a database version, an organisation id and index, a
 * demo start date with a day limit, backup folder names, and number formats for display and input.
 * The helpers parse numbers and yyyy-MM-dd dates with fallbacks instead of throwing, split a
 * quantity into whole packs and a remainder, format a millisecond span, and count days since the
 * demo start, which the ad check combines with the organisation id. All fields are static, so the
 * getters and setters of any instance share one set of values.
 */
package ru.dorvevio.paymaster;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ComMod {
    /*
     Класс, описывающий модель
     */
    public static final String YANDEX_BLOCK_ID_2022 = "<YANDEX_AD_BLOCK_ID>";


    // версия базы данных
    private static final int verDB = 8;
    // id база-фирма
    private static String orgID = "";
    private static Integer indDB = 1;

    //Дата в демо-режиме
     public static Calendar initDat = Calendar.getInstance();

    //Количество дней в демо-режиме
    public static final Integer demoDayCount = 28;

    // Папка для хранения архивов исходной БД
    public static final String dirBackupDB = "/BackupDB";
    public static final String dirCloudBackupDB = "/CloudBackupDB";


     // папка, где хранится локальная БД
    public static String localDirDB = "data/data/ru.dorvevio.paymaster/databases";
    public static final String options = "options";
    //Формат числовых величин
    public static DecimalFormat fCount = new DecimalFormat("##,##0.###");
    public static DecimalFormat fCen = new DecimalFormat("####0.00");
    /**
     * Money format with grouping and always two decimals, e.g. 1234.5 becomes 1,234.50 with the
     * locale's symbols; DocPay uses it for the balance line.
     */
    public static DecimalFormat fSum = new DecimalFormat("##,##0.00");
    /**
     * No grouping and at most two decimals, e.g. 1234.567 becomes 1234.57, so DocPay can read it
     * back with Double.parseDouble after swapping a comma for a dot.
     */
    public static DecimalFormat fInput = new DecimalFormat("####0.##");
    public static boolean flagCountControl = false;

    public static boolean flagVAN = false;
    public static Integer maxSaleProc = 100;

    public String getOrgID() {
        return orgID;
    }

    public void setOrgID(String org_ID) {
         orgID = org_ID;
    }

    public Integer getIndDB() {
        return indDB;
    }
    public String getStrIndDB() {
        return indDB.toString();
    }

    /**
     * DocPay passes this to DBHelper as the SQLite schema version; a higher value than the stored
     * one makes SQLiteOpenHelper call onUpgrade.
     */
    public int getVerDB() {
        return verDB;
    }

    /**
     * initDat holds the class-load time unless reassigned; long division truncates toward zero, so
     * 47 hours gives 1 day and an initDat in the future gives zero or a negative count.
     */
    public static Long getDeltaDemo() {
        Calendar dat_now = Calendar.getInstance();

        Long diff = dat_now.getTimeInMillis() - initDat.getTimeInMillis();
        Long dayC = diff / (24 * 60 * 60 * 1000);

        return dayC;
    }

    /**
     * Whole days are divided off but not printed. Example: 90061001 ms gives 1 ms, 1 s, 1 min, 1
     * h, and one day dropped; fields are space-padded, so 1 ms prints as "  1".
     */
    public String timeInt(long x) {
        long msLeft = x % 1000;
        x /= 1000;
        long secondsLeft = x % 60;
        x /= 60;
        long minutesLeft = x % 60;
        x /= 60;
        long hoursLeft = x % 24;
        x /= 24;

        return String.format("%2d ч. %2d мин. %2d.%3d сек.",
                hoursLeft, minutesLeft, secondsLeft, msLeft);
    }

    /**
     * Uses the default locale's NumberFormat, so the decimal separator follows the device; any
     * exception, including null input or text without a leading number, returns errSumma. parse
     * stops at the first bad character, so "12abc" gives 12.
     */
    public static Double parseD(String strSumma, Double errSumma) {
        Double sSumma = 0D;
        NumberFormat af;

        try {
            af = DecimalFormat.getNumberInstance();
            sSumma = af.parse(strSumma).doubleValue();
        } catch (Exception e) {
            sSumma = errSumma;
        }
        return sSumma;
    }

    /**
     * Kol 25 with pack 10 gives "2 / 5"; Kol 20 gives "2". A zero pack counts as 1. A negative Kol
     * has a non-positive remainder and falls to the plain quotient, e.g. -25 gives "-2.5".
     */
    public static String strMip(Double Kol, Double pack) {
        if (pack == 0D) {
            pack = 1D;
        }

        if ((Kol % pack) > 0) {
            return fCount.format((Kol - (Kol % pack)) / pack) + " / " + fCount.format((Kol % pack));
        }
        return fCount.format(Kol / pack);
    }

    /**
     * Unparseable text leaves the current date and time in the result; a parsed date carries
     * midnight.
     */
    public static Calendar parseDat(String strDat) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Calendar ret_Cal = Calendar.getInstance();
        try {
            ret_Cal.setTime(df.parse(strDat));
        } catch (ParseException ignored) {
        }
        return ret_Cal;
    }
    /**
     * True only when no organisation id is set and at least demoDayCount days lie between now and
     * initDat in either direction, since the absolute day count is compared.
     */
    public Boolean testYandexAd() {
        Boolean flag = true;
        if (! getOrgID().equalsIgnoreCase("")) { flag = false; }
        if (Math.abs(getDeltaDemo()) < demoDayCount) { flag = false; }
        return flag;

    }

}
