/*
 * Plays Lanravo's audio with Android MediaPlayer. One long-lived background player is created on
 * demand, from an asset file or, failing that, from a raw resource. stopLanravoBackgroundMusic
 * pauses that player and keeps it, so it can be resumed. destroyLanravoBackgroundMusic releases
 * it, so the next play builds a new one. Sound effects use either a one-shot player per resource
 * or a single URI player held in a field until it completes or fails. Volumes come from
 * LanravoAudioController when playback starts, and the update methods change only players that are
 * currently playing.
 */
package com.lanravo.util.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.lanravo.util.ContraUtils;

import java.io.IOException;

public class AudioEngine {
    /**
     * Null until a player is built. Non-null means a prepared player that
     * playLanravoBackgroundMusic will reuse.
     */
    private MediaPlayer backgroundMusicPlayer;
    /**
     * Non-null while a URI sound is preparing or playing. The completion and error listeners reset
     * it to null.
     */
    private MediaPlayer sfxMusicPlayer;
    private int resetTime = 0;

    /**
     * Returns true without reading filePath when a player already exists. A new player is prepared
     * synchronously before returning.
     */
    private boolean initLanravoBackgroundMusicFromAssets(Context context, String filePath) {
        if(backgroundMusicPlayer == null){
            backgroundMusicPlayer = new MediaPlayer();
            AssetManager aMgr = context.getAssets();
            try(AssetFileDescriptor afd = aMgr.openFd(filePath)) {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: initLanravoBackgroundMusicFromAssets: Initializing Lanravo background music.");
                backgroundMusicPlayer.setDataSource(afd);
                backgroundMusicPlayer.prepare();
                return true;
            } catch (IOException e) {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: initLanravoBackgroundMusicFromAssets: Error reading file from assets.");
                // The player is released and then nulled, so the caller sees no player and falls
                // back to the resource ID.
                backgroundMusicPlayer.release();
                backgroundMusicPlayer = null;
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Needs a non-null backgroundMusicPlayer. The volume is read on every start, so a value saved
     * while the music was paused is applied when it resumes.
     */
    private void startPlaying(Context context) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: startPlaying: Starting background music.");
        float bgVolume = LanravoAudioController.getInstance(context).getLanravoMusicVolume();
        backgroundMusicPlayer.setLooping(true);
        backgroundMusicPlayer.setVolume(bgVolume, bgVolume);
        backgroundMusicPlayer.start();
    }


    /**
     * Unlike the stop method, this frees the player. The next play therefore reloads from the file
     * name or resource ID.
     */
    protected void destroyLanravoBackgroundMusic() {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: destroyLanravoBackgroundMusic: Destroying background music player.");
        if (backgroundMusicPlayer != null) {
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            backgroundMusicPlayer.stop();
            backgroundMusicPlayer.release();
            backgroundMusicPlayer = null;
        }
    }


    /**
     * Each call makes its own player, so overlapping calls play at the same time.
     */
    protected void playSFXSound(Context context, int resID) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playSFXSound: Playing SFX sound.");
        float volume = LanravoAudioController.getInstance(context).getSFXVolume();
        MediaPlayer player = MediaPlayer.create(context, resID);
        player.setVolume(volume, volume);
        player.start();
        // Releasing on completion frees each one-shot player once its sound ends.
        player.setOnCompletionListener(mp -> mp.release());
        // Keeping this player out of the field means updateSFXVolume never reaches this sound and
        // playSoundFXFromUri is not blocked by it.
    }


    /**
     * This method instantiate a new audio player with a given resource ID or asset file name
     * to play background music
     */
    protected void playLanravoBackgroundMusic(Context context, String newMusicFileName, int newMusicRID) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playLanravoBackgroundMusic: newMusicFileName and resID fields are: " + newMusicFileName + " and " + newMusicRID + ".");
        // An asset path, when set, is played; the resource ID (the lobby loop unless a custom ID
        // was set) is used without one or when that asset cannot be loaded.
        if (newMusicFileName != null || newMusicRID != 0) {
            // An existing player is reused as it is. A new file name or ID takes effect only after
            // destroyLanravoBackgroundMusic has nulled the player.
            if(backgroundMusicPlayer != null) {
                startPlaying(context);
            } else if(newMusicFileName == null || !initLanravoBackgroundMusicFromAssets(context, newMusicFileName)) {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playLanravoBackgroundMusic: Failed to create a music player with the provided assets file.");
                // For example, an asset path that fails to open raises an IOException, the helper
                // returns false, and the resource ID is used instead.
                backgroundMusicPlayer = MediaPlayer.create(context, newMusicRID);
            }
            // create returns null when the resource cannot be played
            if (backgroundMusicPlayer != null) {
                startPlaying(context);
            }
        } else {
            // This branch runs only when the file name is null and the resource ID is 0.
            ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playLanravoBackgroundMusic: Either no assets file was given or the version is incompatible. No music will play.");
        }
    }


    /**
     * Runs only when no URI sound is active. A call made while one is preparing or playing is
     * dropped.
     */
    protected void playSoundFXFromUri(Context context, String uri) {
        if(sfxMusicPlayer == null){
            sfxMusicPlayer = new MediaPlayer();
            try{
                sfxMusicPlayer.setDataSource(uri);
                float volume = LanravoAudioController.getInstance(context).getSFXVolume();
                sfxMusicPlayer.setVolume(volume, volume);
                sfxMusicPlayer.setOnPreparedListener(mediaPlayer -> {
                    mediaPlayer.start();
                    ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playSoundFXFromUri: Playback started.");
                });

                sfxMusicPlayer.setOnCompletionListener(mediaPlayer -> {
                    ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playSoundFXFromUri: Playback completed.");
                    mediaPlayer.release();
                    // Resetting the field lets the next call play a new URI.
                    sfxMusicPlayer = null;
                });

                sfxMusicPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
                    ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: Error occurred in setOnErrorListener: " + i + ", extra: " + i1);
                    mediaPlayer.release();
                    sfxMusicPlayer = null;
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });

                // prepareAsync returns at once. Playback begins in the prepared listener.
                sfxMusicPlayer.prepareAsync();
            } catch (Exception e) {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: Error occurred and exception thrown");
                // The field is reset to null so that later calls can try again.
                sfxMusicPlayer = null;
            }
        }
    }


    /**
     * The player is paused and kept rather than released, so playLanravoBackgroundMusic can resume
     * it with startPlaying.
     */
    protected void stopLanravoBackgroundMusic() {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: stopLanravoBackgroundMusic: Stopping background music.");
        if (backgroundMusicPlayer != null) {
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            backgroundMusicPlayer.pause();
        }
    }


    protected void updateSFXVolume(float value) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateSFXVolume: Updating the SFX volume to " + value + ".");
        if (sfxMusicPlayer != null) {
            // A URI sound that is still preparing keeps the volume it was given when it was set
            // up.
            if (sfxMusicPlayer.isPlaying()) {
                sfxMusicPlayer.setVolume(value, value);
            } else {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateSFXVolume: The SFX player is not playing. Volume will not update.");
            }
        } else {
            ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateSFXVolume: The SFX player is null. Volume will not update.");
        }
    }


    /**
     * The change is skipped while the music is paused. LanravoAudioController still saves the
     * value, and startPlaying applies it on resume.
     */
    protected void updateLanravoMusicVolume(float value) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateLanravoMusicVolume: Updating the music volume to " + value + ".");
        if (backgroundMusicPlayer != null) {
            if (backgroundMusicPlayer.isPlaying()) {
                backgroundMusicPlayer.setVolume(value, value);
            } else {
                ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateLanravoMusicVolume: The background music player isn't playing. Volume will not update.");
            }
        } else {
            ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: updateLanravoMusicVolume: The background music player is null. Volume will not update.");
        }
    }
}
