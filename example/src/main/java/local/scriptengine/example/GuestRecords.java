/*
 * Backs the script engine's record tasks with a SQL table Guest. form describes the table's fields
 * to the symbol table. createTable sets the data layer's URL when none is set and recreates the
 * table, so it is called before the first record task. Reads run through one SQLQueryConstructor,
 * and fetched Guest records are merged into the entity set of the single Form. Writes render each
 * query to SQL and run it on a fresh connection. Updates also change the fetched entities in
 * place, so later reads of the form see the new values.
 */
package local.scriptengine.example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.query.DeleteQuery;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryInterface;
import com.zoho.deluge.query.SQLQueryConstructor;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.query.UpdateQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;

/**
 * The application's records: the form Guest, kept in the database that the data layer's
 * deluge.db.url setting names (by default an in-memory H2 database in MySQL mode). Each record
 * task hands on to the engine's own query code; what is fetched goes to the running form's
 * entity set, where the engine reads the fields.
 */
final class GuestRecords implements QueryInterface {

    /**
     * The same id is used by the symbol-table view and by the running form, so both describe one
     * form.
     */
    static final Long FORM_ID = 10L;
    /**
     * Used only when no URL property is set. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
     * after its last connection closes, which matters because every call here opens and closes its
     * own connection.
     */
    private static final String DEFAULT_URL = "jdbc:h2:mem:example;MODE=MySQL;DB_CLOSE_DELAY=-1";

    /**
     * One constructor runs every read and renders every write's SQL.
     */
    private final SQLQueryConstructor constructor = new SQLQueryConstructor();
    /**
     * One running form per instance, so fetches accumulate in its entity set across calls.
     */
    private final Form form = new Form();

    /** The form Guest as the symbol table holds it: fields Name, Age, Added_User and its key ID, also its based-ID column. */
    static NView form(SymbolTable symbols) {
        // The view is keyed by FORM_ID, and ID serves both as its key argument and as its based-ID
        // column.
        NView guest = new NView(symbols, FORM_ID, "Guest", "Guest", "ID").setBasedIDColumn("ID");
        // Field ids 11 to 14 are the keys that a record task's value map uses; values looks each
        // one up with getNViewCompDetail.
        guest.addNViewComponent(new NViewComponent(guest, 11L, "Name", 1, "STRING"));
        guest.addNViewComponent(new NViewComponent(guest, 12L, "Age", 5, "BIGINT"));
        guest.addNViewComponent(new NViewComponent(guest, 13L, "Added_User", 20, "STRING"));
        guest.addNViewComponent(new NViewComponent(guest, 14L, "ID", 5, "BIGINT"));
        return guest;
    }

    /** Starts an empty Guest table. */
    static void createTable() throws SQLException {
        // A URL that is already set is kept.
        if (System.getProperty(RelationalAPI.URL_PROPERTY) == null) {
            System.setProperty(RelationalAPI.URL_PROPERTY, DEFAULT_URL);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            // Dropping first leaves an empty table on every call, even when the database already
            // holds one.
            statement.execute("DROP TABLE IF EXISTS Guest");
            // The database generates ID, and write reads it back as the new record's key; the
            // columns match the view's fields.
            statement.execute("CREATE TABLE Guest (ID BIGINT AUTO_INCREMENT PRIMARY KEY, Name VARCHAR(255), Age BIGINT, Added_User VARCHAR(255))");
        }
    }

    /** The running form of Guest. */
    RunTimeForm runTimeForm() {
        return form;
    }

    public boolean isCPA() {
        return false;
    }

    public Object fireQuery(Query qryObj, ExecutionReferencer referencer, boolean isgetRecords) throws SQLException, QueryConstructionException {
        return constructor.executeQuery(qryObj);
    }

    public HashMap<String, EntitySet> fetchRecords(Query qryObj, ExecutionReferencer referencer) throws Exception {
        // Results come back keyed by table name. Only the Guest entry is merged into the form, and
        // the whole map is returned unchanged.
        HashMap<String, EntitySet> fetched = constructor.executeQuery(qryObj, referencer);
        EntitySet guests = fetched.get(form.getTableName());
        // No Guest entry means nothing was fetched for the form, so its entity set is left as it
        // is.
        if (guests != null) {
            form.getEntitySet().mergeEntities(guests);
        }
        return fetched;
    }

    public Object fireAndGetColumnValues(Query query, String columnName, String tableName) throws Exception {
        return constructor.executeQuery(query);
    }

    public void fireWriteQueries(List<Query> queries) throws SQLException {
        // Runs the queries in list order, each on its own connection; an exception stops the
        // remaining ones.
        for (Query query : queries) {
            fireWriteQueries(query);
        }
    }

    public void fireWriteQueries(Query updQry) throws SQLException {
        try {
            // The query is rendered to SQL text first. A rendering failure is rethrown as
            // SQLException, the only checked exception this method declares.
            write(getQueryString(updQry));
        } catch (QueryConstructionException e) {
            throw new SQLException(e);
        }
    }

    public String getQueryString(Query qry) throws QueryConstructionException {
        return constructor.getQueryString(qry);
    }

    public void deleteRecords(NView form, CommonTree node, FetchCriteria<?, ?> nfetchCriteria, ExecutionReferencer referencer, int executionType) throws Exception {
        // The delete's criteria come from the script's node, turned into criteria for this form by
        // the engine's evaluator.
        fireWriteQueries(new DeleteQuery(new Table(form.getTableName()), referencer.getExprEvaluator().getCriteria(form, node, CriteriaUtil.CriteriaContext.DELUGE)));
    }

    /** Updates the records the variable holds (their keys fill the update's key criteria), in the table and as fetched; a fetch that found none changes nothing. */
    @SuppressWarnings("unchecked")
    public void updateRecords(CommonTree node, DelugeExpression expression, String componentName, HashMap<Long, Object> insertMap, Query ZCqryObj, ExecutionReferencer referencer) {
        try {
            // The variable named componentName holds the keys of the records it fetched, and the
            // same result gives its form.
            NView guest = referencer.getWfResult().getReferenceForm(componentName);
            List<Long> pks = (List<Long>) referencer.getWfResult().getValue(componentName);
            if (pks == null) {
                return;
            }
            UpdateQuery update = (UpdateQuery) ZCqryObj;
            // Keeps the column and comparator of the update's criteria but replaces its value with
            // the held keys. For example, keys 1 and 2 give criteria on that column with the
            // values [1, 2].
            update.setCriteria(new Criteria(update.getCriteria().getColumn(), pks.toArray(), update.getCriteria().getComparator()));
            // The values are evaluated once and used for both the SQL and the entities, so the
            // table and the fetched records agree.
            Map<String, Object> values = values(guest, insertMap, referencer);
            values.forEach(update::addColumn);
            fireWriteQueries(update);
            for (Long pk : pks) {
                // Each key is looked up in the form's entity set, where fetchRecords merged the
                // fetched records.
                Entity entity = form.getEntitySet().getEntity(pk);
                values.forEach(entity::addOrUpdateColumn);
            }
        } catch (SQLException e) {
            // The method declares no checked exceptions, so SQL failures leave it unchecked.
            throw new IllegalStateException(e);
        }
    }

    public HashMap<String, Long> insertRecords(NView design, HashMap<Long, Object> insertMap, InsertQuery insertQry, HashMap<Long, Long> RowSet, boolean isListValue, int executionType, ExecutionReferencer referencer) throws Exception {
        // The field values are added to the insert query before it is rendered.
        values(design, insertMap, referencer).forEach(insertQry::addColumn);
        HashMap<String, Long> inserted = new HashMap<>();
        // The new key is answered under "id", or null when the database gave back no generated
        // key.
        inserted.put("id", write(getQueryString(insertQry)));
        return inserted;
    }

    /** The field values of a record task, evaluated and turned into each field's type, by column. */
    private static Map<String, Object> values(NView guest, HashMap<Long, Object> fieldValues, ExecutionReferencer referencer) {
        Map<String, Object> values = new HashMap<>();
        // Each entry maps a field id to its expression tree. The tree is evaluated now, cast to
        // the field's type and stored under the field's column, so field 11 ends up under Name.
        fieldValues.forEach((fieldID, tree) -> {
            NViewComponent field = guest.getNViewCompDetail(fieldID);
            Object value = referencer.getExprEvaluator().evaluateExpression((CommonTree) tree);
            try {
                values.put(field.getColumnName(), DataTypes.typeCast(value, DataTypes.DelugeType.fromStringType(field.getDataType()), referencer.getDatatypeFactory(), false));
            } catch (ParseException e) {
                // The lambda cannot throw a checked exception, so a value that cannot be cast
                // aborts the whole task as IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        });
        return values;
    }

    /** Runs a write query; answers the key the database gave a new record, else null. */
    private static Long write(String sql) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            // Generated keys are requested so that inserts can report their ID; other writes yield
            // no key row.
            statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = statement.getGeneratedKeys();
            // Only the first key of the first row is read, and a write that generates none gives
            // null.
            return keys.next() ? keys.getLong(1) : null;
        }
    }

    /** The running form of Guest: what the execution has fetched. */
    static final class Form implements RunTimeForm {
        /**
         * The same entity set is returned on every call of getEntitySet.
         */
        private final EntitySet entitySet = EntitySet.getInstance();

        public String getTableName() {
            // Must match the name that createTable creates and the entry that fetchRecords looks
            // up.
            return "Guest";
        }

        public EntitySet getEntitySet() {
            return entitySet;
        }

        public Entity getCurrentEntity() {
            return entitySet.getCurrentEntity();
        }

        public Long getFormID() {
            return FORM_ID;
        }
    }
}
