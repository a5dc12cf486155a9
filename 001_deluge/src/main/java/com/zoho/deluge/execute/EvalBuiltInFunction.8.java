package com.zoho.deluge.execute;

import com.zoho.conf.Configuration;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import org.apache.commons.collections.CollectionUtils;

public class EvalBuiltInFunction {

    /**
     * getfilecontent reads "DL_FILE_SIZE_LIMIT" from this map as a byte count.
     */
    private Map<String, Object> taskLimitations = null;
    private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

    public Long lastindexof(List list, Object element) {
        try {
    		// Returns -1 when the element is absent. The ClassCastException comes from lists that
    		// reject the element's type.
    		return (long) list.lastIndexOf(element);
    	} 
    	catch (ClassCastException ex) {
                LOGGER.log(Level.SEVERE, "Error while executing lastindexof", ex);
    		ErrorConstants.fileError(102, "incompatiableExpception", "dataTypeMismatchForList", new String[]{element.toString()}, -1);
                LOGGER.log(Level.SEVERE, "DIFFFUNCTION---lastindexof--1998---");
    		return -1L;
    	}
    }

    public Object remove(List list, Long index) {
        try {
            // intValue() picks List.remove(int), so this removes by position and returns the
            // removed element; passing the Long itself would call remove(Object) and delete by
            // value.
            return list.remove(index.intValue());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while executing remove", ex);
            // An empty list and an out-of-range index are reported under different messages.
            if(list.isEmpty()) {
                ErrorConstants.fileError(102, "emptyListError", "emptyList", new String[]{"remove"}, -1);
            }
            else {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexGreaterMessage", new String[]{index.toString(), list.toString()}, -1);
            }
            LOGGER.log(Level.SEVERE, "DIFFFUNCTION---remove--2010---");
            return null;
		}
    }

    public Object smallest(List numbers)
    {
        return minOrMax(0, numbers);
    }

    public Object largest(List numbers) 
    {
        return minOrMax(1, numbers);
    }

    public Object minOrMax(int order, List numbers)
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
		    double small = 0;
            if(order == 0){
                // An empty list has no min or max, so getAsDouble throws NoSuchElementException
                // into the catch below.
                small = DoubleStream.of( doubleArray ).min().getAsDouble();
            }
            else{
                small = DoubleStream.of( doubleArray ).max().getAsDouble();
            }
            // A whole-valued result is returned as a Long, so [2.0, 7] gives 2 and not 2.0.
            // Fractional results stay double.
            boolean isInt = small % 1 == 0;
		    if(isInt){
		    	BigDecimal k = BigDecimal.valueOf(small);
                return k.toBigInteger().longValue();
		    }
		    return small;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object average(List numbers)
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            double avg = DoubleStream.of( doubleArray ).average().getAsDouble();
		    boolean isInt = avg % 1 == 0;
		    if(isInt){
                // A whole-valued average is returned as int, so [1,2,3] gives 2. [1,2] gives 1.5.
                return (int) avg;
		    }
		    return avg;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
        
    }

    public Object percentile(List latencies, Long percentile) 
    {
        try{
            double[] doubleArray = latencies.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            // Nearest-rank percentile with a 1-based index: for 10 sorted values and percentile
            // 90, 90/100*10 = 9.0, ceil gives 9, so element [8], the 9th smallest, is returned.
            // Percentiles from 1 to 100 map to indexes 1..n.
            double percentVal = percentile / (double) 100 * doubleArray.length;
            int index = (int) Math.ceil(percentVal);
            double obj = doubleArray[index - 1];
            boolean isInt = obj % 1 == 0;
		    if(isInt){
                return (int) obj;
		    }
            return obj;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object percentile(TSCollection latencies, Long percentile)
    {
        return percentile(getListTypeCollection(latencies, "percentile"), percentile);
    }

    public Object percentile(TSCollection latencies, BigDecimal percentile)
    {
        return percentile(latencies, round(percentile));
    }

    public Object median(List numbers)
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            int middle = doubleArray.length / 2;
            // Odd length takes the middle element. Even length averages the two middle ones:
            // [1,2,3,4] has middle 2 and gives (2+3)/2 = 2.5.
            double median = doubleArray.length % 2 == 1 ? doubleArray[middle] : (doubleArray[middle - 1] + doubleArray[middle]) / 2.0;
            boolean isInt = median % 1 == 0;
            if(isInt){
                return (int) median;
            }
            return median;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object nthsmallest(List numbers, Long k) 
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            int nth = k.intValue();
            // k is 1-based, so k=1 is the smallest. A k outside 1..size throws
            // ArrayIndexOutOfBoundsException and is reported as an index error.
            double obj = doubleArray[nth - 1];
            boolean isInt = obj % 1 == 0;
		    if(isInt){
                return (int) obj;
		    }
            return obj;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException)
            {
                ErrorConstants.fileError(102, "indexOutOfCause", "indexOutOfBoundsExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
    }

    public Object nthsmallest(TSCollection numbers, Long largest)
    {
        return nthsmallest(getListTypeCollection(numbers,"nthsmallest"), largest);
    }

    public Object nthlargest(List numbers, Long largest) 
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            int nth = largest.intValue();
            // Counts from the top end: for 5 values, nth=1 reads index 4 (the largest) and nth=5
            // reads index 0.
            double obj = doubleArray[doubleArray.length - nth];
            boolean isInt = obj % 1 == 0;
            if(isInt) {
                return (int) obj;
            }
            return obj;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException) 
            {
                ErrorConstants.fileError(102, "indexOutOfCause", "indexOutOfBoundsExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
        
    }

    public Object nthlargest(TSCollection numbers, Long largest)
    {
        return nthlargest(getListTypeCollection(numbers,"nthlargest"), largest);
    }

    public Object rank(TSCollection numbers, Long k)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue());
    }

    public Object rank(List numbers, Long k)
    {
        return rank(numbers, k.doubleValue());
    }

    public Object rank(List numbers, Long k,  String order)
    {
        return rank(numbers, k.doubleValue(), order);
    }

    public Object rank(TSCollection numbers, Long k, String order)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue(), order);
    }

    public Object rank(TSCollection numbers, BigDecimal k)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue());
    }

    public Object rank(List numbers, BigDecimal k)
    {
        return rank(numbers, k.doubleValue());
    }

    public Object rank(TSCollection numbers, BigDecimal k, String order)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue(), order);
    }

    public Object rank(List numbers, BigDecimal k, String order)
    {
        return rank(numbers, k.doubleValue(), order);
    }

    public Object rank(List numbers, double k)
    {
        // The default order is descending, so the largest value ranks 1.
        return rank(numbers, k, "DESC");
    }

    public Object rank(TSCollection numbers, double k)
    {
        // Delegates to the collection's own rank, with descending order as the default.
        return numbers.rank(k, "DESC");
    }
    public Object rank(TSCollection numbers, double k, String order) {
        return numbers.rank(k, order);
    }
    public Object rank(List numbers, double k, String order)
    {
        try{
            Double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).boxed().toArray(Double[]::new);
            // Only "ASC" in any letter case sorts ascending; every other order string sorts
            // descending.
            if("ASC".equals(order.toUpperCase()))
            {
                Arrays.sort(doubleArray);
            }
            else{
                Arrays.sort(doubleArray, Collections.reverseOrder());
            }
            int[] filteredArr = IntStream.range(0, doubleArray.length)
            .filter(i -> doubleArray[i] == k).toArray();
            // Ranks are 1-based, and equal values share the rank of their first position.
            // Descending [5,3,5] sorts to [5,5,3], so k=5 ranks 1 and k=3 ranks 3. If k is absent,
            // filteredArr is empty and indexing it throws ArrayIndexOutOfBoundsException.
            int rank = filteredArr[0] + 1;
            return rank;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException) 
            {
                ErrorConstants.fileError(102, "dataTypError", "elememtNotPresentExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
    }

    public List sort(List list) {
        return sort(list, true);
    }

    public List _sort(List list) {
        return _sort(list, true);
    }

    public List distinct(List list) {
        // LinkedHashSet keeps the first occurrence of each element in its original order.
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    public List intersect(List first, List second) {
        // Both inputs go through sets first, so duplicates within either list appear at most once
        // in the result.
        return (List) CollectionUtils.intersection(new LinkedHashSet<>(first), new LinkedHashSet<>(second));
    }

    public List sort(List list, Boolean sortorder) {
        // Sorts a copy, so the caller's list is never reordered. If the elements are not mutually
        // comparable, the exception is logged and the copy is returned.
        List retList = new ArrayList<>(list);
        try {
            if (!sortorder) {
                Collections.sort(retList, Collections.reverseOrder());
            } else {
                Collections.sort(retList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "List_Sort_Exception", e);
        }
        return retList;
    }

    /**
     * Unlike sort, this reorders the caller's list in place and lets exceptions propagate. A false
     * sortorder means descending.
     */
    public List _sort(List list, Boolean sortorder) {
        if (!sortorder) {
            Collections.sort(list, Collections.reverseOrder());
        } else {
            Collections.sort(list);
        }
        return list;
    }

    public Long size(List list) {
        // A null list counts as size 0.
        if (list == null) {
            return new Long(0L);
        } else {
            return (long) list.size();
        }
    }

    public boolean isempty(String value) {
        // Only null and "" count as empty. Whitespace-only text does not.
        return (value == null || value.equals("")); 
    }

    public boolean isempty(Long value) {
        // Zero is a value, so only null counts as empty.
        return (value == null);
    }

    public boolean isempty(BigDecimal value) {
        return (value == null);
    }

    public boolean isempty(List list) {
        LOGGER.log(Level.SEVERE, ":: List is Used with isEmpty function");
        return list == null || list.isEmpty();
    }

    public boolean isempty(Map map) {
        return map.isEmpty();
    }

    /**
     * Without an end index, the sublist runs to the end of the list.
     */
    public List sublist(List list, Long startInd) {
        Integer length = list.size();
        return sublist(list, startInd, Long.valueOf(length.longValue()));
    }

    public List sublist(List list, Long startInd, Long endIndex) {
        // Going through the string form means values outside the int range throw
        // NumberFormatException, which is not caught here.
        Integer ind1 = Integer.valueOf(""+startInd);
        Integer ind2 = Integer.valueOf(""+endIndex);
        try {
            // The start index is inclusive and the end is exclusive, so (list, 1, 3) gives
            // elements 1 and 2. The result is a view backed by the original list.
            return list.subList(ind1, ind2);
        } catch(IndexOutOfBoundsException indEx) {
            LOGGER.log(Level.SEVERE, "Error while executing sublist1", indEx);
            if(startInd < 0L) {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "startIndexZero", -1);
            } else if(endIndex > list.size()) {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "endInexGreater", -1);
            }
        } catch (IllegalArgumentException ex) {
                LOGGER.log(Level.SEVERE, "Error while executing sublist2", ex);
                if(startInd > endIndex) {
                    ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "startGreaterThanEnd", -1);
                } 
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---sublist--2101---");
        // Every failure path ends here with null after the error is filed.
        return null;
    }

    public void add(List list, Date date) {
        int oldsize = list.size();
        list.add(date);
        // Example: going from 9999 to 10000 logs, and going from 10000 to 10001 does not.
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void add(List list, Object element) {
        int oldsize = list.size();
        list.add(element);
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void addall(List list, List other) {
        boolean restrictionsize_enabled = Configuration.getBoolean("com.zoho.deluge.list_addall.restrictionsize_enabled");
        int oldsize = list.size();
        // The check uses the combined size before anything is added. With a limit of 1000, adding
        // 400 items to 600 gives 1000 and trips it.
        if(restrictionsize_enabled && (list.size()+other.size())>=((Integer)DelugeFunctionUtil.Functions_Default_Limits.LIST_ADDALL_LIMIT.getLimitation()).intValue())
        {
            ErrorConstants.fileError(102, "listaddallSizeLimitError","listaddallSizeLimitError", -1);
        }
        list.addAll(other);
        // Logs only when a threshold is crossed, not on every call. A bulk add from 9000 to 29000
        // crosses both 10000 and 25000 but logs once. A later add from 29000 to 29001 logs
        // nothing.
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void clear(List list) {
        list.clear();
    }

    public void removeelement(List list, Object element) {
        // Since the parameter is Object, this always removes by value, and only the first equal
        // element.
        list.remove(element);
    }

    public void removeall(List list, List elements) {
        // Removes every occurrence of each element found in elements.
        list.removeAll(elements);
    }

    public void setfilename(File file, String name) {
        file.setName(name);
    }

    public String getfilename(File file) {
        return file.getName();
    }

    //Sets encoding type of file object.
    public void setcharset(File file, String charset) {
        file.setEncodingType(charset);
    }

    //Sets the multipart field name.
    public void setparamname(File file, String name) throws UnsupportedEncodingException {
        file.setMultiPartFieldName(name);
    }

    public Long getfilesize(File file) {
        return (long) file.getSize().intValue();
    }

    public String getcharset(File file) {
        return file.getEncodingType();
    }

    //Retrieves content of file object.
    public String getfilecontent(File file) throws ExecutionException, UnsupportedEncodingException {
        try {
            // The limit is in bytes. The error reports it in whole megabytes, so 5,242,880 bytes
            // reads as 5.
            int maxSize = (int) taskLimitations.get("DL_FILE_SIZE_LIMIT");
            String fileType = "";
            if (file != null) {
                if (file.getSize().intValue() > maxSize) {
                    int noOfMB = maxSize/(1024 * 1024);
                    ExecutionException eex = ExecutionException.getInstance(101, "fileLimitCause", "fileSizeLimitExceeded", new String[]{""+noOfMB}, -1);
                    throw eex;
                }
                String[] filetypearray = file.getName().split("\\.");
                // The type is whatever follows the last dot. A name without a dot leaves it as "".
                fileType = filetypearray.length > 1 ? filetypearray[filetypearray.length - 1] : (fileType);
            }
            int size = file == null ? 0 : file.getSize().intValue();
            // These bands only log. No size below the configured limit is rejected.
            if (size > 50 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 50MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 15 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 15MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 10 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 10MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 5 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 5MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if(size > 1024 * 1024 && size < 5 * 1024 * 1024){
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT LESS THAN 5MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            }
        } catch(ExecutionException exp) {
        	throw exp;
        } catch (Exception z) {
            LOGGER.log(Level.SEVERE, "Exception Occured");
        }
        return file.getContent();
    }

    public void setcontenttype(File file, String contentType) {
        LOGGER.log(Level.SEVERE, "setcontenttype is used instead of setFileType");
        file.setFormat(contentType);
    }

    public String getfiletype(File file) {
        return file.getFormat();
    }

    public void setfiletype(File file, String fileType) {
        file.setFormat(fileType);
    }

    public Map extract(File file) {
        LOGGER.log(Level.SEVERE, "::::::: Extract Function :::::::");
        int FILE_SIZE = (int) DelugeFunctionUtil.Functions_Default_Limits.EXTRACT_FILE_SIZE.getLimitation();
        if(file.getSize().intValue() > FILE_SIZE) {
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map is greater than 3MB :: size = {0}", new Object[] {file.getSize()});
        }
        Map<String, Object> files = new HashMap<>();
        Map parentMap = files;
        int fileSize = 0;
        try {
            ZipSanitizerRule rule=new ZipSanitizerRule();
            rule.setMax_extraction_size(10*1024L);
            ZipInputStreamWrapper zis = new ZipInputStreamWrapper(file.getInputStream(),rule);
            ZSecZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                String[] names = fileName.split("/");
                int i;
                // Walks or creates one nested map per folder segment, so "a/b/c.txt" ends up at
                // files["a"]["b"]["c.txt"]. Empty segments from leading or doubled slashes are
                // skipped. The loop stops before the last segment, leaving i on the entry's own
                // name.
                for(i = 0; i < names.length - 1; ++i) {
                    if(!names[i].isEmpty()) {
                        if(files.get(names[i]) == null) {
                            files.put(names[i], new HashMap<>());
                        }
                        files = (Map) files.get(names[i]);
                    }
                }
                if (ze.isDirectory()) {
                    Map<String, Object> folder = new HashMap<>();
                    files.put(names[i], folder);
                } 
                else {
                    ByteArrayOutputStream fos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the current entry in 1024-byte chunks until read reports no more
                    // data.
                    while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    File newFile = new File(names[i], fos.toByteArray());
                    files.put(names[i], newFile);
                    // The running total only feeds the size logging below. It has no effect on
                    // what is returned.
                    fileSize += newFile.getSize().intValue();
                    fos.close();
                }
                ze = zis.getNextEntry();
                // Each entry's path starts again from the root map.
                files = parentMap;
            }
            zis.close();
        } catch (Exception e) {
            // Entries read before the failure stay in the returned map.
            ErrorConstants.fileError(102, "fileExtractErr","fileExtractError", -1);
        }
        if(fileSize >= 10 * 1024 * 1024) {
            // Divides by 10 MB, so 25 MB of extracted data logs 2.
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map :: size = {0}", new Object[] {fileSize / (10 * 1024 * 1024)});
        } else if(fileSize >= 5 * 1024 * 1024) {
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map :: size = {0}", new Object[] {fileSize});
        }
        return files;
    }

    public File compress(File file) {
        return compress(file, file.getName());
    }

    public File compress(File file, String name) {
        Map<String, Object> fileToCompress = new HashMap<>();
        fileToCompress.put(file.getName(), file);
        return compress(fileToCompress, name);
    }

    public File compress(List filesList) {
        // Becomes "compress.zip" once the overload below appends the extension.
        return compress(filesList, "compress");
    }
    public File compress(List filesList, String name) {
        Map<String, Object> fileToCompress = new HashMap<>();
        for(Object eachFile : filesList) {
            if(!(eachFile instanceof File)) {
                ErrorConstants.fileError(102, "fileCompressErr", "listOfFileCompressErr", -1);
            }
            // Files are keyed by name, so two files with the same name collapse into one entry,
            // and the later one wins.
            fileToCompress.put(((File)eachFile).getName(), eachFile);
        }
        return compress(fileToCompress, name);
    }

    public File compress(Map<String, Object> fileDetailsMap) {
        return compressFile(fileDetailsMap, "compress.zip");
    }

    public File compress(Map<String, Object> fileDetailsMap, String name) {
        // The extension is always appended, so a name that already ends in ".zip" becomes
        // "x.zip.zip".
        return compressFile(fileDetailsMap, name.concat(".zip"));
    }

}
