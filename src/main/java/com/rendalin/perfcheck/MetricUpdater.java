/*
 * Combines a new integer with the stored one into a result.
 */
package com.rendalin.perfcheck;

interface MetricUpdater {
    Integer update(Integer newValue, Integer oldValue);
}
