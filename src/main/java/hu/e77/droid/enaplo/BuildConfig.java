package hu.e77.droid.enaplo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.e77.droid.enaplo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "2.977";
  public static final String AuthorizationEndpointUri = "https://login.diary.example/connect/authorize";
  public static final String DiscoveryUri = "https://login.diary.example/.well-known/openid-configuration";
  public static final String RootUrl = "https://service.diary.example";
  public static final String TokenEndpointUri = "https://login.diary.example/connect/token";
}
