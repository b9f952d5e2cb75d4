package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.rdf.changes.StatusInterface;
import be.ralvatix.util.Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.impl.URIImpl;

/**
 * A term in a particular language. We store in the term which format (regular plain text, HTML,
 * URL or REL) is expected for the data and an optional source.
 * <p>
 * The status is an additional attribute.
 */
public class Term implements Literal, StatusInterface {
	private static final long serialVersionUID = 1L;
	/** Datatype is required for Literal but not used. */
	private static final URI TERM_XML_DATATYPE= new URIImpl("xs:string");
	/** Language code. If "", it is a universal term. */
	private String language;
	/** The term for this language. */
	private String value;
	/** An optional source for the term */
	private String source;
	/** The (latest) status of this term. May be null. */
	private Status status;
	/** The format of this value. May be null. */
	private TermFormat format;
	/** Basic constructor. */
	public Term() {
	}
	/** 
	 * Construct a term.
	 * @param language The language code. null is taken as "".
	 * @param format the expected format of the value. May be null.
	 * @param value The value of the term. Not allowed to be null.
	 * @param source An optional source. May be null or "".
	 */
    public Term(String language, TermFormat format, String value, String source) {
       	// A null language becomes the any-language code "", which TermList uses for
       	// language-neutral terms.
       	if (language == null) {
       		language = "";
       	}
    	this.language = language.trim();
    	this.format = format;
    	// Value is trimmed on entry, so it must not be null here; a surrounding-space variant
    	// never reaches storage.
    	this.value = value.trim();
       	if (source != null) {
            this.source = source.trim();
	    	if (source.isEmpty()) {
	    		source = null;
	    	}
      	}
    }
    /**
     * @return	language code
     */
    @XmlAttribute
    public String getLang() {
        return this.language;
    }
    /** Retrieves the source of the information. This is a free format string.
     * @return <code>String</code> the source, null if none
     */
    @XmlAttribute
    public String getSource() {
    	// An empty source is reported as null, so callers only need to test for null.
    	if (source == null) {
    		return null;
    	}
    	if (source.isEmpty()) {
    		return null;
    	}
		return source;
	}
    /** Retrieves the value of the term.
     * @return value
     */
    @XmlValue
    public String getValue() {
        return this.value;
    }
    /** Sets the language code, e.g. "en", "nl".
     * @param language	the language code
     */
    public void setLang(String language) {
    	if (language == null) {
    		this.language = null;
    	} else {
        	this.language = language.trim();
    	}
    }
    /** Sets the source for the term.
     * @param source <code>String</code> the source.
     */
    public void setSource(String source) {
    	if (source == null) {
    		this.source = null;
    	} else {
    		this.source = source.trim();
        	if (this.source.isEmpty()) {
        		this.source = null;
        	}
    	}
	}
    /** Sets the text of the term.
     * @param value	the text
     */
    public void setValue(String value) {
    	if (value == null) {
    		this.value = null;
    	} else {
        	this.value = value.trim();
    	}
    }
    /**
     * We search the tree if there is already the exact same term for ONE field. If so, it is very likely that the element
     * is reused, which is not correct.
     * @param allLabels The list of all previously found label. The label itself is stored as index.
     * @param languageSensitive
     * @param parent The element containing the term.
     * @param field	The field that contains the term
     * @return 0 if ok; 1 if duplicate detected
     */
    public int checkDuplicatedLabel(TreeMap<String, String> allLabels, boolean languageSensitive,
    		Concept parent, String field) {
    	// An empty label cannot collide, so it never enters the map and never counts as duplicate.
    	if (value.isEmpty()) {
    		return 0; // Valid case: term without label
    	}
    	int duplicate = 0;
    	// The key ignores case and goes through Util.noAccent; with languageSensitive it also
    	// carries the language, e.g. "Paris" in "fr" gives "PARIS/fr".
    	String toCheck= Util.noAccent(value.toUpperCase());
    	toCheck = toCheck + (languageSensitive? "/"+language: "");
    	String currAbout = parent.getScheme_About();
    	String previous = allLabels.get(toCheck);
    	if (previous != null) {
    		// The same concept seen again is reported only in the language-sensitive check;
    		// without language, one concept may reuse a label across languages.
    		if (previous.equals(currAbout)) {
    			if (languageSensitive) {
    				parent.addError("Term "+toString()+" is duplicated in "+currAbout +", field "+ field);
    				duplicate = 1;
    			}
    		} else {
        		parent.addError("Term "+toString()+" in "+currAbout+", field "+ field+" is duplicate of " + previous);
    			// The key is moved to the current concept, so a third occurrence is reported
    			// against this one, not the first.
    			allLabels.put(toCheck, currAbout);
    			duplicate = 1;
    		}
    	} else {
    		allLabels.put(toCheck, currAbout);
    	}
    	return duplicate;
    }
    /**
	 * Reformat to composite HTML code. The template may contain [value], [source], [text] and [lang] to replace.
	 * @param template The template to apply.
	 * @return The HTML text of this term. 
	 */
    public String toHtml(String template) {
		// [value] and [source] are escaped, [text] is already formatted HTML and [lang] is
		// inserted as is.
		String result = template;
		String lang = getLang();
		String value = getValue();
		if (value == null) {
			value = "";
		}
		String source = getSource();
		if (source == null) {
			source = "";
		}
		String text = toHtmlValue();
		result = Util.replaceAllNoRegExp(result, "[value]", Util.escapeHTMLEntities(value));
		result = Util.replaceAllNoRegExp(result, "[source]", Util.escapeHTMLEntities(source));
		result = Util.replaceAllNoRegExp(result, "[text]", text);
		result = Util.replaceAllNoRegExp(result, "[lang]", lang);
		return result;
	}
    /** Reformat value and source to HTML.
     * @return The text to be displayed
     */
    public String toHtml() {
        return toHtmlValue()+toHtmlSource();
	}
	/** Return an RDF label for this value in this language on the passed property. We transform special
	 * characters as HTML entities.
	 * @param property The property to be used
	 * @return The XML code for this specific label.
	 */
    public String toRdfLangValue(String property) {
		// Empty terms produce no element at all, not an empty one.
		String aText = value;
		if (aText == null || aText.isEmpty()) {
			return "";
		}
		String aLanguage ="";
		// The xml:lang attribute is left out for any-language terms.
		if (language != null && !language.isEmpty()) {
			aLanguage = " xml:lang=\""+ language + "\"";
    	}
		if (format == null || format == TermFormat.REGULAR) {
			return "<"+property+aLanguage+">"+Util.escapeHTMLEntities(aText)+"</"+property+">";
		}
		if (format == TermFormat.URL || format == TermFormat.REL) {
			// URL and REL values become a resource reference instead of literal text.
			return "<"+property+aLanguage+" rdf:resource=\"" + Util.escapeHTMLEntities(aText)+"\"/>";
		}
		if (format == TermFormat.HTML) {
			// HTML content goes into CDATA unescaped so its markup survives.
			return "<"+property+aLanguage+"><![CDATA["+aText+"]]></"+property+">";
		}
		// Only reached if TermFormat gains a value not handled above.
		return "";
    }
    /** Reformat value to HTML according to its format.
     * @return The text to be displayed
     */
    public String toHtmlValue() {
		if (value == null) {
			return "";
		}
		// RTL marks are added before escaping, so they end up inside the escaped text.
		if (format == null || format == TermFormat.REGULAR) {
			return Util.escapeHTMLEntities(applyRTL());
		}
		if (format == TermFormat.URL || format == TermFormat.REL) {
			String escaped = Util.escapeHTMLEntities(value);
			return   "<a href=\""+escaped+"\" target=\"_blank\">"+escaped+"</a>";
		}
		// HTML values are returned raw and must already be valid markup.
		if (format == TermFormat.HTML) {
			return value;
		}
		// Only reached for a TermFormat not handled above; the format name prefixes the text.
		return format +":" + Util.escapeHTMLEntities(value);
	}
    /** Reformat source to display it.
     * @return The text to be displayed
     */
    public String toHtmlSource() {
    	return Util.escapeHTMLEntities(stringSource());
    }
	/**
	 * Surround the value with right-to-left embedding marks when the language is RTL.
	 * @return The text to be displayed. Source is not added.
	 */
	public String applyRTL() {
		String aText = getValue();
		if (aText == null) {
			aText = "";
		}
		String language = getLang();
		if (TermList.isRTL(language)) {
			// right-to-left embedding ... pop directional formatting
			aText = '\u202b' + aText + '\u202c';
		}
		return aText;
	}
	/** Returns a text that can be used as labels for a Graphviz node. Lines are wrapped and joined with \n.
	 * @param width Maximum number of characters per line
	 * @return the label text
	 */
	public String toGraphViz(int width) {
		// HTML labels are passed as they are, without wrapping or RTL marks, and may be null.
		if (format == TermFormat.HTML) {
			return getValue();
		}
		String aText = getValue();
		if (aText == null) {
			aText = "";
		}
		String language = getLang();
		// A backslash followed by n, the line-break escape inside a Graphviz label, not a real
		// newline.
		String separator = "\\n";
		if (TermList.isRTL(language)) {
			// Each wrapped line is closed before the break and reopened after it, so every line
			// carries its own right-to-left embedding.
			separator = '\u202c' + separator + '\u202b';
			return '\u202b' + Util.escapeHTMLEntities(Util.glue(Util.wordWrap(aText, width), separator)) + '\u202c' ;
		} else {
			return Util.escapeHTMLEntities(Util.glue(Util.wordWrap(aText, width), separator));
		}
	}
	/** Is the language of this term written right-to-left?
	 * @return true if the language is RTL
	 */
	@XmlTransient
	public boolean isRTL() {
		return TermList.isRTL(getLang());
	}
	@Override
	@XmlAttribute(name="status")
 	public String getStatus() {
		if (status == null) {
			return null;
		}
		return status.toString();
	}
	@Override
	public void setStatus(String aStatus) {
		if (aStatus == null || aStatus.isEmpty()) {
			status = null;
			return;
		}
		// Both "status_X" and "X" are accepted; the prefix is removed before lookup.
		if (aStatus.startsWith("status_")) {
			aStatus = aStatus.substring("status_".length());
		}
 		status = Status.valueOf(aStatus);
	}
	@Override
	@XmlTransient
	public Status getCurrentStatus() {
		return status;
	}
	@Override
	public void setCurrentStatus(Status status) {
		// A null status is ignored, so merging a term without status keeps the existing one.
		if (status == null) {
			return;
		}
		this.status = status;
	}
	@Override
	public String toRdfObjectUrl() {
		// Query-string fragment for this literal; the language is inserted without escaping.
		return "&literallanguage="+language+"&literal="+(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
	}
	@Override
	public String toJavaScriptParameters() {
		return ",literallanguage:'" + language + "'"
		+ ",literal:'" + Util.escapeJavaScript(value) + "'";
	}
	@Override
	@XmlTransient
	public String getLabel() {
		return value;
	}
	@XmlTransient
	public String getIndexLABEL() {
		// Index key: tags removed for HTML, uppercased, trimmed and passed through Util.noAccent;
		// null means nothing to index.
		if (value == null || value.isEmpty()) {
			return null;
		}
		String LABEL = value;
 		if (format == TermFormat.HTML) {
 			LABEL= Util.noHTMLtag(value);
		}
 		LABEL = LABEL.toUpperCase().trim();
		LABEL = Util.noAccent(LABEL);
 		if (LABEL.isEmpty()) {
 			return null;
 		}
		return LABEL;
	}
 	@Override
 	@XmlTransient
	public String getLanguage() {
		return language;
	}
 	@XmlTransient
	public URI getDatatype() {
		return TERM_XML_DATATYPE;
	}
	@Override
	/** Check if they contain the same content: language and value with source.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		// Format and status play no part; the other literal's label is compared with this value
		// plus its bracketed source, e.g. "Paris" with source "X" matches the label "Paris [X]",
		// and another term's value with its own source.
		if (o instanceof Literal) {
			Literal r = (Literal) o;
			if (language == null) {
				if (r.getLanguage() != null) {
					return false;
				}
			} else if (!language.equals(r.getLanguage())) {
					return false;
			}
			if (!(value + stringSource()).equals(r instanceof Term ? r.getLabel() + ((Term) r).stringSource() : r.getLabel())) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	  @Override
	  public int hashCode() {
	    // Only the value is hashed, so terms differing in language or source share a hash.
	    return this.value.hashCode();
	  }
	  /**
	   * Debugging output with full Turtle syntax
	   */
	  @Override
	  public String toString() {
		  StringBuilder sb = new StringBuilder(value.length() * 2);
		  // URL terms print as <value> and others as a quoted string; only the quoted form escapes
		  // the source.
		  if (format != null && format== TermFormat.URL) {
			    sb.append('<');
			    sb.append(value);
			    sb.append(stringSource());
			    sb.append('>');
		  } else {
			    sb.append('"');
			    sb.append(value);
			    sb.append(Util.escapeJavaScript(stringSource()));
			    sb.append('"');
		  }
		    
	    if (language != null) {
	      sb.append('@');
	      sb.append(language);
	    }

	    return sb.toString();
	  }
	  /**
	   * Debugging output
	   */
	  public String toSimpleString() {
		  if (value == null || value.isEmpty()) {
			  return "";
		  }
		  if (format == TermFormat.HTML) {
			  return Util.noHTMLtag(value);
		  }
		  return value;
	  }
		/** Retrieves the source of the information, between brackets.
		 * @return <code>String</code> the source, or "" if none
		 */
		public String stringSource() {
			if (source == null || source.isEmpty()) {
				return "";
			} else {
				// Source in the form " [source]", with a leading space so it can follow the value
				// directly.
				return " ["+source +"]";
			}
		}
	public String stringValue() {
		 if (value == null)
		      return stringSource();
		 return value + stringSource();
	}

	/**
	 * These conversions parse the value alone, without source, and throw when it is not a valid
	 * lexical form of the type.
	 */
	public boolean booleanValue() {
		return XMLDatatypeUtil.parseBoolean(getLabel());
	}

	public byte byteValue() {
		return XMLDatatypeUtil.parseByte(getLabel());
	}

	public short shortValue() {
		return XMLDatatypeUtil.parseShort(getLabel());
	}

	public int intValue() {
		return XMLDatatypeUtil.parseInt(getLabel());
	}

	public long longValue() {
		return XMLDatatypeUtil.parseLong(getLabel());
	}

	public float floatValue() {
		return XMLDatatypeUtil.parseFloat(getLabel());
	}

	public double doubleValue() {
		return XMLDatatypeUtil.parseDouble(getLabel());
	}

	public BigInteger integerValue() {
		return XMLDatatypeUtil.parseInteger(getLabel());
	}

	public BigDecimal decimalValue() {
		return XMLDatatypeUtil.parseDecimal(getLabel());
	}

	public XMLGregorianCalendar calendarValue() {
		return XMLDatatypeUtil.parseCalendar(getLabel());
	}
	@XmlAttribute(name="format")
	public String getFormat() {
		if (format == null) {
			return null;
		}
		return format.toString();
	}
	@XmlTransient
	public TermFormat getCurrentFormat() {
		return format;
	}
	/** Get the current format, or the passed default format if not yet defined.
	 * @param defaultFormat The default format
	 * @return The current or default format for this term
	 */
	public TermFormat getCurrentFormat(TermFormat defaultFormat) {
		// Lets a merge keep the target's format when the incoming term has none.
		if (format == null) {
			return defaultFormat;
		}
		return format;
	}
	public void setFormat(String aFormat) {
		if (aFormat == null || aFormat.isEmpty()) {
			format = null;
			return;
		}
		// Accepts "format_HTML" as well as "HTML"; the enum lookup is case-sensitive, so "html"
		// throws IllegalArgumentException.
		if (aFormat.startsWith("format_")) {
			aFormat = aFormat.substring("format_".length());
		}
 		format = TermFormat.valueOf(aFormat);
	}
	public void setCurrentFormat(TermFormat aFormat) {
		format = aFormat;
	}
}
