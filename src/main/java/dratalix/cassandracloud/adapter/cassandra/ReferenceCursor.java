/*
 * Row-data node for a reference. It takes the relationship from the metadata of the request's root
 * node, prefixes each column name with the relationship name, reports no children and returns a
 * null object value. appendReference and appendReferenceDetail write a "(REFERENCE:table...)" text
 * form using the superclass appenders.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.ColumnDescriptor;
import dratalix.cassandracloud.adapter.FieldValue;
import dratalix.cassandracloud.adapter.metadata.TableRelationship;
import dratalix.cassandracloud.adapter.query.QueryRequest;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.TypeMap;

public class ReferenceCursor extends AbstractRowData implements FieldValue {
    final TableRelationship relationship;
    final boolean hasNoColumns;

    ReferenceCursor(QueryRequest request) {
        super(request, true);
        this.relationship = request.getRootNode().getMetadata();

        int columnCount = getColumnCount();
        // True only when the request has neither columns nor parameters.
        hasNoColumns = columnCount == 0 && getParameterCount() == 0;

        // qualify each column name with the table name
        for (int i = 0; i < columnCount; ++i) {
            // For example, a relationship named orders turns column id into orders.id; the loop
            // rewrites the inherited columnNames array in place.
            columnNames[i] = relationship.getName() + "." + columnNames[i];
        }
    }

    @Override
    public ColumnDescriptor getChild(int index) throws DriverException {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public TableRelationship getRelationship() {
        return relationship;
    }

    /**
     * The two appenders differ only in the superclass helper they call: appendTo here, appendExtra
     * in the detail form.
     */
    final void appendReference(StringBuilder builder) {
        builder.append("(REFERENCE:");
        builder.append(this.relationship.getTable().getName());
        appendTo(builder);
        builder.append(")");
    }

    final void appendReferenceDetail(StringBuilder builder) {
        builder.append("(REFERENCE:");
        builder.append(this.relationship.getTable().getName());
        appendExtra(builder);
        builder.append(")");
    }

    @Override
    public Object getObject(String typeName, TypeMap map)
            throws DriverException {
        return null;
    }
}
