/*
 * Tests ProcessLogFile's record parsing and byte helpers and ProtocolStructure's per-id segment
 * store directly, reusing PcapUtilsTest's record and packet builders.
 */
package com.garvolin.pcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProcessLogFileTest {

    @Test
    public void extractBasicInfoReadsTheRecord() {
        byte[] record = PcapUtilsTest.record(7, 0x1234, 0, 80001, PcapUtilsTest.packet(4, 20));
        record[5] = 0x04; // one step of 31250 ns
        byte[] dlf = new byte[record.length + 3];
        // Three leading bytes show that ExtractBasicInfo reads from the offset it is given.
        System.arraycopy(record, 0, dlf, 3, record.length);

        PcapRecord read = ProcessLogFile.ExtractBasicInfo(dlf, 3);

        assertEquals(0x11EB, read.Header.LogCode);
        assertEquals(48, read.Header.RecordLength);
        assertEquals(7, read.Header.Interface);
        assertEquals(0x1234, read.Header.Identifier);
        // 80001 ticks are 100001 ms
        assertEquals(PcapUtilsTest.EPOCH_SECONDS + 100, read.Header.TimeStampSeconds);
        // The 1 ms past the 100 s gives 1000 microseconds, and byte 5's 31250 ns step adds 31.
        assertEquals(1031, read.Header.TimeStampMicroSeconds);
        assertArrayEquals(record, read.Record);

        PcapRecord other = ProcessLogFile.ExtractBasicInfo(PcapUtilsTest.otherCode(), 0);
        assertEquals(0x1110, other.Header.LogCode);
        assertEquals(48, other.Header.RecordLength);
        // A record with another log code keeps its header fields but gets no record bytes.
        assertEquals(0, other.Record.length);

        PcapRecord cut = ProcessLogFile.ExtractBasicInfo(Arrays.copyOf(record, 47), 0);
        // One byte short of the stated 48 gives a length of -1.
        assertEquals(-1, cut.Header.RecordLength);
    }

    @Test
    public void uintFrom4BytesStaysPositive() {
        // The first argument is the high byte, giving 0xFF000102, which is above int's maximum yet
        // comes back positive as a long.
        assertEquals(4278190338L, ProcessLogFile.GetUintFrom4Bytes((byte) 0xFF, (byte) 0, (byte) 1, (byte) 2));
    }

    @Test
    public void protocolStructureKeepsSegmentsById() {
        ProtocolStructure structure = new ProtocolStructure();
        structure.appendDplPayload(1, 2, new byte[]{3});
        structure.appendDplPayload(1, 3, new byte[]{4});
        structure.appendDplPayload(2, 0, new byte[]{9});

        // Segments 2 and 3 of id 1 join in that order while id 2 stays apart.
        assertArrayEquals(new byte[]{3, 4}, structure.getDplIntegratedPayload(1));
        structure.RemoveDplPayload(1);
        // A removed or never-seen id gives an empty array.
        assertArrayEquals(new byte[0], structure.getDplIntegratedPayload(1));
        assertArrayEquals(new byte[]{9}, structure.getDplIntegratedPayload(2));
        assertArrayEquals(new byte[0], structure.getDplIntegratedPayload(7));
    }
}
