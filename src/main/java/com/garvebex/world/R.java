package com.garvebex.world;

public final class R {
  private R() {}

  public static final class color {
    public static int garvebex_accent = 2131034179;
    public static int garvebex_launch = 2131034180;
    public static int garvebex_on_accent = 2131034181;
    public static int garvebex_text = 2131034182;
    public static int garvebex_text_secondary = 2131034183;

    private color() {}
  }

  public static final class drawable {
    public static int bg_update_primary = 2131165263;
    public static int ic_notification = 2131165301;
    public static int splash = 2131165317;
    public static int splash_art = 2131165318;

    private drawable() {}
  }

  public static final class id {
    public static int updateNotes = 2131230914;
    public static int updateNotesScroll = 2131230915;
    public static int updateProgressBar = 2131230916;
    public static int updateProgressGroup = 2131230917;
    public static int updateProgressText = 2131230918;
    public static int updateTitle = 2131230919;
    public static int updateVersion = 2131230920;
    public static int webview = 2131230928;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int capacitor_bridge_layout_main = 2131427357;
    public static int dialog_app_update = 2131427359;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int gcm_defaultSenderId = 2131623992;
    public static int google_api_key = 2131623993;
    public static int google_app_id = 2131623994;
    public static int google_crash_reporting_api_key = 2131623995;
    public static int google_storage_bucket = 2131623996;
    public static int notification_channel_action = 2131623998;
    public static int notification_channel_report = 2131623999;
    public static int notification_channel_system = 2131624000;
    public static int notification_channel_work = 2131624001;
    public static int package_name = 2131624002;
    public static int project_id = 2131624003;
    public static int title_activity_main = 2131624006;
    public static int update_available_title = 2131624007;
    public static int update_cancel_download = 2131624008;
    public static int update_download_progress = 2131624009;
    public static int update_download_starting = 2131624010;
    public static int update_downloading_size = 2131624011;
    public static int update_downloading_title = 2131624012;
    public static int update_failed_message = 2131624013;
    public static int update_failed_reason = 2131624014;
    public static int update_failed_title = 2131624015;
    public static int update_hide = 2131624016;
    public static int update_install = 2131624017;
    public static int update_later = 2131624018;
    public static int update_notification_title = 2131624019;
    public static int update_now = 2131624020;
    public static int update_open_settings = 2131624021;
    public static int update_permission_message = 2131624022;
    public static int update_permission_title = 2131624023;
    public static int update_ready_message = 2131624024;
    public static int update_ready_title = 2131624025;
    public static int update_retry = 2131624026;
    public static int update_version = 2131624027;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int GarveBex_Dialog = 2131689643;
    public static int GarveBex_Dialog_Button_Positive = 2131689644;
    public static int GarveBex_Dialog_Button_Secondary = 2131689645;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131820544;
    public static int file_paths = 2131820545;

    private xml() {}
  }
}
