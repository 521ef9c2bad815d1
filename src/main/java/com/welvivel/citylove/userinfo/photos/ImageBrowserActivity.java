/*
 * Shows one user's photos in a swipeable pager, with the owner's face and name in a header and the
 * time and address of the selected photo. setContentView reads the intent extras and builds the
 * placeholder list, and initializeViews hands that same list to ImageBrowserAdapter and jumps to
 * the start page. Viewers of someone else's photos get a comment bar: the adapter's onCommentList
 * fills a suggestion grid, a tapped suggestion fills the edit box, and send pushes a private
 * socket message and records it in the local chat databases. Actions picked in
 * CommentTopRightDialog come back through its static currType, which onResume reads and then
 * resets to 0. Non-VIP viewers of another user's photos get a buy-VIP dialog past certain page
 * indices.
 */
package com.welvivel.citylove.userinfo.photos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.EmtionMenuFragment;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.photos.adapter.ImageBrowserAdapter;
import com.welvivel.citylove.userinfo.photos.entity.CommentEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosListEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosTimeAndAddressEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.view.SimpleListDialog;
import com.welvivel.citylove.view.TextViewDialog;
import com.welvivel.citylove.wxapi.ShareHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ImageBrowserActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener
, View.OnClickListener, TitleNavView.TitleListener, ImageBrowserAdapter.CommentListener, AdapterView.OnItemClickListener, EmotionMenuListener
{
	/**
	 * Extra keys: the first carries the message id stored in mid, the second a serialized
	 * DBChatLstEntity used to refresh the chat list after sending.
	 */
	public static final String INTENT_MSG_ID_KEY = "INTENT_MSG_ID_KEY";
	public static final String INTENT_FRIEND_USERINFO_KEY = "INTENT_FRIEND_USERINFO_KEY";
	/**
	 * This same list instance is passed to ImageBrowserAdapter, so a removal here followed by
	 * notifyDataSetChanged is what the pager shows.
	 */
	private ArrayList<PhotosTimeAndAddressEntity> entities = new ArrayList<PhotosTimeAndAddressEntity>();
	private ScrollViewPager mSvpPager;
	private ImageBrowserAdapter mAdapter;
	private int position;
	private String uid_recived;
	private String nick_name;
	private String face;
	private RoundImageView roundImageView;
	private TextView set_my_icon;
	private TextView time;
	private TextView address;
	private CustomDialog customDialog;
	private ShareHelper shareDialog;
	private TextView user_name;
	private ImageButton faceMenuBtn;
	private EmtionMenuFragment emtionMenuFragment;
	private View emtionMenuView;
	private TextView sendBtn;
	private EditText editContent;
	private GridView commentGrd;
	private ArrayList<CommentEntity> commentEntities;
	private EnhancedQuickAdapter<CommentEntity> commentAdapter;
	private TextView more;
	private TextView report;
	private TextView praise;
	/**
	 * Key under which sendChatMsg stores the sent message and marks its sending state in
	 * MsgDetailDBManager.
	 */
	private String mid;
	/**
	 * Null when the extra is absent; sendChatMsg then skips the chat-list update and broadcast.
	 */
	private DBChatLstEntity chatRoomEntity;
	
	/**
	 * Reads every extra before the views are bound, because initializeViews uses entities,
	 * position and uid_recived filled here. The "uid" extra is required: the equals calls below
	 * dereference it.
	 */
	@Override
	protected void setContentView()
	{
		mid = getIntent().getStringExtra(INTENT_MSG_ID_KEY);
		chatRoomEntity = (DBChatLstEntity)getIntent().getSerializableExtra(INTENT_FRIEND_USERINFO_KEY);
		setContentView(R.layout.city_love_my_info_image_browser);
		new TitleNavView(findViewById(R.id.topLayout), "照相详情", this, true, false).setRightResId(R.drawable.browse_image_top_btn);
		position = getIntent().getIntExtra("position", 0);
		uid_recived = getIntent().getStringExtra("uid");
		nick_name = getIntent().getStringExtra("nick_name");
		face = getIntent().getStringExtra("face");
		PhotosTimeAndAddressEntity photosTimeAndAddressEntity = null;
		// Creates position + 1 empty entries so the page index set in initializeViews exists; for
		// example position 3 gives four entries, indices 0 to 3.
		for(int i = 0; i <= position; i ++ )
		{
			photosTimeAndAddressEntity = new PhotosTimeAndAddressEntity();
			entities.add(photosTimeAndAddressEntity);
		}
		roundImageView = ((RoundImageView)findViewById(R.id.top_face_image));
		ImageLoaderSync.getInstance().displayImage(face, 
				roundImageView, CityLoveApplication.getGlobalImgOptions());
		roundImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView)
			{
				UserSpaceActivity.startUserSpaceUI(ImageBrowserActivity.this, uid_recived, nick_name);
			}
		});
		this.user_name = ((TextView)findViewById(R.id.name));
		this.user_name.setText(this.nick_name);
		this.time = ((TextView)findViewById(R.id.time));
		this.address = ((TextView)findViewById(R.id.address));
		commentGrd = (GridView)findViewById(R.id.commentGrd);
		commentGrd.setOnItemClickListener(this);
		
		faceMenuBtn = (ImageButton)findViewById(R.id.face_menu);
		editContent = (EditText)findViewById(R.id.editContent);
		// The edit box takes focus, and softHidden then hides the keyboard so it does not pop up
		// on entry.
		editContent.requestFocus();
		softHidden();
		sendBtn = (TextView)findViewById(R.id.send);
		sendBtn.setOnClickListener(this);
		faceMenuBtn.setOnClickListener(this);
		emtionMenuView = findViewById(R.id.faceMenu);
		emtionMenuView.setVisibility(View.GONE);
		// The emoji fragment goes into the faceMenu container, which stays GONE until the face
		// button shows it; this activity receives the picked emoji through onEmotionDrawableId.
		emtionMenuFragment = new EmtionMenuFragment();
		emtionMenuFragment.setListener(this);
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
		mTransaction.replace(R.id.faceMenu, emtionMenuFragment).commitAllowingStateLoss();
		report = (TextView)findViewById(R.id.report);
		report.setOnClickListener(this);
		praise = (TextView)findViewById(R.id.praise);
		praise.setOnClickListener(this);
		
		set_my_icon = (TextView)findViewById(R.id.set_my_icon);
		set_my_icon.setOnClickListener(this);
		if (this.uid_recived.equals(CityLoveApplication.getUserInfo().getUid())) {
			this.set_my_icon.setVisibility(View.VISIBLE);
		}
		more = (TextView)findViewById(R.id.more);
		more.setOnClickListener(this);
		// On one's own photos the comment bar, suggestion grid and report button are hidden;
		// otherwise all three are shown.
		if (this.uid_recived.equals(CityLoveApplication.getUserInfo().getUid())) 
		{
			Trace.d("自己的空间");
			findViewById(R.id.rl_bottom).setVisibility(View.GONE);
			findViewById(R.id.commentGrd).setVisibility(View.GONE);
			findViewById(R.id.report).setVisibility(View.GONE);
		} else {
			findViewById(R.id.report).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_bottom).setVisibility(View.VISIBLE);
			findViewById(R.id.commentGrd).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initializeViews() 
	{
		mSvpPager = (ScrollViewPager)findViewById(R.id.imagebrowser_svp_pager);
		mAdapter = new ImageBrowserAdapter(this, entities, uid_recived,this);
		mSvpPager.setAdapter(mAdapter);
		// false jumps straight to the start page without a smooth-scroll animation.
		mSvpPager.setCurrentItem(position, false);
		mSvpPager.setOnPageChangeListener(this);
	}

	@Override
	protected void initializeData() 
	{

	}
	
	
	
	/**
	 * Runs when returning from CommentTopRightDialog, whose choice sits in the static currType: 1
	 * shares the photo URL, 2 sets it as the avatar, 3 saves it, 4 asks to delete, 5 opens the
	 * report list. Both early returns skip the reset to 0 at the end, so the pending choice stays
	 * until a later resume gets past them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ((CityLoveApplication.getUserInfo().getVip() <= 0) 
				&& (this.mSvpPager.getCurrentItem() > 6) 
				&& (!this.uid_recived.equals(CityLoveApplication.getUserInfo().getUid()))) 
		{
			showBuyVipDialog();
			return;
		}
		// Guards the list lookups below: with no entries, or with the pager beyond the list,
		// nothing runs.
		if ((this.entities.size() <= 0) || (this.mSvpPager.getCurrentItem() >= this.entities.size())) {
			return;
		} else if (CommentTopRightDialog.currType == 1) {
			int position = this.mSvpPager.getCurrentItem();
			String url = this.entities.get(position).getUrl();
			if (!url.equals("")) {
				doUmeng(url);
			}
		} else if (CommentTopRightDialog.currType == 2) {
			int position = this.mSvpPager.getCurrentItem();
			String url = this.entities.get(position).getId();
			String face = this.entities.get(position).getUrl();
			if ((url != null) && (url.trim().length() > 0)) {
				setMyIcon(url, face);
			}
		} else if (CommentTopRightDialog.currType == 3) {
			savePhotoLocal();
		} else if (CommentTopRightDialog.currType == 4) {
			showSureDialog();
		} else if (CommentTopRightDialog.currType == 5) {
			reportDialog();
		}
		// currType is static and shared, so clearing it here stops the same action from running
		// again on the next resume.
		CommentTopRightDialog.currType = 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back first closes an open emoji panel. While the VIP dialog is showing, any key is reported
	 * as unhandled and is not passed to super, so back does not leave the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.emtionMenuFragment.isEmotionVisible())) 
		{
			emtionMenuFragment.setEmotionAnimationGone();
			result = true;
		} else if ((this.customDialog != null) && (this.customDialog.isShowing())) 
		{
			Trace.d("customdialog is show");
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.back:
			finish();
			break;
		// Toggles between the emoji panel and the soft keyboard: an open panel is hidden and the
		// keyboard shown, otherwise the keyboard is hidden and the panel shown.
		case R.id.face_menu:
			if (this.emtionMenuFragment.isEmotionVisible()) 
			{
				showSoftWare();
				this.emtionMenuFragment.setEmotionAnimationGone();
				return;
			}
			softHidden();
			this.emtionMenuView.setVisibility(View.VISIBLE);
			this.emtionMenuFragment.showEmtionView();
			this.emtionMenuFragment.setEmotionAnimationVisible();

			break;
		case R.id.editContent:
			if (this.emtionMenuView.getVisibility() == View.VISIBLE) 
			{
				this.emtionMenuView.setVisibility(View.GONE);
			}
			break;
		case R.id.send:

			// This only warns; the send still goes ahead, and sendChatMsg then marks the message
			// unsent.
			if(!Utils.isSocketLogin || !Utils.isSocketConnected)
			{
				Utils.showMessage("连接暂时断开，正在重连，请稍候...");
			}
			
			if (editContent.getText().toString().length() <= 0)
			{
				Utils.showMessage("请输入聊天内容");
				return;
			}
			// Type 0 is a plain text message; the box is cleared and focused again for the next
			// one.
			sendChatMsg(new ChatContentEntity(editContent.getText().toString()), 0);
			editContent.setText("");
			editContent.requestFocus();
			Utils.showMessage("消息已发送给对方！");
			
			break;
		case R.id.report:
			reportDialog();
			break;
		case R.id.praise:
			// Same action as currType 1: shares the current photo's URL.
			int position = this.mSvpPager.getCurrentItem();
			String url = this.entities.get(position).getUrl();
			if (!url.equals("")) {
				doUmeng(url);
			}
			break;
			
		// Same action as currType 2: sets the current photo, by id and URL, as the viewer's
		// avatar.
		case R.id.set_my_icon:
			int position3 = this.mSvpPager.getCurrentItem();
			String url2 = this.entities.get(position3).getId();
			String face = this.entities.get(position3).getUrl();
			if (!url2.equals("")) {
				setMyIcon(url2, face);
			}
			break;
		case R.id.more: 
			showDeleteDialog();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		Trace.d("onPageScrollStateChanged arg0:" + arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		Trace.d("onPageScrolled arg0:" + arg0 + " arg1:" + arg1 + " arg2:" + arg2);
	}

	/**
	 * With at least four entries, a non-VIP viewer on another user's photos reaching an index
	 * above 2 gets the buy-VIP dialog. Time and address change only when the entry has an id, so a
	 * placeholder without one leaves the previous text in place.
	 */
	@Override
	public void onPageSelected(int position) 
	{
		if ((this.entities.size() >= 4) && (CityLoveApplication.getUserInfo().getVip() <= 0) 
				&& (!this.uid_recived.equals(CityLoveApplication.getUserInfo().getUid())) && (position > 2)) 
		{
			showBuyVipDialog();
		}
		if (this.entities.get(position).getId() != null) 
		{
			this.time.setText(this.entities.get(position).getAdd_time());
			this.address.setText(this.entities.get(position).getAddress());
		}
	}

	@Override
	public void onBackPressed() 
	{
		finish();
		// Plays the zoom_exit animation on the way out.
		overridePendingTransition(0, R.anim.zoom_exit);
	}

	@Override
	public void onBack() 
	{
		finish();
	}

	/**
	 * Tells the dialog whether the viewer owns these photos; its choice comes back through
	 * CommentTopRightDialog.currType, which onResume reads.
	 */
	@Override
	public void onTopRightEvent() 
	{
		Intent intent = new Intent(this, CommentTopRightDialog.class);
		intent.putExtra("INTENT_IS_SHWO_KEY", uid_recived.equals(CityLoveApplication.getUserInfo().getUid()));
		startActivity(intent);
	}


	/**
	 * Called from the adapter with comment suggestions. The first call creates the grid adapter,
	 * which shows each title; later calls replace its contents. The list is kept for onItemClick.
	 */
	@Override
	public void onCommentList(ArrayList<CommentEntity> commLst) 
	{
		this.commentEntities = commLst;
		if(commentAdapter == null)
		{
			commentAdapter = new EnhancedQuickAdapter<CommentEntity>(this, R.layout.comment_item, commLst) 
			{
				@Override
				protected void convert(BaseAdapterHelper helper, CommentEntity item, boolean itemChanged) 
				{
					helper.setText(R.id.commentTitle, item.getTitle());
				}
			};
			commentGrd.setAdapter(commentAdapter);
		}
		else
		{
			commentAdapter.replaceAll(commLst);
		}
	}

	/**
	 * Copies the tapped suggestion's content, not its shown title, into the edit box. An empty or
	 * missing list is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if(commentEntities == null || commentEntities.size() <= 0)
		{
			return;
		}
		Trace.d("coment cont:" + commentEntities.get(position).getCont());
		editContent.setText(commentEntities.get(position).getCont());
	}
	
	
	/**
	 * Inserts the emoji at the cursor, or appends it when the cursor is at the end, then moves the
	 * cursor past it. Example: text length 5, cursor 2, emoji length 4: inserted at 2, cursor ends
	 * at 6.
	 */
	@Override
	public void onEmotionDrawableId(int drawableId) 
	{
		CharSequence emo = EmoticonManager.getInstance(this).getEmo(drawableId);
		int index = this.editContent.getSelectionStart();

		Editable etb = this.editContent.getText();
		int length = etb.length();
		if (index < length) {
			etb.insert(index, emo);
		} else {
			this.editContent.append(emo);
		}
		this.editContent.setSelection(index + emo.length());
	}
	
	/**
	 * The flag passed to the dialog is true only for the owner. Delete leads to the confirmation
	 * dialog and add saves locally; either one dismisses the dialog. The title is centred and set
	 * to 25dp (AbsoluteSizeSpan with dip true).
	 */
	private void showDeleteDialog()
	{
		boolean show_or_not = false;
		if(uid_recived.equals( CityLoveApplication.getUserInfo().getUid()))
		{
			show_or_not = true;
		}
		PhotoDeleteDialog photoDeleteDialog = new PhotoDeleteDialog(this, "删除照片", show_or_not)
		{
			@Override
			public void doDelete() 
			{
				ImageBrowserActivity.this.showSureDialog();
				dismiss();
			}
			@Override
			public void doAdd() 
			{
				ImageBrowserActivity.this.savePhotoLocal();
				dismiss();
			}
		};
		
		AlignmentSpan span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
	    AbsoluteSizeSpan span_size = new AbsoluteSizeSpan(25, true);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        String dTitle = getString(R.string.gl_choose_title);
        spannable.append(dTitle);
        spannable.setSpan(span, 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(span_size, 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        photoDeleteDialog.setTitle(spannable);
		photoDeleteDialog.show();
	}
	
	/**
	 * Loads the current photo's bitmap asynchronously, inserts it into MediaStore named city_love_
	 * plus its id, resolves the returned content URI to a file path, and broadcasts a media scan
	 * for that file. Every failing step shows the same failure message. The outer catch covers
	 * only the synchronous setup, not the callback.
	 */
	private void savePhotoLocal()
	{
		if (FileUtil.isExistsStorage())
		{
			try
			{
				int position = mSvpPager.getCurrentItem();
				String url = entities.get(position).getUrl();
				final String id = entities.get(position).getId();
				ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() 
				{
			            @Override
			            public void onLoadingStarted(String imageUri, View view)
			            {
			            	
			            }

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) 
						{
							Utils.showMessage("保存失败!");
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) 
						{
							try
							{
								String filename = "city_love_" + id;
						        // insertImage returns the new content URI as a string, or null on
						        // failure.
						        String url = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, filename, "");
						        if (url == null)
						        {
						        	Utils.showMessage("保存失败!");
						        	return;
						        }
						        String filePath = getFilePathByContentResolver(ImageBrowserActivity.this, Uri.parse(url));
						        if (filePath == null)
						        {
						        	Utils.showMessage("保存失败!");
						        	return;
						        }
						        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						        Uri uri = Uri.fromFile(new File(filePath));
						        intent.setData(uri);
						        sendBroadcast(intent);
						        Utils.showMessage("保存图片地址：" + filePath);
							}
					        catch(OutOfMemoryError e)
					        {
					        	e.printStackTrace();		
					        }
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
				 });
				
			} catch (Exception e)
			{
				Utils.showMessage("保存失败!");	
			}
		} else
		{
			Utils.showMessage("保存失败!请插入存储卡");	
		}
	}
	
    /**
     * Reads the DATA column only when the query returns exactly one row; otherwise returns null. A
     * null uri returns null, a null cursor throws IllegalArgumentException, and the cursor is
     * always closed.
     */
    private String getFilePathByContentResolver(Context context, Uri uri)
    {
        String filePath = null;
        if (null == uri) 
        {
            return filePath;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c == null) 
        {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try 
        {
            if ((c.getCount() != 1) || !c.moveToFirst())
            {
            } else 
            {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }
	
	/**
	 * Deletes the current photo on the server by id. A stat of 200 is the only result that changes
	 * local state.
	 */
	private void doDeletePhoto()
	{
		if (entities.size() <= 0)
			return;
		if (mSvpPager.getCurrentItem() <= entities.size() - 1) 
		{
			RequestInformation request = new RequestInformation("http://api.photoapp.example/photo/del?id="
					+ entities.get(mSvpPager.getCurrentItem()).getId(), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() 
			{
				@Override
				public void onCallback(BaseEntity callback) 
				{
					if (callback != null) 
					{
						if (callback.getStat() == 200)
						{
							Utils.showMessage("照片删除成功");
							// Must run before the removal below, because it looks up the deleted
							// photo's id through the current pager index.
							syncNativeData();
							// Sets a flag in shared preferences that the photo list has changed.
							SharedPreferenceTool.getInstance().saveBoolean("IS_UPDATE_PHOTOS", true);
							entities.remove(mSvpPager.getCurrentItem());
							if(mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
						} else 
						{
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException error) 
				{
					Utils.showMessage("获取网络数据失败");
				}

			}.setReturnType(BaseEntity.class));
			request.execute();
			return;
		}
		return;
	}
	
	/**
	 * Removes the current photo from the photo list cached as JSON under USER_PHOTOS_KEY and
	 * writes the list back. Only the first entry with a matching id is removed. An out-of-range
	 * index, a blank cache or an empty list leaves the cache untouched.
	 */
	private void syncNativeData()
	{
		if (!(mSvpPager.getCurrentItem() >= 0 && mSvpPager.getCurrentItem() <= entities.size() - 1))
			return;
		String photoStr = SharedPreferenceTool.getInstance().getString("USER_PHOTOS_KEY", "");
		if (photoStr == null || photoStr.trim().length() <= 0)
			return;
		PhotosListEntity listEntity = JsonParser.deserializeByJson(photoStr, PhotosListEntity.class);
		if (listEntity == null || listEntity.getPhoto() == null || listEntity.getPhoto().size() <= 0)
			return;
		for (int i = 0; i < listEntity.getPhoto().size(); i++) 
		{
			if (listEntity.getPhoto().get(i).getId().equals(entities.get(mSvpPager.getCurrentItem()).getId())) 
			{
				listEntity.getPhoto().remove(i);
				Trace.d("删除成功");
				SharedPreferenceTool.getInstance().saveString("USER_PHOTOS_KEY", JsonParser.serializeToJson(listEntity));
				break;
			}
		}
	}
	
	/**
	 * Confirmation step shared by the delete dialog and currType 4; only the confirm button calls
	 * doDeletePhoto.
	 */
	private void showSureDialog()
	{
		final TextViewDialog textViewDialog = new TextViewDialog(this);
		textViewDialog.setText("确认删除此照片");
		textViewDialog.setTitle("确认");
		textViewDialog.setButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
			{
				textViewDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
			{
				doDeletePhoto();
				textViewDialog.cancel();
			}
		});
		textViewDialog.show();
	}
	
	/**
	 * Lists three report reasons; the tapped index, from 0 to 2, is passed on to reportUser.
	 */
	private void reportDialog()
	{
		final String[] codes = { "色情图片", "广告欺诈", "与本人不符" };
		SimpleListDialog mDialog = new SimpleListDialog(this);
		mDialog.setTitle("举报留言");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener()
		{
			public void onItemClick(int position)
			{
				reportUser(position);
			}
		});
		mDialog.show();
	}
	
	/**
	 * Reports the photo owner for the reason index chosen above. Both callbacks close the progress
	 * dialog; a null response shows no message.
	 */
	private void reportUser(int position)
	{
		showProgressDialog("正在处理，请稍候...");
		RequestInformation request = new RequestInformation(
				UrlHelper.getReportUserUrl(uid_recived, position), "GET");
		request.setCallback(new JsonCallback<BaseEntity>()
		{
			@Override
			public void onCallback(BaseEntity callback)
			{
				cancelProgressDialog();
				if(callback != null)
				{
					if (callback.getStat() == 200) 
					{
						Utils.showMessage("感谢您的举报，我们会尽快处理!");
					} else 
					{
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException error)
			{
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	/**
	 * Asks the server to make photo id the avatar. On stat 200 it writes face_url into the cached
	 * login user and stores that user back, so the rest of the app sees the new avatar.
	 */
	private void setMyIcon(String id, final String face_url)
	{
		showProgressDialog("正在处理，请稍候...");
		RequestInformation request = new RequestInformation("http://api.photoapp.example/photo/setface?id=" + id,
				"GET");
		Trace.d("set head url:http://api.photoapp.example/photo/setface?id=" + id);
		request.setCallback(new JsonCallback<BaseEntity>() 
		{
			@Override
			public void onCallback(BaseEntity callback) 
			{
				cancelProgressDialog();
				if (callback != null) 
				{
					if (callback.getStat() == 200) 
					{
						LoginUserEntity userinfo = CityLoveApplication.getUserInfo();
						userinfo.setFace(face_url);
						CityLoveApplication.setUserInfo(userinfo);
						Utils.showMessage("成功设置头像");
					} else 
					{
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException error) 
			{
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	 
	/**
	 * Created once and reused, so repeated page changes only re-show it. Positive jumps back to
	 * index 2 and opens the VIP center; neutral only jumps back; negative does nothing. It cannot
	 * be cancelled, so a button must be chosen.
	 */
	private void showBuyVipDialog() 
	{
		if (customDialog == null) 
		{
			customDialog = new CustomDialog(ImageBrowserActivity.this, new CustomDialogListener() 
			{
				public void onDialogClosed(int closeType) 
				{
					switch (closeType) 
					{
					case CustomDialogListener.BUTTON_POSITIVE:
						mSvpPager.setCurrentItem(2, false);
						ImageBrowserActivity.this.startActivity(new Intent(ImageBrowserActivity.this, VipCenterActivity.class));
						break;
					case CustomDialogListener.BUTTON_NEUTRAL:
						mSvpPager.setCurrentItem(2, false);
						break;
					case CustomDialogListener.BUTTON_NEGATIVE:
					default:
						break;
					}
				}
			});
		}
		customDialog.setCustomMessage("查看4张以上的图片仅限会员使用，是否开通会员?");
		customDialog.setButtonText("开通VIP", "取消");
		customDialog.setCancelable(false);
		customDialog.setType(2);
		if (!customDialog.isShowing()) 
		{
			customDialog.show();
		}
	}
	
	private void softHidden() 
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editContent.getWindowToken(), 0);
	}
	
	private void showSoftWare() 
	{
		this.editContent.requestFocus();
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.editContent, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Wraps the URL-encoded photo URL as a query parameter of the share link. UTF-8 is a required
	 * charset, so the catch is not reached in practice. The ShareHelper is created once and
	 * reused; its receiver is unregistered in onDestroy.
	 */
	private void doUmeng(String share_url)
	{
		String target_url = null;
        try 
        {
                target_url = "http://www.photoapp.example/down/?url=" + URLEncoder.encode(share_url, "utf-8");
        } 
        catch (UnsupportedEncodingException e1) 
        {
                e1.printStackTrace();
        }

        if(shareDialog == null)
        {
        	shareDialog = new ShareHelper(ImageBrowserActivity.this);
        }
        shareDialog.setShareUrl(target_url);
        shareDialog.setShareTitle(Utils.trans(R.string.app_name) + "-美女图");
        shareDialog.setShareContent("相亲交友神器！", share_url);
        if(!shareDialog.isShowing())
        {
        	shareDialog.show();
        }
		
	}
	
	/**
	 * The millisecond timestamp string serves as the local id (lid) of both the socket packet and
	 * the database row, which ties them together. Both user ids are parsed as integers, so they
	 * must be numeric strings.
	 */
	private void sendChatMsg(ChatContentEntity content, int msgType)
	{
		String msgCurrTime = String.valueOf(System.currentTimeMillis());
		String lid = msgCurrTime;
		
		//发送网络请求
		if(Utils.isSocketLogin && Utils.isSocketConnected)
		{
			SocketPrivEntity privMsgEntity = new SocketPrivEntity();
			privMsgEntity.setLid(lid);
			privMsgEntity.setUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			privMsgEntity.setType(EnumMsgType.priv);
			privMsgEntity.setData(content);
			privMsgEntity.setRecv(Integer.parseInt(uid_recived));
			privMsgEntity.setMsg_type(msgType);
			SocketManager.getInstance(ImageBrowserActivity.this).sendMsg(JsonParser.serializeToJson(privMsgEntity));			
		}
		else
		{
			MsgDetailDBManager.getInstance().updateSendingState(mid);
		}
		
		
		//更新聊天列表
		if(msgType == 101)
		{
			content.setMsg("你已关注了对方");
		}
		if(chatRoomEntity != null)
		{
			// Stored in seconds: for example, 12345678 ms becomes "12345".
			chatRoomEntity.setLstTime(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
			chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			chatRoomEntity.setSendState(0);
			chatRoomEntity.setMsg(Utils.getShowConversationMsg(msgType, content, false));
			chatRoomEntity.setMsgType(msgType);
			DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
			
			//把消息列表的实体通过广播来更新界面
			Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
			intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
			sendBroadcast(intent);
		}
		
		//更新当前界面消息列表
		DBChatMsgEntity chatEntity = new DBChatMsgEntity();
		chatEntity.setAdd_time(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
		chatEntity.setMsg(JsonParser.serializeToJson(content));
		// 1 when the socket was usable at send time, 0 otherwise, which matches the branch taken
		// above.
		chatEntity.setSendState(Utils.isSocketConnected && Utils.isSocketLogin ? 1 : 0);
		chatEntity.setLid(lid);
		chatEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
		chatEntity.setType(msgType);

		MsgDetailDBManager.getInstance().insertChatMsgToDb(chatEntity, mid);
	}
	
    /**
     * Unregisters the share dialog's receiver if one was created, drops the adapter reference and
     * unbinds the root layout's views.
     */
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	if(shareDialog != null && shareDialog.getShareReceiver() != null)
    	{
    		unregisterReceiver(shareDialog.getShareReceiver());
    	}
    	mAdapter = null;
    	Utils.unbindLayout(findViewById(R.id.rootLayout));
    }
	
}
