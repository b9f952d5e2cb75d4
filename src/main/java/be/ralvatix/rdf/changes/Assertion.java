/*
 * Holds one change assertion as a mutable bean: the SkosStatement it concerns, the user, when it
 * was asserted and canceled, its workflow Status, a comment and an audit URI. All fields start
 * null, and each setter stores its argument as given.
 */
package be.ralvatix.rdf.changes;

import java.util.Date;

import org.openrdf.model.impl.URIImpl;

public class Assertion {

	private SkosStatement statement;

	private String user;

	private Date asserted;

	private Status status;

	private String comment;

	private Date canceled;

	private URIImpl audit;

	public SkosStatement getStatement() {
		return statement;
	}

	public void setStatement(SkosStatement statement) {
		this.statement = statement;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getAsserted() {
		return asserted;
	}

	public void setAsserted(Date asserted) {
		this.asserted = asserted;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Accepts any Status, null included, without checking SkosStatement.transitions or
	 * Status.powerNeeded.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCanceled() {
		return canceled;
	}

	public void setCanceled(Date canceled) {
		this.canceled = canceled;
	}

	public URIImpl getAudit() {
		return audit;
	}

	public void setAudit(URIImpl audit) {
		this.audit = audit;
	}
}
