/*
 * Holds a song's numeric id, its title string resource and its raw audio resource, and makes it
 * Parcelable so it can be written to and rebuilt from a Parcel. The nested enum lists the five
 * built-in songs and builds new Song objects from them, either from a constant or by looking up an
 * id.
 */
package com.valtelin.jp.mouthband.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtelin.jp.mouthband.R;

public class Song implements Parcelable {
    public int id;
    public int stringResourceId;
    /**
     * Holds an R.raw resource id, not a file system path.
     */
    public int songPath;

    public Song() {}

    /**
     * Reads the ints in the same order writeToParcel writes them. If only one side changes, the
     * id, title and audio fields get swapped.
     */
    protected Song(Parcel in) {
        id = in.readInt();
        stringResourceId = in.readInt();
        songPath = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild Song objects and arrays from a Parcel.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(stringResourceId);
        dest.writeInt(songPath);
    }

    /**
     * Ids run 1 to 5, one per constant, and createFromNo matches on them.
     */
    public enum SongEnum {
        when_the_saints_go_marching_in(1, R.string.sample_song_when_the_saints_go_marching_in,
                R.raw.when_the_saints_go_marching_in),
        canon(2, R.string.sample_song_canon, R.raw.canon),
        aura_lee(3, R.string.sample_song_aura_lee, R.raw.aura_lee),
        la_banba(4, R.string.sample_song_la_banba, R.raw.la_bamba),
        my_grandfathers_clock(5, R.string.sample_song_my_grandfathers_clock, R.raw.my_grandfathers_clock);

        private int id;
        private int stringResourceId;
        private int songPath;

        private SongEnum(final int id, final int strResId, final int songPath) {
            this.id = id;
            this.stringResourceId = strResId;
            this.songPath = songPath;
        }

        /**
         * Returns a new Song, so callers can change its public fields without touching the enum.
         */
        public Song newInstanceSong() {
            final Song newInstance = new Song();
            newInstance.id = this.id;
            newInstance.stringResourceId = this.stringResourceId;
            newInstance.songPath = this.songPath;
            return newInstance;
        }

        /**
         * Scans all values by id whatever constant it is called on: canon.createFromNo(4) returns
         * the la_banba Song. An unknown id such as 0 or 6 returns null.
         */
        public Song createFromNo(final int no) {
            Song newInstance = null;
            for (int i = 0; i < values().length; i++) {
                if (values()[i].id != no) continue;
                newInstance = new Song();
                newInstance.id = values()[i].id;
                newInstance.stringResourceId = values()[i].stringResourceId;
                newInstance.songPath = values()[i].songPath;
                return newInstance;
            }
            return null;
        }
    }
}
