/*
 * Test screen that inflates a face card layout into a container and sizes its photo to the screen
 * width, 10 pixels taller than wide. It fetches page 1 of a face list. When more than one entry
 * arrives, the callback stores the entries and shows the photo and nickname of the second-to-last
 * one. The card views built in setContentView must exist before that callback reaches setViewData.
 */
package com.welvivel.citylove.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.MobileConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.userinfo.view.SquareImageView;

import java.util.ArrayList;

public class TestUI extends BaseFragmentActivity {
	private ImageView likeImg2, notLikeImg2;
	private SquareImageView otherFaceImg2;// 对方照片
	private TextView otherUserInfo2;// 对方基本信息（年龄距离信息等）
	/**
	 * Replaced as a whole by each successful response; setViewData reads from it by index.
	 */
	private ArrayList<FindFaceDetailEntity> detailEntities = new ArrayList<FindFaceDetailEntity>();

	private RelativeLayout viewSecondLayout;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_ui_test);
		viewSecondLayout = (RelativeLayout) findViewById(R.id.viewSecondLayout);

		initLayoutView();
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {
		faceData();
	}

	private void initLayoutView() {
		View secondLayout = LayoutInflater.from(this).inflate(
				R.layout.couple_face_head_item, null);
		notLikeImg2 = (ImageView) secondLayout
				.findViewById(R.id.notLikeUserImg);
		likeImg2 = (ImageView) secondLayout.findViewById(R.id.likeUserImg);

		otherFaceImg2 = (SquareImageView) secondLayout
				.findViewById(R.id.otherFaceImg);
		ViewGroup.LayoutParams params = otherFaceImg2.getLayoutParams();
		// With a 720-pixel-wide screen the photo becomes 720 wide and 730 tall.
		params.height = MobileConfig.getMobileConfig(this).getWidth() + 10;
		params.width = MobileConfig.getMobileConfig(this).getWidth();
		otherFaceImg2.setLayoutParams(params);

		otherUserInfo2 = (TextView) secondLayout.findViewById(R.id.userInfoTv);
		// The card is added to the container only after its child views are looked up and sized.
		viewSecondLayout.addView(secondLayout);

	}

	/**
	 * 假装选老婆数据
	 */
	private void faceData() {
		String url = "http://server.example/find/wife?page=1";
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new JsonCallback<FindFaceListEntity>() {
			@Override
			public void onCallback(FindFaceListEntity response) {
				if (response != null && response.getList() != null) {
					if (response.getStat() == 200) {
						// More than one entry is required because setViewData reads index size -
						// 2; with exactly 2 entries it shows index 0.
						if (response.getList() != null
								&& response.getList().size() > 1) {
							detailEntities.clear();
							detailEntities.addAll(response.getList());
							setViewData();
						}
					}
				}
			}

			@Override
			public void onFailure(AppException throwable) {
			}
		}.setReturnType(FindFaceListEntity.class));
		request.execute();
	}

	/**
	 * 设置数据
	 */
	private void setViewData() {
		// The photo and the nickname both come from the same entry, the second-to-last.
		loadUrlImage(otherFaceImg2, detailEntities.size() - 2);
		otherUserInfo2.setText(detailEntities.get(detailEntities.size() - 2)
				.getNickname());
	}

	private void loadUrlImage(ImageView imgView, int pos) {
		// A decode that runs out of memory is caught and printed, so the screen stays open without
		// the photo.
		try {
			ImageLoader.getInstance().displayImage(
					detailEntities.get(pos).getFace(), imgView,
					CityLoveApplication.getGlobalImgOptions());
		} catch (java.lang.OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

}
