package be.ralvatix.skos.usage;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How the counts of a Usages document contribute to the totals.
 */
@XmlType(name = "ContributionType")
@XmlEnum
public enum ContributionType {

    ABSOLUTE

}
