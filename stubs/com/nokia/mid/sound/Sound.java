package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker, which this emulator has no device for: a sound is made,
 * started, stopped and released, and nothing is heard.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
