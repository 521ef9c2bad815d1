/*
 * Drives account registration end to end under Robolectric with native graphics, and checks both
 * the screens and the backend store. setUp starts a fresh AppHost process for each test.
 * startRegistering opens the start screen and returns the first register step, and chooseFace
 * feeds a generated JPEG through the album and crop screens. The main test then reads the new user
 * from host.backend.store and checks the fields each step writes. The other two tests cover the
 * refusals: the local field checks, a taken account, a missing face photo and an invalid invite
 * code.
 */
package com.welvivel.citylove.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RadioButton;

import com.talvalia.utils.SharedPreferenceTool;
import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.register.RegisterActivity;
import com.welvivel.citylove.register.RegisterNextActivity;
import com.welvivel.citylove.ui.cropimage.MyCropActivity;
import com.welvivel.citylove.userinfo.EnterInviteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The register job: the start screen's register button asks for a new uid, then the account and
 * password, then the basic info with a face photo and an invite code, ending at the home screen,
 * which opens the invite check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// A new process comes first, so the shared preferences read below ("reg_uid",
		// "REG_FINISH_FIRST", "INVITE_CODE_KEY") start out as this test leaves them and not as a
		// previous test did.
		AppHost.newProcess();
		host = new AppHost();
	}

	@Test
	public void registerFromStartToHomeWithFaceAndInvite() throws Exception {
		Store.User inviter = host.user("reg_inviter", "secret1", "Inviter", 2);
		Activity reg = startRegistering();
		// The uid the register button obtained is read back from "reg_uid" and used as the key
		// into the store's users. If the key is still empty, Integer.valueOf("") throws
		// NumberFormatException and the test fails here.
		Store.User u = host.backend.store.users.get(Integer.valueOf(SharedPreferenceTool.getInstance().getString("reg_uid", "")));
		AppHost.type(reg, R.id.accountEt, "reg_new");
		AppHost.type(reg, R.id.passwordEt, "secret1");
		AppHost.type(reg, R.id.confirmEt, "secret1");
		// Each click is preceded by host.pause(), the same step RoomJobs.tap takes before its
		// click.
		host.pause();
		host.click(reg, R.id.nextBtn);
		Activity next = host.followAsked();
		// u was looked up before the account step, so this checks that same Store.User after the
		// server handled the step.
		assertEquals("reg_new", u.account);
		assertEquals(RegisterNextActivity.class, next.getClass());
		chooseFace(next);
		AppHost.type(next, R.id.nicknameEt, "Newt");
		((RadioButton) next.findViewById(R.id.femaleRb)).setChecked(true);
		AppHost.type(next, R.id.ageEt, "27");
		AppHost.type(next, R.id.inviteEt, String.valueOf(inviter.uid));
		host.pause();
		host.click(next, R.id.finishBtn);
		assertEquals(CityLoveHomeActivity.class, host.followAsked().getClass());
		assertEquals(Store.STEP_DONE, u.step);
		assertEquals("Newt", u.str("nickname"));
		// Checking femaleRb is expected to store sex as 2.
		assertEquals(2, u.num("sex"));
		// The face value's part after its last '/' is the key in store.files. For example,
		// "…/ab12.jpg" gives "ab12.jpg"; with no '/', lastIndexOf gives -1, so the whole value is
		// used.
		assertTrue("the face was uploaded", host.backend.store.files.containsKey(u.str("face").substring(u.str("face").lastIndexOf('/') + 1)));

		// follow rather than followAsked picks up the invite check that the home screen opens by
		// itself.
		Activity invite = host.follow();
		assertEquals(EnterInviteActivity.class, invite.getClass());
		host.pause();
		host.click(invite, R.id.invalidateBtn);
		assertTrue(host.toastShown("你被邀请成功！"));
		assertEquals(inviter.uid, u.num("inviter"));
		// The inviter started with no invites, so one accepted code takes invite_nums to exactly
		// 1.
		assertEquals(1, inviter.num("invite_nums"));
	}

	/** the first step checks its fields in order, then the server refuses an account already taken */
	@Test
	public void accountStepRefusals() {
		host.user("reg_taken", "secret1", "Taken", 1);
		Activity reg = startRegistering();
		// "abc" has 3 characters, below the 4 the toast asks for, so the account check fails
		// before the password fields are looked at.
		AppHost.type(reg, R.id.accountEt, "abc");
		host.pause();
		host.click(reg, R.id.nextBtn);
		assertEquals("请输入手机号或4位以上的帐号", ShadowToast.getTextOfLatestToast());

		AppHost.type(reg, R.id.accountEt, "reg_taken");
		AppHost.type(reg, R.id.passwordEt, "secret1");
		// The account is valid but the confirmation differs, so the second local check fires.
		AppHost.type(reg, R.id.confirmEt, "secret9");
		host.pause();
		host.click(reg, R.id.nextBtn);
		assertEquals("两次密码输入不相同", ShadowToast.getTextOfLatestToast());

		AppHost.type(reg, R.id.confirmEt, "secret1");
		host.pause();
		host.click(reg, R.id.nextBtn);
		// Only after both local checks pass does the request reach the server, which refuses the
		// taken account.
		assertTrue(host.toastShown("该帐号已被注册"));
		assertNull(host.follow());
		// A refused account leaves REG_FINISH_FIRST at its default of false.
		assertFalse(SharedPreferenceTool.getInstance().getBoolean("REG_FINISH_FIRST", false));
	}

	/** the basic info is not sent without a face photo; an invalid invite code is refused and dropped */
	@Test
	public void noFaceIsNotSentAndBadInviteIsRefused() {
		// RegisterNextActivity is launched directly with FIRST_TIME_KEY set, skipping the account
		// step.
		Intent first = new Intent();
		first.putExtra(RegisterNextActivity.FIRST_TIME_KEY, true);
		Activity next = host.launch(RegisterNextActivity.class, first);
		AppHost.type(next, R.id.nicknameEt, "Faceless");
		((RadioButton) next.findViewById(R.id.maleRb)).setChecked(true);
		AppHost.type(next, R.id.ageEt, "30");
		host.click(next, R.id.finishBtn);
		assertEquals("请上传头像", ShadowToast.getTextOfLatestToast());
		// reg_uid is still empty, so nothing was registered for a user without a face photo.
		assertEquals("", SharedPreferenceTool.getInstance().getString("reg_uid", ""));

		host.user("reg_invited", "secret1", "Invited", 1);
		// "nobody" is not any user's uid; saving it as the invite code makes the invite screen
		// open after sign-in.
		SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", "nobody");
		host.signIn("reg_invited", "secret1");
		Activity invite = host.follow();
		assertEquals(EnterInviteActivity.class, invite.getClass());
		host.pause();
		host.click(invite, R.id.invalidateBtn);
		assertTrue(host.toastShown("邀请码无效"));
		assertTrue(invite.isFinishing());
		// A refused code is removed from preferences, not left set to an empty value.
		assertNull(SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", null));
	}

	/** a new device on the start screen taps register: a new uid is asked for and the first step opens */
	private Activity startRegistering() {
		final Activity main = host.launch(MainActivity.class, null);
		// Waits up to 20000 ms for versionUpdateLayout to become visible, which the test takes as
		// the sync's answer. The register button is only tapped after that.
		assertTrue("the sync answered", host.settleUntil(() -> main.findViewById(R.id.versionUpdateLayout).getVisibility() == View.VISIBLE, 20000));
		host.click(main, R.id.regBtn);
		Activity reg = host.followAsked();
		assertEquals(RegisterActivity.class, reg.getClass());
		return reg;
	}

	/** taps the face, picks a photo from the album and crops it */
	private void chooseFace(Activity next) throws Exception {
		host.pause();
		host.click(next, R.id.faceImg);
		// The face tap opens a chooser dialog; ShadowDialog.getLatestDialog returns it.
		Dialog choose = ShadowDialog.getLatestDialog();
		host.pause();
		// In this chooser the view with id R.id.delete is the album choice.
		choose.findViewById(R.id.delete).performClick();
		host.settle();
		// The album's reply is delivered straight to next as RESULT_OK, with the Uri of the
		// generated file.
		host.answer(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		Activity crop = host.follow();
		assertEquals(MyCropActivity.class, crop.getClass());
		host.pause();
		host.click(crop, R.id.cropOkBtn);
		// The crop screen's own result code and intent are relayed back to next, as the system
		// would on finishing it.
		host.answer(next, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private static File photo() throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		// A 200×240 ARGB bitmap is filled with a single color and written as JPEG at quality 90.
		// This gives the album a real image file to decode and crop.
		Bitmap b = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(jpg);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return jpg;
	}
}
