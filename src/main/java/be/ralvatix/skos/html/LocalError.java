package be.ralvatix.skos.html;

import java.util.LinkedList;

/**
 * The error messages gathered for a concept or a scheme, in the order they occurred.
 */
public class LocalError extends LinkedList<String> {
	private static final long serialVersionUID = 1L;
}
