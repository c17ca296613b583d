/*
 * Holds the app's full display name and its shorter title as shared constants.
 */
package ru.solrilia.chargerutility;

public final class AppIdentity {
    public static final String NAME = "4Future Charger and BMS Utility";

    public static final String TITLE = "Charger and BMS Utility";

    private AppIdentity() {
    }
}
