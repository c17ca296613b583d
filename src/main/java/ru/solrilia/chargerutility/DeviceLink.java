/*
 * Contract for a connection: readiness check, packet size, and throwing send.
 */
package ru.solrilia.chargerutility;

public interface DeviceLink {
    boolean ready();

    int packetSize();

    void send(byte[] data, int packetSize, int pauseMs) throws Exception;
}
