/*
 * Lets the member replace the account email after CheckPasswordActivity has verified the password.
 * A valid, non-empty address shows a progress dialog and starts run() on a new thread, which sends
 * the address to MpApi.changeEmail. Only on success is the address also saved to UserPreference;
 * the handler then gets 1, or 0 on failure. Either result dialog closes this activity when its OK
 * button is pressed.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

/**
 * Modify email.
 *
 */
public class ModifyEmailActivity extends Activity implements Runnable {

    /** mNewEmailEditText. */
    private EditText mNewEmailEditText;
    /** mNewEmailButton. */
    private Button mNewEmailButton;
    /** mProgressDialog. */
    private ProgressDialog mProgressDialog;
    /** mNewEmailListener. */
    private View.OnClickListener mNewEmailListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView
        setContentView(R.layout.modify_user_email);
        // widget
        initWidget();

        // mNewEmailButton listener
        mNewEmailButton.setOnClickListener(mNewEmailListener);
    }

    /**
     * initWidget.
     */
    public void initWidget() {
        // mNewEmailEditText
        mNewEmailEditText = (EditText) findViewById(R.id.NewEmailEditText);
        // mNewEmailButton
        mNewEmailButton = (Button) findViewById(R.id.NewEmailButton);

        // mNewEmailButton listener
        mNewEmailListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input and a bad format are rejected before any dialog or thread is
                // started.
                if (ActivityUtil.isEmpty(mNewEmailEditText)) {
                    ActivityUtil.alert(ModifyEmailActivity.this, getResources().getString(R.string.member_email_null));
                } else {
                    String inputEmail = mNewEmailEditText.getText().toString().trim();
                    if (!Util.isEmail(inputEmail)) {
                        ActivityUtil.alert(ModifyEmailActivity.this, getResources().getString(R.string.member_email_format_error));
                    } else {


                        // Not cancelable; it stays up until the handler dismisses it at the start
                        // of handleMessage.
                        mProgressDialog = ProgressDialog.show(ModifyEmailActivity.this, getResources().getString(R.string.member_waiting),
                                getResources().getString(R.string.member_send_data), true, false);
                        Thread thread = new Thread(ModifyEmailActivity.this);
                        thread.start();
                    }
                }
            }
        };
    }

    @Override
    public void run() {
        try {
            MpApi mp = MpApi.getAPI();
            // The request carries the value from getPhoneMd5Imei along with the trimmed new
            // address.
            String md5Imei = mp.getPhoneMd5Imei(this);
            String email = mNewEmailEditText.getText().toString().trim();

            String resultTemp = mp.changeEmail(email, md5Imei);
            // A null result makes equals throw a NullPointerException, which the catch below turns
            // into message 0, the same as a rejected change.
            if (resultTemp.equals(MpApi.SUCCESS_CHANGE_EMAIL)) {
            	// The new address is saved locally only after the server reports success;
            	// LoginedMainActivity reads it back from UserPreference in its onResume.
            	UserPreference.setEmail(this, email);
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(0);
        }

    }


    /**
     * handler.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Both codes finish the activity from their OK button, so after either outcome the
            // user must go through the password check again to make another attempt.
            mProgressDialog.dismiss();
            switch (msg.what) {
            case 1:
                new AlertDialog.Builder(ModifyEmailActivity.this)
                .setIcon(R.drawable.main_operation).
                setTitle(getResources().getString(R.string.member_modifyemail))
                .setMessage(getResources().getString(R.string.member_modify_email_success))
                .setPositiveButton(R.string.member_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    	finish();
                    	return;
                    }
                }).show();
                break;
            case 0:
                new AlertDialog.Builder(ModifyEmailActivity.this)
                .setMessage(getResources().getString(R.string.member_modify_email_error))
                .setPositiveButton(getResources().getString(R.string.member_dialog_button_ok), new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog, int which) {
                       finish();
                   }
               }).show();
                break;
            // run() posts only 0 and 1, so this branch is not reached.
            default :
                break;
            }
        }
    };
}
