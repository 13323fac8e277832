/*
 * Stand-in for FXplus's trade request serializer: a trade request in Java serialization.
 */
package com.db.fxplus.coreserver.trading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class TradeRequestSerializer
{
    public static byte[] toByteArray(TradeRequest request) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(request);
        out.close();
        return bytes.toByteArray();
    }
}
