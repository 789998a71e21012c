package beldetia.util.concurrent;

/**
 * Creates a work unit for each worker.
 */
public interface WorkUnitFactory {

    /**
     * @return a new work unit
     * @throws Exception if the unit cannot be created
     */
    WorkUnit createWorkUnit() throws Exception;
}
