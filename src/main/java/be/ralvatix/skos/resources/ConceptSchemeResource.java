/*
 * Declares a JAX-RS resource class bound to the path /scheme/, with no methods yet.
 */
package be.ralvatix.skos.resources;

import javax.ws.rs.Path;

@Path(value = "/scheme/")
public class ConceptSchemeResource {

}
