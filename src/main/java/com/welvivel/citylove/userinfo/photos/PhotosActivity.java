/*
 * Shows the signed-in user's photos in a grid and keeps three things in step: the entities list,
 * the adapter, and the JSON cache under USER_PHOTOS_KEY. Index 0 of entities is always the shared
 * addEntity, so a grid position is one more than the photo's index; this matters for the browser
 * intent and for saveCache. Loads go through loadPhotos, which isLoading guards. A successful
 * load, upload or delete each changes the list and then rewrites the cache. The localUpState of
 * addEntity records whether an upload is running or has failed, and a failed path is kept there
 * for retry.
 */
package com.welvivel.citylove.userinfo.photos;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.photos.adapter.PhotosAdapter;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailCompare;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosListEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.view.DeleteAddDialog;
import com.welvivel.citylove.msg.ChatMsgActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的相册：第一格是添加照片(id "-1"，url "first")，上传时这一格显示进度和失败标志，
 * 其后按上传时间从新到旧排列。照片列表缓存在 USER_PHOTOS_KEY；其他界面删除照片后置
 * IS_UPDATE_PHOTOS，回到这里时重新获取。点击照片进入 ImageBrowserActivity，长按可删除。
 */
public class PhotosActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private GridView photosGrid;
	private PhotosAdapter adapter;
	/**
	 * Passed to the adapter in setPhotos. Upload and delete change this list in place and then
	 * only call notifyDataSetChanged, so they expect the adapter to read this same list.
	 */
	private final ArrayList<PhotosDetailEntity> entities = new ArrayList<PhotosDetailEntity>();
	/** 添加照片的一格 */
	private final PhotosDetailEntity addEntity = new PhotosDetailEntity();
	/**
	 * Created lazily the first time it is needed and then reused, so its title is set only once.
	 */
	private DeleteAddDialog chooseDialog;
	/**
	 * True while a photo list request is in flight, so that repeated loadPhotos calls, for example
	 * from onResume, are dropped. Both callbacks clear it.
	 */
	private boolean isLoading = false;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_photos);
		// The activity passes itself as the listener, so back and top-right taps arrive at onBack
		// and onTopRightEvent.
		new TitleNavView(findViewById(R.id.topLayout), "我的相册", this, true, false);
	}

	@Override
	protected void initializeViews() {
		photosGrid = (GridView) findViewById(R.id.photosGrid);
		adapter = new PhotosAdapter(this, photosGrid);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
	}

	@Override
	protected void initializeData() {
		// The add cell is marked by id -1 and url first, and it starts in state 0 (idle). It is
		// set up once here and the same object is reused on every rebuild.
		addEntity.setId("-1");
		addEntity.setUrl("first");
		addEntity.setLocalUpState(0);
		// 先显示缓存，再从服务器获取
		String cache = SharedPreferenceTool.getInstance().getString("USER_PHOTOS_KEY", "");
		// A null, empty or whitespace-only cache leads to a grid with only the add cell.
		if (cache != null && cache.trim().length() > 0) {
			PhotosListEntity cached = null;
			// Parse errors are caught as RuntimeException, so a corrupt cache falls back to a grid
			// with only the add cell.
			try {
				cached = JsonParser.deserializeByJson(cache, PhotosListEntity.class);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// A cache that parses but has a null photo list also ends with only the add cell.
			setPhotos(cached == null ? null : cached.getPhoto());
		} else {
			setPhotos(null);
		}
		// Cleared because the load below already fetches a fresh list, so a flag left over from
		// earlier would only trigger a redundant reload in onResume.
		SharedPreferenceTool.getInstance().saveBoolean("IS_UPDATE_PHOTOS", false);
		loadPhotos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 照片浏览里删除了照片
		if (SharedPreferenceTool.getInstance().getBoolean("IS_UPDATE_PHOTOS", false)) {
			// The flag is cleared before loading, so one change triggers at most one reload. If a
			// request is already running, loadPhotos drops this call.
			SharedPreferenceTool.getInstance().saveBoolean("IS_UPDATE_PHOTOS", false);
			loadPhotos();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}

	/**
	 * 添加照片一格在前，其后为按上传时间排好的照片
	 */
	private void setPhotos(ArrayList<PhotosDetailEntity> photos) {
		// Rebuilds the list from scratch. Any upload state survives only because the same
		// addEntity object is added back first.
		entities.clear();
		entities.add(addEntity);
		if (photos != null) {
			// Sorts a copy, so the list passed in, whether from the reply or the cache, is left in
			// its given order. PhotosDetailCompare decides the order.
			ArrayList<PhotosDetailEntity> sorted = new ArrayList<PhotosDetailEntity>(photos);
			Collections.sort(sorted, new PhotosDetailCompare());
			entities.addAll(sorted);
		}
		// Passing null photos still leaves one row, the add cell.
		adapter.setEntities(entities);
		adapter.notifyDataSetChanged();
	}

	/** 当前的照片(不含添加照片一格)存入缓存 */
	private void saveCache() {
		PhotosListEntity listEntity = new PhotosListEntity();
		// A stat of 200 gives the cached JSON the same shape as a successful reply. initializeData
		// reads only the photo list from it.
		listEntity.setStat(200);
		// subList(1, size) drops the add cell. For example, [add, P1, P2] caches P1 and P2, and an
		// album with only the add cell caches an empty list rather than removing the key. Copying
		// the view into a new ArrayList keeps the serialized object apart from entities.
		listEntity.setPhoto(new ArrayList<PhotosDetailEntity>(entities.subList(1, entities.size())));
		SharedPreferenceTool.getInstance().saveString("USER_PHOTOS_KEY", JsonParser.serializeToJson(listEntity));
	}

	/**
	 * Fetches the user's photo list with a GET. Success replaces both the grid and the cache. A
	 * failure or a non-200 stat leaves the current grid unchanged and only shows a message.
	 */
	private void loadPhotos() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		RequestInformation request = new RequestInformation(UrlHelper.MY_PHOTO_URL, "GET");
		request.setCallback(new JsonCallback<PhotosListEntity>() {

			@Override
			public void onFailure(AppException exception) {
				isLoading = false;
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(PhotosListEntity callback) {
				isLoading = false;
				// A null reply gets the same message as a network failure.
				if (callback == null) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else if (callback.getStat() == 200) {
					setPhotos(callback.getPhoto());
					saveCache();
				} else {
					// A non-200 reply shows the server's own msg text.
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(PhotosListEntity.class));
		request.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Quick repeated taps are ignored, so a single tap cannot open two screens or two dialogs.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		// Position 0 is the add cell, and its localUpState picks the action. State 1 shows a wait
		// message, state 2 with a kept path uploads that same file again, and anything else opens
		// the camera or album chooser.
		if (position == 0) {
			if (addEntity.getLocalUpState() == 1) {
				Utils.showMessage("照片正在上传，请稍候...");
			} else if (addEntity.getLocalUpState() == 2 && addEntity.getLocalPath() != null) {
				// 上传失败的照片再上传一次
				uploadPhoto(addEntity.getLocalPath());
			} else {
				showChooseDialog();
			}
			return;
		}
		// Nothing opens without a logged-in user, because the browser intent needs uid, nick_name
		// and face.
		LoginUserEntity user = CityLoveApplication.getUserInfo();
		if (user == null) {
			return;
		}
		// For example, tapping grid position 3 sends position 2, which is the third photo after
		// the add cell.
		Intent intent = new Intent(this, ImageBrowserActivity.class);
		// 照片浏览按从新到旧的位置取照片，不含添加照片一格
		intent.putExtra("position", position - 1);
		intent.putExtra("uid", user.getUid());
		intent.putExtra("nick_name", user.getNickname());
		intent.putExtra("face", user.getFace());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// The add cell cannot be deleted. Returning false leaves the long press unhandled.
		if (position == 0) {
			return false;
		}
		// The entity is captured here instead of the position, so a later delete removes this
		// exact photo even if the list shifts in between.
		final PhotosDetailEntity entity = entities.get(position);
		// The delete button asks for confirmation before anything is sent. The add button opens
		// the same chooser as the add cell.
		PhotoDeleteDialog dialog = new PhotoDeleteDialog(this, "删除照片", true) {
			@Override
			public void doDelete() {
				dismiss();
				showSureDialog(entity);
			}

			@Override
			public void doAdd() {
				dismiss();
				showChooseDialog();
			}
		};
		dialog.setTitle(getString(R.string.gl_choose_title));
		dialog.show();
		return true;
	}

	private void showSureDialog(final PhotosDetailEntity entity) {
		CustomDialog dialog = new CustomDialog(this, new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {
				// Only the positive button deletes; every other close type does nothing.
				if (closeType == CustomDialogListener.BUTTON_POSITIVE) {
					deletePhoto(entity);
				}
			}
		});
		dialog.setCustomMessage("确定删除这张照片吗?");
		dialog.setCancelable(true);
		dialog.setType(CustomDialog.DOUBLE_BTN);
		dialog.show();
	}

	private void deletePhoto(final PhotosDetailEntity entity) {
		showProgressDialog("正在删除，请稍候...");
		// The photo id is appended to PHOTO_DELETE and sent as a GET. The grid and the cache
		// change only after a 200 reply.
		RequestInformation request = new RequestInformation(UrlHelper.PHOTO_DELETE + entity.getId(), "GET");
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
					// The photo is removed by object rather than by position, so uploads inserted
					// at index 1 in the meantime do not matter. If the object is no longer in the
					// list, remove does nothing.
					entities.remove(entity);
					adapter.notifyDataSetChanged();
					saveCache();
					Utils.showMessage("照片删除成功");
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/*************************** 添加照片 ***************************/

	private void showChooseDialog() {
		// Built only once. Later calls only show it again.
		if (chooseDialog == null) {
			chooseDialog = new DeleteAddDialog(this, "拍照", "从相册选择") {
				// doAdd is wired to the first label (take photo) and doDelete to the second
				// (choose from album). The method names come from DeleteAddDialog, not from the
				// labels.
				@Override
				public void doAdd() {
					dismiss();
					// The camera path needs external storage. Without it, only a message is shown.
					if (FileUtil.isExistsStorage()) {
						startCamera(false);
					} else {
						Utils.showMessage("抱歉,你的手机中不存在SD卡");
					}
				}

				@Override
				public void doDelete() {
					dismiss();
					startAlbum(false);
				}
			};
			chooseDialog.setTitle(getString(R.string.gl_choose_title));
		}
		// The isShowing check keeps the reused dialog from being shown twice.
		if (!chooseDialog.isShowing()) {
			chooseDialog.show();
		}
	}

	@Override
	protected void onPhotoCropped(String path) {
		// Hands the path straight to uploadPhoto, which checks that the file exists.
		uploadPhoto(path);
	}

	/**
	 * 上传照片(multipart，字段 uploadedfile)；上传中和失败的状态显示在添加照片一格上
	 */
	private void uploadPhoto(final String path) {
		// A missing file stops before any state change, so addEntity keeps whatever state it had.
		if (!FileUtil.isFileExist(path)) {
			Utils.showMessage("文件不存在");
			return;
		}
		Trace.d("upload photo:" + path);
		// The path is stored on addEntity before sending, so a failure can be retried from the add
		// cell.
		addEntity.setLocalPath(path);
		// State 1 makes taps on the add cell show a wait message until the reply arrives.
		addEntity.setLocalUpState(1);
		adapter.updateUpState(addEntity);
		RequestInformation request = new RequestInformation(UrlHelper.MY_PHOTO_UPLOAD, "POST");
		request.addHeader("Charset", "UTF-8");
		// The boundary in Content-Type must match the one written into the body, so both use the
		// same BOUNDARY constant.
		request.addHeader("Content-Type", "multipart/form-data;boundary=" + ChatMsgActivity.MultipartFileListener.BOUNDARY);
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(path));
		// A StringCallback is used, and the reply JSON is read by hand for stat, id, url and
		// uploadTime.
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException ex) {
				onUploadFailed(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String content) {
				try {
					JSONObject json = new JSONObject(content);
					// optInt gives 0 for a missing or non-numeric stat, and 0 counts as a failure.
					if (json.optInt("stat") == 200) {
						PhotosDetailEntity photo = new PhotosDetailEntity();
						photo.setId(json.optString("id"));
						photo.setUrl(json.optString("url"));
						photo.setUploadTime(json.optLong("uploadTime"));
						// 新照片排在最前(添加照片一格之后)
						entities.add(1, photo);
						// On success the kept path is cleared and the state returns to 0, so the
						// add cell opens the chooser again.
						addEntity.setLocalPath(null);
						addEntity.setLocalUpState(0);
						adapter.updateUpState(addEntity);
						adapter.notifyDataSetChanged();
						saveCache();
						Utils.showMessage("照片上传成功");
					} else {
						onUploadFailed(json.optString("msg"));
					}
				} catch (JSONException e) {
					// A reply that is not a JSON object also ends in the failed state.
					e.printStackTrace();
					onUploadFailed(Utils.trans(R.string.get_info_fail));
				}
			}
		});
		request.execute();
	}

	private void onUploadFailed(String msg) {
		// State 2, together with the localPath that is still kept, makes the next tap on the add
		// cell upload the same file again. The shown message gets a retry hint appended.
		addEntity.setLocalUpState(2);
		adapter.updateUpState(addEntity);
		Utils.showMessage(msg + "，点击重新上传");
	}
}
