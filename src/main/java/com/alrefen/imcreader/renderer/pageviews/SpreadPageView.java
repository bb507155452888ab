/*
 * Shows two facing pages of an issue side by side, or a first or last page alone in the middle of
 * a two-page-wide area. setupView records the left page index and the next one, then posts
 * loadPDFIntoImageView. That method shows a low-resolution bitmap and posts showInteractiveLayer,
 * which renders high-quality patches into hqView and loads interactive objects. When hqView calls
 * imageLoaded, the low-resolution image is hidden; hideInteractiveLayer clears the patches and
 * shows it again. Page sizes are read from the IssuePDF singleton at each use, and layout,
 * rendering and tap mapping all lay out the first and last pages as single pages.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

/**
 * Implements ImageDelegate so that hqView, which receives this in init, can report through
 * imageLoaded that its high-quality image is ready.
 */
public class SpreadPageView extends BasePageView implements ImageDelegate {
    /**
     * Equal to page after setPage; compared with 0 and with the last page index to choose between
     * the single-page and two-page layouts.
     */
    private int position;
    private ImageView lowResView;
    /**
     * Index of the left page; right is always left + 1 and is read only in the two-page case.
     */
    private int left;
    private int right;
    protected RelativeLayout underPage;
    private HQImageView hqView;
    /**
     * The second argument of setPage, passed to every IssuePDF size, path and colour lookup for
     * this spread.
     */
    private int stackPosition;
    /**
     * Reused by setViewLayoutParameters for more than one container, so after it runs it holds
     * objectContainer's parameters.
     */
    RelativeLayout.LayoutParams params;
    /**
     * Emptied by cancelRunningTask and replaced by a new empty list on every setupView call.
     */
    private ArrayList<AsyncTask<Void, Void, ArrayList<InteractiveObject>>> loadObjectsTasks;

        public SpreadPageView(Activity activity, LayoutInflater inflater, ViewGroup container, int currentPage) {
            super(activity, inflater, container, currentPage);
        }

        @Override
        public int getViewLayoutId() {
            return R.layout.spread_page_fragment;
        }

        @Override
        public void setPage(int page, int position){
            // The page argument sets both page and position; the caller's position argument
            // becomes stackPosition instead.
            this.position = this.page = page;
            this.stackPosition = position;
        }

        @Override
        public void setupView() {
            hqView = view.findViewById(R.id.hqView);

            lowResView = view.findViewById(R.id.pdfImage);
            underPage = view.findViewById(R.id.underPage);
            // Must run after setPage, since left and right are derived from page.
            left = page;
            right = left + 1;

            loadObjectsTasks = new ArrayList<>();

            if (lowResView != null && view != null) {
                // Posting queues the load on the UI thread instead of running it now, so it runs
                // only after super.setupView below has finished.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        loadPDFIntoImageView();
                    }
                });
            }

            super.setupView();
        }

        private void loadPDFIntoImageView() {
            if (view != null) {
                if (lowResView == null ) {
                    lowResView = view.findViewById(R.id.pdfImage);
                }
                if (lowResView != null && IssuePDF.getInstance() != null) {

                    // A first page is shown alone; the variable is named rightPath but it holds
                    // the path for left.
                    if (position == 0) {/// open on the right side
                        String rightPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                        if (FileHelper.fileExists(rightPath)) {
                            lowResView.setImageBitmap(BitmapFactory.decodeFile(rightPath));
                        }
                    } else if (position == IssuePDF.issuePageCount - 1) {/// ends on the left side
                        String leftPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                        if (FileHelper.fileExists(leftPath)) {
                            lowResView.setImageBitmap(BitmapFactory.decodeFile(leftPath));
                        }
                    } else {
                        String leftPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                        String rightPath = IssuePDF.getInstance().getLowResPathForPage(right, stackPosition);
                        // Both files must exist; if either is missing, no bitmap is set and the
                        // view keeps whatever it showed before.
                        if (FileHelper.fileExists(leftPath) && FileHelper.fileExists(rightPath)) {
                            Bitmap bm = ImageHelper.createSpreadBitmap(BitmapFactory.decodeFile(leftPath), BitmapFactory.decodeFile(rightPath));
                            if (bm != null) {
                                lowResView.setImageBitmap(bm);
                            }
                        }
                    }
                }

                // Posted on lowResView so it runs after the bitmap above is set; it is posted even
                // when no bitmap was found.
                lowResView.post(new Runnable(){
                    public void run() {
                        showInteractiveLayer();
                    }
                });
            }
        }

    /**
     * Fits one page into half the screen width and the full height. Example: a 2048x1536 screen
     * and a 612x792 page give min(1024/612, 1536/792) = min(1.673, 1.939) = 1.673. screenW / 2 is
     * integer division before the float divide.
     */
    private float calculateScale() {
        float width = IssuePDF.getInstance().getWidth(page, stackPosition), height = IssuePDF.getInstance().getHeight(page, stackPosition);
        int screenW = SupportUtilities.getScreenWidth(rendererActivity), screenH = SupportUtilities.getScreenHeight(rendererActivity);
        return Math.min(screenW / 2 / width, screenH / height);
    }

    /**
     * Horizontal space left over in half the screen after the page is scaled; with the example
     * above it is 1024 - 612*1.673, about 0.
     */
    private float getPDFScaledWidth() {
        float scale = calculateScale();
        return (SupportUtilities.getScreenWidth(rendererActivity) / 2) - ((IssuePDF.getInstance().getWidth(page, stackPosition) * scale));
    }

    @Override
    protected void setViewLayoutParameters() {
        if (rendererActivity != null) {
            float scale = calculateScale();

            // Two pages for every spread except the first and last page index.
            int pages = position != 0 && position != IssuePDF.issuePageCount - 1 ? 2 : 1;
            int height, width, containerWidth;
            // The interactive container is always two pages wide, even for a single page; the
            // example scale gives about 2048.
            containerWidth = Math.round(IssuePDF.getInstance().getWidth(page, stackPosition) * scale * 2.f);
            // Content width covers only the visible pages: about 1024 for a single page and 2048
            // for a pair.
            width = Math.round(IssuePDF.getInstance().getWidth(page, stackPosition) * scale * pages);
            height = Math.round(IssuePDF.getInstance().getHeight(page, stackPosition) * scale);

            if (width > 0 && height > 0) {
                if (interactiveContainer != null && (params = (RelativeLayout.LayoutParams) interactiveContainer.getLayoutParams()) != null){
                    params.width = containerWidth;
                    params.height = height;
                }
                if (objectContainer != null) {
                    params = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();
                    if (params != null) {
                        params.width = width;
                        params.height = height;
                    }
                    if (hqView != null) {
                        int offset = Math.round((containerWidth - width) / 2);
                        if (pages > 1) {

                            // underPage is given the same LayoutParams object as objectContainer,
                            // so both are centred on the spread and stay aligned.
                            underPage.setLayoutParams(params);
                        } else {
                            // A single page gets no under-page layer, so it is hidden instead of
                            // being resized.
                            underPage.setVisibility(View.INVISIBLE);
                        }
                        hqView.setX(0);
                    }
                }
            }
        }
    }

    @Override
    public void showInteractiveLayer() {
        super.showInteractiveLayer();

        if (!rotatePage) {
            // One patch is shared: addHQImage sets its size, orientation, spread flag and page,
            // then addObjects overwrites the size and clones it, so the call order matters.
            PDFPatch pdfPatch = new PDFPatch();
            addHQImage(pdfPatch);
            addObjects(pdfPatch);
        }
    }

    @Override
    public void hideInteractiveLayer() {
        super.hideInteractiveLayer();

        if (!rotatePage) {
            removeHQImage();

            if (lowResView != null) {
                // The low-resolution image returns as the placeholder once the high-quality
                // patches are cleared.
                lowResView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void addHQImage(PDFPatch patch) {
        int hqViewNumPages = position == 0 ? 0 + 1 : 0;
        int pages = position == 0 || position == RendererActivity.pageViewerScreenCount - 1 ? 1 : 2;
        PDFPatch leftPatch, rightPatch;

        if (hqView != null) {
            int bgColor = position == 0 ? 0xFFFFFFFF : 0xFFFFFFFF;
            String bgColorString = IssuePDF.getInstance().getBackgroundColorForPage(page, stackPosition);
            hqView.init(this, "00000000", underPage);

            // Each page patch is the view width divided by the page count. Example: a 2048-pixel
            // hqView with two pages gives 1024 per page.
            patch.patchWidth = patch.pdfWidth = (int) ((double) hqView.getWidth() / pages);
            patch.patchHeight = patch.pdfHeight = hqView.getHeight();
            patch.orientation = 0;
            patch.spread = true;

            // Clones are taken after the size is set so both halves share it; page and offset are
            // set per clone below.
            leftPatch = patch.clonePatch();
            rightPatch = patch.clonePatch();

            if (position == 0 || position == IssuePDF.issuePageCount - 1) {
                patch.page = left;
                hqView.renderPatches(patch);
            } else {
                leftPatch.page = left;
                rightPatch.page = right;

                // The right patch starts where the left one ends, at x = 1024 in the example.
                rightPatch.left = leftPatch.patchWidth;
                hqView.renderPatches(leftPatch, rightPatch);
            }
        }
    }

    public void removeHQImage() {
        if (hqView != null) {
            hqView.clearPatch();
        }
    }

    @Override
    public void addObjects(PDFPatch patch) {
        // Interactive objects are loaded only for manifest issues, and once until removeObjects.
        if (!objectsLoaded && IssuePDF.getInstance() != null && IssuePDF.getInstance().getIssue() != null && IssuePDF.getInstance().getIssue().isManifest()) {
            // Set before loading, so further calls do nothing until removeObjects resets state.
            objectsLoaded = true;
            // removeObjects tears down what nestedObjectList holds: here every object of the spread.
            nestedObjectList = softObjectList;
            ArrayList<PDFPatch> patches = new ArrayList<>();
            RelativeLayout container;
            // Tests page rather than position; setPage makes them equal.
            int pages = page == 0 || page + 1 == IssuePDF.issuePageCount ? 1 : 2;

            if(hqView != null){
                float zoom, containerWidth;
                float actualPDFPageWidth = IssuePDF.getInstance().getWidth(page, stackPosition);

                containerWidth = objectContainer.getWidth();
                patch.pdfWidth = patch.patchWidth = Math.round(containerWidth / pages);
                patch.pdfHeight = patch.patchHeight = hqView.getHeight();

                // Objects are scaled from PDF units to on-screen pixels per page. Example: a
                // 2048-wide container with two 612-unit pages gives 1024/612 = 1.673.
                zoom = objectContainer != null ? ((containerWidth / pages) / actualPDFPageWidth) : 1.f;
                patch.objectScale = zoom;
                patch.spread = true;

                PDFPatch leftPatch = patch.clonePatch();
                PDFPatch rightPatch = patch.clonePatch();

                if (position == 0 || position == IssuePDF.issuePageCount - 1) {
                    patch.page = left;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();
                    // A single page's objects are centred, matching the centred page in the
                    // two-page-wide layer.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    objectContainer.setLayoutParams(params);
                    patches.add(patch);
                } else {
                    leftPatch.page = left;
                    rightPatch.page = right;

                    // Offsets the right page's objects by the left patch's width plus its own
                    // offset, and keeps that value as originalLeft.
                    rightPatch.left = Math.round(leftPatch.patchWidth + leftPatch.left);
                    rightPatch.originalLeft = rightPatch.left;

                    patches.add(leftPatch);
                    patches.add(rightPatch);
                }

                for (PDFPatch objectPatch : patches) {
                    container = new RelativeLayout(rendererActivity);
                    container.setLayoutParams(new ViewGroup.LayoutParams(Math.round(objectPatch.patchWidth), Math.round(objectPatch.patchHeight)));
                    container.setX(objectPatch.left);
                    container.setY(objectPatch.top);

                    JsonHelper jsonHelper = new JsonHelper();
                    // Each patch reads the object JSON for its own page, so a pair loads two
                    // files.
                    String objectPath = IssuePDF.getInstance().getObjectJsonPathForPage(objectPatch.page, objectPatch.position);
                    ArrayList<InteractiveObject> interactiveObjects = jsonHelper.getObjects(rendererActivity, objectPath, objectPatch);

                    boolean hasNonZoomableObjects = false;
                    if (interactiveObjects != null) {
                        // Null entries are skipped; every other object gets this view as its click
                        // delegate, is kept in softObjectList and is added to objectContainer.
                        for (InteractiveObject softObject : interactiveObjects) {
                            if (softObject != null) {
                                softObject.addClickDelegate(this);
                                softObjectList.add(softObject);
                                if (objectContainer != null) {
                                    objectContainer.addView(softObject);
                                }
                            }
                        }
                    }

                    // pinchZoomEnabled is a static field on RendererActivity, so it is shared by
                    // all instances rather than held for this view.
                    RendererActivity.pinchZoomEnabled = !hasNonZoomableObjects;
                }
            }
        }
    }

    /**
     * The layer is two pages wide, with a first or last page alone in its middle.
     */
    @Override
    protected void pageTapped(float x, float y) {
        // The container spans two page widths. Example: a 2048-wide container gives pageWidth
        // 1024, and with a 612-unit page the scale is 1.673.
        float pageWidth = interactiveContainer.getWidth() / 2.f;
        float scale = pageWidth / IssuePDF.getInstance().getWidth(page, stackPosition);
        if (position == 0 || position == IssuePDF.issuePageCount - 1) {
            // A lone page starts pageWidth / 2 from the left, so that offset is subtracted.
            // Example: x = 600 becomes (600 - 512) / 1.673 ≈ 52.6 PDF units.
            followLinkAt(left, (x - pageWidth / 2) / scale, y / scale);
        } else {
            // Taps left of the midpoint go to the left page; others go to the right page after
            // shifting by one page width. Example: x = 1500 becomes page right at (1500 - 1024) /
            // 1.673 ≈ 284.5.
            followLinkAt(x < pageWidth ? left : right, (x < pageWidth ? x : x - pageWidth) / scale, y / scale);
        }
    }

    @Override
    public void cancelRunningTask() {
        if (loadObjectsTasks != null) {

            for (AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadTask : loadObjectsTasks) {
                // Only pending or running tasks are cancelled, with interruption allowed; finished
                // ones are left alone.
                if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING)) {
                    loadTask.cancel(true);
                }
            }

            // The list is emptied so that a later call does not look at the same tasks again.
            loadObjectsTasks.clear();
        }
    }

    @Override
    public void cleanUp() {
        // Tasks are cancelled before the views are released; super.cleanUp runs last, after this
        // class's own views are cleared.
        cancelRunningTask();

        if (hqView != null) {
            hqView.destroy();
            hqView.invalidate();
            hqView = null;
        }
        if (lowResView != null) {
            // Removing the bitmap and nulling the field drop this view's references to the decoded
            // page image.
            lowResView.setImageBitmap(null);
            lowResView.destroyDrawingCache();
            lowResView.invalidate();
            lowResView = null;
        }

        super.cleanUp();
    }

    @Override
    public void imageLoaded(int position) {
        // The high-quality render now covers the page, so the placeholder is hidden; the position
        // argument is not used.
        if (lowResView != null) {
            lowResView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getView() {
        // Every call reruns setupView, which looks up the views again, resets the task list and
        // posts another low-resolution load.
        setupView();
        return view;
    }
}
