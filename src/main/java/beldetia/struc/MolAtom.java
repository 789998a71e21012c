package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

/**
 * A handle of an atom of a molecule.
 */
public class MolAtom {

    private final IAtom atom;

    /**
     * @param atom the CDK atom
     */
    public MolAtom(IAtom atom) {
        this.atom = atom;
    }

    /**
     * @return the CDK atom
     */
    public IAtom getCdkAtom() {
        return atom;
    }
}
