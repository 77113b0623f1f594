/*
 * Runs a free-play screen that films the user with the front camera while a music SDK plays the
 * selected instrument's samples, driven by values from a connected device. It then merges the take
 * with the recorded audio into a movie in the public Movies folder. onCreateView builds the views
 * and selectors, and onResume opens the camera, connects the device, prepares an intro clip and
 * starts the SDK's free mode; onPause tears this down again. Device updates arrive through
 * onUpdateValue and feed a smoothed warning and the GL view. recmode moves NOTREC → STANBY (intro
 * clip) → RECODING → NOTREC and is shared by the UI thread, a monitor thread and device callbacks,
 * while video.mp4 and tmp.wav in the files dir link startRecording, saveFile and deleteFile.
 */
package com.valtelin.jp.mouthband.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelin.jp.gum.common.Utils.FirmwareDialogs;
import com.valtelin.jp.gum.common.Utils.L;
import com.valtelin.jp.gum.common.Utils.Utils;
import com.valtelin.jp.gum.common.application.GumApplication;
import com.valtelin.jp.gum.common.fragment.GumProgressFragment;
import com.valtelin.jp.gum.common.views.GumFontTextView;
import com.valtelin.jp.gumplay.GPAttachmentSDK.GPAttachment.GPAttachment;
import com.valtelin.jp.mouthband.Activity.HomeActivity;
import com.valtelin.jp.mouthband.OpenGlView.FreeGLSurfaceView;
import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.Utils.MovieExporter;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import jp.lorratra.gummusic.AudioManagerListener;
import jp.lorratra.gummusic.GMConstants;
import jp.lorratra.gummusic.GUMMusic;

/**
 * Serves as its own click, touch, surface, device, and MediaPlayer prepared/completion listener,
 * so every callback below reads and writes the same fields.
 */
public class FreeFragment extends Fragment implements View.OnClickListener,
		SurfaceHolder.Callback, View.OnTouchListener, HomeActivity.OnDeviceListener  , MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Bundle key for the 1-based instrument number passed to newInstance and read back in
	 * onCreate.
	 */
	private static final String ARGS_SONG = "args_song";
	private SurfaceView surfaceView;
	private Camera mCamera;
	private MediaRecorder myRecorder;
	private ImageView recButton;
	SurfaceHolder v_holder;
	/**
	 * NOTREC is idle, STANBY covers the intro clip before the camera records, RECODING is an
	 * active take, and STOPREC is set just before stopRecording returns the mode to NOTREC.
	 */
	enum RECMODE{
		NOTREC,STANBY,RECODING,STOPREC
		
	}
	/**
	 * Volatile because the recording monitor thread loops on it while the UI thread and
	 * stopRecording change it.
	 */
	private volatile RECMODE recmode;
	/**
	 * Static, so newInstance can set it before the fragment exists; onAttach replaces it with the
	 * activity actually attached.
	 */
	private static HomeActivity mParentActivity;
	public static FreeGLSurfaceView glView;
	private Animation inAnimation;
	private Animation outAnimation;
	private LinearLayout animeSelectView;

	private ImageView selectImage;

	/**
	 * Labels indexed like selectedViews and the selector buttons: 0–2 guitars, 3 drum, 4 violin, 5
	 * cello.
	 */
	private String[] instString;
	private GumFontTextView selectTextView;
	private static Context contect;

	private View selectedViews [];
	/**
	 * 1-based instrument number; setSoundData stores the last loaded set here, and selectItem
	 * takes it minus one as an index.
	 */
	private int selectSongId;

	public static RelativeLayout recStopView;  //レコーダ表示レイアウト
	public static GumFontTextView timeTextView;
	public static ImageView backButton;
	public static RelativeLayout tooHardLayout;
	private AnimationSet selecterIn;
	private AnimationSet selecterOut;

	/**
	 * True while the warning layout is shown; outputText sets and clears it so each warning is
	 * shown and faded once.
	 */
	boolean isViewTooHard;
	/**
	 * Moving average of the device's brushingUnsafely value, reset to zero on each resume.
	 */
	private double tooHardValue;
	Handler mHandler;
	private MediaPlayer mMediaPlayer=null;

	private MovieExporter mMovieExporter=null;
	/**
	 * Set only from the SDK's free-mode init callback; until then onUpdateValue does not forward
	 * values to glView.chengeQuality.
	 */
	private boolean isInitMusicSDK=false;

	/**
	 * Target path built by saveFile and read back in the merge callback to register the finished
	 * movie.
	 */
	private String toVideoFilePath;
	private GumProgressFragment mProgress;
	/**
	 * Written before the alert runnable is posted so the runnable shows the id chosen for this
	 * merge result.
	 */
	private String alertId;
	public static RelativeLayout finishBackGround;

	/**
	 * True while the selector is closed and may open; viewSelecter clears it on open and restores
	 * it 1000 ms after a close.
	 */
	boolean isAnime=true;
	public static FreeFragment newInstance(
			Activity parentActivity, int selectSongId) {
		FreeFragment fragment = new FreeFragment();
		Bundle args = new Bundle();
		args.putInt(ARGS_SONG, selectSongId);
		fragment.setArguments(args);
		// Also caches the application context in the static contect, which startRecording and
		// saveFile use for the files dir.
		mParentActivity = (HomeActivity) parentActivity;
		contect = mParentActivity.getApplicationContext();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments selectSongId keeps 0, and selectItem(-1, false) in the init callback
		// then hides every marker and loads no samples.
		if (getArguments() != null) {
			selectSongId = getArguments().getInt(ARGS_SONG);
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the screen on for the whole session; onDialogCancel is the only place shown that
		// clears the flag.
		mParentActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Logs free memory in MB for diagnostics only: 1,610,612,736 bytes of availMem logs as
		// 1536.
		ActivityManager activityManager= (ActivityManager) mParentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo=new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);
		long mem=mInfo.availMem;
		L.d("memory:"+(int)(mem/1024/1024));
		mHandler=new Handler();
		// Every new view starts idle, so a take never carries over from an earlier view.
		recmode=RECMODE.NOTREC;
		View rootView = inflater.inflate(R.layout.fragment_free, container,
				false);
		
		
		if (rootView != null) {
			surfaceView = (SurfaceView) rootView.findViewById(R.id.camera_preview);
			myRecorder = new MediaRecorder();
			glView = (FreeGLSurfaceView) rootView.findViewById(R.id.free_gl_surfaceview);
			recButton = (ImageView) rootView.findViewById(R.id.free_rec_button);
			RelativeLayout recArea = (RelativeLayout) rootView.findViewById(R.id.free_rec_area);
			recArea.setOnClickListener(this);
			animeSelectView=(LinearLayout) rootView.findViewById(R.id.animation_select_layout);
			inAnimation = AnimationUtils.loadAnimation(contect, R.anim.animation_view_in);
			outAnimation = AnimationUtils.loadAnimation(contect, R.anim.animation_view_out);
			selectTextView=(GumFontTextView) rootView.findViewById(R.id.free_select_text_view);
			 // Order must match buttonIds and selectedViewIds below, because selectItem uses one
			 // index for all three.
			 instString=new String[]{"GUITAR1","GUITAR2","GUITAR3","DRUM","Violin","CELLO"};
			 selectImage=(ImageView) rootView.findViewById(R.id.free_selecter_visible_image);
			 selectImage.setOnClickListener(this);
			 recStopView=(RelativeLayout) rootView.findViewById(R.id.free_rec_stop_view);
			 tooHardLayout=(RelativeLayout)rootView.findViewById(R.id.play_too_hard_view);
			 // Consumes every touch on the warning layout so views underneath get no input while
			 // it is shown.
			 tooHardLayout.setOnTouchListener(new View.OnTouchListener() {
				 @Override
				 public boolean onTouch(View v, MotionEvent event) {
					 return true;
				 }
			 });
			 TextView saveButton=(TextView) rootView.findViewById(R.id.free_rec_save_button);
			 saveButton.setOnClickListener(this);
			 TextView notSaveButton=(TextView) rootView.findViewById(R.id.free_rec_notsave_button);
			 notSaveButton.setOnClickListener(this);
			 timeTextView=(GumFontTextView) rootView.findViewById(R.id.free_time_text_view);
			 final View waitInitBack= rootView.findViewById(R.id.wait_init_back);
			 final View selectErea=rootView.findViewById(R.id.free_view_selecter_erea);
			 selectErea.setClickable(true);
			 selectErea.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 viewSelecter();
				 }
			 });
			// Sets the stacking order by elevation: the wait mask sits above all, then the
			// save/discard view, the warning, and the selector.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
				animeSelectView.setElevation(8.0f);
				recStopView.setElevation(10.0f);
				tooHardLayout.setElevation(9.0f);
				waitInitBack.setElevation(100.0f);
			}
			if(mProgress==null){
				mProgress=new GumProgressFragment();
			}
			// The loading dialog is not shown while the activity is finishing; the same dialog and
			// the wait mask are handed to glView.
			if(!mParentActivity.isFinishing()){
				if(!mProgress.isShowing()){
					mProgress.show(mParentActivity.getFragmentManager(),
							GumProgressFragment.class.getName());
					mProgress.setTitle(mParentActivity
							.getString(R.string.band_dialog_loading_image));
					mProgress.setCancelable(false);
				}
			}
			glView.setMask(waitInitBack);
			glView.setProgress(mProgress);
			int[] buttonIds = new int[]{R.id.select_guitar1,R.id.select_guitar2,R.id.select_guitar3,
					R.id.select_drum,R.id.select_violin,R.id.select_cello
			};
			int selectedViewIds[]=new int[]{
					R.id.free_selected_guitar1,R.id.free_selected_guitar2,R.id.free_selected_guitar3,R.id.free_selected_drum,R.id.free_selected_violin,R.id.free_selected_cello
			};
			// Holds the six selected markers; selectItem shows the one at the chosen index and
			// hides the rest.
			selectedViews=new View[6];
			for(int i=0;i<buttonIds.length;i++){
				Button button=(Button) rootView.findViewById(buttonIds[i]);
				button.setOnClickListener(this);
				selectedViews[i]=rootView.findViewById(selectedViewIds[i]);
			}
			backButton=(ImageView) rootView.findViewById(R.id.select_song_back_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ends the GL song before leaving so nothing keeps running after the fragment
					// is popped.
					glView.SongFinish();
					mParentActivity.getFragmentManager().popBackStack();
				}
			});
			//ムービーエクスポータークラスを生成
			mMovieExporter = new MovieExporter();
			//コールバック
			mMovieExporter.setCallbacks(new MovieExporter.OnFinishMovieCallback() {
				@Override
				public void onFinish(boolean success) {
					// Whatever the merge outcome, the temporary files are removed and an alert is
					// shown; registration happens only on success.
					deleteFile(success);
					L.w("MovieExporter Callbacks:"+success);
				}
			});
			// Starts the selector pushed down by -getMove() pixels (positive), the closed position
			// viewSelecter animates from and back to.
			glView.setSelectAnime(ObjectAnimator.ofFloat(animeSelectView, "translationY", 0f,-getMove()).setDuration(1));
		}
		// Clears the timer fields that outputText compares against, so the first second of a new
		// take redraws the label.
		min=0;
		sec=0;

		startTime=0;
		return rootView;
	}
	/**
	 * Wall-clock start of the current take in ms, set in onCompletion and read by the label update
	 * and the monitor thread.
	 */
	long startTime;

	@Override
	public void onPause() {
		L.d("naga");
		// Resets the timer label whatever the mode, since the take cannot continue after a pause.
		timeTextView.setText("REC");
		// A take in progress is stopped and the save/discard view is shown, so the recorded file
		// can still be kept after resuming.
		if(recmode==RECMODE.RECODING){
			myRecorder.stop();
			myRecorder.reset();
			myRecorder.release();
			myRecorder = null;
			recmode=RECMODE.NOTREC;
			recButton.setBackgroundResource(R.drawable.free_rec_button);
			recStopView.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			// Takes the camera back from the recorder before it is released below.
			mCamera.lock();
		}else if(recmode==RECMODE.STANBY){
			// The intro clip is released below, so no take follows it: back to NOTREC.
			recmode=RECMODE.NOTREC;
			recButton.setBackgroundResource(R.drawable.free_rec_button);
			ObjectAnimator.ofFloat(recButton, "alpha",0.6f,1f).setDuration(1).start();
			backButton.setVisibility(View.VISIBLE);
		}
			// Released on every pause; onResume opens it again and the surface callback restarts
			// the preview.
			if (mCamera!=null){
				mCamera.stopPreview();
				mCamera.release();
				mCamera=null;
			}
		// 	ストリーミングを中止する
		mParentActivity.stopStreaming();
		mParentActivity.setReconnect(false);
		mParentActivity.disconnect();
		mParentActivity.removeDeviceListener(this);
		if(mMediaPlayer!=null){
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer=null;
		}
		// Stops free mode and clears the init flag so device values are not forwarded until the
		// next init callback.
		GUMMusic.getInstance().stopFreeMode(mParentActivity.getApplicationContext());
		isInitMusicSDK=false;
		super.onPause();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces the static reference with the activity that actually hosts this fragment.
		mParentActivity = (HomeActivity) activity;
	}

	@Override
	public void onDetach() {
		ActivityManager activityManager= (ActivityManager) mParentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo=new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);
		long mem=mInfo.availMem;
		L.d("memory:"+(int)(mem/1024/1024)+"MB");
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The surface callback is only added when the camera opens; if opening throws, the error is
	 * dropped, no preview starts and a rec tap reports that recording could not start.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Cleared before startFreeMode so values arriving before the new init callback are not
		// applied.
		isInitMusicSDK=false;
		tooHardValue=0;
		// Opens the front camera chosen by findFrontFacingCameraID; the preview itself starts
		// later, in surfaceCreated.
		int mNumCams = Camera.getNumberOfCameras();

		if (mNumCams > 0) {
			try {
				mCamera = Camera.open(findFrontFacingCameraID());
				v_holder=surfaceView.getHolder();
				v_holder.addCallback(this);
			} catch (RuntimeException ex) {
			}
		}
		GumApplication application = (GumApplication) mParentActivity.getApplication();
		if (application.IsFirmwareFail()){
			FirmwareDialogs.getInstance().closeProgress();
			Utils.makeAlert(mParentActivity,"11",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mParentActivity.bluetoothConnect();
				}
					},null);
		} else {
			// 	Bluetooth 接続を開始する。
			mParentActivity.bluetoothConnect();
		}
		//明示的な接続の中止は許可するが，原則，再接続を維持する。
		mParentActivity.addDeviceListener(this);
		// Reconnect is enabled here and disabled in onPause and onDialogCancel.
		mParentActivity.setReconnect(true);
		initMediaPlayer(mParentActivity);
		// Tells the GL view which instrument to show before the SDK has loaded any samples.
		glView.selectInstru(selectSongId);
		//音楽SDKの準備終了次第、呼び出される
		GUMMusic.getInstance().startFreeMode(getActivity().getApplicationContext(), new AudioManagerListener() {
			@Override
			public void onInitializeFreeMode() {
				L.d("free init ok");
				isInitMusicSDK=true;
				selectItem(selectSongId-1,false);
			}
		});
		GUMMusic.getInstance().enableDebugLogging(false, false);

	}
	
	/**
	 * Smooths the device value, updates the timer label and shows or fades the warning layout; UI
	 * work is posted to mHandler, created in onCreateView.
	 */
	private void outputText(final GPAttachment attachment) {


		// Equal to v = 0.99·v + 0.01·x; from 0 with a steady x of 50, v is 0.5 after one update
		// and passes 35 after about 120.
		tooHardValue-=(tooHardValue-attachment.brushingUnsafely)/100.0;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Redraws only during a take; a take of 125,000 ms gives 125 s, shown as "02:05".
				if(recmode == RECMODE.RECODING) {
					long endTime = System.currentTimeMillis();
					long recodingtime = (endTime - startTime) / 1000;
					// The label is rewritten only when the second changes, not on every device
					// update.
					if (sec != (int) (recodingtime % 60)) {
						sec = (int) (recodingtime % 60);
						min = (int) (recodingtime / 60);
						timeTextView.setText(String.format("%1$02d", min) + ":" + String.format("%1$02d", sec));
					}
				}
			}
		});

		// Shows the warning once per crossing of 35; isViewTooHard blocks repeats until the fade
		// is posted.
		if(tooHardValue>35&&!isViewTooHard){
			isViewTooHard=true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					tooHardLayout.setVisibility(View.VISIBLE);

				}
			});
			// Start of the warning in seconds, compared against in the block below.
			tooHardTime=(int) System.currentTimeMillis()/1000;
		}
		// More than 2 s after the warning appeared, a 1000 ms fade is posted and the layout is set
		// GONE when it ends.
		if(isViewTooHard){
			int tmpTime=(int) System.currentTimeMillis()/1000;
			if( tmpTime-tooHardTime > 2){ //表示してから2秒後に消す
				// Cleared here, on the thread that reads it, so one fade is posted per warning.
				isViewTooHard=false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation an=new AlphaAnimation(1,0);
						an.setDuration(1000);
						an.setAnimationListener(new Animation.AnimationListener() {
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
						tooHardLayout.startAnimation(an);
					}
				});

			}
		}
	}
	/**
	 * Last minute and second shown on the timer label.
	 */
	int min;

	int sec;
	/**
	 * Time in seconds when the warning was shown.
	 */
	int tooHardTime;
	@Override
	public void onClick(View v) {
		if(v.getId() ==R.id.free_selecter_visible_image){
			viewSelecter();
		}else if(v.getId() ==R.id.play_pause_button){
		}else if(v.getId() ==R.id.free_rec_area){
			L.d("free_rec_button");
			// Taps on the record area are ignored while the save/discard view is up, so the
			// previous take must be saved or dropped first.
			if(recStopView.getVisibility()!=View.VISIBLE){
				L.d("recStopView");
				// From idle a tap plays the intro clip and enters STANBY; the camera starts in
				// onCompletion when the clip ends.
				if(recmode ==RECMODE.NOTREC){
					recmode=RECMODE.STANBY;
					if(mMediaPlayer!=null){
						mMediaPlayer.start();
					}
					glView.startRec();
					backButton.setVisibility(View.GONE);
					L.d("record");
					recButton.setBackgroundResource(R.drawable.play_stop);
					ObjectAnimator.ofFloat(recButton, "alpha",1f,0.6f).setDuration(1).start();
					timeTextView.setText("00:00");
					// With no clip, recording starts at once.
					if(mMediaPlayer==null){
						onCompletion(null);
					}
				}else if(recmode ==RECMODE.RECODING){
					recmode=RECMODE.STOPREC;
					stopRecording();
					backButton.setVisibility(View.VISIBLE);
				}
			}
		}else if(v.getId() ==R.id.select_guitar1){
			selectItem(0,true);
		}else if(v.getId() ==R.id.select_guitar2){
			selectItem(1,true);
		}else if(v.getId() ==R.id.select_guitar3){
			selectItem(2,true);
		}else if(v.getId() ==R.id.select_violin){
			selectItem(4,true);
		}else if(v.getId() ==R.id.select_drum){
			selectItem(3,true);
		}else if(v.getId() ==R.id.select_cello){
			selectItem(5,true);
		}else if(v.getId() ==R.id.free_rec_save_button){
			saveFile();
			recStopView.setVisibility(View.GONE);
		}else if(v.getId() ==R.id.free_rec_notsave_button){
			deleteFile();
			recStopView.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows only the marker at index select and loads samples for select+1; an index outside 0..5
	 * hides all markers and loads nothing.
	 */
	private void selectItem(int select,boolean isInstReload){
		for(int i=0;i<selectedViews.length;i++){
			if(i==select){
				selectedViews[i].setVisibility(View.VISIBLE);
				setSoundData(i+1,isInstReload);
				selectTextView.setText(instString[i]);
			}else{
				selectedViews[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the 1-based number to a sound set, e.g. 4 loads the drum kit, stores it in
	 * selectSongId, and updates the GL view only when isInstReload is true.
	 */
	private void setSoundData(int select,boolean isInstReload){
		switch (select){
			case 1:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDGuitarBacking);
				break;
			case 2:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDGuitarSolo1);
				break;
			case 3:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDGuitarSolo2);
				break;
			case 4:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDDrumKit);
				break;
			case 5:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDStringsViolin);
				break;
			case 6:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDStringsViolinCello);
				break;
			// Numbers outside 1..6 fall back to the guitar backing set.
			default:
				GUMMusic.getInstance().loadSamples(mParentActivity.getApplicationContext(), GMConstants.GMSoundSetID.GMSoundSetIDGuitarBacking);
				break;
		}
		L.w("GUMMusic loadSamples:"+select);
			selectSongId=select;
			if(isInstReload){
			L.w("GUMMusic isInstReload");
				glView.selectInstru(select);
			}
	}
	/**
	 * Returns scaledDensity, the same factor getMove uses to turn dp into pixels.
	 */
	public static float getDisplayScale(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.scaledDensity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the preview once the surface exists, because setPreviewDisplay needs a live
		// surface.
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Picks the supported preview size whose aspect ratio is closest to the surface's, sets
	 * orientation and rotation, and starts the preview on the given holder.
	 */
	public void startPreview(SurfaceHolder holder) {
		try {
			L.i("starting preview");
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			mCamera.getParameters();
			int camera_id = findFrontFacingCameraID();
			Camera.getCameraInfo(camera_id, camInfo);
			int cameraRotationOffset = camInfo.orientation;
			Camera.Parameters parameters = mCamera.getParameters();

			// ベストなプレビューサイズを選ぶ
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
			Camera.Size previewSize = null;
			float closestRatio = Float.MAX_VALUE;

			// 本来， width / height なのだが，カメラの回転を考慮し，height / width で考える
			int targetPreviewWidth;
			int targetPreviewHeight;
			// In portrait the sides are swapped because the camera reports sizes in landscape.
			if (isLandscape()) {
				targetPreviewWidth = getWidth();
				targetPreviewHeight = getHeight();
			} else {
				targetPreviewWidth = getHeight();
				targetPreviewHeight = getWidth();
			}
			// A 1080×1920 portrait surface gives 1920/1080 ≈ 1.778, so 1280×720 (1.778) beats
			// 640×480 (1.333).
			float targetRatio = (float)targetPreviewWidth / (float)targetPreviewHeight;
			L.d("target size: "+ targetPreviewWidth + " / " + targetPreviewHeight + " ratio:" + targetRatio);
			for (Camera.Size candidateSize : previewSizes) {
				float whRatio = (float)candidateSize.width / (float)candidateSize.height;
				// The first candidate is always taken, and a tie keeps the earlier size because
				// the comparison is strict.
				if ((previewSize == null) || (Math.abs(targetRatio-whRatio) < Math.abs(targetRatio-closestRatio))) {
					closestRatio = whRatio;
					previewSize = candidateSize;
				}
			}

			// コンフィギュレーションを更新
			int degrees = getSurfaceDegrees();    // 画面の回転補正値(SurfaceView用)
			// With a front camera at 270° and degrees 90, (270+90)%360 = 0, then (360-0)%360 = 0,
			// so the preview is not rotated.
			int result = getDisplayRotation(camInfo, cameraRotationOffset, degrees);
			mCamera.setDisplayOrientation(result);
			// Same inputs give (270+360+90)%360 = 0 for the JPEG rotation parameter.
			int rotate = getRotation(camInfo, cameraRotationOffset, degrees);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setRotation(rotate);

			// Parameter を更新
			mCamera.setParameters(parameters);

			// プレビューを開始
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			L.d( "Error setting camera preview: " + e.getMessage() );
		}
	}
	/**
	 * Builds a new MediaRecorder on the unlocked camera, writes the video to files/video.mp4, and
	 * starts the SDK's audio capture to files/tmp.wav; saveFile and deleteFile rely on these
	 * names.
	 */
	protected void startRecording() throws IOException{
		L.d("startRecording");
		if (myRecorder != null) {
			myRecorder.release();
		}
		// A recorder is built fresh for each take because a released or stopped MediaRecorder
		// cannot be prepared again.
		myRecorder = new MediaRecorder();
		// MediaRecorder needs the camera unlocked before setCamera; stopRecording and the error
		// path lock it again.
		mCamera.unlock();
		L.d("camera unlock");
		myRecorder.setCamera(mCamera);
		myRecorder.setPreviewDisplay(v_holder.getSurface());
		myRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		L.d("set video source");
		int degrees = getSurfaceDegrees();    // 画面の回転補正値(SurfaceView用)
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int camera_id = findFrontFacingCameraID();
		Camera.getCameraInfo(camera_id, camInfo);
		int cameraRotationOffset = camInfo.orientation;
		int result = getDisplayRotation(camInfo, cameraRotationOffset, degrees);
		// The recording uses the same rotation as the preview, so playback matches what the user
		// saw.
		myRecorder.setOrientationHint(result);
		L.d("init profile");
		CamcorderProfile profile=null;

		// Only the frame size is taken from the profile: 480p if this camera has it, otherwise
		// 720p.
		if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P)) {
			profile = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_480P);
		} else {
			profile = CamcorderProfile.get(camera_id, CamcorderProfile.QUALITY_720P);
		}
		L.d("set profile");
		// MediaRecorder requires this order: sources, then output format, then encoder, size and
		// rate settings, then prepare before start.
		myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		myRecorder.setVideoFrameRate(30);
		myRecorder.setVideoSize(profile.videoFrameWidth,profile.videoFrameHeight);
		myRecorder.setVideoEncodingBitRate(512000);
		myRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// Saved in private app storage; saveFile later reads the same path.
		File filePath=contect.getFilesDir();
		String videoPath=filePath.getPath()+"/video.mp4";
		L.d("video save tmp path:"+videoPath);
		myRecorder.setOutputFile(videoPath);
		L.d("set video path");
		myRecorder.prepare();
		L.d("prepare end");

		myRecorder.start();
		L.d("start end");
		// Audio starts after the camera recording, so the two files begin at nearly the same
		// moment.
		GUMMusic.getInstance().startRecording(filePath.getPath()+"/tmp.wav");
		L.w("GUMMusic startRecording");
		ObjectAnimator.ofFloat(recButton, "alpha",0.6f,1f).setDuration(1).start();

		L.d("startRecording end");
	}
	
	/**
	 * Stops and releases the recorder, relocks the camera, posts the save/discard view to the UI
	 * thread and ends the SDK audio capture; it is called from the UI thread and the monitor
	 * thread.
	 */
	protected void stopRecording() {
		L.d("record stop");
		 try {
		  myRecorder.stop();
		  myRecorder.reset();
		  myRecorder.release();
		  myRecorder = null;
			 }catch (RuntimeException e) {
		  e.printStackTrace();
		  myRecorder.release();
		  myRecorder = null;
		 }

		// カメラをロック
		mCamera.lock();
		// Posted because the monitor thread may call this method and views must be changed on the
		// UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				recButton.setBackgroundResource(R.drawable.free_rec_button);
				recStopView.setVisibility(View.VISIBLE);
				timeTextView.setText("REC");
			}
		});
		// Setting NOTREC also ends the monitor thread's loop.
		recmode=RECMODE.NOTREC;
		L.d("record stop end");
		GUMMusic.getInstance().stopRecording();
		L.w("GUMMusic stopRecording");
	}
	/**
	 * Shows a saving dialog and asks MovieExporter to merge files/video.mp4 and files/tmp.wav into
	 * a timestamped file in the public Movies folder, using the ffmpeg binary in the cache dir.
	 */
	private void  saveFile(){
		L.d("saveFile");
		if(mProgress==null){
			L.d("make progress");
			mProgress=new GumProgressFragment();
		}
		if(!mParentActivity.isFinishing()){
			if(!mProgress.isShowing()){
				mProgress.show(mParentActivity.getFragmentManager(),
						GumProgressFragment.class.getName());
				mProgress.setTitle(mParentActivity
						.getString(R.string.free_dialog_saving));
				mProgress.setCancelable(false);
			}
		}
        //音・動画合成、保存
		L.d("音・動画合成、保存");
		String ffmpegPath;
		//音声、動画のパスをセット
		File filePath=contect.getFilesDir();
		String videoPath=filePath.getPath()+"/video.mp4";
		String musicPath=filePath.getPath()+"/tmp.wav";
		//保存パスを生成
		File pathExternalPublicDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		// The kk pattern gives a 01–24 hour, so two saves in the same second share a name.
		String sdf=String.valueOf(
				DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance()));
		toVideoFilePath = pathExternalPublicDir.getPath()
				+ "/mouthband_free_" + sdf+".mp4";
		//ffmpegバイナリのパス取得
		ffmpegPath=contect.getCacheDir().getPath()+"/ffmpeg";

		//ビデオ音声合成を開始
		mMovieExporter.mergeMovie(ffmpegPath,videoPath,musicPath,toVideoFilePath);

	}
	/**
	 * Removes both temporary files from the app's files dir and dismisses the progress dialog,
	 * nulling it so the next save builds a new one.
	 */
	private void deleteFile(){

		L.d("音・動画 削除");
		mParentActivity.deleteFile("video.mp4");
		mParentActivity.deleteFile("tmp.wav");
		if(mProgress!=null&&mProgress.isShowing()){
			L.d("progress close");
			mProgress.dismiss();
			mProgress=null;
		}
	}
	/**
	 * Runs after every merge: temporary files are removed, and a merged movie is registered.
	 * Alert 201 reports success, 202 failure, shown on the handler thread.
	 */
	private void deleteFile(boolean success) {
		deleteFile();
		if(success){
				registAndroidDB(toVideoFilePath);
				alertId="201";
		}else{
				alertId="202";
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				Utils.makeAlert(mParentActivity, alertId,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, null);
			}
		});
	}
	/**
	 * Adds a MediaStore video row with the file path so gallery apps list the saved movie.
	 */
	private void registAndroidDB(String path) {
		// アンドロイドのデータベースへ登録
		// (登録しないとギャラリーなどには更新されない)
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = mParentActivity.getContentResolver();
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// Raw "_data" column holds the absolute path written by the merge.
		values.put("_data", path);
		contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				values);
	}
	
	// 前面カメラか、背面カメラか
	private boolean isFrontFacingCam(Camera.CameraInfo camInfo) {
		boolean isFrontFacingCam = false;
		if(camInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
			isFrontFacingCam=true;
		}
		return isFrontFacingCam;
	}
	
	// Widthを取得
	private int getWidth() {
		return surfaceView.getWidth();
	}
	
	// Heightを取得
	private int getHeight() {
		return surfaceView.getHeight();
	}
	// Orientationを確認

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	private int getSurfaceDegrees() {
		// 画面の回転補正値(SurfaceView用)、回転にかかわらず常に90
		int rotation = mParentActivity.getWindowManager().getDefaultDisplay().getRotation();
		
		switch (rotation) {
		default:
			return 90;
		}
	}
	
	/**
	 * Back cameras subtract the screen correction and front cameras add it; back at 90° with
	 * degrees 90 gives (90+360-90)%360 = 0.
	 */
	private int getRotation(Camera.CameraInfo camInfo, int cameraRotationOffset, int degrees) {
		int rotate;
		if (isFrontFacingCam(camInfo)) {
			rotate = (cameraRotationOffset + 360 + degrees) % 360;
		} else {
			rotate = (cameraRotationOffset + 360 - degrees) % 360;
		}
		
		return rotate;
	}
	
	// 画面回転方向（前/後）を返す 
	private int getDisplayRotation(Camera.CameraInfo camInfo, int cameraRotationOffset, int degrees) {
		// For a front camera the sum is inverted to undo mirroring; a back camera at 90° gives
		// (90-90+360)%360 = 0.
		int result;
		// 画面回転方向（前/後）を返す 
		if (isFrontFacingCam(camInfo)) {
			result = (cameraRotationOffset + degrees) % 360;
			result = (360 - result) % 360;
			
		} else {
			result = (cameraRotationOffset - degrees + 360) % 360;
			
		}
		return result;
	}
	
	// set Front Face
	private  int findFrontFacingCameraID() {
		// Stays -1 when no camera faces front; the first front camera found wins.
		int cameraId = -1; 
	
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				L.d("Camera found");
				cameraId = i;
				break;
			}
		}
		
		return cameraId;
	}
	/**
	 * Toggles the instrument selector: opening slides the panel in and turns the arrow 180°,
	 * closing reverses both over 1000 ms.
	 */
	public void viewSelecter()
	{
		// isAnime true means closed, so this branch opens the panel.
		if(isAnime){
			isAnime=false;
			PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY" ,0,getMove());
			PropertyValuesHolder holderRotation = PropertyValuesHolder.ofFloat("rotation" ,0 ,180);
			ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(selectImage, holderY ,holderRotation);
			objectAnimator.setDuration(1000);
			objectAnimator.start();
				ObjectAnimator.ofFloat(animeSelectView, "translationY",-getMove(), 0).setDuration(1000).start();

		}else{
			PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY" ,getMove(),0);
			PropertyValuesHolder holderRotation = PropertyValuesHolder.ofFloat("rotation" ,180 ,360);
			ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(selectImage, holderY ,holderRotation);
			objectAnimator.setDuration(1000);
			objectAnimator.start();
			ObjectAnimator.ofFloat(animeSelectView, "translationY", 0,-getMove()).setDuration(1000).start();
		// The closed state is restored only after the 1000 ms close animation has run.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isAnime=true;
			}
		}, 1000);
		}

	}
	/**
	 * Consumes touches on any view this is set on, so they do not pass through.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//タッチイベントを潰すだけ
		return true;
	}

	@Override
	public void onConnectFail() {
		L.e("onConnectFail");
	}

	@Override
	public void onConnectTimeout() {
		L.e("onConnectTimeout");
	}

	/**
	 * Streaming starts only after a connection, and the device is then put into free mode.
	 */
	@Override
	public void onConnect(GPAttachment gpAttachment) {
		L.e("onConnect");
		// SDK からの定期的なデータ取得要求をスタートする。
		mParentActivity.startStreaming();
		gpAttachment.setFreeModeEnable();
	}

	/**
	 * Every non-null value updates the smoothed warning; quality changes go to the GL view only
	 * after the SDK's free mode is ready.
	 */
	@Override
	public void onUpdateValue(GPAttachment gpAttachment) {
		if(gpAttachment!=null ){
			//定期的に送信
			if(gpAttachment!=null&&glView!=null) {
				outputText(gpAttachment);
				if(isInitMusicSDK){
					glView.chengeQuality(gpAttachment);
				}
			}
		}
	}

	@Override
	public void onReConnect() {
		L.e("onReConnect");
	}

	/**
	 * Stops the song and device link, clears keep-screen-on, and pops back to the HomeFragment
	 * entry, which stays on the stack because the flags are 0.
	 */
	@Override
	public void onDialogCancel() {
		glView.SongFinish();
		mParentActivity.stopStreaming();
		mParentActivity.setReconnect(false);
		mParentActivity.disconnect();
		mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mParentActivity.getFragmentManager().popBackStack(HomeFragment.class.getName(),0);

	}
	/**
	 * prepareAsync returns at once; the clip is started from the rec tap. After a setup error there
	 * is no clip, and the rec tap goes straight to onCompletion.
	 */
	public void initMediaPlayer(Activity activity){
			// A new player per resume, since onPause releases the previous one.
			mMediaPlayer = new MediaPlayer();
			// Plays the raw resource recommend03 through an android.resource URI.
			String uriPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.recommend03;

			Uri uri = Uri.parse(uriPath);

			try {
				// MediaPlayerにローカルの音声ファイルを設定
				mMediaPlayer.setDataSource(activity, uri);

				// ループ再生はしない
				mMediaPlayer.setLooping(false);

				// MediaPlayerへの設定終了、再生準備完了
				mMediaPlayer.prepareAsync();

				// 準備完了のコールバックを登録
				mMediaPlayer.setOnPreparedListener(this);

				// 再生完了のコールバックを登録
				mMediaPlayer.setOnCompletionListener(this);

			} catch (IllegalArgumentException | IOException | IllegalStateException e) {
				e.printStackTrace();
				mMediaPlayer.release();
				mMediaPlayer=null;
			}

	}

	/**
	 * Nothing happens when preparation ends; the clip waits for the rec tap.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	/**
	 * Runs when the intro clip ends, or directly from the rec tap with null when there is no clip;
	 * it starts the take and a thread that stops it after three minutes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			startRecording();
			L.d("record");
			startTime = System.currentTimeMillis();
			// The thread polls the elapsed time while the mode stays RECODING.
			Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {
					// Ends as soon as the mode leaves RECODING, whether by a tap, onPause or the
					// limit below.
					while (recmode == RECMODE.RECODING){
						long endTime = System.currentTimeMillis();
						long recodingtime = (endTime - startTime) / 1000;
						// Integer division makes this true from 180 s, so a take is capped at
						// three minutes.
						if (recodingtime / 60 == 3) {
							recmode = RECMODE.STOPREC;
							stopRecording();
						}
					}
				}
			});
			// Set before thread.start so the loop does not see a non-recording mode and exit at
			// once.
			recmode=RECMODE.RECODING;
			thread.start();
		}
		catch (Exception e){
			String errorMsg=e.getMessage();
			L.i("Problem Start:"+errorMsg);
			Toast.makeText(mParentActivity.getApplicationContext(),"録画の開始に失敗しました。e=>"+errorMsg,Toast.LENGTH_LONG).show();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					recButton.setBackgroundResource(R.drawable.free_rec_button);
					timeTextView.setText("REC");
					backButton.setVisibility(View.VISIBLE);
				}
			});
			// Undo a partial start: give the camera back to this process after the recorder held
			// it unlocked. No camera opened when it was busy or missing.
			recmode= RECMODE.NOTREC;
			myRecorder.release();
			if (mCamera != null) {
				mCamera.lock();
			}
		}

	}
	/**
	 * Selector travel distance in pixels: -122 dp, so a scaledDensity of 3 gives -366.
	 */
	private float getMove(){
		DisplayMetrics dm=new DisplayMetrics();
		mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return -122* dm.scaledDensity;
	}
}
