/*
 * Loads a concept scheme's concepts, labels and relations from a SPARQL repository, using query
 * texts read from a properties object. load looks up a pooled repository, opens one connection and
 * fills scheme values into each configured query. It then runs the labels query, which creates or
 * fills concepts, and after it the broader, related and four match queries through
 * querySparqlMatch, which attaches each target to an existing concept through a reflected Concept
 * setter. Every query binding becomes a Term through getString, and getAbout and getTerm build on
 * it. Connection and query problems are logged and added to the scheme's error list instead of
 * being thrown to the caller.
 */
package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

public class SparqlSource {
    private static Logger log = Logger.getLogger(SparqlSource.class);
    
    /**
     * Runs one relation query and stores each row's target on its source concept. A row must bind
     * "about" (the source code) and the binding named by column (the target), and may bind
     * "status" and "qual". A null query does nothing. With local true the target is taken to be in
     * this scheme and any scheme prefix is stripped; with local false the target must carry a
     * scheme code joined by '_'. putMatch must accept (String, Status, String) and is called on
     * the Concept.
     */
    protected static void querySparqlMatch(RepositoryConnection con, ConceptScheme aScheme, String matchSQL, boolean local, String column, Method putMatch) {
        BindingSet soln;
        if (matchSQL != null) {
            TupleQuery qexec = null;
            TupleQueryResult rs = null;
            try {
                qexec = con.prepareTupleQuery(QueryLanguage.SPARQL, matchSQL, null);
                if (qexec != null) {
                    rs = qexec.evaluate();
                    if (rs != null) {
                        // Prefix used both to find concepts and to shorten local targets; for a
                        // scheme whose about is "geo" it is "geo_".
                        String currPrefix = aScheme.getAbout() + '_';
                        while (rs.hasNext()) {
                            soln = rs.next();
                            String currCode = getAbout(aScheme, soln, "about");
                            // Rows whose code is null or empty are skipped silently; getAbout has
                            // already logged the missing binding.
                            if (currCode != null && !currCode.isEmpty()) {
                               String currTarget = getAbout(aScheme, soln, column);
                               if (currTarget != null && !currTarget.isEmpty()) {
                                   // Concepts are only looked up here, never created, so this
                                   // query gives useful results only after the labels query has
                                   // loaded the concepts.
                                   Concept entry = aScheme.getConcept(currCode);
                                   // Fallback lookup: with prefix "geo_", a code "geo_12" that is
                                   // not found is tried again as "12".
                                   if (entry == null && currCode.startsWith(currPrefix)) {
                                       // code may still carry the scheme prefix
                                       entry = aScheme.getConcept(currCode.substring(currPrefix.length()));
                                   }
                                   if (entry == null) {
                                       // An unknown source concept is reported on the scheme and
                                       // the row is dropped.
                                       String aMsg = aScheme.getAbout() + '_'+ currCode + " does not exist. Reffered for " + column
                                               + " " + currTarget;
                                       log.error(aMsg);
                                       aScheme.getErrors().add(aMsg);
                                   }
                                   else {
                                       if (local) {
                                           // A local target "geo_7" becomes "7", while a target
                                           // without the prefix is kept as it stands; a bare
                                           // "geo_" leaves nothing and is set to null so the row
                                           // is skipped.
                                           if (currTarget.startsWith(currPrefix)) {
                                               currTarget = currTarget.substring(currPrefix.length());
                                               if (currTarget.isEmpty()) {
                                                   // something wrong: empty prefix?
                                                   currTarget = null;
                                               }
                                           }
                                       }
                                       else if (currTarget.indexOf('_') < 0) {
                                           // A non-local target such as "12", with no '_' and so
                                           // no scheme code, is recorded as an error on the
                                           // concept itself and not stored.
                                           String aMsg = currCode + ": " + column + " \"" + currTarget + "\"is not prefixed with scheme code?";
                                           log.error(aMsg);
                                           entry.addError(aMsg);
                                           currTarget = null;
                                   }
                                       if (currTarget != null) {
                                           // Status is optional: when "status" is unbound
                                           // currStatus stays null, and null is also the fallback
                                           // passed to toStatus.
                                           Term aStatus = getString(aScheme, soln, "status", null);
                                           Status currStatus = null;
                                           if (aStatus != null) {
                                               currStatus = SchemeFactory.toStatus(aStatus.getValue(), currStatus);
                                           }
                                           // The optional "qual" binding becomes the relation
                                           // qualifier, passed as the third setter argument, or
                                           // null.
                                           Term termQualifier = getString(aScheme, soln, "qual", null);
                                           String relQualifier = null;
                                           if (termQualifier != null) {
                                               relQualifier = termQualifier.getValue();
                                           }
                                           try {
                                               // The concept is the receiver and the arguments
                                               // follow the setter order target, status, qualifier;
                                               // a failing call only prints its stack trace, so the
                                               // loop goes on with the next row.
                                               putMatch.invoke(entry, currTarget, currStatus ,relQualifier);
                                           }
                                           catch (IllegalArgumentException e) {
                                               e.printStackTrace();
                                           }
                                           catch (IllegalAccessException e) {
                                               e.printStackTrace();
                                           }
                                           catch (InvocationTargetException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               }
                                                            }
                        }
                    }
                }
            }
            catch (RepositoryException ex) {
                // Any of these three exceptions stops the rest of this query's rows only; load
                // wraps each relation query in its own call, so the other queries still run.
                String aMsg = aScheme.getAbout() + ", Connecting to SparQL repository to evaluate " + matchSQL + " : " + ex.getMessage();
                log.error(aMsg);
                aScheme.getErrors().add(aMsg);
            } catch (QueryEvaluationException ex) {
                String aMsg = aScheme.getAbout() + ", Evaluating SparQL query " + matchSQL + " : " + ex.getMessage();
                log.error(aMsg);
                aScheme.getErrors().add(aMsg);
            }
            catch (MalformedQueryException ex) {
                String aMsg = aScheme.getAbout() + ", Malformed SparQL query" + matchSQL + " : " + ex.getMessage();
                log.error(aMsg);
                aScheme.getErrors().add(aMsg);
            }
            finally {
                // The result is closed in finally so it is released whether the loop ends normally
                // or by an exception.
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (QueryEvaluationException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }
    
    /**
     * Reads the connection pool name from "pool" and the query texts from the keys "labels",
     * "aliasses", "alternates", "notes", "broaders", "related", "broadmatches", "relatedmatches",
     * "exactmatches" and "closematches". When getSparqlConnection returns null nothing is loaded
     * and no error is recorded on the scheme.
     */
    protected static void load(Properties properties, ConceptScheme aScheme, String configFile, Map<String,String> notationsDefinitions) {
        String dbPool = properties.getProperty("pool");
        
        SparqlPool pooledRepository = SparqlPool.getSparqlConnection(configFile, dbPool);
        
        if (pooledRepository != null) {
            
            // A single connection serves every query below and is closed in the outer finally.
            RepositoryConnection con = null;
            try {
                con = pooledRepository.getRepository().getConnection();
                String namesSQL = properties.getProperty("labels");
                // substitute receives the scheme together with the raw query text, and its
                // returned text replaces the raw text.
                namesSQL = pooledRepository.substitute(aScheme, namesSQL);
                
                String aliassesSQL = properties.getProperty("aliasses");
                pooledRepository.substitute(aScheme, aliassesSQL);
                
                String alternatesSQL = properties.getProperty("alternates");
                pooledRepository.substitute(aScheme, alternatesSQL);

                String notesSQL = properties.getProperty("notes");
                pooledRepository.substitute(aScheme, notesSQL);

                String parentsSQL = properties.getProperty("broaders");
                parentsSQL = pooledRepository.substitute(aScheme, parentsSQL);
                
                String relatedSQL = properties.getProperty("related");
                relatedSQL = pooledRepository.substitute(aScheme, relatedSQL);
                
                String broadMatchSQL = properties.getProperty("broadmatches");
                broadMatchSQL = pooledRepository.substitute(aScheme, broadMatchSQL);

                String relatedMatchSQL = properties.getProperty("relatedmatches");
                relatedMatchSQL = pooledRepository.substitute(aScheme, relatedMatchSQL);

                String exactMatchSQL = properties.getProperty("exactmatches");
                exactMatchSQL = pooledRepository.substitute(aScheme, exactMatchSQL);

                String closeMatchSQL = properties.getProperty("closematches");
                closeMatchSQL = pooledRepository.substitute(aScheme, closeMatchSQL);
                BindingSet soln;
                
                // A scheme with no labels query gets no concepts from this source, so the relation
                // queries can only find concepts that already exist.
                if (namesSQL != null) {
                    TupleQuery qexec = null;
                    TupleQueryResult rs = null;
                    
                    try {
                        qexec = con.prepareTupleQuery(QueryLanguage.SPARQL, namesSQL, null);
                        if (qexec != null) {
                            rs = qexec.evaluate();
                            if (rs != null) {
                                while (rs.hasNext()) {
                                    soln = rs.next();
                                    // getAbout strips the scheme's removable prefix; rows without
                                    // a code are skipped.
                                    String currCode = getAbout(aScheme, soln, "about");
                                    if (currCode != null) {
                                        // An existing concept is reused; otherwise one is built
                                        // with Concept.ensure and entry becomes what putConcept
                                        // returns.
                                        Concept entry = aScheme.findAbout_Concept(currCode);
                                        if (entry == null) {
                                            entry = Concept.ensure(aScheme, currCode);
                                            entry = aScheme.putConcept(currCode, entry);
                                        }
                                        
                                        Term aStatus = getString(aScheme, soln, "status", null);
                                        Status currStatus = null;
                                        if (aStatus != null) {
                                            // Row-wide status and format are read once and later
                                            // act as defaults for every language-specific field of
                                            // the row.
                                            currStatus = SchemeFactory.toStatus(aStatus.getValue(), currStatus);
                                        }
                                        
                                        Term aFormat = getString(aScheme, soln, "format", null);
                                        TermFormat format = null;
                                        if (aFormat != null) {
                                            format = SchemeFactory.toFormat(aFormat.getValue(), format);
                                        }
                                        
                                        // SPARQL Source: "" is no lang, i.e. default lang
                                        Term aLang = getString(aScheme, soln, "lang", "");
                                        // An empty language is the default when "lang" is unbound,
                                        // and getString returns "" for an untagged literal; any
                                        // language value is trimmed.
                                        String currLang = "";
                                        if (aLang != null) {
                                            currLang = aLang.getValue().trim();
                                        }

                                        // The label gets its source from the "source" binding;
                                        // getCurrentFormat receives the row format, which may be
                                        // null.
                                        Term aTerm = getTerm(aScheme, soln, "label", currLang, "source");
                                        if (aTerm != null) {
                                            entry.putLabel(aTerm.getLang(), aTerm.getCurrentFormat(format), aTerm.getValue(), aTerm.getSource(), currStatus);
                                        }
                                        aTerm = getString(aScheme, soln, "icon", currLang);
                                        if (aTerm != null) {
                                            entry.putIcon(aTerm.getLang(), aTerm.getValue());
                                        }
                                        aTerm = getString(aScheme, soln, "url", currLang);
                                        if (aTerm != null) {
                                            entry.putUrl(aTerm.getLang(), aTerm.getValue());
                                        }
                                        
                                        aTerm = getString(aScheme, soln, "note", currLang);
                                        if (aTerm != null) {
                                            entry.putScopeNote(aTerm.getLang(),  aTerm.getCurrentFormat(format),  aTerm.getValue(), currStatus);
                                        }
                                        
                                        // per-language fields, one set for each language of the scheme title
                                        for (Term nameLang : aScheme.getTitle()) {
                                            String defLang = nameLang.getLang();
                                            
                                            aTerm = getString(aScheme, soln,"status-"+defLang, null);
                                            // A language-specific status or format overrides the
                                            // row-wide one only when its binding is present.
                                            Status currLStatus = currStatus;
                                            if (aTerm != null) {
                                                currLStatus = SchemeFactory.toStatus(aTerm.getValue(), currLStatus);
                                            }
                                            
                                            aTerm = getString(aScheme, soln, "format-"+defLang, null);
                                            TermFormat lFormat = format;
                                            if (aTerm != null) {
                                                lFormat = SchemeFactory.toFormat(aTerm.getValue(), lFormat);
                                            }
                                            
                                            // The title language is only the fallback; a language
                                            // tag on the literal itself wins in getString.
                                            aTerm = getTerm(aScheme, soln, "label-"+defLang, defLang, "source-"+defLang);
                                            if (aTerm != null) {
                                                entry.putLabel(aTerm.getLang(), aTerm.getCurrentFormat(lFormat), aTerm.getValue(), aTerm.getSource(), currLStatus);
                                            }
                                            aTerm = getString(aScheme, soln, "note-"+defLang, defLang);
                                            if (aTerm != null) {
                                                entry.putScopeNote(aTerm.getLang(),  aTerm.getCurrentFormat(lFormat), aTerm.getValue(), currLStatus);
                                            }
                                            aTerm = getString(aScheme, soln, "icon-"+defLang, defLang);
                                            if (aTerm != null) {
                                                entry.putIcon(aTerm.getLang(), aTerm.getValue());
                                            }
                                            aTerm = getString(aScheme, soln, "url-"+defLang, defLang);
                                            if (aTerm != null) {
                                                entry.putUrl(aTerm.getLang(), aTerm.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any failure in the labels query is logged with the query text and its
                        // stack; the relation queries below still run because they are outside
                        // this try.
                        String aMsg = aScheme.getAbout() + ", SparQL=" + namesSQL;
                        log.error(aMsg);
                        aScheme.getErrors().add(aMsg);
                        Util.printStack(ex);
                    } finally {
                        // Closing can throw QueryEvaluationException, which then reaches the outer
                        // catch and skips the relation queries.
                        if (rs != null) rs.close();
                    }
                }
               
                // load parents and related etc
                      
                try {
                    // Relations run after labels because querySparqlMatch only looks concepts up.
                    // Each setter is found by reflection with the signature (String, Status,
                    // String); if it is not found the relation is only logged and not loaded.
                    querySparqlMatch(con, aScheme, parentsSQL, true, "broader", Concept.class.getMethod("putBroader", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("broader: unknown relation");
                }
                try {
                    // Related links, like broader links, are local (true): targets are concepts of
                    // this scheme.
                    querySparqlMatch(con, aScheme, relatedSQL, true, "related", Concept.class.getMethod("putRelated", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("related: unknown relation");
                }
                try {
                    // The four match relations pass false, so their targets must be
                    // scheme-qualified codes such as "geo_12".
                    querySparqlMatch(con, aScheme, broadMatchSQL, false, "broadmatch", Concept.class.getMethod("putBroadMatch", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("broadmatch: unknown relation");
                }
               
                try {
                    querySparqlMatch(con, aScheme, relatedMatchSQL, false, "relatedmatch", Concept.class.getMethod("putRelatedMatch", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("relatedmatch: unknown relation");
                }
                try {
                    querySparqlMatch(con, aScheme, exactMatchSQL, false, "exactmatch", Concept.class.getMethod("putExactMatch", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("exactmatch: unknown relation");
                }
                try {
                    querySparqlMatch(con, aScheme, closeMatchSQL, false, "closematch", Concept.class.getMethod("putCloseMatch", String.class, Status.class, String.class));
                }
                catch (NoSuchMethodException NSM) {
                    log.error("closematch: unknown relation");
                }
            }
            catch (RepositoryException ex) {
                // Raised by getConnection or by a relation query setup that is not caught inside
                // querySparqlMatch; only the message is kept.
                String aMsg = aScheme.getAbout() + ", Connecting to SparQL repository: " + ex.getMessage();
                log.error(aMsg);
                aScheme.getErrors().add(aMsg);
            } catch (QueryEvaluationException ex) {
                String aMsg = aScheme.getAbout() + ", Evaluating SparQL query: " + ex.getMessage();
                log.error(aMsg);
                aScheme.getErrors().add(aMsg);
            }
            finally {
                    // The connection is closed even after an error; a failure to close is only
                    // printed.
                    if (con != null) {
                        try {
                            con.close();
                        }
                        catch (RepositoryException e) {
                            e.printStackTrace();
                        }
                    }
            } 
        }
    }

    /**
     * Reads a term from labelField and, when sourceField names a binding with a non-empty value,
     * sets that value as the term's source. A missing or empty source leaves the term unchanged,
     * and a missing label returns null whatever the source holds.
     */
    protected static Term getTerm(ConceptScheme scheme, BindingSet soln, String labelField, String defLang,
            String sourceField) {
        Term aTerm = getString(scheme, soln, labelField, defLang);
        if (aTerm != null && sourceField != null && !sourceField.isEmpty()) {
            Term aSource = getString(scheme, soln, sourceField, "");
            if (aSource != null && !aSource.getValue().isEmpty()) {
                aTerm.setSource(aSource.getValue());
            }
        }
        return aTerm;
    }

    /**
     * Obtain a Term from the result set. 
     * - if the binding is a literal, use its label, with its language or else the suggested language
     * - if the binding is a URI, try to find the concept scheme of its namespace;
     * otherwise use its local name as an URL term
     * 
     * @param scheme
     *            the concept scheme the value must eventually refer to
     * @param soln
     *            the query result 
     * @param labelField
     *            the binding refering to the attribute for which this string must be
     *            obtained
     * @param defLang
     *            the suggested langage
     * @return a Term if there is a non-empty value for that attribute
     */
    protected static Term getString(ConceptScheme scheme, BindingSet soln,  String labelField, String defLang) {
        // An unbound variable gives null, which is how optional bindings such as "status" or
        // "label-en" are treated as absent.
        Binding nameBinding = soln.getBinding(labelField);
        if (nameBinding == null) {
            // log? Probably a minor issue
            return null;
        }
       
        Value nameValue = nameBinding.getValue();
        if (nameValue == null) return null;
        if (nameValue instanceof Literal) {
            Literal nameLiteral = (Literal) nameValue;
            String aLabel = nameLiteral.getLabel();
            if (aLabel == null || aLabel.isEmpty()) return null;
            String aLang = nameLiteral.getLanguage();
            // A literal "Brussel"@nl keeps "nl"; an untagged "Brussel" read with defLang "en" gets
            // "en", and with defLang null gets no language.
            if (aLang == null || aLang.isEmpty()) {
               aLang = defLang;
            }
            // Literals are always regular text with no source; getTerm may add the source
            // afterwards.
            return new Term(aLang, TermFormat.REGULAR, aLabel, null);
        }
        if (nameValue instanceof URI) {
            URI nameURI = (URI) nameValue;
            String localCode = nameURI.getLocalName();
            if (localCode == null || localCode.isEmpty()) return null;
            // obtain scheme information from namespace
            String namespace = nameURI.getNamespace();
            // For URI values the namespace is looked up through the scheme's manager: a namespace
            // known as scheme "geo" with local name "12" gives a REL term "geo_12", an unknown one
            // gives a URL term holding only "12".
            if (scheme != null) {
                SkosManager skosManager = scheme.getManagerInstance();
                String schemeAbout = skosManager.findSchemeByURI(namespace);
                
                if (schemeAbout == null || schemeAbout.isEmpty()) {
                     return new Term(defLang, TermFormat.URL, localCode, null);
                }
                return new Term(defLang, TermFormat.REL, schemeAbout+'_'+localCode, null);
            }
            // Without a scheme no lookup is possible, so the local name is kept as a URL term.
            return new Term(defLang, TermFormat.URL, localCode, null);
        }
        // Values that are neither literals nor URIs, such as blank nodes, give null.
        return null;
    }

    /**
     * Returns the code bound to aboutField with the scheme's prefix to remove stripped: with
     * prefix "C-" the value "C-12" gives "12", and a value without that prefix is returned
     * unchanged. A missing or empty binding is logged through SchemeFactory's logger and added to
     * the scheme errors.
     */
    protected static String getAbout(ConceptScheme scheme, BindingSet soln, String aboutField) {
        Term currResource = getString(scheme, soln, aboutField, "");
        if (currResource != null) {
            String currCode = currResource.getValue();
        if (currCode == null || currCode.isEmpty()) {
                // An empty value is still returned as it is, so callers must check for empty;
                // querySparqlMatch does, while load checks only for null.
                String aMsg = scheme.getAbout() + ": " + aboutField + " is empty for scheme" + scheme.getAbout();
                SchemeFactory.log.error(aMsg);
                scheme.getErrors().add(aMsg);
            }
            else {
                String prefix = scheme.getPrefixToRemove();
                if (prefix != null && prefix.length() > 0 && currCode.startsWith(prefix)) {
                    currCode = currCode.substring(prefix.length());
                }
            }
        return currCode;
    }
        // Reached when getString gives null, meaning the field is unbound, is an empty literal, or
        // has a value type getString cannot read.
        String aMsg = aboutField + " field missing in SparQL result when loading scheme " + scheme.getAbout();
        SchemeFactory.log.error(aMsg);
        scheme.getErrors().add(aMsg);
        return null;
    }
}
