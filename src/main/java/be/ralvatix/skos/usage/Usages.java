package be.ralvatix.skos.usage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Usages", propOrder = {
    "usage"
})
public class Usages {

    // With no annotation, FIELD access maps this list to repeated "usage" elements. It stays null
    // until it is read or unmarshalled.
    protected List<Usage> usage;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String application;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String role;
    // scheme is an NMTOKEN. Whitespace is trimmed and collapsed on reading, just like application
    // and role.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String scheme;
    // getType reports ABSOLUTE when this is unset, but the field stays null. A null field means
    // marshalling leaves the attribute out.
    @XmlAttribute
    protected ContributionType type;
    @XmlAttribute
    protected String last;
    // current is the only required attribute here. Like last, it is held as a free string with no
    // format check.
    @XmlAttribute(required = true)
    protected String current;

    /**
     * Gets the value of the usage property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the usage property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUsage().add(newItem);
     * </pre>
     * Objects of the following type(s) are allowed in the list
     * {@link Usage }
     */
    public List<Usage> getUsage() {
        // The list is created on first access, so callers never get null. Changes to it show up in
        // the marshalled XML.
        if (usage == null) {
            usage = new ArrayList<Usage>();
        }
        return this.usage;
    }

    /**
     * Gets the value of the application property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getApplication() {
        return application;
    }

    /**
     * Sets the value of the application property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setApplication(String value) {
        this.application = value;
    }

    /**
     * Gets the value of the role property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setRole(String value) {
        this.role = value;
    }

    /**
     * Gets the value of the scheme property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setScheme(String value) {
        this.scheme = value;
    }

    /**
     * Gets the value of the type property.
     * @return
     *     possible object is
     *     {@link ContributionType }
     */
    public ContributionType getType() {
        // Unset means ABSOLUTE. setType(null) brings back this default.
        if (type == null) {
            return ContributionType.ABSOLUTE;
        } else {
            return type;
        }
    }

    /**
     * Sets the value of the type property.
     * @param value
     *     allowed object is
     *     {@link ContributionType }
     */
    public void setType(ContributionType value) {
        this.type = value;
    }

    /**
     * Gets the value of the last property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getLast() {
        return last;
    }

    /**
     * Sets the value of the last property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setLast(String value) {
        this.last = value;
    }

    /**
     * Gets the value of the current property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getCurrent() {
        return current;
    }

    /**
     * Sets the value of the current property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setCurrent(String value) {
        this.current = value;
    }

}
