/*
 * One-method callback interface; implementers supply onProfectUser.
 */
package com.welvivel.citylove.userinfo.listener;

public interface ShowUserMoreListener {
	public void onProfectUser();
}
