package be.ralvatix.skos.core;

/**
 * The kinds of source a scheme is loaded from, named by the "type" key of its configuration.
 */
public enum SchemeFactoryType {
	XML, SQL, DYNAMIC, SPARQL, TEXT, FILES, ENUM;
}
