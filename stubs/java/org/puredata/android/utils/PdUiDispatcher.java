// Stand-in for Pure Data's Android UI dispatcher (org.puredata.android.utils.PdUiDispatcher):
// like PdDispatcher, but listeners are called on the main (UI) thread.
package org.puredata.android.utils;

import android.os.Handler;
import android.os.Looper;

import org.puredata.core.utils.PdDispatcher;

public abstract class PdUiDispatcher extends PdDispatcher {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void dispatch(final String source, final String symbol, final Object... args) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PdUiDispatcher.super.dispatch(source, symbol, args);
			}
		});
	}
}
