package local.scriptengine.example;

import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.SpecialIdentifier;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.SpecialVariableParser;
import com.zoho.deluge.livedata.SpecialVariableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's variables ({@code thisapp.variables.taxRate}), read from a variables script
 * ({@code thisapp.variables.taxRate = 12;}) by the engine's SpecialVariableParser. The engine finds
 * them by name while it validates and generates a script, and by id (the generated script names
 * them by id) while it runs it. Values a script changes stay in memory.
 */
public final class ScriptVariables implements SpecialVariableFactory {

    private static final String SYNTAX = "THISAPP.VARIABLES";

    private final List<SpecialVariable> variables = new ArrayList<>();

    /**
     * Reads the variables script; its errors (the parser's messages with their lines) are refused.
     */
    public ScriptVariables(String script, String dateFormat) throws JSONException {
        SpecialVariableUtil utilities = SpecialVariableUtil.getInstance(Map.of(), SYNTAX);
        JSONObject parsed = new SpecialVariableParser(script, dateFormat, this, utilities, false, false).parse();
        if (parsed.has("error")) {
            throw new IllegalArgumentException(parsed.getJSONArray("error").toString());
        }
        JSONArray created = parsed.getJSONObject("variables").getJSONArray("created");
        for (int i = 0; i < created.length(); i++) {
            JSONObject each = created.getJSONObject(i);
            DelugeType type = DelugeType.fromDisplayType(each.getString("dataType"));
            // The parser gives a date as text; the engine reads a date variable's value as a date.
            Object value = type == DelugeType.DATE || type == DelugeType.TIMESTAMP ? utilities.typeCast(each.get("value"), type, dateFormat) : each.get("value");
            variables.add(new Variable(i + 1L, new SpecialIdentifier(SYNTAX, each.getString("groupName"), each.getString("key")), type, value));
        }
    }

    /** Any script may change the variables. */
    public void isUpdateRestricted() {
    }

    public boolean hasGroup(String groupName) {
        return variables.stream().anyMatch(variable -> variable.getSpecialGroupName().equals(groupName));
    }

    public boolean hasSpecialVariable(Long id) {
        return getSpecialVariable(id) != null;
    }

    public boolean hasSpecialVariable(String type, String groupName, String variableName) {
        return getSpecialVariable(type, groupName, variableName) != null;
    }

    public SpecialVariable getSpecialVariable(Long id) {
        return variables.stream().filter(variable -> variable.getSpecialVariableID().equals(id)).findFirst().orElse(null);
    }

    public SpecialVariable getSpecialVariable(String type, String groupName, String variableName) {
        SpecialIdentifier identifier = new SpecialIdentifier(type, groupName, variableName);
        return variables.stream().filter(variable -> variable.getSpecialIdentifier().equals(identifier)).findFirst().orElse(null);
    }

    public List<SpecialVariable> getVariablesbyVariableType(String variableType) {
        return "Application Variable".equals(variableType) ? variables : List.of();
    }

    public List<SpecialVariable> getVariablesbySyntaxType(String syntaxType) {
        return SYNTAX.equalsIgnoreCase(syntaxType) ? variables : List.of();
    }

    /** The values are kept in memory only, so there is nothing to store. */
    public void updateAllVariables() {
    }

    /** One application variable: its id, name, group, type and value. */
    private static final class Variable implements SpecialVariable {
        private final Long id;
        private final SpecialIdentifier identifier;
        private final DelugeType type;
        private Object value;

        Variable(Long id, SpecialIdentifier identifier, DelugeType type, Object value) {
            this.id = id;
            this.identifier = identifier;
            this.type = type;
            this.value = value;
        }

        public String getSpecialVariableName() {
            return identifier.getVarName();
        }

        public String getSpecialGroupName() {
            return identifier.getGroupName();
        }

        public String getSpecialType() {
            return SYNTAX;
        }

        public Long getSpecialVariableID() {
            return id;
        }

        public DelugeType getSpecialDatatType() {
            return type;
        }

        public Object getSpecialValue() {
            return value;
        }

        public void setSpecialValue(Object value) {
            this.value = value;
        }

        public SpecialIdentifier getSpecialIdentifier() {
            return identifier;
        }

        public Boolean isModifiable() {
            return true;
        }

        /** The kind of id the generated script names the variable by. */
        public String getType() {
            return "variable";
        }

        public void setSpecialValue(Object value, ExecutionReferencer executionReferencer) {
            this.value = value;
        }
    }
}
