/*
 * Writes a calculator plugin's set-of-molecules result either as a count or as the molecules
 * themselves. setParameters reads the "format" property, and setOutputStream builds a MolExporter
 * on the stream only when a format was read, so setParameters has to run first. getResult with
 * index TYPE_COUNT returns the record count; any other index drains the plugin's result source and
 * either writes each main molecule graph through the exporter or joins them into one dot-separated
 * SMILES or SMARTS string.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The base of all plugin output classes generating set-of-molecules
 * type output. Using the format parameter, this class can write molecular
 * results, otherwise it prints a global result (e.g. count).
 *
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    /**
     * Index values compared in getResult; only 0 selects the count, and every other index takes
     * the structures path.
     */
    public static int TYPE_COUNT = 0;
    public static int TYPE_STRUCTURES = 1;

    protected MolExporter exporter = null;

    private String format = null;

    /**
     *
     * The parameters for plugin are:<br>
     * format:    the format for molecular output
     */
    public void setParameters(Properties parameters) throws PluginException {
        super.setParameters(parameters);
        format = parameters.getProperty("format");
    }

    public boolean isMolecular() {
        return format != null;
    }

    public void setOutputStream(OutputStream os) throws IOException {
        if (format != null) {
            // With no format set, exporter stays null and getResult falls back to the concatenated
            // string.
            exporter = new MolExporter(os, format);
        }
    }

    public void close(int closeWhat) throws IOException {
        if (exporter != null) {
            exporter.close(closeWhat);
        }
    }

    protected void exportMolecule(Molecule mol) throws PluginException {
        // A molecule of dimension 0 gets 2D coordinates from clean(2, null) before writing, but
        // only when the exporter reports it can clean.
        if (exporter.isCleanable() && mol.getDim() == 0) {
            mol.clean(2, null);
        }
        try {
            exporter.write(mol);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    protected void exportMolecules(MDocSource source) throws PluginException {
        try {
            MDocument doc = null;
            // Reads until nextDoc returns null, so the source is consumed and a second call finds
            // it empty.
            while ((doc = source.nextDoc()) != null) {
                Molecule mol = doc.getMainMoleculeGraph();
                exportMolecule(mol);
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    protected String exportConcatenatedSMILES(MDocSource source) throws PluginException {
        try {
            StringBuffer sb = new StringBuffer();
            MDocument doc = null;
            while ((doc = source.nextDoc()) != null) {
                Molecule mol = doc.getMainMoleculeGraph();
                // The dot goes only between entries: three molecules A, B and C give "A.B.C", and
                // an empty source gives "".
                if (sb.length() > 0) {
                    sb.append(".");
                }
                // Query molecules are written as SMARTS, all others as SMILES.
                sb.append(mol.isQuery() ? mol.toFormat("smarts") : mol.toFormat("smiles"));
            }
            return new String(sb);
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    protected String getCountString() throws PluginException {
        // The count is the source's maximum record count, not the number of documents read.
        return String.valueOf(plugin.getResultSource().getRecordCountMax());
    }

    public String getResult(Molecule mol, int index) throws PluginException {
        if (isOK()) {
            if (index == TYPE_COUNT) {
                return getCountString();
            } else {
                PluginMDocSource source = plugin.getResultSource();
                // Molecules go to the stream, so the returned text is empty.
                if (exporter != null) {
                    exportMolecules(source);
                    return "";
                } else {
                    return exportConcatenatedSMILES(source);
                }
            }
        } else {
            // An unsuccessful calculation yields an empty string for either index.
            return "";
        }
    }

}
