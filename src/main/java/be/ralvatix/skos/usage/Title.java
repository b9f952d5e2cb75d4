/*
 * Holds the character data of a Title element, which JAXB binds to the value field.
 */
package be.ralvatix.skos.usage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The text of the name of a reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Title")
public class Title {

    /**
     * JAXB reads and writes this field directly, without the accessors.
     */
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
