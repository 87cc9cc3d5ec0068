/*
 * Parses the correlations-test.conf resource and checks the lookups. a and b share group 0, e is
 * in group 1, and an unknown name gets -1 and counts as uncorrelated.
 */
package com.rendalin.perfcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class CorrelationParserTest {

    @Test
    void groupsAreNumberedInFileOrderAndTheFirstMemberLineRepresentsEach() {
        CorrelationParser parser = new CorrelationParser();
        parser.parse("correlations-test.conf");
        assertEquals(0, parser.getGroupNumber("a"));
        assertEquals(0, parser.getGroupNumber("b"));
        assertEquals(1, parser.getGroupNumber("e"));
        assertEquals(-1, parser.getGroupNumber("x"));
        assertTrue(parser.isCorrelated("c"));
        assertFalse(parser.isCorrelated("x"));
        // Both sides become sets, so the order returned by getRepresentants does not matter.
        assertEquals(new HashSet<>(Arrays.asList("b", "d")), new HashSet<>(parser.getRepresentants()));
    }
}
