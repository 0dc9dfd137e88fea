/*
 * Tests connecting a reader over USB with Robolectric's UsbManager shadow: a reader without
 * permission gets a permission request and connects once the granted answer comes back, drops to
 * not connected on detach while the open connection stays, and reconnects on attach; a device with
 * another vendor id is left alone. device builds a UsbDevice shaped like the reader for a given
 * vendor id, and permissionRequest finds the SDK's permission PendingIntent only if the code under
 * test has already created it.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class UsbTest extends SdkTestBase {
    /**
     * Must match the action of the SDK's permission request, or permissionRequest never finds it.
     */
    private static final String ACTION_USB_PERMISSION = "com.nordalio.UsbSerial.USB_PERMISSION";

    /** A USB device with one interface: an interrupt IN and an interrupt OUT endpoint, as the reader has. */
    private static UsbDevice device(int vendorId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The device path ends in the vendor id's last digit, so the two devices in one test (1234
        // and 9491) get different names, which is what UsbManager keys its device list by.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + vendorId % 10, vendorId, 1, 0, 0, 0, "NordaLio", "Reader", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    private UsbManager usbManager;

    private Ugi createWithActivity() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        usbManager = app.getSystemService(UsbManager.class);
        return ugi;
    }

    private PendingIntent permissionRequest() {
        // FLAG_NO_CREATE returns null instead of creating the intent, so a non-null result shows
        // the SDK has already asked for permission.
        return PendingIntent.getBroadcast(app, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE);
    }

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Test
    public void readerOnUsbIsAskedPermissionForOpenedAndConnectedUntilDetached() throws Exception {
        Ugi ugi = createWithActivity();
        List<Ugi.ConnectionStates> states = new ArrayList<>();
        ugi.addConnectionStateListener(states::add);
        UsbDevice reader = device(9491);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
        ugi.openConnection();
        idle(300);
        // Without permission the connection state does not move, not even to CONNECTING, until the
        // user answers.
        assertTrue(states.isEmpty());
        PendingIntent request = permissionRequest();
        assertNotNull(request);

        // the user grants it: the system sends the request back with the answer
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitUntil(ugi::isConnected);
        assertEquals(List.of(Ugi.ConnectionStates.CONNECTING, Ugi.ConnectionStates.CONNECTED), states);
        assertTrue(ugi.getReaderSerialNumber() > 0);

        shadowOf(usbManager).removeUsbDevice(reader);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, reader);
        waitUntil(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
        // The detach ends the connection but not the open connection request, so the next attach
        // reconnects without calling openConnection again.
        assertTrue(ugi.isInOpenConnection());

        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader);
        waitUntil(ugi::isConnected);
    }

    @Test
    public void aPermittedReaderConnectsAtOnceAndOtherDevicesAreLeftAlone() {
        Ugi ugi = createWithActivity();
        UsbDevice other = device(1234), reader = device(9491);
        shadowOf(usbManager).addOrUpdateUsbDevice(other, false);
        ugi.openConnection();
        idle(300);
        // Device 1234 is not taken for a reader, so no permission is requested for it and nothing
        // connects.
        assertNull(permissionRequest());
        assertFalse(ugi.isConnected());

        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader);
        waitUntil(ugi::isConnected);
        // A reader that already has permission connects without a permission request.
        assertNull(permissionRequest());
        shadowOf(usbManager).removeUsbDevice(other);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, other);
        idle(300);
        // Detaching the other device does not touch the reader's connection.
        assertTrue(ugi.isConnected());
    }
}
