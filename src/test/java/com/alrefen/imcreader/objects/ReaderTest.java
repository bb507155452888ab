package com.alrefen.imcreader.objects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.alrefen.imcreader.AppTest;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import java.io.File;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the page-object tests: the app is started, sample issue 101 is downloaded from the shelf and
 * opened in the reader, as a user does; its first page holds one object of each type.
 */
public abstract class ReaderTest extends AppTest {
    protected RendererActivity reader;

    /** Starts the app, downloads issue 101, taps View and waits until the first page's objects are there. */
    protected RendererActivity openIssue101() throws Exception {
        playMediaFiles();
        startApp();
        settleUntil(() -> cellButton(101) != null);
        cellButton(101).performClick();
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(cellButton(101).getText().toString()));
        cellButton(101).performClick();
        reader = next(RendererActivity.class);
        settleUntil(() -> reader.findViewById(105) != null && reader.findViewById(105).getWidth() > 0);
        return reader;
    }

    /** The activity of that type started last (with startActivity), created and shown as the system would. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle(100);
        return next;
    }

    /** The next started intent that matches (the app's other screens, e.g. the welcome screen, are skipped). */
    protected Intent started(Predicate<Intent> which) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (which.test(intent)) return intent;
        }
        throw new AssertionError("no such activity was started");
    }

    /** A finger down and up at the middle of the view, sent to its window as the screen would. */
    protected void tap(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(100);
    }

    /** The device's media service: a data source naming an existing file plays (1 s, as the sample clips). */
    static void playMediaFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            return new File(name.replace("file://", "")).isFile() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
        });
    }

    protected TextView cellButton(long issueId) {
        View cell = main.allIssuesFragment.getView().findViewWithTag(String.valueOf(issueId));
        return cell == null ? null : (TextView) cell.findViewById(R.id.gridItemButton);
    }
}
