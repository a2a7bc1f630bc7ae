/*
 * Builds DLF inputs by hand from 0x11EB records that wrap made-up IP packets, runs
 * PcapUtils.writePcapFile on them, and compares each output byte for byte with a pcap file built
 * from the expected packets and seconds. The builders are static so that ProcessLogFileTest can
 * reuse them. JUnit gives each test a fresh TemporaryFolder, so output names and the count of
 * files in the folder can be checked.
 */
package com.garvolin.pcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcapUtilsTest {

    /** 800 ticks are one second past 1980-01-06, the log's epoch. */
    static final int ONE_SECOND = 800;
    /**
     * Unix seconds at the log's epoch, so an expected timestamp is this plus the whole seconds of
     * the ticks: 2 * ONE_SECOND gives EPOCH_SECONDS + 2.
     */
    static final long EPOCH_SECONDS = 315964800L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 0x11EB record in the README's layout, its little-endian fields written by hand. */
    static byte[] record(int iface, int id, int segment, long ticks, byte[] payload) {
        // The 28-byte header comes first, so the stored length is 28 plus the payload, e.g. 48 for
        // a 20-byte packet; segment must stay below 256 because only its low byte goes to byte 26.
        byte[] r = new byte[28 + payload.length];
        r[0] = (byte) r.length;
        r[1] = (byte) (r.length >> 8);
        r[2] = (byte) 0xEB;
        r[3] = (byte) 0x11;
        for (int b = 0; b < 6; b++) {
            // The tick count fills bytes 6 to 11, lowest byte first, and byte 5 stays zero.
            r[6 + b] = (byte) (ticks >> (8 * b));
        }
        r[14] = (byte) iface;
        r[24] = (byte) id;
        r[25] = (byte) (id >> 8);
        r[26] = (byte) segment;
        System.arraycopy(payload, 0, r, 28, payload.length);
        return r;
    }

    /** An IP packet of the given version whose header says it is length bytes long. */
    static byte[] packet(int version, int length) {
        byte[] p = new byte[length];
        for (int b = 0; b < length; b++) {
            p[b] = (byte) (b * 7);
        }
        // Set after the fill so that the version lands in the high nibble that IpUtils reads
        // first.
        p[0] = (byte) (version << 4);
        // IPv6 counts only what follows its 40-byte header, so packet(6, 48) stores 8 and IpUtils
        // adds the 40 back; IPv4 stores the whole length.
        int field = version == 6 ? length - 40 : length;
        p[version == 6 ? 4 : 2] = (byte) (field >> 8);
        p[version == 6 ? 5 : 3] = (byte) field;
        return p;
    }

    String dlf(byte[]... records) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : records) {
            out.write(r);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    /** The pcap global header, then each packet with its record header of the given seconds. */
    static byte[] pcap(long[] seconds, byte[]... packets) {
        ByteBuffer b = ByteBuffer.allocate(1000);
        // ByteBuffer writes big-endian, so the magic comes first in that order, then version 2.4,
        // zero zone and accuracy, snap length 65535 and link type 12.
        b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(12);
        for (int p = 0; p < packets.length; p++) {
            // Microseconds are 0 because every timestamp in these tests is a whole multiple of
            // ONE_SECOND; both lengths are the packet size.
            b.putInt((int) seconds[p]).putInt(0).putInt(packets[p].length).putInt(packets[p].length).put(packets[p]);
        }
        // Only the written bytes are kept, so the 1000-byte buffer must hold all expected packets.
        return Arrays.copyOf(b.array(), b.position());
    }

    static byte[] otherCode() {
        byte[] other = record(5, 100, 0, ONE_SECOND, packet(4, 20));
        // Byte 2 is the low byte of the log code, so this record carries 0x1110, and although its
        // interface 5 and whole IPv4 packet would otherwise be accepted, no expected output holds
        // it.
        other[2] = (byte) 0x10;
        return other;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void singleModesKeepOnlyTheirRange() throws Exception {
        byte[] rm = packet(4, 20), um = packet(4, 24), clat = packet(6, 48);
        // Each test uses its own ids because the single IpUtils instance keeps unfinished segments
        // for the whole run.
        String in = dlf(otherCode(), record(5, 101, 0, ONE_SECOND, rm),
                record(40, 102, 0, 2 * ONE_SECOND, um), record(65, 103, 0, 3 * ONE_SECOND, clat));
        Object[][] modes = {
                {PcapUtils.PcapGenOptions.SINGLE_PCAP_RM_INTERFACE, 1, rm},
                {PcapUtils.PcapGenOptions.SINGLE_PCAP_UM_INTERFACE, 2, um},
                {PcapUtils.PcapGenOptions.SINGLE_PCAP_CLAT_INTERFACE, 3, clat}};
        for (Object[] mode : modes) {
            File out = new File(folder.getRoot(), mode[0] + ".pcap");
            assertTrue(PcapUtils.writePcapFile(in, out.getPath(), (PcapUtils.PcapGenOptions) mode[0]));
            long seconds = EPOCH_SECONDS + (Integer) mode[1];
            assertArrayEquals(mode[0].toString(), pcap(new long[]{seconds}, (byte[]) mode[2]), read(out));
        }
    }

    @Test
    public void multiModeWritesOneFilePerInterface() throws Exception {
        byte[] first = packet(4, 20), second = packet(6, 40), other = packet(4, 30);
        String in = dlf(record(5, 201, 0, ONE_SECOND, first), record(40, 202, 0, ONE_SECOND, other),
                record(5, 203, 0, 2 * ONE_SECOND, second));
        File out = new File(folder.getRoot(), "out.pcap");

        assertTrue(PcapUtils.writePcapFile(in, out.getPath(), PcapUtils.PcapGenOptions.MULTI_PCAP_ALL_IFACES));

        // Interface 5's two packets share one file in record order, while interface 40 gets a file
        // of its own.
        assertArrayEquals(pcap(new long[]{EPOCH_SECONDS + 1, EPOCH_SECONDS + 2}, first, second),
                read(new File(folder.getRoot(), "out_interface_5.pcap")));
        assertArrayEquals(pcap(new long[]{EPOCH_SECONDS + 1}, other),
                read(new File(folder.getRoot(), "out_interface_40.pcap")));
        // Three entries show that out.pcap itself is not written in this mode, only the files
        // named from its stem.
        assertEquals("the input and two pcap files", 3, folder.getRoot().list().length);

        String noDot = new File(folder.getRoot(), "out").getPath();
        // An output path without a dot makes the call return false.
        assertFalse(PcapUtils.writePcapFile(in, noDot, PcapUtils.PcapGenOptions.MULTI_PCAP_ALL_IFACES));
    }

    @Test
    public void segmentsJoinIntoWholePackets() throws Exception {
        byte[] ipv4 = packet(4, 40), ipv6 = packet(6, 48);
        // Id 301 is split into 30 and 10 bytes around a whole IPv6 packet under id 302, so the
        // first part waits until 30 reaches the 40 its header states; the last record's version 5
        // gives length 0 and is dropped.
        String in = dlf(record(5, 301, 0, ONE_SECOND, Arrays.copyOfRange(ipv4, 0, 30)),
                record(5, 302, 0, 2 * ONE_SECOND, ipv6),
                record(5, 301, 1, 3 * ONE_SECOND, Arrays.copyOfRange(ipv4, 30, 40)),
                record(5, 303, 0, 4 * ONE_SECOND, packet(5, 20)));
        File out = folder.newFile("segments.pcap");

        assertTrue(PcapUtils.writePcapFile(in, out.getPath(), PcapUtils.PcapGenOptions.SINGLE_PCAP_RM_INTERFACE));

        // Packets come out as they complete, so the IPv6 packet at 2 s precedes the IPv4 one,
        // which takes the 3 s of its last segment.
        assertArrayEquals(pcap(new long[]{EPOCH_SECONDS + 2, EPOCH_SECONDS + 3}, ipv6, ipv4), read(out));
    }

    @Test
    public void lastRecordCutShortIsNotWritten() throws Exception {
        byte[] whole = packet(4, 20);
        byte[] cut = record(5, 402, 0, ONE_SECOND, packet(4, 20));
        // Cutting 5 bytes leaves 43 where the header claims 48, so only the first record reaches
        // the output while the call still returns true.
        String in = dlf(record(5, 401, 0, ONE_SECOND, whole), Arrays.copyOf(cut, cut.length - 5));
        File out = folder.newFile("cut.pcap");

        assertTrue(PcapUtils.writePcapFile(in, out.getPath(), PcapUtils.PcapGenOptions.SINGLE_PCAP_RM_INTERFACE));

        assertArrayEquals(pcap(new long[]{EPOCH_SECONDS + 1}, whole), read(out));
    }

    @Test
    public void missingInputFails() {
        String missing = new File(folder.getRoot(), "missing.dlf").getPath();
        assertFalse(PcapUtils.writePcapFile(missing, missing + ".pcap", PcapUtils.PcapGenOptions.SINGLE_PCAP_RM_INTERFACE));
    }
}
