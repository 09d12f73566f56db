package uk.org.alnorex.becca;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yourcompany.becca";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 192913102;
  public static final String VERSION_NAME = "1.31.2";
}
