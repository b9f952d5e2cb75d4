package be.ralvatix.skos.core;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index is <application>"\t"<role>
 */
public class SchemeUsageList extends LinkedList<SchemeUsage> {
	public static final long serialVersionUID = 1L;
	/** Used to access the object in the collection SchemeUsage */
	Map<String, SchemeUsage> usageMap = new ConcurrentHashMap<String, SchemeUsage>();
	/**
	 * @param application String
	 * @param aRole String
	 * @return SchemeUsage
	 */
	public SchemeUsage find(String application, String aRole) {
		if (application == null) {
			return null;
		}
		if (aRole == null) {
			return null;
		}
		return usageMap.get(application + '\t' + aRole);
	}
	/** Put a new SchemeUsage into a list of scheme usages for the scheme.
	 * If an old value exists for same application and same role, replace the propagated, change the count
	 * @param aRoleUsage role and count for application
	 */
	public boolean put(SchemeUsage aRoleUsage) {
		String application = aRoleUsage.getApplication();
		String aRole = aRoleUsage.getRole();
		SchemeUsage aUse = usageMap.get(application + '\t' + aRole);
		if (aUse != null) {
			// same scheme, an update of the count and the way it has been read is needed
			aUse.setPropagated(aRoleUsage.isPropagated());
			aUse.setSearchURL(aRoleUsage.getSearchURL());
			aUse.setPreviewURL(aRoleUsage.getPreviewURL());
			aUse.setCompleteURL(aRoleUsage.getCompleteURL());
			aUse.setHarvestURL(aRoleUsage.getHarvestURL());
			aUse.setHarvestFailure(aRoleUsage.getHarvestFailure());
			aUse.setHarvestCount(aRoleUsage.getHarvestCount());
			int currCount = aUse.getCount();
			int newCount = aRoleUsage.getCount();
			if (currCount != newCount) {
				aUse.setCount(newCount);
				return true;
			} else {
				return false;
			}
		} else {// not found an application to replace
			usageMap.put(application + '\t' + aRole, aRoleUsage);
			add(aRoleUsage);
			return true;
		}
	}
	/** Rebuild the index, using the information in the SchemeUsage
	 */
	public synchronized void index() {
		this.usageMap = new ConcurrentHashMap<String, SchemeUsage>();
		for (SchemeUsage schemeUsage : this) {
			String application = schemeUsage.getApplication();
			String aRole = schemeUsage.getRole();
			usageMap.put(application + '\t' + aRole, schemeUsage);
		}
	}
	/**
	 * @param application String
	 * @return LinkedList<SchemeUsage>
	 */
	public LinkedList<SchemeUsage> getApplicationUsage(String application) {
		LinkedList<SchemeUsage> result = new LinkedList<SchemeUsage>();
		for (SchemeUsage aUsage :  this) {
			if (aUsage.getApplication().equals(application))  {result.add(aUsage);}
		}
		return result;
	}
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(size());
		result.append("*SchemeUsage=[");
		for (SchemeUsage aSchemeUsage : this) {
			result.append(aSchemeUsage.toString());result.append(';');
		}
		return result.append(']').toString();
	}
}
