/*
 * Parameter metadata that sets only the inherited name and index, and adds no type or label
 * information of its own.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.metadata.ParameterMetadata;

/**
 * Parameter metadata with a name and an ordinal.
 */
public class CassandraParameter
  extends ParameterMetadata
{
  //------------------------------------------------------------------
  static private String revision = "$Revision: #1 $";
  //------------------------------------------------------------------

  CassandraParameter(String name, int ordinal)
  {
    super.name = name;
    super.index = ordinal;
  }

  //====================================================================
  //====================================================================
  @Override
  public int getTypeCode()
  {
    // Type code 0 for every parameter, whatever its name or ordinal.
    return 0;
  }


  //====================================================================
  //====================================================================
  @Override
  public String getLabel(int value)
  {
    // No parameter has option labels, so every value maps to null.
    return null;
  }
}
