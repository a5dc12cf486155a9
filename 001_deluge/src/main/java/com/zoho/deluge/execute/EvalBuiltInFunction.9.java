package com.zoho.deluge.execute;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.text.StringEscapeUtils;

public class EvalBuiltInFunction {
    private String userFormat;
    private DatatypeFactory datatypeFactory;
    private boolean is24HrFormat = true;
    private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

    public File compressFile(Map<String, Object> fileDetailsMap, String name) {
        LOGGER.log(Level.SEVERE, "::::::: Compress Function :::::::");
        // finish() has to run before toByteArray(), because it writes the archive's closing
        // directory into baos. The streams close only after the returned File is built.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(baos)) {
            zipFile("", fileDetailsMap, zos, baos);
            zos.finish();
            return new File(name, baos.toByteArray());
        } catch (ExecutionException ex) {
            // An ExecutionException raised inside zipFile is passed on unchanged, so it is not
            // replaced by the generic compress error below.
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while compressing file", ex);
            ErrorConstants.fileError(102, "fileCompressErr", "fileCompressErr", -1);
        }
        // Reached only when the error call above returns without throwing.
        return null;
    }

    public File compress(TSCollection filesList) {
        // A map-backed collection keeps its folder structure. Anything else is cast to a list
        // first.
        if (filesList.getObj() instanceof TSHashMap) {
            return compress((Map) filesList.getObj());
        }
        return compress(getListTypeCollection(filesList, "compress"));
    }

    public File compress(TSCollection filesList, String name) {
        if (filesList.getObj() instanceof TSHashMap) {
            return compress((Map) filesList.getObj(), name);
        }
        return compress(getListTypeCollection(filesList, "compress"), name);
    }

    // Writes every file of the map into the archive; nested maps become folders.
    private void zipFile(String name, Map<String, Object> fileDetailsMap, ZipOutputStream zos, ByteArrayOutputStream baos) throws IOException {
        for (Map.Entry<String, Object> fileEntry : fileDetailsMap.entrySet()) {
            // The top-level call passes "" so a key is used as it is. Nested keys are joined with
            // "/", so key "x.txt" under folder "docs" becomes entry "docs/x.txt".
            String fileName = name != "" ? name + "/" + fileEntry.getKey() : fileEntry.getKey();
            if (fileEntry.getValue() instanceof Map) {
                zipFile(fileName, (Map) fileEntry.getValue(), zos, baos);
            } else if (fileEntry.getValue() instanceof TSCollection && ((TSCollection) fileEntry.getValue()).getObj() instanceof TSHashMap) {
                LOGGER.log(Level.SEVERE, "In compress builtin filedetails as tscollection(map)");
                zipFile(fileName, (Map) ((TSCollection) fileEntry.getValue()).getObj(), zos, baos);
            } else if (fileEntry.getValue() instanceof File) {
                ZipEntry ze = new ZipEntry(fileName);
                zos.putNextEntry(ze);
                zos.write(((File) fileEntry.getValue()).getContentByteArray());
                zos.closeEntry();
                int FILE_SIZE = (Integer) DelugeFunctionUtil.Functions_Default_Limits.FILE_COMPRESS_LIMIT.getLimitation();
                // baos.size() counts the compressed archive written so far, not the raw file
                // sizes. The check runs after each entry is closed, so the entry that crosses the
                // limit has already been written.
                if (baos.size() > (FILE_SIZE)) {
                    ErrorConstants.fileError(102, "fileLimitError", "fileLimitError", -1);
                }
            } else {
                // Any value that is not a File, a Map or a map-backed TSCollection rejects the
                // whole map. The offending key is named in the error.
                ErrorConstants.fileError(102, "invalidFileMap", "invalidFileMap", new String[]{fileEntry.getKey()}, -1);
            }
        }
    }


    public boolean containkey(Map map, Object key) {
        if (map == null || key == null) {
            LOGGER.log(Level.SEVERE, "containkey builtin is used with arg1 or arg2 as null");
        }
        return map.containsKey(key);
    }

    public boolean containvalue(Map map, Object value) {
        return map.containsValue(value);
    }

    public Object get(Map map, String key) {
        return map.get(key);
    }

    public List keys(Map map) {
        List keysList = new ArrayList<>();
        Set keys = map.keySet();
        Iterator iterator = keys.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                keysList.add(iterator.next());
            }
        }
        return keysList;
    }

    public Long size(Map map) {
        return (long) map.size();
    }

    public List toxmllist(String xmlString) {
        return EvaluateXmlFunction.toxmllist(xmlString);
    }

    public void put(Map map, Object entries) {
        int oldsize = map.size();

        // entries must be a Map, or the cast throws ClassCastException.
        putall(map, (Map) entries);

        // Logs only when a put crosses 10000, 25000 or 50000 entries. For example, 9990 + 20 =
        // 10010 logs, and 10010 + 10 does not.
        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }

    }

    public void putall(Map map, Map entries) {
        int oldsize = map.size();

        // TSHashMap takes the user's date format, factory and 24-hour flag for its own put logic.
        // Other maps take the entries as given.
        if (map instanceof TSHashMap) {
            ((TSHashMap) map).tsPutAll(entries, userFormat, datatypeFactory, is24HrFormat);
        } else {
            map.putAll(entries);
        }

        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }
    }

    public Object remove(Map map, Object key) {
        // The value is read before removal so it can be returned. The result is null when the key
        // is absent.
        Object value = map.get(key);
        map.remove(key);
        return value;
    }

    public void clear(Map map) {
        map.clear();
    }

    public void put(Map map, Object key, Object value) {
        int oldsize = map.size();

        // Key-value pair objects are only logged. They are still stored like any other key or
        // value.
        if (key instanceof AbstractMap.SimpleEntry || value instanceof AbstractMap.SimpleEntry) {
            LOGGER.log(Level.SEVERE, "-----keyvalue used in put function-----");
        }

        // Same split as putall: TSHashMap gets the format settings, and other maps store the pair
        // directly.
        if (map instanceof TSHashMap) {
            ((TSHashMap) map).tsPut(key, value, userFormat, datatypeFactory, is24HrFormat);
        } else {
            map.put(key, value);
        }

        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }
    }

    public Object get(Map map, Object key) {
        if (map instanceof TSHashMap) {
            // TSHashMap lookups go through tsGet with the same format settings used when storing.
            return ((TSHashMap) map).tsGet(key, userFormat, datatypeFactory, is24HrFormat);
        }
        return map.get(key);
    }

    public Object getjson(String appliedVal, String key) {
        try {
            Map details = FunctionsUtil.tomap(appliedVal);
            return details.get(key);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while executing getjson", ex);
            ErrorConstants.fileError(102, "unparseableExcep", "unparsableDet", -1);
        }
        return null;
    }

    public TSCollection insert(TSCollection collection, Object value) {
        Long oldLength = collection.size();
        collection.insertall(value);
        // Same threshold logging as for maps, measured on the collection's Long size.
        if ((oldLength < 10000 && collection.size() >= 10000) || (oldLength < 25000 && collection.size() >= 25000) || (oldLength < 50000 && collection.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[]{String.valueOf(collection.size())});
        }
        return collection;
    }

    public TSCollection insertall(TSCollection collection, Map map) {
        collection.insertall(map);
        return collection;
    }

    public TSCollection insertall(TSCollection collection, List list) {
        collection.insertall(list);
        return collection;
    }

    public TSCollection insertall(TSCollection collection, TSCollection tscollection) {
        collection.insertall(tscollection);
        return collection;
    }

    public TSCollection update(TSCollection collection, Object index, Object value) {
        collection.update(index, value);
        return collection;
    }

    public Object delete(TSCollection collection, Object keys) {
        return collection.delete((List) keys);
    }

    public String remove(TSCollection collection, String target) {
        LOGGER.log(Level.SEVERE, "remove builtin is used with TSCollection as list and object");
        // The collection is turned into text and handled by the string form of remove.
        return remove(tostring(collection), target.toString());
    }

    public TSCollection deleteall(TSCollection collection, List list) {
        collection.deleteall(list);
        return collection;
    }

    public Object deletekey(TSCollection collection, Object key) {
        return collection.deletekey(key);
    }

    public TSCollection deletekeys(TSCollection collection, List list) {
        collection.deletekeys(list);
        return collection;
    }

    public TSCollection deletekeys(TSCollection collection, Object obj) throws Exception {
        if (!(obj instanceof List)) {
            ErrorConstants.fileError(102, "mismatchCollectionTypeErr", "keysCollectionTypeReq", new String[]{"deletekeys"}, -1);
        }
        // A single argument that is itself a list, either an ArrayList or a TSCollection over a
        // TSArrayList, is unwrapped. Its elements become the keys, rather than the list being one
        // key.
        if ((((ArrayList) obj).size()) == 1) {
            if (((ArrayList) obj).get(0) instanceof ArrayList) {
                collection.deletekeys((List) ((ArrayList) obj).get(0));
                return collection;
            }

            else if (((ArrayList) obj).get(0) instanceof TSCollection && ((TSCollection) ((ArrayList) obj).get(0)).getObj() instanceof TSArrayList) {
                collection.deletekeys((List) ((TSCollection) ((ArrayList) obj).get(0)).getObj());
                return collection;
            }
        }

        // Otherwise the argument list itself holds the keys to delete.
        collection.deletekeys((List) obj);
        return collection;
    }

    public TSCollection sort(TSCollection collection) {
        // The one-argument sort forms pass true as the sort order.
        return collection.sort(true);
    }

    public TSCollection sort(TSCollection collection, Boolean sortorder) {
        return collection.sort(sortorder);
    }

    public TSCollection _sort(TSCollection collection) {
        // The underscore variants call the in-place sortin/sortinkey and return the argument
        // itself.
        collection.sortin(true);
        return collection;
    }

    public TSCollection _sort(TSCollection collection, Boolean sortorder) {
        collection.sortin(sortorder);
        return collection;
    }

    public TSCollection sortkey(TSCollection collection) {
        return collection.sortkey(true);
    }

    public TSCollection sortkey(TSCollection collection, Boolean sortorder) {
        return collection.sortkey(sortorder);
    }

    public TSCollection _sortkey(TSCollection collection) {
        collection.sortinkey(true);
        return collection;
    }

    public TSCollection _sortkey(TSCollection collection, Boolean sortorder) {
        collection.sortinkey(sortorder);
        return collection;
    }

    public Boolean containskey(TSCollection collection, Object key) {
        return collection.containskey(key);
    }

    public Boolean containsvalue(TSCollection collection, Object value) {
        return collection.containsvalue(value);
    }

    public Object get(TSCollection collection, Object key) {
        return collection.get(key);
    }

    public Object getkey(TSCollection collection, Object key) {
        return collection.getkey(key);
    }

    public Object getlastkey(TSCollection collection, Object key) {
        return collection.getlastkey(key);
    }

    public TSCollection keys(TSCollection collection) {
        return collection.keys();
    }

    public TSCollection values(TSCollection collection) {
        return collection.values();
    }

    public TSCollection distinct(TSCollection collection) {
        return collection.distinct();
    }

    public TSCollection intersect(TSCollection collection, TSCollection tscollection) {
        return collection.intersect(tscollection);
    }

    public TSCollection duplicate(TSCollection collection) {
        // With no bounds, the range runs from 0 to the collection's size.
        return collection.duplicate(new Long(0), collection.size());
    }

    public TSCollection duplicate(TSCollection collection, Long fromInd) {
        if (collection.getObj() instanceof Map) {
            LOGGER.log(Level.SEVERE, "duplicate function on map with 1 argument:: fromInd = {0}", new Object[] {fromInd});
        }
        // A missing end index defaults to the collection's size.
        return collection.duplicate(fromInd, collection.size());
    }

    public TSCollection duplicate(TSCollection collection, Long fromInd, Long endInd) {
        if (collection.getObj() instanceof Map) {
            LOGGER.log(Level.SEVERE, "duplicate function on map with 2 arguments:: fromInd = {0}:: endInd = {1}", new Object[] {fromInd, endInd});
        }
        return collection.duplicate(fromInd, endInd);
    }

    public Long size(TSCollection collection) {
        return collection.size();
    }

    public void clear(TSCollection collection) {
        collection.clear();
    }

    public Boolean isempty(TSCollection collection) {
        return collection.isempty();
    }

    public boolean containkey(TSCollection collection, Object key) {
        return containkey(getMapTypeCollection(collection, "containkey"), key);
    }

    public boolean containvalue(TSCollection collection, Object value) {
        return containvalue(getMapTypeCollection(collection, "containvalue"), value);
    }

    public Object get_map_string(Map map, Object key) {
        // The stored value's text is returned, not the value itself.
        return map.get(key).toString();
    }

    public Object getjson(Map appliedVal, String key) {
        return appliedVal.get(key);
    }

    public TSCollection intersect(List list, TSCollection tscollection) {
        // The plain list is wrapped so both argument orders end in TSCollection.intersect.
        return new TSCollection(list).intersect(tscollection);
    }

    public TSCollection intersect(TSCollection collection, List list) {
        return collection.intersect(new TSCollection(list));
    }

    public TSCollection reverse(TSCollection collection) {
        return collection.reverse();
    }

    public Long indexof(TSCollection collection, String str) {
        LOGGER.log(Level.SEVERE, "indexof builtin is used with TSCollection and string");
        // The search runs on the collection's text form, not on its elements.
        return indexof(tostring(collection), str);
    }

    public Long lastindexof(TSCollection collection, String str) {
        LOGGER.log(Level.SEVERE, "lastindexof builtin is used with TSCollection and string");
        return lastindexof(tostring(collection), str.toString());
    }

    /**
     * A failed cast is reported with the calling function's name. Null is returned only if that
     * error call returns.
     */
    public TSArrayList getListTypeCollection(TSCollection collection, String functionName) {
        try {
            return (TSArrayList) DataTypes.typeCast(collection, DataTypes.DelugeType.LIST, getUserFormat(), getToTimeZone(), getFromTimeZone(), null, null, is24HrFormat);
        } catch (Exception e) {
            ErrorConstants.fileError(102, "dataTypError", "collectiondatatypeErr", new String[]{functionName}, -1);
        }
        return null;
    }

    public TSHashMap getMapTypeCollection(TSCollection collection, String functionName) {
        try {
            // Used by containkey/containvalue so that a TSCollection argument can be searched as a
            // map.
            return (TSHashMap) DataTypes.typeCast(collection, DataTypes.DelugeType.MAP, getUserFormat(), getToTimeZone(), getFromTimeZone(), null, null, is24HrFormat);
        } catch (Exception e) {
            ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", new String[] {DataTypes.DelugeType.COLLECTION.getTypeAsString(), FunctionsUtil.getDataTypeText("MAP"), functionName}, -1);
        }
        return null;
    }

    // Tries each accepted type in turn and returns the first successful cast.
    public Object getTypeCastedArgumentValue(Object val, String functionName, String appliedType, int argInd, boolean isTask) {
        List<String> possibleTypes = new ArrayList<>();
        // Index 0 is the value the function is applied on. Later arguments look up their types
        // with argInd - 1.
        if (argInd == 0) {
            possibleTypes = (ArrayList) DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
        } else {
            for (DataTypes.DelugeType eachDelugeType : isTask ? DelugeFunctionUtil.getTaskArgTypes(functionName, appliedType, argInd - 1) : DelugeFunctionUtil.getArgTypes(functionName, appliedType, argInd - 1)) {
                possibleTypes.add(eachDelugeType.toString());
            }
        }
        // COLLECTION is dropped so that only concrete types are tried as cast targets.
        possibleTypes.remove(DataTypes.DelugeType.COLLECTION.getTypeAsString());
        for (String eachType : possibleTypes) {
            // For get, the STRING candidate is tried only when the value's text starts with "<".
            // Otherwise the other candidate types are tried.
            if (functionName.equalsIgnoreCase("get") && !val.toString().startsWith("<") && eachType.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString())) {
                continue;
            }
            try {
                // The first cast that succeeds wins, so the order of possibleTypes decides the
                // result type.
                return EvalExpression.typeCastAdditionalTypes(val, DataTypes.DelugeType.fromStringType(eachType), userFormat, Boolean.valueOf(is24HrFormat));
            } catch (Exception e) {
                /* ignore and continue */
            }
        }
        // The error lists the value's own type and every candidate that failed.
        ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", new String[] { FunctionsUtil.getDataTypeText(DataTypes.DelugeType.getDataType(val).getTypeAsString()), FunctionsUtil.getDataTypeText(possibleTypes.toString()),
                functionName }, -1);
        return null;
    }

    public String htmlencode(String str) {
        return StringEscapeUtils.escapeHtml4(str);
    }

    public String htmldecode(String str) {
        return StringEscapeUtils.unescapeHtml4(str);
    }


    public String xmlencode(String str) {
        // Escapes for XML 1.1. xmldecode reverses the standard entity escapes.
        return StringEscapeUtils.escapeXml11(str);
    }

    public String xmldecode(String str) {
        return StringEscapeUtils.unescapeXml(str);
    }

    public static String encodeurl(String url) {
        try {
            // This is form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c". Every Java
            // platform must support UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            String errorMessage = ex.getMessage();
            // getMessage() may be null, so fixed text keeps the error argument non-null.
            if (errorMessage == null) {
                errorMessage = "Internal Exception";
            }
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{errorMessage}, -1);
            return null;
        }
    }

    public static String encodeurl(Long url) {
        // Non-string values are encoded through their toString() text, so 42L becomes "42".
        return encodeurl(url.toString());
    }

    public static String encodeurl(Map url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(List url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Date url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Timestamp url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(BigDecimal url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Boolean url) {
        return encodeurl(url.toString());
    }

}
