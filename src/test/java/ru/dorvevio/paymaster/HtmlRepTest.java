/*
 * Checks the report viewer (HtmlRep) and the mail screen (SendMail), each reached from a report's
 * run button. The tests cover loading the report into the WebView and saving it to a picked
 * document. They cover sharing it through a content URI and mailing it, with and without the
 * attachment file. A money link in the cashbox report must open the cost document view-only.
 * Report bytes are compared byte for byte against the file named by the "repFile" extra.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The report viewer (HtmlRep) and mail (SendMail), each opened by a report's run button. */
@RunWith(RobolectricTestRunner.class)
public class HtmlRepTest {

    /**
     * Presses a report screen's run button and returns the HtmlRep it starts, so each test begins
     * on a loaded viewer.
     */
    private static HtmlRep viewer() {
        Activity report = Ui.menu(Ui.main(), R.id.butReport, 2);
        report.findViewById(R.id.butRun).performClick();
        return (HtmlRep) Ui.next(report);
    }

    /**
     * Reads a URI's whole content through the content resolver. try-with-resources closes the
     * stream even if the read fails.
     */
    private static byte[] bytes(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Asserts that the next started activity is a chooser and returns the intent it wraps.
     */
    private static Intent chosen(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewerShowsTheReportAndSavesItIntoThePickedDocument() throws Exception {
        HtmlRep viewer = viewer();
        String repFile = viewer.getIntent().getStringExtra("repFile");
        WebView web = viewer.findViewById(R.id.webview);
        assertEquals("file:///" + repFile, shadowOf(web).getLastLoadedUrl());

        viewer.findViewById(R.id.butSave).performClick();
        Intent picker = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Save asks for ACTION_CREATE_DOCUMENT titled stFileMoney plus ".html". The returned URI
        // points into the cache dir, and the written bytes must equal the report file exactly.
        assertEquals(viewer.getString(R.string.stFileMoney) + ".html", picker.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(viewer.getCacheDir(), "picked.html");
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertArrayEquals(Files.readAllBytes(new File(repFile).toPath()), Files.readAllBytes(target.toPath()));

        viewer.findViewById(R.id.butPrintToPrinter).performClick();
        // Print is only clicked, with no outcome checked. The prev button must finish the viewer.
        viewer.findViewById(R.id.butPrev).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void shareAndMailCarryTheProvidersUriOfTheReport() throws Exception {
        HtmlRep viewer = viewer();
        byte[] report = Files.readAllBytes(new File(viewer.getIntent().getStringExtra("repFile")).toPath());
        viewer.findViewById(R.id.butSendDropBox).performClick();
        Uri shared = chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing passes a content URI whose authority is the package name. Reading it back
        // through the resolver must give the report bytes.
        assertEquals("content", shared.getScheme());
        assertEquals(viewer.getPackageName(), shared.getAuthority());
        assertArrayEquals(report, bytes(viewer, shared));

        viewer.findViewById(R.id.butSend).performClick();
        SendMail mail = (SendMail) Ui.next(viewer);
        // The mail screen pre-fills both subject and body with stLabRep29, " : " and stFileMoney.
        String subject = viewer.getString(R.string.stLabRep29) + " : " + viewer.getString(R.string.stFileMoney);
        assertEquals(subject, Ui.text(mail, R.id.editMailSub));
        assertEquals(subject, Ui.text(mail, R.id.editMailText));
        Ui.type(mail, R.id.editMail, "board@example.org");
        mail.findViewById(R.id.butRun).performClick();
        Intent letter = chosen(mail);
        assertArrayEquals(new String[]{"board@example.org"}, letter.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, letter.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(subject, letter.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser's mail intent carries the typed address, subject, body and the report as a
        // stream, and the mail screen finishes.
        assertArrayEquals(report, bytes(mail, letter.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(mail.isFinishing());
    }

    @Test
    public void mailWithoutTheOutBoxFileGoesWithoutAttachment() {
        HtmlRep viewer = viewer();
        viewer.findViewById(R.id.butSend).performClick();
        SendMail mail = (SendMail) Ui.next(viewer);
        // "repFileOutBox" names the file to attach. Once it is deleted, sending shows the stMes23
        // toast and still offers the mail without EXTRA_STREAM.
        assertTrue(new File(mail.getIntent().getStringExtra("repFileOutBox")).delete());
        mail.findViewById(R.id.butRun).performClick();
        assertEquals(mail.getString(R.string.stMes23), ShadowToast.getTextOfLatestToast());
        assertNull(chosen(mail).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void moneyLinkOfTheCashboxReportOpensTheCostDocumentViewOnlyUnderItsType() {
        long cashbox = Ui.klient("Касса", 3, "", "");
        Ui.money(3, Ui.date(3, 1), Ui.klient("Иванов", 1, "", ""), cashbox, 900, "");
        // Income of 900 into the cashbox, then a 250 payment from it to "Аренда". The report is
        // run for the first cashbox in its picker.
        long cost = Ui.money(4, Ui.date(3, 2), cashbox, Ui.klient("Аренда", 2, "", ""), 250, "");
        Activity report = Ui.pick(Ui.menu(Ui.main(), R.id.butReport, 4), R.id.butSelKl, 0);
        report.findViewById(R.id.butRun).performClick();
        HtmlRep viewer = (HtmlRep) Ui.next(report);
        Matcher link = Pattern.compile("<a href=\"(http://money/\\d+)\">[^<]*</a></td><td align=\"left\">Аренда")
                .matcher(Ui.read(viewer.getIntent().getStringExtra("repFile")));
        assertTrue(link.find());
        WebView web = viewer.findViewById(R.id.webview);
        // The WebViewClient must consume the link, returning true, and open DocPay for that id
        // instead of loading a page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        DocPay doc = (DocPay) Ui.next(viewer);
        assertEquals(cost, doc.getIntent().getLongExtra("SelID", 0));
        assertEquals("250", Ui.text(doc, R.id.editSum));
        // The document keeps its doc_type 4 look: the stListMinus title, the cashbox and cost
        // labels, and saving disabled.
        assertEquals(doc.getString(R.string.stListMinus), doc.getTitle().toString());
        assertEquals(doc.getString(R.string.stCashbox), Ui.text(doc, R.id.textLabI));
        assertEquals(doc.getString(R.string.stCosts), Ui.text(doc, R.id.textLabP));
        assertFalse(doc.findViewById(R.id.butYes).isEnabled());
    }
}
