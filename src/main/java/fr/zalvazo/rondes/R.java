package fr.zalvazo.rondes;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 2131558429, launcher_name = 2131558438, start_url = 2131558440,
        fallback_url = 2131558437, allowed_host = 2131558427;
  }
  public static final class style {
    private style() {}
    public static int Theme_HectorRondes = 2131624202;
  }
  public static final class color {
    private color() {}
    public static int splash_bg = 2131034193, status_bar = 2131034194;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864, ic_maskable = 2131492865;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 2131755008;
  }
}
