/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no package registry serves.
 * It plays nothing: it stands for the phone's tone device, keeps the tone data, gain and state the
 * game sets, and tells its listener when a sound starts and stops.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stop();
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        if (data == null || data.length == 0) {
            return;
        }
        stop();
        changeState(SOUND_PLAYING);
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            changeState(SOUND_STOPPED);
        }
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
