/*
 * Drives each ThermalPrinter method through the same androidBridge message path the web page uses,
 * against Robolectric's shadow Bluetooth adapter. JUnit runs the inherited startApp before
 * bondPrinters, so the app and bridge exist before the adapter is enabled and two devices are
 * bonded. Tests grant runtime permissions on the application shadow only where a case needs them.
 * They read each answer as the JSON the bridge passes to fromNative, checking the success flag,
 * the returned data or the exact error message text. Connect and print cases reach the plugin's
 * socket through the shadow device to inject failures and read what was sent.
 */
package com.pririnix.printer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import com.pririnix.kasir.BridgeTestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class ThermalPrinterPluginTest extends BridgeTestSupport {
    /**
     * Prefix of an options object in the relaxed syntax org.json accepts, with an unquoted key and
     * single quotes; callers close it with } or add fields before the brace.
     */
    private static final String PRINTER = "{address:'00:11:22:33:44:55'";
    private ShadowBluetoothAdapter adapter;

    @Before
    public void bondPrinters() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        BluetoothDevice named = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(named).setName("RPP02N");
        // The second device has no name set, which listPairedDevices reports as "(no name)".
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(named, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"))));
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * The whole answer is the failure message, so a wrong success flag shows what actually came
     * back.
     */
    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    /** Robolectric hands the same RFCOMM socket to every connect. */
    private static ShadowBluetoothSocket printerSocket() throws IOException {
        // The same address and the plugin's SPP UUID reach the socket the plugin connects through,
        // so tests can set its connect exception or read its output sink.
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        return shadowOf(printer.createRfcommSocketToServiceRecord(BtClassicTransport.Companion.getSPP_UUID()));
    }

    @Test
    public void isBluetoothAvailableFollowsTheAdapter() throws Exception {
        JSONObject on = call("isBluetoothAvailable", "{}").getJSONObject("data");
        assertTrue(on.getBoolean("available") && on.getBoolean("enabled"));
        adapter.setEnabled(false);
        JSONObject off = call("isBluetoothAvailable", "{}").getJSONObject("data");
        assertTrue(off.getBoolean("available") && !off.getBoolean("enabled"));
        // With support off, available is false whatever enabled state was set above.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(call("isBluetoothAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void permissionsAreCheckedAndRequestedForTheRunningSdk() throws Exception {
        // Only location is granted, and the missing list still names exactly CONNECT then SCAN, as
        // a JSON array string.
        grant(ACCESS_FINE_LOCATION);
        JSONObject none = call("checkPermissions", "{}").getJSONObject("data");
        assertFalse(none.getBoolean("granted"));
        assertEquals("[\"" + BLUETOOTH_CONNECT + "\",\"" + BLUETOOTH_SCAN + "\"]", none.getString("missing"));

        // The system dialog opens for the bluetooth alias; the user grants CONNECT only.
        String request = post("requestPermissions", "{}");
        // requestPermissions answers only after the dialog completes, so this polls up to about
        // ten seconds (1000 × 10 ms) until the activity records the request.
        for (int i = 0; i < 1000 && shadowOf(activity).getLastRequestedPermission() == null; i++) Thread.sleep(10);
        PermissionsRequest dialog = shadowOf(activity).getLastRequestedPermission();
        Set<String> asked = new HashSet<>(Arrays.asList(dialog.requestedPermissions));
        assertEquals(new HashSet<>(Arrays.asList(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)), asked);
        // Granting CONNECT on the shadow and building results in the dialog's own order keeps both
        // views consistent; for the order [SCAN, CONNECT] the results are [DENIED, GRANTED].
        grant(BLUETOOTH_CONNECT);
        int[] results = new int[2];
        for (int i = 0; i < 2; i++) {
            results[i] = dialog.requestedPermissions[i].equals(BLUETOOTH_CONNECT) ? PERMISSION_GRANTED : PERMISSION_DENIED;
        }
        // Delivering the result to the activity completes the call posted above, whose answer then
        // lists only SCAN as missing.
        activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, results);
        JSONObject partial = answer(request).getJSONObject("data");
        assertFalse(partial.getBoolean("granted"));
        assertEquals("[\"" + BLUETOOTH_SCAN + "\"]", partial.getString("missing"));

        grant(BLUETOOTH_SCAN);
        assertTrue(call("checkPermissions", "{}").getJSONObject("data").getBoolean("granted"));
        assertTrue(call("requestPermissions", "{}").getJSONObject("data").getBoolean("granted"));
        // With everything already granted, requestPermissions answers granted without opening a
        // new dialog, so the last recorded request is still the earlier one.
        assertSame(dialog, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void listPairedDevicesReturnsBondedPrinters() throws Exception {
        // Listing before any grant is rejected with the permission message.
        assertRejected("Permission Bluetooth belum di-grant. Panggil requestPermissions() dulu.", call("listPairedDevices", "{}"));
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        Set<String> devices = new HashSet<>();
        JSONObject list = call("listPairedDevices", "{}").getJSONObject("data");
        for (int i = 0; i < list.getJSONArray("devices").length(); i++) {
            JSONObject device = list.getJSONArray("devices").getJSONObject(i);
            devices.add(device.getString("name") + " " + device.getString("address") + " "
                + device.getBoolean("bonded") + " " + device.getString("transport"));
        }
        // A set is compared because the bonded devices come from a HashSet with no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("RPP02N 00:11:22:33:44:55 true classic",
            "(no name) 00:11:22:33:44:66 true classic")), devices);

        adapter.setEnabled(false);
        // The disabled and unsupported adapter states each give their own rejection, checked with
        // permissions already granted.
        assertRejected("Bluetooth dimatikan. Hidupkan dulu di Settings.", call("listPairedDevices", "{}"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertRejected("Bluetooth tidak didukung di device ini.", call("listPairedDevices", "{}"));
    }

    @Test
    public void connectIsConnectedAndDisconnect() throws Exception {
        // A missing address is rejected even before permissions are granted, while a present
        // address without permissions fails on permissions.
        assertRejected("address required", call("connect", "{}"));
        assertRejected("Permission Bluetooth belum di-grant.", call("connect", PRINTER + "}"));
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        assertRejected("Transport 'ble' belum didukung di versi ini.", call("connect", PRINTER + ",transport:'ble'}"));
        assertRejected("Unknown transport: wifi", call("connect", PRINTER + ",transport:'wifi'}"));
        // An invalid address fails in the connect attempt itself, and that exception's message is
        // appended to the connect-failure prefix.
        assertRejected("Gagal connect: nope is not a valid Bluetooth address", call("connect", "{address:'nope'}"));

        assertTrue(call("connect", PRINTER + "}").getBoolean("success"));
        assertTrue(call("isConnected", "{}").getJSONObject("data").getBoolean("connected"));
        call("disconnect", "{}");
        assertFalse(call("isConnected", "{}").getJSONObject("data").getBoolean("connected"));

        // Because every connect gets this same socket, its connect exception makes the next
        // connect fail with "read failed" in the error and leaves isConnected false.
        printerSocket().setConnectException(new IOException("read failed"));
        assertRejected("Gagal connect: read failed", call("connect", PRINTER + "}"));
        assertFalse(call("isConnected", "{}").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void printSendsTheWholeReceiptInOrder() throws Exception {
        byte[] receipt = new byte[600];
        // Each value repeats three times (0,0,0,1,1,1 … 199), so any dropped, duplicated or
        // reordered span changes the array compared at the end.
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) (i / 3);
        String print = "{bytesBase64:'" + Base64.encodeToString(receipt, Base64.NO_WRAP) + "'}";
        // Printing before connect is rejected with the not-connected message, even without
        // permissions.
        assertRejected("Belum connect ke printer. Panggil connect() dulu.", call("print", print));

        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        call("connect", PRINTER + "}");
        assertRejected("bytesBase64 required", call("print", "{}"));
        // A malformed payload fails while sending, with the decoder's message appended to the
        // send-failure prefix.
        assertRejected("Gagal kirim ke printer: bad base-64", call("print", "{bytesBase64:'not base64!'}"));
        assertTrue(call("print", print).getBoolean("success"));
        InputStream printer = printerSocket().getOutputStreamSink();
        // The sink holds everything written to the socket's output, and available() sizes the
        // buffer to all of it, so missing or extra bytes fail the comparison.
        byte[] received = new byte[printer.available()];
        printer.read(received);
        assertArrayEquals(receipt, received);
    }
}
