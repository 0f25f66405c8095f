/*
 * Accepts paths whose extension is in a set fixed at construction, with each entry normalized once
 * to lowercase with a leading dot. Directories are accepted regardless, so a filter built on it
 * still descends into folders.
 */
package bratenia.utils.extension;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.LinkedList;
import java.util.List;

public class ExtensionPathMatcher implements PathMatcher {

    private final List<String> extensions;

    public ExtensionPathMatcher(String... values) {
        Preconditions.checkNotNull(values);
        // Rejects an empty array and any empty or null entry, though a blank or "." entry still
        // gets through.
        Preconditions.checkArgument(values.length > 0 && !Lists.newArrayList(values).contains("") && !Lists.newArrayList(values).contains(null));
        List<String> newExtensions = new LinkedList<>();
        for (String extension : values) {
            if (extension != null) {
                // Example: " TXT" becomes "txt" here, then ".txt" below.
                String newExtension = extension.toLowerCase().trim();
                if (!newExtension.startsWith(".")) {
                    newExtension = "." + newExtension;
                }
                // A lone dot, from input "." or all whitespace, is stored as an empty string.
                if (".".equals(newExtension)) {
                    newExtension = "";
                }
                newExtensions.add(newExtension);
            }
        }
        this.extensions = ImmutableList.copyOf(newExtensions);
    }

    @Override
    public boolean matches(Path path) {
        if (path == null) {
            return false;
        }

        // Every directory matches, whatever the extensions.
        if (Files.isDirectory(path)) {
            return true;
        }

        // The result must equal a normalized entry exactly; the comparison is case-sensitive.
        String fileExtension = FileUtils.getExtension(path);
        if (fileExtension != null) {
            for (String extension : extensions) {
                if (fileExtension.equals(extension)) {
                    return true;
                }
            }
        }

        return false;
    }

}
