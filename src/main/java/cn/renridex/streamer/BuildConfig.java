package cn.renridex.streamer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.renridex.single_broadcaster";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.2";
  public static final int VERSION_CODE = 120;
}
