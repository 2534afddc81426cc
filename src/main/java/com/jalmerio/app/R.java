package com.jalmerio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int black = 2131034146;

    public static int primary = 2131034873;

    public static int primary_dark = 2131034874;

    public static int status_connected = 2131034889;

    public static int status_connecting = 2131034890;

    public static int status_disconnected = 2131034891;

    public static int surface = 2131034892;

    public static int white = 2131034901;

    private color() {}
  }

  public static final class drawable {
    public static int ic_scanner = 2131165356;

    public static int status_dot = 2131165430;

    private drawable() {}
  }

  public static final class id {
    public static int bottomPanel = 2131230816;

    public static int btnClear = 2131230821;

    public static int btnConnect = 2131230822;

    public static int btnLogin = 2131230823;

    public static int btnLogout = 2131230824;

    public static int btnPair = 2131230825;

    public static int btnReconnect = 2131230826;

    public static int btnSave = 2131230827;

    public static int btnScanQr = 2131230828;

    public static int btnStartScan = 2131230829;

    public static int btnTorch = 2131230830;

    public static int etEmail = 2131230914;

    public static int etHost = 2131230915;

    public static int etPassword = 2131230916;

    public static int etPort = 2131230917;

    public static int etServerUrl = 2131230918;

    public static int etToken = 2131230919;

    public static int previewView = 2131231100;

    public static int progressCheck = 2131231101;

    public static int progressLogin = 2131231102;

    public static int rvHistory = 2131231116;

    public static int scanOverlay = 2131231121;

    public static int statusDot = 2131231174;

    public static int topBar = 2131231216;

    public static int tvAccount = 2131231227;

    public static int tvConnectionStatus = 2131231228;

    public static int tvData = 2131231229;

    public static int tvLastScan = 2131231230;

    public static int tvLoginError = 2131231231;

    public static int tvMeta = 2131231232;

    public static int tvScanHint = 2131231233;

    public static int tvStatus = 2131231234;

    public static int tvSubscription = 2131231235;

    public static int tvTitle = 2131231236;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_pair = 2131427358;

    public static int activity_scan = 2131427359;

    public static int item_scan_history = 2131427378;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int camera_permission_required = 2131689515;

    public static int clear_pairing = 2131689519;

    public static int connect = 2131689539;

    public static int connected_to = 2131689540;

    public static int connecting = 2131689541;

    public static int connection_error = 2131689542;

    public static int credentials_required = 2131689543;

    public static int disconnected = 2131689544;

    public static int duplicate_scan = 2131689545;

    public static int email_hint = 2131689546;

    public static int fill_host_token = 2131689552;

    public static int host_hint = 2131689554;

    public static int local_mode_active = 2131689557;

    public static int login_failed = 2131689558;

    public static int login_subtitle = 2131689559;

    public static int login_success = 2131689560;

    public static int login_title = 2131689561;

    public static int not_sent = 2131689662;

    public static int notification_channel = 2131689663;

    public static int pair_title = 2131689664;

    public static int pair_with_pc = 2131689665;

    public static int pairing_cleared = 2131689666;

    public static int pairing_qr_saved = 2131689667;

    public static int pairing_saved = 2131689668;

    public static int password_hint = 2131689669;

    public static int port_hint = 2131689675;

    public static int recent_scans = 2131689676;

    public static int reconnect = 2131689677;

    public static int save = 2131689678;

    public static int scan_hint_barcode = 2131689679;

    public static int scan_hint_qr = 2131689680;

    public static int scan_not_sent = 2131689681;

    public static int scan_pairing_qr = 2131689682;

    public static int scan_pairing_qr_hint = 2131689683;

    public static int scan_title = 2131689684;

    public static int scanned = 2131689685;

    public static int sent = 2131689690;

    public static int server_url_hint = 2131689691;

    public static int server_url_required = 2131689692;

    public static int sign_in = 2131689695;

    public static int sign_out = 2131689696;

    public static int sign_out_confirm = 2131689697;

    public static int start_scanning = 2131689698;

    public static int status_local_mode = 2131689700;

    public static int status_paired_optional = 2131689701;

    public static int subscription_active = 2131689702;

    public static int subscription_active_until = 2131689703;

    public static int subscription_days_left = 2131689704;

    public static int subscription_expired_message = 2131689705;

    public static int subscription_required_scan = 2131689706;

    public static int subscription_required_title = 2131689707;

    public static int subscription_source_merged = 2131689708;

    public static int subscription_source_scanner = 2131689709;

    public static int subscription_source_tenant = 2131689710;

    public static int token_hint = 2131689711;

    public static int torch_off = 2131689712;

    public static int torch_on = 2131689713;

    private string() {}
  }

  public static final class style {
    public static int Theme_WifiScanner = 2131755633;

    private style() {}
  }
}
