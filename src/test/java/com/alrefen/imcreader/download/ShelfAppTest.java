package com.alrefen.imcreader.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import com.alrefen.imcreader.AppTest;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import org.junit.After;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Stub;

/** Base of the shelf tests: the app from its start, with the cells of the issue grid at hand. */
public abstract class ShelfAppTest extends AppTest {

    @After
    public void forgetServerChanges() {
        Stub.clear();
    }

    protected View cell(long issueId) {
        return main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId));
    }

    protected TextView button(long issueId) {
        View cell = cell(issueId);
        return cell == null ? null : (TextView) cell.findViewById(R.id.gridItemButton);
    }

    protected View cover(long issueId) {
        return cell(issueId).findViewById(R.id.gridItemImage);
    }

    protected String label(long issueId) {
        TextView b = button(issueId);
        return b == null ? null : b.getText().toString();
    }

    protected Issue issue(long issueId) {
        return OrmLiteIssueDAO.getInstance().getIssueFresh(issueId);
    }

    protected Download issuePackage(long issueId) {
        return OrmLiteDownloadDAO.getInstance().getDownload(issue(issueId).getIssuePackageId());
    }

    /** Taps the issue's button on the shelf once it is there. */
    protected void tapButton(long issueId) throws Exception {
        settleUntil(() -> button(issueId) != null);
        button(issueId).performClick();
    }

    /** Taps the issue's button on the shelf and waits for its View label. */
    protected void download(long issueId) throws Exception {
        tapButton(issueId);
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(label(issueId)) && issue(issueId).getDownloaded());
    }

    /** The latest screen of that class started for a result since the last call (others are passed over), or null. */
    protected IntentForResult started(Class<?> screen) {
        IntentForResult r;
        while ((r = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(screen.getName())) {
                return r;
            }
        }
        return null;
    }

    /** Presses a button of the dialog on screen. */
    protected void answer(int whichButton) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(whichButton).performClick();
        settle(100);
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
