// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): this host has no tone player, so play and
// stop are silent.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException();
        }
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
