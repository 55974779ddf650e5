/*
 * Keeps a single Serial Port Profile link to one Bluetooth device and pushes raw bytes down it.
 * connect() must succeed before write(), because only connect() sets the output stream that
 * write() needs. close() clears both fields, so a later connect() starts fresh.
 */
package com.pririnix.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import java.io.OutputStream
import java.util.UUID

class BtClassicTransport(private val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null
    private var outStream: OutputStream? = null

    companion object {
        // Standard Bluetooth Serial Port Profile UUID
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Returns false before connect() and after close(), because the socket is null then.
     */
    fun isConnected(): Boolean = socket?.isConnected == true

    @SuppressLint("MissingPermission")
    fun connect() {
        val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            // Stopping discovery before the blocking connect; a SecurityException from lacking
            // scan permission is swallowed so the connect attempt still goes ahead.
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        } catch (_: SecurityException) {}
        // Blocks until the link is up or throws; on failure the socket is closed and socket and
        // outStream stay null.
        try {
            sock.connect() // block; harus dipanggil di background thread oleh caller
        } catch (e: Exception) {
            try { sock.close() } catch (_: Exception) {}
            throw e
        }
        socket = sock
        outStream = sock.outputStream
    }

    /**
     * Sends the bytes in slices of chunkSize, flushing each one and pausing delayMs between slices
     * but not after the last. For example, 600 bytes with the defaults go out as 256, 256 and 88
     * bytes with two 20 ms pauses; an empty array writes nothing.
     */
    fun write(bytes: ByteArray, chunkSize: Int = 256, delayMs: Long = 20L) {
        val out = outStream ?: throw IllegalStateException("Socket not connected")
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(offset + chunkSize, bytes.size)
            out.write(bytes, offset, end - offset)
            out.flush()
            offset = end
            if (offset < bytes.size && delayMs > 0) {
                try { Thread.sleep(delayMs) } catch (_: InterruptedException) {}
            }
        }
    }

    /**
     * Each close is guarded on its own, so a failure closing the stream still closes the socket.
     */
    fun close() {
        try { outStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outStream = null
        socket = null
    }
}
