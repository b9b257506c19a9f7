/*
 * Builds the balloon game's sound set as soon as the manager is made: each game event gets its raw
 * sound resource, and one raw track is set as background music.
 */
package balloongame;

import android.content.Context;

import com.syneno.games.puzzles.girls.R;

import sage.sound.SoundManager;

public class BalloonsSoundManager extends SoundManager {

    public BalloonsSoundManager(Context context) {
        super(context);
        loadEventSound(BalloonGameEvent.GoodSound, R.raw.good);
        loadEventSound(BalloonGameEvent.BadSound, R.raw.bad);
        loadEventSound(BalloonGameEvent.WinSound, R.raw.win);
        loadEventSound(BalloonGameEvent.BalloonPopped, R.raw.pop);
        setBackgroundMusic(R.raw.music);
    }
}
