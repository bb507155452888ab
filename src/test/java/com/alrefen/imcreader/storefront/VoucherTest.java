/*
 * Drives the voucher menu through the app's own dialogs and checks both the outgoing request and
 * the dialog that follows it. Each test starts the app, fills in and confirms the prompt through
 * redeem, and then waits until the prompt is no longer the latest dialog before asserting. The
 * second test first gives the voucher endpoint a reply through Stub.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.alrefen.imcreader.R;
import org.junit.Test;
import stub.Stub;

/** Job 21: a voucher code entered in the app goes to the voucher server and its answer is shown. */
public class VoucherTest extends AccountsAppTest {

    @Test
    public void aVoucherCodeIsRedeemedAndTheAnswerShown() throws Exception {
        startApp();
        AlertDialog prompt = redeem("welcome2026");
        // Compares by identity, so the wait ends as soon as any dialog other than the prompt is
        // the latest one.
        settleUntil(() -> latestDialog() != prompt);
        // The code typed in lower case is expected in the query upper-cased, next to the
        // publication id.
        assertTrue(Stub.requests().contains(
                "GET https://services.apps.publisher.example/voucher/?vouchercode=WELCOME2026&publicationid=5001"));
        assertEquals("Thank you: your voucher has been accepted.", dialogMessage());
    }

    @Test
    public void anAnswerWithoutAMessageIsReportedAsAFailure() throws Exception {
        startApp();
        // A 503 whose JSON body carries no message must lead to the app's own failure string.
        Stub.put("https://services.apps.publisher.example/voucher/", 503, "application/json", "{}".getBytes());
        AlertDialog prompt = redeem("welcome2026");
        settleUntil(() -> latestDialog() != prompt);
        assertEquals(main.getString(R.string.main_voucher_failed), dialogMessage());
    }

    private AlertDialog redeem(String code) {
        chooseMenu(R.string.main_menu_voucher);
        AlertDialog prompt = latestDialog();
        findEditText(prompt.getWindow().getDecorView()).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    /**
     * Searches the view tree depth first and returns the first EditText, or null if there is none,
     * so the prompt's field is found without its id.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
