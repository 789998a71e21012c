/*
 * ExecutionException that also records which CalculatorPlugin failed, so a caller of a concurrent
 * run can tell which plugin raised the wrapped error.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

import java.util.concurrent.ExecutionException;

public class PluginExecutionException extends ExecutionException {
    private CalculatorPlugin plugin = null;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable e) {
        super(e);
        this.plugin = plugin;
    }

    public PluginExecutionException(CalculatorPlugin plugin, String message,
            Throwable e) {
        super(message, e);
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}
