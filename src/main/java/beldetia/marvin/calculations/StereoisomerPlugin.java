package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry.Conformation;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality.Stereo;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Enumerates the stereoisomers of a molecule: every configuration of its
 * tetrahedral centres and stereo double bonds, the stereo of the input
 * ignored, duplicates (e.g. meso forms) removed through the symmetries of
 * the molecule. The single result type is <tt>structures</tt> or <tt>count</tt>.
 */
public class StereoisomerPlugin extends CalculatorPlugin {

    private String type = "structures"; //NOI18N

    /** A SMILES unique to each stereoisomer to the isomer, in enumeration order. */
    private final Map<String, Molecule> isomers = new LinkedHashMap<>();

    /**
     * Sets the <tt>type</tt> parameter: <tt>structures</tt> or <tt>count</tt>.
     * @param params parameter name to value
     * @throws PluginException if the type is unknown
     */
    public void setParameters(Properties params) throws PluginException {
        type = params.getProperty("type", type); //NOI18N
        if (!type.equals("structures") && !type.equals("count")) { //NOI18N
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Enumerates the stereoisomers of the molecule.
     * @return true
     * @throws PluginException if the molecule cannot be handled by the CDK
     */
    public boolean run() throws PluginException {
        isomers.clear();
        IAtomContainer ac;
        try {
            ac = molecule.getAtomContainer().clone();
        } catch (CloneNotSupportedException e) {
            throw new PluginException(e);
        }
        ac.setStereoElements(new ArrayList<>());
        for (IAtom a : ac.atoms()) {
            a.setPoint2d(null);
            a.setPoint3d(null);
        }
        for (IBond b : ac.bonds()) {
            b.setStereo(IBond.Stereo.NONE);
        }
        List<IStereoElement> elems = new ArrayList<>();
        Stereocenters centres = Stereocenters.of(ac);
        Cycles.markRingAtomsAndBonds(ac);
        for (IBond b : ac.bonds()) {
            IBond b1 = otherBond(ac, b, b.getBegin(), centres);
            IBond b2 = otherBond(ac, b, b.getEnd(), centres);
            if (b.getOrder() == IBond.Order.DOUBLE && b1 != null && b2 != null
                    && Cycles.smallRingSize(b, 7) == 0) {
                elems.add(new DoubleBondStereochemistry(b, new IBond[] {b1, b2}, Conformation.OPPOSITE));
            }
        }
        // a centre with two equivalent ligands may be pseudo-asymmetric beside two true ones
        for (Stereocenters.Stereocenter kind : Stereocenters.Stereocenter.values()) {
            for (IAtom a : ac.atoms()) {
                int i = a.getIndex();
                if (centres.stereocenterType(i) == kind && kind != Stereocenters.Stereocenter.Non
                        && (kind != Stereocenters.Stereocenter.Potential || elems.size() > 1)
                        && centres.elementType(i) == Stereocenters.Type.Tetracoordinate) {
                    List<IAtom> nbrs = ac.getConnectedAtomsList(a);
                    if (nbrs.size() == 3) {
                        nbrs.add(a); // implicit hydrogen or lone pair
                    }
                    elems.add(new TetrahedralChirality(a, nbrs.toArray(new IAtom[4]), Stereo.CLOCKWISE));
                }
            }
        }
        // symmetries of the constitution: isomers mapped onto each other are one
        List<Map<IChemObject, IChemObject>> autos = new ArrayList<>();
        Pattern.findIdentical(ac).matchAll(ac).filter(p -> sameAtoms(ac, p)).toAtomBondMap().forEach(autos::add);
        SmilesGenerator sg = new SmilesGenerator(SmiFlavor.Stereo);
        try {
            for (long k = 0; k < 1L << elems.size(); k++) {
                String key = null;
                for (Map<IChemObject, IChemObject> auto : autos) {
                    List<IStereoElement> config = new ArrayList<>();
                    for (int j = 0; j < elems.size(); j++) {
                        elems.get(j).setConfigOrder(1 + (int) ((k >> j) & 1)); // left/right, opposite/together
                        config.add(elems.get(j).map(auto));
                    }
                    ac.setStereoElements(config);
                    String smiles = sg.create(ac); // in atom order, so equal for equal configurations
                    key = key == null || smiles.compareTo(key) < 0 ? smiles : key;
                }
                if (!isomers.containsKey(key)) {
                    ac.setStereoElements(elems);
                    isomers.put(key, new Molecule(ac.clone()));
                }
            }
        } catch (CDKException | CloneNotSupportedException e) {
            throw new PluginException(e);
        }
        return true;
    }

    /**
     * @return whether an automorphism keeps charges, isotopes and hydrogen counts
     */
    private static boolean sameAtoms(IAtomContainer ac, int[] p) {
        for (int i = 0; i < p.length; i++) {
            IAtom a = ac.getAtom(i);
            IAtom b = ac.getAtom(p[i]);
            if (!Objects.equals(a.getFormalCharge(), b.getFormalCharge())
                    || !Objects.equals(a.getMassNumber(), b.getMassNumber())
                    || !Objects.equals(a.getImplicitHydrogenCount(), b.getImplicitHydrogenCount())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a bond of a stereo double bond end other than the double bond, or null
     */
    private static IBond otherBond(IAtomContainer ac, IBond bond, IAtom end, Stereocenters centres) {
        int i = end.getIndex();
        if (!centres.isStereocenter(i) || centres.elementType(i) != Stereocenters.Type.Tricoordinate) {
            return null;
        }
        for (IBond b : ac.getConnectedBondsList(end)) {
            if (b != bond) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the result type given by the <tt>type</tt> parameter
     */
    public Object[] getResultTypes() {
        return new Object[] {type};
    }

    /**
     * @param type the result type
     * @return 1
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * @param type the result type
     * @param index not used
     * @return the number of stereoisomers, or their dot-joined SMILES
     */
    public Object getResult(Object type, int index) {
        return "count".equals(type) ? (Object) isomers.size() : String.join(".", isomers.keySet()); //NOI18N
    }

    /**
     * @param index not used
     * @return the number of stereoisomers, the single number of the enumeration
     */
    public Object getResult(int index) {
        return isomers.size();
    }

    /**
     * @return a new source over the stereoisomers
     */
    public PluginMDocSource getResultSource() {
        return new PluginMDocSource(new ArrayList<>(isomers.values()));
    }
}
