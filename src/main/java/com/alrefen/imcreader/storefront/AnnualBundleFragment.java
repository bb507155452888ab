/*
 * Shows a dialog that offers a bundle of the paid issues from the bundle period and tells the user
 * whether it saves money. onCreateView first checks the stored store currency. It then loads the
 * period's issues from the issue DAO and asks checkIfOfferWorthItToUser to compare the bundle
 * price with back-issue prices plus an estimate for future issues, all in micros. When the offer
 * saves money, addCovers starts a LoadCovers task for three covers and createOfferText fills in
 * the offer text; any other outcome hides the buy button and shows fallback text. The coverCounter
 * and maxCovers fields are shared between the task's UI-thread runnables and hidePreloader, and
 * they decide each cover's size and when the loading panel gives way to the cover row.
 */
package com.alrefen.imcreader.storefront;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.purchasing.StoreUtilities;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;

/**
 * Must be hosted by MainActivity, because the click handlers and closeScreen cast getActivity() to
 * it.
 */
public class AnnualBundleFragment extends DialogFragment {
    /**
     * Category name passed with every screen-view and event sent from this dialog.
     */
    private static final String AnnualBundleGACategory = "Annual Bundle";
    public static final String TAG = "IMCReader.AnnBunF";

    /**
     * Filled in onCreateView before addCovers runs, and addCovers reads it without a null check,
     * so that order must be kept.
     */
    private List<Issue> annualBundleSelectionAll;

    /**
     * Counts covers added to the row on the UI thread. It picks each cover's size and says when
     * the last cover is in. It is reset to zero by onCreateView, hidePreloader, closeScreen and by
     * either exception path in LoadCovers.
     */
    private int coverCounter = 0;
    /**
     * addCovers sets this to 3 each time. The sizing and preloader logic in LoadCovers only has
     * branches for 3 and 5.
     */
    private int maxCovers = 3;
    /**
     * When true, it lets onCreateView go past the currency checks, but onCreateView sets it to
     * false before that test is made.
     */
    public static boolean testAnnualBundle = true;
    private TextView annualBundleTextView;

    private boolean shouldCloseScreen = false;

    private LinearLayout annualBundleCoverImagesLayout;
    private RelativeLayout mPreloadView;

    /**
     * Copied from the "num" argument in onCreateDialog.
     */
    int mNum;

    private Dialog mDialog;

    /**
     * Stores num in the arguments bundle, which survives recreation. onCreateDialog reads it back
     * with getArguments(), so instances must be built through this factory or that call finds no
     * bundle.
     */
    public static AnnualBundleFragment newInstance(int num) {

        AnnualBundleFragment f = new AnnualBundleFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        mNum = getArguments().getInt("num");

        // The title bar is removed before the dialog gets its content, because requestFeature must
        // come before content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.mDialog = dialog;

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sends both a screen view and a "screen shown" event each time the hosting activity
        // finishes creating this fragment.
        super.onActivityCreated(savedInstanceState);

        // FRAGMENT - Record user screen view analytics
        AnalyticsUtilities.trackScreenView(getContext(), AnnualBundleGACategory, "");

        // Record screen show event in Google Analytics
        AnalyticsUtilities.trackEvent(getContext(), AnnualBundleGACategory, "screen shown", "", null, "");
    }

    public static final String SKU_ANNUAL_BUNDLE = ".prev12months";
    public static final String SKU_ANNUAL_BUNDLE_DEC_2017 = ".prev12monthsdec2017";

    /**
     * Set only by checkCurrencyCode. createOfferText falls back to GBP when it is still null.
     */
    private String currencyCode;

    private View mRootView;
    private TextView buyAnnualBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment framework adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_annual_bundle, container, false);
        testAnnualBundle = false;
        this.mRootView = rootView;

        annualBundleCoverImagesLayout = (LinearLayout) rootView.findViewById(R.id.annualBundleCovers);

        // Shown while the covers are loading
        mPreloadView = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
        // The loading panel stays up and the cover row stays hidden until hidePreloader runs after
        // the last cover, or until a failure branch below hides the panel.
        mPreloadView.setVisibility(View.VISIBLE);

        annualBundleCoverImagesLayout.setVisibility(View.INVISIBLE);

        annualBundleTextView = (TextView) rootView.findViewById(R.id.annual_bundle_text_view);
        buyAnnualBundle = (TextView) rootView.findViewById(R.id.btn_annual_bundle_buy);

        // A non-empty stored colour string overrides the theme's primary colour. Color.parseColor
        // throws IllegalArgumentException if the string is not a valid colour.
        String primaryColorStringAnnualBundleButton = SupportUtilities.getPrimaryColor();
        int primaryColorAnnualBundleButton;

        if (primaryColorStringAnnualBundleButton == null || primaryColorStringAnnualBundleButton.isEmpty())
            primaryColorAnnualBundleButton = getResources().getColor(R.color.primary);
        else
            primaryColorAnnualBundleButton = Color.parseColor(primaryColorStringAnnualBundleButton);

        Drawable buyButtonBackground = getResources().getDrawable(R.drawable.rounded_button_primary);
        // MULTIPLY blends the chosen colour into the rounded button shape, so the shape keeps its
        // alpha and only its colour changes.
        buyButtonBackground.setColorFilter(primaryColorAnnualBundleButton, PorterDuff.Mode.MULTIPLY);

        if (buyAnnualBundle != null) {
            buyAnnualBundle.setAlpha(1);
            buyAnnualBundle.setEnabled(true);
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                buyAnnualBundle.setBackgroundDrawable(buyButtonBackground);
            } else {
                buyAnnualBundle.setBackground(buyButtonBackground);
            }
        }

        // Records the tap, hands the purchase to MainActivity.buyAnnualBundle, and then closes the
        // dialog at once.
        buyAnnualBundle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Buy now", "", null, "");

                ((MainActivity) getActivity()).buyAnnualBundle();

                closeScreen();
            }
        });

        LinearLayout dismiss = (LinearLayout) rootView.findViewById(R.id.btn_cancel_annual_bundle_container);
        // Closing through this container records a no-purchase event before dismissing.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Screen closed with no purchase", "", null, "");
                closeScreen();
            }
        });

        // The && short-circuits, so checkCurrencyCode always runs first and stores currencyCode,
        // which checkCanFormatCurrency then reads. If the code is missing, the format check is
        // never reached.
        coverCounter = 0;

        // Creates covers displayed at the top of the screen
        if ((checkCurrencyCode() && checkCanFormatCurrency()) || testAnnualBundle == true) {
            // The period ends now and starts at whatever SupportUtilities derives from that end
            // time.
            Long endDate = Calendar.getInstance().getTimeInMillis();
            Long startDate = SupportUtilities.getStartDateForAnnualBundle(endDate);

            annualBundleSelectionAll = OrmLiteIssueDAO.getInstance().getAnnualBundleIssues(startDate, endDate);

            // There are four ways out. A currency failure gives error text, an offer with no
            // savings gives "does not save", fewer than three issues gives "does not save", and
            // empty offer text gives error text. Only the full success path leaves the preloader
            // to LoadCovers.
            if (checkIfOfferWorthItToUser(annualBundleSelectionAll) == true) {
                // If addCovers() == true then we're happy to show covers and store text
                if (addCovers() == true) {
                    String finalText = createOfferText();

                    // createOfferText returns the formatted string resource, and an empty result
                    // is treated as missing text. Covers have already been queued by then, so the
                    // row may still fill in behind the error message.
                    if (finalText.equals("")) {
                        Log.v(TAG, "***ANN missing annual text");
                        mPreloadView.setVisibility(View.GONE);
                        buyAnnualBundle.setVisibility(View.INVISIBLE);
                        annualBundleTextView.setText(R.string.complete_your_collection_text_does_error);

                        // Record screen show analytic event
                        AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Does not save - missing text", "", null, "");
                    } else {
                        // Html.fromHtml lets the string resource carry markup such as bold prices.
                        annualBundleTextView.setText(Html.fromHtml(finalText)); //translatable here
                    }
                } else {
                    Log.v(TAG, "***ANN addCovers() == false");
                    // No LoadCovers task was started here, so the preloader must be hidden
                    // directly or it would stay visible.
                    mPreloadView.setVisibility(View.GONE);
                    buyAnnualBundle.setVisibility(View.INVISIBLE);
                    annualBundleTextView.setText(R.string.complete_your_collection_text_does_not_save); //translatable here

                    // Record screen show analytic event
                    AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Does not save - not enough covers", "", null, "");
                }
            } else {
                Log.v(TAG, "***ANN checkIfOfferWorthItToUser() == false");
                // checkIfOfferWorthItToUser returned false, so no covers are loaded and the buy
                // button is hidden.
                mPreloadView.setVisibility(View.GONE);
                buyAnnualBundle.setVisibility(View.INVISIBLE);
                annualBundleTextView.setText(R.string.complete_your_collection_text_does_not_save); //translatable here

                // Record screen show analytic event
                AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Does not save - not worth it", "", null, "");
            }
        } else {
            Log.v(TAG, "***ANN checkCurrencyCode() == false || !checkCanFormatCurrency() == false");
            // Without a usable currency code no prices can be shown, so the error text replaces
            // the offer.
            mPreloadView.setVisibility(View.GONE);
            buyAnnualBundle.setVisibility(View.INVISIBLE);
            annualBundleTextView.setText(R.string.complete_your_collection_text_does_error); //translatable here

            // Record screen show analytic event
            AnalyticsUtilities.trackEvent(mRootView.getContext(), AnnualBundleGACategory, "Does not save - currency not found", "", null, "");
        }

        return rootView;
    }

    /**
     * Takes the first maxCovers issues in the DAO's list order. For five issues, indices 0 to 2
     * are kept and the loop still runs to the end without adding more. It then loads them on a
     * background task and returns false when the list has fewer than three issues.
     */
    private boolean addCovers() {
        boolean isValidOffer = true;

        List<Issue> annualBundleSelection = new ArrayList<>();
        maxCovers = 3;

        if (annualBundleSelectionAll.size() >= maxCovers) {
            int coversCount = 0;
            for (Issue issue : annualBundleSelectionAll) {
                if (coversCount < maxCovers) {
                    annualBundleSelection.add(issue);
                }
                coversCount++;
            }

            if (annualBundleSelection.size() >= maxCovers) {
                // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
                // queueing it behind them on the default serial executor.
                new LoadCovers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, annualBundleSelection);
            } else {
                Log.v(TAG, "***ANN Not enough issues in annual bundle selection to display ANN");
                isValidOffer = false;
            }
        } else {
            Log.v(TAG, "***ANN Not enough issues to display ANN");
            isValidOffer = false;
        }

        return isValidOffer;
    }

    /**
     * Returns false for a null or empty code from the receipt data. Otherwise it keeps the code in
     * currencyCode for later formatting. The getter is called again for each check and for the
     * store.
     */
    private boolean checkCurrencyCode() {
        boolean isValidCurrencyCode = true;

        if (StoreUtilities.getCurrencyCodeFromReceiptData() == null || StoreUtilities.getCurrencyCodeFromReceiptData().isEmpty()) {
            Log.v(TAG, "***ANN - getCurrencyCodeFromReceiptData() is null");
            isValidCurrencyCode = false;
        } else {
            currencyCode = StoreUtilities.getCurrencyCodeFromReceiptData();
        }

        return isValidCurrencyCode;
    }

    /**
     * Requires currencyCode to be set. A null code throws NullPointerException at equals, which is
     * caught and reported as false. A non-empty code is applied to a default-locale currency
     * formatter.
     */
    private boolean checkCanFormatCurrency() {
        boolean isFormattableCurrency = true;
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();

            if (format != null && !currencyCode.equals("")) {
                Currency currency = Currency.getInstance(currencyCode);
                format.setCurrency(currency);
            } else {
                isFormattableCurrency = false;
                Log.v(TAG, "***ANN - format was null or currencyCode is empty !!!");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isFormattableCurrency = false;
            Log.v(TAG, "***ANN - NullPointerException Exception !!!! Currency currency = Currency.getInstance(StoreUtilities.getCurrencyCodeFromReceiptData()); or NumberFormat.getCurrencyInstance(Locale.getDefault())");
        }

        // The second check only confirms that a default-locale currency formatter can be obtained,
        // separately from the code.
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            if (format == null) {
                isFormattableCurrency = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isFormattableCurrency = false;
            Log.v(TAG, "***ANN - NullPointerException Exception !!!! NumberFormat format = NumberFormat.getCurrencyInstance();");
        }

        return isFormattableCurrency;
    }

    // Builds the text for the special offer
    // Returns a special offer text.
    // If returning an empty string the caller
    // is expected to pick a suitable alternative when there's no existing offer text
    private String createOfferText() {
        Log.i(TAG, "Calculating offer text...");

        Resources res = getResources();

        // The formatter follows the device locale for layout, while setCurrency below sets the
        // symbol to the store currency.
        NumberFormat format = NumberFormat.getCurrencyInstance();

        // Use maximum of 2 decimal places to avoid pennies in 'localised' price text
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);

        // Used only when no code was stored. In the success path checkCurrencyCode has already set
        // it.
        if (currencyCode == null) {
            currencyCode = "GBP";
        }

        // Currency.getInstance expects an ISO 4217 code such as "GBP".
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);

        // Used when dividing by a million to convert from micros to whole currency units
        BigDecimal oneMillionsBigDecimal = new BigDecimal(1000000);

        // Cost of annual bundle
        BigDecimal costOfAnnualBundle = BigDecimal.valueOf(Long.valueOf(StoreUtilities.getAnnualBundlePurchasePriceMicrons()).longValue());
        // Prices are held in micros. Dividing by 1,000,000 to two places with half-up rounding
        // turns 12,345,678 into 12.35. The stored bundle price is parsed to a long, and this
        // method runs only after checkIfOfferWorthItToUser has found it non-null.
        Log.d(TAG, "- Annual bundle price text: '" + format.format(costOfAnnualBundle.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP)) + "'");

        // Back issues in the one-year period
        Long endDate = Calendar.getInstance().getTimeInMillis();
        Long startDate = SupportUtilities.getStartDateForAnnualBundle(endDate);
        // Queries the same period again instead of reusing annualBundleSelectionAll, so the count
        // comes from a fresh read.
        List<Issue> annualBundleIssues = OrmLiteIssueDAO.getInstance().getAnnualBundleIssues(startDate, endDate);
        Log.d(TAG, "- Number of back issues in bundle: " + annualBundleIssues.size());

        // Cost of back issues
        BigDecimal costOfBackIssues = BigDecimal.valueOf(OrmLiteIssueDAO.getInstance().getTotalCostOfSelectedIssues(annualBundleIssues));
        Log.d(TAG, "- Cost of back issues: " + format.format(costOfBackIssues.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP)));

        // Number of future issues in the subscription year
        int numberOfFutureIssues = OrmLiteIssueDAO.getInstance().getIssuesBetweenSubscriptionDates(startDate, endDate).size();
        Log.d(TAG, "- Number of future issues: " + numberOfFutureIssues);

        // Cost of future issues at the price of the latest issue
        BigDecimal futureIssueCost = BigDecimal.valueOf(estimateCostOfFutureIssues());
        // Calls the same estimate used by checkIfOfferWorthItToUser, so the shown totals agree
        // with the decision to show the offer.
        Log.d(TAG, "- Cost of future issues: " + format.format(futureIssueCost.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP)));

        // Sum of front and back issue prices
        BigDecimal combinedCostOfSingleIssues = costOfBackIssues.add(futureIssueCost);
        Log.d(TAG, "- Combined cost of issues: " + (format.format(combinedCostOfSingleIssues.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))));

        // Savings
        BigDecimal savings = combinedCostOfSingleIssues.subtract(costOfAnnualBundle);
        // The savings figure is only logged and is not one of the text arguments.
        Log.d(TAG, "- Savings: " + (format.format(savings.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))));

        // Build the final offer text
        int numberOfIssuesInBundle = (annualBundleIssues.size() + numberOfFutureIssues);
        // The resource gets, in order, the total issue count, the future count, the combined
        // single-issue price and the bundle price. For example, 10 back issues and 2 future ones
        // give "12" and "2".
        String finalText = res.getString(R.string.annual_bundle_text,
                Integer.toString(numberOfIssuesInBundle),
                Integer.toString(numberOfFutureIssues),
                (format.format(combinedCostOfSingleIssues.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))),
                (format.format(costOfAnnualBundle.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))));

        Log.d(TAG, "- Offer text: " + finalText);

        return finalText;
    }

    /**
     * Static, so it uses only the DAO and store data and no fragment state.
     */
    public static boolean checkIfOfferWorthItToUser(List<Issue> annualBundleIssues) {
        // Returns whether or not the user will save money by
        // buying the annual bundle in preference to a subscription
        // (future issues at single issue prices) plus the selected back issues.
        // Returns false ('not worth it') under any other error condition.

        boolean isWorthIt = false;

        // Report bundled issues
        Log.i(TAG, "Checking if offer is worth it to user. Bundled issues:");
        for (Issue issue : annualBundleIssues) {
            Log.d(TAG, "- " + issue.getTitle());
        }
        Log.d(TAG, "End of bundled issues:");

        // Estimate cost of selected back issues
        long costOfBackIssues = OrmLiteIssueDAO.getInstance().getTotalCostOfSelectedIssues(annualBundleIssues);

        // A zero total for the back issues ends the check as not worth it before any bundle price
        // is read.
        if (costOfBackIssues == 0) {
            Log.d(TAG, "Worth it: false - cost of 1 year of issues was zero");
            isWorthIt = false;
        } else {
            // A missing bundle price is rejected here, before Long.valueOf would be given it.
            if (StoreUtilities.getAnnualBundlePurchasePriceMicrons() == null) {
                Log.d(TAG, "Worth it: false - cost of 1 year bundle was null");
                isWorthIt = false;
            } else {
                // Cost individual issues
                long futureIssueCost = estimateCostOfFutureIssues(); // Latest issue price times the number of future issues
                long costOfIndividualIssues = costOfBackIssues + futureIssueCost;
                // Cost annual bundle
                long costOfAnnualBundle = Long.valueOf(StoreUtilities.getAnnualBundlePurchasePriceMicrons());
                // All values are long micros. Back issues of 30,000,000 plus 2 future issues at
                // 4,990,000 give 39,980,000. A bundle price of 35,000,000 leaves 4,980,000 in
                // savings, which is worth it. Equal costs count as not worth it.
                long savings = costOfIndividualIssues - costOfAnnualBundle;

                Log.d(TAG, "- Issues: " + Long.toString(costOfIndividualIssues));
                Log.d(TAG, "- Bundle: " + Long.toString(costOfAnnualBundle));
                Log.d(TAG, "- Savings: " + Long.toString(savings));

                // Decide if the user should save money by buying the bundle
                if (savings > 0) {
                    Log.d(TAG, "Worth it: true - cost of bundle less than subscription and single issue prices combined");
                    isWorthIt = true;
                } else {
                    Log.d(TAG, "Worth it: false - cost of bundle greater than subscription and single issue prices combined");
                    isWorthIt = false;
                }
            }
        }
        return isWorthIt;
    }

    /**
     * Prices a year's subscription as the number of issues between the subscription dates times
     * the price of the latest issue. For example, 2 issues at 4,990,000 micros give 9,980,000.
     */
    private static long estimateCostOfFutureIssues() {
        // Used to work out the cost of a subscription

        // Works out the expected number of issues over the
        // next year. Uses this with the most recently added
        // issue to work out a price.
        // Note this is _not_ used to work out the cost of any
        // individual legacy issue the reader is using.

        Long endDate = Calendar.getInstance().getTimeInMillis();
        Long startDate = SupportUtilities.getStartDateForAnnualBundle(endDate);
        int numberOfIssues = OrmLiteIssueDAO.getInstance().getIssuesBetweenSubscriptionDates(startDate, endDate).size();

        Issue latestIssue = OrmLiteIssueDAO.getInstance().getLatestIssue();
        List<Issue> latestIssueInList = new ArrayList<>();
        // Wraps the latest issue in a one-element list so the same DAO pricing method can price a
        // single issue.
        latestIssueInList.add(latestIssue);
        long latestIssuePrice = OrmLiteIssueDAO.getInstance().getTotalCostOfSelectedIssues(latestIssueInList);
        long futureIssuePrice = (latestIssuePrice * numberOfIssues);

        return futureIssuePrice;
    }

    public static List<Issue> getAllIssues() {
        // Delegates to the DAO with the flag false.
        return OrmLiteIssueDAO.getInstance().getAllIssues(false);
    }

    /**
     * Returns true whatever date it is given.
     */
    public boolean earlierDate(Long issueDate) {
        return true;
    }

    /**
     * Returns true whatever date it is given.
     */
    public boolean isEqualToDate(Long issueDate) {
        return true;
    }

    /**
     * Walks all issues and counts paid ones whose on-sale date falls in the bundle period, leaving
     * out the first paid issue in list order. It sums the prices of the unbought ones and always
     * returns an empty string; the counts are only logged.
     */
    public String updateScreen() {
        List<Issue> issuesList = getAllIssues();
        List<Issue> purchaseArray = new ArrayList<>();
        boolean skippedFirst = false; // used to skip the first paid issue

        int oneYearIssueCount = 0;
        int notBoughtIssueCount = 0;

        long notBoughtIssuesSumInMicrons = 0;
        Long annualBundlePriceInMicrons;

        // Parses the stored bundle price with no null check, unlike checkIfOfferWorthItToUser.
        annualBundlePriceInMicrons = Long.valueOf(StoreUtilities.getAnnualBundlePurchasePriceMicrons());

        // Get time now in milliseconds
        Long timeInMillisNow = Calendar.getInstance().getTimeInMillis();

        // Start of the annual bundle period
        Long oneYearAgoInMillisecs = SupportUtilities.getStartDateForAnnualBundle(timeInMillisNow);

        // Convert to seconds
        Long timeInSecsNow = timeInMillisNow / 1000;
        // On-sale dates are compared in seconds, so both bounds are divided by 1000. For example,
        // 1,500,000,000,123 ms becomes 1,500,000,000 s.
        Long oneYearAgoInSecs = oneYearAgoInMillisecs / 1000;

        for (int i = 0; i < issuesList.size(); i++) {
            Issue issue = issuesList.get(i);

            // Free issues and issues free to subscribers are left out entirely, so they also never
            // count as the first paid issue.
            if (!issue.isFreeIssue() && !issue.isFreeToSubscribers()) {
                Long issueDate = issue.getOnSaleDate();

                // For each issue in the last 12 months record a count total and the number that have been bought
                if (issueDate != null && skippedFirst == true && issueDate >= oneYearAgoInSecs && issueDate <= timeInSecsNow) {
                    Log.v(TAG, "oneYearAgo" + oneYearAgoInSecs);
                    Log.v(TAG, "issuedate" + issue.getOnSaleDate());
                    oneYearIssueCount = oneYearIssueCount + 1;

                    if (!issue.isIssueBought()) {
                        long price = Long.valueOf(issue.getPriceAmountMicros());
                        // Issues with no positive price are logged and neither counted as not
                        // bought nor added to the list.
                        if ((price > 0)) {
                            notBoughtIssueCount++;
                            notBoughtIssuesSumInMicrons += price;

                            purchaseArray.add(issue);
                        } else {
                            Log.v(TAG, "had no price for products " + issue.getTitle());
                        }
                    }
                }

                // If bundle price exists add it to the cost of non-bought issues
                if (annualBundlePriceInMicrons > 0 && skippedFirst == false) {
                    notBoughtIssuesSumInMicrons += annualBundlePriceInMicrons;
                }

                // Set after both checks above, so the first paid issue is both excluded and used
                // to add the bundle price.
                skippedFirst = true;
            }
        }

        Log.v(TAG, "oneYearIssueCount" + String.valueOf(oneYearIssueCount));
        Log.v(TAG, "notBoughtIssueCount" + String.valueOf(notBoughtIssueCount));

        return "";
    }

    /**
     * Resets the cover count, clears MainActivity's showing flag so the dialog can be shown again,
     * and dismisses. It must run while the fragment is still attached to a MainActivity.
     */
    private void closeScreen() {
        coverCounter = 0;

        ((MainActivity) getActivity()).showingAnnualBundleDialog = false;
        dismiss();
    }

    /**
     * Loads covers in a background thread and displays them on the UI thread.
     */
    private class LoadCovers extends AsyncTask<List<Issue>, Void, LinearLayout> {

        public Context mContext;

        /**
         * Works through the covers from last to first and inserts each view at index 0. Three
         * covers [A, B, C] are added as C, then B, then A, so the row reads A, B, C. It always
         * returns null.
         */
        @Override
        protected LinearLayout doInBackground(List<Issue>... params) {
            try {
                List<Issue> issueCovers = params[0];
                Bitmap bitmap = null;

                // Target cover height derived from the screen height
                double deviceImageHeight = SupportUtilities.getScreenHeight(getActivity().getBaseContext()) / 2.5;

                for (int i = issueCovers.size(); i > 0; i--) {
                    Issue cover = issueCovers.get(i - 1);

                    // Use the stored cover if present, otherwise download it
                    if (OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()) != null && FileHelper.fileExists(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId())) == true) {
                        bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()));
                    } else {
                        // URL.getContent blocks on the network, which is allowed here because
                        // doInBackground runs off the UI thread.
                        bitmap = BitmapFactory.decodeStream((InputStream) new URL(OrmLiteDownloadDAO.getInstance().getURLPathForDownload(cover.getIssueCoverId())).getContent());

                        if (bitmap != null) {
                            // Scale the cover to the target height
                            double scaleBitmap = deviceImageHeight / bitmap.getHeight();
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleBitmap), (int) (bitmap.getHeight() * scaleBitmap), false);

                            // extractAlpha with an outer blur of radius 10 returns the cover's
                            // outline spread into a shadow, plus in offsetXY where that shadow
                            // sits relative to the cover.
                            BlurMaskFilter blurFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER);
                            Paint shadowPaint = new Paint();
                            shadowPaint.setMaskFilter(blurFilter);

                            int[] offsetXY = new int[2];
                            Bitmap dropShadow = bitmap.extractAlpha(shadowPaint, offsetXY);

                            // The alpha-only shadow is copied to a mutable ARGB_8888 bitmap so
                            // that a Canvas can draw the colour cover onto it.
                            Bitmap dropShadow32 = dropShadow.copy(Bitmap.Config.ARGB_8888, true);
                            // setPremultiplied exists only from API 19, hence the version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !dropShadow32.isPremultiplied()) {
                                dropShadow32.setPremultiplied(true);
                            }

                            Canvas c = new Canvas(dropShadow32);
                            // Drawing at the negated offsets puts the cover back in its original
                            // place within the larger shadow bitmap.
                            c.drawBitmap(bitmap, -offsetXY[0], -offsetXY[1], null);

                            //create path
                            String imageDownloadPath = FileHelper.getDownloadDirectory("screenshots", MainActivity.proofingEnabled) + String.format("/cover" + cover.getIssueId() + ".png");

                            //write to file
                            FileOutputStream coverFileStream = new FileOutputStream(imageDownloadPath);
                            // The image is encoded to PNG in memory and then written in one call.
                            // PNG is lossless, so the quality value has no effect.
                            ByteArrayOutputStream coverPngStream = new ByteArrayOutputStream();
                            dropShadow32.compress(Bitmap.CompressFormat.PNG, 100, coverPngStream);
                            byte[] coverPngBytes = coverPngStream.toByteArray();
                            coverFileStream.write(coverPngBytes);
                            coverFileStream.flush();
                            coverFileStream.close();

                            // If a download record exists for the cover, it is given the new file
                            // path and saved.
                            Download download = OrmLiteDownloadDAO.getInstance().getDownload(cover.getIssueCoverId());
                            if (download != null) {
                                download.setDownloadedPath(imageDownloadPath);
                                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);
                            }
                        }
                    }

                    // A null bitmap is skipped without counting, so coverCounter may never reach
                    // maxCovers.
                    if (bitmap != null) {
                        // Must be final so it can be referred to from inner class
                        final Bitmap finalBitmap = bitmap;

                        // The fragment may have been detached while covers were loading
                        if (getActivity() != null) {
                            // The view changes must run on the UI thread. The null check only
                            // covers the moment of posting, not the later run.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    ImageView coverImageView = new ImageView(getActivity().getBaseContext());

                                    // Counting on the UI thread lets the count follow the order in
                                    // which views are added: the last list item counts as 1.
                                    coverCounter ++;

                                    int verticalPadding = 0;
                                    int leftPadding = 0;
                                    int rightPadding = 0;

                                    // Maximum sizes in pixels. The "small" pair is the default for
                                    // any cover no branch below resizes.
                                    int regularCoverHeight = 320;
                                    int regularCoverWidth = 180;

                                    int regularCoverHeightPlus = 400;
                                    int regularCoverWidthPlus = 260;

                                    int largeCoverHeight = 500;
                                    int largeCoverWidth = 400;

                                    int smallCoverHeight = 240;
                                    int smallCoverWidth = 200;

                                    int height = smallCoverHeight;
                                    int width = smallCoverWidth;

                                    // With three covers, the second one added (the middle item)
                                    // may grow to 260 by 400 and the others to 180 by 320. The
                                    // five-cover branch pads each side by 5 and lets the third
                                    // grow to 400 by 500.
                                    if (maxCovers == 3) {
                                        if (coverCounter == 1) {
                                            width = regularCoverWidth;
                                            height = regularCoverHeight;
                                            leftPadding = 0;
                                            rightPadding = 0;
                                        } else if (coverCounter == 2) {
                                            //larger cover
                                            width = regularCoverWidthPlus;
                                            height = regularCoverHeightPlus;
                                            leftPadding = 0;
                                            rightPadding = 0;
                                        } else {
                                            width = regularCoverWidth;
                                            height = regularCoverHeight;
                                            leftPadding = 0;
                                            rightPadding = 0;
                                        }
                                    } else {
                                        //the smaller covers
                                        leftPadding = 5;
                                        rightPadding = 5;

                                        if (coverCounter == 3) {
                                            //larger cover
                                            width = largeCoverWidth;
                                            height = largeCoverHeight;
                                        }
                                    }

                                    coverImageView.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);
                                    // With adjusted bounds and FIT_CENTER, the image keeps its
                                    // aspect ratio inside the maximum width and height.
                                    coverImageView.setAdjustViewBounds(true);
                                    coverImageView.setImageBitmap(finalBitmap);
                                    coverImageView.setMaxWidth(width);
                                    coverImageView.setMaxHeight(height);
                                    coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    coverImageView.setBackgroundColor(Color.WHITE);

                                    annualBundleCoverImagesLayout.addView(coverImageView, 0);
                                    annualBundleCoverImagesLayout.invalidate();

                                    // The preloader is swapped for the cover row only when the
                                    // count reaches maxCovers, for either of the two supported
                                    // values.
                                    if (maxCovers == 5 && coverCounter == 5) {
                                        hidePreloader();
                                    }
                                    if (maxCovers == 3 && coverCounter == 3) {
                                        hidePreloader();
                                    }
                                }
                            });
                        } else {
                            Log.v(TAG, "***ANN error loading covers - getActivity is null");
                        }
                    }
                }

            } catch (IOException io) {
                // Covers already posted stay in the row, and the count restarts for the next load.
                coverCounter = 0;
                Log.v(TAG, "***ANN error loading covers - IOException!!!");
                io.printStackTrace();
            } catch (Exception e) {
                coverCounter = 0;
                Log.v(TAG, "***ANN error loading covers !!! - in LoadCovers AsyncTask");
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread from the cover runnable. It makes the cover row visible and resets
         * the count for the next load.
         */
        private void hidePreloader() {
            //hide preloader and show covers
            coverCounter = 0;
            mPreloadView.setVisibility(View.GONE);
            annualBundleCoverImagesLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(LinearLayout linearLayout) {
            // Hide the preloader once loading has finished
            try {
                // onPostExecute already runs on the UI thread. This hides only the preloader; the
                // cover row becomes visible only through hidePreloader.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mPreloadView.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                Log.v(TAG, "***Annual bundle error hiding preloader()");
                e.printStackTrace();
            }
        }
    }
}
