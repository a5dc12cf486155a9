// Stand-in for the script validator's variable type: the type name(s) a variable has taken, and the form, field or exception object behind it.
package com.zoho.workengine.parser.symbolTable;

import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.List;

public class VariableDataType implements Cloneable
{
    // Every type the variable has been given, the current (latest) one last.
    private final List<String> dataTypes = new ArrayList<>();
    private boolean isNView;
    private boolean isNewNView;
    private NView refNView;
    private NViewComponent nviewComponent;
    private String subFormField;
    private Object dotType;
    private int seqNo = -1;

    public VariableDataType()
    {
    }

    public static VariableDataType getInstance(String dataType)
    {
        VariableDataType varType = new VariableDataType();
        varType.setDataType(dataType);
        return varType;
    }

    public static VariableDataType getInstance(String dataType, boolean isNView)
    {
        VariableDataType varType = getInstance(dataType);
        varType.setNView(isNView);
        return varType;
    }

    /** A copy, so later changes to one do not show in the other. */
    public static VariableDataType getInstance(VariableDataType other)
    {
        VariableDataType varType = new VariableDataType();
        varType.dataTypes.addAll(other.dataTypes);
        varType.isNView = other.isNView;
        varType.isNewNView = other.isNewNView;
        varType.refNView = other.refNView;
        varType.nviewComponent = other.nviewComponent;
        varType.subFormField = other.subFormField;
        varType.dotType = other.dotType;
        varType.seqNo = other.seqNo;
        return varType;
    }

    @Override
    public VariableDataType clone()
    {
        return getInstance(this);
    }

    /** The current type: the one given last. */
    public String getDataType()
    {
        return dataTypes.isEmpty() ? null : dataTypes.get(dataTypes.size() - 1);
    }

    /** The current type, as the generator reads it to choose brackets. */
    @Override
    public String toString()
    {
        return getDataType();
    }

    public void setDataType(String dataType)
    {
        dataTypes.clear();
        if (dataType != null) {
            dataTypes.add(dataType);
        }
    }

    /** Gives the variable another type, which becomes the current one. */
    public void addDataType(String dataType)
    {
        if (dataType != null) {
            dataTypes.remove(dataType);
            dataTypes.add(dataType);
        }
    }

    public List<String> getDataTypeList()
    {
        return new ArrayList<>(dataTypes);
    }

    /** True for the group field types, name and address. */
    public boolean isGroupFieldType()
    {
        String dataType = getDataType();
        return "Name Field".equals(dataType) || "Address Field".equals(dataType);
    }

    /** True for a record of a form: marked so, or typed with a form's name (no script, group field or VOID type). */
    public boolean isNView()
    {
        String dataType = getDataType();
        return isNView || (dataType != null && !OperatorConstants.isDelugeType(dataType) && !isGroupFieldType() && !"VOID".equals(dataType));
    }

    public void setNView(boolean isNView)
    {
        this.isNView = isNView;
    }

    public boolean isNewNView()
    {
        return isNewNView;
    }

    public void setNewNView(boolean isNewNView)
    {
        this.isNewNView = isNewNView;
    }

    public NView getRefNView()
    {
        return refNView;
    }

    public void setRefNView(NView refNView)
    {
        this.refNView = refNView;
    }

    public NViewComponent getNViewComponent()
    {
        return nviewComponent;
    }

    public void setNViewComponent(NViewComponent nviewComponent)
    {
        this.nviewComponent = nviewComponent;
    }

    public String getSubFormField()
    {
        return subFormField;
    }

    public void setSubFormField(String subFormField)
    {
        this.subFormField = subFormField;
    }

    /** The object (such as a caught exception's) whose members the variable exposes. */
    public Object getDotType()
    {
        return dotType;
    }

    public void setDotType(Object dotType)
    {
        this.dotType = dotType;
    }

    public int getSeqNo()
    {
        return seqNo;
    }

    public void setSeqNo(int seqNo)
    {
        this.seqNo = seqNo;
    }
}
