package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector.ActionOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    // The database opened by the application start (Init.initDB).
    @Test
    public void entityRowsKeepTheirSyncStateFromInsertToSend() {
        DatabaseManager dbm = Global.getDatabaseManager();
        // Creates the Orders table from the column definitions; no rows are given.
        dbm.createEntity(orders());

        // Two drafts: shown, not pending.
        dbm.insertEntity(orders(row("1", "A"), row("2", "B")), ActionOperation.INSERT, false);
        assertEquals(2, toShow(dbm).size());
        assertEquals(0, EntityManager.getDataPendingCount());

        // The first one is changed and made ready to send: it leaves the rows to show.
        dbm.insertEntity(orders(row("1", "A2")), ActionOperation.INSERT, true);
        ArrayList<EntityRow> shown = toShow(dbm);
        assertEquals(1, shown.size());
        assertEquals("B", shown.get(0).getColumnValue("Name"));

        // One millisecond ahead, so the row just stored falls inside the bound even with an equal
        // timestamp.
        long date = System.currentTimeMillis() + 1;
        assertEquals(1, EntityManager.getDataPendingCount());
        assertEquals(1, EntityManager.getDataPendingCount("Orders", date));
        EntityVersion toSend = orders();
        dbm.getDataToSend(toSend, 0, 1, date);
        assertEquals(1, toSend.getRows().size());
        assertEquals("A2", toSend.getRows().get(0).getColumnValue("Name"));
        assertEquals("1", toSend.getRows().get(0).getColumnValue("$PK"));
        assertEquals(Arrays.asList("Modified"), toSend.getXmlRowState());

        // The draft is deleted.
        dbm.deleteRows(orders(row("2", "B")));
        assertEquals(0, toShow(dbm).size());
        // deleteRows removes the draft from the table itself; only the pending row is left in
        // Orders.
        assertEquals(1, dbm.executeSelect("SELECT rowid FROM Orders").length);
    }

    // SendDeviceInfoThread sends the list in order and then deletes the last stored record, so the
    // list must start with the newest one.
    @Test
    public void deviceInfoListStartsWithTheRecordDeletedAfterASend() {
        DatabaseManager dbm = Global.getDatabaseManager();
        dbm.insertDeviceInfo(new DeviceInfo(1, 50, "01/01/2026 10:00:00", "id", "", 100, 0, 0, 0));
        dbm.insertDeviceInfo(new DeviceInfo(2, 40, "01/01/2026 10:05:00", "id", "", 100, 0, 0, 0));

        // The newest record, id 2 at battery 40, comes first.
        assertEquals(40, dbm.getDeviceInfoList().get(0).getBatteryLevel());
        // This removes that same newest record, leaving the one at 50.
        dbm.deleteLastDeviceInfo();
        ArrayList<DeviceInfo> left = dbm.getDeviceInfoList();
        assertEquals(1, left.size());
        assertEquals(50, left.get(0).getBatteryLevel());
    }

    private static ArrayList<EntityRow> toShow(DatabaseManager dbm) {
        EntityVersion entity = orders();
        // Rows to show are the drafts only; rows ready to send are left out.
        dbm.getDataToShow(entity, null, null, null, 0, 0, true, null);
        return entity.getRows();
    }

    /**
     * Code is the key field; every given row is marked "Added".
     */
    static EntityVersion orders(EntityRow... rows) {
        EntityVersion entity = new EntityVersion();
        entity.setName("Orders");
        FieldVersion code = new FieldVersion();
        code.setName("Code");
        code.setFieldType("STRING");
        code.setPK(true);
        FieldVersion name = new FieldVersion();
        name.setName("Name");
        name.setFieldType("STRING");
        entity.setColumns(new ArrayList<>(Arrays.asList(code, name)));

        Entity data = new Entity();
        data.setName("Orders");
        ArrayList<String> states = new ArrayList<>();
        for (EntityRow row : rows) {
            data.addRow(row);
            states.add("Added");
        }
        entity.setXmlDataSerialized(new DataSerialized(data));
        entity.setXmlRowState(states);
        return entity;
    }

    static EntityRow row(String code, String name) {
        EntityRow row = new EntityRow("Orders");
        // $PK repeats Code; it is the key column that updates and deletes match.
        row.addColumn("$PK", code);
        row.addColumn("Code", code);
        row.addColumn("Name", name);
        return row;
    }
}
