package beldetia.util.concurrent;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs work units on worker threads over the inputs of a producer and
 * returns the results in input order. Each worker has its own work unit.
 */
public class ConcurrentProcessor {

    private final int workerCount;
    private final InputProducer producer;
    private final WorkUnitFactory factory;
    private final Queue<Future<Object>> pending = new ArrayDeque<>();
    private ExecutorService executor = null;
    private ThreadLocal<WorkUnit> units = null;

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
     * Starts the workers on the first inputs.
     * @throws InterruptedException if interrupted
     * @throws ExecutionException if an input cannot be made
     */
    public void start() throws InterruptedException, ExecutionException {
        executor = Executors.newFixedThreadPool(workerCount);
        units = new ThreadLocal<>();
        while (pending.size() < 2 * workerCount && submitNext()) {
        }
    }

    private boolean submitNext() throws InterruptedException, ExecutionException {
        if (!producer.hasNext()) {
            return false;
        }
        final Object input = producer.getNext();
        pending.add(executor.submit(() -> {
            WorkUnit unit = units.get();
            if (unit == null) {
                unit = factory.createWorkUnit();
                units.set(unit);
            }
            unit.setInput(input);
            return unit.call();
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
