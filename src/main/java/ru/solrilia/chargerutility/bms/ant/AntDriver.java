/*
 * Runs one ANT battery-management link over a JbdDriver.Link. It works out which of two protocol
 * generations the device speaks, polls telemetry into one shared JbdState, and for the current
 * generation also reads and writes settings, counters, commands and access codes. Every public
 * operation is synchronized and goes through exchange() for the current protocol or legacy() for
 * the older one. Each of these drains stale input, writes a request and feeds incoming chunks to a
 * decoder through await() until a matching frame arrives or the per-try timeout ends. The
 * generation is detected on the first call that needs it and kept from then on; settings,
 * counters, commands, the chip identifier and authorisation codes then require the current
 * generation.
 */
package ru.solrilia.chargerutility.bms.ant;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import ru.solrilia.chargerutility.bms.BmsDriver;
import ru.solrilia.chargerutility.bms.JbdDriver;
import ru.solrilia.chargerutility.bms.JbdDriver.JbdException;
import ru.solrilia.chargerutility.bms.JbdDriver.Outcome;
import ru.solrilia.chargerutility.bms.JbdDriver.WriteResult;
import ru.solrilia.chargerutility.bms.JbdProtocol;
import ru.solrilia.chargerutility.bms.JbdState;
import ru.solrilia.chargerutility.bms.android.BmsTransport;

/**
 * Session driver for one ANT BMS link, the counterpart of {@link JbdDriver}. The current protocol
 * (7E A1 ... AA 55, {@link AntProtocol}) answers each request with function + 0x10; an
 * acknowledgement carries its result code in the first payload byte, and a refused read comes back
 * shorter than asked. The older protocol ({@link AntLegacyProtocol}) answers only its poll with a
 * 140-byte frame, takes writes without a reply and has no settings.
 */
public final class AntDriver implements BmsDriver {
    /**
     * Assigned only inside detect(); the driver stays on the generation it first found.
     */
    public enum Generation { CURRENT, LEGACY }

    /**
     * value stays null when the counter's offset lies beyond the counter bytes that arrived;
     * counterStatus() returns no holder at all before counters are read or for a non-counter key.
     */
    public static final class CounterStatus {
        public Integer value;
    }

    private static final int ADDRESS = AntProtocol.DEFAULT_ADDRESS;
    /** Settings are read in blocks of whole rows of at most this many bytes. */
    private static final int BLOCK = 0x80;
    /**
     * Pairs of {first register, length in bytes}, built once in the static block below and walked
     * in order by readSettings().
     */
    private static final List<int[]> BLOCKS = new ArrayList<>();

    static {
        // Groups the catalogue settings greedily, in AntCatalog.ALL order, into spans no wider
        // than BLOCK from the span's first register. Example: settings at 0x00 (4 bytes) and 0x7C
        // (4 bytes) share {0x00, 0x80}; one at 0x80 would end at 0x84, 0x84 bytes from the start,
        // so it opens a new span. Gaps between settings inside a span are read along with them.
        int start = -1, end = -1;
        for (AntSetting setting : AntCatalog.ALL) {
            if (start < 0 || setting.register + setting.length - start > BLOCK) {
                // Closes the previous span; its length runs to the farthest end reached, not
                // merely the last setting's end.
                if (start >= 0) BLOCKS.add(new int[]{start, end - start});
                start = setting.register;
            }
            // Math.max keeps an overlapping or earlier-ending setting from shrinking the span.
            end = Math.max(end, setting.register + setting.length);
        }
        // The loop only flushes a span when a new one starts, so the last span is added here.
        BLOCKS.add(new int[]{start, end - start});
    }

    /**
     * When it is also a BmsTransport, detect() can move it to another Bluetooth channel.
     */
    private final JbdDriver.Link link;
    /**
     * The one state object handed out by state(); every read updates it in place and calls
     * touch().
     */
    private final JbdState state = new JbdState();
    /**
     * Both decoders keep partial bytes between chunks, so they are cleared or reset before every
     * try.
     */
    private final AntProtocol.Decoder decoder = new AntProtocol.Decoder();
    private final AntLegacyProtocol.Decoder legacyDecoder = new AntLegacyProtocol.Decoder();
    /**
     * The volatile fields are written under the lock but read by unsynchronized getters such as
     * generation(), accessLevel(), counterStatus() and countersCount().
     */
    private volatile JbdDriver.Logger logger;
    private volatile Generation generation;
    /**
     * apply() only replaces it with a non-null value, so it keeps the last level the BMS reported.
     */
    private volatile Integer accessLevel;
    /**
     * Replaced as a whole array by readCounters(); readers copy the reference once and so see one
     * consistent payload.
     */
    private volatile byte[] counters;
    /** Sent before each write of the older protocol once login() has taken it. */
    private String legacyPassword;

    /** This limit applies to each try, not to the whole transaction. */
    private final long timeoutMs = 1500;
    /** Pause after a MOS command before the status is read back. */
    private final long settleMs = 600;
    /**
     * Tries per read exchange. Commands, logins and authorisation pass 1 instead, so a request
     * that changes the BMS is never sent twice.
     */
    private final int attempts = 2;

    /**
     * The protocol name is set before any exchange, so the state shows it even before detection.
     */
    public AntDriver(JbdDriver.Link link) {
        this.link = link;
        state.protocol = "ant_bms";
    }

    @Override public JbdState state() { return state; }

    @Override public void setLogger(JbdDriver.Logger logger) { this.logger = logger; }

    /** Null until the first answer told the generation. */
    public Generation generation() { return generation; }

    /**
     * Reads the volatile field once, so both comparisons judge the same value.
     */
    public String protocolLabel() {
        Generation current = generation;
        return current == null ? "ANT" : current == Generation.LEGACY
                ? "ANT, старый протокол (AA 55)" : "ANT, протокол 7E A1";
    }

    /** Settings, counters, commands and codes exist only in the current protocol. */
    public boolean supportsSettings() { return generation == Generation.CURRENT; }

    /** Access level from the last status (current protocol), null before it. */
    public Integer accessLevel() { return accessLevel; }

    /** Cached raw bytes of the setting, or null when they have not been read. */
    public byte[] value(AntSetting setting) {
        // A cached entry whose length differs from the setting's is reported as unread, so callers
        // never get a short or long array.
        byte[] raw = setting == null ? null : state.registers.get(setting.register);
        return raw != null && raw.length == setting.length ? raw : null;
    }

    /* ---------- generation and telemetry ---------- */

    /**
     * A status request in the current protocol, then the poll of the older one, on each channel of
     * the link in turn until one answers.
     */
    private synchronized Generation detect() throws IOException {
        // Each pass tries the current protocol with one try, then the older poll with one try. A
        // link that is not a BmsTransport gets a single pass; otherwise passes continue while
        // nextChannel() offers another channel.
        while (true) {
            try {
                // apply() runs before generation is assigned, so the first detected answer already
                // fills the state.
                apply(current(1));
                return generation = Generation.CURRENT;
            } catch (JbdException e) {
                log("Протокол 7E A1: " + e.getMessage());
            }
            try {
                apply(legacy(1));
                return generation = Generation.LEGACY;
            } catch (JbdException e) {
                log("Протокол AA 55: " + e.getMessage());
            }
            // Only JbdException is caught above; any other IOException leaves detect() at once
            // with the generation still null.
            if (!(link instanceof BmsTransport) || !((BmsTransport) link).nextChannel())
                throw new JbdException(JbdException.TIMEOUT, "BMS ANT не ответила ни по одному протоколу");
            log("Пробуем следующий Bluetooth-канал ANT");
        }
    }

    @Override public synchronized JbdState.Basic readStatus() throws IOException {
        // detect() already applies a status, so a first call does not poll twice.
        if (generation == null) detect();
        else apply(generation == Generation.LEGACY ? legacy(attempts) : current(attempts));
        return state.basic;
    }

    /** The cells come in the status frame: a status read within the poll interval is reused. */
    @Override public synchronized JbdState.Cells readCells() throws IOException {
        // A fresh status is read when no cells are cached or the last cells are at least
        // pollIntervalMs() old. Otherwise the cells from the last status are returned without any
        // traffic.
        if (state.cells == null || System.currentTimeMillis() - state.cellsAt >= pollIntervalMs()) readStatus();
        // apply() leaves state.cells untouched for a status without cells, so this is reached only
        // when no status has ever carried any.
        if (state.cells == null) throw new JbdException(JbdException.CORRUPT, "Нет напряжений ячеек ANT");
        return state.cells;
    }

    /** Model and firmware: the hardware and software version rows, or the older protocol's name. */
    @Override public synchronized String readDevice() throws IOException {
        if (generation == null) detect();
        // In the older protocol only deviceAt changes here; the device name and firmware come from
        // telemetry through apply().
        if (generation == Generation.CURRENT) {
            AntSetting hardware = AntCatalog.find("hardwareVersion");
            AntSetting software = AntCatalog.find("softwareVersion");
            // A blank or whitespace-only hardware row gives the plain device name without a model.
            String model = hardware.format(readSetting(hardware)).trim();
            state.device = model.isEmpty() ? "ANT BMS" : "ANT BMS " + model;
            String firmware = software.format(readSetting(software)).trim();
            // A blank software row keeps whatever firmware string the state already held.
            if (!firmware.isEmpty()) state.firmware = firmware;
        }
        state.deviceAt = System.currentTimeMillis();
        state.touch();
        return state.device;
    }

    /** The chip identifier (function 0x04, register 0x0000, 12 bytes). */
    @Override public synchronized String readApprovalIdentity() throws IOException {
        requireCurrent();
        // The reply function is the request's 0x04 plus 0x10, at register 0.
        AntProtocol.Frame frame = exchange(AntProtocol.readInfo(ADDRESS, 0, 0x0C), 0x14, 0, attempts, false);
        // A shorter payload is a refusal whose first byte is the result code; an empty one gives
        // code 0, reported as an incomplete answer.
        if (frame.payload.length != 0x0C)
            throw new JbdException(code(frame), "Идентификатор BMS: " + refusal(code(frame)));
        state.serial = AntSetting.decimalBytes(frame.payload);
        state.touch();
        return state.serial;
    }

    private AntTelemetry current(int tries) throws IOException {
        // Waits for function 0x11. A payload the telemetry parser rejects is rethrown as CORRUPT,
        // so detect() treats it as no answer in this generation.
        AntProtocol.Frame frame = exchange(AntProtocol.status(true), 0x11, 0, tries, false);
        try {
            return AntProtocol.telemetry(frame);
        } catch (IllegalArgumentException e) {
            throw new JbdException(JbdException.CORRUPT, e.getMessage());
        }
    }

    /**
     * Mirrors exchange() for the older protocol, which has no function or register to match: any
     * complete frame counts as the answer.
     */
    private AntTelemetry legacy(int tries) throws IOException {
        boolean sawCorruption = false;
        for (int i = 0; i < Math.max(1, tries); i++) {
            drain();
            legacyDecoder.reset();
            byte[] poll = AntLegacyProtocol.poll();
            log("TX " + JbdProtocol.hex(poll));
            link.write(poll);
            AntTelemetry frame = await(bytes -> {
                List<AntTelemetry> frames = legacyDecoder.feed(bytes);
                // When one chunk completes several frames, only the newest is used.
                return frames.isEmpty() ? null : frames.get(frames.size() - 1);
            }, false);
            if (frame != null) return frame;
            // The corruption counter starts from zero each try because the decoder was reset, so
            // any damage this try is noticed.
            if (legacyDecoder.corrupt > 0) sawCorruption = true;
        }
        throw new JbdException(sawCorruption ? JbdException.CORRUPT : JbdException.TIMEOUT,
                sawCorruption ? "Повреждённый пакет BMS ANT" : "Нет ответа BMS ANT на опрос");
    }

    /**
     * Null telemetry fields leave the earlier state values in place, so device, firmware and
     * serial learned once survive later frames that lack them.
     */
    private void apply(AntTelemetry t) {
        if (t.accessLevel != null) accessLevel = t.accessLevel;
        if (t.device != null) state.device = t.device;
        if (t.firmware != null) state.firmware = t.firmware;
        if (t.serial != null) state.serial = t.serial;
        // Without a cycle count in the frame, the counter read by readCounters() for the
        // "packCycNum" command is used; this stays null when counters were never read.
        CounterStatus cycles = t.cycles == null ? counterStatus("packCycNum") : null;
        long now = System.currentTimeMillis();
        // An empty cell list keeps the old cells and their timestamp, so readCells() will poll
        // again once they age.
        if (t.cellsMv.length > 0) {
            state.cells = JbdState.Cells.millivolts(t.cellsMv);
            state.cellsAt = now;
        }
        // Basic is rebuilt on every status from this frame alone, except for cycles and the
        // firmware just merged above.
        state.basic = JbdState.Basic.measurements(t.voltage, t.current, t.soc, t.remainingAh, t.nominalAh,
                t.cycles != null ? t.cycles : cycles == null ? null : cycles.value, t.cellsMv.length,
                t.temperatures, t.chargeEnabled, t.dischargeEnabled, t.balanceBits, t.protections,
                t.warnings, t.protectionsKnown, state.firmware);
        state.basicAt = now;
        state.touch();
    }

    /* ---------- settings ---------- */

    /** Reads the whole plan of {@link AntCatalog} (function 0x02) into the cache behind value(). */
    public synchronized JbdDriver.ReadReport readSettings() throws IOException {
        requireCurrent();
        Map<Integer, Integer> failed = new TreeMap<>();
        int read = 0;
        // One request per block. A refused block does not stop the rest, so one report can mix
        // read settings and failed blocks.
        for (int[] block : BLOCKS) {
            AntProtocol.Frame frame = exchange(AntProtocol.readSettings(ADDRESS, block[0], block[1]),
                    0x12, block[0], attempts, false);
            // Only a full-length answer is split into settings; each gets its own copied slice,
            // and its earlier error status is cleared.
            if (frame.payload.length == block[1]) {
                for (AntSetting setting : AntCatalog.ALL) {
                    int offset = setting.register - block[0];
                    // Skips catalogue settings that fall outside this block's byte range.
                    if (offset < 0 || offset + setting.length > block[1]) continue;
                    state.registers.put(setting.register,
                            Arrays.copyOfRange(frame.payload, offset, offset + setting.length));
                    state.registerStatus.remove(setting.register);
                    read++;
                }
            } else {
                // Code 0 (empty or short payload with a zero first byte) is recorded as CORRUPT so
                // that a failure never shows as success. Failures are keyed by the block's first
                // register.
                int status = code(frame) == 0 ? JbdException.CORRUPT : code(frame);
                failed.put(block[0], status);
                state.registerStatus.put(block[0], status);
            }
            state.touch();
        }
        state.settingsAt = System.currentTimeMillis();
        state.touch();
        return new JbdDriver.ReadReport(read, failed, true);
    }

    /** Each value is written (0x22), read back, and the parameters are saved at the end. */
    public synchronized List<WriteResult> writeSettings(Map<AntSetting, String> values) throws IOException {
        requireCurrent();
        List<WriteResult> results = new ArrayList<>();
        // Settings are written in the map's iteration order. A refused or unanswered write becomes
        // a result and the loop goes on; only an IOException other than JbdException stops the
        // batch.
        for (Map.Entry<AntSetting, String> e : values.entrySet()) results.add(write(e.getKey(), e.getValue()));
        // save() may still downgrade the results depending on the save acknowledgement.
        return save(results);
    }

    private byte[] readSetting(AntSetting setting) throws IOException {
        AntProtocol.Frame frame = exchange(AntProtocol.readSettings(ADDRESS, setting.register, setting.length),
                0x12, setting.register, attempts, false);
        // Same refusal rule as in readSettings(): the first byte of a short answer is the code,
        // and 0 becomes CORRUPT.
        if (frame.payload.length != setting.length)
            throw new JbdException(code(frame) == 0 ? JbdException.CORRUPT : code(frame),
                    setting.title + ": " + refusal(code(frame)));
        state.registers.put(setting.register, frame.payload);
        state.touch();
        return frame.payload;
    }

    private WriteResult write(AntSetting setting, String input) throws IOException {
        // The expected bytes are encoded before sending, for comparison with the value read back.
        byte[] expected = setting.encode(input);
        // The acknowledgement arrives as function 0x32 (0x22 plus 0x10); secret settings keep
        // their value out of the log.
        AntProtocol.Frame ack = safe(AntProtocol.writeSetting(ADDRESS, setting, input), 0x32, setting.register, setting.secret);
        if (ack == null)
            return new WriteResult(setting.title, Outcome.UNCONFIRMED, JbdException.TIMEOUT, null, null, "Нет ответа BMS на запись");
        if (!AntProtocol.successResult(code(ack)))
            return refused(setting.title, code(ack), setting.requiredLevel, "BMS отклонила запись");
        // The read-back is never marked secret, so the stored bytes of every setting appear in the
        // RX log.
        AntProtocol.Frame verify = safe(AntProtocol.readSettings(ADDRESS, setting.register, setting.length),
                0x12, setting.register, false);
        if (verify == null || verify.payload.length != setting.length)
            return new WriteResult(setting.title, Outcome.UNCONFIRMED, 0, null, null,
                    "Команда принята, но значение не удалось прочитать обратно");
        state.registers.put(setting.register, verify.payload);
        state.touch();
        // Compares raw bytes: a value the BMS stored differently yields DIFFERENT and shows what
        // was actually stored.
        boolean same = Arrays.equals(verify.payload, expected);
        // Secret settings never have their value formatted into the message.
        String shown = setting.secret ? "" : ": " + setting.format(verify.payload);
        return new WriteResult(setting.title, same ? Outcome.CONFIRMED : Outcome.DIFFERENT, 0, null, null,
                (same ? "Записано" : "BMS сохранила другое значение") + shown);
    }

    /** Saves the parameters (0x51/0x07) after accepted writes; without its acknowledgement a confirmed value is only unconfirmed. */
    private List<WriteResult> save(List<WriteResult> results) throws IOException {
        boolean accepted = false;
        // Only writes that reached the BMS (CONFIRMED or DIFFERENT) make saving worthwhile; with
        // none, nothing is sent.
        for (WriteResult r : results) accepted |= r.outcome == Outcome.CONFIRMED || r.outcome == Outcome.DIFFERENT;
        if (!accepted) return results;
        // Saved through function 0x51 at register 0x07; its acknowledgement comes back as 0x61.
        AntProtocol.Frame ack = safe(AntProtocol.save(), 0x61, 0x07, false);
        if (ack != null && AntProtocol.successResult(code(ack))) return results;
        // Only CONFIRMED results are downgraded. Example: CONFIRMED, DIFFERENT and REJECTED with
        // no save acknowledgement become UNCONFIRMED, DIFFERENT and REJECTED.
        for (int i = 0; i < results.size(); i++) {
            WriteResult r = results.get(i);
            if (r.outcome == Outcome.CONFIRMED)
                results.set(i, new WriteResult(r.label, Outcome.UNCONFIRMED, r.status, r.requested, r.actual,
                        "Значение принято, но BMS не подтвердила сохранение параметров"));
        }
        return results;
    }

    /* ---------- counters ---------- */

    /** Function 0x05: twenty 16-bit counters; returns how many arrived. */
    public synchronized int readCounters() throws IOException {
        requireCurrent();
        AntProtocol.Frame frame = exchange(AntProtocol.readCounters(ADDRESS), 0x15, 0, attempts, false);
        // Fewer than two bytes cannot hold even one counter and is treated as a refusal.
        if (frame.payload.length < 2)
            throw new JbdException(code(frame) == 0 ? JbdException.CORRUPT : code(frame), "Счётчики BMS: " + refusal(code(frame)));
        // A private copy, so later decoding cannot change the cached counters.
        counters = frame.payload.clone();
        state.touch();
        // Returns bytes / 2, so a 40-byte payload gives 20 and an odd trailing byte is ignored.
        return countersCount();
    }

    /** Null before the counters are read or for a key that is no counter command. */
    public CounterStatus counterStatus(String commandKey) {
        byte[] values = counters;
        if (values == null || commandKey == null) return null;
        AntCommand command;
        try {
            // An unknown key gives null instead of the catalogue's exception.
            command = AntCommandCatalog.find(commandKey);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        if (command.function != 0x05) return null;
        CounterStatus status = new CounterStatus();
        // The command's register serves as a byte offset into the counter payload: register 4
        // reads bytes 4 and 5 through AntProtocol.u16.
        if (command.register + 2 <= values.length) status.value = AntProtocol.u16(values, command.register);
        return status;
    }

    public int countersCount() {
        byte[] values = counters;
        return values == null ? 0 : values.length / 2;
    }

    /* ---------- commands and MOS ---------- */

    /**
     * Sends a catalogue command once and waits for its acknowledgement; an accepted command runs
     * its post-read. A RAW_REPLY command's answer of more than one byte is its data, shown as it
     * came; a single byte is a result code, as any other acknowledgement.
     */
    public synchronized WriteResult command(AntCommand command, String argument) throws IOException {
        requireCurrent();
        byte[] request = AntProtocol.command(ADDRESS, command, argument);
        // One try only; the acknowledgement register may depend on the argument.
        AntProtocol.Frame ack = exchange(request, command.ackFunction, command.ackRegisterFor(argument), 1, command.secret);
        // Checked before the result code, so a RAW_REPLY answer with data is never misread as a
        // refusal code.
        if (command.postRead == AntCommand.PostRead.RAW_REPLY && ack.payload.length > 1)
            return new WriteResult(command.title, Outcome.ACCEPTED, 0, null, null, command.secret
                    ? "Ответ BMS получен" : "Ответ BMS: " + AntSetting.decimalBytes(ack.payload));
        if (!AntProtocol.successResult(code(ack)))
            return refused(command.title, code(ack), command.requiredLevel, "BMS отклонила команду");
        try {
            // A failed post-read turns the result into UNCONFIRMED; any other IOException
            // propagates.
            if (command.postRead == AntCommand.PostRead.STATUS) readStatus();
            else if (command.postRead == AntCommand.PostRead.SETTINGS) readSettings();
        } catch (JbdException e) {
            return new WriteResult(command.title, Outcome.UNCONFIRMED, 0, null, null,
                    "Команда принята, но BMS не прочитана после неё: " + e.getMessage());
        }
        return new WriteResult(command.title, Outcome.ACCEPTED, 0, null, null, "Команда принята BMS");
    }

    /** Charge and/or discharge MOS: catalogue commands in the current protocol, 0xFA/0xF9 and apply in the older one. */
    public synchronized WriteResult setMos(Boolean charge, Boolean discharge) throws IOException {
        // Null for either switch means leave it as it is; at least one must be chosen.
        if (charge == null && discharge == null) throw new IllegalArgumentException("Не выбран ключ MOS");
        if (generation == null) detect();
        List<String> parts = new ArrayList<>();
        if (charge != null) parts.add(charge ? "Включить заряд" : "Выключить заряд");
        if (discharge != null) parts.add(discharge ? "включить разряд" : "выключить разряд");
        String label = String.join(", ", parts);
        if (generation == Generation.LEGACY) {
            // The older protocol sends the authentication frames for the stored password, then the
            // switch frames, then apply, all without waiting for replies. passwordFrames counts
            // the leading frames whose bytes are hidden in the log.
            List<byte[]> frames = new ArrayList<>(AntLegacyProtocol.authenticate(legacyPassword));
            int passwordFrames = frames.size();
            if (charge != null) frames.add(AntLegacyProtocol.charge(charge));
            if (discharge != null) frames.add(AntLegacyProtocol.discharge(discharge));
            frames.add(AntLegacyProtocol.apply());
            for (int i = 0; i < frames.size(); i++) {
                log("TX " + (i < passwordFrames ? "A5 A5 [пароль скрыт]" : JbdProtocol.hex(frames.get(i))));
                link.write(frames.get(i));
            }
        } else {
            List<String> keys = new ArrayList<>();
            if (charge != null) keys.add(charge ? "TurnOnCharging" : "TurnOffCharging");
            if (discharge != null) keys.add(discharge ? "TurnOnDischarge" : "TurnOffDischarge");
            // Each switch is a separate command; the first refusal returns at once. Example: with
            // both switches requested and charge refused, the discharge command is never sent.
            for (String key : keys) {
                AntCommand command = AntCommandCatalog.find(key);
                AntProtocol.Frame ack = exchange(AntProtocol.command(ADDRESS, command, null),
                        command.ackFunction, command.ackRegister, 1, false);
                if (!AntProtocol.successResult(code(ack)))
                    return refused(label, code(ack), command.requiredLevel, "BMS отклонила команду MOS");
            }
        }
        // Gives the MOS time to settle before the status read that judges the outcome.
        pause(settleMs);
        JbdState.Basic current;
        try {
            current = readStatus();
        } catch (JbdException e) {
            return new WriteResult(label, Outcome.UNCONFIRMED, 0, null, null, "Команда отправлена, но свежее состояние MOS не получено");
        }
        List<String> mismatch = new ArrayList<>();
        // Only the switches that were requested are compared with the new status.
        if (charge != null && current.chargeFet() != charge)
            mismatch.add("заряд " + (current.chargeFet() ? "включён" : "выключен"));
        if (discharge != null && current.dischargeFet() != discharge)
            mismatch.add("разряд " + (current.dischargeFet() ? "включён" : "выключен"));
        String now = "заряд " + (current.chargeFet() ? "включён" : "выключен")
                + ", разряд " + (current.dischargeFet() ? "включён" : "выключен");
        if (mismatch.isEmpty())
            return new WriteResult(label, Outcome.CONFIRMED, 0, null, current.fet & 0x3, "Подтверждено: " + now);
        // On a mismatch, any active protections are appended as a likely reason.
        List<String> reasons = current.protections();
        return new WriteResult(label, Outcome.DIFFERENT, 0, null, current.fet & 0x3,
                "BMS не переключила MOS: сейчас " + String.join(", ", mismatch)
                + (reasons.isEmpty() ? "" : " · активна защита: " + String.join(", ", reasons)));
    }

    /* ---------- access ---------- */

    /**
     * Password of access level 1..5 (0x23). The level is read back from the status. The older
     * protocol has one password without levels and no answer: it is sent now and before each write.
     */
    public synchronized WriteResult login(int level, String password) throws IOException {
        if (generation == null) detect();
        String label = "Уровень доступа " + level;
        if (generation == Generation.LEGACY) {
            // In the older protocol the password is kept, so setMos() can send it ahead of its
            // frames.
            List<byte[]> frames = AntLegacyProtocol.authenticate(password);
            legacyPassword = password;
            for (byte[] frame : frames) {
                log("TX A5 A5 [пароль скрыт]");
                link.write(frame);
            }
            return new WriteResult("Пароль BMS", Outcome.UNCONFIRMED, 0, null, null,
                    "Пароль отправлен; старый протокол ANT вход не подтверждает");
        }
        // The acknowledgement register is derived from the level: level 3 answers at
        // AntCatalog.PASSWORDS + 16, in 8-byte steps from level 1.
        AntProtocol.Frame ack = exchange(AntProtocol.authenticate(ADDRESS, level, password), 0x33,
                AntCatalog.PASSWORDS + (level - 1) * 8, 1, true);
        return granted(label, ack, level);
    }

    /** The request code to obtain an authorisation code: 0x04 at 0x1200 (both lengths), else the two identifiers. */
    public synchronized AntProtocol.Challenge requestCode() throws IOException {
        requireCurrent();
        // Tries the short challenge and then the extended one, each with the usual retries through
        // safe(); an unanswered or unparsable form moves on to the next.
        for (boolean extended : new boolean[]{false, true}) {
            AntProtocol.Frame frame = safe(AntProtocol.challenge(ADDRESS, extended), 0x14, 0x1200, true);
            if (frame == null) continue;
            try {
                return AntProtocol.parseChallenge(frame);
            } catch (IllegalArgumentException ignored) {
                // A refusal is shorter than both forms: the identifiers follow.
            }
        }
        // Fallback: the 12-byte chip identifier and 16 bytes at AntCatalog.UNIQUE_CODE, both of
        // which must answer, or the exchange throws.
        AntProtocol.Frame tail = exchange(AntProtocol.readInfo(ADDRESS, 0, 0x0C), 0x14, 0, attempts, true);
        AntProtocol.Frame header = exchange(AntProtocol.readSettings(ADDRESS, AntCatalog.UNIQUE_CODE, 0x10),
                0x12, AntCatalog.UNIQUE_CODE, attempts, true);
        try {
            return AntProtocol.fallbackChallenge(tail, header);
        } catch (IllegalArgumentException e) {
            throw new JbdException(JbdException.CORRUPT, e.getMessage());
        }
    }

    /** Authorisation code (12 bytes, 0x176) or quick authorisation code (16 bytes, 0x182), dot-separated bytes. */
    public synchronized WriteResult authorize(String code, boolean quick) throws IOException {
        requireCurrent();
        byte[] request = quick ? AntProtocol.quickAuthorizationCode(ADDRESS, code) : AntProtocol.authorizationCode(ADDRESS, code);
        // The acknowledgement register matches the form: 0x182 for the quick code, 0x176 for the
        // normal one.
        AntProtocol.Frame ack = exchange(request, 0x33, quick ? 0x182 : 0x176, 1, true);
        // Level 0 means any reported access level counts as success.
        return granted("Код авторизации", ack, 0);
    }

    /**
     * Accepts only when the level read back after the code is at least the requested one. Example:
     * a request for level 3 with level 2 reported gives DIFFERENT, and so does an unknown level.
     */
    private WriteResult granted(String label, AntProtocol.Frame ack, int level) throws IOException {
        if (!AntProtocol.successResult(code(ack)))
            return new WriteResult(label, Outcome.REJECTED, code(ack), null, null, "Код не принят BMS (код " + code(ack) + ")");
        try {
            readStatus();
        } catch (JbdException e) {
            return new WriteResult(label, Outcome.UNCONFIRMED, 0, null, null, "Код принят, но уровень доступа не прочитан");
        }
        Integer now = accessLevel;
        return now != null && now >= level
                ? new WriteResult(label, Outcome.ACCEPTED, 0, level, now, "Открыт уровень доступа " + now)
                : new WriteResult(label, Outcome.DIFFERENT, 0, level, now, "Код принят, но BMS сообщает уровень доступа " + now);
    }

    /* ---------- exchanges ---------- */

    private void requireCurrent() throws IOException {
        if (generation == null) detect();
        // A plain IOException rather than JbdException, so neither safe() nor detect() swallows
        // it.
        if (generation != Generation.CURRENT)
            throw new IOException("Старый протокол ANT (AA 55) передаёт только состояние: настройки, счётчики и команды недоступны");
    }

    private WriteResult refused(String label, int code, int requiredLevel, String text) {
        Integer level = accessLevel;
        // The hint about the required level is added only when the current level is known and
        // lower than the required one.
        return new WriteResult(label, Outcome.REJECTED, code, null, null, text + " (код " + code + ")"
                + (level != null && requiredLevel > level
                ? " · нужен уровень доступа " + requiredLevel + ", сейчас " + level : ""));
    }

    private static String refusal(int code) {
        return code == 0 ? "неполный ответ" : "BMS отклонила запрос (код " + code + ")";
    }

    /** Result code of an acknowledgement: its first payload byte, 0 when it has none. */
    private static int code(AntProtocol.Frame frame) {
        // Masked to an unsigned value, so a first byte of 0xFE gives 254 rather than -2.
        return frame.payload.length == 0 ? 0 : frame.payload[0] & 0xFF;
    }

    /**
     * One request/response exchange of the current protocol, tried up to tries times; frames for
     * another function or register are dropped. CORRUPT if any try saw a damaged frame.
     */
    private AntProtocol.Frame exchange(byte[] request, int function, int register, int tries, boolean secret)
            throws IOException {
        // Each try drains stale input and clears the decoder. It also notes the invalid-frame
        // count, so only damage seen during this try marks the failure as CORRUPT.
        boolean sawCorruption = false;
        for (int i = 0; i < Math.max(1, tries); i++) {
            drain();
            decoder.clear();
            int corruptBefore = decoder.invalidFrames;
            // Secret requests log only the header and the function byte, never the payload.
            log("TX " + (secret ? String.format(Locale.ROOT, "7E A1 %02X [скрыто]", request[2] & 0xFF)
                    : JbdProtocol.hex(request)));
            link.write(request);
            AntProtocol.Frame found = await(bytes -> {
                for (AntProtocol.Frame reply : decoder.feed(bytes))
                    if (reply.function == function && reply.register == register) return reply;
                return null;
            }, secret);
            if (found != null) return found;
            if (decoder.invalidFrames > corruptBefore) sawCorruption = true;
        }
        // The message names the request's function byte and the awaited register.
        throw new JbdException(sawCorruption ? JbdException.CORRUPT : JbdException.TIMEOUT,
                String.format(Locale.ROOT, sawCorruption ? "Повреждённый ответ BMS на команду %02X/%04X"
                        : "Нет ответа BMS на команду %02X/%04X", request[2] & 0xFF, register));
    }

    /** Hands what arrives within one try's timeout to feed until it gives a frame; null when none came. */
    private <T> T await(Function<byte[], T> feed, boolean secret) throws IOException {
        // The deadline is per call, and each read waits only for the time that remains.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) return null;
            byte[] bytes = next(remaining);
            // A null read means nothing arrived in the remaining time, which ends this try.
            if (bytes == null) return null;
            log("RX " + (secret ? "[скрыто]" : JbdProtocol.hex(bytes)));
            T frame = feed.apply(bytes);
            if (frame != null) return frame;
        }
    }

    /**
     * Converts only protocol failures (JbdException) into null; other IOExceptions, such as
     * interruption, still propagate.
     */
    private AntProtocol.Frame safe(byte[] request, int function, int register, boolean secret) throws IOException {
        try {
            return exchange(request, function, register, attempts, secret);
        } catch (JbdException e) {
            return null;
        }
    }

    private void drain() throws IOException {
        // Reads with zero timeout until no data is pending, at most 64 chunks, so replies left
        // from earlier requests do not reach the next decoder.
        for (int i = 0; i < 64; i++) {
            byte[] bytes = next(0);
            if (bytes == null) return;
            log("RX (старое) " + JbdProtocol.hex(bytes));
        }
    }

    /**
     * Interruption is turned back into the thread's interrupt flag plus an InterruptedIOException,
     * so callers only ever handle IOException.
     */
    private byte[] next(long timeout) throws IOException {
        try {
            return link.read(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Обмен с BMS прерван");
        }
    }

    /**
     * Same interruption handling as next(), for the settle pause after MOS commands.
     */
    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Обмен с BMS прерван");
        }
    }

    private void log(String message) {
        // Reads the volatile logger once, so a concurrent setLogger(null) cannot slip in between
        // the check and the call.
        JbdDriver.Logger current = logger;
        if (current != null) current.log("BMS " + message);
    }
}
