/*
 * Stores a pair of integer bounds per hour and metric in a two-level map, and converts that table
 * to and from a JSON form. update merges fresh values into existing pairs through a MetricUpdater,
 * tableToJson writes the table with caller-chosen field names, and loadFromSourceMap reads a
 * parsed document back using the same names.
 */
package com.rendalin.perfcheck;

import java.util.HashMap;
import java.util.Map;

public class HourBoundsMap {
    private Map<Integer, Map<String, Pair>> map;

    public HourBoundsMap() {
        map = new HashMap<>();
    }

    public void putHourBounds(Integer hour, String metric, Pair bounds) {
        if (!map.containsKey(hour)) {
            map.put(hour, new HashMap<>());
        }
        map.get(hour).put(metric, bounds);
    }

    public boolean containsMetric(Integer hour, String metric) {
        if (map.containsKey(hour)) return map.get(hour).containsKey(metric);
        return false;
    }

    /**
     * Returns null when either the hour or the metric is absent.
     */
    public Pair get(Integer hour, String metric) {
        if (map.containsKey(hour)) return map.get(hour).get(metric);
        return null;
    }

    public void printEachEntry() {
        map.forEach((k,v) -> v.forEach((m, p) -> System.out.println("LOADED QUART MAP Entry " + k + " " + m + " " + p.first + " " + p.second)));
    }

    /**
     * The first values for an hour and metric are stored as given; later ones are combined
     * component-wise as updater.update(new, old), e.g. an updater returning the larger value turns
     * stored (5, 9) plus new (7, 8) into (7, 9).
     */
    public void update(Integer hour, String metric, Integer val1, Integer val2, MetricUpdater updater) {
        if (!map.containsKey(hour)) map.put(hour, new HashMap<>());
        if (!map.get(hour).containsKey(metric)) map.get(hour).put(metric, new Pair(val1, val2));
        else map.get(hour).put(metric, new Pair(updater.update(val1, map.get(hour).get(metric).first), updater.update(val2, map.get(hour).get(metric).second)));
    }

    /**
     * Checks only that every hour and metric key here also exists in m; the bound values are not
     * compared.
     */
    public boolean isIncluded(HourBoundsMap m) {
        for (Map.Entry<Integer, Map<String, Pair>> entry : map.entrySet()) {
            for (Map.Entry<String, Pair> nestedEntry : entry.getValue().entrySet()) {
                if (!m.containsMetric(entry.getKey(), nestedEntry.getKey())) return false;
            }
        }
        return true;
    }

    /**
     * Builds text such as {"3": {"cpu": {"low":1,"high":9}}} for key1 low and key2 high; keys are
     * not escaped, null bounds print as null, and an empty table gives {}.
     */
    public String tableToJson(String key1, String key2) {
        if (Config.LOG) {
            System.out.println("STRING0 " + map.keySet().size());
        }
        String s = "{";
        for (Map.Entry<Integer, Map<String, Pair>> entryHours : map.entrySet()) {
            s+= "\"" + entryHours.getKey() + "\": ";
            s+= "{";
            for (Map.Entry<String, Pair> entry : entryHours.getValue().entrySet()) {
                s+= "\"" + entry.getKey() + "\": ";
                s+= "{";
                s+="\"" + key1 + "\":" + entry.getValue().first + ",";
                s+="\"" + key2 + "\":" + entry.getValue().second;
                s+= "},";
            }
            // drop the trailing comma, if any entry was written
            if (s.endsWith(",")) s = s.substring(0, s.length() - 1);
            s+= "},";
        }
        // Removes the comma after the last hour block.
        if (s.endsWith(",")) s = s.substring(0, s.length() - 1);
        s+="}";
        if (Config.LOG) {
            System.out.println("STRING7 " + s);
        }
        return s;
    }

    /**
     * Outer keys must parse as hour integers and values must be nested maps, otherwise
     * NumberFormatException or ClassCastException is thrown; a bound missing under key1 or key2
     * becomes null in the Pair.
     */
    public void loadFromSourceMap(Map<String, Object> sourceAsMap, String key1, String key2) {
        if (Config.LOG) {
            System.out.println("SOURCE AS MAP " + sourceAsMap);
        }
        for (Map.Entry<String, Object> entry : sourceAsMap.entrySet()) {
            Map<String, Object> nestedMap = (Map<String, Object>) entry.getValue();
            for (Map.Entry<String, Object> metricToBounds : nestedMap.entrySet()) {
                Map<String, Integer> boundsMap = (Map<String, Integer>) metricToBounds.getValue();
                putHourBounds(Integer.parseInt(entry.getKey()),
                        metricToBounds.getKey(), new Pair(boundsMap.get(key1), boundsMap.get(key2)));
            }
        }
    }
}
