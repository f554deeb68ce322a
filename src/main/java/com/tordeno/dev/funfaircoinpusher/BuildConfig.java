package com.tordeno.dev.funfaircoinpusher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tordeno.dev.funfaircoinpusher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 120;
    public static final String VERSION_NAME = "5.5";
    public static final String AD_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String AD_BANNER_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String AD_INTER_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String AD_REWARD_ID = "ca-app-pub-0000000000000000/0000000003";
}
