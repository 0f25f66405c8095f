package bratenia.ccma.application.activation;

import bratenia.utils.log.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * The identity of this machine, from which its {@link ProductKey} is made: a name-based UUID of the host name and
 * the hardware addresses of its physical network interfaces, sorted so that their order does not matter.
 */
final class MachineId {

    private static MachineId instance = null;

    private final UUID machineId;

    private MachineId(final UUID machineId) {
        this.machineId = machineId;
    }

    /**
     * The id is computed on the first call and then kept for the run; synchronized so that
     * concurrent first callers get the same instance.
     */
    static synchronized MachineId getInstance() {
        if (instance == null) {
            instance = new MachineId(computeId());
        }
        return instance;
    }

    UUID getMachineId() {
        return machineId;
    }

    private static UUID computeId() {
        final List<String> parts = new ArrayList<>();
        try {
            parts.add(InetAddress.getLocalHost().getHostName());
        } catch (Exception ex) {
            Log.logObject("Machine id: host name not available: " + ex.getMessage());
        }
        try {
            for (final NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] mac = nic.getHardwareAddress();
                // Interfaces without a hardware address give null or an empty array here.
                if (mac != null && mac.length > 0 && !nic.isLoopback() && !nic.isVirtual()) {
                    parts.add(HexFormat.of().formatHex(mac));
                }
            }
        } catch (Exception ex) {
            Log.logObject("Machine id: network interfaces not available: " + ex.getMessage());
        }
        // The host name is sorted in with the addresses. For host "lab1" and address 001a2b3c4d5e,
        // the name is "001a2b3c4d5e|lab1", whatever order the interfaces come in.
        Collections.sort(parts);
        return UUID.nameUUIDFromBytes(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
    }
}
