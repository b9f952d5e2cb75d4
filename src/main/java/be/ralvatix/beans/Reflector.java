package be.ralvatix.beans;

import be.ralvatix.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Replacement patterns for string constants
 */
public class Reflector {
	public static final char substBeg = '[';
	public static final char substEnd = ']';
	
	private static Logger log = Logger.getLogger(Reflector.class);
	
	/**
	 * Calls the getter of fieldName on the bean.
	 * When a language is given, the getter taking a language String is tried first,
	 * because not all objects have a getter by language.
	 * If it is missing or returns null, the getter without parameters is used.
	 * @param bean
	 * @param fieldName
	 * @param userLanguage
	 * @return the value as a string, or null
	 */
	@SuppressWarnings("rawtypes")
	public static String getBeanField(Object bean, String fieldName, String userLanguage) {
		String value = null;
		// "[]" names no field
		if (fieldName.isEmpty()) return null;
		Class<?> beanClass = bean.getClass();
		
		//compute the name of the getter
		String methodName = new StringBuilder ("get").
				append(fieldName.substring(0,1).toUpperCase()).
				append(fieldName.substring(1)).toString();
		Method beanMethod = null;
		//first try to get text for specified language
		if (userLanguage != null)
		try {
			Class[] parameterTypes = {String.class};
			beanMethod = beanClass.getMethod(methodName, parameterTypes);
			
			Object[] arguments = {userLanguage};
			Object result = beanMethod.invoke(bean, arguments);
			if (result != null)
				value = String.valueOf(result);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
		}
			
		//no language specific getter, or no value for language: try default getter
		if (beanMethod == null || value == null)
		try {
			beanMethod = beanClass.getMethod(methodName, null);
			Object result = beanMethod.invoke(bean, null);
			if (result != null) value = String.valueOf(result);
		} catch (IllegalAccessException e) {
			log.debug( new StringBuilder(e.toString()).
					append(" with ").append(fieldName).append(" in ").
					append(bean.toString()).toString());
		} catch (InvocationTargetException e) {
			log.debug( new StringBuilder(e.toString()).
					append(" with ").append(fieldName).append(" in ").
					append(bean.toString()).toString());
		} catch (NoSuchMethodException e) {
			log.debug( new StringBuilder(e.toString()).
					append(" with ").append(fieldName).append(" in ").
					append(bean.toString()).toString());
		}
		return value;
	}
	
	
	/**
	 * Replace all substitution strings [fieldName] in the input string
	 * by the value of the correspondent getter from the current bean.
	 * @param bean
	 * @param input
	 * @param userLanguage is needed for getters by language
	 * @return
	 */
	public static String substitute(Object bean, String input, String userLanguage) {
		int fromIndex = 0;
		int i = 0;
		StringBuffer output = new StringBuffer();
		//at least one beginning substitution character is found
		while ((i = input.indexOf(substBeg, fromIndex)) >= 0) {
			output.append(input.substring(fromIndex, i)); //text before the [
			fromIndex = i+1;
			int j = input.indexOf(substEnd, fromIndex); //find the closing ]
			if (j > i) {
				//param contains the name of the parameter without the substitution characters []
				String nameParam = input.substring(i+1, j);
				if (nameParam.length() > 0) {
					String result = getBeanField(bean, nameParam, userLanguage);
					if (result != null) output.append(result);
				}
				fromIndex = j+1;
			} else {
				//don't substitute this
				output.append(substBeg);
			}
		}
		output.append(input.substring(fromIndex));
		return output.toString();
	}
	
	/**
	 * Replace the string [root] by the application root
	 * and all other substitution strings [fieldName] in the input string
	 * by the value of the correspondent getter from the current bean.
	 * 
	 * @param applicationRoot
	 * @param bean
	 * @param input
	 * @param userLanguage is needed for getters by language
	 * @return
	 */
	public static String substituteURL(String applicationRoot, Object bean,
			String input,
			String userLanguage) {
		Object[] beans = new Object[1];
		beans[0] = bean;
		return substituteURL(applicationRoot, beans, input, userLanguage);
	}
	
	/**
	 * Replace all substitution strings [fieldName] in the input string
	 * by the value of the correspondent getter from the first bean giving a value.
	 * @param applicationRoot
	 * @param beans
	 * @param input
	 * @param userLanguage is needed for getters by language
	 * @return
	 */
	public static String substituteURL(String applicationRoot, Object[] beans,
			String input,
			String userLanguage) {
		int fromIndex = 0;
		int i = 0;
		StringBuffer output = new StringBuffer();
		//at least one beginning substitution character is found
		while ((i = input.indexOf(substBeg, fromIndex)) >= 0) {
			output.append(input.substring(fromIndex, i)); //text before the [
			fromIndex = i+1;
			int j = input.indexOf(substEnd, fromIndex); //find the closing ]
			if (j > i) {
				//nameParam contains the name of the parameter without the substitution characters []
				String nameParam = input.substring(i+1, j);
				if ("root".equals(nameParam) && applicationRoot != null) {
					output.append(applicationRoot);
				} else {
					String result = null;
					for (int b=0; b<beans.length; b++) {
						if (beans[b] != null) {
							result = getBeanField(beans[b], nameParam, userLanguage);
							if (result != null) {
								//URL: don't apply encoding to urls
								if (nameParam.toLowerCase().indexOf("url") >= 0) {
									output.append(result);
								} else {
									try {
										output.append(URLEncoder.encode(result, "UTF-8"));
									} catch (UnsupportedEncodingException e) {
										log.error( new StringBuilder(e.toString()).
											append(" with ").append(input).append(" in ").
											append(beans[b].toString()).toString());
									}
								}
								break;
							}
						}
					}
				}
				fromIndex = j+1;
			} else {
				//don't substitute this
				output.append(substBeg);
			}
		}
		output.append(input.substring(fromIndex));
		return output.toString();
	}
	
	/**
	 * Replace all substitution strings [fieldName] in the input string
	 * by the value of the correspondent getter from the current bean.
	 * The bean field is HTML escaped to be used as value for an attribute.
	 * @param bean
	 * @param input
	 * @param userLanguage
	 * @return
	 */
	public static String substituteAttribute(Object bean, String input, String userLanguage) {
		int fromIndex = 0;
		int i = 0;
		StringBuffer output = new StringBuffer();
		//at least one beginning substitution character is found
		while ((i = input.indexOf(substBeg, fromIndex)) >= 0) {
			output.append(input.substring(fromIndex, i)); //text before the [
			fromIndex = i+1;
			int j = input.indexOf(substEnd, fromIndex); //find the closing ]
			if (j > i) {
				String nameParam = input.substring(i+1, j);
				String result = getBeanField(bean, nameParam, userLanguage);
				try {
					if (result != null) output.append(Util.escapeHTMLEntities(result));
				}  catch (Exception e) {
					log.error( new StringBuilder(e.toString()).
							append(" with ").append(input).append(" in ").
							append(bean.toString()).toString());
				} 
				fromIndex = j+1;
			} else { //don't substitute this
				output.append(substBeg);
			}
		}
		output.append(input.substring(fromIndex));
		return output.toString();
	}
}
