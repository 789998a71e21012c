package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * The output of the stereoisomer enumeration: the number of stereoisomers,
 * or the stereoisomers as dot-joined SMILES or written in the requested format.
 */
public class StereoisomerPluginOutput extends MultipleMoleculeOutput {

    /**
     * @param mol the input molecule
     * @return the result of the type given by the <tt>type</tt> parameter
     * @throws PluginException if the stereoisomers cannot be written
     */
    public String getResult(Molecule mol) throws PluginException {
        return getResult(mol, "count".equals(params.getProperty("type")) ? TYPE_COUNT : TYPE_STRUCTURES); //NOI18N
    }
}
