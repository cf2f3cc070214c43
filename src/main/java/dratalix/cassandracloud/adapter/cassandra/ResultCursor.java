/*
 * Forward-only cursor that turns the protocol decoder's stream into rows for one query node; a
 * top-level cursor also builds one child cursor per child node, all sharing the same protocol.
 * advance fetches a new page when the current batch is used up. It then reads each column through
 * its accessor, or through a lazily built set, list or map decoder for collection columns. A
 * non-empty collection makes the following advance calls return true once per remaining element
 * before the next row is read. next wraps advance with a one-time skip of leading rows and an
 * optional cap on rows returned, both taken from the query's result info. seek resets the position
 * state of this cursor and its children, and close flushes the protocol when a top-level cursor
 * stops before its end.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.cassandracloud.adapter.ColumnDescriptor;
import dratalix.cassandracloud.adapter.query.QueryNode;
import dratalix.cassandracloud.adapter.query.QueryResult;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.TypeMap;
import dratalix.cassandrautil.LogUtil;
import dratalix.cassandrautil.CharsetConverter;

public class ResultCursor extends AbstractRowData implements ColumnDescriptor {

    private static String revision = "$Revision: #12 $";
    static final Object[] EMPTY_VALUES = new Object[0];

    private CassandraProtocol protocol;

    /**
     * Kept only when FINER logging is enabled at construction; logBuffer exists only then, so
     * every log call is guarded by logger != null.
     */
    private Logger logger = null;
    private StringBuilder logBuffer;

    private boolean finished;

    // index of the current row within the batch fetched from the protocol
    private int currentRow = -1;
    /**
     * Number of rows in the current batch, set by seek and replaced by each fetchNextPage count.
     * It starts at 0, so with currentRow at -1 the first advance on a new cursor fetches a page at
     * once.
     */
    private int targetRow;
    /**
     * Element count from the last collection decoder, or -1 when no collection elements are
     * pending; rowCount counts the advance calls that have consumed them.
     */
    private int rowLimit;
    private int rowCount;

    /**
     * Passed to readElements. It is set on the last child of a top-level cursor, and on a
     * top-level cursor with no children after seek.
     */
    private boolean lastInChain;
    private boolean isChild;
    private QueryNode query;
    private ResultCursor[] children;
    public CharsetConverter charsetConverter;

    private QueryInfo resultInfo;
    /**
     * When totalRows is above 0 it caps the rows next returns, and skipCount rows are discarded
     * first. Both come from the result info, and seek resets neither of them, nor returnedCount.
     */
    private int totalRows;
    private int skipCount;
    private int returnedCount = 0;

    public ResultCursor(CassandraSession driver, CassandraProtocol protocol,
                        QueryNode query, boolean isChild) {
        super((QueryResult) query, false);

        this.isChild = isChild;
        this.query = query;
        this.protocol = protocol;

        charsetConverter = driver.channel.charsetConverter;

        if (driver.getLogger().isLoggable(Level.FINER)) {
            this.logger = driver.getLogger();
            logBuffer = new StringBuilder();
        }

        // Only a top-level cursor builds children; the children never build children of their own.
        if (!this.isChild) {
            int count = query.getChildCount();
            if (0 != count) {
                children = new ResultCursor[count];

                for (int i = 0; i < count; ++i) {
                    QueryNode child = query.getChild(i);
                    children[i] = new ResultCursor(driver, this.protocol,
                            child, true);
                }

                // Only the final child is marked as the end of the chain, and that flag is passed
                // on to its collection decoders.
                children[count - 1].lastInChain = true;
            }
        }

        if (logger != null && logger.isLoggable(Level.FINER) && !query.isNoOutput()) {
            logResult();
        }
        resultInfo = (QueryInfo)this.query.getResultInfo();
        if (null != resultInfo) {
            totalRows = resultInfo.getTotalRows();
            skipCount = resultInfo.getSkipCount();
        }
    }

    public void seek(int targetRow, int capacity) throws DriverException {
        currentRow = -1;
        this.rowLimit = -1;
        this.rowCount = 0;
        this.targetRow = targetRow;
        ensureCapacity(capacity);

        finished = false;

        if (!isChild) {
            int childCount = children == null ? 0 : children.length;
            if (0 != childCount) {
                for (int idx = 0; idx < childCount; ++idx) {
                    ResultCursor child = children[idx];
                    // Each child restarts at target row 1, with capacity for all of its query's
                    // columns.
                    child.seek(1, ((QueryResult) child.query).columns.size());
                }

                children[childCount - 1].lastInChain = true;
            } else {
                lastInChain = true;
            }
        }
    }

    private final void logResult() {
        this.logBuffer.setLength(0);
        appendResult(logBuffer);
        LogUtil.log(Level.FINER, this.logger, "reader", logBuffer.toString());
    }

    final void appendResult(StringBuilder builder) {
        builder.append("RESULT(");
        builder.append(super.metadata.getName());
        builder.append(":");
        appendTo(builder);
        builder.append(")");
    }

    private final void logRead() {
        logBuffer.setLength(0);
        logBuffer.append("READ(");
        logBuffer.append(super.metadata.getName());
        logBuffer.append(":");
        logBuffer.append(this.targetRow);
        appendExtra(logBuffer);
        logBuffer.append(")");
        LogUtil.log(Level.FINER, this.logger, "reader", logBuffer.toString());
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public int getChildCount() {
        // A child, or a top-level cursor whose query has no child nodes, has no children array.
        return children == null ? 0 : children.length;
    }

    @Override
    public ColumnDescriptor getChild(int index) throws DriverException {
        return children[index];
    }

    @Override
    public boolean next() throws DriverException {
        if (finished)
            return false;

        // skip the leading rows first, then stop after the requested total
        while (skipCount > 0) {
            if (!advance()) {
                return false;
            }
            --skipCount;
        }

        if(totalRows > 0) { 
            if (returnedCount < totalRows) {
                boolean advanced = advance();        
                if (advanced) {
                    ++returnedCount;
                }
                return advanced;
            }
           
            // The cap has been reached, so the protocol is flushed and the cursor is marked
            // finished; a later close then does not flush again.
            protocol.flush();
            finished = true;
            return false;
        }
          
        return advance();
    }

    public boolean advance() throws DriverException {
        // Example: readElements returned 3, so rowCount is 1. The next two calls return true at
        // once (1<3, 2<3), and the third finds 3<3 false. A child then returns false and resets
        // rowLimit, while a top-level cursor goes on to read its next row.
        if (-1 < rowLimit) {
            if (rowCount++ < rowLimit) {
                return true;
            }

            if (isChild) {
                rowLimit = -1;
                return false;
            }
        }
 
        boolean moreVals;

        if (!this.isChild) { 
            // currentRow + 1 == targetRow means the batch is used up. fetchNextPage gives the
            // size of the next batch, and 0 ends the result.
            if (this.targetRow == this.currentRow + 1) {
                int count = protocol.fetchNextPage();
                if (count == 0) {
                    protocol.flush();
                    finished = true;
                    return false;
                }

                this.currentRow = -1;
                this.targetRow = count;
            }
            ++this.currentRow;
            protocol.nextRow();
        } 

        moreVals = false;
        // The outer loop repeats when a pass hit an empty collection on a top-level cursor, which
        // has moved the protocol to its next row; the whole column list is then read again.
        while (!moreVals) {
            moreVals = true;
            for (int idx = 0; idx < valueCount; ++idx) {
                CassandraColumn column = columnInfos[idx];
                int fieldType = column.complexFieldType;
                if (CassandraColumn.COMPLEX_NONE == fieldType) {
                    if (column.tupleIndex > 0) {
                        // For tuple parts, hasMore is true for the first column and whenever the
                        // accessor differs from the previous column's; it is false for consecutive
                        // columns that share one accessor.
                        boolean hasMore = idx == 0 || 
                            columnInfos[idx - 1].accessor != column.accessor;
                        values[idx] = column.accessor.readValueAt(protocol.serializer,
                            column.tupleIndex, hasMore);
                    } else {
                        values[idx] = column.accessor.readValue(protocol.serializer);
                    }
                } else if (CassandraColumn.COMPLEX_NESTED == fieldType) {
                    values[idx] = column.accessor.readString(protocol.serializer);
                } else {
                    CassandraValue handler;
                    if (CassandraColumn.COMPLEX_MAP_KEY == fieldType) {
                        // Decoders are created once and kept in values, so later rows reuse the
                        // same handler for the column.
                        handler = (CassandraValue) values[idx];
                        // A map key column followed by a COMPLEX_OTHER value column shares one
                        // decoder across both slots, and ++idx skips the value column in this
                        // pass.
                        if (idx + 1 < valueCount &&
                                CassandraColumn.COMPLEX_OTHER == columnInfos[idx + 1].complexFieldType) {
                            if (null == handler) {
                                fieldType |= CassandraColumn.COMPLEX_OTHER;
                                column.prepare();
                                handler = protocol.createMapDecoder(charsetConverter, column, 
                                    columnInfos[idx + 1]);
                            }
                            values[idx] = handler;
                            values[++idx] = handler;
                        } else if (null == handler) {
                            handler = protocol.createMapDecoder(charsetConverter, column, null);
                            values[idx] = handler;
                        }
                    } else if (CassandraColumn.COMPLEX_OTHER == fieldType) {
                        handler = (CassandraValue) values[idx];
                        if (null == handler) {
                            handler = protocol.createMapDecoder(charsetConverter, null, 
                                columnInfos[idx]);
                            values[idx] = handler;
                        }
                    } else if (CassandraColumn.COMPLEX_LIST == fieldType) {
                        handler = (CassandraValue) values[idx];
                        // A list column followed by a COMPLEX_LIST_ID column likewise shares one
                        // decoder across both slots, and isOpt tells the decoder about the pair.
                        boolean isOpt = idx + 1 < valueCount &&
                            CassandraColumn.COMPLEX_LIST_ID == columnInfos[idx + 1].complexFieldType;
                        if (isOpt) {
                            if (null == handler) {
                                fieldType |= CassandraColumn.COMPLEX_LIST_ID;
                                handler = protocol.createListDecoder(charsetConverter, 
                                    column, isOpt);
                            }
                            values[idx] = handler;
                            values[++idx] = handler;
                        } else if (null == handler) {
                            handler = protocol.createListDecoder(charsetConverter, 
                                column, isOpt);
                            values[idx] = handler;
                        }
                    } else {
                        // Any other complex type is decoded as a set.
                        handler = (CassandraValue) values[idx];
                        if (null == handler) {
                            handler = protocol.createSetDecoder(
                                charsetConverter, column);
                            values[idx] = handler;
                        }
                    }

                    // readElements reads from the decoder's bound input buffer and returns the
                    // collection's element count, which becomes rowLimit for the following advance
                    // calls.
                    rowLimit = handler.readElements(
                        protocol.serializer.connection, 
                        column, lastInChain);
                    // An empty collection yields no row here. A child reports false, while a
                    // top-level cursor moves to the next row, fetching a page if needed, and reads
                    // again.
                    if (0 == rowLimit) {
                        this.rowCount = 0;
                        if (isChild) {
                            rowLimit = -1;
                            return false;
                        }

                        moreVals = false;
                        if (this.targetRow == this.currentRow + 1) {
                            int count = protocol.fetchNextPage();

                            if (count == 0) {
                                protocol.flush();
                                finished = true;
                                return false;
                            }

                            this.currentRow = -1;
                            this.targetRow = count;
                        }
                        ++this.currentRow;
                        protocol.nextRow();               
                    } else {
                        // This call delivers the first element, so one of the rowLimit elements is
                        // already used.
                        this.rowCount = 1;
                    }
                }
            }
        }

        if (this.logger != null && this.logger.isLoggable(Level.FINEST)) {
            logRead();
        }

        return true;
    }

    @Override
    public boolean wasNull() throws DriverException {
        return false;
    }

    @Override
    public long getLongValue() throws DriverException {
        return 0L;
    }

    @Override
    public Object getObject(String typeName, TypeMap map)
            throws DriverException {
        return null;
    }

    @Override
    public void close() throws DriverException {

        // A finished cursor has already flushed, and children leave flushing to their top-level
        // cursor.
        if (finished || isChild)
            return;

        protocol.flush();
    } 
}
