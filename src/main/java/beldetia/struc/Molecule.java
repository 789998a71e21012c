package beldetia.struc;

import beldetia.formats.MolExporter;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A molecule: a CDK atom container and its string properties (the SDF data
 * fields, in their order).
 */
public class Molecule {

    private IAtomContainer container;
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /**
     * Wraps an atom container.
     * @param container the CDK atom container
     */
    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    /**
     * @return the CDK atom container
     */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    /**
     * @return the dimension of the coordinates: 0 (none), 2 or 3
     */
    public int getDim() {
        if (container.getAtomCount() == 0) {
            return 0;
        }
        boolean all2d = true;
        boolean all3d = true;
        for (IAtom atom : container.atoms()) {
            all2d &= atom.getPoint2d() != null;
            all3d &= atom.getPoint3d() != null;
        }
        return all3d ? 3 : (all2d ? 2 : 0);
    }

    /**
     * Computes coordinates.
     * @param dim the dimension; 2 lays the molecule out in 2D
     * @param options not used
     */
    public void clean(int dim, String options) {
        if (dim != 2) {
            return;
        }
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(container);
        } catch (CDKException | RuntimeException e) {
            // a molecule that cannot be laid out keeps its coordinates
        }
    }

    /**
     * @param key the property name
     * @return the value, or null
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * @param key the property name
     * @param value the value; null removes the property
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * @return the properties in their order
     */
    public Map<String, String> properties() {
        return properties;
    }

    /**
     * @return whether the molecule holds query atoms
     */
    public boolean isQuery() {
        for (IAtom atom : container.atoms()) {
            if (atom instanceof IQueryAtom) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param format the format name, e.g. "smiles"
     * @return the molecule in that format
     * @throws IllegalArgumentException if it cannot be written in that format
     */
    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(this, format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the number of atoms
     */
    public int getAtomCount() {
        return container.getAtomCount();
    }

    /**
     * @return the number of disconnected fragments
     */
    public int getFragCount() {
        return fragments().getAtomContainerCount();
    }

    private IAtomContainerSet fragments() {
        return ConnectivityChecker.partitionIntoMolecules(container);
    }

    /**
     * @return a copy of the molecule with its properties
     */
    public Molecule cloneMoleculeWithDocument() {
        try {
            Molecule copy = new Molecule(container.clone());
            copy.properties.putAll(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param index the atom index
     * @return the atom
     */
    public MolAtom getAtom(int index) {
        return new MolAtom(container.getAtom(index));
    }

    /**
     * @param atom an atom
     * @return its index, or -1 if it is not in this molecule
     */
    public int indexOf(MolAtom atom) {
        return container.indexOf(atom.getCdkAtom());
    }

    /**
     * Fills a molecule with the fragment holding an atom; the fragment
     * shares the atoms of this molecule.
     * @param index the atom index
     * @param frag the molecule to fill
     */
    public void findFrag(int index, Molecule frag) {
        IAtom atom = container.getAtom(index);
        for (IAtomContainer part : fragments().atomContainers()) {
            if (part.contains(atom)) {
                frag.container = part;
                return;
            }
        }
    }
}
