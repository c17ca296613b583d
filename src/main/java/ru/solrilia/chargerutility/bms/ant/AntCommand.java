/*
 * Parses a textual hex request template into the request header and payload layout of an ANT
 * command, then turns a user argument into payload bytes and the register to address. The
 * constructor validates everything once, so encodePayload, registerFor and ackRegisterFor can rely
 * on the derived fields. There are two template forms. The full form has an 8-digit header, an
 * optional fixed prefix, an optional {n} argument and a fixed suffix. The short form has its
 * argument replace the register entirely.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Описание команды ANT. Шаблон запроса содержит заголовок (function, register, length),
 * за которым следуют необязательные префикс, аргумент заданной длины и суффикс.
 * Шаблон вида {@code FF{2}LL} означает, что номер страницы передаётся аргументом.
 */
public final class AntCommand {

    /**
     * Group 1 is the four header bytes, 2 the prefix hex, 3 the argument width in bytes and 4 the
     * suffix hex. Groups 3 and 4 are null when there are no braces. An odd digit count is rejected
     * later by hexBytes.
     */
    private static final Pattern TEMPLATE = Pattern.compile(
            "^([0-9a-fA-F]{8})([0-9a-fA-F]*)(?:\\{([0-9]{1,3})\\}([0-9a-fA-F]*))?$");

    public enum PostRead {NONE, STATUS, SETTINGS, RAW_REPLY}

    public final String key;
    public final String title;
    public final String group;
    public final String help;
    public final String classification;
    public final String requestTemplate;
    public final String payloadType;
    public final int requiredLevel;
    public final int ackFunction;
    public final int ackRegister;
    public final boolean secret;
    public final PostRead postRead;

    /**
     * True only for the short form "XX{2}YY", where the argument supplies the register and the
     * payload stays empty.
     */
    public final boolean registerArgument;
    public final int function;
    public final int register;
    public final int declaredLength;
    private final byte[] prefix;
    private final byte[] suffix;
    /**
     * Width of the user argument in bytes, where 0 means no argument. In the short form it is 2,
     * although payloadLength stays 0.
     */
    private final int argumentLength;
    public final int payloadLength;

    public AntCommand(String key, String title, String group, String help,
                      String classification, String requestTemplate,
                      String payloadType, int requiredLevel, int ackFunction,
                      int ackRegister, boolean secret, PostRead postRead) {
        this.key = key;
        this.title = title;
        this.group = group;
        this.help = help;
        this.classification = classification;
        this.requestTemplate = Objects.requireNonNull(requestTemplate, "requestTemplate");
        this.payloadType = Objects.requireNonNull(payloadType, "payloadType");
        this.requiredLevel = requiredLevel;
        this.ackFunction = ackFunction;
        this.ackRegister = ackRegister;
        this.secret = secret;
        this.postRead = Objects.requireNonNull(postRead, "postRead");

        // Short form example: "10{2}20" gives function 0x10, declaredLength 0x20 and register -1.
        Matcher legacy = Pattern.compile(
                "^([0-9a-fA-F]{2})\\{2\\}([0-9a-fA-F]{2})$").matcher(requestTemplate);
        boolean legacyRegister = legacy.matches();
        registerArgument = legacyRegister;
        Matcher m = TEMPLATE.matcher(requestTemplate);
        // m.matches() is evaluated only when the short form failed, and that call is what makes
        // m.group usable in the else branch. The short form requires ackRegister to be -1, because
        // its ack register comes from the argument.
        if ((!legacyRegister && !m.matches())
                || ackFunction < 0 || ackFunction > 255
                || (legacyRegister ? ackRegister != -1
                : (ackRegister < 0 || ackRegister > 65535))) {
            throw new IllegalArgumentException("Некорректное описание команды ANT");
        }
        if (legacyRegister) {
            function = Integer.parseInt(legacy.group(1), 16);
            register = -1;
            declaredLength = Integer.parseInt(legacy.group(2), 16);
            prefix = new byte[0];
            suffix = new byte[0];
            argumentLength = 2;
            payloadLength = 0;
            if (!"uint16".equalsIgnoreCase(payloadType)) {
                throw new IllegalArgumentException("Номер страницы ANT должен быть uint16");
            }
        } else {
            byte[] header = hexBytes(m.group(1));
            function = header[0] & 0xff;
            // The register is little-endian in header bytes 1 and 2. For example,
            // "01020304AB{2}CD" gives function 1, register 0x0302 (770), declaredLength 4, prefix
            // AB, argumentLength 2, suffix CD and payloadLength 4.
            register = (header[1] & 0xff) | ((header[2] & 0xff) << 8);
            declaredLength = header[3] & 0xff;
            prefix = hexBytes(m.group(2));
            suffix = hexBytes(m.group(4) == null ? "" : m.group(4));
            argumentLength = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            // "{0}" is rejected, so an explicit argument slot always carries at least one byte.
            if (m.group(3) != null && argumentLength == 0) {
                throw new IllegalArgumentException("Пустой аргумент команды ANT");
            }
            payloadLength = prefix.length + argumentLength + suffix.length;
        }
        if (payloadLength > 255) {
            throw new IllegalArgumentException("Аргумент команды ANT слишком длинный");
        }
        // Fixed numeric types must match the width in braces exactly, while char and split accept
        // any width. For the short form this confirms the uint16 width of 2.
        if (argumentLength > 0) {
            String type = payloadType.toLowerCase(Locale.ROOT);
            int needed;
            switch (type) {
                case "uint8":
                    needed = 1;
                    break;
                case "uint16":
                case "short":
                    needed = 2;
                    break;
                case "uint32":
                    needed = 4;
                    break;
                case "char":
                case "split":
                    needed = argumentLength;
                    break;
                default:
                    throw new IllegalArgumentException("Неизвестный тип аргумента ANT");
            }
            if (needed != argumentLength) {
                throw new IllegalArgumentException("Неверная ширина аргумента ANT");
            }
        }
    }

    public byte[] encodePayload(String argument) {
        // The argument is still parsed through registerFor, so a bad page number fails here too.
        // Its value travels as the register, not in the payload.
        if (registerArgument) {
            registerFor(argument);
            return new byte[0];
        }
        final byte[] value;
        if (argumentLength == 0) {
            if (argument != null && !argument.trim().isEmpty()) {
                throw new IllegalArgumentException("У команды нет аргумента");
            }
            value = new byte[0];
        } else {
            // Any other type is numeric and was already validated by the constructor. Only "short"
            // is encoded as signed, with scale one.
            switch (payloadType.toLowerCase(Locale.ROOT)) {
                case "char":
                    value = AntSetting.encodeText(argument, argumentLength);
                    break;
                case "split":
                    value = AntSetting.encodeByteList(argument, argumentLength);
                    break;
                default:
                    value = AntSetting.encodeNumber(argument, argumentLength,
                            "short".equalsIgnoreCase(payloadType), BigDecimal.ONE);
            }
        }
        byte[] payload = new byte[payloadLength];
        System.arraycopy(prefix, 0, payload, 0, prefix.length);
        System.arraycopy(value, 0, payload, prefix.length, value.length);
        System.arraycopy(suffix, 0, payload, prefix.length + value.length, suffix.length);
        return payload;
    }

    /** Возвращает регистр команды; если номер страницы задаётся аргументом, берёт его из аргумента. */
    public int registerFor(String argument) {
        if (!registerArgument) {
            return register;
        }
        // The two encoded bytes are read back with value[0] as the low byte, matching the
        // little-endian register of the full header.
        byte[] value = AntSetting.encodeNumber(argument, 2, false, BigDecimal.ONE);
        return (value[0] & 0xff) | ((value[1] & 0xff) << 8);
    }

    /**
     * In the short form the acknowledgement is expected on the request register; otherwise the
     * fixed ackRegister is used.
     */
    public int ackRegisterFor(String argument) {
        return registerArgument ? registerFor(argument) : ackRegister;
    }

    private static byte[] hexBytes(String value) {
        // Each byte needs exactly two hex digits. An empty string yields an empty array, which is
        // how an absent suffix becomes zero bytes.
        if ((value.length() & 1) != 0) {
            throw new IllegalArgumentException("Неполный байт шаблона ANT");
        }
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
