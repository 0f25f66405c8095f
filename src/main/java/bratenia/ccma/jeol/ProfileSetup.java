package bratenia.ccma.jeol;

import bratenia.ccma.experiment.Unit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of JEOL file records by absolute offsets, so the buffer position is left
 * unchanged.
 */
final class ProfileSetup
{
    /** Unit type codes of the second byte of a two-byte JEOL unit entry. */
    private static final int UNIT_HERTZ = 13;
    private static final int UNIT_POINT = 25;
    private static final int UNIT_PPM = 26;

    private ProfileSetup()
    {
    }

    /**
     * Reads a two-byte unit entry: the first byte holds the prefix and power, the second the unit
     * type.
     *
     * @return the axis unit, or null if the entry names no axis unit
     */
    static Unit readUnit( final ByteBuffer buf, final int offset )
    {
        // Only the unit type is read. Prefix and power in the first byte are ignored, so a scaled
        // unit is reported as the bare unit.
        final int type = buf.get( offset + 1 ) & 0xFF;
        switch( type )
        {
            case UNIT_HERTZ:
                return Unit.HZ;
            case UNIT_POINT:
                return Unit.PTS;
            case UNIT_PPM:
                return Unit.PPM;
            default:
                return null;
        }
    }

    /**
     * Reads four bytes in the buffer's byte order as an unsigned value.
     */
    static long readUnsignedInt( final ByteBuffer buf, final int offset )
    {
        // The mask keeps the value non-negative: bytes FF FF FF FF give 4294967295 instead of -1.
        return buf.getInt( offset ) & 0xFFFFFFFFL;
    }

    /**
     * Reads a fixed-length text field; the text ends at the first NUL byte and is trimmed.
     */
    static String readString( final ByteBuffer buf, final int offset, final int length )
    {
        final byte[] bytes = new byte[length];
        int count = 0;
        // At most length bytes are read. A field without a NUL is used in full.
        while( count < length )
        {
            final byte b = buf.get( offset + count );
            if( b == 0 )
            {
                break;
            }
            bytes[count++] = b;
        }
        // Under US_ASCII, bytes above 127 decode to the replacement character.
        return new String( bytes, 0, count, StandardCharsets.US_ASCII ).trim();
    }
}
