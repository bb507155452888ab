/*
 * Builds, in code, a centred screen with one message and a Close button. The message comes from
 * the "error_message" int extra, matched against the MESSAGE_ codes; any other value gets the
 * generic text. "error_type" is only logged. Close finishes the activity and returns to the screen
 * that started it.
 */
package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Error screen started with the int extras "error_type" and "error_message"; the message code
 * picks the text. The user closes it.
 */
public class ErrorFeedbackHandler extends Activity {

    private static final String TAG = "IMCReader.ErrFb";

    /**
     * Request code that callers pass to startActivityForResult. This class sets no result of its
     * own.
     */
    public static final int ERROR_FEEDBACK_REQUEST = 301;

    /**
     * Codes matched in onCreate. Any value without a case here, such as 2, falls to the default
     * text.
     */
    public static final int MESSAGE_NO_NETWORK = 1;
    public static final int MESSAGE_PAGE_NOT_LOADED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int errorType = getIntent().getIntExtra("error_type", 0);
        // A missing extra reads as 0, which matches no case and so shows the generic message.
        int errorMessage = getIntent().getIntExtra("error_message", 0);
        Log.w(TAG, "Showing error (type " + errorType + ", message " + errorMessage + ")");

        TextView messageView = new TextView(this);
        switch (errorMessage) {
            case MESSAGE_NO_NETWORK:
                messageView.setText("There is a problem connecting to the internet. Please try again later.");
                break;
            case MESSAGE_PAGE_NOT_LOADED:
                messageView.setText("The page could not be loaded. Please try again later.");
                break;
            default:
                messageView.setText("Something went wrong. Please try again later.");
                break;
        }

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(messageView);
        layout.addView(closeButton);
        setContentView(layout);
    }
}
