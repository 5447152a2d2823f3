package edu.asu.calleridverify;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "edu.asu.calleridverify";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.1.7";
  public static final String JWT_SERVER_URL = "https://research-server.example/get-prirovel-jwt";
  public static final String POST_LEAVE_RESEARCH_URL = "https://research-server.example/post-leave-research";
  public static final String POST_PARTICIPANT_INFO_URL = "https://research-server.example/post-participant-info";
  public static final String POST_FEEDBACK_URL = "https://research-server.example/post-feedback";
  public static final String POST_INCOMING_CALL_ACTION_URL = "https://research-server.example/post-incoming-call-action";
  public static final boolean IS_DEBUG_LOGGING_ENABLED = false;
  public static final String APP_VERSION = "2.1.7";
}
