/*
 * Each test builds a fresh processor for field "mem" through the plugin factory. It sets Config to
 * count-based updates with a threshold of 3, sends JSON documents through send, and reads either
 * the _tags maps in the returned documents or private processor fields by reflection. Config is
 * static, so every change is undone after each test by reloading Config.json.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the processor as the host does: through the plug-in's factory and execute. No
 * Elasticsearch listens, so the client's calls fail and are only logged.
 */
class PerfCheckProcessorTest {

    private Processor.Factory factory;
    private PerfCheckProcessor processor;

    /**
     * The "\A" delimiter matches only at the start of input, so next returns the whole resource as
     * one string.
     */
    static void restoreConfig() {
        Config.ParseConfig(new Scanner(PerfCheckProcessorTest.class.getResourceAsStream("/Config.json"), "UTF-8")
                .useDelimiter("\\A").next());
    }

    @BeforeEach
    void createProcessor() throws Exception {
        // Every parameter is null, so this works only while getProcessors and create dereference
        // none of them.
        factory = new PerfCheckPlugin().getProcessors(new Processor.Parameters(null, null, null, null, null, null, null, null, null))
                .get(PerfCheckProcessor.TYPE);
        Map<String, Object> config = new HashMap<>();
        config.put("field", "mem");
        processor = (PerfCheckProcessor) factory.create(null, "tag", null, config);
        // These are set after create. With a threshold of 3, learn sends four documents.
        Config.UPDATE_TYPE = Config.UpdateInterval.COUNT;
        Config.UPDATE_THRESHOLD = 3;
    }

    @AfterEach
    void restore() {
        restoreConfig();
    }

    private Map<String, Object> send(String json) {
        // Wraps the parsed JSON in a new IngestDocument and returns its source and metadata, where
        // the processor writes the <field>_tags maps.
        return processor.execute(new IngestDocument("metrics", "_doc", "1", null, null, null, new JSONObject(json).toMap()))
                .getSourceAndMetadata();
    }

    /** Sends the same document until the processor has updated its bounds once. */
    private void learn(String json) {
        // The bound is inclusive, so UPDATE_THRESHOLD + 1 documents are sent.
        for (int n = 0; n <= Config.UPDATE_THRESHOLD; n++) {
            send(json);
        }
    }

    private static Map<String, Boolean> tags(boolean isOutlier, boolean isFirst) {
        Map<String, Boolean> tags = new HashMap<>();
        tags.put("isOutlier", isOutlier);
        tags.put("isFirst", isFirst);
        return tags;
    }

    @SuppressWarnings("unchecked")
    private static boolean isOutlier(Map<String, Object> map, String field) {
        // Throws NullPointerException when the field has no tags map.
        return ((Map<String, Boolean>) map.get(field + "_tags")).get("isOutlier");
    }

    private int anomaliesIndexed(String metric) throws Exception {
        // A metric that was never indexed as an anomaly counts as 0.
        return this.<Map<String, Integer>>field("anomaliesCount").getOrDefault(metric, 0);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // The caller picks T, so a wrong type fails only where the value is used.
        Field field = PerfCheckProcessor.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(processor);
    }

    @Test
    void pluginRegistersPerfcheckAndFactoryRequiresField() throws Exception {
        assertEquals("perfcheck", processor.getType());
        ElasticsearchParseException e = assertThrows(ElasticsearchParseException.class,
                () -> factory.create(null, "tag", null, new HashMap<>()));
        assertEquals("[field] required property is missing", e.getMessage());

        // Captures standard output while the factory builds a processor, then checks that the PATH
        // value is not in it. If PATH is unset, getenv returns null and contains throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        try {
            factory.create(null, "tag", null, new HashMap<>(Collections.singletonMap("field", "mem")));
        } finally {
            // Restored in finally so that a failing create cannot leave later output going into
            // the buffer.
            System.setOut(out);
        }
        assertFalse(log.toString().contains(System.getenv("PATH")), "the environment is not logged");
    }

    @Test
    void boundsAreLoadedAgainAfterAFailedSearch() throws Exception {
        // No server answers, so the bound search fails and the flag must stay false.
        send("{'mem': 10}");
        assertFalse(this.<Boolean>field("tablesInitialized"));
    }

    @Test
    void parallelWriteThreadsLoseNoSample() throws Exception {
        // Four threads each send 500 documents with 100 integer metrics under NONE. Every list in
        // metricTable must then hold 4 × 500 = 2000 samples, so a value lost to concurrent appends
        // shows as a shorter list.
        Config.UPDATE_TYPE = Config.UpdateInterval.NONE;
        Config.LOG = false;
        JSONObject doc = new JSONObject();
        for (int m = 0; m < 100; m++) {
            doc.put("m" + m, 10);
        }
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int n = 0; n < 500; n++) {
                    send(doc.toString());
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        Map<String, List<Integer>> samples = field("metricTable");
        samples.forEach((metric, values) -> assertEquals(2000, values.size(), metric));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tagsEveryIntegerFieldNestedOnesToo() {
        // Only integers get tags, nested cpu.user inside its own map. The string, the double 1.5
        // and the cpu object get none, and before learning both flags are false.
        Map<String, Object> doc = send("{'mem': 100, 'host': 'web1', 'load': 1.5, 'cpu': {'user': 5}}");
        assertEquals(tags(false, false), doc.get("mem_tags"));
        assertEquals(tags(false, false), ((Map<String, Object>) doc.get("cpu")).get("user_tags"));
        assertFalse(doc.containsKey("host_tags"));
        assertFalse(doc.containsKey("load_tags"));
        assertFalse(doc.containsKey("cpu_tags"));
    }

    @Test
    void learnedBoundsTagOutliersAndTheFirstOfTheHour() {
        // After learning 10, the first 1000 gets isFirst true, the second is only an outlier, and
        // 10 is inside the bounds again.
        learn("{'mem': 10}");
        assertEquals(tags(true, true), send("{'mem': 1000}").get("mem_tags"));
        assertEquals(tags(true, false), send("{'mem': 1000}").get("mem_tags"));
        assertEquals(tags(false, false), send("{'mem': 10}").get("mem_tags"));
    }

    @Test
    void weightedUpdateKeepsThreeQuartersOfTheStoredBounds() {
        learn("{'mem': 10}");
        learn("{'mem': 20}");
        // (3 * 10 + 20) / 4 = 12
        assertFalse(isOutlier(send("{'mem': 12}"), "mem"));
        // 17 lies above the weighted 12 but below the newest sample of 20, so flagging it shows
        // that the older bound kept its weight.
        assertTrue(isOutlier(send("{'mem': 17}"), "mem"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void onlyTrackedMetricsAndCorrelationRepresentativesAreScored() {
        // Every metric learns 10 and then gets 900. Only the representative cpu.user is expected
        // to be flagged.
        learn("{'disk': 10, 'cpu': {'user': 10, 'system': 10}}");
        Map<String, Object> doc = send("{'disk': 900, 'cpu': {'user': 900, 'system': 900}}");
        Map<String, Object> cpu = (Map<String, Object>) doc.get("cpu");
        assertFalse(isOutlier(doc, "disk"), "untracked");
        assertFalse(isOutlier(cpu, "system"), "correlated, not the representative");
        assertTrue(isOutlier(cpu, "user"), "representative");
    }

    @Test
    void onlyThresholdExceedIndexesTheCrossingAndItsEndOnly() throws Exception {
        learn("{'mem': 10}");
        Config.UPDATE_TYPE = Config.UpdateInterval.NONE;
        send("{'mem': 1000}");
        // Under the restored configuration, two outliers in a row index one anomaly, and the
        // return to 10 indexes a second.
        send("{'mem': 1000}");
        assertEquals(1, anomaliesIndexed("mem"));
        send("{'mem': 10}");
        assertEquals(2, anomaliesIndexed("mem"));

        // With the flag off, these three sends add two more anomalies, so the count goes from 2 to
        // 4.
        Config.ONLY_THRESHOLD_EXCEED = false;
        send("{'mem': 1000}");
        send("{'mem': 1000}");
        send("{'mem': 10}");
        assertEquals(4, anomaliesIndexed("mem"));
    }
}
