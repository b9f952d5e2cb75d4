package be.ralvatix.skos.core;

import java.util.Iterator;
import java.util.LinkedList;

/** A list of count
 *
 */
public class CountList extends LinkedList< Count > {
	
	public final static long serialVersionUID=1;
	
	/** The index that matches any possible index, ie the default value.*/
	public final static String anyIndex="";
	
	/** Get the first value of a given index.<br/>
	 * Match on equality.<br/>
	 * If not found, match with anyIndex.<br/>
	 * If not found, return null.<br/>
	 */
	public Count getIndex(String index){
		if(size()<=0){
			return null;
		}
		for(Count x: this){
			if(x.getRole().equals(index)){
				return x;
			}
		}
		for(Count x: this){
			if(x.getRole().equals(anyIndex)){
				return x;
			}
		}
		return null;
	}
	
	/** Set the value associated to an index.<br/>
	 * if anIndex is null, use anyIndex instead.<br/>
	 * The index is trimmed.<br/>
	 * If an entry with that index already exists, it is updated.<br/>
	 * If an entry with a starting substring exists, it is updated.<br/>
	 * If no entry match that index, a new value is added.<br/>
	 * If aValue is null, no new entry is added; Entries that match that index receive a count==0. They are not removed, though.
	 */
	public void setIndex(String index, Count aValue){
		String anIndex = null;
		if(index==null){
			anIndex = anyIndex;
		}
		else{
			anIndex = index.trim();
		}
		// an entry of that very index goes before any entry that only starts with it
		boolean exact = false;
		for(Count aRef: this){
			exact = exact || aRef.getRole().equals(anIndex);
		}
		if(aValue== null){
			for(Count aRef: this){
				String entryIndex=aRef.getRole();
				if(entryIndex.equals(anIndex)){
					aRef.setCount(0);  //keep unknowns
					return;
				}
				else{
					if(!anyIndex.equals(anIndex) && !exact && entryIndex.startsWith(anIndex)){
						aRef.setCount(0);  //keep unknowns
						return;
					}
				}
			}
			return;
		}
		for(Count anEntry : this){
			String entryIndex=anEntry.getRole();
			if(entryIndex.equals(anIndex)){
				anEntry.setCount(aValue.getCount());
				anEntry.setCategory(aValue.getCategory());
				anEntry.setPure(aValue.isPure());
				return;
			}
			else{
				if(!anyIndex.equals(anIndex) && !exact && entryIndex.startsWith(anIndex)){
					anEntry.setCount(aValue.getCount());
					anEntry.setCategory(aValue.getCategory());
					anEntry.setPure(aValue.isPure());
					return;
				}
			}
		}
		Count newCount =new Count(aValue);
		// but force the role from the trimmed index
		newCount.setRole(anIndex);
		add(newCount);
	}

	public String toString(){
		StringBuffer result=new StringBuffer();
		result.append(size());
		result.append(" counts:[");
		for(Count aCount : this){
			result.append(aCount.toString());
			result.append(';');
		}
		return result.append(']').toString();
	}

}
