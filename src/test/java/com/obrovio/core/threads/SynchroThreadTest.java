package com.obrovio.core.threads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

@RunWith(RobolectricTestRunner.class)
public class SynchroThreadTest {

    /**
     * The login the test back office accepts.
     */
    private static final Credentials CREDENTIALS = new Credentials(TestBackOffice.LOGIN, TestBackOffice.PASSWORD);

    private BackOfficeServer server;
    private Context context;
    private DatabaseManager dbm;
    private EntitiesConnector connector;
    private EntityVersion orders;
    private EntityVersion lines;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestBackOffice.start();
        // Server side: key column, then the column held as a file, matching the BINARY field of
        // the local entity.
        server.defineEntity("Orders", new String[]{"Id"}, new String[]{"Photo"});
        server.defineEntity("Lines", new String[]{"Id"}, new String[]{"Sign"});

        // Orders: Photo is sent on its own after the row. Lines: Sign is sent inline with the row.
        orders = entity("Orders", 1, field("Id", "STRING", true, false, 0), field("Name", "STRING", false, false, 0),
                field("Photo", "BINARY", false, false, 0));
        lines = entity("Lines", 2, field("Id", "STRING", true, false, 0), field("Qty", "STRING", false, false, 0),
                field("Sign", "BINARY", false, true, 0));
        DefinitionSchema schema = new DefinitionSchema();
        ReflectionHelpers.setField(schema, "masters", new ArrayList<>(Arrays.asList(orders, lines)));
        SchemaVersion schemaVersion = new SchemaVersion();
        ReflectionHelpers.setField(schemaVersion, "definitionSchema", schema);
        // Global._App is static: every test replaces it with application 7 and this schema.
        Global._App = new ApplicationVersion();
        ReflectionHelpers.setField(Global._App, "idApplication", Identifier.Int(7));
        ReflectionHelpers.setField(Global._App, "schemaVersion", schemaVersion);

        dbm = Global.getDatabaseManager();
        // Taken by reflection so keepAfterSend can call setRowsToSend on it.
        connector = ReflectionHelpers.getField(dbm, "mConnector");
        dbm.createEntity(orders);
        dbm.createEntity(lines);
    }

    @After
    public void tearDown() {
        SynchroManager.stop(context);
        server.stop();
    }

    // The automatic synchronization sends an inserted row with a file, an updated row and a
    // row of a second entity with an inline file; kept rows get the server's values, the others
    // are removed. A row whose operation the server already did counts as sent.
    @Test
    public void synchroManagerSendsPendingRowsAndRepeatedOperationCountsAsSent() throws Exception {
        // No Id: the server assigns one, and the local row must take it as both Id and $PK.
        insert(orders, "Name", "A", "Photo", file("a.jpg", "foto"));
        insert(orders, "Id", "100", "$PK", "100", "Name", "B");
        // Same $PK as the line above, so this write updates that row: only B2 reaches the server,
        // which ends with two Orders.
        insert(orders, "Id", "100", "$PK", "100", "Name", "B2");
        insert(lines, "Qty", "3", "Sign", file("s.png", "firma"));
        // All Orders rows are kept after sending; Lines rows are not, so Lines ends empty locally.
        keepAfterSend("Orders", null, null);

        SynchroManager.start(context);
        // At most 100 × 100 ms = 10 s until nothing is pending.
        for (int i = 0; i < 100 && EntityManager.getDataPendingCount() > 0; i++) {
            Thread.sleep(100);
        }
        SynchroManager.stop(context);

        List<Map<String, String>> serverOrders = server.getRows("Orders");
        assertEquals(2, serverOrders.size());
        String idA = serverOrders.get(0).get("Id");
        assertEquals("A", serverOrders.get(0).get("Name"));
        assertEquals("B2", serverOrders.get(1).get("Name"));
        BackOfficeServer.StoredBlob photo = server.getBlobs().get("Orders/" + idA + "/Photo");
        assertEquals("foto", new String(photo.data));
        // The stored name is prefixed; only the _a.jpg ending is fixed.
        assertTrue(photo.name.endsWith("_a.jpg"));
        assertEquals("3", server.getRows("Lines").get(0).get("Qty"));
        assertEquals("firma", new String(server.getBlobs().get("Lines/" + server.getRows("Lines").get(0).get("Id") + "/Sign").data));

        assertEquals(0, EntityManager.getDataPendingCount());
        HashMap<String, String>[] local = dbm.executeSelect("SELECT Id, [$PK], Name FROM Orders ORDER BY rowid");
        assertEquals(idA, local[0].get("Id"));
        assertEquals(idA, local[0].get("$PK"));
        assertEquals("B2", local[1].get("Name"));
        assertEquals(0, dbm.executeSelect("SELECT rowid FROM Lines").length);

        // The server did the operation of this row, but its answer never arrived.
        server.setBackOfficeVersion("1.14.5");
        insert(orders, "Name", "C");
        keepAfterSend("Orders", "Name", "C");
        EntityVersion pending = orders.clone();
        // Read on a clone to get the $operation_id the pending row will be sent with; the time
        // bound is a second ahead so the row just inserted is included.
        dbm.getDataToSend(pending, 0, 1, System.currentTimeMillis() + 1000);
        EntityRow row = pending.getXmlDataSerialized().getEntity().getRowAt(0);
        String operationId = row.getColumnValue("$operation_id");
        // Saving the row directly with that id makes the server hold the operation before the
        // thread repeats it.
        Global.getWebServiceManager().saveEntityData(Global._Token, rows(orders, "Name", "C"),
                LanguageManager.getId(), operationId);

        new SynchroThread(context).syncSend(null);

        // Three, not four: the repeated operation is not stored twice, and the local row still
        // takes the server's Id.
        assertEquals(3, server.getRows("Orders").size());
        assertEquals(0, EntityManager.getDataPendingCount());
        assertEquals(server.getRows("Orders").get(2).get("Id"),
                dbm.executeSelect("SELECT Id FROM Orders WHERE Name='C'")[0].get("Id"));
    }

    // The upload call follows the back office version the login tells: plain, with operation
    // id, save.
    @Test
    public void uploadCallFollowsBackOfficeVersion() throws Exception {
        // Expected calls in order: 1.0 SetDataEntityLang, 1.14.2 SetDataEntityLangOp, 1.14.5
        // SaveEntityData, each after a DoLogin with the given credentials.
        String[] versions = {"1.0", "1.14.2", "1.14.5"};
        for (String version : versions) {
            server.setBackOfficeVersion(version);
            insert(lines, "Qty", version);
            new SynchroThread(context).syncSend(CREDENTIALS);
        }
        List<String> calls = server.getCalls();
        assertArrayEquals(new String[]{"DoLogin", "SetDataEntityLang", "DoLogin", "SetDataEntityLangOp",
                "DoLogin", "SaveEntityData"}, calls.toArray(new String[0]));
        assertEquals(3, server.getRows("Lines").size());
    }

    // A fault other than an operation already done leaves the row pending.
    @Test
    public void faultLeavesRowPending() throws Exception {
        // Unknown is never defined on the server, so sending its row draws a fault.
        EntityVersion unknown = entity("Unknown", 3, field("Id", "STRING", true, false, 0));
        dbm.createEntity(unknown);
        insert(unknown, "Id", "1");

        new SynchroThread(context).syncSend(null, unknown);

        // The time bound is a second ahead so the row just inserted counts.
        assertEquals(1, EntityManager.getDataPendingCount("Unknown", System.currentTimeMillis() + 1000));
    }

    // Updated rows carry an empty operation id and must take the plain call; with the id call
    // the server answers the second with the first's response.
    @Test
    public void rowsWithoutOperationIdUsePlainCall() throws Exception {
        server.setBackOfficeVersion("1.14.5");
        insert(orders, "Id", "1", "$PK", "1", "Name", "X");
        insert(orders, "Id", "2", "$PK", "2", "Name", "Y");
        // Second writes to $PK 1 and 2: updates, which carry an empty operation id.
        insert(orders, "Id", "1", "$PK", "1", "Name", "X2");
        insert(orders, "Id", "2", "$PK", "2", "Name", "Y2");
        keepAfterSend("Orders", null, null);

        new SynchroThread(context).syncSend(CREDENTIALS);

        assertEquals(2, server.getRows("Orders").size());
        // Y2 locally shows the second update got its own answer, not the first's.
        assertEquals("Y2", dbm.executeSelect("SELECT Name FROM Orders WHERE Id='2'")[0].get("Name"));
    }

    // A row whose Notes cannot go on the active (mobile) channel is only partly sent, so it
    // must not be removed locally.
    @Test
    public void partlySentRowIsNotRemoved() throws Exception {
        // Only Notes uses channel 3; every other field here uses 0.
        EntityVersion visits = entity("Visits", 4, field("Id", "STRING", true, false, 0),
                field("Place", "STRING", false, false, 0), field("Notes", "STRING", false, false, 3));
        // The server knows Visits with no file column.
        server.defineEntity("Visits", new String[]{"Id"}, new String[0]);
        dbm.createEntity(visits);
        insert(visits, "Place", "Taller", "Notes", "solo wifi");

        new SynchroThread(context).syncSend(null, visits);

        assertEquals(1, server.getRows("Visits").size());
        // The row stays locally after a partial send.
        assertEquals(1, dbm.executeSelect("SELECT rowid FROM Visits").length);
    }

    // A send with credentials keeps its own session while the automatic sender ends its pass;
    // the app's own session is refused here.
    @Test
    public void sendWithCredentialsKeepsItsSessionWhileAutomaticSenderEnds() throws Exception {
        // A wrong password for the app's own credentials, so only the explicit CREDENTIALS can log
        // in.
        Global._Credentials = new Credentials(TestBackOffice.LOGIN, "otra");
        SynchroThread synchro = new SynchroThread(context);
        Thread[] senders = new Thread[2]; // the automatic one, the one with credentials
        // Carries a failure of the second sender out of its lambda for the assertion below.
        Exception[] error = new Exception[1];
        senders[1] = new Thread(() -> {
            try {
                synchro.syncSend(CREDENTIALS);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        synchro.addOnSendDataListener(new SynchroThread.OnSendDataListener() {
            @Override
            public void onStartSend() {
                // Both senders call this listener; the calling thread tells them apart.
                if (Thread.currentThread() != senders[1]) {
                    // The automatic pass goes on once the send with credentials has logged in.
                    senders[0] = Thread.currentThread();
                    senders[1].start();
                    // Holds the automatic pass here until the other sender waits to enter
                    // sendOnStartSend.
                    waitToEnter(senders[1], "sendOnStartSend");
                } else {
                    // The send with credentials finds its row once the automatic pass has ended.
                    waitToEnter(senders[0], "sendOnStopSend");
                    // Inserted only once the automatic pass waits at sendOnStopSend, so only this
                    // sender can send the row: one Lines row on the server.
                    insert(lines, "Qty", "7");
                }
            }

            @Override
            public void onStopSend() {
            }

            @Override
            public void onSendData() {
            }
        });

        synchro.asyncSend();
        // At most 100 × 100 ms = 10 s for the second sender to end.
        for (int i = 0; i < 100 && senders[1].getState() != Thread.State.TERMINATED; i++) {
            Thread.sleep(100);
        }

        assertNull(error[0]);
        assertEquals(1, server.getRows("Lines").size());
    }

    // Waits until the thread ends or waits to enter the given synchronized method.
    private static void waitToEnter(Thread thread, String method) {
        // At most 200 × 50 ms = 10 s; on timeout it returns anyway and the assertions decide.
        for (int i = 0; i < 200 && thread.getState() != Thread.State.TERMINATED; i++) {
            StackTraceElement[] stack = thread.getStackTrace();
            // BLOCKED with the method on top of the stack: the thread waits for that method's
            // monitor.
            if (thread.getState() == Thread.State.BLOCKED && stack.length > 0
                    && stack[0].getMethodName().equals(method)) {
                return;
            }
            LockSupport.parkNanos(50_000_000L);
        }
    }

    private void insert(EntityVersion schema, String... columns) {
        // Each call adds one row in state Added with the INSERT action.
        dbm.insertEntity(rows(schema, columns), EntitiesConnector.ActionOperation.INSERT, true);
    }

    /**
     * columns are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * name.
     */
    private static EntityVersion rows(EntityVersion schema, String... columns) {
        EntityVersion entity = schema.clone();
        Entity data = new Entity();
        data.setName(schema.getName());
        EntityRow row = new EntityRow(schema.getName());
        for (int i = 0; i < columns.length; i += 2) {
            row.addColumn(columns[i], columns[i + 1]);
        }
        data.addRow(row);
        entity.setXmlDataSerialized(new DataSerialized(data));
        entity.setXmlRowState(new ArrayList<>(Arrays.asList("Added")));
        return entity;
    }

    // Marks the rows (all, or those with the value) to be kept after they are sent.
    private void keepAfterSend(String table, String column, String value) {
        HashMap<String, String> where = new HashMap<>();
        // With no column the map stays empty and every row of the table is marked.
        if (column != null) {
            where.put(column, value);
        }
        connector.setRowsToSend(table, where, false);
    }

    private String file(String name, String content) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes uses the default charset; the test texts are ASCII, so the server's bytes
            // compare equal.
            out.write(content.getBytes());
        }
        return file.getAbsolutePath();
    }

    /**
     * Static and never reset, so field ids stay distinct across every field built in the JVM,
     * starting at 1.
     */
    private static int ids = 0;

    private static FieldVersion field(String name, String type, boolean pk, boolean required, int channel) {
        // The id and channel passed here are replaced below by reflection.
        FieldVersion field = new FieldVersion(Identifier.Int(0), name, name, type, Identifier.Int(0), 1,
                false, false, false, 0, 0, false, "", null, "ReadWrite");
        ReflectionHelpers.setField(field, "idField", Identifier.Int(++ids));
        ReflectionHelpers.setField(field, "channel", channel);
        field.setPK(pk);
        field.setRequired(required);
        return field;
    }

    private static EntityVersion entity(String name, int identity, FieldVersion... fields) {
        EntityVersion entity = new EntityVersion();
        entity.setName(name);
        entity.setColumns(new ArrayList<>(Arrays.asList(fields)));
        ReflectionHelpers.setField(entity, "identity", Identifier.Int(identity));
        return entity;
    }
}
