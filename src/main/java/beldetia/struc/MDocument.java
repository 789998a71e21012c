package beldetia.struc;

/**
 * A document holding one molecule.
 */
public class MDocument {

    private final Molecule molecule;

    /**
     * @param molecule the molecule of the document
     */
    public MDocument(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * @return the molecule of the document
     */
    public Molecule getMainMoleculeGraph() {
        return molecule;
    }
}
