/*
 * Encodes and decodes the length-prefixed, checksummed frames exchanged with the charger, and the
 * field types inside them. Outgoing frames are built by frame from payloads that integer,
 * floating, text, passwordChange and firmwareBlock produce. Incoming bytes go through a Decoder,
 * which strips length and checksum and returns command plus payload for string and value to read.
 * Multi-byte numbers are little-endian throughout.
 */
package ru.solrilia.chargerutility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.zip.CRC32;

public final class Protocol {
    private Protocol() {}

    /** Build length|command|payload|checksum frame. */
    public static byte[] frame(int command, byte[] payload) {
        // The limit keeps the length byte, payload plus two, within 0xFF.
        if (payload.length > 0xFD) throw new IllegalArgumentException("Слишком длинная команда");
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) (payload.length + 2);
        frame[1] = (byte) command;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        // Checksum is the low byte of command plus all payload bytes, length byte excluded:
        // command 0x10 with payload 01 02 yields the frame 04 10 01 02 13.
        int sum = command;
        for (byte item : payload) sum += item & 0xFF;
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    public static byte[] integer(long value) {
        // Keeps only the low 32 bits, so a CRC32 value up to 0xFFFFFFFF survives intact.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    public static byte[] floating(double value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat((float) value).array();
    }

    public static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The extra zero byte from the widened copy terminates the string.
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    public static byte[] passwordChange(String oldPassword, String newPassword, int width) {
        byte[] result = new byte[width * 2];
        byte[] oldHash = passwordHash(oldPassword).getBytes(StandardCharsets.US_ASCII);
        byte[] newHash = passwordHash(newPassword).getBytes(StandardCharsets.US_ASCII);
        // Each hash is 32 uppercase hex characters and must leave at least one zero byte in its
        // field, so width must exceed 32; unused bytes stay zero.
        if (oldHash.length >= width || newHash.length >= width) {
            throw new IllegalArgumentException("Пароль длиннее поля устройства");
        }
        System.arraycopy(oldHash, 0, result, 0, oldHash.length);
        System.arraycopy(newHash, 0, result, width, newHash.length);
        return result;
    }

    public static String passwordHash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Return block data followed by its little-endian CRC32. */
    public static byte[] firmwareBlock(byte[] firmware, int start, int length) {
        CRC32 checksum = new CRC32();
        checksum.update(firmware, start, length);
        // The copy runs four bytes past the block, zero-padded beyond the image end, and those
        // four are then overwritten by the CRC of the block bytes only.
        byte[] result = Arrays.copyOfRange(firmware, start, start + length + 4);
        System.arraycopy(integer(checksum.getValue()), 0, result, length, 4);
        return result;
    }

    public static String string(byte[] buffer, int offset, int maxLength) {
        // An out-of-range offset yields an empty string; otherwise reading stops at maxLength
        // bytes, the buffer end or the first zero byte.
        if (offset < 0 || offset >= buffer.length) return "";
        int end = Math.min(buffer.length, offset + maxLength);
        for (int i = offset; i < end; i++) {
            if (buffer[i] == 0) {
                end = i;
                break;
            }
        }
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }

    public static double value(byte[] buffer, int offset, String kind) {
        // Unrecognised kinds read one unsigned byte, Int8 alone is signed, and a field that would
        // run past the buffer gives NaN.
        int width = kind.equals("Float32") ? 4 : kind.equals("Uint32") ? 4 :
                kind.equals("Uint16") ? 2 : 1;
        if (offset < 0 || offset + width > buffer.length) return Double.NaN;
        ByteBuffer bytes = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        return switch (kind) {
            case "Int8" -> buffer[offset];
            case "Uint16" -> bytes.getShort(offset) & 0xFFFF;
            // The mask keeps values above 0x7FFFFFFF positive: FF FF FF FF reads as 4294967295.
            case "Uint32" -> bytes.getInt(offset) & 0xFFFF_FFFFL;
            case "Float32" -> bytes.getFloat(offset);
            default -> buffer[offset] & 0xFF;
        };
    }

    public static byte[] mac(String value) {
        // Only separators are removed and the ends trimmed, so inner spaces fail the
        // twelve-hex-digit check.
        String text = value.replace(":", "").replace("-", "").trim();
        if (!text.matches("(?i)[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Введите Bluetooth-адрес вида AA:BB:CC:DD:EE:FF");
        }
        byte[] result = new byte[6];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static String address(String value) {
        byte[] mac = mac(value);
        StringJoiner result = new StringJoiner(":");
        // Normalises any accepted spelling: aa-bb-cc-dd-ee-ff becomes AA:BB:CC:DD:EE:FF.
        for (byte item : mac) result.add(String.format(Locale.ROOT, "%02X", item & 0xFF));
        return result.toString();
    }

    /** Stateful length|command|payload|checksum decoder for fragmented reads. */
    public static final class Decoder {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public synchronized void clear() { pending.reset(); }

        /**
         * Appends the fragment to leftover bytes and returns every complete frame as command plus
         * payload; a trailing partial frame waits for the next call, and clear drops it.
         */
        public synchronized List<byte[]> add(byte[] fragment) throws IOException {
            pending.write(fragment);
            byte[] buffer = pending.toByteArray();
            List<byte[]> result = new ArrayList<>();
            int offset = 0;
            while (offset < buffer.length) {
                int length = buffer[offset] & 0xFF;
                // A bad length or checksum discards everything buffered, and frames already parsed
                // in this call are lost with the thrown exception.
                if (length < 2) {
                    pending.reset();
                    throw new IOException("Неверная длина ответа зарядника");
                }
                // The length byte counts command and payload plus itself; the checksum sits right after.
                int frameEnd = offset + length;
                // The checksum byte sits at frameEnd, so a frame with length 4 at offset 0 needs
                // five buffered bytes.
                if (frameEnd + 1 > buffer.length) break;
                int sum = 0;
                for (int i = offset + 1; i < frameEnd; i++) sum += buffer[i] & 0xFF;
                if ((sum & 0xFF) != (buffer[frameEnd] & 0xFF)) {
                    pending.reset();
                    throw new IOException("Контрольная сумма ответа не совпала");
                }
                result.add(Arrays.copyOfRange(buffer, offset + 1, frameEnd));
                offset = frameEnd + 1;
            }
            pending.reset();
            // Only the unparsed tail is kept for the next fragment.
            pending.write(buffer, offset, buffer.length - offset);
            return result;
        }
    }
}
