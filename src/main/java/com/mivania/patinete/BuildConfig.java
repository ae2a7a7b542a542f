package com.mivania.patinete;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mivania.patinete";
  public static final String AUTH_URL = "https://db-project.auth.example/neondb/auth";
  public static final String BUILD_TYPE = "release";
  public static final String DADOS_URL = "https://db-project.rest.example/neondb/rest/v1";
  public static final boolean DEBUG = false;
  public static final String FOTOS_URL = "https://app-host.example/api/fotos";
  public static final String ORIGEM = "https://app-host.example";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
