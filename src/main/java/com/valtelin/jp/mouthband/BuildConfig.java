package com.valtelin.jp.mouthband;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtelin.jp.mouthband";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "es2";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.5";
}
