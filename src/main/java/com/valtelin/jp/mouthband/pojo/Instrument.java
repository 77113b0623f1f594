/*
 * Holds an instrument's numeric id, its display string resource and its raw audio resource, and
 * makes it Parcelable so it can be written to and rebuilt from a Parcel. The nested enum fixes the
 * six built-in instruments and builds new Instrument objects from them, either from a constant or
 * by looking up an id.
 */
package com.valtelin.jp.mouthband.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtelin.jp.mouthband.R;

public class Instrument implements Parcelable {
    public int id;
    public int stringResourceId;
    /**
     * Holds an R.raw resource id, not a file system path.
     */
    public int instrumentPath;

    public Instrument() {}

    /**
     * Reads the three ints in the same order writeToParcel writes them. Changing one order without
     * the other mixes up the fields.
     */
    protected Instrument(Parcel in) {
        id = in.readInt();
        stringResourceId = in.readInt();
        instrumentPath = in.readInt();
    }

    /**
     * Android looks up this static CREATOR when it rebuilds an Instrument or an Instrument array
     * from a Parcel.
     */
    public static final Creator<Instrument> CREATOR = new Creator<Instrument>() {
        @Override
        public Instrument createFromParcel(Parcel in) {
            return new Instrument(in);
        }

        @Override
        public Instrument[] newArray(int size) {
            return new Instrument[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(stringResourceId);
        dest.writeInt(instrumentPath);
    }

    /**
     * Ids run 1 to 6, one per constant, and createFromNo matches on them.
     */
    public enum InstrumentEnum {
        guitar1(1, R.string.sample_free_guitar1, R.raw.guitar1),
        guitar2(2, R.string.sample_free_guitar2, R.raw.guitar2),
        guitar3(3, R.string.sample_free_guitar3, R.raw.guitar3),
        drum(4, R.string.sample_free_drum, R.raw.drumset),
        violin(5, R.string.sample_free_violin, R.raw.violin),
        cello(6, R.string.sample_free_cello, R.raw.cello);

        private int id;
        private int stringResourceId;
        private int instrumentPath;

        private InstrumentEnum(final int id, final int strResId, final int path) {
            this.id = id;
            this.stringResourceId = strResId;
            this.instrumentPath = path;
        }

        /**
         * Copies the constant's values into a new mutable object, so changing its public fields
         * leaves the enum unchanged.
         */
        public Instrument newInstanceInstrument() {
            final Instrument newInstance = new Instrument();
            newInstance.id = this.id;
            newInstance.stringResourceId = this.stringResourceId;
            newInstance.instrumentPath = this.instrumentPath;
            return newInstance;
        }

        /**
         * Ignores the constant it is called on and scans every value by id: drum.createFromNo(5)
         * returns a violin Instrument. An id with no match, such as 0 or 7, returns null.
         */
        public Instrument createFromNo(final int no) {
            Instrument newInstance = null;
            for (int i = 0; i < values().length; i++) {
                if (values()[i].id != no) continue;
                newInstance = new Instrument();
                newInstance.id = values()[i].id;
                newInstance.stringResourceId = values()[i].stringResourceId;
                newInstance.instrumentPath = values()[i].instrumentPath;
                return newInstance;
            }
            return null;
        }
    }
}
