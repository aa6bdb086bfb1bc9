package com.obrovio.core.managers;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datos de una etiqueta NFC leída (id, tecnologías y registros NDEF) como objeto JSON.
 */
public class NfcManager {

    public static JSONObject getNfcData(Intent intent) {
        JSONObject data = new JSONObject();
        try {
            data.put("action", intent.getAction());
            // A missing extra gives an empty string rather than null.
            data.put("id", toHex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));

            JSONArray techs = new JSONArray();
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                for (String tech : tag.getTechList()) {
                    techs.put(tech);
                }
            }
            data.put("techs", techs);

            JSONArray records = new JSONArray();
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null) {
                for (Parcelable message : messages) {
                    // Every record of every message goes into one flat list, in order.
                    for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                        JSONObject r = new JSONObject();
                        r.put("tnf", record.getTnf());
                        // The type is decoded as UTF-8 text, while id and payload stay hex.
                        r.put("type", new String(record.getType(), "UTF-8"));
                        r.put("id", toHex(record.getId()));
                        r.put("payload", toHex(record.getPayload()));
                        records.put(r);
                    }
                }
            }
            data.put("ndef", records);
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            AMPLogManager.error("NFC - " + e.getMessage());
        }
        return data;
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a byte prints its unsigned value, so -1 gives "FF". Bytes {0x04, 0xA1} give
            // "04A1".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
