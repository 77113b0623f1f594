/*
 * Runs one brushing-with-music session: creating the view shows a loading dialog, wires the GL
 * view, starts the music SDK's song mode and loads a song from a file path or a built-in id.
 * onResume connects the device through the parent activity and registers this fragment as its
 * listener. Readings then arrive in onUpdateValue, which drives the score, timer and too-hard
 * warning. The session ends when the music SDK reports the song finished or the GL view rejects a
 * reading, and both paths lead to one finish screen. View references and the parent activity are
 * static fields, and glView is set to null once the session is over so later readings and
 * callbacks are ignored.
 */
package com.valtelin.jp.mouthband.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.DialogInfo;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.gum.common.pojo.info.News;
import com.valtelin.jp.gum.common.views.GumFontTextView;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.OpenGlView.MyGLSurfaceView;
import com.valtelin.jp.mouthband.R;

import jp.lorratra.gummusic.GMConstants;
import jp.lorratra.gummusic.GUMMusic;
import jp.lorratra.gummusic.SongManagerListener;

public class PlayFragment extends Fragment implements View.OnClickListener, HomeActivity.OnDeviceListener{
	private static final String ARGS_SONG = "args_song_id";
	private static final String ARGS_SONG_Path = "args_song_path";

	/**
	 * Static view references are filled in onCreateView and read from SDK callbacks and posted
	 * runnables, so they always point at the most recently created view.
	 */
	public static GumFontTextView timerText;
	public static GumFontTextView scoreText;
	public static MyGLSurfaceView glView;
	public static TextView playDebugText;

	public static Button bcontinue;
	public static Button finish;

	public static RelativeLayout pouseLayout;
	public static RelativeLayout tooHardLayout;
	public static RelativeLayout finishBackGround;
	public static ImageView finishResultImage;
	/**
	 * Set both in newInstance and in onAttach; onAttach replaces it with the activity actually
	 * hosting the fragment.
	 */
	private static HomeActivity mParentActivity;
	private int selectSongId;

	private GumProgressFragment mProgress;
	Handler mHandler;

	private String selectSongFilePath;
	/**
	 * Goes from "" to "unknown" in onCreateView, then only the first finish path while it is still
	 * "unknown" records itself ("sdk finish" or "anime finish").
	 */
	private String finishMode="";

	/**
	 * Song id and path travel in the arguments Bundle; the cast throws ClassCastException if the
	 * given activity is not a HomeActivity.
	 */
	public static PlayFragment newInstance(Activity mainActivity,int songId,String songPath) {
		PlayFragment fragment = new PlayFragment();
		Bundle args = new Bundle();
		args.putInt(ARGS_SONG, songId);
		args.putString(ARGS_SONG_Path,songPath);
		fragment.setArguments(args);
		mParentActivity = (HomeActivity)mainActivity;
		return fragment;
	}

	public PlayFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("kaze");
		if (getArguments() != null) {
			selectSongId = getArguments().getInt(ARGS_SONG);
			selectSongFilePath = getArguments().getString(ARGS_SONG_Path);
 		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the screen on for the whole session; the finish, home and dialog-cancel paths
		// clear this flag again.
		mParentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActivityManager am = (ActivityManager)mParentActivity.getSystemService(mParentActivity.ACTIVITY_SERVICE);
		MemoryInfo amr = new MemoryInfo();
		am.getMemoryInfo(amr);
		// Logs available memory in whole megabytes, e.g. 536870912 bytes / 1024 / 1024 = 512.
		L.d("memory:"+(int)(amr.availMem/1024/1024));

		// Created in onCreateView on the main thread, so runnables posted from SDK or device
		// callbacks touch the views on that thread.
		mHandler=new Handler();
		L.d("kaze");



		View view=inflater.inflate(R.layout.fragment_play, container, false);
		if (view != null) {
			glView = (MyGLSurfaceView)view.findViewById(R.id.my_gl_surface_view);

     		finishBackGround = ((RelativeLayout)view.findViewById(R.id.play_finish_view));

			timerText = (GumFontTextView)view.findViewById(R.id.play_timer_text);
 			Button pauseButton = (Button)view.findViewById(R.id.play_pause_button);
			pauseButton.setOnClickListener(this);

			Button toHome = (Button)view.findViewById(R.id.play_finish_to_home);
			toHome.setOnClickListener(this);

			tooHardLayout =((RelativeLayout)view.findViewById(R.id.play_too_hard_view));
			// Swallow touches so they don't reach the views underneath
			tooHardLayout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			finish = (Button)view.findViewById(R.id.play_stop_button_finish);
			finish.setOnClickListener(this);
			bcontinue = (Button)view.findViewById(R.id.play_stop_button_continue);
			bcontinue.setOnClickListener(this);

			pouseLayout = (RelativeLayout)view.findViewById(R.id.play_pouse_view);

			finishResultImage= (ImageView)view.findViewById(R.id.play_finish_image);
			finishResultImage.setImageResource(R.drawable.finish_result2);

			scoreText=(GumFontTextView)view.findViewById(R.id.play_score_text);
			playDebugText=(TextView)view.findViewById(R.id.play_debug_text_view);

			// Reset so the finish callbacks can record which path ended this session.
			finishMode="unknown";
			if (mProgress == null) {
				mProgress = new GumProgressFragment();
			}

			// The loading dialog cannot be cancelled and is handed to the GL view below together
			// with the mask view; it is not shown if the activity is already finishing.
			if (!mParentActivity.isFinishing() && !mProgress.isShowing()) {
				mProgress.show(mParentActivity.getFragmentManager(), GumProgressFragment.class.getName());
				mProgress.setTitle(mParentActivity.getString(R.string.band_dialog_loading_image));
				mProgress.setCancelable(false);
			}

			glView.setMask(view.findViewById(R.id.wait_init_back));
			glView.setProgress(mProgress);
			glView.initMediaPlayer(mParentActivity);

			// The root view consumes every touch, so only its buttons react.
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		am.getMemoryInfo(amr);
		L.d("memory:"+(int)(amr.availMem/1024/1024));
		// The listener links the music SDK to the GL view: a loaded song starts its animation,
		// layer changes add or remove GL layers, and song end leads to the finish screen.
		GUMMusic.getInstance().startSongMode(mParentActivity.getApplicationContext(), new SongManagerListener(){

			@Override
			public void onLoadSong() {
				L.v("GUMMusic:loaded song");
				L.d("glview:"+glView);
				glView.AnimationStart();
			}

			@Override
			public void onFinishSong() {
				L.v("GUMMusic:finished song");
					if(finishMode.equals("unknown")) finishMode="sdk finish";
					// glView may already be null if the quality path or the finish button ended
					// the session first.
					if(glView!=null) glView.SongFinish(true);
					mHandler.post(new Runnable() {
						public void run() {
							// Both the song-end and quality-end paths post here, and this check
							// lets the finish screen be built only once.
							if(finishBackGround.getVisibility()!=View.VISIBLE) {
								mParentActivity.stopStreaming();
								viewFinish();
 							}
						}
					});
			}

			@Override
			public void onUpdateSongLayer(boolean isAddedSongLayer, int currentSongLayer) {
				if(isAddedSongLayer) {
					L.v("GUMMusic:added song layer "+String.valueOf(currentSongLayer));
					glView.addLayer();
				} else {
					L.v("GUMMusic:removed song layer "+String.valueOf(currentSongLayer));
					glView.deleteLayer();
				}
			}});
		L.v("song path => "+selectSongFilePath);
		// A non-empty path takes priority; otherwise ids 1 to 5 pick built-in songs and any other
		// id, e.g. 0 or 7, falls back to the same song as id 1.
		if(!selectSongFilePath.equals("")) {
			L.v("set song path");
			GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(), selectSongFilePath);
		}else{
			switch (selectSongId) {
				case 1:
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDWhenTheSaintsGoMarchingIn);
					break;
				case 2:
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDCanon);
					break;
				case 3:
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDAuraLee);
					break;
				case 4:
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDLaBamba);
					break;
				case 5:
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDMyGrandfathersClock);
					break;
				default:
					L.d("kaze");
					GUMMusic.getInstance().loadSong(mParentActivity.getApplicationContext(),
							GMConstants.GMSongID.GMSongIDWhenTheSaintsGoMarchingIn);
					break;
			}
		}

		am.getMemoryInfo(amr);
		GUMMusic.getInstance().enableDebugLogging(false, false);
		// Resets the counters used by outputText so the timer and score refresh start from zero.
		min=0;
		sec=0;
		scoreTime=0;

 		return view;
	}

	/**
	 * Called when the fragment has been attached to the parent activity.
	 * 
	 * @param activity
	 * 
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		mParentActivity=(HomeActivity)activity;
	}

	@Override
	public void onDetach() {
		// Only logs available memory in megabytes before detaching.
		ActivityManager am = (ActivityManager)mParentActivity.getSystemService(mParentActivity.ACTIVITY_SERVICE);
		MemoryInfo amr = new MemoryInfo();
		am.getMemoryInfo(amr);
		L.d("memory:"+(int)(amr.availMem/1024/1024)+"MB");
		super.onDetach();
 	}

	/**
	 * Activity の onSaveInstanceState が呼ばれたときに呼び出されます。
	 * @param outState Bundle
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
 		// When the application reports a failed firmware update, the firmware progress is closed
 		// and the Bluetooth connect waits until the user confirms the alert; otherwise it connects
 		// at once.
 		GumApplication app = (GumApplication) mParentActivity.getApplication();
		if (app.IsFirmwareFail()) {
			FirmwareDialogs.getInstance().closeProgress();

			Utils.makeAlert(mParentActivity, "11", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mParentActivity.bluetoothConnect();
				}
			}, null);
		}
		else {
			mParentActivity.bluetoothConnect();
		}
		// Registering here and removing in onPause keeps device callbacks limited to the resumed
		// state; the smoothed too-hard level restarts at zero on each resume.
		mParentActivity.addDeviceListener(this);
		mParentActivity.setReconnect(true);
		tooHardValue=0;

	}

	@Override
	public void onClick(View view) {
		// Pausing is allowed only when the pause layer is not already up, the session is still
		// running and glView.isReadyMusic() is false; the two buttons then fade in from alpha 0 to
		// 1.
		if(view.getId() == R.id.play_pause_button) {
			if(pouseLayout.getVisibility()!=View.VISIBLE&&glView!=null &&!glView.isReadyMusic()) {
				glView.buttonClick();
				pouseLayout.setVisibility(View.VISIBLE);

				ObjectAnimator.ofFloat(bcontinue, "alpha", 0, 1).start();
				ObjectAnimator.ofFloat(finish, "alpha", 0, 1).start();
			}
		} else if(view.getId() == R.id.play_stop_button_continue) {
			if(glView!=null) {
 				glView.buttonClick();
				pouseLayout.setVisibility(View.GONE);
 			}
		} else if(view.getId() == R.id.play_stop_button_finish) {
			// Ending the session nulls glView so onUpdateValue ignores later readings;
			// popBackStack with flags 0 pops every entry above the HomeFragment entry, leaving
			// that entry on top.
			if(glView!=null&&!glView.isReadyMusic()) {
    			glView.SongFinish(false);
				glView =null;

				mParentActivity.stopStreaming();
				mParentActivity.setReconnect(false);
				mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
				GUMMusic.getInstance().stopSong();
			}
		}else if(view.getId() == R.id.play_finish_to_home) {
			GUMMusic.getInstance().stopSong();
			mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
		}
	}

	/**
	 * Does nothing once glView is null, which makes the finish screen a one-time step per session.
	 */
	public void viewFinish() {
		if(glView!=null) {
			News news = new News();
			SharedPreferenceUtil mSharedPreferenceUtil = new SharedPreferenceUtil(mParentActivity.getApplicationContext());
			// "-1" is the default when no news has been stored; after a news dialog is shown its
			// url is cleared and saved back, so the same news is shown only once.
			String jsn = mSharedPreferenceUtil.get("api_news_info", "-1");
			if (!jsn.equals("-1")) {
				news.parseJson(jsn);
				if (news.url != null && !news.url.equals("")) {
					Bundle args = new Bundle();
					args.putString("args_news_url", news.url);
					args.putInt("args_news_type", 1);
					DialogInfo dialogInfo = new DialogInfo();
					dialogInfo.setArguments(args);
					dialogInfo.show(mParentActivity.getFragmentManager(), DialogInfo.class.getName());
					news.url="";
					mSharedPreferenceUtil.set("api_news_info", news.asJsonString());
				}
			}

			// The result image resource comes from the GL view, so it must be read before glView
			// is set to null below.
			int rid = glView.getFinishStartId();
			L.d("rid:"+rid);
			finishResultImage.setImageResource(rid);
			finishBackGround.setVisibility(View.VISIBLE);
			mParentActivity.stopStreaming();
			mParentActivity.setReconnect(false);
			glView =null;

 		}
	}
	/**
	 * Leaving the foreground stops streaming, turns off reconnecting, disconnects, unregisters the
	 * listener and pauses the music through stopViewing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		L.d("PlayFragment.onPause");

		mParentActivity.stopStreaming();
		mParentActivity.setReconnect(false);
		mParentActivity.disconnect();
		mParentActivity.removeDeviceListener(this);
		stopViewing();
	}

	@Override
	public void onConnectFail() {
		L.e("onConnectFail");
		stopViewing();
	}

	@Override
	public void onConnectTimeout() {
		L.e("onConnectTimeout");
	}

	/**
	 * The pause layer is shown only when glView.stopMusic() returns true, and the change is posted
	 * so it runs on the handler's thread.
	 */
	private void stopViewing() {
		if ( glView != null ) {
			if (glView.stopMusic()) {
				mHandler.post(new Runnable() {
					public void run() {
						pouseLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}
 	}
	@Override
	public void onConnect(GPAttachment attachment) {
		attachment.setFreeModeDisable();
		mParentActivity.startStreaming();
		if(glView!=null) {
			glView.setGPLogger(attachment);
 		}
	}

	/**
	 * scoreTime is the elapsed time of the last score refresh, sec the last second shown, and
	 * tooHardTime the whole second at which the warning appeared.
	 */
	double scoreTime;
	int sec;
	int min;
 	int tooHardTime;
	boolean isViewTooHard;
 	private double tooHardValue=0;
	private void outputText(GPAttachment attachment) {
		// Smoothed "brushing too hard" level
		tooHardValue=tooHardValue-(tooHardValue-(attachment.brushingUnsafely))/100.;
 		mHandler.post(new Runnable() {
			public void run() {
				double time=GUMMusic.getInstance().currentElapsedTime();
				// The elapsed time is treated as milliseconds, so the score text is refreshed at
				// most once per 100 ms of song time.
				if(time-scoreTime>=100) {
					scoreText.setText(String.format("score:%1$3d", attachment.brushingQuality));
					scoreTime=time;
				}

				// For example 125400 ms gives rtime 125, sec 5 and "02:05"; the text is set only
				// when the second changes.
				int rtime=(int)time/1000;
				if(sec!=rtime%60) {
					sec=rtime%60;
 					timerText.setText(String.format("%1$02d",rtime/60) + ":" + String.format("%1$02d",sec));
				}
			}
		});

		// The warning appears only when the smoothed level is above 35, it is not already showing
		// and the pause layer is hidden.
		if(tooHardValue>35&&!isViewTooHard&&pouseLayout.getVisibility()!=View.VISIBLE) {
			isViewTooHard=true;
			mHandler.post(new Runnable() {
				public void run() {
					tooHardLayout.setVisibility(View.VISIBLE);
				}
			});
			tooHardTime=(int)GUMMusic.getInstance().currentElapsedTime()/1000;
		}
		if(isViewTooHard) {
			int tmpTime=(int)GUMMusic.getInstance().currentElapsedTime()/1000;
			// The warning stays for more than two whole seconds, e.g. shown at second 10 it starts
			// fading at 13; the fade lasts 1000 ms and then removes the layer from the layout.
			if(tmpTime-tooHardTime>2){
				// Cleared here, on the thread that reads it, so one fade is posted per warning.
				isViewTooHard = false;
				mHandler.post(new Runnable() {
					public void run() {
						AlphaAnimation alp = new AlphaAnimation(1.0f, 0.0f);
						alp.setDuration(1000);
						alp.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								tooHardLayout.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						tooHardLayout.startAnimation(alp);
					}
				});
			}
		}
	}

	@Override
	public void onUpdateValue(GPAttachment attachment) {
 		// A null glView means the session has ended, so readings after that are dropped.
 		if(attachment != null && glView !=null) {
 			outputText(attachment);
			// A false result from the GL view ends the session through the same posted
			// finish-screen step as the song-end callback.
			if(!glView.chengeQuality(attachment)) {
				if(finishMode.equals("unknown")) finishMode="anime finish";
				glView.SongFinish(false);
				mHandler.post(new Runnable() {
					public void run() {
						if(finishBackGround.getVisibility()!=View.VISIBLE) {
							mParentActivity.stopStreaming();
							viewFinish();
						}
					}
				});
			}
		}	}

	@Override
	public void onReConnect() {
		L.e("onReConnect");
		stopViewing();
	}

	@Override
	public void onDialogCancel() {
		glView.SongFinish(false);
		glView =null;
		mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GUMMusic.getInstance().stopSong();
		mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(), 0);
	}
}
