/*
 * Shows a user's photos full screen, one PhotoView per entry of the shared entities list, and
 * fetches missing entries from the server one position at a time. When the last page becomes
 * primary, setPrimaryItem appends an empty placeholder and refreshes. The new page has a null id,
 * so instantiateItem requests its position. The callback then fills the placeholder, or, when no
 * id comes back, removes it and records the end in have_reach_last and lastPage.
 */
package com.welvivel.citylove.userinfo.photos.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.userinfo.photos.ImageBrowserActivity;
import com.welvivel.citylove.userinfo.photos.entity.CommentEntity;
import com.welvivel.citylove.userinfo.photos.entity.PhotosTimeAndAddressEntity;
import com.welvivel.citylove.userinfo.photos.photoview.PhotoView;

import java.util.ArrayList;

public class ImageBrowserAdapter extends PagerAdapter{

	private Context mContext;
	private ArrayList<PhotosTimeAndAddressEntity> entities;
	/**
	 * Set after the activity's onPageSelected has been called for a loaded photo on the current
	 * page, so that call happens at most once.
	 */
	private boolean first_phone_address_init = false;
	private int currentPage;//正在显示的一页
	private CommentListener listener;
	private String uid;//请求的目标用户id
	private boolean isLoading = false;

	private boolean have_reach_last = false;//是否已经加载到最后一页了

	/**
	 * Index of the last real photo once the end is known; until then it is a value no page
	 * reaches, so any placeholder may be fetched.
	 */
	private int lastPage = 100000;

	public interface CommentListener{
		void onCommentList(ArrayList<CommentEntity> comms);
	}

	public ImageBrowserAdapter(Context mContext,
			ArrayList<PhotosTimeAndAddressEntity> entities,String uid,CommentListener listener) {
		super();
		this.mContext = mContext;
		this.entities = entities;
		this.uid = uid;
		this.listener = listener;
	}

	private ArrayList<PhotoView> photoViews = new ArrayList<PhotoView>();

	@Override
	public int getCount() {
		int size = 0;
		if(entities != null && entities.size() > 0){
			Trace.d("size:"+entities.size()); 
			size = entities.size();
		}else{
			size = 0;
		}
		return size;
	}



	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		PhotoView img = new PhotoView(mContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		img.setLayoutParams(params);
		photoViews.add(img);
		ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
		if(layoutParams != null){
			// The page fills the screen size from MobileConfig, overriding the WRAP_CONTENT above;
			// if params were null the view would not be added at all.
			layoutParams.height = MobileConfig.getMobileConfig(mContext).getHeight();
			layoutParams.width = MobileConfig.getMobileConfig(mContext).getWidth();
			container.addView(img, layoutParams);
		}else{
			Trace.d("params is null");
		}
		// A null id marks an unfetched placeholder, so its page stays blank until the callback
		// refreshes the adapter; no fetch is made at lastPage.
		if(entities.get(position).getId() == null && position != lastPage){
			getPhotoByPosition(uid,position);
		}else{
			ImageLoaderSync.getInstance().displayImage(entities.get(position).getUrl(),img, CityLoveApplication.getGlobalImgOptions());
			//有评论列表
			if(position == currentPage && entities.get(position).getComm() != null && entities.get(position).getComm().size() > 0){
				listener.onCommentList(entities.get(position).getComm());
			}
		}
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		photoViews.remove(object);

	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes each notifyDataSetChanged rebuild every page, which is how a fetched
		// photo replaces its blank placeholder page.
		return PagerAdapter.POSITION_NONE;
	}


	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// This runs on every layout pass, so comments are pushed only when the primary page
		// changes; a placeholder page gets them later from the fetch callback.
		if(position != currentPage && entities.get(position).getComm() != null && entities.get(position).getComm().size() > 0){
			listener.onCommentList(entities.get(position).getComm());
		}
		currentPage = position;
		// With 5 photos, reaching index 4 before the end is known appends index 5, and building
		// that page triggers its fetch.
		if(position == entities.size()-1 && !have_reach_last){
			entities.add(new PhotosTimeAndAddressEntity());
			notifyDataSetChanged();
		}
	}

	/**
	 * 获取指定位置的照片
	 * @param uid
	 * @param position
	 */
	private void getPhotoByPosition(String uid,final int position){
		//只加载有范围内的图片
		if(position >= 0 && position < entities.size()){
			RequestInformation requestInfo = new RequestInformation(UrlHelper.getPhotoByPosition(uid,position), "GET");
			requestInfo.setCallback(new JsonCallback<PhotosTimeAndAddressEntity>() {

				@Override
				public void onCallback(PhotosTimeAndAddressEntity callback) {
					if(callback != null){
						if(callback.getStat() == 200){
							if(callback.getId() != null){
								// The list may have changed during the request, so the slot is
								// replaced only if it still exists and still has no id.
								if(position < entities.size() &&entities.get(position).getId() == null){
									entities.set(position, callback);
									// mContext must be an ImageBrowserActivity here. The
									// page-selected call runs once, when the page on show is loaded.
									ImageBrowserActivity activity = (ImageBrowserActivity) mContext;
									if(!first_phone_address_init && position == currentPage){
										activity.onPageSelected(position);
										first_phone_address_init = true;
									}
									notifyDataSetChanged();
								}
							}else{
								// A 200 reply with no id means there is no photo at this position.
								// For example, 6 entries with a placeholder at index 5 become 5
								// entries and lastPage 4, and setPrimaryItem stops appending.
								if(entities != null && entities.size() > 0){
									if(entities.get(entities.size()-1).getId() == null){
										entities.remove(entities.size()-1);
										notifyDataSetChanged();
									}
									if(!have_reach_last)
										Trace.d("最后一张相");
									//保持滑动到最后记住当前加载完成的最后一页的页数
									lastPage = entities.size()-1;
									have_reach_last = true;
								}
							}
							//已经请求到评论列表
							if(position == currentPage && callback.getComm() != null && callback.getComm().size() > 0){
								listener.onCommentList(callback.getComm());
							}
						}else{
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException exception) {
					// A failed request leaves the placeholder as it is, so it is requested again
					// the next time its page is built.
					Utils.showMessage("获取网络数据失败");
				}
			}.setReturnType(PhotosTimeAndAddressEntity.class));
			requestInfo.execute();
		}
	}



}
