/*
 * Checks that the concurrent processors return results in input order even when work units finish
 * out of order. A counting producer feeds integers to work units that double them after a varying
 * delay. The test starts each processor and drains it with hasNext/getNext before cleanup, for
 * both processor modes.
 */
package beldetia.util.concurrent;

import static org.junit.Assert.assertEquals;

import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConcurrentProcessorTest {

    private static List<Object> run(int mode, int count) throws Exception {
        // The producer yields 0 through count-1, so the expected result at position i is 2*i.
        InputProducer producer = new InputProducer() {
            private int next = 0;

            public boolean hasNext() {
                return next < count;
            }

            public Object getNext() {
                return next++;
            }
        };
        WorkUnitFactory factory = () -> new WorkUnit() {
            private int input;

            public void setInput(Object in) {
                input = (Integer) in;
            }

            public Object call() throws Exception {
                // The delay is (7*input)%5 ms: input 1 sleeps 2, input 2 sleeps 4, input 3 sleeps
                // 1, so input 3 can finish before input 2.
                Thread.sleep((input * 7) % 5); // later inputs may finish first
                return input * 2;
            }
        };
        ConcurrentProcessor processor = ConcurrentProcessors.create(mode, producer, factory);
        processor.start();
        List<Object> results = new ArrayList<>();
        while (processor.hasNext()) {
            results.add(processor.getNext());
        }
        // Cleanup runs only after every result has been drained.
        processor.cleanup();
        return results;
    }

    @Test
    public void resultsComeInInputOrder() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            List<Object> results = run(mode, 50);
            assertEquals(50, results.size());
            for (int i = 0; i < 50; i++) {
                assertEquals(2 * i, results.get(i));
            }
        }
        // An empty producer must end at once with no results rather than block.
        assertEquals(0, run(1, 0).size());
    }
}
