/*
 * Checks Utils statistics on lists given out of order, including what each method returns or
 * throws for an empty list.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

    private static final List<Integer> EVEN = Arrays.asList(4, 1, 3, 2, 8, 7, 6, 5);
    private static final List<Integer> ODD = Arrays.asList(7, 1, 3, 2, 6, 5, 4);
    private static final List<Integer> EMPTY = Collections.emptyList();

    @Test
    void quartiles() {
        // The lists are unsorted, so the expected quartiles are those of 1..8 and 1..7 in order.
        assertEquals(3, Utils.q1(EVEN));
        assertEquals(7, Utils.q3(EVEN));
        assertEquals(2, Utils.q1(ODD));
        assertEquals(7, Utils.q3(ODD));
        assertEquals(9, Utils.q3(Collections.singletonList(9)));
        assertThrows(IndexOutOfBoundsException.class, () -> Utils.q1(EMPTY));
    }

    @Test
    void meanMedianAndStddev() {
        // mean returns an int: 36 / 8 = 4.5 becomes 4, (1 + 2) / 2 becomes 1, and an empty list
        // gives Integer.MIN_VALUE.
        assertEquals(4, Utils.mean(EVEN));
        assertEquals(4, Utils.mean(ODD));
        assertEquals(1, Utils.mean(Arrays.asList(1, 2)));
        assertEquals(Integer.MIN_VALUE, Utils.mean(EMPTY));
        // The middle values 4 and 5 give 4.5. Double.MIN_VALUE is the smallest positive double,
        // not a negative number.
        assertEquals(4.5, Utils.median(EVEN));
        assertEquals(4.0, Utils.median(ODD));
        assertEquals(Double.MIN_VALUE, Utils.median(EMPTY));
        // The mean is 5, the squared deviations sum to 32, 32 / 8 = 4, and the square root of 4 is
        // 2.
        assertEquals(2, Utils.stddev(Arrays.asList(2, 4, 4, 4, 5, 5, 7, 9)));
    }
}
