/*
 * Exercises the directory list (Klients) and its entry editor (EditKl). The tests cover adding and
 * name ordering, search, renaming with upname, member join and leave dates, and deletion by entry
 * type. They also cover picking an entry back into a document and the list's context menu. Entries
 * carry a type_kl: these tests put members under 1, cost items under 2, cashboxes under 3 and
 * income items under 4. Each test checks both the shown list and the klients table.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** The directories (Klients) and their editor (EditKl). */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * Adds an entry through the list's add button with the given name and note. It asserts the
     * editor finished after saving, then returns to the list so the next step sees the refreshed
     * rows.
     */
    private static void add(Klients list, String name, String note) {
        EditKl editor = Ui.click(list, R.id.butAdd);
        Ui.type(editor, R.id.editNameKl, name);
        Ui.type(editor, R.id.editPrimKl, note);
        editor.findViewById(R.id.butSave).performClick();
        assertTrue(editor.isFinishing());
        Ui.back(list, editor);
    }

    @Test
    public void addedEntriesAreListedByNameAndSearchNarrowsThem() {
        Klients costs = Ui.click(Ui.main(), R.id.butListСosts);
        assertEquals(costs.getString(R.string.stListCosts), costs.getTitle().toString());
        add(costs, "Уборка", "еженедельно");
        add(costs, "Аренда", "");
        // Rows are ordered by name, not by insertion: "Уборка" was added first, yet "Аренда" comes
        // first.
        assertEquals(Arrays.asList("Аренда", "Уборка"), Ui.column(costs, R.id.listKlients, "name"));
        // Entries added from the cost list are stored with type_kl 2.
        assertEquals("2", Ui.scalar("SELECT type_kl FROM klients WHERE name = 'Аренда'"));

        // The cursor is taken before the search. Swapping in the filtered cursor must close this
        // one.
        android.database.Cursor shown = Ui.cursor(costs, R.id.listKlients);
        // The lower-case fragment "убор" must still find the capitalised "Уборка".
        Ui.type(costs, R.id.edFind, "убор");
        assertTrue(shown.isClosed());
        assertEquals(Collections.singletonList("Уборка"), Ui.column(costs, R.id.listKlients, "name"));
    }

    @Test
    public void tapEditsTheEntryAndItsUpname() {
        Ui.klient("Касса правления", 3, "", "");
        Klients cashboxes = Ui.click(Ui.main(), R.id.butListCashbox);
        Ui.tap(cashboxes, R.id.listKlients, 0);
        EditKl editor = (EditKl) Ui.next(cashboxes);
        assertEquals("Касса правления", Ui.text(editor, R.id.editNameKl));
        // The join-date button is hidden for a cashbox entry, while a new member entry shows it.
        assertFalse(Ui.shown(editor, R.id.butDatIn));
        Ui.type(editor, R.id.editNameKl, "Касса председателя");
        editor.findViewById(R.id.butSave).performClick();
        Ui.back(cashboxes, editor);

        assertEquals(Collections.singletonList("Касса председателя"), Ui.column(cashboxes, R.id.listKlients, "name"));
        // upname must hold the upper-cased name and follow a rename.
        assertEquals("КАССА ПРЕДСЕДАТЕЛЯ", Ui.scalar("SELECT upname FROM klients WHERE type_kl = 3"));
    }

    @Test
    public void memberDatesAreSavedAndCleared() {
        Klients members = Ui.click(Ui.main(), R.id.butListMembers);
        EditKl editor = Ui.click(members, R.id.butAdd);
        assertTrue(Ui.shown(editor, R.id.butDatIn) && Ui.shown(editor, R.id.butClearOut));
        Ui.type(editor, R.id.editNameKl, "Петров");
        Ui.pickDate(editor, R.id.butDatIn, Ui.YEAR, 3, 1);
        Ui.pickDate(editor, R.id.butDatOut, Ui.YEAR, 9, 30);
        editor.findViewById(R.id.butSave).performClick();
        Ui.back(members, editor);
        assertEquals(Ui.date(3, 1), Ui.scalar("SELECT dat_begin FROM klients WHERE name = 'Петров'"));
        assertEquals(Ui.date(9, 30), Ui.scalar("SELECT dat_end FROM klients WHERE name = 'Петров'"));

        Ui.tap(members, R.id.listKlients, 0);
        editor = (EditKl) Ui.next(members);
        // With a leave date set, the button text starts with the labDatOut label. Clearing resets
        // it to the stDatOut text, and saving then stores an empty dat_end while dat_begin is
        // kept.
        assertTrue(Ui.text(editor, R.id.butDatOut).startsWith(editor.getString(R.string.labDatOut)));
        editor.findViewById(R.id.butClearOut).performClick();
        assertEquals(editor.getString(R.string.stDatOut), Ui.text(editor, R.id.butDatOut));
        editor.findViewById(R.id.butSave).performClick();
        assertEquals(Ui.date(3, 1), Ui.scalar("SELECT dat_begin FROM klients WHERE name = 'Петров'"));
        assertEquals("", Ui.scalar("SELECT dat_end FROM klients WHERE name = 'Петров'"));
    }

    @Test
    public void deleteHidesACostItemButNotAMember() {
        // Confirmed delete of a cost item sets its flag_del to 1 and drops it from the list, but
        // the row stays in the table.
        long cost = Ui.klient("Вывоз мусора", 2, "", "");
        Ui.klient("Сидоров", 1, "", "");
        Klients costs = Ui.click(Ui.main(), R.id.butListСosts);
        Ui.contextItem(costs, R.id.listKlients, 0, R.id.kl_del);
        assertEquals(costs.getString(R.string.stDelCosts), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Ui.latestDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.column(costs, R.id.listKlients, "name").isEmpty());
        assertEquals("1", Ui.scalar("SELECT flag_del FROM klients WHERE id = ?", String.valueOf(cost)));

        Klients members = Ui.click(Ui.main(), R.id.butListMembers);
        Ui.contextItem(members, R.id.listKlients, 0, R.id.kl_del);
        assertEquals(members.getString(R.string.stDelMember), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Ui.latestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The same confirmed delete on a member asks with the stDelMember title, but the member is
        // still listed afterwards.
        assertEquals(Collections.singletonList("Сидоров"), Ui.column(members, R.id.listKlients, "name"));
    }

    @Test
    public void pickReturnsTheRowAndFlagAllAddsTheAllMembersEntry() {
        long member = Ui.klient("Яковлев", 1, Ui.date(2, 1), "");
        ListPay plans = Ui.click(Ui.main(), R.id.butListPlanPlus);
        DocPay doc = Ui.click(plans, R.id.butAdd);
        Klients pick = Ui.click(doc, R.id.but_kl_i);
        // Picking from an income-plan document lists the "Все участники" row before real members.
        assertEquals(Arrays.asList("Все участники", "Яковлев"), Ui.column(pick, R.id.listKlients, "name"));

        // Tapping index 1 picks "Яковлев". The picker finishes with RESULT_OK and returns extras
        // for id, name, type_kl and both dates, with the unset leave date as "".
        Ui.tap(pick, R.id.listKlients, 1);
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(member, result.getLongExtra("selKlCode", 0));
        assertEquals("Яковлев", result.getStringExtra("selKlName"));
        assertEquals(1, result.getIntExtra("selKlGroup", 0));
        assertEquals(Ui.date(2, 1), result.getStringExtra("selDatBegin"));
        assertEquals("", result.getStringExtra("selDatEnd"));

        ListPay income = Ui.click(Ui.main(), R.id.butListPlus);
        pick = Ui.click(Ui.click(income, R.id.butAdd), R.id.but_kl_i);
        // Picked from an income document instead, the list leaves out the all-members row. The
        // kl_select menu item returns the same id as a tap.
        assertEquals(Collections.singletonList("Яковлев"), Ui.column(pick, R.id.listKlients, "name"));
        Ui.contextItem(pick, R.id.listKlients, 0, R.id.kl_select);
        assertEquals(member, shadowOf(pick).getResultIntent().getLongExtra("selKlCode", 0));

        Klients members = Ui.click(Ui.main(), R.id.butListMembers);
        Ui.contextItem(members, R.id.listKlients, 0, R.id.kl_info);
        Intent edit = Ui.nextIntent(members);
        assertEquals(EditKl.class.getName(), edit.getComponent().getClassName());
        // In a plain directory, kl_info opens EditKl with the id in the "SelID" int extra. The
        // long id is cast down to compare with it.
        assertEquals((int) member, edit.getIntExtra("SelID", -1));
    }
}
