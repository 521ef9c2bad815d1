/*
 * Shows an activity's details like the plain detail screen, but each of the five text fields can
 * also be edited in place. Every field has two rows, one showing the value and one for editing,
 * and initialViews wires them from a six-id array. Tapping the first row's button hides it and
 * shows the second row. Tapping the second row's button copies its text back into the first row,
 * swaps the rows again and calls doSave. Reading the entity, hiding the join button for a matching
 * uid and the apply request follow the same steps as the other detail screen.
 */
package com.welvivel.citylove.find.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ActivityDetailModifyActivity extends BaseFragmentActivity
		implements OnClickListener, TitleListener {

	private ImageView faceImage;
	private TextView title_value;
	private TextView memo_value;
	private TextView address_value;
	private TextView act_time_value;
	private TextView type_value;

	private ActDetailEntity actDetailEntity;

	private String newCreatedId;

	private int[] images = new int[] {R.id.act_image, R.id.act_image_button};
	/**
	 * Each array keeps six ids in a fixed order: first-row layout, text and button, then
	 * second-row layout, text and button. initialViews reads them by position 0 to 5, so
	 * reordering an array swaps the roles of its views.
	 */
	private int[] titles = new int[] {R.id.title_layout, R.id.title_value, R.id.title_button,
			R.id.title_layout1, R.id.title_value1, R.id.title_button1 };
	private int[] memos = new int[] {R.id.memo_layout, R.id.memo_value, R.id.memo_button,
			R.id.memo_layout1, R.id.memo_value1, R.id.memo_button1 };
	private int[] address = new int[] {R.id.address_layout, R.id.address_value, R.id.address_button,
			R.id.address_layout1, R.id.address_value1, R.id.address_button1 };
	private int[] act_times = new int[] {R.id.act_time_layout, R.id.act_time_value, R.id.act_time_button,
			R.id.act_time_layout1, R.id.act_time_value1, R.id.act_time_button1 };
	private int[] types = new int[] {R.id.type_layout, R.id.type_value, R.id.type_button,
			R.id.type_layout1, R.id.type_value1, R.id.type_button1 };


	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_act_detail_modify_layout);

		// As in the plain detail screen, a missing extra or a null uid fails with a
		// NullPointerException at the uid check below.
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

		// The join button is hidden when the activity's uid matches the logged-in user's uid.
		if (actDetailEntity.getUid().equals(CityLoveApplication.getUserInfo().getUid())) {
			rightButton.setVisibility(View.GONE);
		}

		faceImage = (ImageView) findViewById(R.id.act_image);

		title_value = (TextView) findViewById(R.id.title_value);
		memo_value = (TextView) findViewById(R.id.memo_value);
		address_value = (TextView) findViewById(R.id.address_value);
		act_time_value = (TextView) findViewById(R.id.act_time_value);

		type_value = (TextView) findViewById(R.id.type_value);

		// Index 1 of each array is the same id as these fields, so initialViews writes the same
		// text into these views again. title_value and the others are therefore the first-row
		// views that edits copy into.
		title_value.setText(actDetailEntity.getTitle());
		memo_value.setText(actDetailEntity.getMemo());
		address_value.setText(actDetailEntity.getAddress());
		act_time_value.setText(actDetailEntity.getAct_time());
		type_value.setText(actDetailEntity.getType());

		// Both rows of each field start with the entity's value, so the editing row opens with the
		// current text.
		initialViews(titles, actDetailEntity.getTitle());
		initialViews(memos, actDetailEntity.getMemo());
		initialViews(address, actDetailEntity.getAddress());
		initialViews(act_times, actDetailEntity.getAct_time());
		initialViews(types, actDetailEntity.getType());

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
		// Clears any earlier result first, so a failed or rejected request leaves no stale id.
		newCreatedId = null;
		RequestInformation request = new RequestInformation(
				"http://api.example/act/apply?id=" + actDetailEntity.getId(), "GET");
		request.setCallback(new JsonCallback<ActCreateEntity>() {
			@Override
			public void onCallback(ActCreateEntity result) {
				if (result != null) {
					// Status 200 stores the new id, other statuses show the server's msg, and a
					// null result is ignored.
					if (result.getStat() == 200) {
						newCreatedId = result.getId();
					} else {
						Utils.showMessage(result.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// Request failures show the generic string resource.
				Utils.showMessage(Utils.trans(R.string.get_info_fail));

			}
		}.setReturnType(ActCreateEntity.class));
		request.execute();
	}


	@Override
	public void onBack() {
		finish();

	}

	@Override
	public void onTopRightEvent() {
	}

	/**
	 * Example: with titles, layout0 is title_layout, textValue0 is title_value and textButton0 is
	 * title_button, and the views with suffix 1 form the second row. Every id must resolve to the
	 * cast type in the current layout, or the cast or the setText call fails.
	 */
	private void initialViews(int[] views, String content){
		final LinearLayout layout0 = (LinearLayout) findViewById(views[0]);
		final TextView textValue0 = (TextView) findViewById(views[1]);
		textValue0.setText(content);
		final Button textButton0 = (Button) findViewById(views[2]);
		final LinearLayout layout1 = (LinearLayout) findViewById(views[3]);
		final TextView textValue1 = (TextView) findViewById(views[4]);
		textValue1.setText(content);
		final Button textButton1 = (Button) findViewById(views[5]);

		// Switches from the first row to the second without changing either row's text.
		textButton0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				layout0.setVisibility(View.GONE);
				layout1.setVisibility(View.VISIBLE);
			}
		});
		textButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				layout0.setVisibility(View.VISIBLE);
				layout1.setVisibility(View.GONE);
				// textValue0 is the same view as the matching field, such as title_value. The copy
				// must run before doSave so that the field and checkField see the edited text.
				textValue0.setText(textValue1.getText());
				doSave();
			}
		});
	}

	private void doSave(){

	}

} // end class
