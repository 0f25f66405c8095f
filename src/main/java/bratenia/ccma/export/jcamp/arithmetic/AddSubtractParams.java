/*
 * Carries the result of the add/subtract dialog: the open document's file, the file whose spectrum
 * is combined with it, where to write the result, and a signed factor.
 */
package bratenia.ccma.export.jcamp.arithmetic;

import java.nio.file.Path;

public final class AddSubtractParams
{
    private Path sourceFile;
    private Path addedFile;
    private Path destinationFile;
    /**
     * Negative for a subtraction, since the task adds factor times the second spectrum to the
     * first.
     */
    private Double factor;
    
    AddSubtractParams(Path src, Path add, Path dest, Double k)
    {
        sourceFile = src;
        addedFile = add;
        destinationFile = dest;
        factor = k;
    }
    
    public Path getSourceFile()
    {
        return sourceFile;
    }
    
    public Path getAddedFile()
    {
        return addedFile;
    }
    
    public Path getDestinationFile()
    {
        return destinationFile;
    }
    
    public Double getFactor()
    {
        return factor;
    }
    
    @Override
    public String toString()
    {
        String descr = "source file: " + sourceFile.toString();
        // A negative factor labels the second file as subtracted; a null factor would throw when
        // it is unboxed here.
        descr += (factor < 0? "\n subtracted file: " : "\n added file: ") + addedFile.toString();
        descr += "\ndestination file: " + destinationFile.toString();
        descr += "\n+/- factor= " + factor;
        return descr;
    }
}
