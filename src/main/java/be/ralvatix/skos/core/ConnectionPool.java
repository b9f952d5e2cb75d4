package be.ralvatix.skos.core;

import be.ralvatix.beans.Reflector;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/** A named pool of configuration properties, with substitution of {name} markups.
 */
abstract class ConnectionPool {
	
	private static Logger log = Logger.getLogger(ConnectionPool.class);
	
	protected static Map<String,ConnectionPool> openedPools=new HashMap<String,ConnectionPool>();
	
	/** "{" */
	public static final String substBeg = "{";
	
	/** "}" */
	public static final char substEnd = '}';
	
	/** A @ separates the key of a bag parameter from the
	basic property name. */ 
	public static final char mapKey = '@';
	
	/** The name selected for this connection pool */
	String name;
	
	/** Full set of properties as gathered from the config file. */
	Properties properties;
	
	/** Caches the maps that correspond to some properties. <br/>
	 * The index corresponds to the basic property name, and the values are Maps of (key, value) pairs.	*/
	Map<String,Map<String,String>> bagParam=new HashMap<String,Map<String,String>>();
		
    /**
     * Get a pointer to a named connection pool.
     */
    public static ConnectionPool getConnectionPool(final String name) {
		return openedPools.get(name);
	}

     /**
     * Assign a name to a connection pool.<br/>
     * The stored name is trimmed.
     */
    public void setName(final String nameToSet) {
        if (nameToSet == null) return;
        this.name = nameToSet.trim();
	    openedPools.put(this.name,this);
    }

    /**
     * Get the name of the connection pool.
     */
     public String getName() {
        return this.name;
    }

     /** Extract the key-value pairs represented by a parameter.<br/>
      * @param spec The parameters/properties that explicitly mention these key-value pairs
      * @return The Map of the key-value pairs or null. */ 
     abstract public Map < String, String > evalMap (  String spec) ;
     
     /** Return  the value of a property.<br/>
     * The name can be followed <em>with no intermediate spaces</em> by a @ and a key.<br/>
     * In such a case, the key itself may contain substitution markups like {/address.line[0].text()} and  the value of the parameter put into
     * the Properties property associated to the connection pool is  considered as a Map. <br/>
     * The result is then the value associated to the key in that Map.
     */
	 public String getValue(Object beanToReflect, String nameParam){
		int pIndir=nameParam.indexOf(mapKey);
		String key=null;
		if(pIndir>=0){
			key = nameParam.substring(pIndir+1);
			if(key !=null){
				key = Reflector.substitute(beanToReflect,key,null);
			}
			nameParam = nameParam.substring(0,pIndir);
		}
		String result=null;
		if(key!=null){
			Map<String,String> aMap=bagParam.get(nameParam);
			if(aMap==null){
				aMap= evalMap(properties.getProperty(nameParam));
				bagParam.put(nameParam,aMap);
			}
			if(aMap!=null){
				result =aMap.get(key);
			}
		}
		else{
			result = properties.getProperty(nameParam);
	     }
		return result;
	 }

     /** substitution of e.g. {something} by the value of the property something.
     * If no such substitution exists, {something} is let unchanged.
     * If a substitution generates a new substitution, the new substitution is not performed.
     * If something is void of length 0, the original markup is reproduced as is.<br/>
     */
 
     public String substitute(Object beanToReflect, String input){
    	if(input==null)
    		return null;
    	int fromIndex=0;
    	int i=0;
    	StringBuffer output=new StringBuffer();
    	while((i=input.indexOf(substBeg,fromIndex)) >=0){
    		 output.append(input.substring(fromIndex,i));
    		 fromIndex=i+1;
    		 int j=input.indexOf(substEnd,fromIndex);
    		 if(j<=i){
    			 //unbalanced {. May be undone later by e.g. Reflector.substitute(text,():
    			 output.append(substBeg);
    			 continue;
    		 }
    		 String nameParam=input.substring(i+1, j);
    		 if(nameParam.length()>0){
    			 String result = this.getValue(beanToReflect,nameParam);
    			 if(result==null){
    				//unknown key. May be undone later by e.g. Reflector.substitute(text,): 
    				 output.append(substBeg);
    				 output.append(nameParam);
    				 output.append(substEnd);
    			 }
    			 else{
    			     output.append(result);
    			 }
    		 }
    		 else{
    			 //unmeaningful markup. May be undone later by e.g. Reflector.substitute(text,): 
				 output.append(substBeg);
				 output.append(substEnd);
    		 }
    		 fromIndex=j+1;
    	}
	    output.append(input.substring(fromIndex));
    	return output.toString();
     }


}
