/*
 * Computes a value on the JavaFX thread and hands it back to the calling thread. It runs compute
 * in place when already on that thread, and otherwise blocks until the FX thread has run it.
 */
package bratenia.utils.fxthread;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

public abstract class FxSupplier<T>
{
    public static <Y> Y callOnFx(Supplier<Y> supplier)
    {
        return FxSupplier.wrap(supplier).evaluate();
    }

    public static <Y> FxSupplier<Y> wrap(Supplier<Y> supplier)
    {
        Preconditions.checkArgument(supplier != null);
        return new FxSupplier<Y>()
        {
            @Override
            protected Y compute()
            {
                return supplier.get();
            }
        };
    }

    private T result = null;

    public T evaluate()
    {
        Runnable run = () -> {
            FxSupplier.this.result = compute();
        };

        // Cleared first so the call does not return a value left over from an earlier call, for
        // example when an interrupted wait makes runNowOrWait return false.
        result = null;
        try
        {
            if (FxThread.isFxThread())
            {
                run.run();
            }
            else
            {
                FxThread.runNowOrWait(run);
            }
        }
        catch (Throwable t)
        {
            result = null;
            throw new RuntimeException(t);
        }
        return result;
    }

    protected abstract T compute();
}
