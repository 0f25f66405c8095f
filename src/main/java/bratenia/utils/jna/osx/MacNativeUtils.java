/*
 * JNA binding for a native GetPrimaryMACAddress call, which fills a structure holding one six-byte
 * array.
 */
package bratenia.utils.jna.osx;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface MacNativeUtils extends Library
{
    class EthernerAdapterInfo extends Structure
    {
        public byte[] macAddress = new byte[6];

        /**
         * Tells JNA the native layout of the structure.
         */
        protected List<String> getFieldOrder()
        {
            return Arrays.asList(new String[] { "macAddress" });
        }
    }

    int GetPrimaryMACAddress(EthernerAdapterInfo info);
}
