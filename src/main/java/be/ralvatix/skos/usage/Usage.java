package be.ralvatix.skos.usage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Usage", propOrder = {
    "usageAndExample"
})
public class Usage {

    // Usage and Reference children share one list in document order. Each object's class picks its
    // tag, "usage" or "example", so other types cannot be marshalled. Usages can nest to any
    // depth.
    @XmlElements({
        @XmlElement(name = "usage", type = Usage.class),
        @XmlElement(name = "example", type = Reference.class)
    })
    protected List<Object> usageAndExample;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String application;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String role;
    // about and count are the only required attributes of a usage.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String about;
    // count is a required primitive. If the attribute is missing when reading, the value stays 0.
    @XmlAttribute(required = true)
    protected int count;
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String category;
    // pure is a Boolean so that an absent attribute can be told apart from false. A null value is
    // not written out.
    @XmlAttribute
    protected Boolean pure;

    /**
     * Gets the value of the usageAndExample property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the usageAndExample property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUsageAndExample().add(newItem);
     * </pre>
     * Objects of the following type(s) are allowed in the list
     * {@link Usage }
     * {@link Reference }
     */
    public List<Object> getUsageAndExample() {
        // The list is created on first access, so callers never get null. The returned list is the
        // one that gets marshalled.
        if (usageAndExample == null) {
            usageAndExample = new ArrayList<Object>();
        }
        return this.usageAndExample;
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
     * Gets the value of the count property.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     */
    public void setCount(int value) {
        this.count = value;
    }

    /**
     * Gets the value of the category property.
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets the value of the pure property, true when not set.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public boolean isPure() {
        // Absent means pure. setPure(null) brings back the default of true.
        if (pure == null) {
            return true;
        } else {
            return pure;
        }
    }

    /**
     * Sets the value of the pure property.
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setPure(Boolean value) {
        this.pure = value;
    }

}
