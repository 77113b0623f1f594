/*
 * Declares an ActionBarActivity subclass with no members of its own.
 */
package com.valtelin.jp.mouthband.Activity;

import android.support.v7.app.ActionBarActivity;

public class PlayActivity extends ActionBarActivity {
}
