/*
 * Converts user-supplied text into XML or JSON-derived strings and evaluates XPath expressions
 * against XML. Every failure is reported through ErrorConstants.fileError with code 102, and the
 * method returns null instead of throwing. Only toxml(Map) uses the instance settings: it casts
 * the map to a Deluge string with the stored format and time zones, then passes the text to the
 * static toxml(String). executexpath normalizes the XML through BuiltInUtil and screens the
 * expression. It then builds a namespace context from prefixes found in the document, swaps entity
 * references for marker words, parses and evaluates, and restores the entities in the result.
 */
package com.zoho.deluge.execute;

import com.adventnet.workengine.error.exception.WorkFlowExecException;
import com.adventnet.workengine.message.XMLTemplateData;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.util.XMLJsonUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateXmlFunction {

    /**
     * Read once when the class loads, and decides whether toxmllist normalizes each piece or
     * returns it unchanged.
     */
    private static final boolean ISDRESPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();
    private String userFormat;
    private String fromTimeZone;
    private String toTimeZone;
    /**
     * The default of true is always overwritten by the constructor, so passing null leaves this
     * null.
     */
    private Boolean is24HrFormat = true;

    private String getUserFormat() {
            return this.userFormat;
    }

    private String getFromTimeZone() {
            return this.fromTimeZone;
    }

    private String getToTimeZone() {
            return this.toTimeZone;
    }

    public EvaluateXmlFunction(String userFormat, String fromTimeZone, String toTimeZone, Boolean is24HrFormat) {
            this.userFormat = userFormat;
            this.fromTimeZone = fromTimeZone;
            this.toTimeZone = toTimeZone;
            this.is24HrFormat = is24HrFormat;
    }

    public String toxml(Map xmlRaw) {
        try
        {

            // The regex "\\\\n" matches a backslash followed by n, which is two characters and not
            // a newline. Each such pair in the cast string becomes the word delugeNL before
            // conversion.
            String xmlRawString = DataTypes.typeCast(xmlRaw, DataTypes.DelugeType.STRING, getUserFormat(), getFromTimeZone(),  getToTimeZone(), null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24HrFormat).toString().replaceAll("\\\\n", "delugeNL");
            return toxml(xmlRawString);
        }
        catch (Exception ex)
        {
            // Cast failures are filed rather than thrown, and the caller receives null.
            ErrorConstants.fileError(102, "invalidxmlExcep", "xmlFormatError", -1);
            return null;
        }
    }

    public static String toxml(String xmlRawString) {
        try{
            // Conversion failures are filed under the same error key as the Map overload, so
            // callers cannot tell the two cases apart.
            return BuiltInUtil.convertToXMLFormat(xmlRawString).getParsedXMLContent();
        }catch (Exception ex) {

            ErrorConstants.fileError(102, "invalidxmlExcep", "xmlFormatError", -1);
            return null;
        }
    }

    public static List<String> toxmllist(String expressionValue) {
        try
        {
            List<String> returnList = new ArrayList<>();
            // split takes a regex, so the pipe is escaped. For example, "a-|-b" yields "a" and
            // "b", and trailing empty pieces are dropped by String.split.
            String separator = "-\\|-";
            List<String> xmlList = Arrays.asList(expressionValue.split(separator));
            for (int i = 0; i < xmlList.size(); i++)
            {
              // The flag is re-checked for each piece but is fixed for the lifetime of the class,
              // so every piece takes the same branch.
              if(ISDRESPECIFIC){
                XMLTemplateData xmlData = null;
                xmlData=BuiltInUtil.convertToXMLFormat(xmlList.get(i));
                returnList.add(xmlData.getParsedXMLContent());
                }
              else{
                returnList.add(xmlList.get(i));
              }
            }
            return returnList;
        }
        catch (Exception ex)
        {
            ErrorConstants.fileError(102, "invalidxmlExcep", "xmlFormatError",-1);

            return null;
        }
    }

    public static List<String> tojsonlist(Object expressionValue) {
        try
        {
            // Non-array input is wrapped. For example, {"a":1} becomes [{"a":1}], a one-element
            // list.
            if (!(expressionValue.toString().startsWith("["))) {
                expressionValue = "[" + expressionValue + "]";
            }
            JSONArray jsonArray = new JSONArray(expressionValue.toString());
            List<String> returnList = new ArrayList<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                // Each element becomes its toString form: nested objects and arrays become JSON
                // text, and strings lose their surrounding quotes.
                returnList.add(jsonArray.get(index).toString());
            }

            return returnList;
        }
        catch (JSONException jsonEx)
        {
            ErrorConstants.fileError(102, "invalidJsonExcep", "jsonToListError", -1);
            return null;
        }
    }

    public static String getjson(String leftVal,String rightVal) {
        try
        {
            JSONObject jsonObj = new JSONObject(leftVal);
            // rightVal is looked up as a top-level key. A missing key makes get throw
            // JSONException, which is filed, and null is returned.
            return jsonObj.get(rightVal).toString();
        }
        catch (JSONException jsonEx)
        {
            ErrorConstants.fileError(102, "invalidJsonExcep", "jsonStringError", -1);
            return null;
        }
    }

    public static String executexpath(String leftVal,String rightVal) {
        return executexpath(leftVal,rightVal,null);
    }

    private static String escape(String string) {

        return string.replaceAll("&","&amp;")
                     .replaceAll("<","&lt;")
                     .replaceAll(">","&gt;")
                     .replaceAll("\"","&quot;");
        
    }

    public static String executexpath(String leftVal,String rightVal,XMLTemplateData xmlData) {
        try
        {
            String  xmlContent = leftVal;

            xmlContent = xmlContent.trim();            
            xmlContent = BuiltInUtil.convertToXMLFormat(xmlContent).getParsedXMLContent();

            XMLJsonUtil xutil= new XMLJsonUtil();

            // The syntax check runs before the function screen. Both file an error and throw, and
            // the outer catch then files its own invalidXmlXpath error and returns null.
            if(xutil.isValidXPathExpression(rightVal) == false) {
                ErrorConstants.fileError(102, "invalidXpathExcep", "xpathStringError",-1);
                throw new WorkFlowExecException();
            }
            
            // Reject expressions that call blocked XPath functions.
            if (containsDangerousXPathFunction(rightVal) == true) {
                ErrorConstants.fileError(102, "invalidXpathExcep", "xpathStringError",-1);
                throw new WorkFlowExecException();
            }

            // The prefix map is built from the normalized content before the marker swap. It is
            // also passed to getXMLNodeValueFromNodeList to format the matched nodes.
            final HashMap<String, String> nsMap = BuiltInUtil.getNameSpaceUrlMap(xmlContent);

            NamespaceContext namespace = new NamespaceContext(){
                
                @Override
                public String getNamespaceURI(String prefix){
                    // A prefix not declared in the document resolves to null.
                    String uri = null;
                    boolean contain = nsMap.containsKey(prefix);
                    if (contain) {
                        uri = nsMap.get(prefix);
                    }
                    return uri;
                }
                // Dummy implementation
                @Override
                public String getPrefix(String uri) {
                    return null;
                }

                // Dummy implementation
                @Override
                public Iterator getPrefixes(String namespaceURI) {
                    return null;
                }
            };

            // A new XPath is created on each call, and the namespace context is attached before
            // any evaluation.
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespace);

            // Entity references are swapped for plain-text markers before parsing, so the parser
            // cannot decode them and they come back still escaped. For example, "a &amp; b" is
            // parsed as "a delugeAMP b" and returned as "a &amp; b".
            xmlContent = replaceSpecialCharInXml(xmlContent);

            StringBuffer xmlBuffer = new StringBuffer(xmlContent);
            // The parser reads the marker-substituted text as UTF-8 bytes.
            java.io.ByteArrayInputStream xmlInputStream = new java.io.ByteArrayInputStream(xmlBuffer.toString().getBytes("UTF-8"));

            java.util.Properties dbfFeatures = new java.util.Properties();
            // Namespace awareness lets prefixed steps in the expression match elements through the
            // context above.
            dbfFeatures.setProperty("http://xml.org/sax/features/namespaces","true");
            DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.createDocumentBuilder(true, false, dbfFeatures);
            org.w3c.dom.Document xmlDoc = docBuilder.parse(xmlInputStream);
            String validatedExp = null;
            try
            {
                // A NODESET result is tried first. An expression such as count(//item) yields a
                // number, so this throws, and the catch re-evaluates it as a STRING. For example,
                // two item elements give "2".
                org.w3c.dom.NodeList nodeList = (org.w3c.dom.NodeList)xpath.evaluate(rightVal, xmlDoc, XPathConstants.NODESET);
                validatedExp = xutil.getXMLNodeValueFromNodeList(nodeList,nsMap);
            }
            catch (Exception e)
            {
                // An expression that fails in both modes throws from here, and the outer catch
                // files it.
                validatedExp = (String) xpath.evaluate(rightVal, xmlDoc, XPathConstants.STRING);
            }

            // adding a reverse step that we have done before
            validatedExp = replaceDelugeCharWithSpeChar(validatedExp);


            return validatedExp;
        }
        catch (Exception ex)
        {
            ErrorConstants.fileError(102, "invalidxmlXpathExcep", "invalidXmlXpath",-1);
            return null;
        }
    }

    // XPath functions that are not allowed in user-supplied expressions.
    private static final List<String> DANGEROUS_XPATH_FUNCTIONS = Arrays.asList(
        "system-property",
        "function-available",
        "element-available",
        "unparsed-text",
        "document",
        "unparsed-text-available"
    );

    /**
     * Checks if the XPath expression calls any of the blocked functions.
     *
     * @param xpathExpr The XPath expression to check
     * @return true if a blocked function is detected, false otherwise
     */
    private static boolean containsDangerousXPathFunction(String xpathExpr) {
        // A null expression is not flagged here. It has already been passed through
        // isValidXPathExpression earlier in executexpath.
        if (xpathExpr == null) {
            return false;
        }
        // Normalize: strip all whitespace and lowercase before matching.
        String normalized = xpathExpr.toLowerCase()
                                     .replaceAll("\\s+", "");
        for (String fn : DANGEROUS_XPATH_FUNCTIONS) {
            if (normalized.contains(fn + "(")) {
                return true;
            }
        }
        return false;
    }

    public static String replaceSpecialCharInXml(String xmlContent){
          // &amp; is replaced first, so "&amp;lt;" becomes "delugeAMPlt;" and the reverse step
          // restores "&amp;lt;". The patterns contain no regex metacharacters, so replaceAll
          // matches them literally.
          xmlContent = xmlContent.replaceAll("&amp;","delugeAMP");
          xmlContent = xmlContent.replaceAll("&lt;","delugeLT");
          xmlContent = xmlContent.replaceAll("&gt;","delugeGT");
          xmlContent = xmlContent.replaceAll("&quot;","delugeDQ");
          xmlContent = xmlContent.replaceAll("&apos;","delugeSQ");

          return xmlContent;
    }

    public static String replaceDelugeCharWithSpeChar(String xmlContent){
        // Markers are turned back into entity references, not into the raw characters. Any of
        // these marker words already present in the original text are converted as well.
        xmlContent = xmlContent.replaceAll("delugeAMP","&amp;");
        xmlContent = xmlContent.replaceAll("delugeLT","&lt;");
        xmlContent = xmlContent.replaceAll("delugeGT","&gt;");
        xmlContent = xmlContent.replaceAll("delugeDQ","&quot;");
        xmlContent = xmlContent.replaceAll("delugeSQ","&apos;");
        return xmlContent;
    }


}
