package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;

import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.invariant.ConjugatedPiSystemsDetector;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.LonePairElectronChecker;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Partial charges of the atoms by the Gasteiger-Marsili method: sigma charges,
 * pi charges (Gasteiger PEPE) and their sum.
 */
public class ChargePlugin extends CalculatorPlugin {

    private static final List<String> TYPES = List.of("sigma", "pi", "total"); //NOI18N

    private String[] types = {"total"}; //NOI18N
    private int precision = 2;
    private double[][] charges;

    /**
     * @param params <tt>type</tt> (sigma, pi, total) and <tt>precision</tt>
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties params) throws PluginException {
        types = Chem.types(params, "total", TYPES); //NOI18N
        precision = (int) Chem.number(params, "precision", 2); //NOI18N
    }

    /**
     * Computes the charges.
     * @return false with the result message set if the method does not cover the molecule
     * @throws PluginException if the molecule cannot be prepared
     */
    public boolean run() throws PluginException {
        int n = molecule.getAtomCount();
        charges = new double[3][n];
        IAtomContainer sigma = Chem.prepare(molecule, true);
        try {
            IAtomContainer pi = sigma.clone();
            new GasteigerMarsiliPartialCharges().calculateCharges(sigma);
            new LonePairElectronChecker().saturate(pi);
            for (IAtomContainer system : ConjugatedPiSystemsDetector.detect(pi).atomContainers()) {
                piCharges(pi, system);
            }
            for (int i = 0; i < n; i++) {
                charges[0][i] = sigma.getAtom(i).getCharge();
                charges[2][i] = charges[0][i] + charges[1][i];
            }
        } catch (Exception e) {
            resultMessage = e.getMessage();
            return ok = false;
        }
        resultMessage = null;
        return ok = true;
    }

    /**
     * Sets the pi charges of a conjugated system by the PEPE method, run on the
     * system and its neighbours only: on a whole molecule the method
     * overweights systems beside aromatic rings.
     */
    private void piCharges(IAtomContainer ac, IAtomContainer system) throws CDKException {
        Set<IAtom> atoms = new LinkedHashSet<>();
        for (IAtom atom : system.atoms()) {
            atoms.add(atom);
            atoms.addAll(ac.getConnectedAtomsList(atom));
        }
        IAtomContainer sub = ac.getBuilder().newAtomContainer();
        for (IAtom atom : atoms) {
            sub.addAtom(atom);
            ac.getConnectedLonePairsList(atom).forEach(sub::addLonePair);
        }
        for (IBond bond : ac.bonds()) {
            if (atoms.contains(bond.getBegin()) && atoms.contains(bond.getEnd())) {
                sub.addBond(bond);
            }
        }
        new GasteigerPEPEPartialCharges().calculateCharges(sub);
        for (IAtom atom : system.atoms()) {
            int i = ac.indexOf(atom);
            if (i < charges[1].length) {
                charges[1][i] = atom.getCharge();
            }
        }
    }

    /**
     * @return the selected result types
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * @param type a result type
     * @return the atom count
     */
    public int getResultCount(Object type) {
        return charges[0].length;
    }

    /**
     * @param type a result type
     * @param index the atom index
     * @return the charge of that type at the atom
     */
    public Object getResult(Object type, int index) {
        return charges[TYPES.indexOf(type)][index];
    }

    /**
     * @param type a result type
     * @param index the atom index
     * @param result the charge
     * @return the charge with the set precision
     */
    public String getResultAsString(Object type, int index, Object result) {
        return Chem.format((Double) result, precision);
    }

    /**
     * @param index the atom index
     * @return the total charge of the atom
     */
    public Object getResult(int index) {
        return charges[2][index];
    }

    /**
     * @return 1: a fragment-wise result
     */
    public int getResultDomain() {
        return 1;
    }

    /**
     * @return false: a specific result is calculated on the fragment of its atom
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * @return true: the results are cached per worker
     */
    public boolean canRepeat() {
        return true;
    }
}
