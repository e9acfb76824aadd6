package app.pelritor;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_call_notification = 2131165346;
    public static int ic_launcher_background = 2131165350;
    public static int ic_launcher_foreground = 2131165351;
    public static int knock_app_logo_256 = 2131165361;
    public static int splash_logo = 2131165434;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class raw {
    private raw() {}

    public static int call = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
    public static int call_add_participants = 2131755044;
    public static int call_all = 2131755045;
    public static int call_choose_participants = 2131755046;
    public static int call_invite = 2131755047;
    public static int call_invite_sent = 2131755048;
    public static int call_no_participants = 2131755049;
    public static int call_screen_title = 2131755057;
    public static int chat_actions_title = 2131755061;
    public static int chat_cancel = 2131755062;
    public static int chat_channel_description = 2131755063;
    public static int chat_channel_name = 2131755064;
    public static int chat_copy = 2131755065;
    public static int chat_copy_prompt = 2131755066;
    public static int chat_delete_for_everyone = 2131755067;
    public static int chat_delete_for_me = 2131755068;
    public static int chat_empty = 2131755069;
    public static int chat_input_label = 2131755070;
    public static int chat_message_copied = 2131755071;
    public static int chat_notification_body = 2131755072;
    public static int chat_notification_title = 2131755073;
    public static int chat_open = 2131755074;
    public static int chat_refresh = 2131755075;
    public static int chat_send = 2131755076;
    public static int chat_status_read = 2131755077;
    public static int chat_status_unread = 2131755078;
    public static int chat_title = 2131755079;
    public static int dialog_ok = 2131755104;
    public static int family_code_copied = 2131755114;
    public static int family_lock_new_members = 2131755115;
    public static int firebase_api_key = 2131755117;
    public static int firebase_application_id = 2131755118;
    public static int firebase_gcm_sender_id = 2131755119;
    public static int firebase_project_id = 2131755120;
    public static int gcm_defaultSenderId = 2131755121;
    public static int google_api_key = 2131755122;
    public static int google_app_id = 2131755123;
    public static int google_crash_reporting_api_key = 2131755124;
    public static int google_storage_bucket = 2131755125;
    public static int incoming_call_accept = 2131755129;
    public static int incoming_call_decline = 2131755130;
    public static int incoming_call_screen_body = 2131755131;
    public static int incoming_call_screen_title = 2131755132;
    public static int incoming_call_unknown_caller = 2131755133;
    public static int incoming_calls_channel_description = 2131755134;
    public static int incoming_calls_channel_name = 2131755135;
    public static int legacy_browser_message = 2131755138;
    public static int legacy_in_app_message = 2131755139;
    public static int menu_bot = 2131755235;
    public static int menu_leave_room = 2131755236;
    public static int menu_legacy = 2131755237;
    public static int menu_support = 2131755238;
    public static int menu_telegram_channel = 2131755239;
    public static int menu_theme = 2131755240;
    public static int menu_website = 2131755241;
    public static int notification_incoming_call_body = 2131755306;
    public static int notification_incoming_call_title = 2131755307;
    public static int project_id = 2131755313;
    public static int settings_backend_placeholder = 2131755321;
    public static int settings_backend_required = 2131755322;
    public static int settings_custom_backend = 2131755323;
    public static int settings_custom_jitsi = 2131755324;
    public static int settings_health_failed_message = 2131755325;
    public static int settings_health_failed_title = 2131755326;
    public static int settings_jitsi_placeholder = 2131755327;
    public static int settings_jitsi_required = 2131755328;
    public static int settings_save = 2131755329;
    public static int settings_save_anyway = 2131755330;
    public static int settings_saved = 2131755331;
    public static int settings_saving = 2131755332;
    public static int settings_servers_title = 2131755333;
    public static int settings_support_title = 2131755334;
    public static int settings_title = 2131755335;
    public static int support_address_copied = 2131755342;
    public static int support_back = 2131755343;
    public static int support_subtitle = 2131755344;
    public static int support_title = 2131755345;
    public static int support_usdt_ton = 2131755346;
    public static int support_usdt_trc20 = 2131755347;
  }

  public static final class style {
    private style() {}

    public static int Theme_PelriTor = 2131821100;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131951617;
  }
}
