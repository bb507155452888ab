/*
 * Shows a dialog offering a bundle of back issues as one purchase, with sample covers, their
 * separate total, the bundle price and the percentage saved. onCreateView runs a chain of checks:
 * the store currency code, currency formatting and whether the bundle is cheaper. On any failure
 * it hides the buy button and shows an explanation instead. When the offer holds, addCovers starts
 * LoadCovers, which reads or downloads cover bitmaps off the main thread and posts each to the UI
 * thread for the cover row. checkCurrencyCode must run before the formatting and text methods
 * because it sets currencyCode, and addCovers must set maxCovers before covers are placed.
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
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.purchasing.StoreUtilities;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;

public class CompleteYourCollectionFragment extends DialogFragment {
   public static final String TAG = "IMCReader.CYCFr";
   public static String SKU_CYC = ".allbackissues";
   /**
    * Static, so every instance shares it; onCreateView resets it to false, and createOfferText
    * swaps in fixed preferences and prices only while it is true.
    */
   public static boolean testCYC = false;
   /**
    * Analytics category passed with the screen view and with every event this dialog reports.
    */
   private static final String CYCGACategory = "Complete your collection";
   private TextView completeYourCollectionTextView;
   private List<Issue> completeCollectionSelectionAll;
   private LinearLayout completeYourCollectionCoverImagesLayout;
   private View mRootView;
   private RelativeLayout mPreloadView;
   private TextView buyCompleteYourCollection;
   /**
    * Set only by checkCurrencyCode; checkCanFormatCurrency and createOfferText both read it
    * afterwards.
    */
   private String currencyCode;
   private Dialog mDialog;
   /**
    * Number of cover slots, 3 on phones and 5 on tablets, set in addCovers; the UI runnable in
    * LoadCovers uses it to pick cover sizes and to decide when to reveal the row.
    */
   private int maxCovers = 3;
   /**
    * Counts covers added to the row so far; the UI runnable sizes each cover by it, and
    * hidePreloader, closeScreen and the LoadCovers error handlers reset it to 0.
    */
   private int coverCounter = 0;
   private boolean shouldCloseScreen = false;
   /**
    * Filled from the "num" argument in onCreateDialog.
    */
   int mNum;


   /**
    * Create a new instance of CompleteYourCollectionFragment, providing number
    * as an argument.
    */
   public static CompleteYourCollectionFragment newInstance(int num) {
      CompleteYourCollectionFragment f = new CompleteYourCollectionFragment();

      // Supply args input as an argument.
      Bundle args = new Bundle();
      // onCreateDialog reads this same key back into mNum, so the two key strings must match.
      args.putInt("num", num);
      f.setArguments(args);

      return f;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      mNum = getArguments().getInt("num");
      // Android requires window features to be requested before content is set, and the fragment's
      // view is attached to the dialog only later, so the title bar is removed here on the fresh
      // dialog.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      mDialog = dialog;
      return dialog;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Reports a screen view and a "screen shown" event each time the hosting activity is
      // created, which includes recreation.
      AnalyticsUtilities.trackScreenView(this.getContext(), CYCGACategory, "");
      AnalyticsUtilities.trackEvent(this.getContext(), CYCGACategory, "screen shown", "", null, "");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_complete_your_collection, container, false);
      // Clears the static test switch so a freshly built screen uses real prices.
      testCYC = false;
      mRootView = rootView;
      completeYourCollectionCoverImagesLayout = (LinearLayout) rootView.findViewById(R.id.completeYourCollectionCovers);

      mPreloadView = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
      // The loading panel stays up and the cover row hidden until LoadCovers fills every slot
      // (hidePreloader), until it finishes (onPostExecute), or until one of the checks below
      // fails.
      mPreloadView.setVisibility(View.VISIBLE);
      completeYourCollectionCoverImagesLayout.setVisibility(View.INVISIBLE);

      completeYourCollectionTextView = (TextView) rootView.findViewById(R.id.complete_your_collection_text_view);
      buyCompleteYourCollection = (TextView) rootView.findViewById(R.id.btn_complete_your_collection_buy);


      // tint the buy button with the primary colour
      int primaryColor;
      // A configured primary colour string wins over the app resource; Color.parseColor accepts
      // forms such as #RRGGBB or #AARRGGBB.
      String primary = SupportUtilities.getPrimaryColor();
      if (primary != null && !primary.isEmpty()) {
         primaryColor = Color.parseColor(primary);
      } else {
         primaryColor = getResources().getColor(R.color.primary);
      }

      Drawable primaryButton = getResources().getDrawable(R.drawable.rounded_button_primary);
      // MULTIPLY scales each channel of the drawable by the tint, so white areas take the tint
      // exactly while darker areas stay darker.
      primaryButton.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

      if (buyCompleteYourCollection != null) {
         buyCompleteYourCollection.setAlpha(1.0f);
         buyCompleteYourCollection.setEnabled(true);
         // setBackground exists only from API 16 (Jelly Bean), so older devices need the
         // deprecated setBackgroundDrawable.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            buyCompleteYourCollection.setBackgroundDrawable(primaryButton);
         } else {
            buyCompleteYourCollection.setBackground(primaryButton);
         }
      }


      // Starts the purchase in MainActivity and then dismisses; the cast means this fragment must
      // be hosted by MainActivity.
      buyCompleteYourCollection.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Buy now", "", null, "");
            ((MainActivity) getActivity()).buyCompleteYourCollection();
            closeScreen();
         }
      });


      LinearLayout dismiss = (LinearLayout) rootView.findViewById(R.id.btn_cancel_complete_your_collection_container);
      // The cancel control is a container layout, so a tap anywhere inside it closes the dialog
      // without buying.
      dismiss.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Screen closed with no purchase", "", null, "");
            closeScreen();
         }
      });


      // check that everything is generally working
      coverCounter = 0;
      // Each failing branch below does the same four things: hides the loading panel, hides the
      // buy button, shows a message and logs an analytics event naming the reason. On success the
      // panel stays visible for LoadCovers to hide.
      if (checkCurrencyCode() && checkCanFormatCurrency()) {
         // The current time in milliseconds is the end of the range used to select the bundle's
         // issues.
         Long endDate = (Calendar.getInstance().getTimeInMillis());
         completeCollectionSelectionAll = OrmLiteIssueDAO.getInstance().getCompleteYourCollectionIssues(null, endDate);
         // The saving is checked before any cover is loaded, so no network work starts for an
         // offer that will not be shown.
         if (checkIfOfferWorthItToUser(completeCollectionSelectionAll)) {
            // A true result means the cover task has already been started.
            if (addCovers()) {
               String finalText = createOfferText();
               // createOfferText returns the formatted string resource, so an empty result can
               // only come from the resource itself.
               if (finalText.equals("")) {
                  Log.v(TAG, "***CYC missing cyc text");
                  mPreloadView.setVisibility(View.GONE);
                  buyCompleteYourCollection.setVisibility(View.INVISIBLE);

                  completeYourCollectionTextView.setText(R.string.complete_your_collection_text_does_error);
                  AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Does not save - missing text", "", null, "");
               } else {
                  // The offer string is parsed as HTML so any markup in the resource is rendered
                  // as formatting.
                  completeYourCollectionTextView.setText(Html.fromHtml(finalText));
               }
            } else {
               Log.v(TAG, "***CYC addCovers() == false");
               mPreloadView.setVisibility(View.GONE);
               buyCompleteYourCollection.setVisibility(View.INVISIBLE);
               completeYourCollectionTextView.setText(R.string.complete_your_collection_text_does_not_save);
               AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Does not save - not enough covers", "", null, "");
            }
         } else {
            Log.v(TAG, "***CYC checkIfOfferWorthItToUser() == false");
            mPreloadView.setVisibility(View.GONE);
            buyCompleteYourCollection.setVisibility(View.INVISIBLE);
            completeYourCollectionTextView.setText(R.string.complete_your_collection_text_does_not_save);
            AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Does not save - not worth it", "", null, "");
         }
      } else {
         Log.v(TAG, "***CYC checkCurrencyCode() == false || !checkCanFormatCurrency() == false");
         mPreloadView.setVisibility(View.GONE);
         buyCompleteYourCollection.setVisibility(View.INVISIBLE);
         completeYourCollectionTextView.setText(R.string.complete_your_collection_text_does_error);
         AnalyticsUtilities.trackEvent(mRootView.getContext(), CYCGACategory, "Does not save - currency not found", "", null, "");
      }
      return rootView;
   }


   /***
    * Add covers to the CYC screen
    */
   private boolean addCovers() {
      boolean isValidOffer = true;
      List<Issue> completeCollectionSelection = new ArrayList<Issue>();
      // Reset on every call so the slot count always matches the current device; a tablet gets 5
      // covers, a phone 3.
      maxCovers = 3;
      if (SupportUtilities.isTablet(getContext())) {
         maxCovers = 5;
      }

      // With fewer issues than slots the offer is refused and no task starts; for example, 4
      // issues on a tablet give false.
      if (completeCollectionSelectionAll.size() >= maxCovers) {
         int coversCount = 0;
         // Copies the first maxCovers issues in list order; for 7 issues on a tablet, issues 1 to
         // 5 are kept. The counter keeps rising past maxCovers but adds nothing more.
         for (Issue issue : completeCollectionSelectionAll) {
            if (coversCount < maxCovers) {
               completeCollectionSelection.add(issue);
            }
            coversCount++;
         }
         if (completeCollectionSelection.size() >= maxCovers) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue. The method returns true at once, before any
            // cover has loaded.
            new LoadCovers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, completeCollectionSelection);
         } else {
            Log.v(TAG, "***CYC Not enough issues in cyc selection to display CYC");
            isValidOffer = false;
         }
      } else {
         Log.v(TAG, "***CYC Not enough issues to display CYC");
         isValidOffer = false;
      }

      return isValidOffer;
   }

   private boolean checkCurrencyCode() {
      boolean isValidCurrencyCode = true;
      // A null or empty code means the receipt data supplies no currency, so prices can't be
      // shown; otherwise the code is stored for the later steps.
      if (StoreUtilities.getCurrencyCodeFromReceiptData() == null || StoreUtilities.getCurrencyCodeFromReceiptData().isEmpty()) {
         Log.v(TAG, "***CYC - getCurrencyCodeFromReceiptData() is null");
         isValidCurrencyCode = false;
      } else {
         currencyCode = StoreUtilities.getCurrencyCodeFromReceiptData();
      }

      return isValidCurrencyCode;
   }

   private boolean checkCanFormatCurrency() {
      boolean isFormattableCurrency;
      try {
         isFormattableCurrency = true;
         NumberFormat format = NumberFormat.getCurrencyInstance();
         // If currencyCode is null, equals throws NullPointerException, which the catch below
         // turns into false. Currency.getInstance expects an ISO 4217 code such as GBP.
         if (format != null && !currencyCode.equals("")) {
            Currency currency = Currency.getInstance(currencyCode);
            format.setCurrency(currency);
         } else {
            isFormattableCurrency = false;
            Log.v(TAG, "***CYC - format was null or currencyCode is empty !!!");
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
         isFormattableCurrency = false;
         Log.v(TAG, "***CYC - NullPointerException Exception !!!! Currency currency = Currency.getInstance(StoreUtilities.getCurrencyCodeFromReceiptData()); or NumberFormat.getCurrencyInstance(Locale.getDefault())");
      }


      try {
         // A second check that a currency formatter can be obtained at all; it can only lower the
         // result, never raise it.
         NumberFormat format = NumberFormat.getCurrencyInstance();
         if (format == null) {
            isFormattableCurrency = false;
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
         isFormattableCurrency = false;
         Log.v(TAG, "***CYC - NullPointerException Exception !!!! NumberFormat format = NumberFormat.getCurrencyInstance();");
      }

      return isFormattableCurrency;
   }


   private String createOfferText() {
      Resources res = getResources();
      // Uses the device locale's currency layout with the receipt's currency and always two
      // decimals, so 25 shows as 25.00 with the locale's symbol placement.
      NumberFormat format = NumberFormat.getCurrencyInstance();
      format.setMaximumFractionDigits(2);
      format.setMinimumFractionDigits(2);

      // Test mode writes fixed currency and price preferences before the prices below are read.
      if (this.testCYC) {
         // test values only
         OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("currency_code", "GBP");
         OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("cyc_purchase_price_in_microns", "11111");
         OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("cyc_purchase_price", "£39.99");
      }

      Currency currency = Currency.getInstance(currencyCode);
      format.setCurrency(currency);
      String priceOfCompleteYourCollectionText = StoreUtilities.getCompleteYourCollectionPurchasePrice();
      Log.v(TAG, "***CYC - priceOfCompleteYourCollectionText " + priceOfCompleteYourCollectionText);

      // Prices are in micro-units, one millionth of a currency unit, as the division by one
      // million below shows.
      long totalCostOfAllBackIssuesInMicrons = OrmLiteIssueDAO.getInstance().getCompleteYourCollectionIssuesCostInMicros(completeCollectionSelectionAll);
      if (this.testCYC) {
         totalCostOfAllBackIssuesInMicrons = 123000000;
      }
      BigDecimal totalCostOfAllBackIssuesInMicronsBigDecimal = new BigDecimal(totalCostOfAllBackIssuesInMicrons);
      BigDecimal oneMillionsBigDecimal = new BigDecimal(1000000);
      // Divides at scale 2 with HALF_UP, e.g. 25,000,000 micros becomes 25.00 and 1,234,567
      // becomes 1.23.
      BigDecimal totalCostOfBackIssues = totalCostOfAllBackIssuesInMicronsBigDecimal.divide(oneMillionsBigDecimal, 2, RoundingMode.HALF_UP);
      String totalCostOfAllBackIssuesText = String.valueOf(format.format(totalCostOfBackIssues));
      Log.v(TAG, "***CYC - totalCostOfAllBackIssuesText " + totalCostOfAllBackIssuesText);

      // Long.valueOf parses the stored micros string for the bundle price.
      long priceOfCompleteYourCollectionInMicrons = Long.valueOf(StoreUtilities.getCompleteYourCollectionPurchasePriceMicrons());
      if (this.testCYC) {
         priceOfCompleteYourCollectionInMicrons = 39000000;
      }

      long savingInMicrons = totalCostOfAllBackIssuesInMicrons - priceOfCompleteYourCollectionInMicrons;
      BigDecimal savingInMicronsBigDecimal = new BigDecimal(savingInMicrons);
      // The fraction is rounded to two places before becoming a percentage, so results come in
      // whole percents. Example: total 25,000,000 and price 9,990,000 give a saving of 15,010,000,
      // fraction 0.6004 rounded to 0.60, times 100 is 60.00, and scale 0 gives 60.
      BigDecimal fractionBigDecimal = savingInMicronsBigDecimal.divide(totalCostOfAllBackIssuesInMicronsBigDecimal, 2, RoundingMode.HALF_UP);
      Log.v(TAG, "***CYC - fractionBigDecimal " + fractionBigDecimal);
      BigDecimal oneHundredBigDecimal = new BigDecimal(100);
      BigDecimal percentageSaving = fractionBigDecimal.multiply(oneHundredBigDecimal).setScale(0, RoundingMode.HALF_UP);
      String savingPercentText = String.valueOf(percentageSaving);
      Log.v(TAG, "***CYC - savingText " + savingPercentText);

      String totalNumberOfIssuesText = String.valueOf(OrmLiteIssueDAO.getInstance().getNumberOfCompleteYourCollectionIssues(completeCollectionSelectionAll));
      Log.v(TAG, "***CYC - totalNumberOfIssuesText " + totalNumberOfIssuesText);
      // The four values fill the string resource's placeholders in this order: issue count,
      // percent saved, separate total, bundle price.
      String finalText = res.getString(R.string.complete_your_collection_text, totalNumberOfIssuesText, savingPercentText, totalCostOfAllBackIssuesText, priceOfCompleteYourCollectionText);
      return finalText;
   }


   /**
    * Static and public so it can be called without an instance. Returns true only when the
    * separate total is non-zero and strictly above the bundle price; e.g. a total of 10,000,000
    * micros against a price of 12,000,000 gives a saving of -2,000,000 and false, and equal
    * amounts also give false.
    */
   public static boolean checkIfOfferWorthItToUser(List<Issue> completeCollectionSelectionAllTemp) {
      boolean isASaving = true;

      if (OrmLiteIssueDAO.getInstance().getCompleteYourCollectionIssuesCostInMicros(completeCollectionSelectionAllTemp) != 0) {

         Long totalCostOfAllBackIssuesInMicrons = OrmLiteIssueDAO.getInstance().getCompleteYourCollectionIssuesCostInMicros(completeCollectionSelectionAllTemp);
         if (StoreUtilities.getCompleteYourCollectionPurchasePriceMicrons() != null) {
            Long priceOfCompleteYourCollectionInMicrons = Long.valueOf(StoreUtilities.getCompleteYourCollectionPurchasePriceMicrons());
            if (priceOfCompleteYourCollectionInMicrons != null) {
               long savingInMicrons = totalCostOfAllBackIssuesInMicrons - priceOfCompleteYourCollectionInMicrons;
               if ((savingInMicrons <= 0) || totalCostOfAllBackIssuesInMicrons == 0) {
                  isASaving = false;
                  Log.v(TAG, "***CYC - savingInMicrons <= 0 || totalCostOfAllBackIssuesInMicrons == 0");
               }
            } else {
               Log.v(TAG, "***CYC - priceOfCompleteYourCollectionInMicrons equals null");
               isASaving = false;
            }
         } else {
            Log.v(TAG, "***CYC - StoreUtilities.getCompleteYourCollectionPurchasePriceMicrons() equals null");
            isASaving = false;
         }
      } else {
         Log.v(TAG, "***CYC - getCompleteYourCollectionIssuesCostInMicros is 0");
         isASaving = false;
      }

      return isASaving;
   }


   /**
    * Its result is always null; covers reach the screen through runnables posted from
    * doInBackground, not through the return value.
    */
   private class LoadCovers extends AsyncTask<List<Issue>, Void, LinearLayout> {

      public Context mContext;

      @Override
      protected LinearLayout doInBackground(List<Issue>... args) {
         try {
            List<Issue> issueCovers = args[0];
            // Target height for downloaded covers is 40 percent of the screen height, e.g. 1920 px
            // gives 768 px.
            double height = SupportUtilities.getScreenHeight(getActivity().getBaseContext()) / 2.5;
            // Walks the list from last to first and inserts each cover at index 0, so the row ends
            // in list order: for A, B, C, C goes in first, then B before it, then A.
            for (int i = issueCovers.size(); i > 0; i--) {
               Issue cover = issueCovers.get(i - 1);

               Bitmap bitmap;
               // A cover already stored on the device is decoded as it is; only a freshly
               // downloaded cover is scaled, given a shadow and saved.
               if (OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()) != null
                     && FileHelper.fileExists(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()))) {
                  bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(cover.getIssueCoverId()));
               } else {
                  // A blocking network read, allowed here because doInBackground runs off the main
                  // thread.
                  bitmap = BitmapFactory.decodeStream((InputStream) new URL(OrmLiteDownloadDAO.getInstance().getURLPathForDownload(cover.getIssueCoverId())).getContent());

                  if (bitmap != null) {
                     // Width and height share one factor to keep the aspect ratio, e.g. a 1000 px
                     // tall image with a 768 px target is scaled by 0.768 in both directions.
                     double scaleFactor = height / bitmap.getHeight();
                     bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), false);

                     //add border
                     BlurMaskFilter blurFilter = new BlurMaskFilter(
                           10, BlurMaskFilter.Blur.OUTER);

                     Paint shadowPaint = new Paint();
                     shadowPaint.setMaskFilter(blurFilter);

                     int[] offsetXY = new int[2];
                     // With an OUTER blur, extractAlpha returns a mask larger than the cover, and
                     // offsetXY receives the cover's position relative to it as negative values,
                     // so drawing the cover at minus that offset centres it inside the glow.
                     Bitmap shadowImage = bitmap.extractAlpha(shadowPaint, offsetXY);
                     // The alpha-only mask is copied to a mutable ARGB_8888 bitmap so a Canvas can
                     // draw the full-colour cover onto it.
                     Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);

                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!shadowImage32.isPremultiplied()) {
                           shadowImage32.setPremultiplied(true);
                        }
                     }

                     Canvas c = new Canvas(shadowImage32);
                     c.drawBitmap(bitmap, -offsetXY[0],
                           -offsetXY[1], null);
                     //end add border

                     //save off the border
                     String imageDownloadPath = FileHelper.getDownloadDirectory("screenshots", MainActivity.proofingEnabled) + String.format("/cover" + cover.getIssueId() + ".png");
                     // The PNG goes to the screenshots download directory, one file per issue id,
                     // and its path is then stored on the cover's download record.
                     FileOutputStream fileOutputStream = new FileOutputStream(imageDownloadPath);
                     ByteArrayOutputStream blob = new ByteArrayOutputStream();
                     shadowImage32.compress(Bitmap.CompressFormat.PNG, /* Ignored for PNGs */100, blob);
                     byte[] bitmapdata = blob.toByteArray();

                     fileOutputStream.write(bitmapdata);
                     fileOutputStream.flush();
                     fileOutputStream.close();

                     Download download = OrmLiteDownloadDAO.getInstance().getDownload(cover.getIssueCoverId());
                     if (download != null) {
                        download.setDownloadedPath(imageDownloadPath);
                        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);
                     }
                  }

               }

               if (bitmap != null) {
                  // The anonymous Runnable can only capture a final variable.
                  final Bitmap finalBitmap = bitmap;
                  if (getActivity() != null) {
                     // Views may only be changed on the UI thread, so each cover is handed over
                     // there; when the fragment is detached, getActivity() is null and that cover
                     // is dropped with a log entry.
                     getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                           // the layout's context stays valid after the dialog has been dismissed
                           ImageView imageView = new ImageView(completeYourCollectionCoverImagesLayout.getContext());

                           int width = 0;
                           int height = 0;
                           int paddingLeft = 0;
                           int paddingRight = 0;
                           // The runnables run one at a time on the UI thread in posting order, so
                           // with 3 covers the second one added, which ends up in the middle after
                           // insertion at index 0, gets the larger size.
                           coverCounter++;
                           // Phones: outer covers at most 180x320 and the middle one 260x400, no
                           // padding. Tablets: 5 px side padding, the third and middle cover
                           // 400x500 and the others 200x240.
                           if (maxCovers == 3) {
                              if (coverCounter == 1) {
                                 paddingLeft = 0;
                                 paddingRight = 0;
                                 width = 180;
                                 height = 320;
                              }
                              // middle cover is the largest
                              else if (coverCounter == 2) {
                                 paddingLeft = 0;
                                 paddingRight = 0;
                                 width = 260;
                                 height = 400;
                              }
                              else {
                                 paddingLeft = 0;
                                 paddingRight = 0;
                                 width = 180;
                                 height = 320;
                              }
                           } else {
                              paddingLeft = 5;
                              paddingRight = 5;

                              // middle cover is the largest
                              if (coverCounter == 3) {
                                 width = 400;
                                 height = 500;
                              }
                              else {
                                 width = 200;
                                 height = 240;
                              }

                           }

                           imageView.setPadding(paddingLeft, 0, paddingRight, 0);
                           // setAdjustViewBounds lets the max width and height take effect while
                           // keeping the bitmap's aspect ratio.
                           imageView.setAdjustViewBounds(true);
                           imageView.setImageBitmap(finalBitmap);
                           imageView.setMaxWidth(width);
                           imageView.setMaxHeight(height);
                           imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                           imageView.setBackgroundColor(Color.WHITE);
                           completeYourCollectionCoverImagesLayout.addView(imageView, 0);
                           completeYourCollectionCoverImagesLayout.invalidate();

                           // The row is revealed only once the last slot is filled; hidePreloader
                           // also resets the counter for any later load.
                           if (maxCovers == 5 && coverCounter == 5) {
                              hidePreloader();
                           }

                           if (maxCovers == 3 && coverCounter == 3) {
                              hidePreloader();
                           }

                        }
                     });
                  } else {
                     Log.v(TAG, "***CYC error loading covers - getActivity is null");
                  }
               }
            }
         } catch (IOException e) {
            // An error ends the loop; covers already posted stay in the row, and onPostExecute
            // still removes the loading panel.
            coverCounter = 0;
            Log.v(TAG, "***CYC error loading covers - IOException!!!");
            e.printStackTrace();
         } catch (Exception e) {
            coverCounter = 0;
            Log.v(TAG, "***CYC error loading covers !!! - in LoadCovers AsyncTask");
            e.printStackTrace();
         }
         return null;
      }

      /**
       * Called only from the UI runnable, so it can change views directly.
       */
      private void hidePreloader() {
         coverCounter = 0;
         mPreloadView.setVisibility(View.GONE);
         completeYourCollectionCoverImagesLayout.setVisibility(View.VISIBLE);
      }

      @Override
      protected void onPostExecute(LinearLayout result) {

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
   //end loadcovers

   private void closeScreen() {
      // Both the buy and cancel paths end here; it resets
      // MainActivity.showingCompleteYourCollectionDialog before dismissing the dialog.
      coverCounter = 0;
      ((MainActivity) getActivity()).showingCompleteYourCollectionDialog = false;
      dismiss();
   }


}
