package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * The base class of the calculations. A plugin gets its parameters, then for
 * each molecule {@link #checkMolecule}, {@link #setMolecule} and {@link #run}
 * are called, and the results are read by result type and index.
 */
public abstract class CalculatorPlugin {

    /** The molecule of the last {@link #setMolecule} call. */
    protected Molecule molecule = null;

    /** The message of the last run, or null. */
    protected String resultMessage = null;

    /** Whether the last run succeeded. */
    protected boolean ok = true;

    /**
     * Creates a plugin.
     * @param className the plugin class
     * @param jar the plugin jar in the <tt>plugins</tt> folder, or null
     * @return the plugin
     * @throws PluginException if the plugin cannot be created
     */
    public static CalculatorPlugin create(String className, String jar) throws PluginException {
        if (className == null) {
            throw new PluginException("No plugin class in: " + jar);
        }
        try {
            return (CalculatorPlugin) PluginManager.loadClass(className, jar)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new PluginException(e);
        }
    }

    /**
     * Loads a class with the class loader of this plugin.
     * @param name the class name
     * @return the class, or null when there is none
     */
    public Class loadClass(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Sets the parameters of the calculation. This implementation does nothing.
     * @param params parameter name to value
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties params) throws PluginException {
    }

    /**
     * Checks whether the molecule can be calculated. This implementation
     * refuses query molecules.
     * @param mol the molecule
     * @throws PluginException if the molecule cannot be calculated
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException("Query molecules are not supported.");
        }
    }

    /**
     * Sets the input molecule.
     * @param mol the molecule
     * @throws PluginException if the molecule cannot be set
     */
    public void setMolecule(Molecule mol) throws PluginException {
        molecule = mol;
    }

    /**
     * Runs the calculation on the molecule.
     * @return true on success
     * @throws PluginException if the calculation fails
     */
    public abstract boolean run() throws PluginException;

    /**
     * @return the result types
     */
    public abstract Object[] getResultTypes();

    /**
     * @param type a result type
     * @return its name
     */
    public String getTypeString(Object type) {
        return String.valueOf(type);
    }

    /**
     * @param type a result type
     * @return the number of results of that type
     */
    public abstract int getResultCount(Object type);

    /**
     * @param type a result type
     * @param index the result index
     * @return the result
     * @throws PluginException if there is no such result
     */
    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * @param type a result type
     * @param index the result index
     * @param result the result
     * @return the result as a string
     * @throws PluginException if the result cannot be written
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        return String.valueOf(result);
    }

    /**
     * Returns the main result at an atom, or the molecule value.
     * @param index the atom index
     * @return the result
     * @throws PluginException if there is no such result
     */
    public Object getResult(int index) throws PluginException {
        Object[] types = getResultTypes();
        return getResult(types[0], getResultCount(types[0]) > 1 ? index : 0);
    }

    /**
     * Returns a copy of the input structure with the results of each type
     * as its properties.
     * @return the result molecule
     * @throws PluginException if a result cannot be given
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule result = molecule.cloneMoleculeWithDocument();
        result.properties().clear();
        Object[] types = getResultTypes();
        for (int i = 0; i < types.length; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < getResultCount(types[i]); j++) {
                sb.append(j > 0 ? ";" : "").append(getResultAsString(types[i], j, getResult(types[i], j))); //NOI18N
            }
            result.setProperty(getTypeString(types[i]), sb.toString());
        }
        return result;
    }

    /**
     * @return the result molecules, or null if the plugin has none
     * @throws PluginException if the results cannot be given
     */
    public PluginMDocSource getResultSource() throws PluginException {
        return null;
    }

    /**
     * @return the result domain bits; bit 1 means fragment-wise input
     */
    public int getResultDomain() {
        return 0;
    }

    /**
     * @return whether the calculation handles several fragments itself
     */
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * @return whether one instance may run again before its results are read
     */
    public boolean canRepeat() {
        return false;
    }

    /**
     * @return whether several instances may run on worker threads
     */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    /**
     * @return whether the last run succeeded
     */
    public boolean isOK() {
        return ok;
    }

    /**
     * @return the message of the last run, or null
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * @return a remark on the last run, or null
     */
    public String getRemark() {
        return null;
    }
}
