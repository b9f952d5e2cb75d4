package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Power;

import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * A user profile concept holding permission data: the applications and roles of the profile and the schemes it can
 * browse, propose in, review and publish.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(propOrder =
{ "application", "role", "browsed", "proposed", "reviewed", "published" })
public class Profile extends Concept
{
	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(Profile.class);

	public static final String guest = "guest";

	/**
	 * The list of authorized applications
	 */
	private LinkedList<String> applications;

	/**
	 * The list of authorized roles
	 */
	private LinkedList<String> roles;

	/**
	 * The highest power of this profile for each scheme.
	 */
	private HashMap<String, Power> schemeMaxPower = null;

	/**
	 * Schemes that can be browsed.
	 */
	private LinkedList<String> browsed;

	/**
	 * Schemes in which entries can be proposed.
	 */
	private LinkedList<String> proposed;

	/**
	 * Schemes in which entries can be reviewed.
	 */
	private LinkedList<String> reviewed;

	/**
	 * Schemes in which entries can be published.
	 */
	private LinkedList<String> published;

	public Profile()
	{

	}

	public Profile(ConceptScheme list)
	{
		super(list);
	}

	public static Profile getInstance(SkosManager skosManager, String aName)
	{
		Profile aConcept = null;
		ConceptScheme aScheme = skosManager.getProfiles();
		if (aScheme != null)
			aConcept = (Profile) aScheme.getConcept(aName);
		log.debug(aName + ", profile=" + aConcept);
		return aConcept;
	}

	/**
	 * @return the applications of this profile, or all applications defined in the manager if none is set
	 */
	@XmlTransient
	public LinkedList<String> getDefinedApplicationsList()
	{
		// Only a null list falls back to the manager. Once getApplication has created an empty
		// list, this returns that empty list.
		if (applications == null)
			return getInScheme().getManagerInstance().getDefinedApplicationsList();
		return applications;
	}

	/**
	 * @return the roles of this profile, or all roles defined in the manager if none is set
	 */
	@XmlTransient
	public LinkedList<String> getDefinedRolesList()
	{
		// Same rule as applications: only a null list falls back to the manager.
		if (roles == null)
			return getInScheme().getManagerInstance().getDefinedRolesList();
		return roles;
	}

	/**
	 * @return the proposable schemes plus the browsed ones not already in that list
	 */
	@XmlTransient
	public LinkedList<String> getBrowsedList()
	{
		// The lists nest: each one starts from the next stricter list (published, then reviewed,
		// then proposed) and appends its own schemes.
		LinkedList<String> result = getProposedList();
		if (browsed == null)
			return result;
		for (String aScheme : browsed)
		{
			if (result.contains(aScheme))
				continue;
			result.add(aScheme);
			// These calls write into the cached power map built by getPower().
			getPower().put(aScheme, Power.Read);
		}
		return result;
	}

	/**
	 * @return the reviewable schemes plus the proposed ones
	 */
	@XmlTransient
	public LinkedList<String> getProposedList()
	{
		LinkedList<String> result = getReviewedList();
		if (proposed == null)
			return result;
		for (String aScheme : proposed)
		{
			if (!result.contains(aScheme) && result.add(aScheme))
				getPower().put(aScheme, Power.Propose);
		}
		return result;
	}

	/**
	 * @return the publishable schemes plus the reviewed ones
	 */
	@XmlTransient
	public LinkedList<String> getReviewedList()
	{
		LinkedList<String> result = getPublishedList();
		if (reviewed == null)
			return result;
		for (String aScheme : reviewed)
		{
			if (!result.contains(aScheme) && result.add(aScheme))
				getPower().put(aScheme, Power.Review);
		}
		return result;
	}

	/**
	 * @return a new list of the publishable schemes
	 */
	@XmlTransient
	public LinkedList<String> getPublishedList()
	{
		LinkedList<String> result = new LinkedList<String>();
		if (published != null)
			result.addAll(published);
		return result;
	}

	@XmlTransient
	public synchronized HashMap<String, Power> getPower()
	{
		// Built once and cached, so later setters do not change it. Lists are applied from weakest
		// to strongest, so a scheme in several lists keeps the power of the last one applied.
		if (schemeMaxPower == null)
		{
			schemeMaxPower = new HashMap<String, Power>();
			if (browsed != null)
			{
				for (String aScheme : browsed)
					schemeMaxPower.put(aScheme, Power.Read);
			}
			if (proposed != null)
			{
				for (String aScheme : proposed)
					schemeMaxPower.put(aScheme, Power.Propose);
			}
			if (reviewed != null)
			{
				for (String aScheme : reviewed)
					schemeMaxPower.put(aScheme, Power.Review);
			}
			if (published != null)
			{
				for (String aScheme : published)
					schemeMaxPower.put(aScheme, Power.Publish);
			}
		}
		return schemeMaxPower;
	}

	public Power getPower(String schemeName)
	{
		return getPower().get(schemeName);
	}

	/**
	 * Test whether this profile has at least the needed power in a scheme.
	 * 
	 * @param powerNeeded
	 *        the power to use (propose...)
	 * @param schemeName
	 *        the scheme that is reached
	 * @return true if the profile power in that scheme is at least the needed one, false otherwise.
	 */
	public boolean hasPower(Power powerNeeded, String schemeName)
	{
		Power maxPow = getPower(schemeName);
		// A scheme that appears in no list gives no power at all.
		if (maxPow == null)
			return false;
		// Relies on Power constants being declared from weakest to strongest, so a higher ordinal
		// also grants the lower powers.
		if (maxPow.ordinal() >= powerNeeded.ordinal())
			return true;
		return false;
	}

	/**
	 * The applications of this profile
	 */
	public LinkedList<String> getApplication()
	{
		if (applications == null)
			applications = new LinkedList<String>();
		return applications;
	}

	public void setApplication(LinkedList<String> applications)
	{
		this.applications = applications;
	}

	/**
	 * The roles of this profile
	 */
	public LinkedList<String> getRole()
	{
		if (roles == null)
			roles = new LinkedList<String>();
		return roles;
	}

	public void setRole(LinkedList<String> roles)
	{
		this.roles = roles;
	}

	/**
	 * The schemes in which entries can be browsed
	 */
	public LinkedList<String> getBrowsed()
	{
		if (browsed == null)
			browsed = new LinkedList<String>();
		return browsed;
	}

	public void setBrowsed(LinkedList<String> browsed)
	{
		this.browsed = browsed;
	}

	/**
	 * The schemes in which entries can be proposed
	 */
	public LinkedList<String> getProposed()
	{
		if (proposed == null)
			proposed = new LinkedList<String>();
		return proposed;
	}

	public void setProposed(LinkedList<String> proposed)
	{
		this.proposed = proposed;
	}

	/**
	 * The schemes in which entries can be reviewed
	 */
	public LinkedList<String> getReviewed()
	{
		if (reviewed == null)
			reviewed = new LinkedList<String>();
		return reviewed;
	}

	public void setReviewed(LinkedList<String> reviewed)
	{
		this.reviewed = reviewed;
	}

	/**
	 * The schemes in which entries can be published
	 */
	public LinkedList<String> getPublished()
	{
		if (published == null)
			published = new LinkedList<String>();
		return published;
	}

	public void setPublished(LinkedList<String> published)
	{
		this.published = published;
	}

}
