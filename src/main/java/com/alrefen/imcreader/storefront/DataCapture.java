package com.alrefen.imcreader.storefront;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.DataCaptureFormData;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.BrandHelper;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataCapture extends Activity implements View.OnClickListener
{

    public static final String TAG = "IMCReader.DatCap";

    /**
     * Data capture URL.
     */
    private static final String DATA_CAPTURE_URL = "https://forms.example/datacapture_v3.php";

    // GA
    private static final String dataCaptureGACategory = "/Library/datacapture";

    /**
     * View fields.
     */
    public EditText dataCaptureFirstName, dataCaptureLastName, dataCaptureEmailAddress;
    public TextView dataCaptureRegisterButton, dataCaptureRemindMeButton, dataCaptureNoThanksButton, dataCapturePrivacyPolicyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i(TAG, "Initialising data capture form...");

        // Record when the form was last shown
        long currentDate = System.currentTimeMillis() / 1000L;

        // Written on every creation, including recreation after a configuration change, as seconds
        // since the epoch; once present, shouldShowDataCaptureCheck no longer takes its first-time
        // path.
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "datacapturelastshown",
                String.valueOf(currentDate)
        );

        super.onCreate(savedInstanceState);

        // GA
        AnalyticsUtilities.trackScreenView(this, dataCaptureGACategory, null);

        // Apply the app theme
        setTheme(R.style.AppTheme);

        // Must come before setContentView below; requesting a window feature after content is
        // added throws AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // Transition in animation
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        // Check for a configured primary color
        String primaryColor = SupportUtilities.getPrimaryColor();

        // If there is no primary color set then use the default inbuilt one
        int interfaceColor;
        if (primaryColor != null && !primaryColor.isEmpty())
        {
            // Accepts forms such as "#RRGGBB" or "#AARRGGBB"; a string Color.parseColor cannot
            // read throws IllegalArgumentException here and creation fails.
            interfaceColor = Color.parseColor(primaryColor);
        }
        else
        {
            interfaceColor = getResources().getColor(R.color.primary);
        }

        // Get a reference to the actionbar
        final ActionBar actionBar = this.getActionBar();

        // Check for a configured action bar logo image
        Bitmap actionBarLogo;
        String actionBarLogoImage = SupportUtilities.getActionBarLogo();

        // If a logo is declared, check the file exists
        if (actionBarLogoImage != null && !actionBarLogoImage.isEmpty() && FileHelper.fileExists(actionBarLogoImage))
        {
            // Load this logo into memory
            actionBarLogo = BitmapFactory.decodeFile(actionBarLogoImage);
        }
        else
        {
            // Load the inbuilt logo instead
            actionBarLogo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        }

        // The action bar uses the fixed grey, while the configured primary colour goes to the
        // buttons and the background.
        ColorDrawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.interface_grey));

        // Set the logo in the action bar
        if(actionBar != null)
        {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(getResources(), actionBarLogo));
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(actionBarBackground);
        }

        // Set the default layout
        setContentView(R.layout.data_capture_form);

        // These lookups must follow setContentView; before it, findViewById returns null.
        dataCaptureFirstName = (EditText) findViewById(R.id.dataCaptureFirstName);
        dataCaptureLastName = (EditText) findViewById(R.id.dataCaptureLastName);
        dataCaptureEmailAddress = (EditText) findViewById(R.id.dataCaptureEmailAddress);

        // Set up the register button with a background color
        dataCaptureRegisterButton = (TextView) findViewById(R.id.dataCaptureRegisterButton);
        dataCaptureRegisterButton.setOnClickListener(this);
        dataCaptureRegisterButton.setBackgroundColor(interfaceColor);

        dataCaptureRemindMeButton = (TextView) findViewById(R.id.dataCaptureRemindMeButton);
        dataCaptureRemindMeButton.setOnClickListener(this);
        dataCaptureRemindMeButton.setTextColor(interfaceColor);

        dataCaptureNoThanksButton = (TextView) findViewById(R.id.dataCaptureNoThanksButton);
        dataCaptureNoThanksButton.setOnClickListener(this);
        dataCaptureNoThanksButton.setTextColor(interfaceColor);

        dataCapturePrivacyPolicyButton = (TextView) findViewById(R.id.dataCapturePrivacyPolicyLink);
        dataCapturePrivacyPolicyButton.setOnClickListener(this);

        // Brand specific variations
        BrandHelper.BrandOwner brandOwner = BrandHelper.GetBrandOwner(getString(R.string.app_id));

        // Set the third party of text with app name
        String thirdPartyTextDefaultString = getString(R.string.app_name) + " "
                + getString(R.string.data_capture_third_party_text);

        TextView thirdPartyText = (TextView) findViewById(R.id.dataCaptureTextLabel2);
        thirdPartyText.setText(thirdPartyTextDefaultString);

        // Set the privacy policy text
        String privacyPolicyFirstPart = getString(R.string.data_capture_privacy_policy_text_prefix);
        String privacyPolicySecondPart = getString(R.string.data_capture_privacy_policy_text_suffix);
        String privacyPolicyTextDefaultString;

        // Depending on brand this may vary
        switch (brandOwner)
        {
            // The owner name sits between the prefix and suffix strings with a space on each side;
            // this switch must stay in step with the link chosen in onClick.
            case BBC:
                privacyPolicyTextDefaultString = privacyPolicyFirstPart + " Bluefield Broadcasting " + privacyPolicySecondPart;
                break;
            default:
                privacyPolicyTextDefaultString = privacyPolicyFirstPart + " Northwind Publishing " + privacyPolicySecondPart;
                break;
        }

        dataCapturePrivacyPolicyButton.setText(privacyPolicyTextDefaultString);

        // Set the magazine logo image in the top half of the screen
        ImageView magazineLogoImageView =  (ImageView) findViewById(R.id.dataCaptureMagazineLogo);

        // The stored value is a Download id, not a path. The logo is replaced only if the record
        // exists, its file is on disk and it decodes; otherwise the image from the layout stays.
        Long highResLogoDownloadId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("highres_logo_file");

        // Check that a hi res logo image to display
        if (highResLogoDownloadId != null)
        {
            Download hiResLogo = OrmLiteDownloadDAO.getInstance().getDownload(highResLogoDownloadId);

            if (hiResLogo != null && hiResLogo.getDownloadedPath() != null && FileHelper.fileExists(hiResLogo.getDownloadedPath()))
            {
                Bitmap logoImage = BitmapFactory.decodeFile(hiResLogo.getDownloadedPath());
                if (logoImage != null)
                {
                    magazineLogoImageView.setImageBitmap(logoImage);
                }
            }
        }

        // Size the magazine logo image to a third of the screen width
        if(magazineLogoImageView != null)
        {
            // Replacing the layout params drops any RelativeLayout rules given to this view in the
            // layout file. Height is a third of the screen width, rounded: 1080 gives 360, 720
            // gives 240.
            magazineLogoImageView.setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            Math.round(SupportUtilities.getScreenWidth(this)/3.0f)));
        }

        // Find the main background and set the background colour
        RelativeLayout backGroundContainer = (RelativeLayout) findViewById(R.id.dataCaptureWrapper);
        backGroundContainer.setBackgroundColor(interfaceColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop; EasyTracker uses the pair to track this activity's
        // session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean ret;

        switch (item.getItemId())
        {

            // android.R.id.home is the up button enabled by setDisplayHomeAsUpEnabled in onCreate.
            case android.R.id.home:

                // Every exit path reports RESULT_OK, so the caller cannot tell register, remind
                // me, no thanks and up apart by result code.
                setResult(RESULT_OK);

                // Return to previous activity
                finish();

                // Right to left transition
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    // Run after the user clicks one of the previous defined buttons
    public void onClick(View v)
    {

        switch (v.getId())
        {

            case R.id.dataCaptureRegisterButton:

                // Add an animation to the button when it gets clicked on
                Animation clickAnimation = new AlphaAnimation(0.7f, 1.0f);
                // A 500 ms fade from 70% to full opacity, shown on every tap even when validation
                // fails.
                clickAnimation.setDuration(500);
                v.startAnimation(clickAnimation);

                // Validate form fields
                if (validatedFormFields())
                {
                    // The POST runs in the background and the activity finishes without waiting;
                    // the outcome is recorded later through the preference DAO, not the views.
                    sendDataToServer();
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                break;

            // Leaves "datacaptureshowagain" true, so shouldShowDataCaptureCheck shows the form
            // again once the stored time has passed.
            case R.id.dataCaptureRemindMeButton:

                // Store a flag that tells us to show the datacapture screen again after time has elapsed
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                        "datacaptureshowagain",
                        true
                );

                // Store the date after which the screen may be shown again: now plus a week
                long currentDate = System.currentTimeMillis() / 1000L;

                // 7 × 86400 = 604800 seconds, kept in seconds to match the value compared in
                // shouldShowDataCaptureCheck.
                long aWeek = 7 * 86400L;

                OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                        "datacaptureremindmedate",
                        String.valueOf(currentDate + aWeek)
                );

                setResult(RESULT_OK);
                finish();

                // Right to left transition
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                break;

            // With "datacaptureshowagain" false and "datacapturelastshown" already written in
            // onCreate, shouldShowDataCaptureCheck returns false while these values stay as they
            // are.
            case R.id.dataCaptureNoThanksButton:

                // Store a flag that tells us NOT to show the datacapture screen again
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                        "datacaptureshowagain",
                        false
                );

                setResult(RESULT_OK);
                finish();

                // Right to left transition
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                break;

            case R.id.dataCapturePrivacyPolicyLink:

                String privacyPolicyLink;

                // Brand specific variations
                BrandHelper.BrandOwner brandOwner = BrandHelper.GetBrandOwner(getString(R.string.app_id));

                // Depending on ownership of the brand open the respective link for the privacy policy
                switch (brandOwner)
                {
                    case BBC:
                        // The brand decides which privacy policy page opens, matching the owner
                        // named in the text set in onCreate.
                        privacyPolicyLink =  "https://www.broadcaster.example/home/privacy/";
                        break;
                    default:
                        privacyPolicyLink =  "http://apps.publisher.example/privacy-policy";
                        break;
                }

                Log.i(TAG, "Heading to " + privacyPolicyLink);

                // Open link in browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyLink));
                // Throws ActivityNotFoundException if no installed app handles ACTION_VIEW for
                // this URI.
                startActivity(browserIntent);

                break;
        }
    }

    private boolean validatedFormFields()
    {
        Boolean formFieldsValid = true;
        String inputValidationErrorMessage = "";
        String inputValidationErrorEmailAddress = "";
        String errorMessageFirstLogMessage = "The following field/s: ";
        String errorMessageLastLogMessage = " have been left empty. Please enter a value in each field to register.";

        if ((dataCaptureFirstName.getText() == null) || (dataCaptureFirstName.getText().toString().isEmpty()))
        {
            inputValidationErrorMessage += "First name";
        }

        if ((dataCaptureLastName.getText() == null) || (dataCaptureLastName.getText().toString().isEmpty()))
        {
            // Prefixes ", " only after an earlier name, so all three empty yields "First name,
            // Last name, Email address".
            if (inputValidationErrorMessage.isEmpty())
            {
                inputValidationErrorMessage += "Last name";
            }
            else
            {
                inputValidationErrorMessage += ", Last name";
            }
        }

        if ((dataCaptureEmailAddress.getText() == null) || (dataCaptureEmailAddress.getText().toString().isEmpty()))
        {
            if (inputValidationErrorMessage.isEmpty())
            {
                inputValidationErrorMessage += "Email address";
            }
            else
            {
                inputValidationErrorMessage += ", Email address";
            }
        }
        else if (!SupportUtilities.emailAddressValid(dataCaptureEmailAddress.getText().toString()))
        {
            // Email validation field regex
            inputValidationErrorEmailAddress = "You have entered an invalid email address, please try again.\n\n";
        }

        // The invalid-email sentence comes first, then the list of empty fields. For example, an
        // empty first name plus a non-empty but invalid email gives "You have entered an invalid
        // email address...\n\nThe following field/s: First name have been left empty...".
        String userFieldsErrorMessage = "";

        if (!inputValidationErrorEmailAddress.isEmpty())
        {
            userFieldsErrorMessage += inputValidationErrorEmailAddress;
        }

        if (!inputValidationErrorMessage.isEmpty())
        {
            userFieldsErrorMessage += errorMessageFirstLogMessage + inputValidationErrorMessage + errorMessageLastLogMessage;
        }

        if (!userFieldsErrorMessage.isEmpty())
        {
            formFieldsValid = false;

            // The error text replaces the form's first label; on success the label is left as it
            // was.
            TextView tv = (TextView) findViewById(R.id.dataCaptureTextLabel1);
            tv.setText(userFieldsErrorMessage);
        }

        return formFieldsValid;
    }

    /**
     * Set once a POST returns 200, which makes shouldShowDataCaptureCheck return false and
     * sendDataToServer do nothing.
     */
    private void setDataCapturePreferenceInDB()
    {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "datacapturesent",
                true
        );
    }

    public static Boolean getDataCapturePreferenceFromDB()
    {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "datacapturesent"
        );
    }

    /**
     * Set when a POST fails; while "datacapturesent" is unset it makes sendDataToServer resend the
     * queued rows instead of the form fields.
     */
    private void setDataFormCapturePreferenceInDB()
    {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue(
                "dataformcaptured",
                true
        );
    }

    public static Boolean getDataFormCapturePreferenceFromDB()
    {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "dataformcaptured"
        );
    }

    public static Boolean getDataCaptureShowAgainPreferenceFromDB()
    {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(
                "datacaptureshowagain"
        );
    }

    public static String getDataCaptureShowAgainDatePreferenceFromDB()
    {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(
                "datacaptureremindmedate"
        );
    }

    /** checkDetailsForNull
     *  Checks that the form fields and their text are not null
     *
     * @return TRUE if none of the form fields or their text is null
     *         FALSE if at least one form field or its text is null
     */
    private boolean checkDetailsForNull()
    {
        // Keeps sendDataToServer from reading text from absent views or Editables; false means the
        // current form is not posted.
        if ((dataCaptureFirstName != null)
                && (dataCaptureLastName != null)
                && (dataCaptureEmailAddress != null)
                && (dataCaptureFirstName.getText() != null)
                && (dataCaptureLastName.getText() != null)
                && (dataCaptureEmailAddress.getText() != null))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Picks one of three paths from two stored flags. With neither "dataformcaptured" nor
     * "datacapturesent" set, the current form fields are posted. With only "dataformcaptured" set,
     * every queued row is posted instead and the fields on screen are not sent. Once
     * "datacapturesent" is set, nothing is posted.
     */
    public void sendDataToServer()
    {
        // Check if the user has submitted NL details before
        // Preferences only exist if the form is submitted
        if (!getDataFormCapturePreferenceFromDB() && !getDataCapturePreferenceFromDB())
        {
            // First retrieve the values of the fields
            try
            {
                if (checkDetailsForNull())
                {
                    String dataCaptureFirstNameString = dataCaptureFirstName.getText().toString();
                    String dataCaptureLastNameString = dataCaptureLastName.getText().toString();
                    String dataCaptureEmailAddressString = dataCaptureEmailAddress.getText().toString();

                    // Send the data to the servers
                    callWebService(dataCaptureFirstNameString, dataCaptureLastNameString,
                            dataCaptureEmailAddressString);
                }
            }
            catch (NullPointerException nullPointerException)
            {
                nullPointerException.printStackTrace();
            }
        }
        else if (getDataFormCapturePreferenceFromDB() && !getDataCapturePreferenceFromDB())
        {
            try
            {
                // Retrieve the list of newsletter data that was queued for later sending
                List<DataCaptureFormData> dataCaptureFormDataList = OrmLiteDataCaptureFormDataDAO.getInstance().getFormData();

                // Add all of the details so far
                for (DataCaptureFormData dataCaptureFormData : dataCaptureFormDataList)
                {
                    String dataCaptureFirstNameString = dataCaptureFormData.getFirstName();
                    String dataCaptureLastNameString = dataCaptureFormData.getLastName();
                    String dataCaptureEmailAddressString = dataCaptureFormData.getEmailAddress();

                    // Send the data to the servers
                    callWebService(dataCaptureFirstNameString, dataCaptureLastNameString,
                            dataCaptureEmailAddressString);
                }
            }
            catch (NullPointerException nullPointerException)
            {
                nullPointerException.printStackTrace();
            }
        }
    }

    public void callWebService(final String firstName, final String lastName, final String emailAddress)
    {

        // Runs the network call off the main thread; doInBackground returns the HTTP status code,
        // and onPostExecute runs back on the main thread to record the outcome.
        AsyncTask<Void, Void, Integer> dataCapturePostRequest = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(DATA_CAPTURE_URL);
                int serverResponseCode = 0;

                try
                {

                    PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                    String appVersionString = packageInfo.versionName;

                    // Capacity matches the twelve pairs added below.
                    List<NameValuePair> nameValuePairs = new ArrayList<>(12);

                    String magazineAppIdRawString = getResources().getString(R.string.app_id);
                    String deviceTypeString = "android";
                    String newsLetterOptIn = "1";
                    String thirdParty = "1";
                    String openUDID = "12345";
                    // INCREMENTAL is the build's internal identifier, not the user-visible release
                    // number held in Build.VERSION.RELEASE.
                    String deviceOSVersion = Build.VERSION.INCREMENTAL;
                    String appleDeviceToken = "123456789";
                    String submit = "1";

                    nameValuePairs.add(new BasicNameValuePair("firstname", firstName));
                    nameValuePairs.add(new BasicNameValuePair("lastname", lastName));
                    nameValuePairs.add(new BasicNameValuePair("publication", magazineAppIdRawString));
                    nameValuePairs.add(new BasicNameValuePair("newsletter", newsLetterOptIn));
                    nameValuePairs.add(new BasicNameValuePair("thirdparty", thirdParty));
                    nameValuePairs.add(new BasicNameValuePair("devicetype", deviceTypeString));
                    nameValuePairs.add(new BasicNameValuePair("openudid", openUDID));
                    nameValuePairs.add(new BasicNameValuePair("osversion", deviceOSVersion));
                    nameValuePairs.add(new BasicNameValuePair("appversion", appVersionString));
                    nameValuePairs.add(new BasicNameValuePair("email", emailAddress));
                    nameValuePairs.add(new BasicNameValuePair("applepushdevicetoken", appleDeviceToken));
                    nameValuePairs.add(new BasicNameValuePair("submit", submit));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                    post.setEntity(entity);

                    HttpResponse response =  httpClient.execute(post);
                    serverResponseCode = response.getStatusLine().getStatusCode();

                }
                catch (ClientProtocolException cpe)
                {
                    cpe.printStackTrace();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
                catch (PackageManager.NameNotFoundException nnfe)
                {
                    nnfe.printStackTrace();
                }

                // Shutdown the connection manager
                httpClient.getConnectionManager().shutdown();

                // Stays 0 when reading the package info or the POST throws, so onPostExecute
                // treats the attempt as a failure and queues the details.
                return serverResponseCode;
            }

            @Override
            protected void onPostExecute(Integer httpResult) {
                // Only exactly 200 counts as delivered; any other code, including 0 for no
                // response, stores the details in the queue table and sets "dataformcaptured".
                if (httpResult == 200)
                {
                    setDataCapturePreferenceInDB();
                }
                else
                {
                    addNewsLetterDetails(firstName, lastName, emailAddress);
                    setDataFormCapturePreferenceInDB();
                }
            }
        };

        // The task keeps running after the activity finishes; since API 11, execute() runs tasks
        // one at a time on a shared background thread, so queued resends are posted in order.
        dataCapturePostRequest.execute();

    }

    /** addNewsLetterDetails
     *  Add newsletter details to an ORMLite table for datacapture entry
     *  to send them at some point in the future if anything has gone wrong
     *  with the HTTP POST.
     *
     * @param firstName The first name field from data capture form
     * @param lastName The last name field from data capture form
     * @param newsLetterEmail The email field from data capture form
     */
    private void addNewsLetterDetails(String firstName, String lastName, String newsLetterEmail)
    {
        // Each failed POST adds a new row; this method does not look for an existing row with the
        // same details.
        DataCaptureFormData dataCaptureFormData = new DataCaptureFormData();

        dataCaptureFormData.setFirstName(firstName);
        dataCaptureFormData.setLastName(lastName);
        dataCaptureFormData.setEmailAddress(newsLetterEmail);

        // Send the data to an ORMLite table
        OrmLiteDataCaptureFormDataDAO.getInstance().saveFormDataToDB(dataCaptureFormData);
    }

    /** shouldShowDataCaptureCheck
     *  Data capture is asking us if the screen should be shown
     *
     * @return true to show, false to not.
     */
    public static Boolean shouldShowDataCaptureCheck()
    {
        // Order of checks: a sent capture always hides the form; a remind-me choice shows it only
        // once the stored time in seconds is at or before now; otherwise the form shows only if it
        // has never been shown.
        Log.i(TAG, "Checking data capture settings...");

        // Check if the data capture has already been sent
        if (getDataCapturePreferenceFromDB())
        {
            return false;
        }

        // Check if the user asked to be reminded later
        if (getDataCaptureShowAgainPreferenceFromDB())
        {
            // Retrieve the date after which the form may be shown again
            try
            {
                String storedDateString = getDataCaptureShowAgainDatePreferenceFromDB();

                // If the value has been set then attempt to cast and compare it to the current date
                // If stored date is less than current date then show the screen
                if ((storedDateString != null) && (Long.parseLong(storedDateString) <= (System.currentTimeMillis() / 1000L)))
                {
                    // A time saved as now + 604800 becomes due one week after the tap and stays
                    // due from then on.
                    return true;
                }
            }
            catch (NumberFormatException nfe)
            {
                nfe.printStackTrace();
            }
        }
        else if (OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(
                "datacapturelastshown") == null)
        {
            // No preference for last show time, show for first time
            return true;
        }

        // Reached when the reminder time has not passed, when no reminder time is stored, or when
        // the user declined and the form was shown before.
        return false;
    }
}
