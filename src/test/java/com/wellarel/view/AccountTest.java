/*
 * Drives the account screens from the launcher, through both splashes, to login. It then exercises
 * registering, password login, auto-login on the next start, WeChat login, password reset and
 * change, profile editing, and log off. The helpers type straight into fields, fill dialogs, fetch
 * SMS codes from the SMSSDK code map, and hold back the SMS check's answer. logsIn asks the server
 * directly, so a test can prove what was or was not saved there without going through any screen.
 * Each test uses its own phone number, so accounts left on the server by one test cannot change
 * another.
 */
package com.wellarel.view;

import static com.wellarel.social.CommunityTest.await;
import static com.wellarel.social.CommunityTest.jpeg;
import static com.wellarel.social.CommunityTest.session;
import static com.wellarel.social.CommunityTest.upload;
import static com.wellarel.testing.AppHarness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;
import com.wellarel.core.db.UserInfo;
import com.wellarel.utils.SPUtils;
import com.wellarel.testing.AppHarness;
import com.wellarel.view.main.DazaMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

/** Issue 7's account jobs (and issue 5's register-then-login), driven from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void boot() throws Exception {
		AppHarness.boot();
		// SMSSDK.handlers is static and outlives each test, so a blocking handler left behind by a
		// failed cancelCodeCheck would otherwise hold up later tests.
		SMSSDK.handlers.clear();
	}

	/** The launcher, the two splash screens, then the login screen. */
	static LoginActivity toLogin() throws Exception {
		AppHarness.launch();
		// Waiting 1.5 s lets the first splash's timer start the second splash; the second wait
		// does the same for the login screen. The cast fails if anything but LoginActivity comes
		// next.
		AppHarness.idleFor(1500);
		AppHarness.next();
		AppHarness.idleFor(1500);
		return (LoginActivity) AppHarness.next();
	}

	/**
	 * Sets the text directly, with no key events, so only listeners that watch the text itself see
	 * the change.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(int id) {
		// Reads the app's own string, so assertions match whatever locale Robolectric runs under.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Types into the text field of the latest view_dialog2 dialog and presses OK. */
	static void answer(String text) {
		// Expects the latest dialog to be a view_dialog2 whose dialogcontent holds an EditText as
		// its first child; any other dialog makes the cast or lookup fail.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) d.findViewById(R.id.dialogcontent)).getChildAt(0)).setText(text);
		d.findViewById(R.id.ok).performClick();
	}

	static String smsCode(Activity a, String phone) {
		// button1 asks for a code. The code is stored under the phone number with "86" in front,
		// so 13970000001 becomes the key 8613970000001, and the method polls for up to 5 s until
		// that key appears.
		a.findViewById(R.id.button1).performClick();
		AppHarness.waitFor(() -> SMSSDK.codes.containsKey("86" + phone), 5000);
		return SMSSDK.codes.get("86" + phone);
	}

	/** Presses the screen's submit button and cancels its code-check dialog before the check answers; then waits
	 *  for the answer to reach the screen and whatever the screen sends on it to reach the server. */
	static void cancelCodeCheck(Activity a) throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		// Inserted at index 0, this handler sees every SMS event first and blocks in afterEvent
		// until the latch opens. The check's answer therefore cannot reach the screen before its
		// dialog is cancelled.
		SMSSDK.handlers.add(0, new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				try {
					cancelled.await();
				} catch (InterruptedException e) {
				}
			}
		});
		a.findViewById(R.id.btnreg).performClick();
		ShadowDialog.getLatestDialog().cancel();
		// Runs the cancel on the main looper before the latch is released, so the screen has
		// already cancelled when the answer arrives.
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		// Two rounds of 750 ms sleep plus 100 ms idle give the released answer about 1.7 s to be
		// posted back, handled on the main thread, and have any request it triggers reach the
		// server.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(750);
			AppHarness.idleFor(100);
		}
		// Removes the blocking handler by its position, which assumes nothing else was inserted in
		// front of it meanwhile.
		SMSSDK.handlers.remove(0);
	}

	/** Whether the server takes this password for the phone. */
	static boolean logsIn(String phone, String password) throws Exception {
		// The body is sent as a plain form without URL-encoding, so phone and password must be
		// plain letters and digits. An "error" of 0 in the JSON reply means the login was
		// accepted.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				AppConfig.serverString + "daza_app/php/login.php?language=zh_cn").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("phone=" + phone + "&password=" + password).getBytes("UTF-8"));
		return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("error") == 0;
	}

	@Test
	public void accountRegisteredOnTheRegisterScreenLogsInToTheMainScreen() throws Exception {
		String phone = "13970000001";
		LoginActivity login = toLogin();
		// rightLabel in the login screen's title bar opens registration.
		login.BaseContent.findViewById(R.id.rightLabel).performClick();
		Activity reg = AppHarness.next();
		assertTrue(reg instanceof RegisterActivity2);
		type(reg, R.id.txtPhone, phone);
		type(reg, R.id.EditText01, smsCode(reg, phone));
		type(reg, R.id.txtpassword, "pw1234");
		type(reg, R.id.txtpassword2, "pw1234");
		type(reg, R.id.txtemail, "ann@mail.test");
		((Spinner) reg.findViewById(R.id.txteaddress)).setSelection(2);
		// The short idle lets the spinner's selection reach its listener before the form is
		// submitted, so the city at index 2 is the one sent.
		AppHarness.idleFor(100);
		reg.findViewById(R.id.women).performClick();
		reg.findViewById(R.id.btnreg).performClick();
		// The register screen finishes itself only on success; the login screen beneath it stays
		// alive for the next steps.
		AppHarness.waitFor(reg::isFinishing, 10000);
		assertEquals(text(R.string.register_success), toast());

		type(login, R.id.EditText02, phone);
		type(login, R.id.EditText1, "pw1234");
		login.findViewById(R.id.button1).performClick();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
		assertEquals(phone, Global.global_UserInfo.phone);
		assertEquals("ann@mail.test", Global.global_UserInfo.email);
		// The city is saved as the text of entry 2 in city_description_list, not as its index. sex
		// "0" follows from pressing the women button.
		assertEquals(reg.getResources().getStringArray(R.array.city_description_list)[2], Global.global_UserInfo.city);
		assertEquals("0", Global.global_UserInfo.sex);
	}

	@Test
	public void registerRefusesBadFieldsAWrongCodeAndACancelledCheck() throws Exception {
		LoginActivity login = toLogin();
		login.BaseContent.findViewById(R.id.rightLabel).performClick();
		Activity reg = AppHarness.next();
		// Each row breaks one rule and passes the checks before it, so the order of rows follows
		// the order of the screen's checks. For example, the second row has a ten-digit phone, and
		// the third row passes phone but fails the password length with "pw1".
		String[][] cases = { // phone, password, again, code, toast
				{ "", "pw1234", "pw1234", "1234", text(R.string.mobile_number_not_null) },
				{ "1397000000", "pw1234", "pw1234", "1234", text(R.string.mobile_number_illegal) },
				{ "13970000011", "pw1", "pw1", "1234", text(R.string.password_length_condition) },
				{ "13970000011", "pw1234", "pw4321", "1234", text(R.string.password_not_the_same) },
				{ "13970000011", "pw1234", "pw1234", "", text(R.string.input_checkcode) } };
		// The email stays the same across every case; only the four fields below are retyped.
		type(reg, R.id.txtemail, "bob@mail.test");
		for (String[] c : cases) {
			type(reg, R.id.txtPhone, c[0]);
			type(reg, R.id.txtpassword, c[1]);
			type(reg, R.id.txtpassword2, c[2]);
			type(reg, R.id.EditText01, c[3]);
			reg.findViewById(R.id.btnreg).performClick();
			assertEquals(c[4], toast());
		}
		String code = smsCode(reg, "13970000011");
		// Chooses a code that surely differs from the one sent: "0001" if the sent code is "0000",
		// otherwise "0000".
		type(reg, R.id.EditText01, code.equals("0000") ? "0001" : "0000");
		reg.findViewById(R.id.btnreg).performClick();
		AppHarness.waitFor(() -> text(R.string.checkcode_failed).equals(toast()), 5000);
		assertFalse(reg.isFinishing());
		// A failed check must leave the screen open and its progress dialog hidden.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(reg, R.id.EditText01, smsCode(reg, "13970000011"));
		cancelCodeCheck(reg);
		assertFalse(reg.isFinishing());
		// A fresh valid code whose check is cancelled must create no account, which is confirmed
		// by asking the server directly.
		assertFalse(logsIn("13970000011", "pw1234"));
	}

	@Test
	public void passwordLoginSavesTheUserFetchesTheAvatarAndTheNextStartLogsInByItself() throws Exception {
		String phone = "13970000002";
		// an avatar on the server, sent as the profile screen sends it
		String profile = upload(session(phone), "daza_app/php/edit_profile.php", "profile", "image/jpeg", jpeg())
				.getJSONObject("message").getString("profile");
		LoginActivity login = toLogin();
		type(login, R.id.EditText02, phone);
		type(login, R.id.EditText1, "pw1234");
		login.findViewById(R.id.button1).performClick();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
		// The user is saved both in the local user record and as account and password in SPUtils;
		// the saved pair is what lets the next start log in by itself.
		assertEquals(phone, new UserInfo().GetUserInfo().phone);
		assertEquals(phone, SPUtils.get(login, "account", ""));
		assertEquals("pw1234", SPUtils.get(login, "password", ""));
		File avatar = new File(AppConfig.appImagePath, profile);
		await(() -> avatar.length() > 0);

		// Deleting the downloaded avatar means the second await can pass only if the avatar is
		// fetched again.
		Global.global_UserInfo = null; // the next start of the app: no user and no paths yet
		AppConfig.appImagePath = "";
		assertTrue(avatar.delete());
		// toLogin still reaches the login screen, which then goes straight to the main screen
		// using the saved account, without any typing.
		toLogin();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
		assertEquals(phone, Global.global_UserInfo.phone);
		await(() -> avatar.length() > 0);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		AppHarness.registerOnServer("13970000012", "pw1234");
		LoginActivity login = toLogin();
		type(login, R.id.EditText02, "13970000012");
		type(login, R.id.EditText1, "pw9999");
		login.findViewById(R.id.button1).performClick();
		// Waits for any toast first, then requires the exact text the server sends, not a string
		// from the app's resources.
		AppHarness.waitFor(() -> toast() != null, 10000);
		assertEquals("Wrong phone number or password", toast());
		// A refused login must start no screen and must leave no global user behind.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(Global.global_UserInfo);
	}

	@Test
	public void weChatLoginBindsAPhoneToANewAccountAndLogsAKnownOneStraightIn() throws Exception {
		String phone = "13970000003";
		// The ShareSDK fields set the identity the WeChat login will return.
		ShareSDK.userId = "wx7003";
		ShareSDK.userName = "Wei";
		ShareSDK.userIcon = "http://img.test/wei.png";
		LoginActivity login = toLogin();
		login.findViewById(R.id.login_weixin).performClick();
		Activity signup = AppHarness.awaitNext(10000);
		assertTrue(signup instanceof SignupPage);
		type(signup, R.id.signup_phone, phone);
		signup.findViewById(R.id.signup_ok).performClick();
		// Robolectric does not hand results between activities on its own. The signup screen's
		// result code is fed back to the login screen, and signup's own intent identifies which
		// request it answers.
		shadowOf(login).receiveResult(signup.getIntent(), shadowOf(signup).getResultCode(), null);
		assertTrue(login.isFinishing());
		AppHarness.next();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
		// The account id is "platform_wechat_" followed by the WeChat user id.
		assertEquals("platform_wechat_wx7003", Global.global_UserInfo.user_id);
		assertEquals(phone, Global.global_UserInfo.phone);
		// Lets the first login's pending work settle before the saved data is cleared.
		AppHarness.idleFor(1000);

		// With nothing saved, the next start shows the login screen, and a WeChat id the server
		// already knows goes to the main screen without the signup page.
		SPUtils.clear(login); // logged off
		Global.global_UserInfo = null;
		toLogin().findViewById(R.id.login_weixin).performClick();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
		assertEquals(phone, Global.global_UserInfo.phone);
	}

	@Test
	public void forgottenPasswordIsResetWithAnSmsCodeAndTheNewOneLogsIn() throws Exception {
		String phone = "13970000004";
		AppHarness.registerOnServer(phone, "old123");
		LoginActivity login = toLogin();
		// textView2 opens the forgotten-password screen.
		login.BaseContent.findViewById(R.id.textView2).performClick();
		Activity forget = AppHarness.next();
		assertTrue(forget instanceof ForgetPwdActivity);
		// This number passes the SMS check but has no account, so the failure comes from the
		// server's reset.
		type(forget, R.id.txtPhone, "13970000014"); // not registered: the server refuses
		type(forget, R.id.EditText01, smsCode(forget, "13970000014"));
		type(forget, R.id.txtpassword, "new123");
		type(forget, R.id.txtpassword2, "new123");
		forget.findViewById(R.id.btnreg).performClick();
		AppHarness.waitFor(() -> text(R.string.password_modify_fail).equals(toast()), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(forget, R.id.txtPhone, phone);
		String code = smsCode(forget, phone);
		type(forget, R.id.EditText01, code.equals("0000") ? "0001" : "0000");
		forget.findViewById(R.id.btnreg).performClick();
		AppHarness.waitFor(() -> text(R.string.checkcode_failed).equals(toast()), 5000);
		assertFalse(forget.isFinishing());
		type(forget, R.id.EditText01, code);
		cancelCodeCheck(forget);
		assertFalse(forget.isFinishing());
		// A cancelled check must leave the old password in force.
		assertTrue(logsIn(phone, "old123"));
		// A fresh code is fetched before the real reset.
		type(forget, R.id.EditText01, smsCode(forget, phone));
		forget.findViewById(R.id.btnreg).performClick();
		AppHarness.waitFor(forget::isFinishing, 10000);
		assertEquals(text(R.string.password_modify_success), toast());
		assertFalse(logsIn(phone, "old123"));
		type(login, R.id.EditText02, phone);
		type(login, R.id.EditText1, "new123");
		login.findViewById(R.id.button1).performClick();
		assertTrue(AppHarness.awaitNext(10000) instanceof DazaMainActivity);
	}

	@Test
	public void closedCodeScreensNoLongerTakeTheSmsCheck() throws Exception {
		String phone = "13970000013";
		AppHarness.registerOnServer(phone, "old123");
		LoginActivity login = toLogin();
		// Each linked screen is built from the intent the login screen started, then set up,
		// finished and destroyed. This leaves two dead screens that might still be listening for
		// SMS check results.
		for (int link : new int[] { R.id.textView2, R.id.rightLabel }) { // forgot password, register: opened and closed
			login.BaseContent.findViewById(link).performClick();
			// Taking the intent here also removes it from the started list, so the later
			// AppHarness.next sees only the screen opened after the loop.
			Intent i = shadowOf(login.getApplication()).getNextStartedActivity();
			ActivityController<? extends Activity> c = Robolectric
					.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
			c.get().finish();
			c.pause().stop().destroy();
		}
		login.BaseContent.findViewById(R.id.textView2).performClick();
		Activity forget = AppHarness.next();
		type(forget, R.id.txtPhone, phone);
		type(forget, R.id.EditText01, smsCode(forget, phone));
		type(forget, R.id.txtpassword, "new123");
		type(forget, R.id.txtpassword2, "new123");
		forget.findViewById(R.id.btnreg).performClick();
		AppHarness.waitFor(forget::isFinishing, 10000);
		// Gives a late answer time to reach any of the closed screens. None of them may show the
		// failure toast, and the reset done through the live screen must stand.
		Thread.sleep(750);
		AppHarness.idleFor(100);
		assertFalse(ShadowToast.showedToast(text(R.string.password_modify_fail)));
		assertTrue(logsIn(phone, "new123"));
	}

	@Test
	public void passwordIsChangedFromTheMeTabAndAWrongOldOneShowsTheServersMessage() throws Exception {
		String phone = "13970000005";
		Activity main = AppHarness.registerAndLogin(phone, "old123");
		main.findViewById(R.id.setting_passwordm).performClick();
		// RightLabel in the title bar is this screen's save action.
		BaseActivity pm = (BaseActivity) AppHarness.next();
		assertTrue(pm instanceof PasswordManagerActivity);
		type(pm, R.id.EditText02, "bad123");
		type(pm, R.id.EditText01, "new123");
		type(pm, R.id.EditText03, "new123");
		pm.RightLabel.performClick();
		// The message comes from the server; the screen must stay open so the old password can be
		// retyped.
		AppHarness.waitFor(() -> "Wrong old password".equals(toast()), 10000);
		assertFalse(pm.isFinishing());
		type(pm, R.id.EditText02, "old123");
		pm.RightLabel.performClick();
		AppHarness.waitFor(pm::isFinishing, 10000);
		assertEquals(text(R.string.modify_success), toast());
		SPUtils.clear(pm); // logged off
		assertTrue(AppHarness.loginToMain(phone, "new123") instanceof DazaMainActivity);
	}

	@Test
	public void profileIsShownEditedAndSavedWithAndWithoutANewAvatar() throws Exception {
		String phone = "13970000006";
		Activity main = AppHarness.registerAndLogin(phone, "pw1234");
		main.findViewById(R.id.ll_modify_person_data).performClick();
		Activity info = AppHarness.next();
		assertEquals(phone, AppHarness.text(info, R.id.tv_phone));
		// registerAndLogin is expected to register with phone + "@mail.test" as the email, male as
		// the sex, and no real name.
		assertEquals(phone + "@mail.test", AppHarness.text(info, R.id.tv_email));
		assertEquals(text(R.string.sex_male), AppHarness.text(info, R.id.tv_sex));
		assertEquals("", AppHarness.text(info, R.id.tv_realname));
		// ll_bianji toggles editing: the first press makes fields editable and the next press
		// saves them.
		info.findViewById(R.id.ll_bianji).performClick();
		info.findViewById(R.id.rl_nickname).performClick();
		answer("Ann");
		info.findViewById(R.id.rl_realname).performClick();
		answer("Ann Lee");
		info.findViewById(R.id.ll_bianji).performClick();
		// The saved real name reaches the global user only after the server answers, hence the
		// wait.
		AppHarness.waitFor(() -> "Ann Lee".equals(Global.global_UserInfo.realname), 10000);
		assertTrue(ShadowToast.showedToast(text(R.string.save_success)));
		assertEquals("Ann", new UserInfo().GetUserInfo().nickname);

		info.findViewById(R.id.ll_bianji).performClick();
		info.findViewById(R.id.iv_header).performClick();
		// btn_from_photo asks for a gallery pick. The pick's result leads to a crop request, and
		// the crop's answer is a 150x150 bitmap in the "data" extra. Both results are fed back by
		// hand.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_from_photo).performClick();
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		info.findViewById(R.id.ll_bianji).performClick();
		// profile stays empty until the upload succeeds; the file with that name must then be
		// written under appImagePath.
		AppHarness.waitFor(() -> !Global.global_UserInfo.profile.isEmpty(), 10000);
		File avatar = new File(AppConfig.appImagePath + Global.global_UserInfo.profile);
		AppHarness.waitFor(() -> avatar.length() > 0, 10000);

		info.finish();
		// A new profile screen must show the saved names and a loaded avatar bitmap, so these
		// values were really stored and not just left on the old screen.
		main.findViewById(R.id.ll_modify_person_data).performClick();
		Activity again = AppHarness.next();
		assertEquals("Ann", AppHarness.text(again, R.id.tv_nickname));
		assertEquals("Ann Lee", AppHarness.text(again, R.id.tv_realname));
		assertTrue(((BitmapDrawable) ((ImageView) again.findViewById(R.id.iv_header)).getDrawable()).getBitmap() != null);
	}

	@Test
	public void logOffClearsTheUserAndReturnsToTheLoginScreen() throws Exception {
		String phone = "13970000007";
		Activity main = AppHarness.registerAndLogin(phone, "pw1234");
		// The settings screen is opened only to check that the log-off row is visible there; the
		// click itself goes to the same row on the main screen's Me tab.
		Activity settings = AppHarness.start(new Intent(main, SettingActivity.class));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_logoff).getVisibility());
		main.findViewById(R.id.setting_logoff).performClick();
		// btn_queding confirms the log-off dialog.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_queding).performClick();
		assertNull(Global.global_UserInfo);
		assertNull(new UserInfo().GetUserInfo());
		assertEquals("", SPUtils.get(main, "account", ""));
		assertTrue(main.isFinishing());
		Activity login = AppHarness.next();
		assertTrue(login instanceof LoginActivity);
		// The login screen is opened with "from" set to "splash", just as it is after the splash
		// screens at start.
		assertEquals("splash", login.getIntent().getStringExtra("from"));
	}
}
