/*
 * Provides static helpers for workflow execution: turning persistence rows or column maps into
 * Entity objects built from ColumnValueObj entries, adding joins for related form components,
 * rendering values for display, building combined lookup values as JSON, building IN criteria, and
 * running XPath or JSON path lookups. The path lookups work in two steps: getxmlpath first
 * rewrites its path with parsexmlpath, and getjsonpath does the same with parsejsonpath, before
 * evaluating. getDisplayValue calls itself for lookup values and uses getCollVarAsString to render
 * record IDs. No mutable state is shared; the class holds only a logger and string constants, and
 * getCombinedValue reads the LABELNAME and SEPARATOR keys.
 */
package com.zoho.deluge.util;

import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.workengine.error.exception.WorkFlowExecException;
import com.adventnet.workengine.util.XMLJsonUtil;
import com.jayway.jsonpath.JsonPath;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.ColumnValueObj;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class defines the utility methods used across the workflow execution
 */
public class Util{

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());

    /**
     * This method converts from Row to Entity
     * 
     * @param row - The {@link Row} to be converted to Entity
     * @param pk - The id of the entity
     * @return - Returns the Entity formed
     */
    public static Entity convertRowToEntity(Row row, String pk){
        // The entity gets one ColumnValueObj per name in the row's column list, in that order,
        // each value read from the row by column name.
        String tableName=row.getTableName();
        Entity entity=new Entity(tableName, pk);
        List<String> columns=row.getColumns();
        String columnName=null;
        ColumnValueObj col=null;
        for(int i=0;i<columns.size();i++){
            columnName=columns.get(i);
            // A fresh Table of the row's table name is built for every column, so each
            // SelectColumn carries its own Table instance.
            col=convertToColumnValObj(new Table(tableName), columnName, row);
            entity.addColumn(col);
        }
        return entity;
    }

    /**
     * This method converts column values to Entity
     * 
     * @param tableName - Name of the table
     * @param pk - The id of the entity
     * @param columnValues - Column names mapped to their values
     * @return - Returns the Entity formed
     */
    public static Entity convertValuesToEntity(String tableName, String pk, Map<String, Object> columnValues){
        Entity entity=new Entity(tableName, pk);
        // Columns are added in the map's iteration order, and null values are wrapped as they are.
        Iterator<String> keys = columnValues.keySet().iterator();
        String columnName = null;
        ColumnValueObj col = null;
        Object value=null;
        while(keys.hasNext()){
            columnName = keys.next();
            value = columnValues.get(columnName);
            col=convertToColumnValObj(new Table(tableName), columnName, value);
            entity.addColumn(col);
        }
        return entity;
    }

    /**
     * This method converts from {@link Row} columnValue to {@link ColumnValueObj}
     * 
     * @param table - The table of the column
     * @param col - Name of the column
     * @param row - Row holding the column value
     * @return - {@link ColumnValueObj}
     */
    public static ColumnValueObj convertToColumnValObj(Table table, String col,Row row){
        // The column and its value are paired by ColumnValueObj.getInstance; the value is read
        // from the row by name, with no type conversion here.
        SelectColumn column=new SelectColumn(table, col);
        Object value=row.get(col);
        ColumnValueObj colValObj=ColumnValueObj.getInstance(column, value);
        return colValObj;
    }

    public static ColumnValueObj convertToColumnValObj(Table table,String col, Object value){
        SelectColumn column=new SelectColumn(table,col);
        ColumnValueObj colValObj=ColumnValueObj.getInstance(column, value);
        return colValObj;
    }

    public static ColumnValueObj convertToColumnValObj(String tableName,String col, Object value){
        // Same as the Table overload, wrapping the name in a new Table first.
        return convertToColumnValObj(new Table(tableName),col,value);
    }
    
	/**
	 * This method is used to get the connection from {@link RelationalAPI}
	 * 
	 * @param relAPI
	 * @return connection
	 * @throws SQLException
	 */
	public static Connection getConnection(RelationalAPI relAPI) throws SQLException {
		// The connection is returned open and this method does not close it, so the caller holds
		// it.
		Connection connection = relAPI.getConnection();
		return connection;
	}
	
	public static RelationalAPI getRelAPI() {
		RelationalAPI relAPI = RelationalAPI.getInstance();
		return relAPI;
	}

    public static String getSQLFunc(String DelugeFunction){
        String exactfunc=DelugeFunction;
        // The match ignores case: "Maximum" gives "max", "MINIMUM" gives "min", and anything else
        // comes back lowercased, so "SUM" gives "sum"; null input throws at toLowerCase.
        exactfunc=exactfunc.toLowerCase();
        if(exactfunc.equals("MAXIMUM".toLowerCase())){
        	return "max";
        }
        else if(exactfunc.equals("MINIMUM".toLowerCase())){
        	return "min";
        }
        return exactfunc;
    }
    
    public static boolean isRelatedComponent(NViewComponent nviewComp) {
        // A subform, lookup, multi-select or non-inline select counts as related, but a custom
        // lookup never does; an inline select, for example, is not related.
        return ( nviewComp.isSubForm() || nviewComp.isLookup() || nviewComp.isMultiSelectComponent() || (nviewComp.isSelectComponent() && !nviewComp.isInlineComponent()) ) && !nviewComp.isCustomLookup();
    }

    /**
     * Gives the table that holds the component's column. For a related component that is its
     * child table, which the query reaches by joining base table to relation table to child table.
     */
    public static String joinColumnTable(SelectQuery selQry, NView nview, NViewComponent nViewComp) {
        // A component that is not related keeps its column in the form's own table, so no join is
        // added.
        if (!isRelatedComponent(nViewComp)) {
            return nview.getTableName();
        }
        String colTableName = nViewComp.getRefNViewTableName();
        String[] refCols = {nview.getPk()};
        String[] childCol = {nViewComp.getRefNViewPK()};
        // Both joins match columns of the same name on each side: the base form's pk links the
        // base and relation tables, and the child form's pk links the relation and child tables.
        // Each call adds these joins to selQry.
        selQry.addJoin(new Join(nview.getTableName(), nViewComp.getRelTableName(), refCols, refCols, 1));
        selQry.addJoin(new Join(nViewComp.getRelTableName(), colTableName, childCol, childCol, 1));
        return colTableName;
    }
    
	/**
	 * getDisplayValue () 
	 * 
	 * @param val
	 * @param columnName Need while Handling Entity Collection.
	 * @return
	 */
	public static Object getDisplayValue(Object val ,String columnName ,ExecutionReferencer referencer){
		// Null and the empty string are returned unchanged.
		if (val == null || val.equals(""))
			return val;
		// This string form is replaced only in the plain-list branch, and it is what that branch
		// returns if list conversion fails.
		String valStr = val + "";
		if (val instanceof ValueInterface) { // for bulkvalobj combined lookup
			ValueInterface valObj = (ValueInterface) val;
			NView nview = valObj.getReferenceForm();
			// For a select component the display value is that of its lookup field values, found
			// by recursing on them.
			if (((ValueInterface) val).getNViewComponent() != null && ((ValueInterface) val).getNViewComponent().isSelectComponent()) {
				return getDisplayValue(valObj.getLookupFieldValues(), columnName, referencer);
			}
			else if (((ValueInterface) val).getNViewComponent() != null && ((ValueInterface) val).getNViewComponent().isGroupComponent()) {
				// For a group component only the first lookup value is shown; if there are none
				// the empty list itself is recursed on and rendered by the list branch.
				List<Object> listVals = referencer.getExprEvaluator().getLookupFieldValues((ValueInterface) val);
				Object obj =listVals.size() > 0 ? listVals.get(0) : listVals;
				return getDisplayValue( obj, columnName, referencer);
			}
			else if(valObj.getPKs() != null){
				// With PKs the records are loaded and their based-ID column values are rendered
				// under the form link name; without them the form name is used, giving "FormName[
				// No Matching ]".
				EntitySet entitySet = TransactionUtil.getEntitySet(referencer, nview, valObj.getPKs());
				return Util.getCollVarAsString(entitySet.getValues(nview.getBasedIDColumn()), nview.getFormLinkName());
			}
			else{
				return Util.getCollVarAsString(null, nview.getFormName());
			}
		}
		else if(val instanceof List && val != null && !((List<?>)val).isEmpty() && ((List<?>) val).get(0) instanceof Entity) //entity collection
		{
			List<Object> toRet = new ArrayList<Object>();
			List<Entity> value = (List<Entity>)val;
			Object eachVal=null;
			for(int i =0 ;i<value.size();i++)
			{
			     eachVal = value.get(i).getValue(columnName);
			   // Any UniqueValueHolder among the collected values makes the whole display value
			   // null.
			   if (eachVal instanceof UniqueValueHolder)
				   return null;
			    toRet.add(eachVal);
			}
			return toRet.toString();
		}
		else if (val instanceof List ) {
			// Only the first element is checked: a list that starts with a UniqueValueHolder
			// displays as null.
			if(val!= null && !((List<?>)val).isEmpty()&& ((List<?>) val).get(0) instanceof UniqueValueHolder){
				return null;
			}
			try {
				valStr = DataTypesUtil.listToString((List<?>) val, null, referencer);
			} catch (ParseException e) {
				// On a ParseException the message is logged and the list's plain toString is
				// returned.
				LOGGER.log(Level.INFO,"Error on converting list to string :: {0}",e.getMessage());
			}
			return valStr;
		}
		else if(val instanceof UniqueValueHolder) {
			return null;
		} else if(val instanceof File){
			String fileName = ((File)val).getName();
			return fileName;
		}
		
		return val;
	}
	
	public static JSONObject getCombinedValue(NViewComponent lookUpComponent, Object lookUpValueObj, ExecutionReferencer referencer, CommonTree statementTree) {
		// The result holds two parallel arrays, "recIds" and "combinedValue", where the entry at
		// each index belongs to the same record.
		JSONArray combinedValue = new JSONArray();
		JSONArray recIds = new JSONArray();
		JSONObject retObj = new JSONObject();
		try {
			NView refForm = lookUpComponent.getRefNView();
			refForm.loadNViewCompDetails();
			// Each property map names a field of the referenced form under LABELNAME and the text
			// to put before that field's value under SEPARATOR.
			List<Map<String, Object>> clp = lookUpComponent.getCombinedLookupProp();
			
			List<String> columnList = new ArrayList<String>();
			
			// These column names are passed to getPkValues so the fetched entities carry every
			// column the combined value needs.
			for (int j=0; j < clp.size(); j++) {
				columnList.add(refForm.getNViewCompDetail(clp.get(j).get(LABELNAME).toString()).getColumnName());
			}	
			
			Object[] valueArray = null;
			// A ValueInterface is first resolved to its lookup values; then a list, an array or a
			// single value is turned into an array of lookup values.
			if (lookUpValueObj instanceof ValueInterface) {
				lookUpValueObj = referencer.getExprEvaluator().getLookupFieldValues((ValueInterface)lookUpValueObj);
			}
			if(lookUpValueObj instanceof List){
				valueArray = ((List) lookUpValueObj).toArray();
			}
			else if (lookUpValueObj instanceof Object[]){
				valueArray = (Object[])lookUpValueObj;
			}
			else{
				valueArray = new Object[]{lookUpValueObj};
			}		

			EntitySet eSet = RunTimeUtil.getPkValues(refForm, lookUpComponent, valueArray,  referencer, columnList, false).get(refForm.getTableName());
			// The fetch result is keyed by table name; with no entry for the referenced table, the
			// loop below has nothing to read.
			Iterator<?> o = eSet == null ? IteratorUtils.emptyIterator() : (Iterator<?>) eSet.getEntities();
			HashMap<String, Object > temp = new HashMap<String, Object>();
			Object val = null;
			while(o.hasNext()) {
				// For separators "" and " - " and field values "A" and "B", the combined value
				// built here is "A - B".
				String cv = "";
				Entity entity = (Entity) o.next();
				for (int j=0; j < clp.size(); j++) {
					  String combinedLookupLable = clp.get(j).get(LABELNAME).toString();
					  String combinedLookupColumn = refForm.getNViewCompDetail(combinedLookupLable).getColumnName();
					  val = referencer.getExternal().getHandledValue(refForm.getNViewCompDetail(combinedLookupLable), entity.getValue(combinedLookupColumn));
					  cv = cv + clp.get(j).get(SEPARATOR).toString() + (String)DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, referencer);
				  }
				  // The map is keyed by the string form of the lookup column value, so when two
				  // entities share a key the later one wins.
				  temp.put(entity.getValue(lookUpComponent.getColumnName()).toString(), cv);  // Store the PK with its combined lookup value in a map  
			}
			// The output follows the order of the input values; null values and values with no
			// fetched record are skipped, and a repeated input value appears again.
			for (Object eachVal : valueArray) { // Pass the values to identify the record and its respective combined value using Map
				if(eachVal != null ){
					if (temp.containsKey(eachVal.toString())) {
						String combVal = (String)temp.get(eachVal.toString());
						recIds.put(eachVal.toString());
						combinedValue.put(combVal);
					}
				}			
			}
			retObj.put("recIds", recIds);
			retObj.put("combinedValue", combinedValue);
		} catch(Exception ex) {
			referencer.getResultant().fileError(ExecutionException.getInstance(105, "invalidStatementCause",
							"invalidClientStateDet", statementTree != null ? statementTree.getLine() : -1));
		}
		return retObj;
	}
	/**
	 * An IN criteria on the column for one value, an array or a list of values, each first turned
	 * into the type the column stores (its data type, set by QueryUtil.setColumnDataType).
	 */
	public static Criteria getTransformedCriteria(Column column, Object values) {
		// An array becomes a List so that transform sees a collection; a single value or a List is
		// passed as it is.
		Object value = values instanceof Object[] ? Arrays.asList((Object[]) values) : values;
		return new Criteria(column, DTTransformationUtil.transform(column.getTableAlias(), column.getColumnName(), value, column.getDataType()), QueryConstants.IN);
	}
	/**
	 * getCollVarAsString ()
	 * It will return the string representation for list value passed.
	 * @param colVal
	 * @param formName
	 * @return
	 */
	public static String getCollVarAsString(List colVal, String formName) {
		StringBuffer returnBuffer = new StringBuffer();
		if(colVal != null) {
			int count = 0;
			// At most ten values are written: with twelve values the text is "Form[ ID in
			// (1,2,...,10,etc ...) ]", because the eleventh element adds a comma and "etc ..." and
			// stops the loop.
			for (int i = 0; i < colVal.size(); i++) {
				count++;
				if (returnBuffer.length() > 0) {
					returnBuffer.append(",");	// No I18N
				}
				if (count > 10) {
					returnBuffer.append("etc ...");	// No I18N
					break;
				}
				returnBuffer.append(colVal.get(i));
			}
		}
		// A null or empty list gives "formName[ No Matching ]".
		if (returnBuffer.length() > 0) {
			return formName + "[ ID in (" + returnBuffer.toString() + ") ]";	// No I18N
		}
		return formName + "[ No Matching ]";
	}
	//This method is to check the value is form report or not
	public static boolean isFormReport(String exprString) {
		// The whole string must match: an opening div with elName='zc-component' and a closing div
		// at the end. Because "." does not match line breaks here, content spanning several lines
		// never matches.
		String html_format = "^<div(\\s)*elName='zc-component'(.)*>(.)*</div>$"; // No I18N
		Pattern webAddrPattern = Pattern.compile(html_format);
		Matcher webAddrMatcher = webAddrPattern.matcher(exprString);

		return webAddrMatcher.matches();
	}
	//This method is to check the value is widget or not
	public static boolean isWidget(String exprString) {
		// Same whole-string rule as isFormReport, for an iframe named zohoview; the pattern is
		// compiled again on each call.
		String html_format = "^<iframe(\\s)*name='zohoview'(.)*>(.)*</iframe>$";// No I18N
		Pattern webAddrPattern = Pattern.compile(html_format);
		Matcher webAddrMatcher = webAddrPattern.matcher(exprString);

		return webAddrMatcher.matches();
	}
	
	public static String getxmlpath(String xmlString,String xmlPath){
		try{
			String xmlContent=xmlString;
			xmlContent = xmlContent.trim();
			String xmlExpString = xmlPath;
			XMLJsonUtil xutil = new XMLJsonUtil();
			xmlExpString=parsexmlpath(xmlExpString);
			// An invalid expression is filed as error 102 and thrown; the catch below then files
			// error 102 again and returns null.
			if (!xutil.isValidXPathExpression(xmlExpString)) {
				ErrorConstants.fileError(102, "invalidXpathExcep", "xpathStringError", -1);
				throw new WorkFlowExecException();
			}
			HashMap<String, String> nsMap = BuiltInUtil.getNameSpaceUrlMap(xmlContent);
			// Prefixes are resolved only from the namespaces declared in the document itself; an
			// unknown prefix resolves to null.
			NamespaceContext namespace = new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					String uri = null;
					boolean contain = nsMap.containsKey(prefix);
					if (contain) {
						uri = nsMap.get(prefix);
					}
					return uri;
				}
				public String getPrefix(String uri) {
					return null;
				}
				public Iterator<String> getPrefixes(String val) {
					return null;
				}
			};
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(namespace);
			StringBuffer xmlBuffer = new StringBuffer(xmlContent);
			ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(xmlBuffer.toString().getBytes("UTF-8"));
			Properties dbfFeatures = new Properties();
			// Namespace awareness is turned on so that prefixed names in the path can be resolved
			// through the context above.
			dbfFeatures.setProperty("http://xml.org/sax/features/namespaces", "true");
			DocumentBuilder docBuilder =  SecurityUtil.getDocumentBuilder(true, false, dbfFeatures);
			Document xmlDoc = docBuilder.parse(xmlInputStream);
			// The path is evaluated as a node set, and XMLJsonUtil turns the matched nodes into
			// the returned string.
			NodeList nodeList = (NodeList) xpath.evaluate(xmlExpString, xmlDoc, XPathConstants.NODESET);
			String validatedExp = xutil.getProperXMLNodeValueFromNodeList(nodeList, nsMap);
			return validatedExp;
		} catch (Exception ex) {
			ErrorConstants.fileError(102, "invalidxmlXpathExcep", "invalidXmlXpath", -1);
			return null;
		}
	}
	
	/**
	 * Turns a user path into XPath: a leading slash is added, an index is raised by one so that
	 * "a/b[0]" becomes "/a/b[1]", "[*]" is removed so that "a[*]/b" becomes "/a/b", and in other
	 * brackets "==" becomes "=".
	 */
	public static String parsexmlpath(String xpath) {
		if (!xpath.startsWith("/")) {
			xpath = "/" + xpath;
		}
		// Only brackets with no bracket inside them match, so nested filters are handled from the
		// innermost one outward.
		String pattern = "(\\[([^\\[\\]])*\\])";
		Pattern paturn = Pattern.compile(pattern);
		Matcher matcher = paturn.matcher(xpath);
		while (matcher.find()) {
			int startIndex = matcher.start() + 1;
			int endIndex = matcher.end() - 1;
			// The tail length is taken before the rewrite so that the search can resume right
			// after the rewritten bracket even though the string's length has changed.
			int tailLength = xpath.length() - matcher.end();
			String match = xpath.substring(startIndex, endIndex).trim();
			// NumberUtils.isNumber also accepts forms such as "1.5" that new Integer rejects with
			// a NumberFormatException, which is thrown out of this method.
			if (NumberUtils.isNumber(match)) {
				Integer index = new Integer(match);
				index += 1;
				match = index.toString();
				xpath = xpath.substring(0, startIndex) + match + xpath.substring(endIndex);
			} 
			else if(match.equals("*")){
				xpath = xpath.substring(0, startIndex-1)  + xpath.substring(endIndex+1);
			}
			else {
				match = match.replace("==", "=");
				xpath = xpath.substring(0, startIndex) + match + xpath.substring(endIndex);
			}
			// reset picks up the rewritten string, and region limits the next find to the text
			// after the bracket just handled.
			matcher.reset(xpath);
			matcher.region(xpath.length() - tailLength, xpath.length());
		}
		return xpath;
	}
	
	public static String getjsonpath(String jsonString,String jsonpath){
		try{
			// For a top-level array and a plain integer path, the element is taken directly:
			// "[10,20]" with "1" gives "20"; a negative or out-of-range index throws and ends in
			// the catch.
			if (jsonString.startsWith("[")) {
				JSONArray tempJsonArray = new JSONArray(jsonString);
				if (jsonpath.matches("^-?\\d+$")) {
					Integer index = new Integer(jsonpath);
					return tempJsonArray.get(index).toString();
				}
			}
			jsonpath=parsejsonpath(jsonpath);
			return JsonPath.read(jsonString, jsonpath).toString();
		}catch(Exception ex){
			LOGGER.log(Level.INFO,ex.getMessage());
			return null;
		}
	   
	}
	
	
	/**
	 * Turns a slash path into JsonPath: "a/b[0]" becomes "$.a.b[0]". Every slash becomes a dot
	 * before brackets are handled, including slashes inside a filter's value.
	 */
	public static String parsejsonpath(String jsonpath) {
		if (!jsonpath.startsWith("/")) {
			jsonpath = "/" + jsonpath;
		}
		jsonpath = jsonpath.replace("/", ".");
		jsonpath =   "$" + jsonpath;
		String pattern = "(\\[([^\\[\\]])*\\])"; 
		Pattern paturn = Pattern.compile(pattern);
		Matcher matcher = paturn.matcher(jsonpath);
		while (matcher.find()) {
			int startIndex = matcher.start() + 1;
			int endIndex = matcher.end() - 1;
			int tailLength = jsonpath.length() - matcher.end();
			String match =	jsonpath.substring(startIndex, endIndex).trim();
			// Indexes stay zero-based, unlike in parsexmlpath, and are only normalised, so " 01 "
			// becomes "1".
			if (NumberUtils.isNumber(match)) {
				Integer index = new Integer(match);
				match = index.toString();
			} 
			else if(match.contains(",") || match.contains(":")){
				//this block is for json array index [1,2]
			}
			else { //this block is for member filter field[fields=='value']
			  // A filter such as "name='x'" becomes "?(@.name=='x')", which makes the bracket
			  // "[?(@.name=='x')]".
			  match="?(@."+match+")";
			  Pattern equalsPattern = Pattern.compile("(\\w|\\d|\\s)=");
			  Matcher equalsmatcher = equalsPattern.matcher(match);  
			  // Only an "=" that follows a word character or a space triggers the replacement, and
			  // then each "=" in the filter becomes "==", an existing "==" being kept as it is.
			  if(equalsmatcher.find()){
				  match=match.replace("==", "=").replace("=", "==");
			  }		 	
			}
			// The bracket's content is replaced, and the region is then moved past it, as in
			// parsexmlpath.
			jsonpath = jsonpath.substring(0, startIndex) + match + jsonpath.substring(endIndex);
			matcher.reset(jsonpath);
			matcher.region(jsonpath.length() - tailLength, jsonpath.length());
		}
		return jsonpath;
	}
	
	public static Boolean isNumber(String numberString){
		// True only for a non-empty run of ASCII digits, so "-1", "1.5" and "" give false; null
		// input throws.
		String temp = numberString.matches("[0-9]+")?"true":"false";
		if(temp.equals("true")){
			return true;
		}
		return false;
	}
	
	
    /**
     * Each constant's value equals its name except SYSTEM_APPURI, whose value is "SYSTEM_APP_URI".
     */
    public static final String SYSTEM_ADMIN = "SYSTEM_ADMIN"; // No I18N
    public static final String SYSTEM_LOGIN = "SYSTEM_LOGIN"; // No I18N
    public static final String SYSTEM_ADMIN_DISP = "SYSTEM_ADMIN_DISP"; // No I18N
    public static final String SYSTEM_LOGIN_DISP = "SYSTEM_LOGIN_DISP"; // No I18N
    public static final String SYSTEM_ADMIN_MAILID = "SYSTEM_ADMIN_MAILID"; // No I18N
    public static final String SYSTEM_LOGIN_MAILID = "SYSTEM_LOGIN_MAILID"; // No I18N
    public static final String SYSTEM_TIME = "SYSTEM_TIME"; // No I18N
    public static final String SYSTEM_DATE = "SYSTEM_DATE"; // No I18N
    public static final String SYSTEM_IP = "SYSTEM_IP"; // No I18N
    public static final String SYSTEM_APP = "SYSTEM_APP"; // No I18N
    public static final String SYSTEM_APPURI = "SYSTEM_APP_URI";
    public static final String FUNCTION_NAME = "FUNCTION_NAME";
    
  //Json key
	public static final String FORMLINKNAME = "formName";
	/**
	 * VALUE and FIELD_VALUE both hold "fieldValue", so they name the same JSON key.
	 */
	public static final String FIELDLINKNAME = "fieldName";
	public static final String VALUE = "fieldValue";
	public static final String COMPTYPE = "compType";
	public static final String TASK = "task";
	public static final String SUBFORMFIELDNAME = "subFormName";
	public static final String SUBFIELDNAME = "subFieldName";
	public static final String IS_SUBFORM = "IS_SUBFORM";
	public static final String ROW = "ROW";

	// Open-Url
	public static final String URL = "url";
	public static final String WINDOW_TYPE = "windowType";
	public static final String WINDOW_SPECIFIC_ARG = "windowSpecificArgument";
	public static final String URL_STRING = "urlString";
	public static final String ROW_NO = "rowNo";
	/**
	 * Same text as the "combinedValue" key that getCombinedValue writes into its result.
	 */
	public static final String COMBINED_VALUE = "combinedValue";
	public static final String FIELD_VALUE = "fieldValue";
	public static final String INLINE_TEXT = "inline";
	public static final String FORMDATA_TEXT = "formdata";
	public static final String TEXT_CONTENT = "TEXT";
    public static final String HTML_TEXT = "HTML";
    public static final String ENGLISH_TEXT = "English";
    /**
     * SEPARATOR and LABELNAME are the keys getCombinedValue reads from each combined lookup
     * property map.
     */
    private static final String SEPARATOR = "SEPARATOR";
    private static final String LABELNAME = "LABELNAME";

}
