package com.lanravo.util.music;

import android.content.Context;

import com.lanravo.R;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

/**
 * A controller to set and update all aspects of audio played for Lanravo.
 */
public class LanravoAudioController {
    /**
     * All state is static. The instance only gives access to the methods.
     */
    protected static LanravoAudioController instance;
    protected static LanravoUserPreferences prefs;

    private static AudioEngine audioEngine;

    private static String newMusicFileName;
    private static int newMusicRID;
    private static int sfxResID;
    /**
     * This is the default lobby loop. playLanravoBackgroundMusic resets to it whenever no custom ID
     * is set.
     */
    private static int backgroundMusicResID = R.raw.music_lobby_loop_skz;
    /**
     * Counts play calls minus stop calls. Music starts only on the 0 to 1 step and pauses only on
     * the 1 to 0 step. Example: A plays (1), B plays (2), A stops (1, still playing), B stops (0,
     * paused).
     */
    private static int activityCounter = 0;

    /**
     * A singleton of the audio controller class. Only one of these controllers can be initialized
     * and called at a time.
     */
    public static LanravoAudioController getInstance(Context context) {
        // The engine and preferences are created only on the first call. Later calls ignore the
        // context.
        if(instance == null) {
            synchronized(LanravoAudioController.class) {
                if(instance == null) {
                    audioEngine = new AudioEngine();
                    prefs = LanravoUserPreferences.instance(context);
                    instance = new LanravoAudioController();
                }
            }
        }

        return instance;
    }

    /**
     * Sets the SFX sound played by {@link #playSFXSound(Context)}.
     *
     * @param resIDParam The resource ID of the SFX sound.
     */
    public static void setSFXSound(int resIDParam) {
        // The ID is static, so it applies to every later playSFXSound call. It stays zero until
        // set.
        sfxResID = resIDParam;
    }

    /**
     * Lets you override the default background music player for the given activity.
     *
     * @param filePath The file path to the custom background music. When provided, this will replace the default music player.
     */
    protected static void setLanravoBackgroundMusic(String filePath) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoBackgroundMusic with name: " + filePath);
        // Without a file name, the resource ID (the lobby loop unless set) is played.
        newMusicFileName = filePath;
    }


    /**
     * Read from preferences on every call, so it reflects the latest saved value.
     */
    protected float getSFXVolume() {
        float volume = prefs.getSFXVolume();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java getSFXVolume with volume " + volume);
        return volume;
    }

    protected float getLanravoMusicVolume() {
        float volume = prefs.getLanravoMusicVolume();
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java getLanravoMusicVolume with volume " + volume);
        return volume;
    }


    /**
     * Plays the SFX sound set with {@link #setSFXSound(int)}.
     *
     * @param context The application in which audio is being played.
     */
    public void playSFXSound(Context context) {
        audioEngine.playSFXSound(context, sfxResID);
    }

    /**
     * Plays the custom or default background music for the given activity.
     *
     * @param context The application in which music is playing.
     */
    public void playLanravoBackgroundMusic(Context context) {
        // Zero means no custom ID. It is checked on every call, so a newly set ID is picked up on
        // the next start.
        if(newMusicRID == 0) {
            backgroundMusicResID = R.raw.music_lobby_loop_skz;
        } else {
            backgroundMusicResID = newMusicRID;
        }
        // Start audio only if activityCounter is equal to 0, increment the activityCounter with each activity creation
        if(activityCounter == 0) {
            audioEngine.playLanravoBackgroundMusic(context, newMusicFileName, backgroundMusicResID);
        }
        activityCounter++;
    }

    /**
     * Plays a given sound file from a local URI using the provided context.
     *
     * @param context The context in which to play the sound file.
     * @param uri The URI of the sound file to be played.
     */
    public void playSoundFXFromUri(Context context, String uri) {
        audioEngine.playSoundFXFromUri(context, uri);
    }

    /**
     * Sets the SFX volume for a given activity. This method accepts float values between 0.0 (silent) and 1.0 (full volume)
     * and updates the appropriate user preference.
     *
     * @param volume The desired SFX volume as a float value between 0.0 (silent) and 1.0 (full volume).
     */
    public void setSFXVolume(float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setSFXVolume with volume " + volume);
        prefs.setSFXVolume(volume);
    }

    /**
     * Sets the music volume for a given activity. This method accepts float values between 0.0 (silent) and 1.0 (full volume)
     * and updates the appropriate user preference.
     *
     * @param volume The desired music volume as a float value between 0.0 (silent) and 1.0 (full volume).
     */
    public void setLanravoMusicVolume(float volume) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoMusicVolume with volume " + volume);
        prefs.setLanravoMusicVolume(volume);
    }

    /**
     * Pauses the background music for a given activity.
     */
    public void stopLanravoBackgroundMusic() {
        // Stop audio only if activityCounter is equal to 1, decrement the activityCounter with each activity destruction
        if(activityCounter == 1) {
            audioEngine.stopLanravoBackgroundMusic();
        }
        // Each stop lowers the counter, even at zero or below. After extra stops, a play call
        // starts music only once the counter has climbed back to zero.
        activityCounter--;
    }

    /**
     * Updates the volume of SFX in the controller or default controller. This method accepts
     * float values between 0.0 (silent) and 1.0 (full volume).
     *
     * @param value The new volume.
     */
    public void updateSFXVolume(float value) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java updateSFXVolume with volume " + value);
        // The engine changes only a playing player. Saving the preference covers players started
        // later.
        audioEngine.updateSFXVolume(value);
        setSFXVolume(value);
    }

    /**
     * Updates the volume of the background music in the controller or default controller.
     * This method accepts float values between 0.0 (silent) and 1.0 (full volume).
     *
     * @param value The new volume.
     */
    public void updateLanravoMusicVolume(float value) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java updateLanravoMusicVolume with volume " + value);
        audioEngine.updateLanravoMusicVolume(value);
        setLanravoMusicVolume(value);
    }

    /**
     * Destroys the custom or default background music for the given activity.
     */
    public void destroyLanravoBackgroundMusic() {
        // Destroy audio only if activityCounter is equal to 0
        if(activityCounter == 0) {
            audioEngine.destroyLanravoBackgroundMusic();
        }
    }

    /**
     * Lets you override the default background music player for the given activity.
     *
     * @param resIDParam The resource ID of the custom background music. When provided, this resource will replace the default music player.
     */
    protected static void setLanravoBackgroundMusic(int resIDParam) {
        ContraUtils.log("LanravoAudio", "d", "LanravoAudioController.java setLanravoBackgroundMusic with resource ID: " + resIDParam);
        // Played when no file name is set or the asset file fails to load.
        newMusicRID = resIDParam;
    }
}
