/*
 * Stand-in for the Speex codec library's SpeexDecoder. The app only uses its completion
 * listener, through which SpeexPlayer reports the end of a playback.
 */
package com.gauss.speex.encode;

public class SpeexDecoder {

	/** 播放结束 (放完或被停止) 时调用, 在播放线程上 */
	public interface SpeexCompletionListener {
		void onCompletion();
	}
}
