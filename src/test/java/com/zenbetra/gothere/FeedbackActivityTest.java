/*
 * Robolectric tests for sending a feedback report. One test reaches FeedbackActivity from an error
 * alert's Report button and checks the mail that arrives. Another sends a message with an
 * attachment through MailUtil. A third swaps MailUtil for a failing shadow to check the error
 * dialog and its share fallback. The delivery checks read the recipient's inbox over HTTP from a
 * local mail test server.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenbetra.gothere.mail.MailUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.mail.BodyPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /** An error alert's Report button opens Feedback carrying the error. */
    private static Intent reportFromAlert() {
        HelpActivity h = Robolectric.setupActivity(HelpActivity.class);
        // The exception passed here is what the Report button carries on; ErrorMsg is expected to
        // hold the class's simple name and the message joined by a colon.
        Util.showAlert(h, "it broke", new IllegalStateException("it broke"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        T.idle(() -> shadowOf(h).peekNextStartedActivity() != null);
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("IllegalStateException: it broke", i.getStringExtra("ErrorMsg"));
        return i;
    }

    private static String inbox(String to) throws Exception {
        // The inbox is fetched as one text from the local server's HTTP API, and each check below
        // is a substring search in that text.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/api/user/" + to + "/messages/INBOX").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void reportIsMailedWithEmailAndError() throws Exception {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, reportFromAlert()).setup().get();
        ((EditText) f.findViewById(R.id.reportContent)).setText("The grid froze");
        // The checks below expect AppData and versionName in the mail once this box is ticked.
        f.findViewById(R.id.chk_appdata).performClick();
        f.findViewById(R.id.reportEmail).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText box = (EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0);
        box.setText("not an address");
        // The OK button stays disabled while the text is not a valid address, and a valid address
        // enables it.
        assertFalse(ask.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        box.setText("me@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        T.idle(() -> !ask.isShowing());
        f.findViewById(R.id.reportSend).performClick();
        T.idle(() -> f.getString(R.string.report_sent).equals(T.toast()));
        String mail = inbox("support@localhost");
        // The inbox text escapes newlines as \n, so they are turned back into real newlines before
        // searching; the html part is expected to show the email address as a table cell.
        for (String key : new String[] {"REPORT_PLUS: The grid froze", "EmailAddress: me@example.com", "IllegalStateException: it broke",
                "AppData", "versionName", "text/html", "<td>EmailAddress</td>"})
            assertTrue(key, mail.replace("\\n", "\n").contains(key));
        assertFalse(mail.contains("id=unknown")); // the device id is no placeholder
    }

    @Test
    public void extraPartsAreMailedAsAttachments() throws Exception {
        javax.mail.internet.MimeBodyPart file = new javax.mail.internet.MimeBodyPart();
        file.setText("<places/>");
        file.setFileName("places.xml");
        ArrayList<BodyPart> parts = new ArrayList<>();
        parts.add(file);
        MailUtil.send("Go There", "gothere@localhost", "gothere", "localhost", "attach@localhost", "With a file", "plain", "<b>html</b>", parts);
        String mail = inbox("attach@localhost");
        // multipart/mixed must come first and wrap the multipart/alternative that holds the plain
        // and html text, so the file travels beside it as an attachment.
        assertTrue(mail, mail.contains("multipart/mixed") && mail.indexOf("multipart/alternative") > mail.indexOf("multipart/mixed"));
    }

    /** A mail server that cannot be reached. */
    @Implements(MailUtil.class)
    public static class ShadowFailingMail {
        @Implementation
        public static void send(String a, String b, String c, String d, String e, String f, String g, String h,
                                ArrayList<BodyPart> parts) throws Exception {
            // Every send fails as if the server refused the connection, so no mail reaches the
            // inbox.
            throw new java.net.ConnectException("Connection refused");
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the mail package, so the shadow can take
     * the place of MailUtil.send.
     */
    @Test
    @Config(shadows = ShadowFailingMail.class, instrumentedPackages = "com.zenbetra.gothere.mail")
    public void failedSendShowsErrorWithShare() {
        FeedbackActivity f = Robolectric.setupActivity(FeedbackActivity.class);
        f.findViewById(R.id.reportSend).performClick();
        T.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Connection refused"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message is expected to name the recipient and the exception as the class's simple
        // name plus the message.
        assertEquals(f.getString(R.string.report_senderror, "support@localhost", "ConnectException: Connection refused"),
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        T.idle(() -> shadowOf(f).peekNextStartedActivity() != null);
        // The neutral button starts a chooser whose wrapped EXTRA_INTENT is a mailto link to the
        // support address with the subject filled in, so the report can be sent by hand.
        Intent share = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getData().toString().startsWith("mailto:support@localhost?subject="));
    }
}
