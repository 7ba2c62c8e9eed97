// Stand-in for the print file storage: files in a temp folder, temp URLs resolved back to them.
package kd.bos.svc.util.print;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class PrintFileUtil {
    private static Path dir;

    private static synchronized Path dir() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("print-files");
        }
        return dir;
    }

    /** Writes the bytes to a new file of the store and returns its path. */
    public static String writeFile(String fileName, byte[] data) {
        try {
            Path file = dir().resolve(fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
            Files.write(file, data);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream getFileInputStream(String filePath, String diskType) throws IOException {
        return new FileInputStream(filePath);
    }

    /** Keeps the bytes as a temp file and returns the URL that downloads it. */
    public static String byteToTempUrl(String fileName, String appId, String entityId, byte[] data) {
        String id = UUID.randomUUID().toString().replace("-", "");
        writeFile(id + "_" + fileName, data);
        return "tempfile/download.do?id=" + id;
    }

    /** The bytes a URL of byteToTempUrl downloads. */
    public static byte[] downloadTempUrl(String url) throws IOException {
        String prefix = url.substring(url.indexOf("id=") + 3) + "_";
        try (java.util.stream.Stream<Path> files = Files.list(dir())) {
            Path file = files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst()
                    .orElseThrow(() -> new IOException("no temp file for " + url));
            return Files.readAllBytes(file);
        }
    }
}
