/*
 * Describes one field through getters for its names, description, type, property, two positions,
 * enum values and referenced enum type names. The nested FieldType enum turns a raw type string
 * into one of eight kinds via parse. Each kind returns a shared FieldTypeLogic that names the C#
 * type, Java type and Java wrapper type, tests whether a cell text parses, and normalizes that
 * text. Some logics reuse others: FLOAT validates through DOUBLE, DOUBLE formats through FLOAT,
 * and LONG formats through INT. For RefEnum types, FindExoticType extracts the per-language name
 * from the raw type text.
 */
package com.ixvezo.util.excel;

import java.text.NumberFormat;

public interface IFieldDefinition {
    String getDesc();
    FieldType getFieldType();
    String getName();
    String getNormalizedName();
    IFieldProperty getProperty();
    int getIndex();
    int getJsonIndex();
    Iterable<String> getEnum();
    String getRefEnumCS();
    String getRefEnumJAVA();

/**
 * support field type
 */
public enum FieldType
{
    /**
     * Each constant returns its own shared logic singleton; isNumType is true only for INT, FLOAT,
     * DOUBLE and LONG.
     */
    STRING {
        @Override
        public FieldTypeLogic Logic() { return StringTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return false; }
    },
    INT{
        @Override
        public FieldTypeLogic Logic() { return IntTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return true; }
    },
    FLOAT{
        @Override
        public FieldTypeLogic Logic() { return FloatTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return true; }
    },
    DOUBLE{
        @Override
        public FieldTypeLogic Logic() { return DoubleTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return true; }
    },
    LONG{
        @Override
        public FieldTypeLogic Logic() { return LongTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return true; }
    },
    BOOL{
        @Override
        public FieldTypeLogic Logic() { return BoolTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return false; }
    },
    ENUM{
        @Override
        public FieldTypeLogic Logic() { return EnumTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return false; }
    },
    /**
     * Picked by parse only for raw types starting with RefEnum, because valueOf sees upper-cased
     * text and EXOTICENUM matches no constant.
     */
    ExoticEnum{
        @Override
        public FieldTypeLogic Logic() { return ExoticEnumTypeLogic.Instance; }
        @Override
        public boolean isNumType() { return false; }
    }
    ;

    /**
     * Checked by parse with a case-sensitive startsWith on the untrimmed raw type, so a leading
     * space or lower-case refenum falls through to valueOf.
     */
    public static final String RefEnumTypeIndicator = "RefEnum";
    /**
     * Passed as lan to FindExoticType to find where the Java or C# type name starts inside a
     * RefEnum(...) string.
     */
    public static final String JavaTypeIndicator    = "java:";
    public static final String CSharpTypeIndicator  = "cs:";

    public abstract FieldTypeLogic Logic();
    public abstract boolean isNumType();

    /**
     * Only the enum logics read origin; every other logic returns a fixed type name.
     */
    public interface FieldTypeLogic {
            String toCSharpType(String origin);
            String toJavaType(String origin);
            String JavaObjWrapperType(String origin);
            /**
            * 这里没有测 not null 等约束
            * */
            boolean testValue(String value);
            /**
            * 用于格式化。 比如 float 先转 double 再做 format
            * */
            String format(String value);
    }

    static class StringTypeLogic implements FieldTypeLogic{
        static StringTypeLogic Instance = new StringTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "string"; }
        @Override
        public String toJavaType(String origin) { return "String";}
        /**
         * Any non-null text passes, including the empty string.
         */
        @Override
        public boolean testValue(String value) {
            return value != null;
        }
        @Override
        public String format(String value) { return value; }

        @Override
        public String JavaObjWrapperType(String origin) {
            return "String";
        }
    }
    static class IntTypeLogic implements FieldTypeLogic{
        static IntTypeLogic Instance = new IntTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "int";}
        @Override
        public String toJavaType(String origin) { return "int";}
        @Override
        public boolean testValue(String value) {
            // Integer.parseInt rejects decimals and values outside int range, so testValue("3.0")
            // is false even though format("3.0") gives "3".
            if (value != null) {
                try {
                    Integer.parseInt(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        @Override
        public String format(String value) {
            int dotIndex = -1;
            // Cuts at the first dot without rounding: "12.9" becomes "12", "-0.5" becomes "-0",
            // ".5" becomes an empty string; null and dotless text come back unchanged.
            if (value != null && (dotIndex = value.indexOf('.')) != -1){
                return value.substring(0, dotIndex);
            }
            return value;
        }

        @Override
        public String JavaObjWrapperType(String origin) {
            return "Integer";
        }
    }
    static class FloatTypeLogic implements FieldTypeLogic{
        static FloatTypeLogic Instance = new FloatTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "float";}
        @Override
        public String toJavaType(String origin) { return "float"; }
        @Override
        public boolean testValue(String value) {
            // Delegates to DOUBLE, so any text Double.parseDouble accepts passes, even values
            // beyond float range such as "1e300".
            return FieldType.DOUBLE.Logic().testValue(value);
        }
        /**
         * Uses the JVM default locale, so grouping and decimal symbols follow it; with at most two
         * fraction digits and half-even rounding, 3.14159 gives "3.14" and 1234.5 gives "1,234.5"
         * in an English locale.
         */
        private NumberFormat floatFormatter=NumberFormat.getNumberInstance();
        final static int roundDigits = 2;
        FloatTypeLogic(){
            // Runs once when Instance is created, so the two-digit limit is set before any format
            // call.
            floatFormatter.setMaximumFractionDigits(roundDigits);
        }
        @Override
        public String format(String value) {
            // Double.parseDouble throws on null or unparsable text, so format expects a value that
            // testValue already accepted.
            return floatFormatter.format(Double.parseDouble(value));
        }
        @Override
        public String JavaObjWrapperType(String origin) {
            return "Float";
        }
    }
    static class DoubleTypeLogic implements FieldTypeLogic{
        static DoubleTypeLogic Instance = new DoubleTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "float";}
        @Override
        public String toJavaType(String origin) { return "double"; }
        @Override
        public boolean testValue(String value) {
            // Accepts whatever Double.parseDouble does, such as "1e3", " 2.5 " with surrounding
            // spaces, "NaN" and "Infinity"; null gives false.
            if (value != null) {
                try {
                    Double.parseDouble(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        @Override
        public String format(String value) { return FieldType.FLOAT.Logic().format(value); }
        @Override
        public String JavaObjWrapperType(String origin) {
            return "Double";
        }
    }
    static class LongTypeLogic implements FieldTypeLogic{
        static LongTypeLogic Instance = new LongTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "long";}
        @Override
        public String toJavaType(String origin)   { return "long";}
        @Override
        public boolean testValue(String value) {
            if (value != null) {
                try {
                    // Like INT, rejects decimal text such as "5.0", which format would still cut
                    // to "5".
                    Long.parseLong(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        @Override
        public String format(String value) { return FieldType.INT.Logic().format(value); }
        @Override
        public String JavaObjWrapperType(String origin) {
            return "Long";
        }
    }
    static class BoolTypeLogic implements FieldTypeLogic{
        static BoolTypeLogic Instance = new BoolTypeLogic();
        @Override
        public String toCSharpType(String origin) {  return "bool"; }
        @Override
        public String toJavaType(String origin)   { return "boolean";}
        @Override
        public boolean testValue(String value) {
            if (value != null) {
                // Only "true" or "false", in any case: Boolean.parseBoolean never throws and reads
                // any other text as false.
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
            }
            return false;
        }
        @Override
        public String format(String value) { return value; }

        @Override
        public String JavaObjWrapperType(String origin) {
            return "Boolean";
        }
    }
    /**
     * The Java type and wrapper are the origin name as given, the C# type is the fixed word enum,
     * and every value passes testValue, null included.
     */
    static class EnumTypeLogic implements FieldTypeLogic{
        static EnumTypeLogic Instance = new EnumTypeLogic();
        @Override
        public String toCSharpType(String origin) { return "enum";}
        @Override
        public String toJavaType(String origin)   { return origin;}
        @Override
        public boolean testValue(String value) { return true; }
        @Override
        public String format(String value) { return value; }
        @Override
        public String JavaObjWrapperType(String origin) {
            return origin;
        }
    }

    /**
     * Both language types and the wrapper are the origin unchanged, every value passes testValue,
     * and format returns its input.
     */
    static class ExoticEnumTypeLogic implements FieldTypeLogic{
        static ExoticEnumTypeLogic Instance = new ExoticEnumTypeLogic();
        @Override
        public String toCSharpType(String origin) { return origin;}
        @Override
        public String toJavaType(String origin)   { return origin;}
        @Override
        public boolean testValue(String value) { return true; }
        @Override
        public String format(String value) { return value; }
        @Override
        public String JavaObjWrapperType(String origin) {
            return origin;
        }
    }

    public static String FindExoticType(String lanString, String lan){
        // Takes the text after the first occurrence of lan up to the next comma, else the next
        // ')': in "RefEnum(cs:Rise,java:Up)", "cs:" sits at 8, the name starts at 11 and the comma
        // at 15 gives "Rise", while "java:" finds no later comma and stops at ')' for "Up".
        var lanTypeIdx = lanString.indexOf(lan);
        //TODO 处理不同类型(元组)的分隔符,处理嵌套括号分类，处理Java => C# 默认转换
        if (lanTypeIdx != -1) {
            var startIdx = lanTypeIdx + lan.length();
            var endIdx = lanString.indexOf(',', startIdx);
            if (endIdx == -1) endIdx = lanString.indexOf(')', startIdx);
            if (endIdx != -1) {
                var parsedTypeS = lanString.substring(startIdx, endIdx);
                // Each successful extraction is also printed to standard output.
                System.out.println("parsed RefEnum Type Success:" + parsedTypeS);
                return parsedTypeS;
            }
        }
        // An absent prefix, or a name with no following comma or ')', yields an empty string.
        return "";
    }
//    RefEnum 类型的enum 要分别定义java类型和C#类型。
//    RefEnum(cs:RiseType,java:秒上升类型)
    public static FieldType parse(String rawType) {
        // Null, empty or all-whitespace raw types default to STRING.
        if(rawType==null || rawType.isEmpty() || rawType.trim().isEmpty()){
            return STRING;
        }
        if (rawType.startsWith(RefEnumTypeIndicator)){
            return ExoticEnum;
        } else {
            // Trims and upper-cases before valueOf, so "int ", "Float" and "bool" map to INT,
            // FLOAT and BOOL; any other name throws IllegalArgumentException.
            return FieldType.valueOf(rawType.trim().toUpperCase());
        }
    }
}
}
