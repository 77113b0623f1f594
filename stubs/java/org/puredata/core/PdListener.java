// Stand-in for Pure Data's libpd listener interface (org.puredata.core.PdListener): what a patch
// sends to a receiver name reaches the app through these calls.
package org.puredata.core;

public interface PdListener {
	void receiveBang(String source);

	void receiveFloat(String source, float x);

	void receiveSymbol(String source, String symbol);

	void receiveList(String source, Object... args);

	void receiveMessage(String source, String symbol, Object... args);
}
