/*
 * Parses each raw socket text as JSON, reads its "type" and either handles it directly or
 * deserializes it through MsgTypeContainer and JsonParser into a BaseSocketEntity for the
 * OnMsgReceiveListener. With a Handler, heartbeats and errors take separate paths and delivery is
 * posted to the Handler's thread; without one, every type is deserialized and the listener runs on
 * the caller's thread.
 */
package com.welvivel.citylove.msg.socket;

import android.content.Intent;
import android.os.Handler;

import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.msg.socket.entity.BaseSocketEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMsgFilter {

	private Handler mHandler;
	private OnMsgReceiveListener onMsgReceiveListener;

	public SocketMsgFilter(Handler handler,
			OnMsgReceiveListener onMsgReceiveListener) {
		this.mHandler = handler;
		this.onMsgReceiveListener = onMsgReceiveListener;
	}

	/**
	 * 筛选消息
	 * 
	 * @param content
	 */
	public void filterMsg(String content) {
		// Null or blank text is ignored; malformed JSON is only logged by printStackTrace.
		if (content != null && content.trim().length() > 0) {
				Trace.d("filterMsg content:" + content);
				try {
					JSONObject json = new JSONObject(content);
					// optString gives an empty string when "type" is absent, which has no mapping,
					// so the message is dropped.
					String type = json.optString("type");
					if (mHandler == null) {
						deserializeSocket(MsgTypeContainer.getInstance()
								.getTargetClass(type), content);
					} else {
						if ("heart".equals(type)) {// 心跳
							Trace.d("服务器 heart data");
							// Heartbeats send an empty message with what 100 instead of being
							// deserialized.
							mHandler.sendEmptyMessage(100);
						} else if ("error".equals(type)) {// 错误信息
							Intent intent = new Intent("com.welvivel.citylove.msg.prompt");
									intent.putExtra("INTENT_ERROR_MSG_KEY", json.optString("msg"));
							CityLoveApplication.mContext.sendBroadcast(intent);
						} else {
							deserializeSocket(MsgTypeContainer.getInstance()
									.getTargetClass(type), content);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 反序列化消息，并传递消息
	 * 
	 * @param clz
	 * @param json
	 */
	private void deserializeSocket(Class<? extends BaseSocketEntity> clz,
			String json) {
		// A null class or a null parse result drops the message with no callback.
		if (clz != null) {
			final BaseSocketEntity entity = JsonParser
					.deserializeByJson(json, clz);
			if (entity != null) {
				postMsg(entity, json);
			}
		}
	}

	/**
	 * 传递消息
	 * 
	 * @param entity
	 * @param content
	 */
	private void postMsg(final BaseSocketEntity entity, final String content) {
		if (mHandler == null) {
			onMsgReceiveListener.onMsgReceived(entity, content);
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onMsgReceiveListener.onMsgReceived(entity, content);
				}
			});
		}
	}
}
