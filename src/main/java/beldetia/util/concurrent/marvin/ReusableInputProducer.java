package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out pooled objects; makes a new one when the pool is empty.
 */
public abstract class ReusableInputProducer implements InputProducer {

    private final Deque<Object> pool = new ArrayDeque<>();

    /**
     * @param objs the first objects of the pool
     */
    public ReusableInputProducer(Object[] objs) {
        for (Object obj : objs) {
            pool.push(obj);
        }
    }

    /**
     * @return a new object for the pool
     */
    protected abstract Object createInput();

    /**
     * Takes an object back into the pool.
     * @param obj the object, ignored when null
     */
    public synchronized void reuse(Object obj) {
        if (obj != null) {
            pool.push(obj);
        }
    }

    /**
     * @return true: an object can always be given
     */
    public boolean hasNext() {
        return true;
    }

    /**
     * @return a pooled object, or a new one
     */
    public synchronized Object getNext() {
        return pool.isEmpty() ? createInput() : pool.pop();
    }
}
