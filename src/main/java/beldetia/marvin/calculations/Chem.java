package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Helpers of the calculations: molecule preparation, SMARTS tables,
 * parameters and number format.
 */
final class Chem {

    private Chem() {
    }

    /**
     * Clones the molecule, perceives atom types, sets missing hydrogen counts,
     * rings and aromaticity. The first atoms of the clone are those of the
     * input, in their order.
     * @param mol the molecule, not modified
     * @param explicitH whether to add the implicit hydrogens as atoms (after the input atoms)
     * @return the prepared clone
     * @throws PluginException if the molecule cannot be prepared
     */
    static IAtomContainer prepare(Molecule mol, boolean explicitH) throws PluginException {
        try {
            IAtomContainer ac = mol.getAtomContainer().clone();
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            for (IAtom atom : ac.atoms()) {
                if (atom.getImplicitHydrogenCount() == null) {
                    CDKHydrogenAdder.getInstance(ac.getBuilder()).addImplicitHydrogens(ac);
                    break;
                }
            }
            if (explicitH) {
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
            }
            SmartsPattern.prepare(ac);
            return ac;
        } catch (CloneNotSupportedException | CDKException e) {
            throw new PluginException("Cannot prepare the molecule: " + e.getMessage());
        }
    }

    /**
     * Reads a table resource of this package: one row a line, fields split at
     * white space, empty lines and lines starting with '#' skipped.
     * @param name the resource name
     * @return the rows
     */
    static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Chem.class.getResourceAsStream(name), StandardCharsets.US_ASCII))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) { //NOI18N
                    rows.add(line.trim().split("\\s+")); //NOI18N
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /**
     * Finds the first pattern matching at each atom, matched by the first
     * atom of the pattern.
     * @param patterns the patterns in their order
     * @param ac a molecule prepared by {@link #prepare}
     * @return the pattern index per atom, -1 where none matches
     */
    static int[] firstMatches(List<SmartsPattern> patterns, IAtomContainer ac) {
        int[] hit = new int[ac.getAtomCount()];
        Arrays.fill(hit, -1);
        for (int p = 0; p < patterns.size(); p++) {
            for (int[] map : patterns.get(p).matchAll(ac)) {
                if (hit[map[0]] < 0) {
                    hit[map[0]] = p;
                }
            }
        }
        return hit;
    }

    /**
     * @param smarts a SMARTS string
     * @return its pattern, for molecules prepared by {@link #prepare}
     */
    static SmartsPattern pattern(String smarts) {
        return SmartsPattern.create(smarts).setPrepare(false);
    }

    /**
     * @param params the parameters
     * @param key the parameter name
     * @param def the default
     * @return the parameter as a number
     * @throws PluginException if it is not a number
     */
    static double number(Properties params, String key, double def) throws PluginException {
        String value = params.getProperty(key);
        try {
            return value == null ? def : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid " + key + ": " + value);
        }
    }

    /**
     * @param params the parameters
     * @param def the default type list
     * @param known the known types
     * @return the types of the comma-separated <tt>type</tt> parameter
     * @throws PluginException if a type is unknown
     */
    static String[] types(Properties params, String def, List<String> known) throws PluginException {
        String[] types = params.getProperty("type", def).split(","); //NOI18N
        for (String type : types) {
            if (!known.contains(type)) {
                throw new PluginException("Invalid type: " + type);
            }
        }
        return types;
    }

    /**
     * @param value a number
     * @param precision the number of fractional digits
     * @return the number written with that many fractional digits
     */
    static String format(double value, int precision) {
        String s = String.format(Locale.US, "%." + precision + "f", value); //NOI18N
        return s.matches("-[0.]+") ? s.substring(1) : s; //NOI18N
    }
}
