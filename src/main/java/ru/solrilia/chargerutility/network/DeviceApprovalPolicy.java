/*
 * Turns a server answer or a cached one into a `Decision` for a charger MAC. The server is asked
 * first. Any `IOException` from it falls back to the cache, which is written only after a
 * successful answer.
 */
package ru.solrilia.chargerutility.network;

import java.io.IOException;

/// Uses the server's answer when it arrives and caches it. On transport and protocol
/// errors only a previously cached approval lets the device continue, marked as offline.
/// BMS protocols are allowed without a server check.
public final class DeviceApprovalPolicy {
    public interface Server {
        boolean approved(String address) throws IOException;
    }

    public interface Cache {
        boolean approved(String address);
        void save(String address, boolean approved);
    }

    /**
     * `offline` is true only when the device is allowed from the cache after a server failure.
     * `message` is the user-facing text.
     */
    public record Decision(boolean allowed, boolean offline, String message) {}

    public static final String AUTHORIZATION_TITLE = "Зарядка не авторизована";

    /**
     * An exact, case-sensitive match against five names. A null protocol gives false, because
     * `equals` is called on the literals.
     */
    public static boolean isBms(String protocol) {
        return "ant_bms".equals(protocol) || "jbd_bms".equals(protocol) || "niu_bms".equals(protocol)
                || "bms_relay".equals(protocol) || "bms_display".equals(protocol);
    }

    public static String unauthorizedMessage(String mac) {
        return "Зарядное устройство не авторизовано. Для добавления вашего зарядного устройства свяжитесь с Examplecorp.\n\n"
                + "Телефон: +7 000 000-00-00\n"
                + "Telegram: https://t.me/examplecorp\n"
                + "Электронная почта: support@examplecorp.example\n"
                + "Сайт: https://examplecorp.example/\n\n"
                + "MAC зарядки: " + mac;
    }

    /**
     * The same BMS shortcut as `DeviceApproval.check`: it returns without contacting the server or
     * the cache.
     */
    public Decision check(String mac, String bmsProtocol) {
        return isBms(bmsProtocol)
                ? new Decision(true, false, "Подключаем BMS…")
                : check(mac);
    }

    private final Server server;
    private final Cache cache;

    public DeviceApprovalPolicy(Server server, Cache cache) {
        this.server = server;
        this.cache = cache;
    }

    public Decision check(String mac) {
        try {
            boolean approved = server.approved(mac);
            // Every server answer is saved, so a denial overwrites an earlier cached approval.
            cache.save(mac, approved);
            return new Decision(approved, false,
                    approved ? "Устройство одобрено" : unauthorizedMessage(mac));
        } catch (IOException ignored) {
            // With no server answer, the device is allowed only if it was approved before. In that
            // case `offline` is true as well, and a never-seen device is refused.
            boolean approved = cache.approved(mac);
            return new Decision(approved, approved,
                    approved ? "Сохранённое разрешение · без связи с сервером"
                            : "Для первой проверки устройства нужен интернет. Проверьте сеть и подключитесь снова.");
        }
    }
}
