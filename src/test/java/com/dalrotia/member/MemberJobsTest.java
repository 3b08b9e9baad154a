/*
 * Runs the member flows end to end: log in, five-step registration, lost password, changes of
 * password, email and phone, log-out, and each screen's refusal of bad input. Every flow starts at
 * the main screen's first menu item, then moves by clicking buttons and following the activity
 * that each click starts. The accounts live in server.accounts, which the tests seed and inspect,
 * and the login state lives in Config. Results on the server arrive asynchronously, so alerts and
 * stored values are polled with waitFor. Before each test the user is logged out, the accounts are
 * cleared and a fresh main screen is built.
 */
package com.dalrotia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.ui.CheckPasswordActivity;
import com.dalrotia.member.ui.DalrotiaLoginActivity;
import com.dalrotia.member.ui.LoginedMainActivity;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.util.MD5;
import com.dalrotia.netfilter.AppTestBase;
import com.dalrotia.netfilter.MainActivity;
import com.dalrotia.netfilter.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The member jobs, from the main screen's "member" menu item against the stand-in sign-in service. */
public class MemberJobsTest extends AppTestBase {

	/**
	 * The hash of the device IMEI, which ties a seeded account to this phone. Registration and the
	 * password-reset flows look up accounts on this phone by this value.
	 */
	private static final String MD5_IMEI = MD5.getMD5(IMEI.getBytes());
	private MainActivity main;

	@Before
	public void openMainScreen() {
		// Both resets are needed so that openMember reaches the login screen and no account is
		// left over from an earlier test.
		Config.setLogined(false);
		server.accounts.clear();
		main = startToMain().get();
	}

	private void seedAccount(String name, String password) {
		seedAccount(name, password, MD5_IMEI);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Menu item 0 of the main screen starts DalrotiaLoginActivity. When the user is already logged
	 * in, that screen hands off to LoginedMainActivity, which the caller then follows.
	 */
	private Activity openMember() {
		shadowOf(main).clickMenuItem(0);
		return follow(DalrotiaLoginActivity.class);
	}

	private String str(int id) {
		return app.getString(id);
	}

	@Test
	public void logIn() {
		// The seeded account supplies the profile values that are checked below: integral 10, a
		// mail.example address and phone 13800000000.
		seedAccount("alice", "secret1");
		Activity login = openMember();
		type(login, R.id.UserNameEditText, "alice");
		type(login, R.id.PasswordEditText, "wrong!!");
		login.findViewById(R.id.SubmitLoginButton).performClick();
		// A wrong password leaves the user on the login screen with the login-error alert. The
		// correct password typed next into the same screen then succeeds.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(str(R.string.member_login_error)));

		type(login, R.id.PasswordEditText, "secret1");
		login.findViewById(R.id.SubmitLoginButton).performClick();
		LoginedMainActivity logined = follow(LoginedMainActivity.class);
		assertEquals("alice", text(logined, R.id.UserNameTextView));
		assertEquals("10", text(logined, R.id.IntegralTextView));
		assertEquals("alice@mail.example", text(logined, R.id.EmailTextView));
		assertEquals("13800000000", text(logined, R.id.PhoneNumberTextView));

		// Now that the user is logged in, the login screen finishes at once and forwards to the
		// profile screen instead of asking for credentials again.
		assertTrue(openMember().isFinishing());
		follow(LoginedMainActivity.class);
	}

	@Test
	public void registerInFiveSteps() {
		Activity login = openMember();
		login.findViewById(R.id.NewUserNameButton).performClick();
		Activity step1 = follow(com.dalrotia.member.ui.RegActivity_Step_1.class);
		type(step1, R.id.NewUserNameEditText, "bob");
		step1.findViewById(R.id.RegisterNextButton).performClick();
		Activity step2 = follow(com.dalrotia.member.ui.RegActivity_Step_2.class);
		type(step2, R.id.NewPasswordEditText, "bobpass");
		type(step2, R.id.NewRePasswordEditText, "bobpass");
		step2.findViewById(R.id.NextRegisterButton).performClick();
		Activity step3 = follow(com.dalrotia.member.ui.RegActivity_Step_3.class);
		type(step3, R.id.PhoneNumberEditText, "13912345678");
		step3.findViewById(R.id.NextRegisterButton).performClick();
		Activity step4 = follow(com.dalrotia.member.ui.RegActivity_Step_4.class);

		// Going back from step 4 must return to step 3 with the phone number still filled in, and
		// moving forward again reaches a new step 4.
		step4.findViewById(R.id.UpRegisterButton).performClick();
		Activity back3 = follow(com.dalrotia.member.ui.RegActivity_Step_3.class);
		assertEquals("13912345678", text(back3, R.id.PhoneNumberEditText));
		back3.findViewById(R.id.NextRegisterButton).performClick();
		step4 = follow(com.dalrotia.member.ui.RegActivity_Step_4.class);

		type(step4, R.id.EmailEditText, "bob@mail.example");
		step4.findViewById(R.id.NextRegisterButton).performClick();
		Activity step5 = follow(com.dalrotia.member.ui.RegActivity_Step_5.class);
		step5.findViewById(R.id.RegisterOkButton).performClick();
		LoginedMainActivity logined = follow(LoginedMainActivity.class);
		assertEquals("bob", text(logined, R.id.UserNameTextView));
		assertEquals("bob@mail.example", text(logined, R.id.EmailTextView));
		assertEquals("13912345678", text(logined, R.id.PhoneNumberTextView));
		// The server stores the MD5 hex of the password, not the typed text.
		assertEquals(MD5.getMD5("bobpass".getBytes()), server.accounts.get("bob").password);
	}

	@Test
	public void registeringAgainOnThisPhoneOffersTheRetryWhichReplacesTheAccount() {
		seedAccount("old", "oldpass");
		// Step 4 is opened directly, with the extras that the earlier steps pass along. Because
		// "old" is already registered on this IMEI, the server refuses the registration with the
		// register-error alert.
		Intent intent = new Intent(app, com.dalrotia.member.ui.RegActivity_Step_4.class)
				.putExtra("username", "carol").putExtra("password", "carolpw").putExtra("phonenumber", "13700000000");
		openMember();
		Activity step4 = Robolectric.buildActivity(com.dalrotia.member.ui.RegActivity_Step_4.class, intent).setup().get();
		step4.findViewById(R.id.NextRegisterButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(str(R.string.member_register_error)));
		// The alert's positive button retries the registration. The retry replaces the phone's
		// account, so "carol" exists afterwards and "old" is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(com.dalrotia.member.ui.RegActivity_Step_5.class);
		assertTrue(server.accounts.containsKey("carol"));
		assertTrue(!server.accounts.containsKey("old"));
	}

	@Test
	public void lostPassword() {
		seedAccount("dave", "davepw1");
		Activity login = openMember();
		login.findViewById(R.id.LostPasswordButton).performClick();
		Activity lost = follow(com.dalrotia.member.ui.LostPasswordActivity.class);
		type(lost, R.id.UserNameEditText, "dave");
		// An address that does not match the account's email gives the email-error alert. The
		// matching address then gives the success message formatted with that address.
		type(lost, R.id.EmailEditText, "other@mail.example");
		lost.findViewById(R.id.SendPasswordButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(str(R.string.member_email_error)));
		type(lost, R.id.EmailEditText, "dave@mail.example");
		lost.findViewById(R.id.SendPasswordButton).performClick();
		waitFor(() -> latestAlert().equals(app.getString(R.string.member_email_success, "dave@mail.example")));
	}

	/** Logs in as a seeded user and opens the check-password screen for the given change. */
	private Activity checkPasswordFor(int button, String password) {
		seedAccount("erin", "erinpw1");
		// Storing the username and setting the logged-in flag makes openMember skip the login
		// screen and go straight to the profile screen.
		UserPreference.setUsername(app, "erin");
		Config.setLogined(true);
		openMember();
		LoginedMainActivity logined = follow(LoginedMainActivity.class);
		logined.findViewById(button).performClick();
		CheckPasswordActivity check = follow(CheckPasswordActivity.class);
		type(check, R.id.OldPasswordEditText, password);
		check.findViewById(R.id.SubmitPasswordButton).performClick();
		return check;
	}

	@Test
	public void changePasswordEmailAndPhone() {
		checkPasswordFor(R.id.ModifyPasswordButton, "erinpw1");
		Activity modify = follow(com.dalrotia.member.ui.ModifyPasswordActivity.class);
		type(modify, R.id.NewPasswordEditText, "newpass");
		type(modify, R.id.NewRePasswordEditText, "newpass");
		modify.findViewById(R.id.SubmitPasswordButton).performClick();
		// Polled because the new password, hashed with MD5, reaches the server only after the
		// screen's request completes.
		waitFor(() -> MD5.getMD5("newpass".getBytes()).equals(server.accounts.get("erin").password));

		Activity check = checkPasswordFor(R.id.ModifyEmailButton, "erinpw1");
		Activity email = follow(com.dalrotia.member.ui.ModifyEmailActivity.class);
		type(email, R.id.NewEmailEditText, "erin@new.example");
		email.findViewById(R.id.NewEmailButton).performClick();
		// The new email is written to UserPreference only once the server accepts it, and the
		// server copy is checked as well.
		waitFor(() -> "erin@new.example".equals(UserPreference.getEmail(app)));
		assertEquals("erin@new.example", server.accounts.get("erin").email);

		checkPasswordFor(R.id.ModifyPhoneButton, "erinpw1");
		Activity phone = follow(com.dalrotia.member.ui.ModifyUserPhoneActivity.class);
		type(phone, R.id.NewPhoneEditText, "13511112222");
		phone.findViewById(R.id.NewPhoneButton).performClick();
		waitFor(() -> "13511112222".equals(UserPreference.getPhoneNumber(app)));
		// A freshly built profile screen reads the email and phone from preferences, which shows
		// that both changes were stored locally.
		LoginedMainActivity shown = Robolectric.buildActivity(LoginedMainActivity.class).setup().get();
		assertEquals("erin@new.example", text(shown, R.id.EmailTextView));
		assertEquals("13511112222", text(shown, R.id.PhoneNumberTextView));

		// A refused change is shown, and the screen closes on OK.
		server.accounts.clear();
		Activity refused = open(com.dalrotia.member.ui.ModifyUserPhoneActivity.class, new Intent());
		type(refused, R.id.NewPhoneEditText, "13522223333");
		refused.findViewById(R.id.NewPhoneButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(str(R.string.member_modify_phone_error)));
		// The refusing screen stays open until the alert's OK button is pressed, and only then
		// finishes.
		assertFalse(refused.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> refused.isFinishing());
	}

	@Test
	public void aWrongOldPasswordIsRefused() {
		checkPasswordFor(R.id.ModifyEmailButton, "notmine");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(str(R.string.member_check_old_password_error)));
	}

	@Test
	public void closeAllAppRestartsThePackageOnOk() {
		// Shows the log-out alert. OK then kills the package's background processes, and kills
		// this process as well.
		ActivityUtil.closeAllApp(main, "com.dalrotia.netfilter");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.member_login_out), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals("com.dalrotia.netfilter", shadowOf(am).getBackgroundPackage());
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Clicks the button and expects the screen's alert with that string. */
	private void refuses(Activity a, int button, int message) {
		a.findViewById(button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && latestAlert().equals(str(message)));
		// Dismissing the alert leaves the screen ready for the next input and the next refusal.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	@Test
	public void theScreensRefuseBadInput() {
		seedAccount("taken", "takenpw");
		Activity login = openMember();
		// Pressing submit with empty fields is refused for the missing username before anything is
		// sent.
		refuses(login, R.id.SubmitLoginButton, R.string.member_username_null);

		Activity step1 = open(com.dalrotia.member.ui.RegActivity_Step_1.class, new Intent());
		refuses(step1, R.id.RegisterNextButton, R.string.member_username_is_null);
		// A name made of the escaped characters is refused with member_username_is_chinese. A name
		// that is already registered is refused with member_username_repeat.
		type(step1, R.id.NewUserNameEditText, "\u7528\u6237");
		refuses(step1, R.id.RegisterNextButton, R.string.member_username_is_chinese);
		type(step1, R.id.NewUserNameEditText, "taken");
		refuses(step1, R.id.RegisterNextButton, R.string.member_username_repeat);

		Activity step2 = open(com.dalrotia.member.ui.RegActivity_Step_2.class, new Intent());
		refuses(step2, R.id.NextRegisterButton, R.string.member_password_null);
		type(step2, R.id.NewPasswordEditText, "abc");
		type(step2, R.id.NewRePasswordEditText, "abc");
		// Three matching characters are too short. Seven characters that differ in the last one
		// fail member_password_homology, which shows the length check passes at seven.
		refuses(step2, R.id.NextRegisterButton, R.string.member_password_length_error);
		type(step2, R.id.NewRePasswordEditText, "abcdefg");
		type(step2, R.id.NewPasswordEditText, "abcdefh");
		refuses(step2, R.id.NextRegisterButton, R.string.member_password_homology);
		type(step2, R.id.NewPasswordEditText, "abcdef\u5bc6");
		type(step2, R.id.NewRePasswordEditText, "abcdef\u5bc6");
		// Passwords that contain the escaped character are refused even when both fields match.
		refuses(step2, R.id.NextRegisterButton, R.string.member_password_is_chinese);

		Activity step3 = open(com.dalrotia.member.ui.RegActivity_Step_3.class, new Intent());
		refuses(step3, R.id.NextRegisterButton, R.string.member_phone_number_is_null);
		type(step3, R.id.PhoneNumberEditText, "12345");
		// "12345" is not a valid phone number, while the 11-digit numbers starting with 13 used in
		// the other tests pass.
		refuses(step3, R.id.NextRegisterButton, R.string.member_phone_number_format_error);
		// With anti-lost off, the number is not checked.
		Config.setAntiLostFlag(false);
		try {
			// Drains the queue of started activities, so the assertion below sees only the
			// activity started by this click.
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
			step3.findViewById(R.id.NextRegisterButton).performClick();
			assertEquals(com.dalrotia.member.ui.RegActivity_Step_4.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Config.setAntiLostFlag(true);
		}

		Activity step4 = open(com.dalrotia.member.ui.RegActivity_Step_4.class, new Intent());
		type(step4, R.id.EmailEditText, "not-an-address");
		refuses(step4, R.id.NextRegisterButton, R.string.member_email_format_error);

		Activity lost = open(com.dalrotia.member.ui.LostPasswordActivity.class, new Intent());
		type(lost, R.id.UserNameEditText, "");
		refuses(lost, R.id.SendPasswordButton, R.string.member_username_is_null);
		type(lost, R.id.UserNameEditText, "taken");
		// With a username but an empty email, the screen asks for the email.
		refuses(lost, R.id.SendPasswordButton, R.string.member_eamil_is_not_null);
		type(lost, R.id.EmailEditText, "taken.mail.example");
		refuses(lost, R.id.SendPasswordButton, R.string.member_email_format_error);

		Activity password = open(com.dalrotia.member.ui.ModifyPasswordActivity.class, new Intent());
		refuses(password, R.id.SubmitPasswordButton, R.string.member_password_null);
		type(password, R.id.NewPasswordEditText, "abcdefg");
		type(password, R.id.NewRePasswordEditText, "abcdefh");
		refuses(password, R.id.SubmitPasswordButton, R.string.member_password_homology);
		// The confirmation is set to "abc" before the password field, so both fields end up equal
		// and only the length check fails.
		type(password, R.id.NewRePasswordEditText, "abcdefg".substring(0, 3));
		type(password, R.id.NewPasswordEditText, "abc");
		refuses(password, R.id.SubmitPasswordButton, R.string.member_password_length_error);

		Activity email = open(com.dalrotia.member.ui.ModifyEmailActivity.class, new Intent());
		refuses(email, R.id.NewEmailButton, R.string.member_email_null);
		type(email, R.id.NewEmailEditText, "nope");
		refuses(email, R.id.NewEmailButton, R.string.member_email_format_error);

		Activity phone = open(com.dalrotia.member.ui.ModifyUserPhoneActivity.class, new Intent());
		type(phone, R.id.NewPhoneEditText, "");
		refuses(phone, R.id.NewPhoneButton, R.string.member_phone_number_is_null);
		// An 11-digit number starting with 2 fails the format check, while 135... is accepted in
		// the modify flow.
		type(phone, R.id.NewPhoneEditText, "23800000000");
		refuses(phone, R.id.NewPhoneButton, R.string.member_phone_number_format_error);
	}
}
