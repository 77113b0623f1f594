/*
 * Callback that AudioManager invokes when Pd sends it a ready message.
 */
package jp.lorratra.gummusic;

/**
* AudioManager Listener
*/
public interface AudioManagerListener {
    public abstract void onInitializeFreeMode();
}
