/*
 * Feeds 20000 keys with a heavily skewed distribution into a CountMinSketch built with 0.01 and
 * 0.001, then checks that no estimate falls below the true count and that more than nine in ten
 * keys are estimated exactly.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

class CountMinSketchTest {

    @Test
    void estimatesNeverFallBelowTrueCounts() {
        CountMinSketch sketch = new CountMinSketch(0.01, 0.001);
        Map<String, Integer> counts = new HashMap<>();
        Random random = new Random(11);
        for (int i = 0; i < 20000; i++) {
            // 2000 raised to a uniform fraction is log-uniform, truncated to 1..1999, so small
            // keys dominate; for example 0.5 gives "k44".
            String key = "k" + (int) Math.pow(2000, random.nextDouble());
            sketch.add(key);
            counts.merge(key, 1, Integer::sum);
        }
        int exact = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int estimate = sketch.estimate(e.getKey());
            assertTrue(estimate >= e.getValue(), e.getKey());
            if (estimate == e.getValue()) exact++;
        }
        // Integer division: with 1000 distinct keys, more than 900 must be exact.
        assertTrue(exact > counts.size() * 9 / 10, exact + " of " + counts.size());
    }
}
