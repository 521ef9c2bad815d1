/*
 * Keeps a stack of live Activities so non-UI code can find the current screen and close screens in
 * bulk. BaseFragmentActivity pushes in onCreate and pops in onDestroy, and getCurrentActivity also
 * discards finishing Activities it finds on top. Only getInstance is synchronized; the stack
 * itself is not.
 */
package com.welvivel.citylove;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用内的 Activity 栈：界面创建时入栈、销毁时出栈，栈顶为当前界面。
 * 用于在非界面代码（socket 消息、聊天室管理）中找到当前界面，以及退出时关闭所有界面。
 */
public class ActivityStackManager {

	/** 聊天室界面的类名（按类名比较，栈管理不依赖聊天室界面包） */
	private static final String CHAT_ROOM_ACTIVITY = "com.welvivel.citylove.chatroom.ui.ChatRoomActivity";

	private static ActivityStackManager instance;

	private Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityStackManager() {
	}

	public static synchronized ActivityStackManager getInstance() {
		if (instance == null) {
			instance = new ActivityStackManager();
		}
		return instance;
	}

	/**
	 * 入栈；已在栈中的界面移到栈顶。
	 */
	public void pushActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		// Removing first keeps one entry per Activity, so pushing a screen that is already present
		// moves it to the top instead of adding a second entry.
		activityStack.remove(activity);
		activityStack.push(activity);
	}

	/**
	 * 出栈（界面销毁时调用），不关闭界面。
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
		}
	}

	/**
	 * 当前界面：栈顶未在关闭中的界面，已关闭的界面顺便出栈。栈空时为 null。
	 */
	public Activity getCurrentActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.peek();
			// Finishing Activities found on top are popped during the search, so this getter also
			// changes the stack.
			if (!activity.isFinishing()) {
				return activity;
			}
			activityStack.pop();
		}
		return null;
	}

	/**
	 * 当前界面是否为聊天室界面。
	 */
	public boolean currActivityisChatRoomActivity() {
		Activity current = getCurrentActivity();
		return current != null && CHAT_ROOM_ACTIVITY.equals(current.getClass().getName());
	}

	/**
	 * 关闭并移出栈中所有该类的界面。
	 */
	public void popActivityOfClass(Class<?> cls) {
		ArrayList<Activity> removes = new ArrayList<Activity>();
		// Matches the exact class, not subclasses; matches are collected first so the stack is not
		// changed while it is being iterated.
		for (Activity activity : activityStack) {
			if (activity.getClass().equals(cls)) {
				removes.add(activity);
			}
		}
		for (Activity activity : removes) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出：关闭栈中所有界面并清空。
	 */
	public void exitActivity() {
		// Copying and clearing before finishing means later popActivity calls from onDestroy find
		// nothing to remove, and the loop runs over a list that nothing else changes.
		ArrayList<Activity> all = new ArrayList<Activity>(activityStack);
		activityStack.clear();
		for (Activity activity : all) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
