/*
 * Builds a dialog that offers one bundle of all unowned special issues, and onCreateView picks one
 * of four outcomes: a currency error, a "does not save" message, a "not enough covers" message, or
 * the priced offer with covers. The choice depends on the receipt currency code, on the list of
 * unowned specials up to the current time, and on whether their summed micro-prices exceed the
 * bundle price. When the offer is shown, the LoadCovers task decodes or downloads the first 3
 * (phone) or 5 (tablet) covers off the UI thread and posts each one to the UI thread. There a
 * shared coverCounter sets each cover's size and hides the loading panel once the last cover is
 * in. Either button closes the dialog through closeScreen, which resets the counter and clears the
 * host activity's showing flag.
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
 * Dialog offering a bundle of all unowned special editions, showing some of their covers
 * and the saving compared to buying them one by one.
 */
public class CompleteYourSpecialEditionsFragment extends DialogFragment {
    /**
     * logging helpers
     */
    public static final String TAG = "IMCReader.CYSFr";
    /**
     * Analytics category for every screen view and event this dialog reports.
     */
    private static final String CYSGACategory = "Complete your special";

    public static String SKU_CYS = ".allspecials";
    /**
     * Unowned specials fetched in onCreateView, but only when the currency code is valid;
     * createOfferText reads it for the issue count and the full price.
     */
    private List<Issue> specialIssues;
    /**
     * Currency code from receipt data; createOfferText runs only after it has passed
     * checkCurrencyCode, because Currency.getInstance throws on an unknown code.
     */
    private String currencyCode;
    private TextView completeYourSpecialsTextView;
    private LinearLayout completeYourSpecialsCoverImagesLayout;
    private TextView buyCompleteYourSpecials;
    private RelativeLayout mPreloadView;
    private View mRootView = null;
    private Dialog mDialog;
    /**
     * Set by addIssueCovers to 5 on tablets or 3 on phones; the UI-thread runnables read it to
     * choose cover sizes and to decide when to hide the loading panel.
     */
    private int maxCovers = 3;
    /**
     * Number of covers added to the layout so far; updated on the UI thread and set back to zero
     * in onCreateView, closeScreen, hidePreloader and the task's catch blocks.
     */
    private int coverCounter = 0;

    public static CompleteYourSpecialEditionsFragment newInstance() {
        return new CompleteYourSpecialEditionsFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog gets its content, so it is set
        // here on the new dialog before it is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog = dialog;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, so getContext() is non-null for the tracking calls.
        AnalyticsUtilities.trackScreenView(getContext(), CYSGACategory, "");
        AnalyticsUtilities.trackEvent(getContext(), CYSGACategory, "screen shown", "", null, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_complete_your_specials, container, false);
        mRootView = rootView;
        completeYourSpecialsCoverImagesLayout = (LinearLayout) rootView.findViewById(R.id.completeYourspecialsCovers);
        mPreloadView = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
        // The spinner stays visible and the covers stay invisible until hidePreloader runs after
        // the last cover is added.
        mPreloadView.setVisibility(View.VISIBLE);
        completeYourSpecialsCoverImagesLayout.setVisibility(View.INVISIBLE);
        completeYourSpecialsTextView = (TextView) rootView.findViewById(R.id.complete_your_specials_text_view);
        buyCompleteYourSpecials = (TextView) rootView.findViewById(R.id.btn_complete_your_specials_buy);
        int primaryColor = 0;
        // A non-empty configured color string wins over the resource color; Color.parseColor
        // throws IllegalArgumentException if the string is not a valid color.
        String color = SupportUtilities.getPrimaryColor();
        if (color != null && !color.isEmpty()) {
            primaryColor = Color.parseColor(color);
        } else {
            primaryColor = getResources().getColor(R.color.primary);
        }
        Drawable primaryButton = getResources().getDrawable(R.drawable.rounded_button_primary);
        // MULTIPLY tints the rounded button drawable with the primary color before it becomes the
        // buy button's background.
        primaryButton.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        if (buyCompleteYourSpecials != null) {
            buyCompleteYourSpecials.setAlpha(1);
            buyCompleteYourSpecials.setEnabled(true);
            // View.setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                buyCompleteYourSpecials.setBackgroundDrawable(primaryButton);
            } else {
                buyCompleteYourSpecials.setBackground(primaryButton);
            }
        }
        // Casts the host to MainActivity, so this dialog works only when hosted there; the
        // purchase is handed off before the dialog closes.
        buyCompleteYourSpecials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Buy now", "", null, "");
                ((MainActivity) getActivity()).buyCompleteYourSpecials();
                closeScreen();
            }
        });
        LinearLayout dismiss = (LinearLayout) rootView.findViewById(R.id.btn_cancel_complete_your_specials_container);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Screen closed with no purchase", "", null, "");
                closeScreen();
            }
        });
        // Starts the count from zero on every new view, so a recreated dialog sizes its first
        // cover as the first one.
        coverCounter = 0;
        /**
         * checking for a missing or invalid currency code
         */
        currencyCode = StoreUtilities.getCurrencyCodeFromReceiptData();
        // A null, empty or rejected code takes the error path before any price is looked up or
        // formatted.
        boolean invalidCurrencyCode = (currencyCode == null || currencyCode.isEmpty() || !StoreUtilities.checkCurrencyCode(currencyCode));
        if (invalidCurrencyCode) {
            Log.v(TAG, "***CYC checkCurrencyCode() == false || !checkCanFormatCurrency() == false");
            mPreloadView.setVisibility(View.GONE);
            buyCompleteYourSpecials.setVisibility(View.INVISIBLE);
            completeYourSpecialsTextView.setText(R.string.complete_your_specials_text_does_error);
            AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Does not save - currency not found", "", null, "");
        } else {
            // The current time is the end bound for the unowned-specials query, and null is passed
            // as its first argument.
            Long endDate = Calendar.getInstance().getTimeInMillis();
            specialIssues = OrmLiteIssueDAO.getInstance().getUnownedSpecials(null, endDate);
            /**
             * check if offer is applicable for user
             */
            if (!CompleteYourSpecialEditionsFragment.checkIfOfferWorthItToUser(specialIssues)) {
                Log.v(TAG, "***CYC checkIfOfferWorthItToUser() == false");
                mPreloadView.setVisibility(View.GONE);
                buyCompleteYourSpecials.setVisibility(View.INVISIBLE);
                completeYourSpecialsTextView.setText(R.string.complete_your_specials_text_does_not_save);
                AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Does not save - not worth it", "", null, "");
            } else if (addIssueCovers(specialIssues)) {
                String finalText = createOfferText();
                // The text is built with getString, so it is empty only when the string resource
                // itself is empty; cover loading is already running in that case.
                if (finalText.equals("")) {
                    Log.v(TAG, "***CYC missing cyc text");
                    mPreloadView.setVisibility(View.GONE);
                    buyCompleteYourSpecials.setVisibility(View.INVISIBLE);
                    completeYourSpecialsTextView.setText(R.string.complete_your_specials_text_does_error);
                    AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Does not save - missing text", "", null, "");
                } else {
                    // The offer string resource holds HTML markup, so it is parsed into styled
                    // text.
                    completeYourSpecialsTextView.setText(Html.fromHtml(finalText));
                }
            } else {
                Log.v(TAG, "***CYC addCovers() == false");
                mPreloadView.setVisibility(View.GONE);
                buyCompleteYourSpecials.setVisibility(View.INVISIBLE);
                completeYourSpecialsTextView.setText(R.string.complete_your_specials_text_does_not_save);
                AnalyticsUtilities.trackEvent(mRootView.getContext(), CYSGACategory, "Does not save - not enough covers", "", null, "");
            }
        }
        return rootView;
    }

    /**
     * Needs at least maxCovers issues and shows the first ones in list order; for example, a
     * tablet with 4 unowned specials gives 4 < 5, so the method returns false. The task runs on
     * the thread-pool executor, so it runs alongside other AsyncTasks rather than waiting behind
     * them on the serial executor.
     */
    private boolean addIssueCovers(List<Issue> specialIssuesInOffer) {
        maxCovers = (SupportUtilities.isTablet(getContext())) ? 5 : 3;
        if (specialIssuesInOffer.size() < maxCovers) {
            Log.v(TAG, "***CYC Not enough issues to display CYC");
            return false;
        }
        List<Issue> specialIssuesToDisplay = new ArrayList<Issue>();
        for (int i = 0; i < maxCovers; i++) {
            specialIssuesToDisplay.add(specialIssuesInOffer.get(i));
        }
        new LoadCovers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, specialIssuesToDisplay);
        return true;
    }

    private String createOfferText() {
        Resources res = getResources();
        // Uses the default-locale currency format, switched to the receipt currency and fixed at
        // two decimals.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        BigDecimal oneMillionsBigDecimal = new BigDecimal(1000000);
        // All prices are in micros (millionths of a unit); onCreateView calls this only after
        // checkIfOfferWorthItToUser returned true, so this total is nonzero and the later division
        // is safe.
        BigDecimal unownedIssuesTotalPrice = new BigDecimal(OrmLiteIssueDAO.getInstance().getTotalCostOfSpecifiedIssuesInMicros(specialIssues));
        String specialPriceText = StoreUtilities.getCompleteYourSpecialsPurchasePriceMicrons();
        BigDecimal specialBundlePrice = new BigDecimal(Long.valueOf(specialPriceText));
        BigDecimal costDifference = unownedIssuesTotalPrice.subtract(specialBundlePrice);
        // Example: a total of 12,000,000 and a bundle of 9,000,000 give a difference of 3,000,000
        // and a fraction of 0.25, which becomes 25 percent. The fraction is rounded to two places
        // first, so 1/3 becomes 0.33 and then 33.
        BigDecimal costDifferenceFraction = costDifference.divide(unownedIssuesTotalPrice, 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal costDifferencePercent = costDifferenceFraction.multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_HALF_UP);
        // Converts micros to units before formatting, so 12,000,000 micros is shown as 12.00 in
        // the receipt currency.
        String unownedPriceString = String.valueOf((format.format(unownedIssuesTotalPrice.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))));
        String specialPriceString = String.valueOf((format.format(specialBundlePrice.divide(oneMillionsBigDecimal, 2, BigDecimal.ROUND_HALF_UP))));
        String differenceString = String.valueOf(costDifferencePercent);
        // Format arguments, in order: the issue count, the whole-number saving percent, the full
        // price and the bundle price.
        String finalText = res.getString(R.string.complete_your_specials_text, specialIssues.size(), differenceString, unownedPriceString, specialPriceString);
        return finalText;
    }

    /**
     * Static, so it can be called without a dialog instance. It returns true only when the summed
     * issue price is strictly greater than the bundle price. For example, 5,000,000 against
     * 4,990,000 saves 10,000 and returns true; equal prices return false. Long.valueOf throws
     * NumberFormatException on a non-numeric price string.
     */
    public static boolean checkIfOfferWorthItToUser(List<Issue> specialIssuesInOffer) {
        boolean status = false;
        Long costOfSpecialIssuesInMicros = OrmLiteIssueDAO.getInstance().getTotalCostOfSpecifiedIssuesInMicros(specialIssuesInOffer);
        if (costOfSpecialIssuesInMicros == 0L) {
            Log.v(TAG, "Worth it: false. Total cost of special issues was zero");
        } else {
            String bundlePrice = StoreUtilities.getCompleteYourSpecialsPurchasePriceMicrons();
            if (bundlePrice == null || bundlePrice.isEmpty() || bundlePrice.equals("0")) {
                Log.v(TAG, "Worth it: false. Cost of CYS bundle was null/empty/zero");
            } else {
                Long bundlePriceLong = Long.valueOf(bundlePrice);
                Log.d(TAG, "Calculating savings...");
                Log.v(TAG, "Bundle: " + bundlePriceLong);
                Log.v(TAG, "Issues: " + costOfSpecialIssuesInMicros);
                long savings = costOfSpecialIssuesInMicros - bundlePriceLong;
                Log.v(TAG, "Savings: " + savings);
                if (savings > 0) {
                    Log.v(TAG, "Worth it: true");
                    status = true;
                } else {
                    Log.v(TAG, "Worth it: false");
                }
            }
        }
        return status;
    }

    private void closeScreen() {
        // Resets the counter and clears MainActivity's showingCompleteYourSpecialsDialog flag
        // before dismissing; the cast again assumes a MainActivity host.
        coverCounter = 0;
        ((MainActivity) getActivity()).showingCompleteYourSpecialsDialog = false;
        dismiss();
    }

    /**
     * AsyncTask used to load the issue covers and add them to the covers layout.
     */
    private class LoadCovers extends AsyncTask<List<Issue>, Void, LinearLayout> {
        public Context mContext;

        @Override
        protected LinearLayout doInBackground(final List<Issue>... params) {
            try {
                final List<Issue> issueCovers = params[0];
                Bitmap bitmap = null;
                Bitmap image;
                double heightDivisor = 2.5;
                int shadowRadius = 10;
                // Target height for downloaded covers is the screen height divided by 2.5; for
                // example, 1920 px gives 768.
                double targetHeight = (SupportUtilities.getScreenHeight(getActivity().getBaseContext())) / heightDivisor;
                //load covers in reverse order (due to them being inserted at the front in addView below)
                for (int i = issueCovers.size(); i > 0; i--) {
                    Issue cover = issueCovers.get(i - 1);
                    bitmap = null;
                    // A cover that already has a local file is decoded directly from it, without
                    // the scaling and shadow applied to downloaded covers below.
                    if (OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()) != null && FileHelper.fileExists(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()))) {
                        bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()));
                    } else {
                        // Download logic.
                        InputStream is = null;
                        is = (InputStream) new URL(OrmLiteDownloadDAO.getInstance().getURLPathForDownload(cover.getIssueCoverId())).getContent();
                        bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {
                            // Scales to the target height and keeps the aspect ratio; for example,
                            // 1000x1536 with a target of 768 gives a ratio of 0.5 and a size of
                            // 500x768.
                            double ratio = (targetHeight / bitmap.getHeight());
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), false);
                            // An OUTER blur paints only outside the shape. extractAlpha returns a
                            // larger alpha bitmap and fills offsetXY with that bitmap's offset
                            // from the cover's origin.
                            BlurMaskFilter filter = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER);
                            Paint shadowPaint = new Paint();
                            shadowPaint.setMaskFilter(filter);
                            int[] offsetXY = new int[2];
                            image = bitmap.extractAlpha(shadowPaint, offsetXY);
                            // The extracted alpha bitmap is copied to a mutable ARGB_8888 bitmap
                            // so a Canvas can draw the full-color cover onto it.
                            Bitmap image32 = image.copy(Bitmap.Config.ARGB_8888, true);
                            // isPremultiplied and setPremultiplied exist only from API 19.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                if (!image32.isPremultiplied()) {
                                    image32.setPremultiplied(true);
                                }
                            }
                            Canvas c = new Canvas(image32);
                            // Drawing at the negated offset places the cover back inside its
                            // blurred outline, giving the shadowed image that is saved.
                            c.drawBitmap(bitmap, -offsetXY[0], -offsetXY[1], null);
                            //save bitmap for the covers to local store - and update database to point to local file
                            String imageDownloadPath = FileHelper.getDownloadDirectory("screenshots", MainActivity.proofingEnabled) +
                                    String.format("/cover" + cover.getIssueId() + ".png");
                            FileOutputStream out = new FileOutputStream(imageDownloadPath);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // PNG is lossless, so Android ignores the quality value of 100 here.
                            image32.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            //write the bytes in file
                            out.write(bitmapdata);
                            out.flush();
                            out.close();
                            // Points the cover's download record at the saved file; with no
                            // record, the file is still written but not recorded.
                            Download dl = OrmLiteDownloadDAO.getInstance().getDownload(cover.getIssueCoverId());
                            if (dl != null) {
                                dl.setDownloadedPath(imageDownloadPath);
                                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(dl);
                            }
                        }
                    }
                    // When decoding fails, no view is added and coverCounter never reaches
                    // maxCovers. onPostExecute still hides the spinner, but the covers layout
                    // stays invisible.
                    if (bitmap != null) {
                        final Bitmap finalBitmap = bitmap;
                        if (getActivity() != null) {
                            // Views may only be changed on the UI thread, so each cover is added
                            // through a runnable posted from this background thread.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // the layout's context stays valid after the dialog has been dismissed
                                    ImageView bitmapImageView = new ImageView(completeYourSpecialsCoverImagesLayout.getContext());
                                    coverCounter++;
                                    int imagePaddingRight = 0;
                                    int imagePaddingLeft = 0;
                                    int maxImageWidthPx = 0;
                                    int maxImageHeightPx = 0;
                                    // On phones, the second cover added is the middle one in the
                                    // final row, so it gets the larger size.
                                    if (maxCovers == 3) {
                                        if (coverCounter == 1) {
                                            maxImageWidthPx = 180;
                                            maxImageHeightPx = 320;
                                        } else if (coverCounter == 2) {
                                            maxImageWidthPx = 260;
                                            maxImageHeightPx = 400;
                                        } else {
                                            maxImageWidthPx = 180;
                                            maxImageHeightPx = 320;
                                        }
                                    } else {
                                        // On tablets, the third cover added ends up in the middle
                                        // of the five, so only it gets the large size; all five
                                        // get 5 px side padding.
                                        maxImageWidthPx = 200;
                                        maxImageHeightPx = 240;
                                        imagePaddingRight = 5;
                                        imagePaddingLeft = 5;
                                        if (coverCounter == 3) {
                                            maxImageWidthPx = 400;
                                            maxImageHeightPx = 500;
                                        }
                                    }
                                    bitmapImageView.setPadding(imagePaddingLeft, 0, imagePaddingRight, 0);
                                    bitmapImageView.setAdjustViewBounds(true);
                                    bitmapImageView.setImageBitmap(finalBitmap);
                                    bitmapImageView.setMaxWidth(maxImageWidthPx);
                                    bitmapImageView.setMaxHeight(maxImageHeightPx);
                                    bitmapImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    bitmapImageView.setBackgroundColor(Color.WHITE);
                                    // Inserting at index 0 pushes earlier covers right, which is
                                    // why the loop runs in reverse.
                                    completeYourSpecialsCoverImagesLayout.addView(bitmapImageView, 0);
                                    completeYourSpecialsCoverImagesLayout.invalidate();
                                    // Only a full set of covers makes the row visible, and
                                    // hidePreloader resets the counter at that point.
                                    if (maxCovers == 5 && coverCounter == 5) {
                                        hidePreloader();
                                    }
                                    if (maxCovers == 3 && coverCounter == 3) {
                                        hidePreloader();

                                    }
                                }
                            });
                        } else
                            Log.v(TAG, "***CYC error loading covers - getActivity is null");
                    }
                }
            } catch (IOException e) {
                // The counter resets when loading fails; any covers already posted stay in the
                // layout.
                coverCounter = 0;
                Log.v(TAG, "***CYC error loading covers - IOException!!!");
                e.printStackTrace();
            } catch (Exception e) {
                coverCounter = 0;
                Log.v(TAG, "***CYC error loading covers !!! - in LoadCovers AsyncTask");
                e.printStackTrace();
            }
            // Always returns null; the covers are added to the layout by the UI-thread runnables.
            return null;
        }

        private void hidePreloader() {
            // Resetting the counter here means a later cover starts sizing from the first slot
            // again.
            coverCounter = 0;
            mPreloadView.setVisibility(View.GONE);
            completeYourSpecialsCoverImagesLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final LinearLayout result) {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mPreloadView.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                Log.v(TAG, "***CYC error hiding preloader()");
                e.printStackTrace();
            }
        }
    }
}
