package com.calbetor.app;

public final class R {
  private R() {}

  public static final class plurals {
    private plurals() {}

    public static int paired_ok = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int battery_card_text = 0x7f0e001e;

    public static int battery_opt_button = 0x7f0e001f;

    public static int battery_opt_off_ok = 0x7f0e0020;

    public static int battery_opt_on = 0x7f0e0021;

    public static int cancel = 0x7f0e0029;

    public static int default_message = 0x7f0e002a;

    public static int error_prefix = 0x7f0e002c;

    public static int forget_home = 0x7f0e002d;

    public static int get_pc_app = 0x7f0e002e;

    public static int host_error = 0x7f0e002f;

    public static int host_start = 0x7f0e0030;

    public static int host_state_line = 0x7f0e0031;

    public static int host_stop = 0x7f0e0032;

    public static int host_stopped = 0x7f0e0033;

    public static int keep = 0x7f0e0034;

    public static int lan_addresses_label = 0x7f0e0035;

    public static int language_label = 0x7f0e0036;

    public static int language_system = 0x7f0e0037;

    public static int log_title = 0x7f0e0041;

    public static int max_file_label = 0x7f0e0042;

    public static int message_hint = 0x7f0e0043;

    public static int never = 0x7f0e0044;

    public static int new_device_msg = 0x7f0e0045;

    public static int new_device_title = 0x7f0e0046;

    public static int no_browser = 0x7f0e0047;

    public static int not_paired = 0x7f0e0048;

    public static int notif_channel_host = 0x7f0e0049;

    public static int notif_channel_pair = 0x7f0e004a;

    public static int notif_host_failed = 0x7f0e004b;

    public static int notif_host_running = 0x7f0e004c;

    public static int notif_host_starting = 0x7f0e004d;

    public static int notif_new_device = 0x7f0e004e;

    public static int off = 0x7f0e004f;

    public static int on = 0x7f0e0050;

    public static int pair_cancel = 0x7f0e0051;

    public static int pair_confirm_msg = 0x7f0e0052;

    public static int pair_confirm_ok = 0x7f0e0053;

    public static int pair_confirm_title = 0x7f0e0054;

    public static int pair_countdown = 0x7f0e0055;

    public static int pair_failed = 0x7f0e0056;

    public static int pair_invalid = 0x7f0e0057;

    public static int pair_no_token = 0x7f0e0058;

    public static int pair_regenerate = 0x7f0e0059;

    public static int pair_start = 0x7f0e005a;

    public static int paired_devices_title = 0x7f0e005b;

    public static int paired_home = 0x7f0e005c;

    public static int paired_none = 0x7f0e005d;

    public static int paired_row = 0x7f0e005e;

    public static int pairing_in_progress = 0x7f0e005f;

    public static int peer_id_label = 0x7f0e0060;

    public static int pick_send_file = 0x7f0e0061;

    public static int privacy_policy = 0x7f0e0062;

    public static int revoke = 0x7f0e0063;

    public static int revoke_confirm_msg = 0x7f0e0064;

    public static int revoke_confirm_title = 0x7f0e0065;

    public static int revoked_toast = 0x7f0e0066;

    public static int role_host = 0x7f0e0067;

    public static int role_remote = 0x7f0e0068;

    public static int role_saved = 0x7f0e0069;

    public static int role_title = 0x7f0e006a;

    public static int scan_cancelled = 0x7f0e006b;

    public static int scan_prompt = 0x7f0e006c;

    public static int scan_qr_button = 0x7f0e006d;

    public static int send_message = 0x7f0e006f;

    public static int sending_file = 0x7f0e0070;

    public static int sending_message = 0x7f0e0071;

    public static int server_response = 0x7f0e0072;

    public static int source_deeplink = 0x7f0e0073;

    public static int source_qr = 0x7f0e0074;

    public static int target_hint = 0x7f0e0076;

    public static int this_device_id = 0x7f0e0077;

    public static int title_header = 0x7f0e0078;
  }

  public static final class style {
    private style() {}

    public static int Theme_HomeNode = 0x7f0f010a;

    public static int Widget_HomeNode_Button = 0x7f0f015f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int locales_config = 0x7f110002;
  }
}
