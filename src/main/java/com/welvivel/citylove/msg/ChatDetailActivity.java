/*
 * Shows the settings screen for one chat with another user, named by the intent extras and by a
 * conversation id built from the signed-in user's uid and the other user's id. Each row click goes
 * through onClick to a dialog, and a positive answer sends a GET request whose JSON callback
 * updates local caches, preferences and the row label. The blacklist state is a boolean preference
 * keyed by the conversation id, and the chat background is a file path preference. Setting a
 * background runs the camera or album, then the crop screen, with onActivityResult chaining the
 * request codes.
 */
package com.welvivel.citylove.msg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.find.activity.cutpicture.ModifyAvatarDialog;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.ui.cropimage.MyCropActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.view.SimpleListDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatDetailActivity extends BaseFragmentActivity implements TitleNavView.TitleListener, View.OnClickListener{
	private static final int BLACK_USER = 2;
	private static final int REPORT_USER = 1;
	public static final String INTENT_USER_ID_KEY = "INTENT_USER_ID_KEY";
	public static final String INTENT_USER_NAME_KEY = "INTENT_USER_NAME_KEY";
	public static final String INTENT_USER_FACE_KEY = "INTENT_USER_FACE_KEY";
	private String userId;
	private String userName;
	private String userFace;
	private String mid;
	private final static  int FLAG_CHOOSE_IMG = 1 ;
	private final static  int FLAG_CHOOSE_PHONE = 2 ;
	private final static  int FLAG_MODIFY_FINISH = 3 ;
	private static final int START_CAMERA_REQUESTCODE = 3020;
	private static final int START_ALBUM_REQUESTCODE = 3021;
	private static final int START_CROP_REQUESTCODE = 3022;
	/**
	 * Static, so one camera output URI is shared by all instances of this class; onActivityResult
	 * falls back to it when the result intent carries no URI.
	 */
	private static Uri photoUri=null;
	/**
	 * Set to true just before finish whenever the background path preference is changed; nothing
	 * in this class resets it.
	 */
	public static boolean isSetBg = false;
	/**
	 * Set to true just before finish after the server confirms the conversation was cleared;
	 * nothing in this class resets it.
	 */
	public static boolean isCleanMsg = false;
	private ModifyAvatarDialog modifyAvatarDialog;
	private static String localTempImageFileName = "";
	/**
	 * Same directory that onDestroy deletes.
	 */
	public static final  String FILE_LOCAL_DIR = FileUtil.ROOTPATH + File.separator + "userphoto" ;
	private SimpleListDialog reportDialog;
	private CustomDialog userBlackDialog, buyVipCustomDialog,removeUserBlackDialog;
	
	@Override
	protected void setContentView() {
		userId = getIntent().getStringExtra(INTENT_USER_ID_KEY);
		userName = getIntent().getStringExtra(INTENT_USER_NAME_KEY);
		userFace = getIntent().getStringExtra(INTENT_USER_FACE_KEY);
		// The conversation id needs userId, so the extras must be read first.
		mid = Utils.getChatMid(CityLoveApplication.getUserInfo().getUid(), userId);
		// Without a conversation id the screen finishes before its layout is inflated.
		if (mid == null) {
			finish();
			return;
		}
		setContentView(R.layout.chat_detail_layout);
		new TitleNavView(findViewById(R.id.topLayout),"聊天详情", this, true, false);
	}

	@Override
	protected void initializeViews() {
		RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
		imageLayout.setOnClickListener(this);
		
		RoundImageView my_image = (RoundImageView) findViewById(R.id.my_image);
		ImageLoaderSync.getInstance().displayImage(userFace , my_image, CityLoveApplication.getGlobalImgOptions());
		
		TextView userNameTv = (TextView) findViewById(R.id.userNameTv);
		userNameTv.setText(userName);
		
		// Indexes 0 to 3 follow the row order; only the last row's label depends on stored state.
		int[] listItems = {R.id.setChatBgLayout, R.id.cleanMsgLayout, R.id.reportLayout, R.id.addBlackLayout};
		
		setListItemValue(listItems[0], "设置聊天背景");
		setListItemValue(listItems[1], "清空聊天消息");
		setListItemValue(listItems[2], "举报");
		
		// The preference key is the conversation id itself and defaults to false, so a chat with
		// no stored state shows the add-to-blacklist label.
		if (SharedPreferenceTool.getInstance().getBoolean(mid, false)) {
			setListItemValue(listItems[3], "移出黑名单");
		} else {
			setListItemValue(listItems[3], "拉入黑名单");
		}
	}

	@Override
	protected void initializeData() {
		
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
		// Drops a second tap that comes too soon after the first, so a double tap cannot open two
		// dialogs or send two requests.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.imageLayout:
			UserSpaceActivity.startUserSpaceUI(this, userId, userName);
			break;
		case R.id.setChatBgLayout:
			// A vip value of zero or below is treated as not a member, and the background picker
			// is only offered otherwise.
			if (CityLoveApplication.getUserInfo().getVip() <= 0) {
				showBuyVipDialog();
			} else {
				showDialog();
			}
			break;
		case R.id.cleanMsgLayout:
			showCleanMsgDialog();
			break;
		case R.id.reportLayout:
			reportDialog();
			break;
		case R.id.addBlackLayout:
			// Reads the same preference as initializeViews, so the dialog chosen matches the label
			// the row shows.
			if (SharedPreferenceTool.getInstance().getBoolean(mid, false)) {
				showRemoveBlackUserDialog();
			} else {
				showBlackUserDialog();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 清空聊天
	 */
	private void showCleanMsgDialog() {
		CustomDialog cleanMsgDialog = new CustomDialog(this, new CustomDialogListener() {
			
			@Override
			public void onDialogClosed(int closeType) {
				switch (closeType) {
				// Only the positive button clears the chat; any other close type does nothing.
				case CustomDialogListener.BUTTON_POSITIVE:
					onDelConversation();
					break;

				default:
					break;
				}
			}
		});
		cleanMsgDialog.setCustomMessage("你真的要清空所有聊天消息吗？");
		cleanMsgDialog.setCancelable(true);
		cleanMsgDialog.setType(2);
		cleanMsgDialog.show();
	}
	
	/**
	 * 清空聊天记录
	 */
	private void onDelConversation() {
		showProgressDialog("正在清空，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper.getDelConversationUrl(mid), "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				// A null result and any status other than 200 only show a message; on 200 the
				// cached chat list entry and cached messages for this conversation are deleted, a
				// broadcast is sent, and the screen closes.
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					//更新数据
					DBChatLstManager.getInstance().delCacheLstDB(mid,Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
					MsgDetailDBManager.getInstance().delCacheConversation(mid);
					CityLoveApplication.mContext.sendBroadcast(new Intent("com.welvivel.citylove.update.chatmsg.total.msg"));
					isCleanMsg = true;
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	
	/**
	 * Sets a row's label, makes the row clickable and picks its decorations; for example
	 * reportLayout keeps its separator line but hides its right icon, while setChatBgLayout hides
	 * the line and shows the icon.
	 */
	private void setListItemValue(int id, String text) {
		LinearLayout layout = (LinearLayout) findViewById(id);
		TextView value = (TextView) layout.findViewById(R.id.itemValueTv);
		value.setText(text);
		layout.setOnClickListener(this);
		LinearLayout lineLayout = (LinearLayout) layout.findViewById(R.id.lineLayout);
		Button topRightBtn = (Button) layout.findViewById(R.id.rightIcon);
		// Only the background and blacklist rows hide the separator line.
		if (id == R.id.addBlackLayout || id == R.id.setChatBgLayout) {
			lineLayout.setVisibility(View.GONE);
		} else {
			lineLayout.setVisibility(View.VISIBLE);
		}
		// Only the background row keeps its right icon.
		if (id == R.id.addBlackLayout || id == R.id.reportLayout || id == R.id.cleanMsgLayout) {
			topRightBtn.setVisibility(View.GONE);
		} else {
			topRightBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void showBuyVipDialog() {
		// The dialog is built once and reused, and the isShowing check stops a second show while
		// it is open.
		if (buyVipCustomDialog == null) {
			buyVipCustomDialog = new CustomDialog(this, new CustomDialogListener() {

				@Override
				public void onDialogClosed(int closeType) {
					switch (closeType) {
					case CustomDialogListener.BUTTON_POSITIVE:
						startActivity(new Intent(ChatDetailActivity.this, VipCenterActivity.class));
						break;

					default:
						break;
					}
				}
			});
			buyVipCustomDialog.setButtonText("开通VIP", "取消");
			buyVipCustomDialog.setCustomMessage("设置聊天背景仅限会员使用，是否开通会员?");
			buyVipCustomDialog.setCancelable(true);
			buyVipCustomDialog.setType(2);
		}
		if (!buyVipCustomDialog.isShowing()) {
			buyVipCustomDialog.show();
		}
	}
	
	private void showDialog() {
		if (modifyAvatarDialog == null) {
			// Each of the three choices dismisses the dialog first: the album and camera choices
			// start the pick-and-crop flow, and the default choice clears the stored path and
			// closes.
			modifyAvatarDialog = new ModifyAvatarDialog(this, true, false) {
				
				@Override
				public void doGoToImg() {
					dismiss(); 
					startAlbum();

				}
				
				@Override
				public void setDefaultImg() {
					dismiss(); 
					// An empty path is stored for the default background, rather than removing the
					// key.
					SharedPreferenceTool.getInstance().saveString("CHAT_BG_FILE_PATH", "");
					isSetBg = true;
					finish();
				}
				
				@Override
				public void doGoToPhone() {
					dismiss();
					
					// The camera is only started when FileUtil reports that storage exists, since
					// the photo is written to external media.
					if(FileUtil.isExistsStorage()){
						startCamera();
				    }else{
				        Utils.showMessage("抱歉,你的手机中不存在SD卡");
				    }
				}
			};
			// Centers the title and sets it to 25 density-independent pixels across its whole
			// length.
			AlignmentSpan span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
			AbsoluteSizeSpan span_size = new AbsoluteSizeSpan(25, true);  
			SpannableStringBuilder spannable = new SpannableStringBuilder(); 
			String dTitle = getString(R.string.gl_choose_title);
			spannable.append(dTitle);
			spannable.setSpan(span, 0, dTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(span_size, 0, dTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			modifyAvatarDialog.setTitle(spannable);
		}
		if (!modifyAvatarDialog.isShowing()) {
			modifyAvatarDialog.show();
		}
	}
	
	//打开相册
	private void startAlbum(){
	    try {
	        // Tries a plain pick on the external images collection first.
	        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        startActivityForResult(intent, START_ALBUM_REQUESTCODE);
	    } catch (ActivityNotFoundException e) {
	        e.printStackTrace();
	        // If no activity handles the first intent, it retries with an explicit image MIME
	        // type; if that also fails, only a message is shown.
	        try {
	            Intent intent = new Intent(Intent.ACTION_PICK, null);
	            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
	            startActivityForResult(intent, START_ALBUM_REQUESTCODE); 
	        }catch (Exception e2) {
	            e.printStackTrace();
	            Utils.showMessage("抱歉，打开相册失败");
	        }
	    }
	}
	
	//打开相机
	private void startCamera(){	
	    try {
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // A timestamp such as 2024_01_31_09_05_07 becomes the media title of the new photo
	        // entry.
	        SimpleDateFormat timeStampFormat = new SimpleDateFormat( "yyyy_MM_dd_HH_mm_ss");
	        String filename = timeStampFormat.format(new Date());
	        ContentValues values = new ContentValues();
	        values.put( MediaStore.Images.Media.TITLE, filename);
	        try {
	            // Inserting into MediaStore gives the camera a content URI to write to; if the
	            // insert throws IllegalStateException, the temp photo path is parsed as the URI
	            // instead.
	            photoUri = getContentResolver( ).insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        } catch (IllegalStateException e ){
	        	photoUri = Uri.parse(FileUtil.PHOTO_TEMP_PATH);
	        }
	        // The camera writes to photoUri, and it may return no data intent, which is why
	        // onActivityResult falls back to that field.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri );
	        startActivityForResult(intent, START_CAMERA_REQUESTCODE);
	        Trace.d("startCamera path:" + photoUri);
	    } catch (ActivityNotFoundException e){
	        Utils.showMessage("抱歉,您的手机不能拍照或者拍照不成功");
	    }
	}
	
	/**
	 * 获取拍照intent
	 * @param f 照片输出文件
	 * @return
	 */
	private Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result is ignored for all three request codes.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The URI comes from the intent's data, else from its crop_image_uri extra, else from
		// photoUri; for example a camera result with a null data intent uses photoUri.
		Uri uri = null;
		if (data != null && data.getData() != null) {
			uri = data.getData();
		} else if (data == null) {
			Trace.d("data is null");
		} else {
			uri = data.getParcelableExtra("crop_image_uri");
		}
		Trace.d("photouRI:" + photoUri);
		if (uri == null  && photoUri != null) {
			uri = photoUri;
		}

		if (uri != null) {
			// Camera and album results both go to the crop screen; only the crop result is stored.
			switch (requestCode) {
			case START_CAMERA_REQUESTCODE:
				startPhotoCrop(uri);
				break;
			case START_ALBUM_REQUESTCODE:
				startPhotoCrop(uri);
				break;
			case START_CROP_REQUESTCODE:
				// The stored path comes from the crop extra itself, not from the fallback uri
				// chosen above.
				Uri cropUri = data.getParcelableExtra("crop_image_uri");
				if (cropUri == null || cropUri.getPath() == null) {
					Utils.showMessage("获取照片失败");
					return;
				}
				// The temp photo file is deleted once cropping succeeds.
				if (FileUtil.isFileExist(FileUtil.PHOTO_TEMP_PATH)) {
					FileUtil.deleteFile(FileUtil.PHOTO_TEMP_PATH);
				}
				String picFilePath = cropUri.getPath();
				Trace.d("onresult  picFilePath:" + picFilePath);
				if (picFilePath != null) {
					// Saves the cropped file path as the chat background, then marks the change
					// and closes the screen.
					SharedPreferenceTool.getInstance().saveString("CHAT_BG_FILE_PATH", picFilePath);
					isSetBg = true;
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * 照片剪切
	 * @param uri
	 */
	private void startPhotoCrop(Uri uri) { 
		// Opens the crop screen with the chosen image; its result comes back under
		// START_CROP_REQUESTCODE.
		Intent intent = new Intent(this, MyCropActivity.class);
		intent.putExtra("iamge_uri", uri);
		intent.putExtra("crop_img_key", false);
		startActivityForResult(intent, START_CROP_REQUESTCODE);
	}
	
	private void reportDialog() {
		// Indexes 0 to 3 are report reasons and index 4 is cancel.
		String[] codes = new String[] {"色情内容","骚扰信息","虚假身份","广告欺诈","取消"};
		reportDialog = new SimpleListDialog(this);
		reportDialog.setTitle("举报\"" + userName + "\"");
		reportDialog.setTitleLineVisibility(View.GONE);
		reportDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		reportDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// Cancel only dismisses the dialog; any other index is sent to the server as the
				// report reason index.
				if (position == 4) {
					reportDialog.dismiss();
				} else {
					reportUser(position);
				}
			}
		});
		reportDialog.show();
	}
	
	private void reportUser(int position) {
		showProgressDialog("正在处理，请稍候...");
		// The list position is passed as is, so the reason indexes must stay in step with the
		// codes array order.
		RequestInformation request = new RequestInformation(UrlHelper.getReportUserUrl(userId,position), "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					Utils.showMessage("感谢您的举报，我们尽快处理！");
					// The screen closes after a successful report and also after a network
					// failure, but stays open when the server answers with another status.
					finish();
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
				finish();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	private void blackUser() {
		showProgressDialog("正在提交，请稍候...");
		// Adds the other user to the server blacklist with the user id as a query parameter.
		RequestInformation request = new RequestInformation("http://phone.app.example/profile/blackadd?user=" + userId, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				// A null result closes the progress dialog and shows nothing.
				if (callback != null) {
					if (callback.getStat() == 200) {
						Utils.showMessage("拉入黑名单成功！");
						SharedPreferenceTool.getInstance().saveBoolean(mid, true);
						setListItemValue(R.id.addBlackLayout, "移出黑名单");
					} else {
						// A 502 status is also stored as blacklisted and relabels the row, then
						// shows the server's message.
						if (callback.getStat() == 502) {
							SharedPreferenceTool.getInstance().saveBoolean(mid, true);
							setListItemValue(R.id.addBlackLayout, "移出黑名单");
						}
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
				// Unlike removeBlackUser, a network failure here also closes the screen.
				finish();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	private void showBlackUserDialog() {
		if (userBlackDialog == null) {
			userBlackDialog = new CustomDialog(this, new CustomDialogListener() {
				
				@Override
				public void onDialogClosed(int closeType) {
					switch (closeType) {
					case CustomDialogListener.BUTTON_POSITIVE:
						blackUser();
						break;

					default:
						break;
					}
				}
			});
			userBlackDialog.setCustomMessage("你真的要拉黑\"" + userName + "\"吗？");
			userBlackDialog.setCancelable(true);
			userBlackDialog.setType(2);
		}
		// The dialog is always non-null at this point and is shown each time without an isShowing
		// check.
		if (userBlackDialog != null) {
			userBlackDialog.show();
		}
	}
	
	private void showRemoveBlackUserDialog() {
		if (removeUserBlackDialog == null) {
			removeUserBlackDialog = new CustomDialog(this, new CustomDialogListener() {
				
				@Override
				public void onDialogClosed(int closeType) {
					switch (closeType) {
					case CustomDialogListener.BUTTON_POSITIVE:
						removeBlackUser();
						break;

					default:
						break;
					}
				}
			});
			removeUserBlackDialog.setCustomMessage("你是否把\"" + userName + "\"移出黑名单？");
			removeUserBlackDialog.setCancelable(true);
			removeUserBlackDialog.setType(2);
		}
		if (removeUserBlackDialog != null) {
			removeUserBlackDialog.show();
		}
	}
	
	private void removeBlackUser() {
		showProgressDialog("正在移出黑名单,请稍后...");
		RequestInformation request = new RequestInformation("http://phone.app.example/profile/blackdel?user=" + userId, "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					Utils.showMessage("移出黑名单成功！");
					// Stores false under the conversation id, so onClick next routes to the
					// add-to-blacklist dialog.
					SharedPreferenceTool.getInstance().saveBoolean(mid, false);
					setListItemValue(R.id.addBlackLayout, "拉入黑名单");
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				// A network failure leaves the screen open and the stored state unchanged.
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the same directory as FILE_LOCAL_DIR when the screen is destroyed.
		FileUtil.deleteFileDir(FileUtil.ROOTPATH + File.separator + "userphoto", true);
		// Unbinds the root layout after the base class has run its own onDestroy.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
	
}
