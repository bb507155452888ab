/*
 * Builds one page of a PDF issue as an inflated layout with two stacked containers sized to the
 * page scaled to fit the screen. The interactive layer turns taps into followed links. The object
 * layer holds interactive objects read from the issue's JSON for that page. showInteractiveLayer
 * and hideInteractiveLayer add and remove those objects, and objectsLoaded keeps them from being
 * added twice. Each added object reports its event actions back through processEventAction, which
 * shows, hides or fades objects and groups or opens a URI.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.ClickDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;
import com.artifex.mupdfdemo.LinkInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BasePageView implements ClickDelegate, ObjectDelegate{

protected View view;

public int page;
public int position;
protected RelativeLayout interactiveContainer;
protected RelativeLayout objectContainer;
/**
 * List returned by JsonHelper for this page; removeObjects only detaches anything while it has
 * entries.
 */
protected ArrayList<InteractiveObject> nestedObjectList;
protected AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;
protected RendererActivity rendererActivity;
/**
 * When true, showInteractiveLayer and hideInteractiveLayer do nothing.
 */
protected boolean rotatePage = false;
/**
 * Set by addObjects before it loads and reset by removeObjects, so a second addObjects does not
 * add the same objects again.
 */
protected boolean objectsLoaded = false;
/**
 * Objects that were actually added to objectContainer; removeObjects walks this list to detach and
 * empty them.
 */
protected ArrayList<InteractiveObject> softObjectList = new ArrayList<InteractiveObject>();
protected int currentPage = 0;



public BasePageView(Activity activity, LayoutInflater inflater, ViewGroup container, int currentPage)
    {
        // Inflated without attaching to container; getViewLayoutId is called from the constructor,
        // so a subclass override runs before that subclass's own fields are initialised and must
        // not depend on them.
        view = inflater.inflate(getViewLayoutId(), container, false);
        view.setId(page);
        this.currentPage = currentPage;
        // The activity has to be a RendererActivity; any other type fails this cast.
        rendererActivity = (RendererActivity)activity;
    }

public View getView()
{
    return view;
}

protected void setupView()
{

    // Either container may be missing from the layout; every use of them checks for null.
    interactiveContainer = (RelativeLayout)view.findViewById(R.id.interactiveContainer);
    objectContainer = (RelativeLayout)view.findViewById(R.id.objectContainer);
    setViewLayoutParameters();
    if (interactiveContainer != null)
    {
        interactiveContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only touches that no object took arrive here; a drag is taken over by the pager.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    pageTapped(event.getX(), event.getY());
                // Returning true keeps the whole gesture on this layer, so the ACTION_UP of the
                // same touch is delivered here.
                return true;
            }
        });
    }
}

/**
 * A tap at (x, y) on the interactive layer, which is the page scaled to the screen.
 */
protected void pageTapped(float x, float y)
{
    // Container width over page width gives screen pixels per page unit; dividing the tap
    // coordinates by it maps them back into the page units that the link rectangles use.
    float scale = interactiveContainer.getWidth() / IssuePDF.getInstance().getWidth(page, position);
    followLinkAt(page, x / scale, y / scale);
}

/**
 * Follows the link of the page that holds (x, y), in page units. On an issue without a manifest a
 * tap outside any link shows or hides the scrubber and the action bar.
 */
protected void followLinkAt(int linkPage, float x, float y)
{
    LinkInfo[] links = IssuePDF.getInstance().getLinks(linkPage, position);
    // A null link array is treated as no links.
    for (int i = 0; links != null && i < links.length; i++)
    {
        // The first link whose rectangle holds the point wins; an overlapping link later in the
        // array is not followed.
        if (links[i].rect.contains(x, y))
        {
            IssuePDF.getInstance().followLink(links[i]);
            return;
        }
    }
    if (!IssuePDF.getInstance().getIssue().isManifest())
        rendererActivity.toggleRendererScrubber();
}

// Sizes both containers to the page scaled to fit the screen, keeping its aspect ratio
protected void setViewLayoutParameters()
{

    if (rendererActivity != null)
    {
        int width = SupportUtilities.getScreenWidth(rendererActivity);
        int height = SupportUtilities.getScreenHeight(rendererActivity);
        float pdfWidth = IssuePDF.getInstance().getWidth(page, position);
        float pdfHeight = IssuePDF.getInstance().getHeight(page, position);
        // Example: a 1080x1920 screen and a 600x800 page give min(1.8, 2.4) = 1.8, so both
        // containers become 1080x1440 and the page fills the width.
        float scale = Math.min(width / pdfWidth, height / pdfHeight);
        float screenWidth = scale * pdfWidth;
        float screenHeight = scale * pdfHeight;
    // A zero page size leaves the layout params untouched.
    if (screenWidth > 0 && screenHeight > 0)
    {
        if (interactiveContainer != null)
        {
            RelativeLayout.LayoutParams interactiveLayoutParams = (RelativeLayout.LayoutParams)interactiveContainer.getLayoutParams();
            if (interactiveLayoutParams != null)
            {
                interactiveLayoutParams.width = (int) screenWidth;
                interactiveLayoutParams.height = (int) screenHeight;
                interactiveContainer.setLayoutParams(interactiveLayoutParams);
            }
        }
        if (objectContainer != null)
        {
            RelativeLayout.LayoutParams objectLayoutParams = (RelativeLayout.LayoutParams)objectContainer.getLayoutParams();
            if (objectLayoutParams != null)
            {
                objectLayoutParams.width = (int) screenWidth;
                objectLayoutParams.height = (int) screenHeight;
                objectContainer.setLayoutParams(objectLayoutParams);
            }
        }
    }
    }

}




public void cancelRunningTask()
{

    if (loadObjectsTask != null)
    {
        // Only a task that has not finished is cancelled, with interruption allowed; the reference
        // is dropped in every case, so a second call does nothing.
        if(loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING)
        {
            loadObjectsTask.cancel(true);
        }
        loadObjectsTask = null;
    }
}

public void removeObjects()
{

    // Nothing is detached unless nestedObjectList has entries, but objectsLoaded is reset either
    // way so the next addObjects loads again.
    if (nestedObjectList != null && nestedObjectList.size() > 0)
    {
        if (softObjectList != null && softObjectList.size() > 0)
        {
            for (InteractiveObject object : softObjectList)
            {
                    if (object != null)
                    {
                        if (objectContainer != null)
                        {
                            // Each object is detached from the object layer, then emptied of its
                            // own nested objects and child views.
                            objectContainer.removeView(object);
                        }
                        object.removeObjects();
                        object.removeAllViews();
                        object.destroyDrawingCache();
                    }
            }
            softObjectList.clear();
        }
        nestedObjectList.clear();
    }
    objectsLoaded = false;
}

public void cleanUp()
{

    if (objectContainer != null)
    {
    // removeObjects runs first because it needs objectContainer, which is nulled just after.
    removeObjects();
    objectContainer.invalidate();
    objectContainer.destroyDrawingCache();
    objectContainer.removeAllViewsInLayout();
    objectContainer.removeAllViews();
    objectContainer = null;
    }
    if (interactiveContainer != null)
    {
        interactiveContainer.invalidate();
        interactiveContainer.destroyDrawingCache();
        interactiveContainer.removeAllViewsInLayout();
        interactiveContainer.removeAllViews();
        interactiveContainer = null;
    }
    if (view != null)
    {
        view.clearFocus();
        view.destroyDrawingCache();
        // From here on getView returns null.
        view = null;
    }
      System.gc();
}

protected int getViewLayoutId()
{
    // Subclasses can override this to inflate another layout; taps and objects are only handled if
    // it holds views with the ids interactiveContainer and objectContainer.
    return R.layout.single_page_fragment;
}

@Override
public void processEventAction(EventAction action)
{
    // Unknown action types and "transitionDuration" do nothing; a null action type throws, as any
    // switch on a null string does.
    switch (action.getActionType())
    {
        case "showObject":
            this.showObject(action);
            break;
        case "hideObject":
            this.hideObject(action);
            break;
        case "showGroup":
            this.showGroup(action);
            break;
        case "hideGroup":
            this.hideGroup(action);
            break;
        case "showObjectHideGroup":
            // The group is hidden before the object is shown, so an object that belongs to that
            // group still ends up visible.
            this.hideGroup(action);
            this.showObject(action);
            break;
        case "uriString":
            this.navigateAction(action);
            break;
        case "transitionDuration":
            break;
    }
}

public void addObjects(PDFPatch aPatch)
{

    // The flag is set before the manifest and page checks, so a page without objects is not
    // checked again until removeObjects resets it.
    if (!objectsLoaded)
    {
        if (objectContainer != null)
        {
            objectsLoaded = true;
            if (IssuePDF.getInstance().getIssue().isManifest() && IssuePDF.getInstance().hasObjects(page, position))
            {
                aPatch.position = position;
                if (aPatch != null && objectContainer != null)
                {
                    // Object scale is screen pixels per page unit (object layer width over page
                    // width) multiplied by the patch's own scale.
                    aPatch.objectScale = (objectContainer.getWidth() / IssuePDF.getInstance().getWidth(page,position)) * aPatch.scale;
                }
                JsonHelper jsonHelper = new JsonHelper();
                // The page's object JSON is parsed here on the calling thread.
                nestedObjectList =  jsonHelper.getObjects(rendererActivity, IssuePDF.getInstance().getObjectJsonPathForPage(page, position), aPatch);
                if (nestedObjectList != null)
                {
                    for (InteractiveObject object : nestedObjectList)
                    {
                        if (object != null)
                        {
                            // Registering this page as delegate sends each object's event actions
                            // back into processEventAction.
                            object.addClickDelegate(this);
                            softObjectList.add(object);
                            objectContainer.addView(object);
                        }
                    }
                }

            }
        }
    }
}

protected void showObject(EventAction action)
{
    SoftReference<InteractiveObject> object = new SoftReference<InteractiveObject>((InteractiveObject)objectContainer.findViewById(action.getObjectId()));
    if (object.get() != null)
    {
        // The object is made visible and faded in from transparent to its own visible alpha; the
        // duration is given in seconds and converted to milliseconds, so 0.5 becomes 500 ms.
        AlphaAnimation animation = new AlphaAnimation(0, object.get().getVisibleAlpha());
        animation.setDuration((long) (action.getTransitionDuration()*1000));
        object.get().showObject();
        object.get().startAnimation(animation);
    }
}

protected void hideObject(EventAction action)
{
    SoftReference<InteractiveObject> object = new SoftReference<InteractiveObject>((InteractiveObject)objectContainer.findViewById(action.getObjectId()));
    // Only a visible object is faded out, so hiding an already hidden object plays no animation.
    if (object.get() != null && object.get().isVisible())
    {
        AlphaAnimation animation = new AlphaAnimation(object.get().getVisibleAlpha(), 0.f);
        animation.setDuration((long) (action.getTransitionDuration()*1000));
        object.get().startAnimation(animation);
        object.get().hideObject();
        for(int i = 0; i < object.get().getChildCount(); i++)
        {
        }
    }
}

protected void showGroup(EventAction action)
{
    // Every view under the object layer tagged with the group id is collected; views that are not
    // InteractiveObject are skipped.
    ArrayList<SoftReference<View>> objectsWithTag = SupportUtilities.findViewsByTag(objectContainer, action.getGroupId());
    for (SoftReference<View> object : objectsWithTag)
    {
        if (object != null && object.get() != null && object.get() instanceof InteractiveObject)
        {
            AlphaAnimation animation = new AlphaAnimation(0, ((InteractiveObject) object.get()).getVisibleAlpha());
            animation.setDuration((long) (action.getTransitionDuration()*1000));
            ((InteractiveObject)object.get()).showObject();
            object.get().startAnimation(animation);
        }
    }
}

protected void hideGroup(EventAction action)
{
    ArrayList<SoftReference<View>> objectsWithTag = SupportUtilities.findViewsByTag(objectContainer, action.getGroupId());
    for (SoftReference<View> object : objectsWithTag)
    {
        // As with hideObject, only group members that are visible are faded out.
        if (object != null && object.get() != null && object.get() instanceof InteractiveObject && ((InteractiveObject) object.get()).isVisible())
        {
             AlphaAnimation animation = new AlphaAnimation(((InteractiveObject)object.get()).getVisibleAlpha(), 0);
             animation.setDuration((long) (action.getTransitionDuration() * 1000));
             ((InteractiveObject) object.get()).hideObject();
             object.get().startAnimation(animation);
        }
    }
}

protected void navigateAction(EventAction action)
{
    URIHelper.getInstance().processURIStream(action.getUriPath(), rendererActivity);
}

@Override
public void showInteractiveLayer()
{
    if (!rotatePage)
    {
    // addObjects fills in this new patch's position and objectScale before using it.
    addObjects(new PDFPatch());
    }
}

@Override
public void hideInteractiveLayer()
{
    if (!rotatePage)
    {
        cancelRunningTask();
        // Removing also resets objectsLoaded, so the next showInteractiveLayer loads the objects
        // again.
        removeObjects();
    }
}

/**
 * These are the keys for every IssuePDF lookup; setViewLayoutParameters, pageTapped and addObjects
 * read them, so they need to be set before those run.
 */
public void setPage(int page, int position) {
    this.page = page;
    this.position = position;
}
}
