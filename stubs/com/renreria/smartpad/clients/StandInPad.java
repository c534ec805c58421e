// Stand-in for the smart pad itself, a Bluetooth device that is not rebuilt here. Each StandInPad
// is one simulated pad, kept in a registry that tests and the start command fill: it is found by a
// scan (scan/BleDevicesScanner), links to the app's client (StandInClient), waits for a tap on its
// button to accept a new application, answers property reads and writes, holds the pages given to
// it (addPage, load) and sends them on sync, and streams the points given to draw in real time. It
// plays back only the input it was given. Points are x, y, pressure triples in pad units; pressure 0
// means the pen is lifted. Pads are switched on when added; a pad goes to sleep when the app drops
// the link, and pressButton wakes it. If the system property standin.pad.file names a file, it is
// loaded when the registry is first used.
package com.renreria.smartpad.clients;

import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.DeviceMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInPad {

    private static final Map<String, StandInPad> PADS = new LinkedHashMap<>();
    private static final List<StandInClient> CLIENTS = new ArrayList<>();

    static {
        String file = System.getProperty("standin.pad.file");
        if (file != null) {
            try {
                load(new File(file));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public final String address;
    public final DeviceType type;
    public String name;
    public int batteryLevel = 100;
    public boolean charging;
    public int noteWidth = 21600;
    public int noteHeight = 14800;
    public String firmwareBle = "1.0.0";
    public String firmwareMcu = "1.0.0";
    public int pointsRate = 200;
    /** The pad clock, as last set by the app. */
    public long dateTime;

    private final List<Page> pages = new ArrayList<>();
    private boolean awake = true;
    private byte[] acceptedAppId;
    private StandInClient linked;
    private StandInClient awaitingTap;
    DeviceMode mode = DeviceMode.READY;

    private StandInPad(String address, DeviceType type, String name) {
        this.address = address;
        this.type = type;
        this.name = name;
    }

    /**
     * Adds a switched-on pad, replacing any pad with the same address. The address must be a
     * Bluetooth address in upper case, such as 00:11:22:AA:BB:CC.
     */
    public static synchronized StandInPad add(String address, DeviceType type, String name) {
        StandInPad pad = new StandInPad(address, type, name);
        PADS.put(address, pad);
        return pad;
    }

    public static synchronized StandInPad get(String address) {
        return PADS.get(address);
    }

    public static synchronized void clear() {
        PADS.clear();
        CLIENTS.clear();
    }

    /**
     * Adds the pads and pages of a text file. Lines: "pad ADDRESS TYPE NAME" adds a pad (TYPE a
     * DeviceType name), "page MILLIS" starts a page of the last pad, created at MILLIS, and any
     * other line is one stroke of the current page as "x,y,pressure" points separated by spaces.
     * Empty lines and lines starting with # are skipped.
     */
    public static void load(File file) throws IOException {
        StandInPad pad = null;
        Page page = null;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("pad")) {
                pad = add(words[1], DeviceType.valueOf(words[2]), line.trim().split("\\s+", 4)[3]);
            } else if (words[0].equals("page")) {
                page = new Page(Long.parseLong(words[1]), new ArrayList<int[]>());
                pad.addPage(page);
            } else {
                int[] stroke = new int[words.length * 3];
                for (int i = 0; i < words.length; i++) {
                    String[] values = words[i].split(",");
                    for (int j = 0; j < 3; j++) {
                        stroke[i * 3 + j] = Integer.parseInt(values[j]);
                    }
                }
                page.strokes.add(stroke);
            }
        }
    }

    /**
     * Adds a page created at the given time (milliseconds) holding the given strokes.
     */
    public void addPage(long created, int[]... strokes) {
        addPage(new Page(created, new ArrayList<>(Arrays.asList(strokes))));
    }

    private synchronized void addPage(Page page) {
        pages.add(page);
    }

    public synchronized int getPageCount() {
        return pages.size();
    }

    /**
     * Remembers the application as paired, as if the user had confirmed it earlier.
     */
    public void accept(byte[] appId) {
        acceptedAppId = appId;
    }

    public boolean isAwaitingTap() {
        return awaitingTap != null;
    }

    /**
     * The pad's button: confirms a waiting application, is reported to a linked app as a button
     * press, and otherwise wakes the pad.
     */
    public void pressButton() {
        if (awaitingTap != null) {
            acceptedAppId = awaitingTap.appId;
            awaitingTap.confirmed();
            awaitingTap = null;
        } else if (linked != null) {
            linked.buttonPressed();
        } else {
            awake = true;
            for (StandInClient client : new ArrayList<>(CLIENTS)) {
                client.padAvailable(address);
            }
        }
    }

    /**
     * Streams the points to the linked app when it is in real-time mode; returns whether they were
     * sent.
     */
    public boolean draw(int... points) {
        if (linked == null || mode != DeviceMode.REALTIME) {
            return false;
        }
        linked.stream(points);
        return true;
    }

    /** Pads that are switched on and free, and so advertise themselves. */
    public static synchronized List<StandInPad> advertising() {
        List<StandInPad> pads = new ArrayList<>();
        for (StandInPad pad : PADS.values()) {
            if (pad.awake && pad.linked == null) {
                pads.add(pad);
            }
        }
        return pads;
    }

    public boolean isPaired() {
        return acceptedAppId != null;
    }

    static synchronized void want(StandInClient client) {
        if (!CLIENTS.contains(client)) {
            CLIENTS.add(client);
        }
    }

    static synchronized void forget(StandInClient client) {
        CLIENTS.remove(client);
    }

    boolean link(StandInClient client) {
        if (!awake || linked != null) {
            return false;
        }
        linked = client;
        mode = DeviceMode.READY;
        return true;
    }

    /**
     * Ends the link; when the app dropped it, the pad goes to sleep.
     */
    void unlink(StandInClient client, boolean sleep) {
        if (linked == client) {
            linked = null;
            awaitingTap = null;
            mode = DeviceMode.READY;
            awake = !sleep;
        }
    }

    void awaitTap(StandInClient client) {
        awaitingTap = client;
    }

    byte[] acceptedAppId() {
        return acceptedAppId;
    }

    synchronized List<Page> pages(boolean all) {
        return new ArrayList<>(all ? pages : pages.subList(0, Math.min(1, pages.size())));
    }

    synchronized void delete(Page page) {
        pages.remove(page);
    }

    synchronized void deleteAll() {
        pages.clear();
    }

    static class Page {
        final long created;
        final List<int[]> strokes;

        Page(long created, List<int[]> strokes) {
            this.created = created;
            this.strokes = strokes;
        }
    }
}
