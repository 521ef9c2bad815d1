/*
 * Shows the signed-in user's own profile and lets each editable row be changed through its own
 * picker or text dialog. On start it fills the id, nickname and face from the cached login user,
 * then fetches the full profile, stores it in entity and renders it with showProfile. Every
 * confirmed edit goes through doModify as one key/value POST. Only after the server answers stat
 * 200 does applyValue write the value into entity (and, for nickname and sign, into the cached
 * login user) before the screen is redrawn. A cropped face photo is uploaded as multipart, and the
 * returned address replaces the shown image.
 */
package com.welvivel.citylove.userinfo.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.find.activity.cutpicture.ModifyAvatarDialog;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.profile.adapter.AdvantageCheckListDialogAdapter;
import com.welvivel.citylove.userinfo.profile.adapter.HobbiesCheckListDialogAdapter;
import com.welvivel.citylove.userinfo.profile.entity.ProfileUserEntity;
import com.welvivel.citylove.userinfo.profile.entity.ProfileUserInfo;
import com.welvivel.citylove.view.EditAreaDialog;
import com.welvivel.citylove.view.PickAdvantageListDialog;
import com.welvivel.citylove.view.PickCityDialog;
import com.welvivel.citylove.view.PickDegreeDialog;
import com.welvivel.citylove.view.PickMarriageDialog;
import com.welvivel.citylove.view.PickProfessionDialog;
import com.welvivel.citylove.view.PickPurposeDialog;
import com.welvivel.citylove.view.PickWageDialog;
import com.welvivel.citylove.msg.ChatMsgActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：显示自己的资料(UrlHelper.MY_PROFILE_URL)，点击一项用对应的对话框修改，
 * 每次修改一项提交到 UrlHelper.MY_BASIC_PROFILE_URL；头像拍照或从相册选择、裁剪后上传到
 * UrlHelper.MODIFY_USER_PHOTO_URL。兴趣爱好、我的优势为以"/"分隔的多选。
 */
public class ProfileActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	/**
	 * Profile from the last successful fetch. It stays null until then, and onClick opens no
	 * editor while it is null because every dialog reads its current value from it.
	 */
	private ProfileUserEntity entity;
	private ImageView faceImg;
	private TextView idTv, nicknameTv, sexTv, ageTv, signTv, areaTv, degreeTv, marriageTv,
			wageTv, professionTv, purposeTv, hobbiesTv, advantageTv;
	private ModifyAvatarDialog chooseDialog;
	/**
	 * Stops loadProfile from starting a second request while one is running. It is set before the
	 * request and cleared in both callbacks, so after a failed fetch a tap on any row retries.
	 */
	private boolean isLoading = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_profile);
		// The title bar reports back through onBack and onTopRightEvent; the right-hand action
		// does nothing on this screen.
		new TitleNavView(findViewById(R.id.topLayout), "个人资料", this, true, false);
	}

	@Override
	protected void initializeViews() {
		faceImg = (ImageView) findViewById(R.id.faceImg);
		idTv = (TextView) findViewById(R.id.idTv);
		nicknameTv = (TextView) findViewById(R.id.nicknameTv);
		sexTv = (TextView) findViewById(R.id.sexTv);
		ageTv = (TextView) findViewById(R.id.ageTv);
		signTv = (TextView) findViewById(R.id.signTv);
		areaTv = (TextView) findViewById(R.id.areaTv);
		degreeTv = (TextView) findViewById(R.id.degreeTv);
		marriageTv = (TextView) findViewById(R.id.marriageTv);
		wageTv = (TextView) findViewById(R.id.wageTv);
		professionTv = (TextView) findViewById(R.id.professionTv);
		purposeTv = (TextView) findViewById(R.id.purposeTv);
		hobbiesTv = (TextView) findViewById(R.id.hobbiesTv);
		advantageTv = (TextView) findViewById(R.id.advantageTv);
		// Only these rows are clickable. The id, sex and age rows are display-only and have no
		// editor.
		int[] rows = { R.id.faceLayout, R.id.nicknameLayout, R.id.signLayout, R.id.areaLayout,
				R.id.degreeLayout, R.id.marriageLayout, R.id.wageLayout, R.id.professionLayout,
				R.id.purposeLayout, R.id.hobbiesLayout, R.id.advantageLayout };
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void initializeData() {
		// 先显示已登录用户的基本信息，资料取到后再全部刷新
		LoginUserEntity user = CityLoveApplication.getUserInfo();
		// The cached login user can be absent; in that case only the profile fetch fills the
		// screen.
		if (user != null) {
			idTv.setText(user.getUid());
			nicknameTv.setText(valueOf(user.getNickname()));
			ImageLoaderSync.getInstance().displayImage(user.getFace(), faceImg,
					CityLoveApplication.getGlobalImgOptions());
		}
		// Must run after initializeViews, since a successful fetch writes to every TextView.
		loadProfile();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	@Override
	public void onClick(View v) {
		// Returns early when BtnClickUtils reports a fast double click, so repeated taps open
		// nothing.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		// 资料还没取到时先重新获取
		if (entity == null) {
			loadProfile();
			return;
		}
		// Each row id maps to one editor. The key strings passed to showEditDialog and doModify
		// must match the branches in applyValue, or an accepted save will not change what is
		// shown.
		switch (v.getId()) {
		case R.id.faceLayout:
			showChooseDialog();
			break;
		case R.id.nicknameLayout:
			showEditDialog("nickname", "修改昵称", entity.getNickname());
			break;
		case R.id.signLayout:
			showEditDialog("sign", "修改个性签名", entity.getSign());
			break;
		case R.id.areaLayout:
			showCityDialog();
			break;
		case R.id.degreeLayout:
			showDegreeDialog();
			break;
		case R.id.marriageLayout:
			showMarriageDialog();
			break;
		case R.id.wageLayout:
			showWageDialog();
			break;
		case R.id.professionLayout:
			showProfessionDialog();
			break;
		case R.id.purposeLayout:
			showPurposeDialog();
			break;
		case R.id.hobbiesLayout:
			showHobbiesDialog();
			break;
		case R.id.advantageLayout:
			showAdvantageDialog();
			break;
		default:
			break;
		}
	}

	/*************************** 资料 ***************************/

	private void loadProfile() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// The progress dialog opened here is closed in both callbacks, whichever one runs.
		showProgressDialog(Utils.trans(R.string.loding_data));
		RequestInformation request = new RequestInformation(UrlHelper.MY_PROFILE_URL, "GET");
		request.setCallback(new JsonCallback<ProfileUserInfo>() {

			@Override
			public void onFailure(AppException exception) {
				isLoading = false;
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(ProfileUserInfo callback) {
				isLoading = false;
				cancelProgressDialog();
				// Success needs both stat 200 and a non-null userinfo. A 200 reply without
				// userinfo falls to the else branch and shows the server's msg.
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200 && callback.getUserinfo() != null) {
					// Replaces the whole entity, so the server copy supersedes any values applied
					// locally since the last fetch.
					entity = callback.getUserinfo();
					showProfile();
				} else {
					// For any other stat the server's msg is shown and entity keeps its previous
					// value, which may still be null.
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(ProfileUserInfo.class));
		request.execute();
	}

	/**
	 * Writes every displayed field of entity to its row. It is called after a fetch and after each
	 * accepted edit, and needs entity to be non-null.
	 */
	private void showProfile() {
		idTv.setText(valueOf(entity.getUid()));
		nicknameTv.setText(valueOf(entity.getNickname()));
		// sex 1 shows 男 and 2 shows 女. Any other value, including the int default 0, shows 未填写.
		sexTv.setText(entity.getSex() == 2 ? "女" : (entity.getSex() == 1 ? "男" : "未填写"));
		// Age is a string. Null or exactly "0" counts as unset; otherwise a unit is appended, so
		// "25" shows 25岁.
		ageTv.setText(entity.getAge() == null || "0".equals(entity.getAge()) ? "未填写" : entity.getAge() + "岁");
		signTv.setText(valueOf(entity.getSign()));
		areaTv.setText(valueOf(entity.getArea()));
		degreeTv.setText(valueOf(entity.getDegree()));
		marriageTv.setText(valueOf(entity.getMarriage()));
		wageTv.setText(valueOf(entity.getWage()));
		professionTv.setText(valueOf(entity.getProfession()));
		purposeTv.setText(valueOf(entity.getPurpose()));
		hobbiesTv.setText(valueOf(entity.getHobbies()));
		advantageTv.setText(valueOf(entity.getAdvantage()));
		ImageLoaderSync.getInstance().displayImage(entity.getFace(), faceImg,
				CityLoveApplication.getGlobalImgOptions());
	}

	/**
	 * Display helper. Null, empty or whitespace-only values show 未填写; anything else is shown
	 * untrimmed, so "  abc " keeps its spaces.
	 */
	private static String valueOf(String value) {
		return value == null || value.trim().length() == 0 ? "未填写" : value;
	}

	/**
	 * Pre-fill helper for dialogs. It maps only null to an empty string and leaves blanks as they
	 * are, so an editor never starts with the 未填写 placeholder in it.
	 */
	private static String oldOf(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 修改一项资料，成功后更新显示和已登录用户的信息
	 */
	private void doModify(final String key, final String value) {
		showProgressDialog("正在保存，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.MY_BASIC_PROFILE_URL, "POST");
		// Sends exactly one field per request. key is the form field name and also selects the
		// branch in applyValue.
		request.addPostParams(key, value);
		request.setCallback(new JsonCallback<BaseEntity>() {

			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					// The local copy changes only after the server accepts, so on any failure
					// entity and the screen keep the old value.
					applyValue(key, value);
					showProfile();
					Utils.showMessage("修改成功");
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * Mirrors an accepted edit into entity. Only nickname and sign are also copied to the cached
	 * login user (sign through setSignal); the other fields live only in entity. An unknown key
	 * changes nothing, yet doModify still redraws and shows 修改成功.
	 */
	private void applyValue(String key, String value) {
		LoginUserEntity user = CityLoveApplication.getUserInfo();
		if ("nickname".equals(key)) {
			entity.setNickname(value);
			if (user != null) {
				user.setNickname(value);
			}
		} else if ("sign".equals(key)) {
			entity.setSign(value);
			if (user != null) {
				user.setSignal(value);
			}
		} else if ("area".equals(key)) {
			entity.setArea(value);
		} else if ("degree".equals(key)) {
			entity.setDegree(value);
		} else if ("marriage".equals(key)) {
			entity.setMarriage(value);
		} else if ("wage".equals(key)) {
			entity.setWage(value);
		} else if ("profession".equals(key)) {
			entity.setProfession(value);
		} else if ("purpose".equals(key)) {
			entity.setPurpose(value);
		} else if ("hobbies".equals(key)) {
			entity.setHobbies(value);
		} else if ("advantage".equals(key)) {
			entity.setAdvantage(value);
		}
	}

	/*************************** 对话框 ***************************/

	/**
	 * 昵称、个性签名：文字(最多30字)。昵称不能为空。
	 */
	private void showEditDialog(final String key, String title, String oldValue) {
		// Used for both nickname and sign. key decides which field is posted and whether a missing
		// entry is rejected.
		final EditAreaDialog dialog = new EditAreaDialog(this);
		dialog.setTitle(title);
		dialog.setOldString(oldOf(oldValue));
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String text = dialog.getText();
				// Only a null text is blocked, and only for nickname, with the dialog left open.
				// For sign a null becomes an empty string, which is posted as the new value.
				if (text == null && "nickname".equals(key)) {
					Utils.showMessage("昵称不能为空");
					dialog.requestFocus();
					return;
				}
				// The dialog closes before the request is sent, so a save failure is reported by a
				// message rather than inside the dialog.
				dialog.dismiss();
				doModify(key, text == null ? "" : text);
			}
		});
		dialog.show();
	}

	private void showCityDialog() {
		final PickCityDialog dialog = new PickCityDialog(this, true, false);
		dialog.setTitle("选择所在地");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				String[] place;
				try {
					place = dialog.getProvinceAndCity();
				} catch (IndexOutOfBoundsException e) {
					// 没有城市数据
					place = null;
				}
				// A missing selection keeps the dialog open so the user can pick again.
				if (place == null || place.length == 0 || place[0] == null) {
					Utils.showMessage("请选择所在地");
					return;
				}
				dialog.dismiss();
				// Joins province and city with a hyphen. For example {"A","B"} posts "A-B", while
				// {"A"} or {"A", null} posts just "A".
				String area = place.length > 1 && place[1] != null ? place[0] + "-" + place[1] : place[0];
				doModify("area", area);
			}
		});
		dialog.show();
	}

	private void showDegreeDialog() {
		// The current degree is passed in to preselect. The picked value is posted without an
		// emptiness check; the marriage, wage and profession pickers below follow the same
		// pattern.
		final PickDegreeDialog dialog = new PickDegreeDialog(this, false, entity.getDegree());
		dialog.setTitle("选择学历");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
				doModify("degree", dialog.getDegree());
			}
		});
		dialog.show();
	}

	private void showMarriageDialog() {
		final PickMarriageDialog dialog = new PickMarriageDialog(this, false, entity.getMarriage());
		dialog.setTitle("选择婚姻状况");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
				doModify("marriage", dialog.getMarriage());
			}
		});
		dialog.show();
	}

	private void showWageDialog() {
		final PickWageDialog dialog = new PickWageDialog(this, false, entity.getWage());
		dialog.setTitle("选择月收入");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
				doModify("wage", dialog.getWage());
			}
		});
		dialog.show();
	}

	private void showProfessionDialog() {
		final PickProfessionDialog dialog = new PickProfessionDialog(this, entity.getProfession());
		dialog.setTitle("选择职业");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
				doModify("profession", dialog.getProfession());
			}
		});
		dialog.show();
	}

	private void showPurposeDialog() {
		final PickPurposeDialog dialog = new PickPurposeDialog(this, entity.getPurpose());
		dialog.setTitle("选择交友目的");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Trims before checking, so an entry of only spaces is rejected with the dialog
				// left open. The trimmed text is what gets posted.
				String purpose = dialog.getPurpose().trim();
				// 选"自己填写"时必须填写内容
				if (purpose.length() == 0) {
					Utils.showMessage("请输入交友目的");
					return;
				}
				dialog.dismiss();
				doModify("purpose", purpose);
			}
		});
		dialog.show();
	}

	private void showHobbiesDialog() {
		// The adapter receives the stored slash-separated string, with null turned into an empty
		// string.
		final HobbiesListDialog dialog = new HobbiesListDialog(this, oldOf(entity.getHobbies()));
		dialog.setTitle("选择兴趣爱好(最多五项)");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
				// Posts whatever is checked. If nothing is checked, an empty string is sent.
				doModify("hobbies", dialog.getHobbies());
			}
		});
		dialog.show();
	}

	private void showAdvantageDialog() {
		final PickAdvantageListDialog dialog = new PickAdvantageListDialog(this);
		// 自己填写的输入框只在选中"自己填写"时显示(适配器按原有内容决定)
		dialog.showWriteByMyself(false, "");
		// The adapter is given the dialog itself as well as the old value, so it can act on the
		// dialog's free-text field.
		dialog.setAdapter(new AdvantageCheckListDialogAdapter(this, oldOf(entity.getAdvantage()), dialog));
		dialog.setTitle("选择我的优势(最多三项)");
		dialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Posts the picker's result as it is. Any limit on the number of picks rests with
				// the dialog and adapter.
				dialog.dismiss();
				doModify("advantage", dialog.getAdvantage());
			}
		});
		dialog.show();
	}

	/**
	 * 兴趣爱好多选列表(HobbiesCheckListDialogAdapter，最多五项)
	 */
	private static class HobbiesListDialog extends BaseDialog {
		/**
		 * Holds the checked state of each hobby; getHobbies reads it back in list order.
		 */
		private final HobbiesCheckListDialogAdapter adapter;

		/**
		 * Static, so it keeps no reference to the activity beyond the context passed in. The list
		 * view is looked up in the layout set just before it, then given the adapter.
		 */
		HobbiesListDialog(Context context, String oldContent) {
			super(context);
			setDialogContentView(R.layout.include_dialog_simplelist);
			ListView listView = (ListView) findViewById(R.id.dialog_simplelist_list);
			adapter = new HobbiesCheckListDialogAdapter(context, oldContent);
			listView.setAdapter(adapter);
		}

		/**
		 * Binds the two BaseDialog buttons in the same order the other pickers use: cancel first,
		 * then confirm.
		 */
		void setButton(CharSequence text1, DialogInterface.OnClickListener listener1,
				CharSequence text2, DialogInterface.OnClickListener listener2) {
			setButton1(text1, listener1);
			setButton2(text2, listener2);
		}

		/** 选中的爱好，以"/"分隔 */
		String getHobbies() {
			// Puts '/' only between names, so with A and C checked out of A, B, C the result is
			// "A/C". With none checked it is "".
			StringBuilder sb = new StringBuilder();
			for (HobbiesCheckListDialogAdapter.NameValue nameValue : adapter.getData()) {
				if (nameValue.isCheacked()) {
					if (sb.length() > 0) {
						sb.append('/');
					}
					sb.append(nameValue.getName());
				}
			}
			return sb.toString();
		}
	}

	/*************************** 头像 ***************************/

	/**
	 * 选择头像来源：拍照或相册
	 */
	private void showChooseDialog() {
		// The dialog is built once and reused, so later taps only show it again. The isShowing
		// check prevents showing it twice.
		if (chooseDialog == null) {
			chooseDialog = new ModifyAvatarDialog(this, false, true) {
				@Override
				public void doGoToImg() {
					// Each choice dismisses the dialog first, then hands off to the inherited
					// album or camera flow.
					dismiss();
					startAlbum(true);
				}

				@Override
				public void doGoToPhone() {
					dismiss();
					// The camera path requires storage to exist. Without it, only a message is
					// shown and no camera is started.
					if (FileUtil.isExistsStorage()) {
						startCamera(true);
					} else {
						Utils.showMessage("抱歉,你的手机中不存在SD卡");
					}
				}

				// Left empty, so the default-image option does nothing here.
				@Override
				public void setDefaultImg() {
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
		// A finished crop is uploaded immediately.
		uploadFace(path);
	}

	/**
	 * 上传新头像(multipart，字段 uploadedfile)，返回头像地址
	 */
	private void uploadFace(final String path) {
		// Stops before any request is made when the file at path is missing.
		if (!FileUtil.isFileExist(path)) {
			Utils.showMessage("文件不存在");
			return;
		}
		Trace.d("upload face:" + path);
		showProgressDialog("正在上传头像，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.MODIFY_USER_PHOTO_URL, "POST");
		request.addHeader("Charset", "UTF-8");
		// The boundary in this header must be the same constant that MultipartFileListener writes
		// into the body, otherwise the parts cannot be told apart.
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + ChatMsgActivity.MultipartFileListener.BOUNDARY);
		// The request body is produced by ChatMsgActivity's multipart listener for this path.
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(path));
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException ex) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				cancelProgressDialog();
				try {
					// The reply is parsed by hand rather than through JsonCallback. A non-JSON
					// body lands in the catch and shows the generic failure message.
					JSONObject json = new JSONObject(content);
					if (json.optInt("stat") == 200) {
						String face = json.optString("face");
						// The new address is stored both in entity and in the cached login user,
						// so both copies agree.
						entity.setFace(face);
						LoginUserEntity user = CityLoveApplication.getUserInfo();
						if (user != null) {
							user.setFace(face);
						}
						ImageLoaderSync.getInstance().displayImage(face, faceImg,
								CityLoveApplication.getGlobalImgOptions());
						Utils.showMessage("头像修改成功");
					} else {
						Utils.showMessage(json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		});
		request.execute();
	}
}
