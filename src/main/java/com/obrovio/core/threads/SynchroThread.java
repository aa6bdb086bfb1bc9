package com.obrovio.core.threads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;

public class SynchroThread extends Thread {
    final String TAG = "SynchroThread";
    final int ONE_MINUTE_MS = 1000 * 60;
    final int DEFAULT_SEND_SLEEP = (1000 * 60);
    boolean mSending = false;

    int mActiveChannel = 1;

    Context mContext = null;
    long mLastSynchroDate = System.currentTimeMillis();
    // The token of a synchronous send with credentials belongs to the thread that runs it.
    final ThreadLocal<SecurityToken> mToken = new ThreadLocal<>();
    SendDataThread mSendDataThread = null;
    CopyOnWriteArrayList<OnSendDataListener> mListeners = null;

    public SynchroThread(Context context) {
        super();

        mContext = context;
    }

    public long getLastSynchroDate() {
        return mLastSynchroDate;
    }

    @Override
    public void run() {
        Log.d(TAG, "Hilo de ciclo de sincronización automática iniciado");
        AMPLogManager.info("Hilo de sincronización automática iniciado");

        try {
            for (;;) {
                Log.d(TAG, "Inicio del ciclo de sincronización automática");
                // The configured frequency is in minutes, and it is read again on every cycle so
                // changes apply from the next sleep. It is cast to long before the multiply to
                // avoid int overflow; 30 minutes gives 1,800,000 ms.
                long frequencyInMillis = Global._Config.getSynchronization().getFrequency() * (long) ONE_MINUTE_MS;
                AMPLogManager.info("Ciclo de sincronización automática. Frecuencia: " + frequencyInMillis);

                // Sincronizamos.
                asyncSend();

                // The date is taken once the send has been handed off, not when it ends, because
                // asyncSend does not wait for the sender thread.
                mLastSynchroDate = System.currentTimeMillis();

                // Dormimos tras sincronizar.
                Thread.sleep(frequencyInMillis);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Hilo de sincronización automática finalizado");
            AMPLogManager.info("Hilo de ciclo de sincronización automática finalizado");
        }
    }

    /**
     * At most one sender thread exists at a time. If it is still running, it is flagged to run one
     * more pass instead of starting a second thread. A finished thread cannot be restarted, so a
     * new one is created.
     */
    public void asyncSend() {
        if (mSendDataThread == null) {
            Log.d("AsyncSend", "SendDataThread null. Start");
            mSendDataThread = new SendDataThread();
            mSendDataThread.start();
        } else {
            Log.d("AsyncSend", "SendDataThread not null.");

            if (mSendDataThread.isAlive()) {
                Log.d("AsyncSend", "SendDataThread alive. Re execute");
                mSendDataThread.reExecute();
            } else {
                Log.d("AsyncSend", "SendDataThread not alive. Start");
                mSendDataThread = new SendDataThread();
                mSendDataThread.start();
            }
        }
    }

    /**
     * A blocking send on the calling thread. If credentials are given, their token replaces the
     * default session for every call of this thread until the end; the automatic sender thread
     * keeps the default session. That token is only cleared on the normal path, so an exception
     * leaves it set on this thread until its next synchronous send.
     */
    public void syncSend(Credentials credentials)
            throws SendDataException, TokenException, IOException, SoapException {
        // Obtenemos un token especial si se indican credenciales.
        mToken.set(credentials != null ? ServiceManager.doLogin(credentials) : null);
        AMPLogManager.info("Envío síncrono iniciado");

        // Enviamos.
        sendOnStartSend();
        processEntitiesData();
        sendOnStopSend();

        // Eliminamos el token especial.
        mToken.remove();
        AMPLogManager.info("Envío síncrono finalizado");
    }

    /**
     * Same as the other syncSend but for a single entity. The entity must not be null, because its
     * name is logged before processEntitiesData rejects a null.
     */
    public void syncSend(Credentials credentials, EntityVersion entity)
            throws SendDataException, TokenException, IOException, SoapException {
        // Obtenemos un token especial si se indican credenciales.
        mToken.set(credentials != null ? ServiceManager.doLogin(credentials) : null);
        AMPLogManager.info("Envío síncrono iniciado. Entidad: " + entity.getName());

        // Enviamos.
        sendOnStartSend();
        processEntitiesData(entity);
        sendOnStopSend();

        // Eliminamos el token especial.
        mToken.remove();
        AMPLogManager.info("Envío síncrono finalizado. Entidad: " + entity.getName());
    }

    public void addOnSendDataListener(OnSendDataListener callback) {
        if (callback == null)
            return;

        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<>();
        }
        mListeners.add(callback);
    }

    public void removeOnSendDataListener(OnSendDataListener callback) {
        if (mListeners == null || callback == null)
            return;

        int idx = mListeners.indexOf(callback);
        if (idx >= 0) {
            mListeners.remove(idx);
        }
    }

    /**
     * Clearing the list, rather than dropping it, keeps a notify method that has just found it
     * from reading null. The copy-on-write list lets listeners change while one is notified.
     */
    public void removeAllOnSendDataListener() {
        if (mListeners != null)
            mListeners.clear();
    }

    private void processEntitiesData() throws SendDataException, TokenException, IOException {
        // Enviamos los datos de todas las entidades.
        if (NetworkManager.isNetworkAvailable(mContext)) {
            int entitiesDataCount = EntityManager.getDataPendingCount();
            if (entitiesDataCount > 0) {
                AMPLogManager.info("Inicio del envío de datos: " + entitiesDataCount);
                ArrayList<EntityVersion> entities = EntityManager.getEntities();
                if (entities != null) {
                    // One timestamp is shared by every entity in this pass, so rows written while
                    // sending are left for the next cycle.
                    final long systemDate = System.currentTimeMillis();
                    for (EntityVersion entity : entities) {
                        getAndSendData(entity, systemDate);
                    }
                }
                AMPLogManager.info("Fin del envío de datos");
            }
        }
    }

    private void processEntitiesData(EntityVersion entity) throws SendDataException, TokenException, IOException {
        // Enviamos los datos de la entidad.
        // Si la entidad no existe, se notifica y se abandona.
        if (entity == null) {
            throw new SendDataException(String.format("La entidad no está definida en el esquema"));
        }
        getAndSendData(entity, System.currentTimeMillis());
    }

    /**
     * This is synchronized so the automatic sender thread and a synchronous send never interleave
     * rows of the same entity. The cut-off date limits the pass to rows pending before it started.
     */
    private synchronized void getAndSendData(EntityVersion entity, long systemDate)
            throws TokenException, IOException {
        if (entity == null)
            return;

        // Enviamos los registros de la entidad actual.
        Log.d("Entidad","Enviando entidad :" + entity.getName());
        DatabaseManager dataMgr = Global.getDatabaseManager();
        // Reads and sends work on a copy of the schema entity, so the per-row data written into it
        // does not touch the shared schema list.
        EntityVersion entityCopy = entity.clone();

        // Obtenemos el número de datos no sincronizados.
        int sendCount = EntityManager.getDataPendingCount(entity.getName(), systemDate);
        AMPLogManager.info(String.format("Envío de datos - Registros a enviar de %s: %d",
                entity.getName(),
                sendCount));

        // Enviamos mientras haya datos no sincronizados.
        if (sendCount > 0) {
            // En este modo se envía fila a fila.
            final int BLOCK_SIZE = 1;

            int blockRowsIndex = 0;
            int readTotalRowCount = 0;
            // Rows are read one at a time. After a successful send the row leaves the pending set,
            // so the same index is read again and now returns the next pending row; only a failed
            // row moves the index forward. Example: three pending rows where the first fails reads
            // index 0, then index 1 twice.
            do {
                // Obtenemos una fila.
                dataMgr.getDataToSend(entityCopy, blockRowsIndex, BLOCK_SIZE, systemDate);

                // Obtenemos el número de filas leídas.
                int readRowCount = 0;
                if (entityCopy.getXmlDataSerialized() != null &&
                        entityCopy.getXmlDataSerialized().getEntity()!= null) {
                    readRowCount = entityCopy.getXmlDataSerialized().getEntity().getRows().size();
                }
                String message = String.format("Envío de datos - Registros leídos de %s: %d",
                        entity.getName(),
                        readRowCount);
                AMPLogManager.info(message);

                readTotalRowCount += readRowCount;

                // No se ha podido obtener registros.
                if (readRowCount <= 0) {
                    message = String.format("Envío de datos - No se ha podido leer el registro de %s (%d/%d)",
                            entity.getName(),
                            readTotalRowCount,
                            sendCount);
                    AMPLogManager.warn(message);
                    break;
                }

                // Los enviamos.
                try {
                    if (sendData(entityCopy)) {
                        message = String.format("Envío de datos - Registros enviados de entidad %s " +
                                        " (%d/%d)",
                                entity.getName(),
                                readTotalRowCount,
                                sendCount);
                        AMPLogManager.info(message);
                        // Si se ha enviado no se avanza el índice.
                        continue;
                    } else {
                        message = String.format("Envío de datos - No se ha podido enviar el registro de %s (%d/%d)",
                                entity.getName(),
                                readTotalRowCount,
                                sendCount);
                        AMPLogManager.warn(message);
                    }
                } catch (SendDataException e) {
                    message = "Envío de datos de " + entityCopy.getName() +
                            ". Registros " +
                            "del " + blockRowsIndex + " al " + (blockRowsIndex + readRowCount) +
                            ":" + getErrorMessage(e);
                    AMPLogManager.warn(message);
                } catch (SoapException e) {
                    message = "Envío de datos de " + entityCopy.getName() +
                            ". Registros " +
                            "del " + blockRowsIndex + " al " + (blockRowsIndex + readRowCount) +
                            ":" + getErrorMessage(e);
                    AMPLogManager.warn(message);
                }

                // Siguiente.
                blockRowsIndex++;
            } while (readTotalRowCount < sendCount);

            AMPLogManager.info(String.format("Envío de datos - Fin del bucle %s: %d %d",
                    entity.getName(),
                    readTotalRowCount,
                    sendCount));
        }
    }

    // Recupera los valores no vacíos de los campos Blob de una fila según si son obligatorios
    // (null: todos).
    private String[] getBlobs(EntityVersion schemaEntity, EntityRow dataRow, Boolean required) {
        ArrayList<String> blobList = null;

        // Recuperamos una lista de nombres de campos.
        ArrayList<String> blobNameList = getBlobNames(schemaEntity, required);

        // Miramos cuales se encuentran en la lista.
        for (EntityColumn column : dataRow.getColumns()) {
            for (String name : blobNameList) {
                if (name.equals(column.getName())) {
                    if (column.getValue().length() > 0) {
                        if (blobList == null) {
                            blobList = new ArrayList<>();
                        }
                        blobList.add(column.getValue());
                    }
                    break;
                }
            }
        }

        // Devolvemos la lista de resultados.
        if (blobList != null) {
            String[] blobArray = new String[blobList.size()];
            blobList.toArray(blobArray);
            return blobArray;
        }
        return new String[0];
    }

    // Recupera los valores de los campos Blob obligatorios.
    private String[] getRequiredBlobs(EntityVersion schemaEntity, EntityRow dataRow) {
        return getBlobs(schemaEntity, dataRow, true);
    }

    // Recupera los valores de los campos Blob no obligatorios.
    private String[] getNonRequiredBlobs(EntityVersion schemaEntity, EntityRow dataRow) {
        return getBlobs(schemaEntity, dataRow, false);
    }

    // Recupera los valores de todos los campos Blob.
    private String[] getAllBlobs(EntityVersion schemaEntity, EntityRow dataRow) {
        return getBlobs(schemaEntity, dataRow, null);
    }

    // Recupera la lista de nombres de campos Blob según si son obligatorios (null: todos).
    private ArrayList<String> getBlobNames(EntityVersion schemaEntity, Boolean required) {
        final String BINARY = "BINARY";
        ArrayList<String> blobNameList = new ArrayList<>();
        boolean include = true;

        for (FieldVersion field : schemaEntity.getColumns()) {
            if (required != null) {
                include = required ? field.isRequired() : !field.isRequired();
            }
            if (field.getFieldType().equals(BINARY) && include) {
                blobNameList.add(field.getName());
            }
        }
        return blobNameList;
    }

    private ArrayList<String> getRequiredBlobNames(EntityVersion schemaEntity) {
        return getBlobNames(schemaEntity, true);
    }

    private ArrayList<String> getNonRequiredBlobNames(EntityVersion schemaEntity) {
        return getBlobNames(schemaEntity, false);
    }

    private ArrayList<String> getAllBlobNames(EntityVersion schemaEntity) {
        return getBlobNames(schemaEntity, null);
    }

    // Borra los blobs especificados de un array de nombres.
    private void deleteBlobs(String[] blobList) {
        for (String blob : blobList) {
            FilesUtil.deleteFile(blob);
        }
    }

    // Envía datos.
    private boolean sendData(EntityVersion entity)
            throws SendDataException, TokenException, IOException, SoapException {
        // Returns true only when the row and all its channel-allowed and non-required blob fields
        // were sent. A false result makes getAndSendData advance past the row. The pending-row
        // clean-up branch, taken when nothing is sendable, also returns true.
        boolean sent = false;

        DataSerialized xmlDataSerialized = entity.getXmlDataSerialized();
        Entity dataEntity = xmlDataSerialized.getEntity();
        EntityRow dataRow = getDataToSend(entity, dataEntity.getRowAt(0));

        // This must be read before the row is stripped of its internal fields below.
        boolean deleteRow = EntityManager.checkIfRowDelete(dataRow);

        // Whether older data may be overwritten on the local update. It is recomputed only for
        // non-delete rows after the blob send.
        Boolean applyOlderData = true;

        // Comprobamos que la fila se puede enviar.
        if (dataRow != null && checkIfCanSend(dataRow, entity.getColumns())) {
            // Obtenemos el canal activo.
            mActiveChannel = NetworkManager.getActiveChannel(mContext);
            Log.d("Canal:", String.valueOf(mActiveChannel));

            // Comprobamos si todos los campos se pueden enviar por este canal.
            Boolean[] checkAll = {new Boolean(true)};
            dataRow = getDataToSendByChannel(entity, dataRow, checkAll);

            // Si no queda nada que enviar por este canal se notifica con error.
            if (dataRow != null && checkIfCanSend(dataRow, entity.getColumns())) {
                // Enviamos los datos.
                AMPLogManager.info("Envío de datos - Enviando datos de entidad: " + entity.getName());

                // Limpiamos los campos que puedan sobrar antes del envío.
                String operationId = dataRow.getColumnValue("$operation_id");
                EntityManager.removeDeleteField(dataRow);
                EntityManager.removePKField(dataRow);
                EntityManager.removeOperationId(dataRow);

                // Guardamos el número de fila.
                DataSerialized dataSerialized = entity.getXmlDataSerialized();
                // The local row id is saved now, because the row sent to the server no longer
                // carries it in a usable form after clean-up.
                int rowId = dataSerialized.getEntity().getRows().get(0).getRowId();

                // Los campos que no se envían se guardan para actualizar la entidad.
                EntityRow fieldsUpdateRow = new EntityRow(entity.getName(), rowId);

                // Separamos los campos Blob no obligatorios.
                EntityRow blobs = separateNonRequiredBlobs(entity, dataRow);

                // Generamos una entidad temporal con el contenido necesario para actualizar los
                // datos del servidor.
                EntityVersion entityToUpdateServer = entity.clone();
                entityToUpdateServer.getXmlDataSerialized().getEntity().getRows().clear();
                entityToUpdateServer.getXmlDataSerialized().getEntity().getRows().add(dataRow);

                // Enviamos el resto de campos.
                EntityData responseData = sendDataEntity(entityToUpdateServer, operationId);
                AMPLogManager.info("Envío de datos - Datos planos y requeridos enviados. Entidad: " + entity.getName());

                // Si tenemos respuesta rellenamos los campos de la fila de "fieldsUpdateRow".
                if (responseData != null) {
                    // The required blob files have already gone to the server inline, so for a
                    // deleted row their local files can be removed.
                    if (deleteRow) {
                        deleteSentBlobs(entity, dataSerialized.getEntity().getRows().get(0));
                    }

                    // Obtenemos la fila del registro enviado.
                    EntityRow sendRow = entityToUpdateServer.getXmlDataSerialized().getEntity().getRowAt(0);
                    AMPLogManager.info("Envío de datos - Registro enviado: " + sendRow.toString());
                    AMPLogManager.info("Envío de datos - PK enviada: " + EntityManager.getPKValue(entity, sendRow));

                    // Obtenemos la fila con datos recibidos.
                    EntityRow rowResponse = responseData.getXmlDataSerialized().getEntity().getRowAt(0);
                    AMPLogManager.info("Envío de datos - Registro recibido: " + rowResponse.toString());
                    AMPLogManager.info("Envío de datos - PK recibida: " + rowResponse.getColumnValue("$PK"));

                    // Si estamos borrando la fila vaciamos sus campos.
                    if (deleteRow) {
                        clearFields(sendRow);
                    }
                    // Required blob columns hold base64 at this point and must not be written back
                    // to the database.
                    removeBlobFields(entity, sendRow);

                    // Generamos una fila con los PKs para actualizar los datos.
                    EntityRow rowPKs = getPKsRow(entity, sendRow, rowResponse);

                    if (deleteRow) {
                        concatRows(fieldsUpdateRow, sendRow);
                    }
                    concatRows(fieldsUpdateRow, rowResponse);
                    concatRows(fieldsUpdateRow, rowPKs);

                    boolean updateRecord = false;
                    DatabaseManager dataMgr = Global.getDatabaseManager();

                    // Borramos los campos modificados.
                    boolean changedFieldsDeleted = deleteChangedFieldsFromRow(sendRow);
                    EntityManager.clearUpdateFields(sendRow);
                    if (changedFieldsDeleted) {
                        updateRecord = isReadyToSend(sendRow);
                    }
                    EntityVersion entityToUpdateDatabase = entity.clone();
                    entityToUpdateDatabase.getXmlDataSerialized().getEntity().clearRows();
                    entityToUpdateDatabase.getXmlDataSerialized().getEntity().addRow(fieldsUpdateRow);

                    // Actualizamos en base de datos los campos enviados y sus PKs.
                    Log.d("BD", "Actualización de datos");
                    dataMgr.insertEntity(entityToUpdateDatabase,
                            EntitiesConnector.ActionOperation.UPDATE,
                            applyOlderData);

                    // Si se trata del borrado, este sólo se realiza si se envía la totalidad de los
                    // campos sino se actualiza.
                    // Enviamos los blobs.
                    AMPLogManager.info("Envío de datos - Enviando blobs... Entidad: " + entity.getName());
                    boolean blobsSent = sendDataBlobEntity(entity,
                            blobs,
                            rowPKs,
                            fieldsUpdateRow,
                            deleteRow,
                            checkAll);
                    AMPLogManager.info("Envío de datos - Blobs enviados. Entidad: " + entity.getName());

                    // Actualizamos o borramos.
                    entity.getXmlDataSerialized().getEntity().clearRows();
                    entity.getXmlDataSerialized().getEntity().addRow(fieldsUpdateRow);

                    if (deleteRow) {
                        // Si se han enviado todos los bloques se procede a borrar la fila.
                        if (checkAll[0]) {
                            AMPLogManager.info("Envío de datos - Borrado del registro. Entidad: " + entity.getName());
                            dataMgr.deleteRows(entity);
                        } else { // Si no, se actualizan todos los datos
                            dataMgr.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, applyOlderData);
                        }
                    } else {
                        // The stored row is kept in the applied-older-data state when it changed
                        // during the send or a blob failed, so it stays eligible for a later pass.
                        applyOlderData = (updateRecord || !blobsSent);
                        dataMgr.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, applyOlderData);
                    }
                    sent = checkAll[0];

                    // Hemos enviado datos.
                    sendOnSendData();
                }
            } else {
                // Thrown when a sendable row has nothing left for the active channel.
                // getAndSendData catches it and advances the index.
                throw new SendDataException("Datos sin enviar debido al canal.");
            }
        } else {
            AMPLogManager.info("Envío de datos - Entidad sin datos: " + entity.getName());

            // Actualizamos o borramos el registro aunque no haya datos que enviar.
            DatabaseManager dataMgr = Global.getDatabaseManager(mContext);
            EntityVersion entityToUpdateDatabase = entity.clone();
            entityToUpdateDatabase.getXmlDataSerialized().getEntity().getRows().clear();
            entityToUpdateDatabase.getXmlDataSerialized().getEntity().getRows().add(dataRow);
            if (deleteRow) {
                // Without a primary key the deletion cannot be matched on the server, so the
                // pending row is left as it is.
                boolean canDelete = !TextUtils.isEmpty(entityToUpdateDatabase.getRows().get(0).getColumnValue("$PK"));
                if (canDelete) {
                    dataMgr.deleteRows(entityToUpdateDatabase);
                    sent = true;
                    AMPLogManager.info("Envío de datos - Borrado del registro. Entidad: " + entity.getName());
                } else {
                    AMPLogManager.info("Envío de datos - No se ha podido borrar el registro " +
                            "(falta el PK). Entidad: " + entity.getName());
                }
            } else {
                dataMgr.insertEntity(entityToUpdateDatabase,
                        EntitiesConnector.ActionOperation.UPDATE,
                        false);
                sent = true;
                AMPLogManager.info("Envío de datos - Actualización RTS. Entidad: " + entity.getName());
            }

            // Hemos enviado datos.
            sendOnSendData();
        }

        return sent;
    }

    private void deleteSentBlobs(EntityVersion entity, EntityRow row) {
        // Recuperamos una lista de nombres de campos.
        ArrayList<String> blobNameList = getRequiredBlobNames(entity);

        // Miramos cuales se encuentran en la lista que van a ser enviados.
        for (EntityColumn column : row.getColumns()) {
            if (blobNameList.contains(column.getName())) {
                if (column.getValue().length() > 0) {
                    FilesUtil.deleteFile(column.getValue());
                }
            }
        }
    }

    // Obtiene a partir de uno todos los datos que se pueden enviar por un canal.
    // Si se indica una condición será true sólo si se han podido enviar todos los campos.
    private EntityRow getDataToSendByChannel(EntityVersion entity, EntityRow row,
                                             Boolean[] condition) {
        Entity dataEntity = entity.getXmlDataSerialized().getEntity();
        EntityRow dataRow = null;
        ArrayList<String> list = new ArrayList<>();

        // Buscamos todos los campos que se puedan enviar con nuestro canal.
        for (FieldVersion field : entity.getColumns()) {
            // Campos de canal inferior a 4 admitidos por el canal activo, salvo con canal activo 6.
            if (field.getChannel() < 4 && field.getChannel() <= mActiveChannel) {
                if (mActiveChannel != 6) {
                    list.add(field.getName());
                }
            }
            // Los campos de canal 6 se incluyen siempre.
            else if (field.getChannel() == 6) {
                list.add(field.getName());
            }
        }

        // Comprobaciones.
        if (row != null && row.getColumnsSize() > 0) {
            // Buscamos los campos en la fila.
            int idRow = row.getRowId();
            dataRow = new EntityRow(dataEntity.getName(), idRow);

            for (EntityColumn column : row.getColumns()) {
                // Los campos que empiecen por "$" se agregan directamente ya que son internos.
                if (column.getName().startsWith("$")) {
                    dataRow.addColumn(column);
                }
                else if (list.contains(column.getName())) {
                    dataRow.addColumn(new EntityColumn(column.getName(), column.getValue()));
                }
                // El resto no se agrega pero se considera como envío fallido.
                else {
                    // Any user column outside the channel list marks the send as partial. A
                    // partial send keeps a deleted row from being removed locally.
                    condition[0] = false;
                }
            }
        }
        return dataRow;
    }

    // Obtiene a partir de uno todos los datos que se pueden enviar.
    private EntityRow getDataToSend(EntityVersion entity, EntityRow row) {
        Entity dataEntity = entity.getXmlDataSerialized().getEntity();
        EntityRow dataRow = null;

        // Comprobaciones.
        if (row != null && row.getColumnsSize() > 0) {
            // Buscamos los campos en la fila.
            int idRow = row.getRowId();
            dataRow = new EntityRow(dataEntity.getName(), idRow);

            for (EntityColumn column : row.getColumns()) {
                // Los campos que empiecen por "$" se agregan directamente ya que son internos.
                if (column.getName().startsWith("$")) {
                    dataRow.addColumn(column);
                } else {
                    // Comprobamos que no sea vacío.
                    // Los vacíos sólo se consideran en campos de texto.
                    final String value = column.getValue();
                    final FieldVersion field = entity.getColumnByName(column.getName());
                    // Empty values are kept only for text types, so sending an empty text clears
                    // it on the server. Empty values of any other type are left out of the
                    // request. Columns not in the schema are dropped.
                    if (field != null &&
                            (value.length() > 0 ||
                            (value.length() == 0 &&
                            (field.getFieldType().equals("STRING") ||
                            field.getFieldType().equals("STRING_INDEX") ||
                            field.getFieldType().equals("CHAR"))
                            ))) {
                        dataRow.addColumn(column);
                    }
                }
            }
        }
        return dataRow;
    }

    // Obtiene las blobs que no requieren envío inmediato.
    private EntityRow separateNonRequiredBlobs(EntityVersion schemaEntityVersion,
                                               EntityRow dataRow) {
        ArrayList<String> blobNameList = getNonRequiredBlobNames(schemaEntityVersion);
        ArrayList<String> rbNameList = getRequiredBlobNames(schemaEntityVersion);
        EntityRow blobs = new EntityRow();

        // Índices de los nombres de los campos Blob no obligatorios en la fila de datos.
        int index = 0;
        int nameCount = 0;
        ArrayList<Integer> indexList = new ArrayList<>();
        // The column values are blanked and their positions collected here, then removed in a
        // second pass. This avoids changing the list while iterating over it.
        for (EntityColumn column : dataRow.getColumns()) {
            if (blobNameList.contains(column.getName())) {
                blobs.addColumn(column.clone());
                column.setValue("");
                indexList.add(index);
            } else if (rbNameList.contains(column.getName())) {
                // Fabricamos los BLOBs que se van a enviar.
                if ((column.getValue().length() > 0) && (FilesUtil.exists(column.getValue()))) {
                    DataBlob blob = new DataBlob();
                    try {
                        Log.d("Envío", "Fabricando blob...");
                        blob.make(column.getValue());
                        column.setValue(BlobManager.getBase64FromBlob(blob));
                        Log.d("Envío", "Blob fabricado.");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            index++;
        }

        // Eliminamos los blobs no obligatorios de los campos a enviar.
        for (Integer idx : indexList) {
            // Each earlier removal shifts later positions down by one. For example, indexes 2 and
            // 5 are removed as 2 and then 4.
            final int curIdx = idx - nameCount;
            dataRow.getColumns().remove(curIdx);
            nameCount++;
        }
        return blobs;
    }

    // Envía una lista de campos.
    private boolean sendDataBlobEntity(EntityVersion entity,
                                       EntityRow blobs,
                                       EntityRow row,
                                       EntityRow rowAll,
                                       boolean deleteRow,
                                       Boolean[] condition) {
        ArrayList<String> blobNameList = getNonRequiredBlobNames(entity);
        EntityVersion dentity = entity.clone();
        int sendCount = 0;
        int sentCount = 0;

        // Enviamos cada campo Blob.
        for (String field : blobNameList) {
            // The original file path is restored into the row after the send (unless the row is
            // deleted), so the local record keeps pointing at the file.
            String originalBlobValue = blobs.getColumnValue(field);

            // Each non-required blob is sent alone in a copy of the primary-key row, keeping each
            // request to one file.
            EntityRow currentRow = getBlobRowToSend(entity, row, blobs, field);

            // Si hay un campo que enviar con blob.
            if (currentRow != null &&
                    currentRow.getColumnValue(field) != null &&
                    currentRow.getColumnValue(field).length() > 0) {
                sendCount++;

                // Generamos una entidad temporal con el contenido necesario.
                dentity.getXmlDataSerialized().getEntity().getRows().clear();
                dentity.getXmlDataSerialized().getEntity().getRows().add(currentRow);
                dentity.getXmlRowState().clear();
                // Each blob request is marked as a modification of the existing server row.
                dentity.getXmlRowState().add("Modified");

                try {
                    // Enviamos campo Blob.
                    AMPLogManager.info("Envío de datos - Enviando blob... Campo: " + field);
                    EntityData responseBlobs = setDataEntity(dentity);

                    if (responseBlobs != null) {
                        sentCount++;
                        AMPLogManager.info("Envío de datos - Blob enviado.");
                        // Si se pide borrado ponemos los blobs vacíos sino se dejan con sus datos.
                        if (deleteRow) {
                            currentRow.setColumnValue(field, "");
                        } else {
                            currentRow.setColumnValue(field, originalBlobValue);
                        }
                        EntityRow rowResponse = responseBlobs.getXmlDataSerialized().getEntity().getRowAt(0);
                        concatRows(currentRow, rowResponse);

                        // Limpiamos cambios.
                        EntityManager.clearUpdateFields(currentRow);
                    } else {
                        currentRow.setColumnValue(field, originalBlobValue);
                        AMPLogManager.warn("Envío de datos - Blob - Error - Sin respuesta");
                    }
                } catch (Exception e) {
                    AMPLogManager.warn(Global.getStackTraceLog("Envío de datos - Blob - Error", e));
                    currentRow.setColumnValue(field, originalBlobValue);
                }
                // Actualizamos en local los cambios.
                concatRows(rowAll, currentRow);
            }
        }

        String format = "Envío de datos - Blobs a enviar: %d, Blobs enviados: %d";
        AMPLogManager.info(String.format(Locale.getDefault(),
                format,
                sendCount,
                sentCount));

        // With no blobs to send this is true, so a row with no file fields counts as fully sent
        // unless a field was left out for the channel.
        boolean allBlobsSent = (sendCount == sentCount);
        condition[0] = condition[0] && allBlobsSent;

        // Devolvemos true si se han enviado todos los blobs.
        return allBlobsSent;
    }

    // Obtiene una fila para enviar con sólo un blob.
    private EntityRow getBlobRowToSend(EntityVersion entity,
                                       EntityRow row,
                                       EntityRow blobs,
                                       String fieldName) {
        EntityRow currentRow = null;

        for (EntityColumn column : blobs.getColumns()) {
            if (fieldName.equals(column.getName())) {
                String value = column.getValue();
                // Returns null when the blob value is empty or the file is missing. The caller
                // then skips this field without counting it as attempted.
                if (value.length() > 0 && FilesUtil.exists(value)) {
                    currentRow = row.clone();
                    String fileName = value.substring(value.lastIndexOf('/') + 1);

                    String blobFileName = EntityManager.getBlobFileName(
                            entity.getIdentity().getString(),
                            entity.getColumnByName(column.getName()).getIdField().getString(),
                            fileName,
                            currentRow.getColumnValue("$PK"));

                    EntityColumn currentColumn = new EntityColumn(column.getName(), "");
                    try {
                        long originalSizeOfBlob = 0;
                        try {
                            originalSizeOfBlob = FilesUtil.getFileSize(value, FilesUtil.SIZE_KB);
                        } catch (Exception ignore) {}
                        AMPLogManager.info("Envío de datos - Fabricación de blob - Tamaño: " +
                                String.valueOf(originalSizeOfBlob));

                        // If encoding fails, the column is left empty, and the caller then treats
                        // this blob as having nothing to send.
                        currentColumn.setValue(BlobManager.getBase64FromFile(value, blobFileName));
                    } catch (Exception e) {
                        AMPLogManager.warn("Envío de datos - Fabricación de blob - Error: " +
                                getErrorMessage(e));
                    }
                    currentRow.addColumn(currentColumn);
                }
                break;
            }
        }
        return currentRow;
    }

    /**
     * Builds the key row, preferring the value from the response row over the sent row for each
     * primary-key field. If $PK is missing or empty, it is rebuilt from those key fields.
     */
    private EntityRow getPKsRow(EntityVersion schemaEntity, EntityRow sentRow, EntityRow responseRow) {
        // Generamos una fila con los PKs para actualizar los datos.
        EntityRow fieldsUpdateRow =
                new EntityRow(responseRow.getTableName(), responseRow.getRowId());
        for (FieldVersion field : schemaEntity.getColumns()) {
            if (field.isPK()) {
                String value = responseRow.getColumnValue(field.getName());
                if (value == null) {
                    final String svalue = sentRow.getColumnValue(field.getName());
                    if (svalue != null) {
                        fieldsUpdateRow.setColumnValue(field.getName(), svalue);
                    }
                } else {
                    fieldsUpdateRow.setColumnValue(field.getName(), value);
                }
            }
        }

        // Arreglamos el $PK.
        String pk = fieldsUpdateRow.getColumnValue("$PK");
        if (fieldsUpdateRow.getColumnValue("$PK") == null || pk.equals("")) {
            String pkValue = EntityManager.getPKValue(schemaEntity, fieldsUpdateRow);
            fieldsUpdateRow.addColumn("$PK", pkValue);
        }

        return fieldsUpdateRow;
    }

    // Copia los campos de una fila en otra.
    private void concatRows(EntityRow target, EntityRow source) {
        for (EntityColumn column : source.getColumns()) {
            target.setColumnValue(column.getName(), column.getValue());
        }
    }

    // Quitamos los campos BLOB de un registro.
    private void removeBlobFields(EntityVersion schemaEntity, EntityRow sendRow) {
        ArrayList<String> blobNameList = getRequiredBlobNames(schemaEntity);
        String[] blobArray = new String[blobNameList.size()];
        blobNameList.toArray(blobArray);

        removeFields(sendRow, blobArray);
    }

    // Elimina del registro los campos especificados.
    private void removeFields(EntityRow row, String[] fields) {
        for (String field : fields) {
            row.deleteColumn(field);
        }
    }

    private void clearFields(EntityRow row) {
        for (EntityColumn column : row.getColumns()) {
            column.setValue("");
        }
    }

    /**
     * Compares the sent values with what is stored now for that row id. Columns that differ are
     * removed from the row, and true is returned if any were removed. $ columns are never
     * compared.
     */
    private boolean deleteChangedFieldsFromRow(EntityRow row) {
        boolean fieldDeleted = false;

        DatabaseManager dataMgr = Global.getDatabaseManager(mContext);
        String columns = getConcatenatedColumnNames(row);
        String sql = String.format("select %s from %s where rowid=%d",
                columns,
                row.getTableName(),
                row.getRowId());

        // Obtenemos de la base de datos los valores de los campos enviados para compararlos con
        // la fila que se envía.
        HashMap<String, String>[] result = dataMgr.executeSelect(sql);
        if (result != null && result.length > 0) {
            // Por cada campo de la base de datos se mira si está contenido en la fila
            // y si su valor es distinto. En ese caso se borra de la fila.
            for (Map.Entry<String, String> column : result[0].entrySet()) {
                if (!column.getKey().startsWith("$")) {
                    String value = row.getColumnValue(column.getKey());
                    if (value != null && column.getValue() != null) {
                        if (!value.equals(column.getValue())) {
                            row.deleteColumn(column.getKey());
                            fieldDeleted = true;
                        }
                    }
                }
            }
        }
        return fieldDeleted;
    }

    /**
     * Column names are bracketed so names with special characters such as $ are valid in the
     * select list.
     */
    private String getConcatenatedColumnNames(EntityRow row) {
        StringBuilder name = new StringBuilder();
        for (EntityColumn column : row.getColumns()) {
            final String cname = "[" + column.getName() + "]";
            name.append(cname);
            name.append(",");
        }
        if (name.length() > 0) {
            name.deleteCharAt(name.length() - 1);
        }
        return name.toString();
    }

    /**
     * True when the row has at least one non-key, non-$ schema field, or when every schema field
     * present is key or internal. An empty schema gives true because zero equals zero.
     */
    private boolean checkIfCanSend(EntityRow row, ArrayList<FieldVersion> fields) {
        boolean canSend = false;
        int fieldCount = 0;

        if (row != null) {
            for (FieldVersion field : fields) {
                for (EntityColumn column : row.getColumns()) {
                    if (column.getName().equals(field.getName())) {
                        // Nos saltamos el PK.
                        if (field.isPK() || field.getName().startsWith("$")) {
                            fieldCount++;
                            break;
                        }
                        canSend = true;
                        break;
                    }
                }
                if (canSend == true) {
                    break;
                }
            }
        }

        // Only key or internal fields were matched for the whole schema.
        if (fieldCount == fields.size()) {
            canSend = true;
        }
        return canSend;
    }

    // Comprueba si la primera fila cumple los filtros por defecto de las aplicaciones.
    private boolean satisfyFilter(EntityVersion entity) {
        boolean applyFilter = false;

        DataSerialized xmlDataSerialized = entity.getXmlDataSerialized();
        if (xmlDataSerialized != null &&
                (entity.getXmlDataSerialized().getEntity() != null
                        && entity.getXmlDataSerialized().getEntity().getRows() != null
                        && entity.getXmlDataSerialized().getEntity().getRows().size() > 0)) {
            // Recuperamos todos los filtros.
            ArrayList<FilterGroup> filters = new ArrayList<>();
            ArrayList<ApplicationVersion> apps = ApplicationManager.getApplicationsListFromDisk();
            for (ApplicationVersion app : apps) {
                ApplicationVersion appVer =
                        ApplicationManager.loadAppFromDisk(app.getIdApplication().getValue().toString());
                if (appVer.getSchemaVersion() != null &&
                        appVer.getSchemaVersion().getDefinitionSchema() != null &&
                        appVer.getSchemaVersion().getDefinitionSchema().getPrincipal() != null &&
                        appVer.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity() != null &&
                        appVer.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity().getName().equals(entity.getName())) {
                    filters.add(appVer.getSchemaVersion().getDefinitionSchema().getPrincipal().getDefaultFilter());
                }
            }

            // Comprobamos la primera fila con los filtros.
            EntityRow row = entity.getXmlDataSerialized().getEntity().getRowAt(0);
            for (FilterGroup filtersGroup : filters) {
                for (Filter filter : filtersGroup.getFilters()) {
                    String fieldValue = row.getColumnValue(filter.getField());
                    String filterValue = filter.getValue().toString();

                    if (fieldValue != null) {
                        if (filter.getOperator().equals("Distinto")) {
                            applyFilter = !fieldValue.equals(filterValue);
                        } else if (filter.getOperator().equals("Igual")) {
                            applyFilter = fieldValue.equals(filterValue);
                        } else if (filter.getOperator().equals("LIKE")) {
                            applyFilter = fieldValue.contains(filterValue);
                        } else if (filter.getOperator().equals("Mayor")) {
                            applyFilter = (Double.parseDouble(fieldValue) > Double.parseDouble(filterValue));
                        } else if (filter.getOperator().equals("Mayor_Igual")) {
                            applyFilter = (Double.parseDouble(fieldValue) >= Double.parseDouble(filterValue));
                        } else if (filter.getOperator().equals("Menor")) {
                            applyFilter = (Double.parseDouble(fieldValue) < Double.parseDouble(filterValue));
                        } else if (filter.getOperator().equals("Menor_Igual")) {
                            applyFilter = (Double.parseDouble(fieldValue) <= Double.parseDouble(filterValue));
                        }
                        if (!applyFilter) {
                            break;
                        }
                    }
                }
                if (applyFilter) {
                    break;
                }
            }
        }
        return applyFilter;
    }

    private EntityData sendDataEntity(EntityVersion entity)
            throws SoapException, IOException, TokenException {
        return sendDataEntity(entity, null);
    }

    private EntityData sendDataEntity(EntityVersion entity, String operationId)
            throws SoapException, IOException, TokenException {
        // Duplicate-safe sending with an operation id is only used when the back office is at
        // least 1.14.2. Older back offices, or rows without an id, use the plain call.
        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION,
                "1.14.2")) {
            if (!TextUtils.isEmpty(operationId)) {
                // Intentamos enviar.
                try {
                    return setDataEntityOp(entity, operationId);
                } // Si hay error por envío duplicado devolvemos como que ha ido ok.
                catch (SoapException e) {
                    SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError(e);
                    int errorCode = error.getCode();
                    // The server reports a repeated operation with the original response inside
                    // the error message. That response is rebuilt so the row is finalized as if
                    // this send had succeeded.
                    if (errorCode == SoapExceptionHelper.ServiceErrorCode.OperationAlreadyDone.value) {
                        AMPLogManager.warn("Operación duplicada: " + operationId);

                        // Devolvemos la respuesta que debería haber llegado.
                        Serializer serializer = new Serializer();
                        serializer.fromXML(error.getMessage());

                        EntityData response = new EntityData();
                        response.deserialize(serializer.getPropertyList());
                        return response;
                    } else {
                        throw e;
                    }
                }
            }
        }
        return setDataEntity(entity);
    }

    private EntityData setDataEntity(EntityVersion entity)
            throws SoapException, IOException, TokenException {
        EntityData edata;
        // A null token means the default session is used. A token from syncSend credentials goes
        // through the web service manager.
        if (mToken.get() == null) {
            edata = ServiceManager.setDataEntityLang(entity, LanguageManager.getId());
        } else {
            WebServiceManager webMgr = Global.getWebServiceManager();
            edata = webMgr.setDataEntityLang(mToken.get(), entity, LanguageManager.getId());
        }
        return edata;
    }

    // Envía una entidad especificando el identificador de operación.
    private EntityData setDataEntityOp(EntityVersion entity, String operationId)
            throws SoapException, IOException, TokenException {
        EntityData edata;
        if (mToken.get() == null) {
            // From back office 1.14.5 the newer save call replaces the operation-id variant of
            // setDataEntityLang.
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION,
                    "1.14.5")) {
                edata = ServiceManager.saveEntityData(entity, LanguageManager.getId(), operationId);
            } else {
                edata = ServiceManager.setDataEntityLangOp(entity, LanguageManager.getId(), operationId);
            }
        } else {
            WebServiceManager webMgr = Global.getWebServiceManager();
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION,
                    "1.14.5")) {
                edata = webMgr.saveEntityData(mToken.get(), entity, LanguageManager.getId(), operationId);
            } else {
                edata = webMgr.setDataEntityLangOp(mToken.get(), entity, LanguageManager.getId(), operationId);
            }
        }
        return edata;
    }

    /**
     * Exact class matches are used, so subclasses of these exceptions keep their own message. If
     * there is no message, the class name is returned.
     */
    private String getErrorMessage(Exception e) {
        String message = e.getMessage();

        if (SoapExceptionHelper.isSoapException(e)) {
            SoapException soapException = (SoapException) e;
            message = SoapExceptionHelper.getError(soapException).getMessage();
        }
        else if (e.getClass().equals(SocketTimeoutException.class) ||
                e.getClass().equals(ConnectException.class)) {
            message = LanguageManager.getText("TimeoutError");
        }
        else if (e.getClass().equals(IOException.class) ||
                e.getClass().equals(FileNotFoundException.class) ||
                e.getClass().equals(UnknownHostException.class) ||
                e.getClass().equals(EOFException.class)) {
            message = LanguageManager.getText("EndpointNotFound");
        }
        else if (e.getClass().equals(SSLHandshakeException.class)) {
            message = LanguageManager.getText("SSLHandshakeError");
        }

        if (message == null) {
            message = e.getClass().getName();
        }
        return message;
    }

    private boolean isReadyToSend(EntityRow row) {
        DatabaseManager dataMgr = Global.getDatabaseManager(mContext);

        String query = "select rowid from %s where rowid=%d and [$ready_to_send]='true'";
        String sql = String.format(Locale.getDefault(),
                query,
                row.getTableName(),
                row.getRowId());
        return dataMgr.check(sql);
    }

    private synchronized void sendOnStartSend() {
        if (mListeners != null) {
            for (OnSendDataListener callback : mListeners) {
                callback.onStartSend();
            }
        }
    }

    private synchronized void sendOnStopSend() {
        if (mListeners != null) {
            for (OnSendDataListener callback : mListeners) {
                callback.onStopSend();
            }
        }
    }

    private synchronized void sendOnSendData() {
        if (mListeners != null) {
            for (OnSendDataListener callback : mListeners) {
                callback.onSendData();
            }
        }
    }

    private class SendDataThread extends Thread {
        boolean mReExecution = false;

        public SendDataThread() {
            super();
        }

        @Override
        public void run() {
            Log.d("SendDataThread", "Hilo de envío iniciado.");
            // mSending is true only while this thread is sending.
            mSending = true;

            // A reExecute call during a pass triggers another pass, so a sync request is never
            // lost while a send is running. Errors end the current pass but not the loop.
            do {
                mReExecution = false;

                try {
                    sendOnStartSend();
                    processEntitiesData();
                } catch (Exception e) {
                    String message;
                    message = Global.getStackTraceLog("Envío de datos - Error: " +
                            getErrorMessage(e), e);
                    AMPLogManager.warn(message);
                }
            } while (mReExecution);

            mSending = false;
            // Only this thread's own token is cleared here; a synchronous send keeps its token to
            // the thread that runs it.
            mToken.remove();

            sendOnStopSend();
            Log.d("SendDataThread", "Hilo de envío finalizado.");
        }

        public void reExecute() {
            mReExecution = true;
            Log.d("SendDataThread", "Re-ejecución del hilo");
        }
    }

    public interface OnSendDataListener {
        void onStartSend();
        void onStopSend();
        void onSendData();
    }

}
