package com.evdavel.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int dimgrey = 0x7f05005a;
    public static int gray = 0x7f05005f;
    public static int silver = 0x7f0502e2;
    public static int white = 0x7f0502eb;
  }

  public static final class drawable {
    private drawable() {}

    public static int gradient1 = 0x7f070086;
    public static int gradienttwo = 0x7f070087;
    public static int ic_action_playback_play = 0x7f070088;
    public static int ic_action_playback_stop = 0x7f070089;
    public static int ic_action_reload = 0x7f07008a;
    public static int ic_launcher = 0x7f070096;
    public static int logo = 0x7f07009f;
    public static int logo_dark_background = 0x7f0700a0;
    public static int logo_transparent = 0x7f0700a1;
  }

  public static final class id {
    private id() {}

    public static int link = 0x7f0800ee;
    public static int main_layout = 0x7f0800f4;
    public static int main_logo = 0x7f0800f5;
    public static int no_internet_tv = 0x7f08013d;
    public static int pb = 0x7f080153;
    public static int play = 0x7f080157;
    public static int reload = 0x7f080164;
    public static int stop = 0x7f0801b6;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int app_theme = 0x7f0e001d;
    public static int link = 0x7f0e0043;
    public static int no_internet = 0x7f0e00a7;
    public static int online = 0x7f0e00a9;
  }

  public static final class style {
    private style() {}

    public static int AppThemeDark = 0x7f0f0009;
    public static int Base_Theme_EvdaVel = 0x7f0f0058;
    public static int Theme_EvdaVel = 0x7f0f0240;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
  }
}
