/*
 * Ingest processor that walks each incoming document, records every integer field under its dotted
 * path and tags it with outlier flags. In index mode, per-hour quartile and mean/stddev bounds are
 * read from two indices until a search answers. New values are scored against those bounds with
 * weighted IQR and 1.5-sigma tests, and the bounds are periodically recomputed from the collected
 * values, merged through an updater and written back along with per-metric models. In offline
 * mode, detection uses only quartiles of the values collected so far. Static Config fields drive
 * logging, weights, filters and update timing, and all per-instance state is shared across the
 * synchronized execute calls.
 */
package com.rendalin.perfcheck;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.ConfigurationUtils;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.search.SearchHit;
import org.locationtech.jts.util.Assert;

public final class PerfCheckProcessor extends AbstractProcessor {

    /**
     * Name returned by getType; the Factory also passes it when reading pipeline config.
     */
    public static final String TYPE = "perfcheck";
    /**
     * Environment variable holding a file path for the config; when unset, the bundled Config.json
     * classpath resource is read instead.
     */
    private static final String CONFIG_VAR = "PERFCHECK_CONFIG";

    /**
     * These four keys name the two numbers stored per metric: q1/q3 for the quartile table,
     * mean/std for the means table.
     */
    private static final String Q1 = "q1";
    private static final String Q3 = "q3";
    private static final String MEAN = "mean";
    private static final String STDDEV = "std";

    /**
     * Raw values per dotted metric path since the last update: appended by parseData, summarized
     * by the update methods, then cleared at the end of an update in execute.
     */
    private Map<String, List<Integer>> metricTable;

    /**
     * Bounds keyed by hour and metric; for this table first is q1 and second is q3.
     */
    private HourBoundsMap quartilesTable;
    /**
     * Same layout as quartilesTable, but first is the mean and second the standard deviation.
     */
    private HourBoundsMap meansTable;

    /**
     * Holds the value that opened an anomaly per metric under ONLY_THRESHOLD_EXCEED; a null entry
     * means the anomaly was closed.
     */
    private Map<String, Integer> lastAnomaly;
    /**
     * Number of anomalies indexed per metric, used only for the STATS log line.
     */
    private Map<String, Integer> anomaliesCount;

    /**
     * Metrics that already had an outlier in the current hour; execute clears it whenever the
     * clock hour changes.
     */
    private Set<String> metricsInCurrentHour;
    private final NodeClient client;

    private RestHighLevelClient rhlClient;

    /**
     * Selects online detection against stored tables (true) or offline detection against collected
     * values (false), and also gates periodic updates.
     */
    private boolean quartileFromIndex;

    private CorrelationParser correlationParser;
    private TrackedMetricsParser trackedMetricsParser;

    /**
     * Hour of day (0 to 23) last seen by execute; every table lookup and update is keyed by it.
     */
    private int lastHour;
    /**
     * Peak heap usage observed after any document, printed by execute.
     */
    private long maxMemory;

    private boolean tablesInitialized;

    /**
     * Documents processed since the last update ran; compared with Config.UPDATE_THRESHOLD by
     * shouldBeUpdated.
     */
    private int documentsSinceUpdate;
    private boolean fieldsLimitIncreased;

    /**
     * Builds an offline-mode processor; like the other constructor it parses correlations.conf and
     * calls Config.ParseConfig, which rewrites static settings shared by every instance.
     */
    PerfCheckProcessor(String tag, String description, NodeClient c) {
        super(tag, description);
        client = c;
        rhlClient = RestUtils.restHighLevelClient();
        this.metricTable = new HashMap<String, List<Integer>>();
        this.quartilesTable = new HourBoundsMap();
        this.meansTable = new HourBoundsMap();
        quartileFromIndex = false;
        documentsSinceUpdate = 0;
        this.anomaliesCount = new HashMap<>();
        this.correlationParser = new CorrelationParser();
        this.correlationParser.parse("correlations.conf");

        this.lastAnomaly = new HashMap<>();

        this.trackedMetricsParser = new TrackedMetricsParser();

        // The starting hour is captured here so that the first hour change is measured from
        // construction time.
        this.lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        this.metricsInCurrentHour = new HashSet<>();

        maxMemory = 0;
        tablesInitialized = false;
        fieldsLimitIncreased = false;
        Config.ParseConfig(readResourceFile(System.getenv(CONFIG_VAR), "Config.json"));
    }

    /**
     * Same setup as the constructor above, but the caller picks the mode; the Factory always
     * passes true.
     */
    PerfCheckProcessor(String tag, String description, NodeClient c, boolean quartileFromIndex) {
        super(tag, description);
        client = c;
        rhlClient = RestUtils.restHighLevelClient();
        this.metricTable = new HashMap<String, List<Integer>>();
        this.quartilesTable = new HourBoundsMap();
        this.meansTable = new HourBoundsMap();
        this.quartileFromIndex = quartileFromIndex;
        documentsSinceUpdate = 0;
        this.anomaliesCount = new HashMap<>();

        this.correlationParser = new CorrelationParser();
        this.correlationParser.parse("correlations.conf");

        this.lastAnomaly = new HashMap<>();

        this.trackedMetricsParser = new TrackedMetricsParser();

        this.lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        this.metricsInCurrentHour = new HashSet<>();

        this.maxMemory = 0;
        this.tablesInitialized = false;
        fieldsLimitIncreased = false;

        Config.ParseConfig(readResourceFile(System.getenv(CONFIG_VAR), "Config.json"));
    }

    /**
     * Returns the whole config text, with lines joined by newlines; the environment path wins,
     * otherwise the named classpath resource is read.
     */
    private String readResourceFile(final String envFileName, final String defaultFileName) {
        InputStreamReader input;
        if (envFileName != null) {
            input = readConfigFile(envFileName);
        } else {
            input = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream(defaultFileName));
        }

        // Prints null when the classpath default is used, since only the environment value is
        // shown.
        System.out.println("CONFIG " + envFileName);
        // try-with-resources closes the reader and its underlying stream; an IOException is
        // rethrown unchecked so the constructors need not declare it.
        try (BufferedReader reader = new BufferedReader(input)) {
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private InputStreamReader readConfigFile(final String path) {
        // Runs with the plugin's own permissions so a file path from the environment can be opened
        // under the security manager. A missing file fails the processor's construction.
        return AccessController.doPrivileged((PrivilegedAction<InputStreamReader>) () -> {
            try {
                return new InputStreamReader(new FileInputStream(path));
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException(CONFIG_VAR + " names no readable file: " + path, e);
            }
        });
    }

    /**
     * The &= does not short-circuit, so means are loaded even when the quartile document is
     * missing. isLoaded ends true only if both searches found a document, while a search that
     * merely finds nothing still ends loading. The log message then carries an empty exception
     * text.
     */
    private void initTables() {

        boolean isLoaded = false;
        String exceptionMessage = "";
        try {
            isLoaded = this.loadQuartiles();
            isLoaded &= this.loadMeans();
            quartilesTable.isIncluded(meansTable);
            meansTable.isIncluded(quartilesTable);
            // Only a search that answered ends loading; after an error the next document tries
            // again, so the stored bounds are not overwritten by local-only tables.
            tablesInitialized = true;
        } catch (Exception e) {
            exceptionMessage = e.toString();
        }
        if (!isLoaded && Config.LOG) {
            System.out.println("Could not initialize quartiles table " + exceptionMessage);
        } else if (Config.LOG) {
            System.out.println("TABLES initialized");
        }
    }

    /**
     * Searches the quartile index by its fixed id. Zero hits return false and leave the table
     * untouched. More than one hit throws, which makes initTables retry on the next document. A
     * single hit's source is loaded using the q1 and q3 keys.
     */
    private boolean loadQuartiles() throws Exception {
        SearchResponse sr = rhlClient.search(RestUtils.createSearchRequest(RestUtils.QUART_INDEX, RestUtils.QUART_ID), RequestOptions.DEFAULT);
        SearchHit[] hits = sr.getHits().getHits();
        if (hits.length == 0) {
            return false;
        } else if (hits.length > 1) {
            throw new Exception("There should be only one document describing quartiles.");
        }

        for (SearchHit hit : hits) {
            quartilesTable.loadFromSourceMap(hit.getSourceAsMap(), Q1, Q3);
        }

        if (Config.LOG) {
            quartilesTable.printEachEntry();
        }
        return true;
    }

    /**
     * Mirrors loadQuartiles for the means index, loading each metric's pair under the mean and std
     * keys.
     */
    private boolean loadMeans() throws Exception {
        SearchResponse sr = rhlClient.search(RestUtils.createSearchRequest(RestUtils.MEAN_INDEX, RestUtils.MEAN_ID), RequestOptions.DEFAULT);
        SearchHit[] hits = sr.getHits().getHits();
        if (hits.length == 0) {
            return false;
        } else if (hits.length > 1) {
            throw new Exception("There should be only one document describing quartiles.");
        }

        for (SearchHit hit : hits) {
            meansTable.loadFromSourceMap(hit.getSourceAsMap(), MEAN, STDDEV);
        }
        if (Config.LOG) {
            meansTable.printEachEntry();
        }
        return true;
    }

    /**
     * For each collected metric, computes q1 and q3 of the values gathered since the last update
     * and passes them with the current hour and the updater to the table, which combines them with
     * what it already holds.
     */
    private boolean updateQuartiles(MetricUpdater updater) {
        if (metricTable == null || quartilesTable == null) {
            return false;
        }

        for (Map.Entry<String, List<Integer>> field : metricTable.entrySet()) {
            String key = field.getKey();
            List<Integer> metricVals = field.getValue();
            int q1 = Utils.q1(metricVals);
            int q3 = Utils.q3(metricVals);
            // Equal nonzero quartiles mean the IQR is zero: with q1 = q3 = 50, any later value
            // other than 50 falls outside the fences in isAnomalyQuartiles.
            if (q1 == q3 && Config.LOG && q1 != 0) {
                System.out.println("QUARTS are same " + key + " " + q1 + " " + metricVals);
            }

            quartilesTable.update(lastHour, key, q1, q3, updater);
        }
        return true;
    }

    /**
     * Same pass as updateQuartiles, but stores each metric's mean and standard deviation.
     */
    private boolean updateMeans(MetricUpdater updater) {
        if (metricTable == null || meansTable == null) {
            return false;
        }
        for (Map.Entry<String, List<Integer>> field : metricTable.entrySet()) {
            String key = field.getKey();
            List<Integer> metricVals = field.getValue();
            int mean = Utils.mean(metricVals);
            int stddev = Utils.stddev(metricVals);

            meansTable.update(lastHour, key, mean, stddev, updater);
        }
        return true;

    }


    @Override
    public String getType() {
        return TYPE;
    }


    /**
     * Produces one line per metric such as "cpu: 1, 2, " with the trailing separator kept, in
     * HashMap iteration order.
     */
    String serializeMetricTable() {
        String res = "";
        for (Map.Entry<String, List<Integer>> field : metricTable.entrySet()) {
            res += field.getKey() + ": ";
            for (Integer v : field.getValue()) {
                res += v + ", ";
            }
            res += "\n";
        }

        return res;
    }

    /**
     * Recursive walk: nested maps extend the path, so {"cpu":{"load":5}} yields the metric
     * "cpu.load". Only Integer values are counted; longs, doubles, strings and lists are passed
     * over. Each value is appended to metricTable before the detector runs, so detection sees it
     * in the history. Iteration runs over a shallow copy because tags are put into the live map
     * during the loop, and changing a HashMap while iterating it would throw
     * ConcurrentModificationException.
     */
    void parseData(String actKey, Map<String, Object> data, AnomalyDetector detector) {

        Map<String, Object> dataCopy = new HashMap<>(data);
        for (Map.Entry<String, Object> field : dataCopy.entrySet()) {
            // Skips tag entries written by this method, so the isOutlier and isFirst flags are
            // never read back as metrics.
            if (field.getKey().contains("_tags")) {
                continue;
            }
            // At the top level the prefix is empty, which avoids a leading dot.
            String newKey = actKey.length() == 0 ? field.getKey() : actKey + "." + field.getKey();
            if (field.getValue() instanceof Map) {
                parseData(newKey, (Map<String, Object>) field.getValue(), detector);
            } else if (field.getValue() instanceof Integer) {
                if (!metricTable.containsKey(newKey)) {
                    metricTable.put(newKey, new ArrayList<>());
                }

                Integer actVal = (Integer) field.getValue();
                metricTable.get(newKey).add(actVal);
                boolean isOutlier = detector.detect(newKey, actVal);
                // isFirst is true only for a metric's first outlier in the current hour; passing
                // true records the metric, so later outliers in that hour get false, and
                // non-outliers never record anything.
                boolean isFirst = isOutlier ? isFirstInHour(newKey, true): false;
                if (isFirst && Config.LOG) {
                    System.out.println("FIRST in hour "+ metricsInCurrentHour);
                }
                
                // The tag key uses the local field name and sits beside the value in the same
                // nested map, for example "load_tags" inside "cpu".
                data.put(field.getKey() + "_tags", new HashMap<String, Boolean>() {{
                    put("isOutlier", isOutlier);
                    put("isFirst", isFirst);
                }});
            }
        }

        if (Config.LOG) {
            System.out.println("END PARSING");
        }
    }
    
    /**
     * Returns true when the metric has not yet been recorded this hour. With addIfFirst false it
     * only queries; detectors call it that way before parseData records the metric, so an indexed
     * anomaly is marked first when it opens the hour.
     */
    private boolean isFirstInHour(String metricName, boolean addIfFirst) {
        boolean res = metricsInCurrentHour.contains(metricName);
        if (!res && addIfFirst) {
            metricsInCurrentHour.add(metricName);
        }
        return !res;
    }

    /**
     * Builds {"metrics": [{"keyword": k,"values": {"q1":..,"q3":..}}, ...]}; the substring call
     * removes the comma after the last entry.
     */
    private String metricTableToJson() {
        if (Config.LOG) {
            System.out.println("STRING0 " + metricTable.keySet().size());
        }
        String s = "{\"metrics\": [";
        for (Map.Entry<String, List<Integer>> entry : metricTable.entrySet()) {
            s = s + "{\"keyword\": \"" + entry.getKey() + "\",";
            s = s + "\"values\": {";
            s = s + "\"q1\":" + Utils.q1(entry.getValue()) + ",";
            s = s + "\"q3\":" + Utils.q3(entry.getValue());
            s = s + "}},";
        }
        s = s.substring(0, s.length() - 1);
        s = s + "]}";

        if (Config.LOG) {
            System.out.println("STRING7 " + s);
        }

        return s;
    }

    /**
     * Builds {"k": {"key1":first,"key2":second}, ...}; for example cpu with (10, 20) and keys
     * q1/q3 gives {"cpu": {"q1":10,"q3":20}}.
     */
    private String tableToJson(Map<String, Pair> table, String key1, String key2) {
        if (Config.LOG) {
            System.out.println("STRING0 " + table.keySet().size());
        }
        String s = "{";
        for (Map.Entry<String, Pair> entry : table.entrySet()) {
            s = s + "\"" + entry.getKey() + "\": ";
            s = s + "{";
            s = s + "\"" + key1 + "\":" + entry.getValue().first + ",";
            s = s + "\"" + key2 + "\":" + entry.getValue().second;
            s = s + "},";
        }
        s = s.substring(0, s.length() - 1);
        s = s + "}";

        if (Config.LOG) {
            System.out.println("STRING7 " + s);
        }

        return s;
    }

    /**
     * True while an anomaly is open for the metric, meaning a stored value exists rather than a
     * missing or null entry.
     */
    private boolean wasAnomalyReported(final String metric) {
        return lastAnomaly.getOrDefault(metric, null) != null;
    }

    /**
     * With a minimum size of 1, at least two stored values (the current one included) are needed
     * before any test runs.
     */
    boolean detectAnomalyOffline(String metricName, Integer metricValue) {
        return detectAnomalyOffline(metricName, metricValue, Integer.valueOf(1));
    }

    /**
     * Applies the IQR test to the quartiles of all values collected for the metric. It returns
     * true only if the index request was submitted without throwing; the asynchronous outcome is
     * not awaited.
     */
    boolean detectAnomalyOffline(String metricName, Integer metricValue, Integer minMetricSize) {
        if (metricTable.containsKey(metricName) && metricTable.get(metricName).size() > minMetricSize.intValue()) {

            if (isAnomalyQuartiles(Utils.q1(metricTable.get(metricName)), Utils.q3(metricTable.get(metricName)), metricValue)) {
                if (Config.LOG) {
                    System.out.println("ANOMALY " + metricName + ": " + metricValue);
                }
                try {
                    rhlClient.indexAsync(RestUtils.createAnomIndexRequest(metricName, metricValue, this.isFirstInHour(metricName, false)),
                                         RequestOptions.DEFAULT, RestUtils.getActionListener());
                    return true;
                } catch (Exception e) {
                    if (Config.LOG) {
                        System.out.println("EXCEPTION " + e);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Online path. Both tables must agree on whether the metric exists for this hour; otherwise
     * the JTS Assert throws. Unknown metrics, correlated non-representatives and untracked metrics
     * are filtered out. The remainder receive a weighted score: for example, with WEIGHT_IQR 2,
     * WEIGHT_MEAN 1 and ANOMALY_SCORE 2, an IQR hit alone is enough, but a mean hit alone is not.
     */
    boolean detectAnomalyOnline(String metricName, Integer metricValue) {
        Assert.isTrue(meansTable.containsMetric(this.lastHour, metricName) == quartilesTable.containsMetric(this.lastHour, metricName));
        if (Config.LOG) {
            System.out.println("ANALYSING METRIC " + metricName + " " + metricValue + " " + metricTable.containsKey(metricName) + " " + quartilesTable.containsMetric(this.lastHour, metricName) + " " + meansTable.containsMetric(this.lastHour, metricName));
        }
        // When called from parseData this check passes, since the value was just appended.
        if (!metricTable.containsKey(metricName)) {
            return false;
        }

        if (!quartilesTable.containsMetric(this.lastHour, metricName)) {
            return false;
        }
        if (!meansTable.containsMetric(this.lastHour, metricName)) {
            return false;
        } else {
            if (Config.LOG) {
                System.out.println("FILTERING METRIC");
            }
            if (Config.CORRELATIONS && correlationParser.isCorrelated(metricName) && !correlationParser.getRepresentants().contains(metricName)) {
                if (Config.LOG) {
                    System.out.println("FILTERED BY CORRELATIONS");
                }
                return false;
            }

            if (Config.USE_TRACKED_METRICS && !trackedMetricsParser.isTracked(metricName)) {
                if (Config.LOG) {
                    System.out.println("FILTERED BY TRACKED METRICS");
                }
                return false;
            }

            int score = 0;

            if (Config.USE_IQR) {
                score += Config.WEIGHT_IQR * (isAnomalyQuartiles(quartilesTable.get(this.lastHour, metricName).first, quartilesTable.get(this.lastHour, metricName).second, metricValue) ? 1 : 0);
            }

            if (Config.USE_MEAN) {
                score += Config.WEIGHT_MEAN * (isAnomalyStddev(meansTable.get(this.lastHour, metricName).first, meansTable.get(this.lastHour, metricName).second, metricValue) ? 1 : 0);
            }
            if (Config.LOG) {
                System.out.println("EVALUATED SCORE: " + score);
            }
            // Without ONLY_THRESHOLD_EXCEED every anomalous value is indexed. With it, only the
            // value that opens a run is indexed; later anomalous values fall through, are still
            // returned as true, and do not replace the stored value.
            if (score >= Config.ANOMALY_SCORE
                    && !(Config.ONLY_THRESHOLD_EXCEED && wasAnomalyReported(metricName))) 
            {
                if (Config.LOG) {
                    System.out.println("ANOMALY " + metricName + ": " + metricValue + " " + metricName + " " + correlationParser.getGroupNumber(metricName) + " " + correlationParser.isCorrelated(metricName));
                }
                lastAnomaly.put(metricName, metricValue);
                try {
                    indexAnomaly(metricName, metricValue);
                } catch (Exception e) {
                    if (Config.LOG) {
                        System.out.println("EXCEPTION " + e);
                    }
                }

                return true;
            } else if (Config.ONLY_THRESHOLD_EXCEED && lastAnomaly.getOrDefault(metricName, null) != null && score < Config.ANOMALY_SCORE) {
                if (Config.LOG) {
                    System.out.println("ANOMALY1 " + metricName + ": " + lastAnomaly.get(metricName) + " " + metricName + " " + correlationParser.getGroupNumber(metricName) + " " + correlationParser.isCorrelated(metricName));
                }
                indexAnomaly(metricName, lastAnomaly.get(metricName));

                lastAnomaly.put(metricName, null);
            } else if (Config.LOG) {
                System.out.println("VALID " + metricName + " " + metricValue + " " + metricName + " " + correlationParser.getGroupNumber(metricName));
            }

            return score >= Config.ANOMALY_SCORE;
        }
    }

    /**
     * A missing entry starts at zero, so the first anomaly leaves a count of 1.
     */
    private void increaseAnomalyCount(String metricName) {
        if (!anomaliesCount.containsKey(metricName)) {
            anomaliesCount.put(metricName, 0);
        }
        anomaliesCount.replace(metricName, anomaliesCount.get(metricName).intValue() + 1);
    }

    /**
     * The count rises as soon as the request is submitted, before its response arrives. STATS
     * lists "name count" pairs in ascending count order, joined by semicolons.
     */
    private void indexAnomaly(String metricName, Integer metricValue) {
        rhlClient.indexAsync(RestUtils.createAnomIndexRequest(metricName, metricValue, this.isFirstInHour(metricName, false)),
                RequestOptions.DEFAULT, RestUtils.getActionListener());
        increaseAnomalyCount(metricName);

        String stat = anomaliesCount.entrySet().stream().sorted(Map.Entry.comparingByValue())
                        .map(entry -> entry.getKey() + " " + entry.getValue())
                        .collect(Collectors.joining(";"));

        if (Config.LOG) {
            System.out.println("STATS " + stat);
        }
    }

    /**
     * Tukey fences: with q1 = 10 and q3 = 20, the IQR is 10 and the fences are -5 and 35, so 36 is
     * anomalous and 35 is not. The assert only runs when assertions are enabled.
     */
    boolean isAnomalyQuartiles(int q1, int q3, int value) {
        assert q1 <= q3;
        int iqr = q3 - q1;

        return (q1 - 1.5 * iqr) > value || value > (q3 + 1.5 * iqr);
    }

    /**
     * Bounds are 1.5 standard deviations from the mean: with a mean of 100 and a stddev of 10 the
     * valid range is 85 to 115, so 84 and 116 are anomalous.
     */
    boolean isAnomalyStddev(int mean, int stddev, int value) {
        return (mean - 1.5 * stddev) > value || value
               > (mean + 1.5 * stddev);
    }

    /**
     * Uses the stored pair directly as the lower (first) and upper (second) bounds, with no IQR
     * scaling. A null map throws, while an empty map or a missing metric returns quietly. It
     * expects metricTable to hold values for the metric, because it logs that history.
     */
    void detectAnomalyIndex(String metricName, Integer metricValue, Map<String, Pair> metricToQuarts) throws Exception {
        if (metricToQuarts == null) {
            throw new Exception("No quartiles for metric talbe");
        } else if (metricToQuarts.isEmpty()) {
            return;
        }

        if (!metricToQuarts.containsKey(metricName)) {
            return;
        }

        Pair quarts = metricToQuarts.get(metricName);

        if (quarts.first.intValue() > metricValue.intValue() || metricValue.intValue() > quarts.second.intValue()) {
            String s = "";
            for (Integer x : metricTable.get(metricName)) {
                s += Integer.toString(x) + " ";
            }
            if (Config.LOG) {
                System.out.println("ANOMALY " + metricName + ": " + metricValue + " - " + s);
            }

            try {
                rhlClient.indexAsync(RestUtils.createAnomIndexRequest(metricName, metricValue, this.isFirstInHour(metricName, false)),
                        RequestOptions.DEFAULT, RestUtils.getActionListener());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the function that combines a fresh value with an old one according to
     * Config.UPDATE_METHOD. AVERAGE uses integer division, so old 10 and fresh 15 give 12.
     * WEIGHTED gives the old value UPDATE_WEIGHT times the weight of the fresh one. Any other
     * method returns null, with the assert enforced only when assertions are enabled.
     */
    private MetricUpdater getUpdater() {
        if (Config.UPDATE_METHOD == Config.UpdateMethods.MAX) {
            return (Integer fresh, Integer old) -> {
                return Math.max(old, fresh);
            };
        } else if (Config.UPDATE_METHOD == Config.UpdateMethods.MIN) {
            return (Integer fresh, Integer old) -> {
                return Math.min(old, fresh);
            };
        } else if (Config.UPDATE_METHOD == Config.UpdateMethods.AVERAGE) {
            return (Integer fresh, Integer old) -> {
                return (old + fresh) / 2;
            };
        } else if (Config.UPDATE_METHOD == Config.UpdateMethods.WEIGHTED) {
            return (Integer fresh, Integer old) -> {
                return (int) ((double) Config.UPDATE_WEIGHT * old + fresh) / (Config.UPDATE_WEIGHT + 1);
            };
        } else {
            assert (false);
            return null;
        }
    }

    /**
     * Hour-based cases fire on the first document whose clock hour differs from lastHour. execute
     * calls this before it moves lastHour forward, and the update that follows then writes under
     * the new hour. The learning variants fire only while LEARNING_ITEMS is nonzero.
     */
    private boolean shouldBeUpdated() {
        switch(Config.UPDATE_TYPE) {
            case TIME_HOUR: 
                return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != this.lastHour;
            case COUNT:
                // Fires on the first document after documentsSinceUpdate exceeds the threshold; it is
                // reset only when an update actually runs.
                return documentsSinceUpdate > Config.UPDATE_THRESHOLD;
            case NONE: 
                return false;
            case LEARNING_MESSAGES:
                return Config.LEARNING_ITEMS != 0 && documentsSinceUpdate > Config.UPDATE_THRESHOLD;
            case LEARNING_HOURS:
                if (Config.LOG) {
                    System.out.println("LEARNING HOURS " + Config.LEARNING_ITEMS + " " + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != this.lastHour));
                }
                return Config.LEARNING_ITEMS != 0 && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != this.lastHour);
            default: 
                assert (false);
                return false;
        }
    }

    /**
     * Raises the mapping field limit to 10000 on both bounds indices, because each metric becomes
     * an object with two subfields in the stored table documents. Both calls are asynchronous, and
     * the listener receives their results.
     */
    private void increaseFieldsLimit() {
        Settings settings = Settings.builder().put("index.mapping.total_fields.limit", 10000).build();
        rhlClient.indices().putSettingsAsync(new UpdateSettingsRequest(new String[] {RestUtils.MEAN_INDEX}).settings(settings), RequestOptions.DEFAULT, RestUtils.getGeneralActionListener());
        rhlClient.indices().putSettingsAsync(new UpdateSettingsRequest(new String[] {RestUtils.QUART_INDEX}).settings(settings), RequestOptions.DEFAULT, RestUtils.getGeneralActionListener());
    }

    @Override
    public synchronized IngestDocument execute(IngestDocument ingestDocument) {
        // The host runs one processor instance on several write threads; the tables are shared.
        if (!this.tablesInitialized) {
            // Tables are read from the indices until a search answers, then only updated locally.
            this.initTables();
        }

        // The increment comes before the check: with UPDATE_THRESHOLD 3, the fourth document after
        // a reset is the first one for which the count exceeds 3.
        documentsSinceUpdate++;
        boolean update = shouldBeUpdated();
        // LEARNING_ITEMS is a static shared counter that drops by one per document and never goes
        // below zero; shouldBeUpdated has already read it for this document.
        if (Config.UPDATE_TYPE == Config.UpdateInterval.LEARNING_MESSAGES) {
            Config.LEARNING_ITEMS = Config.LEARNING_ITEMS == 0 ? 0 : Config.LEARNING_ITEMS - 1;
        } 

        if (Config.LOG) {
            System.out.println("REMAINING learning messages " + Config.LEARNING_ITEMS);
        }

        // On an hour change the first-in-hour set restarts, and under LEARNING_HOURS the learning
        // counter drops once.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != this.lastHour) {
            this.lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            this.metricsInCurrentHour.clear();
            if (Config.UPDATE_TYPE == Config.UpdateInterval.LEARNING_HOURS) {
                Config.LEARNING_ITEMS = Config.LEARNING_ITEMS == 0 ? 0 : Config.LEARNING_ITEMS - 1;
            }
        }

        if (Config.LOG) {
            System.out.println("Document arrived " + documentsSinceUpdate);
        }

        // The detector lambda chosen here is called by parseData for every integer field.
        if (quartileFromIndex) {
            this.parseData("", ingestDocument.getSourceAndMetadata(), (String metric, Integer value) -> detectAnomalyOnline(metric, value));
        } else {
            this.parseData("", ingestDocument.getSourceAndMetadata(), (String metric, Integer value) -> detectAnomalyOffline(metric, value));
        }

        if (Config.LOG) {
            System.out.println("Should be updated " + update + " " + quartileFromIndex + " " + Config.UPDATE_TYPE + " " + Config.LEARNING_ITEMS);
        }

        // Updates happen only in index mode, so in offline mode metricTable and documentsSinceUpdate
        // are never reset and keep growing.
        if (update && quartileFromIndex) {
            // The counter resets only when an update runs, so COUNT mode restarts from this
            // document.
            this.documentsSinceUpdate = 0;

            if (Config.LOG) {
                System.out.println("Updating quartiles " + this.metricTable);
            }

            // Each table gets its own updater built from the same Config, so both are merged the
            // same way.
            this.updateQuartiles(getUpdater());
            this.updateMeans(getUpdater());

            // Checks that every collected metric now exists in both tables or in neither for this
            // hour; a mismatch throws from the JTS Assert.
            metricTable.forEach((k, v) -> Assert.isTrue(meansTable.containsMetric(this.lastHour, k) == quartilesTable.containsMetric(this.lastHour, k)));
            if (Config.LOG) {
                System.out.println("Updated locally" + quartilesTable + " " + meansTable);
            }

            try {
                // Both table writes are asynchronous; only exceptions raised while submitting them
                // are caught here.
                rhlClient.indexAsync(RestUtils.createQuartileWriteRequest(quartilesTable.tableToJson(Q1, Q3)), RequestOptions.DEFAULT, RestUtils.getActionListener());
                
                if (Config.LOG) {
                    System.out.println("Updated async quarts " + quartilesTable);
                }
                
                rhlClient.indexAsync(RestUtils.createMeansWriteRequest(meansTable.tableToJson(MEAN, STDDEV)), RequestOptions.DEFAULT, RestUtils.getActionListener());

                if (Config.LOG) {
                    System.out.println("Updated async means " + meansTable.tableToJson(MEAN, STDDEV));
                }
            } catch (Exception e) {
                if (Config.LOG) {
                    System.out.println("Update error 1 " + e);
                }
            }

            try {
                for (Map.Entry<String, List<Integer>> entry : metricTable.entrySet()) {
                    // One model per collected metric. The current copy goes to models-count under
                    // COUNT updates and to models otherwise, and a timestamped copy with the same
                    // id goes to models-history.
                    Model m = Model.computeModel(entry.getKey(), entry.getValue(), this.lastHour, Config.UPDATE_TYPE);

                    rhlClient.indexAsync(RestUtils.createModelRequest(m.toJSONString(), m.getId(), 
                    Config.UPDATE_TYPE == Config.UpdateInterval.COUNT ? "models-count" : "models"), RequestOptions.DEFAULT, RestUtils.getActionListener());
                    rhlClient.indexAsync(RestUtils.createModelRequest(m.toJSONStringWithTimeStamp(), m.getId(), "models-history"), RequestOptions.DEFAULT, RestUtils.getActionListener());
                }
                if (Config.LOG) {
                    System.out.println("Updated async models");
                }
            } catch (Exception e) {
                if (Config.LOG) {
                    System.out.println("Update error 2 " + e);
                }
            }

            try {
                // The flag limits the settings change to once per processor instance, and it is
                // set once the requests are submitted, whatever their outcome.
                if (!this.fieldsLimitIncreased) {
                    if (Config.LOG) {
                        System.out.println("Bounds increased");
                    }
                    this.increaseFieldsLimit();
                    this.fieldsLimitIncreased = true;
                }
            } catch (Exception e) {
                if (Config.LOG) {
                    System.out.println("Update error 3 " + e);
                }
            }
            
            // Collected values are dropped so the next period starts empty, while the tables keep
            // the merged bounds.
            this.metricTable.clear();
        
        } else if (Config.LOG) {
            System.out.println("Not Updated " + update + " " + quartileFromIndex);
        }

        // Records peak heap use; the print below runs whether or not Config.LOG is set.
        Runtime runtime = Runtime.getRuntime();
        long memory = runtime.totalMemory() - runtime.freeMemory();
        if (memory > maxMemory) {
            maxMemory = memory;
        }

        System.out.println("Actually used MEMORY " + maxMemory + " " + memory);
        return ingestDocument;

    }

    /**
     * Creates processors that share the node client supplied when the factory was built.
     */
    public static final class Factory implements Processor.Factory {

        NodeClient client;

        public Factory(NodeClient c) {
            client = c;
        }

        @Override
        public PerfCheckProcessor create(Map<String, Processor.Factory> registry, String processorTag, String description, Map<String, Object> config) throws Exception {
            // Requires a string "field" property in the processor config, so pipeline creation
            // fails without it.
            ConfigurationUtils.readStringProperty(PerfCheckProcessor.TYPE, processorTag, config, "field");

            // Always builds an index-mode processor, so pipelines created here use online
            // detection and periodic updates.
            return new PerfCheckProcessor(processorTag, description, client, true);
        }
    }
}
