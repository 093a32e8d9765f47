/*
 * Decides whether free storage covers a download plus a fixed 200 MiB reserve; negative sizes
 * always fail.
 */
package ru.pelratia.vaitek;

public final class Space {
    public static final long RESERVE = 200L * 1024L * 1024L;

    private Space() {
    }

    public static boolean hasRoom(long freeBytes, long needBytes) {
        if (needBytes < 0 || freeBytes < 0) {
            return false;
        }
        return freeBytes >= needBytes + RESERVE;
    }
}
