/*
 * Stand-in for the netplay relay server (the game's own server is not rebuilt here).
 * Run: java stubs/NetplayRelay.java <port>   (port 0 picks a free one; the first line printed
 * names the port). A client first sends one line "ROOM <id> HOST" or "ROOM <id> JOIN", then
 * frames of type(1) | slot(1) | length(4, big-endian) | body. Per room there is one host (slot 0)
 * and joiners, each given the lowest free slot from 1. A joiner's frame goes to the room's host
 * with the slot byte set to the joiner's slot; the host's frame goes to the joiner its slot byte
 * names, with the slot byte set to 0. Frames with nobody to receive them are dropped.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NetplayRelay {
    private static final Map<String, Map<Integer, Socket>> rooms = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("relay listening on port " + server.getLocalPort());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    private static void serve(Socket s) {
        Map<Integer, Socket> room = null;
        int slot = 0;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
            String[] hello = line.toString().trim().split(" ");
            if (hello.length != 3 || !hello[0].equals("ROOM")) return;
            synchronized (rooms) {
                room = rooms.computeIfAbsent(hello[1], k -> new HashMap<>());
                if (hello[2].equals("JOIN")) while (room.containsKey(++slot)) { }
                room.put(slot, s);
            }
            System.out.println("room " + hello[1] + ": " + hello[2] + " as P" + (slot + 1));
            while (true) {
                int type = in.readUnsignedByte();
                int to = in.readUnsignedByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                Socket dest;
                synchronized (rooms) { dest = room.get(slot == 0 ? to : 0); }
                if (dest == null || to == 0 && slot == 0) continue;
                byte[] frame = ByteBuffer.allocate(6 + body.length).put((byte) type)
                        .put((byte) slot).putInt(body.length).put(body).array();
                try {
                    synchronized (dest) { dest.getOutputStream().write(frame); }
                } catch (IOException e) {
                    // The receiver is gone: the frame is dropped.
                }
            }
        } catch (IOException e) {
            // The client left.
        } finally {
            if (room != null) synchronized (rooms) { room.remove(slot, s); }
        }
    }
}
