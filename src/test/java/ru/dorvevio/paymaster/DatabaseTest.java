/*
 * Checks the SQLite database built on first use: its schema version, its object list, the single
 * seeded klients row and the columns of the klients_plus view. A round trip then enters a cost
 * item and a cost plan through the screens. It expects them back in the plan list, in a generated
 * HTML report and in the cost directory.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The database that DBHelper creates from res/raw/new_db. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void freshDatabaseHoldsTheSchemaAndTheAllMembersRow() {
        SQLiteDatabase db = Ui.db();
        // The schema version is expected to be 8, so raising the database version means changing
        // this value.
        assertEquals(8, db.getVersion());
        // Lists every user table and view sorted by name, skipping SQLite's own objects and
        // android_metadata. Any new table, view or index changes this string.
        assertEquals("klients table,klients_plus view,money table", Ui.scalar(
                "SELECT group_concat(name || ' ' || type) FROM (SELECT name, type FROM sqlite_master WHERE name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name)"));
        // In SQLite, || with a NULL operand yields NULL, so this string matches only if prim,
        // dat_begin and dat_end hold empty text rather than NULL.
        assertEquals("1|1|1|||", Ui.scalar("SELECT id || '|' || type_kl || '|' || flag_del || '|' || prim || '|' || dat_begin || '|' || dat_end FROM klients"));
        try (Cursor view = db.query("klients_plus", null, null, null, null, null, null)) {
            assertTrue(Arrays.asList(view.getColumnNames()).containsAll(Arrays.asList(
                    "_id", "id", "name", "upname", "prim", "dat_begin", "dat_end", "type_kl", "flag_del")));
            assertTrue(view.moveToFirst());
            // Cursor adapters need an _id column. The view exposes one, and the seeded row has _id
            // 1.
            assertEquals(1, view.getLong(view.getColumnIndexOrThrow("_id")));
        }
    }

    @Test
    public void rowsWrittenByTheScreensComeBackThroughListsAndReports() {
        Klients costs = Ui.click(Ui.main(), R.id.butListСosts);
        EditKl editor = Ui.click(costs, R.id.butAdd);
        Ui.type(editor, R.id.editNameKl, "Охрана");
        editor.findViewById(R.id.butSave).performClick();
        Ui.back(costs, editor);
        // A cost item saved from the editor gets an empty dat_begin and flag_del 0.
        assertEquals("|0", Ui.scalar("SELECT dat_begin || '|' || flag_del FROM klients_plus WHERE name = 'Охрана'"));

        ListPay plans = Ui.click(Ui.main(), R.id.butListPlanMinus);
        DocPay doc = Ui.click(plans, R.id.butAdd);
        Ui.pick(doc, R.id.but_kl_p, 0);
        Ui.type(doc, R.id.editSum, "400");
        doc.findViewById(R.id.butYes).performClick();
        Ui.back(plans, doc);
        assertEquals(1, Ui.column(plans, R.id.listD, "id").size());

        Activity report = Ui.menu(Ui.main(), R.id.butReport, 1);
        report.findViewById(R.id.butRun).performClick();
        // The run button starts a viewer intent whose "repFile" extra names the generated HTML.
        // The 400 plan must appear there, formatted by ComMod.fSum, in the cell after the cost
        // name.
        Intent viewer = Ui.nextIntent(report);
        String html = Ui.read(viewer.getStringExtra("repFile"));
        assertTrue(html, html.contains("<td align=\"left\">Охрана</td><td width=\"10%\">" + ComMod.fSum.format(400) + "</td>"));
        assertEquals(Collections.singletonList("Охрана"), Ui.column(Ui.click(Ui.main(), R.id.butListСosts), R.id.listKlients, "name"));
    }
}
