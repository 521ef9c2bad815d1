/*
 * Callback that hands over the bang id of the current city.
 */
package com.welvivel.citylove.home.listener;

/**
 * 城邦【返回标题】返回当前的城邦
 */
public interface NavigationListener {
	void onClickCurrBang(int bangId);
}
