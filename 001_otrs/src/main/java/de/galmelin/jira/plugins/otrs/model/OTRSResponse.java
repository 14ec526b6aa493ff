package de.galmelin.jira.plugins.otrs.model;

import com.atlassian.jira.issue.link.RemoteIssueLink;

/**
 * Outcome of a ticket request to OTRS: either the ID and number of the ticket, or an error text.
 * After a ticket is created, the remote link from the issue to the ticket is kept here as well.
 */
public class OTRSResponse {

	private boolean successful;
	private String error;
	private String ticketID;
	private String ticketNumber;
	private RemoteIssueLink link;

	/**
	 * An unsuccessful response with the given error text.
	 */
	public OTRSResponse(final String error) {
		this.successful = false;
		this.error = error;
	}

	/**
	 * A successful response for the given ticket.
	 */
	public OTRSResponse(final String ticketID, final String ticketNumber) {
		this.successful = true;
		this.ticketID = ticketID;
		this.ticketNumber = ticketNumber;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(final boolean successful) {
		this.successful = successful;
	}

	public String getError() {
		return error;
	}

	public void setError(final String error) {
		this.error = error;
	}

	public String getTicketID() {
		return ticketID;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	/**
	 * Null until a link to the ticket has been created.
	 */
	public RemoteIssueLink getLink() {
		return link;
	}

	public void setLink(final RemoteIssueLink link) {
		this.link = link;
	}

	@Override
	public String toString() {
		return "OTRSResponse [successful=" + successful + ", error=" + error + ", ticketID=" + ticketID
				+ ", ticketNumber=" + ticketNumber + "]";
	}
}
