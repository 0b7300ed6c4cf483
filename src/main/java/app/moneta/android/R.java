package app.moneta.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034165;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165277;
    public static int ic_launcher_monochrome = 2131165278;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
    private mipmap() {}
  }

  public static final class xml {
    public static int update_paths = 2131755008;
    private xml() {}
  }
}
