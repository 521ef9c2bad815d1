package com.welvivel.citylove.userinfo.view;

/**
 * Dialog的点击事件接口，根据实际业务逻辑需要自己实现相应的方法
 */
public interface CustomDialogListener {

	/**
	 * 主按钮点击事件
	 */
	public static final int BUTTON_POSITIVE = 1;

	/**
	 * 返回键关闭Dialog
	 * */
	public static final int BUTTON_NEGATIVE = 2;
	
	/**
	 * 副按钮点击事件
	 * */
	public static final int BUTTON_NEUTRAL = 3;

	/**
	 * Dialog关闭
	 * 
	 * @param buttonClicked
	 *            关闭Dialog的操作的标识
	 */
	public void onDialogClosed(int buttonClicked);

}
