/*
 * Double dispatch over the query tree. Each node's accept calls exactly one of these methods, so a
 * subclass must handle every kind of node.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Visits the nodes of a query tree; each node's accept calls the method for its kind.
 */
public abstract class QueryVisitor
{
	/**
	 * Called by ConditionList, the only node here that does not use a visit-prefixed method.
	 */
	public abstract void appendWhere(ConditionList conditions) throws DriverException;

	public abstract void visitEmpty(Empty empty) throws DriverException;

	public abstract void visitComparison(Comparison comparison) throws DriverException;

	/**
	 * InList nodes arrive here and not at visitComparison, even though InList extends Comparison.
	 */
	public abstract void visitInList(InList inList) throws DriverException;

	public abstract void visitJoin(Join join) throws DriverException;

	public abstract void visitOrder(Order order) throws DriverException;

	public abstract void visitLimit(Limit limit) throws DriverException;

	public abstract void visitLiteral(Literal literal) throws DriverException;

	public abstract void visitTable(TableRef table) throws DriverException;

	public abstract void visitColumn(Column column) throws DriverException;
}
