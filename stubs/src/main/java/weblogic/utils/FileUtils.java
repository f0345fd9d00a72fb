// Stand-in for the application server's file utilities.
package weblogic.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * Copies the stream into the file, replacing it and creating its directories, and closes the
     * stream.
     */
    public static void writeToFile(InputStream in, File file) throws IOException
    {
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        try (InputStream input = in) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
