/*
 * Adapts a CalculatorPlugin to the WorkUnit contract: setInput stores the target molecule and
 * prepares the plugin, then call runs the plugin and returns the subclass's getResult. setInput
 * must precede call on the same instance, as the two share the plugin, target and error fields.
 * Exceptions from preparation, from run or from getResult, and a false return from run, all become
 * a CalculatorPluginCachedResults with ok false, carrying the exception as given back by
 * getWrapperException.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

public abstract class PluginWorkUnit implements WorkUnit {
    protected CalculatorPlugin plugin = null;
    protected Molecule target = null;
    private Exception error = null;

    public PluginWorkUnit() {
    }

    public PluginWorkUnit(CalculatorPlugin plugin) {
        setPlugin(plugin);
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public void setInput(Object input) throws ExecutionException {
        // Clears any earlier failure so a reused unit does not report it again.
        error = null;
        // A non-Molecule input throws ClassCastException here, in setInput, rather than being held
        // for call.
        target = (Molecule)input;

        try {
            plugin.checkMolecule(target);
            plugin.setMolecule(target);
        } catch (Exception e) {
            // Catched in this.call()
            error = e;
        }
    }

    public Object call() throws Exception {
        try {
            if (error != null) {
                // plugin failed to be initialized for a given molecule.
                throw error;
            }
            // A false return becomes an exception carrying the plugin's result message.
            if (!plugin.run()) {
                throw new PluginException(plugin.getResultMessage());
            }
            return getResult();
        } catch (Exception e) {
            // return the failure as an unsuccessful cached result
            return new CalculatorPluginCachedResults(
                    getHeader(),        // header
                    null,               // result
                    null,               // resultMolecules
                    null,               // resultMolecule
                    null,               // resultMessage
                    null,               // remark
                    getWrapperException(e), // error
                    false);
        }
    }

    protected String getHeader() {
        return null;
    }

    /**
     * Hook for subclasses; the default passes the exception through unchanged.
     */
    public Exception getWrapperException(Exception e) {
        return e;
    }

    public abstract Object getResult() throws Exception;
}
