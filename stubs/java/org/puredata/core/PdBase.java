// Stand-in for Pure Data's libpd core (org.puredata.core.PdBase). No Pure Data build runs here, so
// this engine does for the app what res/raw/main.pd says: the patch's loadbang sends "ready" to
// "android"; load_drum/gt1/gt2/gt3/vln/vlc 1 read that set's WAV files (from the patch's folder) into
// the five voices center, left, right, top, bottom (guitar sets have ten takes a voice, played in
// turn); "<voice> 1" starts the voice's sample, "<voice> 0" and clear stop it; vel scales the output;
// while audio runs the output level (rms, like env~ -> dbtorms) goes to "android" when it changes;
// the output between recording_start and recording_stop is written as a WAV file at recording_path.
package org.puredata.core;

import org.puredata.core.utils.PdDispatcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class PdBase {
	private static final String[] VOICES = {"center", "left", "right", "top", "bottom"};
	// Per set: the receiver that loads it, then per voice the file name (%d is the take number).
	private static final String[][] SETS = {
			{"load_drum", "kick", "snare", "hihat", "tom", "cym"},
			{"load_gt1", "gt1_a_long%d", "gt1_bm_long%d", "gt1_d_long%d", "gt1_fsm_long%d", "gt1_g_long%d"},
			{"load_gt2", "gt2_a%d", "gt2_b%d", "gt2_cs%d", "gt2_d%d", "gt2_g%d"},
			{"load_gt3", "gt3_b%d", "gt3_cs%d", "gt3_d%d", "gt3_e%d", "gt3_fs%d"},
			{"load_vln", "vln1", "vln2", "vln3", "vln4", "vln5"},
			{"load_vlc", "vlc_d", "vlc_a", "vlc_b", "vlc_fs", "vlc_g"}};
	private static final int BLOCK = 1024; // env~ window

	private static PdDispatcher receiver;
	private static int lastHandle;
	private static int openHandle;
	private static File patchDir;
	private static int sampleRate = 44100;
	private static float[][][] tables = new float[VOICES.length][][]; // voice -> take -> samples
	private static final int[] takeCounter = new int[VOICES.length];
	private static float vel = 1f;
	private static final List<Note> notes = new ArrayList<>();
	private static final Note[] sounding = new Note[VOICES.length];
	private static String recordingPath;
	private static long recordingStart = -1;
	private static Thread dspThread;

	private static class Note {
		float[] data;
		float gain;
		long start, end; // System.nanoTime(); end is when the sample runs out or the voice stops
	}

	private PdBase() {
	}

	public static synchronized void setReceiver(PdDispatcher r) {
		receiver = r;
	}

	public static synchronized int openPatch(File file) throws IOException {
		if (!file.isFile()) throw new IOException("can't open patch " + file);
		byte[] head = new byte[9];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(head) != 9 || !new String(head, "US-ASCII").equals("#N canvas")) {
				throw new IOException("not a Pd patch: " + file);
			}
		}
		patchDir = file.getAbsoluteFile().getParentFile();
		openHandle = ++lastHandle;
		send("android", "ready"); // [loadbang] -> [ready( -> [s android]
		return openHandle;
	}

	public static synchronized void closePatch(int handle) {
		if (handle != openHandle) return;
		openHandle = 0;
		stopAll();
		tables = new float[VOICES.length][][];
		notes.clear();
		recordingStart = -1;
	}

	/** Called by PdService as it starts and stops the audio: the level is reported while audio runs. */
	public static synchronized void computeAudio(boolean on, int srate) {
		sampleRate = srate;
		if (on && dspThread == null) {
			dspThread = new Thread("pd-dsp") {
				float last = -1;

				@Override
				public void run() {
					while (dspThread == this) {
						float level = level(System.nanoTime());
						if (level != last) { // [change]
							last = level;
							send("android", "float", level);
						}
						try {
							Thread.sleep(BLOCK * 1000L / sampleRate);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			dspThread.setDaemon(true);
			dspThread.start();
		} else if (!on && dspThread != null) {
			dspThread.interrupt();
			dspThread = null;
		}
	}

	public static synchronized int sendBang(String dest) {
		if (openHandle == 0) return -1;
		if (dest.equals("clear")) {
			stopAll();
			tables = new float[VOICES.length][][];
		} else if (dest.equals("recording_start") && recordingPath != null) {
			recordingStart = System.nanoTime();
		} else if (dest.equals("recording_stop") && recordingStart >= 0) {
			writeRecording(recordingStart, System.nanoTime(), recordingPath);
			recordingStart = -1;
		}
		return 0;
	}

	public static synchronized int sendFloat(String dest, float x) {
		if (openHandle == 0) return -1;
		if (dest.equals("vel")) {
			vel = x;
			return 0;
		}
		for (String[] set : SETS) {
			if (set[0].equals(dest) && x == 1) load(set);
		}
		return 0;
	}

	public static synchronized int sendSymbol(String dest, String symbol) {
		if (openHandle == 0) return -1;
		if (dest.equals("recording_path")) recordingPath = symbol;
		return 0;
	}

	public static synchronized int sendMessage(String dest, String msg, Object... args) {
		if (openHandle == 0) return -1;
		for (int v = 0; v < VOICES.length; v++) {
			// [r center] -> [route center] -> [sel 1 0]
			if (VOICES[v].equals(dest) && VOICES[v].equals(msg) && args.length == 1) {
				float onOff = ((Number) args[0]).floatValue();
				if (onOff == 1) noteOn(v);
				else if (onOff == 0) stop(v);
			}
		}
		return 0;
	}

	private static void load(String[] set) {
		int takes = set[1].contains("%d") ? 10 : 1;
		for (int v = 0; v < VOICES.length; v++) {
			tables[v] = new float[takes][];
			takeCounter[v] = 0;
			for (int t = 0; t < takes; t++) {
				String name = String.format(set[v + 1], t + 1) + ".wav";
				try {
					tables[v][t] = readWav(new File(patchDir, name));
				} catch (IOException e) {
					print("soundfiler: " + name + ": " + e.getMessage());
				}
			}
		}
	}

	private static void noteOn(int v) {
		float[][] takes = tables[v];
		if (takes == null) return;
		float[] data = takes[takeCounter[v]++ % takes.length];
		if (data == null) return;
		stop(v); // tabplay~ restarts
		Note n = new Note();
		n.data = data;
		n.gain = vel;
		n.start = System.nanoTime();
		n.end = n.start + data.length * 1000000000L / sampleRate;
		sounding[v] = n;
		notes.add(n);
		// Notes that ended before the recording (or, when not recording, before now) are dropped.
		long keep = recordingStart >= 0 ? recordingStart : n.start - 1000000000L;
		for (int i = notes.size() - 1; i >= 0; i--) {
			if (notes.get(i).end < keep) notes.remove(i);
		}
	}

	private static void stop(int v) {
		Note n = sounding[v];
		long now = System.nanoTime();
		if (n != null && n.end > now) n.end = now;
		sounding[v] = null;
	}

	private static void stopAll() {
		for (int v = 0; v < VOICES.length; v++) stop(v);
	}

	private static float sample(long time) {
		float sum = 0;
		for (Note n : notes) {
			if (time >= n.start && time < n.end) {
				int i = (int) ((time - n.start) * sampleRate / 1000000000L);
				if (i < n.data.length) sum += n.data[i] * n.gain;
			}
		}
		return sum;
	}

	private static synchronized float level(long now) {
		double sq = 0;
		long step = 1000000000L / sampleRate;
		for (int i = 0; i < BLOCK; i++) {
			float s = sample(now - (BLOCK - i) * step);
			sq += s * s;
		}
		return (float) Math.sqrt(sq / BLOCK);
	}

	private static void writeRecording(long from, long to, String path) {
		int frames = (int) ((to - from) * sampleRate / 1000000000L);
		float[] mix = new float[frames];
		for (Note n : notes) {
			int first = (int) ((n.start - from) * sampleRate / 1000000000L);
			int last = (int) ((Math.min(n.end, to) - from) * sampleRate / 1000000000L);
			for (int i = Math.max(0, first); i < Math.min(last, frames); i++) {
				if (i - first < n.data.length) mix[i] += n.data[i - first] * n.gain;
			}
		}
		ByteBuffer data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			short pcm = (short) (Math.max(-1f, Math.min(1f, mix[i])) * 32767);
			data.putShort(pcm).putShort(pcm); // [writesf~ 2]: the same mix on both channels
		}
		ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(sampleRate).putInt(sampleRate * 4)
				.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(head.array());
			out.write(data.array());
		} catch (IOException e) {
			print("writesf~: " + path + ": " + e.getMessage());
		}
	}

	/** Reads a 16-bit PCM WAV file as mono samples (-1..1), like soundfiler into a table. */
	private static float[] readWav(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] all = new byte[(int) file.length()];
			in.readFully(all);
			ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
			if (all.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
				throw new IOException("not a WAV file");
			}
			int channels = 1, bits = 0, pos = 12;
			while (pos + 8 <= all.length) {
				int id = b.getInt(pos), size = b.getInt(pos + 4);
				if (id == 0x20746d66) { // "fmt "
					channels = b.getShort(pos + 10);
					bits = b.getShort(pos + 22);
				} else if (id == 0x61746164) { // "data"
					if (bits != 16) throw new IOException("only 16-bit PCM is read");
					int frames = Math.min(size, all.length - pos - 8) / (2 * channels);
					float[] out = new float[frames];
					for (int i = 0; i < frames; i++) {
						out[i] = b.getShort(pos + 8 + i * 2 * channels) / 32768f;
					}
					return out;
				}
				pos += 8 + size + (size & 1);
			}
			throw new IOException("no data chunk");
		}
	}

	private static void print(String s) {
		if (receiver != null) receiver.print(s + "\n");
	}

	private static void send(String source, String symbol, Object... args) {
		PdDispatcher r;
		synchronized (PdBase.class) {
			r = receiver;
		}
		if (r != null) r.dispatch(source, symbol, args);
	}
}
