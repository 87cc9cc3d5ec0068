/*
 * Checks the requests RestUtils builds. getRequest names a lower-case index with source {"1": 0}.
 * Anomaly and model timestamps must be UTC instants close to now.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RestUtilsTest {

    private static Map<String, Object> source(IndexRequest request) {
        // Parses the request's JSON bytes back into a map. false asks for an unordered map.
        return XContentHelper.convertToMap(request.source(), false, XContentType.JSON).v2();
    }

    @Test
    void getRequestIsAcceptedByTheServer() {
        IndexRequest request = RestUtils.getRequest();
        // The server accepts lower-case index names only.
        assertEquals(request.index().toLowerCase(Locale.ROOT), request.index());
        assertEquals(Collections.singletonMap("1", 0), source(request));
    }

    @Test
    void timestampsAreUtcWhateverTheDefaultZone() {
        TimeZone zone = TimeZone.getDefault();
        // With a +05:30 default zone, a local-time stamp lands five and a half hours from now, far
        // outside the 60-second window.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            // The anomaly request stores @timestamp as a list, and the test checks its first
            // element.
            List<?> outlier = (List<?>) source(RestUtils.createAnomIndexRequest("mem", 900, true)).get("@timestamp");
            String model = new JSONObject(Model.computeModel("mem", Collections.singletonList(1), 3,
                    Config.UpdateInterval.COUNT).toJSONStringWithTimeStamp()).getString("@timestamp");
            for (Object stamp : new Object[] {outlier.get(0), model}) {
                // abs accepts a stamp on either side of now.
                assertTrue(Duration.between(Instant.parse((String) stamp), Instant.now()).abs().getSeconds() < 60, (String) stamp);
            }
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
