/*
 * Forwards the join-count broadcast to one listener as an (id, count) pair read from two int
 * extras.
 */
package com.welvivel.citylove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 约会报名人数有变化的广播（DatesManager 写库后发出），带约会 id 和报名人数。
 */
public class UpdateDatesJoinTotalReciever extends BroadcastReceiver {

	public static final String ACTION_UPDATE_JOIN_TOTAL = "com.welvivel.citylove.update.join.total";

	public static final String INTENT_ID_KEY = "INTENT_ID_KEY";

	public static final String INTENT_NUM_KEY = "INTENT_NUM_KEY";

	private UpdateDatesTotalListener listener;

	public void setListener(UpdateDatesTotalListener listener) {
		this.listener = listener;
	}

	public interface UpdateDatesTotalListener {
		/**
		 * @param id    约会 id
		 * @param count 该约会的报名人数
		 */
		void onUpdateJoinDatesTotal(int id, int count);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null && ACTION_UPDATE_JOIN_TOTAL.equals(intent.getAction())) {
			// getIntExtra falls back to 0 when an extra is missing, so an intent without them
			// reaches the listener as id 0 and count 0, and the listener cannot tell that apart
			// from real zero values.
			listener.onUpdateJoinDatesTotal(intent.getIntExtra(INTENT_ID_KEY, 0),
					intent.getIntExtra(INTENT_NUM_KEY, 0));
		}
	}
}
