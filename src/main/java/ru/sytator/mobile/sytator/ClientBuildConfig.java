/*
 * Holds app-wide constants and mutable static settings: notification channel labels, service base
 * URLs, a database name prefix and the time zone used for service times.
 */
package ru.sytator.mobile.sytator;

import java.util.TimeZone;

public class ClientBuildConfig {
    public static final String CHANNEL_ID = "channel_ipglaz_id",
            CHANNEL_NAME = "CAMVIEW",
            CHANNEL_DESC = "Information from CAMVIEW";
    public static final String IPGLAZ_GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=ru.ipglaz.mobile.sytator";
    public static String API_DEVICE_END_POINT = "https://api.camview.example/";
    public static String API_MOBILE_END_POINT = "https://camview.example/api/";
    public static int API_USER = 33;
    public static String API_MOBILE_HOST = "https://camview.example/sytator_service/";
    public static String IPGLAZ_HOST = "https://www.camview.example/";
    /**
     * Computed once when the class initializes, so assigning a new IPGLAZ_HOST at run time leaves
     * this value unchanged.
     */
    public static String FIRMWARE_UPDATE_HOST = ClientBuildConfig.IPGLAZ_HOST + "vendordemo/";
    public static boolean isProxyHost = false;
    public static final String DB_PREFIX = "realm_db_ipglaz";
    public static TimeZone SERVICE_TIMEZONE = TimeZone.getTimeZone("Europe/Moscow");
}
