package be.ralvatix.skos.html;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.util.Util;

import javax.servlet.http.HttpServletRequest;

/**
 * What a page needs to render SKOS data for one request: the user language, the application
 * and the SkosManager.
 */
public class SkosHtmlManager {
	private final HttpServletRequest request;
	private final String language;
	private final SkosManager skosManager;
	private final String application;

	public SkosHtmlManager(HttpServletRequest request, String language, SkosManager skosManager, String application) {
		this.request = request;
		this.language = language;
		this.skosManager = skosManager;
		this.application = application;
	}

	public String getLanguage() {
		return language;
	}

	public String getApplication() {
		return application;
	}

	public SkosManager getSkosManager() {
		return skosManager;
	}

	/**
	 * @param anApplication the about of an application
	 * @return the url of that application's concept in the scheme "applications", else the
	 *         context path of the request
	 */
	public String getApplicationRoot(String anApplication) {
		ConceptScheme applications = skosManager.getConceptScheme("applications");
		Concept aConcept = (applications == null || anApplication == null) ? null : applications.getConcept(anApplication);
		String root = (aConcept == null) ? null : aConcept.getUrl(language);
		if (root == null || root.isEmpty()) {
			return request.getContextPath();
		}
		return root;
	}

	/**
	 * @param url the source of the image
	 * @param title the alternate text and title, may be null
	 * @param escapeTitle true to escape the title as HTML text
	 * @return an img element, "" when there is no url
	 */
	public String toHtmlImage(String url, String title, boolean escapeTitle) {
		if (url == null || url.isEmpty()) {
			return "";
		}
		if (title == null) {
			return "<img src=\"" + url + "\"/>";
		}
		String aTitle = escapeTitle ? Util.escapeHTMLEntities(title) : title;
		return "<img src=\"" + url + "\" alt=\"" + aTitle + "\" title=\"" + aTitle + "\"/>";
	}
}
