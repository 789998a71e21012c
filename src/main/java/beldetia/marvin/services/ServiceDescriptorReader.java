package beldetia.marvin.services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads service descriptors from XML: <tt>services</tt> holds <tt>service</tt> elements (attributes name, alias,
 * class, method) with a <tt>description</tt> and <tt>argument</tt> elements
 * (attributes name, alias, type, value).
 * An argument with an <tt>expression</tt> attribute (e.g. <tt>logp()</tt>) is
 * a {@link ChemicalTermsArgument}. A service that cannot be read is skipped
 * with a message on the error stream.
 */
public class ServiceDescriptorReader {

    private static final Map TYPES = Map.of("double", double.class, "int", int.class, //NOI18N
            "boolean", boolean.class); //NOI18N

    /**
     * @param in the XML stream
     * @return the descriptors ({@link ServiceDescriptor}); empty if the stream cannot be read
     */
    public List readServiceDescriptors(InputStream in) {
        List list = new ArrayList();
        NodeList services;
        try (InputStream is = in) {
            services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getElementsByTagName("service"); //NOI18N
        } catch (Exception e) {
            System.err.println("Could not read the services file: " + e.getMessage());
            return list;
        }
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            String name = s.getAttribute("name"); //NOI18N
            try {
                List args = new ArrayList();
                NodeList nl = s.getElementsByTagName("argument"); //NOI18N
                for (int j = 0; j < nl.getLength(); j++) {
                    args.add(readArgument((Element) nl.item(j)));
                }
                NodeList d = s.getElementsByTagName("description"); //NOI18N
                list.add(new ServiceDescriptor(name, attribute(s, "alias"), //NOI18N
                        d.getLength() > 0 ? d.item(0).getTextContent().trim() : "", //NOI18N
                        s.getAttribute("class"), s.getAttribute("method"), args)); //NOI18N
            } catch (IllegalArgumentException e) {
                System.err.println("Service " + name + " skipped: " + e.getMessage());
            }
        }
        return list;
    }

    private static ServiceArgument readArgument(Element a) {
        String typeName = a.getAttribute("type"); //NOI18N
        Class type = (Class) TYPES.get(typeName);
        try {
            type = (type == null) ? Class.forName(typeName) : type;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown type " + typeName);
        }
        String expression = attribute(a, "expression"); //NOI18N
        return (expression != null)
                ? new ChemicalTermsArgument(a.getAttribute("name"), attribute(a, "alias"), type, expression) //NOI18N
                : new ServiceArgument(a.getAttribute("name"), attribute(a, "alias"), type, //NOI18N
                        attribute(a, "value")); //NOI18N
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
