package org.belvinex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.belvinex.lite";
  public static final String BUILD_TYPE = "publication";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 115;
  public static final String VERSION_NAME = "1.13.73-lite";
  public static final boolean LITE = true;
}
