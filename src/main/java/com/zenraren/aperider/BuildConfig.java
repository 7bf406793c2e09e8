package com.zenraren.aperider;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenraren.aperider";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.3.67";
  // Field from build type: release
  public static final String ENDPOINT_URL = server("https://app.example/Rider/");
  // Field from build type: release
  public static final String NEW_ENDPOINT_URL = server("https://app.example/reports/v1/api/");

  // 设置 aperider.server（如 http://127.0.0.1:8080）时，把给定地址的协议和主机换成本机的替身服务器
  public static String server(String url) {
    String server = System.getProperty("aperider.server");
    return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
  }
}
