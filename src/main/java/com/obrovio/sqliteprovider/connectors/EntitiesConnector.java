package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.Globals;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.SingleQuery;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * Extends BaseConnector, which supplies mDb, the transaction helpers, checkIfTableExists,
 * getTableInfo and getInteger used throughout; every reader and writer here agrees on the "$"
 * column names that Queries.createEntity creates.
 */
public class EntitiesConnector extends BaseConnector {

    public enum ActionOperation {
        INSERT, UPDATE, INSERT_UPDATE, DELETE, DEFAULT
    }

    public EntitiesConnector(String databasePath) {
        super(databasePath);
    }

    public void init(String databasePath) {
    }

    @Override
    public boolean check(String databasePath) {
        return super.check(databasePath);
    }

    /**
     * Creates the entity's table or, when it already exists, adds only the requested fields it
     * lacks; existing columns are never dropped or retyped. Requested fields are matched against
     * the current columns by exact, case-sensitive name. Example: the table has Name and Qty and
     * the request has Name, Qty and Price, so one ALTER TABLE adds Price as TEXT with default "".
     */
    public void createEntity(EntityVersion entityVersion) {
        if (checkIfTableExists(entityVersion.getName())) {
            String tableInfo = Queries.getTableInfo(entityVersion.getName());
            Cursor cr = mDb.rawQuery(tableInfo, null);
            int columnCount = cr.getColumnCount();
            ArrayList<FieldVersion> newFields = new ArrayList<>();

            if (cr.moveToFirst()) {
                do {
                    FieldVersion field = new FieldVersion();

                    for (int i = 0; i < columnCount; i++) {
                        String columnName = cr.getColumnName(i);
                        String value = cr.getString(i);

                        if (columnName.equals("name")) {
                            field.setName(value);
                        } else if (columnName.equals("type")) {
                            if (columnName.toLowerCase().equals("blob")) {
                            }
                            field.setFieldType(value);
                        } else if (columnName.equals("notnull")) {
                            field.setRequired(Boolean.parseBoolean(value));
                        } else if (!columnName.equals("dflt_value") && columnName.equals("pk")) {
                            field.setPK(Boolean.parseBoolean(value));
                        }
                    }

                    newFields.add(field);
                } while (cr.moveToNext());
            }

            cr.close();

            EntityVersion oldEntity = new EntityVersion();
            oldEntity.setName(entityVersion.getName());
            oldEntity.setColumns(newFields);

            for (FieldVersion newField : entityVersion.getColumns()) {
                boolean exists = false;
                for (FieldVersion oldField : oldEntity.getColumns()) {
                    if (newField.getName().equals(oldField.getName())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Each missing field gets its own one-column EntityVersion so
                    // Queries.alterTable emits a single ADD COLUMN, since SQLite's ALTER TABLE
                    // accepts one ADD COLUMN per statement; each statement runs at once, so fields
                    // added before a failure stay added.
                    ArrayList<FieldVersion> entityNewFields = new ArrayList<>();
                    entityNewFields.add(newField);
                    EntityVersion entity = new EntityVersion();
                    entity.setName(entityVersion.getName());
                    entity.setColumns(entityNewFields);
                    mDb.execSQL(Queries.alterTable(entity));
                }
            }
        } else {
            // A new table receives every declared field as TEXT plus the bookkeeping columns
            // listed in Queries.createEntity.
            mDb.execSQL(Queries.createEntity(entityVersion));
        }
    }

    /**
     * Writes the rows of the entity's serialized data into its table in one transaction and
     * returns true once all rows are processed. It returns false without touching the table when
     * the database is closed, there is no serialized data or entity, or the table is missing, and
     * also when an insert or update reports -1, which rolls the transaction back. The row-state
     * list is read by the same index as the rows, so for any action other than UPDATE it must be
     * non-null and at least as long as the row list.
     */
    public boolean insertEntity(EntityVersion entityVersion, ActionOperation action, Boolean readyToSend) {
        boolean isInsert = action == ActionOperation.INSERT;
        boolean result = false;

        if (mDb == null || !mDb.isOpen() || entityVersion.getXmlDataSerialized() == null)
            return result;

        DataSerialized dataSerialized = entityVersion.getXmlDataSerialized();
        Entity entity = dataSerialized.getEntity();
        ArrayList<String> rowsState = entityVersion.getXmlRowState();

        if (entity == null)
            return result;

        final String entityName = entityVersion.getName();

        if (checkIfTableExists(entityName)) {
            // One query maps every incoming $PK to its current rowid, so the loop chooses between
            // insert and update without a lookup per row; rows with an empty $PK are absent from
            // the map and are treated as new.
            final HashMap<String, Integer> existsRows = getExistingRowIds(entityVersion.getName(), entity.getRows());
            int rowsCount = entity.getRows().size();
            // An early return false, or an exception, skips setTransactionSuccessful, so
            // endTransaction in the finally block rolls back every row already written, including
            // rows removed through deleteRow.
            beginTransaction();

            try {
                for (int i = 0; i < rowsCount; i++) {
                    EntityRow newRow = entity.getRowAt(i);
                    ActionOperation rowAction = action;

                    boolean checkIfRowExists = false;
                    ContentValues insertValues = new ContentValues();
                    int operationId = 0;

                    // UPDATE trusts the rowid carried by the incoming row and always updates,
                    // ignoring $PK and the row state.
                    if (action == ActionOperation.UPDATE) {
                        checkIfRowExists = true;
                        operationId = newRow.getRowId();
                    } else {
                        // Otherwise the case is chosen by $PK match and row state: no match and
                        // not Deleted inserts; no match and Deleted is skipped; a match and
                        // Deleted deletes the stored row with its blob files; any other match
                        // updates by rowid, marked U unless the action is DEFAULT.
                        String pk = newRow.getColumnValue("$PK");
                        Integer id = existsRows.get(pk);
                        if (id == null) {
                            if (!rowsState.get(i).equals("Deleted"))
                                checkIfRowExists = false;
                            else {
                                continue;
                            }
                        } else {
                            if (rowsState.get(i).equals("Deleted")) {
                                // The row deletion joins this transaction, but the blob files
                                // deleteRow removes from storage stay deleted even if the
                                // transaction later rolls back.
                                deleteRow(entityVersion, newRow);
                                continue;
                            } else {
                                checkIfRowExists = true;
                                operationId = id;
                                // With DEFAULT the row action stays DEFAULT, so no
                                // $action_operation value is written below and the stored flag is
                                // kept.
                                if (action != ActionOperation.DEFAULT)
                                    rowAction = ActionOperation.UPDATE;
                            }
                        }
                    }

                    // Only I, U and D are written; for DEFAULT, and for INSERT_UPDATE on a new
                    // row, the column keeps its stored value or its default X when the row is
                    // inserted.
                    if (rowAction == ActionOperation.INSERT)
                        insertValues.put("'$action_operation'", "I");
                    else if (rowAction == ActionOperation.UPDATE)
                        insertValues.put("'$action_operation'", "U");
                    else if (rowAction == ActionOperation.DELETE)
                        insertValues.put("'$action_operation'", "D");

                    // A null readyToSend leaves $ready_to_send as stored, or at its default
                    // "false" on insert; otherwise it becomes the text "true" or "false", which
                    // the send queries compare as strings.
                    if (readyToSend != null)
                        insertValues.put("'$ready_to_send'", String.valueOf(readyToSend));

                    // Milliseconds since the epoch; getDataToSend compares $update_date plus
                    // $delay against its date argument, so that argument must use the same unit.
                    insertValues.put("'$update_date'", System.currentTimeMillis());

                    // These bookkeeping columns are copied from the incoming row itself rather
                    // than checked against the entity's declared fields; the names are quoted to
                    // match the ContentValues keys built below.
                    ArrayList<String> hiddenColumns = new ArrayList<>();
                    hiddenColumns.add("'$HDN_DateTime'");
                    hiddenColumns.add("'$HDN_XCoord'");
                    hiddenColumns.add("'$HDN_YCoord'");
                    hiddenColumns.add("'$PK'");

                    for (EntityColumn column : newRow.getColumns()) {
                        if (column != null) {
                            String field = "'" + column.getName() + "'";
                            if (hiddenColumns.contains(field)) {
                                // An empty or missing value falls back to
                                // getHiddenFieldDefaultValue: an empty $HDN_XCoord is stored as
                                // "0", while an empty $HDN_DateTime or $PK is stored as "".
                                String defaultValue = getHiddenFieldDefaultValue(column.getName());
                                String columnValue = column.getValue();
                                boolean valueIsNotEmpty =
                                        columnValue != null && !columnValue.equals("");
                                if (valueIsNotEmpty) {
                                    defaultValue = columnValue;
                                }
                                insertValues.put(field, defaultValue);
                                continue;
                            }
                            // Only columns declared on the entity version are written; any other
                            // column in the incoming row is ignored, and the first declared field
                            // with the same name decides the type.
                            for (FieldVersion fieldType : entityVersion.getColumns()) {
                                if (column.getName().equals(fieldType.getName())) {
                                    boolean valueIsNotEmpty =
                                            column.getValue() != null && !column.getValue().equals("");
                                    String columnValue = column.getValue();
                                    // Clearing a BINARY field removes the file its stored path
                                    // points to, unless another row shares that path, and it has
                                    // to run before the update below replaces the old path with
                                    // "".
                                    if (fieldType.getFieldType().equals("BINARY")) {
                                        if (!valueIsNotEmpty) {
                                            deleteBlobPath(entityName, column.getName(), newRow.getColumnValue("$PK"));
                                        }
                                    }
                                    try {
                                        // A null value is stored as an empty string.
                                        insertValues.put(field, valueIsNotEmpty ? columnValue : "");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (checkIfRowExists) {
                        String[] whereClause = new String[]{String.valueOf(operationId)};
                        // For an INSERT that turned into an update, setUpdateFields compares the
                        // new values with the stored row and appends changed column names to
                        // $update_fields; it reads the old values, so it must run before the
                        // update.
                        if (isInsert) {
                            setUpdateFields(entityName, insertValues, "rowid=?", whereClause);
                        }
                        // Updated rows get an empty $operation_id, while rows inserted under
                        // INSERT get a fresh UUID below.
                        insertValues.put("'$operation_id'", "");
                        int updatedRows = mDb.update(entityName, insertValues, "rowid=?", whereClause);
                        if (updatedRows == -1) {
                            return false;
                        }
                    } else {
                        // Only rows inserted under INSERT get an operation id and a $update_fields
                        // list naming every column whose name does not start with "$"; rows
                        // inserted under other actions leave those two columns unset.
                        if (rowAction == ActionOperation.INSERT) {
                            insertValues.put("'$operation_id'", UUID.randomUUID().toString());
                            setAllUpdateFields(entityName, insertValues);
                        }
                        // SQLiteDatabase.insert returns -1 on failure, which aborts the whole
                        // batch through the early return.
                        long pkValue = mDb.insert(entityName, null, insertValues);
                        if (pkValue == -1) {
                            return false;
                        }
                    }

                    insertValues.clear();

                }
                setTransactionSuccessful();
                result = true;
            } finally {
                endTransaction();

            }
        }

        return result;
    }

    /**
     * Loads one page of rows into entityVersion, selected by action flag and by a raw where
     * clause, a relation to another entity, or neither, as Queries.getDataEntity decides. Each row
     * keeps its rowid, the declared fields, the $HDN_ coordinate and date columns, and $PK when
     * includPK is true; NULL becomes "". A missing table leaves entityVersion unchanged; an empty
     * result still sets serialized data with no rows but keeps the previous row-state list.
     */
    public void getDataEntity(EntityVersion entityVersion, RelationSchema relationSchema, String relationValue, ActionOperation action, String whereClause, int skip, int limit, boolean includPK) {
        if (mDb == null || !mDb.isOpen())
            return;

        Entity entity = new Entity();
        entity.setName(entityVersion.getName());

        if (checkIfTableExists(entity.getName())) {
            String queryEntity = Queries.getDataEntity(entityVersion.getName(), relationSchema, relationValue, action, whereClause, skip, limit);
            Cursor cr = mDb.rawQuery(queryEntity, null);
            ArrayList<EntityRow> rows = new ArrayList<>();
            ArrayList<String> rowState = new ArrayList<>();
            entity.setRows(rows);

            if (cr.moveToFirst()) {
                String operationType = "X";
                do {
                    EntityRow newRow = new EntityRow();
                    newRow.setTableName(entity.getName());
                    // Column 0 is the rowid because every query from Queries.getDataEntity starts
                    // its select list with the rowid.
                    newRow.setRowId(cr.getInt(0));
                    int columnCount = cr.getColumnCount();
                    String[] columnNames = cr.getColumnNames();
                    ArrayList<EntityColumn> columns = new ArrayList<>();

                    ArrayList<String> hidden = new ArrayList<>();
                    hidden.add("$HDN_DateTime");
                    hidden.add("$HDN_XCoord");
                    hidden.add("$HDN_YCoord");
                    if (includPK) {
                        hidden.add("$PK");
                    }

                    // Starts at 1 to skip the rowid.
                    for (int i = 1; i < columnCount; i++) {
                        for (FieldVersion fv : entityVersion.getColumns()) {
                            if (columnNames[i].equals(fv.getName())) {
                                EntityColumn col = new EntityColumn();
                                col.setName(columnNames[i]);
                                col.setValue(cr.getString(i) != null ? cr.getString(i) : "");
                                columns.add(col);
                                break;
                            }
                        }

                        for (String st : hidden) {
                            if (columnNames[i].equals(st)) {
                                EntityColumn col = new EntityColumn();
                                col.setName(columnNames[i]);
                                col.setValue(cr.getString(i) != null ? cr.getString(i) : "");
                                columns.add(col);
                                break;
                            }
                        }

                        // $action_operation is read but not added as a column; its letter becomes
                        // the row's state below.
                        if (columnNames[i].equals("$action_operation")) {
                            operationType = cr.getString(i);
                        }
                    }

                    newRow.setColumns(columns);
                    rows.add(newRow);

                    if (operationType.equals("I"))
                        rowState.add("Added");
                    else if (operationType.equals("U"))
                        rowState.add("Modified");
                    else if (operationType.equals("D"))
                        rowState.add("Deleted");
                    else
                        rowState.add("Unchanged");

                } while (cr.moveToNext());

                // The row-state list is replaced only when at least one row was read.
                entity.setRows(rows);
                entityVersion.setXmlRowState(rowState);
            }

            entityVersion.setXmlDataSerialized(new DataSerialized(entity));

            cr.close();
        }
    }

    /**
     * Same row reading as getDataEntity, but selects rows not waiting to be sent, meaning
     * $action_operation is X or $ready_to_send is 'false', with an optional ORDER BY before the
     * page limit.
     */
    public void getDataToShow(EntityVersion entityVersion, RelationSchema relationSchema, String relationValue, String whereClause, int skip, int limit, boolean includPK, String orderBy) {
        if (mDb == null || !mDb.isOpen())
            return;

        Entity entity = new Entity();
        entity.setName(entityVersion.getName());

        if (checkIfTableExists(entity.getName())) {
            String queryEntity = Queries.getDataToShow(entityVersion.getName(), relationSchema, relationValue, whereClause, skip, limit, orderBy);
            Cursor cr = mDb.rawQuery(queryEntity, null);
            ArrayList<EntityRow> rows = new ArrayList<>();
            ArrayList<String> rowState = new ArrayList<>();
            entity.setRows(rows);

            if (cr.moveToFirst()) {
                String operationType = "X";
                do {
                    EntityRow newRow = new EntityRow();
                    newRow.setTableName(entity.getName());
                    newRow.setRowId(cr.getInt(0));
                    int columnCount = cr.getColumnCount();
                    String[] columnNames = cr.getColumnNames();
                    ArrayList<EntityColumn> columns = new ArrayList<>();

                    // Unlike getDataEntity, the $HDN_ columns are not copied into the rows here;
                    // only $PK can join the declared fields.
                    ArrayList<String> hidden = new ArrayList<>();
                    if (includPK) {
                        hidden.add("$PK");
                    }

                    for (int i = 1; i < columnCount; i++) {
                        for (FieldVersion fv : entityVersion.getColumns()) {
                            if (columnNames[i].equals(fv.getName())) {
                                EntityColumn col = new EntityColumn();
                                col.setName(columnNames[i]);
                                col.setValue(cr.getString(i) != null ? cr.getString(i) : "");
                                columns.add(col);
                                break;
                            }
                        }

                        for (String st : hidden) {
                            if (columnNames[i].equals(st)) {
                                EntityColumn col = new EntityColumn();
                                col.setName(columnNames[i]);
                                col.setValue(cr.getString(i) != null ? cr.getString(i) : "");
                                columns.add(col);
                                break;
                            }
                        }

                        if (columnNames[i].equals("$action_operation")) {
                            operationType = cr.getString(i);
                        }
                    }

                    newRow.setColumns(columns);
                    rows.add(newRow);

                    if (operationType.equals("I"))
                        rowState.add("Added");
                    else if (operationType.equals("U"))
                        rowState.add("Modified");
                    else if (operationType.equals("D"))
                        rowState.add("Deleted");
                    else
                        rowState.add("Unchanged");

                } while (cr.moveToNext());

                entity.setRows(rows);
                entityVersion.setXmlRowState(rowState);
            }

            entityVersion.setXmlDataSerialized(new DataSerialized(entity));

            cr.close();
        }
    }

    public void getDataToSend(EntityVersion entityVersion, int skip, int limit, long date) {
        if (mDb == null || !mDb.isOpen())
            return;

        Entity entity = new Entity();
        entity.setName(entityVersion.getName());

        if (checkIfTableExists(entity.getName())) {
            String queryEntity = Queries.getDataToSend(entityVersion.getName(), date, skip, limit);
            Cursor cr = mDb.rawQuery(queryEntity, null);
            ArrayList<EntityRow> rows = new ArrayList<>();
            ArrayList<String> rowState = new ArrayList<>();
            entity.setRows(rows);
            ArrayList<String> hiddenColumns = getHiddenColumnsGetData();

            if (cr.moveToFirst()) {
                String operationType = "X";
                do {
                    EntityRow newRow = new EntityRow();
                    newRow.setTableName(entity.getName());
                    newRow.setRowId(cr.getInt(0));
                    int columnCount = cr.getColumnCount();
                    String[] columnNames = cr.getColumnNames();
                    String[] onlyModifiedFields = null;

                    // Looked up by name because in "SELECT rowid,*" the position of $update_fields
                    // depends on how many declared columns the table has.
                    String updateFields = cr.getString(Arrays.asList(columnNames).indexOf("$update_fields"));

                    if (updateFields != null && updateFields.length() > 0) {
                        onlyModifiedFields = updateFields.split(",");
                    }

                    for (int i = 1; i < columnCount; i++) {
                        FieldVersion fieldVersion = entityVersion.getColumnByName(columnNames[i]);
                        if (fieldVersion != null) {
                            // A null list lets every declared field through; with a list, a field
                            // passes when it is a key field or is named in the list.
                            boolean canAdd = onlyModifiedFields == null;
                            if (!canAdd) {
                                boolean isPK = fieldVersion.isPK();
                                boolean isModified = Arrays.asList(onlyModifiedFields).contains(columnNames[i]);
                                canAdd = isPK || isModified;
                            }
                            if (canAdd) {
                                EntityColumn col = new EntityColumn();
                                col.setName(columnNames[i]);
                                col.setValue(cr.getString(i) != null ? cr.getString(i) : "");
                                newRow.addColumn(col);
                            }
                        } else if (hiddenColumns.contains(columnNames[i])) {
                            String defaultValue = getHiddenFieldDefaultValue(columnNames[i]);
                            EntityColumn col = new EntityColumn();
                            col.setName(columnNames[i]);
                            // Unlike declared fields, a NULL hidden column gets its default: "0"
                            // for the coordinates, "" otherwise.
                            col.setValue(cr.getString(i) != null ? cr.getString(i) : defaultValue);
                            newRow.addColumn(col);
                        } else if (columnNames[i].equals("$action_operation")) {
                            operationType = cr.getString(i);
                        }
                    }
                    rows.add(newRow);

                    if (operationType.equals("I"))
                        rowState.add("Added");
                    else if (operationType.equals("U"))
                        rowState.add("Modified");
                    else if (operationType.equals("D"))
                        rowState.add("Deleted");
                    else
                        rowState.add("Unchanged");

                } while (cr.moveToNext());

                entity.setRows(rows);
                entityVersion.setXmlRowState(rowState);
            }

            entityVersion.setXmlDataSerialized(new DataSerialized(entity));

            cr.close();
        }
    }

    /**
     * Reads all rows matching the filter group into entityVersion, throwing
     * SQLException("tableNotFound") when the database is closed or the table is missing.
     * getRealFilter rewrites each filter on a declared field in place into SQL fragments and
     * collects the bind arguments, and only then does Queries.getDataWithFilter join the rewritten
     * filters, so this order matters and those filters no longer hold the caller's field names and
     * values afterwards.
     */
    public void getDataEntity(EntityVersion entityVersion, FilterGroup filterGroup) throws SQLException {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("tableNotFound");

        Entity entity = new Entity();
        entity.setName(entityVersion.getName());

        if (!checkIfTableExists(entity.getName()))
            throw new SQLException("tableNotFound");

        ArrayList<String> filterArgs = new ArrayList<>();
        getRealFilter(entityVersion, filterGroup, filterArgs);
        String queryEntity = Queries.getDataWithFilter(entityVersion.getName(), filterGroup);

        try {
            // Arguments were collected in filter order, the same order in which their "?"
            // placeholders appear in the query.
            Cursor cr = mDb.rawQuery(queryEntity, filterArgs.toArray(new String[0]));

            if (cr.moveToFirst()) {
                ArrayList<String> hiddenColumns = getHiddenColumns();

                do {
                    EntityRow newRow = new EntityRow(entityVersion.getName());
                    int columnCount = cr.getColumnCount();

                    // Starts at 0 because "SELECT *" does not list the rowid, so these rows carry
                    // no rowid.
                    for (int i = 0; i < columnCount; i++) {
                        String colName = cr.getColumnName(i);
                        // Keeps declared fields and the columns from getHiddenColumns, which
                        // include the bookkeeping flags but not $PK or $operation_id; NULL becomes
                        // "". No row-state list is produced.
                        if (entityVersion.hasColumn(colName) || hiddenColumns.contains(colName)) {
                            String value = cr.getString(i) != null ? cr.getString(i) : "";
                            newRow.addColumn(new EntityColumn(colName, value));
                        }
                    }

                    entity.addRow(newRow);
                } while (cr.moveToNext());
            }

            cr.close();

            entityVersion.setXmlDataSerialized(new DataSerialized(entity));
        } catch (SQLException sqle) {
            throw sqle;
        }
    }

    public void deleteRows(EntityVersion entityVersion, int conditionValue, boolean condition) {
        if (mDb == null || !mDb.isOpen())
            return;

        String deleteRows = Queries.deleteRows(entityVersion.getName(), conditionValue, condition);
        mDb.execSQL(deleteRows);
    }

    /**
     * Deletes the stored rows with this row's $PK and then the files referenced by the entity's
     * BINARY fields, whose paths are read first because they are gone after the DELETE. A row
     * without $PK does nothing. Each removed file also loses its thumbnail: for dir/photo.png the
     * file dir/thumbnails/photo.png.jpg is deleted too.
     */
    public void deleteRow(EntityVersion entityVersion, EntityRow row) {
        if (mDb == null || !mDb.isOpen() || row == null)
            return;

        ArrayList<String> blobFields = getBinaryFields(entityVersion);
        String[] binaryFields = new String[blobFields.size()];
        blobFields.toArray(binaryFields);

        String pk = row.getColumnValue("$PK");

        if (pk != null) {
            HashMap<String, String>[] fieldsToDelete = null;
            if (blobFields.size() > 0) {
                HashMap<String, String> whereColumns = new HashMap<>();
                whereColumns.put("$PK", pk);
                // getData throws SQLiteException when the table is missing, which stops the delete
                // before any row is removed.
                fieldsToDelete = getData(entityVersion.getName(), binaryFields, whereColumns);
            }

            final int deletedRows = mDb.delete(entityVersion.getName(), "[$PK]=?", new String[]{row.getColumnValue("$PK")});
            if (deletedRows != -1) {
                if (fieldsToDelete != null && fieldsToDelete.length > 0) {
                    // Only the first returned row is used; BINARY fields are declared, not hidden,
                    // so getData returns their values.
                    for (Map.Entry<String, String> file : fieldsToDelete[0].entrySet()) {
                        if (file.getValue() != null && file.getValue().length() > 0) {
                            File blobFile = new File(file.getValue());
                            if (blobFile.exists()) {
                                blobFile.delete();
                            }
                            File dir = blobFile.getParentFile();
                            File thumbnailsFolder = new File(dir, "thumbnails");
                            String thumbnail = blobFile.getName() + ".jpg";
                            File thumbnailFile = new File(thumbnailsFolder, thumbnail);
                            if (thumbnailFile.exists()) {
                                thumbnailFile.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls deleteRow for each row of the serialized data without a transaction of its own, so
     * rows deleted before a failure stay deleted.
     */
    public void deleteRows(EntityVersion entityVersion) {
        if (mDb == null || !mDb.isOpen())
            return;

        if (entityVersion.getXmlDataSerialized() == null)
            return;

        Entity entity = entityVersion.getXmlDataSerialized().getEntity();
        if (entity.getRows() != null && entity.getRows().size() > 0) {
            for (EntityRow row : entity.getRows()) {
                deleteRow(entityVersion, row);
            }
        }

    }

    public int getRowsCount(String entityName) {
        int rowsCount = 0;

        if (mDb == null || !mDb.isOpen())
            return rowsCount;

        if (checkIfTableExists(entityName)) {
            String qb = Queries.getRowsCount(entityName);
            Cursor cr = mDb.rawQuery(qb, null);

            if (cr.moveToFirst()) {
                rowsCount = cr.getInt(0);
            }

            cr.close();
        }

        return rowsCount;
    }

    /**
     * Same count limited to rows whose $update_date is strictly below date.
     */
    public int getRowsCount(String entityName, long date) {
        int rowsCount = 0;

        if (mDb == null || !mDb.isOpen())
            return rowsCount;

        if (checkIfTableExists(entityName)) {
            String qb = Queries.getRowsCount(entityName, date);
            Cursor cr = mDb.rawQuery(qb, null);

            if (cr.moveToFirst()) {
                rowsCount = cr.getInt(0);
            }

            cr.close();
        }

        return rowsCount;
    }

    /**
     * Sums the waiting rows of several tables in one statement; unlike the single-table counts
     * there is no existence check, so a missing table makes rawQuery throw.
     */
    public int getRowsCount(String[] entities) {
        int rowsCount = 0;

        if (mDb == null || !mDb.isOpen() || entities == null || entities.length <= 0)
            return rowsCount;

        String qb = Queries.getRowsCount(entities);
        Cursor cr = mDb.rawQuery(qb, null);

        if (cr.moveToFirst()) {
            rowsCount = cr.getInt(0);
        }

        cr.close();
        return rowsCount;
    }

    /**
     * Drops every entity table, recognised by $HDN_DateTime in its CREATE statement, except the
     * names in exceptions; a null or empty array drops them all.
     */
    public void dropEntities(String[] exceptions) {
        if (mDb == null || !mDb.isOpen())
            return;

        String qb = Queries.getEntityNames(exceptions);
        Cursor cr = mDb.rawQuery(qb, null);

        if (cr.moveToFirst()) {
            do {
                String entityName = cr.getString(0);
                mDb.execSQL(Queries.dropEntity(entityName));
            } while (cr.moveToNext());
        }

        cr.close();
    }

    /**
     * Returns null rather than an empty array when the database is closed or no entity table
     * exists.
     */
    public String[] getEntityNames() {
        if (mDb == null || !mDb.isOpen())
            return null;

        String qb = Queries.getEntityNames(null);
        Cursor cr = mDb.rawQuery(qb, null);

        if (cr.moveToFirst()) {
            ArrayList<String> tableNames = new ArrayList<>();
            do {
                tableNames.add(cr.getString(0));
            } while (cr.moveToNext());

            String[] result = new String[tableNames.size()];
            tableNames.toArray(result);
            cr.close();
            return result;
        }

        cr.close();
        return null;
    }

    /**
     * Drops each table that is neither an entity table nor in the fixed core list of
     * Queries.getCustomTableNames.
     */
    public void dropCustomTables() {
        if (mDb == null || !mDb.isOpen())
            return;

        String qb = Queries.getCustomTableNames();
        Cursor cr = mDb.rawQuery(qb, null);

        if (cr.moveToFirst()) {
            do {
                String tableName = cr.getString(0);
                dropTable(tableName);
            } while (cr.moveToNext());
        }

        cr.close();
    }

    /**
     * Lists the same tables dropCustomTables would drop; null when there are none or the database
     * is closed.
     */
    public String[] getCustomTableNames() {
        if (mDb == null || !mDb.isOpen())
            return null;

        String qb = Queries.getCustomTableNames();
        Cursor cr = mDb.rawQuery(qb, null);

        if (cr.moveToFirst()) {
            ArrayList<String> tableNames = new ArrayList<>();
            do {
                tableNames.add(cr.getString(0));
            } while (cr.moveToNext());

            String[] result = new String[tableNames.size()];
            tableNames.toArray(result);
            cr.close();
            return result;
        }

        cr.close();
        return null;
    }

    public void insert(String tableName, HashMap<String, String>[] rows, boolean withMetadata) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (rows == null)
            throw new NullPointerException("Null rows");

        beginTransaction();

        try {
            String updateFields = "";

            if (withMetadata) {
                updateFields = getAllUpdateFields(tableName);
            }

            for (HashMap<String, String> row : rows) {
                // Keys become quoted column names; a null map value is stored as the text "null"
                // by convertMapToContentValues.
                ContentValues values = convertMapToContentValues(row);
                if (values != null) {
                    if (withMetadata) {
                        values.put("'$action_operation'", "I");
                        values.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                        values.put("'$operation_id'", UUID.randomUUID().toString());
                        values.put("'$update_fields'", updateFields);
                    }

                    mDb.insertOrThrow(tableName, null, values);
                }
            }

            setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            endTransaction();
        }
    }

    /**
     * Updates rows matching whereClause and returns the count, or 0 when columns is null or empty.
     * With metadata, $update_date is refreshed and setUpdateFields records the changed columns
     * before the write, since it compares against stored values. Afterwards every row of the table
     * with $action_operation X and $ready_to_send 'true' is switched to U, not only the rows
     * matched here.
     */
    private int update(String tableName, HashMap<String, String> columns, String whereClause, String[] whereArgs, boolean withMetadata) {

        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        int updatedRows = 0;

        ContentValues values = convertMapToContentValues(columns);

        if (values != null) {
            if (withMetadata) {
                values.put("'$update_date'", String.valueOf(System.currentTimeMillis()));
                setUpdateFields(tableName, values, whereClause, whereArgs);
            }

            updatedRows = mDb.update(tableName, values, whereClause, whereArgs);

            if (withMetadata) {
                ContentValues cv = new ContentValues();
                cv.put("'$action_operation'", "U");
                mDb.update(tableName, cv, "[$action_operation]=? AND [$ready_to_send]=?", new String[]{"X", "true"});
            }
        }

        return updatedRows;

    }

    /**
     * Builds "[key]=?" conditions and their arguments from the same map; both iterate it in the
     * same order, so placeholders and arguments line up, and an empty value also matches NULL.
     */
    public int update(String tableName, HashMap<String, String> columns, HashMap<String, String> whereClause, boolean withMetadata) {
        String whereString = getUpdateWhereClause(whereClause);
        String[] whereArgs = getUpdateWhereArgs(whereClause);
        return update(tableName, columns, whereString, whereArgs, withMetadata);
    }

    /**
     * The where string is used as given with no arguments, so any values must already be inlined
     * and quoted by the caller.
     */
    public int update(String tableName, HashMap<String, String> columns, String whereClause, boolean withMetadata) {
        return update(tableName, columns, whereClause, null, withMetadata);
    }

    /**
     * Runs every update in one transaction and returns the per-update counts in input order;
     * isEntity decides whether the metadata path is used, and any exception rolls back all of them
     * and propagates.
     */
    public int[] multiUpdate(MultiUpdate[] multiUpdates) {
        int[] results = new int[multiUpdates.length];
        int index = 0;

        beginTransaction();

        try {
            for (MultiUpdate multi : multiUpdates) {
                int result = update(multi.getTableName(), multi.getColumns(), multi.getCondition(), null, multi.isEntity());
                results[index] = result;
                index++;
            }

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

        return results;
    }

    /**
     * Updates each row map with the where map at the same index inside one transaction and returns
     * the total count; no metadata is written, and whereClauses must be at least as long as rows.
     */
    public int massiveUpdate(String tableName, ArrayList<HashMap<String, String>> rows, ArrayList<HashMap<String, String>> whereClauses) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        int updatedRows = 0;
        int index = 0;

        try {
            mDb.beginTransaction();

            for (HashMap<String, String> row : rows) {
                ContentValues values = convertMapToContentValues(row);

                if (values != null) {
                    String whereClause = getUpdateWhereClause(whereClauses.get(index));
                    String[] whereArgs = getUpdateWhereArgs(whereClauses.get(index));
                    int value = mDb.update(tableName, values, whereClause, whereArgs);
                    updatedRows += value;
                }

                // The index advances even for a skipped null or empty row map, keeping rows and
                // where maps paired.
                index++;
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            mDb.endTransaction();
        }

        return updatedRows;

    }

    /**
     * Throws SQLiteException when the database is closed; returns the number of rows deleted.
     */
    private int delete(String tableName, String whereClause, String[] whereArgs) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        return mDb.delete(tableName, whereClause, whereArgs);
    }

    /**
     * A null or empty map gives a null where clause, which SQLiteDatabase.delete treats as
     * deleting every row.
     */
    public int delete(String tableName, HashMap<String, String> whereClause) {
        String condition = getUpdateWhereClause(whereClause);
        String[] whereArgs = getUpdateWhereArgs(whereClause);
        return delete(tableName, condition, whereArgs);
    }

    /**
     * The where string is used verbatim with no bound arguments.
     */
    public int delete(String tableName, String whereClause) {
        return delete(tableName, whereClause, null);
    }

    /**
     * Returns the selected columns of rows whose columns equal the given values, with hidden
     * bookkeeping columns removed; $PK and $operation_id are not hidden and stay. Values are
     * inlined as quoted literals with doubled single quotes. Throws when the database is closed or
     * the table is missing; no match gives a zero-length array, and NULL values stay null in the
     * maps.
     */
    public HashMap<String, String>[] getData(String tableName, String[] columnsName, HashMap<String, String> whereClause) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(tableName))
            throw new SQLiteException(String.format("%s no existe en la base de datos", tableName));

        String dataQuery = Queries.getDataTable(tableName, columnsName, whereClause);
        Cursor cursor = mDb.rawQuery(dataQuery, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = cursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    if (!isHiddenColumn(cursor.getColumnName(i))) {
                        String value = cursor.getString(i);
                        row.put(cursor.getColumnName(i), value);
                    }
                }

                rows.add(row);
            } while (cursor.moveToNext());
        }

        cursor.close();

        HashMap<String, String>[] response = new HashMap[rows.size()];
        rows.toArray(response);

        return response;
    }

    /**
     * Same as getData, but the SQL comes from a SingleQuery, whose where entries, grouping,
     * ordering and limit are assembled by Queries.getDataTableEx.
     */
    public HashMap<String, String>[] getDataEx(SingleQuery singleQuery) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(singleQuery.getTableName()))
            throw new SQLiteException(String.format("%s no existe en la base de datos", singleQuery.getTableName()));

        String dataQuery = Queries.getDataTableEx(singleQuery);
        Cursor cursor = mDb.rawQuery(dataQuery, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = cursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    if (!isHiddenColumn(cursor.getColumnName(i))) {
                        String value = cursor.getString(i);
                        row.put(cursor.getColumnName(i), value);
                    }
                }

                rows.add(row);
            } while (cursor.moveToNext());
        }

        cursor.close();

        HashMap<String, String>[] response = new HashMap[rows.size()];
        rows.toArray(response);

        return response;
    }

    /**
     * Runs any SELECT text as given and returns every column of every row; NULLs stay null, and
     * when two result columns share a name the later one overwrites the earlier in the map.
     */
    public HashMap<String, String>[] executeSelect(String queryText) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        Cursor cursor = mDb.rawQuery(queryText, null);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                int columnCount = cursor.getColumnCount();

                for (int i = 0; i < columnCount; i++) {
                    String value = cursor.getString(i);
                    row.put(cursor.getColumnName(i), value);
                }

                rows.add(row);
            } while (cursor.moveToNext());
        }

        cursor.close();

        HashMap<String, String>[] response = new HashMap[rows.size()];
        rows.toArray(response);

        return response;
    }


    /**
     * Throws when the database is closed or no columns are given; because the statement uses IF
     * NOT EXISTS, an existing table is left as it is even when its columns differ.
     */
    public void createTable(String tableName, ColumnDefinition[] columns) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (columns == null || columns.length <= 0)
            throw new SQLiteException("Las columnas no pueden estar vacías");

        String qb = Queries.createTable(tableName, columns);
        mDb.execSQL(qb);
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public void dropTable(String tableName) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        String qb = Queries.dropTable(tableName);
        mDb.execSQL(qb);
    }

    /**
     * Adds only the columns the table lacks, one ALTER TABLE per column; throws when the database
     * is closed, the table is missing or columns are empty, and adds nothing when getTableInfo
     * returns null.
     */
    public void alterTable(String tableName, ColumnDefinition[] columns) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(tableName))
            throw new SQLiteException("No existe la tabla: " + tableName);

        if (columns == null || columns.length <= 0)
            throw new SQLiteException("Las columnas no pueden estar vacías");

        TableInfo tableInfo = getTableInfo(tableName);

        for (ColumnDefinition column : columns) {
            if (tableInfo == null || tableInfo.containsColumnName(column.getName())) {
                continue;
            }
            String qb = Queries.alterTable(tableName, column);
            mDb.execSQL(qb);
        }
    }

    public void alterTable(String tableName, String newTableName) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        String qb = Queries.alterTable(tableName, newTableName);
        mDb.execSQL(qb);
    }

    /**
     * Marks the rows matched by rowsIds as ready to send and sets their $delete flag through the
     * metadata update, so $update_date is refreshed; since only "$" columns change,
     * setUpdateFields adds no names to $update_fields. Returns the number of rows updated and
     * throws when closed or the table is missing.
     */
    public long setRowsToSend(String tableName, HashMap<String, String> rowsIds, boolean delete) {
        if (!isOpen())
            throw new SQLiteException("La conexión de la base de datos no está abierta");

        if (!checkIfTableExists(tableName))
            throw new SQLiteException(String.format("La entidad %s no existe en la base de datos", tableName));

        HashMap<String, String> values = new HashMap<>();
        values.put("$ready_to_send", "true");
        values.put("$delete", delete ? "true" : "false");

        return update(tableName, values, rowsIds, true);
    }

    /**
     * Returns the distinct non-empty values of fieldName from rows marked X or U, joined with
     * commas in first-seen order; values A, B, A give "A,B", and a closed database or no match
     * gives "".
     */
    public String getEntityFieldValuesConcatenated(String entityName, String fieldName) {
        String result = "";

        if (mDb == null || !mDb.isOpen())
            return result;

        ArrayList<String> values = new ArrayList<>();

        String qb = Queries.getEntityFieldValues(entityName, fieldName);
        Cursor cursor = mDb.rawQuery(qb, null);

        if (cursor.moveToFirst()) {
            do {
                if (!values.contains(cursor.getString(0)))
                    values.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        result = TextUtils.join(",", values.toArray());

        return result;
    }

    /**
     * Same as getEntityFieldValuesConcatenated, limited to rows with $update_date greater than
     * date.
     */
    public String getEntityFieldValuesConcatenatedFromDate(String entityName, String fieldName, long date) {
        String result = "";

        if (mDb == null || !mDb.isOpen())
            return result;

        ArrayList<String> values = new ArrayList<>();

        String qb = Queries.getEntityFieldValuesFromDate(entityName, fieldName, date);
        Cursor cursor = mDb.rawQuery(qb, null);

        if (cursor.moveToFirst()) {
            do {
                if (!values.contains(cursor.getString(0)))
                    values.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        result = TextUtils.join(",", values.toArray());

        return result;
    }

    /**
     * Returns the distinct $PK values of parentEntity rows whose parentField holds a value that
     * fieldName takes in entityName rows marked X or U and updated after date. Example: changed
     * entityName rows hold 7 and 9 in fieldName, so the $PK of the parentEntity rows with
     * parentField 7 or 9 come back comma-joined.
     */
    public String getPKValuesConcatenatedFromDate(String entityName, String fieldName, String parentEntity, String parentField, long date) {
        String result = "";

        if (mDb == null || !mDb.isOpen())
            return result;

        ArrayList<String> values = new ArrayList<>();

        String qb = Queries.getPKValuesFromDate(entityName, fieldName, parentEntity, parentField, date);
        Cursor cursor = mDb.rawQuery(qb, null);

        if (cursor.moveToFirst()) {
            do {
                if (!values.contains(cursor.getString(0)))
                    values.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        result = TextUtils.join(",", values.toArray());

        return result;
    }

    /**
     * Returns every $PK of the table as one comma-separated group_concat string with single quotes
     * doubled, so the text can sit inside an SQL literal. An empty table makes group_concat return
     * NULL, so the result is then null rather than "".
     */
    public String getPKValuesConcatenated(String entityName) {
        String result = "";

        if (mDb == null || !mDb.isOpen())
            return result;

        String qb = Queries.getPKValuesConcatenated(entityName);
        Cursor cursor = mDb.rawQuery(qb, null);

        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            if (value != null) {
                if (value.contains("\'")) {
                    value = value.replace("'", "''");
                }
            }
            result = value;
        }
        cursor.close();

        return result;
    }

    /**
     * Returns entityField and $PK of rows whose entityField value does not appear among the
     * non-null parentField values of parentEntity, through executeSelect; null when the database
     * is closed.
     */
    public HashMap<String, String>[] getChildRowsWithoutParent(String entityName, String entityField, String parentEntity, String parentField) {
        if (mDb == null || !mDb.isOpen())
            return null;

        String qb = Queries.getChildRowsWithoutParent(entityName, entityField, parentEntity, parentField);
        return executeSelect(qb);
    }

    /**
     * Removes from the row's stored $update_fields every field name the given row contains,
     * keeping the rest with a trailing comma. Example: stored "Name,Qty," and a row holding Name
     * leaves "Qty,"; when every name is removed the column becomes "". Nothing is written when the
     * stored list is empty or NULL.
     */
    public void clearUpdateFields(String entityName, EntityRow row) {
        if (mDb == null || !mDb.isOpen())
            return;

        String qbFields = String.format("SELECT [$update_fields] FROM %s WHERE rowid=?", entityName);
        Cursor cursor = mDb.rawQuery(qbFields, new String[]{String.valueOf(row.getRowId())});

        String modifiedFields = "";

        if (cursor.moveToFirst()) {
            modifiedFields = cursor.getString(0);
        }

        cursor.close();

        if (!TextUtils.isEmpty(modifiedFields)) {
            String[] fields = modifiedFields.split(",");

            StringBuilder builder = new StringBuilder();

            for (String fieldName : fields) {
                if (!row.containsColumn(fieldName)) {
                    builder.append(fieldName + ",");
                }
            }

            ContentValues cv = new ContentValues();
            cv.put("'$update_fields'", builder.toString());
            mDb.update(entityName, cv, "rowid=?", new String[]{String.valueOf(row.getRowId())});
        }

    }

    // Private methods

    //region Private section

    private HashMap<String, Integer> getExistingRowIds(String entityName, ArrayList<EntityRow> rows) {
        // Maps each $PK value to its rowid for the incoming rows that have a $PK; if the table
        // holds the same $PK twice, the rowid read last wins. Null or empty input, or rows without
        // $PK, give an empty map.
        HashMap<String, Integer> values = new HashMap<>();

        if (rows == null || rows.size() <= 0)
            return values;

        String pkValues = getInPkValues(rows);

        if (!TextUtils.isEmpty(pkValues)) {
            String qbWhere = "SELECT [$PK],rowid from " + entityName + " WHERE [$PK] in (" + pkValues + ")";
            Cursor cursor = mDb.rawQuery(qbWhere, null);

            if (cursor.moveToFirst()) {
                do {
                    values.put(cursor.getString(0), cursor.getInt(1));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return values;
    }

    /**
     * Builds the literal list for an IN clause: $PK values a and O'b give "'a','O''b'", and empty
     * or null values are skipped.
     */
    private String getInPkValues(ArrayList<EntityRow> rows) {
        StringBuilder builder = new StringBuilder();

        if (rows != null && rows.size() > 0) {
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                String pkValue = rows.get(i).getColumnValue("$PK");

                if (!TextUtils.isEmpty(pkValue)) {
                    if (builder.length() > 0)
                        builder.append(",");
                    builder.append("'" + pkValue.replace("'", "''") + "'");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns true when any row has the given row's $PK; a row without $PK produces "WHERE 0",
     * which matches nothing.
     */
    private boolean checkIfRowExists(String tableName, EntityRow row, ArrayList<FieldVersion> entityColumns) {
        boolean result = false;

        String checkExistsQuery = Queries.checkRowExists(tableName, row);
        Cursor cursor = mDb.rawQuery(checkExistsQuery, null);

        if (cursor.moveToFirst())
            result = true;

        cursor.close();
        return result;
    }

    /**
     * Returns the rowid of the first row with the given row's $PK, or 0 when none matches.
     */
    private int getRowId(String tableName, EntityRow row, ArrayList<FieldVersion> entityColumns) {
        int result = 0;

        String getRowIdQuery = Queries.getRowId(tableName, row);
        Cursor cursor = mDb.rawQuery(getRowIdQuery, null);

        if (cursor.moveToFirst())
            result = cursor.getInt(0);

        cursor.close();
        return result;
    }

    /**
     * Bookkeeping columns that getData and getDataEx strip from results and that getDataEntity
     * with a filter copies into rows; $PK and $operation_id are not in it.
     */
    private ArrayList<String> getHiddenColumns() {
        ArrayList<String> hidden = new ArrayList<>();
        hidden.add("$HDN_DateTime");
        hidden.add("$HDN_XCoord");
        hidden.add("$HDN_YCoord");
        hidden.add("$action_operation");
        hidden.add("$ready_to_send");
        hidden.add("$update_date");
        hidden.add("$delay");
        hidden.add("$delete");
        hidden.add("$update_fields");
        hidden.trimToSize();
        return hidden;
    }

    private boolean isHiddenColumn(String columnName) {
        ArrayList<String> values = new ArrayList<>(getHiddenColumns());
        return values.contains(columnName);
    }

    /**
     * Hidden columns sent with each row by getDataToSend: the coordinates, $delete, $PK and
     * $operation_id, but not $HDN_DateTime.
     */
    private ArrayList<String> getHiddenColumnsGetData() {
        ArrayList<String> hidden = new ArrayList<>();
        hidden.add("$HDN_XCoord");
        hidden.add("$HDN_YCoord");
        hidden.add("$delete");
        hidden.add("$PK");
        hidden.add("$operation_id");
        hidden.trimToSize();
        return hidden;
    }

    /**
     * Returns "0" for $HDN_XCoord and $HDN_YCoord and "" for any other name.
     */
    private String getHiddenFieldDefaultValue(String field) {
        String value = "";

        if (field.equals("$HDN_XCoord")) {
            value = String.valueOf(0);
        }

        if (field.equals("$HDN_YCoord")) {
            value = String.valueOf(0);
        }

        return value;
    }

    /**
     * Wraps each key in single quotes, the column-key form used by the writers here, and returns
     * null for a null or empty map so callers can skip it; String.valueOf turns a null value into
     * the text "null".
     */
    private ContentValues convertMapToContentValues(HashMap<String, String> columns) {
        if (columns != null && columns.size() > 0) {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, String> row : columns.entrySet()) {
                values.put("'" + row.getKey() + "'", String.valueOf(row.getValue()));
            }
            return values;
        } else {
            return null;
        }
    }

    /**
     * Joins one condition per entry with AND, where an empty value matches either "" or NULL.
     * Example: {Id="5", Code=""} gives "[Id]=? AND ([Code]=? OR [Code] IS NULL)" with arguments 5
     * and "" from getUpdateWhereArgs. Order follows HashMap iteration, so the map must not change
     * between the two calls; a null or empty map gives null.
     */
    private String getUpdateWhereClause(HashMap<String, String> pairs) {
        if (pairs != null && pairs.size() > 0) {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            int size = pairs.size();
            for (Map.Entry<String, String> row : pairs.entrySet()) {
                if (row.getValue() != null && row.getValue().length() != 0) {
                    builder.append("[" + row.getKey() + "]=?" + (++count == size ? "" : " AND "));
                } else {
                    builder.append("([" + row.getKey() + "]=? OR ["
                            + row.getKey() + "] IS NULL)" + (++count == size ? "" : " AND "));
                }
            }
            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * One argument per entry in the same order as getUpdateWhereClause; a null or empty map gives
     * an empty array.
     */
    private String[] getUpdateWhereArgs(HashMap<String, String> pairs) {
        int count = 0;
        if (pairs != null && pairs.size() > 0) {
            String[] whereArgs = new String[pairs.size()];
            for (Map.Entry<String, String> row : pairs.entrySet()) {
                whereArgs[count++] = row.getValue();
            }
            return whereArgs;
        } else {
            return new String[0];
        }
    }

    /**
     * Names of the entity's fields whose type is "BINARY"; deleteRow treats their stored values as
     * file paths.
     */
    private static ArrayList<String> getBinaryFields(EntityVersion entityVersion) {
        ArrayList<String> result = new ArrayList<>();

        for (FieldVersion col : entityVersion.getColumns()) {
            if (col.getFieldType().equals("BINARY"))
                result.add(col.getName());
        }

        return result;
    }

    /**
     * Stores the full column list from getAllUpdateFields as $update_fields, so a newly inserted
     * row reports all its columns as changed.
     */
    private void setAllUpdateFields(String tableName, ContentValues values) {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("La base de datos no está abierta.");

        String updateFields = getAllUpdateFields(tableName);

        values.put("'$update_fields'", updateFields);
    }

    /**
     * Lists every column whose name does not start with "$", each followed by a comma: columns
     * Name, Qty and $PK give "Name,Qty,". Throws SQLException when the database is closed.
     */
    private String getAllUpdateFields(String tableName) {
        if (mDb == null || !mDb.isOpen())
            throw new SQLException("La base de datos no está abierta.");

        String qb = Queries.getTableInfo(tableName);
        Cursor cursor = mDb.rawQuery(qb, null);

        StringBuilder updateFields = new StringBuilder();

        if (cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex("name");

            do {
                String name = cursor.getString(nameIndex);
                if (!name.startsWith("$")) {
                    updateFields.append(name);
                    updateFields.append(",");
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return updateFields.toString();
    }

    /**
     * Appends to $update_fields of each row matching the where clause the names of columns whose
     * new value in values differs from the stored one, with NULL compared as "". It must run
     * before the matching update because it needs the old values. Example: stored "Name," and Qty
     * changing from 3 to 4 gives "Name,Qty,"; a column set to its current value is not added.
     */
    private void setUpdateFields(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        Cursor cursor = mDb.query(tableName, null, whereClause, whereArgs, null, null, null);

        ArrayList<HashMap<String, String>> oldRows = new ArrayList<>();

        if (cursor.moveToFirst()) {
            int columnsCount = cursor.getColumnCount();

            do {
                HashMap<String, String> oldRow = new HashMap<>();

                for (int i = 0; i < columnsCount; i++) {
                    String name = cursor.getColumnName(i);
                    String value = cursor.getString(i) != null ? cursor.getString(i) : "";

                    // Bookkeeping columns are kept so the old $update_fields and $PK are available
                    // below; other columns are recorded only when their value changes.
                    if (name.startsWith("$"))
                        oldRow.put(name, value);
                    else {
                        String key = "'" + name + "'";
                        if (values.containsKey(key)) {
                            String newValue = values.get(key) != null ? values.get(key).toString() : "";
                            if (!value.equals(newValue)) {
                                oldRow.put(name, values.get(key).toString());
                            }
                        }
                    }
                }

                oldRows.add(oldRow);
            } while (cursor.moveToNext());

        }

        cursor.close();

        for (HashMap<String, String> oldRow : oldRows) {
            String updateFields = oldRow.get("$update_fields") != null ? oldRow.get("$update_fields") : "";

            // An empty stored list gives no fields, avoiding the single empty name that splitting
            // "" would produce.
            String[] fields = updateFields.length() > 0 ? updateFields.split(",") : new String[0];

            // Keeps the earlier order and drops names already listed.
            LinkedHashSet<String> uniqueFields = new LinkedHashSet<>();
            uniqueFields.addAll(Arrays.asList(fields));

            for (Map.Entry<String, String> el : oldRow.entrySet()) {
                String key = el.getKey();
                if (!TextUtils.isEmpty(key)) {
                    if (!key.startsWith("$")) {
                        uniqueFields.add(key);
                    }
                }
            }

            StringBuilder builder = new StringBuilder();

            for (String field : uniqueFields) {
                builder.append(field);
                builder.append(",");
            }

            String uf = builder.toString();

            String pk = oldRow.get("$PK");

            ContentValues cv = new ContentValues();
            cv.put("'$update_fields'", uf);

            // Written back by $PK, so every row sharing that $PK gets this list.
            mDb.update(tableName, cv, "[$PK]=?", new String[]{pk});
        }
    }

    /**
     * Rewrites each filter whose field is declared on the entity into SQL and collects bind
     * arguments in filter order; filters on undeclared fields are left as given. Numeric types
     * compare CAST([field] AS NUMERIC) with a bound value; non-date text types get a bracketed
     * field and a quoted literal with doubled single quotes.
     */
    private void getRealFilter(EntityVersion entityVersion, FilterGroup filterGroup, ArrayList<String> args) {
        if (filterGroup != null) {
            if (filterGroup.getFilters() != null && filterGroup.getFilters().size() > 0) {
                for (Filter filter : filterGroup.getFilters()) {
                    FieldVersion field = entityVersion.getColumnByName(filter.getField());
                    if (field != null) {
                        String fieldName = filter.getField();
                        String fieldValue = filter.getValue();
                        if (field.getFieldType().equals("INTEGER") || field.getFieldType().equals("LONG")
                                || field.getFieldType().equals("DECIMAL") || field.getFieldType().equals("BYTE")) {
                            filter.setField("CAST([" + fieldName + "] AS NUMERIC)");
                            filter.setValue("?");
                            args.add(fieldValue);
                        } else if (field.getFieldType().equals("DATETIME")) {
                            // Stored text in dd/MM/yyyy HH:mm:ss form is reordered by substr into
                            // yyyy-MM-dd HH:mm:ss so datetime() can parse it: characters 7-10 give
                            // the year, 4-5 the month, 1-2 the day and 11-19 the space and time; a
                            // date-only value yields just yyyy-MM-dd.
                            filter.setField(String.format("datetime(substr([%1$s],7,4)||'-'||substr([%1$s],4,2)||'-'||substr([%1$s],1,2)||substr([%1$s],11,9))", fieldName));

                            // When the argument matches one of the two day-first patterns,
                            // DateTime.convertDateTime turns it into the matching yyyy-MM-dd form;
                            // any other text is bound unchanged into datetime(?).
                            if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", fieldValue)) {
                                fieldValue = DateTime.convertDateTime(fieldValue, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                            } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", fieldValue)) {
                                fieldValue = DateTime.convertDateTime(fieldValue, "dd/MM/yyyy", "yyyy-MM-dd");
                            }

                            filter.setValue("datetime(?)");
                            args.add(fieldValue);
                        } else {
                            filter.setField("[" + fieldName + "]");
                            filter.setValue("'" + fieldValue.replace("'", "''") + "'");
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the file at the path stored in fieldName for the row with this $PK, plus its
     * thumbnails/<name>.jpg, unless more than one row stores the same path; getData throws when
     * the table is missing.
     */
    private void deleteBlobPath(String entityName, String fieldName, String pk) {
        HashMap<String, String> where = new HashMap<>();
        where.put("$PK", pk);
        HashMap<String, String>[] values = getData(entityName, new String[]{fieldName}, where);
        if (values != null && values.length > 0) {
            String value = values[0].get(fieldName);

            if (!TextUtils.isEmpty(value)) {
                // A count above 1 means another row still references the file, so it is kept.
                int counts = getRowsCountWithSameFieldValue(entityName, fieldName, value);
                if (counts > 1) {
                    return;
                }
            }

            if (value != null && value.length() > 0) {
                File blobFile = new File(value);
                if (blobFile.exists()) {
                    blobFile.delete();
                }
                File dir = blobFile.getParentFile();
                File thumbnailsFolder = new File(dir, "thumbnails");
                String thumbnail = blobFile.getName() + ".jpg";
                File thumbnailFile = new File(thumbnailsFolder, thumbnail);
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete();
                }
            }
        }
    }

    /**
     * Counts rows whose column equals value, bound as an argument, and reads the count through
     * getInteger with 0 as fallback; throws SQLException when the database is closed.
     */
    private int getRowsCountWithSameFieldValue(String entityName, String columnName, String value) {
        int count = 0;

        if (mDb == null || !mDb.isOpen())
            throw new SQLException("databaseClosed");

        String query = String.format("SELECT COUNT(0) AS [COUNT] FROM %s WHERE [%s]=?", entityName, columnName);
        Cursor cursor = mDb.rawQuery(query, new String[]{value});
        if (cursor.moveToFirst()) {
            count = getInteger(cursor.getString(0), 0);
        }

        cursor.close();

        return count;
    }

    //endregion

    static class Queries {

        /**
         * Queries turns entity and table requests into SQL text, inserting table and column names
         * as given. FILTER_OPERATORS lists the operators getDataTableEx copies into a where
         * clause; any other operator becomes "=".
         */
        static final String[] FILTER_OPERATORS = {"<", ">", "<=", ">=", "=", "!=", "LIKE"};

        /**
         * Connectors accepted between where entries in getDataTableEx; anything else becomes AND.
         */
        static final String[] LOGIC_OPERATORS = {"AND", "OR"};

        // region Queries
        public static String createEntity(EntityVersion entity) {
            // Every declared field becomes a nullable TEXT column whatever its declared type,
            // followed by the bookkeeping columns with their defaults: X for $action_operation,
            // 'false' for $ready_to_send, '0' for $delay and 'true' for $delete. The trailing
            // comma is removed before closing. The $HDN_DateTime column is also how getEntityNames
            // and getCustomTableNames tell entity tables apart.
            StringBuilder qb = new StringBuilder();
            qb.append(String.format("CREATE TABLE %s (", entity.getName()));

            for (FieldVersion col : entity.getColumns()) {
                qb.append(String.format("\"%s\" TEXT ", col.getName()));
                qb.append("NULL ");
                qb.append(",");
            }

            ArrayList<FieldVersion> extraFields = new ArrayList<>();
            extraFields.add(newExtraColumn("$HDN_DateTime", ""));
            extraFields.add(newExtraColumn("$HDN_XCoord", ""));
            extraFields.add(newExtraColumn("$HDN_YCoord", ""));
            extraFields.add(newExtraColumn("$PK", ""));
            extraFields.add(newExtraColumn("$action_operation", "X"));
            extraFields.add(newExtraColumn("$ready_to_send", "false"));
            extraFields.add(newExtraColumn("$update_date", ""));
            extraFields.add(newExtraColumn("$delay", "0"));
            extraFields.add(newExtraColumn("$delete", "true"));
            extraFields.add(newExtraColumn("$update_fields", ""));
            extraFields.add(newExtraColumn("$operation_id", ""));

            for (FieldVersion extra : extraFields) {
                qb.append(String.format("\"%s\" %s ", extra.getName(), Globals.NetToSqlite(extra.getFieldType())));
                if (extra.getDefaultValue() != null && !extra.getDefaultValue().equals(""))
                    qb.append(String.format("DEFAULT '%s' ", extra.getDefaultValue()));
                qb.append("NULL ");
                qb.append(",");
            }

            qb.deleteCharAt(qb.length() - 1).append(")");
            return qb.toString();
        }

        /**
         * Builds a bookkeeping FieldVersion named name with the given default; createEntity maps
         * its field type through Globals.NetToSqlite.
         */
        private static FieldVersion newExtraColumn(String name, String defaultValue) {
            return new FieldVersion(Identifier.Int(0), name, name, "STRING",
                    Identifier.Int(0), 1, true, true, false, 5,
                    0, false, "", defaultValue, "ReadWrite");
        }

        /**
         * Statement read by createEntity and getAllUpdateFields, one result row per column.
         */
        public static String getTableInfo(String tableName) {
            return String.format("PRAGMA table_info(%s)", tableName);
        }

        /**
         * With one key field Id valued 7 this gives "SELECT * FROM T WHERE Id = '7' AND
         * $action_operation = 'X'"; a row lacking the key field gives "WHERE 0", and with no key
         * fields only the X condition remains.
         */
        public static String checkRowExists(String entityName, EntityRow row, ArrayList<FieldVersion> entityColumns) {
            ArrayList<String> primaryKeyColumnNames = new ArrayList<>();

            for (FieldVersion entityCol : entityColumns) {
                if (entityCol.isPK())
                    primaryKeyColumnNames.add(entityCol.getName());
            }

            StringBuilder qb = new StringBuilder(String.format("SELECT * FROM %s", entityName));
            qb.append(" WHERE ");

            if (primaryKeyColumnNames.size() > 0) {
                boolean whereZero = true;

                for (EntityColumn col : row.getColumns()) {
                    if (col == null)
                        continue;

                    String value = col.getValue() != null ? String.valueOf(col.getValue()) : "";

                    for (String pk : primaryKeyColumnNames) {
                        if (col.getName().equals(pk)) {
                            qb.append(String.format("%s = '%s' AND", pk, value));
                            whereZero = false;
                        }
                    }
                }

                if (whereZero) {
                    return qb.append(" 0").toString();
                }

            }

            return qb.append(" $action_operation = 'X'").toString();
        }

        /**
         * Matches by $PK with single quotes doubled; an empty or missing $PK gives "WHERE 0",
         * which matches nothing.
         */
        public static String checkRowExists(String entityName, EntityRow row) {
            StringBuilder qb = new StringBuilder(String.format("SELECT * FROM %s WHERE", entityName));
            String pk = row.getColumnValue("$PK");
            if (pk != null && pk.length() > 0) {
                qb.append(String.format(" [$PK] = '%s'", pk.replace("'", "''")));
            } else {
                qb.append(" 0");
            }

            return qb.toString();
        }

        /**
         * Picks the $action_operation condition from action, with %1$s later replaced by the table
         * name, then one of three shapes: a non-empty raw where clause wins; otherwise a relation
         * filters by its destination field; otherwise only the action condition applies. skip is a
         * page number: skip 2 with limit 50 gives LIMIT 100,50, and limit 0 or less returns all
         * rows.
         */
        public static String getDataEntity(String tableName, RelationSchema fk, String value, ActionOperation action, String query, int skip, int limit) {
            String qb = "";
            String ac;

            if (action == ActionOperation.INSERT) {
                ac = "%1$s.[$action_operation] = 'I'";
            } else if (action == ActionOperation.UPDATE) {
                ac = "%1$s.[$action_operation] = 'U'";
            } else if (action == ActionOperation.DELETE) {
                ac = "%1$s.[$action_operation] = 'D'";
            } else if (action == ActionOperation.INSERT_UPDATE) {
                ac = "(%1$s.[$action_operation] = 'I' OR %1$s.[$action_operation] = 'U')";
            } else {
                ac = "%1$s.[$action_operation] = 'X'";
            }

            if (query != null && !query.equals("")) {
                qb = String.format("SELECT rowid,* FROM %s WHERE %s AND %s",
                        tableName,
                        String.format(ac, tableName),
                        query);
            } else {
                if (fk != null) {
                    // A self-relation needs no join: destination rows are filtered by destination
                    // field equal to value.
                    if (fk.getDestinationEntity().equals(fk.getSourceEntity())) {
                        qb = String.format("SELECT rowid,* FROM %s WHERE %s = '%s' AND %s",
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                value,
                                String.format(ac, fk.getDestinationEntity()));
                    } else {
                        // The join matches destination field to source field and still filters the
                        // destination field by value; the select list starts with the destination
                        // rowid so column 0 stays the rowid.
                        qb = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = '%s' AND %s",
                                fk.getDestinationEntity(),
                                fk.getDestinationEntity(),
                                fk.getSourceEntity(),
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                fk.getSourceEntity(),
                                fk.getSourceField(),
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                value,
                                String.format(ac, fk.getDestinationEntity()));
                    }
                } else {
                    qb = String.format("SELECT rowid,* FROM %s WHERE %s",
                            tableName,
                            String.format(ac, tableName));
                }
            }

            if (limit > 0) {
                qb = qb.concat(String.format(" LIMIT %s,%s", skip * limit, limit));
            }

            return qb;
        }

        /**
         * Same three shapes as getDataEntity, but the condition is fixed to rows not queued for
         * sending, $action_operation X or $ready_to_send 'false', with the optional ORDER BY
         * placed before LIMIT.
         */
        public static String getDataToShow(String tableName, RelationSchema fk, String value, String query, int skip, int limit, String order) {
            String qb = "";

            if (query != null && !query.equals("")) {
                qb = String.format("SELECT rowid,* FROM %s WHERE %s AND %s",
                        tableName,
                        String.format("(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')", tableName),
                        query);
            } else {
                if (fk != null) {
                    if (fk.getDestinationEntity().equals(fk.getSourceEntity())) {
                        qb = String.format("SELECT rowid,* FROM %s WHERE %s = '%s' AND %s",
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                value,
                                String.format("(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')", fk.getDestinationEntity()));
                    } else {
                        qb = String.format("SELECT %s.rowid,* FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = '%s' AND %s",
                                fk.getDestinationEntity(),
                                fk.getDestinationEntity(),
                                fk.getSourceEntity(),
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                fk.getSourceEntity(),
                                fk.getSourceField(),
                                fk.getDestinationEntity(),
                                fk.getDestinationField(),
                                value,
                                String.format("(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')", fk.getDestinationEntity()));
                    }
                } else {
                    qb = String.format("SELECT rowid,* FROM %s WHERE %s",
                            tableName,
                            String.format("(%1$s.[$action_operation] = 'X' OR %1$s.[$ready_to_send] = 'false')", tableName));
                }
            }

            if (order != null && order.length() > 0) {
                qb = qb.concat(String.format(" ORDER BY %s", order));
            }

            if (limit > 0) {
                qb = qb.concat(String.format(" LIMIT %s,%s", skip * limit, limit));
            }

            return qb;
        }

        public static String getDataToSend(String tableName, long date, int skip, int limit) {
            String qb = String.format("SELECT rowid,* FROM %s WHERE " +
                            "([$action_operation] = 'I' OR [$action_operation] = 'U') AND " +
                            "[$ready_to_send] = 'true' AND " +
                            "([$update_date] + [$delay]) <= %s " +
                            "ORDER BY CAST([$update_date] as NUMBER)",
                    tableName,
                    date);

            if (limit > 0) {
                qb = qb.concat(String.format(" LIMIT %s,%s", skip * limit, limit));
            }

            return qb;
        }

        /**
         * Joins the filters with AND as field, operator and value, so fields and values must
         * already be SQL fragments as getRealFilter makes them; a null or empty group selects
         * every row.
         */
        public static String getDataWithFilter(String tableName, FilterGroup filters) {
            StringBuilder qb = new StringBuilder("SELECT * FROM " + tableName);
            if (filters != null) {
                if (filters.getFilters() != null && filters.getFilters().size() > 0) {
                    qb.append(" WHERE ");
                    int max = filters.getFilters().size() - 1;
                    for (int i = 0; i <= max; i++) {
                        Filter filter = filters.getFilters().get(i);
                        qb.append(filter.getField() + " ");
                        qb.append(getOperatorSymbol(filter.getOperator()) + " ");
                        qb.append(filter.getValue());
                        if (i < max) {
                            qb.append(" AND ");
                        }
                    }
                }
            }

            return qb.toString();
        }

        /**
         * Maps operator names to SQL: Igual to =, Mayor to >, Menor to <, Mayor_Igual to >=,
         * Menor_Igual to <=, Distinto to <>, LIKE to LIKE; any other name falls back to =.
         */
        private static String getOperatorSymbol(String name) {
            if (name.equals("Igual")) {
                return "=";
            } else if (name.equals("Mayor")) {
                return ">";
            } else if (name.equals("Menor")) {
                return "<";
            } else if (name.equals("Mayor_Igual")) {
                return ">=";
            } else if (name.equals("Menor_Igual")) {
                return "<=";
            } else if (name.equals("Distinto")) {
                return "<>";
            } else if (name.equals("LIKE")) {
                return "LIKE";
            }

            return "=";
        }

        /**
         * With a single key field Id valued O'b this gives "SELECT rowid FROM T WHERE Id =
         * 'O''b'": each match ends in " AND", and the final delete removes those last four
         * characters. With no key fields there is no WHERE.
         */
        public static String getRowId(String tableName, EntityRow row, ArrayList<FieldVersion> entityColumns) {
            ArrayList<String> primaryKeyColumnNames = new ArrayList<>();

            for (FieldVersion entityCol : entityColumns) {
                if (entityCol.isPK())
                    primaryKeyColumnNames.add(entityCol.getName());
            }

            StringBuilder qb = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));

            if (primaryKeyColumnNames.size() > 0) {
                qb.append(" WHERE ");

                for (EntityColumn col : row.getColumns()) {
                    String value = col.getValue() != null ? String.valueOf(col.getValue()) : "";
                    for (String pk : primaryKeyColumnNames) {
                        if (col.getName().equals(pk)) {
                            qb.append(String.format("%s = '%s' AND", pk, value.replace("'", "''")));
                        }
                    }
                }

                qb.delete(qb.length() - 4, qb.length());
            }

            return qb.toString();
        }

        /**
         * Matches by the first $PK column with single quotes doubled; a row without a $PK column
         * gets "WHERE 0", which matches nothing.
         */
        public static String getRowId(String tableName, EntityRow row) {
            StringBuilder qb = new StringBuilder(String.format("SELECT rowid FROM %s", tableName));
            boolean whereZero = true;
            qb.append(" WHERE ");

            for (EntityColumn col : row.getColumns()) {
                if (col != null && col.getName().equals("$PK")) {
                    qb.append(String.format("[%s] = '%s'", "$PK", col.getValue().replace("'", "''")));
                    whereZero = false;
                    break;
                }
            }

            if (whereZero) {
                return qb.append(" 0").toString();
            }

            return qb.toString();
        }

        /**
         * Counts rows queued for sending, the same condition getDataToSend uses apart from the
         * delay.
         */
        public static String getRowsCount(String entityName) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U')", entityName);
        }

        /**
         * Only strictly earlier update dates count; date is formatted as a plain integer.
         */
        public static String getRowsCount(String tableName, long updateDate) {
            return String.format("SELECT COUNT(*) FROM %s WHERE [$ready_to_send] = 'true' AND ([$action_operation] = 'I' OR [$action_operation] = 'U') AND [$update_date] < %d", tableName, updateDate);
        }

        /**
         * One CAST(COUNT) subquery per table joined with "+", the last "+" removed: tables A and B
         * give "SELECT (CAST((SELECT COUNT(0) FROM A WHERE ...) AS INTEGER) +CAST((SELECT COUNT(0)
         * FROM B WHERE ...) AS INTEGER) ) AS TOTAL".
         */
        public static String getRowsCount(String[] entities) {
            StringBuilder total = new StringBuilder();
            String end = ") AS TOTAL";
            total.append("SELECT (");
            for (String entity : entities) {
                String query = "CAST((SELECT COUNT(0) FROM " + entity + " WHERE " +
                        "[$ready_to_send] = 'true' AND (" +
                        "[$action_operation] = 'I' OR " +
                        "[$action_operation] = 'U')) AS INTEGER) +";
                total.append(query);
            }
            total.deleteCharAt(total.length() - 1).append(end);
            return total.toString();
        }

        public static String deleteRows(String tableName, int condicion, boolean delete) {
            String sql = String.format("DELETE FROM %s ", tableName);
            if (!delete) {
                sql = sql.concat("WHERE [$action_operation]  <> 'X'");
            } else {
                sql = sql.concat("WHERE 1 ");
            }


            if (condicion > 0) {
                sql = sql.concat(String.format(" AND rowid IN " +
                        "(SELECT rowid FROM %s WHERE " +
                        "[$action_operation] = 'I' OR " +
                        "[$action_operation] = 'U' " +
                        "LIMIT %s)", tableName, String.valueOf(condicion)));
            }

            return sql;
        }

        public static String deleteRowByPK(String entityName, String pk) {
            return String.format("DELETE FROM %s WHERE [$PK] = '%s'", entityName, pk);
        }

        /**
         * No IF EXISTS, so a missing table raises an error.
         */
        public static String dropEntity(String tableName) {
            return "DROP TABLE " + tableName;
        }

        /**
         * Entity tables are those whose CREATE statement contains $HDN_DateTime; "%%" is
         * String.format's escape for the % wildcard, and each exception adds "AND name <> 'x'".
         */
        public static String getEntityNames(String[] exceptions) {
            StringBuilder builder = new StringBuilder("");

            if (exceptions != null && exceptions.length > 0) {
                for (String name : exceptions) {
                    builder.append(" AND name <> ");
                    builder.append("'" + name + "'");
                }
            }

            return String.format("SELECT name FROM sqlite_master WHERE type='table' and sql like '%%$HDN_DateTime%%'%s", builder.toString());
        }

        /**
         * Selects tables that are not entity tables and are not in the fixed core list, which
         * includes the android_metadata and sqlite_sequence tables.
         */
        public static String getCustomTableNames() {
            StringBuilder builder = new StringBuilder("");
            String[] coreTables = new String[]{
                    "_Login",
                    "_Last_Synchro_Date",
                    "_DeviceInfo",
                    "_UserList",
                    "_Resources_List",
                    "_MessageCategories",
                    "_Messages",
                    "_Tracking_Position",
                    "_Tracking_Info",
                    "_Vehicles",
                    "_Vehicle_States",
                    "_Vehicle_Alarms",
                    "_Alarm_Logs",
                    "_FieldServicesTemplates",
                    "_FieldServicesTasks",
                    "_FieldServicesAttachments",
                    "_FieldServicesElements",
                    "_FieldServicesGroupElementTemplate",
                    "_FieldServicesTemplateTask",
                    "android_metadata",
                    "sqlite_sequence"
            };

            // Builds the quoted, comma-separated list for NOT IN.
            int i = 0;
            while (i < coreTables.length) {
                String tableName = coreTables[i];
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append("'" + tableName + "'");
                i++;
            }

            return String.format("SELECT name FROM sqlite_master WHERE type='table' AND sql NOT LIKE '%%$HDN_DateTime%%' AND name NOT IN (%s)", builder.toString());
        }

        /**
         * Single-row form of getEntityFieldValues in which group_concat joins the values,
         * duplicates included.
         */
        public static String getEntityFieldValuesConcatenated(String tableName, String fieldName) {
            return String.format("SELECT group_concat(%1$s) AS %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''",
                    fieldName,
                    tableName);
        }

        /**
         * One row per non-empty fieldName value of rows marked X or U; the connector removes
         * duplicates afterwards.
         */
        public static String getEntityFieldValues(String tableName, String fieldName) {
            return String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''",
                    fieldName,
                    tableName);
        }

        /**
         * group_concat form that also requires $update_date greater than date.
         */
        public static String getEntityFieldValuesConcatenatedFromDate(String tableName, String fieldName, long date) {
            return String.format("SELECT group_concat(%1$s) AS %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s",
                    fieldName,
                    tableName,
                    date);
        }

        /**
         * Adds the condition $update_date greater than date to getEntityFieldValues.
         */
        public static String getEntityFieldValuesFromDate(String tableName, String fieldName, long date) {
            return String.format("SELECT %1$s FROM %2$s WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %1$s IS NOT NULL AND %1$s <> ''AND [$update_date] > %3$s",
                    fieldName,
                    tableName,
                    date);
        }

        /**
         * The outer table is the third argument: %1$s is entityName and %2$s entityField, while
         * fieldName and tableName feed the subquery that picks changed rows.
         */
        public static String getPKValuesConcatenatedFromDate(String tableName, String fieldName, String entityName, String entityField, long date) {
            return String.format("SELECT group_concat([$PK]) AS PK FROM %1$s WHERE %2$s IN (" +
                            " SELECT %3$s FROM %4$s" +
                            " WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''" +
                            "AND CAST([$update_date] AS LONG) > %5$s" +
                            ")",
                    entityName,
                    entityField,
                    fieldName,
                    tableName,
                    date);
        }

        /**
         * Same argument order as getPKValuesConcatenatedFromDate, returning one $PK per row for
         * the connector to de-duplicate.
         */
        public static String getPKValuesFromDate(String tableName, String fieldName, String entityName, String entityField, long date) {
            return String.format("SELECT [$PK] AS PK FROM %1$s WHERE %2$s IN (" +
                            " SELECT %3$s FROM %4$s" +
                            " WHERE ([$action_operation]='X' OR [$action_operation]='U') AND %3$s IS NOT NULL AND %3$s <> ''" +
                            "AND CAST([$update_date] AS LONG) > %5$s" +
                            ")",
                    entityName,
                    entityField,
                    fieldName,
                    tableName,
                    date);
        }

        /**
         * group_concat joins with a comma by default.
         */
        public static String getPKValuesConcatenated(String tableName) {
            return String.format("SELECT group_concat([$PK]) AS PK FROM %1$s ", tableName);
        }

        /**
         * The subquery drops NULL parent values because a single NULL in a NOT IN list makes the
         * test match no row.
         */
        public static String getChildRowsWithoutParent(String currentEntity, String fieldName, String parentEntity, String parentField) {
            return String.format("SELECT %1$s,[$PK] FROM %2$s WHERE %1$s NOT IN (" +
                            "SELECT %3$s FROM %4$s WHERE %3$s IS NOT NULL)",
                    fieldName,
                    currentEntity,
                    parentField,
                    parentEntity);
        }

        /**
         * Example: columns a and b with where {Id="O'b"} give SELECT a,b FROM T WHERE [Id]='O''b';
         * no columns select *, and several where entries are joined with AND in map order.
         */
        public static String getDataTable(String tableName, String[] columnNames, HashMap<String, String> whereValues) {
            StringBuilder qb = new StringBuilder();
            StringBuilder columns = new StringBuilder();

            if (columnNames != null && columnNames.length > 0) {
                for (int i = 0; i < columnNames.length; i++) {
                    columns.append(columnNames[i] + ",");
                }

                columns.delete(columns.length() - 1, columns.length());
            } else {
                columns.append("*");
            }

            qb.append(String.format("SELECT %s FROM %s ", columns.toString(), tableName));

            if (whereValues != null && whereValues.size() > 0) {
                qb.append(" WHERE ");
                int count = 0;

                for (Map.Entry<String, String> whereValue : whereValues.entrySet()) {
                    int size = whereValues.size();
                    String column = whereValue.getKey();
                    String value = whereValue.getValue().replace("'", "''");
                    qb.append(String.format("[%s]='%s' %s ", column, value, ++count == size ? "" : "AND"));
                }
            }

            return qb.toString();
        }

        /**
         * A where entry with a null value becomes IS NULL; otherwise an operator from
         * FILTER_OPERATORS, else "=", compares with a quoted literal whose single quotes are
         * doubled, and between entries the earlier entry's logic operator is used, else AND.
         * Entries with an empty field are skipped. The filter object is used only when there are
         * no where entries; GROUP BY and ORDER BY skip null items, and LIMIT needs two numbers,
         * offset then count.
         */
        public static String getDataTableEx(SingleQuery singleQuery) {
            StringBuilder qb = new StringBuilder();
            qb.append("SELECT ");

            if (singleQuery.getFields() != null && singleQuery.getFields().length > 0) {
                for (int i = 0; i < singleQuery.getFields().length; i++) {
                    qb.append(singleQuery.getFields()[i] + ",");
                }
                qb.delete(qb.length() - 1, qb.length());
            } else {
                qb.append("*");
            }

            qb.append(" FROM " + singleQuery.getTableName());

            if (singleQuery.getWhereClause() != null && singleQuery.getWhereClause().length > 0) {
                qb.append(" WHERE ");

                for (int i = 0; i < singleQuery.getWhereClause().length; i++) {
                    String value = singleQuery.getWhereClause()[i].getValue();

                    if (singleQuery.getWhereClause()[i].getField() != null && singleQuery.getWhereClause()[i].getField().length() > 0) {
                        qb.append(" [" + singleQuery.getWhereClause()[i].getField() + "] ");

                        if (value == null) {
                            qb.append(" IS NULL ");
                        } else {
                            if (Arrays.asList(FILTER_OPERATORS).contains(singleQuery.getWhereClause()[i].getOperator())) {
                                qb.append(singleQuery.getWhereClause()[i].getOperator());
                            } else {
                                qb.append(" = ");
                            }
                            qb.append(" '" + value.replace("'", "''") + "' ");
                        }

                        if (i < singleQuery.getWhereClause().length - 1) {
                            if (Arrays.asList(LOGIC_OPERATORS).contains(singleQuery.getWhereClause()[i].getLogicOperator())) {
                                qb.append(singleQuery.getWhereClause()[i].getLogicOperator());
                            } else {
                                qb.append(" AND ");
                            }
                        }

                    }

                }
            } else if (singleQuery.getFilter() != null) {
                qb.append(" WHERE ");
                qb.append(singleQuery.getFilter().toString());
            }

            if (singleQuery.getGroupBy() != null && singleQuery.getGroupBy().length > 0) {
                qb.append(" GROUP BY ");

                for (int i = 0; i < singleQuery.getGroupBy().length; i++) {
                    if (singleQuery.getGroupBy()[i] == null)
                        continue;

                    qb.append(singleQuery.getGroupBy()[i] + ",");
                }
                qb.delete(qb.length() - 1, qb.length());
            }

            if (singleQuery.getOrderBy() != null && singleQuery.getOrderBy().length > 0) {
                qb.append(" ORDER BY ");

                for (int i = 0; i < singleQuery.getOrderBy().length; i++) {
                    if (singleQuery.getOrderBy()[i] == null)
                        continue;

                    qb.append(singleQuery.getOrderBy()[i] + ",");
                }

                qb.delete(qb.length() - 1, qb.length());
            }

            if (singleQuery.getLimit() != null && singleQuery.getLimit().length > 1) {
                qb.append(" LIMIT " + String.valueOf(singleQuery.getLimit()[0]) + "," + String.valueOf(singleQuery.getLimit()[1]));
            }

            return qb.toString();
        }

        /**
         * A single primary-key column is marked PRIMARY KEY inline; two or more are collected into
         * a table-level PRIMARY KEY([a],[b]) clause. Example: key column Id INTEGER and required
         * Name TEXT give "CREATE TABLE IF NOT EXISTS T ([Id] INTEGER PRIMARY KEY NULL ,[Name] TEXT
         * NOT NULL )". Defaults go in double quotes, and a positive length adds "(n)" after the
         * type.
         */
        public static String createTable(String tableName, ColumnDefinition[] columns) {
            String qb = String.format("CREATE TABLE IF NOT EXISTS %s (", tableName);
            StringBuilder qbCreateTable = new StringBuilder(qb);
            boolean  primaryKeyInline = false;

            if (columns != null && columns.length > 0) {
                ArrayList<String> primaryKeys = null;
                int primaryKeysCount = 0;

                // More than one primary key column requires a table-level PRIMARY KEY clause
                for (ColumnDefinition col : columns) {
                    primaryKeysCount += col.isPrimaryKey() ? 1 : 0;

                    if (primaryKeysCount > 1) {
                        primaryKeyInline = false;
                        break;
                    }

                    // Set after each column while the key count is at most 1, so zero or one key
                    // column ends in inline mode.
                    primaryKeyInline = true;
                }

                if (!primaryKeyInline) {
                    primaryKeys = new ArrayList<>();
                }

                for (ColumnDefinition col : columns) {
                    qbCreateTable.append("[" + col.getName() + "] ");
                    qbCreateTable.append(col.getType() + " ");

                    if (col.getLength() > 0) {
                        qbCreateTable.append("(" + String.valueOf(col.getLength()) + ") ");
                    }

                    if (col.isPrimaryKey()) {
                        if (primaryKeyInline) {
                            qbCreateTable.append("PRIMARY KEY ");
                        } else {
                            primaryKeys.add(col.getName());
                        }
                    }

                    if (col.isAutoIncrement()) {
                        qbCreateTable.append("AUTOINCREMENT ");
                    }

                    if (col.isRequired()) {
                        qbCreateTable.append("NOT NULL ");
                    } else {
                        qbCreateTable.append("NULL ");
                    }

                    if (col.isUnique()) {
                        qbCreateTable.append("UNIQUE ");
                    }

                    if (col.getDefaultValue() != null) {
                        qbCreateTable.append("DEFAULT \"" + col.getDefaultValue() + "\" ");
                    }

                    qbCreateTable.append(",");
                }

                if (!primaryKeyInline) {
                    qbCreateTable.append("PRIMARY KEY (");

                    for (String pk : primaryKeys) {
                        qbCreateTable.append("[" + pk + "],");
                    }

                    // Removes the comma after the last key name before closing the clause.
                    qbCreateTable.delete(qbCreateTable.length() - 1, qbCreateTable.length());
                    qbCreateTable.append(")");
                } else {
                    qbCreateTable.delete(qbCreateTable.length() - 1, qbCreateTable.length());
                }

            }

            return qbCreateTable.append(")").toString();
        }

        public static String dropTable(String tableName) {
            return String.format("DROP TABLE IF EXISTS %s", tableName);
        }

        /**
         * Emits ADD COLUMN [name] TEXT DEFAULT "" for each field, joined by commas; createEntity
         * passes one field per call because SQLite accepts one ADD COLUMN per statement.
         */
        public static String alterTable(EntityVersion entity) {
            StringBuilder qb = new StringBuilder();
            qb.append(String.format("ALTER TABLE %s ", entity.getName()));

            for (FieldVersion col : entity.getColumns()) {
                qb.append(String.format(" ADD COLUMN [%s] TEXT DEFAULT \"\"", col.getName()));
                qb.append(",");
            }

            qb.deleteCharAt(qb.length() - 1).append("");

            return qb.toString();
        }

        /**
         * Builds one ADD COLUMN clause from the definition in the same order as createTable: name,
         * type, length, key, autoincrement, nullability, unique and default.
         */
        public static String alterTable(String tableName, ColumnDefinition column) {
            StringBuilder qb = new StringBuilder(String.format("ALTER TABLE %s ADD COLUMN ", tableName));

            qb.append("[" + column.getName() + "] ");
            qb.append(column.getType() + " ");

            if (column.getLength() > 0) {
                qb.append("(" + String.valueOf(column.getLength()) + ") ");
            }

            if (column.isPrimaryKey()) {
                qb.append("PRIMARY KEY ");
            }

            if (column.isAutoIncrement()) {
                qb.append("AUTOINCREMENT ");
            }

            if (column.isRequired()) {
                qb.append("NOT NULL ");
            } else {
                qb.append("NULL ");
            }

            if (column.isUnique()) {
                qb.append("UNIQUE ");
            }

            if (column.getDefaultValue() != null) {
                qb.append("DEFAULT \"" + column.getDefaultValue() + "\" ");
            }

            return qb.toString();
        }

        public static String alterTable(String tableName, String newTableName) {
            return String.format("ALTER TABLE %s RENAME TO %s", tableName, newTableName);
        }

        public static String getUpdateFields(String tableName, int rowId) {
            return String.format("SELECT [$update_fields] FROM %s WHERE rowid = %d", tableName, rowId);
        }

        //endregion
    }

    /**
     * Joins items with commas and no brackets, returning "" when empty; an item that is the list
     * itself is left out of the text.
     */
    class CustomArrayList<T> extends ArrayList<T> {

        @Override
        public String toString() {
            if (isEmpty())
                return "";

            final StringBuilder sb = new StringBuilder(size() * 16);

            final Iterator<T> iterator = iterator();

            while (iterator.hasNext()) {
                final T item = iterator.next();

                if (item != this)
                    sb.append(item);

                if (iterator.hasNext())
                    sb.append(",");
            }

            return sb.toString();
        }

    }

    /**
     * One update for multiUpdate: table, column values, a raw where condition, and isEntity, which
     * selects the metadata update path.
     */
    public static class MultiUpdate {
        String tableName;
        HashMap<String, String> columns;
        String condition;
        boolean isEntity;

        public MultiUpdate(String tableName, HashMap<String, String> columns, String condition, boolean isEntity) {
            this.tableName = tableName;
            this.columns = columns;
            this.condition = condition;
            this.isEntity = isEntity;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public HashMap<String, String> getColumns() {
            return columns;
        }

        public void setColumns(HashMap<String, String> columns) {
            this.columns = columns;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public boolean isEntity() {
            return isEntity;
        }

        public void setEntity(boolean entity) {
            isEntity = entity;
        }
    }
}
