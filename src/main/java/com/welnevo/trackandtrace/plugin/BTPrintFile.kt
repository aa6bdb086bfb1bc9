package com.welnevo.trackandtrace.plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth Classic (SPP) connection to a printer. [state] follows BluetoothChatService:
 * 0 none, 1 listen (here: the connection failed), 2 connecting, 3 connected.
 */
class BTPrintFile(private val context: Context) {

    companion object {
        const val STATE_NONE = 0
        const val STATE_LISTEN = 1
        const val STATE_CONNECTING = 2
        const val STATE_CONNECTED = 3

        private const val TAG = "BTPrintFile"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Written by the connect thread and read by callers on other threads, hence volatile.
     */
    @Volatile
    var state = STATE_NONE
        private set

    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    /**
     * Connects to [device] on a background thread; [state] is 2 on return, then 3 once connected
     * or 1 if the connection failed.
     */
    @Synchronized
    fun connect(device: BluetoothDevice) {
        // Closes any previous socket first, so there is at most one connection.
        stop()
        state = STATE_CONNECTING
        // connect returns at once; callers follow the outcome through state.
        Thread {
            try {
                // Discovery slows the connection down
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.cancelDiscovery()
                val btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Stored before connect() so stop() can close it and end a blocking connect.
                socket = btSocket
                btSocket.connect()
                outputStream = btSocket.outputStream
                state = STATE_CONNECTED
            } catch (e: Exception) {
                Log.e(TAG, "Connection failed", e)
                closeSocket()
                state = STATE_LISTEN
            }
        }.start()
    }

    /** Sends [buffer] to the printer; returns once it is written. */
    fun write(buffer: ByteArray) {
        // Throws IOException when no stream is open, e.g. before the connect thread finishes or
        // after a failed connect.
        val out = outputStream ?: throw IOException("Not connected")
        out.write(buffer)
        out.flush()
    }

    /** Sends [text] one byte per character. */
    fun write(text: String) {
        // Characters 0-255 map to the same byte; any higher character is sent as '?'.
        write(text.toByteArray(Charsets.ISO_8859_1))
    }

    /** Closes the connection. */
    @Synchronized
    fun stop() {
        closeSocket()
        state = STATE_NONE
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Close failed", e)
        }
        // Cleared even if close failed, so write then reports "Not connected".
        socket = null
        outputStream = null
    }
}
