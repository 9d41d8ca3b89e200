// Stand-in for the Nokia Sound API: the phone's speaker is not rebuilt. A Sound keeps its state
// (getState() 0 while playing, 1 when stopped) and plays nothing.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		// Stays playing until stop(), unlike Nokia's Sound, which turns stopped once its tune
		// ends.
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
	}
}
