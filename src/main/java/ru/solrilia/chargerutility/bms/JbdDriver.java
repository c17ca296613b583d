/*
 * Runs a request/reply session with a JBD battery management system over a byte Link, caching
 * every parsed answer in the shared JbdState and calling touch() after updates. All public
 * operations are synchronized on the driver and go through transaction(), which sends one frame
 * and waits for a reply that carries the same register, with retries. Settings walks, settings
 * writes, calibrations and balance tests run inside factory mode. enterFactory() opens that mode
 * and may fall back to a saved password or to clearing the BMS password; exitQuietly() closes it,
 * using the saving exit after writes. Write-type operations report each item as a WriteResult
 * instead of throwing when the BMS refuses a value or it cannot be verified; a lost link or a
 * failed factory entry still throws.
 */
package ru.solrilia.chargerutility.bms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

/** Session driver for one JBD BMS link. */
public final class JbdDriver implements BmsDriver {

    /**
     * Byte transport under the driver: write sends one whole frame, and read returns the next
     * chunk of received bytes. The driver treats a null chunk as "nothing more within the
     * timeout", and drain() calls read with a zero timeout.
     */
    public interface Link {
        void write(byte[] bytes) throws IOException;
        byte[] read(long timeoutMs) throws IOException, InterruptedException;
    }

    /** Saved-password provider. */
    public interface Passwords { String get(); void save(String password); }

    /**
     * Receives traffic and diagnostic lines, each prefixed with "BMS " by log(); password frames
     * are masked before they reach it.
     */
    public interface Logger {
        void log(String message);
    }

    /**
     * status holds either the status of a refused BMS reply or one of the two negative local codes
     * below, so callers can tell a refusal from a lost or damaged reply.
     */
    public static final class JbdException extends IOException {
        /**
         * A reply for the right register arrived but its checksum failed, or a checksum-valid
         * payload could not be parsed.
         */
        public static final int CORRUPT = -2;
        /**
         * No reply for the register arrived within timeoutMs on any try.
         */
        public static final int TIMEOUT = -1;
        private static final long serialVersionUID = 1L;
        public final int status;

        public JbdException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Returns the same instance as the public field, so callers see cache updates made by later
     * operations.
     */
    @Override public JbdState state() { return state; }

    private final Link link;
    /**
     * Shared cache filled by reads, read-backs and writes; each update path calls touch() after
     * changing it.
     */
    public final JbdState state = new JbdState();
    /**
     * Reassembles frames from arbitrary chunks. transaction() resets it before every try so
     * leftovers from an earlier exchange cannot match, and compares its corrupt counter to detect
     * damaged traffic.
     */
    private final JbdProtocol.Assembler assembler = new JbdProtocol.Assembler();
    /**
     * Volatile so a logger set from another thread is seen without taking the driver lock.
     */
    private volatile Logger logger;
    /**
     * Optional. When null, enterFactory() skips the saved-password login and the password commands
     * save nothing.
     */
    public volatile Passwords passwords;
    /**
     * True between an acknowledged factory entry and an acknowledged exit. readApprovalIdentity()
     * and balanceTestStop() use it to decide whether to enter; it is only changed under the driver
     * lock.
     */
    private boolean factory;

    /**
     * Wait per try for a matching reply; also the whole window renameBluetooth() waits for its
     * acknowledgement.
     */
    public volatile long timeoutMs = 1500;
    /** Pause after a MOS write before the status is read back. */
    public volatile long settleMs = 600;
    /**
     * Tries per transaction for most commands; values below 1 still give one try because
     * transaction() uses Math.max(1, tries).
     */
    public volatile int attempts = 2;
    /**
     * When true, enterFactory() may clear the BMS password as a last resort, which changes the
     * device and marks state.passwordCleared.
     */
    public volatile boolean autoClearPassword = true;

    public JbdDriver(Link link) { this.link = link; }

    @Override public void setLogger(Logger logger) { this.logger = logger; }

    /** Forget the factory-mode flag, the remembered MOS lock and partial frames. */
    public synchronized void reset() {
        // With mosLock null, the next setMos() derives the lock from the FET bits again instead of
        // reusing a remembered value.
        factory = false;
        state.mosLock = null;
        assembler.reset();
    }

    /* ---------- reads ---------- */

    @Override public synchronized JbdState.Basic readStatus() throws IOException {
        // transaction() throws on timeout or corruption and require() throws on a refused reply,
        // so this either returns a freshly parsed status or throws; it never returns the previous
        // cache.
        JbdProtocol.Frame frame = require(transaction(JbdProtocol.read(JbdProtocol.REG_BASIC), JbdProtocol.REG_BASIC, attempts),
                "Основные данные BMS");
        try {
            state.basic = JbdState.Basic.parse(frame.data);
        } catch (IllegalArgumentException e) {
            // A CRC-valid frame with an impossible payload is still an unusable answer.
            throw new JbdException(JbdException.CORRUPT, e.getMessage());
        }
        // The timestamp is set only after a successful parse, so basicAt always dates the cached
        // value.
        state.basicAt = System.currentTimeMillis();
        state.touch();
        return state.basic;
    }

    @Override public synchronized JbdState.Cells readCells() throws IOException {
        // Same pattern as readStatus(): a refusal, a lost reply and an unparsable payload all
        // throw, and cellsAt is set only on success.
        JbdProtocol.Frame frame = require(transaction(JbdProtocol.read(JbdProtocol.REG_CELLS), JbdProtocol.REG_CELLS, attempts),
                "Напряжения ячеек");
        try {
            state.cells = JbdState.Cells.parse(frame.data);
        } catch (IllegalArgumentException e) {
            throw new JbdException(JbdException.CORRUPT, e.getMessage());
        }
        state.cellsAt = System.currentTimeMillis();
        state.touch();
        return state.cells;
    }

    @Override public synchronized String readDevice() throws IOException {
        // The text is decoded from the payload with JbdProtocol.lengthPrefixed and cached together
        // with its timestamp.
        JbdProtocol.Frame frame = require(transaction(JbdProtocol.read(JbdProtocol.REG_DEVICE), JbdProtocol.REG_DEVICE, attempts),
                "Модель BMS");
        state.device = JbdProtocol.lengthPrefixed(frame.data);
        state.deviceAt = System.currentTimeMillis();
        state.touch();
        return state.device;
    }

    /** Identifier register 0xA2. Read outside factory mode first; if that fails,
     *  read it inside factory mode. */
    @Override public synchronized String readApprovalIdentity() throws IOException {
        // Null means "no usable answer yet", so both a thrown first read and a refused reply lead
        // into the factory path below.
        JbdProtocol.Frame frame = null;
        try {
            // One try only; an IOException from this plain read is swallowed, and the factory path
            // below produces the final error if the register still cannot be read.
            frame = transaction(JbdProtocol.read(0xA2), 0xA2, 1);
        } catch (IOException ignored) {
            // Retried below through factory mode.
        }
        if (frame == null || !frame.ok()) {
            // Already in factory mode: read again without entering or leaving, so a session opened
            // by another operation stays as it was.
            if (factory) {
                frame = require(transaction(JbdProtocol.read(0xA2), 0xA2, 1),
                        "Идентификатор BMS");
            } else {
                try {
                    // Enters by writing FACTORY_ENTER to register 0 directly rather than through
                    // enterFactory(), so there is no password fallback and the factory flag is not
                    // set.
                    require(transaction(JbdProtocol.write(0, JbdProtocol.FACTORY_ENTER), 0, 1),
                            "Доступ к идентификатору BMS");
                    frame = require(transaction(JbdProtocol.read(0xA2), 0xA2, 1),
                            "Идентификатор BMS");
                } finally {
                    // The finally block always sends the plain exit to register 1, even when
                    // entering failed; an exception from this exit replaces any exception thrown
                    // inside the try.
                    require(transaction(JbdProtocol.write(1, JbdProtocol.FACTORY_EXIT_PLAIN), 1, 1),
                            "Выход без сохранения");
                }
            }
        }
        // Reached with a non-null frame on every path; this check is what rejects a first plain
        // read that came back refused only when the factory path was not taken.
        require(frame, "Идентификатор BMS");
        // The raw payload is cached by register number as well, while the caller gets the decoded
        // text.
        state.registers.put(0xA2, frame.data);
        state.touch();
        return JbdProtocol.lengthPrefixed(frame.data);
    }

    /** Cumulative protections. Retried in factory mode if the plain read is refused. */
    public synchronized JbdState.ErrorCounts readErrorCounts() throws IOException {
        // A timeout or corruption on this plain read throws straight away; only a refused reply
        // leads to the factory retry.
        JbdProtocol.Frame frame = transaction(JbdProtocol.read(JbdProtocol.REG_ERROR_COUNTS), JbdProtocol.REG_ERROR_COUNTS, attempts);
        if (!frame.ok()) {
            // If enterFactory() throws, nothing was entered, so no exit is attempted.
            enterFactory();
            // The plain exit runs even if the retry throws. exitQuietly() may fall back to the
            // saving exit, which nulls state.errors; the assignment below comes afterwards, so the
            // fresh counts survive.
            try { frame = transaction(JbdProtocol.read(JbdProtocol.REG_ERROR_COUNTS), JbdProtocol.REG_ERROR_COUNTS, attempts); }
            finally { exitQuietly(false); }
        }
        require(frame, "История защит");
        try {
            state.errors = JbdState.ErrorCounts.parse(frame.data);
        } catch (IllegalArgumentException e) {
            throw new JbdException(JbdException.CORRUPT, e.getMessage());
        }
        state.touch();
        return state.errors;
    }

    /** 0x00 hardware information; its last byte is taken as the chip type. */
    public synchronized Integer readChipType() throws IOException {
        // One try. A timeout or corruption returns the cached chip type, which may be null; other
        // IOExceptions propagate.
        JbdProtocol.Frame frame;
        try { frame = transaction(JbdProtocol.read(0x00), 0x00, 1); }
        catch (JbdException e) { return state.chipType; }
        // A refused or empty reply leaves the cache untouched; otherwise the last byte is read
        // unsigned, so a byte of -1 becomes 255.
        if (frame.ok() && frame.data.length > 0) {
            state.chipType = frame.data[frame.data.length - 1] & 0xFF;
            state.touch();
        }
        return state.chipType;
    }

    /**
     * read counts registers stored in the cache; failed maps each failed register to its status,
     * sorted by register because readSettings() fills a TreeMap.
     */
    public static final class ReadReport {
        public final int read;
        public final Map<Integer, Integer> failed;
        /** False means the BMS did not confirm leaving factory mode. */
        public final boolean exitConfirmed;
        public ReadReport(int read, Map<Integer, Integer> failed, boolean exitConfirmed) {
            this.read = read; this.failed = failed; this.exitConfirmed = exitConfirmed;
        }
        /**
         * Builds the summary line: the count, the number of failures only when there were any, and
         * a note when the factory exit was not confirmed.
         */
        public String message() {
            String result = "Прочитано регистров: " + read
                    + (failed.isEmpty() ? ""
                    : " · не поддерживаются или не ответили: " + failed.size());
            return exitConfirmed ? result
                    : result + " · BMS не подтвердила выход из заводского режима";
        }
    }

    /** Progress of the register walk. */
    public interface SettingsProgress {
        /**
         * done out of total registers; currentRegister is -1 for the call made before the first
         * register.
         */
        void update(int done, int total, int currentRegister);
    }

    /** Full read of the catalogued registers in factory mode; register 0x2D is read first. */
    public synchronized ReadReport readSettings() throws IOException { return readSettings(null); }

    public synchronized ReadReport readSettings(SettingsProgress progress) throws IOException {
        // Copied so reordering does not touch the catalog's list.
        List<Integer> registers = new ArrayList<>(JbdCatalog.registers());
        // Moves 0x2D to the front, adding it even if the catalog lacks it; for example [0x10,
        // 0x2D, 0x11] becomes [0x2D, 0x10, 0x11].
        registers.remove(Integer.valueOf(0x2D));
        registers.add(0, 0x2D);

        // TreeMap keeps the failures sorted by register number for the report.
        Map<Integer, Integer> failed = new TreeMap<>();
        // Registers that got a status in this walk; on an abort, only the others receive
        // stopStatus.
        Set<Integer> answered = new HashSet<>();
        // Stays TIMEOUT when the walk is stopped by an IOException that is not a JbdException,
        // such as a link failure or an interrupt.
        int stopStatus = JbdException.TIMEOUT;
        if (progress != null) progress.update(0, registers.size(), -1);
        // A failure after entering factory mode must restore the ordinary mode,
        // including when readStatus() below throws.
        boolean entered = false;
        // Marks a walk that ran to the end. The finally block exits only for an aborted walk,
        // because the success path exits below to capture whether the exit was confirmed.
        boolean walked = false;
        int read = 0;
        try {
            enterFactory();
            entered = true;
            int consecutiveFailures = 0;
            int done = 0;
            for (int register : registers) {
                JbdProtocol.Frame frame;
                int status;
                try {
                    // A refused reply returns normally and resets the failure counter; only a lost
                    // or corrupt exchange is counted as a failure.
                    frame = transaction(JbdProtocol.read(register), register, attempts);
                    status = 0;
                    consecutiveFailures = 0;
                } catch (JbdException e) {
                    frame = null;
                    status = e.status;
                    consecutiveFailures++;
                }
                // Example results: an ok reply with at least 2 bytes gives 0; an ok reply with 1
                // byte for a non-text register gives CORRUPT; an ok empty reply for a text
                // register gives 0; a refused reply keeps the BMS status.
                if (frame != null)
                    status = frame.ok() && (frame.data.length >= 2 || JbdCatalog.textRegister(register))
                            ? 0
                            : frame.ok() ? JbdException.CORRUPT : frame.status;
                if (status == 0) {
                    state.registers.put(register, frame.data);
                    // Clears a failure recorded by an earlier walk now that the register has been
                    // read.
                    state.registerStatus.remove(register);
                    read++;
                } else {
                    failed.put(register, status);
                    state.registerStatus.put(register, status);
                }
                answered.add(register);
                done++;
                state.touch();
                if (progress != null) progress.update(done, registers.size(), register);
                // Three failed exchanges in a row: check that the BMS still answers at all.
                if (consecutiveFailures >= 3) {
                    readStatus();
                    consecutiveFailures = 0;
                }
            }
            walked = true;
        } catch (IOException e) {
            // Registers not reached get the status of the failure that stopped the walk.
            if (e instanceof JbdException) stopStatus = ((JbdException) e).status;
            // Registers already answered keep their own status; every unreached register is marked
            // with the status of the failure that stopped the walk.
            for (int register : registers)
                if (!answered.contains(register)) state.registerStatus.put(register, stopStatus);
            state.touch();
            throw e;
        } finally {
            // exitQuietly() never throws, so the original exception still propagates after this
            // plain exit.
            if (entered && !walked) exitQuietly(false);
        }
        // The plain exit is tried first with the saving exit as fallback; the outcome goes into
        // the report instead of being thrown.
        boolean exitConfirmed = exitQuietly(false);
        // settingsAt is set only after a complete walk.
        state.settingsAt = System.currentTimeMillis();
        state.touch();
        return new ReadReport(read, failed, exitConfirmed);
    }

    /* ---------- writes ---------- */

    /** Write a single setting. */
    public synchronized WriteResult writeSetting(JbdCatalog.Setting setting, String input)
            throws IOException {
        // write() adds exactly one result for a single patch on every path that returns, so index
        // 0 exists.
        return writeSettings(Collections.singletonMap(setting, input)).get(0);
    }

    public synchronized List<WriteResult> writeSettings(Map<JbdCatalog.Setting, String> values)
            throws IOException {
        List<Patch> patches = new ArrayList<>();
        // The map's iteration order decides the order in which registers are written.
        for (Map.Entry<JbdCatalog.Setting, String> e : values.entrySet()) {
            JbdCatalog.Setting setting = e.getKey();
            // Textual settings become whole-register patches with mask 0, so writeRegister() takes
            // its text path for them.
            if (setting.textual()) {
                patches.add(new Patch(setting.register, 0, 0,
                        setting.encodeText(e.getValue()), setting.title, setting));
                continue;
            }
            // Bit fields are encoded against the cached register word.
            Integer current = state.word(setting.register);
            int word = setting.encode(e.getValue(), current == null ? 0 : current, state);
            // The value is stored unshifted; for example mask 0x0030 has shift 4, so an encoded
            // word of 0x0020 gives value 2.
            patches.add(new Patch(setting.register, setting.mask,
                    (word & setting.mask) >>> setting.shift, null, setting.title, setting));
        }
        return write(patches);
    }

    /** Patches sharing a register are merged into one read-modify-write; the
     *  session ends with the saving factory exit. */
    public synchronized List<WriteResult> write(List<Patch> patches) throws IOException {
        // LinkedHashMap keeps registers in the order they first appear in the patch list.
        LinkedHashMap<Integer, List<Patch>> byRegister = new LinkedHashMap<>();
        for (Patch patch : patches)
            byRegister.computeIfAbsent(patch.register, ignored -> new ArrayList<>()).add(patch);

        List<WriteResult> results = new ArrayList<>();
        // If entering fails, the exception propagates before any write and no exit is attempted.
        enterFactory();
        try {
            for (Map.Entry<Integer, List<Patch>> entry : byRegister.entrySet())
                writeRegister(entry.getKey(), entry.getValue(), results);
        } catch (Throwable e) {
            exitQuietly(true);
            throw e;
        }
        // Without an acknowledged 2828 exit the confirmed values are only unconfirmed.
        if (!exitQuietly(true)) {
            for (int i = 0; i < results.size(); i++) {
                WriteResult r = results.get(i);
                if (r.outcome == Outcome.CONFIRMED)
                    results.set(i, new WriteResult(r.label, Outcome.UNCONFIRMED, r.status,
                            r.requested, r.actual, "Значение принято, но BMS не подтвердила сохранение (выход 2828). Прочитайте настройки ещё раз."));
            }
        }
        state.touch();
        return results;
    }

    /**
     * Appends one result per patch, or one for the whole text group. safe() turns lost and corrupt
     * replies into null, so only link-level IOExceptions escape.
     */
    private void writeRegister(int register, List<Patch> group, List<WriteResult> results)
            throws IOException {
        // The first patch decides the path. On the text path only the last patch is written, and
        // earlier patches for the same register get no result.
        if (group.get(0).text != null) {            // text registers take only a whole rewrite
            Patch patch = group.get(group.size() - 1);
            // The written bytes are decoded the same way as the read-back, so the two compare as
            // strings.
            String expected = JbdProtocol.lengthPrefixed(patch.text);
            JbdProtocol.Frame ack = safe(JbdProtocol.write(register, patch.text), register);
            if (ack == null) {
                results.add(result(patch, Outcome.UNCONFIRMED, JbdException.TIMEOUT, null, null, "Нет ответа BMS на запись"));
                return;
            }
            if (!ack.ok()) {
                results.add(result(patch, Outcome.REJECTED, ack.status, null, null, JbdProtocol.status(ack.status)));
                return;
            }
            JbdProtocol.Frame verify = safe(JbdProtocol.read(register), register);
            if (verify == null || !verify.ok()) {
                // Status 0 here because the write itself was acknowledged; only the read-back
                // failed.
                results.add(result(patch, Outcome.UNCONFIRMED, 0, null, null, "Записано, но прочитать значение обратно не удалось"));
                return;
            }
            state.registers.put(register, verify.data);
            String actual = JbdProtocol.lengthPrefixed(verify.data);
            boolean same = actual.equals(expected);
            results.add(result(patch, same ? Outcome.CONFIRMED : Outcome.DIFFERENT, 0, null, null,
                    same ? "Записано: " + (actual.isEmpty() ? "(пусто)" : actual)
                            : "BMS сохранила другое значение: " + actual));
            return;
        }
        // Read-modify-write: the word comes from the device, not from the cache, so bits changed
        // since the last read are preserved.
        JbdProtocol.Frame current = safe(JbdProtocol.read(register), register);
        // Fewer than 2 bytes cannot hold the 16-bit word that u16 reads.
        if (current == null || !current.ok() || current.data.length < 2) {
            for (Patch patch : group)
                results.add(result(patch, current == null ? Outcome.UNCONFIRMED : Outcome.REJECTED,
                        current == null ? JbdException.TIMEOUT : current.status, patch.value, null,
                        "Не удалось прочитать регистр перед записью" + (current == null ? "" : ": " + JbdProtocol.status(current.status))));
            return;
        }
        int original = JbdProtocol.u16(current.data, 0);
        int value = original;
        // Patches apply in list order, so a later patch on the same bits wins. Example: original
        // 0x0103 with mask 0x0030 and value 2 gives 0x0123.
        for (Patch patch : group) value = patch.apply(value);
        // Registers can mix exposed and hidden bits; preserve the whole cache.
        state.registers.put(register, current.data);
        // An unchanged word is not written, but it is still read back and reported as already set.
        if (value != original) {
            JbdProtocol.Frame ack = safe(JbdProtocol.write(register, JbdProtocol.u16(value)), register);
            if (ack == null) {
                for (Patch patch : group)
                    results.add(result(patch, Outcome.UNCONFIRMED, JbdException.TIMEOUT, patch.value, null, "Нет ответа BMS на запись"));
                return;
            }
            if (!ack.ok()) {
                for (Patch patch : group)
                    results.add(result(patch, Outcome.REJECTED, ack.status, patch.value, null, "BMS отклонила запись: " + JbdProtocol.status(ack.status)));
                return;
            }
        }
        // Read the register back to verify every field.
        JbdProtocol.Frame verify = safe(JbdProtocol.read(register), register);
        // A missing, refused or short read-back makes every patch in the group UNCONFIRMED, with
        // status 0 because the BMS accepted or skipped the write.
        if (verify == null || !verify.ok() || verify.data.length < 2) {
            for (Patch patch : group)
                results.add(result(patch, Outcome.UNCONFIRMED, 0, patch.value, null, "Команда принята, но значение не удалось прочитать обратно"));
            return;
        }
        state.registers.put(register, verify.data);
        int actualWord = JbdProtocol.u16(verify.data, 0);
        for (Patch patch : group) {
            // Extracts the field the same way it was encoded; for example actualWord 0x0123 with
            // mask 0x0030 gives (0x0020 >>> 4) = 2.
            int actual = (actualWord & patch.mask) >>> patch.shift();
            boolean equal = actual == patch.value;
            // format() reads the cache updated just above, so the text shows the read-back value;
            // patches without a setting show the raw field number.
            String actualText = patch.setting != null ? patch.setting.format(state) : Integer.toString(actual);
            results.add(result(patch, equal ? Outcome.CONFIRMED : Outcome.DIFFERENT,
                    0, patch.value, actual,
                    (equal ? (value == original ? "Уже установлено: " : "Записано: ") : "BMS сохранила другое значение: ") + actualText));
        }
    }

    /**
     * Copies the patch label so every register-write result is built the same way.
     */
    private static WriteResult result(Patch patch, Outcome outcome, int status, Integer requested, Integer actual, String message) {
        return new WriteResult(patch.label, outcome, status, requested, actual, message);
    }

    /** Parse .fig text and write the resulting patches. */
    public synchronized FigImport importFig(String text, boolean identity, boolean inferred)
            throws IOException {
        // JbdFig.patches() adds entries it cannot turn into patches to skipped; identity and
        // inferred are passed through to it.
        JbdFig.Parsed parsed = JbdFig.parse(text);
        List<String> skipped = new ArrayList<>();
        List<Patch> patches = JbdFig.patches(parsed, identity, inferred, skipped);
        // With no patches, write() is not called, so factory mode is not entered.
        List<WriteResult> results = patches.isEmpty() ? new ArrayList<>() : write(patches);
        return new FigImport(results, skipped, parsed.unknown);
    }

    /** Format the cached registers as .fig text, reading the settings first if
     *  nothing is cached. */
    public synchronized String exportFig() throws IOException {
        // Reads only when the whole cache is empty; any cached register, for example one stored by
        // readApprovalIdentity() or a write, suppresses the walk.
        if (state.registers.isEmpty()) readSettings();
        return JbdFig.format(state);
    }

    /**
     * Bundles the write results with the fig entries that were skipped and the names the parser
     * did not recognise.
     */
    public static final class FigImport {
        public final List<WriteResult> results;
        public final List<String> skipped, unknown;
        FigImport(List<WriteResult> results, List<String> skipped, List<String> unknown) {
            this.results = results; this.skipped = skipped; this.unknown = unknown;
        }
        /**
         * Counts CONFIRMED and ACCEPTED results, as WriteResult.success() defines them.
         */
        public long confirmed() {
            long n = 0;
            for (WriteResult r : results) if (r.success()) n++;
            return n;
        }
    }

    /** Switch the charge and/or discharge MOS through the software lock in
     *  register 0xE1 (bit0 charge, bit1 discharge; a set bit locks). Falls back
     *  to factory mode on 0x81 and to register 0xFB on 0x80. */
    public synchronized WriteResult setMos(Boolean charge, Boolean discharge) throws IOException {
        // At least one switch must be chosen; null means "leave as is".
        if (charge == null && discharge == null)
            throw new IllegalArgumentException("Не выбран ключ MOS");
        // A silent BMS makes this throw before any MOS command is sent.
        JbdState.Basic current = readStatus();
        int lock;
        // A lock remembered from an accepted command wins; reset() clears it.
        if (state.mosLock != null) {
            lock = state.mosLock;
        } else if (current.softwareLock()) {
            // Derive the lock from the currently open FETs.
            lock = ~current.fet & 0x3;
        } else {
            lock = 0;
        }
        // Turning a switch on clears its lock bit and turning it off sets it; example: lock 2 with
        // discharge true and charge null gives 0.
        if (charge != null) lock = charge ? (lock & ~0x1) : (lock | 0x1);
        if (discharge != null) lock = discharge ? (lock & ~0x2) : (lock | 0x2);

        String label = mosLabel(charge, discharge);
        // Two payload bytes: a zero high byte and the lock in the low byte.
        byte[] command = JbdProtocol.write(JbdProtocol.REG_MOS, new byte[]{0, (byte) lock});
        // One try; a lost reply throws JbdException rather than returning a result.
        JbdProtocol.Frame ack = transaction(command, JbdProtocol.REG_MOS, 1);
        // A STATUS_OPERATION refusal is retried once inside factory mode and closed with the plain
        // exit.
        if (!ack.ok() && ack.status == JbdProtocol.STATUS_OPERATION) {
            enterFactory();
            try { ack = transaction(command, JbdProtocol.REG_MOS, 1); }
            finally { exitQuietly(false); }
        }
        // A STATUS_UNKNOWN refusal switches to REG_MOS_V11, one write per switch: first byte 1 for
        // charge or 0 for discharge, second byte 0 to turn on and 1 to turn off. The discharge
        // write is sent only if no charge write was needed or it succeeded.
        if (!ack.ok() && ack.status == JbdProtocol.STATUS_UNKNOWN) {
            JbdProtocol.Frame v11Ack = null;
            if (charge != null) v11Ack = transaction(JbdProtocol.write(JbdProtocol.REG_MOS_V11, new byte[]{1, (byte) (charge ? 0 : 1)}), JbdProtocol.REG_MOS_V11, 1);
            if (discharge != null && (v11Ack == null || v11Ack.ok()))
                v11Ack = transaction(JbdProtocol.write(JbdProtocol.REG_MOS_V11, new byte[]{0, (byte) (discharge ? 0 : 1)}), JbdProtocol.REG_MOS_V11, 1);
            if (v11Ack != null) ack = v11Ack;
        }
        if (!ack.ok())
            return new WriteResult(label, Outcome.REJECTED, ack.status, lock, null,
                    "BMS отклонила команду MOS: " + JbdProtocol.status(ack.status));
        // Remembered so the next call changes only the requested bit instead of deriving the lock
        // from the FETs again.
        state.mosLock = lock;
        // Gives the FETs settleMs to change before the status is read back.
        pause(settleMs);
        // Only a lost or corrupt status read is mapped to UNCONFIRMED; other IOExceptions
        // propagate.
        try { current = readStatus(); }
        catch (JbdException e) {
            return new WriteResult(label, Outcome.UNCONFIRMED, 0, lock, null,
                    "Команда принята, но свежее состояние MOS не получено");
        }
        // Only the switches that were requested are compared with the fresh FET bits.
        List<String> mismatch = new ArrayList<>();
        if (charge != null && current.chargeFet() != charge)
            mismatch.add("заряд " + (current.chargeFet() ? "включён" : "выключен"));
        if (discharge != null && current.dischargeFet() != discharge)
            mismatch.add("разряд " + (current.dischargeFet() ? "включён" : "выключен"));
        if (mismatch.isEmpty())
            return new WriteResult(label, Outcome.CONFIRMED, 0, lock,
                    current.fet & 0x3, "Подтверждено: " + mosText(current));
        // Active protections can explain why a FET differs.
        List<String> reasons = new ArrayList<>(current.protections());
        reasons.remove(JbdState.PROTECTIONS[12]);
        return new WriteResult(label, Outcome.DIFFERENT, 0, lock,
                current.fet & 0x3, "Команда принята, но сейчас " + String.join(", ", mismatch)
                + (reasons.isEmpty() ? "" : " · активна защита: " + String.join(", ", reasons)));
    }

    /**
     * Example: charge true and discharge false give "Включить заряд, выключить разряд"; both null
     * give an empty string.
     */
    static String mosLabel(Boolean charge, Boolean discharge) {
        List<String> result = new ArrayList<>();
        if (charge != null) result.add(charge ? "Включить заряд" : "Выключить заряд");
        if (discharge != null) result.add(discharge ? "включить разряд" : "выключить разряд");
        return String.join(", ", result);
    }

    /**
     * Describes both FET states from a status snapshot for the confirmation message.
     */
    static String mosText(JbdState.Basic basic) {
        return "заряд " + (basic.chargeFet() ? "включён" : "выключен")
                + ", разряд " + (basic.dischargeFet() ? "включён" : "выключен");
    }

    /* ---------- calibrations & test modes ---------- */

    /** Calibrate cell voltages (mV) through register 0xB0 + cell index, then
     *  compare against a fresh cell read. */
    public synchronized List<WriteResult> calibrateCells(Map<Integer, Integer> targetsMv)
            throws IOException {
        // Keys are zero-based cell indexes; every entry is checked before anything is sent, so one
        // bad entry means no write at all.
        for (Map.Entry<Integer, Integer> entry : targetsMv.entrySet()) {
            if (entry.getKey() < 0 || entry.getKey() > 31)
                throw new IllegalArgumentException("Номер ячейки 1…32");
            if (entry.getValue() < 0 || entry.getValue() > 0xFFFF)
                throw new IllegalArgumentException("Напряжение ячейки 0…65,535 В");
        }
        // Cell index 3 is written to register REG_CELL_CAL + 3; the millivolt value is sent
        // unchanged.
        Map<Integer, JbdProtocol.Frame> acks = calibrationSession(targetsMv,
                index -> JbdProtocol.REG_CELL_CAL + index, value -> value);
        // The confirmation read is a diagnostic only; its failure does not turn
        // an accepted write into an error.
        JbdState.Cells current = null;
        // Only a lost or corrupt read is ignored; a null cell snapshot makes accepted cells
        // UNCONFIRMED.
        try { current = readCells(); } catch (JbdException ignored) { }
        List<WriteResult> results = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : targetsMv.entrySet()) {
            int cell = entry.getKey(), requested = entry.getValue();
            String label = "Ячейка " + (cell + 1);
            JbdProtocol.Frame ack = acks.get(cell);
            // A null acknowledgement becomes UNCONFIRMED with TIMEOUT, a refusal becomes REJECTED
            // with the BMS status.
            if (ack == null || !ack.ok()) { results.add(rejected(label, ack, requested)); continue; }
            // A cell beyond the count in the fresh read has nothing to compare against.
            Integer actual = current != null && cell < current.count()
                    ? current.millivolts[cell] : null;
            if (actual == null) {
                results.add(new WriteResult(label, Outcome.UNCONFIRMED, 0, requested, null, "Принято, но свежее напряжение ячейки не получено"));
                continue;
            }
            // Tolerance is 10 mV: requested 3300 with 3308 shown is CONFIRMED, while 3315 is
            // DIFFERENT.
            results.add(new WriteResult(label,
                    Math.abs(actual - requested) <= 10 ? Outcome.CONFIRMED : Outcome.DIFFERENT,
                    0, requested, actual,
                    "BMS показывает " + JbdCatalog.decimal(actual / 1000.0, 3) + " В, введено "
                    + JbdCatalog.decimal(requested / 1000.0, 3) + " В"));
        }
        return results;
    }

    /** Calibrate NTC 1…8 (°C) through register 0xD0 + sensor index, encoded as
     *  tenths of kelvin, then compare against a fresh status read. */
    public synchronized List<WriteResult> calibrateTemperatures(Map<Integer, Double> targetsC)
            throws IOException {
        // Keeps the encoded words in input order so writes follow the caller's order.
        Map<Integer,Integer> words = new LinkedHashMap<>();
        for (Map.Entry<Integer, Double> entry : targetsC.entrySet()) {
            if (entry.getKey() < 0 || entry.getKey() > 7)
                throw new IllegalArgumentException("Номер датчика 1…8");
            // Example: 25.0 °C gives round(250) + 2731 = 2981, and -40.0 °C gives 2331.
            long word = Math.round(entry.getValue() * 10) + 2731;
            // The register holds an unsigned 16-bit word.
            if (word < 0 || word > 0xFFFF)
                throw new IllegalArgumentException("Температура вне диапазона регистра");
            words.put(entry.getKey(), (int) word);
        }
        Map<Integer, JbdProtocol.Frame> acks = calibrationSession(words,
                index -> JbdProtocol.REG_NTC_CAL + index, value -> value);
        JbdState.Basic current = null;
        try { current = readStatus(); } catch (JbdException ignored) { }
        List<WriteResult> results = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : targetsC.entrySet()) {
            int sensor = entry.getKey();
            String label = "Датчик " + (sensor + 1);
            JbdProtocol.Frame ack = acks.get(sensor);
            if (ack == null || !ack.ok()) { results.add(rejected(label, ack, words.get(sensor))); continue; }
            // A sensor index beyond the temperatures in the fresh status has nothing to compare
            // against.
            Double actual = current != null && sensor < current.temperatures.length
                    ? current.temperatures[sensor] : null;
            if (actual == null) {
                results.add(new WriteResult(label, Outcome.UNCONFIRMED, 0, words.get(sensor), null, "Принято, но свежая температура не получена"));
                continue;
            }
            // Accepted within 1 °C; the actual field carries the raw temperature reported in the
            // status, not a rounded Celsius value.
            results.add(new WriteResult(label,
                    Math.abs(actual - entry.getValue()) <= 1 ? Outcome.CONFIRMED : Outcome.DIFFERENT,
                    0, words.get(sensor), current.rawTemperatures[sensor],
                    "BMS показывает " + JbdCatalog.decimal(actual, 1) + " °C, введено "
                    + JbdCatalog.decimal(entry.getValue(), 1) + " °C"));
        }
        return results;
    }

    /** Current calibrations: idle (0xAD), charge (0xAE) and discharge (0xAF).
     *  The value is written in centiamperes and the fresh reading is accepted
     *  within 0.1 A or 2 %, whichever is larger. */
    public synchronized WriteResult calibrateIdleCurrent() throws IOException {
        // Writes 0 and expects the fresh reading to be 0 A within the 0.1 A floor.
        return currentCalibration("Ток покоя", JbdProtocol.REG_IDLE_CURRENT, 0, 0);
    }

    public synchronized WriteResult calibrateChargeCurrent(double amperes) throws IOException {
        // The same value is written and expected back.
        return currentCalibration("Ток заряда", JbdProtocol.REG_CHARGE_CURRENT, amperes, amperes);
    }

    public synchronized WriteResult calibrateDischargeCurrent(double amperes) throws IOException {
        // The magnitude is written; the BMS reports discharge current as negative.
        return currentCalibration("Ток разряда", JbdProtocol.REG_DISCHARGE_CURRENT, Math.abs(amperes), -Math.abs(amperes));
    }

    /**
     * Uses calibrationSession() with a single entry under key 0, so its acknowledgement is read
     * back with get(0).
     */
    private WriteResult currentCalibration(String label, int register,
            double requested, double expected) throws IOException {
        // Example: 5.0 A gives 500 and 655.35 A gives 65535; negative requests cannot come from
        // the public callers, which pass 0 or a magnitude.
        long centiamperes = Math.round(requested * 100);
        if (centiamperes < 0 || centiamperes > 0xFFFF)
            throw new IllegalArgumentException("Ток вне диапазона регистра (0…655,35 А)");
        JbdProtocol.Frame ack = calibrationSession(
                Collections.singletonMap(0, (int) centiamperes), index -> register, index -> index).get(0);
        if (ack == null || !ack.ok()) return rejected(label, ack, (int) centiamperes);
        JbdState.Basic current = null;
        try { current = readStatus(); } catch (JbdException ignored) { }
        if (current == null || current.current == null) return new WriteResult(label, Outcome.UNCONFIRMED, 0, (int) centiamperes, null, "Принято, но свежий ток не получен");
        // Example tolerances: expected 20 A allows 0.4 A, and expected 2 A allows 0.1 A because 2
        // % would be only 0.04 A.
        boolean confirmed = Math.abs(current.current - expected)
                <= Math.max(0.1, Math.abs(expected) * 0.02);
        return new WriteResult(label,
                confirmed ? Outcome.CONFIRMED : Outcome.DIFFERENT, 0, (int) centiamperes,
                (int) Math.round(current.current * 100),
                "BMS показывает " + JbdCatalog.decimal(current.current, 2)
                + " А, ожидалось " + JbdCatalog.decimal(expected, 2) + " А");
    }

    /** Write the 0xE0 remaining-capacity field, then verify it with 0x03. */
    public synchronized WriteResult setRemainingCapacity(double ah) throws IOException {
        // The flag switches the raw unit: 50 Ah gives raw 500 with it set and 5000 without.
        double unit = state.capacityUnit100() ? 10 : 1;
        long raw = Math.round(ah * 100 / unit);
        if (raw < 0 || raw > 0xFFFF)
            throw new IllegalArgumentException("Ёмкость вне диапазона регистра");
        JbdProtocol.Frame ack = calibrationSession(
                Collections.singletonMap(0, (int) raw), index -> JbdProtocol.REG_REMAINING, index -> index).get(0);
        if (ack == null || !ack.ok()) return rejected("Остаток ёмкости", ack, (int) raw);
        JbdState.Basic current = null;
        try { current = readStatus(); } catch (JbdException ignored) { }
        if (current == null || current.remainingAh == null)
            return new WriteResult("Остаток ёмкости", Outcome.UNCONFIRMED, 0, (int) raw, null, "Принято, но свежий остаток не получен");
        // Tolerance is the larger of 0.05 Ah and 1 %; for 50 Ah that is 0.5 Ah.
        boolean confirmed = Math.abs(current.remainingAh - ah) <= Math.max(0.05, ah * 0.01);
        return new WriteResult("Остаток ёмкости", confirmed ? Outcome.CONFIRMED : Outcome.DIFFERENT, 0, (int) raw,
                (int) Math.round(current.remainingAh * 100 / unit),
                "BMS показывает " + JbdCatalog.decimal(current.remainingAh, 2) + " А·ч");
    }

    /** Write each entry in one factory session: the key maps to a register and
     *  the value to the written word. The session ends with the saving exit. */
    private Map<Integer, JbdProtocol.Frame> calibrationSession(Map<Integer, Integer> words,
            IntUnaryOperator register, IntUnaryOperator encoding)
            throws IOException {
        // Keyed by the caller's key; a null value means safe() got no usable reply for that entry.
        Map<Integer, JbdProtocol.Frame> acknowledgements = new LinkedHashMap<>();
        // If entering fails, the exception propagates and nothing is written.
        enterFactory();
        try {
            for (Map.Entry<Integer, Integer> entry : words.entrySet()) {
                int registerNumber = register.applyAsInt(entry.getKey());
                // The key maps to the register number, and the value, passed through encoding,
                // becomes the 16-bit word.
                acknowledgements.put(entry.getKey(), safe(JbdProtocol.write(registerNumber,
                        JbdProtocol.u16(encoding.applyAsInt(entry.getValue()))), registerNumber));
            }
        } finally { exitQuietly(true); }
        return acknowledgements;
    }

    /**
     * Shared mapping for calibration and test acknowledgements: null means no reply, otherwise the
     * BMS refused.
     */
    private static WriteResult rejected(String label, JbdProtocol.Frame ack, Integer requested) {
        return ack == null
                ? new WriteResult(label, Outcome.UNCONFIRMED, JbdException.TIMEOUT, requested, null, "Нет ответа BMS")
                : new WriteResult(label, Outcome.REJECTED, ack.status, requested, null, "BMS отклонила: " + JbdProtocol.status(ack.status));
    }

    /** Send one control command through register 0x0A. */
    public synchronized WriteResult control(JbdCatalog.Command command) throws IOException {
        // Refresh the status first; a failed refresh does not block the command.
        try { readStatus(); } catch (JbdException ignored) { }
        // One try; a lost reply throws JbdException instead of returning a result.
        JbdProtocol.Frame frame = transaction(JbdProtocol.write(JbdProtocol.REG_CONTROL, JbdProtocol.u16(command.code)), JbdProtocol.REG_CONTROL, 1);
        if (!frame.ok())
            return new WriteResult(command.title, Outcome.REJECTED, frame.status, command.code, null,
                    frame.status == JbdProtocol.STATUS_UNKNOWN
                            ? "Эта прошивка BMS не поддерживает команду" : JbdProtocol.status(frame.status));
        // Drops the cached protection history so stale counts are not shown after clearing.
        if (command.id.equals("clear_history")) state.errors = null;
        // ACCEPTED only means the BMS acknowledged; the effect is not read back.
        return new WriteResult(command.title, Outcome.ACCEPTED, 0, command.code, null, "Команда принята BMS");
    }

    /** Factory balance test: 1 odd cells, 2 even cells, 3 all cells closed; the
     *  test ends with the factory exit in balanceTestStop(). */
    public synchronized WriteResult balanceTest(int mode) throws IOException {
        // Only modes 1 to 3 are sent.
        if (mode < 1 || mode > 3)
            throw new IllegalArgumentException("Режим теста: 1 нечётные, 2 чётные, 3 все закрыты");
        // On success factory mode is left open on purpose; balanceTestStop() closes it.
        enterFactory();
        JbdProtocol.Frame ack = safe(JbdProtocol.write(JbdProtocol.REG_BALANCE_TEST, JbdProtocol.u16(mode)), JbdProtocol.REG_BALANCE_TEST);
        // A failed start closes factory mode at once with the plain exit.
        if (ack == null || !ack.ok()) { exitQuietly(false); return rejected("Тест балансировки", ack, mode); }
        return new WriteResult("Тест балансировки", Outcome.ACCEPTED, 0, mode, null,
                "Тест запущен. Завершите его кнопкой «Остановить тест».");
    }

    public synchronized WriteResult balanceTestStop() throws IOException {
        // When the flag says no session is open, for example after reset(), factory mode is
        // entered first so the exit has a session to close; that entry can throw.
        if (!factory) enterFactory();
        // Plain exit with the saving exit as fallback; a false result is reported as UNCONFIRMED
        // rather than thrown.
        boolean exited = exitQuietly(false);
        return new WriteResult("Тест балансировки", exited ? Outcome.ACCEPTED : Outcome.UNCONFIRMED,
                0, null, null,
                exited ? "Тест остановлен" : "BMS не подтвердила выход из заводского режима");
    }

    /* ---------- password & hidden settings ---------- */

    /** Send a password to the BMS and save it only after the BMS accepts it. */
    public synchronized WriteResult usePassword(String password) throws IOException {
        // The secret flag masks the payload in the log; the password is saved only after the BMS
        // accepts it.
        JbdProtocol.Frame ack = transaction(passwordFrame(password), JbdProtocol.REG_USE_PASSWORD, attempts, true);
        if (ack.ok() && passwords != null) passwords.save(password);
        return ack.ok()
                ? new WriteResult("Пароль BMS", Outcome.ACCEPTED, 0, null, null, "Пароль принят")
                : new WriteResult("Пароль BMS", Outcome.REJECTED, ack.status, null, null, JbdProtocol.status(ack.status));
    }

    /** Send the current and the replacement password; the replacement is saved
     *  only after the BMS acknowledges the command. */
    public synchronized WriteResult changePassword(String current, String replacement)
            throws IOException {
        // Payload layout: byte 0 is 12, bytes 1 to 6 hold the current password and bytes 7 to 12
        // the replacement; exactly six bytes are copied from each encoded password.
        byte[] old = JbdProtocol.password(current);
        byte[] next = JbdProtocol.password(replacement);
        byte[] payload = new byte[13];
        payload[0] = 12;
        System.arraycopy(old, 0, payload, 1, 6);
        System.arraycopy(next, 0, payload, 7, 6);
        // One try with the payload masked in the log; a lost reply throws.
        JbdProtocol.Frame ack = transaction(JbdProtocol.write(JbdProtocol.REG_SET_PASSWORD, payload), JbdProtocol.REG_SET_PASSWORD, 1, true);
        if (ack.ok() && passwords != null) passwords.save(replacement);
        return ack.ok()
                ? new WriteResult("Пароль BMS", Outcome.ACCEPTED, 0, null, null,
                "Новый пароль принят BMS")
                : new WriteResult("Пароль BMS", Outcome.REJECTED, ack.status, null, null,
                JbdProtocol.status(ack.status));
    }

    /** Clear the BMS password and the saved copy. */
    public synchronized WriteResult clearPassword() throws IOException {
        // Uses the configured number of tries; on acceptance the saved copy becomes an empty
        // string, which enterFactory() will not try because it is not six characters long.
        JbdProtocol.Frame ack = transaction(JbdProtocol.write(JbdProtocol.REG_CLEAR_PASSWORD, JbdProtocol.lengthPrefixed(JbdProtocol.CLEAR_PASSWORD)), JbdProtocol.REG_CLEAR_PASSWORD, attempts);
        if (ack.ok()) {
            state.passwordCleared = true;
            if (passwords != null) passwords.save("");
        }
        return ack.ok()
                ? new WriteResult("Пароль BMS", Outcome.ACCEPTED, 0, null, null, "Пароль BMS сброшен")
                : new WriteResult("Пароль BMS", Outcome.REJECTED, ack.status, null, null, JbdProtocol.status(ack.status));
    }

    /** Rename the Bluetooth module; success is signalled by BLE_RENAME_ACK
     *  somewhere in the received bytes. */
    public synchronized WriteResult renameBluetooth(String name) throws IOException {
        // Bypasses transaction() and the frame assembler, because the acknowledgement is searched
        // for in the raw received bytes.
        byte[] packet = JbdProtocol.bleRename(name);
        drain();
        log("TX BLE " + JbdProtocol.hex(packet));
        link.write(packet);
        // Chunks are accumulated so an acknowledgement split across two reads is still found.
        byte[] received = new byte[0];
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Math.max keeps a positive timeout when the deadline is about to pass.
            byte[] bytes = next(Math.max(1, deadline - System.currentTimeMillis()));
            // A null chunk ends the wait early, even before the deadline.
            if (bytes == null) break;
            log("RX BLE " + JbdProtocol.hex(bytes));
            byte[] merged = Arrays.copyOf(received, received.length + bytes.length);
            System.arraycopy(bytes, 0, merged, received.length, bytes.length);
            received = merged;
            if (indexOf(received, JbdProtocol.BLE_RENAME_ACK) >= 0)
                return new WriteResult("Имя Bluetooth", Outcome.ACCEPTED, 0, null, null,
                        "Модуль принял имя «" + name + "». Оно появится после переподключения.");
        }
        return new WriteResult("Имя Bluetooth", Outcome.UNCONFIRMED, JbdException.TIMEOUT, null, null,
                "Модуль Bluetooth не подтвердил новое имя");
    }

    /* ---------- factory session ---------- */

    private void enterFactory() throws IOException {
        // The same enter frame is reused for every retry below.
        byte[] enter = JbdProtocol.write(JbdProtocol.REG_FACTORY, JbdProtocol.FACTORY_ENTER);
        JbdProtocol.Frame ack = transaction(enter, JbdProtocol.REG_FACTORY, attempts);
        if (!ack.ok()) {
            // A refused entry tries the saved password next, but only when one is available.
            String saved = passwords == null ? null : passwords.get();
            // Only a six-character saved password is tried.
            if (saved != null && saved.length() == 6) {
                // One try, masked in the log; its outcome is only logged, and the entry is retried
                // either way.
                JbdProtocol.Frame loggedIn = transaction(passwordFrame(saved), JbdProtocol.REG_USE_PASSWORD, 1, true);
                log("Пароль BMS: " + (loggedIn.ok() ? "принят" : JbdProtocol.status(loggedIn.status)));
                ack = transaction(enter, JbdProtocol.REG_FACTORY, attempts);
            }
        }
        // Last resort: clear the BMS password and retry.
        if (!ack.ok() && autoClearPassword
                && transaction(JbdProtocol.write(JbdProtocol.REG_CLEAR_PASSWORD, JbdProtocol.lengthPrefixed(JbdProtocol.CLEAR_PASSWORD)), JbdProtocol.REG_CLEAR_PASSWORD, 1).ok()) {
            state.passwordCleared = true;
            log("Пароль BMS сброшен для входа в заводской режим (как в Overkill)");
            ack = transaction(enter, JbdProtocol.REG_FACTORY, attempts);
        }
        // A final refusal throws with the BMS status, and the factory flag stays false.
        if (!ack.ok())
            throw new JbdException(ack.status, "BMS не открыла заводской режим: " + JbdProtocol.status(ack.status));
        factory = true;
    }

    /** Leave factory mode. Unless saving is requested the plain exit is tried
     *  first; the saving exit follows if needed. Returns whether the BMS
     *  confirmed the exit; never throws. */
    private boolean exitQuietly(boolean save) {
        // Only a refused plain exit falls through to the saving exit; a lost or corrupt plain exit
        // lands in the catch and returns false.
        try {
            if (!save && transaction(JbdProtocol.write(JbdProtocol.REG_FACTORY_EXIT, JbdProtocol.FACTORY_EXIT_PLAIN), JbdProtocol.REG_FACTORY_EXIT, attempts).ok()) {
                factory = false;
                return true;
            }
            JbdProtocol.Frame ack = transaction(JbdProtocol.write(JbdProtocol.REG_FACTORY_EXIT, JbdProtocol.FACTORY_EXIT_SAVE), JbdProtocol.REG_FACTORY_EXIT, attempts);
            if (ack.ok()) {
                factory = false;
                // A saving exit drops the cached protection history, so it is read again later.
                if (state.errors != null) state.errors = null;
                return true;
            }
            log("Выход из заводского режима: " + JbdProtocol.status(ack.status));
            return false;
        } catch (IOException e) {
            log("Выход из заводского режима: " + e.getMessage());
            return false;
        }
    }

    private JbdProtocol.Frame transaction(byte[] frame, int register, int tries) throws IOException {
        return transaction(frame, register, tries, false);
    }

    /**
     * Each try drains stale bytes, resets the assembler, sends the frame and reads until the
     * deadline. It returns the first reply for this register that is checksum-valid or empty,
     * including refused replies, which callers check with ok(). After the last try it throws
     * CORRUPT if any try saw corruption, otherwise TIMEOUT.
     */
    private JbdProtocol.Frame transaction(byte[] frame, int register, int tries, boolean secret) throws IOException {
        boolean sawCorruption = false;
        // A tries value of 0 or less still gives one try.
        for (int i = 0; i < Math.max(1, tries); i++) {
            drain();
            assembler.reset();
            // The corrupt counter is compared with its value at the start of this try, so only
            // corruption seen during this exchange counts.
            int corruptBefore = assembler.corrupt;
            log("TX " + (secret
                    ? String.format(Locale.ROOT, "DD 5A %02X [пароль скрыт]", register)
                    : JbdProtocol.hex(frame)));
            link.write(frame);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                byte[] bytes = next(remaining);
                if (bytes == null) break;
                log("RX " + JbdProtocol.hex(bytes));
                for (JbdProtocol.Frame reply : assembler.push(bytes)) {
                    // Replies for other registers, such as late answers to earlier commands, are
                    // skipped.
                    if (reply.register != register) continue;
                    if (reply.checksumOk || reply.data.length == 0) return reply;   // an empty reply is accepted without a valid checksum
                    sawCorruption = true;   // our register, broken checksum: keep waiting for a clean repeat
                }
                // Corruption the assembler counted without producing a frame also marks the
                // exchange as corrupt.
                if (assembler.corrupt > corruptBefore) sawCorruption = true;
            }
        }
        throw new JbdException(sawCorruption ? JbdException.CORRUPT : JbdException.TIMEOUT,
                String.format(Locale.ROOT, sawCorruption
                        ? "Повреждённый ответ BMS на команду 0x%02X"
                        : "Нет ответа BMS на команду 0x%02X", register));
    }

    /** Returns null instead of throwing on a missing or corrupted reply. */
    private JbdProtocol.Frame safe(byte[] frame, int register) throws IOException {
        // Only JbdException becomes null; link failures and interrupts still propagate.
        try { return transaction(frame, register, attempts); }
        catch (JbdException e) { return null; }
    }

    /**
     * Turns a refused reply into a JbdException that carries the BMS status and a label for the
     * user.
     */
    private static JbdProtocol.Frame require(JbdProtocol.Frame frame, String label) throws JbdException {
        if (!frame.ok()) throw new JbdException(frame.status, label + ": " + JbdProtocol.status(frame.status));
        return frame;
    }

    /**
     * Payload layout: byte 0 is 6, followed by the six password bytes.
     */
    private byte[] passwordFrame(String password) {
        byte[] six = JbdProtocol.password(password);
        byte[] payload = new byte[7];
        payload[0] = 6;
        System.arraycopy(six, 0, payload, 1, 6);
        return JbdProtocol.write(JbdProtocol.REG_USE_PASSWORD, payload);
    }

    /**
     * Discards up to 64 pending chunks with a zero timeout, so a link that keeps sending cannot
     * block the next exchange.
     */
    private void drain() throws IOException {
        for (int i = 0; i < 64; i++) {
            byte[] bytes = next(0);
            if (bytes == null) return;
            log("RX (старое) " + JbdProtocol.hex(bytes));
        }
    }

    /**
     * Restores the interrupt flag and reports the interruption as InterruptedIOException, so
     * callers only deal with IOException.
     */
    private byte[] next(long timeout) throws IOException {
        try { return link.read(timeout); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Обмен с BMS прерван");
        }
    }

    /**
     * Same interrupt handling as next(), used for the MOS settle delay.
     */
    private static void pause(long millis) throws IOException {
        try { Thread.sleep(millis); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Обмен с BMS прерван");
        }
    }

    private void log(String message) {
        // The volatile field is read once, so a concurrent setLogger(null) cannot cause a failure
        // between the check and the call.
        Logger current = logger;
        if (current != null) current.log("BMS " + message);
    }

    /**
     * Plain forward search. Example: {1,2,3,4} with pattern {3,4} gives 2; an array shorter than
     * the pattern gives -1; an empty pattern gives 0.
     */
    static int indexOf(byte[] bytes, byte[] pattern) {
        outer:
        for (int start = 0; start + pattern.length <= bytes.length; start++) {
            for (int i = 0; i < pattern.length; i++) {
                if (bytes[start + i] != pattern[i]) continue outer;
            }
            return start;
        }
        return -1;
    }

    /* ---------- write grouping patches ---------- */

    /** One field change inside a register word; the shift is derived from the
     *  mask. The optional {@code text} form rewrites an entire textual register. */
    public static final class Patch {
        /**
         * value is stored unshifted; apply() moves it into place under mask.
         */
        public final int register, mask, value;
        public final byte[] text;
        public final String label;
        /**
         * Null for patches built with field() or text(); writeRegister() then reports the
         * read-back field as a plain number.
         */
        final JbdCatalog.Setting setting;

        Patch(int register, int mask, int value, byte[] text, String label,
                JbdCatalog.Setting setting) {
            this.register = register; this.mask = mask; this.value = value;
            this.text = text; this.label = label; this.setting = setting;
        }

        public static Patch field(int register, int mask, int value, String label) {
            return new Patch(register, mask, value, null, label, null);
        }

        public static Patch text(int register, byte[] value, String label) {
            return new Patch(register, 0, 0, value, label, null);
        }

        /**
         * For mask 0x0030 this is 4.
         */
        int shift() { return Integer.numberOfTrailingZeros(mask); }

        /**
         * Example: word 0x0103, mask 0x0030, value 2 gives (0x0103 & 0xFFCF) | 0x0020 = 0x0123.
         * Bits of the shifted value outside the mask are dropped, so value 5 under mask 0x0030
         * contributes only 0x0010.
         */
        int apply(int word) {
            int shifted = value << shift();
            return (word & ~mask & 0xFFFF) | (shifted & mask);
        }
    }

    /**
     * CONFIRMED means the read-back matched, DIFFERENT that it differed, REJECTED that the BMS
     * refused, UNCONFIRMED that the reply or read-back was missing, and ACCEPTED that the BMS
     * acknowledged without a read-back check.
     */
    public enum Outcome { CONFIRMED, DIFFERENT, REJECTED, UNCONFIRMED, ACCEPTED }

    /**
     * status is 0 unless the BMS refused or the reply was lost; requested and actual are in raw
     * register units and may be null.
     */
    public static final class WriteResult {
        public final String label;
        public final Outcome outcome;
        public final int status;
        public final Integer requested, actual;
        public final String message;
        public WriteResult(String label, Outcome outcome, int status, Integer requested, Integer actual, String message) {
            this.label = label; this.outcome = outcome; this.status = status;
            this.requested = requested; this.actual = actual; this.message = message;
        }
        public boolean success() {
            // Counts ACCEPTED as success even though nothing was read back.
            return outcome == Outcome.CONFIRMED || outcome == Outcome.ACCEPTED;
        }
        @Override public String toString() {
            return label + ": " + outcome + " — " + message;
        }
    }
}
