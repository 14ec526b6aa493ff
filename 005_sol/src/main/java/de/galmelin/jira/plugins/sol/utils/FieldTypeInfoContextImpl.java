/*
 * Holds one field, one issue, an issue context and an operation context in a single immutable
 * object that implements the REST field-type-info context interface. Each getter returns exactly
 * what the constructor received, so a null argument comes back as null.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;

public class FieldTypeInfoContextImpl implements FieldTypeInfoContext {

	private final IssueContext  issueContext;
	private final OperationContext operationContext;
	private final OrderableField<?> oderableField;
	private final Issue issue;
	
	/**
	 * Stores the arguments as given, with no null checks or copies; note the parameter order
	 * differs from the field order above.
	 */
	public FieldTypeInfoContextImpl(OrderableField<?> oderableField,
									Issue issue,
									IssueContext issueContext,
			                        OperationContext operationContext) {
		this.oderableField = oderableField;
		this.issue = issue;
		this.issueContext = issueContext;
		this.operationContext = operationContext;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext#getIssueContext()
	 */
	@Override
	public IssueContext getIssueContext() {
		return issueContext;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext#getOperationContext()
	 */
	@Override
	public OperationContext getOperationContext() {
		return operationContext;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext#getOderableField()
	 */
	@Override
	public OrderableField<?> getOderableField() {
		return oderableField;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext#getIssue()
	 */
	@Override
	public Issue getIssue() {
		return issue;
	}
 
}
