/*
 * Parses records of a binary log. Each record begins with a two-byte little-endian length and a
 * two-byte little-endian log code. For code 0x11EB, ExtractBasicInfo copies the whole record,
 * reads its interface byte and identifier, and turns a packed counter into Unix seconds and
 * microseconds. The static fields are overwritten on every such parse, so all callers share them.
 */
package com.garvolin.pcap;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

public class ProcessLogFile
{
    // DLF Simulator constants
    public static final String FILE_TO = "/home/user/Documents/dlf/evs_mo_test1_5550100000_02_15_2018_14_35_28_PART0.dlf";
    /**
     * Holds the seconds of the most recent 0x11EB record parsed.
     */
    public static long testlastCodeSeconds = 0;

    /**
     * Gives an unsigned value from 0 to 65535. For example, 0x11 and 0xEB give 4587.
     */
    public static int GetIntFromBytes(byte high_byte, byte low_byte)
    {
        int num = (high_byte & 0xff) * 256 + (low_byte & 0xff);
        return num;
    }

    public static long GetUintFrom4Bytes(byte highest_byte, byte high_byte, byte low_byte, byte lowest_byte)
    {
        // The L suffix keeps the top term in long arithmetic, so results up to 4294967295 do not
        // overflow.
        long num = (lowest_byte & 0xff) +
                        (256 * (low_byte & 0xff)) +
                        (65536 * (high_byte & 0xff)) + 
                        (16777216L * (highest_byte & 0xff));
        return num;
    }

    /**
     * Returns the upper four bits of the byte. For example, 0x45 gives "0100", which is 4.
     */
    public static int GetIntFromFirstHalfByte(byte b)
    {
        String first_half_str = ConvertFirstHalfByteToBinaryString(b);
        int value = Integer.parseInt(first_half_str, 2);
        return value;
    }

    public static String ConvertFirstHalfByteToBinaryString(byte b)
    {
        // Padding to eight digits makes the substring always take the high nibble, whereas 0x05
        // unpadded would give "101".
        String binString = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
        String firstHalf = binString.substring(0, 4);
        return firstHalf;
    }

    public static long GetFakeUIntFromBytes(byte high_byte, byte low_byte)
    {
        long num = ((high_byte & 0xff) * 256) + (low_byte & 0xff);

        return num;
    }

    public static byte[] GetSubPayload(byte[] payload, int startPos, int length)
    {
        try
        {
            // A range past the end returns null, and any exception, such as a negative start, also
            // returns null.
            if (payload.length < startPos + length)
                return null;

            byte[] new_byteArray = new byte[length];
            int j = 0;

            for (int i = startPos; i < startPos + length; i++)
            {
                new_byteArray[j] = payload[i];
                j++;
            }

            return new_byteArray;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static LocalDateTime lastTime = null;
    /**
     * Timestamps count from midnight on this date, read as UTC.
     */
    public static LocalDateTime startLocalTime = LocalDateTime.of(1980, 1, 6, 0, 0, 0, 0);

    public static PcapRecord ExtractBasicInfo(byte[] dlfdata, int index)
    {
        try
        {
            PcapRecHeader header = new PcapRecHeader();
            // Bytes 0 and 1 hold the length and bytes 2 and 3 hold the code, each little-endian.
            header.LogCode = GetIntFromBytes(dlfdata[index + 3], dlfdata[index + 2]);
            header.RecordLength = GetIntFromBytes(dlfdata[index + 1], dlfdata[index + 0]);

            if(header.LogCode == 0x11EB) {


                int recLen = header.RecordLength;
                header.Interface = dlfdata[index + 14];

                byte[] logRecBytes = new byte[recLen];
                // A length that runs past the array end throws here, and the catch then returns
                // the default header.
                System.arraycopy(dlfdata, index, logRecBytes, 0, recLen);

                header.Identifier = GetIntFromBytes(dlfdata[index + 25], dlfdata[index + 24]);

                byte[] headerBytes = Arrays.copyOfRange(dlfdata, index, index + 20);

                // The three 16-bit words, each little-endian, form a 48-bit counter whose most
                // significant word sits in bytes 10 and 11. The upper six bits of byte 5 add finer
                // ticks.
                int time1 = GetIntFromBytes(headerBytes[11], headerBytes[10]);
                int time2 = GetIntFromBytes(headerBytes[9], headerBytes[8]);
                int time3 = GetIntFromBytes(headerBytes[7], headerBytes[6]);

                byte time4Byte = headerBytes[5];
                int time4 = (time4Byte & 0b11111100) >> 2;

                long msCount = time1;
                msCount = msCount * 65536 + time2;

                msCount = msCount * 65536 + time3;

                // Each of these ticks adds 3125, so the largest, 63, gives 196875, or 1968750 ns
                // after the multiplication below.
                long addl10NsCounts = time4 * 3125;

                // Scales the counter by 1.25 to get milliseconds. For example, words 0, 1, 0 give
                // 65536, which becomes 81920 ms, that is 81 s with a 920 ms remainder.
                msCount = (long) (msCount * 1.25);

                String milliStr = String.valueOf(msCount);
                // Takes the last three digits as the millisecond part. A value shorter than three
                // digits throws and falls to the catch.
                String justMilliStr = milliStr.substring(milliStr.length() - 3);
                int justMilli = Integer.parseInt(justMilliStr);
                int justNano = (int) addl10NsCounts * 10;

                int nanosecondsWithMilliseconds = justMilli * 1000000 + justNano;



                long justSeconds = msCount / 1000;
                ZoneOffset zone = ZoneOffset.UTC;





                // Continuing the example, with time4 equal to 4 the result is the base date plus
                // 81 s plus 920125000 ns, which gives 920125 microseconds.
                LocalDateTime dateTime = startLocalTime.plus(justSeconds, ChronoUnit.SECONDS);

                dateTime = dateTime.plus(nanosecondsWithMilliseconds, ChronoUnit.NANOS);

                long secondsSinceEpoch = dateTime.toEpochSecond(zone);

                long nanoseconds = dateTime.getNano();

                long microseconds = nanoseconds/1000;

                testlastCodeSeconds = secondsSinceEpoch;

                header.TimeStampSeconds = secondsSinceEpoch;
                header.TimeStampMicroSeconds = microseconds;

                PcapRecord record = new PcapRecord(header, logRecBytes);

                return record;
            }

            // Records with other codes keep their length, so the caller can skip them.
            return new PcapRecord(header, new byte[0]);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The fresh header carries RecordLength -1, which ends the caller's scan.
            return new PcapRecord(new PcapRecHeader(), new byte[0]);
        }
    }

    /**
     * Returns the seconds since midnight of t.
     */
    private static long getSecondDuration(LocalDateTime t)
    {
        long h = t.getHour();
        long m = t.getMinute();
        long s = t.getSecond();
        return (h * 3600) + (m * 60) + s;
    }
}
