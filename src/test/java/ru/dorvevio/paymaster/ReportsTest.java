/*
 * Tests the main screen's six report screens from start to finish. Each test puts members, cost
 * items, cashboxes and money rows straight into the database through Ui, opens a report from the
 * menu, runs it and looks for exact row markup in the HTML it produces. run checks that the Run
 * button asks for HtmlRep and reads the file named by the repFile extra. row builds the expected
 * cells, formatting sums with ComMod.fSum just as the reports do. Dates come from the current year
 * through Ui.date and LAST_YEAR, and the expected sums show that last year's rows reach only
 * opening figures or are left out.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The six reports of the main screen's report menu, on data entered into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Last year's number plus the dash, so a caller appends only "MM-DD".
     */
    private static final String LAST_YEAR = (Ui.YEAR - 1) + "-";

    /**
     * Opens report number item (0 to 5 here) from the report menu of a newly started main screen.
     */
    private static Activity report(int item) {
        return Ui.menu(Ui.main(), R.id.butReport, item);
    }

    /**
     * Runs the report with its current settings and returns the HTML; the tests call it again on
     * the same screen after clearing checkboxes.
     */
    private static String run(Activity report) {
        report.findViewById(R.id.butRun).performClick();
        Intent viewer = Ui.nextIntent(report);
        assertEquals(HtmlRep.class.getName(), viewer.getComponent().getClassName());
        return Ui.read(viewer.getStringExtra("repFile"));
    }

    /** A row's cells as the reports write them: the name, then one cell per sum ("" for a blank cell). */
    private static String row(String name, Object... sums) {
        StringBuilder row = new StringBuilder("<td align=\"left\">" + name + "</td>");
        for (Object sum : sums) {
            // A Number goes through ComMod.fSum so the text matches the report. A String such as
            // "" goes in as it is, which is how a blank cell is expected.
            row.append("<td width=\"10%\">").append(sum instanceof Number ? ComMod.fSum.format(sum) : sum).append("</td>");
        }
        return row.toString();
    }

    private static void uncheck(Activity report, int boxId) {
        ((CheckBox) report.findViewById(boxId)).setChecked(false);
    }

    @Test
    public void duesPlanFactCarriesTheOpeningDebtAndCountsAllMembersPlansInsideDates() {
        // Антонов has no dates and Борисов starts on March 1 this year. Царёв ended last June, and
        // the assertions expect him to be missing from the report.
        long a = Ui.klient("Антонов", 1, "", "");
        Ui.klient("Борисов", 1, Ui.date(3, 1), "");
        Ui.klient("Царёв", 1, "", LAST_YEAR + "06-01");
        // Last year's rows give Антонов an opening debt: 1000 charged less 300 paid = 700.
        Ui.money(1, LAST_YEAR + "12-01", a, 0, 1000, "");
        Ui.money(3, LAST_YEAR + "12-15", a, 0, 300, "");
        // Rows for client id 1 count for every member whose dates cover them. Антонов gets 200 +
        // 50 = 250, while Борисов, who starts in March, gets only the April 50.
        Ui.money(1, Ui.date(2, 1), 1, 0, 200, "");
        Ui.money(1, Ui.date(4, 1), 1, 0, 50, "");
        Ui.money(3, Ui.date(5, 1), a, 0, 100, "");
        Activity report = report(0);
        String html = run(report);
        // Columns: opening 700, charged 250, paid 100, closing 700 + 250 - 100 = 850.
        assertTrue(html, html.contains(row("Антонов", 700, 250, 100, 850)));
        assertTrue(html, html.contains(row("Борисов", 0, 50, 0, 50)));
        // The total row adds up each column over the members: 700 + 0, 250 + 50, 100 + 0 and 850 +
        // 50.
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 700, 300, 100, 900)));
        assertFalse(html.contains("Царёв"));

        // With both boxes cleared the opening column goes, the closing figure becomes 250 - 100 =
        // 150, and the text stLabRep71 no longer appears.
        uncheck(report, R.id.cBoxUseBegin);
        uncheck(report, R.id.cBoxVideoBegin);
        html = run(report);
        assertTrue(html, html.contains(row("Антонов", 250, 100, 150)));
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 300, 100, 200)));
        assertFalse(html.contains(report.getString(R.string.stLabRep71)));
    }

    @Test
    public void costsPlanFactSplitsTheDeltaAndLeavesOutIdleItems() {
        long cashbox = Ui.klient("Касса", 3, "", "");
        long rent = Ui.klient("Аренда", 2, "", "");
        long repair = Ui.klient("Ремонт", 2, "", "");
        Ui.klient("Сад", 2, "", "");
        // This 999 is last year's, so rent's plan stays at 1000 and does not become 1999.
        Ui.money(2, LAST_YEAR + "12-01", 0, rent, 999, "");
        Ui.money(2, Ui.date(2, 1), 0, rent, 1000, "");
        Ui.money(4, Ui.date(3, 1), cashbox, rent, 1200, "");
        Ui.money(2, Ui.date(2, 1), 0, repair, 500, "");
        Ui.money(4, Ui.date(3, 1), cashbox, repair, 100, "");
        Activity report = report(1);
        String html = run(report);
        // Plan and fact come first, then the delta split over two cells. Rent overspent by 1200 -
        // 1000 = 200, so the third cell is blank and the fourth holds 200. Repair underspent by
        // 500 - 100 = 400, which goes in the third.
        assertTrue(html, html.contains(row("Аренда", 1000, 1200, "", 200)));
        assertTrue(html, html.contains(row("Ремонт", 500, 100, 400, "")));
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 1500, 1300, 400, 200)));
        // Сад has no money rows, so it gets no row.
        assertFalse(html.contains("Сад"));

        // Hiding the delta drops both delta cells, so rent's row ends after plan and fact.
        uncheck(report, R.id.cBoxVideoDelta);
        html = run(report);
        assertTrue(html, html.contains(row("Аренда", 1000, 1200) + "</tr>"));
        assertFalse(html.contains(report.getString(R.string.stLabRep77)));
    }

    @Test
    public void cashboxBalancesCountATransferOnBothSides() {
        long first = Ui.klient("Касса 1", 3, "", "");
        long second = Ui.klient("Касса 2", 3, "", "");
        // Last year's 1000 paid into the first cashbox is its opening balance.
        Ui.money(3, LAST_YEAR + "11-01", 0, first, 1000, "");
        Ui.money(4, Ui.date(2, 1), first, 0, 300, "");
        // Doc type 5 moves 200 from the first cashbox to the second; it counts as money out of the
        // first and money into the second.
        Ui.money(5, Ui.date(3, 1), first, second, 200, "");
        Ui.money(3, Ui.date(4, 1), 0, second, 50, "");
        Activity report = report(2);
        String html = run(report);
        // Columns: opening, in, out, closing. First cashbox: 1000, 0, 300 + 200 = 500, 1000 - 500
        // = 500. Second: 0, 200 + 50 = 250, 0, 250.
        assertTrue(html, html.contains(row("Касса 1", 1000, 0, 500, 500)));
        assertTrue(html, html.contains(row("Касса 2", 0, 250, 0, 250)));
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 1000, 250, 500, 750)));

        // With this box cleared each row ends after the out column, and the text stLabRep81 no
        // longer appears.
        uncheck(report, R.id.cBoxVideoMinus);
        html = run(report);
        assertTrue(html, html.contains(row("Касса 1", 1000, 0, 500) + "</tr>"));
        assertFalse(html.contains(report.getString(R.string.stLabRep81)));
    }

    @Test
    public void memberMovementRunsFromTheOpeningDebtInsideTheMembersDates() {
        // The member starts last June, so the March row for id 1 comes before his dates.
        long member = Ui.klient("Михайлов", 1, LAST_YEAR + "06-01", "");
        long other = Ui.klient("Другой", 1, "", "");
        Ui.money(1, LAST_YEAR + "03-01", 1, 0, 100, "");
        // The opening debt counts only rows inside his dates: 1000 charged less 400 paid = 600,
        // with the March 100 left out.
        Ui.money(1, LAST_YEAR + "09-01", member, 0, 1000, "");
        Ui.money(3, LAST_YEAR + "10-01", member, 0, 400, "");
        Ui.money(1, Ui.date(2, 1), 1, 0, 200, "");
        long paid = Ui.money(3, Ui.date(3, 1), member, 0, 300, "");
        // Another member's payment must stay out of this statement.
        Ui.money(3, Ui.date(3, 5), other, 0, 999, "");
        // Row 1 of the client list becomes the report's client.
        Activity report = Ui.pick(report(3), R.id.butSelKl, 1);
        String html = run(report);
        assertTrue(html, html.contains("Михайлов"));
        // Each payment line links to the id of its money row.
        assertTrue(html, html.contains("<a href=\"http://money/" + paid + "\">"));
        // The opening line puts 600 in the balance column and leaves both sum cells blank.
        assertTrue(html, html.contains(report.getString(R.string.stRepDolgBegin) + "</td><td width=\"10%\"></td><td width=\"10%\"></td>"
                + "<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(600) + "</td>"));
        // The 200 charged to id 1 raises the balance to 800, and the 300 payment on the next line
        // brings it down to 500.
        assertTrue(html, html.contains("<td width=\"10%\">" + ComMod.fSum.format(200) + "</td><td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(800) + "</td>"));
        assertTrue(html, html.contains("<td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(300) + "</td><td width=\"10%\">" + ComMod.fSum.format(500) + "</td>"));
        // Totals: 200 charged, 300 paid, closing 500.
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 200, 300, 500)));
    }

    @Test
    public void cashboxMovementRunsFromTheOpeningBalanceWithTransfersOnTheirSide() {
        long first = Ui.klient("Касса 1", 3, "", "");
        long second = Ui.klient("Касса 2", 3, "", "");
        // Opening balance of the first cashbox: 1000 in, less the 100 moved out last June = 900.
        Ui.money(3, LAST_YEAR + "05-01", 0, first, 1000, "");
        Ui.money(5, LAST_YEAR + "06-01", first, second, 100, "");
        // This year: 300 out leaves 600, 50 in from the second cashbox gives 650, and 100 in gives
        // 750.
        Ui.money(4, Ui.date(1, 1), first, 0, 300, "");
        Ui.money(5, Ui.date(3, 1), second, first, 50, "");
        Ui.money(3, Ui.date(4, 1), 0, first, 100, "");
        Ui.money(3, Ui.date(4, 2), 0, second, 999, "");
        Activity report = Ui.pick(report(4), R.id.butSelKl, 0);
        String html = run(report);
        assertTrue(html, html.contains(report.getString(R.string.stRepOstBegin) + "</td><td width=\"10%\"></td><td width=\"10%\"></td>"
                + "<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(900) + "</td>"));
        assertTrue(html, html.contains("<td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(300) + "</td><td width=\"10%\">" + ComMod.fSum.format(600) + "</td>"));
        // A transfer line names both cashboxes, sender first, with an arrow between. The 50 sits
        // on the in side because the first cashbox receives it.
        assertTrue(html, html.contains("Касса 2 \u279e Касса 1 </td><td width=\"10%\">" + ComMod.fSum.format(50) + "</td><td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(650) + "</td>"));
        // In totals 50 + 100 = 150, out 300, closing 750; the second cashbox's 999 is not counted.
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 150, 300, 750)));
    }

    @Test
    public void costMovementRunsPlanLessFactWithinThePeriod() {
        long cashbox = Ui.klient("Касса", 3, "", "");
        long rent = Ui.klient("Аренда", 2, "", "");
        long other = Ui.klient("Свет", 2, "", "");
        // Last year's 777 plan is left out, so the statement starts from this year's plan.
        Ui.money(2, LAST_YEAR + "12-01", 0, rent, 777, "");
        Ui.money(2, Ui.date(1, 1), 0, rent, 1000, "");
        Ui.money(4, Ui.date(3, 1), cashbox, rent, 300, "");
        Ui.money(4, Ui.date(3, 2), cashbox, other, 99, "");
        Activity report = Ui.pick(report(5), R.id.butSelKl, 0);
        String html = run(report);
        // The 1000 plan raises the balance to 1000, and the 300 paid brings it down to 700.
        assertTrue(html, html.contains("<td width=\"10%\">" + ComMod.fSum.format(1000) + "</td><td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(1000) + "</td>"));
        assertTrue(html, html.contains("<td width=\"10%\"></td><td width=\"10%\">" + ComMod.fSum.format(300) + "</td><td width=\"10%\">" + ComMod.fSum.format(700) + "</td>"));
        // The totals show Свет's 99 is not counted in this item's fact.
        assertTrue(html, html.contains(row(report.getString(R.string.stLabRep10), 1000, 300, 700)));
    }
}
