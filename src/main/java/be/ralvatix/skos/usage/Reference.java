package be.ralvatix.skos.usage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference", propOrder = {
    "name"
})
public class Reference {

    // The only child element is required, and propOrder lists just this one. The remaining fields
    // are attributes, which take no order.
    @XmlElement(required = true)
    protected Title name;
    // CollapsedStringAdapter trims the value and collapses inner whitespace when reading, so
    // "about" comes in as a single token.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String about;
    // href is declared anyURI but is held as a plain string. It is not checked as a URI here.
    @XmlAttribute
    @XmlSchemaType(name = "anyURI")
    protected String href;

    /**
     * Gets the value of the name property.
     * @return
     *     possible object is
     *     {@link Title }
     */
    public Title getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * @param value
     *     allowed object is
     *     {@link Title }
     */
    public void setName(Title value) {
        this.name = value;
    }

    /**
     * Gets the value of the about property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getAbout() {
        return about;
    }

    /**
     * Sets the value of the about property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setAbout(String value) {
        this.about = value;
    }

    /**
     * Gets the value of the href property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setHref(String value) {
        this.href = value;
    }

}
