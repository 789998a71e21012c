/*
 * Runs the plugin owned by a CalculatorPluginOutput and, after a successful run, returns that
 * output's cached results for the target molecule, passing on the cached flag.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPluginOutput;

public class DefaultPluginWorkUnit extends PluginWorkUnit {
    private CalculatorPluginOutput output = null;
    private boolean cached = true;

    public DefaultPluginWorkUnit(CalculatorPluginOutput output, boolean cached) {
        this.output = output;
        this.cached = cached;
        // The output must already hold its plugin, since the work unit takes it from there.
        setPlugin(output.getPlugin());
    }

    protected String getHeader() {
        return output.getHeader();
    }

    public Object getResult() throws Exception {
        return output.getCachedResults(target, cached);
    }
}
