/*
 * Covers the document lists (ListPay) and the document editor (DocPay), working on the money
 * table. In these tests doc_type 1 rows show under the income plans, 2 under the cost plans, 3
 * under income and 4 under costs. The tests check which list and period show a row, search by note
 * and by party name, editing and deleting, and the view-only and new actions. They also check
 * rejection of a bad sum and the debt line shown for a picked member.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The lists of documents (ListPay) and the document (DocPay). */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void addedDocumentIsListedInItsTypeAndPeriodOnly() {
        long member = Ui.klient("Иванов", 1, "", "");
        long cashbox = Ui.klient("Касса", 3, "", "");
        // An income row dated December 31 of last year lies outside the list's starting period.
        // Only the new document is listed until the period start is moved back.
        Ui.money(3, (Ui.YEAR - 1) + "-12-31", member, cashbox, 70, "прошлый год");
        ListPay income = Ui.click(Ui.main(), R.id.butListPlus);
        DocPay doc = Ui.click(income, R.id.butAdd);
        Ui.pick(doc, R.id.but_kl_i, 0);
        Ui.pick(doc, R.id.but_kl_p, 0);
        // A comma decimal is accepted, so "150,5" is stored as 150.5.
        Ui.type(doc, R.id.editSum, "150,5");
        Ui.type(doc, R.id.editPrim, "взнос за март");
        Ui.pickDate(doc, R.id.butDD, Ui.YEAR, 3, 10);
        doc.findViewById(R.id.butYes).performClick();
        assertTrue(doc.isFinishing());
        Ui.back(income, doc);

        assertEquals("150.5", Ui.scalar("SELECT sum_m FROM money WHERE doc_type = 3 AND id_klient_i = ? AND id_klient_p = ? AND prim = 'взнос за март'",
                String.valueOf(member), String.valueOf(cashbox)));
        assertEquals(Collections.singletonList(Ui.date(3, 10)), Ui.column(income, R.id.listD, "docdate"));
        ListView list = income.findViewById(R.id.listD);
        TextView info = list.getAdapter().getView(0, null, list).findViewById(R.id.textInfo);
        // Each row shows the paying party, an arrow, then the receiving party.
        assertEquals("Иванов ➞ Касса", info.getText().toString());
        assertTrue(Ui.column(Ui.click(Ui.main(), R.id.butListMinus), R.id.listD, "docdate").isEmpty());

        // With the period ending on March 10, the March 10 document drops out. Ending it on March
        // 11 and starting on December 31 shows both rows, newest first.
        Ui.pickDate(income, R.id.butEndDat, Ui.YEAR, 3, 10);
        assertTrue(Ui.column(income, R.id.listD, "docdate").isEmpty());
        Ui.pickDate(income, R.id.butBeginDat, Ui.YEAR - 1, 12, 31);
        Ui.pickDate(income, R.id.butEndDat, Ui.YEAR, 3, 11);
        assertEquals(Arrays.asList(Ui.date(3, 10), (Ui.YEAR - 1) + "-12-31"), Ui.column(income, R.id.listD, "docdate"));
    }

    @Test
    public void searchFindsByNoteAndByClientName() {
        long ivanov = Ui.klient("Иванов", 1, "", "");
        long petrov = Ui.klient("Петров", 1, "", "");
        long cashbox = Ui.klient("Касса", 3, "", "");
        Ui.money(3, Ui.date(2, 5), ivanov, cashbox, 100, "за февраль");
        Ui.money(3, Ui.date(3, 5), petrov, cashbox, 100, "за март");
        ListPay income = Ui.click(Ui.main(), R.id.butListPlus);
        android.database.Cursor shown = Ui.cursor(income, R.id.listD);
        Ui.type(income, R.id.edFind, "март");
        // The cursor shown before the search must be closed once the filtered one replaces it.
        assertTrue(shown.isClosed());
        assertEquals(Collections.singletonList("за март"), Ui.column(income, R.id.listD, "prim"));
        // "иван" matches no note, so the match comes from the client name "Иванов".
        Ui.type(income, R.id.edFind, "иван");
        assertEquals(Collections.singletonList("за февраль"), Ui.column(income, R.id.listD, "prim"));
    }

    @Test
    public void tapEditsTheDocumentAndKeepsItsType() {
        long cashbox = Ui.klient("Касса", 3, "", "");
        long cost = Ui.klient("Свет", 2, "", "");
        long id = Ui.money(4, Ui.date(4, 1), cashbox, cost, 300, "счёт");
        ListPay costs = Ui.click(Ui.main(), R.id.butListMinus);
        Ui.tap(costs, R.id.listD, 0);
        DocPay doc = (DocPay) Ui.next(costs);
        // The editor shows a whole sum as "300", with no fraction.
        assertEquals("300", Ui.text(doc, R.id.editSum));
        assertEquals("Касса", Ui.text(doc, R.id.but_kl_i));
        assertEquals("Свет", Ui.text(doc, R.id.but_kl_p));
        Ui.type(doc, R.id.editSum, "320");
        doc.findViewById(R.id.butYes).performClick();
        Ui.back(costs, doc);
        // Read back as text, sum_m shows "320.0", so the edit stores a real number, and doc_type
        // stays 4.
        assertEquals("320.0|4", Ui.scalar("SELECT sum_m || '|' || doc_type FROM money WHERE id = ?", String.valueOf(id)));
    }

    @Test
    public void deleteAsksWithTheAgeAndRemovesOnlyWhenConfirmed() {
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DAY_OF_MONTH, -10);
        // A cost plan dated ten days ago with party id 0. The period start goes back to January 1
        // of last year, so the row is listed even when ten days ago falls in the previous year.
        Ui.money(2, new SimpleDateFormat("yyyy-MM-dd").format(tenDaysAgo.getTime()), 0, Ui.klient("Свет", 2, "", ""), 50, "");
        ListPay plans = Ui.click(Ui.main(), R.id.butListPlanMinus);
        Ui.pickDate(plans, R.id.butBeginDat, Ui.YEAR - 1, 1, 1);

        Ui.contextItem(plans, R.id.listD, 0, R.id.doc_del);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The confirmation message gives the document's age in days between the stMes15 and
        // stMes14 texts, here "10".
        assertTrue(message, message.contains(plans.getString(R.string.stMes15) + " 10 " + plans.getString(R.string.stMes14)));
        Ui.latestDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Ui.column(plans, R.id.listD, "id").size());

        Ui.contextItem(plans, R.id.listD, 0, R.id.doc_del);
        // The negative button kept the row. The positive one removes it from money entirely, where
        // a directory delete only sets a flag.
        Ui.latestDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.column(plans, R.id.listD, "id").isEmpty());
        assertEquals("0", Ui.scalar("SELECT COUNT(*) FROM money"));
    }

    @Test
    public void viewOnlyDisablesSavingAndNewAndHelpOpenTheirScreens() {
        // An income plan whose party is id 1, the seeded all-members row, so the view-only screen
        // shows its name.
        long id = Ui.money(1, Ui.date(5, 1), 1, Ui.klient("Взносы", 4, "", ""), 500, "");
        ListPay plans = Ui.click(Ui.main(), R.id.butListPlanPlus);
        Ui.contextItem(plans, R.id.listD, 0, R.id.doc_video);
        DocPay doc = (DocPay) Ui.next(plans);
        assertEquals(id, doc.getIntent().getLongExtra("SelID", 0));
        assertFalse(doc.findViewById(R.id.butYes).isEnabled());
        assertFalse(doc.findViewById(R.id.editSum).isEnabled());
        assertEquals("Все участники", Ui.text(doc, R.id.but_kl_i));

        Ui.contextItem(plans, R.id.listD, 0, R.id.doc_new);
        Intent created = Ui.nextIntent(plans);
        // doc_new starts a blank document with "SelID" -1 and "modeInd" 0. The defaults passed to
        // the getters differ from these, so a missing extra would fail.
        assertEquals(-1L, created.getLongExtra("SelID", 0));
        assertEquals(0L, created.getLongExtra("modeInd", 1));

        plans.findViewById(R.id.butHelp).performClick();
        Intent help = shadowOf(plans).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help fires ACTION_VIEW on the stHelpURL address.
        assertEquals(plans.getString(R.string.stHelpURL), help.getDataString());
    }

    @Test
    public void sumThatDoesNotParseSavesNothing() {
        DocPay doc = Ui.click(Ui.click(Ui.main(), R.id.butListMinus), R.id.butAdd);
        Ui.type(doc, R.id.editSum, "12abc");
        doc.findViewById(R.id.butYes).performClick();
        // "12abc" does not parse. The user gets the stMes02 toast, the document stays open and no
        // row is written.
        assertEquals(doc.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());
        assertEquals("0", Ui.scalar("SELECT COUNT(*) FROM money"));
    }

    @Test
    public void pickedMemberShowsPlanLessFactInsideTheirDates() {
        long member = Ui.klient("Смирнов", 1, Ui.date(2, 1), Ui.date(6, 1));
        long other = Ui.klient("Другой", 1, "", "");
        long income = Ui.klient("Взносы", 4, "", "");
        Ui.money(1, Ui.date(3, 1), member, income, 1000, "");
        Ui.money(1, Ui.date(4, 1), 1, income, 500, "");
        Ui.money(1, Ui.date(1, 15), 1, income, 300, "до вступления");
        Ui.money(1, Ui.date(7, 1), 1, income, 200, "после выбытия");
        Ui.money(1, Ui.date(4, 1), other, income, 800, "чужой план");
        Ui.money(3, Ui.date(5, 1), member, 0, 400, "");
        Ui.money(2, Ui.date(5, 1), member, 0, 900, "другой тип");
        Ui.klient("Касса", 3, "", "");

        DocPay doc = Ui.click(Ui.click(Ui.main(), R.id.butListPlus), R.id.butAdd);
        assertEquals("", Ui.text(doc, R.id.textDolg));
        // Index 1 is "Смирнов", since the name-ordered list reads "Другой", "Смирнов" and leaves
        // out the all-members row.
        Ui.pick(doc, R.id.but_kl_i, 1);
        assertEquals(doc.getString(R.string.stRepDolg) + ": " + ComMod.fSum.format(1100), Ui.text(doc, R.id.textDolg));

        DocPay cost = Ui.click(Ui.click(Ui.main(), R.id.butListMinus), R.id.butAdd);
        Ui.pick(cost, R.id.but_kl_i, 0);
        // In a cost document the first party picked is the cashbox, and no debt line appears.
        assertEquals("", Ui.text(cost, R.id.textDolg));
    }
}
