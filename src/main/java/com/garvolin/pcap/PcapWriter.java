/*
 * Declares an empty class with no fields or methods.
 */
package com.garvolin.pcap;

public class PcapWriter
{
}
