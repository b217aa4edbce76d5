/*
 * Wraps a SoundPlayer with a state field: -1 initially or after a failed stop, 0 after play, 2
 * after stop. Repeated play calls therefore don't restart playback, and repeated stops skip the
 * player. If the player can't be built it stays null, and play, stop and close do nothing.
 */
package com.sd.utils.sounds;

public final class SoundClip {

    private SoundPlayer player;
    private int state = -1;


    public SoundClip(String name) {
        try {
            player = new SoundPlayer(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param looped if true - then will loop
     * @throws Exception
     */
    public final void play(boolean looped) throws Exception {
        if (player != null && state != 0) {
            player.play(looped);
            state = 0;
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                if (state != 2)
                    player.stop();
                state = 2;
            }
        } catch (Exception e) {
            state = -1;
            e.printStackTrace();
        }
    }

    public final void close() {
        if (player != null)
            player.close();
    }
}
