/*
 * Checks that the first run starts WelcomeLoginActivity and that each of its three buttons leads
 * MainActivity on. The subscriber button must raise the login dialog, the new-user button must
 * start DataCapture, and the non-DSB subscriber button must force a restore of purchases. All
 * three answers reuse the one welcome intent.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.alrefen.imcreader.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 19: the welcome/login choice on the first run and what MainActivity does with each answer. */
public class WelcomeLoginTest extends AccountsAppTest {

    @Test
    public void firstRunAsksAndEachAnswerLeadsOn() throws Exception {
        startApp();
        Intent welcome = started(WelcomeLoginActivity.class);
        assertNotNull("the welcome screen opens on the first run", welcome);

        answer(welcome, R.id.welcome_login_subscriber_button);
        assertEquals(main.getString(R.string.main_dsb_login_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        answer(welcome, R.id.welcome_login_newuser_button);
        assertNotNull("a new reader gets the newsletter form", started(DataCapture.class));

        answer(welcome, R.id.welcome_login_non_dsb_subscriber_button);
        // The restore is detected only by a log message that starts with the forced-restore text.
        assertTrue("an app-store subscriber's purchases are restored", ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("Restoring purchases (force: true)")));
    }

    /** The user taps a button of the welcome screen; its result reaches MainActivity. */
    private void answer(Intent welcome, int button) {
        WelcomeLoginActivity screen = Robolectric.buildActivity(WelcomeLoginActivity.class, welcome).setup().get();
        screen.findViewById(button).performClick();
        // Tapping a button must finish the welcome screen.
        assertTrue(screen.isFinishing());
        // The welcome screen is built apart from main, so its result code is handed back by hand,
        // with no data.
        shadowOf(main).receiveResult(welcome, shadowOf(screen).getResultCode(), null);
    }
}
