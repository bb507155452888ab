/*
 * Shows the interactive objects of one custom interface in a RelativeLayout centred in its parent.
 * setupViewWithId first fits a fixed 1024x768 landscape or 768x1024 portrait layout inside the
 * screen, then sizes this view to it and starts LoadObjectsTask. That task parses the interface's
 * JSON on a pool thread and adds the objects on the UI thread. Each object reports its event
 * actions back through processEventAction, which shows, hides or fades objects and groups or opens
 * a URI. cleanUp, which a null or empty id also leads to, cancels a pending load before removing
 * the objects.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CustomInterfaceView extends RelativeLayout implements ObjectDelegate {

    /**
     * Screen pixels per unit of the fixed layout; set by calculateViewDimensions and read by
     * adjustViewDimensions and addObjectsToView.
     */
    private float scale;
    private String interfaceId;
    /**
     * Fixed layout size, 1024x768 or 768x1024 depending on orientation.
     */
    private int width;
    private int height;

    /**
     * Replaced by the load result in onPostExecute; removeObjectsFromView only detaches anything
     * while this has entries.
     */
    private ArrayList<InteractiveObject> nestedObjectList = new ArrayList<>();
    /**
     * Objects actually added as children of this view, walked by removeObjectsFromView.
     */
    private ArrayList<SoftReference<InteractiveObject>> softObjectList = new ArrayList<>();

    private AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;

    public CustomInterfaceView(Context context) {
        super(context);
    }

    public CustomInterfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomInterfaceView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setupViewWithId(String interfaceId)
    {
        if (interfaceId != null && !interfaceId.isEmpty())
        {
            this.interfaceId = interfaceId;
            // The steps run in this order because the layout size and the load patch both read
            // width, height and scale set here.
            calculateViewDimensions();
            adjustViewDimensions();
            addObjectsToView();
        } else {
            // A null or empty id clears whatever an earlier id loaded.
            cleanUp();
        }
    }

    // Fits a 1024x768 (or 768x1024) layout inside the screen
    private void calculateViewDimensions()
    {
        if (SupportUtilities.isLandscape(getContext()))
        {
            width = 1024;
            height = 768;
        } else {
            width = 768;
            height = 1024;
        }

        // Scale fits the width first and falls back to the height when that would overflow.
        // Example: a 1920x1080 landscape screen gives 1920/1024 = 1.875, but 768 × 1.875 = 1440
        // exceeds 1080, so scale becomes 1080/768 = 1.40625.
        scale = (float) SupportUtilities.getScreenWidth(getContext())/width;
        if (height * scale > SupportUtilities.getScreenHeight(getContext())) {
            scale = (float) SupportUtilities.getScreenHeight(getContext()) / height;
        }
    }

    private void adjustViewDimensions()
    {
        // Rounded to whole pixels; with the example scale of 1.40625 this gives 1440x1080.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(width*scale), Math.round(height*scale));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
    }

    public void cancelRunningTask()
    {
        if (loadObjectsTask != null)
        {
            if (loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING)
            {
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a load
                // cancelled here never adds its objects.
                loadObjectsTask.cancel(true);
            }
            loadObjectsTask = null;
        }
    }

    public void removeObjectsFromView()
    {
        // Detached objects are also emptied of their own nested objects and child views.
        if (nestedObjectList != null && nestedObjectList.size() > 0) {
            if (softObjectList != null && softObjectList.size() > 0) {
                for (SoftReference<InteractiveObject> object : softObjectList) {
                    // A soft reference may have been cleared, so a null referent is skipped.
                    if (object.get() != null) {
                        removeView(object.get());
                        object.get().removeObjects();
                        object.get().removeAllViews();
                        object.get().destroyDrawingCache();
                    }
                }
                softObjectList.clear();
            }
            nestedObjectList.clear();
        }
    }

    @Override
    public void processEventAction(EventAction action)
    {
        // Unknown action types, including "transitionDuration", do nothing; a null action type
        // throws on equals.
        if (action.getActionType().equals("showObject"))
        {
            this.showObject(action);
        } else if (action.getActionType().equals("hideObject"))
        {
            this.hideObject(action);
        } else if (action.getActionType().equals("showGroup"))
        {
            this.showGroup(action);
        } else if (action.getActionType().equals("hideGroup"))
        {
            this.hideGroup(action);
        } else if (action.getActionType().equals("showObjectHideGroup"))
        {
            // The group is hidden before the object is shown, so an object in that group still
            // ends up visible.
            this.hideGroup(action);
            this.showObject(action);
        } else if (action.getActionType().equals("uriString"))
        {
            this.navigateAction(action);
        }
    }

    private void addObjectsToView()
    {
        PDFPatch pdfPatch = new PDFPatch();
        // Patch and PDF dimensions are both set to the scaled layout size, and objectScale to the
        // same scale used to size this view.
        pdfPatch.patchWidth = pdfPatch.pdfWidth = Math.round(width*scale);
        pdfPatch.patchHeight = pdfPatch.pdfHeight = Math.round(height*scale);
        pdfPatch.objectScale = scale;
        // The thread pool executor runs this load alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor; the task is kept so cancelRunningTask can
        // stop it.
        loadObjectsTask = new LoadObjectsTask(new SoftReference<>(this), pdfPatch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class LoadObjectsTask extends AsyncTask<Void, Void, ArrayList<InteractiveObject>>
    {
        private PDFPatch patch;
        private SoftReference<CustomInterfaceView> customInterface;

        public LoadObjectsTask(SoftReference<CustomInterfaceView> customInterface, PDFPatch patch)
        {
            this.customInterface = customInterface;
            this.patch = patch;
        }

        @Override
        protected ArrayList<InteractiveObject> doInBackground(Void... params) {
            // Runs on a pool thread; interfaceId and the context are read from the enclosing view
            // when the task runs, not when it was created.
            return new JsonHelper().getObjects(getContext(), IssuePDF.getInstance().getObjectJsonPathForInterface(interfaceId), patch);
        }

        @Override
        protected void onPostExecute(ArrayList<InteractiveObject> objectList) {
            // Runs on the UI thread, so child views can be added here; a null result still
            // replaces the earlier list.
            nestedObjectList = objectList;
            if (nestedObjectList != null) {
                for (InteractiveObject object : nestedObjectList) {
                    if (object != null) {
                        SoftReference<InteractiveObject> softObject = new SoftReference<InteractiveObject>(object);
                        softObjectList.add(softObject);
                        // The view registers itself as each object's delegate, so their actions
                        // come back to processEventAction.
                        softObject.get().addClickDelegate(customInterface.get());
                        addView(softObject.get());
                    }
                }
            }
        }
    }

    private void showObject(EventAction action)
    {
        SoftReference<InteractiveObject> object = new SoftReference<InteractiveObject>((InteractiveObject)findViewById(action.getObjectId()));
        if (object.get() != null)
        {
            // Fade-in from transparent to the object's visible alpha; the duration in seconds
            // becomes milliseconds, so 0.25 gives 250 ms.
            AlphaAnimation animation = new AlphaAnimation(0, object.get().getVisibleAlpha());
            animation.setDuration((long) (action.getTransitionDuration()*1000));
            object.get().showObject();
            object.get().startAnimation(animation);
        }
    }

    private void hideObject(EventAction action)
    {
        SoftReference<InteractiveObject> object = new SoftReference<InteractiveObject>((InteractiveObject)findViewById(action.getObjectId()));
        // Only a visible object is faded out, so an already hidden one plays no animation.
        if (object.get() != null && object.get().isVisible())
        {
            AlphaAnimation animation = new AlphaAnimation(object.get().getVisibleAlpha(), 0.f);
            animation.setDuration((long) (action.getTransitionDuration()*1000));
            object.get().startAnimation(animation);
            object.get().hideObject();
        }
    }

    private void showGroup(EventAction action)
    {
        // Tagged views are searched within this view only; views that are not InteractiveObject
        // are skipped.
        ArrayList<SoftReference<View>> objectsWithTag = SupportUtilities.findViewsByTag(this, action.getGroupId());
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

    private void hideGroup(EventAction action)
    {
        ArrayList<SoftReference<View>> objectsWithTag = SupportUtilities.findViewsByTag(this, action.getGroupId());
        for (SoftReference<View> object : objectsWithTag)
        {
            if (object != null && object.get() != null && object.get() instanceof InteractiveObject && ((InteractiveObject) object.get()).isVisible())
            {
                AlphaAnimation animation = new AlphaAnimation(((InteractiveObject)object.get()).getVisibleAlpha(), 0);
                animation.setDuration((long) (action.getTransitionDuration() * 1000));
                ((InteractiveObject) object.get()).hideObject();
                object.get().startAnimation(animation);
            }
        }
    }

    private void navigateAction(EventAction action)
    {
        // The context is cast to Activity, so this view has to be created with an activity
        // context.
        URIHelper.getInstance().processURIStream(action.getUriPath(), (Activity) getContext());
    }

    public void cleanUp()
    {
        // The task is cancelled first so that a pending load cannot add objects after they have
        // been removed.
        cancelRunningTask();
        removeObjectsFromView();
    }
}
