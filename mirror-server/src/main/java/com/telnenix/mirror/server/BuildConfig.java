package com.telnenix.mirror.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class for getting Build/Version configuration info.
 */
public class BuildConfig {

    public static final String PROP_BUILD_TYPE = "buildType";
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String NO_BUILD_TAG = "NO_BUILD_TAG";
    private static final String PROP_VERSION_CODE = "versionCode";
    private static final String PROP_VERSION = "version";
    private static final String PROP_BUILD_TAG = "buildTag";
    private static final String PROP_MIRROR_API_HOST = "mirrorApiHost";
    private static final String UNSPECIFIED_HOST = "UNSPECIFIED_HOST";
    private static VersionInfo sVersionInfo;
    private static String sBuildType;
    private static String sBuildTag;
    private static String sMirrorApiHost;

    static {
        readBuildConfig();
    }

    public static VersionInfo getVersion() {
        return sVersionInfo;
    }

    public static boolean isDebug() {
        return BUILD_TYPE_DEBUG.equalsIgnoreCase(sBuildType);
    }

    private static void readBuildConfig() {
        String propertiesFilePath = "/com/telnenix/mirror/server/build-config.properties";
        InputStream in = BuildConfig.class.getResourceAsStream(propertiesFilePath);
        Properties properties = new Properties();
        try {
            properties.load(in);
            in.close();
            String version = getStringProperty(properties, PROP_VERSION, VersionInfo.NO_VERSION.versionName);
            int versionCode = getIntProperty(properties, PROP_VERSION_CODE, VersionInfo.NO_VERSION.versionCode);
            sVersionInfo = new VersionInfo(version, versionCode);
            sBuildType = getStringProperty(properties, PROP_BUILD_TYPE, BUILD_TYPE_DEBUG);
            sBuildTag = getStringProperty(properties, PROP_BUILD_TAG, NO_BUILD_TAG);
            sMirrorApiHost = getStringProperty(properties, PROP_MIRROR_API_HOST, UNSPECIFIED_HOST);
        } catch (IOException e) {
            new MLogger(new Reporter()).logToFile("Unable to read from build-config.properties", e);
        }
    }

    private static int getIntProperty(Properties properties, String key, int defaultValue) {
        try {
            String v = getStringProperty(properties, key, String.valueOf(defaultValue));
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // Unlikely
            return defaultValue;
        }
    }

    private static String getStringProperty(Properties properties, String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static String getBuildTag() {
        return sBuildTag;
    }

    public static String getMirrorApiHost() {
        return sMirrorApiHost;
    }

    public static boolean hasMirrorApiHost() {
        return  !UNSPECIFIED_HOST.equals(sMirrorApiHost);
    }
}
