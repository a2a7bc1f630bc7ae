import com.garvolin.pcap.PcapUtils;

/**
 * Converts a DLF file to pcap: java -cp target/classes example/DlfToPcap.java in.dlf out.pcap MODE,
 * where MODE is a PcapUtils.PcapGenOptions name.
 */
public class DlfToPcap {

    public static void main(String[] args) {
        PcapUtils.PcapGenOptions mode = PcapUtils.PcapGenOptions.valueOf(args[2]);
        System.out.println(PcapUtils.writePcapFile(args[0], args[1], mode));
    }
}
