/*
 * Builds and drives one selectable row for a Song. createView inflates the row and sends taps on
 * its title area, title, play button and OK button to onClick. onClick switches the row between
 * two states. In the selected state it shows the pause icon, grows a strip from 0 to mLimitWidth
 * px over eight seconds and plays the song's raw resource. In the stopped state it does neither.
 * After the first selection the OK button fires the decide listener until resetAll clears that.
 * The view fields hold only the row from the last createView call, so one instance serves one row.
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
import com.valtelin.jp.mouthband.pojo.Song;

import java.io.IOException;

public class SelectSongService implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    // 歌アニメーション時間（ミリ秒）
    private final long ANIMATION_DURATION = 8 * 1000L;

    // 歌アニメーション幅
    private final float LIMIT_WIDTH_DP = 332;

    private Activity mActivity;

    // 曲クラス
    private Song mSong;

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
        void onSelectSongListener(int songId);
    }

    public interface OnDecideSong {
        void onDecideSongListener(int songId);
    }

    public void setOnSelectSong(OnSelectSong listener) {
        mOnSelectSong = listener;
    }

    public void setOnDecideSong(OnDecideSong listener) {
        mOnDecideSong = listener;
    }

    // 曲再生用プレイヤー
    private MediaPlayer mSoundPlayer = null;

    public SelectSongService(Activity activity) {
        mActivity = activity;

        // DPをPXに変換
        final float density = mActivity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: density 2.0 gives 332 × 2 + 0.5 = 664.5, truncated to 664
        // px.
        mLimitWidth = (int) (LIMIT_WIDTH_DP * density + 0.5f);
    }

    // ビュー生成
    public View createView(ViewGroup container, Song song) {
        mSong = song;

        // 曲項目の表示
        View songView = mActivity.getLayoutInflater().inflate(R.layout.adapter_select_song, container, false);

        // With a null song the view fields remain unset, so reset, resetAll and onClick must
        // follow a createView call with a non-null song.
        if (null != song && null != songView) {
            // 最上部エリア
            mSongTitleArea = (ImageView) songView.findViewById(R.id.song_title_area);
            mSongTitleArea.setOnClickListener(this);

            // アニメーション部分
            mAnimationArea = songView.findViewById(R.id.animation_area);

            // 再生・一時停止・停止ボタン
            mPlayPauseButton = (ImageView) songView.findViewById(R.id.play_pause_button);
            mPlayPauseButton.setOnClickListener(this);

            // タイトルの表示・設定
            mSongTitle = (TextView) songView.findViewById(R.id.song_title);
            mSongTitle.setText(mActivity.getString(mSong.stringResourceId));
            mSongTitle.setOnClickListener(this);

            // 決定ボタン
            mSongButton = (ImageView) songView.findViewById(R.id.song_button);
            mSongButton.setOnClickListener(this);
        }

        return songView;
    }

    // 選択・決定状態とアニメーション表示をすべてリセット
    public void resetAll() {
        // Cancelling inside reset freezes the strip at its current width; the width is set back to
        // 0 below.
        reset();

        if (null != mAnimator) {
            mAnimator = null;
        }

        // Only resetAll clears the decide flag; after a plain reset the OK button still decides.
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

        // 曲の停止
        stopSound();
    }

    @Override
    public void onClick(View view) {
        // Before the first selection the OK button fails this test and selects the row like the
        // other parts. Deciding stops the strip but not the sound.
        if (view.getId() == mSongButton.getId() && mIsDecide) {
            if (null != mAnimator) {
                mAnimator.cancel();
            }

            // 決定イベント
            if (null != mOnDecideSong) {
                mOnDecideSong.onDecideSongListener(mSong.id);
            }

        } else if (mIsSelect) {
            // Only the title area, title or play button reach this branch, because whenever the
            // select flag is true the decide flag is true too and the OK button takes the first
            // branch.
            reset();

        } else {
            // 選択リスナー
            if (null != mOnSelectSong) {
                mOnSelectSong.onSelectSongListener(mSong.id);
            }

            // 一時停止ボタンに切り替え
            mPlayPauseButton.setImageResource(R.drawable.select_song_pause);

            mIsDecide = true;
            mSongButton.setImageResource(R.drawable.select_song_selected_ok_btn);

            // The strip starts at once, while the sound starts later in onPrepared.
            startAnimation();

            // 曲の再生開始
            startSound(mSong.songPath);
        }
    }

    // 曲再生
    public void startSound(int resourceId) {
        // Refers to the raw resource by its numeric id in this app's package.
        String path = "android.resource://" + mActivity.getPackageName() + "/" + resourceId;

        // A new player is made on each call and replaces the field.
        mSoundPlayer = new MediaPlayer();

        Uri uri = Uri.parse(path);

        try {
            mSoundPlayer.setDataSource(mActivity, uri);
            mSoundPlayer.setLooping(false);
            // Preparation runs in the background; onPrepared starts playback.
            mSoundPlayer.prepareAsync();
            mSoundPlayer.setOnPreparedListener(this);
            mSoundPlayer.setOnCompletionListener(this);

        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            e.printStackTrace();

            // Frees the player on failure by the normal completion path; onCompletion ignores its
            // argument and uses the field.
            onCompletion(null);
        }
    }

    // 曲停止
    public void stopSound() {
        if (null != mSoundPlayer) {

            // stop is called only while playing, but reset and release run regardless.
            if (mSoundPlayer.isPlaying()) {
                mSoundPlayer.stop();
            }

            mSoundPlayer.reset();
            mSoundPlayer.release();
            // A null field turns later stopSound and onCompletion calls into no-ops.
            mSoundPlayer = null;
        }
    }

    // 曲アニメーションの開始
    private void startAnimation() {
        // Animationの開始
        mAnimator = ValueAnimator.ofInt(mCurrentWidth, mLimitWidth);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // 変化させるフィールドの値を設定
                final int val = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams params = mAnimationArea.getLayoutParams();
                // Linear timing over 8000 ms: with a 664 px limit, 2000 ms in gives a quarter of
                // the width, 166 px.
                params.width = val;
                mAnimationArea.setLayoutParams(params);
            }
        });
        mAnimator.setDuration(ANIMATION_DURATION);
        // 線形アニメーションを設定
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.start();

        // The next tap on the title area, title or play button now runs reset.
        mIsSelect = true;
    }

    // 選択曲
    public Song getSong() {
        return mSong;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Acts on the field, not the passed player, and does nothing if stopSound has already
        // cleared it.
        if (null != mSoundPlayer) {
            mSoundPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // 曲停止
        if (null != mSoundPlayer) {
            // Frees the player when the song ends; the icon, strip and flags stay as they are, so
            // the row remains selected.
            mSoundPlayer.reset();
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
    }
}
