/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener: hears the answer of an update check
 * (status 0: an update is available, 1: no update).
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
