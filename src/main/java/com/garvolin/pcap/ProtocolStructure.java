/*
 * Reassembles segmented payloads for each id. appendDplPayload stores the segments in a list,
 * getDplIntegratedPayload joins them in list order and RemoveDplPayload discards them.
 */
package com.garvolin.pcap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProtocolStructure
{
    private HashMap<Integer, ArrayList<byte[]>> dplPayloadKeeper = new HashMap<Integer, ArrayList<byte[]>>();

    /**
     * Concatenates the segments in list order, with padding entries adding nothing. An unknown id
     * gives an empty array.
     */
    public byte[] getDplIntegratedPayload(int id)
    {
        if (dplPayloadKeeper.containsKey(id))
        {
            ArrayList<byte[]> list = dplPayloadKeeper.get(id);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            for (byte[] arr : list)
            {
                try
                {
                    stream.write(arr);
                }
                catch (IOException ex)
                {

                }
            }

            byte[] integratedPayload = stream.toByteArray();
            return integratedPayload;
        }

        return new byte[0];
    }

    public void appendDplPayload(int id, int segment_id, byte[] payload)
    {
        // start from empty list in case the array is empty
        if (!dplPayloadKeeper.containsKey(id))
        {
            dplPayloadKeeper.put(id, new ArrayList<byte[]>());
        }

        ArrayList<byte[]> list = dplPayloadKeeper.get(id);

        // Check if previous seg ids are there
        // For each seg
        for (int s = dplPayloadKeeper.get(id).size(); s < segment_id; s++)
        {
            list.add(new byte[0]);
        }

        // Add this seg at the end
        list.add(payload);

        dplPayloadKeeper.put(id, list);
    }

    /**
     * Dropping the id lets a later append start again from an empty list.
     */
    public void RemoveDplPayload(int id)
    {
        if (dplPayloadKeeper.containsKey(id))
            dplPayloadKeeper.remove(id);
    }


}
