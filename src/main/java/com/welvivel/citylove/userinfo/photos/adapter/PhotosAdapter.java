/*
 * Fills a GridView with photo thumbnails whose look follows each entity's local upload state.
 * State 0 shows the image from its URL or local file, 1 shows the local file with a progress bar,
 * and 2 shows the local file with a failure mark. The add-photo cell at position 0 (id "-1", url
 * "first") has its three views tagged with the id plus a signal suffix. updateUpState later finds
 * those views through gridView.findViewWithTag and changes the cell in place without rebinding the
 * grid. An OutOfMemoryError while decoding an image is caught and printed.
 */
package com.welvivel.citylove.userinfo.photos.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.photos.entity.PhotosDetailEntity;

import java.util.ArrayList;

public class PhotosAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PhotosDetailEntity> entities;
	/**
	 * Shared by all getView calls and reassigned on each, so it only holds the row being bound at
	 * that moment.
	 */
	private ViewHolder holder;
	private GridView gridView;

	/**
	 * Suffixes added to an entity id to build view tags; getView and updateUpState must use the
	 * same strings for the lookup to match.
	 */
	public static final String PROGRESS_SIGNAL = "_progress_signal";//进度条tag标志
	public static final String PHOTO_SIGNAL = "_photo_signal";//图片tag标志
	public static final String FAIL_SIGNAL = "_fail_signal";//显示上传失败标志的tag标志

	public PhotosAdapter(Context context,GridView listView) {
		super();
		this.context = context;
		this.gridView = listView;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so the grid shows the new
	 * data only after a refresh.
	 */
	public void setEntities(ArrayList<PhotosDetailEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		int size = 0;
		if(entities != null && entities.size() > 0){
			size = entities.size();
		}else{
			size = 0;
		}
		return size;
	}

	/**
	 * Returns the position rather than the entity, and getItemId below gives 0 for every row.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it carries a holder; otherwise the row layout is
		// inflated and its three views cached in a new holder.
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_list_item, null);
			holder.headImg = (ImageView) convertView.findViewById(R.id.mSquareItemImg);
			holder.uploadProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.upFailImg = (ImageView) convertView.findViewById(R.id.uploadFailImg);
			convertView.setTag(holder);
		}
		ViewGroup.LayoutParams params = holder.headImg.getLayoutParams();
		// Each cell is a third of the screen width and 20 px shorter; a screen 1080 wide gives
		// cells of 360 by 340.
		int tempWidth = MobileConfig.getMobileConfig(context).getWidth()/3;
		if(params != null){
			params.width = tempWidth;
			params.height = tempWidth-20;
			holder.headImg.setLayoutParams(params);
		}
		PhotosDetailEntity entity = entities.get(position);
		if(entity != null){
			if(entity.getLocalUpState() == 0){//未上传的相片
				// Both overlays are set in every branch because a recycled row still has the
				// previous row's visibility.
				holder.uploadProgressBar.setVisibility(View.GONE);
				holder.upFailImg.setVisibility(View.GONE);
				//说明是添加图片,显示封皮
				if(position == 0 && entity.getId() != null && entity.getId().equals("-1")&& entity.getUrl() != null && entity.getUrl().equals("first")){
					Trace.d("set state tag");
					holder.uploadProgressBar.setTag(entity.getId()+PROGRESS_SIGNAL);
					holder.upFailImg.setTag(entity.getId()+FAIL_SIGNAL);
					holder.headImg.setTag(entity.getId()+PHOTO_SIGNAL);
					try {
						if(entity.getLocalPath() != null){
							holder.headImg.setImageDrawable(ImageUtil.createDrawable(entity.getLocalPath()));
						}else{
							holder.headImg.setImageBitmap(BitmapFactory
									.decodeResource(context.getResources(), R.drawable.cross07));
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}else{
					try {
						// A remote URL is used first; the local path is used only when there is no
						// URL and the file exists, otherwise no image is set.
						if(entity.getUrl() != null){
							ImageLoaderSync.getInstance().displayImage(entity.getUrl(), holder.headImg, CityLoveApplication.getGlobalImgOptions());
						}else{
							if(null != entity.getLocalPath() && FileUtil.isFileExist(entity.getLocalPath())){
								holder.headImg.setImageDrawable(ImageUtil.createDrawable(entity.getLocalPath()));
							}
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}else if(entity.getLocalUpState() == 1){//正在上传
				holder.uploadProgressBar.setVisibility(View.VISIBLE);
				holder.upFailImg.setVisibility(View.GONE);
				try {
					holder.headImg.setImageDrawable(ImageUtil.createDrawable(entity.getLocalPath()));
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}else if(entity.getLocalUpState() == 2){//上传失败
				holder.uploadProgressBar.setVisibility(View.GONE);
				holder.upFailImg.setVisibility(View.VISIBLE);
				try {
					holder.headImg.setImageDrawable(ImageUtil.createDrawable(entity.getLocalPath()));
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		return convertView;
	}


	/**
	 * 刷新上传状态
	 * @param upEntity
	 * @throws OutOfMemoryError 
	 */
	public void updateUpState(PhotosDetailEntity upEntity) throws OutOfMemoryError{
		// Nothing happens for a null entity, or when any of the three tagged views is not found in
		// the grid, such as a cell scrolled off or never tagged.
		if(upEntity != null){
			ProgressBar uploadProgressBar = (ProgressBar) gridView.findViewWithTag(upEntity.getId()+PROGRESS_SIGNAL);
			ImageView headImageView = (ImageView) gridView.findViewWithTag(upEntity.getId()+PHOTO_SIGNAL);
			ImageView upFailImg = (ImageView) gridView.findViewWithTag(upEntity.getId()+FAIL_SIGNAL);
			try {
				if(uploadProgressBar != null && headImageView != null && upFailImg != null ){
					Trace.d("is update state");
					// Both overlays are cleared first, so state 0 ends with neither shown and
					// states 1 and 2 turn on only their own.
					uploadProgressBar.setVisibility(View.GONE);
					upFailImg.setVisibility(View.GONE);
					if(upEntity.getLocalUpState() == 0){
						try {
							if(upEntity.getLocalPath() != null){
								headImageView.setImageDrawable(ImageUtil.createDrawable(upEntity.getLocalPath()));
							}else{
								headImageView.setImageBitmap(BitmapFactory
										.decodeResource(context.getResources(), R.drawable.cross07));
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
					if(upEntity.getLocalUpState() == 1){
						uploadProgressBar.setVisibility(View.VISIBLE);
						upFailImg.setVisibility(View.GONE);
						try {
							if(upEntity.getLocalPath() != null){
								Trace.d("设置本地图片");
								headImageView.setImageBitmap(null);//先清空旧图片
								headImageView.setImageDrawable(ImageUtil.createDrawable(upEntity.getLocalPath()));
							}else{
								headImageView.setImageBitmap(BitmapFactory
										.decodeResource(context.getResources(), R.drawable.cross07));
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}else if(upEntity.getLocalUpState() == 2){
						uploadProgressBar.setVisibility(View.GONE);
						upFailImg.setVisibility(View.VISIBLE);
						try {
							if(upEntity.getLocalPath() != null){
								headImageView.setImageDrawable(ImageUtil.createDrawable(upEntity.getLocalPath()));
							}else{
								headImageView.setImageBitmap(BitmapFactory
										.decodeResource(context.getResources(), R.drawable.cross07));
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				}else{
					Trace.d("is no update");
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError that reaches this outer catch is thrown again as a new one,
				// matching the declared throws clause.
				throw new OutOfMemoryError();
			}
		}
	}


	/**
	 * Holds the three child views of a row so getView calls findViewById only when a row is first
	 * inflated.
	 */
	class ViewHolder{
		ImageView headImg;
		ProgressBar uploadProgressBar;
		ImageView upFailImg;
	}
}
