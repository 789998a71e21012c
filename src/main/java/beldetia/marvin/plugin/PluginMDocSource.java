package beldetia.marvin.plugin;

import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * A document source over the result molecules of a plugin.
 */
public class PluginMDocSource implements MDocSource {

    private final List<Molecule> molecules;
    private int next = 0;

    /**
     * @param molecules the result molecules
     */
    public PluginMDocSource(List<Molecule> molecules) {
        this.molecules = molecules;
    }

    /**
     * @return the next result molecule in a document, or null at the end
     */
    public MDocument nextDoc() {
        return next < molecules.size() ? new MDocument(molecules.get(next++)) : null;
    }

    /**
     * @return the number of result molecules
     */
    public int getRecordCountMax() {
        return molecules.size();
    }
}
