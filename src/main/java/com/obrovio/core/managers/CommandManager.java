/*
 * Handles commands that arrive through device push notifications, each carrying a code, positional
 * parameters and optional extras, and routes them from dispatchCommand. Codes "100" and "101" are
 * handled internally: they send a named log file, or run a SQL query and send its rows as a
 * temporary SQLite file, through AMPLogManager.sendLogFiles. Every other code may first show a
 * status bar notification and run its action: finding an entity version for sync on a background
 * thread, refreshing the inbox, or deleting rows by primary key. It then fires a pushReceived
 * event in the JavaScript layer. Shared state comes from Global: the loaded application schema,
 * the session token and the database manager.
 */
package com.obrovio.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class CommandManager
{
	///region Class

    /**
     * The type Command codes.
     * Listado de códigos postibles de comandos, para ser manejados en los Push Notification de los dispositivos
     */
    public static class CommandCodes
	{
		/**
		 * Codes are matched against Command.getCode() with String.equals in dispatchCommand, so
		 * any code not listed here falls through as an external command that only fires the
		 * JavaScript event.
		 */
		public static String SIMPLE_PLUSH = 					"0";
		public static String ENTITY_SYNC = 						"1";
		public static String INBOX_UPDATE =			 			"2";

		public static String LOG_REQUEST = 						"100";
		public static String DATABASE_QUERY = 					"101";
		public static String DELETE =							"DEL";
	}

    /**
     * The type Simple command.
     * Comando genérico de nivel superior
     * Aqui se almacena el código del comando y los parámetros
     */
    public class Command
	{		
		/**
		 * The no-argument constructor sets this to an empty string, so it matches no code; the
		 * other constructors store whatever they receive.
		 */
		String code;
		/**
		 * Meaning depends on the code: entity version id for "1", message text for "0" and "2",
		 * log file name for "100", SQL text for "101", and the entity name followed by primary key
		 * values for "DEL".
		 */
		String[] parameters;
		/**
		 * May be null; only the "alert" and "body" keys are read, by
		 * showNoticeNotificationIfNecessary.
		 */
		HashMap<String, String> extras;

		/**
		 * Command is a non-static inner class, so each instance needs an enclosing CommandManager
		 * instance to be created.
		 */
		public Command()
		{
			code="";
		}
		
		public Command(String c, String[] prms)
		{
			code=c;
			parameters=prms;
		}
		
		public Command(String c, String[] prms, HashMap<String, String> extr)
		{
			code=c;
			parameters=prms;
			extras=extr;
		}

		public String getCode()
        {
			return code;
		}

		public void setCode(String code)
        {
			this.code = code;
		}

		public String[] getParameters()
        {
			return parameters;
		}

		public void setParameters(String[] parameters)
        {
			this.parameters = parameters;
		}

		public HashMap<String, String> getExtras()
		{
			return extras;
		}

		public void setExtras(HashMap<String, String> extras) {
			this.extras = extras;
		}
		
		
	}

	///endregion class

    //region Private methods

    /**
     * Sincronización de entidades
     * Parámetro 1: código de versión de la entidad que debe sincronizarse
     *
     * @param parameters the parameters
     */
    private static void entitySync(final String[] parameters)
    {
        // The array itself must be non-null because its length is read directly; an empty array
        // does nothing.
        if (parameters.length > 0) {
            // A non-numeric first parameter throws NumberFormatException here, which
            // dispatchCommand catches and logs; an unknown id returns null and ends the method.
            final EntityVersion entity = getEntity(Integer.parseInt(parameters[0]));
            if (entity == null)
                return;

            // The lookup below runs on its own thread, so exceptions thrown inside it are not
            // caught by dispatchCommand's try block.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Global.getDatabaseManager();
                    // The last sync date is keyed by application id and entity name; null means no
                    // date is recorded, so no FechaHora filter is added.
                    String lastSynchroDateForEntity = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(Global._App.getIdApplication().getValue()), entity.getName());

                    FilterGroup group = new FilterGroup();
                    if (lastSynchroDateForEntity != null) {
                        Filter fl = new Filter("FechaHora", lastSynchroDateForEntity, "Mayor");
                        group.getFilters().add(fl);
                    }

                    Filter notTempCreate = new Filter("TipoOperacion", "D", "Distinto");
                    group.getFilters().add(notTempCreate);
                }
            }).start();
        }
    }

    /**
     * Returns null until Global._App has a schema version with a definition schema loaded.
     */
    private static EntityVersion getEntity(int idEntityVersion) {
        if (Global._App != null
                && Global._App.getSchemaVersion() != null
                && Global._App.getSchemaVersion().getDefinitionSchema() != null
                && Global._App.getSchemaVersion().getDefinitionSchema() != null)
        {
            DefinitionSchema tempDef = Global._App.getSchemaVersion().getDefinitionSchema();
            // Search order is masters first, then the principal entity, then the principal's
            // children; the first match wins.
            if (tempDef.getMasters() != null) {
                for (EntityVersion entity : tempDef.getMasters()) {
                    // The int argument is boxed to Integer for this equals comparison.
                    if (entity.getIdEntityVersion().getValue().equals(idEntityVersion)) {
                        return entity;
                    }
                }
            }

            if (tempDef.getPrincipal() != null && tempDef.getPrincipal().getEntity().getIdEntityVersion().getValue().equals(idEntityVersion)) {
                return tempDef.getPrincipal().getEntity();
            }

            // When the principal does not match, the children search result is returned directly,
            // null if nothing is found.
            if(tempDef.getPrincipal() != null && tempDef.getPrincipal().getChildrens() != null) {
                return getEntityFromChildrens(idEntityVersion, tempDef.getPrincipal().getChildrens());
            }
        }

        return null;
    }

    /**
     * Depth-first search that checks each node before its descendants; for children [A(5) with
     * child B(7), C(7)], searching 7 returns B before reaching C.
     */
    private static EntityVersion getEntityFromChildrens(int idEntityVersion, ArrayList<EntityWork> childrens) {
        for(EntityWork possibleChildren : childrens) {
            if (possibleChildren.getEntity().getIdEntityVersion().getValue().equals(idEntityVersion)) {
                return possibleChildren.getEntity();
            } else {
                EntityVersion tempEntity = getEntityFromChildrens(idEntityVersion, possibleChildren.getChildrens());
                if (tempEntity != null) {
                    return tempEntity;
                }
            }
        }

        return null;
    }

    /**
     * Muestra un mensaje informativo
     * Parámetro 1: el texto del mensaje que se quiere mostrar
     *
     * @param parameters the parameters
     */
    private static void showNoticeNotification(Context ctx, String[] parameters) {
        // Title comes from the localized "NOTICE" text and the body from the first parameter; a
        // null or empty array shows nothing.
        if (parameters != null && parameters.length > 0) {
            String msgTitle = LanguageManager.getText("NOTICE");
            StatusBarNotificationManager.showNoticeNotification(ctx, msgTitle, parameters[0]);
        }
    }

    private static void showMessagingNotification(Context ctx, String[] parameters)
    {
        if (parameters != null && parameters.length > 0) {
            // A running process and a non-empty session token are needed to open the messaging
            // screen and download newer inbox messages; otherwise the notification opens the main
            // screen and nothing is downloaded.
            if (Global.checkIfProcessIsRunning(ctx) && Global._Token != null && Global._Token.getToken() != null && !Global._Token.getToken().equals("")) {
                StatusBarNotificationManager.showNotificationOpenMessaging(ctx, parameters[0]);
                // Downloading runs off the calling thread; its failures are only logged.
                new Thread(() -> {
                    try {
                        MessagingManager.downloadAndInsertNewerInboxMessages();
                    } catch (Exception exc) {
                        AMPLogManager.error("showMessagingNotification - " + exc.getMessage());
                    }
                }).start();
            } else
                StatusBarNotificationManager.showNotificationOpenMain(ctx, parameters[0]);

        } else
            AMPLogManager.warn("Comando de mensajería - Parámetros insuficientes: " + (parameters != null ? String.valueOf(parameters.length) : "0"));
    }

    /**
     * Permite enviar uno o varios ficheros de log
     * El método obtiene la lista de los ficheros que están almacenados
     * compara los nombres de esos ficheros con los que le llegaron en los parámetros
     * y si alguno de ellos coincide entonces lo envía
     *
     * @param ctx        the ctx
     * @param parameters the parameters
     */
    private static void sendLogFiles(Context ctx, String[] parameters) {
        // Only the first parameter is read, as an exact file name.
        if (parameters.length > 0) {
            String logName = parameters[0];

            File[] saved_log_files = AMPLogManager.getLogFilesFromNewerToOlder();

            if (saved_log_files == null || saved_log_files.length <= 0)
                return;
            else {
                File logFile = null;
                // Files come newest first, so if names repeated, the newest matching file would be
                // the one sent.
                for (File saved_log_file : saved_log_files) {
                    if (saved_log_file.getName().equals(logName)) {
                        logFile = saved_log_file;
                        break;
                    }
                }

                if (logFile != null) {
                    try
                    {
                        // Send failures are logged with a stack trace and not rethrown.
                        AMPLogManager.sendLogFiles(ctx, new File[]{logFile});
                    } catch (Exception exc) {
                        AMPLogManager.error(Global.getStackTraceLog("Envío de informe", exc));
                    }
                } else {
                    AMPLogManager.warn("Gestor de comandos push - Envío de informe, no existe el fichero: " + logName);
                    return;
                }
            }
        } else {
            AMPLogManager.warn("Gestor de comandos push - Envío de informe, no hay parámetros");
            return;
        }
    }

    /**
     * Any failure in steps 1 to 5, including an empty result, falls into the outer catch. That
     * catch writes the exception message to a text file and sends it, so the requester always
     * receives either the result database or the error text.
     */
    private static void sendDatabaseLog(Context ctx, String[] parameters) {
        if (parameters.length > 0) {
            try {
                String sqlQuery = parameters[0];
                DatabaseManager databaseManager = Global.getDatabaseManager();

                // 1. Ejecución de la consulta.
                HashMap<String, String>[] temp_result = null;
                try {
                    temp_result = databaseManager.executeSelect(sqlQuery);
                } catch (Exception exc) {
                    AMPLogManager.error("Gestor de comandos push - Envío de informe de base de datos: query");
                    throw exc;
                }

                // Throwing here sends "Zero results" as the error file instead of an empty
                // database.
                if (temp_result == null || temp_result.length <= 0)
                    throw new Exception("Zero results");

                // 2. Creación de un nombre temporal.
                String dbName = "temp_" + String.valueOf(System.currentTimeMillis()) + ".s3db";

                // 3. SQL CREATE TABLE...
                ArrayList<String> columnNames = new ArrayList<String>();
                // Columns come only from the first row's keys; a later row with a key not in that
                // row makes insertOrThrow fail and sends the error text.
                for (HashMap.Entry<String, String> column : temp_result[0].entrySet()) {
                    columnNames.add(column.getKey());
                }

                // Every column is typed TEXT and bracket-quoted; first-row keys {id, name} give
                // "CREATE TABLE RESULT_TABLE ([id] TEXT,[name] TEXT)", in HashMap iteration order.
                StringBuilder val = new StringBuilder("CREATE TABLE RESULT_TABLE (");
                for (String columnName : columnNames) {
                    val.append("[" + columnName + "]");
                    val.append(" TEXT,");
                }
                // Removes the trailing comma left by the loop; with no columns there is none to
                // remove and the list stays empty.
                if (val.toString().endsWith(","))
                    val.delete(val.length() - 1, val.length());

                val.append(")");

                String sqlTableCreation = val.toString();

                // 4. Creación de tabla e insercción de datos.
                SQLiteDatabase internalDatabase;
                try {
                    // The millisecond timestamp in the name keeps successive requests from reusing
                    // the same file in the app's database directory.
                    internalDatabase = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(dbName), null);
                    internalDatabase.execSQL(sqlTableCreation);

                    for (HashMap<String, String> row : temp_result) {
                        ContentValues contentValues = new ContentValues();
                        for (Map.Entry<String, String> entry : row.entrySet()) {
                            // Keys are bracket-wrapped so they match the quoted column names
                            // created above.
                            val = new StringBuilder("[" + entry.getKey() + "]");
                            contentValues.put(val.toString(), entry.getValue());
                        }
                        internalDatabase.insertOrThrow("RESULT_TABLE", null, contentValues);
                    }

                    // 5. Envío de la tabla creada...
                    AMPLogManager.sendLogFiles(ctx, new File[]{ctx.getDatabasePath(dbName)});
                } catch (Exception exc) {
                    // Rethrown so the outer catch sends the error file; the finally block still
                    // deletes the temporary database first.
                    throw exc;
                }
                //  b. Eliminación de la copia temporal.
                finally {
                    // Runs after sending or on failure, so the temporary database never stays on
                    // the device.
                    ctx.deleteDatabase(dbName);
                }
            } catch (Exception exc) {
                try {
                    // 3.a. Creación de un fichero de texto temporal con el contenido del mensaje de error.
                    String dbName = "temp_" + String.valueOf(System.currentTimeMillis()) + ".txt";
                    FileOutputStream stream = ctx.openFileOutput(dbName, Context.MODE_PRIVATE);
                    OutputStreamWriter osw = new OutputStreamWriter(stream);
                    BufferedWriter bw = new BufferedWriter(osw);

                    // String.valueOf turns a null message into the text "null" rather than
                    // failing.
                    bw.write(String.valueOf(exc.getMessage()));

                    bw.flush();
                    bw.close();
                    stream.flush();
                    stream.close();

                    // 3.b. Recuperación del fichero creado.
                    File tempFile = ctx.getFileStreamPath(dbName);

                    try {
                        // 3.c. Envío del fichero de error...
                        AMPLogManager.sendLogFiles(ctx, new File[]{tempFile});
                    } catch (Exception e) {
                        AMPLogManager.error(Global.getStackTraceLog("Gestor de comandos push - Envío de informe de base de datos", exc));
                    } finally {
                        // 3.d. ... y eliminación del fichero temporal creado.
                        tempFile.delete();
                    }

                } catch (IOException e) {
                    AMPLogManager.error(Global.getStackTraceLog("Gestor de comandos push - Envío de informe de base de datos", exc));
                }
            }
        } else {
            // Without parameters nothing is sent, not even an error file; only a warning is
            // logged.
            AMPLogManager.warn("Gestor de comandos push - Envío de informe de base de datos, no hay parámetros");
            return;
        }
    }

    private static void deleteEntityData(Context ctx, String[] parameters) {
        // Needs at least two parameters, the entity name and one primary key value.
        if (parameters != null && parameters.length > 1) {
            String entityName = parameters[0];
            // For ["Order", "a", "b'c"] this yields "'a','b''c'".
            String pksValues = getInPkValues(parameters);

            AMPLogManager.info(String.format("Comando DEL - Entidad: %s PKs: %s", entityName, pksValues));
            // The entity name is used as the table and the values go into "[$PK] IN (...)"; the
            // returned count is then logged.
            Integer deletedItemsCount = Global.getDatabaseManager(ctx).delete(entityName, String.format("[$PK] IN (%s)", pksValues));
            AMPLogManager.info(String.format("Comando DEL - Borrados %d registros", deletedItemsCount));
        } else {
            AMPLogManager.error("Comando DEL - Parámetros insuficientes");
        }
    }
    //endregion Private methods

    //region Private helpers

    /**
     * Construye la lista de PKs entre comillas (a partir del segundo parámetro) para la cláusula IN del comando DEL
     */
    private static String getInPkValues(String[] parameters) {
        StringBuilder toReturn = new StringBuilder();
        // Starts at index 1 to skip the entity name and puts a comma before every value after the
        // first.
        for (int i = 1; i < parameters.length; i++) {
            if (i > 1)
                toReturn.append(",");

            // Doubling each single quote keeps a value inside its SQL string literal.
            toReturn.append("'" + parameters[i].replace("'", "''") + "'");
        }

        return toReturn.toString();
    }

    private static void showNoticeNotificationIfNecessary(Context context, CommandManager.Command simpleCommand) {
        // Both keys must exist and be non-empty; otherwise no notice is shown and the command's
        // action still runs.
        if (simpleCommand.getExtras() != null
                && simpleCommand.getExtras().containsKey("alert")
                && simpleCommand.getExtras().containsKey("body")) {
            String alert = simpleCommand.getExtras().get("alert");
            String body = simpleCommand.getExtras().get("body");

            if (TextUtils.isEmpty(alert) || TextUtils.isEmpty(body))
                return;

            StatusBarNotificationManager.showNoticeNotification(context, alert, body);
        }
    }

    private static boolean checkIsInternal(Command command) {
        // Internal codes are handled by the log senders and never fire the JavaScript event.
        return command.getCode().equals(CommandCodes.LOG_REQUEST) || command.getCode().equals(CommandCodes.DATABASE_QUERY);
    }

    /**
     * Fires the pushReceived event in the javascript layer.
     */
    private static void sendJsPushEvent(Context ctx, Command command) {
        // The command's JSON is embedded directly as the value of the command property in the
        // event detail object.
        String js = "cordova.fireDocumentEvent('pushReceived', {command:" + JsonHelper.toJson(command) + "})";
        Global.executeJs(ctx, js);
    }
    //endregion Private helpers

    /**
     * Despacha el comando recibido
     *
     * @param ctx     the ctx
     * @param command the command
     */
    public static void dispatchCommand(Context ctx, CommandManager.Command command) {
        //region try - Procesamiento del resto de comandos.
        try {
            // Internal and external codes are split first so that only external ones reach
            // sendJsPushEvent.
            if (checkIsInternal(command)) {
                if (command.getCode().equals(CommandCodes.LOG_REQUEST)) {
                    sendLogFiles(ctx, command.getParameters());
                } else if (command.getCode().equals(CommandCodes.DATABASE_QUERY)) {
                    sendDatabaseLog(ctx, command.getParameters());
                }
            } else {
                // Externals
                if (command.getCode().equals(CommandCodes.SIMPLE_PLUSH)) {
                    showNoticeNotification(ctx, command.getParameters());
                } else if (command.getCode().equals(CommandCodes.ENTITY_SYNC)) {
                    showNoticeNotificationIfNecessary(ctx, command);
                    entitySync(command.getParameters());
                } else if (command.getCode().equals(CommandCodes.INBOX_UPDATE)) {
                    showMessagingNotification(ctx, command.getParameters());
                } else if (command.getCode().equals(CommandCodes.DELETE)) {
                    showNoticeNotificationIfNecessary(ctx, command);
                    deleteEntityData(ctx, command.getParameters());
                }

                // Runs for every external code, including unrecognized ones, but is skipped when
                // the handler above throws.
                sendJsPushEvent(ctx, command);
            }
        } catch (Exception exc) {
            // Errors are logged with the command code and not rethrown, so a failing command does
            // not reach the caller.
            AMPLogManager.error(String.format("Comando %s - Error: %s", command.getCode(), exc.getMessage()));
        }
        //endregion try
    }
}
