/*
 * Application subclass that publishes itself as the static mContext other helpers read, holds the
 * logged-in user and a few chat-screen flags as static state, and configures Universal Image
 * Loader at start-up. Each DisplayImageOptions is built on first request and then reused;
 * initImageLoader builds the global one so that the loader's default shows the placeholder.
 */
package com.welvivel.citylove;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.talvalia.lib.net.RequestInformation;
import com.welvivel.citylove.entity.LoginUserEntity;

/**
 * 应用入口：保存全局 Context、当前登录用户资料和聊天界面的几个全局状态，
 * 启动时初始化图片加载器。
 */
public class CityLoveApplication extends Application {

	/** 全局 Context（Application 本身） */
	public static Context mContext;

	private static CityLoveApplication instance;

	/** 当前登录用户，同步/登录成功后设置 */
	private static LoginUserEntity userInfo;

	/** 正在聊天的会话 mid，不在聊天界面时为 null */
	public static String currChatMid;

	/** 会话列表界面是否在前台 */
	public static boolean isCurrConversaUI = false;

	/** 会话列表是否需要重新向服务器请求数据 */
	public static boolean isRequestConverationNetData = false;

	private static DisplayImageOptions globalImgOptions;

	private static DisplayImageOptions noDefaultImgOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Set before initImageLoader so that the static helpers reading mContext work from this
		// point on.
		mContext = this;
		initImageLoader(this);
	}

	public static CityLoveApplication getInstance() {
		return instance;
	}

	public static LoginUserEntity getUserInfo() {
		return userInfo;
	}

	/**
	 * Held only in memory; nothing here persists it, so it is gone when the process ends.
	 */
	public static void setUserInfo(LoginUserEntity info) {
		userInfo = info;
	}

	/**
	 * 清除网络请求保存的 cookie（登录状态）。
	 */
	public static void removeAllCookie() {
		RequestInformation.removeAllCookie();
	}

	/**
	 * 带默认图（加载中、地址为空、加载失败）的图片显示选项。
	 */
	public static DisplayImageOptions getGlobalImgOptions() {
		// The same drawable stands in while loading, for an empty address and on failure; RGB_565
		// uses half the memory per pixel of ARGB_8888 but has no alpha.
		if (globalImgOptions == null) {
			globalImgOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.city_love_application_default_img)
					.showImageForEmptyUri(R.drawable.city_love_application_default_img)
					.showImageOnFail(R.drawable.city_love_application_default_img)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return globalImgOptions;
	}

	/**
	 * 不带默认图的图片显示选项（聊天图片等，加载前保持原样）。
	 */
	public static DisplayImageOptions getNoDefaultImgOptions() {
		if (noDefaultImgOptions == null) {
			noDefaultImgOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return noDefaultImgOptions;
	}

	private void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(getGlobalImgOptions())
				.build();
		ImageLoader.getInstance().init(config);
	}
}
