/*
 * Drives the newsletter form end to end through the storefront menu. openForm picks the menu
 * entry, checks that DataCapture was started, and builds that activity from the started intent;
 * register fills the three fields and presses Register. Posts are read back from Stub's request
 * log, keeping only those that begin with FORM, so other requests made during startApp never
 * count. Outcomes are judged through the preference flags datacapturesent, dataformcaptured and
 * datacaptureremindmedate, through the stored form-data rows, and through
 * DataCapture.shouldShowDataCaptureCheck.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import stub.Stub;

/** Job 18: the newsletter form (DataCapture), its checks, its post, its timing and the resend of a failed post. */
public class DataCaptureTest extends AccountsAppTest {

    /**
     * Prefix of a logged form post: the method, the URL and the space before the rest, so
     * startsWith matches only posts to this address.
     */
    private static final String FORM = "POST https://forms.example/datacapture_v3.php ";

    @Test
    public void newsletterFromTheMenuPostsTheForm() throws Exception {
        startApp();
        DataCapture form = openForm();
        register(form, "Ada", "Lovelace", "ada@example-press.org");
        assertTrue(form.isFinishing());

        // The post does not finish at once, so formPosts could still be empty if it were read
        // before datacapturesent turns true.
        settleUntil(() -> OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("datacapturesent"));
        String post = formPosts().get(0);
        // The body is URL-encoded, so the @ appears as %40. The publication value is the app_id
        // string resource.
        assertTrue(post, post.contains("firstname=Ada") && post.contains("lastname=Lovelace")
                && post.contains("email=ada%40example-press.org") && post.contains("publication=" + main.getString(R.string.app_id)));
        assertFalse("a sent form is not shown again", DataCapture.shouldShowDataCaptureCheck());
    }

    @Test
    public void missingNamesAndABadEmailAreNamedAndNothingIsSent() throws Exception {
        startApp();
        DataCapture form = openForm();
        register(form, "", "Lovelace", "ada.example.org");

        // Both problems go into the one label: the invalid email first, then the empty first name.
        // The last name was given, so it must not be named.
        String error = ((TextView) form.findViewById(R.id.dataCaptureTextLabel1)).getText().toString();
        assertTrue(error, error.startsWith("You have entered an invalid email address") && error.contains("First name"));
        assertFalse(error, error.contains("Last name"));
        assertFalse(form.isFinishing());
        // Allows time for any post to go out before asserting that none did.
        settle(300);
        assertTrue(formPosts().isEmpty());
    }

    @Test
    public void aFailedPostIsQueuedAndSentWithTheNextRegistration() throws Exception {
        startApp();
        // A 500 answer for the form address makes the first post fail.
        Stub.put("https://forms.example/datacapture_v3.php", 500, "text/plain", "down".getBytes());
        register(openForm(), "Ada", "Lovelace", "ada@example.org");
        // dataformcaptured true while datacapturesent stays false marks a form that was captured
        // but not sent. Its details are kept as the first form-data row.
        settleUntil(() -> OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("dataformcaptured"));
        assertFalse(OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("datacapturesent"));
        assertEquals("ada@example.org", OrmLiteDataCaptureFormDataDAO.getInstance().getFormData().get(0).getEmailAddress());

        // Once the stub is cleared, the second registration's post can succeed.
        Stub.clear();
        register(openForm(), "Ada", "King", "ada.king@example.org");
        settleUntil(() -> OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("datacapturesent"));
        // Only one post goes out, and it carries the address queued by the failed attempt rather
        // than ada.king's.
        assertEquals(1, formPosts().size());
        assertTrue("the queued details are sent", formPosts().get(0).contains("email=ada%40example.org"));
    }

    @Test
    public void remindMeShowsTheFormAgainAfterAWeekAndNoThanksNever() throws Exception {
        startApp();
        OrmLitePreferenceDAO prefs = OrmLitePreferenceDAO.getInstance();
        // Right after startApp the check is false; the assertion message ties this to the welcome
        // screen standing for the first showing.
        assertFalse("the welcome screen stands for the first showing", DataCapture.shouldShowDataCaptureCheck());

        openForm().findViewById(R.id.dataCaptureRemindMeButton).performClick();
        // The remind date is stored as a string of whole seconds since the epoch.
        long due = Long.parseLong(prefs.prefsFieldStringValue("datacaptureremindmedate"));
        // 604800 = 7 × 24 × 3600, so the date falls one week after the click. The 5-second
        // tolerance absorbs the time between the click and this line.
        assertEquals(System.currentTimeMillis() / 1000 + 604800, due, 5);
        main.showDataCaptureScreen(true);
        assertNull("not yet due", started(DataCapture.class));

        // A date one second in the past makes the reminder due.
        prefs.insertPrefsFieldStringValue("datacaptureremindmedate", String.valueOf(System.currentTimeMillis() / 1000 - 1));
        main.showDataCaptureScreen(true);
        assertNotNull("due", started(DataCapture.class));

        // A value that is not a number must read as not due rather than throw.
        prefs.insertPrefsFieldStringValue("datacaptureremindmedate", "next week");
        assertFalse("an unreadable date is not due", DataCapture.shouldShowDataCaptureCheck());

        // No Thanks outranks a past-due reminder: even with the date pushed back into the past,
        // the check stays false.
        openForm().findViewById(R.id.dataCaptureNoThanksButton).performClick();
        prefs.insertPrefsFieldStringValue("datacaptureremindmedate", String.valueOf(System.currentTimeMillis() / 1000 - 1));
        assertFalse(DataCapture.shouldShowDataCaptureCheck());
    }

    /**
     * Fails the test if the menu entry did not start DataCapture. setup runs the activity through
     * its creation lifecycle so that its views exist.
     */
    private DataCapture openForm() {
        chooseMenu(R.string.main_menu_newsletter);
        Intent intent = started(DataCapture.class);
        assertNotNull("the newsletter form is started", intent);
        return Robolectric.buildActivity(DataCapture.class, intent).setup().get();
    }

    /**
     * All three fields are set before the click because Register reads them when it is pressed.
     */
    private static void register(DataCapture form, String first, String last, String email) {
        ((EditText) form.findViewById(R.id.dataCaptureFirstName)).setText(first);
        ((EditText) form.findViewById(R.id.dataCaptureLastName)).setText(last);
        ((EditText) form.findViewById(R.id.dataCaptureEmailAddress)).setText(email);
        form.findViewById(R.id.dataCaptureRegisterButton).performClick();
    }

    private static List<String> formPosts() {
        // Keeps only requests to the form address, in the order Stub recorded them.
        return Stub.requests().stream().filter(r -> r.startsWith(FORM)).collect(Collectors.toList());
    }
}
