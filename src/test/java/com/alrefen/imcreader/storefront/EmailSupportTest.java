/*
 * Opens the support email entry from the menu, confirms its dialog, and inspects the mail handed
 * to the chooser. It checks the recipient taken from the support_email resource and the two zip
 * attachments: the first holds the app log and the second the system details dump. unzip reads
 * only the first entry of each zip, as UTF-8.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import com.alrefen.imcreader.R;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;
import org.junit.Test;

/** Job 25: email support from the menu: a mail to support with the app's log and the device details attached. */
public class EmailSupportTest extends AccountsAppTest {

    @Test
    public void theSupportMailCarriesTheLog() throws Exception {
        startApp();
        chooseMenu(R.string.support_email_title);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser does not start at once; the one-slot array lets the lambda keep the intent
        // it found.
        settleUntil(() -> (chooser[0] = startedAction(Intent.ACTION_CHOOSER)) != null);

        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {main.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attachments.size());
        assertTrue(unzip(attachments.get(0)).contains("MainActivity ~ Feed processed"));
        assertTrue(unzip(attachments.get(1)).contains("***** System Details Dump *****"));
    }

    private static String unzip(Uri zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            // Moves the stream onto the first entry; readAllBytes then reads until that entry
            // ends.
            in.getNextEntry();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
