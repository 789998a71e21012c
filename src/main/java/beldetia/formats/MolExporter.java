package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Writes molecules in a format: sdf, mol, smiles, smarts or mrv (one
 * Marvin XML document for the whole stream).
 */
public class MolExporter {

    private final OutputStream out;
    private final String format;
    private int count = 0;

    /**
     * @param out the stream
     * @param format the format
     * @throws IOException if the format is unknown
     */
    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = out;
        this.format = format.toLowerCase(Locale.ROOT);
        if (!Arrays.asList("sdf", "mol", "smiles", "smarts", "mrv").contains(this.format)) { //NOI18N
            throw new IOException("Unknown format: " + format);
        }
    }

    /**
     * Writes a molecule and flushes the stream.
     * @param mol the molecule
     * @throws IOException if it cannot be written
     */
    public void write(Molecule mol) throws IOException {
        String s;
        try {
            s = format(mol);
        } catch (Exception e) {
            throw new MolExportException("Cannot write molecule in " + format + ": " + e.getMessage(), e);
        }
        count++;
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String format(Molecule mol) throws Exception {
        IAtomContainer ac = mol.getAtomContainer();
        StringBuilder sb = new StringBuilder();
        switch (format) {
        case "smiles": //NOI18N
            return new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols).create(ac) + "\n"; //NOI18N
        case "smarts": //NOI18N
            return Smarts.generate(mol.isQuery() ? ac : QueryAtomContainer.create(ac, Expr.Type.ELEMENT,
                    Expr.Type.FORMAL_CHARGE, Expr.Type.TOTAL_H_COUNT, Expr.Type.IS_AROMATIC,
                    Expr.Type.ALIPHATIC_ORDER, Expr.Type.STEREOCHEMISTRY)).replaceAll("\\+0(?!\\d)", "") + "\n"; //NOI18N
        case "mrv": //NOI18N
            return mrv(mol, sb);
        default:
            StringWriter sw = new StringWriter();
            try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                w.write(ac);
            }
            sb.append(sw);
            if (format.equals("sdf")) { //NOI18N
                for (Map.Entry<String, String> e : mol.properties().entrySet()) {
                    sb.append("> <").append(e.getKey()).append(">\n").append(e.getValue()).append("\n\n"); //NOI18N
                }
                sb.append("$$$$\n"); //NOI18N
            }
            return sb.toString();
        }
    }

    private String mrv(Molecule mol, StringBuilder sb) {
        IAtomContainer ac = mol.getAtomContainer();
        if (count == 0) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n"); //NOI18N
        }
        sb.append("<MDocument><MChemicalStruct><molecule molID=\"m").append(count + 1).append("\">\n"); //NOI18N
        if (!mol.properties().isEmpty()) {
            sb.append("<propertyList>\n"); //NOI18N
            for (Map.Entry<String, String> e : mol.properties().entrySet()) {
                String k = esc(e.getKey());
                sb.append("<property dictRef=\"").append(k).append("\" title=\"").append(k) //NOI18N
                        .append("\"><scalar>").append(esc(e.getValue())).append("</scalar></property>\n"); //NOI18N
            }
            sb.append("</propertyList>\n"); //NOI18N
        }
        sb.append("<atomArray>\n"); //NOI18N
        for (IAtom a : ac.atoms()) {
            sb.append("<atom id=\"a").append(ac.indexOf(a) + 1).append("\" elementType=\"") //NOI18N
                    .append(esc(a.getSymbol())).append('"');
            if (a.getPoint2d() != null) {
                sb.append(String.format(Locale.ROOT, " x2=\"%.4f\" y2=\"%.4f\"", //NOI18N
                        a.getPoint2d().x, a.getPoint2d().y));
            }
            Integer q = a.getFormalCharge();
            if (q != null && q != 0) {
                sb.append(" formalCharge=\"").append(q).append('"'); //NOI18N
            }
            sb.append("/>\n"); //NOI18N
        }
        sb.append("</atomArray>\n<bondArray>\n"); //NOI18N
        for (IBond b : ac.bonds()) {
            IBond.Order o = b.getOrder();
            sb.append("<bond id=\"b").append(ac.indexOf(b) + 1).append("\" atomRefs2=\"a") //NOI18N
                    .append(ac.indexOf(b.getBegin()) + 1).append(" a").append(ac.indexOf(b.getEnd()) + 1) //NOI18N
                    .append("\" order=\"").append(o == null || o == IBond.Order.UNSET //NOI18N
                            ? "A" : String.valueOf(o.numeric())).append('"'); //NOI18N
            IBond.Display d = b.getDisplay();
            if (d == IBond.Display.WedgeBegin || d == IBond.Display.WedgedHashBegin) {
                sb.append("><bondStereo>").append(d == IBond.Display.WedgeBegin ? 'W' : 'H') //NOI18N
                        .append("</bondStereo></bond>\n"); //NOI18N
            } else {
                sb.append("/>\n"); //NOI18N
            }
        }
        return sb.append("</bondArray>\n</molecule></MChemicalStruct></MDocument>\n").toString(); //NOI18N
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") //NOI18N
                .replace("\"", "&quot;"); //NOI18N
    }

    /**
     * Finishes the output (the end of an MRV document).
     * @param mode 1 finishes and closes the stream, 2 finishes and flushes it
     * @throws IOException if it cannot be closed
     */
    public void close(int mode) throws IOException {
        if (format.equals("mrv") && count > 0) { //NOI18N
            out.write("</cml>\n".getBytes(StandardCharsets.UTF_8)); //NOI18N
        }
        count = 0;
        if (mode == 1) {
            out.close();
        } else {
            out.flush();
        }
    }

    /**
     * @return whether the format carries coordinates
     */
    public boolean isCleanable() {
        return !format.startsWith("sm"); //NOI18N
    }

    /**
     * @param mol the molecule
     * @param format the format
     * @return the molecule in that format (smiles and smarts without the
     *         line end)
     * @throws IOException if the format is unknown or the molecule cannot
     *         be written
     */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(bytes, format);
        exporter.write(mol);
        exporter.close(1);
        String s = bytes.toString(StandardCharsets.UTF_8);
        return exporter.format.startsWith("sm") ? s.trim() : s; //NOI18N
    }
}
