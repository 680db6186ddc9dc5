// Stand-in for the radio server, which can't be had here. It serves GET /stream on 127.0.0.1 as a
// live radio stream: a WAV header (16-bit PCM mono, length unknown), then a 440 Hz tone generated
// as it goes, at the pace of real time after a one-second head start. Any other path gets 404.
// Run: java stubs/RadioServer.java [port]   (port 8000 unless given)
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class RadioServer {
    static final int RATE = 22050;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Streaming on http://127.0.0.1:" + port + "/stream");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            String request = in.readLine();
            for (String line = request; line != null && !line.isEmpty(); ) {
                line = in.readLine();
            }
            OutputStream out = socket.getOutputStream();
            if (request == null || !request.startsWith("GET /stream ")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
            out.write(header());
            ByteBuffer chunk = ByteBuffer.allocate(RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
            long start = System.nanoTime();
            for (long sample = 0; ; ) {
                long due = (System.nanoTime() - start) * RATE / 1_000_000_000L + RATE;
                if (sample >= due) {
                    Thread.sleep(20);
                    continue;
                }
                chunk.clear();
                for (; chunk.hasRemaining(); sample++) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE)));
                }
                out.write(chunk.array());
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away
        }
    }

    // RIFF and data sizes of 0xFFFFFFFF: the length is unknown
    static byte[] header() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(-1);
        return header.array();
    }
}
