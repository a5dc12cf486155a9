/*
 * Holds a named file whose content is given either as bytes or as a string. Byte content comes
 * first: getByte turns string content into bytes only when no bytes are set, and caches the
 * result. Memory is estimated at eight units per content byte or character, plus the name and
 * content type when addObjectCreationMemory is called.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DelugeFile extends DelugeObject{
	/**
	 * This is the multiplier applied to each content byte or character in memSize.
	 */
	public final static int MEMORY_BYTES_PER_CONTENT_BYTE = 8;
	private String contentType;
	private final String name;
	private byte[] byteContent;
	private String strContent;

	public DelugeFile(String name, byte[] byteContent) {
		this.name = name;
		this.byteContent = byteContent;
	}

	/**
	 * Byte content wins. Otherwise, string content is encoded with the platform default charset
	 * and cached, so later string changes are not seen once bytes exist. With neither set, a new
	 * empty array is returned.
	 */
	public byte[] getByte () {
		if(byteContent != null) {
			return byteContent;
		}
		else if (strContent != null) {
			byteContent = strContent.getBytes();
			return byteContent;
		}
		else {
			return new byte[0];
		}
	}

	/**
	 * Setting bytes makes string content no longer reach getByte or memSize.
	 */
	public void setContent(byte[] bytes){
		byteContent = bytes;
	}

    public void setContent(String strContent){
        this.strContent = strContent;
    }

    public String getContentType() {
        return contentType;
    }

	public String getFileName(){
		return name;
	}

	@Override
	public void addObjectCreationMemory() {
		String type = getContentType();
		// Name and content type are counted at two bytes per character, on top of the content
		// estimate. A null content type adds nothing.
		UsageHolder.USAGE.get().increaseObjectMemory(memSize() + (getFileName().length()*2) + (type != null ? type.length()*2 : 0));
	}

	@Override
	public @NonNull String getTextValue() {
		return name;
	}

	@Override
	public int memSize() {
		// This uses the same priority as getByte, for example 100 content bytes count as 800.
		if(byteContent != null) {
			return byteContent.length * MEMORY_BYTES_PER_CONTENT_BYTE;
		}
		else if(strContent != null) {
			return strContent.length() * MEMORY_BYTES_PER_CONTENT_BYTE;
		}
		else {
			return 0;
		}
	}

	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		visitedObjectList.add(this);
		return memSize();
	}

	@Override
	public @NonNull Object getJavaObject() {
		return getFileName();
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.FILE;
	}

	@Override
	public @NonNull DelugeObject duplicate() {
		return null;
	}

	public String getExtension() {
		// Only the last dot counts, so "report.tar.gz" gives "gz" and "notes." gives "". A name
		// with no dot gives null.
		int lastDot = name.lastIndexOf('.');
		if (lastDot >= 0) {
			return name.substring(lastDot + 1);
		}
		return null;
	}
}
