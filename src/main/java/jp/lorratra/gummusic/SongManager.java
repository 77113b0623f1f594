/*
 * Wraps a native song player: Java keeps the running flag and the listener, while playback runs in
 * native code from the SongMode library. startSongMode creates the native engine with the device's
 * output rate and buffer size, loadSong passes the locations of raw resources inside the app
 * package, and play, pause, update and query calls go straight to native methods. The native side
 * reports back through the static FromJNI methods, which forward to the listener set at that
 * moment.
 */
package jp.lorratra.gummusic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class SongManager {
	
	static {
		// Runs once, when the class is first used; the log appears only if debugging was enabled
		// on GUMMusic before that, and the library must be loaded before any native method below
		// is called.
		if (GUMMusic.getInstance().isDebugEnabled()) {
			Log.v("GUMMusic", "[Song mode] load library");
		}
		System.loadLibrary("SongMode");
	}
	
	private boolean mIsRunning;
	private SongManagerListener mListener;
	private static SongManager sInstance;
	
	private SongManager() {
		
	}
	
	public static synchronized SongManager getInstance() {
		if (sInstance == null) {
			sInstance = new SongManager();
		}
		return sInstance;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void startSongMode(Context context) {
		// Repeated calls while running do nothing, so the native engine is created once per start
		// and stop cycle.
		if (!mIsRunning) {
			if (GUMMusic.getInstance().isDebugEnabled()) {
				Log.v("GUMMusic", "[Song mode] start");
			}
			String srate = null;
			String buffersize = null;
		    // These output properties exist only from API 17; on older devices, or when the system
		    // returns null, the defaults give create(44100, 512). A non-numeric property makes
		    // parseInt throw before mIsRunning is set.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		        android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		        srate = am.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		        buffersize = am.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		    }
		    if (srate == null) srate = "44100";
		    if (buffersize == null) buffersize = "512";
			
			create(Integer.parseInt(srate), Integer.parseInt(buffersize));
			mIsRunning = true;
		}
	}

	public void startSongMode(Context context, SongManagerListener listener) {
		// The listener is stored only when this call actually starts song mode; if already
		// running, the given listener is ignored and the current one stays.
		if (!mIsRunning) {
			startSongMode(context);
			mListener = listener;
		}
	}

	public void stopSongMode() {
		if (mIsRunning) {
			if (GUMMusic.getInstance().isDebugEnabled()) {
				Log.v("GUMMusic", "[Song mode] stop");
			}
			// The listener is cleared before destroy, so a callback arriving through the static
			// JNI methods after this point is not delivered.
			mIsRunning = false;
			mListener = null;
			destroy();
		}
	}
	
	public void setSongManagerListener(SongManagerListener listener) {
		mListener = listener;
	}
	
	public void removeSongManagerListener() {
		mListener = null;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
	public void loadSong(Context context, String presetName) {
		// Ignored unless song mode is running; only the applaud and boo effects are resolved from
		// resources, and presetName goes to native code as a path.
		if (mIsRunning) {
			Log.v("GUMMusic", "[Song mode] load song from " + presetName);
			int rid[] = new int[2];
			AssetFileDescriptor afd[] = new AssetFileDescriptor[2];
			
			// add sound effects
			rid[0] = context.getResources().getIdentifier("se_applaud", "raw", context.getPackageName());
			rid[1] = context.getResources().getIdentifier("se_boo", "raw", context.getPackageName());
			
			// open raw resource.
			afd[0] = context.getResources().openRawResourceFd(rid[0]);
			afd[1] = context.getResources().openRawResourceFd(rid[1]);
			
			// store resource info.
			long resinfo[] = new long[4];
			resinfo[0] = afd[0].getStartOffset();
			resinfo[1] = afd[0].getLength();
			resinfo[2] = afd[1].getStartOffset();
			resinfo[3] = afd[1].getLength();
			
			// closing (returns back to the system).
			try {
				afd[0].getParcelFileDescriptor().close();
				afd[1].getParcelFileDescriptor().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// load song from song path
			loadSongWithSongPath(context.getPackageResourcePath(), resinfo, presetName);
		}
	}
	
	public void loadSong(Context context, GMConstants.GMSongID songID) {
		if (mIsRunning) {
			Log.v("GUMMusic", "[Song mode] load song " + getSongNameFromID(songID));
			// derive raw resource id from resource name
			String rsrc[] = new String[3];
			int rid[] = new int[5];
			AssetFileDescriptor afd[] = new AssetFileDescriptor[5];
			// Each song has three layer resources named after it, e.g. Canon gives canon_layer1 to
			// canon_layer3 in slots 0 to 2, leaving slots 3 and 4 for the effects.
			for (int i=0; i<3; i++) {
				if (songID == GMConstants.GMSongID.GMSongIDCanon) {
					rsrc[i] = "canon_layer" + String.valueOf(i+1);
				} else if (songID == GMConstants.GMSongID.GMSongIDAuraLee) {
					rsrc[i] = "auralee_layer" + String.valueOf(i+1);
				} else if (songID == GMConstants.GMSongID.GMSongIDLaBamba) {
					rsrc[i] = "labamba_layer" + String.valueOf(i+1);
				} else if (songID == GMConstants.GMSongID.GMSongIDMyGrandfathersClock) {
					rsrc[i] = "mygrandfathersclock_layer" + String.valueOf(i+1);
				} else if (songID == GMConstants.GMSongID.GMSongIDWhenTheSaintsGoMarchingIn) {
					rsrc[i] = "whenthesaintsgomarchingin_layer" + String.valueOf(i+1);
				}
				rid[i] = context.getResources().getIdentifier(rsrc[i], "raw", context.getPackageName());
				afd[i] = context.getResources().openRawResourceFd(rid[i]);
			}
			
			// add sound effects
			rid[3] = context.getResources().getIdentifier("se_applaud", "raw", context.getPackageName());
			rid[4] = context.getResources().getIdentifier("se_boo", "raw", context.getPackageName());
			
			// open raw resource.
			afd[3] = context.getResources().openRawResourceFd(rid[3]);
			afd[4] = context.getResources().openRawResourceFd(rid[4]);
		    
		    // store resource info.
		    long resinfo[] = new long[10];
		    resinfo[0] = afd[0].getStartOffset();
		    resinfo[1] = afd[0].getLength();
		    resinfo[2] = afd[1].getStartOffset();
		    resinfo[3] = afd[1].getLength();
		    resinfo[4] = afd[2].getStartOffset();
		    resinfo[5] = afd[2].getLength();
		    resinfo[6] = afd[3].getStartOffset();
		    resinfo[7] = afd[3].getLength();
		    resinfo[8] = afd[4].getStartOffset();
		    resinfo[9] = afd[4].getLength();
		    
		    // closing (returns back to the system).
		    try {
		        afd[0].getParcelFileDescriptor().close();
		        afd[1].getParcelFileDescriptor().close();
		        afd[2].getParcelFileDescriptor().close();
		        afd[3].getParcelFileDescriptor().close();
		 		afd[4].getParcelFileDescriptor().close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }

			// load song from song ID
			loadSongWithID(context.getPackageResourcePath(), resinfo, songID.ordinal());
		}
	}
	
	public String getSongNameFromID(GMConstants.GMSongID songID) {
		// An ID matched by none of the branches yields the empty string.
		String songName = "";
		if (songID == GMConstants.GMSongID.GMSongIDCanon) {
			songName = "Canon";
		} else if (songID == GMConstants.GMSongID.GMSongIDAuraLee) {
			songName = "Aura Lee";
		} else if (songID == GMConstants.GMSongID.GMSongIDLaBamba) {
			songName = "La Bamba";
		} else if (songID == GMConstants.GMSongID.GMSongIDMyGrandfathersClock) {
			songName = "My Grandfathers Clock";
		} else if (songID == GMConstants.GMSongID.GMSongIDWhenTheSaintsGoMarchingIn) {
			songName = "When The Saints Go Marching In";
		}
		return songName;
	}
	
	private native void create(int samplerate, int buffersize);
	private native void destroy();
	private native void loadSongWithID(String packageResourcePath, long[] resinfo, int songID);
	private native void loadSongWithSongPath(String packageResourcePath, long[] resinfo, String songPath);
	public native void playSong();
	public native void pauseSong();
	public native void stopSong();
	public native void updateSong(float elapsedTime, int mouthPosition);
	public native int currentBeatIndex();
	public native double currentElapsedTime();
	public native boolean isPlaying();
	public native void enableDebugLogging(boolean enabled, boolean verbose);
	
	/**
	 * Called from native code; the singleton is looked up on each call and, with no listener set,
	 * the event is dropped.
	 */
	private static void onLoadSongFromJNI() {
		if (getInstance().mListener != null) {
			getInstance().mListener.onLoadSong();
		}
	}

	private static void onFinishSongFromJNI(boolean isFinishedForcibly) {
		if (getInstance().mListener != null) {
			getInstance().mListener.onFinishSong();
		}
	}
	
	private static void onUpdateSongLayerFromJNI(boolean sound, int layer) {
		if (getInstance().mListener != null) {
			getInstance().mListener.onUpdateSongLayer(sound, layer);
		}
	}
}
