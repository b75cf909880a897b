package com.zallario;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165191;

    public static int ic_launcher_foreground = 2131165192;

    public static int ic_notification = 2131165193;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131492865;

    public static int notification_channel_description = 2131492939;

    public static int notification_channel_name = 2131492940;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZallaRio = 2131558410;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131689472;

    public static int network_security_config = 2131689473;

    private xml() {
    }
  }
}
