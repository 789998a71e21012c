package beldetia.marvin.services;

import beldetia.struc.Molecule;

/**
 * A service argument computed by an expression.
 */
public class ChemicalTermsArgument extends ServiceArgument {

    /** @return expression */
    public String getExpression() {
        return null;
    }

    /**
     * @param mol molecule @return value
     * @throws Exception on failure
     */
    public Object evaluate(Molecule mol) throws Exception {
        return null;
    }
}
