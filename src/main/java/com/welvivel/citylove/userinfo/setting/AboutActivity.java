/*
 * Shows the app's about screen. It sets up the title bar and prints the app name followed by the
 * package version name. Taps on its rows are routed to other setting screens. All view wiring
 * happens inside setContentView, while initializeViews and initializeData stay empty. The back
 * button and the rows share one onClick, which ignores taps that BtnClickUtils reports as fast
 * double clicks; the title bar's own back callback goes through onBack instead.
 */
package com.welvivel.citylove.userinfo.setting;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

/**
 * 应用关于
 * 
 */
public class AboutActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener {

	@Override
	protected void setContentView() {

		setContentView(R.layout.city_love_my_info_setting_about);

		TitleNavView topLayout = new TitleNavView(
				this.findViewById(R.id.topLayout), ("关于" + Utils
						.trans(R.string.app_name)), this, false, false);
		// The back button inside the title layout is made visible and bound to this activity, so
		// its taps reach the R.id.back case in onClick rather than onBack.
		Button backButton = (Button) findViewById(R.id.topLayout)
				.findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		TextView appVersionTv = (TextView) findViewById(R.id.appVersionTv);
		// The app name and the version name are joined with no separator.
		appVersionTv
				.setText(Utils.trans(R.string.app_name)
						+ MobileConfig.getMobileConfig(AboutActivity.this)
								.getPkgVerName());

		RelativeLayout rating_layout = (RelativeLayout) findViewById(R.id.rating_layout);
		rating_layout.setOnClickListener(this);
		RelativeLayout introduce_layout = (RelativeLayout) findViewById(R.id.introduce_layout);
		introduce_layout.setOnClickListener(this);
		RelativeLayout help_layout = (RelativeLayout) findViewById(R.id.help_layout);
		help_layout.setOnClickListener(this);
	}

	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Dropping fast repeated taps keeps one tap from opening the same screen twice.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.back:
				this.finish();
				break;
			case R.id.introduce_layout:
				startActivity(new Intent(this, IntroduceActivity.class));
				break;
			case R.id.help_layout:
				startActivity(new Intent(this, FeedBackActivity.class));
				break;

			default:
				break;
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvivel.citylove.home.TitleNavView.TitleListener#onBack()
	 */
	@Override
	public void onBack() {
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvivel.citylove.home.TitleNavView.TitleListener#onTopRightEvent()
	 */
	@Override
	public void onTopRightEvent() {

	}

}
