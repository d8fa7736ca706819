// Stand-in of the platform: a zip archive in a local file; every added entry is written through to the file.
package kd.bos.zip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipFile {

    private final File file;

    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    /**
     * Opens the archive in the file, or a new empty one when the file does not exist.
     */
    public ZipFile(File file) {
        this.file = file;
        if (file.exists()) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.put(entry.getName(), readAll(in));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public List<String> getEntryNames() {
        return new ArrayList<>(entries.keySet());
    }

    public byte[] getEntry(String name) {
        return entries.get(name);
    }

    public void addEntry(String name, byte[] content) {
        entries.put(name, content);
        try (OutputStream fileOut = Files.newOutputStream(file.toPath()); ZipOutputStream out = new ZipOutputStream(fileOut)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
