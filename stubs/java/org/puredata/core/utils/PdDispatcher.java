// Stand-in for Pure Data's libpd dispatcher (org.puredata.core.utils.PdDispatcher): hands what the
// patch sends to a receiver name to the listeners added for that name; print gets console output.
package org.puredata.core.utils;

import org.puredata.core.PdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PdDispatcher {
	private final Map<String, List<PdListener>> listeners = new HashMap<>();

	public abstract void print(String s);

	public synchronized void addListener(String source, PdListener listener) {
		List<PdListener> list = listeners.get(source);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(source, list);
		}
		if (!list.contains(listener)) list.add(listener);
	}

	public synchronized void release() {
		listeners.clear();
	}

	/** Delivers one message from the patch; the UI dispatcher overrides this to move to the UI thread. */
	public void dispatch(String source, String symbol, Object... args) {
		List<PdListener> list;
		synchronized (this) {
			list = listeners.containsKey(source) ? new ArrayList<>(listeners.get(source)) : null;
		}
		if (list == null) return;
		for (PdListener l : list) {
			if ("bang".equals(symbol)) l.receiveBang(source);
			else if ("float".equals(symbol)) l.receiveFloat(source, (Float) args[0]);
			else if ("symbol".equals(symbol)) l.receiveSymbol(source, (String) args[0]);
			else if ("list".equals(symbol)) l.receiveList(source, args);
			else l.receiveMessage(source, symbol, args);
		}
	}
}
