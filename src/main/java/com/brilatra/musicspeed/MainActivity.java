/*
 * Plays the track passed as the launching intent's data and acts as the loop dialog's controller,
 * holding the loop bounds in milliseconds. onCreate creates and starts the player, sets the loop
 * to the whole track, and then shows the dialog. Getters report Long.MIN_VALUE while there is no
 * player. Each setter stores a bound only if it keeps start below end and inside the track.
 */
package com.brilatra.musicspeed;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilatra.musicspeed.loop.LoopDialogFragment;

/**
 * Plays the track handed in the intent's data and opens the loop dialog on it.
 */
public class MainActivity extends AppCompatActivity implements LoopDialogFragment.LoopController {

    private MediaPlayer player;
    /**
     * Milliseconds into the track; an accepted change through canSetStart or canSetEnd keeps
     * loopStart below loopEnd.
     */
    private long loopStart, loopEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri track = getIntent().getData();
        if (track != null) {
            // MediaPlayer.create returns null when it cannot prepare the source, so player can
            // stay null even when a track is given.
            player = MediaPlayer.create(this, track);
        }
        if (player != null) {
            player.start();
            loopStart = 0;
            loopEnd = player.getDuration();
        }

        // On a restore the fragment manager brings back the existing "loop" dialog, so a second
        // one is only shown on a fresh start.
        if (savedInstanceState == null) {
            new LoopDialogFragment().show(getSupportFragmentManager(), "loop");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Clearing the field makes the getters report Long.MIN_VALUE after release.
            player = null;
        }
    }

    @Override
    public long getLoopStart() {
        return player == null ? Long.MIN_VALUE : loopStart;
    }

    @Override
    public long getLoopEnd() {
        return player == null ? Long.MIN_VALUE : loopEnd;
    }

    @Override
    public long getDuration() {
        return player == null ? Long.MIN_VALUE : player.getDuration();
    }

    @Override
    public boolean canSetStart(long ms) {
        // With loopEnd at 200000, 199999 is accepted and 200000 is rejected, since start must stay
        // strictly below end.
        if (ms < 0 || ms >= loopEnd) {
            return false;
        }
        loopStart = ms;
        return true;
    }

    @Override
    public boolean canSetEnd(long ms) {
        // The end may equal the duration but must stay above the start; with start 0 and duration
        // 200000, 200000 is accepted and 0 is rejected.
        if (ms <= loopStart || ms > getDuration()) {
            return false;
        }
        loopEnd = ms;
        return true;
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
