// Stand-in for the handheld fibre tester (a device, not rebuilt): plays the instrument's side of the
// Bluetooth protocol over the socket the app opens, keeping the state the commands change and
// computing every packet from that state.
package instrument;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenvevo.fiberdroid.activities.BTDeviceList;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.global.G;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The instrument waits for the app to open a new RFCOMM socket (the app keeps it in G.btSocket),
 * then plays one link session on it: after the app's first byte it polls (0x01), reads exactly one
 * reply (a command byte plus its argument bytes), applies it, sends what the command calls for and
 * polls again. When the link ends it waits for the next socket, so a reconnect finds it again.
 * The instrument's ends of a socket are shadowOf(socket).getOutputStreamSink() (what the app wrote)
 * and getInputStreamFeeder() (what the app will read). Only the instrument's own thread writes.
 */
public class Instrument {
    public static final String NAME = "FD01-SN0001";
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static Instrument current;

    // ---- Settings a test may change at any time ----
    public volatile int firmwareVersion = 1010101;        // sent in 0xAA
    public volatile int[] lasers = {1310, 1550, 0, 0};    // nm, 0 = no laser (0x68)
    public volatile boolean hasLTS = true, hasVFL = true, hasScope = true;
    public volatile int battery = 6;                      // 0..7
    public volatile boolean charging = false;
    public volatile boolean silent = false;               // true: no polls, no packets at all
    public volatile boolean refusesUpgrade = false;       // true: answers the upgrade's start with NAK
    public volatile int pollMs = 30;                      // pause between polls
    public volatile int streamMs = 100;                   // period of 0x64+0x65 / 0x73 streaming
    public volatile int scanMs = 1000;                    // one acquisition
    public volatile int calibrationMs = 1500;             // command 33 until 0x71
    public volatile int laserSwitchMs = 1000;             // between the two scans of 103 / 104

    // ---- The fibre under test (physical km; its true group index is 1.468) ----
    private static final double TRUE_IOR = 1.468, END_KM = 3.10, FLOOR = 6.0, TOP = 32.5;
    private static final double SPLICE_KM = 1.20, SPLICE_LOSS = 0.18;
    private static final double CONN_KM = 2.05, CONN_LOSS = 0.45, CONN_PEAK = 3, CONN_REFLECTANCE = 45;
    private static final double LAUNCH_PEAK = 8, END_PEAK = 7;
    private static final int N = 4064;                                   // samples per full trace
    private static final int[] RANGES = {1, 4, 16, 64, 256};             // km
    private static final double[] METRES_PER_SAMPLE = {0.25, 1, 4, 16, 64};
    private static final int[] PULSES = {20, 100, 1000, 10000};          // ns
    private static final int[] WAVELENGTHS = {850, 1300, 1310, 1490, 1550, 1625};
    private static final double[] DB_PER_KM = {2.5, 0.5, 0.33, 0.24, 0.19, 0.21};
    private static final int[] MODULATIONS = {0, 270, 1000, 2000};

    // ---- OTDR state (changed by the commands, reported in 0x64) ----
    private int range = 4, pulse = 1, wavelength = 1310, average = 1, zoom = 1, lossMode = 1, unit;
    private int ior = 1468, vfl, active, cursorA = 1000, cursorB = 2000, lsa1 = 128, lsa2 = 64, lsa3 = 192;
    private int sensitivity = 1, lossThr = 30, orlThr = 35, eofThr = 5, linkThr = 10;
    private boolean scanning, constructing, liveView, ltsView;
    private int scanPercent, seed = 1, streamCount;
    private long scanStart, nextConstruction, lastStream, calibrationDue = -1;
    private final List<Integer> constructionQueue = new ArrayList<>();
    // ---- Light source / power meter state (0x73) ----
    private boolean sourceOn, sourceAuto, dBm = true;
    private int sourceWl = 1310, sourceMod, meterWl = 1310;
    private final Map<Integer, Integer> references = new HashMap<>();
    // ---- Scope, test hooks, link ----
    private int scopeShots;
    private volatile int scopeNotReadyPolls;
    private volatile boolean liveTrafficPending, stopped, linked;
    private volatile byte[] firmwareImage;
    private final List<int[]> log = Collections.synchronizedList(new ArrayList<>());
    private final Thread thread = new Thread(this::run, "Instrument");
    private BluetoothSocket socket, lastSocket;
    private InputStream in;
    private OutputStream out;

    /**
     * Turns Bluetooth on, pairs the instrument (bonded device FD01-SN0001 at ADDRESS) and starts an
     * instrument that attaches to the next socket the app opens. Stops the previous one, if any.
     */
    public static synchronized Instrument pairAndAttach() {
        unplug();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        current = new Instrument();
        current.thread.setDaemon(true);
        current.thread.start();
        return current;
    }

    /**
     * Switches the current instrument off and tears down the link G keeps for the app. G's statics
     * outlive a test, so a link left open would otherwise go on polling (setting G.Mode) and its
     * watchdog would fire in a later test.
     */
    public static synchronized void unplug() {
        if (current != null) current.stop();
        if (G.BTDisconnectTimer != null) G.BTDisconnectTimer.cancel();
        if (G.commThread != null && G.commThread.getStatus() == AsyncTask.Status.RUNNING) {
            G.commThread.cancel(true);
            G.commThread = new BTCommThread();
        }
        G.FirmwareUpgradeFullPath = null;
        G.commandQueue.clear();
    }

    /** The result BTDeviceList gives back when the user picks this instrument. */
    public static Intent pickedDevice() {
        return new Intent().putExtra(BTDeviceList.EXTRA_DEVICE_ADDRESS, ADDRESS);
    }

    private Instrument() {
        lastSocket = G.btSocket;   // a socket left over from an earlier test is not ours
    }

    /** Switches the instrument off: its thread ends, so the app's reads fail and its watchdog fires. */
    public void stop() {
        stopped = true;
        thread.interrupt();
        try { thread.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Sends the live-traffic warning (0x74) before the next poll. */
    public void sendLiveTraffic() { liveTrafficPending = true; }

    /** The next scope image answers 0x72 with status 0xAA and comes only after this many poll periods. */
    public void scopeNotReady(int polls) { scopeNotReadyPolls = polls; }

    /** True while a link session runs (between the app's first byte and its disconnect). */
    public boolean isLinked() { return linked; }

    /** Every command byte received, in order (idle replies 0x01 left out). */
    public List<Integer> commands() {
        List<Integer> l = new ArrayList<>();
        synchronized (log) { for (int[] e : log) l.add(e[0]); }
        return l;
    }

    public boolean received(int command) { return commands().contains(command); }

    /** Waits up to timeoutMs for a command byte to arrive. */
    public boolean awaitCommand(int command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!received(command)) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Argument bytes (unsigned) of the last occurrence of a command, or null. */
    public int[] lastArgs(int command) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--)
                if (log.get(i)[0] == command) return Arrays.copyOfRange(log.get(i), 1, log.get(i).length);
        }
        return null;
    }

    /** The 262144-byte image of the last complete firmware transfer, or null. */
    public byte[] firmwareImage() { return firmwareImage; }

    // =========================================================================== link

    private void run() {
        while (!stopped) {
            try {
                BluetoothSocket s = G.btSocket;
                if (s == null || s == lastSocket) { Thread.sleep(10); continue; }
                lastSocket = s;
                session(s);
            } catch (IOException | InterruptedException e) {
                // link gone (app closed it, or stop()); wait for the next socket
            } finally {
                linked = false;
            }
        }
    }

    private void session(BluetoothSocket s) throws IOException, InterruptedException {
        ShadowBluetoothSocket shadow = shadowOf(s);
        socket = s;
        in = shadow.getOutputStreamSink();
        out = shadow.getInputStreamFeeder();
        liveView = ltsView = scanning = constructing = false;
        calibrationDue = -1;
        readByte();                       // the app's first byte after connecting
        linked = true;
        while (!stopped) {
            if (silent) { Thread.sleep(pollMs); continue; }
            tick();
            Thread.sleep(pollMs);
            send(0x01);
            int c = readByte();
            if (c == 0x20) {              // firmware transfer inside the poll, then the poll's reply
                log.add(new int[] {0x20});
                if (refusesUpgrade) { send(21); c = readByte(); }   // NAK; the poll's reply follows
                else {
                    firmware();
                    int r = readByte();
                    if (r != 0x01) log.add(new int[] {r});
                    return;               // the instrument now restarts to flash the image
                }
            }
            int[] args = new int[argCount(c)];
            for (int i = 0; i < args.length; i++) args[i] = readByte();
            if (c != 0x01) {
                int[] entry = new int[args.length + 1];
                entry[0] = c;
                System.arraycopy(args, 0, entry, 1, args.length);
                log.add(entry);
            }
            if (!apply(c, args)) return;
        }
    }

    private static int argCount(int c) {
        switch (c) {
            case 90: case 92: case 112: return 2;
            case 91: case 93: case 94: case 95: case 116: case 117: case 118: case 119: case 120: return 1;
            default: return 0;
        }
    }

    /**
     * Reads one byte the app wrote. The app never flushes, and a piped stream then wakes its reader
     * only once a second, so this waits on available() instead of blocking in read(); once the pipe
     * is drained it wakes the app's writer, which otherwise waits a second for space.
     */
    private int readByte() throws IOException {
        while (in.available() == 0) {
            if (stopped) throw new InterruptedIOException("instrument stopped");
            if (linked && !socket.isConnected() && in.available() == 0) throw new EOFException("app closed the link");
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new InterruptedIOException(); }
        }
        int b = in.read();
        if (in.available() == 0) synchronized (in) { in.notifyAll(); }
        return b;
    }

    private void send(int type, byte... body) throws IOException {
        byte[] p = new byte[body.length + 1];
        p[0] = (byte) type;
        System.arraycopy(body, 0, p, 1, body.length);
        out.write(p);
        out.flush();
    }

    // =========================================================================== commands

    private boolean apply(int c, int[] a) throws IOException, InterruptedException {
        switch (c) {
            case 0xAA: send(0xAA, u32(firmwareVersion)); send(0x68, info()); break;
            case 2: liveView = true; ltsView = false; break;
            case 3: send(0x66, fullTrace(wavelength)); break;
            case 5: return false;
            case 7: liveView = ltsView = false; if (hasScope) sendScope(); break;
            case 8: ltsView = hasLTS; liveView = false; break;
            case 33: calibrationDue = System.currentTimeMillis() + calibrationMs; break;
            case 48: liveView = ltsView = false; break;
            case 65: send(0x67, eventTable()); break;
            case 90: case 92: setCursor((a[0] << 8) | a[1]); break;
            case 91: setCursor(cursor() + (byte) a[0] * Math.max(1, span() / 240)); break;
            case 93: lsa1 = clamp(lsa1 + (byte) a[0] * lsaStep(), 1, 1000); break;
            case 94: lsa2 = clamp(lsa2 + (byte) a[0] * lsaStep(), 1, lsa3 - 1); break;
            case 95: lsa3 = clamp(lsa3 + (byte) a[0] * lsaStep(), lsa2 + 1, 1000); break;
            case 97: lossMode = (lossMode + 1) % 3; break;
            case 98: active ^= 1; break;
            case 99: zoom = Math.min(16, zoom * 2); break;
            case 100: zoom = Math.max(1, zoom / 2); break;
            case 101: liveView = true; if (scanning) scanning = constructing = false; else startScan(); break;
            case 102: liveView = true; autoRange(); startScan(); break;
            case 103: case 104:
                liveView = true;
                constructionQueue.clear();
                for (int nm : c == 103 ? new int[] {850, 1300} : new int[] {1310, 1550})
                    if (hasLaser(nm)) constructionQueue.add(nm);
                constructing = true; scanning = false; nextConstruction = 0;
                break;
            case 106: range = RANGES[(indexOf(RANGES, range) + 1) % RANGES.length]; break;
            case 107: {
                List<Integer> l = presentLasers();
                if (!l.isEmpty()) wavelength = l.get((l.indexOf(wavelength) + 1) % l.size());
                send(0x70, (byte) indexOf(WAVELENGTHS, wavelength));
                break;
            }
            case 108: pulse = (pulse + 1) % PULSES.length; break;
            case 109: average = (average + 1) % 4; break;
            case 112: { int v = (a[0] << 8) | a[1]; if (v >= 1000 && v <= 2000) ior = v; break; }
            case 113: case 114: case 115: unit = c - 113; break;
            case 116: sensitivity = a[0]; break;
            case 117: lossThr = a[0]; break;
            case 118: orlThr = a[0]; break;
            case 119: eofThr = a[0]; break;
            case 120: linkThr = a[0]; break;
            case 0x80: case 0x81: case 0x82:
                if (hasVFL) { vfl = (c - 0x80 + 1) % 3; send(0x64, state()); }
                break;
            case 0x90: case 0x91: case 0x92: case 0x93: sourceMod = MODULATIONS[c - 0x90]; break;
            case 0x94: sourceOn = sourceAuto = !presentLasers().isEmpty(); break;
            case 0x95: case 0x96: case 0x97: case 0x98: case 0x99: case 0x9A:
                if (hasLaser(WAVELENGTHS[c - 0x95])) { sourceOn = true; sourceAuto = false; sourceWl = WAVELENGTHS[c - 0x95]; }
                break;
            case 0x9C: sourceOn = sourceAuto = false; break;
            case 0x9D: case 0x9E: case 0x9F: case 0xA0: case 0xA1: case 0xA2: meterWl = WAVELENGTHS[c - 0x9D]; break;
            case 0xA3:
                for (int wl : meterSlots()) { Integer r = reading(wl); if (r != null) references.put(wl, r); }
                break;
            case 0xA4: dBm = !dBm; break;
            case 0xA5: references.clear(); break;
            default: break;           // 0x01, 6 (version accepted), 64 (event page flipped): nothing to send
        }
        return true;
    }

    /** What happens between polls: scan progress, construction saves, calibration, warnings, streams. */
    private void tick() throws IOException {
        long now = System.currentTimeMillis();
        if (scanning) {
            scanPercent = (int) Math.min(100, (now - scanStart) * 100 / Math.max(1, scanMs));
            if (scanPercent >= 100) {
                scanning = false;
                if (constructing) {
                    send(0x64, state());
                    send(0x69, fullTrace(wavelength));
                    nextConstruction = now + laserSwitchMs;
                }
            }
        }
        if (constructing && !scanning && now >= nextConstruction) {
            if (constructionQueue.isEmpty()) constructing = false;
            else { wavelength = constructionQueue.remove(0); startScan(); }
        }
        if (calibrationDue >= 0 && now >= calibrationDue) { calibrationDue = -1; send(0x71); }
        if (liveTrafficPending) { liveTrafficPending = false; send(0x74); }
        if ((liveView || ltsView) && now - lastStream >= streamMs) {
            lastStream = now;
            streamCount++;
            if (liveView) { send(0x64, state()); send(0x65, liveTrace()); }
            else send(0x73, ltsPacket());
        }
    }

    private void startScan() {
        scanning = true;
        scanStart = System.currentTimeMillis();
        scanPercent = 0;
        seed++;
    }

    private void autoRange() {
        for (int r : RANGES) { range = r; if (N * physKmPerSample() >= END_KM * 1.25) break; }
        pulse = range <= 4 ? 1 : range == 16 ? 2 : 3;
    }

    private int cursor() { return active == 0 ? cursorA : cursorB; }

    private void setCursor(int sample) {
        if (active == 0) cursorA = clamp(sample, 0, N - 1); else cursorB = clamp(sample, 0, N - 1);
    }

    private int lsaStep() { return Math.max(1, 16 / zoom); }   // one screen point of the live chart

    // =========================================================================== the fibre

    private double physKmPerSample() { return METRES_PER_SAMPLE[indexOf(RANGES, range)] * 1.499 / TRUE_IOR / 1000; }

    /** Distance of a sample as the instrument shows it: user IOR, current unit. */
    private double distance(double sample) {
        double km = sample * METRES_PER_SAMPLE[indexOf(RANGES, range)] * 1.499 / (ior / 1000.0) / 1000;
        return km * unitScale();
    }

    private double unitScale() { return unit == 1 ? 3.28084 : unit == 2 ? 0.62137 : 1; }

    private static double dbPerKm(int nm) { return DB_PER_KM[Math.max(0, indexOf(WAVELENGTHS, nm))]; }

    private static double lossBefore(double km) {
        return (km > SPLICE_KM ? SPLICE_LOSS : 0) + (km > CONN_KM ? CONN_LOSS : 0);
    }

    private double backscatter(double km, int nm) { return 20 + 3 * pulse - dbPerKm(nm) * km - lossBefore(km); }

    /** Noiseless level (dB, higher = more light) of a sample: launch, slope, splice, connector, end, floor. */
    private double level(int s, int nm) {
        double km = s * physKmPerSample();
        double width = Math.max(PULSES[pulse] * 1e-4, 2 * physKmPerSample());   // reflection length, km
        double l = km < END_KM ? backscatter(km, nm) : FLOOR;
        l = Math.max(l, peak(km, 0, backscatter(0, nm) + LAUNCH_PEAK, width));
        l = Math.max(l, peak(km, CONN_KM, backscatter(CONN_KM, nm) + CONN_PEAK, width));
        l = Math.max(l, peak(km, END_KM, backscatter(END_KM, nm) + END_PEAK, width));
        return Math.min(TOP, Math.max(FLOOR, l));
    }

    private static double peak(double km, double at, double top, double width) {
        return km >= at && km < at + width ? top - (top - FLOOR) * (km - at) / width : FLOOR;
    }

    /** The level as acquired: noise grows near the floor and shrinks with averaging. */
    private double noisy(int s, int nm, long noiseSeed) {
        double l = level(s, nm);
        double amplitude = (l - FLOOR < 3 ? 0.8 : 0.04) / (1 + average);
        long h = s * 0x9E3779B97F4A7C15L ^ noiseSeed * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        return Math.max(0, l + amplitude * (((h >>> 11) * 0x1.0p-53) * 2 - 1));
    }

    private long noiseSeed() { return scanning ? seed * 100000L + streamCount : seed; }

    // =========================================================================== packets

    private byte[] info() {
        byte[] b = new byte[15];
        int[] l = lasers;
        for (int i = 0; i < 4; i++) { b[4 + 2 * i] = (byte) (l[i] >> 8); b[5 + 2 * i] = (byte) l[i]; }
        b[12] = (byte) (hasLTS ? 1 : 0);
        b[13] = (byte) (hasVFL ? 1 : 0);
        b[14] = (byte) (hasScope ? 1 : 0);
        return b;
    }

    private int span() { return N / zoom; }

    private int viewLeft() { return zoom == 1 ? 0 : clamp(cursor() - span() / 2, 0, N - span()); }

    private int liveIndex(double sample) {
        int i = (int) Math.floor((sample - viewLeft()) * 240.0 / span());
        return i < 0 || i >= 240 ? 255 : i;
    }

    private double dbAtCursor() { return Math.round(level(cursor(), wavelength) * 1000) / 1000.0; }

    /** Live-chart value of a level: 180 at the bottom, 5 steps per dB at zoom 1, centred on the active cursor when zoomed. */
    private int raw(double level) {
        double bottom = zoom == 1 ? 0 : dbAtCursor() - 18.0 / zoom;
        return clamp((int) Math.round(180 - (level - bottom) * 5 * zoom), 0, 255);
    }

    private byte[] state() {
        ByteArrayOutputStream b = new ByteArrayOutputStream(70);
        int left = viewLeft();
        b.write(active); b.write(scanning ? 1 : 0); b.write(range == 256 ? 255 : range); b.write(pulse);
        b.write(indexOf(WAVELENGTHS, wavelength)); b.write(average); b.write(zoom);
        b.write(liveIndex(cursorA)); b.write(liveIndex(cursorB));
        put(b, u32((int) Math.round(distance(cursorA) * 10000)));
        put(b, u32((int) Math.round(distance(cursorB) * 10000)));
        put(b, u16(lossMode == 0 ? 0 : (int) Math.round(lsaLoss(cursorA) * 1000)));
        put(b, u16(lossMode == 0 ? 0 : (int) Math.round(lsaLoss(cursorB) * 1000)));
        put(b, u16(ior));
        put(b, u16((int) Math.round((level(cursorA, wavelength) - level(cursorB, wavelength)) * 1000)));
        put(b, u16(lsa1)); put(b, u16(lsa2)); put(b, u16(lsa3));
        for (int c : new int[] {cursorA, cursorB}) {
            double[] l = fit(c - lsa1, c - 1), r = fit(c + lsa2, c + lsa3);
            lineBytes(b, l, c - lsa1, c);
            lineBytes(b, r, c + lsa2, c + lsa3);
        }
        b.write(lossMode);
        put(b, u16(0));                                           // zero-metre offset
        put(b, u16((int) Math.round(dbAtCursor() * 1000)));
        put(b, u32((int) Math.round(distance(left) * 10000)));
        put(b, u32((int) Math.round(distance(left + span()) * 10000)));
        b.write(vfl); b.write(sensitivity); b.write(lossThr); b.write(orlThr); b.write(eofThr); b.write(linkThr);
        b.write(charging ? 1 : 0); b.write(battery); b.write(scanPercent); b.write(unit);
        return b.toByteArray();
    }

    /** Least-squares line (slope, intercept per sample) through the noiseless trace between two samples. */
    private double[] fit(int from, int to) {
        from = clamp(from, 0, N - 1);
        to = clamp(to, 0, N - 1);
        if (to <= from) return new double[] {0, level(from, wavelength)};
        double n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int s = from; s <= to; s++) {
            double y = level(s, wavelength);
            n++; sx += s; sy += y; sxx += (double) s * s; sxy += s * y;
        }
        double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
        return new double[] {slope, (sy - slope * sx) / n};
    }

    /** Loss at a cursor: the step between the line fitted before it and the line fitted after it. */
    private double lsaLoss(int c) {
        double[] l = fit(c - lsa1, c - 1), r = fit(c + lsa2, c + lsa3);
        return (l[0] * c + l[1]) - (r[0] * c + r[1]);
    }

    private void lineBytes(ByteArrayOutputStream b, double[] line, int s1, int s2) {
        for (int s : new int[] {s1, s2}) {
            b.write(clamp((int) Math.floor((s - viewLeft()) * 240.0 / span()), 0, 255));
            b.write(clamp(180 - raw(line[0] * s + line[1]), 0, 255));
        }
    }

    private byte[] liveTrace() {
        byte[] b = new byte[240];
        int left = viewLeft(), span = span();
        long ns = noiseSeed();
        for (int j = 0; j < 240; j++) {
            int s0 = left + j * span / 240, s1 = Math.max(s0 + 1, left + (j + 1) * span / 240);
            double max = 0;
            for (int s = s0; s < s1 && s < N; s++) max = Math.max(max, noisy(s, wavelength, ns));
            b[j] = (byte) raw(max);
        }
        return b;
    }

    private byte[] fullTrace(int nm) {
        byte[] b = new byte[2 * N];
        for (int s = 0; s < N; s++) {
            int v = clamp((int) Math.round(noisy(s, nm, seed) * 1000), 0, 65535);
            b[2 * s] = (byte) (v >> 8);
            b[2 * s + 1] = (byte) v;
        }
        return b;
    }

    /** Ten 37-byte slots: the splice (if the sensitivity finds it), the connector and the end, within range. */
    private byte[] eventTable() {
        byte[] t = new byte[370];
        double reach = N * physKmPerSample(), att = dbPerKm(wavelength);
        double minLoss = new double[] {0.25, 0.10, 0.02}[Math.min(2, sensitivity)];
        int slot = 0;
        for (int e = 0; e < 3; e++) {
            double km = e == 0 ? SPLICE_KM : e == 1 ? CONN_KM : END_KM;
            if (km >= reach) break;
            double loss = e == 0 ? SPLICE_LOSS : e == 1 ? CONN_LOSS : backscatter(km, wavelength) - FLOOR;
            if (e == 0 && loss < minLoss) continue;
            if (e == 2 && loss <= eofThr) continue;
            double toHere = att * km + lossBefore(km);
            boolean pass = e == 2 ? toHere < linkThr
                    : loss * 100 < lossThr && (e == 0 || CONN_REFLECTANCE > orlThr);
            double d = distance(km / physKmPerSample());
            int o = 37 * slot++;
            t[o] = 1;
            t[o + 1] = (byte) (pass ? 1 : 0);
            field(t, o + 2, String.format(Locale.US, d < 10 ? "%.4f" : d < 100 ? "%.3f" : "%.2f", d));
            field(t, o + 9, String.format(Locale.US, "%.2f", loss));
            field(t, o + 16, String.format(Locale.US, "%.2f", toHere));
            field(t, o + 23, String.format(Locale.US, "%.3f", att / unitScale()));
            field(t, o + 30, e == 0 ? "Splice" : e == 1 ? "Reflect" : "End");
        }
        return t;
    }

    private static void field(byte[] t, int at, String s) {
        for (int i = 0; i < 7; i++) t[at + i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
    }

    private void sendScope() throws IOException, InterruptedException {
        int wait = scopeNotReadyPolls;
        scopeNotReadyPolls = 0;
        if (wait > 0) {
            send(0x72, (byte) 0xAA);
            Thread.sleep((long) wait * pollMs);     // the camera is still capturing; the app waits
            out.write(scopeImage());
            out.flush();
        } else {
            byte[] body = new byte[48001];
            System.arraycopy(scopeImage(), 0, body, 1, 48000);
            send(0x72, body);
        }
    }

    /** A 240 x 200 end face: ferrule, cladding, core, the zone ring in green and one dust speck in yellow. */
    private byte[] scopeImage() {
        scopeShots++;
        byte[] img = new byte[48000];
        double dustX = 120 + 35 * Math.cos(scopeShots), dustY = 100 + 35 * Math.sin(scopeShots);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 240; x++) {
                double r = Math.hypot(x - 120, y - 100);
                int v = r < 8 ? 230 : r < 62 ? 150 : 40;
                if (Math.abs(r - 62) < 1) v = 1;
                if (Math.hypot(x - dustX, y - dustY) < 4) v = 3;
                img[y * 240 + x] = (byte) v;
            }
        }
        return img;
    }

    // =========================================================================== light source and meter

    private List<Integer> presentLasers() {
        List<Integer> l = new ArrayList<>();
        for (int nm : lasers) if (nm > 0) l.add(nm);
        return l;
    }

    private boolean hasLaser(int nm) { return presentLasers().contains(nm); }

    /** The meter's wavelength, then (while the source cycles in Auto) the source's other wavelengths. */
    private List<Integer> meterSlots() {
        List<Integer> l = new ArrayList<>();
        l.add(meterWl);
        if (sourceOn && sourceAuto)
            for (int nm : presentLasers()) if (nm != meterWl && l.size() < 3) l.add(nm);
        return l;
    }

    /** Power (hundredths of dBm) the meter reads at a wavelength: the source looped through the fibre. */
    private Integer reading(int nm) {
        boolean lit = sourceOn && (sourceAuto ? hasLaser(nm) : sourceWl == nm);
        if (!lit) return null;
        return (int) Math.round((-5.0 - dbPerKm(nm) * END_KM - SPLICE_LOSS - CONN_LOSS) * 100);
    }

    private byte[] ltsPacket() {
        ByteArrayOutputStream b = new ByteArrayOutputStream(30);
        List<Integer> on = presentLasers();
        int shown = !sourceOn ? 0 : sourceAuto && !on.isEmpty() ? on.get(streamCount % on.size()) : sourceWl;
        put(b, u16(shown));
        put(b, u16(meterWl));
        put(b, u16(sourceMod));
        put(b, u16(reading(meterWl) != null ? sourceMod : 0));
        b.write(sourceOn && sourceAuto ? 1 : 0);
        b.write(0);
        b.write(dBm ? 1 : 0);
        b.write(0);
        List<Integer> slots = meterSlots();
        for (int i = 0; i < 3; i++) {
            int nm = i < slots.size() ? slots.get(i) : 0;
            Integer r = nm == 0 ? null : reading(nm), ref = nm == 0 ? null : references.get(nm);
            put(b, u16(nm));
            put(b, u16(r == null ? 0x8000 : r));
            put(b, u16(ref == null ? 0x8000 : ref));
        }
        return b.toByteArray();
    }

    // =========================================================================== firmware

    /** 0x20 → ACK; 32 chunks: echo the sum until the app ACKs it, then take 8192 bytes, ACK if their sum matches. */
    private void firmware() throws IOException {
        send(6);
        ByteArrayOutputStream image = new ByteArrayOutputStream(32 * 8192);
        byte[] chunk = new byte[8192];
        for (int n = 0; n < 32; n++) {
            int sum;
            do { sum = readByte(); send(sum); } while (readByte() != 6);
            while (true) {
                int s = 0;
                for (int i = 0; i < chunk.length; i++) { chunk[i] = (byte) readByte(); s += chunk[i]; }
                if ((s & 0xFF) == sum) { send(6); break; }
                send(21);
            }
            image.write(chunk);
        }
        firmwareImage = image.toByteArray();
    }

    // =========================================================================== helpers

    private static byte[] u16(int v) { return new byte[] {(byte) (v >> 8), (byte) v}; }

    private static byte[] u32(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    private static void put(ByteArrayOutputStream b, byte[] bytes) { b.write(bytes, 0, bytes.length); }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }
}
