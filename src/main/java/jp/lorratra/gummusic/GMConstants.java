/*
 * Holds the shared log tag and the enums for brushing evaluation, mouth position, song and sound
 * set. Each enum adds valueOf(int), which walks its constants in ordinal order and returns the one
 * with that ordinal, or null when none matches.
 */
package jp.lorratra.gummusic;

import java.util.EnumSet;
import java.util.Iterator;

public class GMConstants {
	public static final String TAG = "GUMMusic";
	
	public enum GMBrushingEvaluation {
		GMBrushingEvaluationNone,
		GMBrushingEvaluationBad,
		GMBrushingEvaluationGood,
		GMBrushingEvaluationBest;
		
		/**
		 * Example: valueOf(2) returns GMBrushingEvaluationGood, while a negative or too large
		 * ordinal returns null instead of throwing.
		 */
		public static GMBrushingEvaluation valueOf(int ordinal) {
			Iterator<GMBrushingEvaluation> it = EnumSet.allOf(GMBrushingEvaluation.class).iterator();
			while (it.hasNext()) {
				GMBrushingEvaluation e = it.next();
				if (e.ordinal() == ordinal) {
					return e;
				}
			}
			return null;
		}
	}
	
	public enum GMMouthPosition {
		GMMouthPositionCenter, // 正面
		GMMouthPositionLeftSide, // 左側面
		GMMouthPositionTop, // 上面
		GMMouthPositionBottom, // 下面
		GMMouthPositionRightSide, // 右側面
		/**
		 * Not a position. Its ordinal, 5, equals the number of positions before it, and sound
		 * sends no note for it.
		 */
		GMMouthPositionNum,
		;
		
		/**
		 * Ordinals follow declaration order, so valueOf(4) is GMMouthPositionRightSide.
		 */
		public static GMMouthPosition valueOf(int ordinal) {
			Iterator<GMMouthPosition> it = EnumSet.allOf(GMMouthPosition.class).iterator();
			while (it.hasNext()) {
				GMMouthPosition e = it.next();
				if (e.ordinal() == ordinal) {
					return e;
				}
			}
			return null;
		}
	}
	
	public enum GMSongID {
		GMSongIDCanon,
		GMSongIDMyGrandfathersClock,
		GMSongIDLaBamba,
		GMSongIDAuraLee,
		GMSongIDWhenTheSaintsGoMarchingIn,
		GMSongIDNum,
		;
		
		public static GMSongID valueOf(int ordinal) {
			Iterator<GMSongID> it = EnumSet.allOf(GMSongID.class).iterator();
			while (it.hasNext()) {
				GMSongID e = it.next();
				if (e.ordinal() == ordinal) {
					return e;
				}
			}
			return null;
		}
	}
	
	public enum GMSoundSetID {
		GMSoundSetIDGuitarBacking,
		GMSoundSetIDGuitarSolo1,
		GMSoundSetIDGuitarSolo2,
		GMSoundSetIDStringsViolin,
		GMSoundSetIDStringsViolinCello,
		GMSoundSetIDDrumKit,
		/**
		 * At ordinal 6, it counts the sets before it; loadSamples has no case for it.
		 */
		GMSoundSetIDNum;
		
		public static GMSoundSetID valueOf(int ordinal) {
			Iterator<GMSoundSetID> it = EnumSet.allOf(GMSoundSetID.class).iterator();
			while (it.hasNext()) {
				GMSoundSetID e = it.next();
				if (e.ordinal() == ordinal) {
					return e;
				}
			}
			return null;
		}
	}
}
