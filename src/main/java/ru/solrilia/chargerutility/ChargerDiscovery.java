/*
 * Reads a BLE advertising record, a sequence of length-prefixed structures, to pull out the device
 * name and the advertised service UUIDs, then matches these against name patterns and service
 * sets. visible() is the broad scan filter, and recognize() maps the same clues to a charger kind
 * in a fixed priority order. select() layers the user's manual choice and a default on top.
 */
package ru.solrilia.chargerutility;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Recognizes chargers from BLE advertisement names and service UUIDs. */
public final class ChargerDiscovery {
    private ChargerDiscovery() {
    }

    /** Whether a scanned device looks like a supported charger or BMS. */
    public static boolean visible(String reportedName, byte[] scan) {
        String name = name(reportedName, scan).toLowerCase(Locale.ROOT);
        // Here '_' and '-' after the prefix both pass the filter; the separator matters only in
        // recognize.
        return name.matches("^(can|cev|odm)[_-].*")
                || name.contains("can-control")
                || name.contains("can control")
                || name.contains("cxjdwx")
                || name.contains("hwcdq")
                || name.contains("hw_charge")
                || name.contains("hw smart charger")
                || name.contains("evrcdq")
                || name.contains("evr_charge")
                || name.contains("ev_qd")
                || name.contains("ev_test")
                || name.contains("dj_chg")
                || name.contains("niu_bms")
                || name.contains("niubms")
                || name.contains("esp32")
                || name.contains("hwcan")
                || name.contains("hw can")
                || service(scan, 0xfff0) || service(scan, 0xffe0) || service(scan, 0xffe1);
    }

    /** A complete local name in the scan record wins, then the reported name, then a shortened local name. */
    public static String name(String reportedName, byte[] scan) {
        String scanName = "";
        if (scan != null) {
            int i = 0;
            // Each structure is one length byte, one type byte and length-1 data bytes; a zero
            // length or a structure running past the array ends parsing, so a truncated record
            // yields what was read so far.
            while (i + 1 < scan.length) {
                int length = scan[i] & 0xff;
                if (length == 0 || i + length >= scan.length) break;
                int type = scan[i + 1] & 0xff;
                if (type == 0x08 || type == 0x09) {
                    scanName = new String(scan, i + 2, length - 1, StandardCharsets.UTF_8).trim();
                    // A shortened name (0x08) is remembered, but scanning continues in case a
                    // complete name follows; an empty complete name does not return.
                    if (type == 0x09 && !scanName.isEmpty()) return scanName;
                }
                i += length + 1;
            }
        }
        if (reportedName != null && !reportedName.trim().isEmpty()) return reportedName.trim();
        return scanName;
    }

    /** Guesses the charger kind from its name and advertised services; null if unknown. */
    public static ChargerModel.Kind recognize(String reportedName, byte[] scan) {
        String name = name(reportedName, scan).toLowerCase(Locale.ROOT);
        // Order matters: underscore prefixes map to CAN_CONTROL and hyphen prefixes to CAN_LEGACY,
        // as with "can_01" versus "can-01".
        if (name.matches("^(can|cev|odm)_.*")
                || name.contains("can-control")
                || name.contains("can control")
                || name.contains("cxjdwx")) return ChargerModel.Kind.CAN_CONTROL;
        if (name.matches("^(can|cev|odm)-.*")) return ChargerModel.Kind.CAN_LEGACY;
        if (name.contains("evrcdq") || name.contains("evr_charge")) return ChargerModel.Kind.EVR;
        if (name.contains("ev_qd")) return ChargerModel.Kind.EV_QD;
        if (name.contains("dj_chg")) return ChargerModel.Kind.DJ;
        if (name.contains("ev_test")) return ChargerModel.Kind.EV_TEST;
        if (name.contains("niu_bms") || name.contains("niubms")) return ChargerModel.Kind.NIU;
        if (name.contains("hwcdq") || name.contains("hw_charge")
                || name.contains("hw smart charger")) return ChargerModel.Kind.HW;
        // Service checks come after the name checks, and ffe0 together with ffe7 is tested before
        // ffe0 alone, which otherwise means HWCAN.
        if (service(scan, 0xffe0) && service(scan, 0xffe7)) return ChargerModel.Kind.BMS_RELAY;
        if (service(scan, 0xfff0)) return ChargerModel.Kind.CAN_CONTROL;
        if (name.contains("esp32") || name.contains("hwcan") || name.contains("hw can")
                || service(scan, 0xffe0)) return ChargerModel.Kind.HWCAN;
        if (service(scan, 0xffe1)) return ChargerModel.Kind.HW;
        return null;
    }

    /** Keeps a manual choice; otherwise recognizes the kind, falling back to the current one or HW. */
    public static ChargerModel.Kind select(
            String reportedName,
            byte[] scan,
            ChargerModel.Kind selected,
            boolean manuallySelected
    ) {
        if (manuallySelected && selected != null) return selected;
        ChargerModel.Kind recognized = recognize(reportedName, scan);
        // Without a recognized kind the previous selection survives, and HW is the last resort, so
        // the result is never null.
        return recognized != null ? recognized : selected != null ? selected : ChargerModel.Kind.HW;
    }

    public static boolean service(byte[] scan, int expected) {
        if (scan == null) return false;
        int i = 0;
        while (i + 1 < scan.length) {
            int length = scan[i] & 0xff;
            if (length == 0 || i + length >= scan.length) break;
            int type = scan[i + 1] & 0xff;
            int end = i + length + 1;
            // 16-bit UUIDs are stored little-endian, so bytes e0 ff read as 0xffe0; for type 0x16
            // only the leading UUID is compared.
            if (type == 0x02 || type == 0x03 || type == 0x16) {
                for (int p = i + 2; p + 1 < end; p += 2) {
                    int value = (scan[p] & 0xff) | ((scan[p + 1] & 0xff) << 8);
                    if (value == expected) return true;
                    if (type == 0x16) break;
                }
            }
            if (type == 0x06 || type == 0x07 || type == 0x21) {
                // A 128-bit entry matches only when its first 12 bytes equal the fixed table,
                // bytes 12-13 hold the expected value little-endian, and bytes 14-15 are zero;
                // type 0x21 likewise compares only its first entry.
                for (int p = i + 2; p + 15 < end; p += 16) {
                    boolean base = true;
                    byte[] expectedBase = {
                            (byte) 0xfb, 0x34, (byte) 0x9b, 0x5f, (byte) 0x80,
                            0x00, 0x00, (byte) 0x80, 0x00, 0x10, 0x00, 0x00};
                    for (int j = 0; j < 12; j++) base &= scan[p + j] == expectedBase[j];
                    int value = (scan[p + 12] & 0xff) | ((scan[p + 13] & 0xff) << 8);
                    if (base && scan[p + 14] == 0 && scan[p + 15] == 0 && value == expected) return true;
                    if (type == 0x21) break;
                }
            }
            i = end;
        }
        return false;
    }
}
