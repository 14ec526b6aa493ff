/** Stand-in for ActiveObjects' Query (API type, only the members the plug-ins call); run by standin.ao.H2ActiveObjects. */
package net.java.ao;

import java.util.Arrays;

/**
 * Select criteria for {@code ActiveObjects.find/count}. The where clause and order are SQL as written, with column
 * names as stored (e.g. "ACCOUNT_ID = ?"); the where parameters are bound in order.
 */
public class Query {

	private String whereClause;
	private Object[] whereParams = new Object[0];
	private String orderClause;
	private int limit = -1;
	private int offset = -1;

	public static Query select() {
		return new Query();
	}

	public Query where(String clause, Object... params) {
		this.whereClause = clause;
		this.whereParams = params == null ? new Object[0] : params;
		return this;
	}

	public Query order(String clause) {
		this.orderClause = clause;
		return this;
	}

	public Query limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Query offset(int offset) {
		this.offset = offset;
		return this;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public Object[] getWhereParams() {
		return whereParams;
	}

	public String getOrderClause() {
		return orderClause;
	}

	/** @return the row limit, or -1 when none is set */
	public int getLimit() {
		return limit;
	}

	/** @return the rows to skip, or -1 when none is set */
	public int getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return "Query{where=" + whereClause + ", params=" + Arrays.toString(whereParams) + ", order=" + orderClause
				+ ", limit=" + limit + ", offset=" + offset + "}";
	}
}
