/*
 * Connects to a USB device whose vendor id matches a fixed constant and moves bytes between it and
 * Ugi's byte protocol layer. The constructor registers a ByteProtocolHandler whose open, close,
 * reset, exit and send calls drive findDevice, openConnection and closeConnection.
 * afterCreateSingleton has to run before open, since it sets usbManager and registers the receiver
 * for permission, attach and detach broadcasts. openConnection claims interface 0, picks the in
 * and out endpoints, sets connected and starts two threads, and ReadThread passes every byte it
 * reads to the protocol helper. The connected flag is shared by those threads and the main thread,
 * while appActive gates broadcast handling and the delayed connection report.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.HashMap;

class UgiUsb {
    private final static boolean TEST_MODE = false;
    private final boolean LOG_USB_PROTOCOL_CONNECTION = false;
    private final boolean LOG_USB_READ_WRITE = false;
    private final boolean LOG_USB_HANDLER = false;

    /**
     * Compared against each device's vendor id when searching for or being told of an attached
     * device.
     */
    private static final int GROKKER_USB_VENDOR_ID = 9491;
    /**
     * Sent as the PendingIntent for requestPermission and also added to the receiver's filter, so
     * the user's answer comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.nordalio.UsbSerial.USB_PERMISSION";

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest requestIN;
    private HandleRequestThread handleRequestThread;
    private ReadThread readThread;

    /**
     * Set by open and reopen and cleared by close; broadcasts are only acted on, and a connection
     * only reported, while this is true.
     */
    private boolean appActive = false;
    /**
     * Set only by openConnection once both endpoints are found and cleared first thing in
     * closeConnection; it is the loop condition of both threads and the gate for sending.
     */
    private boolean connected = false;
    private static final int DELAY_AFTER_USB_CONNECT_MSEC = 100;

    /**
     * On API levels below HONEYCOMB_MR1 no handler is registered, so this class does nothing.
     */
    public UgiUsb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            Ugi.setByteProtocolHandler(new Ugi.ByteProtocolHandler() {
                public void init() {
                }

                public void exit() {
                    if (connected) {
                        closeConnection();
                    }
                }

                // Reports the disconnection at once, then on a background thread waits 100 ms,
                // closes, waits 100 ms and searches again; an interrupt skips whatever steps
                // remain.
                public void reset(boolean becauseOfError) {
                    Ugi.byteProtocolHandlerHelper_setConnectionState(false);
                    Util.runInBackground(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(100);
                                closeConnection();
                                Thread.sleep(100);
                                findDevice();
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                }

                // appActive is set before the search so that a later permission broadcast and the
                // delayed connection report are honoured.
                public void open() {
                    appActive = true;
                    if (connected) {
                        Ugi.log("!!!!!!!!!!!!!!!!! should not be connected here in open() ------------------------");
                    }
                    findDevice();
                }

                // Only marks the app active again; it does not search for a device.
                public void reopen() {
                    appActive = true;
                }

                public void close() {
                    appActive = false;
                    if (connected) {
                        closeConnection();
                    }
                }

                public int getProtocolDelayMS() {
                    return 1;
                }

                public String getConnectionDesc() {
                    return " USB";
                }

                // Data sent while not connected is dropped after being logged as hex.
                public void send(byte[] data) {
                    if (connected) {
                        usbSendBytes(data);
                    } else {
                        Ugi.log("USB HANDLER: SEND NOT READY: " + data.length + " bytes: " + Util.byteArrayToHexString(data));
                    }
                }

                public void abortSend() {
                }

                public boolean isSending() {
                    return false;
                }

                public int getMSForBytes(int numBytes) {
                    return 1;
                }

                private final long timeFinishedSending = 0;

                public long getTimeFinishedSending() {
                    return timeFinishedSending;
                }

                public long getTimeStartedReceiving() {
                    return 0;
                }

                public void setSubsequentReadTimeout(boolean on) {
                }
            });
        }
    }

    /**
     * findDevice reads usbManager, which is only assigned here.
     */
    void afterCreateSingleton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            Context context = Ugi.getSingleton().getContext();
            context.registerReceiver(usbReceiver, filter);

            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        } else {
            Ugi.log("USB: not supported on API level 11");
        }
    }

    /**
     * Bytes are handed over one at a time in the order read.
     */
    private void usbBytesRead(byte[] bytes) {
        for (byte b : bytes) {
            Ugi.byteProtocolHandlerHelper_byteReceived(b);
        }
    }

    /**
     * A new connection is reported on the main thread after DELAY_AFTER_USB_CONNECT_MSEC, and only
     * if appActive is still true then; a disconnection is reported immediately.
     */
    private void connectionStateChanged() {
        if (connected) {
            // report the connection only after a short delay
            Util.runOnMainThreadDelayed(DELAY_AFTER_USB_CONNECT_MSEC, new Runnable() {
                public void run() {
                    if (appActive) {
                        Ugi.byteProtocolHandlerHelper_setConnectionState(true);
                    }
                }
            });
        } else {
            Ugi.byteProtocolHandlerHelper_setConnectionState(false);
        }
    }

    /**
     * Resends the test string every 5000 ms for as long as connected stays true.
     */
    private void testWriteLoop() {
        if (connected) {
            usbSendBytes("Hello World!".getBytes());
            Util.runOnMainThreadDelayed(5000, new Runnable() {
                public void run() {
                    testWriteLoop();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private int usbSendBytes(byte[] data) {
        if (connected) {
            UsbRequest request = new UsbRequest();
            request.initialize(connection, outEndpoint);
            request.queue(ByteBuffer.wrap(data), data.length);
        } else {
            Ugi.log("USB : NOT writing " + data.length + " bytes");
        }
        return 10;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class HandleRequestThread extends Thread {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void run() {
            while (connected) {
                try {
                    UsbRequest request = connection.requestWait();
                    if (request != null && request.getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
                    }
                } catch (Throwable ex) {
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class ReadThread extends Thread {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void run() {
            try {

                while (connected) {
                    // The buffer is sized to the endpoint's maximum packet size, and a timeout of
                    // 0 makes bulkTransfer block until data arrives.
                    byte[] buf = new byte[inEndpoint.getMaxPacketSize()];
                    int num = connection.bulkTransfer(inEndpoint, buf, buf.length, 0);
                    // A result of zero or less ends the thread, so reading stops until
                    // openConnection starts a new ReadThread.
                    if (num <= 0) {
                        break;
                    }
                    // Only the bytes actually read are passed on: with a 64-byte packet size and
                    // num of 5, buf2 holds 5 bytes.
                    byte[] buf2 = new byte[num];
                    System.arraycopy(buf, 0, buf2, 0, num);
                    usbBytesRead(buf2);
                }
            } catch (Throwable ex) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void findDevice() {
        // The search stops at the first device with the matching vendor id, even if its permission
        // request is still pending.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        for (UsbDevice d : usbDevices.values()) {
            if (connectToDeviceIfGrokker(d)) {
                return;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private boolean connectToDeviceIfGrokker(UsbDevice d) {
        // Returns true for a matching device whether it opens now or waits for permission; in the
        // latter case the app is marked active while the system dialog is up and the answer
        // arrives as an ACTION_USB_PERMISSION broadcast.
        if (d.getVendorId() == GROKKER_USB_VENDOR_ID) {
            device = d;
            if (usbManager.hasPermission(device)) {
                openConnection();
            } else {
                Ugi.getSingleton().appOrServiceIsActive();
                usbManager.requestPermission(device, PendingIntent.getBroadcast(Ugi.getSingleton().getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0));
            }
            return true;
        }

        return false;
    }

    /**
     * Every broadcast is handled on the main thread after a 10 ms delay, which is also where
     * connection state is changed.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, final Intent intent) {
            // handle the broadcast on the main thread after a short delay
            Util.runOnMainThreadDelayed(10, new Runnable() {
                public void run() {
                    // The mark set while the permission dialog was up is undone even when the app
                    // closed the connection meanwhile.
                    if (!appActive && ACTION_USB_PERMISSION.equals(intent.getAction()))
                        Ugi.getSingleton().appOrServiceIsNotActive();
                    // While the app is inactive, attach, detach and permission results are
                    // otherwise ignored.
                    if (appActive) {
                        String action = intent.getAction();
                        if (action != null) {
                            switch (action) {
                                case ACTION_USB_PERMISSION: {
                                    // Undoes the active mark set before the permission request;
                                    // the connection opens only when the extras say access was
                                    // granted.
                                    Ugi.getSingleton().appOrServiceIsNotActive();
                                    Bundle extras = intent.getExtras();
                                    if (extras != null) {
                                        boolean granted = extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                                        if (granted) {
                                            openConnection();
                                        }
                                    }
                                    break;
                                }
                                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                                    // An attach broadcast is ignored while a device is already
                                    // connected.
                                    if (!connected) {
                                        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                        connectToDeviceIfGrokker(d);
                                    }
                                    break;
                                }
                                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                                    // A detached device is matched to the stored one by vendor id
                                    // only, after which the connection is closed and reported
                                    // lost.
                                    if (device != null) {
                                        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                        if (d != null && device != null && d.getVendorId() == device.getVendorId()) {
                                            closeConnection();
                                            connectionStateChanged();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void openConnection() {
        try {
            // openDevice can return null, in which case no state is changed.
            connection = usbManager.openDevice(device);
            if (connection != null) {
                // Only the first interface is used; passing true forces the claim even if a kernel
                // driver holds it.
                usbInterface = device.getInterface(0);
                if (connection.claimInterface(usbInterface, true)) {
                    inEndpoint = null;
                    outEndpoint = null;

                    // An interrupt IN endpoint becomes inEndpoint, and any other endpoint,
                    // interrupt OUT or not, becomes outEndpoint; later endpoints overwrite earlier
                    // ones, so an interface with a bulk IN and an interrupt IN ends with the bulk
                    // one as outEndpoint.
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = endpoint;
                            } else {
                                outEndpoint = endpoint;
                            }
                        } else {
                            outEndpoint = endpoint;
                        }
                    }

                    if (inEndpoint != null && outEndpoint != null) {
                        requestIN = new UsbRequest();
                        requestIN.initialize(connection, inEndpoint);

                        // Must be set before the threads start, since each checks it as its loop
                        // condition.
                        connected = true;
                        handleRequestThread = new HandleRequestThread();
                        handleRequestThread.start();
                        readThread = new ReadThread();
                        readThread.start();
                        connectionStateChanged();
                    }
                }
                // An interface that can't be claimed, or has no endpoints to use, leaves the
                // device closed again.
                if (!connected)
                    closeConnection();
            }
        } catch (Exception ex) {
            // Any failure is only logged; the fields set so far are left as they are.
            Ugi.log("UgiUsb.openConnection", ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void closeConnection() {
        // Cleared first so both thread loops see it and stop; the interrupts below are in addition
        // to this.
        connected = false;

        if (handleRequestThread != null) {
            handleRequestThread.interrupt();
            handleRequestThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }

        requestIN = null;
        inEndpoint = null;
        outEndpoint = null;
        if (connection != null) {
            // The interface is released before the connection is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        usbInterface = null;
        connection = null;
        // With device cleared, a later detach broadcast is ignored until a device is found again.
        device = null;
    }
}
