/*
 * Stand-in for the kitchen's ESC/POS network printer, a device that these machines lack. It listens
 * on 127.0.0.1, port 9100 unless another is given, takes each connection as one print job and keeps
 * what it printed: the raw bytes, the GS v 0 raster strips stacked into one image, and the data of
 * each QR code stored with GS ( k. Started alone, java stubs/PrinterStub.java [port] [folder], it
 * saves job N as job-N.bin, job-N.png and job-N-qr.txt in the folder (printed/ unless given).
 */
package printerstub;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class PrinterStub implements Closeable {
    /** What one connection printed. image is null when the job held no raster. */
    public static final class Job {
        public final byte[] raw;
        public final BufferedImage image;
        public final List<String> qrCodes;

        Job(byte[] raw, BufferedImage image, List<String> qrCodes) {
            this.raw = raw;
            this.image = image;
            this.qrCodes = qrCodes;
        }
    }

    private final ServerSocket server;
    private final BlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private final Thread serving;

    public PrinterStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serving = new Thread(this::serve, "printer-stub");
        serving.setDaemon(true);
        serving.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                jobs.add(parse(socket.getInputStream().readAllBytes()));
            } catch (IOException closed) {
                // The server was closed, or the app dropped the connection.
            }
        }
    }

    /** The next finished job, or null when none comes within the time. */
    public Job nextJob(long timeoutMs) throws InterruptedException {
        return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Returns once the port is shut: the JDK closes a socket that a thread accepts on only when that thread leaves. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            serving.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads the raster strips and the QR codes out of a job's bytes; other bytes are passed over. */
    public static Job parse(byte[] raw) {
        List<int[]> strips = new ArrayList<>(); // offset of the data, bytes per row, rows
        List<String> qrCodes = new ArrayList<>();
        int i = 0;
        while (i < raw.length) {
            if (matches(raw, i, 0x1D, 0x76, 0x30) && i + 8 <= raw.length) {
                // The mode byte at i + 3 is never read, so every strip is drawn at one dot per
                // bit. An ESC/POS printer uses a nonzero mode to print the strip at double width,
                // double height or both.
                int bytesPerRow = word(raw, i + 4);
                int rows = word(raw, i + 6);
                strips.add(new int[] {i + 8, bytesPerRow, rows});
                i += 8 + bytesPerRow * rows;
            } else if (matches(raw, i, 0x1D, 0x28, 0x6B) && i + 7 <= raw.length) {
                int length = word(raw, i + 3);
                // cn 49, fn 80 (function 180) stores the symbol's data after its m byte.
                if (raw[i + 5] == 0x31 && raw[i + 6] == 0x50) {
                    qrCodes.add(new String(raw, i + 8, length - 3, StandardCharsets.UTF_8));
                }
                i += 5 + length;
            } else {
                i++;
            }
        }
        return new Job(raw, strips.isEmpty() ? null : draw(raw, strips), qrCodes);
    }

    private static BufferedImage draw(byte[] raw, List<int[]> strips) {
        int width = 0;
        int height = 0;
        for (int[] strip : strips) {
            width = Math.max(width, strip[1] * 8);
            height += strip[2];
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int top = 0;
        for (int[] strip : strips) {
            for (int y = 0; y < strip[2]; y++) {
                for (int x = 0; x < width; x++) {
                    boolean dark = x < strip[1] * 8
                            && (raw[strip[0] + y * strip[1] + x / 8] & (0x80 >> (x % 8))) != 0;
                    image.setRGB(x, top + y, dark ? 0x000000 : 0xFFFFFF);
                }
            }
            top += strip[2];
        }
        return image;
    }

    private static boolean matches(byte[] raw, int at, int a, int b, int c) {
        return at + 2 < raw.length && raw[at] == a && raw[at + 1] == b && raw[at + 2] == c;
    }

    private static int word(byte[] raw, int at) {
        return (raw[at] & 0xFF) | (raw[at + 1] & 0xFF) << 8;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printed");
        folder.mkdirs();
        try (PrinterStub printer = new PrinterStub(port)) {
            System.out.println("Printer stand-in listening on 127.0.0.1:" + port + ", saving to " + folder);
            for (int n = 1; ; n++) {
                Job job = printer.jobs.take();
                Files.write(new File(folder, "job-" + n + ".bin").toPath(), job.raw);
                if (job.image != null) ImageIO.write(job.image, "png", new File(folder, "job-" + n + ".png"));
                Files.write(new File(folder, "job-" + n + "-qr.txt").toPath(), job.qrCodes);
                System.out.println("job " + n + ": " + job.raw.length + " bytes, "
                        + (job.image == null ? "no raster" : job.image.getWidth() + "x" + job.image.getHeight() + " raster")
                        + ", QR codes " + job.qrCodes);
            }
        }
    }
}
