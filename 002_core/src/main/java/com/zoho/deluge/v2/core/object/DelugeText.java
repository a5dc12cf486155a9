/*
 * Implements the Deluge 'text' value as a rope: a text holds either a flattened String in
 * cachedValue or an array of CharSequence segments whose lengths add up to totalLength.
 * Concatenation through add and rhsAdd builds a new segment array instead of copying characters,
 * and falls back to a single merged String once the combined segment count reaches MAX_SEGMENTS.
 * getTextValue flattens on demand and drops the segments, while charAt, subSequence and the
 * equality helpers read the flattened value when present and otherwise walk the segments. Every
 * constructor checks the length limit and records 2 bytes per character through UsageHolder.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.DelugeIndexOutOfBoundsException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Text values can be added from either side and compared for equality, and can be passed wherever
 * a CharSequence is read.
 */
@DefaultQualifier(NonNull.class)
public class DelugeText extends DelugeObject implements OperationUtil.AddOperation, OperationUtil.EqualsOperation, OperationUtil.RHSAddOperation, OperationUtil.TextComparable, CharSequence {

    private static final long serialVersionUID = 6946181615415418704L;

    public static final Logger LOGGER = Logger.getLogger(DelugeText.class.getName());

    public static final String DISPLAY_NAME = "'text'";

    /**
     * Type handler for 'text': canTypeCastFrom accepts every class, and typecast sends Deluge
     * objects through getValueFromDelugeObject and any other value through toString.
     */
    public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

        @Override
        public List<String> getDataTypeAliases() {
            return List.of("string");
        }

        @Override
        public String getDataTypeDisplayName() {
            return DISPLAY_NAME;
        }

        @Override
        public boolean canTypeCastFrom(Class<?> type) {
            return true;
        }

        @Override
        public DelugeObject typecast(Object value) {
            if (value instanceof DelugeObject) {
                return DelugeText.getValueFromDelugeObject(value);
            }
            else {
                return DelugeText.getValueFromJavaObject(value);
            }
        }

    };

    /**
     * Shared empty text; building it runs the usual length check and memory accounting.
     */
    public static final DelugeText EMPTY = DelugeText.getInstance("");

    public static final int MAX_STRING_CHARACTERS = 50000;

    public static final int MEMORY_BYTES_PER_CHAR = 2;
    
    // Beyond this many segments, concatenation merges into a single string
    private static final int MAX_SEGMENTS = 50;

    /**
     * Non-null and holding segmentCount entries only while cachedValue is null; getTextValue sets
     * it to null after flattening.
     */
    private transient @Nullable CharSequence[] segments;
    private transient int segmentCount;
    private final int totalLength;
    /**
     * Once set, this value is authoritative and every reader checks it before touching segments.
     */
    private @Nullable String cachedValue;

    /**
     * Wraps a plain string as one segment that is already flattened, so reads go straight to the
     * string.
     */
    public DelugeText(String value) {
        this.segments = new CharSequence[] { value };
        this.segmentCount = 1;
        this.totalLength = value.length();
        this.cachedValue = value;
        validate();
        addObjectCreationMemory();
    }

    public static DelugeText getInstance(String string) {
        return new DelugeText(string);
    }

    /**
     * Used for concatenation results and segmented copies; cachedValue stays null until
     * getTextValue is first called.
     */
    private DelugeText(CharSequence[] segments, int segmentCount, int totalLength) {
        this.segments = segments;
        this.segmentCount = segmentCount;
        this.totalLength = totalLength;
        this.cachedValue = null;
        validate();
        addObjectCreationMemory();
    }

    public void validate() {
        UsageHolder.USAGE.get().getLimitationHandler().checkMaxStringCharacterAllowed(totalLength);
    }

    /**
     * Passes the literal through DelugeObjectUtil.unQouteString before wrapping it.
     */
    public static DelugeText getValueFromConstantText(String text) {
        return new DelugeText(DelugeObjectUtil.unQouteString(text));
    }

    /**
     * Deluge exceptions thrown while building the text are rethrown unchanged; any other
     * exception, including one from the value's toString, becomes an INCOMPATIBLE_TYPE_CONVERSION
     * error naming the value and 'text'.
     */
    public static DelugeText getValueFromJavaObject(Object javaObject) {
        try {
            return new DelugeText(javaObject.toString());
        }
        catch (SuperDelugeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DelugeException(true, ex, DelugeException.Type.INCOMPATIBLE_TYPE_CONVERSION, new Object[] { javaObject, DISPLAY_NAME });
        }
    }

    /**
     * A text source is duplicated so the result is a separate object with its own memory count;
     * another Deluge object is converted through its toString; anything else is rejected.
     */
    public static DelugeText getValueFromDelugeObject(Object obj) {
        if (obj instanceof DelugeText) {
            return ((DelugeText) obj).duplicate();
        }
        else if (obj instanceof DelugeObject) {
            return new DelugeText(obj.toString());
        }
        throw new DelugeException(false, null, DelugeException.Type.INCOMPATIBLE_TYPE_CONVERSION, new Object[] { obj, DISPLAY_NAME });
    }

    @Override
    public int length() {
        return totalLength;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= totalLength) {
            throw new DelugeIndexOutOfBoundsException(DelugeIndexOutOfBoundsException.Type.INDEX_OUT_OF_BOUNDS, new Object[] { index, totalLength - 1 });
        }

        if (cachedValue != null) {
            return cachedValue.charAt(index);
        }

        // Walks segments keeping the start offset of each one, e.g. segments "ab","cde" and index
        // 3: 3 is not below 2, so offset becomes 2, then 3 is below 5 and the result is
        // "cde".charAt(1) = 'd'.
        int offset = 0;
        for (int i = 0; i < segmentCount; i++) {
            CharSequence segment = segments[i];
            int segLen = segment.length();
            if (index < offset + segLen) {
                return segment.charAt(index - offset);
            }
            offset += segLen;
        }
        throw new DelugeIndexOutOfBoundsException(DelugeIndexOutOfBoundsException.Type.INDEX_OUT_OF_BOUNDS, new Object[] { index, totalLength - 1 });
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end > totalLength || start > end) {
            throw new DelugeIndexOutOfBoundsException(DelugeIndexOutOfBoundsException.Type.INVALID_RANGE, new Object[] { start, end, totalLength });
        }
        int len = end - start;
        if (len == 0) {
            return "";
        }

        if (cachedValue != null) {
            return cachedValue.substring(start, end);
        }

        // Copies only the overlapping slice of each segment, e.g. "ab","cde" with start 1, end 4
        // appends "b" (from 1 to 2) then "cd" (from 0 to 2), giving "bcd"; the loop stops once
        // offset reaches end.
        StringBuilder sb = new StringBuilder(len);
        int offset = 0;
        for (int i = 0; i < segmentCount; i++) {
            CharSequence segment = segments[i];
            int segLen = segment.length();
            int segEnd = offset + segLen;

            if (segEnd > start && offset < end) {
                int copyStart = Math.max(0, start - offset);
                int copyEnd = Math.min(segLen, end - offset);
                sb.append(segment, copyStart, copyEnd);
            }

            offset = segEnd;
            if (offset >= end) {
                break;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getTextValue();
    }

    @Override
    public void addObjectCreationMemory() {
        // Charges this object's character memory at creation, so each new text, including each
        // concatenation result or copy, is counted separately.
        UsageHolder.USAGE.get().increaseObjectMemory(memSize());
    }

    @Override
    public String getTextValue() {
        // Flattens once and caches, so later calls return the same String without rebuilding.
        if (cachedValue == null) {
            StringBuilder sb = new StringBuilder(totalLength);
            for (int i = 0; i < segmentCount; i++) {
                sb.append(segments[i]);
            }
            cachedValue = sb.toString();
        }
        // Dropping the segments frees them for garbage collection; the invariant holds because
        // cachedValue is non-null from here on.
        segments = null;
        segmentCount = 0;
        return cachedValue;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Flattens first, so the full text is written even though segments are transient.
        getTextValue();
        out.defaultWriteObject();
    }

    /**
     * Compares content regardless of how either side is segmented, so "ab"+"c" equals "a"+"bc".
     */
    @Override
    public boolean equals(Object value) {
        if (!(value instanceof DelugeText)) {
            return false;
        }
        DelugeText other = (DelugeText) value;
        return contentEquals(this, other);
    }

    @Override
    public int hashCode() {
        // Flattens to hash, which keeps hashCode consistent with the content-based equals.
        return getTextValue().hashCode();
    }

    @OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = DelugeText.class)
    @Override
    public DelugeObject add(@Nullable DelugeObject rhs) {
        // Another text is joined segment by segment; any other object contributes its
        // getTextValue, and null contributes the literal "null".
        if (rhs instanceof DelugeText) {
            return this.concat((DelugeText) rhs);
        }
        else if (rhs != null) {
            return this.concat(rhs.getTextValue());
        }
        else {
            return this.concat("null");
        }
    }

    @OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = DelugeText.class)
    @Override
    public DelugeObject rhsAdd(@Nullable DelugeObject lhs) {
        // The left operand is converted to text first, so the result keeps the left-then-right
        // order.
        if (lhs != null) {
            return getValueFromDelugeObject(lhs).concat(this);
        }
        else {
            return new DelugeText("null").concat(this);
        }
    }

    @Override
    public DelugeText duplicate() {
        // A flattened text copies as one string; otherwise the segment array is copied while the
        // segment sequences themselves are shared.
        if (cachedValue != null) {
            return new DelugeText(cachedValue);
        }
        CharSequence[] newSegments = new CharSequence[segmentCount];
        System.arraycopy(segments, 0, newSegments, 0, segmentCount);
        return new DelugeText(newSegments, segmentCount, totalLength);
    }

    private DelugeText concat(DelugeText other) {
        // Checks the combined length against the limit before any array is built; the constructor
        // then checks the new total again.
        UsageHolder.getInstance().getLimitationHandler().checkMaxStringCharacterAllowed(totalLength + other.totalLength);

        // A flattened side counts as one segment.
        int thisCount = (cachedValue != null) ? 1 : segmentCount;
        int otherCount = (other.cachedValue != null) ? 1 : other.segmentCount;
        int newTotalLength = totalLength + other.totalLength;

        // Merges instead of growing the rope, e.g. 30 + 20 segments reaches 50 and produces one
        // String, while 30 + 19 gives a 49-segment text.
        if (thisCount + otherCount >= MAX_SEGMENTS) {
            String mergedValue = getTextValue() + other.getTextValue();
            return new DelugeText(mergedValue);
        }

        CharSequence[] newSegments = new CharSequence[thisCount + otherCount];

        if (cachedValue != null) {
            newSegments[0] = cachedValue;
        }
        else {
            System.arraycopy(segments, 0, newSegments, 0, thisCount);
        }

        if (other.cachedValue != null) {
            newSegments[thisCount] = other.cachedValue;
        }
        else {
            System.arraycopy(other.segments, 0, newSegments, thisCount, otherCount);
        }

        return new DelugeText(newSegments, thisCount + otherCount, newTotalLength);
    }

    private DelugeText concat(String text) {
        // Same flow as the text overload, with the appended string always counted as one segment.
        UsageHolder.getInstance().getLimitationHandler().checkMaxStringCharacterAllowed(totalLength + text.length());

        int thisCount = (cachedValue != null) ? 1 : segmentCount;
        int newTotalLength = totalLength + text.length();

        if (thisCount + 1 >= MAX_SEGMENTS) {
            String mergedValue = getTextValue() + text;
            return new DelugeText(mergedValue);
        }

        CharSequence[] newSegments = new CharSequence[thisCount + 1];

        if (cachedValue != null) {
            newSegments[0] = cachedValue;
        }
        else {
            System.arraycopy(segments, 0, newSegments, 0, thisCount);
        }

        newSegments[thisCount] = text;

        return new DelugeText(newSegments, thisCount + 1, newTotalLength);
    }

    @OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = DelugeBoolean.class)
    @Override
    public DelugeObject isEquals(DelugeObject rhs) {
        // Values that are not TextComparable are never equal to text; other comparable types are
        // compared through their getTextValue.
        if (!(rhs instanceof OperationUtil.TextComparable)) {
            return DelugeBoolean.FALSE;
        }
        else if (rhs instanceof DelugeText) {
            return contentEquals(this, (DelugeText) rhs) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
        }
        else {
            return contentEquals(this, rhs.getTextValue()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
        }
    }

    @OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = {DelugeBoolean.class})
    @Override
    public DelugeObject isNotEquals(DelugeObject rhs) {
        // Mirrors isEquals with the boolean results swapped.
        if (!(rhs instanceof OperationUtil.TextComparable)) {
            return DelugeBoolean.TRUE;
        }
        else if (rhs instanceof DelugeText) {
            return contentEquals(this, (DelugeText) rhs) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
        }
        else {
            return contentEquals(this, rhs.getTextValue()) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
        }
    }

    @Override
    public Object getJavaObject() {
        return getTextValue();
    }

    @Override
    public ExecutionLogger.DataType getObjectDataType() {
        return ExecutionLogger.DataType.TEXT;
    }

    @Override
    public int memSize() {
        // Two bytes per character, e.g. a 10-character text counts as 20 bytes whether or not it
        // is segmented.
        return MEMORY_BYTES_PER_CHAR * totalLength;
    }

    /**
     * Unequal lengths fail fast; otherwise the cheapest comparison available for the current
     * flattened or segmented state is used.
     */
    private static boolean contentEquals(DelugeText cs1, DelugeText cs2) {
        if (cs1.totalLength != cs2.totalLength) {
            return false;
        }
        if (cs1.cachedValue != null && cs2.cachedValue != null) {
            return cs1.cachedValue.equals(cs2.cachedValue);
        }
        if (cs1.cachedValue != null) {
            return contentEqualsSegmentAware(cs2, cs1.cachedValue);
        }
        if (cs2.cachedValue != null) {
            return contentEqualsSegmentAware(cs1, cs2.cachedValue);
        }

        return contentEqualsSegmentAware(cs1, cs2);
    }

    /**
     * Compares against any CharSequence, such as the text value of another TextComparable object.
     */
    private static boolean contentEquals(DelugeText cs1, CharSequence cs2) {
        if (cs1.totalLength != cs2.length()) {
            return false;
        }
        if (cs1.cachedValue != null) {
            return cs1.cachedValue.contentEquals(cs2);
        }
        return contentEqualsSegmentAware(cs1, cs2);
    }

    /**
     * Advances an independent cursor through each rope; the while loops step past finished or
     * empty segments. Callers check that both lengths are equal first, so neither index runs past
     * its segment array.
     */
    private static boolean contentEqualsSegmentAware(DelugeText cs1, DelugeText cs2) {
        int seg1Idx = 0, seg1Offset = 0;
        int seg2Idx = 0, seg2Offset = 0;
        CharSequence seg1 = cs1.segments[0], seg2 = cs2.segments[0];

        for (int i = 0; i < cs1.totalLength; i++) {
            while (seg1Offset >= seg1.length()) {
                seg1Idx++;
                seg1 = cs1.segments[seg1Idx];
                seg1Offset = 0;
            }
            while (seg2Offset >= seg2.length()) {
                seg2Idx++;
                seg2 = cs2.segments[seg2Idx];
                seg2Offset = 0;
            }

            if (seg1.charAt(seg1Offset++) != seg2.charAt(seg2Offset++)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the rope's segments while indexing the plain sequence by absolute position i; callers
     * check that the lengths are equal first.
     */
    private static boolean contentEqualsSegmentAware(DelugeText cs1, CharSequence cs2) {
        int segIdx = 0, segOffset = 0;
        CharSequence seg = cs1.segments[0];

        for (int i = 0; i < cs1.totalLength; i++) {
            while (segOffset >= seg.length()) {
                segIdx++;
                seg = cs1.segments[segIdx];
                segOffset = 0;
            }

            if (seg.charAt(segOffset++) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A text references no other Deluge objects, so only its own size is counted after it is
     * marked visited.
     */
    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        visitedObjectList.add(this);
        return memSize();
    }

}
