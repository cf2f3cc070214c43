/*
 * Describes one Cassandra column type as a fixed set of attributes chosen by its numeric id: a
 * type code, a kind, a size, a flag, a counter marker, precision and scale, plus a DataType codec
 * built from those values. The constructor's switch is the only place these fields are set, and
 * the getters hand them back unchanged. Some sizes and the decimal scale come from the connection
 * properties, so two instances for the same id can differ between connections. Every CharacterType
 * codec shares the one TypeContext held in a static field.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.sql.types.BinaryType;
import dratalix.cassandracloud.sql.types.BooleanType;
import dratalix.cassandracloud.sql.types.CharacterType;
import dratalix.cassandracloud.sql.types.DataType;
import dratalix.cassandracloud.sql.types.DateTimeType;
import dratalix.cassandracloud.sql.types.NumericType;
import dratalix.cassandracloud.sql.types.TypeContext;

public class ColumnType
{
    /**
     * One TypeContext shared by every instance and passed into each CharacterType codec the
     * constructor builds.
     */
    protected static final TypeContext registry;
    int version = 3;
    /**
     * Public and mutable; TypeRegistry reads it directly to build its lower-cased lookup key, and
     * toString also returns it.
     */
    public String name;
    /**
     * TypeRegistry.getCodec reads this field directly and uses typeId - 1 as the index into its
     * handler table.
     */
    protected int typeId;
    private Integer kind;
    private int typeCode;
    private Integer size;
    private Integer flag;
    /**
     * True only for the COUNTER id, which is also the only case that sets flag to 0.
     */
    private Boolean counter;
    private Integer precision;
    private Integer scale;
    /**
     * In every branch the codec's last constructor argument equals the case's type id, passed
     * either as typeId itself or as the matching literal.
     */
    private DataType codec;
    static final int UUID_LENGTH = 36;
    
    /**
     * The id should be one of the TypeRegistry TYPE_ID constants from 1 to 24. Any other value
     * matches no case, so the boxed fields stay null, typeCode stays 0 and codec is null. aConnect
     * is read only for ascii, blob, decimal, varchar and varint, and it must be non-null for those
     * ids.
     */
    public ColumnType(final String aName, final int typeId, final CassandraConnectionProperties aConnect) 
    {
        this.name = aName;
        this.typeId = typeId;
        switch (this.typeId) {
            case TypeRegistry.TYPE_ID_ASCII: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 12;
                this.kind = 2;
                this.counter = false;
                this.flag = 1;
                // Ascii, blob, varchar and varint take their size from the connection properties
                // instead of a constant, so these limits can change from one connection to the
                // next.
                this.size = aConnect.getAsciiSize();
                this.codec = new CharacterType(ColumnType.registry, 12, this.size, this.typeId);
                break;
            }
            case TypeRegistry.TYPE_ID_BIGINT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 25;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 19;
                this.codec = new NumericType(25, this.size, 0, 2);
                break;
            }
            case TypeRegistry.TYPE_ID_BLOB: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -4;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = aConnect.getBlobSize();
                this.codec = new BinaryType(-4, this.size, 3);
                break;
            }
            case TypeRegistry.TYPE_ID_BOOLEAN: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 16;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 1;
                this.codec = new BooleanType(4);
                break;
            }
            case TypeRegistry.TYPE_ID_COUNTER: {
                this.precision = 0;
                this.scale = 0;
                // Counter keeps BIGINT's type code 25 and size 19 and differs only in kind 2, flag
                // 0, counter true and the id handed to its codec.
                this.typeCode = 25;
                this.kind = 2;
                this.counter = true;
                this.flag = 0;
                this.size = 19;
                this.codec = new NumericType(25, this.size, 0, 5);
                break;
            }
            case TypeRegistry.TYPE_ID_DECIMAL: {
                // As in every numeric case, precision stays 0. The configured precision goes into
                // size, and that value is what NumericType receives, along with the configured
                // scale; a configured precision of 38 and scale of 10 give size 38 and a codec
                // built with 38 and 10.
                this.precision = 0;
                this.scale = aConnect.getDecimalScale();
                this.typeCode = 3;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = aConnect.getDecimalPrecision();
                this.codec = new NumericType(3, this.size, this.scale, 6);
                break;
            }
            
            case TypeRegistry.TYPE_ID_DOUBLE: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 8;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 15;
                this.codec = new NumericType(8, this.size, 0, 7);
                break;
            }
            
            case TypeRegistry.TYPE_ID_FLOAT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 7;
                this.kind = 2;
                this.counter = false;
                this.flag = 1;
                this.size = 7;
                this.codec = new NumericType(7, this.size, 0, 8);
                break;
            }
            
            case TypeRegistry.TYPE_ID_INET: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 12;
                // Inet uses type code 12, the same as ascii and varchar, so isVariableLength
                // reports true for it.
                this.kind = 3;
                this.counter = false;
                this.flag = 1;
                this.size = 39;
                this.codec = new CharacterType(ColumnType.registry, 12, this.size, 9);
                break;
            }
            
            case TypeRegistry.TYPE_ID_INT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 4;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 10;
                this.codec = new NumericType(4, this.size, 0, 10);
                break;
            }
            
            case TypeRegistry.TYPE_ID_TIMESTAMP: {
                this.precision = 0;
                // Timestamp passes scale 3 to its DateTimeType, time passes 9 and date passes 0,
                // so the three date-time cases differ in the scale their codecs receive.
                this.scale = 3;
                this.typeCode = 93;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 23;
                this.codec = new DateTimeType(93, 93, this.scale, 11);
                break;
            }
            
            case TypeRegistry.TYPE_ID_UUID: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 1;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                // Uuid and timeuuid both use size 36, the value of UUID_LENGTH, and differ only in
                // kind and in the id given to the codec.
                this.size = 36;
                this.codec = new CharacterType(ColumnType.registry, 1, this.size, 12);
                break;
            }
            
            case TypeRegistry.TYPE_ID_TIMEUUID: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 1;
                this.kind = 2;
                this.counter = false;
                this.flag = 1;
                this.size = 36;
                this.codec = new CharacterType(ColumnType.registry, 1, this.size, 13);
                break;
            }
            
            case TypeRegistry.TYPE_ID_VARCHAR: {
                this.precision = null;
                this.scale = null;
                this.typeCode = 12;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = aConnect.getVarcharSize();
                this.codec = new CharacterType(ColumnType.registry, 12, this.size, this.typeId);
                break;
            }
            
            case TypeRegistry.TYPE_ID_VARINT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 3;
                this.kind = 2;
                this.counter = false;
                this.flag = 1;
                this.size = aConnect.getVarintPrecision();
                this.codec = new NumericType(3, this.size, 0, 15);
                break;
            }
            
            // The five ids from list to tuple share type code -1, size Integer.MAX_VALUE and a
            // CharacterType codec, and differ only in kind, which runs from 1 to 5 in that order.
            case TypeRegistry.TYPE_ID_LIST: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -1;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = Integer.MAX_VALUE;
                this.codec = new CharacterType(ColumnType.registry, -1, this.size, this.typeId);
                break;
            }
            case TypeRegistry.TYPE_ID_MAP: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -1;
                this.kind = 2;
                this.counter = false;
                this.flag = 1;
                this.size = Integer.MAX_VALUE;
                this.codec = new CharacterType(ColumnType.registry, -1, this.size, this.typeId);
                break;
            }
            case TypeRegistry.TYPE_ID_SET: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -1;
                this.kind = 3;
                this.counter = false;
                this.flag = 1;
                this.size = Integer.MAX_VALUE;
                this.codec = new CharacterType(ColumnType.registry, -1, this.size, this.typeId);
                break;
            }
            case TypeRegistry.TYPE_ID_USERTYPE: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -1;
                this.kind = 4;
                this.counter = false;
                this.flag = 1;
                this.size = Integer.MAX_VALUE;
                this.codec = new CharacterType(ColumnType.registry, -1, this.size, this.typeId);
                break;
            }
            case TypeRegistry.TYPE_ID_TUPLE: {
                this.precision = null;
                this.scale = null;
                this.typeCode = -1;
                this.kind = 5;
                this.counter = false;
                this.flag = 1;
                this.size = Integer.MAX_VALUE;
                this.codec = new CharacterType(ColumnType.registry, -1, this.size, this.typeId);
                break;
            }
            
            case TypeRegistry.TYPE_ID_DATE: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 91;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 10;
                this.codec = new DateTimeType(91, 91, this.scale, 21);
                break;
            }
            
            case TypeRegistry.TYPE_ID_TIME: {
                this.precision = 0;
                this.scale = 9;
                this.typeCode = 92;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 18;
                this.codec = new DateTimeType(92, 92, this.scale, 22);
                break;
            }
            case TypeRegistry.TYPE_ID_SMALLINT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = 5;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 5;
                this.codec = new NumericType(5, this.size, 0, 23);
                break;
            }
            case TypeRegistry.TYPE_ID_TINYINT: {
                this.precision = 0;
                this.scale = 0;
                this.typeCode = -6;
                this.kind = 1;
                this.counter = false;
                this.flag = 1;
                this.size = 3;
                this.codec = new NumericType(-6, this.size, 0, 24);
                break;
            }
        }
    }
    
    public String getName() {
        return this.name;
    }
    public String toString() {
        return this.name;
    }
    public int getTypeId() {
        return this.typeId;
    }
    /**
     * True for type code 12 or -1, which covers ascii, inet, varchar and the five ids from list to
     * tuple. Uuid and timeuuid use code 1, so they report false even though their codec is a
     * CharacterType.
     */
    public boolean isVariableLength() {
        return this.typeCode == 12 || this.typeCode == -1;
    }
    public Integer getKind() {
        return this.kind;
    }
    public Integer getSize() {
        return this.size;
    }
    public Integer getFlag() {
        return this.flag;
    }
    /**
     * False only for COUNTER, whose flag is 0. The comparison unboxes flag, so on an instance
     * built from an unmatched id it throws NullPointerException.
     */
    public Boolean isFlagSet() {
        return this.flag == 1;
    }
    public Boolean getCounter() {
        return this.counter;
    }
    public Integer getPrecision() {
        return this.precision;
    }
    public Integer getScale() {
        return this.scale;
    }
    public int getTypeCode() {
        return this.typeCode;
    }
    /**
     * Always 0; no field contributes to it.
     */
    public int getOffset() {
        return 0;
    }
    public DataType getCodec() {
        return this.codec;
    }
    
    static {
        // Runs once when the class is initialized, before any instance is built, so registry is
        // already set when the constructor's CharacterType cases use it.
        registry = TypeContext.getInstance();
    }
}
