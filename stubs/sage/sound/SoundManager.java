// Small replacement for the sage game engine (not served here), written from its callers.
package sage.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

import sage.GameEvent;

/**
 * Sound effects per game event with a SoundPool, and background music with a MediaPlayer. The
 * music and sound switches are kept in preferences.
 */
public class SoundManager {
    private static final String PREFS_NAME = "sound_manager";
    private static final String MUSIC_KEY = "music";
    private static final String SOUND_KEY = "sound";

    private final Context context;
    private final SharedPreferences prefs;
    private final SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    private final Map<GameEvent, Integer> soundsMap = new HashMap<>();
    private int musicRes;
    private MediaPlayer bgPlayer;

    public SoundManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected void loadEventSound(GameEvent gameEvent, int rawRes) {
        soundsMap.put(gameEvent, soundPool.load(context, rawRes, 1));
    }

    protected void setBackgroundMusic(int rawRes) {
        musicRes = rawRes;
    }

    public void playSoundForGameEvent(GameEvent gameEvent) {
        Integer soundId = soundsMap.get(gameEvent);
        if (getSoundStatus() && soundId != null) {
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }

    public boolean getMusicStatus() {
        return prefs.getBoolean(MUSIC_KEY, true);
    }

    public boolean getSoundStatus() {
        return prefs.getBoolean(SOUND_KEY, true);
    }

    public void toggleMusicStatus() {
        prefs.edit().putBoolean(MUSIC_KEY, !getMusicStatus()).apply();
        if (getMusicStatus()) {
            resumeBgMusic();
        } else {
            pauseBgMusic();
        }
    }

    public void toggleSoundStatus() {
        prefs.edit().putBoolean(SOUND_KEY, !getSoundStatus()).apply();
    }

    public void pauseBgMusic() {
        if (bgPlayer != null && bgPlayer.isPlaying()) {
            bgPlayer.pause();
        }
    }

    public void resumeBgMusic() {
        if (!getMusicStatus() || musicRes == 0) {
            return;
        }
        if (bgPlayer == null) {
            bgPlayer = MediaPlayer.create(context, musicRes);
            bgPlayer.setLooping(true);
        }
        bgPlayer.start();
    }
}
