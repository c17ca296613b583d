/*
 * Builds a fixed, read-only catalogue of BMS settings and board commands, and converts each
 * setting between a 16-bit register word and the text a user sees or types. A static block creates
 * every Setting through Builder, which fixes the register, bit mask and shift, scale, offset and
 * kind; the list is then frozen and reached through all(), group(), byId() and registers().
 * Reading goes from the word through field() (mask and shift) to number(), format() or editText().
 * Writing goes from text through encode(), which merges the new field back into the current word
 * so that neighbouring fields in the same register survive. Several results depend on the JbdState
 * passed in: its ×10 capacity-unit flag, its chip layout and bit 15 of the shunt word.
 */
package ru.solrilia.chargerutility.bms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Каталог настраиваемых параметров.
 */
public final class JbdCatalog {

    /**
     * Section a setting belongs to; title is the heading text, and group() filters the catalogue
     * by this value.
     */
    public enum Group {
        CELL("Ячейки"),
        PACK("Батарея"),
        CURRENT("Ток"),
        TEMPERATURE("Температура"),
        HARDWARE("Уровни 2–3: аппаратная защита"),
        BALANCE("Балансировка"),
        CAPACITY("Ёмкость и SOC"),
        FUNCTIONS("Функции платы"),
        SENSORS("Датчики температуры"),
        INFO("Сведения о батарее");

        public final String title;

        Group(String title) {
            this.title = title;
        }
    }

    /**
     * Decides which read and write path a Setting takes. NUMBER goes through scale and offset, and
     * BOOLEAN and CHOICE store a small code. TEXT is read through state.text() and written only by
     * encodeText. DATE packs a day into one word via dateWord.
     */
    public enum Kind {
        NUMBER, BOOLEAN, CHOICE, TEXT, DATE
    }

    /**
     * Marks settings whose conversion leaves the generic scale-and-offset path; SHUNT switches
     * number(), format(), max() and encode() onto the flag-bit rules of the shunt register, and
     * celsius() tags its settings with TEMPERATURE.
     */
    enum Special {
        NONE, SHUNT, TEMPERATURE
    }

    /** Откуда взята регистровая карта этой функции. */
    public enum Source {
        /**
         * Provenance of a register layout; within this class only INFERRED changes anything, by
         * setting Setting.inferred.
         */
        V11,
        MAP,
        OVERKILL,
        CAPACITY_DOC,
        INFERRED
    }

    /**
     * Команды управления платой.
     */
    public static final class Command {
        /**
         * Immutable description of one board command; code is kept exactly as given in COMMANDS,
         * and disruptive is true for restart, sleep, power_down and storage in that list.
         */
        public final String id;
        public final int code;
        public final String title;
        public final String help;
        public final boolean disruptive;

        Command(String id, int code, String title, String help, boolean disruptive) {
            this.id = id;
            this.code = code;
            this.title = title;
            this.help = help;
            this.disruptive = disruptive;
        }
    }

    /**
     * One editable field inside one 16-bit register, immutable once built by Builder. Several
     * Settings can share a register (0x3D holds one delay in its low byte and another in its high
     * byte), so every write path must keep the bits outside mask.
     */
    public static final class Setting {
        public final String id;
        public final String figKey;
        public final int register;
        public final String title;
        public final String help;
        public final Group group;
        public final Kind kind;
        public final Source source;

        /** Маска поля внутри 16-битного слова. */
        public final int mask;
        /**
         * Number of bits the field is moved right after masking; mask >>> shift is the largest
         * code the field can hold.
         */
        public final int shift;
        public final int decimals;
        public final double scale;
        public final double offset;
        /**
         * Only takes effect when mask is 0xFFFF: the field is then read as a Java short, so word
         * 0xFFF6 becomes −10 instead of 65526.
         */
        public final boolean signed;
        /**
         * Flips the sign between stored and shown value; dsg_oc uses it so that a stored −1000
         * shows as 10.00 А.
         */
        public final boolean negate;
        public final String unit;
        /**
         * When true and the state reports capacityUnit100(), factor() multiplies the displayed
         * value by 10.
         */
        public final boolean capacityScaled;
        public final boolean chipDependent;
        public final boolean inferred;

        /**
         * One of NONE, SHUNT or TEMPERATURE; only SHUNT changes the arithmetic in this class.
         */
        final Special special;
        /**
         * Fixed option labels for CHOICE settings; ignored when choiceTable is non-zero.
         */
        final String[] labels;
        /**
         * 0 for fixed labels; 1 selects the SC_MV millivolt table and 2 selects OCD_MV, both read
         * in choices().
         */
        final int choiceTable;
        /** 1: только раскладка TI, -1: только другая раскладка, 0: обе. */
        final int chipRule;

        /**
         * Reads the builder's fields at this moment; chipDependent and inferred are derived here
         * rather than set separately.
         */
        Setting(Builder b) {
            id = b.id;
            figKey = b.fig;
            title = b.title;
            help = b.help;
            unit = b.unit;
            group = b.group;
            kind = b.kind;
            source = b.source;
            register = b.register;
            mask = b.mask;
            shift = b.shift;
            decimals = b.decimals;
            scale = b.scale;
            offset = b.offset;
            signed = b.signed;
            negate = b.negate;
            capacityScaled = b.capacity;
            chipDependent = b.chip != 0;
            inferred = b.source == Source.INFERRED;
            special = b.special;
            labels = b.labels;
            choiceTable = b.table;
            chipRule = b.chip;
        }

        public boolean textual() {
            return kind == Kind.TEXT;
        }

        /**
         * Largest raw code the field can hold; for example, mask 0xFF00 with shift 8 gives 0xFF =
         * 255, and bit(5) gives 1.
         */
        public int fieldMax() {
            return mask >>> shift;
        }

        /**
         * First rejects the setting when its chipRule does not match state.tiLayout(). It is then
         * available when its register has a stored word, or when registerStatus holds no entry for
         * that register at all. A register with a recorded status but no word therefore hides
         * every setting on it.
         */
        public boolean available(JbdState state) {
            if (chipRule == 1 && !state.tiLayout() || chipRule == -1 && state.tiLayout()) {
                return false;
            }
            return state.registers.containsKey(register)
                    || !state.registerStatus.containsKey(register);
        }

        /**
         * Returns 10 only for capacity-scaled settings with a non-null state reporting
         * capacityUnit100(). A null state falls back to 1, which lets min, max and encode run
         * without a state.
         */
        double factor(JbdState state) {
            return capacityScaled && state != null && state.capacityUnit100() ? 10.0 : 1.0;
        }

        /** Сырое значение поля после снятия сдвига и маски. */
        public Integer raw(JbdState state) {
            // Null when the state has no word for this register, so callers can tell a missing
            // value from zero.
            Integer word = state.word(register);
            return word == null ? null : field(word);
        }

        /**
         * Masks first, then shifts with the unsigned >>> so that a high-byte field never picks up
         * sign bits. Example: word 0x0A05 with mask 0xFF00 and shift 8 gives 0x0A = 10.
         */
        int field(int word) {
            int value = (word & mask) >>> shift;
            return signed && mask == 0xFFFF ? (short) value : value;
        }

        /**
         * Returns the displayed value, or null for a missing word and for TEXT and DATE kinds. The
         * generic path is raw × scale × factor + offset, with raw negated first when negate is
         * set. Example for a celsius setting: raw 2981 gives 2981 × 0.1 − 273.1 = 25.0 °C. For
         * chg_oc with the ×10 unit flag, raw 1000 gives 1000 × 0.01 × 10 = 100.0 А.
         */
        public Double number(JbdState state) {
            Integer word = state.word(register);
            if (word == null || kind == Kind.TEXT || kind == Kind.DATE) {
                return null;
            }
            if (special == Special.SHUNT) {
                // Старший бит: значение в 0,01 мОм в младших 15 битах.
                if ((word & 0x8000) != 0) {
                    // Example: word 0x8096 keeps 0x0096 = 150 in its low bits, giving 1.50.
                    return (word & 0x7FFF) * 0.01;
                }
                // Without the flag the whole word is the value: word 15 gives 1.5 in 0.1 steps, or
                // 0.15 once the ×10 unit flag switches the resolution to 0.01.
                return word * (state.capacityUnit100() ? 0.01 : 0.1);
            }
            int raw = field(word);
            return (negate ? -raw : raw) * scale * factor(state) + offset;
        }

        /**
         * Builds the text shown to the user, and each kind returns before reaching the numeric
         * branch. A missing word gives a dash rather than null. For TEXT, a missing string (dash)
         * is kept apart from an empty one.
         */
        public String format(JbdState state) {
            if (kind == Kind.TEXT) {
                String text = state.text(register);
                return text == null ? "—" : text.isEmpty() ? "(пусто)" : text;
            }
            Integer word = state.word(register);
            if (word == null) {
                return "—";
            }
            if (kind == Kind.DATE) {
                // Index 0 of the date array is printed as the four-digit year and index 2 first,
                // giving day.month.year. A null array means the word holds no valid date.
                int[] d = JbdState.date(word);
                return d == null ? "нет даты"
                        : String.format(Locale.ROOT, "%02d.%02d.%04d", d[2], d[1], d[0]);
            }
            if (kind == Kind.BOOLEAN) {
                // Any non-zero field counts as on; for bit() fields the field can only be 0 or 1.
                return field(word) != 0 ? "Включено" : "Выключено";
            }
            if (kind == Kind.CHOICE) {
                String[] labels = choices(state);
                int code = field(word);
                // A code past the end of the label list shows as the raw number instead of
                // throwing; with an empty list this applies to every code.
                return code < labels.length ? labels[code] : "код " + code;
            }
            Double value = number(state);
            // Shunt values get two decimals whenever they are in 0.01 steps (flag bit set or ×10
            // unit); all other settings use their own decimals.
            int decimals = special == Special.SHUNT && ((word & 0x8000) != 0
                    || state.capacityUnit100()) ? 2 : this.decimals;
            return JbdCatalog.decimal(value, decimals) + (unit.isEmpty() ? "" : " " + unit);
        }

        /**
         * Produces text that encode() accepts back. Dates come out as yyyy-MM-dd, a form dateWord
         * parses; BOOLEAN and CHOICE give the raw code, and numbers go through plain(). Missing
         * data gives an empty string.
         */
        public String editText(JbdState state) {
            if (kind == Kind.TEXT) {
                String text = state.text(register);
                return text == null ? "" : text;
            }
            Integer word = state.word(register);
            if (word == null) {
                return "";
            }
            if (kind == Kind.DATE) {
                int[] d = JbdState.date(word);
                return d == null ? ""
                        : String.format(Locale.ROOT, "%04d-%02d-%02d", d[0], d[1], d[2]);
            }
            if (kind == Kind.BOOLEAN || kind == Kind.CHOICE) {
                return Integer.toString(field(word));
            }
            Double value = number(state);
            return value == null ? "" : JbdCatalog.plain(value);
        }

        /**
         * For fixed labels, returns the array itself, or an empty one when it is null. For
         * table-backed choices, picks the row by bit 15 of the current register word, then adds an
         * approximate current: millivolts divided by shunt milliohms. Example: 44 mV with a 2.0 mΩ
         * shunt reads "44 мВ ≈ 22 А". Without a state, or with a shunt value that is not positive,
         * only the millivolts appear.
         */
        public String[] choices(JbdState state) {
            if (choiceTable == 0) {
                return labels == null ? new String[0] : labels;
            }
            int[][] table = choiceTable == 1 ? JbdCatalog.SC_MV : JbdCatalog.OCD_MV;
            Integer word = state == null ? null : state.word(register);
            boolean rsns = word != null && (word & 0x8000) != 0;
            int[] values = table[rsns ? 1 : 0];
            Double shunt = state == null ? null : JbdCatalog.SHUNT_SETTING.number(state);
            String[] out = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                out[i] = values[i] + " мВ" + (shunt == null || shunt <= 0 ? ""
                        : " ≈ " + Math.round(values[i] / shunt) + " А");
            }
            return out;
        }

        /**
         * Lower bound in displayed units. Non-numeric kinds and the shunt start at 0. Numeric
         * settings convert both raw extremes and take the smaller, because negate reverses their
         * order. Example for celsius: raw 0 gives −273.1.
         */
        public double min(JbdState state) {
            if (kind != Kind.NUMBER) {
                return 0;
            }
            if (special == Special.SHUNT) {
                return 0;
            }
            return Math.min(display(lo(), state), display(hi(), state));
        }

        /**
         * Non-numeric kinds return the largest code. For the shunt, the ceiling follows the
         * current encoding: 32767 × 0.01 = 327.67 with the flag bit, otherwise 65535 × 0.1 or ×
         * 0.01. Example for dsg_oc: raw −32768…32767 negated and scaled gives 327.68 as the
         * maximum.
         */
        public double max(JbdState state) {
            if (kind != Kind.NUMBER) {
                return fieldMax();
            }
            if (special == Special.SHUNT) {
                Integer word = state == null ? null : state.word(register);
                if (word != null && (word & 0x8000) != 0) {
                    return 327.67;
                }
                return 0xFFFF * (state != null && state.capacityUnit100() ? 0.01 : 0.1);
            }
            return Math.max(display(lo(), state), display(hi(), state));
        }

        /**
         * Same formula as the generic path of number(), applied to a raw value instead of a
         * register word.
         */
        double display(int rawValue, JbdState state) {
            return (negate ? -rawValue : rawValue) * scale * factor(state) + offset;
        }

        /**
         * Raw bounds checked by encode(): −32768…32767 for signed full-word fields, otherwise
         * 0…fieldMax().
         */
        int lo() {
            return signed && mask == 0xFFFF ? Short.MIN_VALUE : 0;
        }

        int hi() {
            return signed && mask == 0xFFFF ? Short.MAX_VALUE : fieldMax();
        }

        /**
         * Returns the complete new 16-bit word to write, not just the field; current supplies
         * every bit outside the mask. Throws IllegalArgumentException with a readable message for
         * unparsable or out-of-range input, and always for TEXT settings.
         */
        public int encode(String text, int current, JbdState state) {
            if (kind == Kind.TEXT) {
                throw new IllegalArgumentException("Строковый параметр кодируется encodeText");
            }
            String value = text == null ? "" : text.trim();
            int field;
            switch (kind) {
                case BOOLEAN -> field = JbdCatalog.bool(value) ? 1 : 0;
                case CHOICE -> {
                    // CHOICE takes a numeric code, not a label; the sc field (mask 0x0700) accepts
                    // 0…7, matching the eight entries in each row of SC_MV.
                    int code = JbdCatalog.integer(value);
                    if (code < 0 || code > fieldMax()) {
                        throw new IllegalArgumentException(title + ": код вне диапазона 0…" + fieldMax());
                    }
                    field = code;
                }
                case DATE -> field = JbdCatalog.dateWord(value);
                default -> {
                    double displayed = JbdCatalog.number(value);
                    if (special == Special.SHUNT) {
                        // The flag bit of the existing word is kept, so the write stays in the
                        // resolution the word already uses. The limit drops to 32767 because bit
                        // 15 then carries the flag.
                        boolean hundredths = (current & 0x8000) != 0;
                        double resolution = hundredths || state != null && state.capacityUnit100() ? 0.01 : 0.1;
                        // Example: 1.5 mΩ with the flag set gives round(1.5 / 0.01) = 150, so the
                        // word is 0x8000 | 150.
                        long scaledShunt = Math.round(displayed / resolution);
                        long limit = hundredths ? 32767L : 65535L;
                        if (scaledShunt < 0 || scaledShunt > limit) {
                            throw range(0, limit * resolution);
                        }
                        // The shunt owns the whole word, so the mask merge at the end is skipped.
                        return hundredths ? 0x8000 | (int) scaledShunt : (int) scaledShunt;
                    }
                    // Inverse of number(): subtract offset, divide by scale and the unit factor,
                    // round, then undo negate. Example for dsg_oc: 10 gives round(10 / 0.01) =
                    // 1000, negated to −1000, which becomes 0xFC18 after masking.
                    long eeprom = Math.round((displayed - offset) / (scale * factor(state)));
                    if (negate) {
                        eeprom = -eeprom;
                    }
                    // The range is checked in raw units, but the error reports the displayed min
                    // and max so the message matches what the user typed.
                    if (eeprom < lo() || eeprom > hi()) {
                        throw range(min(state), max(state));
                    }
                    field = (int) eeprom;
                }
            }
            // << binds tighter than &, so the field is shifted into place and clipped to the mask
            // before merging. Example: mask 0xFF00, shift 8, field 3 and current 0x0A05 give
            // 0x0300 | 0x0005 = 0x0305.
            return (field << shift & mask) | (current & ~mask & 0xFFFF);
        }

        /**
         * After trimming, accepts only printable ASCII (0x20–0x7E) up to 31 characters, and null
         * counts as empty. The byte layout itself comes from JbdProtocol.lengthPrefixed.
         */
        public byte[] encodeText(String value) {
            String text = value == null ? "" : value.trim();
            if (!text.matches("[\\x20-\\x7e]*")) {
                throw new IllegalArgumentException(title + ": только латиница, цифры и знаки ASCII");
            }
            if (text.length() > 31) {
                throw new IllegalArgumentException(title + ": не длиннее 31 символа (поле JBD 32 байта)");
            }
            return JbdProtocol.lengthPrefixed(text);
        }

        /**
         * Builds the error without throwing it; the two bounds are put in order and printed with
         * this setting's decimals and unit.
         */
        IllegalArgumentException range(double a, double b) {
            return new IllegalArgumentException(title + ": регистр вмещает "
                    + JbdCatalog.decimal(Math.min(a, b), decimals) + "…"
                    + JbdCatalog.decimal(Math.max(a, b), decimals) + (unit.isEmpty() ? "" : " " + unit));
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Mutable, package-private staging object for a Setting. Its defaults describe a full-word
     * unsigned NUMBER from the MAP source with scale 1 and no unit. Fields without a fluent method
     * (kind, table, chip, special, offset) are assigned directly in the static block before
     * build().
     */
    static final class Builder {
        String id;
        String fig;
        int register;
        String title;
        String help = "";
        Group group;
        Kind kind = Kind.NUMBER;
        Source source = Source.MAP;
        int mask = 0xFFFF;
        int shift;
        int decimals;
        String unit = "";
        double scale = 1.0;
        double offset;
        boolean signed;
        boolean negate;
        boolean capacity;
        Special special = Special.NONE;
        String[] labels;
        int table;
        int chip;

        Builder(Group group, String id, String fig, int register, String title) {
            this.group = group;
            this.id = id;
            this.fig = fig;
            this.register = register;
            this.title = title;
        }

        /**
         * Sets the unit text, the multiplier per raw step and the decimals used by format() and by
         * range messages.
         */
        Builder unit(String unit, double scale, int decimals) {
            this.unit = unit;
            this.scale = scale;
            this.decimals = decimals;
            return this;
        }

        Builder help(String value) {
            help = value;
            return this;
        }

        /**
         * Selects the upper byte of the word, while lo() selects the lower byte, so two settings
         * can split one register.
         */
        Builder hi() {
            mask = 0xFF00;
            shift = 8;
            return this;
        }

        Builder lo() {
            mask = 0x00FF;
            shift = 0;
            return this;
        }

        Builder bits(int mask, int shift) {
            this.mask = mask;
            this.shift = shift;
            return this;
        }

        /**
         * Also makes the setting BOOLEAN with a one-bit field, so fieldMax() is 1.
         */
        Builder bit(int index) {
            kind = Kind.BOOLEAN;
            mask = 1 << index;
            shift = index;
            return this;
        }

        /**
         * Called with no labels, it gives an empty array; table-backed choices then set table so
         * that choices() builds labels from the millivolt tables.
         */
        Builder choice(String... labels) {
            kind = Kind.CHOICE;
            this.labels = labels;
            return this;
        }

        Builder source(Source source) {
            this.source = source;
            return this;
        }

        Builder signed() {
            signed = true;
            return this;
        }

        Builder negate() {
            negate = true;
            return this;
        }

        Builder capacity() {
            capacity = true;
            return this;
        }

        Setting build() {
            return new Setting(this);
        }
    }

    /**
     * Labels indexed by field code; each array has as many entries as its mask allows codes, so a
     * 2-bit field gets 4 and a 3-bit field gets 8.
     */
    static final String[] SC_DELAY = {"70 мкс", "100 мкс", "200 мкс", "400 мкс"};
    static final String[] OCD_DELAY = {
            "8 мс", "20 мс", "40 мс", "80 мс", "160 мс", "320 мс", "640 мс", "1280 мс"
    };
    static final String[] OV2_DELAY = {"1 с", "2 с", "4 с", "8 с"};
    static final String[] UV2_DELAY = {"1 с", "4 с", "8 с", "16 с"};

    /** [0] — бит RSNS сброшен, [1] — бит RSNS установлен. */
    static final int[][] SC_MV = {
            {22, 33, 44, 56, 67, 78, 89, 100},
            {44, 67, 89, 111, 133, 155, 178, 200}
    };
    /**
     * Sixteen thresholds per row, one for each code of the four-bit ocd2 field; the row is chosen
     * the same way as for SC_MV.
     */
    static final int[][] OCD_MV = {
            {8, 11, 14, 17, 19, 22, 25, 28, 31, 33, 36, 39, 42, 44, 47, 50},
            {17, 22, 28, 33, 39, 44, 50, 56, 61, 67, 72, 78, 83, 89, 94, 100}
    };

    /**
     * Also read by choices() of every table-backed setting, to turn millivolts into amperes.
     */
    static final Setting SHUNT_SETTING;

    /**
     * Frozen at the end of the static block; its order is the insertion order there.
     */
    private static final List<Setting> ALL;

    static {
        // The order of the adds is the order all() and group() return. Several registers are
        // shared: 0x39 and 0x3C–0x3F split into bytes, 0x2D and 0x2E into single bits, and 0x38
        // into fields whose layout depends on the chip.
        List<Setting> list = new ArrayList<>();
        list.add(volts(Group.CELL, "cell_ov", "CellOverVoltage", 0x24,
                        "Перенапряжение ячейки")
                .help("Выше этого напряжения любой ячейки BMS отключает заряд.").build());
        list.add(volts(Group.CELL, "cell_ov_release", "CellOVRelease", 0x25,
                        "Возврат после перенапряжения")
                .help("Заряд снова разрешается, когда все ячейки ниже этого значения.").build());
        list.add(seconds(Group.CELL, "cell_ov_delay", "CellOVDelay", 0x3D,
                        "Задержка перенапряжения ячейки").lo().build());
        list.add(volts(Group.CELL, "cell_uv", "CellUnderVoltage", 0x26,
                        "Низкое напряжение ячейки")
                .help("Ниже этого напряжения любой ячейки BMS отключает разряд.").build());
        list.add(volts(Group.CELL, "cell_uv_release", "CellUVRelease", 0x27,
                        "Возврат после низкого напряжения")
                .help("Разряд снова разрешается, когда все ячейки выше этого значения.").build());
        list.add(seconds(Group.CELL, "cell_uv_delay", "CellUVDelay", 0x3D,
                        "Задержка низкого напряжения ячейки").hi().build());
        list.add(pack(Group.PACK, "pack_ov", "PackOverVoltage", 0x20,
                        "Перенапряжение батареи").build());
        list.add(pack(Group.PACK, "pack_ov_release", "PackOVRelease", 0x21,
                        "Возврат после перенапряжения батареи").build());
        list.add(seconds(Group.PACK, "pack_ov_delay", "PackOVDelay", 0x3C,
                        "Задержка перенапряжения батареи").lo().build());
        list.add(pack(Group.PACK, "pack_uv", "PackUnderVoltage", 0x22,
                        "Низкое напряжение батареи").build());
        list.add(pack(Group.PACK, "pack_uv_release", "PackUVRelease", 0x23,
                        "Возврат после низкого напряжения батареи").build());
        list.add(seconds(Group.PACK, "pack_uv_delay", "PackUVDelay", 0x3C,
                        "Задержка низкого напряжения батареи").hi().build());
        list.add(new Builder(Group.CURRENT, "chg_oc", "OverChargeCurrent", 0x28,
                "Перегрузка по току заряда")
                .unit("А", 0.01, 2).signed().capacity()
                .help("Ток заряда, выше которого BMS отключает заряд.").build());
        list.add(seconds(Group.CURRENT, "chg_oc_delay", "ChgOCDelay", 0x3E,
                        "Задержка перегрузки заряда").hi().build());
        list.add(seconds(Group.CURRENT, "chg_oc_release", "ChgOCRDelay", 0x3E,
                        "Повторное включение заряда после перегрузки").lo().build());
        list.add(new Builder(Group.CURRENT, "dsg_oc", "OverDisCurrent", 0x29,
                "Перегрузка по току разряда")
                .unit("А", 0.01, 2).signed().negate().capacity()
                .help("Показывается положительным числом; в BMS хранится со знаком минус "
                        + "(так ожидает прошивка JBD).").build());
        list.add(seconds(Group.CURRENT, "dsg_oc_delay", "DsgOCDelay", 0x3F,
                        "Задержка перегрузки разряда").hi().build());
        list.add(seconds(Group.CURRENT, "dsg_oc_release", "DsgOCRDelay", 0x3F,
                        "Повторное включение разряда после перегрузки").lo().build());
        list.add(celsius("chg_ot", "ChgOverTemp", 0x18, "Перегрев при заряде").build());
        list.add(celsius("chg_ot_release", "ChgOTRelease", 0x19,
                        "Возврат после перегрева при заряде").build());
        list.add(seconds(Group.TEMPERATURE, "chg_ot_delay", "ChgOTDelay", 0x3A,
                        "Задержка перегрева при заряде").lo().build());
        list.add(celsius("chg_ut", "ChgLowTemp", 0x1A, "Низкая температура заряда")
                .build());
        list.add(celsius("chg_ut_release", "ChgUTRelease", 0x1B,
                        "Возврат после низкой температуры заряда").build());
        list.add(seconds(Group.TEMPERATURE, "chg_ut_delay", "ChgUTDelay", 0x3A,
                        "Задержка низкой температуры заряда").hi().build());
        list.add(celsius("dsg_ot", "DisOverTemp", 0x1C, "Перегрев при разряде")
                .build());
        list.add(celsius("dsg_ot_release", "DsgOTRelease", 0x1D,
                        "Возврат после перегрева при разряде").build());
        list.add(seconds(Group.TEMPERATURE, "dsg_ot_delay", "DsgOTDelay", 0x3B,
                        "Задержка перегрева при разряде").lo().build());
        list.add(celsius("dsg_ut", "DisLowTemp", 0x1E, "Низкая температура разряда")
                .build());
        list.add(celsius("dsg_ut_release", "DsgUTRelease", 0x1F,
                        "Возврат после низкой температуры разряда").build());
        list.add(seconds(Group.TEMPERATURE, "dsg_ut_delay", "DsgUTDelay", 0x3B,
                        "Задержка низкой температуры разряда").hi().build());
        list.add(volts(Group.HARDWARE, "cell_ov2", "HardCellOverVoltage", 0x36,
                        "Уровень 2: перенапряжение ячейки")
                .help("Порог микросхемы защиты, срабатывает независимо от программы BMS.").build());
        list.add(new Builder(Group.HARDWARE, "cell_ov2_delay", null, 0x39,
                "Уровень 2: задержка перенапряжения")
                .bits(0x3000, 12).choice(OV2_DELAY).build());
        list.add(volts(Group.HARDWARE, "cell_uv2", "HardCellUnderVoltage", 0x37,
                        "Уровень 2: низкое напряжение ячейки").build());
        list.add(new Builder(Group.HARDWARE, "cell_uv2_delay", null, 0x39,
                "Уровень 2: задержка низкого напряжения")
                .bits(0xC000, 14).choice(UV2_DELAY).build());
        // Builder has no fluent setter for table and chip, so they are set directly: table 2
        // selects OCD_MV, and chip 1 limits the setting to states where tiLayout() is true.
        Builder ocd2 = new Builder(Group.HARDWARE, "ocd2", null, 0x38,
                "Уровень 2: перегрузка по току разряда")
                .bits(0x000F, 0).choice();
        ocd2.table = 2;
        ocd2.chip = 1;
        list.add(ocd2
                .help("Порог напряжения на шунте (TI BQ769x0). Ток в амперах рассчитан по сопротивлению шунта.")
                .build());
        Builder ocd2Delay = new Builder(Group.HARDWARE, "ocd2_delay", null, 0x38,
                "Уровень 2: задержка перегрузки разряда")
                .bits(0x0070, 4).choice(OCD_DELAY);
        ocd2Delay.chip = 1;
        list.add(ocd2Delay.build());
        Builder sc = new Builder(Group.HARDWARE, "sc", null, 0x38,
                "Уровень 3: короткое замыкание")
                .bits(0x0700, 8).choice();
        sc.table = 1;
        sc.chip = 1;
        list.add(sc.help("Порог напряжения на шунте (TI BQ769x0).").build());
        Builder scDelay = new Builder(Group.HARDWARE, "sc_delay", null, 0x38,
                "Уровень 3: задержка короткого замыкания")
                .bits(0x1800, 11).choice(SC_DELAY);
        scDelay.chip = 1;
        list.add(scDelay.build());
        // Bit 15 of 0x38 is also the bit choices() reads to pick the upper row of SC_MV and
        // OCD_MV, so toggling it changes the labels of sc and ocd2.
        Builder scX2 = new Builder(Group.HARDWARE, "sc_x2", null, 0x38,
                "Удвоенные пороги уровней 2–3 (RSNS)")
                .bit(15);
        scX2.chip = 1;
        list.add(scX2
                .help("Бит RSNS микросхемы TI: включает верхний ряд порогов КЗ и перегрузки.").build());
        // For the other layout the same register is shown only as two raw bytes (chip −1); the
        // chip rule lets only one of the two sets of 0x38 fields pass available() for a given
        // state.
        Builder scRaw = new Builder(Group.HARDWARE, "sc_raw", null, 0x38,
                "Уровень 3: код КЗ микросхемы")
                .hi().unit("", 1, 0);
        scRaw.chip = -1;
        list.add(scRaw
                .help("Для этой микросхемы раскладка регистра 0x38 не описана в доступных документах — "
                        + "показан исходный код.").build());
        Builder ocd2Raw = new Builder(Group.HARDWARE, "ocd2_raw", null, 0x38,
                "Уровень 2: код перегрузки микросхемы")
                .lo().unit("", 1, 0);
        ocd2Raw.chip = -1;
        list.add(ocd2Raw.build());
        list.add(seconds(Group.HARDWARE, "sc_release", "SCReleaseTime", 0x39,
                        "Повторное включение после КЗ").lo().build());
        list.add(new Builder(Group.BALANCE, "balance_enable", null, 0x2D,
                "Балансировка").bit(2)
                .help("Бит 2 конфигурации функций.").build());
        list.add(new Builder(Group.BALANCE, "balance_charge", null, 0x2D,
                "Балансировка только при заряде").bit(3)
                .help("Бит 3. Действует вместе с разрешённой балансировкой.").build());
        list.add(volts(Group.BALANCE, "balance_start", "BalanceStartVoltage", 0x2A,
                        "Напряжение начала балансировки").build());
        list.add(new Builder(Group.BALANCE, "balance_window", "BalanceWindow", 0x2B,
                "Разброс для балансировки")
                .unit("мВ", 1, 0)
                .help("Балансировка включается, когда ячейка выше самой низкой на эту величину.")
                .build());
        list.add(new Builder(Group.CAPACITY, "design_cap", "DesignCapacity", 0x10,
                "Номинальная ёмкость")
                .unit("А·ч", 0.01, 2).capacity().build());
        list.add(new Builder(Group.CAPACITY, "cycle_cap", "CycleCapacity", 0x11,
                "Ёмкость цикла")
                .unit("А·ч", 0.01, 2).capacity()
                .help("Разряженная ёмкость, которая засчитывается как один цикл.").build());
        list.add(new Builder(Group.CAPACITY, "cycle_count", "CycleCount", 0x17,
                "Счётчик циклов").unit("", 1, 0).build());
        list.add(new Builder(Group.CAPACITY, "self_discharge", "DischargingRate", 0x14,
                "Саморазряд ячейки").unit("%", 0.1, 1)
                .help("Overkill: Cell Self Discharge, 0,1 %. В V11 этот номер описан "
                        + "как потребление системы, мА.").build());
        list.add(volts(Group.CAPACITY, "cap_full", "FullChargeVol", 0x12,
                        "Ячейка: полный заряд")
                .help("Напряжение, при котором SOC считается 100 %.").build());
        list.add(volts(Group.CAPACITY, "cap_100", "VoltageCap100", 0x47,
                        "Ячейка: 100 %").source(Source.CAPACITY_DOC)
                .help("Есть у прошивок 0x20 и новее.").build());
        list.add(volts(Group.CAPACITY, "cap_90", "VoltageCap90", 0x42,
                        "Ячейка: 90 %").source(Source.CAPACITY_DOC).build());
        list.add(volts(Group.CAPACITY, "cap_80", "VoltageCap80", 0x32,
                        "Ячейка: 80 %").build());
        list.add(volts(Group.CAPACITY, "cap_70", "VoltageCap70", 0x43,
                        "Ячейка: 70 %").source(Source.CAPACITY_DOC).build());
        list.add(volts(Group.CAPACITY, "cap_60", "VoltageCap60", 0x33,
                        "Ячейка: 60 %").build());
        list.add(volts(Group.CAPACITY, "cap_50", "VoltageCap50", 0x44,
                        "Ячейка: 50 %").source(Source.CAPACITY_DOC).build());
        list.add(volts(Group.CAPACITY, "cap_40", "VoltageCap40", 0x34,
                        "Ячейка: 40 %").build());
        list.add(volts(Group.CAPACITY, "cap_30", "VoltageCap30", 0x45,
                        "Ячейка: 30 %").source(Source.CAPACITY_DOC).build());
        list.add(volts(Group.CAPACITY, "cap_20", "VoltageCap20", 0x35,
                        "Ячейка: 20 %").build());
        list.add(volts(Group.CAPACITY, "cap_10", "VoltageCap10", 0x46,
                        "Ячейка: 10 %").source(Source.CAPACITY_DOC).build());
        list.add(volts(Group.CAPACITY, "cap_empty", "ChargeEndVol", 0x13,
                        "Ячейка: конец разряда (0 %)").build());
        list.add(new Builder(Group.FUNCTIONS, "cell_count", "PackNum", 0x2F, "Число ячеек")
                .unit("", 1, 0).build());
        // Kept in SHUNT_SETTING as well as in the list, so that choices() can read the shunt value
        // from any state; special is set directly because Builder has no setter for it.
        Builder shunt = new Builder(
                Group.FUNCTIONS, "shunt", "SenseResistor", 0x2C, "Сопротивление шунта")
                .unit("мОм", 0.1, 1);
        shunt.special = Special.SHUNT;
        SHUNT_SETTING = shunt
                .help("0,1 мОм; если старший бит установлен или включены единицы ×10 — 0,01 мОм (V11).")
                .build();
        list.add(SHUNT_SETTING);
        list.add(new Builder(Group.FUNCTIONS, "func_switch", null, 0x2D,
                "Кнопка / переключатель SW")
                .bit(0).help("Overkill: SW switch circuit enable. V11: слаботочный выключатель.").build());
        list.add(new Builder(Group.FUNCTIONS, "func_load_detect", null, 0x2D,
                "Обнаружение нагрузки после КЗ")
                .bit(1).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_led", null, 0x2D,
                "Светодиоды").bit(4).build());
        list.add(new Builder(Group.FUNCTIONS, "func_led_soc", null, 0x2D,
                "Индикация заряда светодиодами").bit(5).build());
        list.add(new Builder(Group.FUNCTIONS, "func_fcc", null, 0x2D,
                "FCC restrictions").bit(6).source(Source.V11)
                .help("Назначение бита в V11 не раскрыто.").build());
        list.add(new Builder(Group.FUNCTIONS, "func_rtc", null, 0x2D,
                "Часы реального времени").bit(7).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_handshake", null, 0x2D,
                "Рукопожатие с зарядником").bit(8).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_gps", null, 0x2D,
                "Функция GPS").bit(9).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_buzzer", null, 0x2D,
                "Зуммер").bit(10).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_start_battery", null, 0x2D,
                "Режим стартерной батареи").bit(11).source(Source.V11).build());
        list.add(new Builder(Group.FUNCTIONS, "func_capacity_unit", null, 0x2D,
                "Единицы ёмкости и тока ×10").bit(12).source(Source.V11)
                .help("Ёмкости, пороги тока и шунт передаются в единицах в 10 раз крупнее. "
                        + "Значения в приложении пересчитываются автоматически.").build());
        list.add(seconds(Group.FUNCTIONS, "switch_time", "fet_ctrl_time_set", 0x30,
                        "Время управления ключом")
                .help("V11: Switch control time.").build());
        list.add(seconds(Group.FUNCTIONS, "led_time", "led_disp_time_set", 0x31,
                        "Время работы светодиодов").build());
        list.add(volts(Group.FUNCTIONS, "gps_voltage", "GPS_VOL", 0x40,
                        "GPS: напряжение отключения").source(Source.INFERRED)
                .help("Адрес 0x40 выведен из нумерации V11 и файлов .fig, документом не подтверждён.").build());
        list.add(seconds(Group.FUNCTIONS, "gps_delay", "GPS_TIME", 0x41,
                        "GPS: задержка отключения").source(Source.INFERRED)
                .help("Адрес 0x41 выведен из нумерации V11 и файлов .fig, документом не подтверждён.").build());
        list.add(new Builder(Group.SENSORS, "ntc1", null, 0x2E, "Датчик температуры 1").bit(0)
                .help("Отключайте неподключённые датчики: обрыв показывает −30 °C и вызывает защиту от холода.").build());
        list.add(new Builder(Group.SENSORS, "ntc2", null, 0x2E, "Датчик температуры 2").bit(1).build());
        list.add(new Builder(Group.SENSORS, "ntc3", null, 0x2E, "Датчик температуры 3").bit(2).build());
        list.add(new Builder(Group.SENSORS, "ntc4", null, 0x2E, "Датчик температуры 4").bit(3).build());
        list.add(new Builder(Group.SENSORS, "ntc5", null, 0x2E, "Датчик температуры 5").bit(4).build());
        list.add(new Builder(Group.SENSORS, "ntc6", null, 0x2E, "Датчик температуры 6").bit(5).build());
        list.add(new Builder(Group.SENSORS, "ntc7", null, 0x2E, "Датчик температуры 7").bit(6).build());
        list.add(new Builder(Group.SENSORS, "ntc8", null, 0x2E, "Датчик температуры 8").bit(7).build());
        list.add(text(Group.INFO, "manufacturer", "ManufacturerName", 0xA0,
                        "Производитель"));
        list.add(text(Group.INFO, "model", "DeviceName", 0xA1, "Модель"));
        list.add(text(Group.INFO, "barcode", "BarCode", 0xA2, "Штрихкод"));
        // DATE has no fluent setter, so kind is set directly; the default 0xFFFF mask hands the
        // whole word to dateWord and JbdState.date.
        Builder productionDate = new Builder(Group.INFO, "production_date", "ManufactureDate", 0x15,
                "Дата производства");
        productionDate.kind = Kind.DATE;
        list.add(productionDate.build());
        list.add(new Builder(Group.INFO, "serial", "SerialNumber", 0x16,
                "Серийный номер").unit("", 1, 0).build());
        ALL = Collections.unmodifiableList(list);
    }

    /**
     * Immutable list in display order; command() searches it by id.
     */
    private static final List<Command> COMMANDS = List.of(
            new Command("reset_capacity", 0x0100,
                    "Пересчитать ёмкость по напряжению",
                    "Сбрасывает остаток и заново оценивает его по таблице напряжений.", false),
            new Command("clear_history", 0x0200,
                    "Очистить историю защит",
                    "Обнуляет счётчики срабатываний (0xAA).", false),
            new Command("restart", 0x0300,
                    "Перезапустить BMS",
                    "Однократный перезапуск микроконтроллера; связь Bluetooth прервётся.", true),
            new Command("clear_protection", 0x0400,
                    "Сбросить защиты и предупреждения",
                    "Снимает текущее состояние защит и предупреждений.", false),
            new Command("sleep", 0x0500,
                    "Перевести в сон",
                    "BMS засыпает до следующего обращения или изменения тока.", true),
            new Command("power_down", 0x0600,
                    "Глубокое отключение",
                    "Сверхнизкое потребление. Разбудить можно только подключением зарядного устройства.", true),
            new Command("auto_balance", 0x0700,
                    "Автоматическая балансировка",
                    "Включает автоматическое выравнивание ячеек.", false),
            new Command("storage", 0x0800,
                    "Режим хранения и перевозки",
                    "BMS переходит в режим хранения (глубокий сон).", true),
            new Command("force_start", 0x0B00,
                    "Принудительный пуск",
                    "Принудительно включает выход в режиме стартерной батареи.", false),
            new Command("force_heating", 0x0C00,
                    "Принудительный подогрев",
                    "Подогрев выключится сам при 15 °C.", false)
    );

    /**
     * Case-insensitive: accepts 1, true, on and вкл, or 0, false, off and выкл; anything else
     * throws. encode() has already trimmed the value.
     */
    static boolean bool(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        if (v.equals("1") || v.equals("true") || v.equals("вкл") || v.equals("on")) {
            return true;
        }
        if (v.equals("0") || v.equals("false") || v.equals("выкл") || v.equals("off")) {
            return false;
        }
        throw new IllegalArgumentException("Ожидается 1 или 0");
    }

    /**
     * Wraps the parser's NumberFormatException in IllegalArgumentException, so every input error
     * reaches callers as one exception type.
     */
    static int integer(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Введите целое число");
        }
    }

    /**
     * Accepts a comma as the decimal separator and ignores spaces, so "1 234,5" parses as 1234.5.
     * NaN and infinities are rejected like unparsable text.
     */
    static double number(String value) {
        try {
            double result = Double.parseDouble(value.replace(',', '.').replace(" ", ""));
            if (!Double.isFinite(result)) {
                throw new NumberFormatException();
            }
            return result;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Введите число");
        }
    }

    /** Дата ГГГГ-ММ-ДД или ДД.ММ.ГГГГ → слово JBD: (год−2000) × 512 + месяц × 32 + день. */
    static int dateWord(String value) {
        // Any of -, . and / separates the parts; a four-character first part means year first,
        // otherwise day first. Example: 2024-03-15 gives (24 << 9) | (3 << 5) | 15 = 12399. The
        // year limit of 2127 keeps year − 2000 within seven bits, and the subtraction binds before
        // <<.
        String[] parts = value.split("[-./]");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Дата: ГГГГ-ММ-ДД или ДД.ММ.ГГГГ");
        }
        int year;
        int month;
        int day;
        if (parts[0].length() == 4) {
            year = integer(parts[0]);
            month = integer(parts[1]);
            day = integer(parts[2]);
        } else {
            day = integer(parts[0]);
            month = integer(parts[1]);
            year = integer(parts[2]);
        }
        if (year < 2000 || year > 2127 || month < 1 || month > 12 || day < 1 || day > 31) {
            throw new IllegalArgumentException("Дата JBD: 2000…2127 год");
        }
        return (year - 2000 << 9) | (month << 5) | day;
    }

    /**
     * Formats with the Russian locale, so the decimal separator is a comma; null gives a dash.
     */
    static String decimal(Double value, int decimals) {
        if (value == null) {
            return "—";
        }
        return String.format(new Locale("ru"), "%." + decimals + "f", value);
    }

    /**
     * Locale-neutral text with up to four decimals and no trailing zeros, meant to be typed back
     * into number(). For example, 3.65 becomes "3.6500" and then "3.65", and 12.0 becomes "12."
     * and then "12".
     */
    static String plain(double value) {
        String text = String.format(Locale.ROOT, "%.4f", value)
                .replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Cell voltages: one raw step is 0.001 В, shown with three decimals.
     */
    static Builder volts(Group group, String id, String fig, int register, String title) {
        return new Builder(group, id, fig, register, title).unit("В", 0.001, 3);
    }

    /**
     * Pack voltages in 0.01 В steps, shown with two decimals.
     */
    static Builder pack(Group group, String id, String fig, int register, String title) {
        return new Builder(group, id, fig, register, title).unit("В", 0.01, 2);
    }

    /**
     * Whole seconds, one raw step per second; most callers narrow it to one byte with lo() or
     * hi().
     */
    static Builder seconds(Group group, String id, String fig, int register, String title) {
        return new Builder(group, id, fig, register, title).unit("с", 1, 0);
    }

    /**
     * Raw steps of 0.1 °C shifted by −273.1, so raw 2731 shows as 0.0 °C.
     */
    static Builder celsius(String id, String fig, int register, String title) {
        Builder b = new Builder(Group.TEMPERATURE, id, fig, register, title)
                .unit("°C", 0.1, 1);
        b.offset = -273.1;
        b.special = Special.TEMPERATURE;
        return b;
    }

    /**
     * Returns a built Setting rather than a Builder, so text entries take no further options.
     * Their content is read through state.text() and written through encodeText.
     */
    static Setting text(Group group, String id, String fig, int register, String title) {
        Builder b = new Builder(group, id, fig, register, title);
        b.kind = Kind.TEXT;
        return b.build();
    }

    public static List<Setting> all() {
        return ALL;
    }

    /**
     * Returns a fresh list on each call, in catalogue order; a group with no settings gives an
     * empty list.
     */
    public static List<Setting> group(Group group) {
        List<Setting> out = new ArrayList<>();
        for (Setting s : ALL) {
            if (s.group == group) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Linear search; returns null for an unknown id.
     */
    public static Setting byId(String id) {
        for (Setting s : ALL) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Какие штатные слова чтения нужно запросить. */
    public static List<Integer> registers() {
        // TreeSet drops duplicates and sorts, so shared registers such as 0x2D appear once and the
        // list is ascending.
        TreeSet<Integer> out = new TreeSet<>();
        for (Setting s : ALL) {
            out.add(s.register);
        }
        return new ArrayList<>(out);
    }

    public static List<Command> commands() {
        return COMMANDS;
    }

    /**
     * Returns null for an unknown id.
     */
    public static Command command(String id) {
        for (Command c : COMMANDS) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Строковые регистры 160–162: производитель, модель, штрихкод. */
    public static boolean textRegister(int register) {
        // Matches the registers of the three TEXT settings built in the static block.
        return register >= 0xA0 && register <= 0xA2;
    }

    private JbdCatalog() {
    }
}
