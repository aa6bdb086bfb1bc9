package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.Path;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageContract;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.SingleQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The application database: entity tables through one EntitiesConnector, plus the core tables
 * (_Login, _UserList, _DeviceInfo, _Last_Synchro_Date, the inbox tables _Messages and _MessageCategories
 * and the _FieldServices* tables).
 */
public class DatabaseManager {

    /**
     * These are the stored table names. Renaming one leaves existing data under the old name.
     */
    private static final String LOGIN = "_Login";
    private static final String USER_LIST = "_UserList";
    private static final String DEVICE_INFO = "_DeviceInfo";
    private static final String TEMPLATES = "_FieldServicesTemplates";
    private static final String TASKS = "_FieldServicesTasks";
    private static final String TEMPLATE_TASK = "_FieldServicesTemplateTask";
    private static final String GROUP_ELEMENTS = "_FieldServicesGroupElementTemplate";
    private static final String ELEMENTS = "_FieldServicesElements";
    private static final String ATTACHMENTS = "_FieldServicesAttachments";
    private static final String LAST_SYNCHRO_DATE = "_Last_Synchro_Date";
    private static final String MESSAGE_CATEGORIES = "_MessageCategories";
    private static final String MESSAGES = "_Messages";

    /**
     * Null until initDB; every other method dereferences it.
     */
    EntitiesConnector mConnector;

    /**
     * Opens the database at Path.getDataBasePath (closing one opened before) and creates the core
     * tables that are missing.
     */
    public void initDB(Context context) {
        // Calling initDB again closes the previous connection instead of leaving it open.
        if (mConnector != null)
            mConnector.close();

        mConnector = new EntitiesConnector(Path.getDataBasePath(context));

        // Rows here are kept unique by replace, which deletes rows with matching key values before
        // inserting.
        createTable(LOGIN, "Login", "TEXT", "Password", "TEXT");
        createTable(USER_LIST, "Client", "TEXT", "Contract", "TEXT", "Login", "TEXT");
        createTable(DEVICE_INFO, "Storage", "INTEGER", "BatteryLevel", "INTEGER", "AmPlusDateTime", "TEXT",
                "Imei", "TEXT", "Data", "TEXT", "UsedRAM", "INTEGER", "Longitude", "REAL",
                "Latitude", "REAL", "Speed", "REAL");
        createTable(TEMPLATES, "Id", "INTEGER", "Corrective", "INTEGER");
        createTable(TASKS, "Id", "INTEGER", "IdTemplate", "INTEGER", "Corrective", "INTEGER");
        createTable(TEMPLATE_TASK, "IdTemplate", "INTEGER", "IdTask", "INTEGER");
        createTable(GROUP_ELEMENTS, "Id", "INTEGER", "IdTemplate", "INTEGER", "IdWorkOrder", "INTEGER",
                "Description", "TEXT");
        createTable(ELEMENTS, "IdWorkOrder", "INTEGER", "Value", "TEXT");
        createTable(ATTACHMENTS, "Id", "INTEGER", "IdOwner", "INTEGER", "Name", "TEXT", "Path", "TEXT");
        createTable(LAST_SYNCHRO_DATE, "IdApplication", "TEXT", "EntityName", "TEXT", "Date", "TEXT");
        createTable(MESSAGE_CATEGORIES, "Id", "INTEGER", "Name", "TEXT", "Color", "TEXT");
        createTable(MESSAGES, "Id", "INTEGER", "IdCategory", "INTEGER", "Sender", "TEXT", "Subject", "TEXT",
                "Timestamp", "TEXT", "Downloaded", "INTEGER");
    }

    // region Entities

    public void createEntity(EntityVersion entityVersion) {
        mConnector.createEntity(entityVersion);
    }

    public boolean insertEntity(EntityVersion entityVersion, EntitiesConnector.ActionOperation action, Boolean readyToSend) {
        return mConnector.insertEntity(entityVersion, action, readyToSend);
    }

    public void getDataToShow(EntityVersion entityVersion, RelationSchema relationSchema, String relationValue,
                              String whereClause, int skip, int limit, boolean includPK, String orderBy) {
        mConnector.getDataToShow(entityVersion, relationSchema, relationValue, whereClause, skip, limit, includPK, orderBy);
    }

    public void getDataToSend(EntityVersion entityVersion, int skip, int limit, long date) {
        mConnector.getDataToSend(entityVersion, skip, limit, date);
    }

    public void deleteRows(EntityVersion entityVersion) {
        mConnector.deleteRows(entityVersion);
    }

    public HashMap<String, String>[] executeSelect(String sql) {
        return mConnector.executeSelect(sql);
    }

    /**
     * True when the select gives at least one row.
     */
    public boolean check(String sql) {
        // Fetches every row of the select just to test for one.
        return executeSelect(sql).length > 0;
    }

    public int delete(String entity, String where) {
        return mConnector.delete(entity, where);
    }

    // endregion

    // region Login, users and device info

    /**
     * The stored login, or null when there is none.
     */
    public Credentials getCredentials() {
        // Only the first row is used if several logins are stored.
        HashMap<String, String>[] rows = mConnector.getData(LOGIN, null, null);
        if (rows.length == 0)
            return null;
        return new Credentials(rows[0].get("Login"), rows[0].get("Password"));
    }

    public UserContract getUser(String login) {
        // A null login is matched as empty text, because map stores null that way.
        HashMap<String, String>[] rows = mConnector.getData(USER_LIST, null, map("Login", login));
        if (rows.length == 0)
            return null;
        return new UserContract(rows[0].get("Client"), rows[0].get("Contract"), rows[0].get("Login"));
    }

    public void insertDeviceInfo(DeviceInfo info) {
        // Every value is stored through String.valueOf and parsed back in getDeviceInfoList.
        insert(DEVICE_INFO, map("Storage", info.getStorage(), "BatteryLevel", info.getBatteryLevel(),
                "AmPlusDateTime", info.getAmPlusDateTime(), "Imei", info.getImei(), "Data", info.getData(),
                "UsedRAM", info.getUsedRAM(), "Longitude", info.getLongitude(),
                "Latitude", info.getLatitude(), "Speed", info.getSpeed()));
    }

    /**
     * Newest first, so that deleteLastDeviceInfo removes the record sent first.
     */
    public ArrayList<DeviceInfo> getDeviceInfoList() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        // A numeric column stored as empty text (null on insert) makes these parses throw
        // NumberFormatException.
        for (HashMap<String, String> row : executeSelect("SELECT * FROM " + DEVICE_INFO + " ORDER BY rowid DESC")) {
            list.add(new DeviceInfo(Integer.parseInt(row.get("Storage")), Integer.parseInt(row.get("BatteryLevel")),
                    row.get("AmPlusDateTime"), row.get("Imei"), row.get("Data"), Long.parseLong(row.get("UsedRAM")),
                    Double.parseDouble(row.get("Longitude")), Double.parseDouble(row.get("Latitude")),
                    Double.parseDouble(row.get("Speed"))));
        }
        return list;
    }

    public void deleteLastDeviceInfo() {
        // The highest rowid is the last inserted, element 0 of getDeviceInfoList. On an empty
        // table MAX is NULL, so nothing is deleted.
        delete(DEVICE_INFO, "rowid = (SELECT MAX(rowid) FROM " + DEVICE_INFO + ")");
    }

    // endregion

    // region Field services

    /**
     * The id of the element group of the template for the work order, 0 when there is none.
     */
    public long getGroupId(long idWorkOrder, long idTemplate) {
        HashMap<String, String>[] rows = mConnector.getData(GROUP_ELEMENTS, new String[]{"Id"},
                map("IdWorkOrder", idWorkOrder, "IdTemplate", idTemplate));
        // Only the first matching row counts.
        return rows.length > 0 ? Long.parseLong(rows[0].get("Id")) : 0;
    }

    /**
     * One row per work order of the group's elements.
     */
    public void insertGroupElements(TemplateGroupElementContract group) {
        // A group without elements deletes nothing.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        if (group.getElements() != null) {
            for (ElementContract element : group.getElements()) {
                rows.add(map("Id", group.getId(), "IdTemplate", group.getIdTemplate(),
                        "IdWorkOrder", element.getIdWorkOrder(), "Description", group.getDescription()));
            }
        }
        // Keyed by template and work order. Re-sending a group replaces its Id and Description for
        // each work order.
        replace(GROUP_ELEMENTS, rows, "IdTemplate", "IdWorkOrder");
    }

    /**
     * Unlike insertTasks, a null list throws here.
     */
    public void insertTemplates(ArrayList<TemplateMobileContract> templates) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (TemplateMobileContract template : templates)
            rows.add(map("Id", template.getId(), "Corrective", template.getCorrective()));
        replace(TEMPLATES, rows, "Id");
    }

    public void insertTasks(ArrayList<TaskMobileContract> tasks) {
        if (tasks == null)
            return;

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (TaskMobileContract task : tasks)
            rows.add(map("Id", task.getId(), "IdTemplate", task.getIdTemplate(), "Corrective", task.getCorrective()));
        replace(TASKS, rows, "Id");
    }

    public void insertTemplateTask(long idTemplate, ArrayList<TaskMobileContract> tasks) {
        if (tasks == null)
            return;

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (TaskMobileContract task : tasks)
            rows.add(map("IdTemplate", idTemplate, "IdTask", task.getId()));
        // Pairs sent again are not duplicated. Pairs missing from a new list stay stored.
        replace(TEMPLATE_TASK, rows, "IdTemplate", "IdTask");
    }

    public void insertElements(ArrayList<ElementContract> elements) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (ElementContract element : elements)
            rows.add(map("IdWorkOrder", element.getIdWorkOrder(), "Value", element.getValue()));
        // Both columns form the key: a repeated value for a work order is kept once, while
        // different values accumulate.
        replace(ELEMENTS, rows, "IdWorkOrder", "Value");
    }

    public void insertAttachments(ArrayList<Attachment> attachments) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (Attachment attachment : attachments) {
            rows.add(map("Id", attachment.getId(), "IdOwner", attachment.getIdOwner(),
                    "Name", attachment.getName(), "Path", attachment.getPath()));
        }
        replace(ATTACHMENTS, rows, "Id");
    }

    public ArrayList<Attachment> getAttachmentsByOwnerId(long idOwner) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        // Id and IdOwner are parsed as long; Name and Path come back as stored ("" when inserted
        // as null).
        for (HashMap<String, String> row : mConnector.getData(ATTACHMENTS, null, map("IdOwner", idOwner))) {
            Attachment attachment = new Attachment();
            attachment.setId(Long.parseLong(row.get("Id")));
            attachment.setIdOwner(Long.parseLong(row.get("IdOwner")));
            attachment.setName(row.get("Name"));
            attachment.setPath(row.get("Path"));
            attachments.add(attachment);
        }
        return attachments;
    }

    public void deleteAttachmentById(long id) {
        mConnector.delete(ATTACHMENTS, map("Id", id));
    }

    // endregion

    // region Synchro dates and messages

    /**
     * The date (dd/MM/yyyy HH:mm:ss) of the last synchronization of the entity, null when there is none.
     */
    public String getLastSynchroDate(String idApplication, String entityName) {
        HashMap<String, String>[] rows = mConnector.getData(LAST_SYNCHRO_DATE, new String[]{"Date"},
                map("IdApplication", idApplication, "EntityName", entityName));
        return rows.length > 0 ? rows[0].get("Date") : null;
    }

    /**
     * The greatest message id stored, 0 when there is none.
     */
    public long getLastMessageId() {
        // Ordered by Id DESC with skip 0 and limit 1, this gives the greatest id. Id is INTEGER,
        // so the order is numeric.
        HashMap<String, String>[] rows = mConnector.getDataEx(new SingleQuery(MESSAGES, new String[]{"Id"},
                null, null, null, new String[]{"Id DESC"}, new int[]{0, 1}));
        return rows.length > 0 ? Long.parseLong(rows[0].get("Id")) : 0;
    }

    /**
     * Stores the messages as not downloaded, and their categories.
     */
    public void insertMessages(ArrayList<MessageContract> messages) {
        // Keyed by category id: one row per category, in first-seen order. The last message's name
        // and colour win.
        LinkedHashMap<Long, HashMap<String, String>> categories = new LinkedHashMap<>();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (MessageContract message : messages) {
            categories.put(message.getIdCategory(), map("Id", message.getIdCategory(),
                    "Name", message.getCategoryName(), "Color", message.getCategoryColor()));
            rows.add(map("Id", message.getId(), "IdCategory", message.getIdCategory(), "Sender", message.getSender(),
                    "Subject", message.getSubject(), "Timestamp", message.getTimestamp(), "Downloaded", 0));
        }
        // Messages re-sent here are replaced by Id with Downloaded back to 0.
        replace(MESSAGE_CATEGORIES, new ArrayList<>(categories.values()), "Id");
        replace(MESSAGES, rows, "Id");
    }

    /**
     * A page of messages, newest first.
     */
    public ArrayList<Message> getMessages(int skip, int limit) {
        ArrayList<Message> messages = new ArrayList<>();
        // For example skip 20, limit 10 gives the 21st to 30th newest messages.
        for (HashMap<String, String> row : mConnector.getDataEx(new SingleQuery(MESSAGES, null, null, null, null,
                new String[]{"Id DESC"}, new int[]{skip, limit})))
            messages.add(toMessage(row));
        return messages;
    }

    public Message getMessage(long id) {
        HashMap<String, String>[] rows = mConnector.getData(MESSAGES, null, map("Id", id));
        return rows.length > 0 ? toMessage(rows[0]) : null;
    }

    /**
     * The colour of the category (hex digits), null when the category is not stored.
     */
    public String getMessageCategoryColor(long idCategory) {
        HashMap<String, String>[] rows = mConnector.getData(MESSAGE_CATEGORIES, new String[]{"Color"}, map("Id", idCategory));
        return rows.length > 0 ? rows[0].get("Color") : null;
    }

    public void setMessageDownloaded(long id) {
        mConnector.update(MESSAGES, map("Downloaded", 1), map("Id", id), false);
    }

    public void deleteMessage(long id) {
        mConnector.delete(MESSAGES, map("Id", id));
    }

    private static Message toMessage(HashMap<String, String> row) {
        return new Message(Long.parseLong(row.get("Id")), Long.parseLong(row.get("IdCategory")), row.get("Sender"),
                row.get("Subject"), row.get("Timestamp"), "1".equals(row.get("Downloaded")));
    }

    // endregion

    // region Private section

    /**
     * Columns given as name/type pairs.
     */
    private void createTable(String tableName, String... columns) {
        // Names and types alternate. Six strings give three columns; an odd trailing string is
        // ignored.
        ColumnDefinition[] definitions = new ColumnDefinition[columns.length / 2];
        for (int i = 0; i < definitions.length; i++)
            definitions[i] = new ColumnDefinition(columns[2 * i], columns[2 * i + 1], 0, false, false, false, false, null);
        mConnector.createTable(tableName, definitions);
    }

    /**
     * Inserts the rows, first deleting the stored rows with the same values in the key columns.
     */
    private void replace(String tableName, ArrayList<HashMap<String, String>> rows, String... keys) {
        // All deletes run before the single insert. Two rows with the same key in one batch are
        // both inserted.
        for (HashMap<String, String> row : rows) {
            HashMap<String, String> where = new HashMap<>();
            for (String key : keys)
                where.put(key, row.get(key));
            mConnector.delete(tableName, where);
        }
        insert(tableName, rows.toArray(new HashMap[0]));
    }

    private void insert(String tableName, HashMap<String, String>... rows) {
        mConnector.insert(tableName, rows, false);
    }

    /**
     * Name/value pairs as text; null is stored as an empty text.
     */
    private static HashMap<String, String> map(Object... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1] != null ? String.valueOf(pairs[i + 1]) : "");
        return map;
    }

    // endregion
}
