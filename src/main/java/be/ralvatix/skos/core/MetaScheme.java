/*
 * A ConceptScheme subclass that adds no fields or methods, so it inherits all of its behaviour
 * unchanged.
 */
package be.ralvatix.skos.core;

public class MetaScheme extends ConceptScheme {
	private static final long serialVersionUID = 1L;
}
