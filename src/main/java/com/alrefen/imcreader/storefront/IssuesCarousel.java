package com.alrefen.imcreader.storefront;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description This class displays a scrollable view at the top of the AllIssues screen showing
 * carousel images configured on the back-end
 * @Notes Carousel images can have the actions 'buy', 'info', 'subscribe', 'subscribePage' and
 * 'url'. The buy and info actions display an issue: the buy button lets the user buy the issue
 * directly from the storefront, otherwise SeeInside.class is opened for the user to view more
 * info about the issue. The subscribe actions take the user to the subscriptions screen or buy a
 * subscription and the URL action opens either a webpage or an internal deep link
 */
public class IssuesCarousel extends Fragment {
    private static final String TAG = "IMCReader.IssCar";
    private View issuesCarousel;
    private ImageView carouselLeftArrow;
    private ImageView carouselRightArrow;
    private RelativeLayout carouselLeftArrowWrapper;
    private RelativeLayout carouselRightArrowWrapper;
    private ViewPager carouselViewPager;
    private CustomPagerAdapter carouselPageAdapter;

    // **** Arraylists ****

    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Page positions index into this list in the order the DAO returns it.
     */
    private List<CarouselMedia> carouselMediaList;

    // **** Other fields ****

    // Tracks when the carousel was last refreshed - used to throttle non-forced refreshes
    private double lastRefreshedMedia = 0l;
    /**
     * Set from outside. While true, processCarouselActionButtonVisibility hides every action
     * button.
     */
    public boolean isArchiving = false;


    /**
     * This method prepares the Storefront carousel ViewPager. It sets the alpha of the arrow
     * wrappers embedded within the carousel to 0 and loads the list containing the carousel
     * media from the database.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Creating carousel view...");
        issuesCarousel = inflater.inflate(R.layout.issues_carousel, container, false);

        if (issuesCarousel != null) {
            // Load carousel media
            carouselMediaList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();

            // Setup the carousel imageviews for left and right arrows
            carouselLeftArrow = (ImageView) issuesCarousel.findViewById(R.id.carouselLeftArrow);
            carouselRightArrow = (ImageView) issuesCarousel.findViewById(R.id.carouselRightArrow);

            // Setup the carousel left and right arrow wrapper UI elements
            carouselLeftArrowWrapper = (RelativeLayout) issuesCarousel.findViewById(R.id.carouselLeftArrowWrapper);
            // Hidden until the posted block in setupCarousel has sized the wrappers and set them
            // to full alpha.
            carouselLeftArrowWrapper.setAlpha(0.0f);
            carouselRightArrowWrapper = (RelativeLayout) issuesCarousel.findViewById(R.id.carouselRightArrowWrapper);
            carouselRightArrowWrapper.setAlpha(0.0f);

            // Initiate the mViewPager of this (possibly recreated) view and associate with adapter
            carouselViewPager = (ViewPager) issuesCarousel.findViewById(R.id.carouselViewPager);
            carouselPageAdapter = new CustomPagerAdapter(getActivity());
            carouselViewPager.setAdapter(carouselPageAdapter);

            // Decode the images afresh and setup the arrows
            bitmaps.clear();
            setupCarousel();
        }

        // Wait until mViewPager is laid out, then refresh carousel
        carouselViewPager.post(new Runnable() {
            @Override
            public void run() {
                refreshCarouselMedia();
            }
        });

        return issuesCarousel;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private child fragment manager by reflection, so that
            // a later attach builds a new one instead of reusing the one tied to the old activity.
            // If the field is missing or not accessible, the exception is only printed and detach
            // still completes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the fragment is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Fields are cleared so that posted runnables and later public calls hit the null checks
        // and do nothing.
        if(carouselViewPager != null) {
            carouselViewPager.removeAllViews();
            carouselViewPager.destroyDrawingCache();
            carouselViewPager = null;
        }

        if (carouselLeftArrowWrapper != null) {
            // Listeners are removed because they capture this fragment.
            carouselLeftArrowWrapper.setOnClickListener(null);
            carouselLeftArrowWrapper = null;
        }

        if (carouselRightArrowWrapper != null) {
            carouselRightArrowWrapper.setOnClickListener(null);
            carouselRightArrowWrapper = null;
        }

        if (carouselMediaList != null) {
            carouselMediaList = null;
        }
    }

    /**
     * Called after "See Inside" has been opened from a carousel "buy" action to buy an issue. The
     * activity result is passed on to the parent IssuesGridFragment.
     *
     * @param requestCode Request code, e.g. 106 is from SeeInside
     * @param resultCode  A result code, determines how the user exited the screen
     * @param data        Data from the "SeeInside.class" activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IssuesGridFragment issuesGridFragment = null;

        // The fragment which contains this child fragment is looked up differently in earlier
        // versions of Android

        // Check which version is being used
        int currentAPIVersion = Build.VERSION.SDK_INT;

        // The grid adds this carousel to the activity's fragment manager, not its child manager,
        // so there is no parent fragment: the host MainActivity holds the grid on every version.
        if (currentAPIVersion > Build.VERSION_CODES.JELLY_BEAN) {
            issuesGridFragment = ((MainActivity) getActivity()).allIssuesFragment;

        } else {
            issuesGridFragment = ((MainActivity) getActivity()).allIssuesFragment;
        }

        // If no grid fragment is found, the result is dropped.
        if (issuesGridFragment != null) {
            issuesGridFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the number of bitmaps in the bitmap ArrayList
     *
     * @return
     */
    public int getNumberOfCarouselImages() {
        // Counts decoded images only, which may be fewer than the media items.
        return bitmaps == null ? 0 : bitmaps.size() - Collections.frequency(bitmaps, null);
    }

    /**
     * This method decodes the carousel images, sizes the ViewPager to the first image and sets up
     * the arrows depending on the number of carousel media items.
     */
    private void setupCarousel() {
        // With no media nothing is decoded, and the arrow wrappers stay at the alpha 0 set in
        // onCreateView.
        if (carouselMediaList.size() > 0) {
            int imageWidth;
            int imageHeight = 0;
            int screenWidth = SupportUtilities.getScreenWidth(getActivity());
            double scaleFactor;
            LinearLayout.LayoutParams imageLayoutParams = null;

            // Loop through each downloaded carousel image and decode it as a bitmap into memory
            for (CarouselMedia carouselMedia : carouselMediaList) {
                // decodeFile returns null for a missing or undecodable file. Such items add a null,
                // so that each bitmap stays at its media item's position.
                Bitmap bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(carouselMedia.getFileId()));
                bitmaps.add(bitmap);

                if (bitmap != null) {
                    // Get the dimensions of the carousel image and scale it to the screen
                    if (imageLayoutParams == null) {
                        // Only the first bitmap that decodes sets the size. For example, with a
                        // screen width of 1080 and a 540x300 image, scaleFactor is 2.0, so the
                        // pager becomes 1080x600. Later images are stretched to the same box.
                        scaleFactor = (double) screenWidth / bitmap.getWidth();
                        imageHeight = (int) (bitmap.getHeight() * scaleFactor);
                        imageWidth = (int) (bitmap.getWidth() * scaleFactor);
                        imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);

                        // Size the ViewPager to the scaled image
                        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                        carouselViewPager.setLayoutParams(viewPagerParams);
                    }
                }
            }

            // Setup & scale the carousel left/right arrows but only if there is more than 1 media item
            // and a bitmap was decoded
            if (carouselMediaList.size() > 1 && imageHeight > 0) {
                // Load carousel left/right arrow images
                Bitmap bitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.carousel_left);
                Bitmap bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.carousel_right);
                int arrowImageHeight;
                int arrowImageWidth;
                // imageHeight / 6 is integer division done before the cast, so the remainder is
                // dropped. For example, 605 / 6 gives 100. A 50x80 arrow bitmap then gets a factor
                // of 1.25 and becomes 62x100, one sixth of the image height.
                scaleFactor = (double) (imageHeight / 6) / bitmapLeft.getHeight();
                arrowImageHeight = (int) (bitmapLeft.getHeight() * scaleFactor);
                arrowImageWidth = (int) (bitmapLeft.getWidth() * scaleFactor);
                bitmapLeft = Bitmap.createScaledBitmap(bitmapLeft, arrowImageWidth, arrowImageHeight, false);
                bitmapRight = Bitmap.createScaledBitmap(bitmapRight, arrowImageWidth, arrowImageHeight, false);

                carouselLeftArrow.setImageBitmap(bitmapLeft);
                carouselRightArrow.setImageBitmap(bitmapRight);

                carouselLeftArrowWrapper.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        carouselFlipLeft();
                    }
                });

                carouselRightArrowWrapper.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        carouselFlipRight();
                    }
                });
            }
            // No need to show the arrows if there is only 1 carousel image so hide them
            else {
                // Only the arrow images are hidden. The wrappers stay at alpha 0, because the
                // posted block below needs more than one item.
                carouselLeftArrow.setVisibility(View.GONE);
                carouselRightArrow.setVisibility(View.GONE);
            }

            // Set the carousel left/right arrow alphas to full
            carouselViewPager.post(new Runnable() {

                @Override
                public void run() {
                    // The pager is checked for null because onDestroy may clear it before this
                    // posted runnable runs. Only more than one item makes the arrows visible,
                    // which matches the arrow setup above.
                    if (carouselViewPager != null && carouselMediaList.size() > 1) {
                        RelativeLayout.LayoutParams layoutParamsLeft = (RelativeLayout.LayoutParams) carouselLeftArrowWrapper.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParamsRight = (RelativeLayout.LayoutParams) carouselRightArrowWrapper.getLayoutParams();

                        // Setup the carousel arrows to be the same height as the ViewPager
                        if (layoutParamsLeft != null && layoutParamsRight != null) {
                            layoutParamsLeft.height = carouselViewPager.getHeight();
                            layoutParamsRight.height = carouselViewPager.getHeight();
                        }

                        carouselLeftArrowWrapper.setLayoutParams(layoutParamsLeft);
                        carouselLeftArrowWrapper.setAlpha(1.0f);

                        carouselRightArrowWrapper.setLayoutParams(layoutParamsRight);
                        carouselRightArrowWrapper.setAlpha(1.0f);
                    }
                }
            });
        }
    }

    /**
     * Controls what action happens when a carousel image or button is clicked. The action is
     * either to view or buy a specific issue, to subscribe, or to open a URL or deep link
     *
     * @param view
     */
    private void startCarouselAction(View view, Boolean wasButtonPressed) {
        if (view != null && view.getTag() != null) {
            // Checked first because the MainActivity casts and Intents below need an attached
            // activity.
            if (getActivity() == null) {
                Log.e(TAG, "Activity was empty");
                return;
            }

            // The tag holds the CarouselMedia id set in instantiateItem, not the page position. A
            // non-numeric tag makes parseInt throw NumberFormatException.
            CarouselMedia carouselMedia = getCarouselMediaFromList(Integer.parseInt(view.getTag().toString()));

            // A missing action, or the text "null" in any case, means no action and no flash.
            if (carouselMedia != null && carouselMedia.getAction() != null && !carouselMedia.getAction().toLowerCase().equals("null")) {
                // Make the view flash as it returns to full opacity
                Animation alphaFadeAnimation = new AlphaAnimation(0.7f, 1.0f);
                // The view briefly dims to 70% opacity and returns to full over 300 ms as tap
                // feedback.
                alphaFadeAnimation.setDuration(300);
                view.startAnimation(alphaFadeAnimation);

                Log.i(TAG, "Processing carousel action.");

                String carouselAction = carouselMedia.getAction();
                Log.d(TAG, "- Action: '" + carouselAction + "'");

                // Defaults to an empty string so the switch on carouselLink below never receives
                // null, which would throw NullPointerException.
                String carouselLink = "";
                if (carouselMedia.getLink() != null) {
                    carouselLink = carouselMedia.getLink();
                }

                Log.d(TAG, "- Link: '" + carouselLink + "'");

                Intent intent;

                // The switch is case-sensitive. Unknown actions only get the flash.
                switch (carouselAction) {
                    case "buy":
                    case "info":
                        // For buy and info actions the link must be a numeric issue id. Otherwise
                        // parseLong throws NumberFormatException, and nothing in this method
                        // catches it.
                        Issue issue = OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(carouselMedia.getLink()));

                        // The issue may not be in the local database
                        if (issue == null) {
                            Log.w(TAG, "Issue was null");

                        } else {
                            // Case where a user owns a downloaded issue and views it directly
                            // from the carousel
                            if ((issue.isIssueBought() || issue.isFreeIssue()) && issue.hasIssueBeenDownloaded()) {
                                intent = new Intent(getActivity(), RendererActivity.class);
                                intent.putExtra("issueId", issue.getIssueId());
                                startActivity(intent);
                            }
                            // Case where a user owns the issue but it has not been downloaded
                            else if ((issue.isIssueBought() || issue.isFreeIssue()) && !issue.getDownloaded()) {

                                // Nothing happens while the issue is downloading
                                if (!issue.isDownloading()) {
                                    // Only a press on the button buys. A tap on the image passes
                                    // false and opens See Inside instead.
                                    if (carouselMedia.getAction().equals("buy") && wasButtonPressed) {
                                        // Buy the issue from the IssuesCarousel
                                        ((MainActivity)getActivity()).buyIssue(OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(carouselMedia.getLink())));

                                        // Refresh carousel button state
                                        refreshCarouselMedia();

                                    } else {   // Show the See Inside screen
                                        intent = new Intent(getActivity(), SeeInside.class);
                                        intent.putExtra("issueId", Long.parseLong(carouselMedia.getLink()));
                                        // Request code 106 comes back through onActivityResult,
                                        // which passes it on to the grid fragment.
                                        startActivityForResult(intent, IssuesGridFragment.REQUEST_CODE_SEE_INSIDE);
                                    }
                                }
                            }
                            // Case where the issue is not owned, or owned and downloaded without
                            // its content being present
                            else {
                                if (carouselMedia.getAction().equals("buy")) {
                                    if (wasButtonPressed) {
                                        // Buy the issue from the IssuesCarousel
                                        ((MainActivity) getActivity()).buyIssue(OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(carouselMedia.getLink())));

                                    } else {
                                        intent = new Intent(getActivity(), SeeInside.class);
                                        intent.putExtra("issueId", Long.parseLong(carouselMedia.getLink()));
                                        startActivityForResult(intent, IssuesGridFragment.REQUEST_CODE_SEE_INSIDE);
                                    }

                                } else {
                                    intent = new Intent(getActivity(), SeeInside.class);
                                    intent.putExtra("issueId", Long.parseLong(carouselMedia.getLink()));
                                    startActivityForResult(intent, IssuesGridFragment.REQUEST_CODE_SEE_INSIDE);
                                }
                            }
                        }

                        break;

                    case "subscribe":
                    case "subscribePage":
                        // Matching is case-sensitive. "internal", an empty link and "none" open
                        // tab 0. Any other value is passed to buySubscription as it is.
                        switch (carouselLink) {
                            // Link is empty so just direct user to subscriptions screen
                            case "internal":
                            case "":
                            case "none":
                                ((MainActivity) getActivity()).changeTab(MainActivity.TAB_SUBSCRIBE, "startCarouselAction");
                                break;

                            default:
                                ((MainActivity) getActivity()).buySubscription(carouselMedia.getLink());
                        }

                        break;

                    case "url":
                        if (!carouselLink.isEmpty()) {
                            // Links containing 'http' are opened in the web view, anything else
                            // is treated as a deep link
                            if (carouselLink.contains("http")) {
                                intent = new Intent(getActivity(), SimpleWebView.class);
                                intent.putExtra("url", carouselMedia.getLink());
                                startActivity(intent);
                            } else {
                                try {
                                    Uri deeplinkUri = Uri.parse(carouselMedia.getLink());
                                    if (deeplinkUri != null) {
                                        // Route backissues links to the complete your collection screen
                                        if (carouselMedia.getLink().contains("backissues")) {
                                            ((MainActivity) getActivity()).openCompleteYourCollectionScreen();
                                        }
                                        else {
                                            if (carouselMedia.getLink().contains("cyse")) {
                                                ((MainActivity) getActivity()).openCompleteYourSpecialsScreen();
                                            }
                                            else {
                                                if (carouselMedia.getLink().contains("1yearbundle")) {
                                                    ((MainActivity)getActivity()).openAnnualBundleScreen();
                                                }
                                                else {
                                                    ((MainActivity) getActivity()).openDeepLink(deeplinkUri);
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Log.v("IMCReader","***CYC deep link was null !!!");
                                    }
                                } catch(Exception e){
                                    e.printStackTrace();
                                    Log.v("IMCReader","***CYC deep link could be converted to uri !!!");
                                }
                            }
                        }

                        break;
                }
            } else {
                Log.w(TAG, "Carousel media was empty");
            }
        } else {
            Log.e(TAG, "View was empty");
        }
    }

    /**
     * Moves the carousel ViewPager to the next page. Called when the user clicks the right
     * carousel arrow.
     */
    public void carouselFlipRight() {
        if (carouselViewPager != null) {
            // ViewPager clamps the index to the valid range, so flipping past the last page does
            // nothing and does not wrap.
            carouselViewPager.setCurrentItem(carouselViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Moves the carousel ViewPager to the previous page. Called when the user clicks the left
     * carousel arrow.
     */
    public void carouselFlipLeft() {
        if (carouselViewPager != null) {
            // On the first page this asks for -1, which ViewPager clamps to 0.
            carouselViewPager.setCurrentItem(carouselViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * The no-argument form always forces the refresh.
     */
    public void refreshCarouselMedia() {
        refreshCarouselMedia(true);
    }

    /**
     * Reloads media from the carousel.
     */
    public void reloadCarouselMedia() {
        Log.i(TAG, "Reloading carousel media..");
        if(issuesCarousel != null) {
            if (carouselMediaList != null) {
                // The list is cleared and then replaced. The adapter reads the field, not a copy.
                carouselMediaList.clear();
            }

            if (bitmaps != null) {
                bitmaps.clear();
            }

            if (carouselViewPager != null) {
                carouselViewPager.removeAllViews();
            }

            carouselMediaList = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();

            // Loop through each downloaded carousel image and decode it as a bitmap into memory
            for (CarouselMedia carouselMedia : carouselMediaList) {
                Bitmap bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(carouselMedia.getFileId()));

                // A null too, so that each bitmap stays at its media item's position
                bitmaps.add(bitmap);
            }

            // Refresh the carousel pager data
            carouselPageAdapter = new CustomPagerAdapter(getActivity());
            carouselViewPager = (ViewPager) issuesCarousel.findViewById(R.id.carouselViewPager);
            carouselViewPager.setAdapter(carouselPageAdapter);
            // Keeps up to 10 pages on each side alive as pager children. updatePriceForIssue and
            // refreshCarouselMedia only reach pages that exist as children.
            carouselViewPager.setOffscreenPageLimit(10);
        }
    }

    /**
     * This method resizes the carousel ViewPager and updates the action button of the current
     * page. Unless forced, it runs at most once every two seconds.
     *
     * @param forceRefresh Forces the refresh regardless of when it last ran
     */
    public void refreshCarouselMedia(boolean forceRefresh) {
        // Throttle non-forced refreshes to one every 2 seconds
        if (forceRefresh || lastRefreshedMedia == 0l || System.currentTimeMillis() - lastRefreshedMedia > 2000) {
            // isShown() is false until the pager is attached and visible. In that case the
            // timestamp is not updated, so the next call is not throttled.
            if (carouselViewPager != null && carouselPageAdapter != null && carouselViewPager.isShown()) {
                lastRefreshedMedia = System.currentTimeMillis();
                int imageWidth;
                int imageHeight;
                int screenWidth = SupportUtilities.getScreenWidth(getActivity());
                double scaleFactor;

                // Size the ViewPager to the first image scaled to the screen width
                if (bitmaps.size() >= 1) {
                    Bitmap bitmap = bitmaps.get(0);

                    if (bitmap != null) {
                        scaleFactor = (double) screenWidth / bitmap.getWidth();
                        imageHeight = (int) (bitmap.getHeight() * scaleFactor);
                        imageWidth = (int) (bitmap.getWidth() * scaleFactor);
                        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                        carouselViewPager.setLayoutParams(viewPagerParams);
                    }

                    // Make sure the current carousel button has the right visibility status
                    View view = carouselViewPager.getChildAt(carouselViewPager.getCurrentItem());

                    if (view != null) {
                        TextView carouselActionButton = (TextView) view.findViewById(R.id.carouselButton);

                        if (carouselActionButton != null) {
                            processCarouselActionButtonVisibility(carouselActionButton);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if a string can be parsed as a long
     *
     * @param string String to check
     * @return true or false
     */
    public static boolean isNumber(String string) {
        // null, non-numeric and out-of-range strings all make parseLong throw, so false is
        // returned. A leading sign such as "+5" counts as a number.
        boolean parsable = false;

        try {
            Long.parseLong(string);
            parsable = true;
        } catch (Exception ignored) {
        }

        return parsable;
    }

    /**
     * This method updates the price shown on the carousel button of a particular issue
     *
     * @param issue
     * @param formattedPrice
     */
    public void updatePriceForIssue(Issue issue, String formattedPrice) {
        // The issue must not be null.
        Long requiredIssueId = issue.getIssueId();

        // Loop through the child views and update the button whose link matches the issue
        if (carouselViewPager != null) {
            Integer childCount = carouselViewPager.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View view = carouselViewPager.getChildAt(i);

                if (view != null) {
                    TextView carouselActionButton = (TextView) view.findViewById(R.id.carouselButton);

                    if (carouselActionButton != null) {
                        // The button tag holds the media id set in instantiateItem.
                        CarouselMedia carouselMedia = getCarouselMediaFromList(Integer.parseInt(carouselActionButton.getTag().toString()));

                        if (carouselMedia != null) {
                            // Check if the carousel media link is a valid number and if not, then it's not a
                            // buy or info button
                            Long linkIssueId = 0l;

                            if (isNumber(carouselMedia.getLink())) {
                                linkIssueId = Long.parseLong(carouselMedia.getLink());
                            }

                            // Only update the price if the id matches up
                            if (linkIssueId.equals(requiredIssueId)) {
                                carouselActionButton.setText(formattedPrice);
                                // Only the first child whose link matches is updated. Other pages
                                // linking the same issue keep their old label.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This method sets the visibility, label and background of the carousel action (i.e. "buy")
     * button
     *
     * @param carouselActionButton
     */
    public void processCarouselActionButtonVisibility(TextView carouselActionButton) {
        // While archiving, every button is hidden, whatever its action.
        if (isArchiving && carouselActionButton != null) {
            carouselActionButton.setVisibility(View.INVISIBLE);
            return;
        }

        // A button without a tag, or an empty media list, is left unchanged.
        if (carouselMediaList != null && carouselMediaList.size() > 0 && carouselActionButton != null && carouselActionButton.getTag() != null) {
            carouselActionButton.setVisibility(View.VISIBLE);

            CarouselMedia carouselMedia = getCarouselMediaFromList(Integer.parseInt(carouselActionButton.getTag().toString()));

            if (carouselMedia != null) {
                // Tint the button background with the primary colour
                int primary;
                String primaryColour = SupportUtilities.getPrimaryColor();

                if(primaryColour != null && !primaryColour.isEmpty()){
                    // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on any other format.
                    primary = Color.parseColor(primaryColour);
                }
                else {
                    primary = getResources().getColor(R.color.primary);
                }

                Drawable buttonShape = getResources().getDrawable(R.drawable.rounded_button_primary);
                // MULTIPLY scales the shape's colour by the primary colour and keeps its alpha.
                buttonShape.setColorFilter(primary, PorterDuff.Mode.MULTIPLY);

                // Check if the buy or info button is being displayed
                if (carouselMedia.getAction().equals("buy") || carouselMedia.getAction().equals("info")) {
                    // Link contains an issueId so use it to lookup issue data from the database.
                    // If the issue does not exist on the device the button is hidden
                    Issue issue = OrmLiteIssueDAO.getInstance().getIssue(Long.parseLong(carouselMedia.getLink()));

                    if (issue != null) {
                        carouselActionButton.setVisibility(View.VISIBLE);

                        // Once the issue has been downloaded the label of the button is set to "View"
                        if ((issue.isIssueBought() || issue.isFreeIssue()) && issue.getDownloaded() && FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issue.getIssuePackageId())))) {
                            carouselActionButton.setAlpha(1.0f);
                            carouselActionButton.setEnabled(true);
                            carouselActionButton.setText(R.string.btn_txt_view);
                            carouselActionButton.setBackgroundResource(R.drawable.roundedbutton_grey);
                        }
                        // The issue has not been bought so set the button label to "Buy"
                        else if (!issue.isIssueBought() && !issue.isFreeIssue()) {
                            carouselActionButton.setAlpha(1.0f);
                            carouselActionButton.setEnabled(true);

                            // Here we conditionally update the carousel buy button label
                            // to contain the fetched formatted price of the issue
                            if (issue.getIssuePrice() != null) {
                                carouselActionButton.setText(getString(R.string.btn_txt_buy) + " " + issue.getIssuePrice());
                            } else {
                                // Show info label when no price is available
                                if (carouselMedia.getAction().equals("info")) {
                                	carouselActionButton.setText(R.string.btn_txt_more_info); 
                                } else {
                                	carouselActionButton.setText(R.string.btn_txt_buy_issue);
                                }
                            }
                            // setBackground exists only from API 16, so earlier versions use the
                            // older setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                carouselActionButton.setBackgroundDrawable(buttonShape);
                            } else {
                                carouselActionButton.setBackground(buttonShape);
                            }
                        }
                        // Issue is owned but its content is not available
                        else {
                            // If the issue is downloading, processing or creating images then
                            // display a disabled "Downloading" button instead
                            if (issue.isDownloading() || issue.isProcessing() || issue.isCreatingImages()) {
                                // Half opacity and disabled, so taps on the button do nothing
                                // while work is in progress.
                                carouselActionButton.setAlpha(0.5f);
                                carouselActionButton.setEnabled(false);
                                carouselActionButton.setText(R.string.btn_txt_downloading);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    carouselActionButton.setBackgroundDrawable(buttonShape);
                                } else {
                                    carouselActionButton.setBackground(buttonShape);
                                }

                            }
                            // Issue is owned but not downloading, so offer the download
                            else {
                                if (carouselMedia.getAction().toLowerCase().equals("buy")) {
                                	carouselActionButton.setText(R.string.btn_txt_download);
                                } else {
                                	carouselActionButton.setText(R.string.btn_txt_more_info);
                                }

                                carouselActionButton.setAlpha(1.0f);
                                carouselActionButton.setEnabled(true);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    carouselActionButton.setBackgroundDrawable(buttonShape);
                                } else {
                                    carouselActionButton.setBackground(buttonShape);
                                }
                            }
                        }

                        carouselActionButton.setVisibility(View.VISIBLE);
                        // Raised above the image in the page's RelativeLayout so it is drawn and
                        // receives touches.
                        carouselActionButton.bringToFront();
                    }
                    // Unknown issue id specified in carousel media link so hide the button
                    else {
                        carouselActionButton.setVisibility(View.INVISIBLE);
                    }
                }
                // Show the Subscribe button unless the link is "none"
                else if (carouselMedia.getAction().equals("subscribe") && !"none".equals(carouselMedia.getLink())) {
                    carouselActionButton.setText(getString(R.string.btn_txt_subscribe));
                    carouselActionButton.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        carouselActionButton.setBackgroundDrawable(buttonShape);
                    } else {
                        carouselActionButton.setBackground(buttonShape);
                    }
                } else {
                    // Other actions have no button
                    carouselActionButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns a carousel media DO when given a carousel item id
     *
     * @param carouselMediaId Carousel media id
     * @return CarouselMedia DO
     */
    private CarouselMedia getCarouselMediaFromList(int carouselMediaId) {
        if (carouselMediaList != null && carouselMediaList.size() > 0) {
            for (CarouselMedia carouselMedia : carouselMediaList) {
                // Linear search by id. Returns null when no item matches or the list is empty.
                if (carouselMediaId == carouselMedia.getId()) {
                    return carouselMedia;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    // **** Adapters ****

    /**
     * Provides a page with image and action button for each carousel media item
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Pages are counted from media items, not from decoded bitmaps.
            return carouselMediaList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated item view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with a null root, so the layout params come only from code and the pager.
            RelativeLayout itemView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.carousel_media, null);

            if (itemView != null && carouselMediaList.size() > 0) {
                // Prepare carousel image view
                ImageView imageView = (ImageView) itemView.findViewById(R.id.carouselImageView);

                if (imageView != null) {
                    // Setup the carousel image layout parameters
                    RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    imageView.setLayoutParams(imageLayoutParams);

                    if (carouselMediaList.size() > 0 && bitmaps.size() > 0 && bitmaps != null && bitmaps.size() > position) {
                        Bitmap bitmap = bitmaps.get(position);

                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmaps.get(position));
                            // The media id in the tag is what startCarouselAction looks up.
                            imageView.setTag(carouselMediaList.get(position).getId());
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // false marks an image tap, which opens See Inside rather than
                                    // buying.
                                    startCarouselAction(v, false);
                                }
                            });
                        }
                    }
                }
            }

            // Prepare carousel button and set its visibility
            TextView carouselActionButton = (TextView) itemView.findViewById(R.id.carouselButton);
            if (carouselActionButton != null) {
                carouselActionButton.setTag(carouselMediaList.get(position).getId());
                processCarouselActionButtonVisibility(carouselActionButton);

                carouselActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // true marks a button press, which lets the buy action purchase directly.
                        startCarouselAction(v, true);
                    }
                });
            }

            // Pages become children of the pager, which is what the child scans in this class
            // walk.
            carouselViewPager.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Called when a page moves beyond the offscreen limit, and it drops the page's view.
            container.removeView((RelativeLayout)object);
        }
    }
}
