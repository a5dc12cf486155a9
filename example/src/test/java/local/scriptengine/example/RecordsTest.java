package local.scriptengine.example;

import static local.scriptengine.example.HostTree.at;
import static local.scriptengine.example.HostTree.constant;
import static local.scriptengine.example.HostTree.function;
import static local.scriptengine.example.HostTree.op;
import static local.scriptengine.example.HostTree.returns;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.HostTree.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.criteria.BinaryCriteria;
import com.zoho.deluge.v2.core.expression.criteria.Criteria;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaOperator;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DeleteStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.InsertStatement;
import com.zoho.deluge.v2.core.statement.SelectStatement;
import com.zoho.deluge.v2.core.statement.SelectStatementConfig;
import com.zoho.deluge.v2.core.statement.UpdateStatement;
import com.zoho.deluge.v2.crud.SchemaModuleManager;
import com.zoho.deluge.v2.crud.TableColumn;
import com.zoho.deluge.v2.crud.TableMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Records of a Guest table (id, Name, Visits, Member) kept by the example's in-memory store, written and
 * read by scripts through SchemaModuleManager.
 */
class RecordsTest {

    /** Runs a text function made of the given statements on a Guest table holding the given rows. */
    static String run(List<DelugeStatement> statements, Object... guests) {
        InMemoryPersistenceHandler store = new InMemoryPersistenceHandler();
        store.addTable("Guest", "id");
        TableMetadata guest = new TableMetadata("Guest");
        guest.addColumn(new TableColumn("id", DelugeNumber.class, true, false, null));
        guest.addColumn(new TableColumn("Name", DelugeText.class, false, false, null));
        guest.addColumn(new TableColumn("Visits", DelugeNumber.class, false, true, null));
        guest.addColumn(new TableColumn("Member", DelugeBoolean.class, false, true, null));
        SchemaModuleManager modules = new SchemaModuleManager(store);
        modules.addTable(guest);
        List<DelugeStatement> body = new ArrayList<>();
        for (int i = 0; i < guests.length; i += 2) {
            body.add(insert("Name", text((String) guests[i]), "Visits", constant(String.valueOf(guests[i + 1]))));
        }
        body.addAll(statements);
        return HostTree.run(Example.engines(modules), function(DelugeText.class, new String[0], body.toArray(new DelugeStatement[0])),
                new ExecutionDetails()).getTextValue();
    }

    /** insert into Guest [column = value ...] */
    static InsertStatement insert(Object... columnsAndValues) {
        HashMap<String[], DelugeExpression> values = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(new String[] {(String) columnsAndValues[i]}, (DelugeExpression) columnsAndValues[i + 1]);
        }
        return new InsertStatement(null, "Guest", values, at());
    }

    static BinaryCriteria where(String column, CriteriaOperator operator, DelugeExpression value) {
        return new BinaryCriteria(operator, new String[] {column}, value, 1);
    }

    /** guests = Guest[criteria] sort by .. range ..; names = ""; for each g in guests { names = names + g.Name + ","; } return names; */
    static List<DelugeStatement> namesOf(SelectStatementConfig fetch) {
        return Arrays.asList(new SelectStatement(new String[] {"guests"}, fetch, at()),
                new AssignmentStatement(new String[] {"names"}, text(""), at()),
                new ForEachStatement("g", variable("guests"), new DelugeStatement[] {new AssignmentStatement(new String[] {"names"},
                        op("+", op("+", variable("names"), variable("g", "Name")), text(",")), at())}, at()),
                returns(variable("names")));
    }

    static List<DelugeStatement> namesOf(Criteria criteria) {
        return namesOf(new SelectStatementConfig("Guest", criteria, null, null, "Name", null));
    }

    @Test
    void insertUpdateDeleteThenFetchWithCriteriaSortAndRange() {
        List<DelugeStatement> script = new ArrayList<>();
        HashMap<String[], DelugeExpression> visits = new HashMap<>();
        visits.put(new String[] {"Visits"}, constant("4"));
        script.add(new UpdateStatement(null, "Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Bob")), visits, at()));
        script.add(new DeleteStatement("Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Dee")), at()));
        script.addAll(namesOf(new SelectStatementConfig("Guest", where("Visits", CriteriaOperator.GREATERTHAN_EQUAL, constant("2")),
                constant("2"), constant("3"), "Visits", true)));
        // left: Eve 6, Bob 4, Ann 3, Cid 2; the 2nd and 3rd of them
        assertEquals("Bob,Ann,", run(script, "Ann", 3, "Bob", 1, "Cid", 2, "Dee", 5, "Eve", 6));
    }

    @Test
    void aSortWithNoDirectionIsAscending() {
        assertEquals("Ann,Bob,Cid,", run(namesOf(new SelectStatementConfig("Guest", where("Visits", CriteriaOperator.GREATERTHAN, constant("0")),
                null, null, "Visits", null)), "Cid", 3, "Ann", 1, "Bob", 2));
    }

    @Test
    void unknownModulesAndFieldsMissingRequiredFieldsAndWrongTypesAreRefused() {
        DelugeException module = assertThrows(DelugeException.class, () -> run(namesOf(
                new SelectStatementConfig("Host", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Ann")), null, null, null, null))));
        assertEquals("Module does not exist: Host", module.getMessage().replaceAll(" \\(at line.*", ""));
        DelugeException field = assertThrows(DelugeException.class,
                () -> run(namesOf(where("Age", CriteriaOperator.DOUBLE_EQUALS, constant("3")))));
        assertEquals("Field 'Age' does not exist in module 'Guest'", field.getMessage().replaceAll(" \\(at line.*", ""));
        DelugeException required = assertThrows(DelugeException.class,
                () -> run(List.of(insert("Visits", constant("1")), returns(text("")))));
        assertEquals("Required Field not provided: Name", required.getMessage().replaceAll(" \\(at line.*", ""));
        HashMap<String[], DelugeExpression> visits = new HashMap<>();
        visits.put(new String[] {"Visits"}, text("many"));
        DelugeException type = assertThrows(DelugeException.class, () -> run(List.of(
                new UpdateStatement(null, "Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Ann")), visits, at()), returns(text("")))));
        assertEquals("Incompatible data type for field: 'Visits'. Expected: 'number'", type.getMessage().replaceAll(" \\(at line.*", ""));
    }
}
