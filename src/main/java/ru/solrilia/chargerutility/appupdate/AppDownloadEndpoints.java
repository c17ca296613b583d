/*
 * Holds the ordered base URLs that update requests go to; each of the two bases can be replaced by
 * a system property, and callers try the origins in list order.
 */
package ru.solrilia.chargerutility.appupdate;

import java.util.List;

/** Fixed list of download origins, tried in the given order. */
public final class AppDownloadEndpoints {
    public static final String PRIMARY = System.getProperty("chargerutility.download.primary", "https://fw.acme.example");
    public static final String RUSSIA = System.getProperty("chargerutility.download.russia", "https://mirror.acme.example:8443");

    /**
     * Immutable list made by List.of, which also rejects null entries.
     */
    private final List<String> origins;

    private AppDownloadEndpoints(String[] origins) { this.origins = List.of(origins); }
    public static AppDownloadEndpoints fixed(String... origins) { return new AppDownloadEndpoints(origins); }
    public List<String> ordered() { return origins; }
    public void failed(String origin) {}
}
