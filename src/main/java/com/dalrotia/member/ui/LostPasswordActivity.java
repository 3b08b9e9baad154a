/*
 * Lets a member ask the server to send a lost password to an email address. The username field is
 * prefilled from UserPreference, read through a friend app's Context when Util.getFriendContext
 * returns one and otherwise from this app's own preferences. Send validates both fields and the
 * email format, shows a progress dialog and runs run() on a new thread. run() calls
 * MpApi.forgetMemberPassword and posts 1 for success or 0 for any failure to the handler, which
 * closes the dialog and shows the matching message.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

/**
 * LostPassword.
 *
 */
public class LostPasswordActivity extends Activity implements Runnable {
  private ProgressDialog pd;

  // email
  private EditText mEmailEditText;
  // username
  private EditText mUserNameEditText;
  private final String TAG = "LostPasswordActivity";
  String result = "";
  Button returnLoginButton;
  Button sendPasswordButton;
  View.OnClickListener returnLoginListener;
  View.OnClickListener sendPasswordListener;
  /**
   * Set by run() only on success, before message 1 is posted, and read by the handler to fill in
   * the success text.
   */
  private String sentEmail = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setContentView
    setContentView(R.layout.lost_password);
    // mEmailEditText
    mEmailEditText = (EditText) findViewById(R.id.EmailEditText);
    // mUserNameEditText
    mUserNameEditText = (EditText) findViewById(R.id.UserNameEditText);
    // widget
    initWidget();

    returnLoginButton.setOnClickListener(returnLoginListener);
    sendPasswordButton.setOnClickListener(sendPasswordListener);

    // isFriendApp
    setInitValue();

  }

  /**
   * setInitValue.
   * if is running as a friend
   * get the username from logined data
   */
  private void setInitValue() {
    // isFriendApp
    // get the username which sent from a friend app
    String username = "";
    // get FriendContext
    Context friendContext = Util.getFriendContext(this);
    // A non-null friend Context means the username is read from that Context's preferences instead
    // of this app's.
    if (friendContext != null) {
      username = UserPreference.getUsername(friendContext);
    } else {
      username = UserPreference.getUsername(this);
    }

    // fill in the username if known
    if (username != null && !username.equals("")) {
      //set username
      mUserNameEditText.setText(username);
    }
  }

  /**
   * widget.
   */
  public void initWidget() {
    // returnLoginButton
    returnLoginButton = (Button) findViewById(R.id.ReturnLoginButton);
    // sendPasswordButton
    sendPasswordButton = (Button) findViewById(R.id.SendPasswordButton);

    // returnLoginListener listener
    returnLoginListener = new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    };
    // sendPasswordListener
    sendPasswordListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Checks run in order: username, then email present, then email format. The first failing
        // check shows its alert and nothing is sent.
        if (ActivityUtil.isEmpty(mUserNameEditText)) {
          ActivityUtil.alert(LostPasswordActivity.this, getResources().getString(R.string.member_username_is_null));
        }
        else if (ActivityUtil.isEmpty(mEmailEditText)) {
          ActivityUtil.alert(LostPasswordActivity.this, getResources().getString(R.string.member_eamil_is_not_null));
        } else {
          final String email = mEmailEditText.getText().toString().trim();
          // check email format
          if (!Util.isEmail(email)) {
            ActivityUtil.alert(LostPasswordActivity.this, getResources().getString(R.string.member_email_format_error));
          } else {
            // Indeterminate, non-cancelable dialog; only the handler dismisses it, after run()
            // posts its result.
            pd = ProgressDialog.show(LostPasswordActivity.this, getResources().getString(R.string.member_waiting),
                getResources().getString(R.string.member_send_email), true, false);
            Thread thread = new Thread(LostPasswordActivity.this);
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

      String email = mEmailEditText.getText().toString().trim();
      String username = mUserNameEditText.getText().toString().trim();
      // Both fields are read again from the views here, trimmed the same way as in the listener.
      String result = mp.forgetMemberPassword(username, email);
      Log.d(TAG, " Result is " + result);
      // A null result, any value other than MpApi.SUCCESS_FORGET_MEMBER_PASSWORD, and any
      // exception all collapse into message 0, so the user sees one error message for a network
      // failure and for a rejected username or email.
      if (result != null) {
        if (result.equals(MpApi.SUCCESS_FORGET_MEMBER_PASSWORD)) {
          sentEmail = email;
          handler.sendEmptyMessage(1);
        } else {
          handler.sendEmptyMessage(0);
        }
      } else {
        handler.sendEmptyMessage(0);
      }
    } catch (Exception e) {
      handler.sendEmptyMessage(0);
    }

  }

  /**
   * handle message.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {

      // Dismisses the dialog shown by the send listener before either result dialog is shown.
      pd.dismiss();
      switch(msg.what) {
      case 0:

        new AlertDialog.Builder(LostPasswordActivity.this)
        .setIcon(R.drawable.main_operation)
           .setTitle(getResources().getString(R.string.member_email_send))
        .setMessage(getResources().getString(R.string.member_email_error))
        .setPositiveButton(R.string.member_dialog_button_ok, new DialogInterface.OnClickListener() {
          // OK only closes the dialog; the user stays on this screen and can edit the fields and
          // send again.
          public void onClick(DialogInterface arg0, int arg1) {
            return;
          }
        }).show();
        break;
      case 1:
         String emailFormat = getResources().getString(R.string.member_email_success);
         // String.format substitutes sentEmail into the member_email_success resource, so the
         // message names the address the request was sent to.
         String finalSuccess = String.format(emailFormat, sentEmail);
        new AlertDialog.Builder(LostPasswordActivity.this)
        .setIcon(R.drawable.main_operation).
        setTitle(getResources().getString(R.string.member_email_send))
        .setMessage(finalSuccess)
        .setPositiveButton(R.string.member_dialog_button_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            return;
          }
        }).show();
        break;
      default :
        break;
      }

    }
  };
}
