/*
 * Static helpers shared across the app, plus mutable static flags that screens and socket code set
 * and read to track which page is showing and which new-item badges to draw. Toast helpers hand
 * work to the main thread through one Handler bound to the main Looper, so they may be called from
 * socket or network threads. Most helpers read CityLoveApplication.mContext and so assume the
 * Application has been created. Chat conversation ids are built by getChatMid and split back by
 * getFriendUid, so both must keep the same "uid_uid" form.
 */
package com.talvalia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.socket.entity.SocketBroadcaseEntity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 公共工具：提示、资源字符串、网络、日期、聊天id、全局界面状态等。
 */
public class Utils {

	/************************** 全局状态 **************************/

	/** 聊天socket是否已连接 */
	public static boolean isSocketConnected = false;
	/** 聊天socket是否已登录 */
	public static boolean isSocketLogin = false;
	/** 当前是否在"我的"页面 */
	public static boolean isOnMyInfoFragmentUI = false;
	/** 当前是否在"发现"页面 */
	public static boolean isFindUI = false;
	/** 当前是否在访客页面 */
	public static boolean isVistorUI = false;
	/** 是否显示会员的新消息标记 */
	public static boolean isShowVIP = false;
	/** 是否显示新访客标记 */
	public static boolean isShowNewVistor = false;
	/** 是否显示信用的新消息标记 */
	public static boolean isShowCredit = false;
	/** 当前是否在约会页面 */
	public static boolean isOndateUI = false;
	/** 是否已退出登录 */
	public static boolean isExitLogin = false;
	/** 是否正在重新登录 */
	public static boolean isAgainLogin = false;
	/** 关注状态是否有变化 */
	public static boolean isAttentState = false;
	/** 当前打开的约会详情id，没有时为0 */
	public static int CURR_DATES_DETAIL_ID = 0;

	/** 大厅置顶消息 */
	private static ArrayList<SocketBroadcaseEntity> topMsgHallEntities;

	/**
	 * Bound to the main Looper when the class loads, so anything posted to it runs on the UI
	 * thread, whichever thread posts it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/************************** 提示 **************************/

	/**
	 * 显示一条短提示（任何线程都可以调用）
	 */
	public static void showMessage(final String msg) {
		showToast(msg, false);
	}

	/**
	 * 在屏幕中间显示一条短提示（任何线程都可以调用）
	 */
	public static void showCenterMessage(final String msg) {
		showToast(msg, true);
	}

	private static void showToast(final String msg, final boolean center) {
		// A null message, or a Context not yet set, is dropped quietly instead of failing inside
		// Toast.
		if (msg == null || CityLoveApplication.mContext == null) {
			return;
		}
		Runnable show = new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(CityLoveApplication.mContext, msg, Toast.LENGTH_SHORT);
				if (center) {
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.show();
			}
		};
		// Toasts need a Looper thread: on the main thread the toast is shown at once, from any
		// other thread it is queued to the main Handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			mainHandler.post(show);
		}
	}

	/**
	 * 网络请求失败时的提示：没有网络时提示网络错误，否则提示获取信息失败
	 */
	public static void requestErrorTips() {
		// With a connected network the failure is reported as get_info_fail, otherwise as
		// net_error.
		if (checkNetworkIsAvailable()) {
			showMessage(trans(R.string.get_info_fail));
		} else {
			showMessage(trans(R.string.net_error));
		}
	}

	/**
	 * 取资源字符串，有参数时按格式填入
	 */
	public static String trans(int resId, Object... args) {
		// Without arguments the string is returned as stored, with no formatting pass.
		if (args == null || args.length == 0) {
			return CityLoveApplication.mContext.getString(resId);
		}
		return CityLoveApplication.mContext.getString(resId, args);
	}

	/************************** 网络/系统 **************************/

	/**
	 * 是否有可用网络
	 */
	@SuppressWarnings("deprecation")
	public static boolean checkNetworkIsAvailable() {
		Context context = CityLoveApplication.mContext;
		// Before the Application has set its Context, or when the service is unavailable, the
		// answer is false, which callers read as offline.
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 应用是否在前台
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// A process counts only when its name equals the package name and its importance is
			// exactly IMPORTANCE_FOREGROUND; a visible but not foreground state returns false.
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 清单中application的meta-data值
	 * 
	 * @return 没有时为null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Values are read as Object and turned into text with String.valueOf, so numeric
			// meta-data such as 123 comes back as "123".
			if (metaData != null && metaData.get(metaKey) != null) {
				return String.valueOf(metaData.get(metaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 状态栏高度(像素)
	 */
	public static int getStatusBarHeight() {
		Context context = CityLoveApplication.mContext;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The platform dimen is looked up by name; an id of 0 means it does not exist, and the
		// height is then reported as 0.
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * dp转像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 +
		// 0.5 = 5.0, giving 5 where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 检查新版本：有新版本时弹出更新对话框，没有时提示已是最新版本
	 */
	public static void updateApp(final Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The automatic popup is off, so the listener alone decides: status 0 stores
		// is_has_new_app true and shows the dialog, status 1 stores false and reports up to date,
		// and any other status shows net_error and leaves the flag unchanged.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // 有更新
					SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", true);
					UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
					break;
				case 1: // 没有更新
					SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", false);
					showMessage("已是最新版本");
					break;
				default:
					showMessage(trans(R.string.net_error));
					break;
				}
			}
		});
		UmengUpdateAgent.update(activity);
	}

	/**
	 * 释放界面：递归清除view的背景和图片回调，清空ViewGroup（AdapterView除外）
	 */
	public static void unbindLayout(View view) {
		if (view == null) {
			return;
		}
		// Clearing Drawable callbacks breaks the link from a drawable back to its view, so a
		// drawable kept alive elsewhere does not keep the view tree alive.
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are unbound before removeAllViews so that the loop can still reach them.
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindLayout(group.getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are unbound but left in place.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/************************** 数据 **************************/

	/**
	 * 图片地址：本地路径加上file://，其他地址原样返回
	 */
	public static String getImgUrl(String url) {
		if (url != null && url.startsWith("/")) {
			return "file://" + url;
		}
		return url;
	}

	/**
	 * 两个用户的会话id："小uid_大uid"（与参数顺序无关）
	 * 
	 * @return 任一uid为空时为null
	 */
	public static String getChatMid(String uid1, String uid2) {
		if (uid1 == null || uid2 == null) {
			return null;
		}
		uid1 = uid1.trim();
		uid2 = uid2.trim();
		if (uid1.length() == 0 || uid2.length() == 0) {
			return null;
		}
		// Ordering makes the id the same whichever user builds it: ("20","3") and ("3","20") both
		// give "3_20".
		if (compareUid(uid1, uid2) <= 0) {
			return uid1 + "_" + uid2;
		}
		return uid2 + "_" + uid1;
	}

	/**
	 * Compares as long values when both parse, so "9" comes before "10"; otherwise it falls back
	 * to String.compareTo, so "a" against "10" puts "10" first.
	 */
	private static int compareUid(String uid1, String uid2) {
		try {
			long a = Long.parseLong(uid1);
			long b = Long.parseLong(uid2);
			return a < b ? -1 : (a == b ? 0 : 1);
		} catch (NumberFormatException e) {
			return uid1.compareTo(uid2);
		}
	}

	/**
	 * 从会话id中取出对方(不是当前登录用户)的uid
	 * 
	 * @return 会话id格式不对时为null
	 */
	public static String getFriendUid(String mid) {
		if (mid == null) {
			return null;
		}
		int index = mid.indexOf('_');
		// Needs a non-empty part on both sides of the first underscore: "_5" and "5_" give null,
		// and "3_20_x" splits into "3" and "20_x".
		if (index <= 0 || index == mid.length() - 1) {
			return null;
		}
		String first = mid.substring(0, index);
		String second = mid.substring(index + 1);
		// The second half is returned only when the logged-in uid equals the first half; in every
		// other case, including no logged-in user, the first half is returned. For "3_20" with
		// current uid "3" the result is "20".
		String myUid = CityLoveApplication.getUserInfo() == null ? null
				: CityLoveApplication.getUserInfo().getUid();
		if (myUid != null && myUid.equals(first)) {
			return second;
		}
		return first;
	}

	public static ArrayList<SocketBroadcaseEntity> getTopMsgHallEntities() {
		return topMsgHallEntities;
	}

	public static void setTopMsgHallEntities(ArrayList<SocketBroadcaseEntity> entities) {
		topMsgHallEntities = entities;
	}

	/**
	 * 会话列表里显示的最后一条消息
	 * 
	 * @param msgType
	 *            0文本 1图片 2位置 3语音 4视频 6网页 7礼物 8问题 9回答 100关注通知 101关注
	 * @param isReceived
	 *            消息是否是对方发来的
	 */
	public static String getShowConversationMsg(int msgType, ChatContentEntity content, boolean isReceived) {
		// Types without a case here, such as 0 and 100, show the message text itself, or an empty
		// string when the content or its text is null.
		String msg = content == null || content.getMsg() == null ? "" : content.getMsg();
		switch (msgType) {
		case 1:
			return "[图片]";
		case 2:
			return "[位置]";
		case 3:
			return "[语音]";
		case 4:
			return "[视频]";
		case 6:
			return "[链接]";
		case 7:
			return isReceived ? "[收到礼物]" : "[送出礼物]";
		case 8:
			return "[问题]";
		case 9:
			return "[回答]";
		case 101:
			return isReceived ? "对方已关注了你" : "你已关注了对方";
		default:
			return msg;
		}
	}

	/**
	 * 财富等级图标
	 * 
	 * @return 等级不大于0时为0（没有图标）
	 */
	public static int getConsumeLevelResourceId(int grade) {
		// Every positive grade maps to the same drawable; 0 tells the caller to show no icon.
		return grade > 0 ? R.drawable.utils_consume_level : 0;
	}

	/**
	 * 魅力等级图标
	 * 
	 * @return 等级不大于0时为0（没有图标）
	 */
	public static int getCharmLevelResourceId(int charm) {
		return charm > 0 ? R.drawable.utils_charm_level : 0;
	}

	/**
	 * 密码加密：UTF-8字节的MD5，32位小写十六进制
	 */
	public static String encryption(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(plainText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
				// leading zero so each byte gives two digits: 0x0A becomes "0a", not "a", which
				// keeps the result at 32 characters.
				int v = b & 0xff;
				if (v < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to support both MD5 and UTF-8, so these exceptions are
			// rethrown unchecked instead of being returned as null.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 消息时间的显示：今天"HH:mm"，昨天"昨天 HH:mm"，今年"MM-dd HH:mm"，更早"yyyy-MM-dd HH:mm"
	 * 
	 * @param time
	 *            秒
	 */
	public static String convertDate(long time) {
		// Seconds are turned into milliseconds in long arithmetic, so 1,000,000,000 s becomes
		// 1,000,000,000,000 ms without int overflow.
		Date date = new Date(time * 1000L);
		Calendar msgCal = Calendar.getInstance();
		msgCal.setTime(date);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Adding -1 day of the year also adjusts the year, so on the first day of a year a message
		// from the last day of the previous year still counts as yesterday.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(msgCal, today)) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		if (isSameDay(msgCal, yesterday)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		// Checked after the two same-day tests so that today and yesterday keep their shorter
		// forms; every comparison uses the device's default time zone.
		if (msgCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 静态地图图片地址（地图服务要求经度在前），以该位置为中心并加标记
	 * 
	 * @param width
	 *            图片宽(dp)
	 * @param height
	 *            图片高(dp)
	 * @param name
	 *            地点名（图片上只标记位置，不显示文字）
	 */
	public static String getMapUrl(String lat, String lon, int width, int height, String name) {
		float density = CityLoveApplication.mContext.getResources().getDisplayMetrics().density;
		StringBuilder sb = new StringBuilder("http://api.map.baidu.com/staticimage?center=");
		sb.append(lon).append(',').append(lat);
		sb.append("&zoom=16");
		// Sizes are given in dp and scaled by density, then truncated: 200dp at density 1.5 gives
		// width=300.
		sb.append("&width=").append((int) (width * density));
		sb.append("&height=").append((int) (height * density));
		sb.append("&markers=").append(lon).append(',').append(lat);
		return sb.toString();
	}

	/**
	 * 全角字符转半角（全角空格转为普通空格）
	 */
	public static String ToDBC(String input) {
		if (input == null) {
			return null;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}
}
