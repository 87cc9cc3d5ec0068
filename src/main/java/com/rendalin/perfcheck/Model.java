/*
 * Classifies a metric's recent integer series into one shape category and serializes the result as
 * a JSON document. computeModel stamps the current weekday and an "HH:00" hour label, then
 * createModel runs the shape tests in order and builds a Model whose representative value,
 * confidence and endpoints depend on the shape found. toJSONString and toJSONStringWithTimeStamp
 * emit the fields by string concatenation, adding an @timestamp only for COUNT intervals or
 * always, respectively.
 */
package com.rendalin.perfcheck;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class Model {

    private interface Cond {
        boolean checkCond(Integer x, Integer y);
    }

    /**
     * getIntValue fixes each constant's numeric code independently of declaration order, from 1
     * for Unknown to 17 for Merged; that code is what the JSON model field carries.
     */
    private enum ModelEnum {
        Unknown,
        Missing,
        Constant,
        ConstantAroundMedian,
        ConstantAroundMean,
        AlwaysDecreasing,
        Decreasing,
        AlwaysIncreasing,
        Increasing,
        Modal,
        BiModal,
        NegativeModal,
        UpPulse,
        DownPulse,
        Bounded,
        Range,
        Merged;
        public static int getIntValue(ModelEnum m) {
            switch (m) {
                case Unknown:
                    return 1;
                case Missing:
                    return 2;
                case Constant:
                    return 3;
                case ConstantAroundMedian:
                    return 4;
                case ConstantAroundMean:
                    return 5;
                case AlwaysDecreasing:
                    return 6;
                case Decreasing:
                    return 7;
                case AlwaysIncreasing:
                    return 8;
                case Increasing:
                    return 9;
                case Modal:
                    return 10;
                case BiModal:
                    return 11;
                case NegativeModal:
                    return 12;
                case UpPulse:
                    return 13;
                case DownPulse:
                    return 14;
                case Bounded:
                    return 15;
                case Range:
                    return 16;
                case Merged:
                    return 17;
                default:
                    return -1;
            }
        }
    }

    private ModelEnum modelType;
    private String id;
    private String metricName;
    private Config.UpdateInterval updateInterval;
    private String day;
    private String timeHour;
    /**
     * Derived from day by convertDayToOrder: 0 for MONDAY through 6 for SUNDAY, -1 for any other
     * text; the no-argument constructor sets 0 directly even though day is empty.
     */
    private Integer dayOrder;
    private int hour;
    private Integer start;
    private Integer rep;
    private double confidence;
    private int model;
    private Integer end;
    private int style;

    public Model() {
        modelType = ModelEnum.Unknown;
        id = "";
        metricName = "";
        updateInterval = Config.UpdateInterval.TIME_HOUR;
        day = "";
        dayOrder = 0;
        hour = 0;
        start = 0;
        rep = 0;
        confidence = 1.0;
        model = 0;
        end = 0;
        style = 0;
        timeHour = "";
    }

    public Model(Config.UpdateInterval updateInterval, String metricName, ModelEnum m, double conf, Integer rep, Integer start, Integer end,
                 Integer hour,
                 String day,
                 String timeHour) {
        modelType = m;
        // Hourly models get a repeatable id from metric, weekday and hour, e.g. cpu-MONDAY-14, so
        // the same slot yields the same id each time; other intervals append the current epoch
        // milliseconds instead.
        id = updateInterval == Config.UpdateInterval.TIME_HOUR ? (metricName + "-" + day + "-" + hour)
                : (metricName + "-" +day + "-" + System.currentTimeMillis());
        this.metricName = metricName;
        this.updateInterval = updateInterval;
        this.day = day;
        dayOrder = convertDayToOrder(day);
        this.hour = hour;
        this.start = start;
        this.rep = rep;
        confidence = conf;
        model = ModelEnum.getIntValue(m);
        this.end = end;
        style = 0;
        this.timeHour = timeHour;
    }

    private Integer convertDayToOrder(String day) {
        switch (day) {
            case "MONDAY":
                return 0;
            case "TUESDAY":
                return 1;
            case "WEDNESDAY":
                return 2;
            case "THURSDAY":
                return 3;
            case "FRIDAY":
                return 4;
            case "SATURDAY":
                return 5;
            case "SUNDAY":
                return 6;
            default:
                return -1;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Strings are inserted without escaping, hour is written as a quoted string while the other
     * numbers are bare, and a null start or end prints as null.
     */
    private String dataMembersToJSON() {
        return "\"metric\": " + "\"" + metricName + "\"," +
                "\"day\"" + ": " + "\"" + day + "\"," +
                "\"day_order\"" + ": " + dayOrder + "," +
                "\"time_hour\"" + ": " + "\"" + timeHour + "\"," +
                "\"hour\": " + "\"" + hour + "\"," +
                "\"start\": " + start + "," +
                "\"rep\": " + rep + "," +
                "\"confidence\": " + confidence + "," +
                "\"model\": " + model + "," +
                "\"end\": " + end + "," +
                "\"style\": " + style;
    }

    private String getTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The timestamp is formatted in UTC, whereas computeModel takes day and the HH:00 label
        // from the system default zone, so near midnight they can refer to different dates.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Timestamp(System.currentTimeMillis()));
    }

    public String toJSONStringWithTimeStamp() {
        return "{" +
                "\"@timestamp\": \"" + getTimeStamp() + "\"," + dataMembersToJSON() + "}";
    }

    public String toJSONString() {
        // Only models with the COUNT interval get an @timestamp here; toJSONStringWithTimeStamp
        // adds it regardless of interval.
        String timestamp = updateInterval == Config.UpdateInterval.COUNT ?
                "\"@timestamp\": \"" + getTimeStamp() + "\"," : "";
        return "{" + timestamp  + dataMembersToJSON() + "}";
    }

    private static String getTimeHourStamp() {
        // Truncates to the hour, e.g. 14:37 becomes "14:00".
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:00"));
    }

    /**
     * Counts adjacent (previous, current) pairs meeting cond, so n values give n - 1 pairs; e.g.
     * [5, 3, 3, 4] with x >= y counts (5,3) and (3,3), giving 2.
     */
    private static int pairsSatisfyingCond(List<Integer> series, Cond cond) {
        if (series.size() < 2) {
            return 0;
        }
        int satisfied = 0;
        for (int i=1; i < series.size(); i++) {
            if (cond.checkCond(series.get(i - 1), series.get(i))) {
                satisfied++;
            }
        }
        return satisfied;
    }

    private static boolean isConst(List<Integer> series) {
        // Empty and single-value series count as constant.
        if (series.size() < 2) {
            return true;
        }
        if (new HashSet<>(series).size() == 1) {
            return true;
        }
        return false;
    }

    private static boolean isAlwaysDecreasing(List<Integer> series) {
        return pairsSatisfyingCond(series, (x, y) -> x >= y) == series.size() - 1;
    }

    private static boolean isAlwaysIncreasing(List<Integer> series) {
        return pairsSatisfyingCond(series, (x, y) -> x <= y) == series.size() - 1;
    }

    /**
     * Needs a strict majority measured against the number of values rather than pairs: with [5, 3,
     * 3, 4], 2 > 4 / 2 fails, so neither Decreasing nor Increasing applies.
     */
    private static boolean isDecreasing(List<Integer> series) {
        return pairsSatisfyingCond(series, (x, y) -> x >= y) > series.size() / 2;
    }

    private static boolean isIncreasing(List<Integer> series) {
        return pairsSatisfyingCond(series, (x, y) -> x <= y) > series.size() / 2;
    }

    private static boolean isConstantAroundMean(List<Integer> series) {
        Integer mean = Utils.mean(series);
        float sum = 0;
        for (Integer s : series) {
            sum += (float)Math.abs(mean - s) / series.size();
        }
        // Averages the absolute deviation from Utils.mean, rounds it to an integer and compares
        // its ratio to the mean; e.g. mean 10 with rounded deviation 3 gives 0.3 < 0.75 and
        // passes. With mean 0, only a rounded deviation below the threshold passes.
        Integer rounded = Math.round(sum);
        return mean == 0 ? rounded < Config.CONSTANT_THRESHOLD : (float) rounded / mean < Config.CONSTANT_THRESHOLD;
    }

    private static boolean isConstantAroundMedian(List<Integer> series) {
        // Passes when the spread Utils.q3 minus Utils.q1 is below CONSTANT_THRESHOLD times the
        // median, e.g. under 15 for a median of 20 at the default 0.75.
        return Utils.q3(series) - Utils.q1(series) < Config.CONSTANT_THRESHOLD * (Utils.median(series));
    }

    /**
     * The checks run in the order below and the first match wins, so reordering them changes the
     * classification. rep takes the first sample for constant and decreasing shapes, the last for
     * increasing ones, and the mean or median for averaged ones. start and end are null for an
     * empty series and for Unknown.
     */
    private static Model createModel(String metricName, List<Integer> series, Integer hour, String day,
                                     Config.UpdateInterval updateInterval,
                                     String timeHour) {
        Integer start = series.size() != 0 ? series.get(0) : null;
        Integer end = series.size() != 0 ? series.get(series.size() - 1) : null;
        if (series.size() == 0) {
            return new Model(updateInterval, metricName, ModelEnum.Missing, 1.0, -1, start, end, hour, day, timeHour);
        } else if (isConst(series)) {
            return new Model(updateInterval, metricName, ModelEnum.Constant, 1.0, start, start, end, hour, day, timeHour);
        } else if (isConstantAroundMean(series)) {
            // Averaged shapes report 1 - CONSTANT_THRESHOLD as confidence, 0.25 with the default
            // 0.75.
            return new Model(updateInterval, metricName, ModelEnum.ConstantAroundMean, 1.0f - Config.CONSTANT_THRESHOLD, Utils.mean(series), start, end, hour, day, timeHour);
        } else if (isConstantAroundMedian(series)) {
            return new Model(updateInterval, metricName,  ModelEnum.ConstantAroundMedian, 1.0f - Config.CONSTANT_THRESHOLD, (int)Utils.median(series), start, end, hour, day, timeHour);
        } else if (isAlwaysDecreasing(series)) {
            return new Model(updateInterval, metricName, ModelEnum.AlwaysDecreasing, 1.0, start, start, end, hour, day, timeHour);
        } else if (isDecreasing(series)) {
            // Confidence divides matching pairs by the value count, so it stays below 1; e.g. [9,
            // 7, 8, 5, 4] has 3 non-increasing pairs out of 5 values, giving 0.6 once the earlier
            // tests fail.
            return new Model(updateInterval, metricName, ModelEnum.Decreasing, (double)pairsSatisfyingCond(series, (x, y) -> x >= y) / series.size(), start, start, end, hour, day, timeHour);
        } else if (isAlwaysIncreasing(series)) {
            return new Model(updateInterval, metricName, ModelEnum.AlwaysIncreasing, 1.0,  end, start, end, hour, day, timeHour);
        } else if (isIncreasing(series)) {
            return new Model(updateInterval, metricName, ModelEnum.Increasing, (double)pairsSatisfyingCond(series, (x, y) -> x <= y) / series.size(), end, start, end, hour, day, timeHour);
        } else {
            return new Model(updateInterval, metricName, ModelEnum.Unknown, 1.0, Utils.mean(series), null, null, hour, day, timeHour);
        }
    }

    /**
     * Uses the current weekday name, e.g. MONDAY, so classifying the same series on another day
     * gives a different day and id.
     */
    public static Model computeModel(String metricName, List<Integer> series, int hour, Config.UpdateInterval updateInterval) {
        String day = LocalDate.now().getDayOfWeek().name();
        return createModel(metricName, series, hour, day, updateInterval, getTimeHourStamp());
    }
}
