package be.ralvatix.skos.core;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum MetadataPropertyClass {
	CODE, URI,  // access to dereferrable URI 
	NAME, TEXT, NUMBER, DATE, EMAIL;
	
	/**
	 * List all types for a select list
	 * @return
	 */
	public static String list() {
		StringBuffer result = new StringBuffer();
		MetadataPropertyClass[] types = MetadataPropertyClass.values();
		for (int i = 0; i < types.length; i++) {
			MetadataPropertyClass aType = types[i];
			result.append(aType.toString());
			if (i + 1 < types.length)
				result.append(", ");
		}
			
		return result.toString();
	}
}
