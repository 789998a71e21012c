/*
 * Takes its plugin from each input: setInput expects an Object array with the plugin at index 0
 * and the molecule at index 1. After a successful run the plugin itself is the result, and
 * failures are wrapped in PluginExecutionException naming that plugin.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

import java.util.concurrent.ExecutionException;

public class ReusablePluginWorkUnit extends PluginWorkUnit {
    public void setInput(Object input) throws ExecutionException {
        Object arr[] = (Object[])input;
        setPlugin((CalculatorPlugin)arr[0]);

        super.setInput(arr[1]);
    }

    public Object call() throws Exception {
        try {
            return super.call();
        } finally {
            // This runs after the failure path in super.call, so getWrapperException still sees
            // the plugin.
            setPlugin(null); // release the plugin after use
        }
    }

    public Object getResult() throws Exception {
        return plugin;
    }

    public Exception getWrapperException(Exception e) {
        return new PluginExecutionException(plugin, e);
    }
}
