/*
 * Static helpers for the reader app: error and support-email dialogs, device and screen checks,
 * version comparison, view id generation, hashing, price parsing and appending to a log file. The
 * support email flow runs from showEmailSupportDialog through the private recipient and attachment
 * helpers, which build address lists from string resources and zipped attachments through
 * FileHelper and SystemUtilities. The only mutable static state is the atomic counter behind
 * generateViewId. The colour and logo lookups read stored preferences through
 * OrmLitePreferenceDAO, and the subscription check reads receipts through
 * OrmLitePurchasedReceiptDAO.
 */
package com.alrefen.imcreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SupportUtilities {

    public static final String TAG = "IMCReader.Supp";
    /**
     * Message codes accepted by showCloseAlertDialog; any value outside these eight falls to the
     * default purchase error text.
     */
    public static final int MESSAGE_PURCHASE_ERROR = 1;
    public static final int MESSAGE_PURCHASE_ALREADY_OWN = 2;
    public static final int MESSAGE_SERVER_ERROR = 3;
    public static final int MESSAGE_INTERNET_ERROR = 4;
    public static final int MESSAGE_INSUFFICIENT_SPACE = 5;
    public static final int MESSAGE_DOWNLOAD_ERROR = 6;
    public static final int MESSAGE_INCORRECT_VERSION = 7;
    public static final int MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY = 22;

    /**
     * Builds a dialog titled Error whose text is chosen by the code, so an unknown code shows the
     * same text as MESSAGE_PURCHASE_ERROR.
     */
    public static void showCloseAlertDialog(Context ctx, int messageOption) {
        AlertDialog alertDialog = null;
        alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle("Error");

        switch (messageOption) {
            case MESSAGE_PURCHASE_ERROR:
                alertDialog.setMessage("There was a problem trying to complete your purchase. Please try again later.");
                break;
            case MESSAGE_PURCHASE_ALREADY_OWN:
                alertDialog.setMessage("You already own this product, please click 'Restore Purchases' from the options menu to restore previously bought issues.");
                break;
            case MESSAGE_SERVER_ERROR:
                alertDialog.setMessage("The purchase of this product could not be verified by our servers. Please try again later.");
                break;
            case MESSAGE_INTERNET_ERROR:
                alertDialog.setMessage("There is a problem connecting to the internet. Please try again later.");
                break;
            case MESSAGE_INSUFFICIENT_SPACE:
                alertDialog.setMessage("There is insufficient space on the device. Please free some space and try again.");
                break;
            case MESSAGE_DOWNLOAD_ERROR:
                alertDialog.setMessage("There was a problem with the download. Please try again later.");
                break;
            case MESSAGE_INCORRECT_VERSION:
                alertDialog.setMessage("You must upgrade to the latest version of the app to read this issue.");
                break;
            case MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY:
                alertDialog.setMessage("You already own this product. It has been added to your issues.");
                break;
            default:
                // default purchase error
                alertDialog.setMessage("There was a problem trying to complete your purchase. Please try again later.");
                break;

        }

        // With a null listener the Close button only dismisses the dialog, which AlertDialog does
        // after any button click.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }


    /**
     * Returns true only when there is an active network and it reports itself connected; a null
     * context or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }


    public static boolean isTablet(Context context) {
        // The masked screenLayout size is compared with LARGE, so large and xlarge screens count
        // as tablets while small and normal screens do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context cx) {

        // guard against a missing context, resources or configuration
        if (cx == null || cx.getResources() == null || cx.getResources().getConfiguration() == null) {
            return false;
        }

        // Only an explicit landscape orientation gives true; portrait and undefined orientations
        // both return false.
        if (cx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return true;
        } else {
            return false;
        }
    }

    public static boolean isHighDensity(Context cx) {
        // Density 1.0 is the baseline, so a density of 1.5 returns true and exactly 1.0 returns
        // false.
        if (cx.getResources() != null && cx.getResources().getDisplayMetrics() != null
                && cx.getResources().getDisplayMetrics().density > 1.0) {
            return true;
        } else {
            return false;
        }
    }


    // TODO: getScreenWidth should really use the actual screen width rather than the window width.
    // For instance, if using split screen on a device, it will still show tablet images whereas it
    // really should show phone images.
    public static int getScreenWidth(Context cx) {
        // guard against a missing context
        if (cx != null) {
            WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // getSize fills the point with the default display size in pixels, so x follows the
            // current orientation and is the longer side in landscape.
            display.getSize(size);
            return size.x;
        }
        else {
            return 0;
        }

    }

    /**
     * Same as getScreenWidth but for height, with no check for a null context.
     */
    public static int getScreenHeight(Context cx) {
        WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // As with the width, y depends on the current orientation and becomes the shorter side in
        // landscape.
        display.getSize(size);
        return size.y;
    }

    public static String getPrimaryColor() {
        // Returns whatever string the preference store holds under colour_primary; no parsing or
        // validation is done here.
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("colour_primary");
    }

    public static String getActionBarLogo() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("logo_small");
    }

    public static Boolean emailAddressValid(String emailAddress) {

        String emailRegex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        return emailAddress.matches(emailRegex);

    }

    public static int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a number
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static void showEmailSupportDialog(final Context context) {
        // The progress dialog is shown first and the confirmation dialog opens over it; every path
        // out of the confirmation (No, back, or the send thread finishing) dismisses it.
        final ProgressDialog indeterminateDialog = new ProgressDialog(context);
        indeterminateDialog.setTitle(context.getString(R.string.support_email_title));
        indeterminateDialog.setMessage(context.getString(R.string.support_email_message));

        indeterminateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key event, so only back has an effect, and it
                // closes the progress dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    indeterminateDialog.dismiss();
                }

                return true;
            }
        });

        indeterminateDialog.show();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Are you sure you would like to send an email to support?");
        builder.setMessage(context.getString(R.string.support_email_request));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNegativeButton(android.R.string.no, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                indeterminateDialog.dismiss();
            }
        });
        // Because this listener returns true, back closes the progress dialog underneath but does
        // not cancel the confirmation itself.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    indeterminateDialog.dismiss();
                }

                return true;
            }
        });
        builder.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes shows the progress dialog again, and a new thread builds the attachments, so
                // the zipping in getLogFile and getSystemDetailsFile happens off the main thread.
                indeterminateDialog.show();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("plain/text");

                        // The configured addresses are used unless splitting the resource yields
                        // no entries at all; only then is the fixed fallback address used.
                        if (getEmailSupportArray(context).length > 0) {
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, getEmailSupportArray(context));
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                    "support@publisher.example"
                            });
                        }

                        // BCC is added only when its resource splits into at least one entry, and
                        // each check reloads the resource string.
                        if (getEmailBccSupportArray(context).length > 0) {
                            sendIntent.putExtra(Intent.EXTRA_BCC, getEmailBccSupportArray(context));
                        }

                        Long timestamp = System.currentTimeMillis();

                        // The subject carries the current time in milliseconds since the epoch,
                        // which gives each support email a distinct subject.
                        String customSubject = "Support (timestamp " + timestamp + ")";

                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, customSubject);

                        ArrayList<Uri> emailAttachmentURIs = new ArrayList<Uri>();

                        // Either helper can return null when its file is missing or could not be
                        // zipped, and that null is still added to the attachment list.
                        emailAttachmentURIs.add(getLogFile());
                        emailAttachmentURIs.add(getSystemDetailsFile());

                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailAttachmentURIs);

                        // Set a dummy body text
                        sendIntent.putExtra(Intent.EXTRA_TEXT, " ");

                        // Dismiss progress dialog
                        if (indeterminateDialog != null) {
                            indeterminateDialog.dismiss();
                        }


                        CharSequence instructionLabel = "Send a support email";
                        context.startActivity(Intent.createChooser(sendIntent, instructionLabel));
                    }

                };

                Thread mythread = new Thread(runnable);
                mythread.start();

            }
        });
        builder.show();
    }

    private static String[] getEmailSupportArray(Context context) {
        return context.getResources().getString(R.string.support_email)
                .replaceAll(" ", "").split(",");
    }

    private static String[] getEmailBccSupportArray(Context context) {
        return context.getResources().getString(R.string.bcc_support_email)
                .replaceAll(" ", "").split(",");
    }

    /**
     * Returns a file URI for a zip of the log file, or null when the log does not exist, zipping
     * yields an empty path or an IOException occurs.
     */
    private static Uri getLogFile() {

        String logFilePath = FileHelper.getLogFilePath();

        if (FileHelper.fileExists(logFilePath)) {

            try {

                String zipFileLocation = FileHelper.createZipFile(logFilePath);

                if (zipFileLocation.isEmpty()) {
                    return null;
                }

                Uri uri = Uri.parse("file://" + zipFileLocation);

                Log.v("IMCReader", "***Z URL of Log File: " + uri.toString());

                return uri;

            } catch (IOException e) {
                Log.e(TAG, "IOException");
                Log.e(TAG, "- " + e.toString());
            }
        }

        return null;
    }

    /**
     * Writes the system details dump to a file and zips it; an empty name from either step, or an
     * IOException, leaves the result null.
     */
    private static Uri getSystemDetailsFile() {

        String systemDetails = SystemUtilities.getSystemDetailsDump();

        Uri uri = null;

        try {

            String systemDetailsZip;
            String detailsFileName = FileHelper.createSystemDetailsFile(systemDetails);

            if (detailsFileName.isEmpty()) {
                systemDetailsZip = "";
            } else {
                systemDetailsZip = FileHelper.createZipFile(detailsFileName);

            }

            if (systemDetailsZip.isEmpty()) {
                return null;
            }

            uri = Uri.parse("file://" + systemDetailsZip);

            Log.v("IMCReader", "***Z URL of Details zip file: " + uri.toString());

        } catch (IOException e) {
            Log.e("IMCReader", "***Z Exception while creating Details file: " + e.toString());
        }
        return uri;
    }

    /**
     * Walks the tree depth first, adding matches inside a child group before the child itself; the
     * root is never tested.
     */
    public static ArrayList<SoftReference<View>> findViewsByTag(ViewGroup root, int tag) {
        ArrayList<SoftReference<View>> views = new ArrayList<SoftReference<View>>();
        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            // The int tag is boxed to an Integer for equals, so only Integer tags of the same
            // value match and a String tag "5" never equals 5.
            if (tagObj != null && tagObj.equals(tag)) {
                // Soft references let the collected views be garbage collected while the list is
                // still held.
                views.add(new SoftReference<View>(child));
            }
        }
        return views;
    }

    /**
     * Function to get Time from milliseconds
     */
    public static String getTimeFromMilliseconds(int milliseconds) {
        String finalTimerString = "";

        // Convert total duration into time
        long hours = milliseconds / (1000 * 60 * 60) % 24;
        // Hours are taken modulo 24, so a duration of a day or more wraps; for example 3725000 ms
        // gives 1 h, 2 min and 5 s, that is "01:02:05".
        long minutes = (milliseconds / (1000 * 60) % 60);
        long seconds = (milliseconds / 1000 % 60);
        // Add hours if there
        if (hours > 0) {
            finalTimerString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            return finalTimerString;
        }

        // Durations under an hour omit the hour field, so 125000 ms formats as "02:05".
        finalTimerString = String.format("%02d:%02d", minutes, seconds);

        // return timer string
        return finalTimerString;
    }

    public static boolean checkForValidClientVersion(String[] versionAppArray, String[] versionIssueArray) {
        Log.i(TAG, "Checking app " + TextUtils.join("\u2022", versionAppArray) + " against issue " + TextUtils.join("\u2022", versionIssueArray));

        int majorApp = 0;
        int majorIssue = 0;

        if (versionAppArray.length > 0) {
            majorApp = Integer.parseInt(versionAppArray[0]);
        }

        if (versionIssueArray.length > 0) {
            majorIssue = Integer.parseInt(versionIssueArray[0]);
        }

        if (majorApp > majorIssue) {
            return true;
        }
        else if (majorApp < majorIssue) {
            return false;
        }

        // else proceed to minor versions
        else {
            int minorApp = 0;
            int minorIssue = 0;

            if (versionAppArray.length > 1) {
                minorApp = Integer.parseInt(versionAppArray[1]);
            }

            if (versionIssueArray.length > 1) {
                minorIssue = Integer.parseInt(versionIssueArray[1]);
            }

            if (minorApp > minorIssue) {
                return true;
            }
            else if (minorApp < minorIssue) {
                return false;
            }

            // else proceed to build versions
            else {
                int buildApp = 0;
                int buildIssue = 0;

                if (versionAppArray.length > 2) {
                    buildApp = Integer.parseInt(versionAppArray[2]);
                }

                if (versionIssueArray.length > 2) {
                    buildIssue = Integer.parseInt(versionIssueArray[2]);
                }

                if (buildApp > buildIssue) {
                    return true;
                }
                else if (buildApp < buildIssue) {
                    return false;
                }
                // else proceed to revision versions
                else {
                    int revApp = 0;
                    int revIssue = 0;

                    if (versionAppArray.length > 3) {
                        revApp = Integer.parseInt(versionAppArray[3]);
                    }

                    if (versionIssueArray.length > 3) {
                        revIssue = Integer.parseInt(versionIssueArray[3]);
                    }

                    // there are no further sub-versions to match, so if equal versions return true
                    if (revApp > revIssue) {
                        return true;
                    } else if (revApp >= revIssue) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Starts at 1, so the first generated id is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: read the current value, compute the next one, and retry if another
        // thread changed the counter in between, so concurrent callers never receive the same id.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                // The value read before the increment is returned, and after 0x00FFFFFF the
                // counter wraps back to 1.
                return result;
            }
        }
    }

    /**
     * Each call reopens the file in append mode, writes the text followed by a line separator and
     * closes the file again; a failure to create the file is only printed, and the write is still
     * attempted.
     */
    public static void appendLog(String text)
    {
        File logFile = new File("sdcard/imcReaderLog.txt");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // TODO: Check method, but should be used all over the app rather than calling the DAO each time
    // in N place under N class methods
    public static boolean feedHasSubscriptions() {
        // Delegates to the purchased-receipt DAO's subscription check.
        return OrmLitePurchasedReceiptDAO.getInstance().isSubscribed();
    }

    /**
     * Checks if the device is a Kindle Fire.
     * No options but to use the device model name to detect it.
     *
     * @return true if it's a Kindle Fire, false otherwise
     */
    public static boolean isKindleFire() {

        // The manufacturer must match exactly, and the model must either equal the full model name
        // exactly or start with KF.
        return (Build.MANUFACTURER.equals("Amazon")) &&
                (Build.MODEL.equals("Kindle Fire") ||
                        Build.MODEL.startsWith("KF"));

    }

    /** Get the md5 string for a string
     *
     * @param text
     * @return MD5 string
     */
    public static String md5String(String text) {
        String md5Str = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes without a charset uses the platform default encoding, so the digest depends
            // on that encoding for non-ASCII text.
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1,messageDigest);
            md5Str = String.format("%1$032x", bigInt);
            return md5Str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, and then null is returned.
        return md5Str;
    }

    /**
     * Creates a hash of a string and a private key
     */
    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Computes an HMAC-SHA256 of the text keyed with the key bytes and returns it as 64 lowercase
     * hex characters; both checked crypto exceptions are rethrown as SignatureException.
     */
    public static String hashMac(String text, String key)
            throws SignatureException {

        try {
            Key sk = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(text.getBytes());
            return toHexString(hmac);
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("error building signature, no such algorithm in device " + HASH_ALGORITHM);
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key " + HASH_ALGORITHM);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // The Formatter renders a negative byte as its unsigned value, so -1 becomes "ff" and
            // 10 becomes "0a"; the output is always twice the input length.
            formatter.format("%02x", b);
        }

        return sb.toString();
    }

    public static boolean isTabletDevice(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Decides by the absence of a phone radio rather than by screen size, so it can disagree
        // with isTablet.
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }


    public static BigDecimal getCurrencyAsBigDecimal(Context ctx, String _price) {

        // force price in zero if price was null, zero, or empty string
        BigDecimal price = BigDecimal.ZERO;

        // A null price or one of at most one character gives zero, so even "5" is treated as zero,
        // and a parse failure also leaves zero.
        if (_price != null && _price.length() > 1) {

            Locale current = ctx.getResources().getConfiguration().locale;

            try {
                price = parse(_price, current);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.v("IMCReader", "****** failed to parse price as bigdemical " + _price);
            }

            Log.v("IMCReader", "****** price as bigdemical " + price.toString());

        } else {
            Log.v("IMCReader", "****** failed to parse price as bigdemical - _issuePrice != null && _issuePrice.length() > 1");
        }

        return price;
    }

    public static Long getStartDateForAnnualBundle(Long endDate) {

        // 31536000000 is 365 days of 86400000 ms each, so leap days are not accounted for.
        long millisecondsInOneYear = 31536000000L;

        return (endDate - millisecondsInOneYear);

    }

    public static BigDecimal parse(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // setParseBigDecimal makes parse return a BigDecimal rather than a Long or Double, which
        // the cast below relies on.
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        // Every character other than digits, dots and commas is dropped before parsing, so
        // "$1,234.50" under a US locale parses as 1234.50, and "4,99" under a locale with a comma
        // decimal separator parses as 4.99.
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }

    public static void hideKeyboardFrom(Context context, View view) {
        Log.v("IMCReader", "******* Hiding keyboard");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, and flag 0 requests no special hiding
        // behaviour.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
