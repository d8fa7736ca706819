// Stand-in of the host platform: temporary files, kept as local files; the URL is the file's path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /**
     * timeoutSeconds is ignored and the file stays on disk, whereas the platform cache expires it
     * after that time.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Files.createTempDirectory("fi-tempfile");
            Path file = dir.resolve(Paths.get(name).getFileName());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
