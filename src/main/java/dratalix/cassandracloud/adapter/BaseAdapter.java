/*
 * Abstract base for an adapter: beyond getDatabase, inherited from AdapterFactory, subclasses
 * build the connect options, the connection, the schema map, cursors, statements and the name
 * resolver that the host uses.
 */
package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.ColumnBase;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.persist.PersistedSettings;

/**
 * An adapter: what the host asks of it to connect and to map a data source.
 */
public abstract class BaseAdapter implements AdapterFactory
{
	/**
	 * Turns a configuration string into option values; the result is the type createConnection
	 * takes as its second argument.
	 */
	public abstract BaseConnectionProperties getSession(String configuration) throws DriverException;

	/**
	 * Gets the host's connection scope and the schema-map holder, the same two values a Request
	 * constructor stores.
	 */
	public abstract Request createConnection(BaseConnectionInfo connectScope, BaseConnectionProperties connectProperties, MetadataConfig metadata) throws DriverException;

	public abstract MetadataDescriptor createMetadataConnection(MetadataConfig metadata, BaseVersionInfo database) throws DriverException;

	public abstract ColumnSetBase createCursor(MetadataSource source) throws DriverException;

	public abstract BaseStatement createParser() throws DriverException;

	public abstract boolean supportsSessions();

	public abstract ColumnBase createMetadataFactory();

	public abstract String extractSizeSettings(PersistedSettings properties) throws DriverException;
}
