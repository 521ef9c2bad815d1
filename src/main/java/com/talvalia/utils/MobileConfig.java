/*
 * Gathers device and app details from system services, Build and the package manager: screen
 * metrics, a device id, OS, network, version and channel. The first getMobileConfig fixes the
 * context for the whole process. getIemi resolves its id once and caches it.
 */
package com.talvalia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * 手机和应用的信息：屏幕、设备号、系统、网络、版本、渠道。
 */
public class MobileConfig {

	/** 保存自己生成的设备号的key（拿不到系统设备号时用） */
	private static final String UDID_KEY = "MOBILE_CONFIG_UDID";
	/** 应用渠道的meta-data名 */
	private static final String CHANNEL_META_KEY = "UMENG_CHANNEL";

	private static MobileConfig instance;

	private Context context;
	private String udid;

	private MobileConfig(Context context) {
		// The application context is kept so the singleton does not hold an Activity; contexts
		// passed to later getMobileConfig calls are ignored.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized MobileConfig getMobileConfig(Context context) {
		if (instance == null) {
			instance = new MobileConfig(context);
		}
		return instance;
	}

	/**
	 * Read on each call, not cached.
	 */
	private DisplayMetrics getMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	/** 屏幕宽度(像素) */
	public int getWidth() {
		return getMetrics().widthPixels;
	}

	/** 屏幕高度(像素) */
	public int getHeight() {
		return getMetrics().heightPixels;
	}

	/** 屏幕密度 */
	public float getDensity() {
		return getMetrics().density;
	}

	/**
	 * 设备号：系统设备号，拿不到时用ANDROID_ID，都没有时用第一次生成并保存的UUID
	 */
	@SuppressWarnings("deprecation")
	public synchronized String getIemi() {
		// Resolved once per process; later calls return the cached value.
		if (udid != null) {
			return udid;
		}
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
			// 没有权限或系统不允许读取
			id = null;
		}
		// Order of fallback: the telephony device id (which may throw without permission), then
		// ANDROID_ID, then a stored random UUID. The UUID has its dashes removed, giving 32 hex
		// characters. It is saved, so it stays the same across restarts.
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.length() == 0) {
			id = SharedPreferenceTool.getInstance().getString(UDID_KEY, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				SharedPreferenceTool.getInstance().saveString(UDID_KEY, id);
			}
		}
		udid = id;
		return udid;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 应用版本名 */
	public String getPkgVerName() {
		PackageInfo info = getPackageInfo();
		// An empty string or 0 stands for a package info that could not be read.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** 应用版本号 */
	@SuppressWarnings("deprecation")
	public int getPkgVerCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	/** 系统SDK版本 */
	public int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** 系统名 */
	public String getOS() {
		return "android";
	}

	/** 系统版本 */
	public String getMobileOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 手机型号 */
	public String getMobileModel() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	/** 运营商名，没有SIM卡时为空串 */
	public String getSimOperatorName() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager or name gives "".
		String name = tm == null ? null : tm.getSimOperatorName();
		return name == null ? "" : name;
	}

	/**
	 * 当前网络：wifi、2g、3g、4g、mobile，没有网络时为none
	 */
	@SuppressWarnings("deprecation")
	public String getNetWorkName() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Connected types other than Wi-Fi and mobile, such as Ethernet, are still reported as
		// "mobile".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		// Subtypes not listed, including any newer than LTE, fall through to "mobile".
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3g";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
		default:
			return "mobile";
		}
	}

	/**
	 * 应用渠道名：清单中UMENG_CHANNEL的meta-data，没有时为空串
	 */
	public String getCurrMarketName() {
		// A missing channel entry is returned as an empty string.
		String channel = Utils.getMetaValue(context, CHANNEL_META_KEY);
		return channel == null ? "" : channel;
	}
}
