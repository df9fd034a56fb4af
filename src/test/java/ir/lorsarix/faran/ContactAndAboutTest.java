/*
 * Robolectric tests for the contact form and the about screen. The contact tests fill the three
 * fields and tap send. Some let a TestServer answer the contact path, then read back the recorded
 * query and the latest toast; another checks that validation stops the send. The about test builds
 * AboutActivity, clicks the first link span in its second text and checks the view intent that
 * this starts.
 */
package ir.lorsarix.faran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactAndAboutTest {

    /**
     * Only this path is given a reply; any other path gets TestServer's 404.
     */
    static final String CONTACT = "/Apps/Faran/contact.php";

    /**
     * Built fresh for each test, since JUnit makes a new instance per test method; setup() takes
     * the activity through create, start and resume.
     */
    ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();

    void Fill(String name, String mail, String content) {
        ((EditText)contact.findViewById(R.id.contactNameEditTex)).setText(name);
        ((EditText)contact.findViewById(R.id.contactMailEditText)).setText(mail);
        ((EditText)contact.findViewById(R.id.contactContentEditTex)).setText(content);
    }

    /** Taps send and waits until the progress dialog has closed. */
    void Send() throws Exception {
        contact.findViewById(R.id.contactSendButtonTextView).performClick();
        // The latest dialog is taken right after the click, so it is the one that send opened;
        // Await drives the main looper until it is dismissed, which happens once the reply has
        // been handled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestServer.Await(() -> !dialog.isShowing()));
    }

    /* * * * * * * * * * * * *
     * Contact
     * * * * * * * * * * * * */

    @Test
    public void SendGivesThreeValuesAndSuccessToast() throws Exception {
        try (TestServer server = new TestServer()) {
            server.Reply(CONTACT, "true\n");
            // A space, non-ASCII letters and an ampersand check that the values are encoded and
            // decode back unchanged; an unencoded & would split the content parameter in two.
            Fill("علی رضا", "a@b.example", "سلام & خداحافظ");
            Send();

            // The first request the server recorded is the form's, parsed so each parameter can be
            // read by name.
            Uri asked = Uri.parse(server.requests.get(0));
            assertEquals("علی رضا", asked.getQueryParameter("name"));
            assertEquals("a@b.example", asked.getQueryParameter("mail"));
            assertEquals("سلام & خداحافظ", asked.getQueryParameter("content"));
            assertEquals("پیام شما با موفقیت ارسال شد", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void EmptyFieldsAreNamedInOrderAndNothingIsSent() {
        // After each click the latest toast is read, so the list holds one message per step; each
        // step fills one more field, so the next empty field is the one named.
        List<String> toasts = new ArrayList<>();
        Fill("", "", "");
        contact.findViewById(R.id.contactSendButtonTextView).performClick();
        toasts.add(ShadowToast.getTextOfLatestToast());
        Fill("name", "", "");
        contact.findViewById(R.id.contactSendButtonTextView).performClick();
        toasts.add(ShadowToast.getTextOfLatestToast());
        Fill("name", "mail", "");
        contact.findViewById(R.id.contactSendButtonTextView).performClick();
        toasts.add(ShadowToast.getTextOfLatestToast());

        assertEquals(List.of("لطفا نام خود را وارد کنید", "لطفا ایمیل را وارد کنید", "لطفا پیامی وارد کنید"), toasts);
        // No dialog was ever shown, so validation stopped every click before a send began.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ErrorReplyGivesErrorToast() throws Exception {
        try (TestServer server = new TestServer()) {
            // A body of "false" instead of the success reply takes the activity's error path.
            server.Reply(CONTACT, "false");
            Fill("name", "mail", "text");
            Send();

            assertEquals("مشکلی پیش آمده", ShadowToast.getTextOfLatestToast());
        }
    }

    /* * * * * * * * * * * * *
     * About
     * * * * * * * * * * * * */

    @Test
    public void AboutShowsTwoTextsAndTheLinkOpens() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView text1 = about.findViewById(R.id.aboutTextView1);
        TextView text2 = about.findViewById(R.id.aboutTextView2);

        assertFalse(text1.getText().toString().isEmpty());
        assertTrue(text2.getMovementMethod() instanceof LinkMovementMethod);
        // getSpans collects the URLSpans over the whole text; clicking the first must start
        // ACTION_VIEW with that same span's URL.
        URLSpan[] links = ((Spanned)text2.getText()).getSpans(0, text2.length(), URLSpan.class);
        links[0].onClick(text2);
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(links[0].getURL(), opened.getDataString());
    }
}
