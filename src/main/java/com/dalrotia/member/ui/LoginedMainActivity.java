/*
 * Shows the saved member name, integral, email and phone from UserPreference, and offers buttons
 * to change password, email or phone. Each change button opens CheckPasswordActivity with a "flag"
 * extra ("1" password, "3" phone, "2" email) that tells it which screen to open once the password
 * is verified. The text views are filled in onCreate and again in every onResume, so values saved
 * by the modify screens appear when the user comes back.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.netfilter.R;

/**
 * Shows the logged-in member's data.
 *
 */
public class LoginedMainActivity extends Activity {
    /** TAG. */
	private final String TAG = "LoginedMainActivity";
    /** mReturnLoginedButton. */
    private Button mReturnLoginedButton;
    /** mModifyPasswordButton. */
    private Button mModifyPasswordButton;
    /** mModifyEmailButton. */
    private Button mModifyEmailButton;
    /** mModifyPhoneButton. */
    private Button mModifyPhoneButton;
    /** mUserNameTextView. */
    private TextView mUserNameTextView;
    /** mIntegralTextView. */
    private TextView mIntegralTextView;
    /** mEmailTextView. */
    private TextView mEmailTextView;
    /** mPhoneNumberTextView. */
    private TextView mPhoneNumberTextView;
    /** mModifyPasswordListener. */
    private final View.OnClickListener mModifyPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Must match the values CheckPasswordActivity tests; "1" leads to
            // ModifyPasswordActivity.
            bundle.putString("flag", "1");
            intent.putExtras(bundle);
            intent.setClass(LoginedMainActivity.this, CheckPasswordActivity.class);
            startActivity(intent);
        };
    };
    /** mModifyPhoneListener. */
    private final View.OnClickListener mModifyPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("flag", "3");
            intent.putExtras(bundle);
            intent.setClass(LoginedMainActivity.this, CheckPasswordActivity.class);
            startActivity(intent);
        };
    };
    /** mModifyEmailListener. */
    private final View.OnClickListener mModifyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("flag", "2");
            intent.putExtras(bundle);
            intent.setClass(LoginedMainActivity.this, CheckPasswordActivity.class);
            startActivity(intent);
        };
    };
    /** returnLoginedListener. */
    private final View.OnClickListener returnLoginedListener = new View.OnClickListener() {
        // Finishing returns to whatever activity started this one.
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView
        setContentView(R.layout.logined_main);
        // mModifyPassword
        mModifyPasswordButton = (Button) findViewById(R.id.ModifyPasswordButton);
        // mModifyPassword listener
        mModifyPasswordButton.setOnClickListener(mModifyPasswordListener);

        // mModifyEmailButton
        mModifyEmailButton = (Button) findViewById(R.id.ModifyEmailButton);
        // mModifyEmailButton listener
        mModifyEmailButton.setOnClickListener(mModifyEmailListener);

        // mModifyPhoneButton
        mModifyPhoneButton = (Button) findViewById(R.id.ModifyPhoneButton);
        // mModifyPhoneButton listener
        mModifyPhoneButton.setOnClickListener(mModifyPhoneListener);
        // mReturnLoginedButton
        mReturnLoginedButton = (Button) findViewById(R.id.ReturnLoginedButton);
        // mReturnLoginedButton listener
        mReturnLoginedButton.setOnClickListener(returnLoginedListener);
        // user name
        mUserNameTextView = (TextView) findViewById(R.id.UserNameTextView);
        // user integral
        mIntegralTextView = (TextView) findViewById(R.id.IntegralTextView);
        // user email
        mEmailTextView = (TextView) findViewById(R.id.EmailTextView);
        // user phone number
        mPhoneNumberTextView = (TextView) findViewById(R.id.PhoneNumberTextView);
        // The text views must be looked up before this call, since it writes to all four.
        setIntentData();
        

    }

    /**
     * setIntentData.
     */
    private void setIntentData() {

    	mUserNameTextView.setText(UserPreference.getUsername(this));
    	mIntegralTextView.setText(UserPreference.getUserIntegral(this));

        // Email display cases: null or an empty string show nothing, the literal text "null" shows
        // a single space, and anything else is shown as is. An email never saved comes back from
        // getEmail as " ", which is not empty, so it reaches the third branch and shows that
        // single space.
        String email =UserPreference.getEmail(this);
        Log.d(TAG, "emial is "  + email);
        if (email == null) {
            mEmailTextView.setText("");
        }else if (email.equals("null")) {
            mEmailTextView.setText(" ");
		}else if (!email.equals("")){
		    mEmailTextView.setText(email);
        }
        else {
			Log.d(TAG, "emial is cccc "  + email);
			mEmailTextView.setText("");
		}

        // getPhoneNumber returns an empty string when no number is saved; both branches then have
        // the same effect, showing the saved number or nothing.
        String phoneNumber = UserPreference.getPhoneNumber(this);


		if (!phoneNumber.equals("")) {
			mPhoneNumberTextView.setText(phoneNumber);
		}else {
			mPhoneNumberTextView.setText("");
		}

    }

    @Override
	protected void onResume() {
    	// Picks up changes committed to UserPreference while this activity was paused, such as
    	// ModifyEmailActivity's new email. On first launch onResume follows onCreate, so the views
    	// are filled twice.
    	setIntentData();
		super.onResume();
		Log.d(TAG, "onResume called");
	}
}
