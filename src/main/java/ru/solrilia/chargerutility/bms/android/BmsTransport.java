/*
 * Adds a readiness query and an explicit disconnect to the driver's link.
 */
package ru.solrilia.chargerutility.bms.android;

import ru.solrilia.chargerutility.bms.JbdDriver;

/** BMS link that can report readiness and be disconnected. */
public interface BmsTransport extends JbdDriver.Link {
  boolean ready();

  void disconnect();

  /** Switches to the next candidate channel; false when there is none. */
  default boolean nextChannel() throws java.io.IOException { return false; }
}
