/*
 * Plays four short sound effects through one SoundPool that allows four streams at once on the
 * music stream. The constructor starts loading every effect and keeps the sample ids; the load
 * listener marks ids as ready. A play request goes straight to the pool when its id is loaded,
 * otherwise into a pending set that the listener drains, so a sound asked for too early still
 * plays once. After recycleRes every request is ignored.
 */
package com.welvivel.citylove;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

/**
 * 短音效播放：聊天室礼物动画（踢人、亲吻、鞭打）和任务领取金币的声音。
 * 创建时加载全部音效；音效还没加载完时，加载完成后再播放。
 */
public class SoundPlay {

	private SoundPool soundPool;

	private int kickoutId;
	private int kissId;
	private int lashId;
	private int coinsId;

	/** 已加载完成的音效 */
	private Set<Integer> loadedIds = new HashSet<Integer>();

	/** 加载完成后要播放的音效 */
	private Set<Integer> pendingIds = new HashSet<Integer>();

	@SuppressWarnings("deprecation")
	public SoundPlay() {
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Non-zero status means the sample failed to load; the id is not marked loaded, so
				// later requests for it keep queuing.
				if (status != 0) {
					return;
				}
				loadedIds.add(sampleId);
				// remove() is true only if playback was asked for before loading finished; the set
				// makes repeated early requests play once.
				if (pendingIds.remove(sampleId)) {
					// Volumes 1 and 1, priority 0, no loop, normal rate 1.
					pool.play(sampleId, 1, 1, 0, 0, 1);
				}
			}
		});
		kickoutId = soundPool.load(CityLoveApplication.mContext, R.raw.kickout, 1);
		kissId = soundPool.load(CityLoveApplication.mContext, R.raw.kiss, 1);
		lashId = soundPool.load(CityLoveApplication.mContext, R.raw.lash, 1);
		coinsId = soundPool.load(CityLoveApplication.mContext, R.raw.sound_play_coins, 1);
	}

	private void play(int soundId) {
		// Null after recycleRes, so calls after release do nothing.
		if (soundPool == null) {
			return;
		}
		if (loadedIds.contains(soundId)) {
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		} else {
			pendingIds.add(soundId);
		}
	}

	public void playKickoutSound() {
		play(kickoutId);
	}

	public void playKissSound() {
		play(kissId);
	}

	public void playLashSound() {
		play(lashId);
	}

	public void playCoinsSound() {
		play(coinsId);
	}

	/**
	 * 释放音效资源，之后不再播放。
	 */
	public void recycleRes() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
}
