package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;

/**
 * Creates concurrent processors.
 */
public class ConcurrentProcessors {

    /**
     * @param mode 1 for one worker per CPU, 2 for a single worker
     * @param producer the input producer
     * @param factory the work unit factory
     * @return the processor
     */
    public static ConcurrentProcessor create(int mode, InputProducer producer, WorkUnitFactory factory) {
        int workers = mode == 1 ? Runtime.getRuntime().availableProcessors() : 1;
        return new ConcurrentProcessor(workers, producer, factory);
    }
}
