package org.belvinex;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_fond = 0x7f050040;
    public static int splash_background = 0x7f05005d;
    public static int splash_text = 0x7f05005e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int focus_bip = 0x7f0d0000;
    public static int focus_moteur = 0x7f0d0001;
    public static int focus_moteur_bip = 0x7f0d0002;
    public static int page_turn = 0x7f0d0003;
    public static int scanner = 0x7f0d0004;
    public static int zoom_moteur = 0x7f0d0005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_Starting = 0x7f0f00fe;
  }
}
