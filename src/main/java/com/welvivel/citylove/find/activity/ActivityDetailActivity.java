/*
 * Shows one activity's details, taken from the launching Intent, and lets the user apply to join
 * it. setContentView reads the serialized entity from the "act_detail" extra, sets up the title
 * bar, fills the five text fields and starts the image load. The top-right button opens a
 * confirmation dialog, and its confirm button calls getApply. getApply sends a GET request with
 * the activity id and keeps the returned id on status 200, or shows the server's message
 * otherwise. The back button and the title bar's onBack callback both close the screen.
 */
package com.welvivel.citylove.find.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.entity.ActCreateEntity;
import com.welvivel.citylove.find.activity.entity.ActDetailEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.TitleNavView.TitleListener;
import com.welvivel.citylove.view.PickTimeDialog;
import com.welvivel.citylove.view.TextViewDialog;

public class ActivityDetailActivity extends BaseFragmentActivity
		implements OnClickListener, TitleListener {

	private ImageView faceImage;
	private TextView title_value;
	private TextView memo_value;
	private TextView address_value;
	private TextView act_time_value;
	private TextView type_value;

	private ActDetailEntity actDetailEntity;

	private String newCreatedId;

	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_act_detail_layout);

		// The extra and its uid are dereferenced below without a null check, so a launch without
		// "act_detail" ends in a NullPointerException.
		actDetailEntity = (ActDetailEntity) getIntent().getSerializableExtra(
				"act_detail");

		new TitleNavView(findViewById(R.id.topLayout), "活动详情", this, false,
				false);

		Button rightButton = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.topRightBtn);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("加入");
		rightButton.setOnClickListener(this);

		Button leftButton = (Button) findViewById(R.id.topLayout).findViewById(
					R.id.back);

			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(this);

		// When the activity's uid equals the logged-in user's uid, the join button is hidden, so
		// there is no way to apply to that activity from this screen.
		if (actDetailEntity.getUid().equals(CityLoveApplication.getUserInfo().getUid())) {
			rightButton.setVisibility(View.GONE);
		}

		faceImage = (ImageView) findViewById(R.id.act_image);

		title_value = (TextView) findViewById(R.id.title_value);
		memo_value = (TextView) findViewById(R.id.memo_value);
		address_value = (TextView) findViewById(R.id.address_value);
		act_time_value = (TextView) findViewById(R.id.act_time_value);
		act_time_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		type_value = (TextView) findViewById(R.id.type_value);

		title_value.setText(actDetailEntity.getTitle());
		memo_value.setText(actDetailEntity.getMemo());
		address_value.setText(actDetailEntity.getAddress());
		act_time_value.setText(actDetailEntity.getAct_time());
		type_value.setText(actDetailEntity.getType());


		// ImageLoader loads the image in the background with the app-wide display options, so
		// faceImage may stay empty for a moment after the screen appears.
		ImageLoader.getInstance().displayImage(
					Utils.getImgUrl(actDetailEntity.getImg()), faceImage,
					CityLoveApplication.getGlobalImgOptions());

	}

	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {

		// This one listener serves both title-bar buttons registered above; any other id falls
		// through to the default branch and does nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.topRightBtn:
			showApplyDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * The apply request is sent only from the confirm button, and the dialog is cancelled after
	 * the request is queued; the cancel button just closes it.
	 */
	private void showApplyDialog(){
		final TextViewDialog  textViewDialog = new TextViewDialog(this);


			textViewDialog.setText("确认申请加入活动");
			textViewDialog.setTitle("确认");

		textViewDialog.setButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				textViewDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getApply();
				textViewDialog.cancel();
			}

		});

		textViewDialog.show();
	}

	/**
	 * On confirm, the picker's time string replaces the text in act_time_value; cancelling leaves
	 * the current text unchanged.
	 */
	private void showPickTimeDialog() {
		final PickTimeDialog pickTimeDialog = new PickTimeDialog(this);

		pickTimeDialog.setTitle("选择活动时间");

		pickTimeDialog.setButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickTimeDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = pickTimeDialog.getTime();
				act_time_value.setText(text);
				pickTimeDialog.cancel();
			}

		});

		pickTimeDialog.show();
	}

	/**
	 * A field counts as empty when getText() is null or its string equals ""; text made only of
	 * spaces passes. Any one empty field out of the five triggers the message.
	 */
	public void checkField() {
				if ((title_value.getText() == null || title_value.getText().toString().equals(""))
						|| (memo_value.getText() == null || memo_value.getText().toString().equals(""))
						|| (address_value.getText() == null || address_value.getText().toString().equals(""))
						|| (act_time_value.getText() == null || act_time_value.getText().toString().equals(""))
						|| (type_value.getText() == null || type_value.getText().toString().equals(""))) {
					Utils.showMessage("请完整填写后再尝试");
				}
	}

	/**
	 * 加入申请
	 */
	private void getApply() {
		// This clears any id left from an earlier apply, so a failed or rejected request leaves
		// newCreatedId null instead of stale.
		newCreatedId = null;
		RequestInformation request = new RequestInformation(
				"http://api.example/act/apply?id=" + actDetailEntity.getId(), "GET");
		request.setCallback(new JsonCallback<ActCreateEntity>() {
			@Override
			public void onCallback(ActCreateEntity result) {
				if (result != null) {
					// Status 200 means success. Any other status shows the server's msg, and a
					// null result is dropped without any message.
					if (result.getStat() == 200) {
						newCreatedId = result.getId();
					} else {
						Utils.showMessage(result.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// Network or response failures show the generic string resource, not the
				// exception's details.
				Utils.showMessage(Utils.trans(R.string.get_info_fail));

			}
		}.setReturnType(ActCreateEntity.class));
		request.execute();
	}


	/**
	 * This is the title bar's back callback. It closes the screen the same way as the back button
	 * case in onClick.
	 */
	@Override
	public void onBack() {
		finish();

	}

	@Override
	public void onTopRightEvent() {
	}

} // end class
