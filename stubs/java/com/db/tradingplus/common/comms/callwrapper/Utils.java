/*
 * Stand-in for the platform's call wrapper utilities: a request (or any serializable object) in
 * Java serialization.
 */
package com.db.tradingplus.common.comms.callwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Utils
{
    public static byte[] toByteArray(Serializable request)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(request);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot serialize " + request + ": " + e);
        }
    }
}
