package dratalix.cassandracloud.adapter.cassandra;

import java.util.Arrays;

import dratalix.cassandracloud.adapter.metadata.TableRelationship;
import dratalix.cassandracloud.adapter.query.Column;
import dratalix.cassandracloud.adapter.query.Comparison;
import dratalix.cassandracloud.adapter.query.Condition;
import dratalix.cassandracloud.adapter.query.ConditionList;
import dratalix.cassandracloud.adapter.query.Empty;
import dratalix.cassandracloud.adapter.query.InList;
import dratalix.cassandracloud.adapter.query.Join;
import dratalix.cassandracloud.adapter.query.Limit;
import dratalix.cassandracloud.adapter.query.Literal;
import dratalix.cassandracloud.adapter.query.Order;
import dratalix.cassandracloud.adapter.query.QueryVisitor;
import dratalix.cassandracloud.adapter.query.TableRef;
import dratalix.cassandracloud.sql.DriverException;

/**
 * QueryVisitor that can generate a WHERE clause for a cursor.
 * 
 * Operator codes used: 21 (=), 22 (>=), 23 (>), 24 (<), 25 (<=), 30 (IN).
 */
public class SqlWhereBuilder extends QueryVisitor
{
	private static String revision = "$Revision: #11 $";

	/**
	 * This value must equal the -1 that collectColumnInfo stores for non-key columns, because
	 * computeColumnIndexes compares the two.
	 */
	private static int NO_INDEX = -1;

	// non-local (shared) values
	private CassandraSession connection; // provides values

	// internal values for this instance
	private StringBuilder sql;
	/**
	 * Set while a table reference is rendered so that the parent name prefix is written at most
	 * once per column.
	 */
	private boolean tableQualified;
	private boolean inPredicate;

	// table descriptor state
	private int partitionKeyCount;		// number of key columns making part of the unique partition
	/**
	 * This is the position of the first cluster key column. The visit methods admit a range or IN
	 * only on that column when called outside appendWhere.
	 */
	private int lastPartitionKeyCount;	// partition key count, i.e. the position of the first cluster key column
	private int clusterKeyCount;		// number of cluster key columns

	private boolean usesCollectionIndex;
	private boolean usesSecondaryIndex;

	/**
	 * When true, appendWhere rejects a collection-index condition unless a secondary-index column
	 * is also used.
	 */
	private boolean strictPositional;

	public SqlWhereBuilder(CassandraSession connection, boolean strictPositional)
	{
		this.connection = connection;
		this.strictPositional = strictPositional;
		sql = new StringBuilder();;
	}

	/**
	 * The returned builder is this instance's own buffer. The next render or appendWhere call
	 * overwrites or extends it.
	 */
	public StringBuilder render(Condition condition) throws DriverException
	{
		// With inPredicate false, the visit methods apply their own key and index filtering to
		// each condition.
		inPredicate = false;
	
		sql.setLength(0);
		condition.accept(this);
		return sql;
	}
	
	@Override
	public void appendWhere(ConditionList cursorConditions) throws DriverException
	{
		// Determine the columns used in the keys and indexes.
		final int[] columnIndexes = computeColumnIndexes(cursorConditions);

		// positional updates on a collection need a secondary index
		if (strictPositional && usesCollectionIndex && !usesSecondaryIndex) {
			throw connection.getErrors().restrictionException(CassandraError.POSITIONAL_UPDATE_ERROR_CODE);
		}
		
		boolean firstSubfilter = true;
		// The chosen conditions are rendered without the per-visit filtering. They are appended to
		// the existing buffer in key-slot order and then index order, not in list order.
		inPredicate = true;
		for (int i=0; i < columnIndexes.length; ++i) {
			final int index = columnIndexes[i];
			// Skipped slots add neither text nor a separator. For example, slots [2, NO_INDEX, 0]
			// render "cond2 AND cond0".
			if (index != NO_INDEX) {
				final Condition condition = cursorConditions.getCondition(index);
				if (firstSubfilter) {
					firstSubfilter = false;
				} else {
					sql.append(" AND ");
				}
				// get the filter clause
				condition.accept(this);
			}
		}		
	}
	
	// helper functions:
	
	/**
	 * Determine which of the conditions can be expressed as a WHERE clause on a cursor fetch.
	 * 
	 * @param cursorConditions list of conditions to test
	 * @return for each partition and cluster key column the index of the condition to apply there
	 *         (or NO_INDEX), followed by the conditions that can use a secondary index
	 */
	final int[] computeColumnIndexes(ConditionList cursorConditions)
	{
		// The arrays start as 0/false. A condition that collectColumnInfo skips keeps operator 0,
		// and the "operator > 0" test below then ignores it.
		final int size = cursorConditions.size();
		final boolean indexOnTable[] = new boolean[size];
		final int[] keyPositions = new int[size];
		final int[] operators = new int[size];
		
		int positionalCollectionIndex = -1;
		
		// assume all columns in conditions are in the correct table
		for (int i=0; i < size; i++) {
			collectColumnInfo(cursorConditions.getCondition(i), i, indexOnTable, keyPositions, operators);
		}
	
		/*
		 * An index in the return array represents a partition key or cluster column, followed by
		 * positions for conditions on secondary index columns.  A value in that position is either
		 * the index of the condition to apply at that column or is NO_INDEX which represents that
		 * no applicable condition applies at that column.
		 * 
		 * Equality or IN conditions only apply to the first column and sequentially following
		 * columns.  Therefore, scanning forward, the first column that doesn't have a condition
		 * works to stop the scan.
		 */
		final int[] columnIndexes = new int[size + partitionKeyCount + clusterKeyCount];
	
		// Reset array positions to "not present".
		Arrays.fill(columnIndexes, NO_INDEX);
	
		// For example, 1 partition key, 2 cluster keys and 3 conditions give 6 slots. Slots 0..2
		// are the key columns, and secondary-index conditions fill slots from 3 in the order they
		// are found.
		int columnIndex = partitionKeyCount + clusterKeyCount;
		for (int i=0; i < size; i++) {
			final Condition condition = cursorConditions.getCondition(i);
			final int operator = operators[i];
			// A constant condition is never placed in any slot.
			final boolean isConstant = condition.isConstant(connection);
			// scan for partition and cluster columns
			if ((operator > 0) && !isConstant) {
				final int key = keyPositions[i];
				// Non-key columns are marked -1 in keyPositions. Only an indexed equality on such
				// a column goes to the secondary-index slots.
				if (key == NO_INDEX) {
					// an equality on an indexed non-key column can use a secondary index
					if ((operator == 21) && indexOnTable[i]) {
						// Remember this condition for a secondary index operation.
						columnIndexes[columnIndex++] = i;
					}	
				} else if (key < partitionKeyCount) {
					// capture equality and an IN phrase
					if ((operator == 21) || (operator == 30)) {
						columnIndexes[key] = i;
					}
				} else {
					// A cluster key keeps any operator here. The prefix pass below trims the list.
					columnIndexes[key] = i;
				}
			}
		}
	
		/*
		 * If all the partition keys are present, nothing more is needed.  The scan can fall through to using the cluster keys.
		 * Otherwise only the first partition key with an equality on an indexed column is kept and all other
		 * partition keys are marked as NO_INDEX.
		 */
		boolean allKeysFound = true;
		// With no partition keys this stays true and the block below is skipped.
		for (int i=0; i < partitionKeyCount; i++) {
			allKeysFound &= (columnIndexes[i] != NO_INDEX);
		}
		if (!allKeysFound) {
			// Scan for the partition key condition to use and eliminate any others.
			boolean useNext = false;
			for (int i=0; i < partitionKeyCount; i++) {
				final int index = columnIndexes[i];
				if (useNext == false) {
					// Only the first partition key holding an indexed equality survives. For
					// example, with keys a = 1 (not indexed) and b = 2 (indexed), a is cleared and
					// b is kept.
					if ((index != NO_INDEX) && (21 == operators[index]) && indexOnTable[index]) {
						// Remember the index but don't support further secondary index use.
						useNext = true;
					} else {
						columnIndexes[i] = NO_INDEX;
					}
				} else {
					columnIndexes[i] = NO_INDEX;	// after secondary, just drop all remaining partition keys
				}
			}
		}
		/*
		 * Scan the cluster key columns in order: equality and IN conditions may be followed by a single
		 * range condition.  Conditions on later cluster key columns are dropped.  When no such column is
		 * found, only the first equality on an indexed cluster key column is kept.
		 */

		// Mark the last cluster key column that keeps its condition:
		int allowNonIndexColumn = -1;

		final int keyColumnCount = partitionKeyCount + clusterKeyCount;
		// The prefix rule continues through = and IN and stops after the first range operator
		// (22..25) or at the first column without a condition. For example, c1 = 1, c2 > 5, c3 = 7
		// keeps c1 and c2 and drops c3.
		for (int i=partitionKeyCount; i < keyColumnCount; ++i) {
			final int index = columnIndexes[i];
			if (index == NO_INDEX) {
				break;
			}
			final int operator = operators[index];
			if ((30 == operator) || (21 == operator)) {
				allowNonIndexColumn = i;
				continue;
			}
			if ((21 < operator) && (25 >= operator)) {
				allowNonIndexColumn = i;
				break;
			}
		}
		
		if (allowNonIndexColumn != -1) {
			for (int i=allowNonIndexColumn+1; i < keyColumnCount; ++i) {
				if (columnIndexes[i] != NO_INDEX) {
					columnIndexes[i] = NO_INDEX;
				}
			}
		} else {
			// Nothing found yet to filter on.  Find one cluster index on which to filter, if any:
			allowNonIndexColumn = -1;
	
			// When no prefix was found, only the first indexed equality on a cluster key is kept
			// and all other cluster conditions are cleared.
			for (int i=partitionKeyCount; i < keyColumnCount; ++i) {
				final int index = columnIndexes[i];
				if (index != NO_INDEX) {
					if ((allowNonIndexColumn == -1) && indexOnTable[index] &&
							(21 == operators[index])) {
						allowNonIndexColumn = i;
					} else {
						// Clear all other cluster key conditions.
						columnIndexes[i] = NO_INDEX;
					}
				}
			}
		}

		for (int i=keyColumnCount; i < columnIndex; ++i) {
		}	
		return columnIndexes;
	}

	/**
	 * This assumes key columns come first in table column order and stops at the first non-key
	 * column. It replaces the current counts, so calling it again gives the same counts.
	 * collectColumnInfo calls it only while partitionKeyCount is 0.
	 */
	final void scanKeyColumns(CassandraColumn column)
	{
		// Scan all the key columns to count the partition and cluster keys
		CassandraTable table = (CassandraTable)column.getTable();
		partitionKeyCount = 0;
		clusterKeyCount = 0;
		int columnCount = table.getColumnCount();
		for (int i=0; i < columnCount; ++i) {
			CassandraColumn c = (CassandraColumn) table.getColumn(i);
			if (!c.isKey) {
				break;
			}
			if (c.partitionKey) {
				++partitionKeyCount;
			} else if (c.complexFieldType == CassandraColumn.COMPLEX_NONE) {
				++clusterKeyCount;
			}
		}
		lastPartitionKeyCount = partitionKeyCount;
	}
	
	/**
	 * Collect info about the column this condition is conditional on.
	 * 
	 * @param condition condition being tested
	 * @param i index of the condition in the conditions array
	 * @param indexOnTable return array filled in with info about each condition
	 * @param keyPositions return array filled in with the key position of each condition's column
	 * @param operators return array filled in with the operator of each condition
	 */
	private final void collectColumnInfo(Condition condition, int i, boolean indexOnTable[], int keyPositions[], int[] operators)
	{
		final int operator = condition.getOperator();

		// Only comparisons 21..25 and IN are recorded. Any other operator leaves the defaults in
		// place.
		if (((21 <= operator) && (25 >= operator)) || (30 == operator)) {
			CassandraColumn column = (CassandraColumn) condition.getLeft().getColumn();
			// ignore null column
			if (null == column) {
				return;
			}
			
			/* Collection and secondary index use and subsequent code which independently filters
			 * on each column makes combined conditions like:
			 * 		map_column CONTAINS 1 AND map_column CONTAINS 2
			 * work very well.
			 */
			usesSecondaryIndex |= (column.complexFieldType == CassandraColumn.COMPLEX_LIST);
			// Both flags are set before the empty-IN check, so an empty IN on such a column still
			// counts.
			usesCollectionIndex |= (column.complexFieldType == CassandraColumn.COMPLEX_LIST_ID);

			// Drop an IN () with no values list, or a comparison with a null value, altogether:
			// neither is rendered.
			if ((30 == operator) && (0 == ((InList) condition).getValues(connection, column.getValueIndex()).length)) {
				return;
			}
			if ((30 != operator) && (null == ((Comparison) condition).getValue(connection, column.getValueIndex()))) {
				return;
			}
			
			operators[i] = operator;
			indexOnTable[i] = column.isIndexed;
			keyPositions[i] = ((column.complexFieldType == CassandraColumn.COMPLEX_NONE) ? column.getPosition() : NO_INDEX);
	
			// determine key columns if not previously done:
			if (partitionKeyCount == 0) {
				scanKeyColumns(column);
			}
		}
	}

	@Override
	public void visitEmpty(Empty empty) throws DriverException
	{
	}

	@Override
	public void visitComparison(Comparison comparison) throws DriverException
	{
		final Condition condition = comparison.getCondition();
		final CassandraColumn column = (CassandraColumn) (condition.getLeft().getColumn());
		// The value is fetched first because a null value makes operatorFor return null, and then
		// nothing at all is written.
		final Object value = comparison.getValue(connection, column.getValueIndex());
		final int opType = comparison.getOperator();
		String opExpression = operatorFor(opType, value);

		// outside of appendWhere() only conditions usable on the keys or an index are rendered
		if (!inPredicate) {

			final int colPosition = column.getPosition();
			scanKeyColumns(column);
			boolean include = false;
			boolean isComplex = false;
			switch (column.complexFieldType) {

			case CassandraColumn.COMPLEX_SET:
			case CassandraColumn.COMPLEX_LIST:
			case CassandraColumn.COMPLEX_LIST_ID:
			case CassandraColumn.COMPLEX_MAP_KEY:
			case CassandraColumn.COMPLEX_OTHER:
				isComplex = true;
				break;
			default:
				break;
			}
			// This is true only for an equality on an indexed column.
			final boolean needsFilterAndIndex = column.isIndexed && (opType == 21);		// fully optimizable
			/*
			 * Handle key conditions:
			 * This includes secondary index searches on cluster fields and columns selected by type.
			 */
			if (isComplex) {
				if (needsFilterAndIndex) {
					// Indexes on collections can only have the contains keyword; partition key columns are excluded.
					if (!column.partitionKey) {
						include = true;
					}
					if (include) {
						// On a complex column the comparison operator is replaced. Type 8 renders
						// " contains key " and the other complex types render " contains ".
						if (column.complexFieldType == CassandraColumn.COMPLEX_MAP_KEY) {
							opExpression = " contains key ";
						} else {
							opExpression = " contains ";
						}
					}
				}
			} else {
				// The three terms use non-short-circuit | and are combined as alternatives. Any
				// single term admits the condition.
				include |= needsFilterAndIndex |					// <filterable-index> = value
				((0 == colPosition) && (partitionKeyCount == 1) && (opType == 21)) | // always use the first key column when it is the only partition key
				((lastPartitionKeyCount == colPosition) && (opType >= 21 && opType <= 25)); // scan optional columns in the order declared
			}
			if (!include) {
				return;
			}
		}

		if (null == opExpression) {
			return;
		}

		// This renders the left side, qualified through visitTable when needed, before the
		// operator and the value.
		condition.accept(this);
		sql.append(opExpression);
		connection.appendValue(sql, column.getDataType(), value);
	}

	@Override
	public void visitInList(InList inList) throws DriverException
	{
		final Condition condition = inList.getCondition();
		final CassandraColumn column = (CassandraColumn) (condition.getLeft().getColumn());

		// outside of appendWhere() only conditions usable on the keys are rendered
		if (!inPredicate) {
	
			final int colPosition = column.getPosition();
			scanKeyColumns(column);
			boolean include = false;
			
			include |=
					((0 == colPosition) && (partitionKeyCount == 1)) | /* always use the first key column when it is the only partition key */
					(lastPartitionKeyCount == colPosition); /* scan optional columns in the order declared */
			if (!include) {
				return;
			}
		}

		final Object[] values = inList.getValues(connection, column.getValueIndex());
		
		// computeColumnIndexes() already drops an empty in list.
		if (values.length == 0) {
			/* render() reaches here with one: nothing is written, not even the column name. */
			return;
		}
		condition.accept(this);
		// The values are joined with commas and no spaces, giving "col IN (v1,v2)".
		sql.append(" IN (");

		boolean firstValue = true;
		for (int i=0; i < values.length; i++) {
			if (firstValue) {
				firstValue = false;
			} else {
				sql.append(",");
			}
			connection.appendValue(sql, column.getDataType(), values[i]);
		}
		sql.append(")");
	}

	@Override
	public void visitJoin(Join join) throws DriverException
	{
	}

	@Override
	public void visitOrder(Order order) throws DriverException
	{
	}

	@Override
	public void visitLimit(Limit limit) throws DriverException
	{
	}

	@Override
	public void visitLiteral(Literal literal) throws DriverException
	{
	}

	/**
	 * A null value, or an operator code not listed, returns null, and the caller then writes
	 * nothing.
	 */
	private static String operatorFor(int operation, Object value)
	{
		if (null == value) {
			return null;
		}

		switch (operation) {
		case 21:
			return " = ";
		case 22:
			return " >= ";
		case 23:
			return " > ";
		case 24:
			return " < ";
		case 25:
			return " <= ";
		case 30:
			return " IN ";
		default:
			return null;
		}
	}

	@Override
	public void visitTable(TableRef tableRef)throws DriverException
	{
		// Qualify the column with the table name, and with the parent name when it differs from the table name.
		TableRelationship table = tableRef.getTableRef().getSource();
		
		final String tableName = table.getName();
		final CassandraTable cassandraTable = (CassandraTable)table.getSource();
		String dbName = cassandraTable.getParentObjectName();
		if (dbName == null) {
			dbName = table.getSource().getName(); // a root table has no parent
		}
		// The parent prefix is skipped when it matches the table name. For example, table "users"
		// under "app" gives "app.users.col", while table "app" under "app" gives "app.col".
		tableQualified = tableQualified || tableName.equals(dbName);
		if (!tableQualified) {
			sql.append(dbName);
			sql.append(".");
			tableQualified = true;
		}
		sql.append(tableName);
		sql.append(".");
		tableRef.getColumnRef().accept(this);
		// This is reset so that the next table reference writes its prefix again.
		tableQualified = false;
	}

	@Override
	public void visitColumn(Column column) throws DriverException
	{
		CassandraColumn cassandraColumn = (CassandraColumn) column.getLeft().getColumn();
		sql.append(cassandraColumn.qualifiedName);
	}
}
