package ir.beldezo.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ir.beldezo.app.sms";
  public static final String FLAVOR = "sms";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.36.0-sms";
  public static final boolean DEBUG = false;
  public static final String BELDEZO_CHANNEL = "site";
  public static final String BELDEZO_LIVE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoxPAYcmPtKbEuLLcAX3GIJHE2z2NDjDmrsPgo4Ci4AdN0bivyQl1j6JFh8I/3wXXKo4eielnZiGxkRAVd1qT5A==";
  public static final String BELDEZO_ADTRACE_TOKEN = "ADTRACE_APP_TOKEN";
  public static final String BELDEZO_ADTRACE_EVENTS = "sign_up=EVENT_TOKEN_SIGN_UP,login=EVENT_TOKEN_LOGIN,first_entry=EVENT_TOKEN_FIRST_ENTRY,sms_enabled=EVENT_TOKEN_SMS_ENABLED,onboarding_done=EVENT_TOKEN_ONBOARDING_DONE,account_added=EVENT_TOKEN_ACCOUNT_ADDED,budget_created=EVENT_TOKEN_BUDGET_CREATED,sms_setup_done=EVENT_TOKEN_SMS_SETUP_DONE,entry_added=EVENT_TOKEN_ENTRY_ADDED,sms_entry=EVENT_TOKEN_SMS_ENTRY,voice_entry=EVENT_TOKEN_VOICE_ENTRY,assistant_used=EVENT_TOKEN_ASSISTANT_USED,invite_shared=EVENT_TOKEN_INVITE_SHARED";
  public static final int BELDEZO_NATIVE_API = 3;
}
