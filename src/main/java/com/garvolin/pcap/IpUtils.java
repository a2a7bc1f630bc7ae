package com.garvolin.pcap;

/**
 * One shared instance keeps the segments of every packet, so that segments in separate records
 * meet though writePcapFile makes a new IpConstruct for each record.
 */
public class IpUtils
{
    private static IpUtils instance = null;

    private ProtocolStructure protocolStructure = new ProtocolStructure();

    public static synchronized IpUtils getInstance()
    {
        if (instance == null)
            instance = new IpUtils();

        return instance;
    }

    public ProtocolStructure getProtocolStructure()
    {
        return protocolStructure;
    }

    /**
     * Reads the length of the IP packet that starts the payload from its header: the total length
     * for IPv4, 40 plus the payload length for IPv6. Gives -1 while too few bytes are there to read
     * it, and 0 for a version that is neither 4 nor 6.
     */
    public int getIpPacketLength(byte[] payload)
    {
        if (payload.length == 0)
            return -1;

        int version = ProcessLogFile.GetIntFromFirstHalfByte(payload[0]);

        if (version == 4)
            return payload.length < 4 ? -1 : ProcessLogFile.GetIntFromBytes(payload[2], payload[3]);

        if (version == 6)
            return payload.length < 6 ? -1 : 40 + ProcessLogFile.GetIntFromBytes(payload[4], payload[5]);

        return 0;
    }
}
