/*
 * Asks the signed-in member for the current password before letting them change password, email or
 * phone number. The launching intent's "flag" extra ("1", "2" or "3") picks both the title shown
 * and, after a successful check, which modify screen is started. Pressing submit shows a progress
 * dialog and runs run() on a new thread, which checks the password with MpApi. On success run()
 * opens the matching screen and finishes; otherwise it posts an error code to the handler, which
 * dismisses the dialog and shows a message.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

/**
 * Checks the old password before modifying password, email or phone number.
 *
 */
public class CheckPasswordActivity extends Activity implements Runnable {
    /** ERROR_CHECK_PASSWORD. */
    private static final int ERROR_CHECK_PASSWORD = -2;
    /** error_network. */
    private static final int ERROR_NETWORK = -1;
    /** mSubmitPasswordButton. */
    private Button mSubmitPasswordButton;
    /** mTitleTextView. */
    private TextView mTitleTextView;
    /** mOldPasswordEditText. */
    private EditText mOldPasswordEditText;
    /** mProgressDialog. */
    private ProgressDialog mProgressDialog;
    /** mUpButton. */
    private Button mUpButton;
    /** flag. */
    String flag = "1";
    /** mSubmitPasswordListener.  */
    View.OnClickListener mSubmitPasswordListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView
        setContentView(R.layout.check_password);
        // widget
        initWidget();

        mSubmitPasswordButton.setOnClickListener(mSubmitPasswordListener);
        // mUpButton
        mUpButton = (Button) findViewById(R.id.UpRegisterButton);
        // mUpButton listener
        mUpButton.setOnClickListener(mUpRegisterListener);
        // The caller must put a "flag" string in the extras; LoginedMainActivity sends "1" for
        // password, "2" for email and "3" for phone. Any other value leaves the layout's default
        // title, and a successful check then starts no screen.
        flag = getIntent().getExtras().getString("flag");
        if (flag.equals("1")) {
            String modifyPassword = getResources().getString(R.string.member_modifypassword);
            mTitleTextView.setText(modifyPassword);

        } else if (flag.equals("2")) {
            String modifyEmail = getResources().getString(R.string.member_modifyemail);
            mTitleTextView.setText(modifyEmail);

        } else if (flag.equals("3")) {
            String modifyPhone = getResources().getString(R.string.member_modifyphone);
            mTitleTextView.setText(modifyPhone);

        }

    }

    /**
     * initWidget.
     */
    public void initWidget() {
        // SubmitPasswordButton
        mSubmitPasswordButton = (Button) findViewById(R.id.SubmitPasswordButton);
        // OldPasswordEditText
        mOldPasswordEditText = (EditText) findViewById(R.id.OldPasswordEditText);
        // Title_TextView
        mTitleTextView = (TextView) findViewById(R.id.Title_TextView);

        // mSubmitPasswordListener
        mSubmitPasswordListener = new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field is rejected here without starting the background thread or the
                // progress dialog.
                if (ActivityUtil.isEmpty(mOldPasswordEditText)) {
                    ActivityUtil.alert(CheckPasswordActivity.this, getResources().getString(R.string.member_old_password_null));

                } else {
                    // The dialog is not cancelable, so it stays up until run() or the handler
                    // dismisses it.
                    mProgressDialog = ProgressDialog.show(CheckPasswordActivity.this, getResources().getString(R.string.member_waiting),
                            getResources().getString(R.string.member_check_old_password), true, false);

                    Thread thread = new Thread(CheckPasswordActivity.this);
                    thread.start();
                }
            }
        };
    }

    /**
     * handler.
     */
    private Handler handler = new Handler() {
        // Runs on the thread that created the handler and receives only the two error codes posted
        // by run(); it clears mProgressDialog so a later submit starts with a fresh one.
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String text = "";
            switch(msg.what) {
                case ERROR_CHECK_PASSWORD:
                    text = getResources().getString(R.string.member_check_old_password_error);
                    // dialog,confirm
                   showDialog(text);
                    break;
                case ERROR_NETWORK:
                    text = getResources().getString(R.string.member_network_error);
                    // dialog,confirm
                    showDialog(text);
                    break;
                // run() posts no other code, so this branch does nothing.
                default:
                    break;
            }

        }
    };

    /**
     * upRegisterListener.
     */
    private View.OnClickListener mUpRegisterListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Executed on the worker thread started by the submit listener. The check sends the trimmed
     * typed password together with the value from getPhoneMd5Imei.
     */
    @Override
    public void run() {
        try {
            MpApi mp = MpApi.getAPI();
            String oldPassword = mOldPasswordEditText.getText().toString().trim();
            String md5Imei = mp.getPhoneMd5Imei(this);
            String resultTemp = mp.checkPassword(oldPassword, md5Imei);

            // A null result is treated as a network failure, and any non-null result other than
            // MpApi.SUCCESS_CHECK_PASSWORD as a wrong password.
            if (resultTemp != null) {
                // dismiss progressDialog
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (resultTemp.equals(MpApi.SUCCESS_CHECK_PASSWORD)) {
                    // finish() removes this screen, so backing out of the modify screen returns to
                    // the member page rather than to the password prompt.
                    if ("1".equals(flag)) {
                        Intent intent = new Intent(this, ModifyPasswordActivity.class);
                        startActivity(intent);
                        finish();
                    } else if ("2".equals(flag)) {
                        Intent intent = new Intent(this, ModifyEmailActivity.class);
                        startActivity(intent);
                        finish();
                    } else if ("3".equals(flag)) {
                        Intent intent = new Intent(this, ModifyUserPhoneActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    handler.sendEmptyMessage(ERROR_CHECK_PASSWORD);
                }
            } else {
                // thread return null ,then network is error
                handler.sendEmptyMessage(ERROR_NETWORK);
            }
        } catch (Exception e) {
            // Any exception thrown while checking is reported the same way as a null result.
            handler.sendEmptyMessage(ERROR_NETWORK);
        }
    }


    /**
     * show dialog.
     * @param text text
     */
    public void showDialog(String text) {
        // The OK button's listener is empty; the dialog simply closes and the user stays on this
        // screen to try again.
        new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(this.getResources().getString(R.string.member_dialog_button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }
}
