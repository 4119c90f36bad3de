package link.proleech.android;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 2131034119;
    public static int ic_launcher_background = 2131034120;
    public static int ic_launcher_foreground = 2131034121;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131296256;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131361793;
    public static int download_channel_desc = 2131361805;
    public static int download_channel_name = 2131361806;
  }

  public static final class style {
    private style() {}
    public static int Theme_ProLeech = 2131427338;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131558400;
  }
}
