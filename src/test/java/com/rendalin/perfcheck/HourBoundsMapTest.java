/*
 * Writes an HourBoundsMap with tableToJson and reads it back with loadFromSourceMap, using the
 * same two key names. The loaded map and the original must then include each other and hold the
 * same bounds for each hour and metric.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HourBoundsMapTest {

    @Test
    void storedJsonLoadsBackTheSameHoursMetricsAndBounds() {
        HourBoundsMap stored = new HourBoundsMap();
        stored.putHourBounds(3, "cpu.user", new Pair(10, 90));
        // The null upper bound and the negative lower bound at hour 14 must both survive the round
        // trip.
        stored.putHourBounds(3, "mem", new Pair(1, null));
        stored.putHourBounds(14, "mem", new Pair(-5, 7));

        HourBoundsMap loaded = new HourBoundsMap();
        loaded.loadFromSourceMap(new JSONObject(stored.tableToJson("q1", "q3")).toMap(), "q1", "q3");

        assertTrue(loaded.isIncluded(stored) && stored.isIncluded(loaded));
        assertEquals(10, loaded.get(3, "cpu.user").first);
        assertEquals(90, loaded.get(3, "cpu.user").second);
        assertNull(loaded.get(3, "mem").second);
        assertEquals(-5, loaded.get(14, "mem").first);
        assertEquals(7, loaded.get(14, "mem").second);
    }
}
