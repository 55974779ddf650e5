/*
 * A Capacitor plugin named ThermalPrinter that lets web code check for Bluetooth, get permissions,
 * list bonded devices and send print data over classic Bluetooth. It holds at most one
 * BtClassicTransport in classicTransport. connect replaces that transport, disconnect clears it,
 * and print and isConnected read it. print rejects unless a connect has succeeded. From API 31 (S)
 * it needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN, and below that only fine location.
 */
package com.pririnix.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * The two aliases hold the same permission sets that requiredPermissions returns for each side of
 * the version split.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN]
        ),
        Permission(
            alias = "bluetoothLegacy",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        )
    ]
)
class ThermalPrinterPlugin : Plugin() {

    private var classicTransport: BtClassicTransport? = null

    /**
     * A null result means the device has no Bluetooth service or adapter, and callers treat it as
     * unsupported.
     */
    private fun bluetoothAdapter(): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * An empty result means every permission is granted. For example, on API 31+ with only
     * BLUETOOTH_CONNECT granted, the result is [BLUETOOTH_SCAN].
     */
    private fun missingPermissions(): List<String> {
        return requiredPermissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    // ----- Availability -----

    @PluginMethod
    fun isBluetoothAvailable(call: PluginCall) {
        val adapter = bluetoothAdapter()
        val ret = JSObject()
        ret.put("available", adapter != null)
        // "available" and "enabled" are reported separately, and "enabled" is false when there is
        // no adapter.
        ret.put("enabled", adapter?.isEnabled == true)
        call.resolve(ret)
    }

    // ----- Permissions -----

    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        val missing = missingPermissions()
        val ret = JSObject()
        ret.put("granted", missing.isEmpty())
        // The "missing" key is present only when at least one permission is not granted.
        if (missing.isNotEmpty()) {
            val arr = JSArray()
            missing.forEach { arr.put(it) }
            ret.put("missing", arr)
        }
        call.resolve(ret)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        val missing = missingPermissions()
        // Resolves at once without showing a system prompt when nothing is missing.
        if (missing.isEmpty()) {
            val ret = JSObject()
            ret.put("granted", true)
            call.resolve(ret)
            return
        }
        // This version check must match requiredPermissions, so that the prompt asks for the same
        // permissions that missingPermissions checks.
        val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else "bluetoothLegacy"
        // The string must match the name of permsCallback, which receives the call once the user
        // answers.
        requestPermissionForAlias(alias, call, "permsCallback")
    }

    @PermissionCallback
    private fun permsCallback(call: PluginCall) {
        // Checks the real grants again after the prompt and answers in the same shape as
        // checkPermissions.
        val missing = missingPermissions()
        val ret = JSObject()
        ret.put("granted", missing.isEmpty())
        if (missing.isNotEmpty()) {
            val arr = JSArray()
            missing.forEach { arr.put(it) }
            ret.put("missing", arr)
        }
        call.resolve(ret)
    }

    // ----- Discovery -----

    @SuppressLint("MissingPermission")
    @PluginMethod
    fun listPairedDevices(call: PluginCall) {
        val adapter = bluetoothAdapter()
        if (adapter == null) {
            call.reject("Bluetooth tidak didukung di device ini.")
            return
        }
        if (!adapter.isEnabled) {
            call.reject("Bluetooth dimatikan. Hidupkan dulu di Settings.")
            return
        }
        // The checks run in order (adapter present, then enabled, then permissions), so the first
        // failing condition decides the rejection message.
        if (missingPermissions().isNotEmpty()) {
            call.reject("Permission Bluetooth belum di-grant. Panggil requestPermissions() dulu.")
            return
        }
        val arr = JSArray()
        try {
            // Reads only already-bonded devices, with no scan. Every entry is marked bonded and
            // classic, and a null name becomes "(no name)".
            adapter.bondedDevices.forEach { dev ->
                val obj = JSObject()
                obj.put("name", dev.name ?: "(no name)")
                obj.put("address", dev.address)
                obj.put("bonded", true)
                obj.put("transport", "classic")
                arr.put(obj)
            }
        } catch (se: SecurityException) {
            call.reject("SecurityException saat list paired: ${se.message}")
            return
        }
        val ret = JSObject()
        ret.put("devices", arr)
        call.resolve(ret)
    }

    // ----- Connection lifecycle -----

    @SuppressLint("MissingPermission")
    @PluginMethod
    fun connect(call: PluginCall) {
        val address = call.getString("address") ?: run {
            call.reject("address required")
            return
        }
        // The transport defaults to "classic" when the caller omits it.
        val transport = call.getString("transport", "classic")
        if (missingPermissions().isNotEmpty()) {
            call.reject("Permission Bluetooth belum di-grant.")
            return
        }

        // Disconnect existing socket if any
        classicTransport?.close()
        classicTransport = null

        when (transport) {
            "ble", "usb" -> {
                // BLE dan USB belum diimplementasikan
                call.reject("Transport '$transport' belum didukung di versi ini.")
            }
            "classic" -> {
                val adapter = bluetoothAdapter()
                if (adapter == null) {
                    call.reject("Bluetooth not supported")
                    return
                }
                try {
                    // A malformed address makes getRemoteDevice throw IllegalArgumentException,
                    // which the catch below turns into a rejection.
                    val device = adapter.getRemoteDevice(address)
                    val t = BtClassicTransport(device)
                    // Blocks the calling thread until the link is up or fails; classicTransport is
                    // assigned only after success.
                    t.connect()
                    classicTransport = t
                    call.resolve()
                } catch (e: Exception) {
                    call.reject("Gagal connect: ${e.message}", e)
                }
            }
            else -> call.reject("Unknown transport: $transport")
        }
    }

    @PluginMethod
    fun isConnected(call: PluginCall) {
        val ret = JSObject()
        // Reports false when there is no transport or its socket is not connected.
        ret.put("connected", classicTransport?.isConnected() == true)
        call.resolve(ret)
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        classicTransport?.close()
        classicTransport = null
        call.resolve()
    }

    // ----- Print -----

    @PluginMethod
    fun print(call: PluginCall) {
        val b64 = call.getString("bytesBase64") ?: run {
            call.reject("bytesBase64 required")
            return
        }
        val transport = classicTransport
        // Requires both a stored transport and a live socket before any decoding.
        if (transport == null || !transport.isConnected()) {
            call.reject("Belum connect ke printer. Panggil connect() dulu.")
            return
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, and write I/O errors are also caught
            // below. The bytes go out with write's defaults of 256-byte chunks and 20 ms pauses.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            transport.write(bytes)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Gagal kirim ke printer: ${e.message}", e)
        }
    }
}
