/*
 * Describes a mail attachment by its category and output format, both fixed at construction. The
 * no-argument constructor leaves both unset, so their getters return null.
 */
package com.zoho.deluge.statements;

/**
 * Represents an attachment definition for mail tasks.
 */
public abstract class MailAttachment
{
        private Category category;
	private FileType fileType;
	protected MailAttachment(Category category,FileType fileType){
		this.category = category;
		this.fileType = fileType;
	}
	protected MailAttachment(){
	}
        public static enum Category{ FILE, VIEW, TEMPLATE, REPORT }
	public enum FileType{ PDF, CSV, TSV, XLS, INLINE }
	
        public Category getCategory()
        {
                return category;
        }
	public FileType getFileType() {
		return fileType;
	}
	
}
