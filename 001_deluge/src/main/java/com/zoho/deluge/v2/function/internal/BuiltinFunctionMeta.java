/*
 * Reads XML files from a "builtinfunctions" directory under URLUtil.rebrand_URL and registers
 * every function they describe with BuiltinFuncitonEngine. loadBuiltinMeta parses each matching
 * file and, for each <function> element, calls loadBuiltinDetails. That method reads the names,
 * boolean flags, package, argument list and return types of the function. It builds one
 * BuiltinFunctionDetail per <name>, and all of them share the same argument array and return-type
 * array, so a function with several names is registered once under each lowercased name.
 * getTextNodeValues and getfunctionArgsCombination are the helpers that turn child elements into
 * string lists and parameter objects.
 */
package com.zoho.deluge.v2.function.internal;

import com.adventnet.workengine.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BuiltinFunctionMeta {
    private static final Logger LOGGER = Logger.getLogger(BuiltinFunctionMeta.class.getName());

/**
 * The try wraps the whole directory loop. A parse or read error is therefore logged at SEVERE and
 * ends the scan: functions from earlier files stay registered and later files are skipped.
 */
public static void loadBuiltinMeta() {
    String builtinDirPath = URLUtil.rebrand_URL + "builtinfunctions";
    try {
                        File builtinDir = new File(builtinDirPath);
                        File[] builtinFiles = builtinDir.listFiles();
                        for (int i = 0; i < builtinFiles.length; i++) {
                            File eachFile = builtinFiles[i];
                            // This is a substring test on the file name, so any name containing
                            // "xml" anywhere is parsed, not only names ending in ".xml".
                            if (eachFile.getName().contains("xml")) {
                                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                // external entities and DTDs are not resolved
                                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                Document doc = dBuilder.parse(eachFile);
                                doc.getDocumentElement().normalize();
                                // The first child node of the document is taken as the root
                                // element that holds the <function> entries.
                                NodeList functionsNodeList = doc.getChildNodes();
                                Element functionsNode = (Element) functionsNodeList.item(0);
                                // getElementsByTagName searches all descendants in document order,
                                // not only direct children.
                                NodeList functionList = functionsNode.getElementsByTagName("function");
                                for (int j = 0; j < functionList.getLength(); j++) {
                                    Element functionNode = (Element) functionList.item(j);
                                    List<BuiltinFunctionDetail> builtinFunctionDetailslist = loadBuiltinDetails(functionNode);
                                    for (BuiltinFunctionDetail builtinFunctionDetail : builtinFunctionDetailslist) {
                                        BuiltinFuncitonEngine.loadFunctionDetail(builtinFunctionDetail);
                                    }
                                }
                            }
                        }
                    
                    } catch (ParserConfigurationException e) {
                        LOGGER.log(Level.SEVERE, "Error while parsing Builtin XML files", e);
                    } catch (SAXException e) {
                        LOGGER.log(Level.SEVERE, "Error while parsing Builtin XML files", e);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Error while Reading Builtin XML files", e);
                    }
}

/**
 * Turns one <function> element into one detail per name. All details share the package, flags,
 * argument array and return types read here.
 */
private static List<BuiltinFunctionDetail> loadBuiltinDetails(Element functionNode) {
String[] returnTypes = null;
BuiltinFunctionParam argsList[]=null;
boolean isTask = false;
boolean isNotTask = false;
String packageName = null;
// Only the first <names> element is read, and every <function> is expected to contain one.
Element namesNode = (Element) functionNode.getElementsByTagName("names").item(0);
NodeList nameNodeList = namesNode.getElementsByTagName("name");
List<String> nameList = getTextNodeValues(nameNodeList);
// DOM getAttribute returns an empty string for a missing attribute, and Boolean.parseBoolean gives
// true only for "true" in any case. So an absent or misspelled flag ends up false.
boolean isApplied = functionNode.getAttribute("isApplied")!=null?Boolean.parseBoolean(functionNode.getAttribute("isApplied")):false;
isTask =functionNode.getAttribute("isTask")!=null? Boolean.parseBoolean(functionNode.getAttribute("isTask")):false;
isNotTask =functionNode.getAttribute("isNotTask")!=null? Boolean.parseBoolean(functionNode.getAttribute("isNotTask")):false;
// hasAttribute is used here so that a missing package becomes null rather than an empty string.
packageName=functionNode.hasAttribute("package")?functionNode.getAttribute("package"):null;
NodeList args = functionNode.getElementsByTagName("args");
// With no <args> element, argsList stays null rather than becoming an empty array.
if(args.getLength() > 0) {
    argsList = getfunctionArgsCombination(args);
}
NodeList returnTypesNodeList = functionNode.getElementsByTagName("returnTypes");
if(returnTypesNodeList.getLength() > 0){
    Element returnTypesNode = (Element) returnTypesNodeList.item(0);
    NodeList returnTypeNodeList = returnTypesNode.getElementsByTagName("returnType");
    // Only the first <returnTypes> element counts. For example,
    // <returnTypes><returnType>string</returnType><returnType>list</returnType></returnTypes>
    // gives {"string","list"}.
    returnTypes = getTextNodeValues(returnTypeNodeList).toArray(new String[returnTypeNodeList.getLength()]);
}
List<BuiltinFunctionDetail> builtinFunctionDetailList = new ArrayList<>();
// For example, <name>Foo</name><name>bar</name> yields two details named "foo" and "bar" with
// identical signatures.
for(int i=0;i< nameList.size();i++)
{
    builtinFunctionDetailList.add(new BuiltinFunctionDetail(packageName,nameList.get(i).toLowerCase(),returnTypes,argsList,isApplied,isTask,isNotTask));
}
return builtinFunctionDetailList;
}

/**
 * Collects the leading text of each element in the list. An element whose first child is not a
 * text node is skipped, so the result can be shorter than the input list.
 */
private static List<String> getTextNodeValues(NodeList textNodeList) {
    List<String> valuesList = new ArrayList<>(textNodeList.getLength());
    for (int i = 0; i < textNodeList.getLength(); i++) {
        Element nameNode = (Element) textNodeList.item(i);
        // Node type 3 is the DOM text-node type. Only the first child is read, so text after a
        // nested element is ignored.
        if (nameNode.getFirstChild().getNodeType() == 3) {
            valuesList.add(nameNode.getFirstChild().getTextContent());
        }
    }
    return valuesList;
}

/**
 * Only the first <args> element is used. Each <arg> becomes one parameter in document order and is
 * expected to contain an <argTypes> element listing its accepted types.
 */
private static BuiltinFunctionParam[] getfunctionArgsCombination(NodeList argsNodeList) {
    Element argsNode = (Element) argsNodeList.item(0);
    NodeList argNodeList = argsNode.getElementsByTagName("arg");
    BuiltinFunctionParam[] builtinFunctionParam = new BuiltinFunctionParam[argNodeList.getLength()];
    for(int j=0;j<argNodeList.getLength();j++){
        Element argNode = (Element) argNodeList.item(j);
        String argName = argNode.getAttribute("name");
        boolean isArray = argNode.getAttribute("isArray")!=null? Boolean.parseBoolean(argNode.getAttribute("isArray")):false;
        NodeList argtypesNodeList = argNode.getElementsByTagName("argTypes");
        NodeList argtypeNodeList = ((Element) argtypesNodeList.item(0)).getElementsByTagName("argType");
        List<String> argtypeList = getTextNodeValues(argtypeNodeList);
        builtinFunctionParam[j] = new BuiltinFunctionParam(argName, argtypeList, isArray);
    }
    return builtinFunctionParam;
}



/**
 * Runs the loader on its own, outside the engine that normally calls it.
 */
public static void main(String[] args) {
    BuiltinFunctionMeta.loadBuiltinMeta();
}
}
