package com.alrefen.imcreader.storefront;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alrefen.imcreader.AppTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Stub;

/** Base of the tests of issue 8's jobs: the app from its start, its options menu, dialogs and started screens. */
public abstract class AccountsAppTest extends AppTest {

    @After
    public void clearServerRoutes() {
        Stub.clear();
    }

    /** Chooses the options-menu item with that title, as the user would. */
    protected void chooseMenu(int titleRes) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(main.getString(titleRes))) {
                main.onOptionsItemSelected(item);
                return;
            }
        }
        fail("no menu item " + main.getString(titleRes));
    }

    /** The next activity MainActivity started of that class, skipping others; null if none. */
    protected Intent started(Class<?> activityClass) {
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName())) return i;
        }
        return null;
    }

    /** The next activity MainActivity started for that action, skipping others; null if none. */
    protected Intent startedAction(String action) {
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /** The texts shown in a view tree. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }
}
