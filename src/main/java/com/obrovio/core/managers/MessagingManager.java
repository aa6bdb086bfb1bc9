package com.obrovio.core.managers;

import com.obrovio.core.activities.messaging.MessageWithCategoryItem;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;

import java.util.ArrayList;

/**
 * Mensajes de la bandeja de entrada: descarga del servidor y tablas _Messages / _MessageCategories.
 */
public class MessagingManager {

    /**
     * Descarga los mensajes más recientes que el último almacenado y los guarda con sus categorías.
     */
    public static void downloadAndInsertNewerInboxMessages() throws Exception {
        DatabaseManager dbm = Global.getDatabaseManager();
        // The last stored id is read before downloading, so only messages newer than it are
        // fetched and inserted.
        dbm.insertMessages(ServiceManager.getNewerInboxMessages(dbm.getLastMessageId()));
    }

    /**
     * Una página de mensajes, del más reciente al más antiguo, con el color de su categoría.
     */
    public static MessageWithCategoryItem[] getMessages(int skip, int limit) {
        DatabaseManager dbm = Global.getDatabaseManager();
        ArrayList<Message> messages = dbm.getMessages(skip, limit);
        MessageWithCategoryItem[] items = new MessageWithCategoryItem[messages.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = new MessageWithCategoryItem(messages.get(i), dbm.getMessageCategoryColor(messages.get(i).getIdCategory()));
        return items;
    }

    /**
     * Marca el mensaje como descargado y lo devuelve actualizado.
     */
    public static Message setMessageDownloaded(long id) {
        DatabaseManager dbm = Global.getDatabaseManager();
        // The flag is written first and the message is then re-read, so the returned message
        // carries the downloaded state.
        dbm.setMessageDownloaded(id);
        return dbm.getMessage(id);
    }

    public static void deleteMessage(long id) {
        Global.getDatabaseManager().deleteMessage(id);
    }
}
