package beldetia.marvin.services;

import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A service argument computed for each molecule by an expression
 * <tt>calculation(argument)</tt>, e.g. <tt>logp()</tt> or <tt>charge(0)</tt>.
 */
public class ChemicalTermsArgument extends ServiceArgument {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*"); //NOI18N

    private final String expression;

    /** @param name name @param alias alias, or null @param type type @param expression expression */
    public ChemicalTermsArgument(String name, String alias, Class type, String expression) {
        super(name, alias, type, null);
        this.expression = expression;
    }

    /** @return the expression */
    public String getExpression() {
        return expression;
    }

    /**
     * Evaluates the expression by the calculation it names.
     * @param mol the molecule
     * @return the value, converted to the type of the argument
     * @throws Exception if the expression is invalid or the calculation fails
     */
    public Object evaluate(Molecule mol) throws Exception {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new ServiceException("Invalid expression: " + expression);
        }
        String arg = m.group(2).trim();
        double d = Calculator.getPluginSpecResult(m.group(1), mol, arg.isEmpty() ? null : arg);
        Class type = getType();
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf((int) Math.round(d));
        } else if (type == String.class) {
            return String.valueOf(d);
        }
        return Double.valueOf(d);
    }
}
