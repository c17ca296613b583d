/*
 * Describes one ANT BMS parameter and converts between the strings a user types and the raw bytes
 * of its register. The constructors check the description once; after that, encode, format, decode
 * and mergeBits rely on length and wireType agreeing. encode sends each value to the number, text
 * or byte-list encoder, and format does the reverse for display. Numbers are little-endian
 * integers multiplied by scale. Text is padded with zero bytes and uses "hex:" and "text:"
 * prefixes, so whatever format returns can be passed back to encode.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Описание настройки ANT. */
public final class AntSetting {
    public enum WireType { UINT16, INT16, UINT32, UTF8, BYTE_LIST }
    public enum Editor { NUMBER, ENUM, FLAGS, TEXT, BYTE_LIST, SLAVE_MASK }

    public final String key;
    public final String title;
    public final String group;
    public final int register;
    public final int length;
    public final boolean signed;
    public final BigDecimal scale;
    public final String unit;
    public final WireType wireType;
    public final Editor editor;
    public final int readLevel;
    public final int requiredLevel;
    public final boolean secret;
    /** Номер пароля ANT (0–5). */
    public final int credentialLevel;
    public final boolean changesTransport;
    public final String sourceKey;
    public final int sourceLine;
    public final String help;
    public final Map<Long, String> options;
    /** Имена бит; любой другой бит при mergeBits сохраняется без изменения. */
    public final Map<Integer, String> bits;

    /**
     * Short form for plain numeric parameters. A signed parameter becomes INT16, length 4 becomes
     * UINT32 and anything else becomes UINT16, so the main constructor rejects signed with length
     * 4 and unsigned with lengths other than 2 or 4. It always uses readLevel 2 and Editor.NUMBER,
     * reuses key as sourceKey, and has no options or bits.
     */
    public AntSetting(String key, String title, String group, int register, int length,
                      boolean signed, int scale, String unit, int requiredLevel) {
        this(key, title, group, register, length,
                signed ? WireType.INT16 : (length == 4 ? WireType.UINT32 : WireType.UINT16),
                BigDecimal.valueOf(scale), unit, 2, requiredLevel,
                Editor.NUMBER, false, 0, false, key, 0, "",
                Collections.emptyMap(), Collections.emptyMap());
    }

    public AntSetting(String key, String title, String group, int register, int length,
                      WireType wireType, BigDecimal scale, String unit, int readLevel, int requiredLevel,
                      Editor editor, boolean secret, int credentialLevel, boolean changesTransport,
                      String sourceKey, int sourceLine, String help, Map<Long, String> options,
                      Map<Integer, String> bits) {
        Objects.requireNonNull(wireType, "wireType"); Objects.requireNonNull(editor, "editor");
        Objects.requireNonNull(scale, "scale");
        // The scale must be strictly positive because encodeNumber multiplies by it and decode
        // divides by it.
        if (register < 0 || register > 0xFFFF || length < 1 || length > 255 || scale.signum() <= 0)
            throw new IllegalArgumentException("Некорректное описание параметра ANT");
        if (((wireType == WireType.UINT16 || wireType == WireType.INT16) && length != 2)
                || (wireType == WireType.UINT32 && length != 4))
            throw new IllegalArgumentException("Неверная ширина числового параметра ANT");
        if (credentialLevel < 0 || credentialLevel > 5) throw new IllegalArgumentException("Неверный номер пароля ANT");
        this.key = key; this.title = title; this.group = group; this.register = register;
        // signed comes only from the wire type, so only INT16 parameters are sign-extended.
        this.length = length; this.signed = wireType == WireType.INT16; this.scale = scale;
        this.unit = unit; this.wireType = wireType; this.editor = editor;
        this.readLevel = readLevel; this.requiredLevel = requiredLevel; this.secret = secret;
        this.credentialLevel = credentialLevel; this.changesTransport = changesTransport;
        this.sourceKey = sourceKey; this.sourceLine = sourceLine; this.help = help;
        // Both maps are copied into insertion-ordered maps and wrapped as read-only, so later
        // changes to the caller's maps have no effect here.
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
        this.bits = Collections.unmodifiableMap(new LinkedHashMap<>(bits));
        // Each declared bit must fit inside the register, for example 0 to 15 when length is 2.
        // The copied map accepts a null key, so null is checked explicitly.
        for (Integer bit : this.bits.keySet()) if (bit == null || bit < 0 || bit >= length * 8)
            throw new IllegalArgumentException("Неверный бит параметра ANT");
    }

    public byte[] encode(String value) {
        if (wireType == WireType.UTF8) return encodeText(value, length);
        if (wireType == WireType.BYTE_LIST) return encodeByteList(value, length);
        return encodeNumber(value, length, signed, scale);
    }

    static byte[] encodeNumber(String value, int length, boolean signed, BigDecimal scale) {
        final BigInteger raw;
        // Accepts a comma as the decimal separator and requires the scaled value to be a whole
        // number. With scale 1000, "3,65" gives 3650, while "3,6505" gives 3650.5 and is rejected.
        // A null or unparsable value fails the same way.
        try { raw = new BigDecimal(value.trim().replace(',', '.')).multiply(scale).toBigIntegerExact(); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Введите число с допустимой точностью"); }
        // Limits come from the width. A signed 2-byte value allows -32768 to 32767, and an
        // unsigned 4-byte value allows 0 to 4294967295.
        final BigInteger min = signed ? BigInteger.ONE.shiftLeft(length * 8 - 1).negate() : BigInteger.ZERO;
        final BigInteger max = BigInteger.ONE.shiftLeft(length * 8 - (signed ? 1 : 0)).subtract(BigInteger.ONE);
        if (raw.compareTo(min) < 0 || raw.compareTo(max) > 0)
            throw new IllegalArgumentException("Значение не помещается в параметр ANT");
        final long encoded = raw.longValue(); final byte[] result = new byte[length];
        // Writes the bytes lowest first, using two's complement for negative values. For example,
        // 3650 (0x0E42) becomes 0x42, 0x0E.
        for (int i = 0; i < length; i++) result[i] = (byte) (encoded >>> (8 * i));
        return result;
    }

    public BigDecimal decode(byte[] bytes) { return decode(bytes, 0); }

    public BigDecimal decode(byte[] bytes, int offset) {
        if (wireType == WireType.UTF8 || wireType == WireType.BYTE_LIST)
            throw new IllegalArgumentException("Параметр ANT не является числом");
        // The register must fit entirely within the array from offset onward. Longer arrays are
        // allowed, so several registers can be read from one response.
        if (bytes == null || offset < 0 || offset > bytes.length - length)
            throw new IllegalArgumentException("Неполный параметр ANT: " + title);
        long raw = 0;
        for (int i = 0; i < length; i++) raw |= (long) (bytes[offset + i] & 0xFF) << (8 * i);
        // Sign extension: when the top bit of the highest byte is set, 2^(8*length) is subtracted.
        // For example, 0xFE, 0xFF gives 65534 - 65536 = -2.
        if (signed && (bytes[offset + length - 1] & 0x80) != 0) raw -= (1L << (length * 8));
        // The division is exact, with no rounding mode: raw 3650 with scale 1000 gives 3.65.
        return BigDecimal.valueOf(raw).divide(scale);
    }

    public String format(byte[] bytes) {
        if (wireType == WireType.UTF8 || wireType == WireType.BYTE_LIST) {
            requireExact(bytes);
            if (wireType == WireType.BYTE_LIST) return decimalBytes(bytes);
            int used = bytes.length;
            while (used > 0 && bytes[used - 1] == 0) used--;
            try {
                final String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes, 0, used)).toString();
                // Text containing control characters, or bytes that are not valid UTF-8, is shown
                // as "hex:" followed by every byte, padding included. encodeText's hex form
                // accepts exactly that many digits.
                for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i)))
                    return rawText(bytes);
                // Text that already starts with a prefix gets "text:" in front, so encodeText
                // stores it literally and does not read it as hex.
                return text.startsWith("hex:") || text.startsWith("text:") ? "text:" + text : text;
            } catch (CharacterCodingException ignored) { return rawText(bytes); }
        }
        // For display, trailing zeros are removed and a comma is used as the separator. Decoded
        // 3.650 becomes "3,65", and 100 stays "100" rather than an exponent form.
        return decode(bytes).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    public byte[] mergeBits(byte[] current, Map<Integer, Boolean> values) {
        // Works only for flag editors. Each change must name a declared bit and have a non-null
        // value.
        if (editor != Editor.FLAGS && editor != Editor.SLAVE_MASK)
            throw new IllegalArgumentException("Параметр ANT не является набором флагов");
        requireExact(current);
        // Changes are made on a copy, so current stays untouched even if a later entry is
        // rejected. Bits that are not mentioned keep their current values.
        final byte[] result = current.clone();
        for (Map.Entry<Integer, Boolean> change : values.entrySet()) {
            final Integer bitKey = change.getKey();
            if (bitKey == null || !bits.containsKey(bitKey) || change.getValue() == null
                    || (editor == Editor.SLAVE_MASK && bitKey >= 28))
                throw new IllegalArgumentException("Неизвестный флаг ANT");
            // Bits are numbered from the lowest bit of byte 0. Bit 10, for example, is mask 0x04
            // in byte 1.
            final int bit = 1 << (bitKey % 8), byteIndex = bitKey / 8;
            result[byteIndex] = (byte) (change.getValue() ? result[byteIndex] | bit : result[byteIndex] & ~bit);
        }
        return result;
    }

    private void requireExact(byte[] bytes) {
        if (bytes == null || bytes.length != length)
            throw new IllegalArgumentException("Неполный параметр ANT: " + title);
    }

    private static String rawText(byte[] bytes) {
        final StringBuilder value = new StringBuilder("hex:");
        // Each byte becomes two lowercase hex digits.
        for (byte b : bytes) value.append(Character.forDigit((b & 0xFF) >>> 4, 16))
                .append(Character.forDigit(b & 0x0F, 16));
        return value.toString();
    }

    static byte[] encodeText(String value, int length) {
        if (value == null) throw new IllegalArgumentException("Введите текст");
        if (value.startsWith("hex:")) {
            final String hex = value.substring(4);
            // The hex form must give every byte of the register; a shorter string is not padded.
            if (hex.length() != length * 2 || !hex.matches("[0-9a-fA-F]+"))
                throw new IllegalArgumentException("Нужно указать все байты параметра в шестнадцатеричном виде");
            final byte[] bytes = new byte[length];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return bytes;
        }
        // Only one leading "text:" is removed, so "text:hex:..." is stored as the literal text
        // "hex:...".
        final String text = value.startsWith("text:") ? value.substring(5) : value;
        try {
            final ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
            if (encoded.remaining() > length)
                throw new IllegalArgumentException("Текст не помещается в параметр ANT (" + length + " байт)");
            final byte[] result = new byte[length];
            // Bytes after the encoded text stay zero, and an empty text gives a register of all
            // zeros.
            encoded.get(result, 0, encoded.remaining());
            return result;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Текст содержит некорректный символ");
        }
    }

    static byte[] encodeByteList(String value, int length) {
        if (value == null) throw new IllegalArgumentException("Введите байты через точку");
        // The -1 limit keeps empty trailing parts, so "1.2." counts as three parts and its empty
        // last part fails the digit check.
        final String[] parts = value.trim().split("\\.", -1);
        if (parts.length != length)
            throw new IllegalArgumentException("Нужно указать ровно " + length + " байт через точку");
        final byte[] bytes = new byte[length];
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i].trim();
            // One to three digits each, followed by a range check, so "256" is rejected but "007"
            // is read as 7.
            if (!part.matches("[0-9]{1,3}"))
                throw new IllegalArgumentException("Каждый байт должен быть целым числом от 0 до 255");
            final int item = Integer.parseInt(part);
            if (item > 255) throw new IllegalArgumentException("Каждый байт должен быть целым числом от 0 до 255");
            bytes[i] = (byte) item;
        }
        return bytes;
    }

    static String decimalBytes(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) builder.append('.');
            // Bytes are printed as unsigned numbers joined by dots, the same form that
            // encodeByteList parses.
            builder.append(b & 0xFF);
        }
        return builder.toString();
    }
}
