/*
 * Shows a scrollable area of page objects that pans in both directions with one finger. The
 * constructor inflates a vertical ScrollView holding a HorizontalScrollView holding panLayout.
 * createContentObjects places the JSON contents into panLayout and sizes it, createNestedObjects
 * loads more objects from a JSON file in the issue folder, and onGlobalLayout adds those after
 * layout and runs the on-load actions one time. dispatchTouchEvent scrolls both views itself from
 * finger movement and forwards only taps and edge moves to the children. removeObjects nulls the
 * view fields, so the object can't scroll or lay out afterwards.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.lang.ref.SoftReference;
import java.util.Map;

public class ScrollingPDFObject extends InteractiveObject
{

    private ScrollView verticalScrollView;
    private HorizontalScrollView horizontalScrollView;
    private RelativeLayout scrollViewContainer, panningRelativeLayout,
            testRelativeLayout;
    private boolean hasBeenAdded = false;
    /**
     * Passed to the parent after each handled event, so by default the parent can't take over the
     * gesture.
     */
    private boolean disallowInterceptTouchEvent = true;
    /**
     * Previous finger position; each move scrolls by the difference from it.
     */
    private float lastX;
    private float lastY;
    private float curX;
    private float curY;
    /**
     * Where the finger went down; compared with the lift point to tell a tap from a pan.
     */
    private float downX;
    private float downY;

    public ScrollingPDFObject(Context context)
    {
        super(context);

        // Inflated without a parent and added to this view at the end; panLayout is found through
        // the nested scroll views, so the layout file must keep that nesting.
        scrollViewContainer = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scrolling_content_layout, null);

        verticalScrollView = (ScrollView) scrollViewContainer.findViewById(R.id.verticalScrollView);
        horizontalScrollView = (HorizontalScrollView) verticalScrollView.findViewById(R.id.horizontalScrollView);
        panningRelativeLayout = (RelativeLayout) horizontalScrollView.findViewById(R.id.panLayout);
        // Over-scroll effects are off, so scrolling stops at the content edges.
        verticalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        horizontalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        testRelativeLayout = new RelativeLayout(this.getContext());
        scrollViewContainer.addView(testRelativeLayout);
        this.addView(scrollViewContainer);

    }

    @Override
    public void createContentObjects()
    {

        // The object size times objectScale, e.g. 400x300 at scale 1.5 gives a 600x450 patch for
        // the contents to be laid out in.
        int width = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
        int height = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
        PDFPatch contentsPatch = new PDFPatch(0, 0, width, height);
        contentObjectList = new JsonHelper().getObjects(getContext(), objectJson.get("contents").getAsJsonObject(), contentsPatch);

        if (contentObjectList != null && contentObjectList.size() > 0)
        {
            int right = 0, bottom = 0;
            for (InteractiveObject pdfObject : contentObjectList)
            {
                // reference.get() is read straight after creation while pdfObject still holds the
                // object, so it can't be null in this loop.
                SoftReference<InteractiveObject> reference = new SoftReference<InteractiveObject>(pdfObject);
                reference.get().addClickDelegate(objectDelegate);
                softContentList.add(reference);
                panningRelativeLayout.addView(reference.get());
                // right and bottom track the furthest edge, e.g. an object at x=500 with width 200
                // raises right to 700.
                right = Math.max(right, Math.round(pdfObject.getX()) + pdfObject.getLayoutParams().width);
                bottom = Math.max(bottom, Math.round(pdfObject.getY()) + pdfObject.getLayoutParams().height);
            }
            // setX/setY only move the contents, so panLayout would measure them all at 0,0: it
            // takes the size up to their furthest edges, and both scroll views reach all of it.
            panningRelativeLayout.setMinimumWidth(right);
            panningRelativeLayout.setMinimumHeight(bottom);
        }
    }

    @Override
    public void createNestedObjects()
    {

        // Nothing is loaded while there is no current issue id.
        if (IssuePDF.getInstance().getIssueId() != null)
        {
            String id = IssuePDF.getInstance().getIssueId().toString();
            String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
            String name = objectJson.get("objectJson").getAsString();
            String filePath = basePath + ("/" + name).replace("//", "/");
            // Only a path containing json is parsed, and only when patch is set, since the nested
            // objects are laid out in that patch.
            if (filePath.contains("json") && patch != null)
            {
                nestedObjectList = new JsonHelper().getObjects(getContext(), filePath, patch);
                if (nestedObjectList != null && nestedObjectList.size() > 0)
                {
                    for (InteractiveObject pdfObject : nestedObjectList)
                    {
                        // Nested objects are only collected here; onGlobalLayout adds them to
                        // panLayout later.
                        SoftReference<InteractiveObject> reference = new SoftReference<>(pdfObject);
                        reference.get().addClickDelegate(objectDelegate);
                        softNestedList.add(reference);
                    }
                }
            }

        }

    }

    /**
     * Adds the nested objects to the panning layout and runs the on-load actions once.
     */
    @Override
    public void onGlobalLayout()
    {
        if (!addedNestedObjects)
        {
            if (softNestedList != null && softNestedList.size() > 0)
            {
                for (SoftReference<InteractiveObject> reference : softNestedList)
                {
                    if (reference.get() != null && reference.get().isVisible())
                    {
                        // onGlobalLayout runs on every layout pass. The parent check stops an
                        // object from being added twice, and hidden objects are skipped.
                        if (reference.get().getParent() == null)
                        {
                            panningRelativeLayout.addView(reference.get());
                            reference.get().addClickDelegate(objectDelegate);
                        }
                    }
                }
            }
        }
        /**
         * Execute OnLoad JSON behaviours
         */
        if (!onLoadCalled)
        {
            // Each entry is turned into an EventAction with Gson and passed to objectDelegate;
            // onLoadCalled is set either way, so entries met while the delegate is null are not
            // run later.
            JsonObject onLoadActions = getOnLoadActionJson();
            if (onLoadActions != null && onLoadActions.entrySet().size() > 0)
            {
                Gson gson = new Gson();
                for (Map.Entry<String, JsonElement> action : onLoadActions.entrySet())
                {
                    EventAction eventAction = gson.fromJson(action.getValue(), EventAction.class);
                    if (eventAction != null && objectDelegate != null)
                    {
                        objectDelegate.processEventAction(eventAction);
                    }
                }
            }
            onLoadCalled = true;
        }

    }

    @Override
    public void setLayout()
    {
        // Both size keys must be present and non-null, or the layout params stay as they were.
        if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && !objectJson.get("objectWidth").isJsonNull()
                && !objectJson.get("objectHeight").isJsonNull())
        {
            int width = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
            int height = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
            this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }

    }

    @Override
    public void removeObjects()
    {
        // Nested objects are torn down first, each through its own removeObjects and
        // removeAllViews; references already cleared are skipped.
        if (nestedObjectList != null && nestedObjectList.size() > 0)
        {

            if (softNestedList != null && softNestedList.size() > 0)
            {

                for (SoftReference<InteractiveObject> softReference : softNestedList)
                {
                    if (softReference.get() != null)
                    {
                        softReference.get().removeObjects();
                        softReference.get().removeAllViews();
                    }

                }

            }
            nestedObjectList.clear();

            scrollViewContainer.removeAllViews();
        }

        // The container fields are nulled whether or not nested objects existed.
        scrollViewContainer = null;
        panningRelativeLayout = null;
        verticalScrollView = null;
        horizontalScrollView = null;
        super.removeObjects();
    }

    /**
     * Remove views from memory.
     */
    @Override
    public void removeAllViews()
    {

        removeObjects();
        if (scrollViewContainer != null)
        {
            scrollViewContainer.destroyDrawingCache();
            scrollViewContainer.removeAllViewsInLayout();
            scrollViewContainer.removeAllViews();
            scrollViewContainer = null;
            horizontalScrollView.removeAllViews();
            verticalScrollView.removeAllViews();
            horizontalScrollView = null;
            verticalScrollView = null;
            panningRelativeLayout.removeAllViews();
            panningRelativeLayout.destroyDrawingCache();
            panningRelativeLayout.removeAllViews();
            panningRelativeLayout = null;
            testRelativeLayout.destroyDrawingCache();
            testRelativeLayout.removeAllViewsInLayout();
            testRelativeLayout.removeAllViews();
        }
        super.removeAllViews();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean result = true;
        switch (event.getAction())
        {
            // The down is recorded but not passed to the children, so a pan never starts a click
            // in them.
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                curX = event.getX();
                curY = event.getY();
                // Both scroll views get the full delta; ScrollView only moves vertically and
                // HorizontalScrollView only horizontally, so together they pan diagonally. E.g. a
                // move from (200,300) to (180,320) scrolls by (20,-20).
                verticalScrollView.scrollBy((int) (lastX - curX), (int) (lastY - curY));
                horizontalScrollView.scrollBy((int) (lastX - curX), (int) (lastY - curY));
                lastX = curX;
                lastY = curY;
                // at a horizontal edge the event is passed on to the children
                if (horizontalScrollView.getScrollX() <= 0 || horizontalScrollView.getScrollX() + horizontalScrollView.getWidth() >= panningRelativeLayout.getWidth())
                {
                    // At a horizontal edge, e.g. scrollX 0, or 700 or more for a 1500 wide
                    // panLayout in an 800 wide view, the move goes to the children through normal
                    // dispatch and returns early.
                    if (getParent() != null)
                    {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return super.dispatchTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                curX = event.getX();
                curY = event.getY();
                verticalScrollView.scrollBy((int) (lastX - curX), (int) (lastY - curY));
                horizontalScrollView.scrollBy((int) (lastX - curX), (int) (lastY - curY));
                // A finger lifted where it went down is a tap: the objects under it get its down
                // and up, so their click delegates run. A pan does not reach them.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // E.g. with a slop of 16 px, a lift 10 px from the down point is a tap, while 20
                // px counts as a pan.
                if (Math.abs(curX - downX) < slop && Math.abs(curY - downY) < slop)
                {
                    // A copy of the up event relabelled as a down is sent first, because the real
                    // down was never dispatched; recycle returns the copy to the pool.
                    MotionEvent down = MotionEvent.obtain(event);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.dispatchTouchEvent(down);
                    down.recycle();
                    super.dispatchTouchEvent(event);
                }

                break;
            default:
                break;
        }
        // Sent after every event handled in the switch, apart from the edge move that returned
        // early.
        if (getParent() != null)
        {
            getParent().requestDisallowInterceptTouchEvent(disallowInterceptTouchEvent);
        }
        return result;
    }
}
