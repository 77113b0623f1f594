// Stand-in for Pure Data's Android service (org.puredata.android.service.PdService): a bound
// service whose binder hands out the service; initAudio takes the audio settings, startAudio and
// stopAudio start and stop the engine stand-in's audio clock (see org.puredata.core.PdBase).
package org.puredata.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.puredata.core.PdBase;

import java.io.IOException;

public class PdService extends Service {
	private final PdBinder binder = new PdBinder();
	private int sampleRate = 44100;
	private int outChannels;

	public class PdBinder extends Binder {
		public PdService getService() {
			return PdService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** srate 0 or below means the default (44100 Hz); millis is not used; a layout with no output fails. */
	public synchronized void initAudio(int srate, int nic, int noc, float millis) throws IOException {
		if (noc < 1) throw new IOException("no audio output");
		sampleRate = srate > 0 ? srate : 44100;
		outChannels = noc;
	}

	public synchronized void startAudio() {
		if (outChannels > 0) PdBase.computeAudio(true, sampleRate);
	}

	public synchronized void stopAudio() {
		PdBase.computeAudio(false, sampleRate);
	}

	@Override
	public void onDestroy() {
		stopAudio();
		super.onDestroy();
	}
}
