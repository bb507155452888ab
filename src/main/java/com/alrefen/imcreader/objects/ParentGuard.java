/*
 * Shows a full-screen overlay, inflated from the parent_guard layout, that asks for a fixed word
 * before a guarded action runs. A caller passes checkForCorrectPassword a Bundle that holds an
 * Action under ACTION plus that action's extras; the bundle is stored and the overlay shown. When
 * the word is submitted from the keyboard, the overlay hides and processCallbackAction dispatches
 * on the Action to buy content, open store or web pages, or drive the hosting activity. The close
 * button hides the overlay and keyboard without running the stored action.
 */
package com.alrefen.imcreader.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.util.URIHelper;

public class ParentGuard {

    /**
     * Bundle keys read by processCallbackAction; ACTION holds an Action value and the others hold
     * the extras that particular actions need.
     */
    public static final String ACTIVITY = "parent.guard.activity";
    public static final String BUTTON_IDENTIFIER = "parent.guard.button.id";
    public static final String ISSUE_IDENTIFIER = "parent.guard.issue.id";
    public static final String SUB_IDENTIFIER = "parent.guard.subscription";
    public static final String ACTION = "parent.guard.action";
    public static final String URI_STRING = "parent.guard.uri";
    public static final String LINK_STRING = "parent.guard.link";

    /**
     * Each value selects one branch in processCallbackAction; values with no case there return
     * without doing anything.
     */
    public enum Action {
        BUY_ISSUE,
        BUY_SUBSCRIPTION,
        URI,
        LINK,
        NEWSLETTER,
        REFRESH,
        RESTORE,
        ARCHIVE_ISSUES,
        EXIT,
        URI_STRING,
        SUPPORT,
        PRIVACY,
        SUBSCRIPTION,
        MORE_FROM_US
    }

    private View closeButtonView;
    private EditText textBox;
    private View view;
    /**
     * Set by checkForCorrectPassword and read when the word is accepted, so it holds whichever
     * request was made most recently.
     */
    private Bundle bundle;
    private Activity activity;


    /**
     * The activity must be the host that processCallbackAction casts to, such as MainActivity or
     * RendererActivity, for the actions that need one.
     */
    public ParentGuard(Context context, Activity activity) {
        this.activity = activity;
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller must add getView() to its own layout for the
        // overlay to appear.
        view = li.inflate(R.layout.parent_guard, null);
        if (view != null) {
            textBox = view
                    .findViewById(R.id.parent_guard_text);
                    closeButtonView = view.findViewById(R.id.parentguardclose);
            buildParentGuard();
        }
        // Starts hidden until checkForCorrectPassword is called.
        this.setParentGuardShowing(false);

    }


    /**
     * Wires the overlay's listeners; each step is skipped if its view was not found in the layout.
     */
    private void buildParentGuard() {

        if (view != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            view.setLayoutParams(lp);
            view.setFocusable(true);
            // Consuming every touch stops taps from reaching the views underneath while the
            // overlay is showing.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        if (textBox != null) {
            textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {

                    boolean handled = false;
                    // Accepts either the keyboard's Done action or a hardware Enter key press;
                    // key-up events and other actions leave handled false.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
                            .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Matching ignores case, so an entry typed in capitals is also accepted.
                        if (textBox.getText().toString().toLowerCase().equals("january")) {
                            setParentGuardShowing(false);
                            // Hiding comes before the callback, so an action that shows other UI
                            // is not covered by the overlay.
                            processCallbackAction(bundle);
                            textBox.getText().clear();
                            handled = true;

                        } else {
                            // I need to reset the text and show a message
                            // saying it didn't work
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    activity);
                            // The field is cleared on failure as well as on success, so each
                            // attempt starts empty.
                            textBox.getText().clear();
                            builder.setTitle("Invalid Password");
                            builder.setMessage("Please try again")
                                    .setCancelable(false)
                                    .setPositiveButton("Try Again",
                                            new DialogInterface.OnClickListener() {
                                                // Empty handler: the button only dismisses the
                                                // dialog and the overlay stays up for another try.
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                }
                                            });

                            builder.create().show();
                        }
                    }
                    return handled;
                }
            });
        }

        if (closeButtonView != null) {
            closeButtonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    setParentGuardShowing(false);
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard that the text field may have opened.
                    imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
                }
            });
        }
    }



    /**
     * Entry point for guarded actions: nothing runs until the correct word is submitted.
     */
    public void checkForCorrectPassword(Bundle bundle) {
        setGuardBundle(bundle);
        setParentGuardShowing(true);
    }

    private void setGuardBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    // here is where you are going to put every link that has a parent guard
    // attached to it.
    public void processCallbackAction(Bundle bundle) {
        // A bundle without an ACTION entry is ignored.
        if (bundle.get(ACTION) != null) {
            switch ((Action) bundle.getSerializable(ACTION)) {
                case BUY_ISSUE:
                    // The issue is looked up by the long id stored under ISSUE_IDENTIFIER and
                    // handed to MainActivity's store helper.
                    Issue issue = OrmLiteIssueDAO.getInstance().getIssue(bundle.getLong(ISSUE_IDENTIFIER));
                    ((MainActivity) activity).storeUtilities.buyIssue(activity, issue);
                    setParentGuardShowing(false);
                    break;
                case BUY_SUBSCRIPTION:
                    ((MainActivity) activity).storeUtilities.buySubscription(activity, bundle.getString(SUB_IDENTIFIER));
                    break;
                // RendererActivity reads the link under the key "URL", while MainActivity reads
                // URI_STRING; both checks run, so only the one matching the host applies.
                case LINK:
                    if (activity instanceof RendererActivity) {
                        ((RendererActivity) activity).processLink(bundle.getString("URL"));
                    }

                    if (activity instanceof MainActivity) {

                        String storeUri = bundle.getString(URI_STRING).toLowerCase();

                        if(storeUri.contains("market://")) {
                            goToPlayStore(storeUri);
                        }

                        if(storeUri.toLowerCase().contains("amzn://")) {
                            goToAmazonStore(storeUri);
                        }
                    }
                    break;
                // Only a RendererActivity host navigates; other hosts ignore this action.
                case URI:
                    if (activity instanceof RendererActivity) {
                        URIHelper.getInstance().goToPage(activity, bundle.getString(URI_STRING));
                    }
                    break;

                case NEWSLETTER:
                    ((MainActivity) activity).showDataCaptureScreen(false);
                    break;

                case REFRESH:
                    ((MainActivity) activity).refreshStorefrontPrices("process callback action");
                    break;
                case RESTORE:
                    ((MainActivity) activity).storeUtilities.RestorePurchases(true);
                    //Todo: Localize this line
                    Toast.makeText(activity, "Purchases will be restored.", Toast.LENGTH_SHORT).show();
                    break;
                case EXIT:
                    activity.finish();
                    break;

                // The page URL comes from the bundle's "url" entry, whereas PRIVACY always uses
                // the privacy_policy_url string resource.
                case SUPPORT:
                    Intent support = new Intent(activity, SimpleWebView.class);
                    support.putExtra("url", bundle.getString("url"));
                    activity.startActivityForResult(support, 0);
                    break;

                case PRIVACY:
                    Intent privacy = new Intent(activity, SimpleWebView.class);
                    privacy.putExtra("url", activity.getString(R.string.privacy_policy_url));
                    activity.startActivityForResult(privacy, 0);
                    break;
                case SUBSCRIPTION:
                    // The subscription is found by the int order number stored under
                    // BUTTON_IDENTIFIER; when none matches, nothing is bought.
                    Subscription sub = OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithOrderNumber(bundle.getInt(BUTTON_IDENTIFIER));
                    if (sub != null) {
                        ((MainActivity) activity).buySubscription(sub.getSubscriptionSku());
                    }
                    break;
            }
        }
    }

    private void goToPlayStore(String storeUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(activity != null) {
                if (MainActivity.deviceType.equals("android")) {
                    activity.startActivity(intent);
                }
            }
        }
    }

    private void goToAmazonStore(String storeUri){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(activity != null ) {
                if(MainActivity.deviceType.equals("kindle")) {
                    activity.startActivity(intent);
                }
            }
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Public method to show or hide the parent guard view
     */
    public void setParentGuardShowing(boolean show) {
        // bringToFront raises the overlay above its siblings so it covers them.
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.bringToFront();


        } else {
            // INVISIBLE keeps the view's layout space, unlike GONE, and the touch-blocking
            // listener does not receive touches while it is hidden.
            view.setVisibility(View.INVISIBLE);
        }
    }

}
