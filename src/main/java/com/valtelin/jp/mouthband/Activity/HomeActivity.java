/*
 * Hosts the main mouthband screens. It builds a shared side menu, shows HomeFragment first, and
 * copies the R.raw.ffmpeg resource into the cache directory on a background thread. It also passes
 * connection events from GumApplication on to every registered OnDeviceListener. Fragments call
 * bluetoothConnect and the streaming methods, which forward to the application. The application
 * calls back into the OnBluetoothListener methods; these open or close the BluetoothDialogs
 * progress and then pass the event through mDeviceListenerMap, mostly on the UI thread. A firmware
 * update first downloads through AsyncFileLoader, then postExecute hands the file to the
 * application, and upload progress returns through didGetFirmwareUploadResult.
 */
package com.valtelin.jp.mouthband.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtelin.jp.gum.common.Utils.AsyncFileLoader;
import com.valtelin.jp.gum.common.Utils.BluetoothDialogs;
import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.Maps;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.Utils.MiscUtil;
import com.valtelin.jp.mouthband.fragment.FreeFragment;
import com.valtelin.jp.mouthband.fragment.FreeSelectFragment;
import com.valtelin.jp.mouthband.fragment.HomeFragment;
import com.valtelin.jp.mouthband.fragment.PlayFragment;
import com.valtelin.jp.mouthband.fragment.TutorialPlayFragment;
import com.valtelin.jp.mouthband.fragment.TutorilaFreeFragment;
import com.valtelin.jp.mouthband.service.MenuService;

import java.io.File;
import java.util.Map;

public class HomeActivity extends Activity implements GumApplication.OnBluetoothListener,AsyncFileLoader.AsyncTaskCallback {

	/**
	 * Callbacks passed on to screen-level listeners. Each one mirrors an OnBluetoothListener
	 * event, except onDialogCancel, which fires when the user cancels a connection failure or
	 * firmware alert.
	 */
	public interface OnDeviceListener {
		void onConnectFail();
		void onConnectTimeout();
		void onConnect(GPAttachment gpAttachment);
		void onReConnect();
		void onDialogCancel();
		void onUpdateValue(GPAttachment gpAttachment);
	}

	/**
	 * Listeners are keyed by hashCode. Adding the same listener twice keeps one entry, and a later
	 * listener with an equal hash replaces the earlier one.
	 */
	protected final Map<Integer, OnDeviceListener> mDeviceListenerMap = Maps.newEmptyConcurrentHashMap();
	
	/**
	 * onActivityResult opens FreeSelectFragment only when both values are 1. A caller must start
	 * the child with RESULT_REQUEST_CODE, and the child must return RESULT_FREE_MODE.
	 */
	public static int RESULT_FREE_MODE = 1;
    public static int RESULT_REQUEST_CODE = 1;
	
	private String[] mManualUiFragments = {
		PlayFragment.class.getName(),
		FreeFragment.class.getName(),
	};

	private MenuService mMenuService;
	
	private HomeActivity mHomeActivity;

	private AsyncFileLoader afl;
	
	/**
	 * Destination of the copied binary under the cache directory; it is set in onCreate before the
	 * copy thread starts.
	 */
	private String FFMPEG_PATH;

	private Context mContext;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, which Android requires for window
		// features.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_home);
		mContext = this;
		mHomeActivity = this;

		// 共通メニュー表示のための準備
	    RelativeLayout mainContent = (RelativeLayout) findViewById(R.id.main_content);
		LinearLayout menuArea = (LinearLayout) findViewById(R.id.menu_container);
		
		// Built before any fragment, because HomeFragment takes this MenuService as its menu click
		// listener.
		mMenuService = new MenuService(this, Utils.getBandUserAgent(this), "gumband", R.id.main_container, mainContent);
		menuArea.addView(mMenuService.createView(menuArea));


		// While the menu is open, a touch-down on the content closes the menu and consumes the
		// touch. During the menu animation the touch is not consumed, and no second toggle starts.
		mainContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mMenuService != null && mMenuService.IsOpenMenu()) {
						if (!mMenuService.IsAnimation()) {
							mMenuService.onMenuClick();
							eventConsumed = true;
						}
					}
				}
				return eventConsumed;
			}
		});
		
        
		// 最初はホーム
		HomeFragment homeFragment = HomeFragment.newInstance(HomeActivity.this);
		// The back stack entry is named after HomeFragment, so onDisableBluetooth can pop back to
		// it by name.
		homeFragment.setOnMenuClickListener(mMenuService);
		getFragmentManager().beginTransaction()
							.replace(R.id.main_container, homeFragment, HomeFragment.class.getName())
							.addToBackStack(HomeFragment.class.getName())
							.commit();

		FFMPEG_PATH = getCacheDir().getPath() + "/ffmpeg";
        // The copy runs off the UI thread. The thread is started only at the end of onCreate,
        // after the key listener is set.
        Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // raw のデータをバイナリにコピー
                    MiscUtil.installBinaryFromRaw(mContext, R.raw.ffmpeg, new File(FFMPEG_PATH));
                    // setExecutable returns false when the permission change fails. That case is
                    // only logged; nothing else is told.
                    boolean executable = new File(FFMPEG_PATH).setExecutable(true);

                    if (executable == false) {
                        L.w("Failed ffmpeg Permission Change.");
                    }
                }
            });

		// A released back key is consumed while either tutorial fragment is shown and not hidden,
		// so back from this view does not dismiss it. Every other key returns false and falls
		// through.
		mainContent.setOnKeyListener(new View.OnKeyListener() {
            
            public boolean onKey(View v,int keyCode,KeyEvent event)  
            {  
				L.d("onKey"); 
            	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){  
					 
					Fragment tutorialPlayFragment = getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName());
					if (tutorialPlayFragment != null && 
						tutorialPlayFragment.isHidden() == false){ 
						L.d("onKey TutorialPlay"); 
        				return true; 
					}
					
					Fragment tutorialFreeFragment = getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName());
					if (tutorialFreeFragment != null && 
						tutorialFreeFragment.isHidden() == false){ 
						L.d("onKey TutorialFree"); 
        				return true; 
					}
            	  }				 
            	  return false;
            }              
        });
		thread.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		L.d("onPause");
		GumApplication application = (GumApplication) getApplication();
		// Leaving the screen always drops the device connection and unregisters this activity.
		application.disconnect();
		application.removeBluetoothListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Released here because onStart builds a new one.
		menuTapSoundPool.release();
	}
	
	/**
	 * Returns false, so every dialog guarded by !isBluetoothManualUi() is shown.
	 */
	private boolean isBluetoothManualUi() {
		L.d("is UI");
		return false;
	}


	/**
	 * Keyed by hashCode, which removeDeviceListener uses again to find the entry.
	 */
	public void addDeviceListener(OnDeviceListener onDeviceListener) {
		mDeviceListenerMap.put(onDeviceListener.hashCode(), onDeviceListener);
	}

	public void removeDeviceListener(OnDeviceListener onDeviceListener) {
		mDeviceListenerMap.remove(onDeviceListener.hashCode());
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.w(String.format("requestCode => %s, resultCode => %s", requestCode, resultCode));
        // Worked case: requestCode 1 with resultCode 1 slides FreeSelectFragment in, replaces the
        // current screen and adds it to the back stack. Any other pair is only logged.
        if (resultCode == RESULT_FREE_MODE && requestCode == RESULT_REQUEST_CODE) {

            FreeSelectFragment f = FreeSelectFragment.newInstance(this);
            getFragmentManager().beginTransaction()
		            .setCustomAnimations(
		            		R.anim.fragment_slide_right_enter,
		            		R.anim.fragment_slide_left_exit,
		            		R.anim.fragment_slide_left_enter,
		            		R.anim.fragment_slide_right_exit)
		            	.replace(R.id.main_container, f, f.getClass().getName())
		            	.addToBackStack(f.getClass().getName())
		                .commit();
        }
    }
	/**
	 * Registers this activity for Bluetooth events before connecting, so the application's
	 * callbacks reach it. If the device is already connected, no connect is issued. Instead every
	 * listener gets onConnect immediately on the calling thread, with the current GPAttachment.
	 */
	public void bluetoothConnect() {
		GumApplication application = (GumApplication) getApplication();
		application.addBluetoothListener(this);
	
		if (application.isConnect() == false) {
			if (!isBluetoothManualUi()) {
				BluetoothDialogs.getInstance().showProgress(this);
			}
			application.connect();
		} else {
			for(int key : mDeviceListenerMap.keySet()) {
				mDeviceListenerMap.get(key).onConnect(application.getGPAttachment());
			}
		}
	}
	
	public boolean isConnect() {
		GumApplication application = (GumApplication) getApplication();
		return application.isConnect();
	}
	
	public boolean isStreaming() {
		GumApplication application = (GumApplication) getApplication();
		return application.isStreaming();
	}
	
	public void startStreaming() {
		// Closes a progress dialog left open by bluetoothConnect or onReConnect before streaming
		// starts.
		BluetoothDialogs.getInstance().closeProgress(this);
		GumApplication application = (GumApplication) getApplication();
		application.startStreaming();
	}
	
	public void stopStreaming() {
		GumApplication application = (GumApplication) getApplication();
		application.stopStreaming();
	}

    public void setReconnect(boolean isReconnect) {
        GumApplication application = (GumApplication) getApplication();
        application.setReconnect(isReconnect);
    }
	
	public void disconnect() {
		GumApplication application = (GumApplication) getApplication();
		application.disconnect();
	}

	/* OnBluetoothListener */
	@Override
	public void onDisableBluetooth() {
		// Unregisters this activity, so no more events arrive until bluetoothConnect runs again.
		// If a tutorial is visible, the back stack pops to the HomeFragment entry; flag 0 keeps
		// that entry itself.
		L.d("OnBluetoothListener.onDisableBluetooth");
		if (!isBluetoothManualUi()) {
			BluetoothDialogs.getInstance().closeProgress(this);
			BluetoothDialogs.getInstance().showDisableBluetoothDialog(this);
		}
		
		GumApplication application = (GumApplication) getApplication();
		application.removeBluetoothListener(this);
		
		Fragment tutorialPlayFragment = getFragmentManager().findFragmentByTag(TutorialPlayFragment.class.getName());
		if (tutorialPlayFragment != null && tutorialPlayFragment.isVisible()){
			L.d("TutorialPlayFragment");
			getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
			
		}
		Fragment tutorialFreeFragment = getFragmentManager().findFragmentByTag(TutorilaFreeFragment.class.getName());
		if (tutorialFreeFragment != null && tutorialFreeFragment.isVisible()){
			getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
		}
	}

	@Override
	public void onConnectFail() {
		// Unregisters this activity, so the retry in the failure alert has to run the whole
		// bluetoothConnect path again. Listeners get onConnectFail at once through the UI thread,
		// whatever the user later picks in the alert.
		L.d("OnBluetoothListener.onConnectFail");
		BluetoothDialogs.getInstance().closeProgress(this);
		GumApplication application = (GumApplication) getApplication();
		application.removeBluetoothListener(this);
		
		if (!isBluetoothManualUi()) {
			BluetoothDialogs.getInstance().showFailAlert(this, new BluetoothDialogs.OnBluetoothDialogListener() {
				
				@Override
				public void onReconnect() {
					bluetoothConnect();
				}
				
				@Override
				public void onCancel() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cancel sends onDialogCancel to every listener, posted to the UI
							// thread.
							for(int key : mDeviceListenerMap.keySet()) {
								mDeviceListenerMap.get(key).onDialogCancel();
							}
						}
					});					
				}
			});
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int key : mDeviceListenerMap.keySet()) {
					mDeviceListenerMap.get(key).onConnectFail();
				}
			}
		});
	}

	@Override
	public void onConnectTimeout() {
		// Same flow as onConnectFail, but listeners get onConnectTimeout.
		L.d("OnBluetoothListener.onConnectTimeout");
		BluetoothDialogs.getInstance().closeProgress(this);
		GumApplication application = (GumApplication) getApplication();
		application.removeBluetoothListener(this);
		
		if (!isBluetoothManualUi()) {
			BluetoothDialogs.getInstance().showFailAlert(this, new BluetoothDialogs.OnBluetoothDialogListener() {
				
				@Override
				public void onReconnect() {
					bluetoothConnect();
				}
				
				@Override
				public void onCancel() {
					// Unlike onConnectFail, onDialogCancel is sent here on the thread that calls
					// onCancel, not through runOnUiThread.
					for(int key : mDeviceListenerMap.keySet()) {
						mDeviceListenerMap.get(key).onDialogCancel();
					}
					
				}
			});
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int key : mDeviceListenerMap.keySet()) {
					mDeviceListenerMap.get(key).onConnectTimeout();
				}
			}
		});
	}

	@Override
	public void onConnect(final GPAttachment attachment) {
		// This activity stays registered on success, unlike on the failure paths, so later
		// onUpdateValue and onReConnect calls still arrive.
		L.d("onConnect");
		BluetoothDialogs.getInstance().closeProgress(this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int key : mDeviceListenerMap.keySet()) {
					mDeviceListenerMap.get(key).onConnect(attachment);
				}
			}
		});
	}

	@Override
    public void onUpdateValue(final GPAttachment attachment) {
        // Unlike the other events, values are dispatched on the calling thread.
        // The values, not a lookup per key: a listener removed meanwhile is not looked up again.
        for(OnDeviceListener listener : mDeviceListenerMap.values()) {
            listener.onUpdateValue(attachment);
        }
    }

	@Override
	public void onReConnect() {
		// The progress dialog shown here stays open until onConnect, a failure callback or
		// startStreaming closes it.
		L.w("HomeActivity#onReConnect");
		if (!isBluetoothManualUi()) {
			BluetoothDialogs.getInstance().showProgress(this);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int key : mDeviceListenerMap.keySet()) {
					mDeviceListenerMap.get(key).onReConnect();
				}
			}
		});
	}

	@Override
	public void onFirmwareUpdate(String url, final int vattery) {
		// Builds a loader that will download url into tmp.bin in the files directory, then asks
		// the user through an alert. On confirm, a vattery above 20 (for example 21) starts the
		// download on a new thread with a download progress dialog. At 20 or below, a second alert
		// appears whose button finishes the activity. The other button of the first alert calls
		// debugFirmwareConecct instead.
		L.d("onFirmwareUpdate");
		BluetoothDialogs.getInstance().closeProgress(this);

		String outputFilePath = getFilesDir().getPath();
		File outputFile = new File(outputFilePath, "tmp.bin");
		afl = new AsyncFileLoader(url, outputFile, this);
		Utils.makeAlert(this, "9",
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(vattery > 20){
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The loader's result arrives in postExecute, which goes on to the
							// upload or the failure path.
							afl.execute();
						}
					});
					FirmwareDialogs.getInstance().showDLProgress((Activity)mContext);
					thread.start();
				}else{
					Utils.makeAlert((Activity)mContext, "10",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity)mContext).finish();
						}
					}, null);
				}
			}
		},
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GumApplication app = (GumApplication) ((Activity) mContext).getApplication();
				app.debugFirmwareConecct();
			}
		});
	}

	@Override
	public void didGetFirmwareUploadResult(float percent) {
		L.d("didGetFirmwareUploadResult:" + percent);
		// -1 marks failure; postExecute passes it when the download fails. Any other value updates
		// the upload progress dialog.
		if(percent != -1){
			FirmwareDialogs.getInstance().showUPProgress((Activity) mContext, percent);
		}else{
			FirmwareDialogs.getInstance().closeProgress();
			// Deletes the downloaded tmp.bin, which sits in the files directory where
			// onFirmwareUpdate wrote it.
			deleteFile("tmp.bin");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.makeAlert(mHomeActivity, "12",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After the failure alert is acknowledged, the connection failure
								// alert offers a reconnect or a cancel.
								BluetoothDialogs.getInstance().showFailAlert(mHomeActivity, new BluetoothDialogs.OnBluetoothDialogListener() {

									@Override
									public void onReconnect() {
										bluetoothConnect();
									}

									@Override
									public void onCancel() {
										for(int key : mDeviceListenerMap.keySet()) {
											mDeviceListenerMap.get(key).onDialogCancel();
										}
									}
								});
							}
						},
					null);
				}
			});
		}
	}

	@Override
	public void onFirmwareFail(final String errorId) {
		// Shows the alert chosen by errorId. Acknowledging it reports the failure through
		// IsFirmwareFail, then sends onDialogCancel to every listener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FirmwareDialogs.getInstance().closeProgress();
				Utils.makeAlert(mHomeActivity, errorId,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GumApplication application = (GumApplication) getApplication();
									application.IsFirmwareFail();
									for(int key : mDeviceListenerMap.keySet()) {
										mDeviceListenerMap.get(key).onDialogCancel();
									}
								}
							});
						}
					},
				null);
			}
		});
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void postExecute(boolean result) {
		// Closes the download progress. On success it passes the same tmp.bin path the loader
		// wrote to startFirmwareUpdate, whose progress comes back through
		// didGetFirmwareUploadResult.
		FirmwareDialogs.getInstance().closeProgress();
		if (!result) {
			didGetFirmwareUploadResult(-1);
			return;
		}
		GumApplication app = (GumApplication) getApplication();
		app.startFirmwareUpdate(getFilesDir().getPath() + "/tmp.bin");
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onStart() {
		super.onStart();
		mMenuService.setCurrentUser();
		// One stream at most, so only one tap sound plays at a time. playTapSound is valid only
		// between onStart and the release in onStop.
		menuTapSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
		menuTapSoundId = menuTapSoundPool.load(this, R.raw.mouth_sentaku, 0);
	}
	private SoundPool menuTapSoundPool;
	private int menuTapSoundId;
	/**
	 * Plays at volume 0.3 on both channels, priority 0, no loop, normal rate.
	 */
	public void playTapSound(){
		menuTapSoundPool.play(menuTapSoundId, 0.3f, 0.3f, 0, 0, 1);
	}

	/**
	 * Adds the tutorial on top of the current fragment instead of replacing it, with an unnamed
	 * back stack entry, so popping it reveals the screen underneath. The class-name tag is what
	 * the back-key and onDisableBluetooth checks look up.
	 */
	public void viewPlayTutorial(){
		TutorialPlayFragment tutoFragment = TutorialPlayFragment.newInstance(HomeActivity.this);
		getFragmentManager().beginTransaction()
				.setCustomAnimations(
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_right_exit)
				.add(R.id.main_container, tutoFragment, tutoFragment.getClass().getName())
					.addToBackStack(null)
				.commit();
		
	}

	/**
	 * Same as viewPlayTutorial for TutorilaFreeFragment, tagged with that class name.
	 */
	public void viewFreeTutorial(){
		TutorilaFreeFragment tutoFragment = TutorilaFreeFragment.newInstance(HomeActivity.this);
		getFragmentManager().beginTransaction()
				.setCustomAnimations(
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_right_exit)
				.add(R.id.main_container, tutoFragment, tutoFragment.getClass().getName())
					.addToBackStack(null)
				.commit();
		
	}

	
}
