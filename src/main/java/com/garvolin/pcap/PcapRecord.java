/*
 * Pairs a parsed log header with the raw bytes of its record.
 */
package com.garvolin.pcap;

public class PcapRecord {

    public PcapRecHeader Header;
    public byte[] Record;

    public PcapRecord(PcapRecHeader header, byte[] record) {
        Header = header;
        Record = record;
    }
}
