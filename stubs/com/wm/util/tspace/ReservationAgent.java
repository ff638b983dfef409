/* Stand-in for the host server API (com.wm.util.tspace): temporary space reservations over temporary files; written from this project's callers. */
package com.wm.util.tspace;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out reservations in a folder of temporary files (setting watt.server.tspace.location). */
public class ReservationAgent {
    private static ReservationAgent current;
    private final File dir;
    private final long max;
    private final ConcurrentHashMap<String, Reservation> reservations = new ConcurrentHashMap<>();

    private ReservationAgent(File dir, long max) {
        this.dir = dir;
        this.max = max;
        dir.mkdirs();
    }

    public static synchronized ReservationAgent current() {
        if (current == null) {
            String loc = System.getProperty("watt.server.tspace.location",
                    new File(System.getProperty("java.io.tmpdir"), "tspace").getPath());
            long max = Long.getLong("watt.server.tspace.max", 1L << 30);
            current = new ReservationAgent(new File(loc), max);
        }
        return current;
    }

    public Reservation createReservation(long capacity) throws ReservationException {
        if (capacity > max) throw new InsufficientSpaceException(capacity + " bytes exceed " + max);
        try {
            File f = File.createTempFile("res", ".tspace", dir);
            f.deleteOnExit();
            Reservation r = new Reservation(f.getName(), f, capacity);
            reservations.put(r.getSoftReference(), r);
            return r;
        } catch (IOException e) {
            throw new ReservationException(e);
        }
    }

    public void resizeReservation(Reservation r, long capacity) throws ReservationException {
        if (capacity > max) throw new InsufficientSpaceException(capacity + " bytes exceed " + max);
        r.capacity = capacity;
    }

    /** The reservation of a soft reference, or null when there is none. */
    public Reservation getReservation(String softReference) {
        if (softReference == null) return null;
        Reservation r = reservations.get(softReference);
        if (r == null) {
            File f = new File(dir, softReference);
            if (f.isFile()) r = reservations.computeIfAbsent(softReference, k -> new Reservation(k, f, Math.max(f.length(), max)));
        }
        return r;
    }

    public String getStorageLocation() {
        return dir.getAbsolutePath();
    }

    public long getStorageMax() {
        return max;
    }

    /** Bytes held by the reservations whose files are still there. */
    public long getStorageInUse() {
        long n = 0;
        for (Reservation r : reservations.values()) if (r.file.isFile()) n += r.getUsed();
        return n;
    }

    /** The reservations whose files are still there. */
    public int getReservationCount() {
        int n = 0;
        for (Reservation r : reservations.values()) if (r.file.isFile()) n++;
        return n;
    }
}
