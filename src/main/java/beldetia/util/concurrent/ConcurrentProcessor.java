package beldetia.util.concurrent;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs work units on worker threads over the inputs of a producer and
 * returns the results in input order. The work units are made at the start,
 * one per worker, and each is used by one worker at a time.
 */
public class ConcurrentProcessor {

    private final int workerCount;
    private final InputProducer producer;
    private final WorkUnitFactory factory;
    private final Queue<Future<Object>> pending = new ArrayDeque<>();
    private final BlockingQueue<WorkUnit> units = new LinkedBlockingQueue<>();
    private ExecutorService executor = null;

    /**
     * @param workerCount the number of worker threads
     * @param producer the input producer
     * @param factory the work unit factory
     */
    public ConcurrentProcessor(int workerCount, InputProducer producer, WorkUnitFactory factory) {
        this.workerCount = workerCount;
        this.producer = producer;
        this.factory = factory;
    }

    /**
     * Makes the work units and starts the workers on the first inputs.
     * @throws Exception if a work unit or an input cannot be made
     */
    public void start() throws Exception {
        for (int i = 0; i < workerCount; i++) {
            units.add(factory.createWorkUnit());
        }
        executor = Executors.newFixedThreadPool(workerCount);
        while (pending.size() < 2 * workerCount && submitNext()) {
        }
    }

    private boolean submitNext() throws InterruptedException, ExecutionException {
        if (!producer.hasNext()) {
            return false;
        }
        final Object input = producer.getNext();
        pending.add(executor.submit(() -> {
            WorkUnit unit = units.take();
            try {
                unit.setInput(input);
                return unit.call();
            } finally {
                units.add(unit);
            }
        }));
        return true;
    }

    /**
     * @return whether a result is still to come
     */
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    /**
     * Waits for the result of the next input and gives the worker a new input.
     * @return the result
     * @throws InterruptedException if interrupted
     * @throws ExecutionException if the work failed
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        Object result = pending.remove().get();
        submitNext();
        return result;
    }

    /**
     * Stops the workers.
     */
    public void cleanup() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
