package com.lorrovo.rutinas;

public final class R {
  private R() {
  }

  public static final class font {
    public static int atkinson_hyperlegible_next = 2131230720;

    public static int lexend = 2131230721;

    public static int noto_sans_regular = 2131230722;

    public static int noto_sans_semibold = 2131230723;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher_helpi = 2131492864;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131623939;

    public static int default_web_client_id = 2131623970;

    public static int gcm_defaultSenderId = 2131623976;

    public static int google_api_key = 2131623977;

    public static int google_app_id = 2131623978;

    public static int google_crash_reporting_api_key = 2131623979;

    public static int google_storage_bucket = 2131623980;

    public static int project_id = 2131624042;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_HelpiRutinas = 2131689482;

    private style() {
    }
  }

  public static final class xml {
    public static int account_files = 2131820544;

    private xml() {
    }
  }
}
