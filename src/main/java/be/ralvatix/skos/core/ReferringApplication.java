package be.ralvatix.skos.core;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An application with the counts of its references, per index (role).
 */

public class ReferringApplication
{
	/**
	 * the code of the application for which the number of references is kept
	 */
	private String application;

	/**
	 * The counts of references, one per index.
	 */
	private CountList counts;

	public ReferringApplication()
	{
	}

	public ReferringApplication(String application)
	{
		// Surrounding blanks are removed so that application codes compare equal.
		if (application == null)
			this.application = null;
		else
			this.application = application.trim();
	}

	public void addCount(String index, int referrals, String category, boolean pure)
	{
		for (Count aCount : getCount())
		{
			// An existing count for the index is replaced, not added to, and the categories are
			// merged.
			if (aCount.getRole().equals(index))
			{
				aCount.setCount(referrals);
				aCount.mergeCategory(new Count(index, referrals, category, pure));
				return;
			}
		}
		// A zero count never creates a new entry, but an existing entry set to zero stays in the
		// list.
		if (referrals == 0)
			return;
		// counts is non-null here because getCount() in the loop creates it.
		counts.add(new Count(index, referrals, category, pure));
	}

	public void addCount(Count newCount)
	{
		String index = newCount.getRole();
		for (Count aCount : getCount())
		{
			if (aCount.getRole().equals(index))
			{
				aCount.setCount(newCount.getCount());
				aCount.mergeCategory(newCount);
				return;
			}
		}
		if (newCount.getCount() == 0)
			return;
		counts.add(newCount);
	}

	/**
	 * Get the id of the application for which counts are stored here.
	 * 
	 * @return the application id.
	 */
	@XmlAttribute(required = true)
	public String getApplication()
	{
		return application;
	}

	/**
	 * The list of reference counts (per index).
	 * 
	 * @return the (maybe empty) list of counts
	 */
	public synchronized CountList getCount()
	{
		if (counts == null)
			counts = new CountList();
		return counts;
	}

	/**
	 * Get the count of the current application for an index.
	 * 
	 * @param index
	 *        an index as a reference of the current application
	 * @return the amount of items referred by the index, or 0 if there is none
	 */
	public int getCountCount(String index)
	{
		Count aCount = getCount(index);
		if (aCount == null)
			return 0;
		return aCount.getCount();
	}

	/**
	 * Get the count object corresponding to the given index in the current application.
	 * 
	 * @param index
	 *        an index as a reference of the current application
	 * @return the Count for that index, or null if not found
	 */
	public Count getCount(String index)
	{
		for (Count aCount : getCount())
		{
			if (aCount.getRole().equals(index))
				return aCount;
		}
		return null;
	}

	/**
	 * Get the total number of references by that application.
	 * <p>
	 * This is the maximum count over all indexes.
	 * 
	 * @return the maximum count, 0 if there is none.
	 */
	public int getTotal()
	{
		if (counts == null)
			return 0;
		int max = 0;
		for (Count aCount : counts)
		{
			// The total is the largest count over all indexes, not their sum: counts 3 and 5 give
			// 5.
			max = (max < aCount.getCount() ? aCount.getCount() : max);
		}
		return max;
	}

	/**
	 * @param application
	 *        the application id to set
	 */
	public void setApplication(String application)
	{
		if (application == null)
			this.application = null;
		else
			this.application = application.trim();
	}

	/**
	 * @param indexCount
	 *        the reference counts to set.
	 */
	public void setCount(CountList indexCount)
	{
		this.counts = indexCount;
	}

	/**
	 * Add the given counts to the current ones.
	 * 
	 * @param indexCount
	 *        the reference counts to add to the list.
	 * @return true if the given list was not empty
	 */
	public boolean putCount(CountList indexCount)
	{
		if (indexCount == null)
			return false;
		boolean modified = false;
		for (Count aCount : indexCount)
		{
			addCount(aCount);
			// Set for every given count, even one that only replaced a value or was a dropped
			// zero.
			modified = true;
		}
		return modified;
	}

	/**
	 * Get the category of the references for a given index.
	 * 
	 * @param index
	 *        the index (role) to find in the list of references of the current application.
	 * @return the category or null if there is no reference for the given index
	 */
	public String getCategory(String index)
	{
		for (Count aCount : getCount())
		{
			if (aCount.getRole().equals(index))
				return aCount.getCategory();
		}
		return null;
	}

	/**
	 * Get the pure mark of the references for a given index.
	 * 
	 * @param index
	 *        the index (role) to search.
	 * @return the pure mark, false if not found
	 */
	public boolean isPure(String index)
	{
		for (Count aCount : getCount())
		{
			if (aCount.getRole().equals(index))
				return aCount.isPure();
		}
		return false;
	}

	/**
	 * @return the application and its counts in a visible form.
	 */
	@Override
	public String toString()
	{
		return application + ": " + (counts == null ? "null" : counts.toString());
	}

}
