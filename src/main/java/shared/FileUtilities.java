package shared;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Copying and naming of files, and the files built on the way to a result.
 */
public class FileUtilities {

    /**
     * Shared by the whole program. Files are kept in the order recorded, each path once.
     */
    private static ArrayList<File> intermediates = new ArrayList<File>();

    /**
     * Copy a file into a folder, under the same name.
     * @param file to copy
     * @param folder to copy into, created if missing
     * @return the copy
     * @throws IOException if the copy fails
     */
    public static File copyFile(File file, String folder) throws IOException {
        return copy(file, new File(folder, file.getName()));
    }

    /**
     * Copy a file into a folder, with another extension.
     * @param file to copy
     * @param folder to copy into, or null for the file's own folder
     * @param extension of the copy
     * @return the copy
     * @throws IOException if the copy fails
     */
    public static File copyFile(File file, String folder, String extension) throws IOException {
        if (folder == null)
            folder = file.getParent();
        // Example: notes.txt with extension "html" becomes notes.html. A name without an extension
        // keeps its whole name as the base.
        return copy(file, new File(folder, splitName(file)[0] + "." + extension));
    }

    private static File copy(File file, File copy) throws IOException {
        // The absolute form is taken first so that a bare relative name still has a parent folder.
        // An existing copy of the same name is overwritten.
        copy.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /**
     * Record a file or folder built on the way to a result.
     */
    public static void intermediate(File file) {
        // File.equals compares paths, so one file recorded under two path forms is kept twice.
        if (!intermediates.contains(file))
            intermediates.add(file);
    }

    /**
     * Have every recorded file deleted when the program exits,
     * the files before the folders holding them.
     */
    public static void markIntermediateForDeletion() {
        // Files registered last are deleted first
        for (File file : intermediates)
            if (file.isDirectory())
                file.deleteOnExit();
        // Files are registered after every folder, so they are deleted first. A folder can only be
        // deleted once it is empty.
        for (File file : intermediates)
            if (!file.isDirectory())
                file.deleteOnExit();
    }

    /**
     * Split a string on the last separator in it.
     * @param string to split
     * @param separator to split on
     * @param keep whether the separator stays at the end of the first part
     * @return {before, after} the last separator, or {"", string} where there is none
     */
    public static String[] splitOnLast(String string, String separator, boolean keep) {
        int index = string.lastIndexOf(separator);
        // Example: splitOnLast("a/b/c", "/", true) gives {"a/b/", "c"}, and with keep false
        // {"a/b", "c"}.
        if (index < 0)
            return new String[] {"", string};
        return new String[] {
            string.substring(0, keep ? index + separator.length() : index),
            string.substring(index + separator.length())
        };
    }

    /**
     * @return {base name, extension} of the file, the extension "" where there is none
     */
    public static String[] splitName(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // A dot at index 0 is not an extension: ".hidden" gives {".hidden", ""}, while "a.tar.gz"
        // gives {"a.tar", "gz"}.
        if (index <= 0)
            return new String[] {name, ""};
        return new String[] {name.substring(0, index), name.substring(index + 1)};
    }
}
