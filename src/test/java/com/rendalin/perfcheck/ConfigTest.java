/*
 * Checks that Config.ParseConfig copies each JSON key into Config's static fields and throws when
 * a key is absent. Those fields are shared by every test, so the AfterEach hook reloads the
 * Config.json defaults through PerfCheckProcessorTest.restoreConfig.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @AfterEach
    void restore() {
        PerfCheckProcessorTest.restoreConfig();
    }

    @Test
    void parseConfigReadsEveryKeyAndRequiresAll() {
        // Every flag is false and every number differs, so a key read into the wrong field changes
        // the joined string below. The expected text shows UPDATE_METHOD 0 read as MAX and
        // UPDATE_TYPE 4 read as LEARNING_HOURS.
        JSONObject json = new JSONObject("{'CORRELATIONS': false, 'ONLY_THRESHOLD_EXCEED': false, 'USE_IQR': false,"
                + "'USE_MEAN': false, 'USE_TRACKED_METRICS': false, 'WEIGHT_IQR': 4, 'WEIGHT_MEAN': 5, 'ANOMALY_SCORE': 6,"
                + "'UPDATE_METHOD': 0, 'UPDATE_WEIGHT': 7, 'LOG': false, 'UPDATE_THRESHOLD': 8, 'LEARNING_ITEMS': 9,"
                + "'UPDATE_TYPE': 4, 'CONSTANT_THRESHOLD': 0.5, 'SECURED': false, 'USERNAME': 'u', 'PASSWORD': 'p'}");
        Config.ParseConfig(json.toString());
        assertFalse(Config.CORRELATIONS || Config.ONLY_THRESHOLD_EXCEED || Config.USE_IQR || Config.USE_MEAN
                || Config.USE_TRACKED_METRICS || Config.LOG || Config.SECURED);
        assertEquals("4 5 6 MAX 7 8 9 LEARNING_HOURS 0.5 u p",
                Config.WEIGHT_IQR + " " + Config.WEIGHT_MEAN + " " + Config.ANOMALY_SCORE + " " + Config.UPDATE_METHOD
                + " " + Config.UPDATE_WEIGHT + " " + Config.UPDATE_THRESHOLD + " " + Config.LEARNING_ITEMS + " "
                + Config.UPDATE_TYPE + " " + Config.CONSTANT_THRESHOLD + " " + Config.USERNAME + " " + Config.PASSWORD);

        // Removing only PASSWORD from an otherwise complete object must raise JSONException.
        json.remove("PASSWORD");
        assertThrows(JSONException.class, () -> Config.ParseConfig(json.toString()));
    }
}
