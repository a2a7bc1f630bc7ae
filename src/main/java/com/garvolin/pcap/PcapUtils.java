/*
 * Converts a binary log file into one or more pcap capture files. writePcapFile reads the whole
 * input into memory and walks it record by record through ProcessLogFile.ExtractBasicInfo. It
 * keeps only records with log code 4587 and sorts them by interface number according to the chosen
 * option. For each output file it writes a 24-byte global header with writePcapHeader, then, for
 * each kept record, a 16-byte record header and the packet that IpConstruct builds from the record
 * bytes. Every multi-byte value is written big-endian by the byte helpers below.
 */
package com.garvolin.pcap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PcapUtils {

    /**
     * The first three options write one file holding a single interface range, and
     * MULTI_PCAP_ALL_IFACES writes one file per interface number seen.
     */
    public enum PcapGenOptions {
        SINGLE_PCAP_RM_INTERFACE, SINGLE_PCAP_UM_INTERFACE, SINGLE_PCAP_CLAT_INTERFACE,
        MULTI_PCAP_ALL_IFACES
    }

    /**
     * The ranges are inclusive. An interface of 0, a negative value or one above 65 is dropped by
     * the single-file options but still kept by MULTI_PCAP_ALL_IFACES.
     */
    private static final int RM_INTERFACE_IFACE_MIN = 1;
    private static final int RM_INTERFACE_IFACE_MAX = 34;
    private static final int UM_INTERFACE_IFACE_MIN = 35;
    private static final int UM_INTERFACE_IFACE_MAX = 64;
    private static final int CLAT_INTERFACE_IFACE_MIN = 65;
    private static final int CLAT_INTERFACE_IFACE_MAX = 65;

    /*
    The PCAP / libpcap file format
     */
    private static Boolean writePcapHeader(FileOutputStream outputStream) {
        // Writes the magic number, version 2.4, zone offset 0, accuracy 0, snap length 65535 and
        // link type 12, all big-endian, which makes the 24 bytes. If a write fails it returns
        // false and leaves the header partly written.
        byte[] magicNumber = new byte[4];
        magicNumber[0] = (byte) 0xa1;
        magicNumber[1] = (byte) 0xb2;
        magicNumber[2] = (byte) 0xc3;
        magicNumber[3] = (byte) 0xd4;

        // Magic num,
        try {
            outputStream.write(magicNumber);
            byte[] versionMajor = PcapUtils.int16ToBytes(2);
            outputStream.write(versionMajor);
            outputStream.write(PcapUtils.int16ToBytes(4));
            outputStream.write(PcapUtils.intToBytes(0));
            outputStream.write(PcapUtils.intToBytes(0));
            byte[] snapLen = PcapUtils.intToBytes(65535);
            outputStream.write(snapLen);
            outputStream.write(PcapUtils.intToBytes(12));
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true only after every output file has been written. It returns false, after printing
     * the stack trace, on an IOException, on a failed header or on a multi-file output path
     * without a dot.
     */
    public static Boolean writePcapFile(String inputPath, String outputPath, PcapGenOptions pcapGenOption) {
        Boolean isSuccessful = false;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(inputPath);

            // get dlf data
            long fileSize = new File(inputPath).length();
            // The file size is cast to int, so the whole input must fit in one array.
            byte[] inputData = new byte[(int) fileSize];
            inputStream.read(inputData);
            inputStream.close();

            // create list of pcap records
            List<PcapRecord> recordList = new ArrayList<>();
            // Maps each interface number to its records, kept in input order.
            HashMap<Integer, List<PcapRecord>> recordListInterfaceKeeper = new HashMap<>();
            int iface = 0;
            PcapRecord record;
            // The index advances by each record's own length field, so records must sit back to
            // back. For example, lengths 40 and then 60 put the records at offsets 0, 40 and 100.
            for (int i = 0; i < inputData.length; i+=record.Header.RecordLength) {

                record = ProcessLogFile.ExtractBasicInfo(inputData, i);
                // a truncated or broken record would never advance the index
                if (record.Header.RecordLength <= 0) {
                    break;
                }
                // Records with other codes are skipped, but their length still moves the index
                // past them.
                if (record.Header.LogCode == 4587) {
                    iface = record.Header.Interface;

                    switch (pcapGenOption) {
                        case SINGLE_PCAP_RM_INTERFACE: {
                            if (iface >= RM_INTERFACE_IFACE_MIN && iface <= RM_INTERFACE_IFACE_MAX) {
                                recordList.add(record);
                            }
                            break;
                        }
                        case SINGLE_PCAP_UM_INTERFACE: {
                            if (iface >= UM_INTERFACE_IFACE_MIN && iface <= UM_INTERFACE_IFACE_MAX) {
                                recordList.add(record);
                            }
                            break;
                        }
                        case SINGLE_PCAP_CLAT_INTERFACE: {
                            // 65
                            if (iface >= CLAT_INTERFACE_IFACE_MIN && iface <= CLAT_INTERFACE_IFACE_MAX) {
                                recordList.add(record);
                            }
                            break;
                        }
                        case MULTI_PCAP_ALL_IFACES: {
                                // separate out by interface
                                if (recordListInterfaceKeeper.containsKey(record.Header.Interface)) {
                                    List<PcapRecord> oldList = recordListInterfaceKeeper.get(record.Header.Interface);
                                    oldList.add(record);
                                } else {
                                    List<PcapRecord> newList = new ArrayList<>();
                                    newList.add(record);
                                    recordListInterfaceKeeper.put(record.Header.Interface, newList);
                                }
                            break;
                        }
                    }
                }

            }

            int k = 0;

            IpUtils ipUtils = IpUtils.getInstance();

            if (pcapGenOption == PcapGenOptions.MULTI_PCAP_ALL_IFACES) {

                for (Map.Entry<Integer, List<PcapRecord>> interfaceRecords : recordListInterfaceKeeper.entrySet()) {
                    // Inserts a suffix before the last extension. For example, "cap.v1.pcap" with
                    // interface 5 becomes "cap.v1_interface_5.pcap". An empty map writes no files
                    // and still returns true.
                    String[] pathFileType = outputPath.split("\\.");

                    if (pathFileType.length < 2) {
                        return false;
                    }

                    String pathFilePrefix = pathFileType[0];
                    for (int index = 1; index < pathFileType.length - 1; index++) {
                        pathFilePrefix += "." + pathFileType[index];
                    }

                    // create an outputStream on this list
                    if (k < recordListInterfaceKeeper.size()) {
                        String newOutputPath = pathFilePrefix + "_interface_" + interfaceRecords.getKey() + "." + pathFileType[pathFileType.length - 1];
                        try {
                            outputStream = new FileOutputStream(newOutputPath);
                            if (!PcapUtils.writePcapHeader(outputStream)) {
                                return false;
                            }
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                            return false;
                        }
                    }

                    for (int j = 0; j < interfaceRecords.getValue().size(); j++) {
                        // Each record gets a fresh IpConstruct that shares the singleton IpUtils.
                        // Records for which buildIpPacket returns null are left out of the file.
                        IpConstruct ipConstruct = new IpConstruct(ipUtils);
                        byte[] combinedPacket = ipConstruct.buildIpPacket(interfaceRecords.getValue().get(j).Record);

                        if (combinedPacket != null) {

                            // Only the low 4 bytes of the 8-byte big-endian long are kept. For
                            // example, 1000 seconds is written as 00 00 03 E8.
                            byte[] longSecondsBytes = longToBytes(interfaceRecords.getValue().get(j).Header.TimeStampSeconds);
                            byte[] lowSecondsBytes = Arrays.copyOfRange(longSecondsBytes, 4, 8);
                            outputStream.write(lowSecondsBytes);

                            byte[] longMicrosBytes = longToBytes(interfaceRecords.getValue().get(j).Header.TimeStampMicroSeconds);
                            byte[] lowMicrosBytes = Arrays.copyOfRange(longMicrosBytes, 4, 8);
                            outputStream.write(lowMicrosBytes);

                            // The captured and original lengths are both set to the built packet's
                            // length.
                            outputStream.write(PcapUtils.Int32ToByteArray(combinedPacket.length)); // captured length
                            outputStream.write(PcapUtils.Int32ToByteArray(combinedPacket.length));

                            outputStream.write(combinedPacket);
                        }
                    }
                    // Closing here ends this interface's file before the next entry reassigns
                    // outputStream.
                    outputStream.flush();
                    outputStream.close();
                    k++;
                }

            } else {
                // write all data to one pcap file
                outputStream = new FileOutputStream(outputPath);
                if (!writePcapHeader(outputStream)) {
                    return false;
                }

                for (int j = 0; j < recordList.size(); j++) {
                    IpConstruct ipConstruct = new IpConstruct(ipUtils);
                    byte[] combinedPacket = ipConstruct.buildIpPacket(recordList.get(j).Record);

                    if (combinedPacket != null) {
                        byte[] longSecondsBytes = longToBytes(recordList.get(j).Header.TimeStampSeconds);
                        byte[] lowSecondsBytes = Arrays.copyOfRange(longSecondsBytes, 4, 8);
                        outputStream.write(lowSecondsBytes);

                        byte[] longMicrosBytes = longToBytes(recordList.get(j).Header.TimeStampMicroSeconds);
                        byte[] lowMicrosBytes = Arrays.copyOfRange(longMicrosBytes, 4, 8);
                        outputStream.write(lowMicrosBytes);

                        outputStream.write(PcapUtils.Int32ToByteArray(combinedPacket.length)); // captured length
                        outputStream.write(PcapUtils.Int32ToByteArray(combinedPacket.length));

                        outputStream.write(combinedPacket);
                    }
                }
                outputStream.flush();
                outputStream.close();
            }

            isSuccessful = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // closing a stream again does nothing, so this only releases those left open
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return isSuccessful;
    }

    /**
     * ByteBuffer is big-endian by default, so the bytes match intToBytes. For example, 300 becomes
     * 00 00 01 2C.
     */
    public static byte[] Int32ToByteArray(int i) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(i);
        byte[] array = b.array();
        return array;
    }

    /**
     * The shifts emit the most significant byte first.
     */
    private static byte[] intToBytes(int data) {
        return new byte[]{
                (byte) ((data >> 24) & 0xff),
                (byte) ((data >> 16) & 0xff),
                (byte) ((data >> 8) & 0xff),
                (byte) ((data >> 0) & 0xff),
        };
    }

    /**
     * Keeps only the low 16 bits. For example, 4 becomes 00 04.
     */
    private static byte[] int16ToBytes(int data) {
        return new byte[]{
                (byte) ((data >> 8) & 0xff),
                (byte) ((data >> 0) & 0xff),
        };
    }

    /**
     * Callers take bytes 4 to 7 of this result, which are the low 32 bits.
     */
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }
}
