package beldetia.calculator;

import beldetia.marvin.Calculator;
import beldetia.marvin.calculations.PKaPlugin;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.Properties;

/**
 * The <tt>majormicrospecies</tt> command: the major protonation form of the
 * molecule at a pH, from the acidic and basic sites of the <tt>pka</tt>
 * calculation.
 */
public class MajorMicrospeciesCommand extends CalculatorCommand {

    private static final CalculatorRunner.CalculatorParameter[] PARAMETERS = {
        new CalculatorRunner.CalculatorParameter("pH", "H", 2, "7.4", "pH of the microspecies"), //NOI18N
        new CalculatorRunner.CalculatorParameter("format", "f", 2, "smiles", //NOI18N
                "molecule format of the result"),
    };

    /** @return the group of the pka calculation */
    public String getGroup() {
        return "Protonation"; //NOI18N
    }

    /** @return the description */
    public String getDescription() {
        return "Major protonation form (microspecies) of the molecule at the given pH.";
    }

    /** @return pH and format */
    public CalculatorRunner.CalculatorParameter[] getParameters() {
        return PARAMETERS;
    }

    /** @return false: only the result molecules are written */
    public boolean needHeader() {
        return false;
    }

    /**
     * @param mol the input molecule, not modified
     * @param params <tt>pH</tt> and <tt>format</tt>
     * @return the major microspecies, written in the format
     * @throws Exception if the pH is not a number or the pKa calculation fails
     */
    public CalculatorFormatter.FormattedResult run(Molecule mol, Properties params) throws Exception {
        String value = params.getProperty("pH"); //NOI18N
        double pH;
        try {
            pH = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid pH: " + value);
        }
        IAtomContainer ac = AtomContainerManipulator.copyAndSuppressedHydrogens(mol.getAtomContainer());
        Molecule species = new Molecule(ac);
        PKaPlugin pka = new PKaPlugin();
        Calculator.runPlugin(pka, species);
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom atom = ac.getAtom(i);
            int shift = pka.getAcidicPKa(i) < pH && atom.getImplicitHydrogenCount() > 0 ? -1
                    : (pka.getBasicPKa(i) > pH ? 1 : 0);
            atom.setFormalCharge(atom.getFormalCharge() + shift);
            atom.setImplicitHydrogenCount(atom.getImplicitHydrogenCount() + shift);
        }
        return new CalculatorFormatter.FormattedResult("", params.getProperty("format"), //NOI18N
                new Molecule[] {species});
    }
}
