/*
 * Reads one fixed-layout header record from a JEOL FID buffer into immutable fields: a type code,
 * five units, a label, and a value whose Java type depends on a value-type code. All reads use
 * absolute offsets, so the buffer's position is left unchanged and its byte order must already be
 * set by the caller. The record must span at least 64 bytes, since the label begins at offset 36
 * and is 28 bytes long.
 */
package bratenia.ccma.jeol;

import bratenia.ccma.experiment.Unit;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import java.nio.ByteBuffer;

final class JeolFidHeader
{
    private final int typeCode;
    private final Unit[] units;
    private final Object value;
    private final int valueType;
    private final String label;

    JeolFidHeader( final ByteBuffer buf )
    {
        // The five units are two bytes each, so they occupy offsets 6, 8, 10, 12 and 14.
        typeCode = buf.getShort( 4 );
        units = new Unit[5];
        for( int i = 0; i < 5; i++ )
        {
            units[i] = ProfileSetup.readUnit( buf, 6 + i * 2 );
        }
        // The value type is read before the value because it decides how the 16 bytes starting at
        // offset 16 are decoded.
        valueType = (int) ProfileSetup.readUnsignedInt( buf, 32 );
        label = ProfileSetup.readString( buf, 36, 28 );
        if( valueType == 0 )
        {
            value = ProfileSetup.readString( buf, 16, 16 );
        }
        else if( valueType == 1 )
        {
            value = buf.getInt( 16 );
        }
        else if( valueType == 2 )
        {
            value = buf.getDouble( 16 );
        }
        else if( valueType == 3 )
        {
            double real = buf.getDouble( 16 );
            double imaginary = buf.getDouble( 24 );
            // A complex value uses the whole value field: the real part is a double at offset 16
            // and the imaginary part is a double at offset 24.
            value = new Complex( real, imaginary );
        }
        else if( valueType == 4 )
        {
            value = (int) ProfileSetup.readUnsignedInt( buf, 16 );
        }
        else
        {
            // An unknown value type is logged rather than thrown, so getValue can return null and
            // callers must handle that.
            Log.logObject( "Unknown value type" + valueType );
            value = null;
        }
    }

    Unit getUnit( final int index )
    {
        // Valid indexes are 0 to 4, matching the five units read by the constructor.
        if( index < 0 || index >= units.length )
        {
            throw new IllegalArgumentException( "bad unit index" );
        }
        return units[index];
    }

    Object getValue()
    {
        return value;
    }

    String getLabel()
    {
        return label;
    }

    int getValueType()
    {
        return valueType;
    }
}
