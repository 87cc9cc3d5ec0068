/*
 * Loads metric correlation groups from a classpath text file and answers lookups about them. parse
 * walks the file with a three-state machine: a block's first line becomes a new numbered group,
 * the next line is skipped, and the remaining lines record per-metric correlation values, the
 * first of them naming the group's representative. Only parse fills the four maps, so the query
 * methods return empty or negative results until it has run.
 */
package com.rendalin.perfcheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CorrelationParser {
    /**
     * Group numbers are assigned 0, 1, 2 and so on in block order, so the highest key is the group
     * currently being filled.
     */
    private Map<Integer, List<String>> groupToMetrics;
    private Map<String, Integer> metricToGroup;
    private Map<String, Integer> metricToCorrelations;
    private Map<Integer, String> groupToRepresentant;

    private enum State {
        ParseGroup,
        SkipBreak,
        ParseMetric
    }

    CorrelationParser() {
        groupToMetrics = new HashMap<>();
        metricToGroup = new HashMap<>();
        metricToCorrelations = new HashMap<>();
        groupToRepresentant = new HashMap<>();
    }

    public Collection<String> getRepresentants() {
        return groupToRepresentant.values();
    }

    /**
     * Returns -1 for an unknown metric; because parseGroup overwrites entries, a metric listed in
     * several blocks maps to the last of them.
     */
    public int getGroupNumber(String metric) {
        if (!metricToGroup.containsKey(metric)) {
            if (Config.LOG) {
                System.out.println("NO METRIC " + metric);
            }
            return -1;
        }
        return metricToGroup.get(metric);
    }

    public boolean isCorrelated(String metric) {
        return metricToGroup.containsKey(metric);
    }

    void parse(String correlationsFile) {
        List<String> lines;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream(correlationsFile)))) {
            lines = in.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        State state = State.ParseGroup;
        // A blank line ends the block in any state, so consecutive blank lines are harmless and
        // the next non-blank line starts a new group.
        for (String line : lines) {
            if (line.length() == 0) {
                state = State.ParseGroup;
            } else if (state == State.ParseGroup) {
                parseGroup(line);
                state = State.SkipBreak;
            } else if (state == State.SkipBreak) {
                // Only checked when assertions are enabled; otherwise any line is skipped here.
                assert (line.contains("="));
                state = State.ParseMetric;
            } else if (state == State.ParseMetric) {
                String metricName = parseMetric(line);
                // The first metric line after the separator claims the representative slot of the
                // newest group; later lines in the block only add correlations.
                if (!groupToRepresentant.containsKey(Collections.max(groupToMetrics.keySet()))) {
                    groupToRepresentant.put(Collections.max(groupToMetrics.keySet()), metricName);
                }
            }
            else assert(false);
        }
        if (Config.LOG) {
            metricToGroup.forEach((k, v) -> System.out.println("MetricToGroup " + k + " " + v));
            groupToMetrics.forEach((k, v) -> System.out.println("GroupToMetrics " + k + " " + v));
            groupToRepresentant.forEach((k, v) -> System.out.println("MetricToRepresentant " + k + " " + v));
        }
    }

    void parseGroup(String line) {
        // Names are not trimmed, so "a, b" yields " b"; a line of only commas splits to an empty
        // array and adds no group.
        String [] splitted = line.split(",");
        if (splitted.length == 0) return;

        if (groupToMetrics.size() == 0) {
            groupToMetrics.put(0, new ArrayList<>());
        }
        else {
            Integer max = Collections.max(groupToMetrics.keySet());
            groupToMetrics.put(max + 1, new ArrayList<>());
        }

        Integer group = Collections.max(groupToMetrics.keySet());
        for (String metric : splitted) {
            groupToMetrics.get(group).add(metric);
            metricToGroup.put(metric, group);
        }
    }

    String parseMetric(String line) {
        String [] splitted = line.split(" ");
        assert(splitted.length == 2);
        assert(splitted[1].length() >= 3);
        // The second space-separated token loses its first and last character, e.g. "cpu (42)"
        // stores 42 for cpu; a non-numeric core throws NumberFormatException.
        Integer correlation = Integer.valueOf(splitted[1].substring(1, splitted[1].length() - 1));
        metricToCorrelations.put(splitted[0], correlation);
        return splitted[0];
    }

}
