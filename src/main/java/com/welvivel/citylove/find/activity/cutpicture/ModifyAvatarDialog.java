/*
 * Abstract dialog offering up to three image-source choices, each mapped by button id to an
 * abstract method. The constructor sets the layout, wires all three buttons to this same listener,
 * and hides the restore-default button when showDefault is false. onClick drops taps that
 * BtnClickUtils reports as a fast double click, then dispatches. No choice dismisses the dialog
 * here.
 */
package com.welvivel.citylove.find.activity.cutpicture;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.talvalia.utils.BtnClickUtils;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

/**
 * 图片来源选择对话框：相册、拍照，可选“恢复默认”。
 * Each choice only calls its method; the subclass decides what to start and when to dismiss.
 */
public abstract class ModifyAvatarDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * @param showDefault          是否显示“恢复默认”按钮
	 * @param cancelOnTouchOutside 点击对话框外是否关闭
	 */
	public ModifyAvatarDialog(Context context, boolean showDefault, boolean cancelOnTouchOutside) {
		super(context);
		setDialogContentView(R.layout.modify_avatar_dialog);
		Button albumBtn = (Button) findViewById(R.id.modify_avatar_album);
		Button cameraBtn = (Button) findViewById(R.id.modify_avatar_camera);
		// The default button is always looked up and wired; showDefault only changes whether it is
		// visible.
		Button defaultBtn = (Button) findViewById(R.id.modify_avatar_default);
		albumBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		defaultBtn.setOnClickListener(this);
		defaultBtn.setVisibility(showDefault ? View.VISIBLE : View.GONE);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	@Override
	public void onClick(View v) {
		// Returning early here means that a rapid second tap runs no action at all.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.modify_avatar_album:
			doGoToImg();
			break;
		case R.id.modify_avatar_camera:
			doGoToPhone();
			break;
		case R.id.modify_avatar_default:
			setDefaultImg();
			break;
		// Clicks from any other view id are ignored.
		default:
			break;
		}
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();

	/** 恢复默认图片 */
	public abstract void setDefaultImg();
}
