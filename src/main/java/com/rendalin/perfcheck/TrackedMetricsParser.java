/*
 * Loads tracked metric names once from the classpath resource tracked_metrics.conf and answers
 * exact-match lookups against them.
 */
package com.rendalin.perfcheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

public class TrackedMetricsParser {
  private Set<String> trackedMetrics = new HashSet<>();

  public TrackedMetricsParser() {

    try (BufferedReader in = new BufferedReader(
            new InputStreamReader(getClass().getClassLoader().getResourceAsStream("tracked_metrics.conf")))) {
      // Lines are stored verbatim with no trimming, so stray spaces or blank lines become entries
      // of their own.
      in.lines().forEach(line -> trackedMetrics.add(line));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (Config.LOG) System.out.println("LOADED TRACKED METRICS " + trackedMetrics);
  }

  public boolean isTracked(String metric) {
    return trackedMetrics.contains(metric);
  }

}
