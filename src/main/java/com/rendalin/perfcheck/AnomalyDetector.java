/*
 * Contract that takes a metric name and an integer score and answers with a boolean.
 */
package com.rendalin.perfcheck;

interface AnomalyDetector {
    boolean detect(String metric, Integer score);
}
