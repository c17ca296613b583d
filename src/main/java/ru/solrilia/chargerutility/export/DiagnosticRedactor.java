/*
 * Masks sensitive content in diagnostic text, line by line, before it is exported. Runtime values
 * are stored in a shared concurrent set, together with hex and dotted-decimal renderings of their
 * UTF-8 bytes. clean first replaces every occurrence of a stored value in each line. It then
 * replaces whole lines that match keyword patterns or listed RX/TX hex frame prefixes. A value is
 * only masked by clean calls made after it is registered.
 */
package ru.solrilia.chargerutility.export;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiagnosticRedactor {

    /**
     * Matches the keywords anywhere in a line, case-insensitively, or a "C" or "123" token
     * followed by a colon at line start or after whitespace, a semicolon or a comma.
     */
    private static final Pattern SECRET = Pattern.compile("(?i)(?:PASSWORD|BMSPWD|UPWD|GPWD|WPD|LKV|Authorization|Bearer|retail-token|парол)|(?:^|[\\s;,])(?:C|123)\\s*:");
    /**
     * Shared across threads so registration and cleaning may run concurrently; entries are never
     * removed.
     */
    private static final Set<String> KNOWN=ConcurrentHashMap.newKeySet();
    private static final Pattern BINARY=Pattern.compile("^(?:RX|TX)\\s+([0-9A-Fa-f]+)$");

    public static void registerSecret(String value) {
        // Values shorter than three characters are ignored so tiny strings cannot blank out
        // ordinary text.
        if (value != null && value.length() >= 3) {
            KNOWN.add(value);
            registerBinarySecret(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Registers the hex (compact and spaced, both cases) and dotted-decimal forms of the bytes.
    public static void registerBinarySecret(byte[] value) {
        if (value != null && value.length >= 3) {
            StringBuilder compact=new StringBuilder();
            StringBuilder spaced=new StringBuilder();
            StringBuilder decimal=new StringBuilder();
            for (byte b : value) {
                if (spaced.length() > 0) {
                    spaced.append(' ');
                    decimal.append('.');
                }
                // Example: bytes {1, 2, -1} give "0102FF", "0102ff", "01 02 FF", "01 02 ff" and
                // "1.2.255".
                int unsigned=b & 0xFF;
                String hex=String.format(Locale.ROOT, "%02X", unsigned);
                compact.append(hex);
                spaced.append(hex);
                decimal.append(unsigned);
            }
            KNOWN.add(compact.toString());
            KNOWN.add(compact.toString().toLowerCase(Locale.ROOT));
            KNOWN.add(spaced.toString());
            KNOWN.add(spaced.toString().toLowerCase(Locale.ROOT));
            KNOWN.add(decimal.toString());
        }
    }

    private DiagnosticRedactor() { }

    public static String clean(String text) {
        if (text == null) return "";
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // The -1 limit keeps trailing empty lines, so the output has the same number of lines,
        // rejoined with '\n'.
        for (String line : text.split("\\R", -1)) {
            // Known values are replaced first, so the checks below see the placeholder.
            for (String secret : KNOWN) line=line.replace(secret, "[скрыто]");
            if (!first) result.append('\n');
            first = false;
            if (SECRET.matcher(line).find()) {
                result.append("[данные доступа скрыты]");
                continue;
            }
            Matcher binary=BINARY.matcher(line.trim());
            if (binary.matches()) {
                String hex=binary.group(1).toUpperCase(Locale.ROOT);
                // Outgoing FF frames are hidden unless they are a bare two-byte command with an allowed code.
                if (line.trim().startsWith("TX") && hex.startsWith("FF") && (hex.length()>4 || (hex.length()==4 && !hex.substring(2).matches("01|1[0-9]|2[0-5]")))) {
                    result.append("TX [данные доступа скрыты]");
                    continue;
                }
                // These prefixes apply to both directions; hex was uppercased, so lowercase frames
                // also match.
                if (hex.startsWith("FE") || hex.startsWith("21") || hex.startsWith("23") || hex.startsWith("24")
                        || hex.startsWith("A0") || hex.startsWith("A1") || hex.startsWith("FA74") || hex.startsWith("FA75") || hex.startsWith("AB01")) {
                    result.append(line.trim().startsWith("TX") ? "TX " : "RX ").append("[данные доступа скрыты]");
                    continue;
                }
            }
            result.append(line);
        }
        return result.toString();
    }
}
