/*
 * Stand-in for the Speex library's SpeexPlayer: plays a voice file on its own thread. There is
 * no Speex decoder or sound output here, so a playback lasts as long as the file's sound would
 * (a WAV file as written by the stand-in SpeexRecorder: its data length; any other file: about
 * 2000 bytes a second, the rate of narrowband Speex) and makes no sound. Each playback ends,
 * whether it ran out or was stopped with stopPlay, by telling the completion listener (once the
 * listener is set, if the playback ended before). While no playback runs, isPaused is true.
 */
package com.gauss.recorder;

import com.gauss.speex.encode.SpeexDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SpeexPlayer {
	private static final int SPEEX_BYTES_PER_SECOND = 2000;

	private final String fileName;
	private SpeexDecoder.SpeexCompletionListener completionListener;
	private boolean paused = true;
	/** 每次 startPlay 加一; 旧的播放线程看到它变了就结束 */
	private int playId;
	private int unreportedCompletions;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
	}

	public synchronized void startPlay() {
		paused = false;
		final int id = ++playId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(id);
			}
		}, "SpeexPlayer").start();
	}

	public synchronized void stopPlay() {
		paused = true;
		notifyAll();
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public void setSpeexCompletionListener(SpeexDecoder.SpeexCompletionListener listener) {
		int missed;
		synchronized (this) {
			completionListener = listener;
			missed = unreportedCompletions;
			unreportedCompletions = 0;
		}
		if (listener != null) {
			for (int i = 0; i < missed; i++) {
				listener.onCompletion();
			}
		}
	}

	private void play(int id) {
		long end = System.currentTimeMillis() + durationMillis();
		SpeexDecoder.SpeexCompletionListener listener;
		synchronized (this) {
			long left;
			while (id == playId && !paused && (left = end - System.currentTimeMillis()) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (id == playId) {
				paused = true;
			}
			listener = completionListener;
			if (listener == null) {
				unreportedCompletions++;
			}
		}
		if (listener != null) {
			listener.onCompletion();
		}
	}

	/** 文件声音的时长 */
	private long durationMillis() {
		File file = new File(fileName);
		if (!file.isFile()) {
			return 0;
		}
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				byte[] header = new byte[44];
				if (in.length() >= 44) {
					in.readFully(header);
					if (new String(header, 0, 4, "US-ASCII").equals("RIFF") && new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
						long byteRate = littleEndian(header, 28);
						if (byteRate > 0) {
							return (in.length() - 44) * 1000 / byteRate;
						}
					}
				}
				return in.length() * 1000 / SPEEX_BYTES_PER_SECOND;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static long littleEndian(byte[] b, int offset) {
		return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16 | (b[offset + 3] & 0xFFL) << 24;
	}
}
