/*
 * Welcome screen whose three choices each finish the activity with a distinct result code for the
 * caller, set through setResult with no data Intent. shouldShowWelcomeScreen decides from two
 * stored preferences whether this screen is due, and it records both as shown on every call.
 */
package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;

public class WelcomeLoginActivity extends Activity {
	private static final String TAG = "IMCReader.Welc";
    private Button newUserButton;
    private Button subscriberButton;
    private TextView nonDsbSubscriber;
    
    /**
     * Returned as the activity's result code itself, not inside an Intent.
     */
    public static final int WELCOME_LOGIN_NEWUSER = 1;
    public static final int WELCOME_LOGIN_SUBSCRIBER = 2;
    public static final int WELCOME_LOGIN_NON_DSB_SUBSCRIBER = 3;
    
	@Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_welcome_login);
                        
        // New user button
        newUserButton = (Button) findViewById(R.id.welcome_login_newuser_button);
        newUserButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
        	   setResult(WELCOME_LOGIN_NEWUSER);
        	   finish();
           }
        });
        
        // Already subscribed
        subscriberButton = (Button) findViewById(R.id.welcome_login_subscriber_button);
        subscriberButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
        	   setResult(WELCOME_LOGIN_SUBSCRIBER);
        	   finish();
           }
        });
        
        // Non-DSB subscriber
        nonDsbSubscriber = (TextView) findViewById(R.id.welcome_login_non_dsb_subscriber_button);
        nonDsbSubscriber.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
        	   setResult(WELCOME_LOGIN_NON_DSB_SUBSCRIBER);
        	   finish();
           }
        });
    }
    
    /**
     * Returns true only when neither a data-capture timestamp nor the welcome flag is stored yet.
     * It then writes both, so a second call returns false: call it once and act on the result.
     */
    public static boolean shouldShowWelcomeScreen() {
    	boolean dataCaptureShown = false;
    	// A stored empty string counts as not shown.
    	if (OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("datacapturelastshown") != null && !OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("datacapturelastshown").isEmpty()) {
    		dataCaptureShown = true;
    	}
    	
    	boolean welcomeScreenShown = OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("welcomescreenshown");
    	boolean shouldShow = !dataCaptureShown && !welcomeScreenShown;
    	
    	Log.i(TAG, "Should show welcome screen: " + shouldShow + " (DC shown: " + dataCaptureShown + " WS shown: " + welcomeScreenShown + ")");
    	
    	OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("datacapturelastshown", "" + System.currentTimeMillis());
    	OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("welcomescreenshown", true);
    	
    	return shouldShow;
    }
	
}
