package com.mivania.patinete;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mivania.patinete";
  public static final String AUTH_URL = "${AUTH_URL}";
  public static final String BUILD_TYPE = "release";
  public static final String DADOS_URL = "${DADOS_URL}";
  public static final boolean DEBUG = false;
  public static final String FOTOS_URL = "${FOTOS_URL}";
  public static final String ORIGEM = "${ORIGEM}";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
