/*
 * Holds the parsed fields of one log record, which writePcapFile uses to filter records and stamp
 * their time. Only LogCode, RecordLength, Interface, Identifier and the two timestamp fields are
 * filled in by the parser.
 */
package com.garvolin.pcap;

public class PcapRecHeader
{
    /**
     * No code here sets this flag to true.
     */
    public boolean ByteSwapRequired = false;
    public int MagicNumber = -1;
    public int VersionMajor = -1;
    public int VersionMinor = -1;
    public int Version = -1;
    public int Network = 0;
    public int LogCode = -1;
    public int RecordLength = -1;
    public long TimeStampSeconds = 0L;
    public long TimeStampMicroSeconds = 0L;
    public int Identifier = -1;
    /**
     * Set from a single signed byte by the parser, so it ranges from -128 to 127.
     */
    public int Interface = 0;

    public PcapRecHeader()
    {
        ByteSwapRequired = false;
        MagicNumber = 0xa1b2c3d4;
        VersionMajor = 2;
        VersionMinor = 4;
        Network = 0x00000001;
        // Leaving RecordLength at -1 makes a default header stop the record scan in writePcapFile.
        LogCode = -1;
        Version = -1;
        RecordLength = -1;
        TimeStampSeconds = 0L;
        TimeStampMicroSeconds = 0L;
    }
}
