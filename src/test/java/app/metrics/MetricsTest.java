/*
 * Checks the values a new Metrics holds before anything is assigned, and that clone gives an
 * object whose six fields keep their values when the original's are overwritten.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetricsTest {

    @Test
    public void placeholdersUntilAssignedAndCloneCopiesEveryField() {
        Metrics metrics = new Metrics();
        assertEquals(-1, metrics.count);
        assertTrue(Double.isNaN(metrics.ratio));
        assertEquals("", metrics.tag);

        metrics.minValue = 1;
        metrics.maxValue = 9;
        metrics.count = 4;
        metrics.ratio = 0.5;
        metrics.tag = "t";
        metrics.description = "d";
        Metrics copy = metrics.clone();
        // Overwriting the original after cloning shows the copy keeps its own field values instead
        // of seeing the original's.
        metrics.minValue = metrics.maxValue = metrics.count = 0;
        metrics.ratio = 0;
        metrics.tag = metrics.description = "changed";

        assertEquals(1, copy.minValue);
        assertEquals(9, copy.maxValue);
        assertEquals(4, copy.count);
        assertEquals(0.5, copy.ratio, 0);
        assertEquals("t", copy.tag);
        assertEquals("d", copy.description);
    }
}
