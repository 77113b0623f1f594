/*
 * Builds and drives one selectable row for an Instrument. createView inflates the row and sends
 * taps on its title area, title, play button and OK button to onClick. onClick switches the row
 * between two states. In the selected state it shows the pause icon, grows a strip from 0 to
 * mLimitWidth px over two seconds and plays the instrument's raw resource. In the stopped state it
 * does neither. Once a row has been selected, its OK button fires the decide listener until
 * resetAll clears that. The view fields hold only the row from the last createView call, so one
 * instance serves one row.
 */
package com.valtelin.jp.mouthband.service;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelin.jp.mouthband.R;
import com.valtelin.jp.mouthband.pojo.Instrument;

import java.io.IOException;

public class FreeSelectService implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    // 歌アニメーション時間（ミリ秒）
    private final long ANIMATION_DURATION = 2 * 1000L;

    // 歌アニメーション幅
    private final float LIMIT_WIDTH_DP = 332;

    private Activity mActivity;

    // 楽器曲クラス
    private Instrument mInstrument;

    // 現在の横幅
    private final int mCurrentWidth = 0;

    // アニメーション
    private ValueAnimator mAnimator;

    // アニメーション横幅上限
    private final int mLimitWidth;

    // アニメーション最上部エリア
    private ImageView mSongTitleArea;

    // アニメーション部
    private View mAnimationArea;

    // play-pause-stop-button
    private ImageView mPlayPauseButton;

    // タイトル
    private TextView mSongTitle;

    // song-button
    private ImageView mSongButton;

    // リスナ
    private OnSelectSong mOnSelectSong;
    private OnDecideSong mOnDecideSong;

    // 選択フラグ
    private boolean mIsSelect = false;
    // 決定フラグ
    private boolean mIsDecide = false;

    // リスナメソッド
    public interface OnSelectSong {
        void onSelectSongListener(int instrumentId);
    }

    public interface OnDecideSong {
        void onDecideSongListener(int instrumentId);
    }

    public void setOnSelectSong(OnSelectSong listener) {
        mOnSelectSong = listener;
    }

    public void setOnDecideSong(OnDecideSong listener) {
        mOnDecideSong = listener;
    }

    // 楽器曲再生用プレイヤー
    private MediaPlayer mSoundPlayer = null;

    public FreeSelectService(Activity activity) {
        mActivity = activity;

        // DPをPXに変換
        final float density = mActivity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 332 × 2 + 0.5 = 664.5, truncated to 664 px;
        // at density 1.5 it gives 498.5, so 498 px.
        mLimitWidth = (int) (LIMIT_WIDTH_DP * density + 0.5f);
    }

    // ビュー生成
    public View createView(ViewGroup container, Instrument instrument) {
        mInstrument = instrument;

        // 楽器項目の表示
        View instrumentView = mActivity.getLayoutInflater().inflate(R.layout.adapter_select_song, container, false);

        // With a null instrument the view fields stay unset, so reset, resetAll and onClick need
        // an earlier createView call with a non-null instrument.
        if (null != instrument && null != instrumentView) {
            // 最上部エリア
            mSongTitleArea = (ImageView) instrumentView.findViewById(R.id.song_title_area);
            mSongTitleArea.setOnClickListener(this);

            // アニメーション部分
            mAnimationArea = instrumentView.findViewById(R.id.animation_area);

            // 再生・一時停止・停止ボタン
            mPlayPauseButton = (ImageView) instrumentView.findViewById(R.id.play_pause_button);
            mPlayPauseButton.setOnClickListener(this);

            // タイトルの表示・設定
            mSongTitle = (TextView) instrumentView.findViewById(R.id.song_title);
            mSongTitle.setText(mActivity.getString(mInstrument.stringResourceId));
            mSongTitle.setOnClickListener(this);

            // 決定ボタン
            mSongButton = (ImageView) instrumentView.findViewById(R.id.song_button);
            mSongButton.setOnClickListener(this);
        }

        return instrumentView;
    }

    // 選択・決定状態とアニメーション表示をすべてリセット
    public void resetAll() {
        // reset only cancels the animator, which leaves the strip at its current width; the width
        // is zeroed below.
        reset();

        if (null != mAnimator) {
            mAnimator = null;
        }

        // The decide flag is cleared only here; reset keeps it, so a row stopped by a second tap
        // can still be decided.
        mIsDecide = false;

        mSongButton.setImageResource(R.drawable.select_song_disable_ok_btn);

        ViewGroup.LayoutParams params = mAnimationArea.getLayoutParams();
        params.width = 0;
        mAnimationArea.setLayoutParams(params);

    }

    public void reset() {
        if (null != mAnimator) {
            mAnimator.cancel();
        }

        mIsSelect = false;

        mPlayPauseButton.setImageResource(R.drawable.select_song_play);

        // 楽器曲の停止
        stopSound();
    }

    @Override
    public void onClick(View view) {
        // Before the first selection the OK button fails this test and falls through to select the
        // row like any other part of it. Deciding cancels the strip but leaves the sound playing.
        if (view.getId() == mSongButton.getId() && mIsDecide) {
            if (null != mAnimator) {
                mAnimator.cancel();
            }

            // 決定イベント
            if (null != mOnDecideSong) {
                mOnDecideSong.onDecideSongListener(mInstrument.id);
            }

        } else if (mIsSelect) {
            // Reached by a tap on the title area, title or play button of a playing row. The OK
            // button never gets here, because selecting sets the decide flag together with the
            // select flag.
            reset();

        } else {
            // 選択リスナー
            if (null != mOnSelectSong) {
                mOnSelectSong.onSelectSongListener(mInstrument.id);
            }

            // 一時停止ボタンに切り替え
            mPlayPauseButton.setImageResource(R.drawable.select_song_pause);

            mIsDecide = true;
            mSongButton.setImageResource(R.drawable.select_song_selected_ok_btn);

            // The strip starts at once, while the player prepares asynchronously and only starts
            // in onPrepared.
            startAnimation();

            // 楽器曲の再生開始
            startSound(mInstrument.instrumentPath);
        }
    }

    // 楽器曲再生
    public void startSound(int resourceId) {
        // Addresses the raw resource by its numeric id within this app's package.
        String path = "android.resource://" + mActivity.getPackageName() + "/" + resourceId;

        // Each call makes a new player and overwrites the field.
        mSoundPlayer = new MediaPlayer();

        Uri uri = Uri.parse(path);

        try {
            mSoundPlayer.setDataSource(mActivity, uri);
            mSoundPlayer.setLooping(false);
            // prepareAsync returns at once; playback begins when onPrepared is called.
            mSoundPlayer.prepareAsync();
            mSoundPlayer.setOnPreparedListener(this);
            mSoundPlayer.setOnCompletionListener(this);

        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            e.printStackTrace();

            // Releases the partly set-up player by the same path as normal completion. The null
            // argument is unused, because onCompletion works on the field.
            onCompletion(null);
        }
    }

    // 楽器曲停止
    public void stopSound() {
        if (null != mSoundPlayer) {

            // stop is called only while playing; reset and release below run in every case.
            if (mSoundPlayer.isPlaying()) {
                mSoundPlayer.stop();
            }

            mSoundPlayer.reset();
            mSoundPlayer.release();
            // With the field null, later stopSound or onCompletion calls do nothing.
            mSoundPlayer = null;
        }
    }

    // 楽器アニメーションの開始
    private void startAnimation() {
        // Animationの開始
        mAnimator = ValueAnimator.ofInt(mCurrentWidth, mLimitWidth);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // 変化させるフィールドの値を設定
                final int val = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams params = mAnimationArea.getLayoutParams();
                // Each frame sets the strip width in px. With a 664 px limit and linear timing,
                // 1000 ms into the 2000 ms run gives 332 px.
                params.width = val;
                mAnimationArea.setLayoutParams(params);
            }
        });
        mAnimator.setDuration(ANIMATION_DURATION);
        // 線形アニメーションを設定
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.start();

        // From here on, the next tap on the title area, title or play button goes to reset.
        mIsSelect = true;
    }

    // 選択楽器
    public Instrument getInstrument() {
        return mInstrument;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts the player held in the field, not the one passed in, and does nothing if
        // stopSound has already cleared it.
        if (null != mSoundPlayer) {
            mSoundPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // 楽器曲停止
        if (null != mSoundPlayer) {
            // Frees the player after playback ends. The icon, strip and flags are left as they
            // are, so the row still counts as selected.
            mSoundPlayer.reset();
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
    }
}
