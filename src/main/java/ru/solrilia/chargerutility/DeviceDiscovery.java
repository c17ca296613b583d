/*
 * Sorts BLE advertisements into charger, BMS or unknown and builds the Device rows that the
 * scanner and screens use. Classification runs a fixed order of checks: an ANT name or a JBD
 * signature wins first, then legacy BMS kinds, then charger visibility. Name cleanup and legacy
 * recognition come from ChargerDiscovery, and ANT matching comes from BmsProfile. withKnownBms
 * merges a remembered BMS into a list, byName gives a collated sort, and usesBmsScreen chooses the
 * screen for a row.
 */
package ru.solrilia.chargerutility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import ru.solrilia.chargerutility.bms.BmsProfile;

/** Separates BMS batteries from chargers and keeps device rows in stable, readable order. */
public final class DeviceDiscovery {
    public enum Category { CHARGER, BMS, UNKNOWN }

    /**
     * legacyKind is whatever ChargerDiscovery.recognize returned and may be null. jbd records the
     * JBD decision made when the row was built.
     */
    public record Device(String address, String name, int rssi, byte[] advertising, Category category,
                  boolean jbd, ChargerModel.Kind legacyKind) {
    }

    private DeviceDiscovery() {
    }

    /**
     * The ANT check uses the cleaned name, while legacy recognition and visibility receive the
     * name exactly as passed in.
     */
    public static Category category(String name, byte[] advertising) {
        if (BmsProfile.named(ChargerDiscovery.name(name, advertising)) == BmsProfile.ANT
                || jbd(name, advertising)) return Category.BMS;
        ChargerModel.Kind legacy = ChargerDiscovery.recognize(name, advertising);
        if (legacy == ChargerModel.Kind.NIU || legacy == ChargerModel.Kind.BMS_RELAY
                || legacy == ChargerModel.Kind.BMS_DISPLAY) return Category.BMS;
        return ChargerDiscovery.visible(name, advertising) ? Category.CHARGER : Category.UNKNOWN;
    }

    public static boolean jbd(String name, byte[] advertising) {
        String clean = ChargerDiscovery.name(name, advertising).toLowerCase(Locale.ROOT);
        // ANT packs are never treated as JBD.
        if (BmsProfile.named(clean) == BmsProfile.ANT) return false;
        // Matches the 0xFF00 service in the advertising data or a lower-cased name pattern. For
        // example, "dp16s100a" satisfies the sp/dp regex of two digits followed by s.
        return ChargerDiscovery.service(advertising, 0xFF00)
                || clean.startsWith("jbd") || clean.startsWith("xiaoxiang")
                || clean.contains("overkill") || clean.contains("jiabaida")
                || clean.matches("^(sp|dp)[0-9]{2}s.*") || clean.startsWith("jbd-");
    }

    public static Device device(String address, String name, int rssi, byte[] advertising, Category stored) {
        String recordedName = ChargerDiscovery.name(name, advertising);
        // A device with no usable name is labelled by its address, and that label is what all
        // later checks see.
        if (recordedName.isEmpty()) recordedName = address;
        Category detected = category(recordedName, advertising);
        // Detection wins whenever it recognises something, and the stored choice is used only when
        // detection returns UNKNOWN. For example, a saved "bms" turns an unknown device into BMS,
        // and with no legacy kind the expression below then flags it as JBD.
        Category category = detected == Category.UNKNOWN ? (stored == null ? Category.UNKNOWN : stored) : detected;
        // JBD when advertised as such, or when a non-ANT BMS is not a known legacy model.
        boolean isDetectedJbd = jbd(recordedName, advertising)
                || category == Category.BMS && BmsProfile.named(recordedName) != BmsProfile.ANT
                && ChargerDiscovery.recognize(recordedName, advertising) == null;
        return new Device(address, recordedName, rssi,
                advertising == null ? new byte[0] : advertising.clone(),
                category, isDetectedJbd,
                ChargerDiscovery.recognize(recordedName, advertising));
    }

    /**
     * Returns a new list and leaves current untouched. Addresses are compared ignoring case, and
     * an empty or null address just copies the list.
     */
    public static List<Device> withKnownBms(List<Device> current, String address, String name, boolean connected) {
        if (address == null || address.isEmpty()) return new ArrayList<>(current);
        Device known = new Device(address, name == null || name.isEmpty() ? address : name, 0,
                new byte[0], Category.BMS, true, null);
        List<Device> result = new ArrayList<>(current.size() + 1);
        boolean promoted = false;
        for (Device existing : current) {
            if (!address.equalsIgnoreCase(existing.address())) {
                result.add(existing);
                continue;
            }
            // Only the first matching row is kept; further duplicates are dropped.
            if (promoted) continue;
            promoted = true;
            known = new Device(existing.address(),
                    existing.name().equalsIgnoreCase(existing.address()) ? known.name() : existing.name(),
                    existing.rssi(), existing.advertising(), Category.BMS, true, null);
            if (!connected) result.add(known);
        }
        // While connected the BMS row moves to the front. Otherwise it stays in place, or is
        // appended if it was absent.
        if (connected) result.add(0, known);
        else if (!promoted) result.add(known);
        return result;
    }

    public static <T> Comparator<T> byName(Function<T, String> name,
                                    Function<T, String> address) {
        // Russian collation that ignores case; ties are broken by address.
        Collator collator = Collator.getInstance(new Locale("ru"));
        collator.setStrength(Collator.SECONDARY);
        // The collator is created once per comparator and shared by every comparison made with it.
        return (left, right) -> {
            int result = collator.compare(name.apply(left), name.apply(right));
            if (result != 0) return result;
            return address.apply(left).compareToIgnoreCase(address.apply(right));
        };
    }

    public static boolean usesBmsScreen(Category listCategory, Device device) {
        // A row's own category decides, and the list's category is used only when the row is
        // UNKNOWN.
        Category category = device.category() == Category.UNKNOWN ? listCategory : device.category();
        // Because && binds tighter than ||, the three legacy-kind tests form one clause. A BMS row
        // with a null legacyKind therefore also uses the BMS screen.
        return category == Category.BMS && (BmsProfile.named(device.name()) != null
                || device.jbd()
                || device.legacyKind() != ChargerModel.Kind.NIU
                && device.legacyKind() != ChargerModel.Kind.BMS_RELAY
                && device.legacyKind() != ChargerModel.Kind.BMS_DISPLAY);
    }

}
