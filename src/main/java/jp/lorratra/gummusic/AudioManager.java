/*
 * Drives Pure Data audio for free play through one shared instance. startFreeMode binds PdService
 * on a background thread. When the connection is accepted, the dispatcher and listener are
 * registered, audio is initialised and the main.pd patch is opened. Until then isRunning is false,
 * so loadSamples returns false and sound does nothing. loadSamples extracts one set's WAV
 * resources to the cache directory and tells the patch to load them; sound and the recording
 * methods send messages to named Pd receivers. lock orders the connection callback, startAudio,
 * stopAudio and stopFreeMode, and stopFreeMode undoes the binding, patch and dispatcher so the
 * mode can be started again.
 */
package jp.lorratra.gummusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.puredata.android.service.PdService;
import org.puredata.android.utils.PdUiDispatcher;
import org.puredata.core.PdBase;
import org.puredata.core.PdListener;
import org.puredata.core.utils.IoUtils;
import org.puredata.core.utils.PdDispatcher;

public class AudioManager {
	/**
	 * Created on the first getInstance call; getInstance is static synchronized, so concurrent
	 * first calls still yield a single object.
	 */
	private static AudioManager sInstance;
	/**
	 * Context from the latest startFreeMode. It is used to bind, to unbind and to extract the
	 * patch in startAudio, so it must be set before the service connects.
	 */
	private Context mContext;
	private AudioManagerListener mListener;
	/**
	 * Set by loadSamples for each sound set, true only for violin and cello. It decides whether
	 * sound clears earlier notes and whether it arms the sustain timer.
	 */
	private boolean mIsSustainable;
	/**
	 * Pending note-off timer. While it is non-null, sound sends no new note-on.
	 */
	private Timer mSustainTimer;
	/**
	 * Delay in milliseconds from the last sound call to the sustained note-off.
	 */
	private int mSustainInterval = 1000;
	/**
	 * Last float received from Pd on the android receiver; it stays 0 until one arrives.
	 */
	private float mOutputLevel = 0.0f;
	/**
	 * Set last loaded by loadSamples; left unchanged when extraction fails.
	 */
	private GMConstants.GMSoundSetID mSoundSetID;
    /**
     * Absolute path of the running recording, or null when none is running.
     */
    private String mRecFilePath;
    /**
     * Set when a service connection is accepted and cleared on disconnect or stopFreeMode;
     * isRunning returns it.
     */
    private Boolean mBound = false;
    // True from startFreeMode to stopFreeMode: a connection that arrives after the stop is let go.
    private boolean mBindRequested = false;
    /**
     * Monitor shared by onServiceConnected, startAudio, stopAudio and stopFreeMode, so binding,
     * patch and audio state change one step at a time.
     */
    private final Object lock = new Object();
	
	public static synchronized AudioManager getInstance() {
		if (sInstance == null) {
			sInstance = new AudioManager();
		}
		return sInstance;
	}
	
	private AudioManager() {
	}
	
	// Start Free mode
	public void startFreeMode(Context context) {
		if (GUMMusic.getInstance().isDebugEnabled()) {
			Log.v(GMConstants.TAG, "[Free mode] start");
		}
		mContext = context;
		// Set before binding so that onServiceConnected accepts the connection.
		mBindRequested = true;
		initPdService();
	}
	
	// Start Free mode with listener
	public void startFreeMode(Context context, AudioManagerListener listener) {
		startFreeMode(context);
		mListener = listener;
	}
	
	// Stop Free mode
	public void stopFreeMode(Context context) {
		// The patch handle is reset to 0 here, so the next startAudio extracts and opens main.pd
		// again.
		synchronized(lock) {
            if (GUMMusic.getInstance().isDebugEnabled()) {
                Log.v(GMConstants.TAG, "[Free mode] stop");
            }
            stopAudio();
            if (patch != 0) {
                PdBase.closePatch(patch);
                patch = 0;
            }
            // Drops the subscription that initPd made for myListener; initPd adds it again on the
            // next accepted connection.
            myDispatcher.release();
            // Unbind service if bound
            if (mBound) {
                mContext.unbindService(serviceConnection);
                mBound = false;
            }
            mBindRequested = false;

			mListener = null;
		}
	}
	
	// Set AudioManagerListener
	public void setAudioManagerListener(AudioManagerListener listener) {
		mListener = listener;
	}

	// Remove AudioManagerListener
	public void removeAudioManagerListener() {
		mListener = null;
	}
    
    // Unload all samples
    public void unloadSamples() {
    	// Bangs clear, then sends 0 to each of the six load receivers that loadSamples sets to 1,
    	// so no set stays loaded in the patch.
    	PdBase.sendBang("clear");
    	PdBase.sendFloat("load_drum", 0);
    	PdBase.sendFloat("load_gt1", 0);
    	PdBase.sendFloat("load_gt2", 0);
    	PdBase.sendFloat("load_gt3", 0);
    	PdBase.sendFloat("load_vln", 0);
    	PdBase.sendFloat("load_vlc", 0);
    }

    // Load samples from a sound set ID
	public boolean loadSamples(Context context, GMConstants.GMSoundSetID soundSetID) {
		// Returns false when Pd is not bound or a sample could not be extracted (the error is
		// printed). GMSoundSetIDNum extracts nothing but is recorded.
		boolean retval = false;
		
		// Check Pd's status
		if (isRunning()) {
			Resources res = context.getResources();
			// Runs before any extraction, so if an IOException follows, the previous set is
			// already unloaded while mSoundSetID still names it.
			unloadSamples();
			
			try {
				// Each case writes its WAV files to the cache directory first. Only then does it
				// send 1 to the set's load receiver, followed by that set's vel value and sustain
				// flag.
				switch (soundSetID) {
					case GMSoundSetIDDrumKit:
						// kick
						InputStream is = res.openRawResource(R.raw.kick);
						IoUtils.extractResource(is ,"kick.wav", context.getCacheDir());
						// snare
						is = res.openRawResource(R.raw.snare);
						IoUtils.extractResource(is, "snare.wav", context.getCacheDir());
						// hihat
						is = res.openRawResource(R.raw.hihat);
						IoUtils.extractResource(is, "hihat.wav", context.getCacheDir());
						// tom
						is = res.openRawResource(R.raw.tom);
						IoUtils.extractResource(is, "tom.wav", context.getCacheDir());
						// cym
						is = res.openRawResource(R.raw.cym);
						IoUtils.extractResource(is, "cym.wav", context.getCacheDir());
						PdBase.sendFloat("load_drum", 1);
						PdBase.sendFloat("vel", 1);
						setSustainable(false);
						break;
					case GMSoundSetIDGuitarBacking:
						String fname;
						// Five groups of ten resources, found by name at run time with
						// getIdentifier in the app's package. i runs from 1 to 10, so the first
						// group is gt1_a_long1 through gt1_a_long10, written as gt1_a_long1.wav
						// and so on: 50 files in all.
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt1_a_long%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt1_bm_long%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt1_d_long%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt1_fsm_long%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt1_g_long%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						PdBase.sendFloat("load_gt1", 1);
						PdBase.sendFloat("vel", 0.6f);
						setSustainable(false);
						break;
					case GMSoundSetIDGuitarSolo1:
						// Same pattern with gt2_ names and no _long suffix; for example, gt2_cs3
						// is written as gt2_cs3.wav.
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt2_a%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt2_b%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt2_cs%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt2_d%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt2_g%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						PdBase.sendFloat("load_gt2", 1);
						PdBase.sendFloat("vel", 0.6f);
						setSustainable(false);
						break;
					case GMSoundSetIDGuitarSolo2:
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt3_b%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt3_cs%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt3_d%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt3_e%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						for (int i = 1; i < 11; ++i) {
							fname = String.format("gt3_fs%d", i);
							is = res.openRawResource(context.getResources().getIdentifier("raw/" + fname, null, context.getPackageName()));
							IoUtils.extractResource(is, fname + ".wav", context.getCacheDir());
						}
						PdBase.sendFloat("load_gt3", 1);
						PdBase.sendFloat("vel", 0.75f);
						setSustainable(false);
						break;
					case GMSoundSetIDStringsViolin: // vln
						is = res.openRawResource(R.raw.vln1);
						IoUtils.extractResource(is, "vln1.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vln2);
						IoUtils.extractResource(is, "vln2.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vln3);
						IoUtils.extractResource(is, "vln3.wav", context.getCacheDir());
						is= res.openRawResource(R.raw.vln4);
						IoUtils.extractResource(is, "vln4.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vln5);
						IoUtils.extractResource(is, "vln5.wav", context.getCacheDir());
						PdBase.sendFloat("load_vln", 1);
						PdBase.sendFloat("vel", 2);
						setSustainable(true);
						break;
					case GMSoundSetIDStringsViolinCello: // vlc
						is = res.openRawResource(R.raw.vlc_d);
						IoUtils.extractResource(is, "vlc_d.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vlc_a);
						IoUtils.extractResource(is, "vlc_a.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vlc_b);
						IoUtils.extractResource(is, "vlc_b.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vlc_fs);
						IoUtils.extractResource(is, "vlc_fs.wav", context.getCacheDir());
						is = res.openRawResource(R.raw.vlc_g);
						IoUtils.extractResource(is, "vlc_g.wav", context.getCacheDir());
						PdBase.sendFloat("load_vlc", 1);
						PdBase.sendFloat("vel", 6.5f);
						setSustainable(true);
						break;
					default:
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			if (GUMMusic.getInstance().isDebugEnabled()) {
				Log.v(GMConstants.TAG, "[Free mode] load " + getSoundSetNameFromID(soundSetID));
			}
			mSoundSetID = soundSetID;
			retval = true;
		}
		return retval;
	}
	
	// Return sound set's name from ID
	public String getSoundSetNameFromID(GMConstants.GMSoundSetID soundSetID)
	{
		// Display name used in the debug log of loadSamples. An ID with no branch, such as
		// GMSoundSetIDNum or null, returns the initial value unchanged.
		String soundSetName = "";
		
		if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDGuitarBacking) {
			soundSetName = "Guitar Backing";
		} else if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDGuitarSolo1) {
			soundSetName = "Guitar Solo 1";
		} else if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDGuitarSolo2) {
			soundSetName = "Guitar Solo 2";
		} else if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDDrumKit) {
			soundSetName = "Drum";
		} else if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDStringsViolin) {
			soundSetName = "Violin";
		} else if (soundSetID == GMConstants.GMSoundSetID.GMSoundSetIDStringsViolinCello) {
			soundSetName = "Cello";
		}
		return soundSetName;
	}
	
	// Note off all mouth position
	private void noteOffAll() {
        // Sends 0 to all five position receivers, each with a selector equal to its receiver name;
        // this matches the 1 that sound sends for a note-on.
        PdBase.sendMessage("center", "center", 0);
	    PdBase.sendMessage("left", "left", 0);
	    PdBase.sendMessage("right", "right", 0);
	    PdBase.sendMessage("top", "top", 0);
	    PdBase.sendMessage("bottom", "bottom", 0);
	}
	
	// Sounding with current timbre and sustain state at mouth position
	public void sound(GMConstants.GMMouthPosition position, int velocity, boolean isStrong) {
		// For a non-sustainable set, every call first sends note-off to all positions and then
		// note-on for the given position, so only one position sounds at a time.
		if (isRunning()) {
			if (! mIsSustainable) {
				noteOffAll();
			}
			
			// While a sustain timer is pending, no note-on is sent, whatever position is passed,
			// so the note already sounding carries on; the timer reset below extends it.
			if (mSustainTimer == null) {
				switch (position) {
					case GMMouthPositionCenter:
						PdBase.sendMessage("center", "center", 1);
						break;
					case GMMouthPositionLeftSide:
						PdBase.sendMessage("left", "left", 1);
						break;
					case GMMouthPositionRightSide:
						PdBase.sendMessage("right", "right", 1);
						break;
					case GMMouthPositionTop:
						PdBase.sendMessage("top", "top", 1);
						break;
					case GMMouthPositionBottom:
						PdBase.sendMessage("bottom", "bottom", 1);
						break;
					default:
						break;
				}
			}
			
			// Sustainable sound sets keep sounding until the sustain interval passes without a new sound
			if (mIsSustainable) {
				if (mSustainTimer != null) {
					mSustainTimer.cancel();
					mSustainTimer = null;
				}
				// Each call replaces the pending timer, so note-off comes one interval after the
				// last call. With calls at 0 ms and 600 ms and the 1000 ms interval, all notes
				// stop at 1600 ms. Timer(true) runs as a daemon thread, so it does not keep the
				// process alive.
				mSustainTimer = new Timer(true);
				mSustainTimer.schedule(new TimerTask() {
					public void run() {
						// Runs on the timer thread; clearing mSustainTimer lets the next sound
						// call send a note-on again.
						mSustainTimer.cancel();
						mSustainTimer = null;
						noteOffAll();
					}
				}, mSustainInterval);
			}
		}
	}
	
	/**
	 * Linear rescale of x from one range to another without clamping: map(5, 0, 10, 0, 100) gives
	 * 50, and map(15, 0, 10, 0, 100) gives 150. If in_min equals in_max, the float division gives
	 * infinity or NaN, not an exception.
	 */
	public float map(int x, float in_min, float in_max, float out_min, float out_max)
	{
	  return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}
	
	// return Pd's status
	public boolean isRunning() {
		// Becomes true before initPd runs and stays true even if startAudio fails, so audio and
		// the patch may not be running when this reports true.
		return mBound;
	}

//////////////////////////////////////////////////////////////////////////////////////
////////////// PdService interface to communication with Pure Data ///////////////////
//////////////////////////////////////////////////////////////////////////////////////
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Holding lock keeps this callback from running between the steps of stopFreeMode.
            synchronized (lock) {
                if (GUMMusic.getInstance().isDebugEnabled()) {
                    Log.v(GMConstants.TAG, "[Free mode] service connected");
                }
                if (!mBindRequested) {
                    mContext.unbindService(this);
                    return;
                }
                // mBound is set before initPd, so isRunning already reports true while audio is
                // still being started.
                pdService = ((PdService.PdBinder)service).getService();
                mBound = true;
                initPd();
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            if (GUMMusic.getInstance().isDebugEnabled()) {
                Log.v(GMConstants.TAG, "[Free mode] service disconnected");
            }
            // Only the bound flag changes. pdService and patch keep their values, so a later
            // connection finds the patch open and skips reopening it.
            mBound = false;
        }
    };
    
    /**
     * bindService is called from a new thread, so startFreeMode returns at once; the framework
     * delivers onServiceConnected on the main thread.
     */
    private void initPdService() {
        new Thread() {
            public void run() {
                if (GUMMusic.getInstance().isDebugEnabled()) {
                    Log.v(GMConstants.TAG, "[Free mode] start binding service");
                }
                mContext.bindService(new Intent(mContext, PdService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }.start();
    }
    
    /**
     * Handle returned by PdBase.openPatch; 0 means no patch is open, which both startAudio and
     * stopFreeMode test.
     */
    int patch;
    /**
     * Routes Pd's print output to the log at info level, whether or not debug logging is enabled.
     */
    private final PdDispatcher myDispatcher = new PdUiDispatcher() {
        @Override public void print(String s) {
            Log.i(GMConstants.TAG, s);
        }
    };
    
    /**
     * Subscribed to the android receiver in initPd. A message with selector ready notifies
     * mListener, and any float is stored as the output level; symbols, lists and bangs are
     * ignored.
     */
    private final PdListener myListener = new PdListener() {
        @Override public void receiveSymbol(String source, String symbol) {
        }
        @Override public void receiveMessage(String source, String symbol, Object... args) {
            if (symbol.equals("ready")) {
            	if (mListener != null) {
                    mListener.onInitializeFreeMode();
            	}
            }
        }
        @Override public void receiveList(String source, Object... args) {
        }
        @Override public void receiveFloat(String source, float x) {
        	mOutputLevel = x;
        }
        @Override public void receiveBang(String source) {
        }
    };
    
    /**
     * Registers the dispatcher with Pd and subscribes myListener before audio starts, so messages
     * the patch sends once running reach myListener.
     */
    private void initPd() {
        PdBase.setReceiver(myDispatcher);
        myDispatcher.addListener("android", myListener);
        startAudio();
    }
    
    /**
     * Set only in onServiceConnected; while it is null, startAudio and stopAudio do nothing.
     */
    private PdService pdService = null;
    
    private void startAudio() {
        // initPd reaches here while onServiceConnected already holds lock; Java monitors are
        // reentrant, so this nested lock on the same object does not block.
        synchronized (lock) {
            if (pdService != null) {
                if (GUMMusic.getInstance().isDebugEnabled()) {
                    Log.v(GMConstants.TAG, "[Free mode] start audio");
                }
                // Tries 2 inputs, then 1, then none, always with 2 outputs; && stops at the first
                // success. If all three fail, the method returns without opening the patch or
                // starting audio.
                if (!initAudio(2, 2) && !initAudio(1, 2)) {
                    if (initAudio(0, 2)) {
	                    if (GUMMusic.getInstance().isDebugEnabled()) {
	                    	Log.v(GMConstants.TAG, "[Free mode] no audio input available");
	                    }
                    } else {
	                    if (GUMMusic.getInstance().isDebugEnabled()) {
	                    	Log.v(GMConstants.TAG, "[Free mode] unable to initialize audio interface");
	                    }
	                    return;
                    }
                }
                
    			// The patch is extracted from the raw resource and opened only when none is open.
    			// The extracted file is deleted in finally, whether or not opening succeeded.
    			if (patch == 0) {
    				Resources res = mContext.getResources();
    				File patchFile = null;
    				try {
    					InputStream is = res.openRawResource(R.raw.main);
    	                patchFile = IoUtils.extractResource(is, "main.pd", mContext.getCacheDir());
    	                patch = PdBase.openPatch(patchFile);
    	            } catch (IOException e) {
    	                if (GUMMusic.getInstance().isDebugEnabled()) {
    	                	Log.v(GMConstants.TAG, e.toString());
    	                }
    	                return;
    	            } finally {
    	                if (patchFile != null) patchFile.delete();
    	            }
    				try {
    					// After a fresh open, waits one second while still holding lock, so
    					// stopFreeMode and other locked calls wait too; a connection that finds
    					// the patch open skips this wait.
    					Thread.sleep(1000L);
    				} catch (InterruptedException e) {
    					//pass
    				}
                }
                pdService.startAudio();
            }
        }
    }
    
    /**
     * Reports whether PdService accepted these channel counts. -1 is passed for the sample rate
     * and buffer length, and an IOException comes back only as false.
     */
    private boolean initAudio(int nIn, int nOut) {
    	boolean success = false;
        try {
            pdService.initAudio(-1, nIn, nOut, -1f);
            success = true;
        } catch (IOException e) {
            if (GUMMusic.getInstance().isDebugEnabled()) {
            	Log.v(GMConstants.TAG, "[Free mode] init audio");
            }
        }
        return success;
    }
    
    private void stopAudio() {
        synchronized (lock) {
            // Does nothing until a service has connected once.
            if (pdService != null) {
                pdService.stopAudio();
            }
        }
    }
    
    /**
     * A null path is ignored; a relative path is resolved against the process working directory.
     * The path is sent to recording_path before recording_start is banged.
     */
    public void startRecording(String recFilePath) {
    	if (recFilePath != null) {
            mRecFilePath = new File(recFilePath).getAbsolutePath();
            PdBase.sendSymbol("recording_path", mRecFilePath);
            PdBase.sendBang("recording_start");
            if (GUMMusic.getInstance().isDebugEnabled()) {
            	Log.v(GMConstants.TAG, "[Free mode] Recording to " + mRecFilePath);
            }
        }
    }
    
    public void stopRecording() {
    	// A stop without a start, or a second stop, sends nothing, because the path is cleared
    	// after the first stop.
    	if (mRecFilePath != null) {
	        PdBase.sendBang("recording_stop");
	        mRecFilePath = null;
	        
	        if (GUMMusic.getInstance().isDebugEnabled()) {
            	Log.v(GMConstants.TAG, "[Free mode] Finished recording");
            }
    	}
    }
    
//////////////////////////////////////////////////////////////////////////////////////
/////////////////////////// Getter / Setter ///////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////    
    public void setSustainable(boolean isSustainable) {
    	// loadSamples also sets this for each set, so a call here overrides the set's choice until
    	// the next load.
    	mIsSustainable = isSustainable;
    }

    // Return the last output level received from Pd
    public float getOutputVolume() {
    	return mOutputLevel;
    }
}
