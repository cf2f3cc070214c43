/*
 * Builds, for each session, the column types and value handlers that the session's protocol
 * version allows: 15 types for version 2, 20 for version 3 and 24 for version 4. Both tables are
 * arrays indexed by type id minus one, and a map keyed by lower-cased name supports lookup by
 * name. findType turns a declared type name into a ColumnType, getCodec maps that type to its
 * handler, and getCodecByName chains the two. Version 2 uses one family of handlers and versions 3
 * and 4 use another, with version 4 adding four more.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.HashMap;

import dratalix.cassandracloud.adapter.cassandra.binary2.BooleanCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.BytesCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.DecimalCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.VarintCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.DoubleCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.FloatCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.InetCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.IntegerCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.LongCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.TextCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.TimeUuidCodec;
import dratalix.cassandracloud.adapter.cassandra.binary2.UuidCodec;
import dratalix.cassandracloud.adapter.cassandra.binary3.AsciiFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.BigDecimalFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.BigEndianIntCodec;
import dratalix.cassandracloud.adapter.cassandra.binary3.BooleanFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.BytesFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.DecimalValue;
import dratalix.cassandracloud.adapter.cassandra.binary3.DoubleFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.FloatFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.IntegerFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.ListFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.ListValue;
import dratalix.cassandracloud.adapter.cassandra.binary3.LongFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.MapFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.MapValue;
import dratalix.cassandracloud.adapter.cassandra.binary3.QuotedStringFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.SetFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.StringValue;
import dratalix.cassandracloud.adapter.cassandra.binary3.TimestampFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary3.VarcharFormatter;
import dratalix.cassandracloud.adapter.cassandra.binary4.ByteCodec;
import dratalix.cassandracloud.adapter.cassandra.binary4.DateCodec;
import dratalix.cassandracloud.adapter.cassandra.binary4.ShortCodec;
import dratalix.cassandracloud.adapter.cassandra.binary4.TimeCodec;
import dratalix.cassandracloud.sql.types.TypeContext;

public class TypeRegistry
{
    protected static final TypeContext registry;
    /**
     * The ids run consecutively from 1, and both arrays depend on that, since id n is stored in
     * slot n - 1.
     */
    public static final int TYPE_ID_ASCII = 1;
    public static final int TYPE_ID_BIGINT = 2;
    public static final int TYPE_ID_BLOB = 3;
    public static final int TYPE_ID_BOOLEAN = 4;
    public static final int TYPE_ID_COUNTER = 5;
    public static final int TYPE_ID_DECIMAL = 6;
    public static final int TYPE_ID_DOUBLE = 7;
    public static final int TYPE_ID_FLOAT = 8;
    public static final int TYPE_ID_INET = 9;
    public static final int TYPE_ID_INT = 10;
    public static final int TYPE_ID_TIMESTAMP = 11;
    public static final int TYPE_ID_UUID = 12;
    public static final int TYPE_ID_TIMEUUID = 13;
    public static final int TYPE_ID_VARCHAR = 14;
    public static final int TYPE_ID_VARINT = 15;
    public static final int TYPE_ID_LIST = 16;
    public static final int TYPE_ID_MAP = 17;
    public static final int TYPE_ID_SET = 18;
    public static final int TYPE_ID_USERTYPE = 19;
    public static final int TYPE_ID_TUPLE = 20;
    public static final int TYPE_ID_DATE = 21;
    public static final int TYPE_ID_TIME = 22;
    public static final int TYPE_ID_SMALLINT = 23;
    public static final int TYPE_ID_TINYINT = 24;
    public static final String TYPE_NAME_ASCII = "ASCII";
    public static final String TYPE_NAME_BIGINT = "BIGINT";
    public static final String TYPE_NAME_BLOB = "BLOB";
    public static final String TYPE_NAME_BOOLEAN = "BOOLEAN";
    public static final String TYPE_NAME_COUNTER = "COUNTER";
    public static final String TYPE_NAME_DECIMAL = "DECIMAL";
    public static final String TYPE_NAME_DOUBLE = "DOUBLE";
    public static final String TYPE_NAME_FLOAT = "FLOAT";
    public static final String TYPE_NAME_INET = "INET";
    public static final String TYPE_NAME_INT = "INT";
    public static final String TYPE_NAME_TIMESTAMP = "TIMESTAMP";
    public static final String TYPE_NAME_UUID = "UUID";
    public static final String TYPE_NAME_TIMEUUID = "TIMEUUID";
    public static final String TYPE_NAME_VARCHAR = "VARCHAR";
    public static final String TYPE_NAME_VARINT = "VARINT";
    public static final String TYPE_NAME_LIST = "LIST";
    public static final String TYPE_NAME_MAP = "MAP";
    public static final String TYPE_NAME_SET = "SET";
    public static final String TYPE_NAME_USERTYPE = "USERTYPE";
    public static final String TYPE_NAME_TUPLE = "TUPLE";
    public static final String TYPE_NAME_DATE = "DATE";
    public static final String TYPE_NAME_TIME = "TIME";
    public static final String TYPE_NAME_SMALLINT = "SMALLINT";
    public static final String TYPE_NAME_TINYINT = "TINYINT";
    /**
     * Keys are the lower-cased TYPE_NAME values, such as "timeuuid"; the map is filled once, after
     * the types array is complete.
     */
    private HashMap<String, ColumnType> typesByName;
    private final ColumnType[] types;
    /**
     * Same length and order as types. Under versions 3 and 4, the slots for ids 16 to 20 are null
     * and getCodec resolves them on request.
     */
    private AbstractValueHandler[] codecs;
    /**
     * One reader, shared by all registries and by every collection handler they create.
     */
    private static BigEndianIntCodec lengthReader;

    /**
     * Only protocol versions 2, 3 and 4 are handled. Any other version leaves typeCount at -1, so
     * allocating the types array throws NegativeArraySizeException before anything else is built.
     */
    TypeRegistry(final CassandraSession aSession) {
        this.typesByName = null;
        int slot = 0;
        int typeCount = -1;
        if (aSession.channel.protocolVersion == 2) {
            typeCount = 15;
        }
        else if (aSession.channel.protocolVersion == 3) {
            typeCount = 20;
        }
        else if (aSession.channel.protocolVersion == 4) {
            typeCount = 24;
        }
        // The array is sized exactly to the version's type count, so the code below must fill
        // every slot.
        this.types = new ColumnType[typeCount];
        // Passed to every ColumnType, though only the ascii, blob, decimal, varchar and varint ids
        // read values from it.
        final CassandraConnectionProperties theConfig = aSession.getConfig();
        // Entries must stay in id order with no gaps, because getType and getCodec read slot
        // typeId - 1. The additions end with slot exactly at typeCount.
        this.types[slot++] = new ColumnType(TYPE_NAME_ASCII, TYPE_ID_ASCII, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_BIGINT, TYPE_ID_BIGINT, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_BLOB, TYPE_ID_BLOB, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_BOOLEAN, TYPE_ID_BOOLEAN, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_COUNTER, TYPE_ID_COUNTER, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_DECIMAL, TYPE_ID_DECIMAL, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_DOUBLE, TYPE_ID_DOUBLE, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_FLOAT, TYPE_ID_FLOAT, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_INET, TYPE_ID_INET, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_INT, TYPE_ID_INT, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_TIMESTAMP, TYPE_ID_TIMESTAMP, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_UUID, TYPE_ID_UUID, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_TIMEUUID, TYPE_ID_TIMEUUID, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_VARCHAR, TYPE_ID_VARCHAR, theConfig);
        this.types[slot++] = new ColumnType(TYPE_NAME_VARINT, TYPE_ID_VARINT, theConfig);
        // Version 3 adds ids 16 to 20 and brings slot to 20. Version 4 also passes this test and
        // then adds ids 21 to 24, reaching 24.
        if (aSession.channel.protocolVersion >= 3) {
            this.types[slot++] = new ColumnType(TYPE_NAME_LIST, TYPE_ID_LIST, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_MAP, TYPE_ID_MAP, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_SET, TYPE_ID_SET, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_USERTYPE, TYPE_ID_USERTYPE, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_TUPLE, TYPE_ID_TUPLE, theConfig);
        }
        if (aSession.channel.protocolVersion >= 4) {
            this.types[slot++] = new ColumnType(TYPE_NAME_DATE, TYPE_ID_DATE, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_TIME, TYPE_ID_TIME, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_SMALLINT, TYPE_ID_SMALLINT, theConfig);
            this.types[slot++] = new ColumnType(TYPE_NAME_TINYINT, TYPE_ID_TINYINT, theConfig);
        }
        // Built only after the array is full, because a null slot would throw when its name is
        // read.
        this.typesByName = new HashMap<>();
        for (final ColumnType theType : this.types) {
            this.typesByName.put(theType.name.toLowerCase(), theType);
        }
        // Handler slots follow the same id order as types, so slot k serves id k + 1; slot 4, for
        // example, serves counter with the same handler that bigint uses in slot 1.
        this.codecs = new AbstractValueHandler[typeCount];
        slot = 0;
        if (aSession.channel.protocolVersion == 2) {
            // Under version 2 every slot gets a handler. Ascii and varchar share TextCodec, and
            // bigint and counter share LongCodec.
            this.codecs[slot++] = TextCodec.INSTANCE;
            this.codecs[slot++] = LongCodec.INSTANCE;
            this.codecs[slot++] = BytesCodec.INSTANCE;
            this.codecs[slot++] = BooleanCodec.INSTANCE;
            this.codecs[slot++] = LongCodec.INSTANCE;
            this.codecs[slot++] = DecimalCodec.INSTANCE;
            this.codecs[slot++] = DoubleCodec.INSTANCE;
            this.codecs[slot++] = FloatCodec.INSTANCE;
            this.codecs[slot++] = InetCodec.INSTANCE;
            this.codecs[slot++] = IntegerCodec.INSTANCE;
            this.codecs[slot++] = TimestampCodec.INSTANCE;
            this.codecs[slot++] = UuidCodec.INSTANCE;
            this.codecs[slot++] = TimeUuidCodec.INSTANCE;
            this.codecs[slot++] = TextCodec.INSTANCE;
            this.codecs[slot++] = VarintCodec.INSTANCE;
        }
        else if (aSession.channel.protocolVersion == 3) {
            // Versions 3 and 4 fill the first 20 slots the same way. Here ascii and varchar share
            // VarcharFormatter, and bigint and counter share LongFormatter.
            this.codecs[slot++] = VarcharFormatter.INSTANCE;
            this.codecs[slot++] = LongFormatter.INSTANCE;
            this.codecs[slot++] = BytesFormatter.INSTANCE;
            this.codecs[slot++] = BooleanFormatter.INSTANCE;
            this.codecs[slot++] = LongFormatter.INSTANCE;
            this.codecs[slot++] = BigDecimalFormatter.INSTANCE;
            this.codecs[slot++] = DoubleFormatter.INSTANCE;
            this.codecs[slot++] = FloatFormatter.INSTANCE;
            this.codecs[slot++] = QuotedStringFormatter.INSTANCE;
            this.codecs[slot++] = IntegerFormatter.INSTANCE;
            this.codecs[slot++] = TimestampFormatter.INSTANCE;
            this.codecs[slot++] = StringValue.INSTANCE;
            this.codecs[slot++] = AsciiFormatter.INSTANCE;
            this.codecs[slot++] = VarcharFormatter.INSTANCE;
            this.codecs[slot++] = DecimalValue.INSTANCE;
            // Ids 16 to 20 get no stored handler; getCodec builds a new one each time it is asked.
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
        }
        else if (aSession.channel.protocolVersion == 4) {
            this.codecs[slot++] = VarcharFormatter.INSTANCE;
            this.codecs[slot++] = LongFormatter.INSTANCE;
            this.codecs[slot++] = BytesFormatter.INSTANCE;
            this.codecs[slot++] = BooleanFormatter.INSTANCE;
            this.codecs[slot++] = LongFormatter.INSTANCE;
            this.codecs[slot++] = BigDecimalFormatter.INSTANCE;
            this.codecs[slot++] = DoubleFormatter.INSTANCE;
            this.codecs[slot++] = FloatFormatter.INSTANCE;
            this.codecs[slot++] = QuotedStringFormatter.INSTANCE;
            this.codecs[slot++] = IntegerFormatter.INSTANCE;
            this.codecs[slot++] = TimestampFormatter.INSTANCE;
            this.codecs[slot++] = StringValue.INSTANCE;
            this.codecs[slot++] = AsciiFormatter.INSTANCE;
            this.codecs[slot++] = VarcharFormatter.INSTANCE;
            this.codecs[slot++] = DecimalValue.INSTANCE;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            this.codecs[slot++] = null;
            // The four version-4 ids take slots 20 to 23, after the null run.
            this.codecs[slot++] = DateCodec.INSTANCE;
            this.codecs[slot++] = TimeCodec.INSTANCE;
            this.codecs[slot++] = ShortCodec.INSTANCE;
            this.codecs[slot++] = ByteCodec.INSTANCE;
        }
    }
    
    /**
     * Lower-cases the name, maps "text" to "varchar", then drops any parameter part before the
     * lookup. "TEXT" gives the varchar type, "list(int)" gives "list", and "usertype[ks.addr]" is
     * cut at index 8 to "usertype". The text check runs before the cut, so "text(10)" becomes
     * "text" and is not found. Unknown names, and names of types newer than the session's version,
     * return null; a null argument throws NullPointerException.
     */
    public ColumnType findType(final String aName) {
        String normalName = aName.toLowerCase();
        if (normalName.equals("text")) {
            normalName = "varchar";
        }
        // cut off a "(...)" parameter part, or the "[...]" part of a user type
        int pos = normalName.indexOf('(');
        if (normalName.startsWith("usertype[")) {
            pos = 8;
        }
        if (pos != -1) {
            normalName = normalName.substring(0, pos);
        }
        return this.typesByName.get(normalName);
    }
    
    /**
     * Returns 15, 20 or 24, depending on the protocol version.
     */
    public int getTypeCount() {
        return this.types.length;
    }
    
    /**
     * Valid ids run from 1 to getTypeCount(); under version 2, id 0 or id 16 throws
     * ArrayIndexOutOfBoundsException.
     */
    final ColumnType getType(final int aTypeId) {
        return this.types[aTypeId - 1];
    }
    
    /**
     * Static and independent of protocol version: it names every id from 1 to 24 with the same
     * text as the TYPE_NAME constants and returns null for anything else.
     */
    public static String getTypeName(final int aTypeId) {
        switch (aTypeId) {
            case 1: {
                return "ASCII";
            }
            case 2: {
                return "BIGINT";
            }
            case 3: {
                return "BLOB";
            }
            case 4: {
                return "BOOLEAN";
            }
            case 5: {
                return "COUNTER";
            }
            case 6: {
                return "DECIMAL";
            }
            case 7: {
                return "DOUBLE";
            }
            case 8: {
                return "FLOAT";
            }
            case 9: {
                return "INET";
            }
            case 10: {
                return "INT";
            }
            case 11: {
                return "TIMESTAMP";
            }
            case 12: {
                return "UUID";
            }
            case 13: {
                return "TIMEUUID";
            }
            case 14: {
                return "VARCHAR";
            }
            case 15: {
                return "VARINT";
            }
            case 16: {
                return "LIST";
            }
            case 17: {
                return "MAP";
            }
            case 18: {
                return "SET";
            }
            case 19: {
                return "USERTYPE";
            }
            case 20: {
                return "TUPLE";
            }
            case 21: {
                return "DATE";
            }
            case 22: {
                return "TIME";
            }
            case 23: {
                return "SMALLINT";
            }
            case 24: {
                return "TINYINT";
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Filled slots return a shared singleton handler. Null slots for ids 16 to 20 get a new
     * handler on each call, bound to this registry and the shared length reader. An id above
     * getTypeCount() throws ArrayIndexOutOfBoundsException.
     */
    public AbstractValueHandler getCodec(final ColumnType aType) {
        AbstractValueHandler theCodec = this.codecs[aType.typeId - 1];
        if (theCodec != null) {
            return theCodec;
        }
        // Reached only for null slots. Version 2 fills every slot, so this switch applies only to
        // ids 16 to 20 under versions 3 and 4, and each call returns a new handler.
        switch (aType.typeId) {
            case TYPE_ID_LIST: {
                theCodec = new ListFormatter(this, TypeRegistry.lengthReader);
                break;
            }
            case TYPE_ID_MAP: {
                theCodec = new MapFormatter(this, TypeRegistry.lengthReader);
                break;
            }
            case TYPE_ID_SET: {
                theCodec = new SetFormatter(this, TypeRegistry.lengthReader);
                break;
            }
            case TYPE_ID_USERTYPE: {
                theCodec = new MapValue(this, TypeRegistry.lengthReader);
                break;
            }
            case TYPE_ID_TUPLE: {
                theCodec = new ListValue(this, TypeRegistry.lengthReader);
                break;
            }
        }
        return theCodec;
    }
    
    /**
     * findType returns null for an unknown name, and getCodec then throws NullPointerException
     * when it reads typeId. "Text" resolves to the varchar type, which gives TextCodec under
     * version 2 and VarcharFormatter under versions 3 and 4.
     */
    public AbstractValueHandler getCodecByName(final String aName) {
        return this.getCodec(this.findType(aName));
    }
    
    static {
        // Runs once when the class loads. Creating the length reader here means every collection
        // handler from every registry shares it.
        registry = TypeContext.getInstance();
        lengthReader = new BigEndianIntCodec();
    }
}
