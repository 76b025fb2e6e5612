/*
 * Stand-in for the FNMT CERES card (type 1 for PCSCHelper.checkFNMT) in a reader: a device that can't be had here.
 * It connects to vsmartcard's virtual reader (vpcd, started by pcscd) on localhost and answers the APDUs the programs
 * send, from an ISO 7816-4 file system whose state (files, PIN and tries, unlock code, serial number, events) starts
 * from the data file given (stubs/card.txt). Started by stubs/setup.sh:
 *     java stubs/CeresCard.java stubs/card.txt [port]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class CeresCard {

    /** A DF or an EF of the card. */
    static class Node {
        int fid;
        byte[] name;
        byte[] data;
        Node parent;
        List<Node> children = new ArrayList<>();
    }

    private static final HexFormat HEX = HexFormat.of();

    Node mf;
    Node currentDF;
    Node currentEF;
    byte[] atr;
    byte[] serial;
    byte[] events;
    byte[] pin;
    byte[] unlock;
    int maxTries;
    int tries;
    int unlockTries;
    boolean verified;

    CeresCard(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "ATR": atr = HEX.parseHex(f[1]); break;
                case "SERIAL": serial = HEX.parseHex(f[1]); break;
                case "EVENTS": events = HEX.parseHex(f[1]); break;
                case "PIN": pin = f[1].getBytes(); maxTries = tries = Integer.parseInt(f[2]); break;
                case "UNLOCK": unlock = f[1].getBytes(); unlockTries = Integer.parseInt(f[2]); break;
                case "DF":
                case "EF": add(f); break;
                default: break;
            }
        }
        reset();
    }

    /** DF path [name] or EF path size [content], the path being the file ids from the MF: 3F00/5015/6001. */
    private void add(String[] f) {
        String[] path = f[1].split("/");
        Node n = new Node();
        n.fid = Integer.parseInt(path[path.length - 1], 16);
        if (f[0].equals("DF")) {
            n.name = f.length > 2 ? HEX.parseHex(f[2]) : null;
        } else {
            n.data = new byte[Integer.parseInt(f[2])];
            byte[] content = f.length > 3 ? HEX.parseHex(f[3]) : new byte[0];
            System.arraycopy(content, 0, n.data, 0, content.length);
        }
        if (mf == null) {
            mf = n;
            return;
        }
        Node parent = mf;
        for (int i = 1; i < path.length - 1; i++) {
            parent = child(parent, Integer.parseInt(path[i], 16));
        }
        n.parent = parent;
        parent.children.add(n);
    }

    private static Node child(Node df, int fid) {
        for (Node c : df.children) {
            if (c.fid == fid) {
                return c;
            }
        }
        return null;
    }

    private Node byName(Node df, byte[] name) {
        if (df.name != null && Arrays.equals(df.name, name)) {
            return df;
        }
        for (Node c : df.children) {
            Node found = c.data == null ? byName(c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void reset() {
        currentDF = mf;
        currentEF = null;
        verified = false;
    }

    private static byte[] sw(int sw, byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    private static byte[] sw(int sw) {
        return sw(sw, new byte[0]);
    }

    /** Answers one command APDU. */
    byte[] process(byte[] a) {
        int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF)) : new byte[0];
        int le = a.length == 5 ? (a[4] == 0 ? 256 : a[4] & 0xFF) : 256;
        int cmd = cla << 8 | ins;
        switch (cmd) {
            case 0x00A4: return select(p1, data);
            case 0x00B0: {
                int off = p1 << 8 | p2;
                if (currentEF == null) {
                    return sw(0x6986);
                }
                if (off >= currentEF.data.length) {
                    return sw(0x6B00);
                }
                return sw(0x9000, Arrays.copyOfRange(currentEF.data, off, Math.min(off + le, currentEF.data.length)));
            }
            case 0x00D6: {
                int off = p1 << 8 | p2;
                if (currentEF == null) {
                    return sw(0x6986);
                }
                if (off + data.length > currentEF.data.length) {
                    return sw(0x6B00);
                }
                // Written data, PIN changes and retry counters are kept only in this process's
                // memory and are loaded again from the data file on each start, unlike a real
                // card, which keeps them in its own memory across power cycles.
                System.arraycopy(data, 0, currentEF.data, off, data.length);
                return sw(0x9000);
            }
            case 0x0020: {
                if (data.length == 0) {
                    return sw(tries == 0 ? 0x6983 : 0x63C0 | tries);
                }
                return checkPin(data, (byte) data.length);
            }
            case 0x9024: {
                // 01, PIN length, PIN, new PIN length, new PIN
                int len = data[1];
                byte[] r = checkPin(Arrays.copyOfRange(data, 2, 2 + len), (byte) len);
                if (r[0] == (byte) 0x90) {
                    pin = Arrays.copyOfRange(data, 3 + len, 3 + len + data[2 + len]);
                }
                return r;
            }
            case 0x902C: {
                // unlock code (16), new PIN length, new PIN
                if (unlockTries == 0) {
                    return sw(0x6983);
                }
                if (!Arrays.equals(Arrays.copyOf(data, 16), unlock)) {
                    unlockTries--;
                    return sw(unlockTries == 0 ? 0x6983 : 0x63C0 | unlockTries);
                }
                pin = Arrays.copyOfRange(data, 17, 17 + data[16]);
                tries = maxTries;
                return sw(0x9000);
            }
            case 0x90B8: return sw(0x9000, Arrays.copyOf(serial, Math.min(le, serial.length)));
            case 0x00CA: return sw(0x9000, events);
            case 0x0046: {
                // read the public key of key file p2 of the current DF
                Node key = child(currentDF, 0x0100 | p2);
                return key == null || p1 != 0x81 ? sw(0x6A88) : sw(0x9000, key.data);
            }
            case 0x90E4: {
                // delete key file p2 of the current DF, after the PIN
                Node key = child(currentDF, 0x0100 | p2);
                if (!verified) {
                    return sw(0x6982);
                }
                if (key == null) {
                    return sw(0x6A88);
                }
                currentDF.children.remove(key);
                currentEF = null;
                return sw(0x9000);
            }
            default: return sw(0x6D00);
        }
    }

    private byte[] checkPin(byte[] given, byte len) {
        if (tries == 0) {
            return sw(0x6983);
        }
        if (given.length != len || !Arrays.equals(given, pin)) {
            tries--;
            verified = false;
            return sw(0x63C0 | tries);
        }
        tries = maxTries;
        verified = true;
        return sw(0x9000);
    }

    private byte[] select(int p1, byte[] data) {
        Node n;
        if (p1 == 0x04) {
            n = byName(mf, data);
        } else {
            int fid = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            n = fid == mf.fid ? mf : child(currentDF, fid);
            if (n == null && currentDF.parent != null) {
                n = currentDF.parent.fid == fid ? currentDF.parent : child(currentDF.parent, fid);
            }
        }
        if (n == null) {
            return sw(0x6A82);
        }
        if (n.data == null) {
            currentDF = n;
            currentEF = null;
            return sw(0x9000);
        }
        currentEF = n;
        // FCI: file descriptor, size (bytes 7-8), file id
        return sw(0x9000, new byte[]{0x6F, 0x0B, (byte) 0x82, 0x01, 0x01, (byte) 0x80, 0x02,
            (byte) (n.data.length >> 8), (byte) n.data.length, (byte) 0x83, 0x02, (byte) (n.fid >> 8), (byte) n.fid});
    }

    public static void main(String[] args) throws Exception {
        CeresCard card = new CeresCard(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    byte[] msg = new byte[in.readUnsignedShort()];
                    in.readFully(msg);
                    byte[] answer = null;
                    if (msg.length == 1) {
                        // vpcd control: 0 power off, 1 power on, 2 reset, 4 ATR
                        if (msg[0] == 4) {
                            answer = card.atr;
                        } else {
                            card.reset();
                        }
                    } else {
                        answer = card.process(msg);
                    }
                    if (answer != null) {
                        out.writeShort(answer.length);
                        out.write(answer);
                        out.flush();
                    }
                }
            } catch (IOException ex) {
                Thread.sleep(1000);
            }
        }
    }
}
