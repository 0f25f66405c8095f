package bratenia.utils;

/**
 * The number of processors that the virtual machine can use.
 */
public final class CpuCount
{
    private CpuCount()
    {
    }

    public static int getProcessorCount()
    {
        // The count can change while the VM runs, so read it when it is needed.
        return Runtime.getRuntime().availableProcessors();
    }
}
