package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.objects.ProgressWheel;
import com.alrefen.imcreader.purchasing.StoreUtilities;
import com.alrefen.imcreader.receivers.DownloadReceiver;
import com.alrefen.imcreader.receivers.LowResReceiver;
import com.alrefen.imcreader.receivers.UnzipReceiver;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.tasks.MonitorDownloadTask;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ServerImageResizeHelper;
import com.alrefen.imcreader.util.StreamingDownloadManager;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.SystemUtilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment handles all the display for the issues screen.
 * <p/>
 * Use the {@link IssuesGridFragment#getInstance} factory method to
 * create an instance of this fragment.
 */
public class IssuesGridFragment extends Fragment implements IssueDisplayInterface {

    /**
     * Broadcast action that lowResReceiver is registered for in onCreate; INTENT_UNZIP_COMPLETE
     * below plays the same part for unzipReceiver.
     */
    public static final String INTENT_LOWRES_COMPLETE = "com.alrefen.lowres";
    public static final String INTENT_UNZIP_COMPLETE = "com.alrefen.unzipped";
    /**
     * Request codes passed to startActivityForResult; onActivityResult only acts on
     * REQUEST_CODE_RENDERER and REQUEST_CODE_SEE_INSIDE, and ignores results for the other codes.
     */
    public static final int REQUEST_CODE_DOWNLOAD = 101;
    public static final int REQUEST_CODE_REFRESH = 102;
    public static final int REQUEST_CODE_VIEW = 103;
    public static final int REQUEST_CODE_BUY = 104;
    public static final int REQUEST_CODE_RENDERER = 105;
    public static final int REQUEST_CODE_SEE_INSIDE = 106;
    public static final int REQUEST_CODE_BONUS_ISSUE = 107;
    public static final int RESULT_CODE_SUBSCRIBE_PAGE = 201;
    private static final String TAG = "IMCReader.IssFrg";
    /**
     * Tag put on each ProgressWheel, so updateProgress, pausedProgress and removeProgressWheel can
     * find the wheel inside a cell with findViewWithTag instead of keeping a reference to it.
     */
    private static final String PROGRESS_WHEEL = "progress";
    /**
     * Prefix of the tag put on a cell's layout when a wheel is added to it, so issue 42 gives
     * "layout42".
     */
    private static final String RELATIVE_LAYOUT = "layout";
    /**
     * Minimum gap in milliseconds between two unforced refreshes in updateDisplayForAllIssues.
     */
    private static final int FRAGMENT_REFRESH_COOLDOWN = 5 * 1000; // 5 seconds
    /**
     * True while the grid is in archive mode, which a long press on a downloaded cover enters;
     * downloaded cells then show the archive label on a red button, and pressing the button asks
     * to archive the issue.
     */
    private boolean archivingIssuesMode = false;
    private OnFragmentInteractionListener mListener;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver unzipReceiver;
    private BroadcastReceiver lowResReceiver;
    /**
     * System download service, fetched lazily by getDownloadManager and then reused.
     */
    private DownloadManager downloadManager;
    /**
     * Cover URIs whose loading finished; the map is created on the first completed load.
     */
    private HashMap<String, Boolean> loadedImages;
    private ImageLoaderConfiguration config;
    private DisplayImageOptions options;
    /**
     * Survives view recreation, so setupGridAdapter attaches the same adapter to a newly inflated
     * grid.
     */
    private IssueGridAdapter gridAdapter;
    private ResizableGridView issueGrid;
    /**
     * Issues for selectedFilter as last read by refreshIssueList; the adapter and every click
     * listener index it by position, so reloading it under another filter changes which issue a
     * stored position refers to.
     */
    private List<Issue> issues;
    private ImageView bannerImageView;
    private ImageView topBannerImageView;
    private IssuesCarousel issuesCarousel;
    private ObservableScroller observableScroller;
    private View transparentLoadingView;
    /**
     * Guards against starting the reader twice: cover clicks and the update prompt set it before
     * calling openRendererForIssue, and it is cleared when the reader returns or when the issue
     * cannot be opened after a version check.
     */
    private boolean isReadingIssueMode = false;
    private FrameLayout allIssuesFragment;
    /**
     * Height of the grid, recorded by the scroll listener once the scroll offset has passed half
     * of it.
     */
    int historicIssueGridSize = 0;
    /**
     * Cover height asked of the server resize helper; 0 until the first cell's image view has been
     * read.
     */
    private int preferredHeight = 0;
    /**
     * Created by the first streaming download and reused after that; updateIssueView takes its
     * absence as a sign that a streaming issue stored as downloading has nothing running.
     */
    StreamingDownloadManager streamingDownloadManager;
    /**
     * Time in milliseconds of the last display refresh, compared with FRAGMENT_REFRESH_COOLDOWN.
     */
    long timeFragmentRefreshed = 0;
    private boolean removeWheel = true;
    /**
     * Last visibility given to the grid, kept so a switch is logged only when it really changes.
     */
    private boolean issueGridVisibility = false;
    /**
     * Cached id of the latest issue for the 'new' cover banner; 0 makes the next banner pass read
     * it from the database.
     */
    private long latestIssueId = 0;
    /**
     * Various
     */
    View issuesFragmentView;
    /**
     * Filter whose issues fill the list; null until refreshIssueList or changeIssueFilter sets it.
     */
    IssueFilter selectedFilter;

    public IssuesGridFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment IssuesGridFragment.
     */
    public static IssuesGridFragment getInstance() {
        return new IssuesGridFragment();
    }

    // LIFECYCLE METHODS

    /**
     * Just doing a little setting up and initialisation, including setting up
     * required receivers, initialising Universal Image Loader and configuring the
     * object for displaying images
     *
     * @param savedInstanceState the bundle that was saved
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "OnCreate");

        // Without an activity, setup stops before any receiver exists, so downloadReceiver stays
        // null and onDestroy then skips unregistering.
        if (getActivity() == null) {
            Log.e(TAG, "OnCreate - Get activity was null");
            return;
        }

        // Configuration for Universal Image Loader
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_unavailable)
                .showImageOnFail(R.drawable.cover_unavailable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // ImageLoader is a single process-wide instance, so the global configuration is applied
        // only if nothing has initialised it yet; it bounds cached images to 300 by 500 pixels and
        // keeps a single size of each image in memory.
        if (!ImageLoader.getInstance().isInited()) {
            // Create global configuration and initialize ImageLoader with this configuration
            config = new ImageLoaderConfiguration.Builder(getActivity())
                    .memoryCacheExtraOptions(300, 500)
                    .diskCacheExtraOptions(300, 500, null)
                    .denyCacheImageMultipleSizesInMemory()
                    .build();

            ImageLoader.getInstance().init(config);
        }

        // The receivers call back into this fragment but are registered on the activity, until onDestroy.
        downloadReceiver = new DownloadReceiver(this);
        unzipReceiver = new UnzipReceiver(this);
        lowResReceiver = new LowResReceiver(this);

        // listener for download completion
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // listener for unzipping completion
        getActivity().registerReceiver(unzipReceiver, new IntentFilter(INTENT_UNZIP_COMPLETE));

        // listener for low-res processing completion
        getActivity().registerReceiver(lowResReceiver, new IntentFilter(INTENT_LOWRES_COMPLETE));
        scrollToTop();
    }

    /**
     * Inflates the issues layout and sets up the carousel, the subscription banners,
     * the scroller and the issue grid.
     *
     * @param inflater           fragment layout inflater
     * @param container          the enclosing object
     * @param savedInstanceState a bundle containing the saved state
     * @return a new fragment view to display
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Log.v(TAG, "OnCreateView...");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        issuesFragmentView = inflater.inflate(R.layout.fragment_issues_grid, container, false);

        if (issuesFragmentView == null) {
            Log.e(TAG, "Issues fragment view is null!");
            return issuesFragmentView;
        }

        allIssuesFragment = (FrameLayout) issuesFragmentView.findViewById(R.id.fragmentAllIssues);
        issueGrid = (ResizableGridView) issuesFragmentView.findViewById(R.id.gridIssues);
        transparentLoadingView = issuesFragmentView.findViewById(R.id.transparentLoadingView);

        Log.v(TAG, "Setting up carousel...");
        // Block touches while the carousel fragment is added
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // After a recreation (rotation) the restored carousel stays: one is added only to an empty wrapper
        issuesCarousel = (IssuesCarousel) getFragmentManager().findFragmentById(R.id.carouselFragmentWrapper);
        if (issuesCarousel == null) {
            issuesCarousel = new IssuesCarousel();
            // The carousel goes on the back stack, and committing with state loss allowed lets the
            // transaction go through even if the activity has already saved its state.
            getFragmentManager().beginTransaction()
                    .add(R.id.carouselFragmentWrapper, issuesCarousel)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        bannerImageView = (ImageView) issuesFragmentView.findViewById(R.id.subscriptionBanner);
        topBannerImageView = (ImageView) issuesFragmentView.findViewById(R.id.topSubscriptionBanner);
        // With this MainActivity flag set, both banners stay hidden and get no image or click
        // handler; otherwise the top banner is raised and updateSubscriptionBanner picks the image
        // and click action for both.
        if (MainActivity.isEnglishHeritage) {
            bannerImageView.setVisibility(View.INVISIBLE);
            topBannerImageView.setVisibility(View.INVISIBLE);
        } else {
            topBannerImageView.bringToFront();
            updateSubscriptionBanner();
        }

        observableScroller = (ObservableScroller) issuesFragmentView.findViewById(R.id.scroller);
        // Without the scroller, the view is returned before the adapter, the issue list and the
        // filter tabs are set up.
        if (observableScroller == null) {
            Log.e(TAG, "OnCreateView - Observable scroller problems");
            return issuesFragmentView;
        }

        observableScroller.setOnScrollViewListener(new CustomOnScrollChangedListener());
        observableScroller.fullScroll(View.FOCUS_UP);
        observableScroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // Posted to run after the scroller's first layout pass, when the banners have positions on
        // screen; it installs the listener that switches between the two subscription banners
        // while scrolling.
        observableScroller.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setting up observable scroller...");

                if (observableScroller == null) {
                    // Do nothing
                } else {
                    observableScroller.setOnScrollViewListener(new ObservableScroller.OnScrollViewListener() {
                        public void onScrollerChanged(ObservableScroller scroller, int left, int top, int oldLeft, int oldTop) {
                            if (top == oldTop) {
                                // No change in scroll
                            } else {
                                // Scrolling..
                                int[] subsLocation = new int[]{0, 0};
                                int[] topLocation = new int[]{0, 0};

                                if (!MainActivity.isEnglishHeritage) {
                                    // Get the location on the screen for the top and bottom subscription banners
                                    bannerImageView.getLocationOnScreen(subsLocation);
                                    topBannerImageView.getLocationOnScreen(topLocation);

                                    // The banners switch places as the page scrolls: once the
                                    // lower banner's screen y is at or above the top banner's, the
                                    // top banner is shown in front, and otherwise the lower one
                                    // is. For example, top banner at y 120 and lower banner at 300
                                    // shows the lower one; a scroll that brings the lower one to
                                    // 110 shows the top one, so a banner stays pinned at the top.
                                    if (subsLocation[1] <= topLocation[1]) {
                                        // Top subscription is covering bottom
                                        topBannerImageView.bringToFront();
                                        topBannerImageView.setVisibility(View.VISIBLE);
                                        bannerImageView.setVisibility(View.INVISIBLE);
                                    } else {
                                        // Order normal - bottom subscription is covering top
                                        scroller.bringToFront();
                                        bannerImageView.setVisibility(View.VISIBLE);
                                        topBannerImageView.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // Once the scroll offset reaches half the grid's height, the
                                // grid's current height is stored in historicIssueGridSize.
                                if (top >= issueGrid.getHeight() / 2) {
                                    if (historicIssueGridSize != issueGrid.getHeight()) {
                                        historicIssueGridSize = issueGrid.getHeight();
                                    }
                                }

                            }
                        }
                    });
                }
            }
        });

        // Initialise our list adapter

        setupGridAdapter();
        // Loads and measures the issues for the current filter before the tabs are coloured,
        // because changeFilterTabBackground switches on selectedFilter, which refreshIssueList
        // sets to ALL when no filter has been chosen.
        refreshIssueList(true);
        changeFilterTabBackground();

        // Issues left downloading when the app's process ended: the download receiver processes
        // each whose system download completed and returns a gone or failed one to Download. A
        // storefront restored after a rotation leaves its running downloads be.
        if (savedInstanceState == null) {
            for (Issue issue : OrmLiteIssueDAO.getInstance().getAllDownloadingIssues()) {
                // Each stored download id is handed to the receiver inside a built
                // ACTION_DOWNLOAD_COMPLETE intent carrying EXTRA_DOWNLOAD_ID, the same form the
                // system's own completion broadcast takes.
                downloadReceiver.onReceive(getActivity(), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, issue.getDownloadId()));
            }
        }

        return issuesFragmentView;

    }

    private void setupGridAdapter() {
        Log.v(TAG, "Setting up grid adapter...");
        // An adapter is attached only to a grid that has none yet; after a view recreation the
        // existing adapter is reused, so it keeps serving the same issues field.
        if (issueGrid != null && issueGrid.getAdapter() == null) {
            Log.w("COUNT", "IssueGridAdapter: " + (gridAdapter == null ? "null" : "object"));
            gridAdapter = gridAdapter == null ? new IssueGridAdapter() : gridAdapter;
            issueGrid.setAdapter(gridAdapter);
        }
    }

    /**
     * With the list set to null the adapter reports zero items, and organiseIssueGrid then redraws
     * the empty grid.
     */
    public void removeIssues() {
        Log.w(TAG, "Removing issues from grid...");
        issues = null;
        organiseIssueGrid();
    }

    /**
     * Unregisters the receivers that onCreate registered on the activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null downloadReceiver means onCreate reached the registration step, which
        // registers all three receivers together, so all three are unregistered here.
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
            getActivity().unregisterReceiver(unzipReceiver);
            getActivity().unregisterReceiver(lowResReceiver);
        }
    }

    /**
     * Clean up any references to the activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Private methods

    private void refreshIssueList(boolean refreshGrid) {
        latestIssueId = 0;
        Log.v(TAG, "Refreshing issues list...");

        // If no filter has been selected yet
        if (selectedFilter == null) {
            // With no filter chosen yet, the filter ends up as ALL, and that choice is written as
            // the last used filter preference before the list is read.
            Log.v(TAG, "Issues filter was null, reading historic filter...");
            String tabLabel = null;
            if (tabLabel == null) {
                Log.v(TAG, "Historic issues filter was null, defaulting to ALL");
                selectedFilter = IssueFilter.ALL;
            } else {
                switch (tabLabel) {
                    case "ALL":
                        selectedFilter = IssueFilter.ALL;
                        break;
                    case "SPECIAL":
                        selectedFilter = IssueFilter.SPECIAL;
                        break;
                    case "OWNED":
                        selectedFilter = IssueFilter.OWNED;
                        break;
                }
                Log.v(TAG, "Historic filter was: " + tabLabel);
            }

            OrmLitePreferenceDAO
                    .getInstance()
                    .insertPrefsFieldStringValue("last_used_issue_filter", selectedFilter.toString());
        }

        // The list is replaced whatever the result; an empty result only brings up the transparent
        // loading view over the grid, and a non-empty one hides it.
        List<Issue> tempIssues = OrmLiteIssueDAO.getInstance().getIssuesWithFilter(selectedFilter);
        if (tempIssues.size() > 0) {
            issues = tempIssues;
            setIssueGridVisibility(true);
        } else {
            issues = tempIssues;
            setIssueGridVisibility(false);
        }

        Log.d(TAG, "Number of issues now: " + issues.size());
        // Refresh the grid view using the updated selection
        if (refreshGrid) {
            // With refreshGrid false the list and the overlay change but no cell is redrawn, which
            // is what issueDownloadInProgress relies on.
            Log.d(TAG, "Refreshing issues grid...");
            organiseIssueGrid();
        } // otherwise we're just gathering data
    }

    /**
     * Fills the [FREE] and [MIN] placeholders of the low space message with human-readable sizes;
     * the dialog only informs, and the download carries on.
     */
    private void showLowSpacePrompt(long minimumSpaceForDownloads, long availableSpace) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getString(R.string.low_space_dialog_title));
        String message = getString(R.string.low_space_dialog_message);
        message = message.replace("[FREE]", SystemUtilities.getHumanReadableFileSize(availableSpace))
                .replace("[MIN]", SystemUtilities.getHumanReadableFileSize(minimumSpaceForDownloads));
        alertDialog.setMessage(message);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * The [MIN-FREE] placeholder shows the shortfall: with a minimum of 500 MB and 200 MB free it
     * reads 300 MB; the download is stopped by the caller.
     */
    private void showCriticalSpacePrompt(long minimumSpaceForDownloads, long availableSpace) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getString(R.string.critical_space_dialog_title));
        String message = getString(R.string.critical_space_dialog_message);
        message = message.replace("[FREE]", SystemUtilities.getHumanReadableFileSize(availableSpace))
                .replace("[MIN-FREE]", SystemUtilities.getHumanReadableFileSize(minimumSpaceForDownloads - availableSpace))
                .replace("[MIN]", SystemUtilities.getHumanReadableFileSize(minimumSpaceForDownloads));
        alertDialog.setMessage(message);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Reloads the list for the current filter without redrawing and reports whether any issue in
     * it is downloading, so issues outside the selected filter are not checked. The reload also
     * replaces issues, resets latestIssueId and updates the loading overlay.
     */
    private boolean issueDownloadInProgress() {
        // Check whether an issue download is already in progress
        refreshIssueList(false);

        boolean inProgress = false;
        for (Issue issue : issues) {
            if (issue.isDownloading()) {
                inProgress = true;
                break;
            }
        }

        return inProgress;
    }

    public DownloadManager getDownloadManager() {
        // Returns null when no activity is attached and nothing was cached earlier.
        if (downloadManager == null && getActivity() != null) {
            downloadManager = (DownloadManager) getActivity().
                    getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return downloadManager;
    }

    /**
     * Results of the screens this fragment (and the carousel) starts: the reader (105), which may ask for the
     * subscribe page with 201 and a subscription SKU, and See Inside (106), whose action button returns the issue
     * and whose collection button returns 8888.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RENDERER) {
            // The reader has closed, so covers may open issues again.
            isReadingIssueMode = false;
            if (resultCode == RESULT_CODE_SUBSCRIBE_PAGE) {
                ((MainActivity) getActivity()).changeTab(MainActivity.TAB_SUBSCRIBE, "onActivityResult");
                if (data != null && data.getStringExtra(Subscription.SUBSCRIBE_SKU) != null) {
                    ((MainActivity) getActivity()).buySubscription(data.getStringExtra(Subscription.SUBSCRIBE_SKU));
                }
            }
        } else if (requestCode == REQUEST_CODE_SEE_INSIDE) {
            if (resultCode == 8888) {
                ((MainActivity) getActivity()).openCompleteYourCollectionScreen();
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                // the action button: Buy, Download or View as SeeInside labelled it from the same state
                Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(data.getLongExtra("issueId", 0));
                if (issue == null) {
                    return;
                }
                // Same order as the button labels from createButtonText: an unpaid issue is
                // bought, a paid one not yet downloaded is downloaded, and a downloaded one is
                // opened.
                if (!issue.isIssueBought() && !issue.isFreeIssue()) {
                    buyIssue(issue);
                } else if (!issue.getDownloaded()) {
                    downloadIssue(issue);
                } else {
                    openRendererForIssue(issue);
                }
            }
        }
    }

    // Public Methods

    public void downloadIssue(Issue issue) {
        // Checks, in order, the network, any download already running and free storage, then marks
        // the issue downloading, saves it, starts either the streaming manager or a system
        // download, puts the saved issue into the list and redraws its cell. Each failed check
        // returns before the issue is saved to the database.
        Log.w(TAG, "Starting to download issue...");

        // Check we have a valid issue
        if (issue == null) {
            Log.e(TAG, "Cannot download issue; issue was null");
            return;
            // Just exit the method. Not much else we can do
        }

        // With no network the issue's flags are cleared in memory only and its cell redrawn;
        // updateIssueView reads the issue fresh from the database, so the cell shows the stored
        // state.
        if (!SupportUtilities.isNetworkAvailable(getActivity())) {
            Log.e(TAG, "Cannot download issue; network is not available");
            issue.setDownloading(false);
            issue.setProcessing(false);
            issue.setDownloaded(false);
            if (getActivity() != null) {
                SupportUtilities.showCloseAlertDialog(getActivity(), SupportUtilities.MESSAGE_INTERNET_ERROR);
            }
            updateDisplayForIssue(issue);
            return;
        }

        // Check whether issue download is in progress already
        if (issueDownloadInProgress()) {
            // An issue is already being processed
            Toast.makeText(getActivity(),
                    "There is already an active download in progress.", Toast.LENGTH_SHORT).show();

            return;
        }

        Log.v(TAG, "Downloading issue");

        // Perform mandatory storage checks

        Long minimumSpaceForDownloads = SystemUtilities.SAFE_STORAGE_SPACE;
        Long lowestExpectedSpaceForDownloads = SystemUtilities.CRITICAL_STORAGE_SPACE;

        Long availableSpace = SystemUtilities.getAvailableExternalStorage();

        Log.v(TAG, "- Available space : " + SystemUtilities.getHumanReadableFileSize(availableSpace));
        Log.v(TAG, "- Recommended: " + SystemUtilities.getHumanReadableFileSize(minimumSpaceForDownloads));
        Log.v(TAG, "- Critical: " + SystemUtilities.getHumanReadableFileSize(lowestExpectedSpaceForDownloads));

        // Two thresholds apply: below SAFE_STORAGE_SPACE the low space prompt is shown and the
        // download continues; when the space is also below CRITICAL_STORAGE_SPACE, the critical
        // prompt is shown instead and the download stops.
        if (availableSpace < minimumSpaceForDownloads) {
            // Do we have enough space?
            if (availableSpace < lowestExpectedSpaceForDownloads) {
                // NO. Let's alert the user
                Log.i("IMCReader", "***Z Showing critical space prompt...");
                showCriticalSpacePrompt(lowestExpectedSpaceForDownloads, availableSpace);

                // Cancel the download
                Log.i("IMCReader", "***Z Cancelling download: Not enough space");
                return;
            } else {
                Log.i("IMCReader", "***Z Showing low space prompt...");
                showLowSpacePrompt(minimumSpaceForDownloads, availableSpace);
                // User can still download. Just nag them a bit...
            }
        } else {
            Log.v("IMCReader", "***Z Not showing low space prompt");
        }

        Log.v("IMCReader", "***Z - Issue is neither null nor already downloading");
        // A last page index of -1 marks the issue as not yet opened; attachCoverBanner only
        // considers such issues for the 'new' banner.
        issue.setLastPageIndex(-1);

        // Get the URL path
        String filepath = OrmLiteDownloadDAO.getInstance().getURLPathForDownload(issue.getIssuePackageId());
        // Without a URL for the issue package, nothing is started and nothing is saved.
        if (filepath == null) {
            Log.e(TAG, "Cannot download issue; filepath was null");
            return;
        }

        // Free issues count as bought once downloaded
        if (issue.isFreeIssue() && !issue.isIssueBought()) {
            issue.setIssueBought(true);
        }

        // Update the values
        issue.setDownloading(true);

        // Check if streaming issue
        if (issue.isStreamingIssue()) {
            // Streaming downloads use the issue id as their download id, so the progress callbacks
            // keyed by download id match this issue by that value.
            long downloadId = issue.getIssueId();
            Log.i(TAG, "Starting streaming issue download (download ID: " + downloadId + ")");
            if (streamingDownloadManager == null) {
                // Created once and reset when created; later streaming downloads reuse the same
                // manager.
                streamingDownloadManager = new StreamingDownloadManager(getActivity(), this);
                streamingDownloadManager.resetDownloadManager();
            }

            issue.setDownloadId(downloadId);
            // Saved with its download id before the download starts, so callbacks and
            // updateIssueView, which read the database, already see the issue as downloading.
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

            if (getActivity() != null) {
                Log.v("IMCReader", "***Z - Starting download manager");
                // The streaming download starts only while the fragment is attached; otherwise the
                // issue stays saved as downloading with nothing running.
                streamingDownloadManager.downloadStreamingIssue(issue);
            }
        } else {
            // Non streaming issue

            Log.v(TAG, "Starting non-streaming issue download");

            // Start the download
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(filepath));
            req.setTitle(issue.getTitle());
            // Saves to <storage folder>/<issue id>/<issue id>.zip, so issue 42 lands in
            // .../42/42.zip. The storage folder depends on whether proofing is enabled.
            // (SDK 29+ refuses setDestinationInExternalPublicDir for a folder that is not a standard one)
            req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FileHelper.getStorageLocationFromDatabase(MainActivity.proofingEnabled) +
                    "/" + issue.getIssueId() + "/" + issue.getIssueId() + ".zip")));

            // Start the download manager and get the result
            long downloadId = getDownloadManager().enqueue(req);

            Log.i(TAG, "Starting streaming issue download (download ID: " + downloadId + ")");

            // The id returned by enqueue is saved so the completion broadcast,
            // findIssueByDownloadId and MonitorDownloadTask can all map it back to this issue.
            issue.setDownloadId(downloadId);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

            // Run on the thread pool executor because AsyncTask.execute would queue it behind
            // other tasks on the shared serial executor.
            new MonitorDownloadTask(this, issue.getDownloadId(), getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Replace the issue in our list with the updated one
        Log.d(TAG, "Looking for " + issue.getIssueId());
        // The saved copy replaces the entry with the same id at its position, keeping the
        // positions the listeners hold valid; when no entry matches, the list is left unchanged.
        for (int i = 0; i < issues.size(); i++) {
            if (issues.size() > i && issues.get(i) != null) {
                Log.v(TAG, "Checking " + issues.get(i).getIssueId());
                if (issues.get(i).getIssueId().equals(issue.getIssueId())) {
                    issues.set(i, issue);
                    Log.d(TAG, "Got it! Issue was " + issue.getTitle());
                    break;
                }
            }
        }
        Log.v(TAG, "Continuing");

        // Update the icon now, please!
        updateDisplayForIssue(issue);
    }

    private void refreshCarouselMedia() {
        // Reloads and redraws the carousel media only while the carousel fragment is attached.
        if (issuesCarousel != null && issuesCarousel.isAdded()) {
            // the feed may have brought (or replaced) the media since the carousel was created
            issuesCarousel.reloadCarouselMedia();
            issuesCarousel.refreshCarouselMedia();
        }
    }

    /**
     * Opens the reader for a downloaded issue when the app version meets the issue's minimum
     * client version, and otherwise shows the upgrade dialog. It starts the reader for a result,
     * so onActivityResult can clear isReadingIssueMode and handle a subscribe request.
     */
    public void openRendererForIssue(Issue issue) {
        if (issue == null) {
            Log.e(TAG, "Cannot open issue; issue was null");
            return;
        }

        if (getActivity() == null) {
            Log.e(TAG, "Cannot open issue; activity was null");
            return;
        }

        //Check for version update here
        try {
            PackageInfo pInfo;
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;

            if (versionName == null || issue.getMinClientVersion() == null) {
                Log.e(TAG, "Cannot download issue; error getting version name");
                // not opened: covers may open issues again
                isReadingIssueMode = false;
                return;
            }

            // Both versions are split on dots, so "2.10.1" becomes {"2", "10", "1"}, and
            // checkForValidClientVersion compares the parts.
            String[] appVersion = versionName.split("\\.");
            String[] issueVersion = issue.getMinClientVersion().split("\\.");

            if (SupportUtilities.checkForValidClientVersion(appVersion, issueVersion)) {
                // get issue file id and create intent
                Intent intent = new Intent(getActivity(), RendererActivity.class);
                Download fileDetails = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                // A package with no downloaded path has nothing to open.
                if (fileDetails.getDownloadedPath() == null) {
                    return;
                }

                intent.putExtra("issueId", issue.getIssueId());
                intent.putExtra("issueOrientation", issue.getOrientation());

                // loading splash image for renderer activity

                String localPathForCoverImage = OrmLiteDownloadDAO.
                        getInstance().getLocalPathForDownload(issue.getIssueCoverId());

                // The cover's local file path is passed to the reader as its splash image.
                intent.putExtra("splash_image", localPathForCoverImage);

                // Track open issue event
                ((MainActivity) getActivity()).trackOpenIssueEvent(issue.getTitle(),
                        String.valueOf(issue.getIssueId()));

                startActivityForResult(intent, REQUEST_CODE_RENDERER);
            } else {
                // not opened: covers may open issues again
                isReadingIssueMode = false;
                showPleaseUpgradeDialog(issue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the lookup of this app's own package can throw here.
            Log.e(TAG, "Exception opening issue:");
            Log.e(TAG, "- " + e.toString());
        }
    }

    private void showPleaseUpgradeDialog(Issue issue) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle("Please Upgrade");
        // Names the required version, or reports a general problem when the issue has no minimum
        // version.
        dialog.setMessage(issue.getMinClientVersion() != null ? "This issue requires version " + issue.getMinClientVersion() : "There is a problem with this issue.");
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    public void changeIssueFilter(IssueFilter issueFilter) {
        // Stores the filter as the last used one, then recolours the tabs and reloads and redraws
        // the grid for the new filter.
        latestIssueId = 0;
        Log.v(TAG, "Changing issue filter to " + issueFilter.toString());
        OrmLitePreferenceDAO
                .getInstance()
                .insertPrefsFieldStringValue("last_used_issue_filter", issueFilter.toString());

        selectedFilter = issueFilter;

        changeFilterTabBackground();
        refreshIssueList(true);
    }

    public void toggleArchivingIssues(boolean toggleArchiveMode) {
        Log.v(TAG, "Toggle archiving issues triggered");
        archivingIssuesMode = toggleArchiveMode;
        // The carousel gets the flag too, so issuesCarousel must already exist, which onCreateView
        // ensures; the forced refresh then relabels every cell that is attached.
        issuesCarousel.isArchiving = toggleArchiveMode;

        updateDisplayForAllIssues(true);
    }

    public void scrollToTop() {
        Log.v(TAG, "Scroll to top triggered");
    }

    public void refreshStoreFront() {
        // Bypasses the cooldown, then refreshes the banners and the carousel media.
        Log.v(TAG, "Refresh storefront triggered");
        updateDisplayForAllIssues(true);
        updateSubscriptionBanner();
        refreshCarouselMedia();
    }

    public void updateSubscriptionBanner() {
        // Returns early until onCreateView has found both banner views.
        if (bannerImageView == null || topBannerImageView == null) {
            Log.v("IMCReader", "At least one banner is null. Let's change it later");
            return;
        }

        // A null isSubscribed counts as not subscribed. Subscribers who own everything get no
        // banner, other subscribers and isDsbSubscriber users get the CYC banner, and everyone
        // else gets the shop front banner, loaded on a background task.
        if (StoreUtilities.isSubscribed() != null && StoreUtilities.isSubscribed()) {
            if (StoreUtilities.checkUserPurchasedCYC()) {
                // User has purchased everything! - make both banners invisible
                Log.v("IMCReader", "***Z Banner update: User has purchased everything!");
                bannerImageView.setVisibility(View.INVISIBLE);
                topBannerImageView.setVisibility(View.INVISIBLE);
            } else {
                Log.v("IMCReader", "***Z Banner update: Showing CYC banner");
                bannerImageView.setImageResource(R.drawable.cyc_banner);
                topBannerImageView.setImageResource(R.drawable.cyc_banner);
                // User has partial subscription - update to Complete your collection
            }
        } else {
            if (StoreUtilities.isDsbSubscriber()) {
                Log.v("IMCReader", "DSB subscriber detected: Switching to CYC banner..");
                bannerImageView.setImageResource(R.drawable.cyc_banner);
                topBannerImageView.setImageResource(R.drawable.cyc_banner);
            } else {
                Log.v("IMCReader", "***Z Banner update: Showing Subscribe banner");
                new LoadShopfrontBanner().execute();
            }
        }

        // Click handlers are set in every case, including when both banners are hidden.
        createBannerOnClicks(bannerImageView);
        createBannerOnClicks(topBannerImageView);
    }

    public void issueFilterTabClicked(View v) {
        Log.v(TAG, "Issue filter tab triggered");
        Animation alphaAnim = new AlphaAnimation(0.7f, 1.0f);
        alphaAnim.setDuration(300);
        v.startAnimation(alphaAnim);

        TextView issueFilterView = (TextView) v;
        // The tab's text is compared with the three filter labels; a tab with any other text
        // changes nothing.
        CharSequence text = issueFilterView.getText();
        if (text == null) {
            return;
        }

        // Update the selection based on what was clicked
        if (issueFilterView.getText().equals(getString(R.string.button_filter_all))) {
            Log.d(TAG, "- Changing filter to ALL");
            changeIssueFilter(IssueFilter.ALL);
        } else if (issueFilterView.getText().equals(getString(R.string.button_filter_special))) {
            Log.d(TAG, "- Changing filter to SPECIAL");
            changeIssueFilter(IssueFilter.SPECIAL);
        } else if (issueFilterView.getText().equals(getString(R.string.button_filter_owned))) {
            Log.d(TAG, "- Changing filter to OWNED");
            changeIssueFilter(IssueFilter.OWNED);
        }
    }

    /**
     * Searches only the grid's attached children for the tag initialiseIssue sets, the issue id as
     * a string; an issue whose cell is scrolled out of the grid gives null.
     */
    private View getViewFromIssue(Issue issue) {
        View resultView = null;
        if (issueGrid != null) {

            String thisIssueTag = Long.toString(issue.getIssueId());
            String thisTag;

            int numberOfChildren = issueGrid.getChildCount();

            for (int i = 0; i < numberOfChildren; i++) {
                View thisView = issueGrid.getChildAt(i);
                if (thisView != null && thisView.getTag() != null) {
                    thisTag = (String) thisView.getTag();
                } else {
                    continue;
                }

                if (thisTag.equals(thisIssueTag)) {
                    return issueGrid.getChildAt(i);
                }
            }
        }

        return resultView;
    }

    public Integer indexForIssue(Issue issue) {
        // Linear search by issue id; -1 both for an empty or null list and for an issue not in it.
        if (issues == null || issues.size() < 1) {
            return -1;
        } else {
            int size = issues.size();
            for (int i = 0; i < size; i++) {
                Long thisIssueId = issues.get(i).getIssueId();
                if (thisIssueId.equals(issue.getIssueId())) {
                    return i;
                    // found it
                }
            }
            return -1; // unable to retrieve index
        }
    }

    public void updateDisplayForAllIssues(boolean ignoreCooldownTimer) {
        Log.v(TAG, "Update display for all issues triggered");

        // Cooldown example: last refresh at 10000 ms and a call at 13000 ms gives 10000 > 8000, so
        // nothing happens; a call at 16000 ms gives 10000 > 11000, false, so the time is stamped
        // and the refresh runs. A forced call stamps the time as well and so starts a new
        // cooldown.
        if (ignoreCooldownTimer) {
            // Do not check timer. update mandatory
            timeFragmentRefreshed = System.currentTimeMillis();
        } else {
            // Check cooldown timer
            Log.v(TAG, "Checking update display cooldown timer...");
            long timeNow = System.currentTimeMillis();
            if (timeFragmentRefreshed > (timeNow - FRAGMENT_REFRESH_COOLDOWN)) {
                // too soon - exit method
                Log.v(TAG, "Not updating display; 5000ms cooldown active");
                return;
            } else {
                timeFragmentRefreshed = timeNow;
            }
        }

        refreshIssueList(true);
        forceRefreshButtonText();
    }

    public void forceRefreshButtonText() {
        Log.wtf(TAG, "Refreshing now, this might take a while...");
        long timeThen = System.currentTimeMillis();

        // Only issues with an attached cell are redrawn; the elapsed time is then logged in
        // seconds.
        if (issues != null) {
            for (Issue thisIssue : issues) {
                View v = getViewFromIssue(thisIssue);
                if (v != null) {
                    updateIssueView(v, thisIssue);
                }
                v = null;
            }
        }

        long timeNow = (System.currentTimeMillis());

        DecimalFormat dFormat = new DecimalFormat("#.##");
        dFormat.setRoundingMode(RoundingMode.CEILING);
        Number time = timeNow - timeThen;

        Log.wtf(TAG, "Force refresh took " + time.doubleValue() / 1000 + " seconds.");
    }

    // Interface methods

    @Override
    public void updateDisplayForIssue(Issue issue) { // Only updates one issue on the grid at a time
        removeWheel = true;
        if (issue == null) {
            Log.e(TAG, "Cannot update display for issue; issue was null");
            return;
        }

        // Look up the position of the issue in the list
        Integer position = indexForIssue(issue);

        // The position in the list is used directly as the index of the grid child to redraw.
        if (position == null || position < 0) {
            Log.e(TAG, "Cannot update price for issue; issue position was less than zero or null");
            return;
        }

        Log.v(TAG, "Updating display for issue: " + issue.getTitle());

        // Make sure the grid is set up
        if (issueGrid == null) {
            setupGridAdapter();
        }

        if (issueGrid != null) {
            View view = issueGrid.getChildAt(position);
            if (view != null) {
                Log.i(TAG, "View is not null");
                updateIssueView(view, issue);
            } else {
                Log.w(TAG, "View is null");
            }
        }
    }

    public void updatePriceForIssues() {
        Log.v(TAG, "Update price for issues triggered");
    }

    public void updatePriceForIssue(Issue issue) {
        if (issue == null) {
            Log.e(TAG, "Cannot update price for issue; issue was null");
            return;
        }

        // The cell is found by its tag, the issue id as a string, anywhere inside the grid.
        View v = getViewFromTag(String.valueOf(issue.getIssueId()));
        if (v == null) {
            Log.e(TAG, "Cannot update price for issue; view was null");
            return;
        }

        TextView button = (TextView) v.findViewById(R.id.gridItemButton);
        if (button == null) {
            Log.e(TAG, "Cannot update price for issue; button was null");
            return;
        }

        // Bought or free issues get a full cell redraw; unbought issues without a price make the
        // carousel show the plain buy label; an unbought issue with a price is left as it is.
        if (issue.isIssueBought() || issue.isFreeIssue()) {
            updateIssueView(v, issue);
        } else if (issue.getIssuePrice() == null || issue.getIssuePrice().isEmpty()) {
            if (issuesCarousel != null) {
                issuesCarousel.updatePriceForIssue(issue, getString(R.string.btn_txt_buy));
            }
        }
    }

    public View getViewFromTag(String tag) {
        // No grid means no cell; findViewWithTag searches the grid and all its descendants.
        if (issueGrid == null) {
            return null;
        } else {
            return issueGrid.findViewWithTag(tag);
        }
    }

    @Override
    public void updateProgress(long downloadId, int progress) {

        // Maps the download id to an issue in the current list, which must not be null; an id with
        // no issue in the list only gets logged.
        Log.w(TAG, "Updating progress with download ID...");
        // Get issue associated with the downloadId
        for (Issue issue : issues) {
            if (issue.getDownloadId() != null && issue.getDownloadId().equals(downloadId)) {
                updateProgress(issue, progress);
                return;
            }
        }

        Log.e(TAG, "No issue progress updated");
    }

    /**
     * Adds a spinning wheel, sized to the cover image and centred in the cell's layout, tagged so
     * later calls find it; returns null when the cell, its layout or its image view is not there.
     */
    public ProgressWheel initialiseProgressWheel(Issue issue) {
        // Initialise ProgressBar
        View v = getViewFromIssue(issue);
        if (v == null) {
            return null;
        }

        // Create the progress wheel
        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.gridItemLayout);

        ImageView imageView = (ImageView) v.findViewById(R.id.gridItemImage);
        if (relativeLayout == null || imageView == null) {
            return null;
        }

        relativeLayout.setTag(RELATIVE_LAYOUT + issue.getIssueId());

        // Add a new layout to the relative layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Use primary colour if possible
        String primaryColorString = SupportUtilities.getPrimaryColor();
        int primaryColor;
        if (primaryColorString != null && !primaryColorString.isEmpty()) {
            primaryColor = Color.parseColor(primaryColorString);
        } else {
            primaryColor = getResources().getColor(R.color.primary);
        }

        ProgressWheel progressWheel = new ProgressWheel(getActivity(), null);
        progressWheel.setTextColor(Color.parseColor("#222222"));
        progressWheel.setTextSize(getResources().getInteger(R.integer.textsize));
        progressWheel.setText(getResources().getString(R.string.btn_txt_waiting));
        progressWheel.setRimColor(Color.parseColor("#44000000"));
        progressWheel.setBarColor(primaryColor);
        progressWheel.setBarWidth(15);
        progressWheel.setRimWidth(15);
        progressWheel.setSpinSpeed(3);
        progressWheel.setAlpha(1.0f);
        progressWheel.setBarLengthOf(60);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
        progressWheel.setLayoutParams(params);
        progressWheel.setTag(PROGRESS_WHEEL);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.bringToFront();
        relativeLayout.addView(progressWheel);

        return progressWheel;
    }

    // Update download progress wheels

    @Override
    public void updateProgress(Issue issue, int progress) {
        if (!isAdded()) {
            Log.e(TAG, "Fragment not added");
            return;
        }
        // Update the progress bar for this specific item
        double progressFraction = (double) progress / 360;
        // Progress is a value out of 360: 90 gives 0.25, or 25 percent, and 360 gives 100; the
        // cast truncates, so 359 gives 99.
        int percent = (int) (100 * progressFraction);
        Log.v(TAG, "Updating progress (" + issue.getTitle() + ": " + percent + "%)");

        View issueView = getViewFromIssue(issue);
        if (issueView == null) {
            Log.e(TAG, "- Cannot update progress, view was null");
            return; // Can't do anything, view doesn't exist.
        }

        ProgressWheel progressWheel = (ProgressWheel) issueView.findViewWithTag(PROGRESS_WHEEL);
        // The cell's existing wheel is reused, or one is created; creation fails when the cell has
        // no layout or image view.
        if (progressWheel == null) {
            Log.w(TAG, "Progress wheel was null");
            progressWheel = initialiseProgressWheel(issue);
            if (progressWheel == null) {
                Log.e(TAG, "Progress wheel was still null");
                return;
            }
        }

        String wText = "";

        // Label priority: processing or 100 percent first, then creating images, then downloading,
        // where 0 percent spins with the downloading label and anything higher shows the
        // percentage; an issue in none of these states gets an empty label.
        if (issue.isProcessing() || percent == 100) {
            // Set the loading message
            wText = getString(R.string.btn_txt_processing);
            progressWheel.spin();
        } else {
            if (issue.isCreatingImages()) {
                wText = getString(R.string.btn_txt_creating_images);
                progressWheel.spin();
            } else if (issue.isDownloading()) {
                if (percent > 0) {
                    progressWheel.setProgress(progress);
                    wText = percent + "%";
                } else {
                    wText = getString(R.string.btn_txt_downloading);
                    progressWheel.spin();
                }
            }
        }

        progressWheel.setText(wText);
        progressWheel.bringToFront();
    }

    @Override
    public void pausedProgress(long downloadId) {
        // Update the progress bar for this specific item

        Issue issue = OrmLiteIssueDAO.getInstance().findIssueByDownloadId(downloadId);

        // Does nothing unless the storefront, the cell and its wheel are already on screen; this
        // never creates a wheel.
        if (!isAdded() || issues == null || issues.size() <= 0 ||
                getViewFromIssue(issue) == null ||
                getViewFromIssue(issue).findViewWithTag(PROGRESS_WHEEL) == null) {
            return; // Can't do anything, view doesn't exist.
        }

        ProgressWheel pb = (ProgressWheel) getViewFromIssue(issue).findViewWithTag(PROGRESS_WHEEL);

        if (pb != null) {
            pb.setText(getString(R.string.btn_txt_paused));
            pb.invalidate();
        }

    }

    @Override
    public void downloadError(long downloadId) {
        // Called on the monitor's thread: the dialog is shown on the main thread, while the storefront is there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    SupportUtilities.showCloseAlertDialog(getActivity(), SupportUtilities.MESSAGE_DOWNLOAD_ERROR);
                }
            }
        });
    }

    @Override
    public void resetDownload() {
        Log.v(TAG, "Reset download triggered");
        // Redraws every listed issue still marked downloading, then re-measures the grid; the list
        // must not be null.
        for (Issue issue : issues) {
            if (issue != null && issue.isDownloading()) {
                updateDisplayForIssue(issue);
            }
        }
        organiseIssueGrid();
    }

    @Override
    public void errorMessageToast() {
        if (!isAdded()) {
            Log.e(TAG, "Fragment not added");
            return;
        }
        Toast.makeText(getActivity(), "No network detected, Please connect to the Internet to try again.", Toast.LENGTH_LONG).show();
    }

    private void setIssueGridVisibility(boolean visible) {
        if (visible != issueGridVisibility) {
            Log.v(TAG, "Switching grid visibility " + visible);
        }

        issueGridVisibility = visible;

        // The transparent loading view covers the grid while the list is empty and is hidden once
        // it has issues.
        if (issuesFragmentView != null) {
            View transparentView = issuesFragmentView.findViewById(R.id.transparentLoadingView);

            if (visible) {
                transparentView.setVisibility(View.INVISIBLE);
            } else {
                transparentView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void organiseIssueGrid() {
        // Walks the issues row by row to find the tallest visible cell in each row, then
        // invalidates the grid so every cell is rebuilt and redrawn through the adapter.
        if (!isAdded()) {
            Log.e(TAG, "Fragment not added");
            return;
        }
        Log.v(TAG, "Setting grid height");
        if (issueGrid == null || gridAdapter == null) {
            Log.e(TAG, "- Issue Grid or Grid Adaptor not initialised.");
            return;
        }

        int numberOfIssues = gridAdapter.getCount();
        Log.v(TAG, "- Number of issues: " + numberOfIssues);

        int columnCount;

        // Tablets lay the grid out in three columns, phones in two.
        if (SupportUtilities.isTablet(getActivity())) {
            columnCount = 3;
        } else {
            columnCount = 2;
        }

        float totalHeight = 0;

        if (numberOfIssues <= 0) {
            Log.w(TAG, "Number of issues was zero!");
        } else {
            // Add up the height of the tallest grid item in each row
            int counter = 0;
            // Integer division already drops the remainder, so a partial last row is added
            // separately: 5 issues in 2 columns gives 2 plus 1, or 3 rows, and 6 issues gives 3.
            int rowCount = (int) Math.round(Math.ceil(numberOfIssues / columnCount));

            if ((numberOfIssues % columnCount) != 0) {
                rowCount = rowCount + 1;
            }

            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                float rowHeight = 0;
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    View gridItem = issueGrid.getChildAt(counter);

                    if (gridItem == null) {
                        // A cell not attached to the grid is built by the adapter with no view to
                        // recycle and measured unconstrained; for a position inside the list,
                        // building it also runs initialiseIssue and updateIssueView for that
                        // issue.
                        gridItem = gridAdapter.getView(counter,
                                null,
                                issueGrid);

                        if (gridItem != null) {
                            gridItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                            gridItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            gridItem.layout(0, 0, gridItem.getMeasuredWidth(), gridItem.getMeasuredHeight());
                        }
                    }

                    counter++;

                    // Missing or hidden cells add nothing; each row adds its tallest measured cell
                    // plus 10.
                    if (gridItem == null || gridItem.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    float gridItemHeight = gridItem.getMeasuredHeight();
                    if (gridItemHeight > rowHeight) {
                        rowHeight = gridItemHeight;
                    }
                }
                totalHeight = totalHeight + rowHeight + 10;
            }
        }

        issueGrid.invalidateViews();
    }

    private void changeFilterTabBackground() {
        if (issuesFragmentView == null) {
            Log.e(TAG, "Issues fragment view was null");
            return;
        }

        TextView allTab = (TextView) issuesFragmentView.findViewById(R.id.issueTabAll);
        TextView ownedTab = (TextView) issuesFragmentView.findViewById(R.id.issueTabOwned);
        TextView specialTab = (TextView) issuesFragmentView.findViewById(R.id.issueTabSpecial);

        // The selected filter's tab gets the selected background and the other two the primary
        // one; selectedFilter must be set, and HIDDEN, NORMAL and DOWNLOADED leave every tab as it
        // was.
        switch (selectedFilter) {
            case ALL:
                if (allTab != null) {
                    allTab.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                if (ownedTab != null) {
                    ownedTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (specialTab != null) {
                    specialTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                break;
            case SPECIAL:
                if (allTab != null) {
                    allTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (ownedTab != null) {
                    ownedTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (specialTab != null) {
                    specialTab.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                break;
            case OWNED:
                if (allTab != null) {
                    allTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (ownedTab != null) {
                    ownedTab.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                if (specialTab != null) {
                    specialTab.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                break;
        }
    }

    private void updateIssueView(View v, Issue tempIssue) {
        // Redraws one cell from a fresh database copy of the issue: clears a streaming download
        // flag when nothing is running, loads the cover through Universal Image Loader when its
        // URL changed, then sets the button and the enabled state.
        ImageView gridItemImageView = (ImageView) v.findViewById(R.id.gridItemImage);
        if (gridItemImageView == null) {
            Log.e(TAG, "Grid item image view was null");
            return;
        } else if (!isAdded()) {
            Log.e(TAG, "Fragment not added");
            return;
        }

        // The issue passed in supplies only its id; every later decision uses this fresh copy.
        final Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(tempIssue.getIssueId());

        //if we are streaming check if the downloads are frozen
        if (issue.isStreamingIssue()) {
            // A streaming issue stored as downloading is treated as not downloading for this
            // redraw when no streaming manager exists or the manager reports no download; the
            // change is not saved.
            if ((streamingDownloadManager == null) & issue.isDownloading()) {
                //Worst case scenario, just kill that process here
                issue.setDownloading(false);
            } else {
                if ((streamingDownloadManager != null) && (!streamingDownloadManager.isDownloading)) {
                    issue.setDownloading(false);
                }
            }
        }

        // Update image
        final Download imageFile = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssueCoverId());
        String coverImageUrl = imageFile.getUrlPath();

        // Any local file of the cover is deleted, and the cover is shown from its URL through the
        // image loader, which keeps its own memory and disk cache as set in options.
        if (FileHelper.fileExists(imageFile.getDownloadedPath())) {
            FileHelper.deleteFile(imageFile.getDownloadedPath());
            Log.w(TAG, "Deleted image: " + imageFile.getDownloadedPath());
        }

        // If resizing grid images is enabled on the server side, use that URL instead
        if (ServerImageResizeHelper.RESIZE_GRID_IMAGES) {
            // This requires API 16+ for imageview.getMaxHeight()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // We're only resizing based on height because grid items can vary in width
                if (preferredHeight == 0) {
                    // We only need to do this once, the preferred height will be the same for all grid
                    // items. Saves a little bit of runtime resource.
                    preferredHeight = gridItemImageView.getMaxHeight();
                }

                // A width of 0 with a fixed height, for example 600, asks the server to scale the
                // cover by height alone with the "fit" mode.
                coverImageUrl = ServerImageResizeHelper.imageURLForString(imageFile.getUrlPath(), 0,
                        preferredHeight, "fit");
            } else {
                Log.v(TAG, "Not SDK 16+. Using original URL");
            }
        }

        // If the image hasn't already been set to the requested URL. We
        // do this because grid views recycle views...
        if (gridItemImageView.getTag() == null || !gridItemImageView.getTag().equals(coverImageUrl)) {
            // Image tag store is for remembering which image an imageView is showing
            gridItemImageView.setTag(coverImageUrl);

            // Set the image using UniversalImageLoader
            ImageLoader.getInstance().
                    displayImage(coverImageUrl,
                            gridItemImageView,
                            options,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    Log.e(TAG, "Image loading failed:");
                                    Log.e(TAG, "- Image URI: " + imageUri);
                                    Log.e(TAG, "- Reason: " + failReason.toString());
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The 'new' or 'update' banner is attached once the cover
                                    // finishes loading or is cancelled, but not after a failure.
                                    if (loadedImages == null) {
                                        // Create the hashmap
                                        loadedImages = new HashMap<>();
                                    }

                                    // Save the loaded image URI
                                    loadedImages.put(imageUri, true);

                                    // Time to add the cover banner
                                    attachCoverBanner(issue);
                                }


                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    Log.v(TAG, "Image loading cancelled: " + imageUri);
                                    attachCoverBanner(issue);
                                }

                            }

                    );
        }

        // Reference the button
        updateButtonTextForIssue(v, issue);
    }

    private void updateButtonTextForIssue(View v, final Issue issue) {
        // Sets the title, a tinted button background, the label and the enabled state, then swaps
        // in a grey background for downloaded issues, or a red one in archive mode.
        TextView txtView = (TextView) v.findViewById(R.id.gridItemTitle);
        TextView gridItemButton = (TextView) v.findViewById(R.id.gridItemButton);
        ImageView archiveItemImageView = (ImageView) v.findViewById(R.id.archive_image);
        // Update title
        txtView.setText(issue.getTitle());

        // Use primary colour if possible
        int primaryColor;
        String primaryColorString = SupportUtilities.getPrimaryColor();
        if (primaryColorString != null && !primaryColorString.isEmpty()) {
            primaryColor = Color.parseColor(primaryColorString);
        } else {
            // Set the default highlight color
            primaryColor = getResources().getColor(R.color.primary);
        }

        // Convert the drawable within our action view to primary colour
        Drawable primaryButton = getResources().getDrawable(R.drawable.rounded_button_primary);
        // MULTIPLY blends the primary colour into the button drawable's own colours.
        primaryButton.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

        //The Button actually has the drawable property. Make sure to assign the updated drawable to it.
        if (gridItemButton != null) {
            // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                gridItemButton.setBackgroundDrawable(primaryButton);
            } else {
                gridItemButton.setBackground(primaryButton);
            }
        }

        // Update button text
        String updatedButtonText = createButtonText(issue);

        if (gridItemButton == null) {
            Log.e(TAG, "- Could not find grid item button for " + issue.getTitle());
        } else {
            gridItemButton.setText(updatedButtonText);
        }

        boolean setRed = false;
        boolean setGrey = false;

        // Bought or free issues that are busy are dimmed and get a wheel through updateProgress
        // with 0, which shows processing, creating images or a spinning downloading label;
        // downloaded ones are re-enabled with a grey button, red in archive mode; unbought ones
        // are re-enabled with the archive image hidden.
        if (issue.isIssueBought() || issue.isFreeIssue()) {
            if (issue.isDownloading() || issue.isProcessing() || issue.isCreatingImages()) {
                disableGridItem(v);
                updateProgress(issue, 0);
            } else if (issue.hasIssueBeenDownloaded()) {
                if (archivingIssuesMode) {
                    setRed = true;
                } else {
                    setGrey = true;
                }
                reenableGridItem(v);
            } else {
                // If the issue is not yet downloaded
                reenableGridItem(v);
            }
        } else {
            reenableGridItem(v);
            if (archiveItemImageView != null) {
                archiveItemImageView.setVisibility(View.INVISIBLE);
            }
        }

        // Update button red/grey tint
        if (gridItemButton != null) {
            // These backgrounds replace the tinted drawable set above.
            if (setGrey) {
                gridItemButton.setBackgroundResource(R.drawable.roundedbutton_grey);
            }
            if (setRed) {
                // Updated button red tint in archiving view
                gridItemButton.setBackgroundResource(R.drawable.roundedbutton_red);
            }
        }
    }

    private String createButtonText(Issue issue) {
        // Unbought, non-free issues get the buy label, followed by a space and the price when one
        // is set; a price stored as the text "null" leaves the buy label with a trailing space.
        // Otherwise: "Error" when there is no package row, then downloading, download, archive in
        // archive mode, and view.
        String buttonText;
        // Add price to button if not bought or a free issue
        if (!issue.isIssueBought() && !issue.isFreeIssue()) {
            if (issue.getIssuePrice() == null || issue.getIssuePrice().isEmpty()) {
                // The price has not been set
                Log.w(TAG, "- Issue price was null or empty for issue " + issue.getTitle());
                buttonText = getString(R.string.btn_txt_buy);
            } else {
                String priceText = "";
                if (issue.getIssuePrice().equals("null")) {
                    priceText = "";
                } else {
                    priceText = issue.getIssuePrice();
                }
                buttonText = getString(R.string.btn_txt_buy) + " " + priceText;
            }

        } else {
            Download issuePackage = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

            // Perform null check
            if (issuePackage == null) {
                Log.e(TAG, "Update Issue View: Issue package was null");
                buttonText = "Error";
                // A download issue package should never be null
            } else if (issue.isDownloading() || issue.isProcessing() || issue.isCreatingImages()) {
                buttonText = getResources().getString(R.string.btn_txt_downloading);
            } else if (!issue.getDownloaded()) {
                buttonText = getResources().getString(R.string.btn_txt_download);
            } else if (archivingIssuesMode) {
                buttonText = getResources().getString(R.string.btn_txt_archive);
            } else {
                buttonText = getResources().getString(R.string.btn_txt_view);
            }
        }
        return buttonText;
    }

    // Grid item methods

    private void removeProgressWheel(View v) {
        if (v == null) {
            return;
        }
        // The wheel is found by its tag and removed from whichever layout holds it.
        ProgressWheel progressBar = (ProgressWheel) v.findViewWithTag(PROGRESS_WHEEL);
        if (progressBar != null) {
            ViewGroup gridParent = (ViewGroup) progressBar.getParent();
            if (gridParent != null) {
                gridParent.removeView(progressBar);
            }
        }
    }

    private void disableGridItem(View gridItem) {
        // Dims the cover and button to half opacity, disables both and labels the button as
        // downloading; the wheel itself is added by updateProgress.
        if (gridItem == null) {
            Log.e(TAG, "Could not disable grid item; view was null");
            return;
        }

        // Disable text
        TextView gridItemButton = (TextView) gridItem.findViewById(R.id.gridItemButton);
        if (gridItemButton != null) {
            gridItemButton.setText(R.string.btn_txt_downloading);
            gridItemButton.setAlpha(0.5f);
            gridItemButton.setEnabled(false);
        }

        // Disable image
        ImageView gridItemImageView = (ImageView) gridItem.findViewById(R.id.gridItemImage);
        if (gridItemImageView != null) {
            gridItemImageView.setAlpha(0.5f);
            gridItemImageView.setEnabled(false);
        }
    }

    private void reenableGridItem(View gridItem) {
        // Remove progress bar
        removeProgressWheel(gridItem);

        // Enable image
        ImageView gridItemImageView = (ImageView) gridItem.findViewById(R.id.gridItemImage);
        if (gridItemImageView != null) {
            gridItemImageView.setAlpha(1.0f);
            gridItemImageView.setEnabled(true);
        }

        // Enable text
        TextView gridItemButton = (TextView) gridItem.findViewById(R.id.gridItemButton);
        if (gridItemButton != null) {
            gridItemButton.setAlpha(1.0f);
            gridItemButton.setEnabled(true);
        }
    }

    // Cover Image Banner methods
    // Line up a 'new' or 'update' banner over this issue's cover

    private void attachCoverBanner(Issue issue) {

        // Works out the cover's banner on a new thread and applies it through a Handler created
        // here, which posts to the looper of the calling thread, so that thread must have one.
        // One-element arrays carry values between the two runnables, because captured locals must
        // be final. Status 0 shows 'update', 1 shows 'new', and any other value clears the banner;
        // -99 is only the value before the check and is never posted, since the early returns come
        // before the post.
        final ImageView[] gridItemImageView = new ImageView[1];
        final ImageView[] gridBanner = new ImageView[1];
        final View[] issueView = new View[1];
        final int[] status = new int[]{-99}; // -99 is blank!
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Let's start off by getting the grid item image view
                if (issues == null || issues.size() <= 0 || issue == null) {
                    return;
                }

                issueView[0] = getViewFromIssue(issue);
                if (issueView[0] == null) {
                    return;
                }

                // The status starts as 99, a blank banner. A downloaded issue needs an update (0)
                // when, for a regular issue, the package's downloaded timestamp differs from the
                // server's, or, for a streaming issue, the first JSON file in its folder does not
                // match the URL path by name. Otherwise an issue never opened, with last page
                // index below 0, that is the latest issue and not downloaded gets 'new' (1).
                gridItemImageView[0] = (ImageView) issueView[0].findViewById(R.id.gridItemImage);
                gridBanner[0] = (ImageView) issueView[0].findViewById(R.id.gridItemBanner);

                // Get the issue package to compare the downloaded version against the server one
                Download packageFile = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                // Assume we're blank by default
                status[0] = 99;

                // Let's check if the issue needs an update for the time being
                if (issue.getDownloaded() && (!issue.isStreamingIssue() && !packageFile.getDownloadedTimestamp().equals(packageFile.getUrlTimestamp()) ||
                        issue.getDownloaded() && issue.isStreamingIssue() && !FileHelper.fileNamesMatch(FileHelper.getFirstJsonPathFromDir(packageFile.getDownloadedPath()), packageFile.getUrlPath()))) {
                    // This issue needs to be updated (different timestamp)
                    status[0] = 0;
                } else if (issue.getLastPageIndex() < 0) {
                    // Issue has not been opened yet
                    // Check if it's the latest issue or not
                    if (latestIssueId == 0) {
                        // latestIssueId is cached across calls. 0 means it has not been read yet,
                        // or that no issue is the latest (none is paid and regular),
                        // and refreshIssueList and changeIssueFilter set it back to 0 so the next
                        // banner pass reads it again.
                        Issue latestIssue = OrmLiteIssueDAO.getInstance().getLatestIssue();
                        latestIssueId = latestIssue != null ? latestIssue.getIssueId() : 0;
                    }

                    if (latestIssueId == issue.getIssueId()) {
                        Log.v(TAG, "This is the latest issue");
                        if (!issue.getDownloaded()) {
                            // This issue is not yet downloaded on this device
                            status[0] = 1;
                        }
                    }
                }

                // Else, the issue does not need an update, so just be blank
                // (already set, no need to do anything)
                // Then update our gridbanner on the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Nothing to do for a gone storefront or a banner that is not on screen
                        if (!isAdded() || gridBanner[0] == null || gridBanner[0].getParent() == null) {
                            return;
                        }

                        // Clear the existing drawable/image
                        gridBanner[0].setImageResource(0);

                        // Align the banner to the top right-hand corner
                        gridBanner[0].setY(gridItemImageView[0].getY());
                        // Aligns the banner's top with the cover's top and its right edge with the
                        // cover's right edge: a cover ending at x 400 with an 80-wide banner gives
                        // x 320.
                        gridBanner[0].setX(gridItemImageView[0].getRight() - gridBanner[0].getWidth());

                        switch (status[0]) {
                            // Set appropriate drawable based on its status
                            case 0:
                                gridBanner[0].setImageResource(R.drawable.banner_update);
                                break;
                            case 1:
                                Log.v(TAG, "Attaching 'new' banner to issue " + issue.getTitle());
                                gridBanner[0].setImageResource(R.drawable.banner_new);
                                break;
                            default:
                                gridBanner[0].setImageResource(0);
                                break;
                        }


                        if (issue != null) {
                            Log.i(TAG, "*** Double checking buy button for " + issue.getTitle());
                            TextView txtView = (TextView) issueView[0].findViewById(R.id.gridItemButton);
                            if (txtView != null) {
                                Log.i(TAG, "** Text for " + issue.getTitle() + " was " + txtView.getText());
                                // The button text is compared with the literal "Buy", not with the
                                // string resource, and a match rebuilds the whole button from this
                                // issue.
                                if (txtView.getText().equals("Buy")) {
                                    Log.wtf(TAG, "BUTTON PROBLEM");
                                    updateButtonTextForIssue(issueView[0], issue);
                                }
                            } else {
                                Log.i(TAG, "Text view for " + issue.getTitle() + " was null");
                            }
                        } else {
                            Log.i(TAG, "Issue was null");
                        }
                    }
                });
            }
        }).start();
    }

    private boolean archiveIssue(Issue issue) {
        // Archive an issue - delete its files + update issue/download
        boolean success = false;

        // Archives only an issue whose package has a downloaded path that exists: the download row
        // forgets the path and timestamp and is saved, the files are deleted, and the issue is
        // saved as not downloaded, not processed, without images and at page 0. Otherwise it
        // changes nothing and returns false.
        if (issue == null) {
            Log.e(TAG, "Cannot archive issue; issue was null");
            return false;
        }

        // Get download details and check it's not null
        Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
        if (download != null) {
            String filePath = download.getDownloadedPath();
            if (filePath != null && FileHelper.fileExists(filePath)) {
                // Clear it
                download.setDownloadedTimestamp(null);
                download.setDownloadedPath(null);

                // Save it to the database
                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);

                // Delete the files
                FileHelper.DeleteDirectory(filePath);

                // Update state
                issue.setDownloaded(false);
                issue.setProcessed(false);
                issue.setCreatedImages(false);
                issue.setLastPageIndex(0); // just to be sure the new started from first page.
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                success = true;
            }
        }

        return success;
    }

    private void buyIssue(Issue issue) {
        // Buy an issue - in app purchase + update issue view
        if (issue == null) {
            // Hands the purchase to MainActivity, then redraws the issue's cell if one is
            // attached.
            Log.e(TAG, "Attempted to buy issue, but issue was null");
            return;
        }

        if (getActivity() == null) {
            Log.e(TAG, "Attempted to buy issue, but activity was null");
            return;
        }

        // Starts the buy issue process
        ((MainActivity) getActivity()).buyIssue(issue);

        // Update the button text since we're already here..
        View v = getViewFromIssue(issue);
        if (v != null) {
            updateIssueView(v, issue);
        }
    }

    public void startViewClickAnimation(View v) {
        // Short fade from 70 to 100 percent opacity over 300 ms, used as press feedback.
        Animation alphaAnim = new AlphaAnimation(0.7f, 1.0f);
        alphaAnim.setDuration(300);
        v.startAnimation(alphaAnim);
    }

    private void showArchiveIssuePrompt(final int position) {
        // The position is looked up in the list when the button is pressed; a successful archive
        // leaves archive mode and redraws the cell, a failed one stays in archive mode, and
        // cancelling leaves archive mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Archive Issue")
                .setMessage("Are you sure you would like to archive this issue?")
                .setPositiveButton(R.string.btn_txt_archive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Issue issue = issues.get(position);
                        if (archiveIssue(issue)) {
                            toggleArchivingIssues(false);
                            updateDisplayForIssue(issue);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        toggleArchivingIssues(false);
                    }
                });
        builder.show();
    }

    private void showUpdateIssuePrompt(final int position, final Download issuePackage) {
        // Update deletes the downloaded files recursively and then downloads the issue again; View
        // opens the current copy, guarded by isReadingIssueMode.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Update Issue")
                .setMessage("An update is available for this issue. Would you like to update?")
                .setPositiveButton(R.string.btn_txt_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete the issue files + metadata
                        FileHelper.deleteAllFilesInDirectoryRecursive(issuePackage.getDownloadedPath(), true);

                        // Downloading the issue will update the images/database automatically
                        downloadIssue(issues.get(position));
                    }
                })
                .setNegativeButton(R.string.btn_txt_view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isReadingIssueMode) {
                            isReadingIssueMode = true;
                            openRendererForIssue(issues.get(position));
                        }
                    }
                });
        builder.show();
    }

    public void LoadImageIntoBanner(Bitmap shopfrontBanner) {
        // Scales the banner to the screen width while keeping its proportions: 1200 by 300 on a
        // 1080-wide screen gives a factor of 0.9 and 1080 by 270. A null bitmap or a width of 0 or
        // less is ignored, and each banner view gets its own scaled copy.
        Log.v("IMCReader", "Loading image into banner...");
        // Check if banner image.
        if (shopfrontBanner != null) {
            // Then calculate an appropriate height and width
            double screenWidth;
            if ((screenWidth = SupportUtilities.getScreenWidth(getActivity())) <= 0) {
                return;
            }

            double scaleFactor = screenWidth / shopfrontBanner.getWidth();
            int height = (int) (shopfrontBanner.getHeight() * scaleFactor);
            int width = (int) (shopfrontBanner.getWidth() * scaleFactor);

            if (bannerImageView == null || topBannerImageView == null) {
                return;
            }

            bannerImageView.setImageBitmap(Bitmap.createScaledBitmap(shopfrontBanner, width, height, false));
            topBannerImageView.setImageBitmap(Bitmap.createScaledBitmap(shopfrontBanner, width, height, false));
        }
    }

    private void createBannerOnClicks(final ImageView bannerImageView) {

        // Subscribers and isDsbSubscriber users go to the CYC screen, everyone else to the
        // subscribe tab, each with an analytics event; clicks while detached do nothing.
        Log.v("IMCReader", "***Z Changing banner image onClick");

        if (bannerImageView == null) {
            Log.v("IMCReader", "Banner not yet ready for onClick change");
            return;
        }

        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startViewClickAnimation(v);

                if (getActivity() != null) {
                    if (StoreUtilities.isSubscribed() != null && StoreUtilities.isSubscribed() || StoreUtilities.isDsbSubscriber()) {
                        // If the user is subscribed..
                        AnalyticsUtilities.trackEvent(issuesFragmentView.getContext(), "Complete your collection", "Complete collection banner", "", null, "");
                        ((MainActivity) getActivity()).openCompleteYourCollectionScreen();
                    } else {
                        // Else the banner displays "Subscribe to All now" - take them to the
                        // shop page directly
                        AnalyticsUtilities.trackEvent(issuesFragmentView.getContext(), "Move to Subscription Screen", "Subscription Banner", "", null, "");
                        ((MainActivity) getActivity()).changeTab(MainActivity.TAB_SUBSCRIBE, "onClickListener for bannerImageView");
                    }
                }
            }
        });
    }

    /**
     * Filters passed to getIssuesWithFilter; the tabs in this screen only choose ALL, SPECIAL or
     * OWNED.
     */
    public enum IssueFilter {ALL, SPECIAL, OWNED, HIDDEN, NORMAL, DOWNLOADED}

    /**
     * Loads the shop front banner off the main thread and passes it to LoadImageIntoBanner, which
     * ignores a null result.
     */
    private class LoadShopfrontBanner extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                // The banner file id comes from preferences. A local copy is decoded as it is,
                // while a copy fetched from the URL gets a drop shadow; a failed decode or a
                // missing URL falls back to the local path, and an IOException leaves the result
                // null.
                if (topBannerImageView != null && bannerImageView != null) {
                    Long shopfrontBannerFileId = OrmLitePreferenceDAO.getInstance()
                            .prefsFieldLongValue("shopfront_banner_file");
                    if (shopfrontBannerFileId == null) {
                        Log.e(TAG, "Shopfront banner file ID was null");
                    } else {
                        Log.v(TAG, "Shopfront banner ID: " + shopfrontBannerFileId);
                        String shopfrontBannerLocal = OrmLiteDownloadDAO.getInstance()
                                .getLocalPathForDownload(shopfrontBannerFileId);

                        if (shopfrontBannerLocal != null && FileHelper.fileExists(shopfrontBannerLocal)) {
                            // Use the local copy if we have one
                            Log.v(TAG, "Shopfront banner local file exists");
                            bitmap = BitmapFactory.decodeFile(shopfrontBannerLocal);
                        } else {
                            // Otherwise fetch the banner from its URL
                            String shopfrontBannerUrl = OrmLiteDownloadDAO.getInstance()
                                    .getURLPathForDownload(shopfrontBannerFileId);
                            if (shopfrontBannerUrl != null && !shopfrontBannerUrl.isEmpty()) {
                                Bitmap shopfrontBanner = BitmapFactory.decodeStream(
                                        (InputStream) new URL(shopfrontBannerUrl).getContent());
                                if (shopfrontBanner == null) {
                                    Log.v(TAG, "Error decoding shopfront banner");
                                    bitmap = BitmapFactory.decodeFile(shopfrontBannerLocal);
                                } else {
                                    Log.v(TAG, "Shopfront banner rendering..");
                                    bitmap = createShadowBitmap(shopfrontBanner);
                                }
                            } else {
                                Log.v(TAG, "Shopfront banner URL was null or empty");
                                bitmap = BitmapFactory.decodeFile(shopfrontBannerLocal);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        // Draw the banner with a blurred drop shadow underneath
        private Bitmap createShadowBitmap(Bitmap bm) {
            // Example: a 1000 by 200 banner uses a 1064 by 264 alpha mask with the image drawn 32
            // in, and yields 1000 by 232, where the extra 32 rows hold the shadow below.
            int dstWidth = bm.getWidth();
            int dstHeight = bm.getHeight();
            int blurRadius = 32;
            int color = Color.BLACK;

            Bitmap mask = Bitmap.createBitmap(dstWidth + 64, dstHeight + 64, Bitmap.Config.ALPHA_8);
            Canvas maskCanvas = new Canvas(mask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC_OUT onto the empty mask keeps the source's alpha unchanged, so the mask takes
            // the banner's shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            maskCanvas.drawBitmap(bm, blurRadius, blurRadius, paint);

            BlurMaskFilter filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setMaskFilter(filter);
            paint.setFilterBitmap(true);

            Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight + blurRadius, Bitmap.Config.ARGB_8888);
            Canvas retCanvas = new Canvas(ret);
            // Drawing the alpha-only mask with this paint fills its shape with black, blurred by
            // 32; the -32 offset cancels the 32 inset so the shadow lines up with the banner,
            // which is then drawn on top.
            retCanvas.drawBitmap(mask, -blurRadius, -blurRadius, paint);
            retCanvas.drawBitmap(bm, 0.0f, 0.0f, null);
            // Frees the mask's pixels, which nothing uses after this point.
            mask.recycle();
            return ret;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            LoadImageIntoBanner(bitmap);
        }
    }

    private class IssueGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows the issues list, and a null list counts as empty.
            return issues == null ? 0 : issues.size();
        }

        @Override
        public Object getItem(int position) {
            return issueGrid.getChildAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                v = inflater.inflate(R.layout.issue_grid_item, null);
            } else {
                v = convertView;
            }

            // A recycled cell already tagged with this issue's id is returned unchanged; positions
            // at or past the end of the list return the view without initialising it.
            if (position <= issues.size()) { // to prevent out of bounds
                if (v != null && position < issues.size()) {
                    final Issue issue = issues.get(position);
                    final String viewTag = (String) v.getTag();
                    final String issueTag = String.valueOf(issue.getIssueId());

                    // Only initialise the view if it isn't already showing this issue
                    if (v.getTag() == null || !viewTag.equals(issueTag)) {
                        initialiseIssue(issue, v, position);
                    }
                }
            }
            return v;
        }

        public void initialiseIssue(Issue issue, View v, Integer position) {
            if (v == null || issue == null) {
                Log.e(TAG, "Cannot initialise issue, view or issue is null");
            }

            // Tags the cell with the issue id, redraws it, and gives the cover and button
            // listeners this position, which they look up in the list when clicked.
            v.setTag(String.valueOf(issue.getIssueId()));

            TextView gridItemButton = (TextView) v.findViewById(R.id.gridItemButton);
            ImageView gridItemImageView = (ImageView) v.findViewById(R.id.gridItemImage);

            updateIssueView(v, issue);

            gridItemImageView.setOnClickListener(new GridImageOnClickListener(position));
            gridItemImageView.setOnLongClickListener(new GridImageOnLongClickListener(position));
            gridItemButton.setOnClickListener(new GridButtonOnClickListener(position));
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Handles the cell's button. The issue is reloaded and written back into the list at its
     * position; then an unbought, non-free issue is bought, a missing package row stops, an issue
     * not downloaded starts downloading unless busy, and a downloaded one with files present asks
     * to archive in archive mode, opens when up to date, or otherwise asks to update.
     */
    private class GridButtonOnClickListener implements View.OnClickListener {
        int position;

        public GridButtonOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Log.v(TAG, "Starting onClick action for button");
            startViewClickAnimation(v);

            // Make sure the position is still in the list
            if (position >= issues.size()) {
                Log.e(TAG, "Tried to open issue " + position + " but only " + issues.size() + " exist.");
                return;
            }

            long issueId = issues.get(position).getIssueId();
            Log.v(TAG, "View clicked");
            Log.d(TAG, "- Position: " + position);
            Log.d(TAG, "- Issue ID: " + issueId);
            Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(issueId);
            issues.set(position, issue);
            if (issue == null) {
                Log.e(TAG, "Issue on click: Issue does not exist");
                return; // Can't do anything if the issue doesn't exist
            }

            Log.d(TAG, "Hello: Issue: " + issue.getTitle());

            if (!issue.isIssueBought() && !issue.isFreeIssue()) {
                // Not yet bought, so trigger the buy routine
                Log.v(TAG, "Issue on click: Issue not yet bought, running BUY routine");
                buyIssue(issue);
            } else {
                final Download issuePackage = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                // Perform null check
                if (issuePackage == null) {
                    Log.e(TAG, "Issue package was null");
                    return; // A download issue package should never be null
                } else if (issue.getDownloaded() == false) {
                    // Not yet downloaded, so download it
                    Log.v(TAG, "Issue on click: Issue not yet downloaded, checking...");

                    final boolean isDownloading = issue.isDownloading() || issue.isProcessing() || issue.isCreatingImages();
                    if (!isDownloading) {
                        downloadIssue(issue);
                    }
                    // Do nothing if it's downloading
                } else if (FileHelper.isManifestPackage(issuePackage.getDownloadedPath()) &&
                        FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(issuePackage.getDownloadedPath())) ||
                        FileHelper.fileExists(FileHelper.getFirstPDFPathFromDir(issuePackage.getDownloadedPath()))) {
                    // Reached when a manifest package has its first JSON file or the folder has a
                    // PDF, since && binds before ||; a regular issue is up to date when the
                    // timestamps match, a streaming one when its first JSON file's name matches
                    // the URL path.
                    if (archivingIssuesMode) {
                        showArchiveIssuePrompt(position);
                    } else if ((!issue.isStreamingIssue() && issuePackage.getDownloadedTimestamp().equals(issuePackage.getUrlTimestamp())) ||
                            (issue.isStreamingIssue() && (FileHelper.fileNamesMatch(FileHelper.getFirstJsonPathFromDir(issuePackage.getDownloadedPath()), issuePackage.getUrlPath())))) {
                        openRendererForIssue(issue);
                    } else {
                        showUpdateIssuePrompt(position, issuePackage);
                    }
                }
            }
        }
    }

    /**
     * A long press enters archive mode only for a downloaded issue; returning true consumes the
     * press, so no click follows it.
     */
    private class GridImageOnLongClickListener implements View.OnLongClickListener {
        int position;

        public GridImageOnLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            startViewClickAnimation(v);

            // Find out if the the issue is downloaded at all
            Issue localIssue = issues.get(position);
            Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(localIssue.getIssueId());
            if (issue.getDownloaded()) {
                // start archiving mode
                toggleArchivingIssues(true);
            }

            return true;
        }
    }

    /**
     * Cover click: a downloaded issue with its first JSON file opens in the reader when up to
     * date, or only leaves archive mode, and otherwise gets an update dialog that downloads again
     * without deleting files first; an issue not downloaded opens See Inside, whose result
     * onActivityResult handles.
     */
    private class GridImageOnClickListener implements View.OnClickListener {
        private int position;

        public GridImageOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            startViewClickAnimation(v);
            if (position >= issues.size()) {
                return;
            }

            Issue localIssue = issues.get(position);
            Issue issue = OrmLiteIssueDAO.getInstance().getIssueFresh(localIssue.getIssueId());
            // Perform null check
            if (issue != null) {
                if (issue.getDownloaded()) {
                    // Show an issue
                    final Download issuePackage = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                    if (FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(issuePackage.getDownloadedPath()))) {
                        // Open the issue if it's up to date, otherwise offer an update
                        if ((!issue.isStreamingIssue() && issuePackage.getDownloadedTimestamp().equals(issuePackage.getUrlTimestamp())) ||
                                (issue.isStreamingIssue() && (FileHelper.fileNamesMatch(FileHelper.getFirstJsonPathFromDir(issuePackage.getDownloadedPath()), issuePackage.getUrlPath())))) {
                            if (archivingIssuesMode) {
                                toggleArchivingIssues(false);
                            } else if (!isReadingIssueMode) {
                                isReadingIssueMode = true;
                                openRendererForIssue(issues.get(position));
                            }

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Update Issue")
                                    .setMessage("An update is available for this issue. Would you like to update?")
                                    .setPositiveButton(R.string.btn_txt_update, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            downloadIssue(issues.get(position));
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_txt_view, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MainActivity.manuallyLeftActivity = true;
                                            isReadingIssueMode = true;
                                            openRendererForIssue(issues.get(position));
                                        }
                                    });
                            builder.show();
                        }
                    }

                } else {

                    AnalyticsUtilities.trackEvent(issuesFragmentView.getContext(), "Storefront", "See Inside - cover press", "", null, "");

                    Intent intent = new Intent(getActivity(), SeeInside.class);
                    intent.putExtra("issueId", issue.getIssueId());
                    MainActivity.manuallyLeftActivity = true;
                    startActivityForResult(intent, REQUEST_CODE_SEE_INSIDE);

                }
            }
        }
    }

    public class CustomOnScrollChangedListener implements ObservableScroller.OnScrollViewListener {

        public void onScrollerChanged(ObservableScroller scroller, int left, int top, int oldLeft, int oldTop) {
            if (scroller.getY() > issueGrid.getHeight() / 2) {
            }
        }

    }
}
