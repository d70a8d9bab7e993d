/*
 * Drives a printer over Bluetooth SPP, BLE or USB with two StateMachine instances worked from one
 * MessageLoop thread: mainFsm connects, queries, prints, sends raw jobs and reads parameters,
 * while bondFsm turns the adapter on, bonds and runs discovery. Public calls such as connectWith,
 * printBitmap, cancelTasks and disconnect only build a Request or set flags and post a message.
 * handleMessage drops messages whose kind was cancelled, feeds the rest to mainFsm, and keeps
 * those answered with 2 in pendingMessages for flushPending to post again. Replies parsed by
 * handlePacket go into pendingParams and come back as event 536870912; replies that close a batch
 * (119, a long 120, or 112 for model 16) also post 268435456, the signal most waiting states
 * advance on. commitParams then swaps pendingParams into currentParams and tells the listener,
 * while per-request progress goes through notifyCallback to that request's callback.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import app.bluetooth.DataChannelBle;
import app.bluetooth.SocketPrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.AppHelper;
import com.syrovia.common.ByteArrayUtils;
import com.syrovia.common.HexUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.MessageLoop;
import com.syrovia.common.Monitor;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.common.VersionCodec;
import com.syrovia.data.CommandWriter;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.data.ManuInfo;
import com.syrovia.data.PageRenderer;
import com.syrovia.data.ParamFactory;
import com.syrovia.printer.ExtendedDzPrinter.PrinterAddress;
import com.syrovia.printer.ExtendedDzPrinter.PrinterParam;
import app.barcode.encode.LinearBarcodeWriter;
import com.syrovia.printer.config.PrinterKeys;
import printdata.PrintData;
import support.BondFsm;
import support.DataEventTask;
import support.MainFsm;
import support.MessageHandler;
import support.StateReceiver;
import support.WakeReleaseTask;
import usb.UsbChannel;
import usb.UsbMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One instance is shared through the static instance field. Fields that public methods and the
 * loop thread both touch (connectedTarget, pendingDevice, currentParams, printerState, listener,
 * appContext, pendingFlags, wakeLock) are mostly read and written under the inherited lock
 * monitor. Fields that only the state handlers use are changed on the loop thread without that
 * lock.
 */
public class DzPrinter extends MessageLoop implements ExtendedDzPrinter, ExtendedDzPrinter.PrinterEventListener {
    /**
     * Singleton made by getInstance and cleared by quit. BluetoothUsbMonitor posts USB attach and
     * detach events to whatever instance this field holds at that moment, so a quit instance stops
     * receiving them.
     */
    public static DzPrinter instance;
    /**
     * Created lazily by getUsbMonitor, or by init when the phone supports USB host mode. quit
     * closes and clears it only when the quitting object is the current singleton.
     */
    public static UsbMonitor usbMonitor;
    public static final Logger LOG = Logger.getLogger("Bluetooth.Printer");
    /**
     * When true, the handshake state 270532608 sends command -128 under the default start byte and
     * waits for its reply before querying. When false it switches to the alternate start byte and
     * moves to the query at once.
     */
    public static boolean autoConnect = SocketPrinter.lookupBoolean(PrinterKeys.AUTO_CONNECT, false);
    /**
     * Turns on the locateCode check in handleQueryState. A nonzero code must form a one-character
     * string matching locatePattern, or the connect is refused with DeviceLocateWrong and the
     * machine returns to idle.
     */
    public static boolean checkLocate = SocketPrinter.lookupBoolean(PrinterKeys.CHECK_LOCATE, false);
    /**
     * Matches exactly one character from 0x00 to 0xFF. A locateCode read by the 114 reply in
     * handlePacket is masked with 0xff, so it falls in that range.
     */
    public static String locatePattern = "^[\\x00-\\xFF]$";
    /**
     * Milliseconds before CancelConnectTask runs while the app is not visible. A value of 0 or
     * less also leaves mainHandler null, and then no visibility handler is registered on entering
     * the connected states.
     */
    public static int reconnectDelay = SocketPrinter.lookupInt(PrinterKeys.RECONNECT_DELAY, 200);
    public static int rssiThreshold = SocketPrinter.lookupInt(PrinterKeys.RSSI_THRESHOLD, -90);
    /**
     * Lets createTarget prefer BLE for the dual-mode name type when that device is not bonded yet.
     * readOptions can override it from the PRINT_BLE key, and because the field is static the
     * override applies to every instance.
     */
    public static boolean bleEnabled = SocketPrinter.lookupBoolean(PrinterKeys.BLE_ENABLED, true);
    /**
     * Chosen once per process by the static block from the low three bits of the uptime clock, so
     * the challenge can differ between runs while keyB is the same in every case. queryStatus
     * sends keyA and arms keyB as activeKey.
     */
    public static byte[] keyA;
    public static byte[] keyB;
    public static boolean firstRun;
    /**
     * Delays in seconds between automatic reconnect attempts. handleDisconnectedState indexes this
     * array with reconnectCount and then increments it, so attempts follow after 2, 5, 11, 23 and
     * 47 s. After the fifth entry no further tick is started until reconnectCount is reset to 0 in
     * idle or in the connected states.
     */
    public static long[] reconnectIntervals;
    /**
     * Sentinel chunk that writeChunks returns when the channel write fails. Callers compare
     * against it by identity, so it must never be part of a real job.
     */
    public static CommandWriter.Chunk writeFailed;
    /**
     * A NullPrinterListener used for automatic connects. connectWith and reconnectWith compare the
     * callback with it by identity and then send arg 1, and handleMessage keeps retryTarget only
     * for such automatic requests.
     */
    public static IDzPrinter.ProgressCallback defaultCallback;
    /**
     * Built in onThreadStart and dropped in onThreadStop. Both machines start in 16777216, and
     * their handlers call into this class for every transition.
     */
    public StateMachine mainFsm;
    public StateMachine bondFsm;
    /**
     * Bit value 1 asks startScan for classic discovery and 2 for a BLE scan. It is set from the
     * param of the 131072 discovery request when bondFsm is idle.
     */
    public int scanFlags;
    /**
     * Held from the 131072 request until the discovery state moves it into callback on ENTER. The
     * discovery state then clears it, so a later request brings its own callback.
     */
    public IDzPrinter.ProgressCallback discoveryCallback;
    public BroadcastReceiver stateReceiver;
    public BroadcastReceiver discoveryReceiver;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Last packet delivered as event 536870912. handleMessage stores it before dispatch, so state
     * handlers can read lastResponse.command while that event is being handled.
     */
    public DataPacket lastResponse;
    /**
     * Progress callback of the request now running. notifyCallback clears it after any progress
     * that generalProgressMap does not map to 1 or 2, so every request gets at most one final
     * report through it.
     */
    public IDzPrinter.ProgressCallback callback;
    /**
     * Device last chosen through connectWith. reconnect, printBitmap and printPageList require it
     * to be set, and handleDisconnectedState reconnects to it when a request arrives while the
     * link is down.
     */
    public IDzPrinter.PrinterDevice pendingDevice;
    /**
     * Device and PIN that the bond state 50331648 works on. It is cleared when bondFsm enters its
     * idle state 16777216.
     */
    public BondTarget bondTarget;
    public ManuInfo manuInfo;
    /**
     * Messages whose dispatch returned 2, kept to be posted again by flushPending or reported as
     * cancelled by cancelPending. Both methods set the field back to null once the list is empty,
     * so null always means nothing is queued.
     */
    public ArrayList pendingMessages;
    /**
     * Thread running SppConnectTask. It is set on the TICK of 268566528 and cleared on its EXIT
     * under the lock.
     */
    public Thread connectThread;
    /**
     * Open link to the printer over SPP, BLE or USB. closeDataChannel closes and nulls it and
     * posts 9437184 naming its device, and resetMainFsm hides it for the length of one transition.
     */
    public DataChannel dataChannel;
    /**
     * Print in progress: currentPage is what callbacks receive, printPayload and printBundle come
     * from the PrintRequest, and sendJob with currentChunk is the rendered job and its next unsent
     * chunk. All of these are cleared when the print states are left.
     */
    public IDzPrinter.PrintPage currentPage;
    public Object printPayload;
    public Bundle printBundle;
    public Bundle paramBundle;
    public CommandWriter.PrintJob sendJob;
    public CommandWriter.Chunk currentChunk;
    /**
     * Number of copies to print. 537985280 takes it from PRINT_COPIES, with anything below 1
     * treated as 1.
     */
    public int copies;
    /**
     * Negative while a copy has not been announced yet: -n means copy n is due. 537989376 flips it
     * to n and reports StartCopy, and 537993472 sets -(n+1) after copy n succeeds when more copies
     * are left.
     */
    public int copyIndex;
    public Context appContext;
    public IDzPrinter.Listener listener;
    /**
     * MessageHandler on the main looper. It is added as a visibility handler when the connected
     * states are entered and removed on entering idle or stopping the thread.
     */
    public Handler mainHandler = DzPrinter.reconnectDelay > 0 ? new MessageHandler(this, Looper.getMainLooper()) : null;
    /**
     * Bytes the printer can take now. The 119 reply sets it, writeChunks lowers it as data goes
     * out, and a channel for which hasLargeBuffer is true gets a fixed 50000 instead.
     */
    public int bufferSize = 0;
    /**
     * Raw status byte from the latest 112 reply. checkPrintStatus treats 11 and below as no error,
     * while the print states keep waiting on 30, 33 and 39 instead of failing at once.
     */
    public byte statusCode = 0;
    /**
     * Page key echoed by the printer in a 112 reply. It is -1 until such a reply arrives on this
     * connection and 0 when the reply carries no matching marker bytes.
     */
    public int pageSeq = -1;
    /**
     * Key attached to each page, always in 1..65534 when made by nextPageKey, or taken from the
     * caller's PAGE_KEY.
     */
    public int pageKey = 0;
    /**
     * Reply expected to the -98 challenge. queryStatus sets it to keyB whenever it sends keyA.
     */
    public byte[] activeKey = DzPrinter.keyB;
    /**
     * 0 when no challenge is open and 2 once keyA was sent. Each print start counts it up while it
     * is in 2..98. A -98 reply sets 1 on a match and 99 on a mismatch, and queryStatus turns 1 and
     * 99 back to 0.
     */
    public byte keyState = 0;
    /**
     * While true, the idle connected state sends queryPrinterInfo(132) on its aux tick every 5 s.
     * Any 64 reply turns it off, and entering 536870912 turns it back on.
     */
    public boolean heartbeatEnabled = true;
    public int reconnectCount = 0;
    /**
     * Tells the 121 reply handler which text comes next: 1 means the device name, 2 the alias and
     * 3 the remark. Each 121 reply moves it on by one. queryPrinterInfo sets the start value from
     * the groups it asked for.
     */
    public byte authMode = 0;
    /**
     * Devices seen in the running scan, with per-device expiry. getDiscoveredPrinters copies their
     * values out.
     */
    public final DeviceCache deviceCache = new DeviceCache();
    /**
     * Client type put into the 120 connect command. readOptions reads it from PRINT_CT, and
     * putConnectCommand replaces it for BLE and USB links.
     */
    public short printCt = 0;
    /**
     * Screen wake lock held during print, send and parameter work. wakeRelease is the delayed
     * release task while one is pending.
     */
    public PowerManager.WakeLock wakeLock = null;
    public Runnable wakeRelease = null;
    /**
     * Message kinds cancelled by cancelTasks that the loop has not yet seen. handleMessage drops
     * queued messages of those kinds and folds the flags into the next cancel message 2.
     */
    public int pendingFlags = 0;
    public IDzPrinter.PrinterState printerState = IDzPrinter.PrinterState.Disconnected;
    /**
     * Signalled by onStateChange. waitForState sleeps on it between checks of printerState.
     */
    public Monitor stateWaiter = new Monitor();
    /**
     * Link type of the current attempt, from the AddressRequest. 268500992 uses it to choose
     * between the BLE and SPP paths.
     */
    public IDzPrinter.AddressType connectType = IDzPrinter.AddressType.SPP;
    /**
     * Device of the connection being made or open. A 121 reply rebuilds it with the name the
     * printer reports, keeping its address and type.
     */
    public IDzPrinter.PrinterDevice connectedTarget = null;
    /**
     * Bluetooth device to go back to after a USB printer took over. The idle state connects to it
     * when its tick found nothing queued, and any manual connect, disconnect or reconnect drops
     * it.
     */
    public IDzPrinter.PrinterDevice retryTarget = null;
    /**
     * Model, protocol, flags, width and dpi from BluetoothUtils.recognizeName and the 120 reply.
     * Model 16 and model 303 take special paths in the handshake and in queryStatus.
     */
    public BluetoothUtils.PrintOptions printOptions = new BluetoothUtils.PrintOptions();
    /**
     * currentParams is what the listener was last told. handlePacket writes only into
     * pendingParams, which is a clone of currentParams taken when a query starts, and commitParams
     * swaps the two when they differ.
     */
    public PrinterParam currentParams = ParamFactory.create(null);
    public PrinterParam pendingParams = ParamFactory.create(null);

    static {
        SocketPrinter.lookupBoolean(PrinterKeys.EXTRA_FLAG, false);
        // keyA is the challenge sent with command 0x9E, keyB the reply expected for it
        switch ((byte) (int) (SystemClock.uptimeMillis() & 7L)) {
            case 0:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 1:
                keyA = new byte[]{0, 0, 0, 1};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 2:
                keyA = new byte[]{0, 0, 0, 2};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 3:
                keyA = new byte[]{0, 0, 0, 3};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 4:
                keyA = new byte[]{0, 1, 2, 3};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 5:
                keyA = new byte[]{3, 2, 1, 0};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 6:
                keyA = new byte[]{1, 2, 3, 4};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            case 7:
                keyA = new byte[]{4, 3, 2, 1};
                keyB = new byte[]{0x11, 0x22, 0x33, 0x44};
                break;
            default:
                break;
        }
        firstRun = true;
        reconnectIntervals = new long[]{2L, 5L, 11L, 23L, 47L};
        writeFailed = new CommandWriter.Chunk(null, 0);
        defaultCallback = new NullPrinterListener();
    }

    public static boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Both this method and init create the monitor under the class lock and only when the field is
     * null, so at most one monitor exists at a time.
     */
    public static UsbMonitor getUsbMonitor() {
        synchronized (DzPrinter.class) {
            if (usbMonitor == null) {
                usbMonitor = new BluetoothUsbMonitor(AppHelper.context());
                LOG.debug("DzPrinter.getUsbMonitor() created.");
            }

            return usbMonitor;
        }
    }

    /**
     * Returns the inherited lock that guards this instance's shared fields. cacheOfRef and
     * cacheOfHandler below return the same object.
     */
    public static Monitor cacheOf(DzPrinter printer) {
        return printer.lock;
    }

    /**
     * Builds the connect request, or returns null for an invalid device. One Bluetooth name type
     * forces BLE and returns null without BLE support. Another uses SPP when already bonded,
     * otherwise BLE if it is supported and bleEnabled. All other names use SPP. A
     * missing name is filled in from the system.
     */
    public static AddressRequest createTarget(IDzPrinter.PrinterDevice device, IDzPrinter.ProgressCallback progress) {
        if (device != null && device.isValid()) {
            IDzPrinter.AddressType type = device.addressType;
            String address = StringUtils.normalize(device.address);
            String name;
            if (IDzPrinter.AddressType.isBluetooth(type)) {
                switch (PrinterStateSwitchMaps.bluetoothStateMap[BluetoothUtils.parseNameType(device.name) - 1]) {
                case 1:
                    if (!AppHelper.isBleSupported()) {
                        return null;
                    }

                    type = IDzPrinter.AddressType.BLE;
                    break;
                case 2:
                    if (BluetoothUtils.getBondStateByAddress(address) != BluetoothDevice.BOND_BONDED) {
                        if (AppHelper.isBleSupported() && bleEnabled) {
                            type = IDzPrinter.AddressType.BLE;
                            break;
                        }

                        type = IDzPrinter.AddressType.SPP;
                        break;
                    }

                    type = IDzPrinter.AddressType.SPP;
                    break;
                default:
                    type = IDzPrinter.AddressType.SPP;
                }
            }

            name = device.name;
            if (TextUtils.isEmpty(name)) {
                name = BluetoothUtils.getDeviceNameByAddress(address);
            }

            // The returned device carries the resolved address type, which can differ from
            // device.addressType. For a USB device the type passes through unchanged.
            device = new IDzPrinter.PrinterDevice(name, address, type);
            return new AddressRequest(type, device, progress);
        } else {
            return null;
        }
    }

    /**
     * Returns the same object when no lookup is needed or the system has no name for the address.
     * Callers may therefore get either a new device or the one they passed in.
     */
    public static IDzPrinter.PrinterDevice fillName(IDzPrinter.PrinterDevice target, boolean replaceExisting) {
        if (target == null) {
            return null;
        } else {
            if (replaceExisting || TextUtils.isEmpty(target.name)) {
                String name = BluetoothUtils.getDeviceNameByAddress(target.address);
                if (!TextUtils.isEmpty(name)) {
                    return new IDzPrinter.PrinterDevice(name, target.address, target.addressType);
                }
            }

            return target;
        }
    }

    /**
     * Turns a scan hit into a PrinterAddress. It returns null when the device is not recognised,
     * has no address type, or is BLE on a phone without BLE support; a missing name is filled from
     * the system.
     */
    public static PrinterAddress scanResultOf(BluetoothDevice device, Integer rssi) {
        if (!BluetoothUtils.isDeviceRecognized(device)) {
            return null;
        } else {
            IDzPrinter.AddressType type = BluetoothUtils.getAddressTypeOf(device);
            if (type == null) {
                return null;
            } else if (type == IDzPrinter.AddressType.BLE && !AppHelper.isBleSupported()) {
                return null;
            } else {
                String address = BluetoothUtils.getDeviceAddress(device);
                IDzPrinter.PrinterDevice target = fillName(new IDzPrinter.PrinterDevice(device.getName(), address, type), false);
                return target == null ? null : new PrinterAddress(target, type, rssi);
            }
        }
    }

    /**
     * Only the config Bundle of the first call is applied through readOptions. Later calls return
     * the existing instance and ignore their Bundle.
     */
    public static ExtendedDzPrinter getInstance(Bundle config) {
        synchronized (DzPrinter.class) {
            if (instance == null) {
                instance = new DzPrinter();
                instance.readOptions(config);
                LOG.debug("DzPrinter.getInstance() created.");
            }

            return instance;
        }
    }

    /**
     * Bundle.getShort returns 0 when EXTRA_RSSI is absent, so 0 or a positive value is reported as
     * null rather than as a reading. A missing extras Bundle throws inside the try and also yields
     * null.
     */
    public static Integer readRssi(Intent intent) {
        try {
            Short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
            return rssi.shortValue() < 0 ? rssi.intValue() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Monitor cacheOfRef(DzPrinter printer) {
        return printer.lock;
    }

    public static Monitor cacheOfHandler(DzPrinter printer) {
        return printer.lock;
    }

    /**
     * Moves to 536936448 while dataChannel is hidden. Any closeDataChannel() run during the
     * transition, as handleConnectingState does on StateMachine.EXIT, finds null, so the open link
     * survives. Boolean.TRUE asks the target state for the 10 ms extra tick that runs
     * queryPrinterInfo(3).
     */
    public final void resetMainFsm(int state) {
        DataChannel channel = dataChannel;
        dataChannel = null;
        mainFsm.transitionWithObject(536936448, Boolean.TRUE);
        dataChannel = channel;
    }

    /**
     * Query step used for model 16. Its tick sends queryPrinterInfo(0), which is a single 120
     * command, and the state then waits for the 268435456 event that handlePacket posts after a
     * 120 reply longer than 10 bytes.
     */
    public final int handleLegacyQueryState(int event) {
        if (event != 268435456) {
            switch (event) {
                case StateMachine.ENTER:
                    synchronized (lock) {
                        pendingParams = currentParams.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.startTick(10L);
                    break;
                case StateMachine.EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTick();
                    break;
                case StateMachine.TIMEOUT:
                    mainFsm.transitionTo(16777216);
                    return 1;
                case StateMachine.TICK:
                    // The tick resends the query every 1.3 s, and the 6 s timeout ends the
                    // attempt. With the first send at 10 ms, sends go out near 0.01, 1.31, 2.61,
                    // 3.91 and 5.21 s, five tries in all.
                    if (queryPrinterInfo(0)) {
                        mainFsm.startTick(1300L);
                    } else {
                        mainFsm.transitionTo(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        // protocol and model come from the 120 reply. handlePacket sets protocol to 0 when the
        // reply cannot be parsed or reports a print width under 96 or a dpi under 16, and such a
        // printer is refused here by going back to idle.
        BluetoothUtils.PrintOptions options = printOptions;
        if (options.protocol != 0) {
            // Model 0 still needs the full query, so the link moves on to 272629760 instead of
            // finishing here.
            if (options.model == 0) {
                mainFsm.transitionTo(272629760);
            } else {
                commitParams();
                notifyCallback(IDzPrinter.GeneralProgress.Success, connectedTarget);
                resetMainFsm(536936448);
            }
        } else {
            mainFsm.transitionTo(16777216);
        }
        return 1;
    }

    /**
     * Main query step. ENTER snapshots currentParams into pendingParams, and the tick sends
     * queryPrinterInfo(1), the connect command plus the basic info commands, every 1.3 s for up to
     * 6 s. The 268435456 event that the closing 119 reply brings ends the wait.
     */
    public final int handleQueryState(int event) {
        if (event != 268435456) {
            switch (event) {
                case StateMachine.ENTER:
                    DataPacket.crcEnabled = false;
                    synchronized (lock) {
                        pendingParams = currentParams.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.startTick(10L);
                    break;
                case StateMachine.EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTick();
                    break;
                case StateMachine.TIMEOUT:
                    mainFsm.transitionTo(16777216);
                    return 1;
                case StateMachine.TICK:
                    if (queryPrinterInfo(1)) {
                        mainFsm.startTick(1300L);
                    } else {
                        mainFsm.transitionTo(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        // With checkLocate set, a nonzero locateCode read from the 114 reply must match
        // locatePattern. A zero code skips the check.
        if (checkLocate) {
            int code = pendingParams.locateCode;
            if (code != 0) {
                String text = String.valueOf((char) code);
                if (Pattern.compile(locatePattern).matcher(text).matches()) {
                    // Printers on the alternate start byte, set in 270532608 or by a -127 answer
                    // to -128, get the extra query of 273678336 before Success is reported. All
                    // others finish here.
                    if (DataPacket.isAlternateStart()) {
                        mainFsm.transitionTo(273678336);
                        return 1;
                    }
                    commitParams();
                    notifyCallback(IDzPrinter.GeneralProgress.Success, connectedTarget);
                    resetMainFsm(536936448);
                    return 1;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.DeviceLocateWrong, getConnectedDevice());
                mainFsm.transitionTo(16777216);
                return 1;
            }
        }
        if (DataPacket.isAlternateStart()) {
            mainFsm.transitionTo(273678336);
        } else {
            commitParams();
            notifyCallback(IDzPrinter.GeneralProgress.Success, connectedTarget);
            resetMainFsm(536936448);
        }
        return 1;
    }

    /**
     * Waits for buffer space for currentChunk of sendJob. On the 268435456 event that follows a
     * 119 reply, enough room returns to 538120448; otherwise polling starts with a 50 ms tick and
     * a 60 s limit.
     */
    public final int handleSendDataWaitState(int event) {
        if (event != 268435456) {
            switch (event) {
                case StateMachine.ENTER:
                    break;
                case StateMachine.EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTick();
                    return 0;
                case StateMachine.TIMEOUT:
                    {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                        notifyCallback(progress, sendJob);
                        onSendDataProgress(sendJob, progress);
                        mainFsm.transitionTo(536936448);
                        return 1;
                    }
                case StateMachine.TICK:
                    {
                        DataChannel channel = this.dataChannel;
                        // While the channel still has writes queued, the tick only waits 50 ms
                        // more. Once the channel is idle it asks for the buffer size again every
                        // 100 ms.
                        if (channel instanceof DataChannel.WriteSupport
                                && ((DataChannel.WriteSupport) channel).getWriteState() != DataChannel.WriteSupport.State.IDLE) {
                            mainFsm.startTick(50L);
                        } else if (queryBufferSize()) {
                            mainFsm.startTick(100L);
                        } else {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyCallback(progress, sendJob);
                            onSendDataProgress(sendJob, progress);
                            mainFsm.transitionTo(536936448);
                        }
                        return 1;
                    }
                default:
                    return 0;
            }
        }
        // A channel for which hasLargeBuffer is true ignores the reported size and gets a fixed
        // 50000 bytes.
        if (hasLargeBuffer()) {
            bufferSize = 50000;
        }
        if (bufferSize >= currentChunk.length()) {
            mainFsm.transitionTo(538120448);
        } else {
            mainFsm.startTick(50L);
            mainFsm.startTimeout(60000L);
        }
        return 1;
    }

    /**
     * Returns null after onThreadStop or before init, so listener callbacks fired during shutdown
     * reach no one.
     */
    public final IDzPrinter.Listener getListener() {
        synchronized (lock) {
            if (isInitialized()) {
                return listener;
            }
        }
        return null;
    }

    /**
     * Runs for every posted message. Message 2 carries cancel flags and absorbs pendingFlags,
     * message 32 is handled here and never dispatched, and packet events skip the cancel check.
     * Every other message is dropped through onCancelMessage when its kind is flagged; whatever
     * remains is dispatched to mainFsm.
     */
    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        dispatch: {
            // cancelTasks sets a flag before posting message 2, so any request of that kind that
            // is already queued ahead of the 2 is cancelled here instead of run.
            if (what != 2) {
                if (what != 4 && what != 8 && what != 16) {
                    // Message 32 carries a printer-info Intent. A deviceType from 1 to 63
                    // schedules PrinterInfoTask 600 ms later, and the message never reaches
                    // mainFsm.
                    if (what == 32) {
                        Object obj = message.obj;
                        if (obj instanceof Intent) {
                            IDzPrinter.PrinterInfo info = IDzPrinter.PrinterInfo.fromIntent((Intent) obj);
                            if (info != null) {
                                int type = info.deviceType;
                                if (type > 0 && type <= 63) {
                                    postDelayed(new PrinterInfoTask(this, info), 600L);
                                }
                            }
                        }
                        return true;
                    }
                    // Packet events skip the cancel check. lastResponse is stored first so the
                    // state handlers can read the packet's command during dispatch.
                    if (what == 536870912) {
                        Object obj = message.obj;
                        if (obj instanceof DataPacket) {
                            lastResponse = (DataPacket) obj;
                        }
                        break dispatch;
                    }
                } else if (message.arg1 != 1) {
                    retryTarget = null;
                }
                synchronized (lock) {
                    if ((pendingFlags & message.what) == 0) {
                        break dispatch;
                    }
                }
                onCancelMessage(message, IDzPrinter.GeneralProgress.Cancelled);
                return true;
            }
            // The cancel message takes over every flag gathered so far and clears pendingFlags.
            // Requests of the same kind posted after it are therefore no longer dropped. Example:
            // disconnect sets 65300, a queued connect (4) is dropped, and the 2 that follows
            // carries 65300 while pendingFlags returns to 0.
            synchronized (lock) {
                message.arg1 |= pendingFlags;
                pendingFlags = 0;
            }
        }
        int result = mainFsm.dispatch(message.what, message.arg1, message.obj);
        if (result == 2) {
            // keep the message to run it again once the current task is done
            Message copy = LinearBarcodeWriter.Span.copyMessage(message);
            if (copy != null) {
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                pendingMessages.add(copy);
            }
        } else if (result == 0 && message.what == 8388608) {
            Object obj = message.obj;
            if (obj instanceof BluetoothSocket) {
                BluetoothUtils.closeSocket((BluetoothSocket) obj);
            }
        }
        return true;
    }

    /**
     * Picks a random start in 1..65532 the first time, then counts up, wrapping 65535 back to 1,
     * so a key is never 0 or 65535. Example: a random start of 65532 returns 65533, then 65534,
     * then 1.
     */
    public int nextPageKey() {
        if (pageKey <= 0) {
            pageKey = new Random().nextInt(65532) + 1;
        }
        if (++pageKey >= 65535) {
            pageKey = 1;
        }
        return pageKey;
    }

    /**
     * Runs when the loop thread starts. It builds both machines, puts them in 16777216, and
     * registers StateReceiver for adapter, bond and pairing broadcasts. A USB printer already
     * attached gets a permission request, but only for the singleton instance.
     */
    @Override
    public final void onThreadStart() {
        super.onThreadStart();
        mainFsm = new MainFsm(this, "DzPrinter.MainFsm");
        bondFsm = new BondFsm(this, "DzPrinter.BondFsm");
        mainFsm.transitionTo(16777216);
        bondFsm.transitionTo(16777216);
        stateReceiver = new StateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        SocketPrinter.registerReceiverCompat(appContext, stateReceiver, filter);
        synchronized (DzPrinter.class) {
            if (this == instance) {
                UsbMonitor monitor = DzPrinter.usbMonitor;
                if (monitor != null) {
                    UsbDevice device = monitor.getAttachedDevice();
                    if (device != null) {
                        monitor.requestPermission(device);
                    }
                }
            }
        }
    }

    public PrinterParam getCurrentParams() {
        synchronized (lock) {
            return currentParams;
        }
    }

    /**
     * Opens a USB link for the connected USB device. It looks the device up by address, falls back
     * to any attached device, and needs both endpoints. On success connectedTarget and
     * currentParams are rebound to the device actually opened before UsbDataChannel is created.
     */
    public final boolean openUsbChannel() {
        UsbDeviceConnection connection = null;
        try {
            IDzPrinter.PrinterDevice target = getConnectedDevice();
            if (!IDzPrinter.PrinterDevice.isUsb(target)) {
                return false;
            }
            UsbMonitor monitor = getUsbMonitor();
            if (monitor == null) {
                return false;
            }
            UsbDevice device = monitor.findDevice(target.address, true);
            if (device == null) {
                device = monitor.getAttachedDevice();
            }
            if (device == null) {
                return false;
            }
            // Every failure after this point closes the connection again, both on missing
            // endpoints and in the catch block.
            connection = UsbMonitor.openConnection(monitor.context, device);
            if (connection == null) {
                return false;
            }
            UsbChannel.Endpoints endpoints = UsbChannel.findEndpoints(device);
            if (endpoints != null && endpoints.input != null && endpoints.output != null) {
                // connectedTarget is rebuilt from the opened UsbDevice, which can differ from the
                // requested one when the fallback device was used.
                IDzPrinter.PrinterDevice usbTarget = new IDzPrinter.PrinterDevice(device);
                synchronized (lock) {
                    connectedTarget = usbTarget;
                    currentParams = ParamFactory.create(usbTarget);
                }
                dataChannel = new UsbDataChannel(this, device, connection, endpoints);
                return true;
            }
            UsbMonitor.closeConnection(connection);
            return false;
        } catch (Throwable e) {
            UsbMonitor.closeConnection(connection);
            UsbChannel.LOG.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Moves both machines to state 0 so their EXIT handling runs, then unregisters the broadcast
     * receiver and the visibility handler. Clearing appContext makes isInitialized false, so
     * public calls made after this return early.
     */
    @Override
    public final void onThreadStop() {
        StateMachine bond = bondFsm;
        if (bond != null) {
            bond.transitionTo(0);
            bondFsm = null;
        }
        StateMachine main = mainFsm;
        if (main != null) {
            main.transitionTo(0);
            mainFsm = null;
        }
        BroadcastReceiver receiver = stateReceiver;
        if (receiver != null) {
            SocketPrinter.unregisterReceiverCompat(appContext, receiver);
            stateReceiver = null;
        }
        Handler handler = this.mainHandler;
        if (handler != null) {
            AppHelper.visibilityHandlers.remove(handler);
        }
        synchronized (lock) {
            printerState = IDzPrinter.PrinterState.Disconnected;
            appContext = null;
            listener = null;
        }
        super.onThreadStop();
    }

    /**
     * Builds one CommandWriter batch from the bits of groups and writes it. 0 sends only 120; bit
     * 1 sends the connect command and the basic info commands; bit 2 extended identity; bit 4
     * status and settings; bit 8 counters and configuration. Returns false as soon as a command
     * does not fit or the write fails.
     */
    public final boolean queryPrinterInfo(int groups) {
        CommandWriter writer = new CommandWriter();
        if (groups == 0) {
            if (!writer.putCommand((byte) 120)) {
                return false;
            }
            return writeCommand(writer, false);
        }
        int basic = groups & 1;
        if (basic != 0) {
            if (!putConnectCommand(writer, printCt)) {
                return false;
            }
            if (!writer.putCommand((byte) 124)) {
                return false;
            }
            if (!writer.putCommand((byte) 121)) {
                return false;
            }
            if (!writer.putCommand((byte) 122)) {
                return false;
            }
            if (!writer.putCommand((byte) 117)) {
                return false;
            }
            if (!writer.putCommand((byte) 125)) {
                return false;
            }
            if (!writer.putCommand((byte) 113)) {
                return false;
            }
            if (!writer.putCommand((byte) 114)) {
                return false;
            }
            if (!writer.putCommand((byte) 82)) {
                return false;
            }
            if (!writer.putCommand((byte) 87)) {
                return false;
            }
            if (!writer.putCommand((byte) 89)) {
                return false;
            }
        }
        // Any groups value of 2 or more is wrapped in -128 commands, opened here and closed with
        // argument 0 further down. Example: 132 (0x84) opens with -128 and 73 on firmware at or
        // after 20230605, sends the bit 4 group, then -128 and 0, then 119.
        if (groups >= 2) {
            PrinterParam params;
            // Bit 0x80 picks argument 73 for firmware that compareVersion places at or after
            // 20230605. Every other wrapped query uses argument 127.
            if ((groups & 0x80) != 0 && (params = currentParams) != null
                    && StringUtils.compareVersion(params.firmwareDate, "20230605") >= 0) {
                if (!writer.putCommandArg((byte) -128, (byte) 73)) {
                    return false;
                }
            } else if (!writer.putCommandArg((byte) -128, (byte) 127)) {
                return false;
            }
        }
        int extended = groups & 2;
        if (extended != 0) {
            if (!writer.putCommandArg((byte) 121, (byte) 83)) {
                return false;
            }
            if (!writer.putCommandArg((byte) 121, (byte) 68)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -97, (byte) 17)) {
                return false;
            }
            if (!writer.putCommandArgs((byte) -125, (byte) 1, (byte) 0)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -97, (byte) 10)) {
                return false;
            }
            if (!writer.putCommandArgs((byte) -97, (byte) 41, (byte) 68)) {
                return false;
            }
        }
        // Only groups exactly 3, as sent by the extra tick of the idle connected state, add the 64
        // packet, and only for firmware at or after 20220215. Firmware at or after 20250825 gets
        // -1 as the last byte instead of -5.
        if (groups == 3 && StringUtils.compareVersion(currentParams.firmwareDate, "20220215") >= 0) {
            byte[] bytes = {65, 1, 2,
                    StringUtils.compareVersion(currentParams.firmwareDate, "20250825") >= 0 ? (byte) -1 : (byte) -5};
            if (!writer.putPacket(new DataPacket((byte) 64, bytes))) {
                return false;
            }
        }
        if ((4 & groups) != 0) {
            if (!writer.putCommand((byte) 112)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -124, (byte) 1)) {
                return false;
            }
            if (!writer.putCommand((byte) 67)) {
                return false;
            }
            if (!writer.putCommand((byte) 68)) {
                return false;
            }
            if (!writer.putCommand((byte) 66)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -120, (byte) 1)) {
                return false;
            }
        }
        if ((groups & 8) != 0) {
            if (!writer.putCommand((byte) 69)) {
                return false;
            }
            if (!writer.putCommand((byte) 71)) {
                return false;
            }
            if (!writer.putCommand((byte) 72)) {
                return false;
            }
            if (!writer.putCommand((byte) 73)) {
                return false;
            }
            if (!writer.putCommand((byte) 77)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -120, (byte) 2)) {
                return false;
            }
            if (!writer.putCommandArgs((byte) -97, (byte) 97, (byte) -127)) {
                return false;
            }
            if (!writer.putCommand((byte) 115)) {
                return false;
            }
            if (!writer.putCommand((byte) 127)) {
                return false;
            }
        }
        if (groups >= 2 && !writer.putCommandArg((byte) -128, (byte) 0)) {
            return false;
        }
        // 119 always closes a non-zero batch. Its reply sets bufferSize and posts 268435456, which
        // the waiting states treat as the end of the batch.
        if (!writer.putCommand((byte) 119)) {
            return false;
        }
        // authMode tells handlePacket how to read the 121 replies this batch brings. 1 means the
        // basic group asked for the name first; 2 means only the extended group asked, for alias
        // and then remark.
        if (basic != 0) {
            authMode = 1;
        } else if (extended != 0) {
            authMode = 2;
        } else {
            authMode = 0;
        }
        // true asks writeCommand for a confirmed write, which it keeps only for firmware the
        // channel reports as old.
        return writeCommand(writer, true);
    }

    /**
     * Handler for every main state, chosen by the state value. It returns 0 for events it leaves
     * alone and 1 for handled ones. 2 marks a request to keep and retry later, matching what
     * handleMessage does with a dispatch result of 2. 3 follows an accepted connect and 4 a
     * refused request. The connect path runs from 16777216 through 268500992, the SPP, BLE or USB
     * step and the handshake to the query states, and ends in 536936448.
     */
    public final int handleMainState(int state, int event, int param, Object obj) {
        switch (state) {
            case 16777216:
                // A connect or reconnect starts here; any other request is refused below.
                if (obj instanceof Request && !(obj instanceof AddressRequest)) {
                    Request request = (Request) obj;
                    IDzPrinter.ProgressCallback requestCallback = request.callback;
                    if (requestCallback != null) {
                        requestCallback.onProgress(IDzPrinter.GeneralProgress.Failed, request.target);
                    }
                }
                // Connect (4) and reconnect (16) start a connection. Print (256), set-param (1024)
                // and send (2048) requests are refused, with a failure report only when a device
                // is still known.
                if (event != 4 && event != 16) {
                    if (event != 256) {
                        if (event != 1024) {
                            if (event != 2048) {
                                if (event != 8388608) {
                                    // The tick started on ENTER fires once. It first posts every
                                    // queued message again, and only when none was posted does it
                                    // connect to retryTarget.
                                    if (event == StateMachine.TICK) {
                                        if (flushPending(65535, true) <= 0) {
                                            IDzPrinter.PrinterDevice device = retryTarget;
                                            if (device != null) {
                                                connect(device);
                                                retryTarget = null;
                                            }
                                        }
                                        return 1;
                                    }
                                    switch (event) {
                                        case StateMachine.ENTER:
                                            AppHelper.visibilityHandlers.remove(mainHandler);
                                            setPrinterState(IDzPrinter.PrinterState.Disconnected);
                                            callback = null;
                                            discoveryCallback = null;
                                            connectedTarget = null;
                                            // Entering idle resets reconnectCount, so the next
                                            // drop of a fresh connection starts again at the first
                                            // reconnect interval.
                                            reconnectCount = 0;
                                            manuInfo = null;
                                            mainFsm.startTick(10L);
                                            break;
                                        case StateMachine.EXIT:
                                            mainFsm.stopTick();
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (obj instanceof UsbDevice) {
                                    connect(new IDzPrinter.PrinterDevice((UsbDevice) obj));
                                    return 1;
                                }
                                return 0;
                            }
                            return 4;
                        }
                        IDzPrinter.PrinterDevice device = connectedTarget;
                        if (device != null) {
                            onSetParamProgress(device, IDzPrinter.GeneralProgress.Failed);
                        }
                        return 4;
                    }
                    IDzPrinter.PrinterDevice device = connectedTarget;
                    if (device != null && obj instanceof PrintRequest) {
                        PrintRequest request = (PrintRequest) obj;
                        onPrintProgress(device, new IDzPrinter.PrintPage(request.target, request.params),
                                IDzPrinter.PrintProgress.Failed, IDzPrinter.PrintFailReason.Other);
                    }
                    return 4;
                }
                // Only a reconnect (16) with a nonzero param starts with auto 1. A connect (4)
                // always starts with 0, even when it was sent with defaultCallback.
                if (obj instanceof AddressRequest) {
                    startConnect((AddressRequest) obj, event == 16 && param != 0 ? 1 : 0);
                    break;
                }
                return 4;
            case 33554432:
                return handleDisconnectedState(event, param, obj);
            case 268435456:
                return handleConnectingState(event, param, obj);
            case 268500992:
                // Adapter and bond step. For BLE, bondFsm is reset and only asked to make sure the
                // adapter is on. For SPP, pending bond work is cancelled with 983040 and a bond of
                // connectedTarget is queued. The outcome arrives as event 5242880, which bondFsm
                // posts when its work ends.
                if (event != 5242880) {
                    switch (event) {
                        case StateMachine.ENTER:
                            if (connectType == IDzPrinter.AddressType.BLE) {
                                bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                bondFsm.transitionWithArg(33554432, 33554432);
                            } else {
                                bondFsm.enqueueArg(2, 983040);
                                bondFsm.enqueueObject(65536, new BondTarget(connectedTarget.address, null));
                            }
                            mainFsm.startTimeout(65000L);
                            break;
                        case StateMachine.EXIT:
                            mainFsm.stopTimeout();
                            // bondFsm is sent back to idle only when it is still bonding this
                            // device, so a bond started for another device is left alone.
                            if (isBondingCurrent()) {
                                bondFsm.transitionTo(16777216);
                            }
                            break;
                        case StateMachine.TIMEOUT:
                            notifyCallback(IDzPrinter.GeneralProgress.Timeout, connectedTarget);
                            mainFsm.transitionTo(33554432);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // A nonzero param is a successful adapter or bond result. printOptions is rebuilt
                // from the device name before the SPP or BLE connect state is chosen.
                if (param != 0) {
                    BluetoothUtils.PrintOptions options = printOptions = new BluetoothUtils.PrintOptions();
                    IDzPrinter.PrinterDevice device = connectedTarget;
                    if (device != null) {
                        BluetoothUtils.recognizeName(device.name, options);
                    }
                    if (connectType == IDzPrinter.AddressType.BLE) {
                        mainFsm.transitionTo(268632064);
                    } else {
                        mainFsm.transitionTo(268566528);
                    }
                } else if (obj == IDzPrinter.GeneralProgress.Timeout) {
                    mainFsm.transitionTo(33554432);
                } else {
                    mainFsm.transitionTo(16777216);
                }
                return 1;
            case 268566528:
                return handleSppConnectState(event, obj);
            case 268632064:
                return handleBleConnectState(event, obj);
            case 268763136:
                switch (event) {
                    case StateMachine.ENTER:
                        mainFsm.startTick(10L);
                        break;
                    case StateMachine.EXIT:
                        mainFsm.stopTick();
                        break;
                    case StateMachine.TICK:
                        // A failure reports Failed and goes back to idle, not to the disconnected
                        // state, so USB links get no timed retry.
                        if (openUsbChannel()) {
                            this.dataChannel.open(null);
                            mainFsm.transitionTo(270532608);
                        } else {
                            notifyCallback(IDzPrinter.GeneralProgress.Failed, connectedTarget);
                            mainFsm.transitionTo(16777216);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 270532608:
                // Handshake before the query. ENTER clears pageSeq and bufferSize, and the first
                // tick picks the path from printOptions.model; the 6 s timeout returns to idle
                // when no path completes.
                if (event != 536870912) {
                    switch (event) {
                        case StateMachine.ENTER:
                            mainFsm.startTimeout(6000L);
                            mainFsm.startTick(10L);
                            this.pageSeq = -1;
                            bufferSize = 0;
                            break;
                        case StateMachine.EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.stopTick();
                            break;
                        case StateMachine.TIMEOUT:
                            mainFsm.transitionTo(16777216);
                            return 1;
                        case StateMachine.TICK:
                            {
                                short model = printOptions.model;
                                // Model 303 skips the query states. applyDefaultParams fills
                                // pendingParams from printOptions and the machine goes straight to
                                // connected idle with the extra tick requested.
                                if (model == 303) {
                                    applyDefaultParams();
                                    mainFsm.transitionWithObject(536936448, Boolean.TRUE);
                                } else if (model == 16) {
                                    DataPacket.useAlternateStart();
                                    DataPacket.crcEnabled = true;
                                    mainFsm.transitionTo(271581184);
                                } else if (autoConnect) {
                                    DataPacket.useDefaultStart();
                                    DataPacket.crcEnabled = false;
                                    CommandWriter writer = new CommandWriter();
                                    if (!writer.putCommand((byte) -128) || !writeCommand(writer, false)) {
                                        mainFsm.transitionTo(16777216);
                                    }
                                } else {
                                    DataPacket.useAlternateStart();
                                    DataPacket.crcEnabled = false;
                                    mainFsm.transitionTo(272629760);
                                }
                                return 1;
                            }
                        default:
                            break;
                    }
                } else if (lastResponse.command == -128) {
                    mainFsm.transitionTo(272629760);
                    return 1;
                }
                return 0;
            case 271581184:
                return handleLegacyQueryState(event);
            case 272629760:
                return handleQueryState(event);
            // Extra query for printers on the alternate start byte. The tick sends
            // queryPrinterInfo(126), that is the extended, status and counter groups (2, 4 and 8)
            // in one batch, and the 268435456 event after its closing 119 reply commits the result
            // and reports Success.
            case 273678336:
                {
                    if (event != 268435456) {
                        switch (event) {
                            case StateMachine.ENTER:
                                mainFsm.startTimeout(6000L);
                                mainFsm.startTick(10L);
                                break;
                            case StateMachine.EXIT:
                                mainFsm.stopTimeout();
                                mainFsm.stopTick();
                                break;
                            case StateMachine.TIMEOUT:
                                {
                                    commitParams();
                                    mainFsm.transitionWithObject(536936448, Boolean.TRUE);
                                    return 1;
                                }
                            case StateMachine.TICK:
                                if (!queryPrinterInfo(126)) {
                                    mainFsm.transitionWithObject(536936448, Boolean.TRUE);
                                }
                                return 1;
                            default:
                                break;
                        }
                        return 0;
                    }
                    commitParams();
                    notifyCallback(IDzPrinter.GeneralProgress.Success, connectedTarget);
                    resetMainFsm(536936448);
                    return 1;
                }
            // Shared handling for all connected states. Disconnect (8) and adapter turning off
            // (3145728) go back to idle, and a reconnect (16) also goes to idle but is kept (2) so
            // it runs again from there. Loss of the current device (9437184) goes to the
            // disconnected state for an automatic retry.
            case 536870912:
                if (event != 4) {
                    if (event != 8) {
                        if (event == 16) {
                            mainFsm.transitionTo(16777216);
                            return 2;
                        }
                        if (event != 3145728) {
                            if (event != 9437184) {
                                switch (event) {
                                    case StateMachine.ENTER:
                                        // Each connection starts with a fresh challenge state and
                                        // the heartbeat on. The visibility handler is registered
                                        // only when reconnectDelay is positive, matching how
                                        // mainHandler was created.
                                        setPrinterState(IDzPrinter.PrinterState.Connected);
                                        reconnectCount = 0;
                                        this.keyState = 0;
                                        this.heartbeatEnabled = true;
                                        if (reconnectDelay > 0) {
                                            AppHelper.addVisibilityHandler(mainHandler);
                                        }
                                        break;
                                    case StateMachine.EXIT:
                                        this.heartbeatEnabled = false;
                                        // Leaving the connected states for any reason closes the
                                        // link. closeDataChannel posts 9437184, which the state
                                        // reached next may act on.
                                        closeDataChannel();
                                        break;
                                    default:
                                        // Requests that no connected child state took are kept for
                                        // replay rather than refused.
                                        if ((event & 0xff00) == event) {
                                            return 2;
                                        }
                                        break;
                                }
                            } else if (isCurrentDevice(obj)) {
                                mainFsm.transitionTo(33554432);
                                return 1;
                            }
                            return 0;
                        }
                    }
                    mainFsm.transitionTo(16777216);
                }
                return 1;
            // Idle while connected. A 2 s tick posts queued messages again, an aux tick sends the
            // heartbeat after 500 ms and then every 5 s, and the optional extra tick runs
            // queryPrinterInfo(3) once. New requests go to 537919744, which checks status before
            // running them.
            case 536936448:
                if (event != 4) {
                    if (event != 8388608) {
                        if (event != 268435456) {
                            if (event != 805306368) {
                                switch (event) {
                                    case StateMachine.ENTER:
                                        setPrinterState(IDzPrinter.PrinterState.Connected);
                                        mainFsm.startTick(2000L);
                                        mainFsm.startAuxTick(500L);
                                        if (obj instanceof Boolean && (Boolean) obj) {
                                            mainFsm.startExtraTick(10L);
                                        }
                                        return 0;
                                    case StateMachine.EXIT:
                                        mainFsm.stopTick();
                                        mainFsm.stopAuxTick();
                                        return 0;
                                    default:
                                        switch (event) {
                                            case StateMachine.TICK:
                                                mainFsm.startTick(2000L);
                                                // When a queued message was posted again on this
                                                // tick, the visibility check further down is
                                                // skipped.
                                                if (flushPending(65535, true) > 0) {
                                                    return 1;
                                                }
                                                break;
                                            case StateMachine.AUX_TICK:
                                                // Once a 64 reply has cleared heartbeatEnabled, the
                                                // aux tick is not restarted, so the heartbeat stops
                                                // until the connected states are entered again.
                                                if (this.heartbeatEnabled) {
                                                    queryPrinterInfo(132);
                                                    mainFsm.startAuxTick(5000L);
                                                }
                                                return 1;
                                            case StateMachine.EXTRA_TICK:
                                                {
                                                    queryPrinterInfo(3);
                                                    return 1;
                                                }
                                            default:
                                                // Each request starts a status check in 537919744
                                                // with the request kind as its param. Returning 2
                                                // keeps the message until that state posts it again.
                                                if ((event & 0xff00) == event) {
                                                    mainFsm.transitionWithArg(537919744, event);
                                                    return 2;
                                                }
                                                return 0;
                                        }
                                        break;
                                }
                            }
                            // While the app is not visible, CancelConnectTask runs after
                            // reconnectDelay ms.
                            if (reconnectDelay > 0 && AppHelper.getAppState() != AppHelper.AppState.Visible) {
                                postDelayed(new CancelConnectTask(this), reconnectDelay);
                            }
                            return 1;
                        }
                        // A 268435456 event here, such as the one after a heartbeat's 119 reply,
                        // commits whatever the heartbeat wrote into pendingParams.
                        commitParams();
                        return 1;
                    }
                    // A USB printer attached while a Bluetooth link is open takes over. The
                    // Bluetooth device is saved as retryTarget, and a USB connect is requested
                    // with defaultCallback.
                    if (obj instanceof UsbDevice) {
                        if (!IDzPrinter.PrinterDevice.isUsb(getConnectedDevice())) {
                            retryTarget = getConnectedDevice().clone();
                            connectWith(new IDzPrinter.PrinterDevice((UsbDevice) obj), defaultCallback);
                        }
                        return 1;
                    }
                    return 0;
                }
                // A connect for the device already connected only runs the status check with param
                // 4, which reports Connected2. A connect for another device drops the link, and
                // the request is kept to run from idle.
                if (obj instanceof AddressRequest) {
                    AddressRequest request = (AddressRequest) obj;
                    IDzPrinter.PrinterDevice device = getConnectedDevice();
                    if (device != null) {
                        if (device.equals(request.getDevice())) {
                            mainFsm.transitionWithArg(537919744, event);
                            break;
                        }
                        mainFsm.transitionTo(16777216);
                        return 2;
                    }
                }
                return 4;
            // Connected with the link closed on ENTER and Disconnected shown. Event 805306368
            // while the app is visible, or any request, goes to idle and reconnects; a request is
            // also kept to run once connected again. Detach of the current USB device goes to
            // idle.
            case 537001984:
                if (event != 4 && event != 16) {
                    if (event != 8388608) {
                        if (event == 9437184) {
                            if (obj instanceof UsbDevice && isCurrentDevice(obj)) {
                                mainFsm.transitionTo(16777216);
                            }
                            return 1;
                        }
                        if (event == 805306368) {
                            if (AppHelper.getAppState() == AppHelper.AppState.Visible) {
                                mainFsm.transitionTo(16777216);
                                reconnect();
                            }
                            return 1;
                        }
                        if (event != StateMachine.ENTER) {
                            if ((event & 0xff00) == event) {
                                mainFsm.transitionTo(16777216);
                                reconnect();
                                return 2;
                            }
                        } else {
                            closeDataChannel();
                            setPrinterState(IDzPrinter.PrinterState.Disconnected);
                        }
                    } else if (obj instanceof UsbDevice) {
                        if (!IDzPrinter.PrinterDevice.isUsb(getConnectedDevice())) {
                            retryTarget = getConnectedDevice().clone();
                            connectWith(new IDzPrinter.PrinterDevice((UsbDevice) obj), defaultCallback);
                        }
                        return 1;
                    }
                    return 0;
                }
                mainFsm.transitionTo(16777216);
                return 2;
            // Status check before a request runs. ENTER stores the request kind in mainFsm.param,
            // and the tick polls queryStatus every 300 ms for up to 6 s; a failed write or the
            // timeout goes to the disconnected state.
            case 537919744:
                {
                    if (event != 268435456) {
                        switch (event) {
                            case StateMachine.ENTER:
                                {
                                    StateMachine fsm = mainFsm;
                                    fsm.param = param;
                                    fsm.startTimeout(6000L);
                                    mainFsm.startTick(1L);
                                    break;
                                }
                            case StateMachine.EXIT:
                                mainFsm.stopTimeout();
                                mainFsm.stopTick();
                                break;
                            case StateMachine.TIMEOUT:
                                mainFsm.transitionTo(33554432);
                                return 1;
                            case StateMachine.TICK:
                                if (queryStatus(false)) {
                                    mainFsm.startTick(300L);
                                } else {
                                    mainFsm.transitionTo(33554432);
                                }
                                return 1;
                            default:
                                // Other requests that arrive during the check are kept for later.
                                if ((event & 0xff00) == event) {
                                    return 2;
                                }
                                break;
                        }
                        return 0;
                    }
                    // Param 4, a repeat connect, only reports Connected2. Otherwise the oldest
                    // queued message is posted again and 537920000 waits for it; with nothing
                    // queued the machine returns to connected idle.
                    commitParams();
                    if (mainFsm.param == 4) {
                        setPrinterState(IDzPrinter.PrinterState.Connected2);
                    } else if (flushPending(65535, false) > 0) {
                        mainFsm.transitionTo(537920000);
                        return 1;
                    }
                    mainFsm.transitionTo(536936448);
                    return 1;
                }
            // Waits up to 100 ms for the request just posted again and routes it: 256 print to
            // 537985280, 512 parameter query to 539033600, 1024 parameter set to 539099136 and
            // 2048 send to 538120448. If nothing arrives in time it returns to connected idle.
            case 537920000:
                if (event != 256) {
                    if (event != 512) {
                        if (event != 1024) {
                            if (event != 2048) {
                                switch (event) {
                                    case StateMachine.ENTER:
                                        mainFsm.startTimeout(100L);
                                        break;
                                    case StateMachine.EXIT:
                                        mainFsm.stopTimeout();
                                        break;
                                    case StateMachine.TIMEOUT:
                                        mainFsm.transitionTo(536936448);
                                        return 1;
                                    default:
                                        break;
                                }
                                return 0;
                            }
                            mainFsm.transitionWith(538120448, param, obj);
                            return 1;
                        }
                        mainFsm.transitionWith(539099136, param, obj);
                        return 1;
                    }
                    mainFsm.transitionWith(539033600, param, obj);
                    return 1;
                }
                mainFsm.transitionWith(537985280, param, obj);
                return 1;
            // Shared handling for the print states. Disconnect (8) and adapter off end the print
            // as Cancelled, loss of the current device ends it as Other, and a cancel whose flags
            // include 256 cancels it. failPrint picks the next state from the event it is given.
            case 537985024:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        failPrint(IDzPrinter.PrintFailReason.Cancelled, event);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            failPrint(IDzPrinter.PrintFailReason.Other, event);
                        }
                        return 1;
                    }
                    switch (event) {
                        case StateMachine.ENTER:
                            {
                                // Shows Printing and holds a wake lock. While a challenge is open
                                // (keyState 2 to 98) each print start counts it up, so a printer
                                // that never answers -98 reaches the limit of 20 after enough
                                // prints.
                                setPrinterState(IDzPrinter.PrinterState.Printing);
                                acquireWakeLock();
                                byte state2 = this.keyState;
                                if (state2 >= 2 && state2 < 99) {
                                    this.keyState = (byte) (state2 + 1);
                                }
                                byte[] key = this.activeKey;
                                // When activeKey has a nonzero byte, a print is refused on entry
                                // for the listed software versions, a name prefix, a name
                                // containing -2018 while bit 4 of the uptime clock is clear, an
                                // address prefix on 3 of every 8 clock values, or a keyState above
                                // 20. Passing event 8 makes failPrint drop the connection to idle.
                                if (key != null && (key[0] != 0 || key[1] != 0 || key[2] != 0 || key[3] != 0)
                                        && (currentParams.softwareVersion.equals("2.4") || currentParams.softwareVersion.equals("2.5")
                                        || StringUtils.normalize(currentParams.deviceName).startsWith("MP58L-")
                                        || currentParams.deviceName.indexOf("-2018") > 0 && (SystemClock.uptimeMillis() & 0x10L) <= 7L
                                        || currentParams.deviceAddress.startsWith("66:1") && (SystemClock.uptimeMillis() & 7L) <= 2L
                                        || this.keyState > 20)) {
                                    failPrint(IDzPrinter.PrintFailReason.Cancelled, 8);
                                }
                                break;
                            }
                        case StateMachine.EXIT:
                            // Reports Failed through notifyCallback, which reaches a caller only
                            // when no final result was sent. The wake lock is released 15 s later
                            // rather than at once, so a print that follows soon keeps it.
                            notifyCallback(IDzPrinter.GeneralProgress.Failed, currentPage);
                            releaseWakeLockLater();
                            this.printBundle = null;
                            printPayload = null;
                            currentPage = null;
                            this.sendJob = null;
                            currentChunk = null;
                            copies = 0;
                            break;
                        default:
                            break;
                    }
                } else if ((param & 0x100) != 0) {
                    failPrint(IDzPrinter.PrintFailReason.Cancelled, event);
                    return 1;
                }
                return 0;
            // First print step. ENTER takes the PrintRequest; with GAP_TYPE in its bundle it first
            // asks for the gap setting with 66, otherwise it starts the status query at once
            // through the aux tick. The 268435456 event after the status reply starts the page, or
            // waits on 30, 33 and 39, and checkPrintStatus fails it on other error codes.
            case 537985280:
                {
                    if (event != 268435456) {
                        if (event != 536870912) {
                            switch (event) {
                                case StateMachine.ENTER:
                                    if (obj instanceof PrintRequest) {
                                        PrintRequest request = (PrintRequest) obj;
                                        callback = request.callback;
                                        Bundle params = request.params;
                                        this.printBundle = params;
                                        printPayload = request.target;
                                        // With GAP_TYPE, command 66 is sent alone and its reply is
                                        // handled in the 536870912 branch below. The 5 s timeout
                                        // fails the print when no reply comes.
                                        if (params != null && params.containsKey("GAP_TYPE")) {
                                            CommandWriter writer = new CommandWriter();
                                            if (!writer.putCommand((byte) 66) || !writeCommand(writer, true)) {
                                                failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                                break;
                                            }
                                            mainFsm.startTimeout(5000L);
                                            break;
                                        }
                                        // Without GAP_TYPE the aux tick fires at once and sends
                                        // the status query.
                                        mainFsm.startAuxTick(0L);
                                        break;
                                    }
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    break;
                                case StateMachine.EXIT:
                                    mainFsm.stopTimeout();
                                    mainFsm.stopTick();
                                    break;
                                case StateMachine.TIMEOUT:
                                    failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                                    return 1;
                                case StateMachine.TICK:
                                    // The 5 s tick ends a wait on 30, 33 or 39: a status still in
                                    // that set fails with its own reason through checkPrintStatus,
                                    // and any other status fails as Other.
                                    if (!checkPrintStatus(statusCode)) {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    }
                                    return 1;
                                case StateMachine.AUX_TICK:
                                    // Each status send restarts the 5 s limit for its reply.
                                    if (!queryStatus(false)) {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    } else {
                                        mainFsm.startTimeout(5000L);
                                    }
                                    return 1;
                                default:
                                    break;
                            }
                        } else if (lastResponse.command == 66 && this.printBundle != null && this.printBundle.containsKey("GAP_TYPE")) {
                            // Only the answer to this print's own gap query counts; a 66 reply left
                            // over from a heartbeat is not one.
                            int gapType = this.printBundle.getInt("GAP_TYPE");
                            // When the printer's gap type differs from the requested one, it is
                            // set with 66 and the status query follows 250 ms later. When they
                            // match, the query starts at once.
                            if (pendingParams.gapType != gapType) {
                                CommandWriter writer = new CommandWriter();
                                if (!writer.putCommandArg((byte) 66, (byte) gapType) || !writeCommand(writer, true)) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                } else {
                                    mainFsm.startAuxTick(250L);
                                }
                                return 1;
                            }
                            mainFsm.startAuxTick(0L);
                            return 1;
                        }
                        return 0;
                    }
                    byte status = statusCode;
                    // Statuses 30, 33 and 39 are waited out: the status is queried again with a
                    // fresh 5 s limit, and a 5 s tick is started once as the deadline.
                    if (status != 30 && status != 33 && status != 39) {
                        if (!checkPrintStatus(status)) {
                            // A page key is attached only after the printer has echoed a page
                            // sequence (pageSeq 0 or more). A PAGE_KEY from the caller's bundle
                            // wins over nextPageKey, and the chosen key is written back into the
                            // bundle, which is created when missing.
                            if (this.pageSeq >= 0) {
                                BaseBundle bundle = this.printBundle;
                                if (bundle != null && bundle.containsKey("PAGE_KEY")) {
                                    this.pageKey = this.printBundle.getInt("PAGE_KEY");
                                } else {
                                    this.pageKey = nextPageKey();
                                    if (this.printBundle == null) {
                                        this.printBundle = new Bundle();
                                    }
                                }
                                this.printBundle.putInt("PAGE_KEY", this.pageKey);
                            }
                            IDzPrinter.PrintPage page = currentPage = new IDzPrinter.PrintPage(printPayload, this.printBundle, 0, this.pageKey);
                            notifyCallback(IDzPrinter.GeneralProgress.Start, page);
                            IDzPrinter.PrinterDevice device = connectedTarget;
                            onPrintProgress(device, currentPage, IDzPrinter.PrintProgress.Connected, device);
                            // Only Bitmap payloads are rendered; PageRenderer builds a chunked job
                            // from printOptions and currentParams. Any other payload leaves
                            // sendJob null, and the check below fails the print.
                            if (currentPage.data instanceof Bitmap) {
                                PageRenderer renderer = new PageRenderer(printOptions, currentParams);
                                renderer.render((Bitmap) currentPage.data, this.printBundle);
                                this.sendJob = renderer.createJob();
                            } else {
                                this.sendJob = null;
                            }
                            CommandWriter.PrintJob job = this.sendJob;
                            // copies comes from PRINT_COPIES, 1 with no bundle and at least 1 in
                            // any case. copyIndex -1 means copy 1 has not been announced.
                            if (job != null && !job.isEmpty() && (currentChunk = this.sendJob.firstChunk()) != null) {
                                BaseBundle bundle = this.printBundle;
                                int count;
                                if (bundle == null) {
                                    count = 1;
                                } else {
                                    count = bundle.getInt("PRINT_COPIES", 1);
                                }
                                copies = count;
                                if (count <= 0) {
                                    copies = 1;
                                }
                                this.copyIndex = -1;
                            } else {
                                failPrint(IDzPrinter.PrintFailReason.Other, 0);
                            }
                            mainFsm.transitionTo(537989632);
                        }
                    } else if (!queryStatus(false)) {
                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                    } else {
                        mainFsm.startTimeout(5000L);
                        if (!mainFsm.isTickRunning()) {
                            mainFsm.startTick(5000L);
                        }
                    }
                    return 1;
                }
            // Writes the job while the printer buffer allows. A FULL channel write queue waits 50
            // ms. When bufferSize covers currentChunk, writeChunks sends as much as fits and the
            // next tick follows at once; otherwise 537989632 waits for space. A null currentChunk
            // means the job is out and 537993472 takes over.
            case 537989376:
                switch (event) {
                    case 10485760:
                        // Event 10485760 with a nonzero param resumes writing at once; a zero
                        // param fails the print.
                        if (param != 0) {
                            mainFsm.startTick(0L);
                        } else {
                            failPrint(IDzPrinter.PrintFailReason.Other, 0);
                        }
                        return 1;
                    case StateMachine.ENTER:
                    case StateMachine.TICK:
                        if (currentChunk == null) {
                            mainFsm.transitionTo(537993472);
                        } else {
                            DataChannel channel = this.dataChannel;
                            if (channel instanceof DataChannel.WriteSupport
                                    && ((DataChannel.WriteSupport) channel).getWriteState() == DataChannel.WriteSupport.State.FULL) {
                                mainFsm.startTick(50L);
                            } else if (bufferSize >= currentChunk.length()) {
                                // A negative copyIndex marks a copy not yet announced. It flips to
                                // the copy number and StartCopy is reported once before that
                                // copy's first bytes. Example with copies 2: -1 becomes 1, after
                                // copy 1 succeeds 537993472 sets -2, and that becomes 2 here.
                                int index = this.copyIndex;
                                if (index < 0) {
                                    int copy = this.copyIndex = -index;
                                    IDzPrinter.PrintPage page = currentPage = currentPage.withCopy(copy, this.pageKey);
                                    onPrintProgress(connectedTarget, page, IDzPrinter.PrintProgress.StartCopy, this.copyIndex);
                                }
                                if ((currentChunk = writeChunks(currentChunk)) == writeFailed) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                } else {
                                    mainFsm.startTick(0L);
                                }
                            } else {
                                mainFsm.transitionTo(537989632);
                            }
                        }
                        return 1;
                    case StateMachine.EXIT:
                        mainFsm.stopTick();
                        break;
                    default:
                        break;
                }
                return 0;
            // Waits for printer buffer space during a print. Ticks send queryStatus every 200 ms
            // once the channel has no queued writes. Each 268435456 event either returns to
            // writing or starts a 50 ms tick with a 5 s limit, and the limit fails the print as
            // Timeout.
            case 537989632:
                {
                    if (event != 268435456) {
                        switch (event) {
                            case StateMachine.ENTER:
                                break;
                            case StateMachine.EXIT:
                                mainFsm.stopTimeout();
                                mainFsm.stopTick();
                                return 0;
                            case StateMachine.TIMEOUT:
                                failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                                return 1;
                            case StateMachine.TICK:
                                {
                                    DataChannel channel = this.dataChannel;
                                    if (channel instanceof DataChannel.WriteSupport
                                            && ((DataChannel.WriteSupport) channel).getWriteState() != DataChannel.WriteSupport.State.IDLE) {
                                        mainFsm.startTick(50L);
                                    } else if (queryStatus(false)) {
                                        mainFsm.startTick(200L);
                                    } else {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    }
                                    return 1;
                                }
                            default:
                                return 0;
                        }
                    }
                    if (hasLargeBuffer()) {
                        bufferSize = 50000;
                    }
                    byte status = statusCode;
                    // A status of 12 or more is an error, and checkPrintStatus ends the print
                    // itself.
                    if (status >= 12) {
                        checkPrintStatus(status);
                        return 1;
                    }
                    if (bufferSize >= currentChunk.length()) {
                        mainFsm.transitionTo(537989376);
                    } else {
                        mainFsm.startTick(50L);
                        mainFsm.startTimeout(5000L);
                    }
                    return 0;
                }
            // All data of a copy is out. ENTER reports Info and DataEnded, and the state polls
            // status every 300 ms, or every 50 ms while the channel still writes, until the
            // printer is done with the page; a 5 s silence fails as Timeout.
            case 537993472:
                {
                    if (event != 268435456) {
                        switch (event) {
                            case StateMachine.ENTER:
                                notifyCallback(IDzPrinter.GeneralProgress.Info, currentPage);
                                onPrintProgress(connectedTarget, currentPage, IDzPrinter.PrintProgress.DataEnded, this.copyIndex);
                                mainFsm.startTick(50L);
                                mainFsm.startTimeout(5000L);
                                break;
                            case StateMachine.EXIT:
                                mainFsm.stopTimeout();
                                mainFsm.stopTick();
                                mainFsm.stopAuxTick();
                                break;
                            case StateMachine.TIMEOUT:
                                failPrint(IDzPrinter.PrintFailReason.Timeout, 0);
                                return 1;
                            case StateMachine.TICK:
                                {
                                    DataChannel channel = this.dataChannel;
                                    if (channel instanceof DataChannel.WriteSupport
                                            && ((DataChannel.WriteSupport) channel).getWriteState() != DataChannel.WriteSupport.State.IDLE) {
                                        mainFsm.startTick(50L);
                                    } else if (queryStatus(false)) {
                                        mainFsm.startTick(300L);
                                    } else {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    }
                                    return 1;
                                }
                            case StateMachine.AUX_TICK:
                                // The aux tick, armed while the status stays at 30, 33 or 39,
                                // gives up after 10 s. After the last copy it reports Success;
                                // otherwise the status decides the failure reason, and a clear
                                // status fails as Other.
                                if (this.copyIndex >= copies) {
                                    notifyCallback(IDzPrinter.GeneralProgress.Success, currentPage);
                                    onPrintProgress(connectedTarget, currentPage, IDzPrinter.PrintProgress.Success, this.copyIndex);
                                    mainFsm.transitionTo(536936448);
                                } else if (!checkPrintStatus(statusCode)) {
                                    failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                }
                                return 1;
                            default:
                                break;
                        }
                        return 0;
                    }
                    byte status = statusCode;
                    // Statuses 1 and 2 keep waiting with the aux deadline stopped. 30, 33 and 39
                    // keep waiting but arm the 10 s aux deadline once.
                    if (status != 1 && status != 2) {
                        if (status != 30 && status != 33 && status != 39) {
                            if (!checkPrintStatus(status)) {
                                // A missing echo (pageSeq -1) or a matching one means this page is
                                // done. Example: pageKey 0x1234 is accepted as 0x1234 or as the
                                // byte-swapped 0x3412. Any other echo keeps polling with the aux
                                // deadline stopped.
                                int key = this.pageKey;
                                int seq = this.pageSeq;
                                // the printer may echo the page key byte-swapped
                                if (seq >= 0 && seq != key && seq != (~0xffff & key | (key & 0xff) << 8 | key >> 8 & 0xff)) {
                                    mainFsm.startTimeout(5000L);
                                    mainFsm.startTick(300L);
                                    mainFsm.stopAuxTick();
                                } else {
                                    notifyCallback(IDzPrinter.GeneralProgress.Success, currentPage);
                                    onPrintProgress(connectedTarget, currentPage, IDzPrinter.PrintProgress.Success, this.copyIndex);
                                    // After the last copy, a queued print request is posted again
                                    // and picked up through 537920000 without returning to idle;
                                    // otherwise the machine goes back to connected idle.
                                    if (this.copyIndex >= copies) {
                                        if (flushPending(256, false) > 0) {
                                            mainFsm.transitionTo(537920000);
                                        } else {
                                            mainFsm.transitionTo(536936448);
                                        }
                                    } else if ((currentChunk = this.sendJob.firstChunk()) == null) {
                                        failPrint(IDzPrinter.PrintFailReason.Other, 0);
                                    } else {
                                        this.copyIndex = -(this.copyIndex + 1);
                                        mainFsm.transitionTo(537989632);
                                    }
                                }
                            }
                        } else {
                            mainFsm.startTimeout(5000L);
                            mainFsm.startTick(300L);
                            if (!mainFsm.isAuxTickRunning()) {
                                mainFsm.startAuxTick(10000L);
                            }
                        }
                    } else {
                        mainFsm.startTimeout(5000L);
                        mainFsm.startTick(300L);
                        mainFsm.stopAuxTick();
                    }
                    return 1;
                }
            // Shared handling for raw job sends. Disconnect or adapter off cancel the job and go
            // idle. Any 9437184 goes to the disconnected state, with Failed reported only when it
            // names the current device. A cancel with flag 0x800 cancels the job and returns to
            // connected idle.
            case 538116096:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                        notifyCallback(progress, this.sendJob);
                        onSendDataProgress(this.sendJob, progress);
                        mainFsm.transitionTo(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyCallback(progress, this.sendJob);
                            onSendDataProgress(this.sendJob, progress);
                        }
                        mainFsm.transitionTo(33554432);
                        return 1;
                    }
                    switch (event) {
                        case StateMachine.ENTER:
                            // Shows Working and holds a wake lock; EXIT reports Failed when no
                            // final result was sent and releases the lock 15 s later.
                            setPrinterState(IDzPrinter.PrinterState.Working);
                            acquireWakeLock();
                            break;
                        case StateMachine.EXIT:
                            notifyCallback(IDzPrinter.GeneralProgress.Failed, this.sendJob);
                            releaseWakeLockLater();
                            this.sendJob = null;
                            currentChunk = null;
                            break;
                        default:
                            break;
                    }
                } else if ((param & 0x800) != 0) {
                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                    notifyCallback(progress, this.sendJob);
                    onSendDataProgress(this.sendJob, progress);
                    mainFsm.transitionTo(536936448);
                    return 1;
                }
                return 0;
            case 538120448:
                switch (event) {
                    // Event 10485760 with a nonzero param resumes writing at once; a zero param
                    // reports Failed and returns to connected idle.
                    case 10485760:
                        if (param != 0) {
                            mainFsm.startTick(0L);
                        } else {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyCallback(progress, this.sendJob);
                            onSendDataProgress(this.sendJob, progress);
                            mainFsm.transitionTo(536936448);
                        }
                        return 1;
                    case StateMachine.ENTER:
                        this.sendJob = null;
                        currentChunk = null;
                        mainFsm.transitionTo(536936448);
                        break;
                    case StateMachine.EXIT:
                        mainFsm.stopTick();
                        break;
                    case StateMachine.TICK:
                        // A null currentChunk means the whole job went out: Info and then Success
                        // are reported, and the machine returns to connected idle.
                        if (currentChunk == null) {
                            notifyCallback(IDzPrinter.GeneralProgress.Info, this.sendJob);
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                            notifyCallback(progress, this.sendJob);
                            onSendDataProgress(this.sendJob, progress);
                            mainFsm.transitionTo(536936448);
                        } else {
                            DataChannel channel = this.dataChannel;
                            if (channel instanceof DataChannel.WriteSupport
                                    && ((DataChannel.WriteSupport) channel).getWriteState() == DataChannel.WriteSupport.State.FULL) {
                                mainFsm.startTick(50L);
                            } else if (bufferSize >= currentChunk.length()) {
                                // Start is reported only when the chunk about to go out is the
                                // job's first chunk.
                                if (currentChunk == this.sendJob.firstChunk()) {
                                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Start;
                                    notifyCallback(progress, this.sendJob);
                                    onSendDataProgress(this.sendJob, progress);
                                }
                                if ((currentChunk = writeChunks(currentChunk)) == writeFailed) {
                                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                                    notifyCallback(progress, this.sendJob);
                                    onSendDataProgress(this.sendJob, progress);
                                    mainFsm.transitionTo(536936448);
                                } else {
                                    mainFsm.startTick(0L);
                                }
                            } else {
                                mainFsm.transitionTo(538120704);
                            }
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 538120704:
                return handleSendDataWaitState(event);
            // Waits up to 5 s for a packet. Any reply other than one to -128 completes the send
            // with Success, and a timeout reports Timeout.
            case 538120960:
                if (event != 536870912) {
                    switch (event) {
                        case StateMachine.ENTER:
                            mainFsm.startTimeout(5000L);
                            break;
                        case StateMachine.EXIT:
                            mainFsm.stopTimeout();
                            break;
                        case StateMachine.TIMEOUT:
                            {
                                IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                                notifyCallback(progress, this.sendJob);
                                onSendDataProgress(this.sendJob, progress);
                                mainFsm.transitionTo(536936448);
                                return 1;
                            }
                        default:
                            break;
                    }
                    return 0;
                }
                if (lastResponse.command != -128) {
                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                    notifyCallback(progress, this.sendJob);
                    onSendDataProgress(this.sendJob, progress);
                    mainFsm.transitionTo(536936448);
                }
                return 1;
            case 539033600:
                return handleQueryParamState(event, param);
            // Shared handling for parameter sets. Disconnect or adapter off report Cancelled and
            // go idle, and loss of the link goes to the disconnected state with Failed reported
            // only for the current device. 268435456 reports Success and reads all parameters back
            // through 539033600.
            case 539099136:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                        notifyCallback(progress, paramBundle);
                        onSetParamProgress(connectedTarget, progress);
                        mainFsm.transitionTo(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyCallback(progress, paramBundle);
                            onSetParamProgress(connectedTarget, progress);
                        }
                        mainFsm.transitionTo(33554432);
                        return 1;
                    }
                    if (event == 268435456) {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                        notifyCallback(progress, paramBundle);
                        onSetParamProgress(connectedTarget, progress);
                        mainFsm.transitionTo(539033600);
                        return 1;
                    }
                    switch (event) {
                        case StateMachine.ENTER:
                            mainFsm.transitionTo(536936448);
                            break;
                        case StateMachine.EXIT:
                            notifyCallback(IDzPrinter.GeneralProgress.Failed, paramBundle);
                            releaseWakeLockLater();
                            mainFsm.stopTimeout();
                            paramBundle = null;
                            break;
                        case StateMachine.TIMEOUT:
                            {
                                IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                                notifyCallback(progress, paramBundle);
                                onSetParamProgress(connectedTarget, progress);
                                mainFsm.transitionTo(536936448);
                                return 1;
                            }
                        default:
                            break;
                    }
                } else {
                    // A cancel message reports Cancelled to the request it carries, and flag 0x400
                    // also reports Cancelled for the parameter set in progress.
                    if (obj instanceof Request) {
                        Request request = (Request) obj;
                        IDzPrinter.ProgressCallback requestCallback = request.callback;
                        if (requestCallback != null) {
                            requestCallback.onProgress(IDzPrinter.GeneralProgress.Cancelled, request.target);
                        }
                    }
                    if ((param & 0x400) != 0) {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                        notifyCallback(progress, paramBundle);
                        onSetParamProgress(connectedTarget, progress);
                        return 1;
                    }
                }
                return 0;
            default:
                return 0;
        }
        // Reached only through the two breaks above: after a connect started in idle, or after a
        // repeat connect in connected idle.
        return 3;
    }

    /**
     * Fills pendingParams, a fresh clone of currentParams, from printOptions for a printer that is
     * not queried (model 303). Density and quality default to 10 and speed to 0, and
     * supportedFlags keeps only the 0x700 bits of the option flags; example: flags 0x0305 give
     * 0x300. Nothing is committed here.
     */
    public final void applyDefaultParams() {
        PrinterParam params;
        synchronized (lock) {
            params = currentParams.clone();
            pendingParams = params;
        }
        BluetoothUtils.PrintOptions options = printOptions;
        int flags = params.deviceFlags = options.flags;
        params.printWidth = options.printWidth;
        params.printDpi = options.printDpi;
        params.densityDefault = 10;
        params.speedDefault = 0;
        params.qualityDefault = 10;
        params.supportedFlags = flags & 0x700;
    }

    /**
     * Posts queued messages whose what shares a bit with mask again and returns how many were
     * posted. With all false only the oldest match goes; with all true every match goes, walking
     * from the newest, so they are posted newest first. Mask 65535 covers every kind below 65536,
     * and 983040 (0xF0000) covers the bond kinds.
     */
    public final int flushPending(int mask, boolean all) {
        ArrayList list = pendingMessages;
        int count = 0;
        if (list == null) {
            return 0;
        }
        if (!all) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Message message = (Message) iterator.next();
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(message);
                    sendMessage(message);
                    count = 1;
                    break;
                }
            }
        } else {
            for (int index = list.size() - 1; index >= 0; index--) {
                Message message = (Message) pendingMessages.get(index);
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(index);
                    sendMessage(message);
                    count++;
                }
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
        return count;
    }

    /**
     * The device is looked up before close, so the 9437184 message names the link that ended and
     * isCurrentDevice can match it against connectedTarget.
     */
    public final void closeDataChannel() {
        synchronized (lock) {
            DataChannel channel = this.dataChannel;
            if (channel != null) {
                IDzPrinter.PrinterDevice device = findDevice(null, channel.getAddress());
                this.dataChannel.close();
                this.dataChannel = null;
                sendObject(9437184, device);
            }
        }
    }

    public final IDzPrinter.PrinterDevice getPendingDevice() {
        synchronized (lock) {
            return pendingDevice;
        }
    }

    /**
     * Sends chunk and as many following chunks as fit in bufferSize in one write. It returns the
     * first unsent chunk, null at the end of the job, the same chunk when even it does not fit, or
     * writeFailed. Example: bufferSize 1000 and three chunks of 400 bytes join the first two into
     * one 800-byte write, leave bufferSize at 200 and return the third chunk.
     */
    public final CommandWriter.Chunk writeChunks(CommandWriter.Chunk chunk) {
        if (chunk == null) {
            return null;
        }
        int size = chunk.length();
        if (this.bufferSize < size) {
            return chunk;
        }
        // join as many following chunks as the printer buffer can take
        CommandWriter.Chunk next = chunk.next();
        int available = this.bufferSize;
        for (; next != null && available >= next.length() + size; size += next.length(), next = next.next()) {}
        this.bufferSize -= size;
        byte[] data = chunk.data;
        // A single chunk is written from its own array; only a run of several chunks is joined
        // into a new buffer.
        if (chunk.next() != next) {
            data = new byte[size];
            int offset = 0;
            for (; chunk != next; chunk = chunk.next()) {
                ByteArrayUtils.copy(data, offset, chunk.data, 0, chunk.length());
                offset += chunk.length();
            }
        }
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.writePackage start writeSize: " + size);
        }
        // Chunks go out as plain writes, without the confirmation writeCommand can ask for.
        boolean written = dataChannel.write(data, 0, size, false);
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.writePackage end " + (written ? "success" : "failed"));
        }
        if (written) {
            return next;
        }
        return writeFailed;
    }

    public final IDzPrinter.PrinterDevice getConnectedDevice() {
        synchronized (lock) {
            return connectedTarget;
        }
    }

    /**
     * Promotes pendingParams to currentParams when a connection exists and the two differ, then
     * reports the change. pendingParams continues as a clone, so later replies write into a new
     * object instead of the committed one. Returns false when nothing changed or nothing is
     * pending.
     */
    public final boolean commitParams() {
        PrinterParam oldParams;
        PrinterParam newParams;
        synchronized (lock) {
            if (connectedTarget == null) {
                return false;
            }
            PrinterParam pending = pendingParams;
            if (pending == null) {
                return false;
            }
            if (currentParams.equals(pending)) {
                return false;
            }
            oldParams = currentParams;
            newParams = pendingParams;
            currentParams = newParams;
            pendingParams = newParams.clone();
        }
        onPrinterParamChanged(connectedTarget, oldParams, newParams);
        return true;
    }

    /**
     * Asks only for the buffer size. Its 119 reply sets bufferSize and posts 268435456.
     */
    public final boolean queryBufferSize() {
        CommandWriter writer = new CommandWriter();
        if (!writer.putCommand((byte) 119)) {
            return false;
        }
        return writeCommand(writer, false);
    }

    /**
     * Address-only lookup. It returns connectedTarget or pendingDevice when the address matches,
     * so existing objects keep their address type; otherwise a new SPP device named by the system.
     */
    public final IDzPrinter.PrinterDevice findDevice(String name, String address) {
        return resolveDevice(name, address, IDzPrinter.AddressType.SPP);
    }

    /**
     * Starts the BLE scan, classic discovery or both, as scanFlags asks; success of either counts.
     * Only then are deviceCache's maps reset and its expiry check scheduled. While the BLE scan
     * runs, an open channel that supports it also reports RSSI.
     */
    public final boolean startScan() {
        int ble = scanFlags & 2;
        boolean started = false;
        if (ble != 0) {
            try {
                leScanCallback = new BleScanCallback(this);
                if (BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback)) {
                    DataChannel channel = this.dataChannel;
                    if (channel instanceof DataChannel.RssiSupport) {
                        ((DataChannel.RssiSupport) channel).setRssiMonitor(true);
                    }
                    started = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((scanFlags & 1) != 0) {
            try {
                discoveryReceiver = new SppDiscoveryReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                SocketPrinter.registerReceiverCompat(appContext, discoveryReceiver, filter);
                if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                    started = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (started) {
            deviceCache.start();
        }
        return started;
    }

    /**
     * Prefers the objects already held for the connection or the chosen device, so their names and
     * types stay as they are; other addresses get a new device of the given type.
     */
    public final IDzPrinter.PrinterDevice resolveDevice(String name, String address, IDzPrinter.AddressType type) {
        synchronized (lock) {
            IDzPrinter.PrinterDevice connected = connectedTarget;
            if (connected != null && connected.isSameAddress(address)) {
                return connectedTarget;
            }
            IDzPrinter.PrinterDevice pending = pendingDevice;
            if (pending != null && pending.isSameAddress(address)) {
                return pendingDevice;
            }
        }
        return fillName(new IDzPrinter.PrinterDevice(name, address, type), false);
    }

    /**
     * Undoes startScan: stops the BLE scan and RSSI monitoring, unregisters the discovery receiver
     * and cancels classic discovery. bondFsm calls it when entering and leaving discovery and on
     * each adapter check.
     */
    public final void stopScan() {
        if (leScanCallback != null) {
            DataChannel channel = this.dataChannel;
            if (channel instanceof DataChannel.RssiSupport) {
                ((DataChannel.RssiSupport) channel).setRssiMonitor(false);
            }
            try {
                if (leScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            leScanCallback = null;
        }
        BroadcastReceiver receiver = discoveryReceiver;
        if (receiver != null) {
            SocketPrinter.unregisterReceiverCompat(appContext, receiver);
            discoveryReceiver = null;
        }
        BluetoothUtils.cancelDiscovery();
    }

    /**
     * Queues one print request as message 256, and the result only says whether it was posted. A
     * remembered device that is now disconnected is allowed, since handleDisconnectedState
     * reconnects to it and keeps the request.
     */
    public boolean printBitmap(Bitmap bitmap, Bundle bundle, IDzPrinter.ProgressCallback progressCallback) {
        if (bitmap == null) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized()) {
                return false;
            }
            if (pendingDevice == null) {
                return false;
            }
        }
        return sendObject(256, new PrintRequest(bitmap, bundle, progressCallback));
    }

    /**
     * Like scanResultOf, but starting from an address; the name must pass isRecognizedName, and
     * BLE devices need BLE support on the phone.
     */
    public final PrinterAddress addressResultOf(String address, Integer rssi) {
        IDzPrinter.PrinterDevice device = findDevice(null, address);
        if (device == null) {
            return null;
        }
        if (!BluetoothUtils.isRecognizedName(device.name)) {
            return null;
        }
        if (device.addressType == IDzPrinter.AddressType.BLE && !AppHelper.isBleSupported()) {
            return null;
        }
        return new PrinterAddress(device, device.addressType, rssi);
    }

    /**
     * Posts one print request per page with the same bundle and callback. It stops at the first
     * page that cannot be posted, leaving earlier ones queued, and an empty or missing list
     * returns false.
     */
    public boolean printPageList(PrintData pages, Bundle bundle, IDzPrinter.ProgressCallback progressCallback) {
        if (pages == null) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized()) {
                return false;
            }
            if (pendingDevice == null) {
                return false;
            }
        }
        List list = pages.getPages();
        if (list != null && list.size() > 0) {
            for (Bitmap bitmap : (List<Bitmap>) list) {
                if (!printBitmap(bitmap, bundle, progressCallback)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when bondFsm's target is the device of the current connection. 268500992 uses it on
     * EXIT to avoid stopping a bond that belongs to another device.
     */
    public final boolean isBondingCurrent() {
        synchronized (lock) {
            IDzPrinter.PrinterDevice device = connectedTarget;
            if (device != null) {
                BondTarget target = bondTarget;
                if (target == null) {
                    return false;
                }
                return device.equals(target.device);
            }
        }
        return false;
    }

    /**
     * Asks the open channel whether its attribute holds for the current params. The print and send
     * wait states then use 50000 bytes instead of the reported buffer size.
     */
    public final boolean hasLargeBuffer() {
        DataChannel channel = this.dataChannel;
        if (channel != null) {
            PrinterParam params = currentParams;
            if (params != null) {
                return channel.isAttributeEnabled(params);
            }
        }
        return false;
    }

    /**
     * Removes queued messages matching mask, newest first, and reports each through
     * onCancelMessage with the given progress.
     */
    public final void cancelPending(int mask, IDzPrinter.GeneralProgress progress) {
        ArrayList list = pendingMessages;
        if (list != null) {
            for (int index = list.size() - 1; index >= 0; index--) {
                Message message = (Message) pendingMessages.get(index);
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(index);
                    onCancelMessage(message, progress);
                }
            }
            if (pendingMessages.size() <= 0) {
                pendingMessages = null;
            }
        }
    }

    /**
     * Reconnects to pendingDevice as message 16. createTarget can choose another address type than
     * last time, for example SPP once the dual-mode device has bonded, and arg 1 marks an
     * automatic attempt when defaultCallback is passed.
     */
    public boolean reconnectWith(IDzPrinter.ProgressCallback progressCallback) {
        boolean initialized = isInitialized();
        int auto = 0;
        if (!initialized) {
            return false;
        }
        IDzPrinter.PrinterDevice device = getPendingDevice();
        if (device == null) {
            return false;
        }
        Request request = createTarget(device, progressCallback);
        if (request == null) {
            return false;
        }
        IDzPrinter.PrinterDevice target = (IDzPrinter.PrinterDevice) request.target;
        if (progressCallback == defaultCallback) {
            auto = 1;
        }
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.reconnect(" + target + ", " + auto + ")");
        }
        return sendRequest(16, auto, request);
    }

    /** Progress is reported only when the bond FSM took the event. */
    public final void onBondStateChanged(BluetoothDevice device, int bondState, int reason) {
        if (bondState != 10000) {
            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    if (bondFsm.dispatch(6291456, reason, device) != 0) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceUnbonded, findDevice(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    }
                    return;
                case BluetoothDevice.BOND_BONDING:
                    if (bondFsm.dispatch(4194304, 0, device) != 0) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonding, findDevice(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    }
                    return;
                case BluetoothDevice.BOND_BONDED:
                    if (bondFsm.dispatch(5242880, 0, device) != 0) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonded, findDevice(device.getName(), BluetoothUtils.getDeviceAddress(device)));
                    }
                    return;
                default:
                    return;
            }
        }
        // 10000 stands for a pairing request
        bondFsm.dispatch(7340032, 0, device);
    }

    /**
     * If a wake lock is already held, a pending delayed release is cancelled instead of acquiring
     * again.
     */
    public final void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                try {
                    (wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, LOG.tag)).acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                Runnable runnable = wakeRelease;
                if (runnable != null) {
                    removeCallback(runnable);
                    wakeRelease = null;
                }
            }
        }
    }

    /**
     * Tells the caller that a queued message will not run. The request's own callback hears first.
     * The listener then hears by kind: connect and reconnect as Disconnected, print as a Cancelled
     * page failure, parameter set through onSetParamProgress, bond through onBondProgress and
     * discovery as Cancelled. Print and set reports need connectedTarget to be set.
     */
    public final void onCancelMessage(Message message, IDzPrinter.GeneralProgress progress) {
        if (LOG.isVerbose()) {
            LOG.verbosef("DzPrinter.onCancelMessage(%s)", message.toString());
        }
        Object obj = message.obj;
        if (obj instanceof Request) {
            Request request = (Request) obj;
            IDzPrinter.ProgressCallback requestCallback = request.callback;
            if (requestCallback != null) {
                requestCallback.onProgress(progress, request.target);
            }
        }
        int what = message.what;
        if (what != 4 && what != 16) {
            if (what != 256) {
                if (what != 1024) {
                    if (what != 2048) {
                        if (what != 65536) {
                            if (what != 131072 && what != 262144) {
                                return;
                            }
                            onPrinterDiscovery(null, IDzPrinter.GeneralProgress.Cancelled);
                            return;
                        }
                        Object target = message.obj;
                        if (!(target instanceof BondTarget)) {
                            return;
                        }
                        onBondProgress(((BondTarget) target).device, progress);
                    }
                    return;
                }
                IDzPrinter.PrinterDevice device = connectedTarget;
                if (device != null) {
                    onSetParamProgress(device, progress);
                    return;
                }
            } else {
                IDzPrinter.PrinterDevice device = connectedTarget;
                if (device != null) {
                    Object target = message.obj;
                    if (target instanceof PrintRequest) {
                        PrintRequest request = (PrintRequest) target;
                        onPrintProgress(device, new IDzPrinter.PrintPage(request.target, request.params), IDzPrinter.PrintProgress.Failed,
                                IDzPrinter.PrintFailReason.Cancelled);
                        return;
                    }
                }
            }
        } else {
            Object target = message.obj;
            if (target instanceof AddressRequest) {
                onStateChange(fillName((IDzPrinter.PrinterDevice) ((AddressRequest) target).target, false), IDzPrinter.PrinterState.Disconnected);
            }
        }
    }

    /**
     * PRINT_CT sets the client type sent in the connect command, 0 when the key or the Bundle is
     * absent. PRINT_BLE overrides the static bleEnabled.
     */
    public void readOptions(Bundle options) {
        if (options != null) {
            if (options.containsKey("PRINT_CT")) {
                printCt = options.getShort("PRINT_CT");
            } else {
                printCt = 0;
            }
            if (options.containsKey("PRINT_BLE")) {
                bleEnabled = options.getBoolean("PRINT_BLE");
            }
            if (options.containsKey("SUPPORT_PAGE_KEY")) {
                options.getBoolean("SUPPORT_PAGE_KEY");
            }
            return;
        }
        printCt = 0;
    }

    @Override
    public boolean printPages(PrintData pages, Bundle bundle) {
        return printPageList(pages, bundle, null);
    }

    /**
     * Packets from a channel that is no longer current are dropped; the rest are handled on the
     * loop thread. The check runs there too, since resetMainFsm hides the channel for a moment.
     */
    public final void onChannelPacket(DataChannel channel, DataPacket packet) {
        post(new DataEventTask(this, channel, packet));
    }

    public boolean startDiscoveryOf(IDzPrinter.AddressType type) {
        return startDiscoveryWith(type, null);
    }

    @Override
    public void onBondProgress(IDzPrinter.PrinterDevice device, IDzPrinter.GeneralProgress progress) {
        if (LOG.isInfoEnabled()) {
            switch (PrinterStateSwitchMaps.generalProgressMap[progress.ordinal()]) {
                case 3:
                case 5:
                    LOG.warnf("onBondProgress(%s, %s)", device, progress);
                    break;
                default:
                    LOG.infof("onBondProgress(%s, %s)", device, progress);
                    break;
            }
        }
        IDzPrinter.Listener current = getListener();
        if (current instanceof ExtendedDzPrinter.PrinterEventListener) {
            ((ExtendedDzPrinter.PrinterEventListener) current).onBondProgress(device, progress);
        }
    }

    public final void onChannelStateChanged(DataChannel channel, String address, IDzPrinter.PrinterState state) {
        // Checked on the loop thread, where resetMainFsm's moment without a channel cannot be seen.
        post(new StateChangeTask(this, channel, address, state));
    }

    /**
     * The map case decides the scanFlags param sent with the 131072 request: 1 is classic
     * discovery only, 2 is a BLE scan where BLE is supported, and 3 is both. Every fallback uses
     * classic discovery.
     */
    public boolean startDiscoveryWith(IDzPrinter.AddressType type, IDzPrinter.ProgressCallback progressCallback) {
        synchronized (lock) {
            if (!isInitialized()) {
                return false;
            }
        }
        switch (PrinterStateSwitchMaps.addressTypeMap[type.ordinal()]) {
            case 1:
                return sendRequest(131072, 1, progressCallback);
            case 2:
                if (AppHelper.isBleSupported()) {
                    return sendRequest(131072, 2, progressCallback);
                }
                return sendRequest(131072, 1, progressCallback);
            case 3:
                // A scan for both kinds adds the BLE scan to classic discovery where BLE is there.
                if (AppHelper.isBleSupported() && SocketPrinter.lookupBoolean(PrinterKeys.DUAL_BLE_SCAN, true)) {
                    return sendRequest(131072, 3, progressCallback);
                }
                return sendRequest(131072, 1, progressCallback);
            default:
                return false;
        }
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle bundle) {
        return printBitmap(bitmap, bundle, null);
    }

    /**
     * Parses one reply by command into pendingParams, plus statusCode, pageSeq, bufferSize and
     * keyState. It then reports currentParams against pendingParams and posts the packet as event
     * 536870912. A 119 reply returns early after posting 268435456, so it gets neither of those.
     */
    public final void handlePacket(DataPacket packet) {
        DataPacket.Reader reader = packet.new Reader();
        byte command = packet.command;
        switch (command) {
            case -128:
                // A -127 as the first byte of the -128 reply switches DataPacket, for all later
                // packets, to the alternate start byte.
                if (reader.readByte() == -127) {
                    DataPacket.useAlternateStart();
                    if (LOG.isVerbose()) {
                        LOG.verbose("This printer supported command package start char is "
                                + VersionCodec.formatNumber(DataPacket.startChar, true, ByteArrayUtils.HexStyle.PLAIN));
                    }
                }
                break;
            case -120:
                {
                    byte[] bytes = reader.readBytes();
                    if (bytes.length > 0) {
                        byte kind = bytes[0];
                        if (kind == 2) {
                            if (bytes.length > 2) {
                                short high = (short) ((short) (bytes[1] & 0xff) << 8);
                                short value = (short) (bytes[2] & 0xff | high);
                                pendingParams.temperature = value * 0.1;
                            }
                        } else if (kind == 1) {
                            if (bytes.length > 12) {
                                byte paper = bytes[12];
                                if (paper != 0) {
                                    pendingParams.paperStatus = "" + ((paper >> 4) - 1);
                                }
                            }
                            if (bytes.length > 10) {
                                pendingParams.chargeState = bytes[10] & 0xff;
                            }
                            if (bytes.length > 9) {
                                pendingParams.charging = (bytes[9] & 0xff) != 0;
                            }
                            if (bytes.length > 8) {
                                int value = ((bytes[7] & 0xff) << 8) + (bytes[8] & 0xff);
                                pendingParams.batteryVoltage = value * 0.01;
                            }
                        }
                    }
                    break;
                }
            case 64:
                {
                    byte[] bytes = reader.readBytes();
                    readInfo: {
                        if (bytes != null && bytes.length > 0) {
                            byte kind = bytes[0];
                            if (kind == 1) {
                                if (bytes.length > 1) {
                                    pendingParams.batteryLevel = bytes[1] & 0xff;
                                }
                                if (bytes.length > 3) {
                                    int value = ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
                                    pendingParams.batteryVoltage = value * 0.01;
                                }
                                if (bytes.length > 4) {
                                    pendingParams.paperStatus = "" + (bytes[4] & 0xfe);
                                }
                                if (bytes.length > 5) {
                                    pendingParams.charging = (bytes[5] & 0xff) != 0;
                                }
                                if (bytes.length > 6) {
                                    pendingParams.statusCode = bytes[6] & 0xff;
                                }
                                if (StringUtils.compareVersion(currentParams.firmwareDate, "20250825") >= 0) {
                                    if (bytes.length > 8 && bytes[8] >= 48) {
                                        // disconnect only posts messages, so the parsing of this
                                        // packet still finishes.
                                        disconnect();
                                    }
                                    if (bytes.length > 9) {
                                        pendingParams.chargeState = bytes[9] & 0xff;
                                    } else {
                                        PrinterParam params = pendingParams;
                                        params.chargeState = params.charging ? 1 : 0;
                                    }
                                }
                            } else if (kind == 4 && StringUtils.compareVersion(currentParams.firmwareDate, "20250825") >= 0) {
                                ManuInfo info = new ManuInfo();
                                info.parse(bytes);
                                IDzPrinter.PrinterDevice device;
                                synchronized (lock) {
                                    device = connectedTarget;
                                    if (device == null) {
                                        break readInfo;
                                    }
                                    manuInfo = info;
                                }
                                onPrinterManuInfoChanged(device, info);
                            }
                        }
                    }
                    // Any 64 reply, of any kind, stops the heartbeat until the connected states
                    // are entered again.
                    if (heartbeatEnabled) {
                        heartbeatEnabled = false;
                    }
                    break;
                }
            case 77:
                {
                    byte[] bytes = reader.readBytes();
                    PrinterParam params = pendingParams;
                    params.paperSensorEnabled = true;
                    params.autoCutEnabled = false;
                    params.tearEnabled = true;
                    if (bytes.length > 2) {
                        byte flags = bytes[2];
                        if ((flags & 2) == 2) {
                            params.paperSensorEnabled = false;
                        } else {
                            if ((flags & 4) == 4) {
                                params.autoCutEnabled = true;
                            }
                            if ((flags & 8) == 8) {
                                params.tearEnabled = false;
                            }
                        }
                    }
                    break;
                }
            case 82:
                pendingParams.readConfigInfo(reader.readRaw());
                break;
            case 87:
                pendingParams.readFeatureInfo(reader.readRaw());
                break;
            case 89:
                pendingParams.readPrintInfo(reader.readRaw());
                break;
            case 117:
                pendingParams.manufacturer = reader.readString("GBK");
                break;
            case 127:
                {
                    String hex = HexUtils.toHex(reader.readBytes());
                    String part1 = StringUtils.substring(hex, 0, 8);
                    String part2 = StringUtils.substring(hex, 8, 16);
                    String part3 = StringUtils.substring(hex, 16, 24);
                    String part4 = StringUtils.substring(hex, 24, 32);
                    PrinterParam params = pendingParams;
                    params.uidHigh = part1;
                    params.uidMidHigh = part2;
                    params.uidMidLow = part3;
                    params.uidLow = part4;
                    break;
                }
            case -125:
                // A one-byte reply is the flags byte itself. A longer reply must start with 1 and
                // then carries a 16-bit value.
                if (reader.remaining() == 1) {
                    pendingParams.firmwareFlags = reader.readByte() & 0xff;
                } else if (reader.readByte() == 1) {
                    pendingParams.firmwareFlags = reader.readShort() & 0xffff;
                }
                break;
            case -124:
                {
                    byte[] bytes = packet.toBytes();
                    if (bytes.length >= 25) {
                        pendingParams.batteryLevel = bytes[23] & 0xff;
                    } else {
                        pendingParams.batteryLevel = 2;
                    }
                    pendingParams.capabilities = reader.readInt();
                    if (reader.remaining() >= 4) {
                        pendingParams.supportedFlags = reader.readInt();
                    } else {
                        PrinterParam params = pendingParams;
                        params.supportedFlags = params.capabilities & 0x10 | 1;
                    }
                    break;
                }
            case -98:
                // Short-circuit evaluation stops reading at the first byte that differs from
                // activeKey; nothing more is read from this reply afterwards.
                if (activeKey == null) {
                    keyState = 0;
                } else if (reader.readByte() == activeKey[0] && reader.readByte() == activeKey[1] && reader.readByte() == activeKey[2]
                        && reader.readByte() == activeKey[3]) {
                    keyState = 1;
                } else {
                    keyState = 99;
                }
                break;
            case -97:
                {
                    byte sub = reader.readByte();
                    if (sub == 10) {
                        byte[] bytes = reader.readBytes();
                        pendingParams.chipId = HexUtils.toHex(bytes);
                    } else if (sub == 17) {
                        byte[] bytes = reader.readBytes();
                        pendingParams.serialNumber = StringUtils.bytesToString(bytes);
                    } else if (sub == 41) {
                        pendingParams.extraFlags = reader.readInt();
                    } else if (sub == 97) {
                        byte[] bytes = reader.readBytes();
                        for (int index = 0; index < 7; index++) {
                            int offset = index << 2;
                            if (index < 4) {
                                byte[] part = new byte[4];
                                if (bytes.length > offset) {
                                    part[0] = bytes[offset];
                                }
                                if (bytes.length > offset + 1) {
                                    part[1] = bytes[offset + 1];
                                }
                                if (bytes.length > offset + 2) {
                                    part[2] = bytes[offset + 2];
                                }
                                if (bytes.length > offset + 3) {
                                    part[3] = bytes[offset + 3];
                                }
                                String text = "0x" + HexUtils.toHex(part);
                                if (index == 0) {
                                    pendingParams.boardId = text;
                                } else if (index == 1) {
                                    pendingParams.moduleId = text;
                                } else if (index == 2) {
                                    pendingParams.sensorId = text;
                                } else if (index == 3) {
                                    pendingParams.motorId = text;
                                }
                            } else {
                                byte byte0 = bytes.length > offset ? bytes[offset] : (byte) 0;
                                byte byte1 = bytes.length > offset + 1 ? bytes[offset + 1] : (byte) 0;
                                byte byte2 = bytes.length > offset + 2 ? bytes[offset + 2] : (byte) 0;
                                byte byte3 = bytes.length > offset + 3 ? bytes[offset + 3] : (byte) 0;
                                int value = ((byte0 & 0xff) << 24)
                                        + ((byte1 & 0xff) << 16)
                                        + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
                                if (index == 4) {
                                    pendingParams.printCount = value;
                                } else if (index == 5) {
                                    pendingParams.printedLength = value;
                                } else if (index == 6) {
                                    pendingParams.cutCount = value;
                                }
                            }
                        }
                    }
                    break;
                }
            case 124:
                // queryPrinterInfo, queryStatus and the 64 handler compare
                // currentParams.firmwareDate with strings such as 20230605. A new value therefore
                // takes effect only after commitParams.
                pendingParams.firmwareDate = reader.readText();
                break;
            case 125:
                parseAddressInfo(packet);
                break;
            case 66:
                pendingParams.gapType = reader.readByte() & 0xff;
                break;
            case 67:
                {
                    byte[] bytes = reader.readBytes();
                    if (bytes != null) {
                        if (bytes.length > 0) {
                            pendingParams.darkness = bytes[0] & 0xff;
                        }
                        if (bytes.length >= 2) {
                            pendingParams.darknessLevels = bytes[1] & 0xff;
                            break;
                        }
                        pendingParams.darknessLevels = 15;
                    }
                    break;
                }
            case 68:
                {
                    byte[] bytes = reader.readBytes();
                    if (bytes != null) {
                        if (bytes.length > 0) {
                            pendingParams.speed = bytes[0] & 0xff;
                        }
                        if (bytes.length >= 2) {
                            pendingParams.speedLevels = bytes[1] & 0xff;
                            break;
                        }
                        pendingParams.speedLevels = 5;
                    }
                    break;
                }
            case 69:
                pendingParams.autoPowerOff = reader.readWord();
                break;
            case 71:
                pendingParams.printLanguage = reader.readByte() & 0xff;
                break;
            case 72:
                pendingParams.idleTimeout = reader.readWord();
                break;
            case 73:
                pendingParams.labelMode = reader.readByte() & 0xff;
                break;
            case 112:
                // The first byte is the status. With at least five more bytes, two equal marker
                // bytes come before a 16-bit page sequence and one more byte. Unequal markers only
                // lift pageSeq from -1 to 0, so the next print still gets a page key.
                statusCode = reader.readByte();
                if (reader.remaining() >= 5) {
                    if (reader.readByte() == reader.readByte()) {
                        this.pageSeq = reader.readShort() & 0xffff;
                        reader.readByte();
                    } else if (this.pageSeq < 0) {
                        this.pageSeq = 0;
                    }
                }
                // Only model 16 treats the 112 reply as the end of a status query. Other models
                // wait for the 119 reply that queryStatus appends.
                if (printOptions.model != 16) {
                    pendingParams.statusCode = statusCode;
                    break;
                }
                sendEmpty(268435456);
                break;
            case 113:
                pendingParams.printWidth = reader.readShort();
                // The print width also goes into printOptions, which PageRenderer reads for the
                // next page.
                printOptions.printWidth = pendingParams.printWidth;
                break;
            case 114:
                // With five or more bytes: dpi in bytes 0-1, print length in tenths rounded in
                // bytes 2-3, and locateCode in byte 4; example: 0x01 0xF4 gives length 50. A
                // shorter reply is just the dpi as a short.
                if (reader.remaining() >= 5) {
                    byte[] bytes = reader.readBytes();
                    int high = bytes[0] & 0xff;
                    int low = bytes[1] & 0xff;
                    PrinterParam params = pendingParams;
                    params.printDpi = (high << 8) + low;
                    params.printLength = (int) Math.round((((bytes[2] & 0xff) << 8)
                            + (bytes[3] & 0xff)) * 0.1);
                    pendingParams.locateCode = bytes[4] & 0xff;
                    break;
                }
                pendingParams.printDpi = reader.readShort();
                break;
            case 115:
                {
                    byte[] bytes = reader.readBytes();
                    // Four big-endian ints for total prints, printed length, cuts and power-on
                    // time. Parsing stops at the first slot that is not complete.
                    for (int index = 0; index < 4; index++) {
                        int offset = index << 2;
                        if (bytes == null || bytes.length < offset + 4) {
                            break;
                        }
                        int value = ((bytes[offset] & 0xff) << 24)
                                + ((bytes[offset + 1] & 0xff) << 16)
                                + ((bytes[offset + 2] & 0xff) << 8)
                                + (bytes[offset + 3] & 0xff);
                        if (index == 0) {
                            pendingParams.totalPrintCount = value;
                        } else if (index == 1) {
                            pendingParams.totalPrintLength = value;
                        } else if (index == 2) {
                            pendingParams.totalCutCount = value;
                        } else {
                            pendingParams.totalPowerOnTime = value;
                        }
                    }
                    break;
                }
            case 119:
                {
                    // The size comes in units of 500 bytes, except that a reply of 1 counts as
                    // 1000; example: 4 gives 2000 bytes. A nonzero second or third data byte is
                    // logged as an error reply.
                    int size = reader.readWord() & 0xffff;
                    if (size == 1) {
                        this.bufferSize = 1000;
                    } else {
                        this.bufferSize = size * 500;
                    }
                    if (LOG.isWarnEnabled()) {
                        byte[] data = packet.data;
                        if (data.length >= 2 && data[1] != 0
                                || data.length >= 3 && data[2] != 0) {
                            LOG.warn("CMD_BUFFER_SIZE with ERROR: "
                                    + ByteArrayUtils.toHexString(packet.data));
                        }
                    }
                    sendEmpty(268435456);
                    return;
                }
            case 120:
                // A reply over 10 bytes is the full device description, read in a fixed order. The
                // infoVersion byte decides whether the flags are an int or a short and whether the
                // speed and quality defaults follow.
                if (packet.data.length > 10) {
                    try {
                        pendingParams.deviceType = reader.readByte() & 0xff;
                        reader.readWord();
                        int infoVersion = reader.readByte() & 0xff;
                        if (infoVersion >= 2) {
                            pendingParams.deviceFlags = reader.readInt();
                        } else {
                            pendingParams.deviceFlags = reader.readShort();
                        }
                        String charset;
                        // Flag bit 2 selects GBK for the text fields that follow, UTF-8 otherwise.
                        // The flags are also copied into printOptions.
                        if (((printOptions.flags = pendingParams.deviceFlags) & 2) != 0) {
                            charset = "GBK";
                        } else {
                            charset = "UTF-8";
                        }
                        int value = reader.readInt();
                        VersionCodec codec = new VersionCodec(value);
                        BluetoothUtils.PrintOptions options = printOptions;
                        // protocol is the top 16 bits of the codec value and model the next byte
                        // as a signed number. Example: a codec value of 0x00021000 gives protocol
                        // 2 and model 16.
                        int version = codec.value;
                        options.protocol = (short) (version >>> 16);
                        options.model = (short) (byte) (version >>> 8);
                        pendingParams.manufacturer = reader.readString(charset);
                        pendingParams.deviceName = reader.readString(charset);
                        pendingParams.addressType = reader.readByte();
                        pendingParams.deviceAddress = StringUtils.formatAddress(reader.readFixed(6));
                        pendingParams.printWidth = reader.readShort() & 0xffff;
                        BluetoothUtils.PrintOptions currentOptions = printOptions;
                        PrinterParam params = pendingParams;
                        currentOptions.printWidth = params.printWidth;
                        params.printDpi = reader.readShort() & 0xffff;
                        printOptions.printDpi = pendingParams.printDpi;
                        String softwareVersion = VersionCodec.byteToString(reader.readByte(), true);
                        // A dot is put after the first character of the version text; example:
                        // text 24 becomes 2.4.
                        pendingParams.softwareVersion = softwareVersion.substring(0, 1) + "."
                                + softwareVersion.substring(1);
                        pendingParams.firmwareDate = reader.readString(charset);
                        pendingParams.densityDefault = reader.readByte() & 0xff;
                        if (infoVersion >= 2) {
                            pendingParams.speedDefault = reader.readByte() & 0xff;
                            pendingParams.qualityDefault = reader.readByte() & 0xff;
                        } else {
                            PrinterParam defaults = pendingParams;
                            defaults.speedDefault = 0;
                            defaults.qualityDefault = 0;
                        }
                        PrinterParam result = pendingParams;
                        // supportedFlags is 256 when flag bit 1 is set, always 0x400, plus any
                        // 0xf0 bits, which also add capability 0x10. Example: flags 0x31 give
                        // 0x100, 0x400 and 0x30, together 0x530.
                        int flags = result.deviceFlags;
                        int supported = result.supportedFlags = ((flags & 1) != 0 ? 256 : 0)
                                | 0x400;
                        if ((flags & 0xf0) != 0) {
                            result.supportedFlags = flags & 0xf0 | supported;
                            result.capabilities |= 0x10;
                        }
                        // A width under 96 or a dpi under 16 makes the reply unusable by zeroing
                        // protocol, and handleLegacyQueryState then refuses the printer.
                        if (result.printWidth < 96 || result.printDpi < 16) {
                            printOptions.protocol = 0;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        printOptions.protocol = 0;
                    }
                    sendEmpty(268435456);
                    break;
                }
                pendingParams.deviceType = reader.readByte() & 0xff;
                break;
            case 121:
                {
                    byte step = authMode;
                    if (step != 1) {
                        if (step != 2) {
                            if (step != 3) {
                                break;
                            }
                            pendingParams.deviceRemark = reader.readText();
                            PrinterParam params = pendingParams;
                            params.deviceRemark = StringUtils.clean(params.deviceRemark);
                            authMode++;
                            break;
                        }
                        pendingParams.deviceAlias = reader.readText();
                        PrinterParam params = pendingParams;
                        params.deviceAlias = StringUtils.clean(params.deviceAlias);
                        authMode++;
                        break;
                    }
                    pendingParams.deviceName = reader.readText();
                    if (!BluetoothUtils.matchesNameFilter(pendingParams.deviceName, "")) {
                        disconnect();
                    }
                    synchronized (lock) {
                        Object defaultDevice = IDzPrinter.PrinterDevice.DEFAULT;
                        String name = pendingParams.deviceName;
                        IDzPrinter.PrinterDevice device = connectedTarget;
                        String address = device.address;
                        IDzPrinter.AddressType type = device.addressType;
                        connectedTarget = new IDzPrinter.PrinterDevice(name, address, type);
                    }
                    authMode++;
                    break;
                }
            case 122:
                {
                    String softwareVersion = VersionCodec.byteToString(reader.readByte(), true);
                    pendingParams.softwareVersion = softwareVersion.substring(0, 1) + "." + softwareVersion.substring(1);
                    break;
                }
            default:
                break;
        }
        // Reported for every packet except 119, even when nothing was read into pendingParams.
        onPrinterParamChanged(connectedTarget, currentParams, pendingParams);
        sendObject(536870912, packet);
    }

    /**
     * Schedules the release 15 s ahead instead of releasing now.
     */
    public final void releaseWakeLockLater() {
        releaseWakeLock(false);
    }

    @Override
    public void cancel() {
        cancelTasks(256);
    }

    /**
     * Built from currentParams, so values still waiting in pendingParams are not shown until
     * commitParams runs.
     */
    @Override
    public IDzPrinter.PrinterInfo getPrinterInfo() {
        PrinterParam params = getCurrentParams();
        return new IDzPrinter.PrinterInfo(params.deviceType, params.deviceName, params.softwareVersion, params.firmwareDate,
                params.deviceAddress, params.addressType, params.printWidth, params.printDpi, params.manufacturer,
                params.deviceAlias, params.deviceRemark, params.firmwareFlags, params.capabilities, params.supportedFlags,
                params.chipId);
    }

    /**
     * Runs for an accepted connect request. It records the callback and link type, rebinds
     * connectedTarget and fresh currentParams under the lock, then enters the adapter and bond
     * step for Bluetooth types or the USB step directly. In map case 1 an LE-only device is
     * prepared first.
     */
    public final void startConnect(AddressRequest request, int auto) {
        IDzPrinter.AddressType type;
        synchronized (lock) {
            callback = request.callback;
            type = connectType = request.addressType;
            currentParams = ParamFactory.create(connectedTarget = fillName((IDzPrinter.PrinterDevice) request.target, false));
        }
        switch (PrinterStateSwitchMaps.addressTypeMap[type.ordinal()]) {
            case 1:
                {
                    IDzPrinter.PrinterDevice device = connectedTarget;
                    if (device != null) {
                        BluetoothDevice bluetoothDevice = BluetoothUtils.getRemoteDeviceFromDefaultAdapter(device.address);
                        if (bluetoothDevice != null && bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            BluetoothUtils.prepareLeDevice(bluetoothDevice);
                        }
                    }
                    mainFsm.transitionWithArg(268500992, auto);
                    return;
                }
            case 2:
                mainFsm.transitionWithArg(268500992, auto);
                return;
            case 4:
                mainFsm.transitionWithArg(268763136, auto);
                return;
            default:
                return;
        }
    }

    /**
     * Blocks the caller until printerState equals state, waking on stateWaiter signals or at least
     * every 100 ms. A negative timeout waits without limit. Called on the loop thread it would
     * block the handlers that change printerState until it times out.
     */
    public boolean waitForState(IDzPrinter.PrinterState state, long timeout) {
        if (timeout >= 0L) {
            timeout += SystemClock.uptimeMillis();
        }
        while (state != getPrinterState()) {
            long wait = 100L;
            if (timeout >= 0L) {
                long remaining = timeout - SystemClock.uptimeMillis();
                if (remaining < 0L) {
                    return false;
                }
                if (remaining == 0L) {
                    wait = 1L;
                } else if (remaining <= 100L) {
                    // Example: with 250 ms left the waits are 100, 100 and then the last 50 ms
                    // before false is returned.
                    wait = remaining;
                }
            }
            stateWaiter.waitFor(wait);
        }
        return true;
    }

    @Override
    public void disconnect() {
        if (!isInitialized()) {
            return;
        }
        LOG.verbose("DzPrinter.disconnect()");
        cancelTasks(65300);
        sendEmpty(8);
    }

    @Override
    public boolean reconnectSync() {
        if (!reconnect()) {
            return false;
        }
        // For map case 1 it gives up at once when no address and no history are known; cases 1 and
        // 2 then wait up to 4.5 s for Connected. Other states return true right after posting.
        switch (PrinterStateSwitchMaps.printerStateMap[getPrinterState().ordinal()]) {
            case 1:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.History.lastPrinter() == null) {
                    return false;
                }
                // falls through
            case 2:
                if (!waitForState(IDzPrinter.PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * After any progress that generalProgressMap does not map to 1 or 2, the callback is dropped,
     * so each request gets at most one final report.
     */
    public final void notifyCallback(IDzPrinter.GeneralProgress progress, Object target) {
        IDzPrinter.ProgressCallback current = callback;
        if (current != null) {
            current.onProgress(progress, target);
            switch (PrinterStateSwitchMaps.generalProgressMap[progress.ordinal()]) {
                case 1:
                case 2:
                    break;
                default:
                    callback = null;
                    break;
            }
        }
    }

    @Override
    public void onPrinterManuInfoChanged(IDzPrinter.PrinterDevice device, ManuInfo info) {
        if (LOG.isInfoEnabled()) {
            LOG.infof("onPrinterManuInfoChanged(%s, %s)", device, info);
        }
        IDzPrinter.Listener current = getListener();
        if (current instanceof ExtendedDzPrinter.PrinterEventListener) {
            ((ExtendedDzPrinter.PrinterEventListener) current).onPrinterManuInfoChanged(connectedTarget, info);
        }
    }

    /**
     * Reports the failure and leaves by cause: disconnect (8) and adapter off go to idle, loss of
     * the device (9437184) goes to the disconnected state for a retry, and anything else returns
     * to connected idle.
     */
    public final void failPrint(IDzPrinter.PrintFailReason reason, int event) {
        notifyCallback(IDzPrinter.GeneralProgress.Failed, currentPage);
        onPrintProgress(connectedTarget, currentPage, IDzPrinter.PrintProgress.Failed, reason);
        if (event != 8 && event != 3145728) {
            if (event != 9437184) {
                mainFsm.transitionTo(536936448);
                return;
            }
            mainFsm.transitionTo(33554432);
            return;
        }
        mainFsm.transitionTo(16777216);
    }

    @Override
    public void onSendDataProgress(CommandWriter.PrintJob job, IDzPrinter.GeneralProgress progress) {
        if (LOG.isInfoEnabled()) {
            switch (PrinterStateSwitchMaps.generalProgressMap[progress.ordinal()]) {
                case 3:
                case 5:
                    LOG.warnf("onSendDataProgress(%d, %s)", job.getId(), progress);
                    break;
                default:
                    LOG.infof("onSendDataProgress(%d, %s)", job.getId(), progress);
                    break;
            }
        }
        IDzPrinter.Listener current = getListener();
        if (current instanceof ExtendedDzPrinter.PrinterEventListener) {
            ((ExtendedDzPrinter.PrinterEventListener) current).onSendDataProgress(job, progress);
        }
    }

    /**
     * Connected2 is stored as Connected but still passed on even when the state did not change, so
     * a repeat connect to the same printer is reported again. Other states are reported only on a
     * change. A listener that is not a PrinterEventListener hears only changes of state group.
     */
    public final void setPrinterState(IDzPrinter.PrinterState state) {
        IDzPrinter.PrinterDevice device;
        synchronized (lock) {
            IDzPrinter.PrinterState oldState = printerState;
            if (state == IDzPrinter.PrinterState.Connected2) {
                printerState = IDzPrinter.PrinterState.Connected;
                device = connectedTarget;
            } else if (oldState != state) {
                printerState = state;
                device = connectedTarget;
            } else {
                device = null;
            }
            if (!(listener instanceof ExtendedDzPrinter.PrinterEventListener) && oldState.group() == state.group()) {
                return;
            }
        }
        if (device != null) {
            onStateChange(device, state);
        }
    }

    /**
     * Stores the application context and listener and starts the loop thread once; later calls
     * only update those two. The object itself is refused as listener because its callbacks
     * forward to getListener and would call themselves.
     */
    @Override
    public boolean init(Context context, IDzPrinter.Listener listener) {
        if (context == null) {
            context = AppHelper.context();
            if (context == null) {
                return false;
            }
        }
        if (firstRun) {
            firstRun = false;
        }
        synchronized (lock) {
            appContext = context.getApplicationContext();
            this.listener = listener == this ? null : listener;
        }
        if (isInitialized()) {
            return true;
        }
        synchronized (DzPrinter.class) {
            if (this == instance && usbMonitor == null && AppHelper.isUsbHostSupported()) {
                usbMonitor = new BluetoothUsbMonitor(appContext);
            }
        }
        // When the thread cannot start, onThreadStop runs directly to clear the context again.
        if (!startThread(9)) {
            LOG.warn("DzPrinter.init() start thread failed!");
            onThreadStop();
            return false;
        }
        LOG.verbose("DzPrinter.init() success.");
        return sendEmpty(1);
    }

    /**
     * The address goes through findDevice, so isCurrentDevice can match the event object against
     * connectedTarget.
     */
    public final void onChannelState(String address, IDzPrinter.PrinterState state) {
        switch (PrinterStateSwitchMaps.printerStateMap[state.ordinal()]) {
            case 1:
                {
                    mainFsm.dispatch(9437184, 0, findDevice(null, address));
                    return;
                }
            case 3:
                {
                    mainFsm.dispatch(8388608, 0, findDevice(null, address));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onSetParamProgress(IDzPrinter.PrinterDevice device, IDzPrinter.GeneralProgress progress) {
        if (LOG.isInfoEnabled()) {
            switch (PrinterStateSwitchMaps.generalProgressMap[progress.ordinal()]) {
                case 3:
                case 5:
                    LOG.warnf("onSetParamProgress(%s, %s)", device, progress);
                    break;
                default:
                    LOG.infof("onSetParamProgress(%s, %s)", device, progress);
                    break;
            }
        }
        IDzPrinter.Listener current = getListener();
        if (current instanceof ExtendedDzPrinter.PrinterEventListener) {
            ((ExtendedDzPrinter.PrinterEventListener) current).onSetParamProgress(device, progress);
        }
    }

    /**
     * Returns false for 11 and below. Any higher value ends the print through failPrint with a
     * reason: 12 Cancelled, 20 EnvNotReady, 50 LabelCanOpend, 30 to 46 a specific reason each,
     * anything else Other.
     */
    public final boolean checkPrintStatus(byte status) {
        if (status <= 11) {
            return false;
        }
        IDzPrinter.PrintFailReason reason;
        if (status != 12) {
            if (status != 20) {
                if (status != 50) {
                    switch (status) {
                        case 30:
                            reason = IDzPrinter.PrintFailReason.VolTooLow;
                            break;
                        case 31:
                            reason = IDzPrinter.PrintFailReason.VolTooHigh;
                            break;
                        case 32:
                            reason = IDzPrinter.PrintFailReason.TphNotFound;
                            break;
                        case 33:
                            reason = IDzPrinter.PrintFailReason.TphTooHot;
                            break;
                        case 34:
                            reason = IDzPrinter.PrintFailReason.CoverOpened;
                            break;
                        case 35:
                            reason = IDzPrinter.PrintFailReason.No_Paper;
                            break;
                        case 36:
                            reason = IDzPrinter.PrintFailReason.TphOpened;
                            break;
                        case 37:
                            reason = IDzPrinter.PrintFailReason.No_Ribbon;
                            break;
                        case 38:
                            reason = IDzPrinter.PrintFailReason.Unmatched_Ribbon;
                            break;
                        case 39:
                            reason = IDzPrinter.PrintFailReason.TphTooCold;
                            break;
                        case 40:
                            reason = IDzPrinter.PrintFailReason.Usedup_Ribbon;
                            break;
                        case 41:
                            reason = IDzPrinter.PrintFailReason.Usedup_Ribbon2;
                            break;
                        case 42:
                            reason = IDzPrinter.PrintFailReason.No_Label;
                            break;
                        case 43:
                            reason = IDzPrinter.PrintFailReason.Unmatched_Label;
                            break;
                        case 44:
                            reason = IDzPrinter.PrintFailReason.Usedup_Label;
                            break;
                        case 45:
                            reason = IDzPrinter.PrintFailReason.No_Ribbon2;
                            break;
                        case 46:
                            reason = IDzPrinter.PrintFailReason.Unmatched_Ribbon2;
                            break;
                        default:
                            reason = IDzPrinter.PrintFailReason.Other;
                            break;
                    }
                } else {
                    reason = IDzPrinter.PrintFailReason.LabelCanOpend;
                }
            } else {
                reason = IDzPrinter.PrintFailReason.EnvNotReady;
            }
        } else {
            reason = IDzPrinter.PrintFailReason.Cancelled;
        }
        failPrint(reason, 0);
        return true;
    }

    @Override
    public boolean connect(IDzPrinter.PrinterDevice device) {
        return connectWith(device, null);
    }

    /**
     * Sends command 120 with the client type and the local time 100 ms ahead. The bytes are type
     * low and high, year as two bytes, month 1 to 12, day, weekday with Monday 1 through Sunday 7,
     * then hour, minute and second.
     */
    public final boolean putConnectCommand(CommandWriter writer, short clientType) {
        // BLE links with a type under 12 send 6, and USB links always send 16.
        if (clientType < 12 && dataChannel instanceof DataChannelBle) {
            clientType = 6;
        } else if (dataChannel instanceof UsbChannel) {
            clientType = 16;
        }
        byte typeLow = (byte) clientType;
        byte typeHigh = (byte) (clientType >>> 8);
        Calendar now = Calendar.getInstance();
        now.add(14, 100);
        byte yearHigh = VersionCodec.highByte(now.get(1));
        byte yearLow = (byte) now.get(1);
        byte month = (byte) (now.get(2) + 1);
        byte day = (byte) now.get(5);
        int weekDay = now.get(7);
        // Calendar counts Sunday as 1, so Sunday becomes 7 and Monday (2) becomes 1.
        if (weekDay >= 2) {
            weekDay--;
        } else {
            weekDay = 7;
        }
        byte week = (byte) weekDay;
        return writer.putCommandData((byte) 120,
                new byte[]{typeLow, typeHigh, yearHigh, yearLow, month, day, week, (byte) now.get(11), (byte) now.get(12),
                (byte) now.get(13)});
    }

    @Override
    public boolean connectSync(IDzPrinter.PrinterDevice device) {
        if (!connect(device)) {
            return false;
        }
        switch (PrinterStateSwitchMaps.printerStateMap[getPrinterState().ordinal()]) {
            case 1:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.History.lastPrinter() == null) {
                    return false;
                }
                // falls through
            case 2:
                if (!waitForState(IDzPrinter.PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A confirmed write is used only when the caller asks for it and the channel reports old
     * firmware for currentParams. Without params the caller's choice stands.
     */
    public final boolean writeCommand(CommandWriter writer, boolean confirm) {
        if (confirm) {
            PrinterParam params = currentParams;
            if (params != null) {
                confirm = dataChannel.isOldFirmware(params);
            }
        }
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.writePackage start writeSize: " + writer.size());
        }
        boolean written = dataChannel.write(writer.buffer, 0, writer.size(), confirm);
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.writePackage end " + (written ? "success" : "failed"));
        }
        return written;
    }

    @Override
    public void onPrinterParamChanged(IDzPrinter.PrinterDevice device, PrinterParam oldParams, PrinterParam newParams) {
        if (LOG.isInfoEnabled()) {
            LOG.infof("onPrinterParamChanged(%s, %s, %s)", device, oldParams, newParams);
        }
        IDzPrinter.Listener current = getListener();
        if (current instanceof ExtendedDzPrinter.PrinterEventListener) {
            ((ExtendedDzPrinter.PrinterEventListener) current).onPrinterParamChanged(device, oldParams, newParams);
        }
    }

    /**
     * Accepts a PrinterDevice or a UsbDevice, the two kinds of object the link events carry, and
     * compares it with connectedTarget.
     */
    public final boolean isCurrentDevice(Object obj) {
        if (obj instanceof IDzPrinter.PrinterDevice) {
            return ((IDzPrinter.PrinterDevice) obj).equals(getConnectedDevice());
        }
        if (obj instanceof UsbDevice) {
            return new IDzPrinter.PrinterDevice((UsbDevice) obj).equals(getConnectedDevice());
        }
        return false;
    }

    @Override
    public boolean reconnect() {
        return reconnectWith(null);
    }

    /**
     * Reads all parameters again. Printers with a model get only 120; others get the full query,
     * 127 for the alternate start byte and 1 otherwise. It shows Working with a wake lock, commits
     * on 268435456 and returns to connected idle; the 5 s timeout returns without committing, and
     * cancel flag 0x200 aborts.
     */
    public final int handleQueryParamState(int event, int param) {
        if (event != 2) {
            if (event != 512) {
                if (event != 268435456) {
                    switch (event) {
                        case StateMachine.ENTER:
                            synchronized (lock) {
                                pendingParams = currentParams.clone();
                            }
                            if (printOptions.model != 0) {
                                if (!queryPrinterInfo(0)) {
                                    mainFsm.transitionTo(536936448);
                                    return 1;
                                }
                            } else if (!queryPrinterInfo(DataPacket.isAlternateStart() ? 127 : 1)) {
                                mainFsm.transitionTo(536936448);
                                return 1;
                            }
                            setPrinterState(IDzPrinter.PrinterState.Working);
                            acquireWakeLock();
                            mainFsm.startTimeout(5000L);
                            return 0;
                        case StateMachine.EXIT:
                            releaseWakeLock(false);
                            mainFsm.stopTimeout();
                            return 0;
                        case StateMachine.TIMEOUT:
                            mainFsm.transitionTo(536936448);
                            return 1;
                        default:
                            return 0;
                    }
                }
                commitParams();
                mainFsm.transitionTo(536936448);
            }
            return 1;
        }
        if ((param & 0x200) != 0) {
            mainFsm.transitionTo(536936448);
            return 1;
        }
        return 0;
    }

    @Override
    public void onStateChange(IDzPrinter.PrinterDevice device, IDzPrinter.PrinterState state) {
        if (LOG.isInfoEnabled()) {
            LOG.infof("onStateChange(%s, %s)", device, state);
        }
        // Wakes waitForState callers before the listener is told, for every state change reported.
        stateWaiter.signalAll();
        IDzPrinter.Listener current = getListener();
        if (current != null) {
            current.onStateChange(device, state);
        }
    }

    /**
     * Bond FSM handler. 33554432 makes sure the adapter is on, then goes to the state kept in
     * fsm.param; when that is 33554432 itself, it ends with Success2 or Success. 50331648 bonds
     * bondTarget, and 134217728 runs discovery. The adapter and bond states post 5242880 to the
     * main FSM on StateMachine.EXIT, with param 1 on success.
     */
    public final int handleBondState(int state, int event, int param, Object obj) {
        if (state != 16777216) {
            if (state != 33554432) {
                if (state != 50331648) {
                    if (state != 134217728) {
                        return 0;
                    }
                    // Discovery state. ENTER moves discoveryCallback into callback and stops any
                    // running scan, and the tick starts scanning for up to 60 s. A further
                    // discovery request (131072) is absorbed, and any other bond-kind event
                    // cancels discovery and is kept.
                    if (event != 2) {
                        if (event == 131072) {
                            return 1;
                        }
                        if (event != 3145728) {
                            switch (event) {
                                case StateMachine.ENTER:
                                    callback = discoveryCallback;
                                    discoveryCallback = null;
                                    stopScan();
                                    bondFsm.startTick(10L);
                                    return 0;
                                case StateMachine.EXIT:
                                    bondFsm.stopTimeout();
                                    bondFsm.stopTick();
                                    stopScan();
                                    // The final progress travels as the transition object; it goes
                                    // to the listener and the callback, and callback is then
                                    // cleared.
                                    if (obj instanceof IDzPrinter.GeneralProgress) {
                                        IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) obj;
                                        onPrinterDiscovery(null, progress);
                                        notifyCallback(progress, null);
                                    }
                                    callback = null;
                                    return 0;
                                case StateMachine.TIMEOUT:
                                    bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                                    return 1;
                                case StateMachine.TICK:
                                    if (startScan()) {
                                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Start;
                                        onPrinterDiscovery(null, progress);
                                        notifyCallback(progress, null);
                                        bondFsm.startTimeout(60000L);
                                    } else {
                                        bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                    }
                                    return 1;
                                default:
                                    if ((event & 0xf0000) == event) {
                                        bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                        return 2;
                                    }
                                    return 0;
                            }
                        }
                    } else if ((0x60000 & param) == 0) {
                        return 0;
                    }
                    bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                    return 1;
                }
                if (event != 2) {
                    // A bond request for the same device is absorbed. For another device the
                    // running bond is cancelled and the request kept until bondFsm is idle again.
                    if (event == 65536) {
                        if (obj instanceof BondTarget) {
                            if (((BondTarget) obj).device.equals(bondTarget.device)) {
                                return 1;
                            }
                            bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 4;
                    }
                    if (event == 1048576) {
                        return 1;
                    }
                    if (event != 3145728) {
                        if (event != 4194304) {
                            if (event != 5242880) {
                                if (event != 6291456) {
                                    if (event != 7340032) {
                                        switch (event) {
                                            case StateMachine.ENTER:
                                                bondFsm.startTick(10L);
                                                return 0;
                                            case StateMachine.EXIT:
                                                bondFsm.stopTimeout();
                                                bondFsm.stopTick();
                                                if (obj instanceof IDzPrinter.GeneralProgress) {
                                                    IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) obj;
                                                    // The outcome goes to onBondProgress and, with the
                                                    // same param and object, to the main machine as
                                                    // 5242880, which 268500992 waits for.
                                                    onBondProgress(bondTarget.device, progress);
                                                    mainFsm.postEvent(5242880, param, obj);
                                                }
                                                return 0;
                                            case StateMachine.TIMEOUT:
                                                bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                                                return 1;
                                            case StateMachine.TICK:
                                                {
                                                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                                                    if (defaultAdapter == null) {
                                                        bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                                    } else {
                                                        BluetoothDevice device = BluetoothUtils.getRemoteDevice(defaultAdapter,
                                                                bondTarget.device.address);
                                                        if (device == null) {
                                                            bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                                        } else {
                                                            // 11 and 12 are BluetoothDevice.BOND_BONDING and
                                                            // BOND_BONDED. A bond in progress is only waited
                                                            // for, and a finished one ends at once with Success2
                                                            // and param 1.
                                                            int bondState = device.getBondState();
                                                            if (bondState != 11) {
                                                                if (bondState == 12) {
                                                                    bondFsm.transitionWith(16777216, 1,
                                                                            IDzPrinter.GeneralProgress.Success2);
                                                                    return 1;
                                                                }
                                                                // Otherwise the PIN, when known, is set before
                                                                // createBond, and the 60 s timeout bounds the wait
                                                                // for the bonded event.
                                                                if (!TextUtils.isEmpty(bondTarget.pin)) {
                                                                    BluetoothUtils.setPinString(device, bondTarget.pin);
                                                                }
                                                                if (!BluetoothUtils.createBond(device)) {
                                                                    bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                                                    return 1;
                                                                }
                                                                onBondProgress(bondTarget.device, IDzPrinter.GeneralProgress.Start);
                                                            }
                                                            bondFsm.startTimeout(60000L);
                                                        }
                                                    }
                                                    return 1;
                                                }
                                            default:
                                                if ((event & 0xf0000) == event) {
                                                    bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                                    return 2;
                                                }
                                                return 0;
                                        }
                                    }
                                    // A pairing request for the target device is handled 100 ms
                                    // later by PairDeviceTask.
                                    if (obj instanceof BluetoothDevice) {
                                        BluetoothDevice device = (BluetoothDevice) obj;
                                        BondTarget target = bondTarget;
                                        if (target != null && target.device.isSameAddress(device.getAddress())) {
                                            postDelayed(new PairDeviceTask(this, device), 100L);
                                            return 1;
                                        }
                                    }
                                    return 0;
                                }
                                if (obj instanceof BluetoothDevice) {
                                    BluetoothDevice device = (BluetoothDevice) obj;
                                    if (bondTarget.device.isSameAddress(device.getAddress())) {
                                        // The unbond reason in param decides the report: 1, 2, 3
                                        // and 8 count as Cancelled, 4, 6 and 7 as Timeout, and
                                        // anything else as Failed.
                                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                                        switch (param) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 8:
                                                progress = IDzPrinter.GeneralProgress.Cancelled;
                                                break;
                                            case 4:
                                            case 6:
                                            case 7:
                                                progress = IDzPrinter.GeneralProgress.Timeout;
                                                break;
                                            default:
                                                break;
                                        }
                                        bondFsm.transitionWith(16777216, 0, progress);
                                        return 1;
                                    }
                                }
                                return 0;
                            }
                            if (obj instanceof BluetoothDevice) {
                                BluetoothDevice device = (BluetoothDevice) obj;
                                if (bondTarget.device.isSameAddress(device.getAddress())) {
                                    // Bonded: ConnectSuccessTask runs 100 ms later for the target
                                    // device.
                                    postDelayed(new ConnectSuccessTask(this), 100L);
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        // A bonding event for the target device is absorbed while the bond runs.
                        if (!(obj instanceof BluetoothDevice)) {
                            return 0;
                        }
                        BluetoothDevice device = (BluetoothDevice) obj;
                        if (!bondTarget.device.isSameAddress(device.getAddress())) {
                            return 0;
                        }
                        return 1;
                    }
                } else if ((0x10000 & param) == 0) {
                    return 0;
                }
                bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            }
            // Adapter state. ENTER stores the follow-up state from param. The tick stops any scan,
            // moves on when the adapter is on, or asks it to turn on and waits up to 15 s for
            // 2097152, the STATE_ON event.
            if (event != 2) {
                if (event != 2097152) {
                    switch (event) {
                        case StateMachine.ENTER:
                            {
                                StateMachine fsm = bondFsm;
                                fsm.param = param;
                                fsm.startTick(10L);
                                break;
                            }
                        case StateMachine.EXIT:
                            bondFsm.stopTimeout();
                            bondFsm.stopTick();
                            if (obj instanceof IDzPrinter.GeneralProgress) {
                                // When the follow-up is another state that was never entered, its
                                // EXIT handler is run with the same outcome, so its listener
                                // reports and its 5242880 post still happen. Without a follow-up
                                // the outcome goes to the main machine directly.
                                int next = bondFsm.param;
                                if (33554432 == next) {
                                    mainFsm.postEvent(5242880, param, obj);
                                    break;
                                }
                                handleBondState(next, StateMachine.EXIT, param, obj);
                            }
                            break;
                        case StateMachine.TIMEOUT:
                            bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                            return 1;
                        case StateMachine.TICK:
                            {
                                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (defaultAdapter == null) {
                                    bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                } else {
                                    stopScan();
                                    if (defaultAdapter.isEnabled()) {
                                        StateMachine fsm = bondFsm;
                                        int next = fsm.param;
                                        if (33554432 == next) {
                                            fsm.transitionWith(16777216, 1, IDzPrinter.GeneralProgress.Success2);
                                        } else {
                                            fsm.transitionTo(next);
                                        }
                                    } else if (!defaultAdapter.enable()) {
                                        bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                    } else {
                                        bondFsm.startTimeout(15000L);
                                    }
                                }
                                return 1;
                            }
                        default:
                            // Bond-kind events during the adapter step go to the follow-up state's
                            // handler, or cancel the step when there is none.
                            if ((event & 0xf0000) == event) {
                                StateMachine fsm = bondFsm;
                                int next = fsm.param;
                                if (33554432 == next) {
                                    fsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                    return 1;
                                }
                                return handleBondState(next, event, param, obj);
                            }
                            break;
                    }
                    return 0;
                }
                // STATE_ON arrived: with no follow-up the step ends with Success and param 1,
                // otherwise the follow-up state is entered.
                StateMachine fsm = bondFsm;
                int next = fsm.param;
                if (33554432 == next) {
                    fsm.transitionWith(16777216, 1, IDzPrinter.GeneralProgress.Success);
                } else {
                    fsm.transitionTo(next);
                }
                return 1;
            }
            // A cancel is forwarded the same way, so the follow-up state applies its own flag
            // check.
            StateMachine fsm = bondFsm;
            int next = fsm.param;
            if (33554432 == next) {
                fsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            }
            return handleBondState(next, event, param, obj);
        }
        // Idle. A bond (65536) or discovery (131072) request first goes through the adapter state
        // with the real target as its follow-up. The one tick after ENTER posts the oldest queued
        // bond-kind message again.
        switch (event) {
            case 65536:
                if (obj instanceof BondTarget) {
                    bondTarget = (BondTarget) obj;
                    bondFsm.transitionWithArg(33554432, 50331648);
                    return 1;
                }
                return 4;
            case 131072:
                scanFlags = param;
                discoveryCallback = (IDzPrinter.ProgressCallback) obj;
                bondFsm.transitionWithArg(33554432, 134217728);
                return 1;
            case StateMachine.ENTER:
                bondTarget = null;
                bondFsm.startTick(10L);
                break;
            case StateMachine.EXIT:
                bondFsm.stopTick();
                break;
            case StateMachine.TICK:
                {
                    flushPending(983040, false);
                    return 1;
                }
            default:
                break;
        }
        return 0;
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object value) {
        if (LOG.isInfoEnabled()) {
            LOG.infof("onProgressInfo(%s, %s)", info, value);
        }
        IDzPrinter.Listener current = getListener();
        if (current != null) {
            current.onProgressInfo(info, value);
        }
    }

    /**
     * Sends bond-kind events (bits 16 to 19 only) to bondFsm. A cancel message is applied to the
     * queue first and passed on only when its flags touch those bits.
     */
    public final int dispatchBondEvent(int event, int param, Object obj) {
        if (event != 2) {
            if ((event & 0xf0000) == event) {
                bondFsm.dispatch(event, param, obj);
            }
        } else {
            cancelPending(param, IDzPrinter.GeneralProgress.Cancelled);
            if ((param & 0xf0000) != 0) {
                bondFsm.dispatch(event, param, obj);
            }
        }
        return 0;
    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterDevice device, Object result) {
        // A Timeout with no device is the end of a whole discovery and is reported as Failed.
        // Per-device expiry from DeviceCache.checkExpired keeps Timeout.
        if (result == IDzPrinter.GeneralProgress.Timeout && device == null) {
            result = IDzPrinter.GeneralProgress.Failed;
        }
        if (LOG.isInfoEnabled()) {
            LOG.infof("onPrinterDiscovery(%s, %s)", device, result);
        }
        IDzPrinter.Listener current = getListener();
        if (current != null) {
            current.onPrinterDiscovery(device, result);
        }
    }

    /**
     * SPP connect. The tick starts SppConnectTask on its own thread with a 10 s limit, and the
     * socket comes back as event 8388608 to be wrapped in SppDataChannel. An IOException on open
     * goes to the disconnected state for a retry.
     */
    public final int handleSppConnectState(int event, Object obj) {
        if (event != 8388608) {
            switch (event) {
                case StateMachine.ENTER:
                    mainFsm.startTick(10L);
                    break;
                case StateMachine.EXIT:
                    {
                        mainFsm.stopTimeout();
                        mainFsm.stopTick();
                        synchronized (lock) {
                            connectThread = null;
                            break;
                        }
                    }
                case StateMachine.TIMEOUT:
                    notifyCallback(IDzPrinter.GeneralProgress.Timeout, connectedTarget);
                    mainFsm.transitionTo(33554432);
                    return 1;
                case StateMachine.TICK:
                    {
                        Thread thread = new Thread(new SppConnectTask(this));
                        synchronized (lock) {
                            connectThread = thread;
                        }
                        thread.start();
                        mainFsm.startTimeout(10000L);
                        return 1;
                    }
                default:
                    break;
            }
        } else if (obj instanceof BluetoothSocket) {
            try {
                (dataChannel = new SppDataChannel(this, (BluetoothSocket) obj)).open(null);
                mainFsm.transitionTo(270532608);
            } catch (IOException e) {
                e.printStackTrace();
                dataChannel = null;
                mainFsm.transitionTo(33554432);
            }
            return 1;
        }
        return 0;
    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterDevice device, IDzPrinter.PrintPage page, IDzPrinter.PrintProgress progress, Object detail) {
        if (LOG.isInfoEnabled()) {
            if (progress == IDzPrinter.PrintProgress.Failed) {
                LOG.warnf("onPrintProgress(%s, %s, %s, %s)", device, page, progress, detail);
            } else {
                LOG.infof("onPrintProgress(%s, %s, %s, %s)", device, page, progress, detail);
            }
        }
        IDzPrinter.Listener current = getListener();
        if (current != null) {
            current.onPrintProgress(device, page, progress, detail);
        }
    }

    @Override
    public boolean startDiscovery() {
        return startDiscoveryOf(IDzPrinter.AddressType.DUAL);
    }

    /**
     * Entries are read in order, and the first one with a nonzero type and a valid address is
     * used; addressType stays 0 when none qualifies. For names that parseNameType places in
     * another class than TYPE_SPP, the reported type is replaced by the one the name implies: map
     * case 1 BLE, 2 DUAL, 3 and 4 SPP.
     */
    public final void parseAddressInfo(DataPacket packet) {
        if (packet != null) {
            byte[] data = packet.data;
            if (data.length > 1) {
                PrinterParam params = pendingParams;
                params.addressType = 0;
                // each entry is one type byte followed by a six byte address
                int count = data.length / 7;
                for (int index = 0; index < count; index++) {
                    byte[] bytes = packet.data;
                    int offset = index * 7;
                    int type = bytes[offset] & 0xff;
                    String address = StringUtils.readAddress(bytes, offset + 1);
                    if (type != 0 && StringUtils.isValidAddress(address)) {
                        int nameType = BluetoothUtils.parseNameType(pendingParams.deviceName);
                        if (nameType != BluetoothUtils.ResultCode.TYPE_SPP) {
                            IDzPrinter.AddressType addressType = IDzPrinter.AddressType.valueOf(type);
                            switch (PrinterStateSwitchMaps.bluetoothStateMap[nameType - 1]) {
                                case 1:
                                    {
                                        IDzPrinter.AddressType expected = IDzPrinter.AddressType.BLE;
                                        if (addressType != expected) {
                                            type = expected.value();
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        IDzPrinter.AddressType expected = IDzPrinter.AddressType.DUAL;
                                        if (addressType != expected) {
                                            type = expected.value();
                                        }
                                        break;
                                    }
                                case 3:
                                case 4:
                                    {
                                        IDzPrinter.AddressType expected = IDzPrinter.AddressType.SPP;
                                        if (addressType != expected) {
                                            type = expected.value();
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        PrinterParam result = pendingParams;
                        result.addressType = type;
                        result.deviceAddress = address;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void cancelTasks(int flags) {
        synchronized (lock) {
            if (isInitialized()) {
                synchronized (lock) {
                    pendingFlags |= flags;
                }
                sendArg(2, flags);
                return;
            }
        }
    }

    /**
     * With now false the release is pushed back to 15 s after each call, and a later
     * acquireWakeLock cancels it, so back-to-back jobs keep the lock.
     */
    public final void releaseWakeLock(boolean now) {
        synchronized (lock) {
            if (wakeLock != null) {
                Runnable runnable = wakeRelease;
                if (runnable != null) {
                    removeCallback(runnable);
                }
                if (now) {
                    wakeLock.release();
                    wakeLock = null;
                    wakeRelease = null;
                } else {
                    if (wakeRelease == null) {
                        wakeRelease = new WakeReleaseTask(this);
                    }
                    postDelayed(wakeRelease, 15000L);
                }
            }
        }
    }

    @Override
    public void quit() {
        synchronized (lock) {
            this.listener = null;
        }
        synchronized (DzPrinter.class) {
            if (this == instance) {
                instance = null;
                UsbMonitor monitor = DzPrinter.usbMonitor;
                if (monitor != null) {
                    monitor.close();
                    DzPrinter.usbMonitor = null;
                }
            }
        }
        if (isInitialized()) {
            removeAllMessages();
            synchronized (lock) {
                pendingFlags = (pendingFlags | 0xfffff) & ~8;
            }
            releaseWakeLock(true);
            sendEmpty(8);
            LOG.verbose("DzPrinter.quit() ...");
        }
        super.quit();
    }

    /**
     * Disconnected with a target to return to. ENTER schedules the next automatic attempt from
     * reconnectIntervals, or a 500 ms retry while a request is queued. The tick reconnects only
     * when Bluetooth is on, no discovery runs and the app is visible; otherwise it tries again in
     * 500 ms.
     */
    public final int handleDisconnectedState(int event, int param, Object obj) {
        if (event != 2) {
            if (event != 4) {
                if (event == 8) {
                    mainFsm.transitionTo(16777216);
                    return 3;
                }
                if (event != 16) {
                    if (event != 3145728) {
                        if (event != 8388608) {
                            if (event != StateMachine.TICK) {
                                switch (event) {
                                    case StateMachine.ENTER:
                                        {
                                            AppHelper.onPrinterIdle();
                                            // Disconnected is reported only when reconnectCount is
                                            // 0, not on every retry.
                                            if (this.reconnectCount == 0) {
                                                setPrinterState(IDzPrinter.PrinterState.Disconnected);
                                            }
                                            ArrayList list = pendingMessages;
                                            if (list != null) {
                                                for (int index = list.size() - 1; index >= 0; index--) {
                                                    // A queued request gets one quick retry after 500
                                                    // ms. On the next entry with a request still queued,
                                                    // all requests (0xFF00) are cancelled as Timeout and
                                                    // the count starts over.
                                                    if ((((Message) pendingMessages.get(index)).what & 0xff00) != 0) {
                                                        if (this.reconnectCount <= 0) {
                                                            mainFsm.startTick(500L);
                                                            this.reconnectCount++;
                                                            return 0;
                                                        }
                                                        cancelPending(65280, IDzPrinter.GeneralProgress.Timeout);
                                                        mainFsm.startTick(500L);
                                                        this.reconnectCount = 0;
                                                        return 0;
                                                    }
                                                }
                                            }
                                            int count = this.reconnectCount;
                                            if (count < reconnectIntervals.length) {
                                                LOG.verbosef("Pending reconnect %d", count);
                                                mainFsm.startTick(reconnectIntervals[this.reconnectCount] * 1000L);
                                                this.reconnectCount++;
                                            }
                                            return 0;
                                        }
                                    case StateMachine.EXIT:
                                        mainFsm.stopTick();
                                        return 0;
                                    default:
                                        // With a remembered device the request triggers a
                                        // reconnect and is kept (2). Without one it fails and is
                                        // refused (4).
                                        if ((0xff00 & event) == event) {
                                            synchronized (lock) {
                                                if (pendingDevice != null && reconnect()) {
                                                    return 2;
                                                }
                                            }
                                            IDzPrinter.PrinterDevice device = getConnectedDevice();
                                            if (device != null) {
                                                if (obj instanceof Request) {
                                                    Request request = (Request) obj;
                                                    IDzPrinter.ProgressCallback requestCallback = request.callback;
                                                    if (requestCallback != null) {
                                                        requestCallback.onProgress(IDzPrinter.GeneralProgress.Failed, request.target);
                                                    }
                                                }
                                                if (event != 256) {
                                                    if (event == 1024) {
                                                        onSetParamProgress(device, IDzPrinter.GeneralProgress.Failed);
                                                    }
                                                } else if (obj instanceof PrintRequest) {
                                                    PrintRequest request = (PrintRequest) obj;
                                                    onPrintProgress(device, new IDzPrinter.PrintPage(request.target, request.params), IDzPrinter.PrintProgress.Failed,
                                                            IDzPrinter.PrintFailReason.Other);
                                                }
                                            }
                                            return 4;
                                        }
                                        return 0;
                                }
                            }
                            // A USB target is not retried here; the tick sends the machine to idle
                            // instead.
                            if (IDzPrinter.PrinterDevice.isUsb(getPendingDevice())) {
                                mainFsm.transitionTo(16777216);
                            } else if (!bondFsm.isInState(134217728) && BluetoothUtils.isAdapterEnabled()
                                    && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                                    && AppHelper.getAppState() == AppHelper.AppState.Visible) {
                                reconnectWith(defaultCallback);
                            } else {
                                mainFsm.startTick(500L);
                            }
                            return 1;
                        }
                        // A USB attach while disconnected keeps the remembered Bluetooth device as
                        // retryTarget before switching to USB.
                        if (obj instanceof UsbDevice) {
                            IDzPrinter.PrinterDevice device = getPendingDevice();
                            if (device != null) {
                                retryTarget = device.clone();
                            }
                            connectWith(new IDzPrinter.PrinterDevice((UsbDevice) obj), defaultCallback);
                            return 1;
                        }
                        return 0;
                    }
                    mainFsm.transitionTo(16777216);
                    return 3;
                }
            }
            if (obj instanceof AddressRequest) {
                startConnect((AddressRequest) obj, event == 16 && param != 0 ? 1 : 0);
                return 3;
            }
            return 4;
        }
        // A cancel of connect or reconnect (0x14) gives up on the target and goes idle.
        if ((param & 0x14) != 0) {
            mainFsm.transitionTo(16777216);
            return 3;
        }
        return 0;
    }

    @Override
    public List getDiscoveredPrinters() {
        DeviceCache cache = this.deviceCache;
        List list = new ArrayList<>();
        list.addAll(cache.devices.values());
        return list;
    }

    /**
     * BLE connect. The tick builds a BleDataChannel and asks it to connect to the remote device,
     * with a 10 s limit. A later 8388608 event naming the current device opens the channel and
     * starts the handshake.
     */
    public final int handleBleConnectState(int event, Object obj) {
        String address = null;
        if (event != 8388608) {
            switch (event) {
                case StateMachine.ENTER:
                    mainFsm.startTick(10L);
                    break;
                case StateMachine.EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.stopTick();
                    break;
                case StateMachine.TIMEOUT:
                    notifyCallback(IDzPrinter.GeneralProgress.Timeout, connectedTarget);
                    mainFsm.transitionTo(33554432);
                    return 1;
                case StateMachine.TICK:
                    {
                        synchronized (lock) {
                            IDzPrinter.PrinterDevice device = connectedTarget;
                            if (device != null) {
                                address = device.address;
                            }
                        }
                        DataChannelBle channel = new BleDataChannel(this, appContext);
                        if (!StringUtils.isEmpty(address)
                                && channel.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))) {
                            dataChannel = channel;
                            mainFsm.startTimeout(10000L);
                        } else {
                            notifyCallback(IDzPrinter.GeneralProgress.Failed, connectedTarget);
                            mainFsm.transitionTo(33554432);
                        }
                        return 1;
                    }
                default:
                    break;
            }
        } else if (obj instanceof IDzPrinter.PrinterDevice) {
            if (isCurrentDevice(obj)) {
                dataChannel.open(null);
                mainFsm.transitionTo(270532608);
            }
            return 1;
        }
        return 0;
    }

    @Override
    public IDzPrinter.PrinterState getPrinterState() {
        synchronized (lock) {
            return printerState;
        }
    }

    @Override
    public final boolean isInitialized() {
        boolean initialized;
        synchronized (lock) {
            // True between init and onThreadStop; it needs both the context and the loop's
            // workHandler.
            initialized = appContext != null && workHandler != null;
        }
        return initialized;
    }

    /** The value reported is true if either state machine took the event. */
    public final void onAdapterStateChanged(int adapterState) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                {
                    // Both machines get the adapter event; the reported flag is true when either
                    // one took it.
                    boolean mainHandled = mainFsm.dispatch(1048576, 0, null) != 0;
                    boolean handled = bondFsm.dispatch(1048576, 0, null) == 0 ? mainHandled : true;
                    onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabling, handled);
                    return;
                }
            case BluetoothAdapter.STATE_ON:
                {
                    boolean mainHandled = mainFsm.dispatch(2097152, 0, null) != 0;
                    boolean handled = bondFsm.dispatch(2097152, 0, null) == 0 ? mainHandled : true;
                    onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabled, handled);
                    return;
                }
            case BluetoothAdapter.STATE_TURNING_OFF:
                {
                    boolean mainHandled = mainFsm.dispatch(3145728, 0, null) != 0;
                    boolean handled = bondFsm.dispatch(3145728, 0, null) == 0 ? mainHandled : true;
                    onProgressInfo(IDzPrinter.ProgressInfo.AdapterDisabled, handled);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Status batch. Model 16 sends 112 alone, and model 303 is not queried at all, so statusCode
     * is set to 0 and true returned. Other models wrap 112 in -128, sometimes add the -98
     * challenge, then send -124, the closing -128 and 119, whose reply marks the end.
     */
    public final boolean queryStatus(boolean flag) {
        byte state = this.keyState;
        // A finished challenge (1 or 99) is cleared first so a new one can start.
        if (state == 1 || state == 99) {
            this.keyState = 0;
        }
        CommandWriter writer = new CommandWriter();
        if (!writer.putCommand((byte) 112)) {
            return false;
        }
        short model = printOptions.model;
        if (model != 16) {
            if (model == 303) {
                statusCode = 0;
                return true;
            }
            PrinterParam params = currentParams;
            if (params != null && StringUtils.compareVersion(params.firmwareDate, "20230605") >= 0) {
                if (!writer.putCommandArg((byte) -128, (byte) 73)) {
                    return false;
                }
            } else if (!writer.putCommandArg((byte) -128, (byte) 127)) {
                return false;
            }
            // The challenge is sent on 7 of every 16 values of the uptime clock's low four bits,
            // and only for firmware that compareVersion places after 20180803. keyState 2 marks it
            // as sent.
            if (keyA != null && (SystemClock.uptimeMillis() & 0xfL) <= 6L
                    && StringUtils.compareVersion(currentParams.firmwareDate, "20180803") > 0) {
                synchronized (DzPrinter.class) {
                    if (!writer.putCommandData((byte) -98, keyA)) {
                        return false;
                    }
                    activeKey = keyB;
                    if (this.keyState == 0) {
                        this.keyState = 2;
                    }
                }
            }
            if (!writer.putCommandArg((byte) -124, (byte) 1)) {
                return false;
            }
            if (!writer.putCommandArg((byte) -128, (byte) 0)) {
                return false;
            }
            if (!writer.putCommand((byte) 119)) {
                return false;
            }
        }
        return writeCommand(writer, true);
    }

    /**
     * Checks the device, remembers it as pendingDevice, resetting currentParams when the address
     * changes, and posts message 4. Bluetooth devices need a recognised name; USB devices do not.
     */
    public boolean connectWith(IDzPrinter.PrinterDevice device, IDzPrinter.ProgressCallback progressCallback) {
        boolean initialized = isInitialized();
        int auto = 0;
        if (!initialized) {
            return false;
        }
        Request request = createTarget(device, progressCallback);
        if (request == null) {
            return false;
        }
        IDzPrinter.PrinterDevice target = (IDzPrinter.PrinterDevice) request.target;
        if (target == null) {
            return false;
        }
        if (!IDzPrinter.PrinterDevice.isUsb(target) && !BluetoothUtils.isRecognizedName(target.name)) {
            return false;
        }
        synchronized (lock) {
            if (pendingDevice == null || !target.isSameAddress(currentParams.deviceAddress)) {
                currentParams = ParamFactory.create(target);
            }
            pendingDevice = target;
        }
        if (progressCallback == defaultCallback) {
            auto = 1;
        }
        if (LOG.isVerbose()) {
            LOG.verbose("DzPrinter.connect(" + target + ", " + auto + ")");
        }
        return sendRequest(4, auto, request);
    }

    /**
     * Shared handling for the connect steps. On StateMachine.EXIT it closes the channel and reports
     * Failed; that reaches a caller only when no final result was sent first.
     */
    public final int handleConnectingState(int event, int param, Object obj) {
        if (event != 2) {
            if (event != 4) {
                if (event != 8 && event != 3145728) {
                    if (event != 8388608) {
                        if (event != 9437184) {
                            switch (event) {
                                case StateMachine.ENTER:
                                    synchronized (lock) {
                                        // currentParams is rebuilt when the target's address
                                        // differs from the address held, so values of the previous
                                        // printer are not carried into this connection.
                                        if (!connectedTarget.isSameAddress(currentParams.deviceAddress)) {
                                            currentParams = ParamFactory.create(connectedTarget);
                                        }
                                    }
                                    // Param 1, an automatic reconnect, skips the Connecting report
                                    // and the Start progress.
                                    if (param != 1) {
                                        setPrinterState(IDzPrinter.PrinterState.Connecting);
                                        notifyCallback(IDzPrinter.GeneralProgress.Start, connectedTarget);
                                    }
                                    break;
                                case StateMachine.EXIT:
                                    closeDataChannel();
                                    notifyCallback(IDzPrinter.GeneralProgress.Failed, connectedTarget);
                                    break;
                                default:
                                    // Requests during a connect are kept. Bond-kind events abort
                                    // the connect and cancel bondFsm's work with 983040.
                                    if ((0xff00 & event) == event) {
                                        return 2;
                                    }
                                    if ((event & 0xf0000) != 0) {
                                        mainFsm.transitionTo(33554432);
                                        bondFsm.dispatch(2, 983040, null);
                                        return 2;
                                    }
                                    break;
                            }
                        } else if (isCurrentDevice(obj)) {
                            mainFsm.transitionTo(33554432);
                            return 1;
                        }
                    } else if (obj instanceof UsbDevice) {
                        if (!IDzPrinter.PrinterDevice.isUsb(getConnectedDevice())) {
                            retryTarget = getConnectedDevice().clone();
                            connectWith(new IDzPrinter.PrinterDevice((UsbDevice) obj), defaultCallback);
                        }
                        return 1;
                    }
                    return 0;
                }
                mainFsm.transitionTo(16777216);
                return 1;
            }
            // A repeat connect for the same target takes over the attempt: the old callback gets
            // Success2, the new one Start, and the connect goes on. A connect to another device
            // abandons this attempt and is kept.
            if (obj instanceof AddressRequest) {
                Request request = (AddressRequest) obj;
                synchronized (lock) {
                    if (connectedTarget.equals((IDzPrinter.PrinterDevice) request.target)) {
                        notifyCallback(IDzPrinter.GeneralProgress.Success2, connectedTarget);
                        callback = request.callback;
                        setPrinterState(IDzPrinter.PrinterState.Connecting);
                        notifyCallback(IDzPrinter.GeneralProgress.Start, connectedTarget);
                        return 3;
                    }
                }
                mainFsm.transitionTo(33554432);
                return 2;
            }
            return 4;
        }
        if ((param & 0x14) != 0) {
            mainFsm.transitionTo(16777216);
            notifyCallback(IDzPrinter.GeneralProgress.Cancelled, connectedTarget);
        }
        return 1;
    }

    /**
     * Base of queued requests. target is the device or bitmap the request is about, and callback
     * receives that request's progress, including the report onCancelMessage makes when it is
     * dropped.
     */
    public abstract static class Request {
        public final Object target;
        public final IDzPrinter.ProgressCallback callback;

        public Request(Object target, IDzPrinter.ProgressCallback callback) {
            this.target = target;
            this.callback = callback;
        }
    }

    /**
     * Devices seen in the running scan, keyed by device.getKey. Each has an expiry time that
     * checkExpired enforces.
     */
    public final class DeviceCache {
        public final Map devices = Collections.synchronizedMap(new HashMap<>());
        public Map lastSeen = new HashMap<>();
        public Map expireTimes = new HashMap<>();
        public Runnable checkTask = null;
        public Date scanStart = null;

        /**
         * Clears all maps and schedules DiscoveryCheckTask 300 ms later, so a new scan forgets the
         * devices of the last one.
         */
        public final void start() {
            scanStart = new Date();
            devices.clear();
            lastSeen.clear();
            expireTimes.clear();
            if (checkTask == null) {
                checkTask = new DiscoveryCheckTask(this);
            }
            DzPrinter.this.postDelayed(checkTask, 300L);
        }

        /**
         * Expiry is the gap since the device was last seen, clamped to 5..12 s, or for a first
         * sighting the time since the scan began, clamped to 7..12 s. Example: seen again after 3
         * s it expires in 5 s; first seen 20 s into the scan, in 12 s. Persistent devices, or any
         * device when no scan runs, have no expiry.
         */
        public final void update(IDzPrinter.PrinterDevice device, boolean persistent) {
            Date now = new Date();
            String key = device.getKey();
            if (!persistent && scanStart != null) {
                boolean seen = lastSeen.containsKey(key);
                long timeout = 12000L;
                long elapsed;
                long minimum;
                if (seen) {
                    elapsed = now.getTime() - ((Date) lastSeen.get(key)).getTime();
                    minimum = 5000L;
                    if (elapsed >= 5000L) {
                        if (elapsed <= 12000L) {
                            timeout = elapsed;
                        }
                    } else {
                        timeout = minimum;
                    }
                } else {
                    elapsed = now.getTime() - scanStart.getTime();
                    minimum = 7000L;
                    if (elapsed >= 7000L) {
                        if (elapsed <= 12000L) {
                            timeout = elapsed;
                        }
                    } else {
                        timeout = minimum;
                    }
                }
                Date expireTime = new Date(now.getTime() + timeout);
                expireTimes.put(key, expireTime);
            } else {
                expireTimes.remove(key);
            }
            devices.put(key, device);
            lastSeen.put(key, now);
        }

        /**
         * Cancels the scheduled check and clears timing data, but keeps devices so
         * getDiscoveredPrinters still lists them.
         */
        public final void stop() {
            Runnable task = checkTask;
            if (task != null) {
                DzPrinter.this.removeCallback(task);
                checkTask = null;
            }
            lastSeen.clear();
            expireTimes.clear();
            scanStart = null;
        }

        /**
         * Reports each expired device as a discovery Timeout and drops it. Keys are removed from
         * expireTimes after the loop, so the map is not changed while it is iterated.
         */
        public final void checkExpired() {
            if (scanStart != null) {
                List expired = new ArrayList<>();
                Date now = new Date();
                for (Map.Entry entry : (Set<Map.Entry>) expireTimes.entrySet()) {
                    if (((Date) entry.getValue()).before(now)) {
                        String key = (String) entry.getKey();
                        if (devices.containsKey(key)) {
                            DzPrinter.this.onPrinterDiscovery((IDzPrinter.PrinterDevice) devices.get(key), IDzPrinter.GeneralProgress.Timeout);
                        }
                        devices.remove(key);
                        expired.add(key);
                    }
                }
                for (String key : (List<String>) expired) {
                    expireTimes.remove(key);
                }
            }
        }
    }

    public final class BondTarget {
        public final IDzPrinter.PrinterDevice device;
        public final String pin;

        public BondTarget(String address, String pin) {
            this(new IDzPrinter.PrinterDevice(address, IDzPrinter.AddressType.SPP), pin);
        }

        /**
         * An empty PIN is replaced by the one recognizeName gives for the device name, which may
         * itself be empty.
         */
        public BondTarget(IDzPrinter.PrinterDevice device, String pin) {
            if (TextUtils.isEmpty(pin)) {
                BluetoothUtils.PrintOptions options = new BluetoothUtils.PrintOptions();
                BluetoothUtils.recognizeName(device.name, options);
                pin = options.pin;
            }
            this.device = device;
            this.pin = pin;
        }
    }

    public static final class PrintRequest extends Request {
        public final Bundle params;

        public PrintRequest(Bitmap bitmap, Bundle params, IDzPrinter.ProgressCallback callback) {
            super(bitmap, callback);
            this.params = params;
        }
    }

    public static final class AddressRequest extends Request {
        public final IDzPrinter.AddressType addressType;

        public AddressRequest(IDzPrinter.AddressType addressType, IDzPrinter.PrinterDevice device, IDzPrinter.ProgressCallback callback) {
            super(device, callback);
            this.addressType = addressType;
        }

        public final IDzPrinter.PrinterDevice getDevice() {
            return (IDzPrinter.PrinterDevice) target;
        }
    }

    /**
     * Forwards attach and detach to the current singleton as 8388608 and 9437184, the same events
     * Bluetooth links use. Only devices whose product id lies in 16..49151 are accepted.
     */
    public static final class BluetoothUsbMonitor extends UsbMonitor {
        public BluetoothUsbMonitor(Context context) {
            super(context);
        }

        @Override
        public final void onDeviceAttached(UsbDevice device) {
            MessageLoop printer = DzPrinter.instance;
            if (printer != null) {
                printer.sendObject(8388608, device);
            }
        }

        @Override
        public final void onDeviceDetached(UsbDevice device) {
            MessageLoop printer = DzPrinter.instance;
            if (printer != null) {
                printer.sendObject(9437184, device);
            }
        }

        @Override
        public final boolean isSupported(UsbDevice device) {
            if (!super.isSupported(device)) {
                return false;
            }
            int productId = device.getProductId();
            return productId >= 16 && productId < 49152;
        }
    }
}
