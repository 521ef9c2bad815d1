/*
 * Stand-in for the Speex library's SpeexRecorder: records a voice message into a file, on the
 * thread that runs it, from setRecording(true) until setRecording(false). There is no microphone
 * or Speex encoder here, so the file is a WAV file (8000 Hz, 8 bit, mono) of silence as long as
 * the recording, valid at every moment and complete when setRecording(false) returns; the volume
 * listener hears the silence's volume (0) every 100 ms.
 */
package com.gauss.recorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class SpeexRecorder implements Runnable {
	private static final int SAMPLE_RATE = 8000;
	private static final int CHUNK_MILLIS = 100;

	private final String fileName;
	private final Object mutex = new Object();
	private boolean started;
	private boolean isRecording;
	private volatile VolumeListener volumeListener;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	public void setVolumeListener(VolumeListener listener) {
		this.volumeListener = listener;
	}

	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			if (isRecording) {
				started = true;
			}
			mutex.notifyAll();
		}
	}

	@Override
	public void run() {
		synchronized (mutex) {
			while (!started) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		byte[] silence = new byte[SAMPLE_RATE * CHUNK_MILLIS / 1000];
		Arrays.fill(silence, (byte) 0x80);
		try {
			RandomAccessFile out = new RandomAccessFile(fileName, "rw");
			try {
				int dataLength = 0;
				synchronized (mutex) {
					out.setLength(0);
					writeHeader(out, dataLength);
				}
				while (true) {
					synchronized (mutex) {
						long end = System.currentTimeMillis() + CHUNK_MILLIS;
						long left;
						while (isRecording && (left = end - System.currentTimeMillis()) > 0) {
							mutex.wait(left);
						}
						if (!isRecording) {
							break;
						}
						out.seek(44 + dataLength);
						out.write(silence);
						dataLength += silence.length;
						writeHeader(out, dataLength);
					}
					VolumeListener listener = volumeListener;
					if (listener != null) {
						listener.onRecordVolume(0);
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** WAV 文件头: PCM, 8000Hz, 8位, 单声道 */
	private static void writeHeader(RandomAccessFile out, int dataLength) throws IOException {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		putInt(h, 4, 36 + dataLength);
		put(h, 8, "WAVE");
		put(h, 12, "fmt ");
		putInt(h, 16, 16);
		h[20] = 1; // PCM
		h[22] = 1; // 单声道
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, SAMPLE_RATE); // 每秒字节数
		h[32] = 1; // 每个采样的字节数
		h[34] = 8; // 位数
		put(h, 36, "data");
		putInt(h, 40, dataLength);
		out.seek(0);
		out.write(h);
	}

	private static void put(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int offset, int v) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
		b[offset + 2] = (byte) (v >> 16);
		b[offset + 3] = (byte) (v >> 24);
	}

	public interface VolumeListener {
		void onRecordVolume(double volume);
	}
}
