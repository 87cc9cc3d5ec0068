/*
 * Checks the shape code that Model.computeModel reports for three series. Constant values give 3,
 * and tenfold growth gives 8. Values alternating between 2 and 18 give 1, with a null start and
 * end.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ModelTest {

    private static JSONObject model(Integer... series) {
        return new JSONObject(Model.computeModel("m", Arrays.asList(series), 3, Config.UpdateInterval.COUNT).toJSONString());
    }

    @Test
    void shapeCodes() {
        assertEquals(3, model(5, 5, 5).getInt("model"));
        assertEquals(8, model(1, 10, 100, 1000).getInt("model"));
        JSONObject unknown = model(2, 18, 2, 18);
        assertEquals(1, unknown.getInt("model"));
        assertTrue(unknown.isNull("start") && unknown.isNull("end"));
    }
}
