/*
 * Abstract connection the host drives. It keeps the scope and schema-map holder given to its
 * constructor and collects warnings through addWarning. Subclasses supply opening and closing,
 * running query nodes and native commands, batch mutations, schema lookups, and the retry, paging,
 * wait and limit settings. getAdapter only forwards to getFactory, so both return the same object.
 */
package dratalix.cassandracloud.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataColumnFilter;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.NativeOperationDef;
import dratalix.cassandracloud.adapter.query.QueryFilter;
import dratalix.cassandracloud.adapter.query.QueryNode;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.SqlException;

/**
 * A connection of an adapter as the host sees it. The host hands in its connection scope (the
 * context of the statement being run) and the holder of the connection's schema map.
 */
public abstract class Request
{
	/**
	 * The name is a fixed string, not the runtime class, so every subclass logs under it; the
	 * field is protected and not final, so a subclass may replace it.
	 */
	protected Logger logger = Logger.getLogger("dratalix.cassandracloud.adapter.Request");
	protected final BaseConnectionInfo connectionInfo;
	protected final MetadataConfig metadata;
	/**
	 * Filled in arrival order by addWarning; being final, this list object stays the same for the
	 * connection's life.
	 */
	protected final ArrayList<DriverException> warnings = new ArrayList<DriverException>();

	/**
	 * Both references are stored as given, with no null checks; getContext and getMetadataHolder
	 * return these same objects.
	 */
	protected Request(BaseConnectionInfo connectionInfo, MetadataConfig metadata)
	{
		this.connectionInfo = connectionInfo;
		this.metadata = metadata;
	}

	public BaseConnectionInfo getContext()
	{
		return connectionInfo;
	}

	public MetadataConfig getMetadataHolder()
	{
		return metadata;
	}

	public void addWarning(DriverException warning)
	{
		warnings.add(warning);
	}

	/**
	 * Forwards to getFactory, so a subclass controls both methods by overriding getFactory alone.
	 */
	public AdapterFactory getAdapter()
	{
		return getFactory();
	}

	public abstract ConnectionOptions newFactory();

	public abstract void open(BaseVersionInfo versionInfo) throws SqlException;

	public abstract void close() throws SqlException;

	public abstract AdapterFactory getFactory();

	public abstract BaseConnectionProperties getOptions();

	/**
	 * Returns a RowCursor that the caller advances with next and must close; it also exposes the
	 * current row's values through RowAccessor.
	 */
	public abstract RowCursor execute(QueryNode queryNode, long optionFlags, boolean returnRowIds) throws SqlException;

	public abstract boolean isSingleStatement(QueryNode queryNode) throws SqlException;

	public abstract String toCql(QueryNode queryNode) throws SqlException;

	/**
	 * Runs a native command with the given column descriptions and parameter values, returning the
	 * rows as a ConnectionHandle table rather than a cursor.
	 */
	public abstract ConnectionHandle executeNative(NativeOperationDef command, ColumnMetadata[] columns, Object[] parameters) throws SqlException;

	public abstract NativeOperationDef[] getNativeCommands() throws SqlException;

	public abstract void prepareNative(NativeOperationDef command) throws SqlException;

	/**
	 * The Mutation's operation field holds INSERT, DELETE or UPDATE; for deletes and updates, the
	 * leading keys.length columns identify each row and oldRows holds the prior values.
	 */
	public abstract int executeBatch(Mutation mutation) throws SqlException;

	public abstract int getRetries();

	public abstract void setFetchSize(int size);

	public abstract int getTimeout();

	public abstract int getBatchLimit();

	public abstract int getFetchSize(int currentFetchSize);

	public abstract Query createQuery(Query.Type type) throws SqlException;

	public abstract HashMap<String,Integer> getKeyspaces(ColumnSetBase columnSet) throws SqlException;

	public abstract HashMap<String,Integer> getTables(MetadataSource source, boolean ddl) throws SqlException;

	public abstract HashMap<String,Integer> getColumns(MetadataSource source, BaseStatement wheres, int tableOnly) throws SqlException;

	public abstract HashMap<String,Integer> getIndexes(ColumnRef column) throws SqlException;

	public abstract HashMap<String,Integer> getKeys(MetadataSource source, ColumnRef table, MetadataColumnFilter columnDetails) throws SqlException;

	public abstract long getServerTime() throws SqlException;

	/**
	 * Reads one source's rows under a filter and returns a cursor that must be closed, like
	 * execute's.
	 */
	public abstract RowCursor getRows(MetadataSource source, QueryFilter filter, long flags) throws SqlException;

	public abstract String getCurrentId();

	public abstract String getWarnings();

	public abstract boolean isFilterSupported(QueryNode queryNode, QueryFilter filter);

	public abstract long estimateRowCount(MetadataSource source);

	/**
	 * Start time, retries, page size and maximum wait come as getter and setter pairs whose
	 * storage is left to the subclass.
	 */
	public abstract long getStartTime();

	public abstract void setStartTime(long time);

	public abstract int getRetryCount();

	public abstract void setRetries(int count);

	public abstract int getPageSize();

	public abstract void setPageSize(int size);

	public abstract int getMaxWait();

	public abstract void setMaxWait(int waitTime);

	public abstract void setLimit(QueryNode queryNode, int skip, int take);

	public abstract void executeRaw(String statement);

	public abstract void rejectReadOnly(String operation);
}
