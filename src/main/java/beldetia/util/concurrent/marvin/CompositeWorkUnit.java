package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Runs several work units on one input array and returns the array of
 * their results.
 */
public class CompositeWorkUnit implements WorkUnit {

    /** The sub-units. */
    protected WorkUnit[] workUnits;

    /**
     * @param workUnits the sub-units
     */
    public CompositeWorkUnit(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    /**
     * Hands the i-th input to the i-th unit.
     */
    public void setInput(Object input) throws ExecutionException {
        Object[] inputs = (Object[]) input;
        for (int i = 0; i < workUnits.length; i++) {
            workUnits[i].setInput(inputs[i]);
        }
    }

    /**
     * @return the array of the units' results
     */
    public Object call() throws Exception {
        Object[] results = new Object[workUnits.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = workUnits[i].call();
        }
        return results;
    }
}
