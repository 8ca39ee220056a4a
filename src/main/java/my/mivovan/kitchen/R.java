package my.mivovan.kitchen;

public final class R {
  private R() {}

  public static final class array {
    public static int print_speed_options = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int black = 0x7f060021;

    public static int ic_launcher_background = 0x7f060060;

    public static int white = 0x7f0602e9;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080091;

    public static int ic_launcher_foreground = 0x7f080092;

    private drawable() {}
  }

  public static final class id {
    public static int blackOverlay = 0x7f09005c;

    public static int cancelSettingsBtn = 0x7f090066;

    public static int connectionTypeGroup = 0x7f09007d;

    public static int floatingButtons = 0x7f0900c5;

    public static int homePageBtn = 0x7f0900d6;

    public static int networkSettings = 0x7f090136;

    public static int printSpeedSpinner = 0x7f090165;

    public static int printerIpInput = 0x7f090166;

    public static int radioNetwork = 0x7f09016a;

    public static int radioUsb = 0x7f09016b;

    public static int rootFrame = 0x7f090174;

    public static int saveSettingsBtn = 0x7f090177;

    public static int settingsBtn = 0x7f09018f;

    public static int settingsPanel = 0x7f090190;

    public static int siteUrlInput = 0x7f090198;

    public static int sleepBtn = 0x7f09019b;

    public static int testPrintBtn = 0x7f0901c7;

    public static int webView = 0x7f0901f6;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int cancel = 0x7f10002b;

    public static int connection_type_label = 0x7f100030;

    public static int home_icon = 0x7f100037;

    public static int print_speed_hint = 0x7f1000a3;

    public static int print_speed_label = 0x7f1000a4;

    public static int printer_ip_hint = 0x7f1000a5;

    public static int printer_ip_label = 0x7f1000a6;

    public static int printer_tip = 0x7f1000a7;

    public static int radio_network = 0x7f1000a8;

    public static int radio_usb = 0x7f1000a9;

    public static int save_settings = 0x7f1000aa;

    public static int settings_icon = 0x7f1000af;

    public static int settings_title = 0x7f1000b0;

    public static int site_url_hint = 0x7f1000b3;

    public static int site_url_label = 0x7f1000b4;

    public static int sleep_icon = 0x7f1000b5;

    public static int test_print = 0x7f1000b7;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_MivoVanKitchen = 0x7f110059;

    public static int Theme_MivoVanKitchen = 0x7f110228;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
