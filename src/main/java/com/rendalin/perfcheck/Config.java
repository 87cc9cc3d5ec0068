/*
 * Holds process-wide settings as mutable static fields with built-in defaults, which ParseConfig
 * replaces wholesale from a JSON document. Every other class reads these fields directly, so the
 * values in effect depend on whether and when ParseConfig has run.
 */
package com.rendalin.perfcheck;

import org.json.JSONObject;

public class Config {
    public static boolean CORRELATIONS = true;
    public static boolean ONLY_THRESHOLD_EXCEED = true;
    public static boolean USE_IQR = true;
    public static boolean USE_MEAN  = true;
    public static boolean USE_TRACKED_METRICS = true;

    public static int WEIGHT_IQR = 1;
    public static int WEIGHT_MEAN = 1;
    public static int ANOMALY_SCORE = 2;

    /**
     * UPDATE_METHOD is stored in JSON as an ordinal, so reordering or inserting constants here
     * changes what existing configuration files select; the same holds for UpdateInterval.
     */
    enum UpdateMethods {
        MAX, MIN, AVERAGE, WEIGHTED;
    }
    public static UpdateMethods UPDATE_METHOD = UpdateMethods.WEIGHTED;
    public static int UPDATE_WEIGHT = 3;
    public static boolean LOG = true;
    public static int UPDATE_THRESHOLD = 100;

    public enum UpdateInterval {
        TIME_HOUR,
        COUNT,
        NONE,
        LEARNING_MESSAGES,
        LEARNING_HOURS
    }

    public static int LEARNING_ITEMS = 2;
    public static UpdateInterval UPDATE_TYPE = UpdateInterval.COUNT;
    public static float CONSTANT_THRESHOLD = 0.75f;
    public static boolean SECURED = true;
    public static String USERNAME = "elastic";
    public static String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Each key is required: org.json's getters throw a JSONException for a missing or mistyped
     * key, and the assignments run in order, so a failure leaves every field before it already
     * overwritten.
     */
    public static void ParseConfig(String json) {
        JSONObject obj = new JSONObject(json);
        CORRELATIONS = obj.getBoolean("CORRELATIONS");
        ONLY_THRESHOLD_EXCEED = obj.getBoolean("ONLY_THRESHOLD_EXCEED");
        USE_IQR = obj.getBoolean("USE_IQR");
        USE_MEAN  = obj.getBoolean("USE_MEAN");
        USE_TRACKED_METRICS = obj.getBoolean("USE_TRACKED_METRICS");
        WEIGHT_IQR = obj.getInt("WEIGHT_IQR");
        WEIGHT_MEAN = obj.getInt("WEIGHT_MEAN");
        ANOMALY_SCORE = obj.getInt("ANOMALY_SCORE");

        // The integer picks a constant by position, e.g. 3 gives WEIGHTED here and 1 gives COUNT
        // for UPDATE_TYPE; an index outside the constants throws ArrayIndexOutOfBoundsException.
        UPDATE_METHOD = UpdateMethods.values()[obj.getInt("UPDATE_METHOD")];
        UPDATE_WEIGHT = obj.getInt("UPDATE_WEIGHT");
        LOG = obj.getBoolean("LOG");
        UPDATE_THRESHOLD = obj.getInt("UPDATE_THRESHOLD");

        LEARNING_ITEMS = obj.getInt("LEARNING_ITEMS");
        UPDATE_TYPE = UpdateInterval.values()[obj.getInt("UPDATE_TYPE")];
        CONSTANT_THRESHOLD = obj.getFloat("CONSTANT_THRESHOLD");
        SECURED = obj.getBoolean("SECURED");
        USERNAME = obj.getString("USERNAME");
        PASSWORD = obj.getString("PASSWORD");
    }
}
