package com.obrovio.sqliteprovider.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector.ActionOperation;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector.MultiUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sqlite.database.SQLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EntitiesConnectorTest {

    private EntitiesConnector mConnector;
    private String mPath;

    @Before
    public void open() {
        // Opened by path; the file lies in the test application's database directory.
        mPath = RuntimeEnvironment.getApplication().getDatabasePath("entities.db").getPath();
        mConnector = new EntitiesConnector(mPath);
        // Every test starts with the Items table, whose only field is Code.
        mConnector.createEntity(items());
    }

    @After
    public void close() {
        // Closed after each test; other connectors may open the same file.
        mConnector.close();
    }

    // The result was never set.
    @Test
    public void insertEntityReportsSuccess() {
        assertTrue(mConnector.insertEntity(items("1"), ActionOperation.INSERT, true));
    }

    // An existing row switched the action of every later row of the batch to UPDATE by rowid,
    // so the new row after it was never inserted.
    @Test
    public void newRowAfterAnExistingRowIsInserted() {
        mConnector.insertEntity(items("1"), ActionOperation.INSERT, true);
        // A batch of an existing row, 1, then a new one, 2.
        mConnector.insertEntity(items("1", "2"), ActionOperation.INSERT, true);

        assertEquals(2, mConnector.executeSelect("SELECT rowid FROM Items").length);
        // Row 2 must come out as an insert, action I, not as an update.
        assertEquals("I", mConnector.executeSelect("SELECT [$action_operation] AS a FROM Items WHERE [$PK]='2'")[0].get("a"));
    }

    // The existing rows were read before the table check.
    @Test
    public void insertEntityIntoMissingTableReturnsFalse() {
        EntityVersion missing = items("1");
        // Only the name changes; no table Missing is created.
        missing.setName("Missing");
        assertFalse(mConnector.insertEntity(missing, ActionOperation.INSERT, true));
    }

    // Discarded concat results and unbracketed $action_operation.
    @Test
    public void deleteRowsKeepsSyncedRowsAndLimitsPendingRows() {
        // Row 0 is written with false, rows 1 and 2 with true: one synced row, two pending.
        mConnector.insert("Items", new HashMap[]{values("0")}, false);
        mConnector.insert("Items", new HashMap[]{values("1"), values("2")}, true);

        // Three rows become two: one pending row goes, the synced row stays.
        mConnector.deleteRows(items(), 1, true);
        assertEquals(2, mConnector.executeSelect("SELECT rowid FROM Items").length);

        // Now the other pending row goes; only the synced row 0 is left.
        mConnector.deleteRows(items(), 0, false);
        HashMap<String, String>[] left = mConnector.executeSelect("SELECT Code FROM Items");
        assertEquals(1, left.length);
        assertEquals("0", left[0].get("Code"));
    }

    // A BINARY column without a value threw a NullPointerException.
    @Test
    public void insertEntityTakesBinaryColumnWithoutValue() {
        EntityVersion photos = items("1");
        photos.getColumns().add(field("Photo", "BINARY"));
        mConnector.createEntity(photos);
        // A null value for the BINARY column on the existing row.
        photos.getXmlDataSerialized().getEntity().getRowAt(0).addColumn("Photo", null);

        assertTrue(mConnector.insertEntity(photos, ActionOperation.INSERT, true));
        assertEquals(1, mConnector.executeSelect("SELECT rowid FROM Items").length);
    }

    // An update that threw left multiUpdate's transaction open, so later writes were never
    // committed.
    @Test
    public void failedMultiUpdateEndsItsTransaction() {
        try {
            // There is no Missing table, so the update throws SQLException.
            mConnector.multiUpdate(new MultiUpdate[]{new MultiUpdate("Missing", values("1"), "1", false)});
            fail();
        } catch (SQLException expected) {
        }
        // A write after the failure, which must be committed.
        mConnector.insert("Items", new HashMap[]{values("1")}, false);

        // A second connection sees only committed rows, so it finds row 1 only if the failed
        // update's transaction ended.
        EntitiesConnector other = new EntitiesConnector(mPath);
        assertEquals(1, other.executeSelect("SELECT rowid FROM Items").length);
        other.close();
    }

    // Date and number filter values are bound as parameters and keep their meaning.
    @Test
    public void getDataEntityFiltersByDateAndNumber() {
        EntityVersion visits = items();
        visits.getColumns().add(field("Day", "DATETIME"));
        visits.getColumns().add(field("Qty", "INTEGER"));
        mConnector.createEntity(visits);
        // Code, Day and Qty of three rows.
        for (String[] row : new String[][]{{"1", "01/02/2024", "9"}, {"2", "03/02/2024", "10"}, {"3", "05/02/2024", "2"}}) {
            HashMap<String, String> values = values(row[0]);
            values.put("Day", row[1]);
            values.put("Qty", row[2]);
            mConnector.insert("Items", new HashMap[]{values}, false);
        }

        FilterGroup filters = new FilterGroup();
        filters.getFilters().add(new Filter("Day", "02/02/2024", "Mayor"));
        filters.getFilters().add(new Filter("Qty", "5", "Mayor"));
        // Only row 2 passes both: row 1 fails on Day, row 3 on Qty. Qty 10 must compare as a
        // number, since as text "10" sorts below "5".
        mConnector.getDataEntity(visits, filters);

        Entity found = visits.getXmlDataSerialized().getEntity();
        assertEquals(1, found.getRows().size());
        assertEquals("2", found.getRowAt(0).getColumnValue("Code"));
    }

    private static FieldVersion field(String name, String type) {
        FieldVersion field = new FieldVersion();
        field.setName(name);
        field.setFieldType(type);
        return field;
    }

    /**
     * $PK and Code carry the same value.
     */
    private static HashMap<String, String> values(String code) {
        HashMap<String, String> values = new HashMap<>();
        values.put("$PK", code);
        values.put("Code", code);
        return values;
    }

    /**
     * With no codes, only the schema with an empty data set; each code adds one row in state
     * Added.
     */
    private static EntityVersion items(String... codes) {
        EntityVersion entity = new EntityVersion();
        entity.setName("Items");
        FieldVersion code = new FieldVersion();
        code.setName("Code");
        code.setFieldType("STRING");
        // A mutable list, since tests add columns to it.
        entity.setColumns(new ArrayList<>(Collections.singletonList(code)));

        Entity data = new Entity();
        data.setName("Items");
        ArrayList<String> states = new ArrayList<>();
        for (String value : codes) {
            EntityRow row = new EntityRow("Items");
            row.addColumn("$PK", value);
            row.addColumn("Code", value);
            data.addRow(row);
            states.add("Added");
        }
        entity.setXmlDataSerialized(new DataSerialized(data));
        entity.setXmlRowState(states);
        return entity;
    }
}
