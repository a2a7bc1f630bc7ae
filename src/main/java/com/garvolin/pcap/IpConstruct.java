package com.garvolin.pcap;

/**
 * Joins the segments that 0x11EB records carry into whole IP packets. Bytes 24-25 of a record
 * hold the packet's id, 26-27 the segment number and 28 on the segment's bytes.
 */
public class IpConstruct
{
    private IpUtils ipUtils;

    public IpConstruct(IpUtils ipUtils)
    {
        this.ipUtils = ipUtils;
    }

    /**
     * Keeps this record's segment and gives the whole packet once its segments hold as many bytes
     * as its header says, or null while they don't. A record shorter than 28 bytes gives null, and
     * a payload that is no IPv4 or IPv6 packet is dropped.
     */
    public byte[] buildIpPacket(byte[] record)
    {
        if (record.length < 28)
            return null;

        int id = ProcessLogFile.GetIntFromBytes(record[25], record[24]);
        int segment = ProcessLogFile.GetIntFromBytes(record[27], record[26]);

        ProtocolStructure protocolStructure = ipUtils.getProtocolStructure();
        protocolStructure.appendDplPayload(id, segment, ProcessLogFile.GetSubPayload(record, 28, record.length - 28));

        byte[] payload = protocolStructure.getDplIntegratedPayload(id);
        int length = ipUtils.getIpPacketLength(payload);

        if (length == 0)
        {
            protocolStructure.RemoveDplPayload(id);
            return null;
        }

        if (length < 0 || payload.length < length)
            return null;

        protocolStructure.RemoveDplPayload(id);
        return ProcessLogFile.GetSubPayload(payload, 0, length);
    }
}
