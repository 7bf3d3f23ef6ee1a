package com.lorrovo.rutinas;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.lorrovo.frontend.testing";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "integrated";

  public static final int VERSION_CODE = 8001;

  public static final String VERSION_NAME = "0.1.7-firebase-production-testing";

  public static final String HELPI_ENVIRONMENT = "testing";

  public static final String AUTH_LINK_HOST = "auth.app.example";

  public static final String FIREBASE_PROJECT_ID = "your-firebase-project-id";

  public static final String FIRESTORE_ENDPOINT = "https://firestore.googleapis.com";

  public static final String NOTIFICATION_API_URL = "https://notifications-api.app.example";

  public static final String TUTOR_LINK_HOST = "tutor.app.example";

  public static final String TUTOR_LINK_SCHEME = "helpi-testing";

  public static final String EMULATOR_HOST = "10.0.2.2";
}
