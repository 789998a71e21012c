package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A unit of work that a worker runs on one input at a time.
 */
public interface WorkUnit extends Callable<Object> {

    /**
     * Sets the input of the next {@link #call()}.
     * @param input the input
     * @throws ExecutionException if the input cannot be taken
     */
    void setInput(Object input) throws ExecutionException;
}
