package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;

import java.util.ArrayList;

/**
 * Pending data of the entity tables and the internal fields ($delete, $PK, $operation_id) of the
 * rows that are sent.
 */
public class EntityManager {

    /**
     * Separator of the primary-key values in $PK.
     */
    private static final String PK_SEPARATOR = "|";

    /**
     * Rows ready to send over all entity tables.
     */
    public static int getDataPendingCount() {
        // The count covers every entity name the connector knows, so one call sums all entity
        // tables.
        DatabaseManager dbm = Global.getDatabaseManager();
        return dbm.mConnector.getRowsCount(dbm.mConnector.getEntityNames());
    }

    /**
     * Rows of the entity ready to send and updated before the date.
     */
    public static int getDataPendingCount(String entity, long date) {
        return Global.getDatabaseManager().mConnector.getRowsCount(entity, date);
    }

    /**
     * The entities of the current application's schema: masters, the principal entity and its
     * children; null without an application schema.
     */
    public static ArrayList<EntityVersion> getEntities() {
        // A missing application, schema version or definition gives null rather than an empty
        // list.
        if (Global._App == null || Global._App.getSchemaVersion() == null
                || Global._App.getSchemaVersion().getDefinitionSchema() == null)
            return null;

        DefinitionSchema schema = Global._App.getSchemaVersion().getDefinitionSchema();
        ArrayList<EntityVersion> entities = new ArrayList<>();
        // Masters come first, then the principal entity and its children depth-first, each parent
        // before its children.
        if (schema.getMasters() != null)
            entities.addAll(schema.getMasters());
        if (schema.getPrincipal() != null)
            addEntities(schema.getPrincipal(), entities);
        return entities;
    }

    /**
     * True when the local row is to be deleted once it is completely sent ($delete is "true").
     */
    public static boolean checkIfRowDelete(EntityRow row) {
        // Only the exact lowercase string "true" counts; a null row or an absent column gives
        // false.
        return row != null && "true".equals(row.getColumnValue("$delete"));
    }

    public static void removeDeleteField(EntityRow row) {
        row.deleteColumn("$delete");
    }

    public static void removePKField(EntityRow row) {
        row.deleteColumn("$PK");
    }

    public static void removeOperationId(EntityRow row) {
        row.deleteColumn("$operation_id");
    }

    /**
     * The values of the primary-key fields in schema order, joined with PK_SEPARATOR (an absent
     * field gives an empty value).
     */
    public static String getPKValue(EntityVersion entity, EntityRow row) {
        StringBuilder pk = new StringBuilder();
        for (FieldVersion field : entity.getColumns()) {
            if (field.isPK()) {
                // The separator goes before every key field after the first, even an empty one, so
                // positions hold: values 5 and absent give "5|", and absent and 7 give "|7".
                if (pk.length() > 0)
                    pk.append(PK_SEPARATOR);
                String value = row.getColumnValue(field.getName());
                pk.append(value != null ? value : "");
            }
        }
        return pk.toString();
    }

    public static void clearUpdateFields(EntityRow row) {
        Global.getDatabaseManager().mConnector.clearUpdateFields(row.getTableName(), row);
    }

    /**
     * Name of a blob upload: entity id, field id, $PK and file name joined with "_".
     */
    public static String getBlobFileName(String idEntity, String idField, String fileName, String pk) {
        // Example: entity "12", field "34", $PK "5|2" and file "photo.jpg" give
        // "12_34_5|2_photo.jpg".
        return idEntity + "_" + idField + "_" + pk + "_" + fileName;
    }

    private static void addEntities(EntityWork work, ArrayList<EntityVersion> entities) {
        if (work.getEntity() != null)
            entities.add(work.getEntity());
        // getChildrens must not return null.
        for (EntityWork child : work.getChildrens())
            addEntities(child, entities);
    }
}
