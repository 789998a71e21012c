package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * Produces an array of inputs, one from each sub-producer.
 */
public class CompositeInputProducer implements InputProducer {

    /** The sub-producers. */
    protected InputProducer[] inputProducers = null;

    /**
     * @param inputProducers the sub-producers
     */
    protected void setInputProducers(InputProducer[] inputProducers) {
        this.inputProducers = inputProducers;
    }

    /**
     * @return whether every sub-producer has a next input
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        for (int i = inputProducers.length - 1; i >= 0; i--) {
            if (!inputProducers[i].hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the array of the next inputs of the sub-producers
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        Object[] inputs = new Object[inputProducers.length];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = inputProducers[i].getNext();
        }
        return inputs;
    }
}
