/*
 * Statistics over integer lists; the quartile and median helpers sort a copy, so the caller's list
 * keeps its order.
 */
package com.rendalin.perfcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

  public static Integer mean(List<Integer> values){
    // Empty input gives Integer.MIN_VALUE; each value is divided by the size before adding, and
    // intValue truncates, so [1, 2] gives 1.5, then 1.
    if(values.size() == 0) return Integer.MIN_VALUE;

    Double sum = 0.0;

    for(Integer i : values){
      sum += (double) i.intValue() / values.size();
      if(Config.LOG) {
        if (sum < 0) {
          System.out.println("Negative sum in mean " +sum );
        }
      }
    }
    if(Config.LOG) {
      if(sum.intValue() < 0){
        System.out.println("Negative sum in means " + sum + " " + sum.intValue() + " " + values);
      }
    }

    return sum.intValue();
  }

  static Integer q1(List<Integer> values){
    // n is half the size rounded down; size 7 returns sorted index 1, size 8 index 2; empty input
    // makes get(0) throw.
    int n = values.size() % 2 == 0 ? values.size()/2 : (values.size()-1)/2;

    List<Integer> cp = new ArrayList<>();
    for(Integer i : values) cp.add(i);
    Collections.sort(cp);

    return cp.get(n/2);
  }

  static Integer q3(List<Integer> values){
    if(values.size() == 1) return values.get(0);

    int n = values.size() % 2 == 0 ? values.size()/2 : (values.size()-1)/2;

    List<Integer> cp = new ArrayList<>();
    for(Integer i : values) cp.add(i);
    Collections.sort(cp);

    // Math.max keeps the offset at least 1, so size 2 returns the larger value.
    return cp.get(cp.size() - Math.max(n/2,1));
  }

  static double median(List<Integer> values){
    if(values.size() == 0) return Double.MIN_VALUE;

    List<Integer> cp = new ArrayList<>();
    for(Integer i : values) cp.add(i);
    Collections.sort(cp);

    double median;

    if (cp.size() % 2 == 0) {
      median = ((double) cp.get(cp.size() / 2) + cp.get(cp.size() / 2 - 1)) / 2.0;
    } else
      median = cp.get(cp.size() / 2);

    return median;
  }

  public static Integer stddev(List<Integer> values){
    Integer mean = mean(values);
    double sum = 0;

    for(Integer i : values){
      // Uses the truncated mean and divides by n; [1, 2] gives mean 1, sum 0.5, result 0.
      double diff = i - mean;
      sum += diff * diff / values.size();
    }

    if(Config.LOG) {
      if ((int) Math.sqrt(sum) < 0){
        System.out.println("Negative sum in stddev " + sum + " " + (int)Math.sqrt(sum) + " " + values);
      }
    }

    return (int) Math.sqrt(sum);
  }

}
