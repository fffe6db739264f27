/*
 * Stand-in for a Tair cluster (config server and data server in one port), for tests and local runs.
 * It speaks tair-client 2.3.5's wire protocol for the calls that CacheFactory makes: the group
 * configuration, get/mget, put, delete and incr/decr; entries live in memory and expire.
 */
package standin;

import com.taobao.tair.etc.TairUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

public class TairServer {

    private static final int FLAG = 0x6D426454;
    private static final int CONFIG_VERSION = 1;
    private static final int DATA_NOT_EXIST = 1;
    private static final int CANNOT_OVERRIDE = -3981;
    /** transcoder header of a counter (IncData) value */
    private static final int INC_DATA = 11 << 1;

    private static class Item {
        byte[] value;
        int mdate;
        int edate;
    }

    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private ServerSocket server;

    public static void main(String[] args) throws IOException {
        new TairServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 5198);
    }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread serve = new Thread(() -> serve(socket), "tair-conn");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tair-server");
        accept.setDaemon(true);
        accept.start();
        System.out.println("Tair stand-in on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                if (in.readInt() != FLAG) {
                    return;
                }
                int chid = in.readInt();
                int pcode = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int replyCode = handle(pcode, ByteBuffer.wrap(body), new DataOutputStream(reply));
                out.writeInt(FLAG);
                out.writeInt(chid);
                out.writeInt(replyCode);
                out.writeInt(reply.size());
                reply.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private int handle(int pcode, ByteBuffer in, DataOutputStream out) throws IOException {
        // Only these packet codes are carried out; every other Tair request gets an error reply
        // here instead.
        switch (pcode) {
            case 1002: // get group configuration
                return group(out);
            case 2: { // get, mget
                in.get();
                short ns = in.getShort();
                int count = in.getInt();
                Map<byte[], Item> found = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    byte[] key = readKey(in);
                    Item item = live(ns, key);
                    if (item != null) {
                        found.put(key, item);
                    }
                }
                out.writeInt(CONFIG_VERSION);
                out.writeInt(found.isEmpty() ? DATA_NOT_EXIST : 0);
                out.writeInt(found.size());
                for (Map.Entry<byte[], Item> entry : found.entrySet()) {
                    writeEntry(out, entry.getValue(), entry.getKey());
                    writeEntry(out, entry.getValue(), entry.getValue().value);
                }
                if (found.size() > 1) {
                    out.writeInt(0);
                }
                return 102;
            }
            case 3: { // delete
                in.get();
                short ns = in.getShort();
                int count = in.getInt();
                for (int i = 0; i < count; i++) {
                    items.remove(id(ns, readKey(in)));
                }
                return returnPacket(out, 0);
            }
            case 1: { // put
                in.get();
                short ns = in.getShort();
                // The version sent with a put is skipped, so every put overwrites. Tair compares a
                // nonzero version with the stored one and refuses a mismatch.
                in.getShort();
                int expire = in.getInt();
                byte[] key = readKey(in);
                store(ns, key, readKey(in), expire);
                return returnPacket(out, 0);
            }
            case 11: { // incr, decr
                in.get();
                short ns = in.getShort();
                int count = in.getInt();
                int initValue = in.getInt();
                int expire = in.getInt();
                byte[] key = readKey(in);
                Item item = live(ns, key);
                int value;
                if (item == null) {
                    value = initValue + count;
                } else if (item.value.length == 6 && item.value[0] == 0 && item.value[1] == INC_DATA) {
                    value = ByteBuffer.wrap(item.value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() + count;
                } else {
                    return returnPacket(out, CANNOT_OVERRIDE);
                }
                store(ns, key, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) INC_DATA).putInt(value).array(), expire);
                out.writeInt(CONFIG_VERSION);
                out.writeInt(value);
                return 105;
            }
            default:
                return returnPacket(out, -3982);
        }
    }

    /** one data server, this one, for the only bucket */
    private int group(DataOutputStream out) throws IOException {
        long self = TairUtil.hostToLong("127.0.0.1:" + server.getLocalPort());
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(table)) {
            deflater.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(self).array());
        }
        out.writeInt(1); // buckets
        out.writeInt(1); // copies
        out.writeInt(CONFIG_VERSION);
        out.writeInt(0); // config map
        out.writeInt(table.size());
        table.writeTo(out);
        out.writeInt(1); // alive nodes
        out.writeLong(self);
        return 1102;
    }

    private int returnPacket(DataOutputStream out, int code) throws IOException {
        out.writeInt(CONFIG_VERSION);
        out.writeInt(code);
        out.writeInt(0);
        return 101;
    }

    private static byte[] readKey(ByteBuffer in) {
        in.position(in.position() + 36); // item metas
        byte[] key = new byte[in.getInt()];
        in.get(key);
        return key;
    }

    /** item metas, then the data: the client reads version and dates from the key's meta */
    private static void writeEntry(DataOutputStream out, Item item, byte[] data) throws IOException {
        out.write(new byte[24]);
        out.writeInt(item.mdate);
        out.writeInt(item.mdate);
        out.writeInt(item.edate);
        out.writeInt(data.length);
        out.write(data);
    }

    private static String id(short ns, byte[] key) {
        return ns + ":" + new String(key, StandardCharsets.ISO_8859_1);
    }

    private Item live(short ns, byte[] key) {
        Item item = items.get(id(ns, key));
        if (item != null && item.edate > 0 && item.edate <= now()) {
            items.remove(id(ns, key));
            return null;
        }
        return item;
    }

    private void store(short ns, byte[] key, byte[] value, int expire) {
        Item item = new Item();
        item.value = value;
        item.mdate = now();
        item.edate = expire > 0 ? item.mdate + expire : 0;
        items.put(id(ns, key), item);
        System.out.println("tair stand-in: stored " + new String(key, 2, key.length - 2, StandardCharsets.UTF_8) + " in namespace " + ns);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
