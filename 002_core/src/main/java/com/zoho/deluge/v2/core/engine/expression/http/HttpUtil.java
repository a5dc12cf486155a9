package com.zoho.deluge.v2.core.engine.expression.http;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/*
Helper class for HTTP Operations
*/

@DefaultQualifier(NonNull.class)

public class HttpUtil {
  private HttpUtil(){}
  /**
   * Keys are lowercase extensions without a leading dot, and lookup is exact. "PDF" or ".pdf"
   * therefore finds nothing.
   */
  protected static final Map<String, String> EXTENSION_VS_CONTENT_TYPE = new HashMap<>();

  // Static block to initialize the map
  static {
    // Filled once during class initialisation; nothing in this class changes the map afterwards.
    EXTENSION_VS_CONTENT_TYPE.put("aac", "audio/aac");// AAC audio file	
    EXTENSION_VS_CONTENT_TYPE.put("abw","application/x-abiword"); // AbiWord document	
    EXTENSION_VS_CONTENT_TYPE.put("apng","image/apng"); //	Animated Portable Network Graphics (APNG) image	
    EXTENSION_VS_CONTENT_TYPE.put("arc","application/x-freearc"); //	Archive document (multiple files embedded)	
    EXTENSION_VS_CONTENT_TYPE.put("avif","image/avif"); //	AVIF image	
    EXTENSION_VS_CONTENT_TYPE.put("avi","video/x-msvideo"); //	AVI: Audio Video Interleave	
    EXTENSION_VS_CONTENT_TYPE.put("azw","application/vnd.amazon.ebook");// Amazon Kindle eBook format
    // Generic type for arbitrary bytes. Only the key "bin" maps to it; unknown extensions get
    // null, not this.
    EXTENSION_VS_CONTENT_TYPE.put("bin","application/octet-stream");// Any kind of binary data
    EXTENSION_VS_CONTENT_TYPE.put("bmp", "image/bmp");// Windows OS/2 Bitmap Graphics
    EXTENSION_VS_CONTENT_TYPE.put("bz", "application/x-bzip");// BZip archive
    EXTENSION_VS_CONTENT_TYPE.put("bz2", "application/x-bzip2");// BZip2 archive
    EXTENSION_VS_CONTENT_TYPE.put("cda","application/x-cdf");// cda	CD audio
    EXTENSION_VS_CONTENT_TYPE.put("csh","application/x-csh");// C-Shell script	.csh
    EXTENSION_VS_CONTENT_TYPE.put("css","text/css");// Cascading Style Sheets (CSS)	
    EXTENSION_VS_CONTENT_TYPE.put("csv","text/csv");// Comma-separated values (CSV)	.csv
    EXTENSION_VS_CONTENT_TYPE.put("doc","application/msword");// Microsoft Word	.doc
    EXTENSION_VS_CONTENT_TYPE.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // Microsoft Word (OpenXML)	
    EXTENSION_VS_CONTENT_TYPE.put("eot","application/vnd.ms-fontobject");//	MS Embedded OpenType fonts
    EXTENSION_VS_CONTENT_TYPE.put("epub","application/epub+zip");//	Electronic publication (EPUB)	
    EXTENSION_VS_CONTENT_TYPE.put("gz","application/gzip");//	GZip Compressed Archive	
    EXTENSION_VS_CONTENT_TYPE.put("gif","image/gif");//	Graphics Interchange Format (GIF)	
    EXTENSION_VS_CONTENT_TYPE.put("htm","text/html");//	HyperText Markup Language (HTML)	
    EXTENSION_VS_CONTENT_TYPE.put("html","text/html");//	HyperText Markup Language (HTML)	
    EXTENSION_VS_CONTENT_TYPE.put("ico", "image/vnd.microsoft.icon");// Icon format	
    EXTENSION_VS_CONTENT_TYPE.put("ics", "text/calendar");//iCalendar format	
    EXTENSION_VS_CONTENT_TYPE.put("jar", "application/java-archive");//Java Archive (JAR)	
    // Several extensions share one type: jpeg and jpg, htm and html, tif and tiff, mid and midi,
    // and also oga and opus.
    EXTENSION_VS_CONTENT_TYPE.put("jpeg", "image/jpeg");//JPEG image	
    EXTENSION_VS_CONTENT_TYPE.put("jpg", "image/jpeg");//JPEG image	
    EXTENSION_VS_CONTENT_TYPE.put("js", "text/javascript");//JavaScript	.js
    EXTENSION_VS_CONTENT_TYPE.put("json", "application/json");//JSON format	
    EXTENSION_VS_CONTENT_TYPE.put("jsonld", "application/ld+json");//JSON-LD format	
    EXTENSION_VS_CONTENT_TYPE.put("mid", "audio/midi");// Musical Instrument Digital Interface (MIDI)	
    EXTENSION_VS_CONTENT_TYPE.put("midi", "audio/midi");//Musical Instrument Digital Interface (MIDI)	
    EXTENSION_VS_CONTENT_TYPE.put("mjs", "text/javascript");// JavaScript module	.mjs
    EXTENSION_VS_CONTENT_TYPE.put("mp3", "audio/mpeg");//MP3 audio	
    EXTENSION_VS_CONTENT_TYPE.put("mp4","video/mp4");//MP4 video	
    EXTENSION_VS_CONTENT_TYPE.put("mpeg","video/mpeg");//MPEG Video	
    EXTENSION_VS_CONTENT_TYPE.put("mpkg","application/vnd.apple.installer+xml");//Apple Installer Package	
    EXTENSION_VS_CONTENT_TYPE.put("odp","application/vnd.oasis.opendocument.presentation");//OpenDocument presentation document	
    EXTENSION_VS_CONTENT_TYPE.put("ods","application/vnd.oasis.opendocument.spreadsheet");//OpenDocument spreadsheet document	
    EXTENSION_VS_CONTENT_TYPE.put("odt","application/vnd.oasis.opendocument.text");//OpenDocument text document	
    EXTENSION_VS_CONTENT_TYPE.put("oga","audio/ogg");//OGG audio	
    EXTENSION_VS_CONTENT_TYPE.put("ogv","video/ogg");//OGG video	
    EXTENSION_VS_CONTENT_TYPE.put("ogx","application/ogg");//OGG	
    EXTENSION_VS_CONTENT_TYPE.put("opus","audio/ogg");//Opus audio in Ogg container	
    EXTENSION_VS_CONTENT_TYPE.put("otf","font/otf");//OpenType font	
    EXTENSION_VS_CONTENT_TYPE.put("png","image/png");//Portable Network Graphics	
    EXTENSION_VS_CONTENT_TYPE.put("pdf","application/pdf");//Adobe Portable Document Format (PDF)	
    EXTENSION_VS_CONTENT_TYPE.put("php", "application/x-httpd-php");// Hypertext Preprocessor (Personal Home Page)	
    EXTENSION_VS_CONTENT_TYPE.put("ppt", "application/vnd.ms-powerpoint");// Microsoft PowerPoint	.ppt
    EXTENSION_VS_CONTENT_TYPE.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");// Microsoft PowerPoint (OpenXML)	
    EXTENSION_VS_CONTENT_TYPE.put("rar", "application/vnd.rar");// RAR archive	
    EXTENSION_VS_CONTENT_TYPE.put("rtf", "application/rtf");// Rich Text Format (RTF)	
    EXTENSION_VS_CONTENT_TYPE.put("sh", "application/x-sh");//Bourne shell script	.sh
    EXTENSION_VS_CONTENT_TYPE.put("svg", "image/svg+xml");// Scalable Vector Graphics (SVG)	
    EXTENSION_VS_CONTENT_TYPE.put("tar", "application/x-tar");// Tape Archive (TAR)	
    EXTENSION_VS_CONTENT_TYPE.put("tif", "image/tiff");// Tagged Image File Format (TIFF)	
    EXTENSION_VS_CONTENT_TYPE.put("tiff", "image/tiff");// Tagged Image File Format (TIFF)	
    // "ts" means an MPEG transport stream here, so any file with this extension is sent as
    // video/mp2t.
    EXTENSION_VS_CONTENT_TYPE.put("ts", "video/mp2t");// MPEG transport stream	
    EXTENSION_VS_CONTENT_TYPE.put("ttf", "font/ttf");// TrueType Font	
    EXTENSION_VS_CONTENT_TYPE.put("txt", "text/plain");// Text, (generally ASCII or ISO 8859-N)	
    EXTENSION_VS_CONTENT_TYPE.put("vsd", "application/vnd.visio");// Microsoft Visio	
    EXTENSION_VS_CONTENT_TYPE.put("wav", "audio/wav");// Waveform Audio Format	
    EXTENSION_VS_CONTENT_TYPE.put("weba", "audio/webm");// WEBM audio	
    EXTENSION_VS_CONTENT_TYPE.put("webm", "video/webm");// WEBM video	
    EXTENSION_VS_CONTENT_TYPE.put("webp", "image/webp");// WEBP image	
    EXTENSION_VS_CONTENT_TYPE.put("woff", "font/woff");// Web Open Font Format (WOFF)	
    EXTENSION_VS_CONTENT_TYPE.put("woff2", "font/woff2");// Web Open Font Format (WOFF)	
    EXTENSION_VS_CONTENT_TYPE.put("xhtml", "application/xhtml+xml");// XHTML	
    EXTENSION_VS_CONTENT_TYPE.put("xls", "application/vnd.ms-excel");// Microsoft Excel	.xls
    EXTENSION_VS_CONTENT_TYPE.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");// Microsoft Excel (OpenXML)	
    EXTENSION_VS_CONTENT_TYPE.put("xml", "application/xml");// XML	.xml
    EXTENSION_VS_CONTENT_TYPE.put("xul", "application/vnd.mozilla.xul+xml");// XUL	
    EXTENSION_VS_CONTENT_TYPE.put("zip", "application/zip");// ZIP archive	
    EXTENSION_VS_CONTENT_TYPE.put("7z", "application/x-7z-compressed");// 7-zip archive	
  }
  
  /**
   * Returns the content type for the extension provided as input
   *
   * @param extension The File extension
   * @return The content type for the input extension
   */
  public static String getContentTypeForExtension(String extension){
    // Returns null for any extension not in the table. Callers such as HttpRequest.setBody store
    // that result directly as the content-type value.
    return EXTENSION_VS_CONTENT_TYPE.get(extension);
  }
}
