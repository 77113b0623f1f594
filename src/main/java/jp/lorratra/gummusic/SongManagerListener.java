/*
 * Callbacks that SongManager relays from the native player on load, finish and layer changes.
 */
package jp.lorratra.gummusic;

public interface SongManagerListener {
	
	void onLoadSong();
	void onFinishSong();
	void onUpdateSongLayer(boolean sound, int layer);
}
