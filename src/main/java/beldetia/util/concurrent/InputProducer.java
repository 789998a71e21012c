package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Produces the inputs of the work units.
 */
public interface InputProducer {

    /**
     * @return whether there is a next input
     * @throws InterruptedException if interrupted
     * @throws ExecutionException if the next input cannot be made
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * @return the next input
     * @throws InterruptedException if interrupted
     * @throws ExecutionException if the next input cannot be made
     */
    Object getNext() throws InterruptedException, ExecutionException;
}
