package com.caltato.push;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int poll_intervals = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int accent = 0x7f060019;

    public static int background = 0x7f06001e;

    public static int black = 0x7f060023;

    public static int primary = 0x7f0602fb;

    public static int primary_dark = 0x7f0602fc;

    public static int purple_200 = 0x7f060305;

    public static int purple_500 = 0x7f060306;

    public static int purple_700 = 0x7f060307;

    public static int teal_200 = 0x7f060314;

    public static int teal_700 = 0x7f060315;

    public static int white = 0x7f060318;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_status_pending = 0x7f080079;

    public static int bg_status_registered = 0x7f08007a;

    public static int ic_back = 0x7f08009f;

    public static int ic_launcher_foreground = 0x7f0800a9;
  }

  public static final class id {
    private id() {}

    public static int action_clear = 0x7f09003a;

    public static int action_refresh = 0x7f090044;

    public static int action_settings = 0x7f090045;

    public static int buttonCopyToken = 0x7f090068;

    public static int buttonNewToken = 0x7f090069;

    public static int buttonSendPending = 0x7f09006b;

    public static int cardFcmToken = 0x7f09006f;

    public static int cardInterval = 0x7f090070;

    public static int cardUpdateAvailable = 0x7f090071;

    public static int emptyView = 0x7f0900bc;

    public static int layoutPendingChanges = 0x7f0900f8;

    public static int layoutRegistrationStatus = 0x7f0900f9;

    public static int recyclerViewMessages = 0x7f09017e;

    public static int spinnerInterval = 0x7f0901b4;

    public static int swipeRefresh = 0x7f0901ca;

    public static int switchFcm = 0x7f0901cb;

    public static int switchWorkManager = 0x7f0901cd;

    public static int textAbout = 0x7f0901de;

    public static int textData = 0x7f0901df;

    public static int textDataLabel = 0x7f0901e0;

    public static int textFcmToken = 0x7f0901e2;

    public static int textMessage = 0x7f0901e3;

    public static int textNetworkStatus = 0x7f0901e4;

    public static int textPendingChanges = 0x7f0901e5;

    public static int textRegistrationStatus = 0x7f0901e6;

    public static int textTime = 0x7f0901ea;

    public static int textTitle = 0x7f0901eb;

    public static int textToken = 0x7f0901ec;

    public static int textUpdateNotes = 0x7f0901ee;

    public static int textUpdateTitle = 0x7f0901ef;

    public static int textUpdateVersion = 0x7f0901f0;

    public static int toolbar = 0x7f0901ff;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int activity_settings = 0x7f0c001d;

    public static int dialog_message_detail = 0x7f0c002e;

    public static int item_message = 0x7f0c0033;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f12001b;

    public static int about_text = 0x7f12001c;

    public static int app_name = 0x7f12001e;

    public static int clear_all = 0x7f120030;

    public static int copy = 0x7f120044;

    public static int delete_message = 0x7f120045;

    public static int error = 0x7f120046;

    public static int gcm_defaultSenderId = 0x7f12004e;

    public static int google_api_key = 0x7f12004f;

    public static int google_app_id = 0x7f120050;

    public static int google_crash_reporting_api_key = 0x7f120051;

    public static int google_storage_bucket = 0x7f120052;

    public static int interval_saved = 0x7f120055;

    public static int message_deleted = 0x7f12007d;

    public static int messages_received = 0x7f12007e;

    public static int new_token = 0x7f1200bd;

    public static int no_messages = 0x7f1200be;

    public static int no_messages_subtitle = 0x7f1200bf;

    public static int poll_interval = 0x7f1200c6;

    public static int project_id = 0x7f1200c8;

    public static int refresh = 0x7f1200c9;

    public static int save = 0x7f1200ca;

    public static int settings = 0x7f1200cf;

    public static int token_copied = 0x7f1200d4;

    public static int token_generated = 0x7f1200d5;

    public static int token_label = 0x7f1200d6;
  }

  public static final class style {
    private style() {}

    public static int Theme_PushClient = 0x7f130291;

    public static int Theme_PushClient_AppBarOverlay = 0x7f130292;

    public static int Theme_PushClient_PopupOverlay = 0x7f130293;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f150000;
  }
}
