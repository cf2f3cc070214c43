/*
 * Index metadata that writes its name and parameter list straight into the fields inherited from
 * NativeOperationDef; construction is all it does.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.metadata.NativeOperationDef;

/**
 * Index metadata naming a set of parameters.
 */
public class CassandraIndex
  extends NativeOperationDef
{
  //------------------------------------------------------------------
  static private String revision = "$Revision: #1 $";
  //------------------------------------------------------------------

  CassandraIndex(String name, CassandraParameter[] fields)
  {
    super.name = name;
    super.setParameters(fields);
  }
}
