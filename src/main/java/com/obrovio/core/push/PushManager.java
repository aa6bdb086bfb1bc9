package com.obrovio.core.push;

public class PushManager {

    /**
     * Identificador del remitente de las notificaciones push (ajuste pushSenderId).
     */
    public static String SENDER_ID;
}
