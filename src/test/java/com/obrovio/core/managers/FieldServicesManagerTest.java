package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.fieldservices.Attachment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

/**
 * Each test starts its own back office server and stops it afterwards, so data put on it does not
 * carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldServicesManagerTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackOffice.start();
        Global._App = new ApplicationVersion();
        // The application id 7 is what the attachment folder at the end is built from ("7"), so
        // the two must change together.
        ReflectionHelpers.setField(Global._App, "idApplication", Identifier.Int(7));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Templates, tasks, group elements and attachments of a work order come from the server
    // into the database, and an attachment's file into the application's folder.
    @Test
    public void downloadsTemplatesTasksElementsAndAttachments() throws Exception {
        // Template id 10 served here is the template id passed to the task and element downloads
        // below.
        server.putTemplates(1, 50, JsonParser.parseString("[{\"id\":10}]").getAsJsonArray());
        server.putTasks(1, 10, JsonParser.parseString("[{\"id\":20},{\"id\":21}]").getAsJsonArray());
        server.putGroupElements(10, 50, JsonParser.parseString(
                "{\"id\":5,\"elements\":[{\"idWorkOrder\":50,\"value\":\"caldera\"}]}").getAsJsonObject());
        Attachment attachment = new Attachment();
        attachment.setId(30);
        attachment.setName("plano.pdf");
        attachment.setFile("%PDF".getBytes());
        server.putAttachment(50, 30, (JsonObject) new Gson().toJsonTree(attachment));

        // Order matters: template 10 of work order 50 comes first, then its tasks and the group
        // elements for the pair (10, 50).
        FieldServicesManager.downloadAndInsertTemplates(1, 50);
        FieldServicesManager.downloadAndInsertTasks(1, 10);
        FieldServicesManager.downloadAndInsertElements(10, 50);
        DatabaseManager dbm = Global.getDatabaseManager();
        assertEquals(5, dbm.getGroupId(50, 10));
        // A repeated template download must leave the group id stored for work order 50 and
        // template 10 at 5, not drop or renumber it.
        FieldServicesManager.downloadAndInsertTemplates(1, 50);
        assertEquals(5, dbm.getGroupId(50, 10));
        // Both the list download for work order 50 and the single download of attachment 30 are
        // run against the same stored attachment.
        FieldServicesManager.downloadAndInsertAttachments(50);
        FieldServicesManager.downloadAndInsertAttachment(30, 50);

        HashMap<String, String>[] templates = dbm.executeSelect("SELECT Id, Corrective FROM _FieldServicesTemplates");
        assertEquals("10", templates[0].get("Id"));
        // The served template carries only "id", so Corrective = 1 is set while inserting, not
        // read from the server.
        assertEquals("1", templates[0].get("Corrective"));
        assertEquals(2, dbm.executeSelect("SELECT Id FROM _FieldServicesTasks WHERE IdTemplate=10").length);
        assertEquals(1, dbm.executeSelect("SELECT Value FROM _FieldServicesElements WHERE Value='caldera'").length);
        Attachment stored = dbm.getAttachmentsByOwnerId(50).get(0);
        assertEquals(30, stored.getId());
        // The file goes to the blobs folder of application "7", then the work order id, then the
        // attachment's name.
        File file = new File(Path.getBlobsFieldServicesDir("7") + "/50/plano.pdf");
        assertEquals(file.getPath(), stored.getPath());
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath())));
    }
}
