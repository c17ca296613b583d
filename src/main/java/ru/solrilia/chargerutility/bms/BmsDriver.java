package ru.solrilia.chargerutility.bms;

import java.io.IOException;

/** Общий контракт чтения BMS. Реализация знает свой протокол и сама
 *  отдает снимки {@link JbdState}. */
public interface BmsDriver {
    /**
     * Implementations may override this; without an override a BMS is polled every 250 ms.
     */
    default long pollIntervalMs() {
        return 250L;
    }

    void setLogger(JbdDriver.Logger logger);

    JbdState state();

    JbdState.Basic readStatus() throws IOException;

    String readDevice() throws IOException;

    String readApprovalIdentity() throws IOException;

    JbdState.Cells readCells() throws IOException;
}
