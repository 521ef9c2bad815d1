/*
 * Second registration step. It collects avatar, nickname, sex, age and an optional invite code,
 * then submits them as a chain of requests. submit starts the chain: addReg runs only when no
 * reg_uid is stored, uploadFace runs only while a local face file is pending, and submitBasic
 * always runs last. Every failure goes through onSubmitFailed, which re-enables submitting.
 * Because a successful upload clears facePath, a retry after a later failure skips the upload that
 * already succeeded. Success stores the returned user and the invite code, then opens the home
 * screen.
 */
package com.welvivel.citylove.register;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.entity.UserInfo;
import com.welvivel.citylove.home.CityLoveHomeActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.view.DeleteAddDialog;
import com.welvivel.citylove.msg.ChatMsgActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步(完善资料)：头像、昵称、性别、年龄和选填的邀请码。
 * 头像先上传(选择的照片 register/upface；找夫妻脸测试拍的脸，即额外参数 "bitmap" 的文件，reg/upface)，
 * 再提交基本资料(register/basic)，服务器随之完成注册并返回用户信息，然后进入首页；
 * 填了邀请码时存为 INVITE_CODE_KEY，首页据此打开邀请码验证界面。
 * 额外参数 first_time 为 true 时是刚申请的新用户，不沿用内存中的用户信息。
 */
public class RegisterNextActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	public static final String INTENT_BITMAP_KEY = "bitmap";
	public static final String FIRST_TIME_KEY = "first_time";

	private ImageView faceImg;
	private EditText nicknameEt;
	private EditText ageEt;
	private EditText inviteEt;
	private RadioGroup sexGroup;
	private DeleteAddDialog chooseDialog;

	/** 待上传的头像文件 */
	private String facePath;
	/** 头像文件来自找夫妻脸测试 */
	private boolean faceFromTest = false;
	/** 服务器上已经有头像 */
	private boolean hasServerFace = false;
	/**
	 * Guards against starting the request chain twice. It stays true until the chain either fails
	 * or reaches onRegisterFinish.
	 */
	private boolean isSubmit = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_register_next);
		new TitleNavView(findViewById(R.id.topLayout), "完善资料", this, true, false);
	}

	@Override
	protected void initializeViews() {
		faceImg = (ImageView) findViewById(R.id.faceImg);
		faceImg.setOnClickListener(this);
		nicknameEt = (EditText) findViewById(R.id.nicknameEt);
		ageEt = (EditText) findViewById(R.id.ageEt);
		inviteEt = (EditText) findViewById(R.id.inviteEt);
		sexGroup = (RadioGroup) findViewById(R.id.sexGroup);
		Button finishBtn = (Button) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		// 找夫妻脸测试拍的脸直接作为头像
		String bitmapPath = getIntent().getStringExtra(INTENT_BITMAP_KEY);
		// A path whose file no longer exists is ignored, so the user must pick a new avatar.
		if (bitmapPath != null && FileUtil.isFileExist(bitmapPath)) {
			faceFromTest = true;
			setFacePath(bitmapPath);
		}
		// 继续未完成的注册时显示已填的资料
		LoginUserEntity user = CityLoveApplication.getUserInfo();
		String regUid = SharedPreferenceTool.getInstance().getString("reg_uid", "");
		// Prefills only when continuing the same registration: the first_time flag is absent and
		// the cached user's uid equals the stored reg_uid.
		if (!getIntent().getBooleanExtra(FIRST_TIME_KEY, false) && user != null
				&& user.getUid() != null && user.getUid().equals(regUid)) {
			if (user.getNickname() != null) {
				nicknameEt.setText(user.getNickname());
			}
			// An age of "0" is treated as not yet filled in.
			if (user.getAge() != null && !"0".equals(user.getAge())) {
				ageEt.setText(user.getAge());
			}
			if (user.getFace() != null && user.getFace().length() > 0) {
				hasServerFace = true;
				// A local test photo set above takes priority over the server avatar in the
				// preview.
				if (facePath == null) {
					ImageLoaderSync.getInstance().displayImage(user.getFace(), faceImg,
							CityLoveApplication.getGlobalImgOptions());
				}
			}
		}
		String inviteCode = SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", "");
		// The default is "", so this always writes into the field, an empty string included.
		if (inviteCode != null) {
			inviteEt.setText(inviteCode);
		}
	}

	@Override
	public void onClick(View v) {
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.faceImg:
			showChooseDialog();
			break;
		case R.id.finishBtn:
			if (checkField()) {
				submit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	private void setFacePath(String path) {
		facePath = path;
		try {
			// Out of memory leaves the old preview but still records the path, so the file is
			// still uploaded.
			faceImg.setImageDrawable(ImageUtil.createDrawable(path));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * 依次检查头像、昵称、性别、年龄(18到99岁)，第一个不通过的给出提示
	 */
	private boolean checkField() {
		// Passes with either a pending local file or an avatar already on the server.
		if (facePath == null && !hasServerFace) {
			Utils.showMessage("请上传头像");
			return false;
		}
		if (nicknameEt.getText().toString().trim().length() == 0) {
			Utils.showMessage("请输入昵称");
			nicknameEt.requestFocus();
			return false;
		}
		if (getSex() == 0) {
			Utils.showMessage("请选择性别");
			return false;
		}
		int age = 0;
		try {
			// Text that is not a number counts as age 0. For example, "abc" and "17" both fail,
			// while "25" passes.
			age = Integer.parseInt(ageEt.getText().toString().trim());
		} catch (NumberFormatException e) {
			age = 0;
		}
		if (age < 18 || age > 99) {
			Utils.showMessage("请输入18到99之间的年龄");
			ageEt.requestFocus();
			return false;
		}
		return true;
	}

	/** 1 男 2 女，未选为 0 */
	private int getSex() {
		// Compares the checked button id, which is -1 when nothing is selected, against the two
		// known ids.
		int checked = sexGroup.getCheckedRadioButtonId();
		if (checked == R.id.maleRb) {
			return 1;
		} else if (checked == R.id.femaleRb) {
			return 2;
		}
		return 0;
	}

	private void submit() {
		if (isSubmit) {
			return;
		}
		isSubmit = true;
		showProgressDialog("正在提交，请稍候...");
		String regUid = SharedPreferenceTool.getInstance().getString("reg_uid", "");
		// The default "" is treated the same as missing, so the chain starts with addReg.
		if (regUid == null || regUid.length() == 0) {
			// 还没有申请注册用户(例如从找夫妻脸测试进入)：先申请
			addReg();
		} else if (facePath != null) {
			uploadFace();
		} else {
			submitBasic();
		}
	}

	/**
	 * Every failing step ends here, so the user can tap finish again.
	 */
	private void onSubmitFailed(String msg) {
		isSubmit = false;
		cancelProgressDialog();
		Utils.showMessage(msg);
	}

	/**
	 * 申请新注册用户id，然后继续提交
	 */
	private void addReg() {
		RequestInformation request = new RequestInformation(UrlHelper.ADD_REG_URL, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException ex) {
				onSubmitFailed(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				try {
					JSONObject json = new JSONObject(content);
					// Stores the new uid before continuing; uploadFace and submitBasic read
					// reg_uid back from preferences.
					if (json.optInt("stat") == 200) {
						SharedPreferenceTool.getInstance().saveString("reg_uid", json.optString("uid"));
						if (facePath != null) {
							uploadFace();
						} else {
							submitBasic();
						}
					} else {
						onSubmitFailed(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onSubmitFailed(Utils.trans(R.string.get_info_fail));
				}
			}
		});
		request.execute();
	}

	/**
	 * 上传头像(multipart，字段 uploadedfile)，成功后提交基本资料
	 */
	private void uploadFace() {
		final String path = facePath;
		// Checked again at submit time because the file may have been deleted since it was chosen.
		if (!FileUtil.isFileExist(path)) {
			onSubmitFailed("文件不存在");
			return;
		}
		// 请求体是文件，用户和设备放在查询串里
		String url = (faceFromTest ? UrlHelper.REG_FACE_URL : UrlHelper.REG_UP_PHOTO_URL)
				+ "?udid=" + MobileConfig.getMobileConfig(this).getIemi()
				+ "&uid=" + SharedPreferenceTool.getInstance().getString("reg_uid", "");
		RequestInformation request = new RequestInformation(url, "POST");
		request.addHeader("Charset", "UTF-8");
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + ChatMsgActivity.MultipartFileListener.BOUNDARY);
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(path));
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException ex) {
				onSubmitFailed(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.optInt("stat") == 200) {
						// Marks the avatar as uploaded so that checkField still passes and a retry
						// goes straight to submitBasic.
						hasServerFace = true;
						facePath = null;
						submitBasic();
					} else {
						onSubmitFailed(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onSubmitFailed(Utils.trans(R.string.get_info_fail));
				}
			}
		});
		request.execute();
	}

	/**
	 * 提交基本资料，服务器完成注册并返回用户信息
	 */
	private void submitBasic() {
		RequestInformation request = new RequestInformation(UrlHelper.REG_DETAIL_INFO_URL, "POST");
		request.addPostParams("uid", SharedPreferenceTool.getInstance().getString("reg_uid", ""));
		request.addPostParams("udid", MobileConfig.getMobileConfig(this).getIemi());
		request.addPostParams("nickname", nicknameEt.getText().toString().trim());
		// Sends 1 or 2. checkField has already ruled out 0.
		request.addPostParams("sex", String.valueOf(getSex()));
		request.addPostParams("age", ageEt.getText().toString().trim());
		request.setCallback(new JsonCallback<UserInfo>() {

			@Override
			public void onFailure(AppException exception) {
				onSubmitFailed(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(UserInfo user) {
				if (user == null) {
					onSubmitFailed(Utils.trans(R.string.get_info_fail));
				} else if (user.getStat() == 200) {
					isSubmit = false;
					cancelProgressDialog();
					onRegisterFinish(user);
				} else {
					onSubmitFailed(user.getMsg());
				}
			}
		}.setReturnType(UserInfo.class));
		request.execute();
	}

	private void onRegisterFinish(UserInfo user) {
		if (user.getUserinfo() != null) {
			CityLoveApplication.setUserInfo(user.getUserinfo());
		}
		// Switches message notifications on for the newly registered user.
		SharedPreferenceTool.getInstance().saveBoolean("RECIVER_MSG_NOTICE_KEY", true);
		// 邀请码交给首页，由首页打开邀请码验证
		String inviteCode = inviteEt.getText().toString().trim();
		// An empty code leaves any saved INVITE_CODE_KEY as it was.
		if (inviteCode.length() > 0) {
			SharedPreferenceTool.getInstance().saveString("INVITE_CODE_KEY", inviteCode);
		}
		Utils.showMessage("注册成功");
		startActivity(new Intent(this, CityLoveHomeActivity.class));
		finish();
	}

	/**
	 * 选择头像来源：拍照或相册
	 */
	private void showChooseDialog() {
		// The dialog is built once and reused. doAdd is the camera option and doDelete is the
		// album option.
		if (chooseDialog == null) {
			chooseDialog = new DeleteAddDialog(this, "拍照", "从相册选择") {
				@Override
				public void doAdd() {
					dismiss();
					// The camera path needs external storage, but the album path does not check
					// for it.
					if (FileUtil.isExistsStorage()) {
						startCamera(true);
					} else {
						Utils.showMessage("抱歉,你的手机中不存在SD卡");
					}
				}

				@Override
				public void doDelete() {
					dismiss();
					startAlbum(true);
				}
			};
			chooseDialog.setTitle(getString(R.string.gl_choose_title));
		}
		if (!chooseDialog.isShowing()) {
			chooseDialog.show();
		}
	}

	@Override
	protected void onPhotoCropped(String path) {
		Trace.d("register face:" + path);
		// A cropped photo replaces any test photo, so it goes to the normal photo upload URL.
		faceFromTest = false;
		setFacePath(path);
	}
}
