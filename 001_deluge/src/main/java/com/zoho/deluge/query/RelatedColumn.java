/*
 * A select column that also carries a parent table and a custom column name, and reports itself as
 * a related column by returning true from isRelColumn.
 */
package com.zoho.deluge.query;

public class RelatedColumn extends SelectColumn
{       
    Table parentTable = null;
    String customColumnName = null;
    
    public RelatedColumn(Table table,String columnName,Table parentTable,String customColumnName)
    {
        super(table,columnName);
        this.parentTable = parentTable;
        this.customColumnName = customColumnName;
    }
    
    @Override
    public boolean isRelColumn()
    {
        return true;
    }
    
    public Table getParentTable()
    {
        return parentTable;
    }
    
    public String getCustomColumnName()
    {
        return customColumnName;
    }
    
}
