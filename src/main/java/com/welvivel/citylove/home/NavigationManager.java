/*
 * Keeps a five-tab bottom navigation bar in step with the current tab and notifies a
 * NavigationListener when the user picks a different one. The current tab lives in one static int,
 * so every instance and any caller of getCurrType read and write the same value. Tab clicks only
 * change that value and call the listener; the pressed and selected highlight changes only through
 * the five *State methods, which also set the value but never call the listener. Separate methods
 * show or hide the message count badge and the two marker views.
 */
package com.welvivel.citylove.home;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.listener.NavigationListener;

public class NavigationManager implements View.OnClickListener {
	public static final int TYPE_CITYLOVE_SQUARE = 1;
	public static final int TYPE_CITYLOVE_RECORD = 2;
	public static final int TYPE_CITYLOVE_MSG = 3;
	public static final int TYPE_CITYLOVE_FIND = 4;
	public static final int TYPE_CITYLOVE_MY_HOME_PAGE = 5;

	/**
	 * Static, so it is shared by every NavigationManager and readable through getCurrType without
	 * an instance; it starts as the find tab until a constructor overwrites it with tempType.
	 */
	private static int type = TYPE_CITYLOVE_FIND;

	private NavigationListener listener = null;

	private LinearLayout nearbyRL, recordRL, chatRL, findRL, mySelfRL;
	private TextView tv1, tv2, tv3, tv4, tv5, datesJoinTotalTv,newMsgTotal,hasNewTv,hasNewAppTv;
	/**
	 * The parent view must contain every id looked up here, because findViewById returns null for
	 * a missing id and the next call on that view would throw. The highlight starts on the first
	 * tab whatever tempType is; only type takes tempType.
	 */
	public NavigationManager(View parentView, int tempType,
			NavigationListener listener) {

		type = tempType;
		this.listener = listener;
		nearbyRL = (LinearLayout) parentView
				.findViewById(R.id.maintab_layout_1);
		nearbyRL.setOnClickListener(this);
		recordRL = (LinearLayout) parentView
				.findViewById(R.id.maintab_layout_2);
		recordRL.setOnClickListener(this);
		chatRL = (LinearLayout) parentView.findViewById(R.id.maintab_layout_3);
		chatRL.setOnClickListener(this);
		findRL = (LinearLayout) parentView.findViewById(R.id.maintab_layout_4);
		findRL.setOnClickListener(this);
		mySelfRL = (LinearLayout) parentView
				.findViewById(R.id.maintab_layout_5);
		mySelfRL.setOnClickListener(this);

		tv1 = (TextView) parentView.findViewById(R.id.tab_item_nearby_tv_label);
		tv2 = (TextView) parentView.findViewById(R.id.tab_item_date_tv_label);
		tv3 = (TextView) parentView.findViewById(R.id.tab_item_msg_tv_label);
		tv4 = (TextView) parentView.findViewById(R.id.tab_item_find_tv_label);
		tv5 = (TextView) parentView.findViewById(R.id.tab_item_myself_tv_label);
		

		datesJoinTotalTv = (TextView) parentView
				.findViewById(R.id.tabitem_date_total_tv);
		newMsgTotal = (TextView) parentView
				.findViewById(R.id.tabitem_prifile_iv_badge);
		// All three badge views start hidden and appear only through showNewMsgTotal, showHasNew
		// or showNewAppTv.
		newMsgTotal.setVisibility(View.GONE);
		hasNewTv = (TextView) parentView
				.findViewById(R.id.findNewTv);
		hasNewTv.setVisibility(View.GONE);
		hasNewAppTv = (TextView) parentView
				.findViewById(R.id.newAppTv);
		hasNewAppTv.setVisibility(View.GONE);
		// Each label and its layout get pressed and selected together, and exactly one of the five
		// is set true; every *State method below keeps that one-of-five pattern.
		tv1.setPressed(true);
		tv1.setSelected(true);
		tv2.setPressed(false);
		tv2.setSelected(false);
		tv3.setPressed(false);
		tv3.setSelected(false);
		tv4.setPressed(false);
		tv4.setSelected(false);
		tv5.setPressed(false);
		tv5.setSelected(false);

		nearbyRL.setPressed(true);
		nearbyRL.setSelected(true);
		recordRL.setPressed(false);
		recordRL.setSelected(false);
		chatRL.setPressed(false);
		chatRL.setSelected(false);
		findRL.setPressed(false);
		findRL.setSelected(false);
		mySelfRL.setPressed(false);
		mySelfRL.setSelected(false);
	}

	public static int getCurrType() {
		return type;
	}
	
	
	/**
	 * Zero hides the badge; any other value, negative included, is shown as its decimal text, so
	 * 12 gives "12". The call does nothing if the badge view was not found.
	 */
	public void showNewMsgTotal(int total)
	{
		if(null!=newMsgTotal)
		{
			if(0!=total)
			{
				newMsgTotal.setVisibility(View.VISIBLE);
				newMsgTotal.setText(total+"");
			}else{
				newMsgTotal.setVisibility(View.GONE);
			}
		}
	}
	
	// The count is not shown; only the "new" marker is raised.
	public void showDatesJoinNumTotal(int total)
	{
		showHasNew();
	}

	/**
	 * This only makes the view visible; nothing in this class hides it again.
	 */
	public void showNewAppTv()
	{
		if(null!=hasNewAppTv)
		{
			hasNewAppTv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Only GONE turns into VISIBLE, so a view set to INVISIBLE elsewhere stays INVISIBLE.
	 * setHasNewGone undoes this.
	 */
	public void showHasNew() {
		Trace.d("navigation showHasNewVistor");
		if (null != hasNewTv) {
			if (hasNewTv.getVisibility() == View.GONE) {
				hasNewTv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Only VISIBLE turns into GONE; an INVISIBLE view is left as it is.
	 */
	public void setHasNewGone() {
		Trace.d("navigation setHasNewGone");
		if (null != hasNewTv) {
			if (hasNewTv.getVisibility() == View.VISIBLE) {
				hasNewTv.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.maintab_layout_1:
			if (type != TYPE_CITYLOVE_SQUARE) {
				Trace.d("TYPE_CITYLOVE_SQUARE onclick");
				type = TYPE_CITYLOVE_SQUARE;

				listener.onClickCurrBang(type);
			}
			break;
		case R.id.maintab_layout_2:
			if (type != TYPE_CITYLOVE_RECORD) {
				Trace.d("TYPE_CITYLOVE_DATE onclick");
				type = TYPE_CITYLOVE_RECORD;
				listener.onClickCurrBang(type);
			}
			break;
		case R.id.maintab_layout_3:
			if (type != TYPE_CITYLOVE_MSG) {
				Trace.d("TYPE_CITYLOVE_MSG onclick");
				type = TYPE_CITYLOVE_MSG;
				listener.onClickCurrBang(type);
			}
			break;
		case R.id.maintab_layout_4:
			if (type != TYPE_CITYLOVE_FIND) {
				Trace.d("TYPE_CITYLOVE_FIND onclick");
				type = TYPE_CITYLOVE_FIND;
				listener.onClickCurrBang(type);
			}
			break;
		case R.id.maintab_layout_5:
			if (type != TYPE_CITYLOVE_MY_HOME_PAGE) {
				Trace.d("TYPE_CITYLOVE_MY_HOME_PAGE onclick");
				type = TYPE_CITYLOVE_MY_HOME_PAGE;
				listener.onClickCurrBang(type);
			}
			break;

		// Ids other than the five tab layouts are ignored.
		default:
			break;
		}
	}

	/**
	 * Sets the type to the home-page tab and highlights the fifth label and layout without calling
	 * the listener, so the current type stays in step with the highlight even when the tab changes
	 * from outside a click.
	 */
	public void myInfoState() {
		Trace.d("myInfoState");
		type = TYPE_CITYLOVE_MY_HOME_PAGE;
		tv1.setPressed(false);
		tv1.setSelected(false);
		tv2.setPressed(false);
		tv2.setSelected(false);
		tv3.setPressed(false);
		tv3.setSelected(false);
		tv4.setPressed(false);
		tv4.setSelected(false);
		tv5.setPressed(true);
		tv5.setSelected(true);

		nearbyRL.setPressed(false);
		nearbyRL.setSelected(false);
		recordRL.setPressed(false);
		recordRL.setSelected(false);
		chatRL.setPressed(false);
		chatRL.setSelected(false);
		findRL.setPressed(false);
		findRL.setSelected(false);
		mySelfRL.setPressed(true);
		mySelfRL.setSelected(true);
	}

	/**
	 * Same pattern for the record tab: type 2, and the second label and layout are highlighted.
	 */
	public void myRecrodState() {
		Trace.d("myRecrodState");
		type = TYPE_CITYLOVE_RECORD;
		tv1.setPressed(false);
		tv1.setSelected(false);
		tv2.setPressed(true);
		tv2.setSelected(true);
		tv3.setPressed(false);
		tv3.setSelected(false);
		tv4.setPressed(false);
		tv4.setSelected(false);
		tv5.setPressed(false);
		tv5.setSelected(false);

		nearbyRL.setPressed(false);
		nearbyRL.setSelected(false);
		recordRL.setPressed(true);
		recordRL.setSelected(true);
		chatRL.setPressed(false);
		chatRL.setSelected(false);
		findRL.setPressed(false);
		findRL.setSelected(false);
		mySelfRL.setPressed(false);
		mySelfRL.setSelected(false);
	}

	/**
	 * Same pattern for the find tab: type 4, and the fourth label and layout are highlighted.
	 */
	public void findState() {
		Trace.d("findState");
		type = TYPE_CITYLOVE_FIND;
		tv1.setPressed(false);
		tv1.setSelected(false);
		tv2.setPressed(false);
		tv2.setSelected(false);
		tv3.setPressed(false);
		tv3.setSelected(false);
		tv4.setPressed(true);
		tv4.setSelected(true);
		tv5.setPressed(false);
		tv5.setSelected(false);

		nearbyRL.setPressed(false);
		nearbyRL.setSelected(false);
		recordRL.setPressed(false);
		recordRL.setSelected(false);
		chatRL.setPressed(false);
		chatRL.setSelected(false);
		findRL.setPressed(true);
		findRL.setSelected(true);

		mySelfRL.setPressed(false);
		mySelfRL.setSelected(false);
	}

	/**
	 * Same pattern for the message tab: type 3, and the third label and layout are highlighted.
	 */
	public void chatMsgState() {
		Trace.d("chatMsgState");
		type = TYPE_CITYLOVE_MSG;
		tv1.setPressed(false);
		tv1.setSelected(false);
		tv2.setPressed(false);
		tv2.setSelected(false);
		tv3.setPressed(true);
		tv3.setSelected(true);
		tv4.setPressed(false);
		tv4.setSelected(false);
		tv5.setPressed(false);
		tv5.setSelected(false);

		nearbyRL.setPressed(false);
		nearbyRL.setSelected(false);
		recordRL.setPressed(false);
		recordRL.setSelected(false);
		chatRL.setPressed(true);
		chatRL.setSelected(true);
		findRL.setPressed(false);
		findRL.setSelected(false);
		mySelfRL.setPressed(false);
		mySelfRL.setSelected(false);
	}

	/**
	 * Same pattern for the square tab: type 1, and the first label and layout are highlighted,
	 * which is the highlight the constructor sets.
	 */
	public void squareState() {
		Trace.d("squareState");
		type = TYPE_CITYLOVE_SQUARE;
		tv1.setPressed(true);
		tv1.setSelected(true);
		tv2.setPressed(false);
		tv2.setSelected(false);
		tv3.setPressed(false);
		tv3.setSelected(false);
		tv4.setPressed(false);
		tv4.setSelected(false);
		tv5.setPressed(false);
		tv5.setSelected(false);

		nearbyRL.setPressed(true);
		nearbyRL.setSelected(true);
		recordRL.setPressed(false);
		recordRL.setSelected(false);
		chatRL.setPressed(false);
		chatRL.setSelected(false);
		findRL.setPressed(false);
		findRL.setSelected(false);
		mySelfRL.setPressed(false);
		mySelfRL.setSelected(false);
	}

}
