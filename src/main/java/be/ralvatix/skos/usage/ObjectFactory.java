/*
 * JAXB registry whose factory methods create empty Usages, Usage, Title and Reference objects, and
 * wrap a Usages value as the root element named Usages with no namespace.
 */
package be.ralvatix.skos.usage;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI matches namespace = "" in the declaration below, so the root tag is
     * unqualified.
     */
    private final static QName _Usages_QNAME = new QName("", "Usages");

    public ObjectFactory() {
    }

    public Usages createUsages() {
        return new Usages();
    }

    public Usage createUsage() {
        return new Usage();
    }

    public Title createTitle() {
        return new Title();
    }

    public Reference createReference() {
        return new Reference();
    }

    @XmlElementDecl(namespace = "", name = "Usages")
    public JAXBElement<Usages> createUsages(Usages value) {
        return new JAXBElement<Usages>(_Usages_QNAME, Usages.class, null, value);
    }

}
