/*
 * Shows a bonus-issue offer and, on a claim, records the user's name and email. onActivityCreated
 * reads two stored flags (subscribed, and whether a first data-capture post has succeeded) plus
 * whether a storefront buy button opened the screen. From these it picks one route code, fills the
 * offer text with the single-issue price or a six-issue total, and records analytics and a show
 * counter. onClick then acts on the stored route: claims validate and post the form and ask
 * MainActivity to allocate the issue, while other buttons subscribe, buy or close. Posting runs
 * through callWebService, whose AsyncTask sets preference flags; other code reads these through
 * the static getters here.
 */
package com.alrefen.imcreader.storefront;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.DataCaptureFormData;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.BrandHelper;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The host must be MainActivity, because the claim, buy and subscribe handlers cast getActivity()
 * to it. An arguments Bundle must be set before onActivityCreated reads fromButton from it.
 */
public class BonusIssueFragment extends Fragment implements
        View.OnClickListener {

    public static final String TAG = "BonusIssueFragment";

    public ImageView bonusCancelButton;
    public LinearLayout bonusCancelButtonContainer;
    public TextView bonusIssueRegisterButton;
    public TextView bonusIssueBuyButton;
    public TextView bonusIssueRemindMeButton;
    public TextView bonusIssuePrivacyPolicyButton;

    public EditText bonusIssueFirstName;
    public EditText bonusIssueLastName;
    public EditText bonusIssueEmailAddress;

    /**
     * Empty until onActivityCreated picks a route. onClick and the analytics screen name both
     * compare against it by string equality, and it lives on across view rebuilds because the
     * instance is retained.
     */
    public String routeForBonusIssue = "";
    /**
     * Endpoint for every form post: the first data capture, the follow-up carrying the bonus
     * entitlement, and any resend of stored details.
     */
    private static final String DATA_CAPTURE_URL = "https://myapps.publisher.example/datacapture420758_v3.php";

    /**
     * Six-issue total built from issuePrice by getNumberOfIssuesIssueCost. It stays empty when no
     * price is stored, or when the stored price has one character or fewer.
     */
    private String subPrice = "";
    /**
     * Latest bonus-issue price exactly as stored, symbol included. An empty value selects the
     * no_price variants of every offer string.
     */
    private String issuePrice = "";

    /**
     * True only when the arguments hold fromButton == 1. It selects the B routes and skips the
     * show counter.
     */
    private boolean isFromBuyButtonInStorefront = false;

    //CONSTANTS
    public static final String REQUEST_CODE_ROUTE_1 = "com.im.imcreader.ROUTE_1";
    /**
     * Each route has a B twin for opens from the storefront buy button. B routes show Buy instead
     * of Remind me, and onClick handles Buy taps only for 1B, 2B and 4B.
     */
    public static final String REQUEST_CODE_ROUTE_1B = "com.im.imcreader.ROUTE_1B";
    public static final String REQUEST_CODE_ROUTE_2 = "com.im.imcreader.ROUTE_2";
    public static final String REQUEST_CODE_ROUTE_2B = "com.im.imcreader.ROUTE_2B";
    public static final String REQUEST_CODE_ROUTE_3 = "com.im.imcreader.ROUTE_3";
    public static final String REQUEST_CODE_ROUTE_3B = "com.im.imcreader.ROUTE_3B";
    public static final String REQUEST_CODE_ROUTE_4 = "com.im.imcreader.ROUTE_4";
    public static final String REQUEST_CODE_ROUTE_4B = "com.im.imcreader.ROUTE_4B";
    public static final String REQUEST_CODE_BONUS_ISSUE_ROUTE = "com.im.imcreader.BONUS_ISSUE_ROUTE";

    /**
     * Root of the inflated layout, set in onCreateView. onActivityCreated and validatedFormFields
     * find child views through it, so both rely on onCreateView having run first.
     */
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "*********** onCreate - BONUS FRAGMENT");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Keeps this instance across activity recreation, so fields such as routeForBonusIssue
        // survive. The view is still inflated again, and onActivityCreated reruns the route choice
        // and the show bookkeeping.
        setRetainInstance(true);
        Log.v(TAG, "*********** onCreateView - BONUS FRAGMENT");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.bonus_issue_fragment, container,
                false);
        return view; // We must return the loaded Layout
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v(TAG, "******** onActivityCreated - BONUS FRAGMENT");

        // get bundle value
        final int fromButton = getArguments().getInt("fromButton", 0);
        // Any other value, including the default 0 when the key is absent, leaves the flag false.
        if (fromButton == 1){
            isFromBuyButtonInStorefront = true;
        }

        //Get and set the latest issue price
        if (OrmLiteIssueDAO.getInstance().getLatestBonusIssuePrice() != null){
            // The DAO is queried a second time rather than reusing the value from the null check.
            // subPrice is six times this price, e.g. '£2.99' gives '£17.94'.
            issuePrice = OrmLiteIssueDAO.getInstance().getLatestBonusIssuePrice();
            //calculate signup cost
            subPrice = getNumberOfIssuesIssueCost(issuePrice, 6);
        }

        int primaryColorInt;
        // A stored brand colour beats the resource colour. Color.parseColor throws
        // IllegalArgumentException if the stored string is not a colour it can parse.
        String primaryColor = SupportUtilities.getPrimaryColor();
        if(primaryColor != null && !primaryColor.isEmpty()) {
            primaryColorInt = Color.parseColor(primaryColor);
        } else {
            primaryColorInt = getResources().getColor(R.color.primary);
        }

        ColorDrawable colorDrawableGreyOut = new ColorDrawable(getResources().getColor(R.color.interface_grey));

        //Get EditText field from fragment

        bonusIssueFirstName = (EditText) view.findViewById(R.id.bonusIssueFirstName);
        bonusIssueLastName = (EditText) view.findViewById(R.id.bonusIssueLastName);
        bonusIssueEmailAddress = (EditText) view.findViewById(R.id.bonusIssueEmailAddress);
        // Offer text label; validatedFormFields later writes its error text into this same view,
        // replacing the offer.
        TextView bonusIssueTextLabel1 = (TextView) view.findViewById(R.id.bonusIssueTextLabel1);

        bonusCancelButton = (ImageView) view.findViewById(R.id.btn_cancel_bonus_issue_screen);
        bonusCancelButtonContainer = (LinearLayout) view.findViewById(R.id.btn_cancel_bonus_issue_screen_container);

        bonusIssueRegisterButton = (TextView) view.findViewById(R.id.bonusIssueRegisterButton);
        bonusIssueRegisterButton.setBackgroundColor(primaryColorInt);

        bonusIssueBuyButton = (TextView) view.findViewById(R.id.bonusIssueBuyButton);
        bonusIssueBuyButton.setTextColor(primaryColorInt);

        bonusIssueRemindMeButton = (TextView) view.findViewById(R.id.bonusIssueRemindMeButton);
        bonusIssueRemindMeButton.setTextColor(primaryColorInt);

        // Four cases follow from two stored flags: isSubscribed, and checkIfHaveEmailForSubsUser,
        // which reads datacapturesent. Each test calls the helpers again, so preferences are
        // reread. Each branch sets the route, the offer text, the register label, and which fields
        // and buttons are visible and listened to.
        final Resources res = getResources();

        //Non Sub, New User
        if (!isSubscribed() && !checkIfHaveEmailForSubsUser()){
            // Route 1/1B: not subscribed and no successful first capture, so the name and email
            // fields are shown for the claim.
            bonusIssueRegisterButton.setText(R.string.btn_txt_bonus_issue_claim);
            bonusIssueFirstName.setVisibility(View.VISIBLE);
            bonusIssueLastName.setVisibility(View.VISIBLE);
            bonusIssueEmailAddress.setVisibility(View.VISIBLE);

            if (isFromBuyButtonInStorefront){
                // Routes 1 and 1B quote the single-issue price. Routes 2 to 4 quote the six-issue
                // subPrice instead.
                routeForBonusIssue = REQUEST_CODE_ROUTE_1B;
                String route1bText;

                if (issuePrice.equals("")){
                    route1bText = res.getString(R.string.bonus_issue_image1b_no_price);
                }else{
                    route1bText = res.getString(R.string.bonus_issue_image1b, issuePrice);
                }

                bonusIssueTextLabel1.setText(route1bText);

                // With no stored price this reads just 'Buy ', since issuePrice is empty.
                String buyButtonText = "Buy " + issuePrice;
                bonusIssueBuyButton.setText(buyButtonText);

                //set click listeners
                bonusCancelButtonContainer.setOnClickListener(this);
                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueBuyButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setOnClickListener(this);
                // Remind me is hidden here in favour of Buy. All four buttons still get this
                // listener, and the cancel container closes the screen.
                bonusIssueRemindMeButton.setVisibility(View.GONE);
                bonusIssueBuyButton.setVisibility(View.VISIBLE);
                bonusCancelButton.setVisibility(View.VISIBLE);
            }else{
                // Route 1: same form, but Remind me replaces Buy. A Buy tap would be ignored by
                // onClick for this route anyway.
                routeForBonusIssue = REQUEST_CODE_ROUTE_1;

                String route1Text;
                if (issuePrice.equals("")){
                    route1Text = res.getString(R.string.bonus_issue_image1_no_price);
                }else{
                    route1Text = res.getString(R.string.bonus_issue_image1, issuePrice);
                }

                bonusIssueTextLabel1.setText(route1Text);

                bonusCancelButtonContainer.setOnClickListener(this);
                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueBuyButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setVisibility(View.VISIBLE);
                bonusIssueBuyButton.setVisibility(View.GONE);
                bonusCancelButton.setVisibility(View.VISIBLE);
            }

            //Sub, New User (no email address captured yet)
        }else if (isSubscribed() && !checkIfHaveEmailForSubsUser()){
            // Route 2/2B: subscribed but no successful first capture, so the form is shown again.
            // The cancel container listener is set once here for both variants.
            bonusIssueFirstName.setVisibility(View.VISIBLE);
            bonusIssueLastName.setVisibility(View.VISIBLE);
            bonusIssueEmailAddress.setVisibility(View.VISIBLE);
            bonusCancelButton.setVisibility(View.VISIBLE);
            bonusCancelButtonContainer.setOnClickListener(this);

            bonusIssueRegisterButton.setText(R.string.btn_txt_bonus_issues_claim);

            if (isFromBuyButtonInStorefront){
                routeForBonusIssue = REQUEST_CODE_ROUTE_2B;

                String route2bText;

                // The text variant is chosen by issuePrice but filled with subPrice. subPrice is
                // empty whenever issuePrice has one character or fewer, even though the priced
                // text is chosen.
                if (issuePrice.equals("")){
                    route2bText = res.getString(R.string.bonus_issue_image2b_no_price);
                }else{
                    route2bText = res.getString(R.string.bonus_issue_image2b, subPrice);
                }

                bonusIssueTextLabel1.setText(route2bText);
                String buyButtonText = "Buy " + issuePrice;
                bonusIssueBuyButton.setText(buyButtonText);

                // As in 1B, Buy is visible and Remind me hidden. onClick reads the route, not
                // visibility, to decide what a tap does.
                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueBuyButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setVisibility(View.GONE);
                bonusIssueBuyButton.setVisibility(View.VISIBLE);
            }else{
                routeForBonusIssue = REQUEST_CODE_ROUTE_2;

                String route2Text;

                if (issuePrice.equals("")){
                    route2Text = res.getString(R.string.bonus_issue_image2_no_price);
                }else{
                    route2Text = res.getString(R.string.bonus_issue_image2, subPrice);
                }

                bonusIssueTextLabel1.setText(route2Text);

                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueBuyButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setVisibility(View.VISIBLE);
                bonusIssueBuyButton.setVisibility(View.GONE);
            }

            //Sub, Old User Go straight to OK
        }else if (isSubscribed() && checkIfHaveEmailForSubsUser()){
            // Route 3: subscribed with a first capture done, so no form is needed. If
            // dataformcaptured is set and no entitlement post has succeeded, the stored details
            // are reposted in the background as soon as the screen opens.
            sendDataToServerFromOrigDataCapture();

            //Done - just sit and show success message
            routeForBonusIssue = REQUEST_CODE_ROUTE_3;

            String route3Text;
            if (issuePrice.equals("")){
                route3Text = res.getString(R.string.bonus_issue_image3_no_price);
            }else{
                route3Text = res.getString(R.string.bonus_issue_image3, subPrice);
            }

            bonusIssueTextLabel1.setText(route3Text);

            bonusIssueFirstName.setVisibility(View.GONE);
            bonusIssueLastName.setVisibility(View.GONE);
            bonusIssueEmailAddress.setVisibility(View.GONE);

            // The close control is hidden and its container gets no listener in this route. The OK
            // button and the privacy link are the only listened controls.
            bonusCancelButton.setVisibility(View.GONE);

            bonusIssueRegisterButton.setText(R.string.btn_txt_bonus_issue_ok);

            bonusIssueRegisterButton.setOnClickListener(this);

            bonusIssueBuyButton.setVisibility(View.GONE);
            bonusIssueRemindMeButton.setVisibility(View.GONE);
            //Non Sub, Old User
        }else if (!isSubscribed() && checkIfHaveEmailForSubsUser()){
            //Dont Show Details

            bonusIssueFirstName.setVisibility(View.GONE);
            bonusIssueLastName.setVisibility(View.GONE);
            bonusIssueEmailAddress.setVisibility(View.GONE);

            // Route 4/4B: not subscribed but details already sent, so the form is hidden. The
            // register button becomes Subscribe, which hands off to MainActivity's subscription
            // screen.
            bonusCancelButton.setVisibility(View.VISIBLE);
            bonusCancelButtonContainer.setOnClickListener(this);

            bonusIssueRegisterButton.setText(R.string.btn_txt_subscribe);

            if (isFromBuyButtonInStorefront){
                routeForBonusIssue = REQUEST_CODE_ROUTE_4B;
                String route4bText;
                if (issuePrice.equals("")){
                    route4bText = res.getString(R.string.bonus_issue_image4b_no_price);
                }else{
                    route4bText = res.getString(R.string.bonus_issue_image4b, subPrice);
                }

                bonusIssueTextLabel1.setText(route4bText);

                String buyButtonText = "Buy " + issuePrice;
                bonusIssueBuyButton.setText(buyButtonText);

                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueBuyButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setVisibility(View.GONE);
                bonusIssueBuyButton.setVisibility(View.VISIBLE);
            }else{
                routeForBonusIssue = REQUEST_CODE_ROUTE_4;
                String route4Text;
                if (issuePrice.equals("")){
                    route4Text = res.getString(R.string.bonus_issue_image4_no_price);
                }else{
                    route4Text = res.getString(R.string.bonus_issue_image4, subPrice);
                }

                bonusIssueTextLabel1.setText(route4Text);

                bonusIssueRegisterButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setOnClickListener(this);
                bonusIssueRemindMeButton.setVisibility(View.VISIBLE);
                bonusIssueBuyButton.setVisibility(View.GONE);
            }
        }else{
            // No route is set and no action button gets a listener here. The empty route makes
            // giveActionForRoute report 'Error No Screen Route'.
            Log.v(TAG, "********* World History Bonus Screen - unknown option - This should never happen");
        }


        Log.v(TAG, "********** --------- USER TAKEN " + routeForBonusIssue);

        // Get the module id so that we can determine the brand
        final String thisBundleId = getString(R.string.app_id);

        // The brand owner, looked up from the app id, decides which organisation name goes between
        // the shared prefix and suffix strings. Every owner other than the single listed case gets
        // the default name.
        String bbcPrivacyPolicyTextPrefix = getString(R.string.data_capture_privacy_policy_text_prefix);
        String bbcPrivacyPolicyTextSuffix = getString(R.string.data_capture_privacy_policy_text_suffix);
        String privacyPolicyText;

        switch (BrandHelper.GetBrandOwner(thisBundleId)) {
            case BBC:
                privacyPolicyText = bbcPrivacyPolicyTextPrefix + " Example Broadcaster " + bbcPrivacyPolicyTextSuffix;
                break;
            default:
                privacyPolicyText = bbcPrivacyPolicyTextPrefix + " Example Publisher Ltd. " + bbcPrivacyPolicyTextSuffix;
                break;
        }

        bonusIssuePrivacyPolicyButton = (TextView) view.findViewById(R.id.bonusIssuePrivacyPolicyLink);
        bonusIssuePrivacyPolicyButton.setOnClickListener(this);
        bonusIssuePrivacyPolicyButton.setText(privacyPolicyText);

        //Set the logo to use the hi res one
        ImageView brandLogo = (ImageView) view.findViewById(R.id.bonusIssueMagazineLogo);

        // The logo is found in three steps: the preference holds a Download id, the Download holds
        // a file path, and the bitmap is decoded from that file. A missing id, record, path or
        // file, or an undecodable image, leaves the layout's own image in place.
        Long highResLogoFileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("highres_logo_file");

        if(highResLogoFileId != null){
            Download logoDownload = OrmLiteDownloadDAO.getInstance().getDownload(highResLogoFileId);
            if (logoDownload != null){
                if(logoDownload.getDownloadedPath() != null && FileHelper.fileExists(logoDownload.getDownloadedPath())) {
                    Bitmap logoBitmap = BitmapFactory.decodeFile(logoDownload.getDownloadedPath());
                    if (logoBitmap != null){
                        brandLogo.setImageBitmap(logoBitmap);
                    }
                }
            }
        }

        if (brandLogo != null) {
            // Height is a third of the screen width, rounded; a width of 1080 gives 360, and the
            // width wraps its content. These params replace whatever the layout file set.
            brandLogo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Math.round(SupportUtilities.getScreenWidth(getActivity()) / 3.0F)));
        }

        RelativeLayout dataCaptureWrapper = (RelativeLayout) view.findViewById(R.id.bonusIssueFragmentWrapper);
        dataCaptureWrapper.setBackgroundColor(primaryColorInt);

        // set shared preference time
        long currentTimeStamp = (System.currentTimeMillis() / 1000L);
        // Saves the show time in whole seconds, as a string, under bonusissuelastshown. Integer
        // division drops the milliseconds, e.g. 123456 ms is stored as "123".
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "bonusissuelastshown",
                String.valueOf(currentTimeStamp));

        // send GA
        sendEvent("World Histories", "Viewed", "", null, "");
        // The screen name is derived from routeForBonusIssue, so this must run after the branch
        // that sets it.
        sendScreenView(giveActionForRoute(routeForBonusIssue));

        //Count the view unless opened from the buy button, in which case just flag it as shown
        if(!isFromBuyButtonInStorefront) {
            // Only counted shows feed shouldShowBonusIssueScreenOnOpenCheck's limit of three.
            // Buy-button opens set bonusissuescreenfrombuyshown instead.
            incrementBonusIssueScreenViews();
        }else{
            setBonusIssueFormShownInDB();
        }

    }

    /**
     * Maps a route code to the analytics screen name by string equality. Unknown codes, including
     * the empty route left when no case matched, map to 'Error No Screen Route'. A null argument
     * would throw on equals.
     */
    private String giveActionForRoute(String routeForBonusIssuePassed) {
        String res;

        if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_1B)) {
            res = "Existing Not Sub Not Email 2";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_2B)) {
            res = "Existing Sub Not Email 2";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_3B)) {
            res = "Sub Email 2";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_4B)) {
            res = "Not Sub Email 2";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_1)) {
            res = "Existing Not Sub Not Email";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_2)) {
            res = "Existing Sub Not Email";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_3)) {
            res = "Sub Email";
        } else if (routeForBonusIssuePassed.equals(REQUEST_CODE_ROUTE_4)) {
            res = "Not Sub Email";
        } else {
            res = "Error No Screen Route";
        }
        return res;
    }

    /**
     * Sends one event through the shared EasyTracker. appDownloadType is not sent, and every call
     * here passes a null value and usually an empty label.
     */
    public void sendEvent(String cat, String action, String label, Long value,
                          String appDownloadType) {

        EasyTracker easyTracker = EasyTracker.getInstance(getContext());

        // don't send hits if tracker has not been initialised
        if (easyTracker != null) {
            easyTracker.send(MapBuilder.createEvent(cat, action, label, value)
                    .build());
        }else{
            Log.v(TAG, "****** GA failed to send event");
        }
    }

    public void sendScreenView(String screenName) {

        EasyTracker easyTracker = EasyTracker.getInstance(getContext());

        if (easyTracker != null) {
            // '&cd' is the screen-name parameter. Because it is set on the tracker rather than on
            // this hit, it also applies to later hits from the same tracker until it is set again.
            easyTracker.set("&cd", screenName);
            easyTracker.send(MapBuilder.createAppView().build());
        }else{
            Log.v(TAG, "****** GA failed to send screen view");
        }
    }

    /**
     * The price argument is not read. The code comes from the configuration locale's country, e.g.
     * an en_GB locale gives 'GBP'. Currency.getInstance throws IllegalArgumentException for a
     * locale without a supported country, and a null result leaves the empty string.
     */
    public String getCurrencyOfIssue(String _issuePrice){
        String currencyStr = "";

        Locale current = getResources().getConfiguration().locale;
        Currency currency = Currency.getInstance(current);

        if (currency != null){
            Log.v(TAG, "****** Currency Code " + currency.getCurrencyCode());
            currencyStr = currency.getCurrencyCode();
        }else{
            Log.v(TAG, "****** Currency Code - failed - Could not get !!!");
        }

        return currencyStr;
    }

    /**
     * Returns ZERO for null, for strings of one character or fewer, and when parsing fails. Under
     * en_GB, '£2.99' gives 2.99, while '5' gives ZERO because of the length test.
     */
    public BigDecimal getCurrencyAsBigDecimal(String _issuePrice){
        BigDecimal price = BigDecimal.ZERO;

        if (_issuePrice != null && _issuePrice.length() > 1) {
            Locale current = getResources().getConfiguration().locale;

            try {
                price = parse(_issuePrice, current);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.v(TAG, "****** failed to parse price as bigdemical " + _issuePrice);
            }

            Log.v(TAG, "****** price as bigdemical " + price.toString());
        }else{
            Log.v(TAG, "****** failed to parse price as bigdemical - _issuePrice != null && _issuePrice.length() > 1");
        }

        return price;

    }

    /**
     * Multiplies the parsed unit price by the issue count and writes the total over the first
     * number in the original string, keeping symbol and layout. The total comes from
     * BigDecimal.toString, so it uses a dot and no grouping in every locale. A failed parse leaves
     * the total at 0. A string with no digits comes back unchanged.
     */
    private String getNumberOfIssuesIssueCost(String _issuePrice, int _numOfissues) {

        String priceStr = "";

        if (_issuePrice != null && _issuePrice.length() > 1){

            Locale current = getResources().getConfiguration().locale;

            BigDecimal price = BigDecimal.ZERO;
            BigDecimal totalCost = BigDecimal.ZERO;
            // Whatever remains after removing digits, dots, commas and whitespace, e.g. '£2.99'
            // leaves '£'. It is only logged.
            String currencySymbol = _issuePrice.replaceAll("[\\d.,\\s]", "");
            try {
                price = parse(_issuePrice, current);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The product's scale is the sum of the scales, so decimals carry through: 2.99 × 6 =
            // 17.94, and 3 × 6 = 18.
            totalCost = price.multiply(new BigDecimal(_numOfissues));
            Log.v(TAG, "****** total cost " + totalCost.toString());

            Log.v(TAG, "****** Currency Symbol " + currencySymbol);

            //The total takes the amount's place, before or after the currency symbol
            priceStr = _issuePrice.replaceFirst("\\d[\\d.,]*", totalCost.toString());
        }

        return priceStr;
    }

    /**
     * A missing counter starts at 1; otherwise it is read, increased by one and written back. This
     * count drives shouldShowBonusIssueScreenOnOpenCheck, and a claim in onClick sets it back to
     * 0.
     */
    private void incrementBonusIssueScreenViews(){
        int numOfTimesShown = 0;

        if (OrmLitePreferenceDAO.getInstance().prefsFieldIntegerValue("bonusissueshown") != null){
            numOfTimesShown = OrmLitePreferenceDAO.getInstance().prefsFieldIntegerValue("bonusissueshown");
            //increment and write
            numOfTimesShown += 1;
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", numOfTimesShown);

            Log.v(TAG, "********** BONUS ISSUE SHOWN " + getBonusIssueScreenShowsInDB());

        }else{
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", 1);

            Log.v(TAG, "********** BONUS ISSUE SHOWN " + getBonusIssueScreenShowsInDB());
        }

    }


    private void animateBackToLastActivity(){
        getActivity().getFragmentManager().popBackStack();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        }
    }

    /**
     * Every close path ends here. The keyboard is dismissed for this fragment's view, then the
     * fragment is hidden. commitAllowingStateLoss lets the hide go through even after the activity
     * has saved its state, in which case the hide is not part of the saved state.
     */
    private void backToMainActivity(){
        SupportUtilities.hideKeyboardFrom(getContext(), getView());
        // hidden, not removed: a claim's form post still runs with this fragment's activity
        getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
    }

    /**
     * Strips every character other than digits, dots and commas, then parses with the locale's
     * number format in BigDecimal mode, so separators follow the locale. '$1,234.50' under en_US
     * gives 1234.50, and '2,99 €' under de_DE gives 2.99. Throws ParseException when nothing
     * parseable is left, e.g. for 'Free'.
     */
    public static BigDecimal parse(final String amount, final Locale locale) throws ParseException {
        final NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        // setParseBigDecimal makes the DecimalFormat return a BigDecimal, which this cast relies
        // on.
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the tapped view's id. Register and Buy taps are then split by the stored
        // route, so a route with no matching branch simply ignores the tap.
        switch (v.getId()) {

            case R.id.btn_cancel_bonus_issue_screen_container: {
                Log.v(TAG, "********** TAPPED CLOSE CONTAINER BONUS SCREEN");
                //send GA
                sendEvent("World Histories", "Close", "", null, "");

                //animate close
                backToMainActivity();
                break;
            }

            case R.id.btn_cancel_bonus_issue_screen: {
                Log.v(TAG, "********** TAPPED CLOSE BONUS SCREEN");
                //send GA
                sendEvent("World Histories", "Close", "", null, "");

                //animate close
                backToMainActivity();
                break;
            }


            case R.id.bonusIssueRegisterButton: {
                // Claim routes 1, 1B, 2 and 2B share one sequence: tap feedback, validation,
                // analytics event, show-counter reset, form post, allocation by MainActivity, then
                // close. If validation fails, the errors already replace the offer text and the
                // screen stays open for correction.
                if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_1)){
                    //click feedback
                    Animation animAlpha = new AlphaAnimation(0.7f, 1.0f);
                    // An alpha animation from 0.7 to 1.0 over 500 ms briefly dims the tapped
                    // button as feedback.
                    animAlpha.setDuration(500);
                    v.startAnimation(animAlpha);

                    //get data from input fields and check they are all there
                    if(validatedFormFields()){
                        sendEvent("World Histories", "Claim free issue", "", null, "");
                        //Reset the times shown
                        OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", 0);
                        // Resetting the counter lets the automatic offer appear up to three more
                        // times later. The post runs in the background and can finish after the
                        // screen has been hidden.
                        sendDataToServer();
                        //claim free issue

                        ((MainActivity) getActivity()).allocateBonusIssue();

                        //go back to shelf
                        backToMainActivity();
                    }

                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_1B)){

                    //click feedback
                    Animation animAlpha1B = new AlphaAnimation(0.7f, 1.0f);
                    animAlpha1B.setDuration(500);
                    v.startAnimation(animAlpha1B);

                    //get data from input fields and check they are all there
                    if(validatedFormFields()){
                        //Reset the times shown
                        OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", 0);

                        sendEvent("World Histories", "Claim free issue", "", null, "");

                        sendDataToServer();

                        ((MainActivity) getActivity()).allocateBonusIssue();

                        //go back to shelf
                        backToMainActivity();
                    }

                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_2)){
                    //click feedback
                    Animation animAlpha2 = new AlphaAnimation(0.7f, 1.0f);
                    animAlpha2.setDuration(500);
                    v.startAnimation(animAlpha2);

                    //get data from input fields and check they are all there

                    if(validatedFormFields()){
                        //Reset the times shown
                        OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", 0);

                        sendEvent("World Histories", "Claim free issue", "", null, "");

                        sendDataToServer();
                        //claim free issue
                        ((MainActivity) getActivity()).allocateBonusIssue();

                        //go back to shelf
                        backToMainActivity();
                    }

                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_2B)){
                    //click feedback
                    Animation animAlpha2B = new AlphaAnimation(0.7f, 1.0f);
                    animAlpha2B.setDuration(500);
                    v.startAnimation(animAlpha2B);

                    //get data from input fields and check they are all there

                    if(validatedFormFields()){
                        //Reset the times shown
                        OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue("bonusissueshown", 0);

                        sendEvent("World Histories", "Claim free issue", "", null, "");

                        sendDataToServer();
                        //claim free issue
                        ((MainActivity) getActivity()).allocateBonusIssue();

                        //go back to shelf
                        backToMainActivity();
                    }

                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_3) || routeForBonusIssue.equals(REQUEST_CODE_ROUTE_3B)){
                    // Routes 3 and 3B only confirm. Route 3's resend of stored details already ran
                    // when the screen opened.
                    sendEvent("World Histories", "Ok", "", null, "");

                    //go back to shelf
                    backToMainActivity();
                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_4)){
                    //subscribe and get issue

                    sendEvent("World Histories", "Subscribe", "", null, "");

                    ((MainActivity) getActivity()).moveToSubsScreenWithDelay();

                    //go back to shelf
                    backToMainActivity();
                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_4B)){
                    //subscribe and get issue

                    sendEvent("World Histories", "Subscribe", "", null, "");

                    ((MainActivity) getActivity()).moveToSubsScreenWithDelay();

                    //go back to shelf
                    backToMainActivity();
                }


                break;
            }

            // Closes without touching any stored flag. The show was already counted on display, so
            // repeated Remind me taps still use up the allowance of three.
            case R.id.bonusIssueRemindMeButton: {
                //remind me later - do nothing

                sendEvent("World Histories", "Remind me later", "", null, "");

                //animate close
                backToMainActivity();
                break;
            }

            case R.id.bonusIssueBuyButton: {
                //buy now - allow to buy issue

                if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_1B)){
                    // If no latest bonus issue is found, a Buy event with an empty label is still
                    // sent and the screen closes without a purchase.
                    Issue latestIssue = OrmLiteIssueDAO.getInstance().getLatestBonusIssue();
                    if (latestIssue != null){
                        // The event label is the issue's billing id. The purchase is handed to
                        // MainActivity before the fragment hides.
                        sendEvent("World Histories", "Buy", latestIssue.getBillingId(), null, "");
                        //buy the issue
                        //pass to main activity first then close
                        ((MainActivity) getActivity()).buyIssueFromBonusIssueScreen(latestIssue);
                    }else{
                        sendEvent("World Histories", "Buy", "", null, "");
                    }

                    //go back to shelf
                    backToMainActivity();
                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_2B)){
                    Issue latestIssue = OrmLiteIssueDAO.getInstance().getLatestBonusIssue();
                    if (latestIssue != null){
                        sendEvent("World Histories", "Buy", latestIssue.getBillingId(), null, "");
                        //buy the issue
                        //pass to main activity first then close
                        ((MainActivity) getActivity()).buyIssueFromBonusIssueScreen(latestIssue);
                    }else{
                        sendEvent("World Histories", "Buy", "", null, "");
                    }

                    //go back to shelf
                    backToMainActivity();
                }else if (routeForBonusIssue.equals(REQUEST_CODE_ROUTE_4B)){
                    Issue latestIssue = OrmLiteIssueDAO.getInstance().getLatestBonusIssue();
                    if (latestIssue != null){
                        sendEvent("World Histories", "Buy", latestIssue.getBillingId(), null, "");
                        //buy the issue
                        //pass to main activity first then close
                        ((MainActivity) getActivity()).buyIssueFromBonusIssueScreen(latestIssue);
                    }else{
                        sendEvent("World Histories", "Buy", "", null, "");
                    }

                    //go back to shelf
                    backToMainActivity();
                }
                break;
            }

            case R.id.bonusIssuePrivacyPolicyLink: {
                sendEvent("World Histories", "Privacy link", "", null, "");
                String url;
                // Same brand test as the one that built the link text in onActivityCreated, so the
                // page opened matches the organisation named.
                switch (BrandHelper.GetBrandOwner(getString(R.string.app_id))) {
                    case BBC:
                        url = "https://www.broadcaster.example/home/privacy/";
                        break;
                    default:
                        url = "http://apps.publisher.example/privacy-policy";
                        break;
                }
                Log.i(TAG,"Heading to " + url);
                // startActivity throws ActivityNotFoundException if no installed app can view the
                // URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                break;
            }

        }
    }

    /**
     * Always throws a RuntimeException; the view parameter is not read.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Collects missing fields in a fixed order (First name, Last name, Email address) as a comma
     * list. The email format is checked only when the email is not empty. Any problem writes a
     * message into bonusIssueTextLabel1 and returns false. Whitespace-only input counts as filled,
     * since only isEmpty is tested.
     */
    private boolean validatedFormFields(){
        Boolean formFieldsValidated = true;
        String formErrorMessage = "";
        String emailInvalidMessage = "";

        if (bonusIssueFirstName.getText() == null || bonusIssueFirstName.getText().toString().isEmpty()) {

            //somethhing has been left empty
            formErrorMessage += "First name";
        }

        if (bonusIssueLastName.getText() == null || bonusIssueLastName.getText().toString().isEmpty()) {

            //somethhing has been left empty
            if (formErrorMessage.isEmpty()) {
                formErrorMessage = "Last name";
            } else {
                formErrorMessage += ", Last name";
            }
        }

        if (bonusIssueEmailAddress.getText() == null || bonusIssueEmailAddress.getText().toString().isEmpty()) {

            //somethhing has been left empty
            if (formErrorMessage.isEmpty()) {
                formErrorMessage = "Email address";
            } else {
                formErrorMessage += ", Email address";
            }

        }else{
            //Does the email address of the user appear to be a valid e-mail address?
            if(!SupportUtilities.emailAddressValid(bonusIssueEmailAddress.getText().toString())) {
                emailInvalidMessage = "You have entered an invalid email address, please try again.\n\n";
            }
        }

        // There is either missing field data or email validation has failed
        if(!emailInvalidMessage.isEmpty() || !formErrorMessage.isEmpty()) {
            // With an empty first name and an email that emailAddressValid rejects, the result is
            // the invalid-email sentence, a blank line, then 'The following field/s: First name
            // have been left empty...'.
            String errorMessage = "";

            if(!emailInvalidMessage.isEmpty()) {
                errorMessage += emailInvalidMessage;
            }

            if(!formErrorMessage.isEmpty()) {
                errorMessage += "The following field/s: " + formErrorMessage + " have been left empty. Please enter a value in each field to register.";
            }

            formFieldsValidated = false;
            TextView errorTextView = (TextView)view.findViewById(R.id.bonusIssueTextLabel1);
            errorTextView.setText(errorMessage);
        }else{
            formFieldsValidated = true;
        }

        return formFieldsValidated;
    }

    /**
     * The override applies only when usetestsubscriber is true, in which case testsubscriberstatus
     * is returned instead of iscurrentlysubscribed. A null or false usetestsubscriber falls
     * through to the stored real status.
     */
    public static Boolean isSubscribed() {
        Boolean testBonusIssueMode = getIfShouldUseTestSubscriber();
        Boolean toReturn;
        if(!(testBonusIssueMode == null) && testBonusIssueMode) {
            //Get a test mode subscription status and return that in place of the genuine article
            Log.v(TAG, "******** TEST MODE - isSubcribed override ACTIVE !!!!!!!");
            toReturn = getTestSubscriberStatus();
            if(toReturn) {
                Log.v(TAG, "******** TEST MODE - SUBSCRIBED !!!!!!!");
            } else {
                Log.v(TAG, "******** TEST MODE - NOT SUBSCRIBED !!!!!!!");
            }
            return toReturn;
        }
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("iscurrentlysubscribed");
    }

    private void setSubscribedInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("iscurrentlysubscribed", true);
    }

    /**
     * Raw show counter. A null value is treated as zero shows by both readers in this class.
     */
    private static Integer getBonusIssueScreenShowsInDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldIntegerValue("bonusissueshown");
    }

    private void resetBonusIssueScreenShowsInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldIntegerValue(
                "bonusissueshown", 0);
    }

    /**
     * bonusissuesent means the post carrying a bonus entitlement got HTTP 200. callWebService
     * writes this key directly on its background thread. Once it is true, sendDataToServer and
     * sendDataToServerFromOrigDataCapture post nothing.
     */
    private void setBonusIssuePreferenceInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "bonusissuesent",
                true);
    }

    public static Boolean getBonusIssuePreferenceFromDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "bonusissuesent");
    }

    /**
     * Set after a first capture whether or not it reached the server, and again after a successful
     * entitlement post. sendDataToServerFromOrigDataCapture needs it before resending stored rows.
     */
    private void setDataFormCapturePreferenceInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "dataformcaptured",
                true);
    }

    public static Boolean getDataFormCapturePreferenceFromDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "dataformcaptured");
    }

    /**
     * Set only when the first post, sent with the app id, returns 200. It decides whether later
     * posts carry an entitlement id, and checkIfHaveEmailForSubsUser reads the same key.
     */
    private void setDataCapturePreferenceInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "datacapturesent",
                true);
    }

    public static Boolean getDataCapturePreferenceFromDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "datacapturesent");
    }

    /**
     * Set in onPostExecute after a 200 while datacapturesent was already true. While it is false,
     * sendDataToServer can post the live form fields.
     */
    private void setBonusIssueFormCapturePreferenceInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "bonusissuedataformcaptured",
                true);
    }

    public static Boolean getBonusIssueFormCapturePreferenceFromDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "bonusissuedataformcaptured");
    }

    /**
     * Marks that the screen was opened from the storefront buy button; such opens do not touch the
     * show counter.
     */
    private void setBonusIssueFormShownInDB() {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "bonusissuescreenfrombuyshown",
                true);
    }

    public static Boolean getBonusIssueFormShownInDB() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "bonusissuescreenfrombuyshown");
    }

    public static Boolean getIfBonusIssueOwnedByUserInDB() {
        return OrmLiteIssueDAO.getInstance().getIfWorldhistoryBought();
    }

    /**
     * Reads datacapturesent, the same key as getDataCapturePreferenceFromDB. 'Have email'
     * therefore means the first capture post succeeded, not that details are stored locally.
     */
    public static Boolean checkIfHaveEmailForSubsUser() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "datacapturesent");
    }

    public static Boolean getTestSubscriberStatus() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "testsubscriberstatus");
    }

    /**
     * When true, isSubscribed reports testsubscriberstatus in place of the real subscription flag.
     */
    public static Boolean getIfShouldUseTestSubscriber() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "usetestsubscriber");
    }

    /**
     * Checks to make sure EditText fields and their contents are not null
     *
     * @return boolean
     */

    private boolean checkDetailsForNull(){
        // Checks both the view references and their Editable text. A false result makes
        // sendDataToServer post nothing.
        if(bonusIssueFirstName != null && bonusIssueLastName != null && bonusIssueEmailAddress != null){
            // Make sure the text of each field is available
            if(bonusIssueFirstName.getText() != null && bonusIssueLastName.getText() != null && bonusIssueEmailAddress.getText() != null){
                return true;
            }else{
                return false;
            }
        }else {
            return false;
        }
    }

    //Sending Data to server for a subscriber with email

    public void sendDataToServerFromOrigDataCapture() {
        //Resend stored form details only if the form was captured but the bonus issue entitlement was not sent
        if (getDataFormCapturePreferenceFromDB() && !getBonusIssuePreferenceFromDB()) {
            // Reposts each stored DataCaptureFormData row as its own background post. When reached
            // from route 3, datacapturesent is already true, so each post carries the entitlement
            // id for the current subscription state.
            try {
                    List<DataCaptureFormData> formData = OrmLiteDataCaptureFormDataDAO.getInstance()
                            .getFormData();

                    for (DataCaptureFormData dataCaptureFormData : formData) {

                        String firstNameStr = dataCaptureFormData.getFirstName();
                        String lastNameStr = dataCaptureFormData.getLastName();
                        String emailAddressStr = dataCaptureFormData.getEmailAddress();

                        callWebService(firstNameStr, lastNameStr, emailAddressStr);

                    }

            } catch (NullPointerException npe) {
                // Catches a null from the DAO or its rows. Rows already handed to callWebService
                // still post.
                npe.printStackTrace();
            }
        }
    }

    /**
     * If neither the bonus form flag nor bonusissuesent is set, posts the values now in the
     * fields. Otherwise, if the bonus form flag is set but no entitlement post has succeeded,
     * reposts the stored rows instead. Once bonusissuesent is true, neither branch posts.
     */
    public void sendDataToServer() {

        if (!getBonusIssueFormCapturePreferenceFromDB() && !getBonusIssuePreferenceFromDB()) {

            try {
                if (checkDetailsForNull()) {

                    String firstNameStr = bonusIssueFirstName.getText().toString();
                    String lastNameStr = bonusIssueLastName.getText().toString();
                    String emailAddressStr = bonusIssueEmailAddress.getText().toString();

                    callWebService(firstNameStr, lastNameStr, emailAddressStr);

                }
            }catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } else {

            //bonusIssueFormCapturePreference - if true send out stored details
            if (getBonusIssueFormCapturePreferenceFromDB() && !getBonusIssuePreferenceFromDB()) {
                try {
                    List<DataCaptureFormData> formData = OrmLiteDataCaptureFormDataDAO.getInstance()
                            .getFormData();

                    for (DataCaptureFormData dataCaptureFormData : formData) {

                        String firstNameStr = dataCaptureFormData.getFirstName();
                        String lastNameStr = dataCaptureFormData.getLastName();
                        String emailAddressStr = dataCaptureFormData.getEmailAddress();

                        callWebService(firstNameStr, lastNameStr, emailAddressStr);

                    }

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call starts one AsyncTask that posts twelve form fields. For a first-time user, a 200
     * makes onPostExecute store the details, set datacapturesent and call this again. That second
     * post carries an entitlement id, so a successful first claim makes two posts. A non-200
     * status or a caught exception ends the chain.
     */
    public void callWebService(final String firstNameStr, final String lastNameStr, final String emailAddressStr) {
        AsyncTask<Void, Void, Integer> bonusIssuePostRequest = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                // A new client for each post; its connection manager is shut down after the
                // request or after any caught exception.
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost request = new HttpPost(DATA_CAPTURE_URL);

                // Stays 0 when an exception is caught, which onPostExecute handles like any status
                // other than 200.
                int code = 0;
                boolean haveSentOriginalDataCapture = false;

                try {
                    // getActivity() and getResources() are called on the background thread, so the
                    // fragment must still be attached while the post is built. This is why closing
                    // only hides it.
                    PackageInfo pInfo = getActivity()
                            .getApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
                    String versionStr = pInfo.versionName;

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
                    // Twelve pairs in all, matching the list's initial capacity: the two names,
                    // publication, push token, newsletter, thirdparty, devicetype, openudid,
                    // osversion, appversion, email and submit.
                    nameValuePairs.add(new BasicNameValuePair("firstname", firstNameStr));
                    nameValuePairs.add(new BasicNameValuePair("lastname", lastNameStr));

                    //Data capture already sent - send with the bonus issue entitlement
                    if (getDataCapturePreferenceFromDB()) {
                        // Marks this as the entitlement post, so a 200 below sets bonusissuesent.
                        haveSentOriginalDataCapture = true;

                        //Check if user is subscribed
                        if (isSubscribed()) {
                            // The entitlement id depends on subscription state when the post is
                            // built, test override included. Subscribers get
                            // bonus_issue_entitlement_id, and everyone else gets the new-user id.
                            nameValuePairs.add(new BasicNameValuePair("publication", getResources().getString(R.string.bonus_issue_entitlement_id)));
                            //Place holder
                            nameValuePairs.add(new BasicNameValuePair("applepushdevicetoken", "923456789"));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair("publication", getResources().getString(R.string.bonus_issue_new_user_entitlement_id)));
                            //Place holder
                            nameValuePairs.add(new BasicNameValuePair("applepushdevicetoken", "823456789"));
                        }

                    }else{
                        //First data capture - send with the app id
                        nameValuePairs.add(new BasicNameValuePair("publication", getResources().getString(R.string.app_id)));

                        //Place holder
                        nameValuePairs.add(new BasicNameValuePair("applepushdevicetoken", "723456789"));

                    }

                    // Both consent fields are sent as '1' on every post, with no input taken from
                    // the form.
                    nameValuePairs.add(new BasicNameValuePair("newsletter", "1"));
                    nameValuePairs.add(new BasicNameValuePair("thirdparty", "1"));

                    nameValuePairs.add(new BasicNameValuePair("devicetype", "android"));

                    nameValuePairs.add(new BasicNameValuePair("openudid", "12345"));
                    // INCREMENTAL is the device's build identifier, not the Android release
                    // number.
                    nameValuePairs.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.INCREMENTAL));

                    nameValuePairs.add(new BasicNameValuePair("appversion", versionStr));


                    nameValuePairs.add(new BasicNameValuePair("email", emailAddressStr));
                    nameValuePairs.add(new BasicNameValuePair("submit", "1"));

                    // The constructor without a charset argument encodes the pairs in HttpClient's
                    // default content charset, ISO-8859-1.
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(request);
                    // Only the status code is kept; the response body is not read.
                    code = response.getStatusLine().getStatusCode();


                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // When HttpClient instance is no longer needed,
                // shut down the connection manager to ensure
                // immediate deallocation of all system resources
                httpclient.getConnectionManager().shutdown();

                // Written before onPostExecute runs, so the flag is already stored when the
                // main-thread handling starts.
                if (haveSentOriginalDataCapture && code == 200){
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("bonusissuesent", true);
                }

                return code;
            }

            // Runs on the main thread with the code from doInBackground. Only exactly 200 counts
            // as success, so any other 2xx status takes the failure branch.
            @Override
            protected void onPostExecute(Integer httpResult) {

                // http code returned. 200 is success
                if (200 == httpResult) {
                    //Check what data has previously been sent regarding data capture
                    if (getDataCapturePreferenceFromDB()){
                        //Have sent original details
                        setDataFormCapturePreferenceInDB();
                        //both details have been sent
                        setBonusIssueFormCapturePreferenceInDB();

                        // After a successful entitlement post both remaining flags are set, so
                        // sendDataToServer's live-field branch is closed from now on.
                        Log.v(TAG, "******** normal bonus email sent");

                    }else if (getBonusIssueFormCapturePreferenceFromDB()){
                        //both emails have been sent
                        Log.v(TAG, "******** all emails sent");

                    }else{
                        //User hasn't submitted details at all, this is their first email entry
                        Log.v(TAG, "******** dc emails sent");
                        // First successful capture: the details are saved locally before the flags
                        // change, so the resend paths have a row to read back later.
                        addNewsLetterDetails(firstNameStr, lastNameStr, emailAddressStr);

                        //Have sent original details
                        setDataCapturePreferenceInDB();
                        // Flags must be set before the recursive call. With datacapturesent now
                        // true, the next post takes the entitlement branch instead of repeating
                        // the first capture, which stops the chain after two posts.
                        setDataFormCapturePreferenceInDB();

                        //Send again, now with the bonus issue entitlement
                        callWebService(firstNameStr, lastNameStr, emailAddressStr);
                    }

                } else {
                    //Not sent: nothing is flagged as sent, so the details are sent again later

                    if (getDataCapturePreferenceFromDB()){
                        //The bonus issue entitlement stays unsent, for the stored details
                        Log.v(TAG, "******** normal bonus email not sent");

                    }else if (getBonusIssueFormCapturePreferenceFromDB()){

                        //both emails have been sent
                        Log.v(TAG, "******** all emails sent");

                    }else{
                        //User hasn't submitted details at all, this is their first email entry
                        Log.v(TAG, "******** dc emails not sent");
                        // A failed first capture still saves a row and sets dataformcaptured but
                        // not datacapturesent. The next open therefore shows the form again, and a
                        // new claim repeats the first post and saves another row.
                        addNewsLetterDetails(firstNameStr, lastNameStr, emailAddressStr);

                        //Details captured but not sent
                        setDataFormCapturePreferenceInDB();
                    }
                }
            }
        };

        bonusIssuePostRequest.execute();
    }

    /**
     * Builds one DataCaptureFormData from the three strings and hands it to the DAO. These saved
     * rows are what both resend paths read back.
     */
    private void addNewsLetterDetails(String first, String last, String email) {

        DataCaptureFormData formData = new DataCaptureFormData();

        formData.setFirstName(first);
        formData.setLastName(last);
        formData.setEmailAddress(email);

        OrmLiteDataCaptureFormDataDAO.getInstance().saveFormDataToDB(formData);
    }

    /**
     * Allows the automatic offer while fewer than three shows are counted: a missing count, or 0,
     * 1 or 2, gives true, and 3 or more gives false. Claims set the count back to 0, and
     * buy-button opens do not add to it.
     */
    public static Boolean shouldShowBonusIssueScreenOnOpenCheck(){
        Boolean res;

        int maxShows = 3;

        if (getBonusIssueScreenShowsInDB() != null){
            if (getBonusIssueScreenShowsInDB() < maxShows){
                res = true;
                Log.v(TAG, "******** shouldShowBonusIssueScreenOnOpenCheck true");
            }else{
                res = false;
                Log.v(TAG, "******** shouldShowBonusIssueScreenOnOpenCheck false");
            }
        }else{
            res = true;
            Log.v(TAG, "******** shouldShowBonusIssueScreenOnOpenCheck true");
        }

        return res;
    }
}
