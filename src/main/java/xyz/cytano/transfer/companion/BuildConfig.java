package xyz.cytano.transfer.companion;

@SuppressWarnings("unused")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.cytano.transfer.companion";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.4";
  public static final String GIT_HASH = "baed6d1";
  public static final String CHANNEL = "direct";
}
