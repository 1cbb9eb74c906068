/*
 * Consumes the third of the three sections that follow the group list in the resource table, so
 * that the sections after it line up. Nothing in the program reads what the section holds.
 */
package vallevel;

import java.io.DataInputStream;
import java.io.IOException;

final class LocaleTableReader
{
    /**
     * The section is an unsigned short byte count followed by that many bytes.
     */
    static void init(DataInputStream in)
        throws IOException
    {
        in.skipBytes(in.readUnsignedShort());
    }
}
