package com.alrefen.imcreader.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The rules the page objects rest on, with objects built as the reader builds them (JsonHelper.getObjects). */
public class ObjectRulesTest extends ReaderTest {

    @Test
    public void eventActionsShowAndHideGroupsAndFollowUris() throws Exception {
        openIssue101();
        View box = reader.findViewById(101);
        ObjectDelegate page = ReflectionHelpers.getField(box, "objectDelegate");
        page.processEventAction(action("{'action':'hideGroup','groupId':7,'transitionDuration':0}"));
        assertEquals(View.INVISIBLE, box.getVisibility());
        page.processEventAction(action("{'action':'showGroup','groupId':7,'transitionDuration':0}"));
        assertEquals(View.VISIBLE, box.getVisibility());
        page.processEventAction(action("{'action':'uriString','uriString':'%7B%22page%22%3A2%7D'}"));
        assertEquals(2, reader.getViewPager().getCurrentItem());
        page.processEventAction(action("{'action':'uriString','uriString':'{\"direction\":\"left\"}'}"));
        assertEquals(1, reader.getViewPager().getCurrentItem());
        page.processEventAction(action("{'action':'uriString','uriString':'{\"exitIssue\":1}'}"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void anObjectWithoutInteractionIgnoresTaps() throws Exception {
        openIssue101();
        InteractiveObject box = build("{'0':{'type':'box','objectId':120,'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'userInteractionEnabled':0,'onTap':{'0':{'action':'hideObject','objectId':102,'transitionDuration':0}}}}");
        tap(box);
        assertEquals(View.VISIBLE, reader.findViewById(102).getVisibility());
    }

    @Test
    public void largeImagesAreDrawnInTilesOfTheirOwnSize() throws Exception {
        openIssue101();
        InteractiveObject image = build("{'0':{'type':'png','objectId':121,'alpha':1,'objectWidth':1200,'objectHeight':1100,"
                + "'backgroundPath':'sections/img/big.png'}}");
        ViewGroup tiles = (ViewGroup) image.getChildAt(0);
        settleUntil(() -> tiles.getChildCount() == 4);
        int[][] sizes = new int[4][];
        for (int i = 0; i < 4; i++) {
            View tile = tiles.getChildAt(i);
            sizes[i] = new int[] {(int) tile.getX(), (int) tile.getY(), tile.getLayoutParams().width, tile.getLayoutParams().height};
        }
        java.util.Arrays.sort(sizes, (a, b) -> a[1] != b[1] ? a[1] - b[1] : a[0] - b[0]);
        assertEquals("[[0, 0, 1024, 1024], [1024, 0, 176, 1024], [0, 1024, 1024, 76], [1024, 1024, 176, 76]]",
                java.util.Arrays.deepToString(sizes));
    }

    @Test
    public void rotatingImagesStepWithTheFingerAndWrapAround() throws Exception {
        openIssue101();
        InteractiveObject spin = build("{'0':{'type':'360','objectId':122,'alpha':1,'objectWidth':200,'objectHeight':150,"
                + "'fullScreenOnly':0,'loop':0,'images':{'0':{'path':'sections/img/a.png'},'1':{'path':'sections/img/b.png'}}}}");
        drag(spin, 10);
        assertEquals(1, (int) ReflectionHelpers.getField(spin, "currentImage"));
        drag(spin, 10);
        assertEquals(0, (int) ReflectionHelpers.getField(spin, "currentImage"));

        Intent intent = new Intent(reader, FullScreenRotatingImage.class)
                .putExtra("JSON_STRING", "{\"images\":{\"0\":{\"path\":\"sections/img/a.png\"}}}");
        Activity full = Robolectric.buildActivity(FullScreenRotatingImage.class, intent).setup().get();
        assertEquals(0, (int) ReflectionHelpers.getField(full, "currentImage"));
        assertNotNull(((ImageView) ReflectionHelpers.getField(full, "imageView")).getDrawable());
    }

    @Test
    public void anHtmlWidgetThatIsAUrlLoadsTheUrl() throws Exception {
        openIssue101();
        InteractiveObject html = build("{'0':{'type':'htmlwidget','objectId':123,'alpha':1,'objectWidth':200,'objectHeight':100,"
                + "'isUrl':1,'fullScreen':0,'path':'http://feeds.publisher.example/about.html'}}");
        settle(100);
        assertEquals("http://feeds.publisher.example/about.html", shadowOf((WebView) html.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void inlineAudioWithoutLoopPlays() throws Exception {
        openIssue101();
        build("{'0':{'type':'audio','objectId':124,'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'autoPlay':1,'showControls':0,'loop':0,'path':'sections/media/song.mp3'}}");
        MediaPlayer player = ReflectionHelpers.getField(reader, "audioPlayer");
        assertTrue(player.isPlaying());
    }

    @Test
    public void inlineAudioIsReleasedAfterItsEnd() throws Exception {
        openIssue101();
        String clip = "{'0':{'type':'audio','objectId':124,'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'autoPlay':1,'showControls':0,'loop':0,'path':'sections/media/song.mp3'}}";
        build(clip);
        MediaPlayer ended = ReflectionHelpers.getField(reader, "audioPlayer");
        settle(1500);
        assertFalse(ended.isPlaying());
        build(clip);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
    }

    /** Builds the objects as the reader does and puts the first on page 1 beside the sample's objects. */
    private InteractiveObject build(String objects) throws Exception {
        View box = reader.findViewById(101);
        JsonObject json = new JsonParser().parse(objects).getAsJsonObject();
        InteractiveObject object = new JsonHelper().getObjects(reader, json, new PDFPatch()).get(0);
        object.addClickDelegate(ReflectionHelpers.getField(box, "objectDelegate"));
        ((ViewGroup) box.getParent()).addView(object);
        settle(100);
        return object;
    }

    private static EventAction action(String json) {
        return new Gson().fromJson(json, EventAction.class);
    }

    /** A finger put down at x=0 inside the object and moved to each x. */
    private void drag(View v, int... xs) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        for (int x : xs) v.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xs[xs.length - 1], 10, 0));
        settle(50);
    }
}
