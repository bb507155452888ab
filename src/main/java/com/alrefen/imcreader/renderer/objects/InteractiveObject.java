/*
 * Builds one page-overlay view from its JSON description and owns the child views it creates. A
 * caller sets the JSON first, then initWithPatch reads the standard keys, installs the tap handler
 * and sizes the view, in that order; subclasses extend setUpStandardProperties. Content children
 * are built from the contents object and added at once, while nested children are read from a
 * separate JSON file and attached later, on a global layout pass, once they are visible. Tap and
 * load actions are parsed into EventAction objects and handed to the delegate. removeAllViews
 * tears the whole tree down depth first and drops every reference.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class InteractiveObject extends ObjectView implements ViewTreeObserver.OnGlobalLayoutListener, Serializable {
    /**
     * Multiplier from radians to degrees, so a JSON rotation of 1.5708 becomes about 90 degrees
     * for setRotation.
     */
    private static float RADIAN_CONVERSION = (float) (180f/Math.PI);

    protected JsonObject objectJson;
    protected PDFPatch patch;

    protected JsonObject onTapActionJson;
    protected JsonObject onLoadActionJson;

    /**
     * Strong references to the content children; the soft list beside it is the one the loops
     * walk.
     */
    protected ArrayList<InteractiveObject> contentObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softContentList = new ArrayList<SoftReference<InteractiveObject>>();

    /**
     * Nested children read from the file named by the objectJson key, held here until addObjects
     * attaches them.
     */
    protected ArrayList<InteractiveObject> nestedObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softNestedList = new ArrayList<SoftReference<InteractiveObject>>();

    protected int objectGroupId;
    protected int objectId;
    protected boolean isActivated = true;
    protected boolean onLoadCalled = false;
    protected boolean addedNestedObjects = false;
    protected String objectType;
    protected String uriPath;

    protected boolean userInteractionEnabled = true;
    /**
     * Set by NavigationObject after its first intercepted touch.
     */
    protected boolean hasTouched = false;

    /**
     * Copied from the patch. It stays 0 when initWithPatch gets no patch, so every scaled position
     * and size then comes out as 0.
     */
    protected float objectScale;
    protected float layoutWidth = 0;
    protected float layoutHeight = 0;

    protected String friendlyName = "";
    protected ObjectDelegate objectDelegate;

    public Context context;


    public InteractiveObject(Context context) {
        super(context);
        this.context = context;
        // Registered once for the view's lifetime, so every layout pass reaches addObjects through
        // onGlobalLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /* Setters and getters */
    public void setObjectJson(JsonObject objectJson) {
        this.objectJson = objectJson;
    }

    public JsonObject getOnTapActionJson() {
        return this.onTapActionJson;
    }

    public JsonObject getOnLoadActionJson() {
        return this.onLoadActionJson;
    }

    @Override
    public boolean isActivated() {
        return this.isActivated;
    }

    @Override
    public void setActivated(boolean activated) {
        this.isActivated = activated;
    }

    /**
     * setObjectJson must be called first, because all three steps read objectJson. The order
     * matters: addHandlers installs the default tap handler only if a subclass's
     * setUpStandardProperties has not already set a listener, and setLayout uses the scale taken
     * from the patch.
     */
    public void initWithPatch(PDFPatch patch) {
        if (patch != null) {
            this.patch = patch;
            this.objectScale = patch.objectScale;

            // Gives the calling thread a looper when it has none, so setup can run on a thread
            // without one; this only happens when a patch is given.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        }

        setUpStandardProperties();
        addHandlers();
        setLayout();
    }

    /**
     * setUpStandardProperties.
     * This is usually overridden in the subclass.
     */
    public void setUpStandardProperties() {
        // Set object id
        if (this.objectJson.get("objectId") != null && !this.objectJson.get("objectId").isJsonNull()) {
            // The JSON id also becomes the view id.
            this.objectId = this.objectJson.get("objectId").getAsInt();
            setId(this.objectId);
        }

        // set the object group id, the objectGroupId
        if (this.objectJson.get("objectGroupId") != null && !this.objectJson.get("objectGroupId").isJsonNull()) {
            this.objectGroupId = this.objectJson.get("objectGroupId").getAsInt();
            // Also stored as the view tag. A missing key means group 0 and no tag.
            setTag(this.objectGroupId);
        } else
            this.objectGroupId = 0;

        // Type  - used for selecting object runtime handler
        if (this.objectJson.get("type") != null && !this.objectJson.get("type").isJsonNull()) {
            this.objectType = this.objectJson.get("type").getAsString();
        }

        // Rotation
        if (this.objectJson.get("rotation") != null && !this.objectJson.get("rotation").isJsonNull()) {
            setRotation((this.objectJson.get("rotation").getAsFloat() * RADIAN_CONVERSION));
        }

        // Alpha
        if (this.objectJson.get("alpha") != null && !this.objectJson.get("alpha").isJsonNull()) {
            setAlpha(this.objectJson.get("alpha").getAsFloat());
        } else
            this.setAlpha(0);

        // Object left
        if (this.objectJson.get("objectLeft") != null && !this.objectJson.get("objectLeft").isJsonNull() && patch != null) {
            // The horizontal position is offset by the patch's page left and needs a patch. For
            // example, originalLeft 100, objectLeft 20 and scale 1.5 give x = 130. The top
            // position below has no such offset.
            setX(patch.originalLeft + (this.objectJson.get("objectLeft").getAsFloat() * objectScale));
        }

        // Object top
        if (this.objectJson.get("objectTop") != null && !this.objectJson.get("objectTop").isJsonNull()) {
            setY((this.objectJson.get("objectTop").getAsFloat() * objectScale));
        }

        // Background color
        if (this.objectJson.get("backgroundColor") != null && !this.objectJson.get("backgroundColor").isJsonNull()) {
            this.setObjectBackgroundColor(this.objectJson.get("backgroundColor").getAsString());
        }

        // Background alpha
        if (this.objectJson.get("backgroundAlpha") != null && !this.objectJson.get("backgroundAlpha").isJsonNull()) {
            this.setBackgroundAlpha(this.objectJson.get("backgroundAlpha").getAsFloat());
        }

        // Border color
        if (this.objectJson.get("borderColor") != null && !this.objectJson.get("borderColor").isJsonNull()) {
            this.setBorderColor(this.objectJson.get("borderColor").toString());
        }

        // Border weight
        if (this.objectJson.get("borderWeight") != null && !this.objectJson.get("borderWeight").isJsonNull()) {
            this.setBorderWeight(this.objectJson.get("borderWeight").getAsFloat() * objectScale);
        }

        // Border alpha
        if (this.objectJson.get("borderAlpha") != null && !this.objectJson.get("borderAlpha").isJsonNull()) {
            this.setBorderAlpha(this.objectJson.get("borderAlpha").getAsFloat());
        }

        // Corner radius
        if (this.objectJson.get("cornerRadius") != null && !this.objectJson.get("cornerRadius").isJsonNull()) {
            this.setCornerRadius(this.objectJson.get("cornerRadius").getAsFloat() * objectScale);
        }

        // Friendly name
        if (this.objectJson.get("friendlyName") != null && !this.objectJson.get("friendlyName").isJsonNull()) {
            this.friendlyName = this.objectJson.get("friendlyName").getAsString();
        }

        // userInteractionEnabled
        if (this.objectJson.get("userInteractionEnabled") != null && !this.objectJson.get("userInteractionEnabled").isJsonNull()) {
            // 0 disables taps; any other number enables them.
            if(this.objectJson.get("userInteractionEnabled").getAsInt() == 0)
                this.disableInteraction();
            else
                this.enableInteraction();
        }

        // Hidden
        if (this.objectJson.get("hidden") != null && !this.objectJson.get("hidden").isJsonNull()) {
            // 0 means shown; any other number means hidden.
            if (this.objectJson.get("hidden").getAsInt() == 0)
                this.setVisibility(View.VISIBLE);
            else
                this.setVisibility(View.INVISIBLE);
        }


        /* onTap actions */
        if (this.objectJson.get("onTap") != null && !this.objectJson.get("onTap").isJsonNull() && this.objectJson.get("onTap").getAsJsonObject().entrySet().size() > 0)
            this.onTapActionJson = this.objectJson.get("onTap").getAsJsonObject();

        // Load actions, like the tap actions above, are kept only when they form a non-empty JSON
        // object; a value of any other JSON type makes getAsJsonObject throw.
        if (this.objectJson.get("onLoad") != null && !this.objectJson.get("onLoad").isJsonNull() && this.objectJson.get("onLoad").getAsJsonObject().entrySet().size() > 0)
            this.onLoadActionJson = this.objectJson.get("onLoad").getAsJsonObject();

        /* Create and display content objects if present */
        if (this.objectJson.get("contents") != null && !this.objectJson.get("contents").isJsonNull() && this.objectJson.get("contents").getAsJsonObject().entrySet().size() > 0)
            createContentObjects();

        // nested objects
        if (this.objectJson.get("objectJson") != null && !this.objectJson.get("objectJson").isJsonNull() && !this.objectJson.get("objectJson").getAsString().equals(""))
            createNestedObjects();

        // uri path
        if (this.objectJson.get("uriString") != null && !this.objectJson.get("uriString").isJsonNull())
            this.uriPath = this.objectJson.get("uriString").getAsString();
    }

    /**
     * Children get a copy of the patch with originalLeft 0 because they are placed inside this
     * view, not on the page. The patch must be non-null here. They get the delegate set at this
     * point, and addClickDelegate passes a later one on to them.
     */
    public void createContentObjects() {
        // Create Patch
        PDFPatch newPatch = patch.clonePatch();
        newPatch.originalLeft = 0;
        contentObjectList = new JsonHelper().getObjects(this.getContext(), this.objectJson.get("contents").getAsJsonObject(), newPatch);

        if (contentObjectList != null && contentObjectList.size() > 0) {
            for (InteractiveObject object : contentObjectList) {
                // store on list
                SoftReference<InteractiveObject> softObject = new SoftReference<InteractiveObject>(object);
                softObject.get().addClickDelegate(this.objectDelegate);
                softContentList.add(softObject);
                // Content children are added as views at once, whether visible or not.
                this.addView(softObject.get());
            }
        }
    }

    public void createNestedObjects() {
        // Hidden while its nested children load; nothing in this method shows it again.
        this.setVisibility(View.INVISIBLE);
        if (IssuePDF.getInstance().getIssueId() != null) {
            // The JSON value is joined to the issue's download folder with a slash, and a doubled
            // slash in the joined part is collapsed, so "/pages/a.json" gives
            // "<dir>/pages/a.json". The folder depends on proofing mode.
            String jsonFilePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + this.objectJson.get("objectJson").getAsString()).replace("//","/");

            // Only a path containing "json" anywhere is loaded. Otherwise no children are built,
            // but the object stays hidden.
            if (jsonFilePath.contains("json")) {
                // Without a patch no nested children are built.
                if (patch != null) {
                    PDFPatch childPatch = patch.clonePatch();

                    // As for content children, originalLeft is reset too: they are placed inside
                    // this view, not on the page.
                    childPatch.left = 0;
                    childPatch.originalLeft = 0;
                    nestedObjectList = new JsonHelper().getObjects(this.getContext(), jsonFilePath, childPatch);

                    if (nestedObjectList != null && nestedObjectList.size() > 0) {
                        for (InteractiveObject object : nestedObjectList) {
                            // store on list; views are added later in addObjects()
                            SoftReference<InteractiveObject> softObject = new SoftReference<InteractiveObject>(object);
                            softObject.get().addClickDelegate(this.objectDelegate);
                            softNestedList.add(softObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * The click listener is installed whether or not onTap is present, unless the subclass set its
     * own; it only fires while interaction is enabled. customOnClick does nothing when there are no
     * tap actions.
     */
    private void addHandlers() {
        if (this.userInteractionEnabled) {
            if(this.getOnTapActionJson() != null) {

            }
        }

        if (!hasOnClickListeners())
            setOnClickListener(new customOnClick());
        setClickable(this.userInteractionEnabled);
    }

    /**
     * Default tap handler. Each entry of the onTap object is one action, processed in the object's
     * key order.
     */
    public class customOnClick implements OnClickListener{

        @Override
        public void onClick(View v){
            JsonObject actionList = getOnTapActionJson();
            if (actionList != null && actionList.entrySet().size() > 0) {
                Gson gson = new Gson();
                for (Map.Entry<String, JsonElement> actionJsonObject : actionList.entrySet()) {
                    EventAction actionObject = gson.fromJson(actionJsonObject.getValue(), EventAction.class);

                    // Without a delegate the action is dropped, but the object is still brought to
                    // the front.
                    if (actionObject != null && objectDelegate != null) {
                        objectDelegate.processEventAction(actionObject);
                        InteractiveObject.this.invalidate();
                    }

                    // Runs once per action entry, whether or not a delegate handled it.
                    InteractiveObject.this.bringToFront();
                }
            }
        }
    }

    /**
     * Content children, built before the page gives this object its delegate, take it too. Nested
     * children take it again when addObjects adds them.
     */
    public void addClickDelegate(ObjectDelegate clickTarget) {
        this.objectDelegate = clickTarget;
        if (softContentList != null) {
            for (SoftReference<InteractiveObject> object : softContentList) {
                if (object.get() != null)
                    object.get().addClickDelegate(clickTarget);
            }
        }
    }

    public void enableInteraction() {
        this.userInteractionEnabled = true;
        // Clickable is kept in step with the flag that addHandlers reads.
        this.setClickable(true);
    }

    public void disableInteraction() {
        this.userInteractionEnabled = false;
        this.setClickable(false);
    }

    public void hideObject() {
        this.setVisibility(View.INVISIBLE);
    }

    public void showObject() {
        this.setVisibility(View.VISIBLE);
        // Triggers an addObjects pass at once, rather than waiting for a real layout.
        getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /**
     * Tears children down depth first: nested children clear their own trees, then content
     * children are detached, then every field is dropped. Afterwards objectJson and patch are
     * null, so any method that reads objectJson needs setObjectJson again.
     */
    public void removeObjects() {
        if (nestedObjectList != null && nestedObjectList.size() > 0) {
            if (softNestedList != null && softNestedList.size() > 0) {

                for (SoftReference<InteractiveObject> object : softNestedList) {
                    if (object.get() != null) {
                        // The child's removeAllViews below runs removeObjects again. By then the
                        // child's lists are null, so that call only repeats nullObjects.
                        object.get().removeObjects();
                        object.get().removeAllViews();
                        this.removeView(object.get());
                    }
                }

                softNestedList.clear();
            }

            nestedObjectList.clear();
        }

        if (contentObjectList != null && contentObjectList.size() > 0) {
            if (softContentList != null && softContentList.size() > 0) {

                for (SoftReference<InteractiveObject> object : softContentList) {
                    if (object.get() != null) {
                        // Content children get only removeAllViews, which itself runs their
                        // removeObjects.
                        object.get().removeAllViews();
                        this.removeView(object.get());
                    }
                }

                softContentList.clear();
            }

            contentObjectList.clear();
        }

        nullObjects();
    }

    /**
     * Lists are cleared before being set to null. After this, every loop over them is skipped by
     * its null check.
     */
    private void nullObjects() {
        objectDelegate = null;
        objectJson = null;
        patch = null;
        onTapActionJson = null;
        onLoadActionJson = null;

        if (contentObjectList != null) {
            contentObjectList.clear();
            contentObjectList = null;
        }

        if (softContentList != null) {
            softContentList.clear();
            softContentList = null;
        }

        if (nestedObjectList != null) {
            nestedObjectList.clear();
            nestedObjectList = null;
        }

        if (softNestedList != null) {
            softNestedList.clear();
            softNestedList = null;
        }
    }

    /**
     * Size keys are read as text, so both numbers and numeric strings work. Each side is scaled,
     * then capped on its own at the patch maximum, which does not keep the aspect ratio. For
     * example, width 400 at scale 1.5 gives 600, and maxWidth 500 caps it at 500. A maximum of 0
     * means no cap.
     */
    public void setLayout() {
        // Object size
        if (this.objectJson.get("objectWidth") != null && this.objectJson.get("objectHeight") != null && !this.objectJson.get("objectWidth").isJsonNull() && !this.objectJson.get("objectHeight").isJsonNull()) {
            this.layoutWidth = Float.valueOf(this.objectJson.get("objectWidth").getAsString()) * objectScale;
            this.layoutHeight = Float.valueOf(this.objectJson.get("objectHeight").getAsString()) * objectScale;

            if (patch != null) {
                if (patch.maxWidth > 0 && this.layoutWidth > patch.maxWidth)
                    this.layoutWidth *= (patch.maxWidth / this.layoutWidth);
                if (patch.maxHeight > 0 && this.layoutHeight > patch.maxHeight)
                    this.layoutHeight *= (patch.maxHeight / this.layoutHeight);

                // Layout params are set only when a patch exists, with sizes rounded to whole
                // pixels.
                this.setLayoutParams(new LinearLayout.LayoutParams(Math.round(this.layoutWidth), Math.round(this.layoutHeight)));
            }
        }

        // The object is brought to the front even when no size is given.
        this.bringToFront();
    }

    public void resetView() {

    }

    public Float getVisibleAlpha() {
        // Returns the JSON alpha when it is positive, otherwise 1; no alpha key and alpha 0 both
        // give 1.
        return (this.objectJson.get("alpha") != null && this.objectJson.get("alpha").getAsFloat() > 0)
                ? this.objectJson.get("alpha").getAsFloat() : Float.valueOf(1.0f);
    }

    public boolean isVisible() {
        // Both conditions are needed: an object with alpha 0 counts as hidden even when its
        // visibility is VISIBLE.
        return this.getAlpha() > 0 && this.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs on every global layout. Only visible children without a parent are added, so repeated
     * passes do not add one twice, and a child that is hidden now can be added on a later pass.
     */
    private void addObjects() {
        if (!addedNestedObjects && softNestedList != null && softNestedList.size() > 0) {

            for (SoftReference<InteractiveObject> object : softNestedList) {
                if (object.get() != null && object.get().isVisible() && object.get().getParent() == null) {
                    this.addView(object.get());

                    // Add clickDelegate to object
                    object.get().addClickDelegate(this.objectDelegate);
                }
            }
        }

        // Load actions run once, on the first layout pass. If the delegate is still null then,
        // they are skipped and never retried, because the flag is set either way.
        if (!onLoadCalled) {
            JsonObject actionList = getOnLoadActionJson();
            if (actionList != null && actionList.entrySet().size() > 0) {
                Gson gson = new Gson();
                for (Map.Entry<String, JsonElement> actionJsonObject : actionList.entrySet()) {
                    EventAction actionObject = gson.fromJson(actionJsonObject.getValue(), EventAction.class);

                    if (actionObject != null && objectDelegate != null)
                        objectDelegate.processEventAction(actionObject);
                }
            }

            onLoadCalled = true;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Posted: an onLoad showObject dispatches the global layout again, which cannot nest.
        post(new Runnable() {
            public void run() {
                addObjects();
            }
        });
    }

    @Override
    public void removeAllViews() {
        // Remove objects recursively
        removeObjects();
        destroyDrawingCache();
        // Empties the child list without requesting a layout; the super call repeats this and does
        // request one. Children were already torn down above while the soft lists could still
        // reach them.
        removeAllViewsInLayout();

        // Remove this objects view
        super.removeAllViews();
    }
}
