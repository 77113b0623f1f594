/*
 * A single process-wide facade that forwards calls to the trigger, audio and song singletons, so
 * callers use one object instead of three. Sensor values and the mouth position go to
 * TriggerManager, free-play sampling and recording go to AudioManager, and song playback goes to
 * SongManager. The debug flag kept here is read by SongManager, including when that class is first
 * loaded.
 */
package jp.lorratra.gummusic;

import android.content.Context;

public class GUMMusic {
	
	/**
	 * Created lazily by getInstance and kept for the life of the process; the private constructor
	 * means no other instance can be made.
	 */
	private static GUMMusic sInstance;
	
	/**
	 * Defaults to false, so SongManager logs nothing until enableDebugLogging(true, ...) is
	 * called.
	 */
	private boolean mDebug;

	
	private GUMMusic() {
		
	}
	
	public static synchronized GUMMusic getInstance() {
		if (sInstance == null) {
			sInstance = new GUMMusic();
		}
		return sInstance;
	}
	
	public void update(double x, double y, double z) {
		TriggerManager.getInstance().update(x, y, z);
	}
	
	/**
	 * Only the exact, case-sensitive strings Up, Left, Front, Low and Right are mapped, e.g.
	 * "Front" becomes GMMouthPositionCenter; any other string leaves the value null and
	 * TriggerManager receives null, while a null argument throws NullPointerException at the first
	 * equals.
	 */
	public void setCurrentPosition(String position) {
		GMConstants.GMMouthPosition currentPosition = null;
		if (position.equals("Up")) {
			currentPosition = GMConstants.GMMouthPosition.GMMouthPositionTop;
		}
		else if (position.equals("Left")) {
			currentPosition = GMConstants.GMMouthPosition.GMMouthPositionLeftSide;
		}
		else if (position.equals("Front")) {
			currentPosition = GMConstants.GMMouthPosition.GMMouthPositionCenter;
		}
		else if (position.equals("Low")) {
			currentPosition = GMConstants.GMMouthPosition.GMMouthPositionBottom;
		}
		else if (position.equals("Right")) {
			currentPosition = GMConstants.GMMouthPosition.GMMouthPositionRightSide;
		}
		TriggerManager.getInstance().setCurrentPosition(currentPosition);
	}
	
	public void startFreeMode(Context context) {
		AudioManager.getInstance().startFreeMode(context);
	}

	public void startFreeMode(Context context, AudioManagerListener listener) {
		AudioManager.getInstance().startFreeMode(context, listener);
	}

	public void loadSamples(Context context, GMConstants.GMSoundSetID soundSetID){
		AudioManager.getInstance().loadSamples(context, soundSetID);
	}

	public void stopFreeMode(Context context) {
		AudioManager.getInstance().stopFreeMode(context);
	}
	
	public void setAudioManagerListener(AudioManagerListener listener) {
		AudioManager.getInstance().setAudioManagerListener(listener);
	}
	
	public void removeAudioManagerListener() {
		AudioManager.getInstance().removeAudioManagerListener();
	}
	
	public void startRecording(String fname) {
		AudioManager.getInstance().startRecording(fname);
	}
	public void stopRecording() {
		AudioManager.getInstance().stopRecording();
	}
	
	public void startSongMode(Context context) {
		SongManager.getInstance().startSongMode(context);
	}

	public void startSongMode(Context context, SongManagerListener listener) {
		SongManager.getInstance().startSongMode(context, listener);
	}

	public void stopSongMode() {
		SongManager.getInstance().stopSongMode();
	}
	
	public void setSongManagerListener(SongManagerListener listener) {
		SongManager.getInstance().setSongManagerListener(listener);
	}
	
	public void removeSongManagerListener() {
		SongManager.getInstance().removeSongManagerListener();
	}
	
	public void loadSong(Context context, String presetName) {
		SongManager.getInstance().loadSong(context, presetName);
	}
	
	public void loadSong(Context context, GMConstants.GMSongID songID) {
		SongManager.getInstance().loadSong(context, songID);
	}

	public void playSong() {
		SongManager.getInstance().playSong();
	}
	
	public void pauseSong() {
		SongManager.getInstance().pauseSong();
	}
	
	/**
	 * The native player is only called while song mode is running, so stopping before
	 * startSongMode or after stopSongMode does nothing.
	 */
	public void stopSong() {
		if (SongManager.getInstance().isRunning()) {
			SongManager.getInstance().stopSong();
		}
	}
	
	/**
	 * The enum's ordinal is what crosses into native code, so the order of GMMouthPosition decides
	 * the number the player sees; a null position throws NullPointerException here.
	 */
	public void updateSong(float elapsedTime, GMConstants.GMMouthPosition position) {
		SongManager.getInstance().updateSong(elapsedTime, position.ordinal());
	}
	
	public int currentBeatIndex() {
		return SongManager.getInstance().currentBeatIndex();
	}
	
	public double currentElapsedTime() {
		return SongManager.getInstance().currentElapsedTime();
	}
	
	public boolean isPlaying() {
		return SongManager.getInstance().isPlaying();
	}
	
	/**
	 * The flag here is always updated, but the native player receives the setting only if song
	 * mode is already running when this is called.
	 */
	public void enableDebugLogging(boolean enabled, boolean verbose) {
		mDebug = enabled;
		if (SongManager.getInstance().isRunning()) {
			SongManager.getInstance().enableDebugLogging(enabled, verbose);
		}
	}

	public boolean isDebugEnabled() {
		return mDebug;
	}

	public float getOutputVolume() {
		return AudioManager.getInstance().getOutputVolume();
	}
}
