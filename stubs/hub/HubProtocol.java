/*
 * Stand-in for the light hub, a device this machine lacks: its protocol engine. It answers each
 * frame the app sends (len_lo len_hi cmd sub payload) from what was sent and from a little state
 * of its own, as the app's parsers read the answers. Hub runs it on UDP and TCP; the start and the
 * tests also call it directly, as the Bluetooth LE side of a new hub.
 */
package hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HubProtocol {

    /** A light the hub sees: its type code, IMEI, number and whether it is bound to the hub. */
    public static class Light {
        final int type;
        final byte[] imei;
        public boolean bound;

        public Light(int type, String imeiHex, boolean bound) {
            this.type = type;
            this.imei = hex(imeiHex);
            this.bound = bound;
        }
    }

    /** A Wi-Fi network the hub can see; pw "" is an open network. */
    public static class Network {
        final String ssid;
        final String pw;
        final int rssi;

        public Network(String ssid, String pw, int rssi) {
            this.ssid = ssid;
            this.pw = pw;
            this.rssi = rssi;
        }
    }

    public final byte[] mac1 = hex("a0b1c2d3e4f5");
    public final byte[] mac2 = hex("a0b1c2d3e4f6");
    public final int[] version;
    public String password;
    public String name = "Hub";
    public String groupName = "Lights";
    public final int group = 0x0102;
    /** Another phone holds the hub: discovery answers status 03. */
    public boolean taken;
    /** Connected by Ethernet: the signal answer is FF. */
    public boolean ethernet;
    public int rssi = -45;
    /** A hub whose firmware hangs: it takes frames and answers none. */
    public boolean mute;
    /** A reset or a rename of the lights fails when the hub cannot reach them. */
    public boolean lightsReachable = true;
    public String joinedSsid = "";
    /** The port of the phone's firmware server (Sever.HttpSever) that an update fetches from. */
    public int otaPort = 8080;
    public final List<Light> lights = new ArrayList<>();
    public final List<Network> networks = new ArrayList<>();
    /** Every frame the hub was sent, as lower-case hex, for the tests to look at. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** A6 01's 33 status bytes (Structdisplay.UploadHubStatus). */
    public final int[] status = new int[33];

    /** version is the firmware as "3.2.3"; password "" means none. */
    public HubProtocol(String version, String password) {
        this.version = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
        this.password = password;
        status[4] = 10;
        Arrays.fill(status, 5, 11, 0xFF);
        status[11] = 5;
        status[17] = 17;
        status[19] = 21;
        status[26] = 50;
        status[27] = status[28] = status[29] = status[30] = 50;
        status[31] = 1;
        lights.add(new Light(1, "11000001", true));
        lights.add(new Light(3, "11000002", true));
        lights.add(new Light(130, "11000003", false));
        lights.add(new Light(140, "11000004", false));
        networks.add(new Network("Home", "secret123", -40));
        networks.add(new Network("Cafe", "", -75));
    }

    /** Answers one frame; a frame that needs no answer gets none. */
    public synchronized List<byte[]> handle(byte[] f) {
        received.add(hex(f));
        List<byte[]> out = new ArrayList<>();
        if (mute) {
            return out;
        }
        int cmd = f[2] & 0xFF, sub = f[3] & 0xFF;
        switch (cmd) {
            case 0xB0: // discovery, also over Bluetooth LE (sub 00, then 01 Wi-Fi or 02 Ethernet)
                out.add(discovery());
                break;
            case 0xA0:
                password(f, sub, out);
                break;
            case 0xA1:
                wifi(f, sub, out);
                break;
            case 0xA5:
                lights(f, sub, out);
                break;
            case 0xA6:
                hub(f, sub, out);
                break;
            case 0xAA:
                control(f, out);
                break;
            case 0xAF: // heartbeat: echoed
                out.add(f.clone());
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * A frame's whole size from its first four bytes. The length counts the bytes after itself,
     * but in a firmware update (A6 04 and A6 0B) only those after the command.
     */
    static int size(byte[] f, int at) {
        int len = (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8, cmd = f[at + 2] & 0xFF, sub = f[at + 3] & 0xFF;
        return len + (cmd == 0xA6 && (sub == 0x04 || sub == 0x0B) ? 4 : 2);
    }

    /** Answers each frame of data that holds one or more frames back to back. */
    public List<byte[]> handleAll(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        for (int at = 0; at + 4 <= data.length; ) {
            int end = Math.min(data.length, at + size(data, at));
            out.addAll(handle(Arrays.copyOfRange(data, at, end)));
            at = end;
        }
        return out;
    }

    /** The 35-byte discovery answer. */
    public synchronized byte[] discovery() {
        byte[] name12 = new byte[12];
        Arrays.fill(name12, (byte) 0xFF);
        byte[] g = groupName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(g, 0, name12, 0, Math.min(12, g.length));
        return frame(0xB1, 0x00, new byte[]{(byte) (taken ? 3 : 2)}, mac1, mac2,
                new byte[]{(byte) (group >> 8), (byte) group}, name12,
                new byte[]{(byte) version[0], (byte) version[1], (byte) version[2], 0});
    }

    private void password(byte[] f, int sub, List<byte[]> out) {
        if (sub == 0x00) { // is there a password
            out.add(frame(0xA0, 0x00, new byte[]{(byte) (password.isEmpty() ? 0 : 1)}));
        } else if (sub == 0x01) { // login
            String pw = new String(f, 4, f.length - 4, StandardCharsets.US_ASCII);
            out.add(frame(0xA0, 0x01, new byte[]{(byte) (pw.equals(password) ? 1 : 0)}));
        } else if (sub == 0x02) { // set (01 pw) or remove (00)
            password = f[4] == 1 ? new String(f, 5, f.length - 5, StandardCharsets.US_ASCII) : "";
            out.add(frame(0xA0, 0x02, new byte[]{1}));
        }
    }

    private void wifi(byte[] f, int sub, List<byte[]> out) {
        if (sub == 0x00) { // scan: JSON list, SSIDs in hex
            StringBuilder json = new StringBuilder("[");
            for (Network n : networks) {
                json.append(json.length() > 1 ? "," : "").append(String.format(
                        "{\"MAC\":\"%s\",\"SSID\":\"%s\",\"RSSI\":\"%d\",\"PW\":\"%d\"}",
                        hex(mac1), hex(n.ssid.getBytes(StandardCharsets.UTF_8)), n.rssi, n.pw.isEmpty() ? 0 : 3));
            }
            out.add(frame(0xA1, 0x00, json.append("]").toString().getBytes(StandardCharsets.UTF_8)));
        } else if (sub == 0x01) { // join: ssidLen pwLen pwType ssid pw
            int ssidLen = f[4] & 0xFF, pwLen = f[5] & 0xFF;
            String ssid = new String(f, 7, ssidLen, StandardCharsets.UTF_8);
            String pw = new String(f, 7 + ssidLen, pwLen, StandardCharsets.US_ASCII);
            boolean ok = false;
            for (Network n : networks) {
                ok |= n.ssid.equals(ssid) && n.pw.equals(pw);
            }
            if (ok) {
                joinedSsid = ssid;
            }
            out.add(frame(0xA1, 0x01, new byte[]{(byte) (ok ? 1 : 0)}));
        }
    }

    private void lights(byte[] f, int sub, List<byte[]> out) {
        if (sub == 0x00) { // list: paired, unpaired, numbers, then 8-byte records
            ByteArrayOutputStream bound = new ByteArrayOutputStream(), unbound = new ByteArrayOutputStream();
            int p = 0, u = 0;
            for (int i = 0; i < lights.size(); i++) {
                Light l = lights.get(i);
                ByteArrayOutputStream to = l.bound ? bound : unbound;
                to.write(l.type & 0xFF);
                to.write(l.type >> 8);
                to.write(l.imei, 0, 4);
                to.write(l.bound ? i + 1 : 0xFF);
                to.write(0);
                if (l.bound) p++; else u++;
            }
            out.add(frame(0xA5, 0x00, new byte[]{(byte) p, (byte) u, (byte) (group >> 8), (byte) group, 0, 0},
                    bound.toByteArray(), unbound.toByteArray()));
        } else if (sub == 0x01) { // bind: count, group, 01 20, then coding and IMEI of each
            int count = f[4] & 0xFF;
            for (int i = 0; i < count; i++) {
                setBound(Arrays.copyOfRange(f, 11 + i * 6, 15 + i * 6), true);
            }
            out.add(frame(0xA5, 0x01, new byte[]{1}));
        } else if (sub == 0x02) { // unbind one (01 group coding IMEI) or all (00)
            if (f[4] == 1) {
                setBound(Arrays.copyOfRange(f, 9, 13), false);
            } else {
                lights.forEach(l -> l.bound = false);
            }
            out.add(frame(0xA5, 0x02, new byte[]{1}));
        } else if (sub == 0x03) { // rename: group, 12 name bytes padded with FF
            byte[] n = Arrays.copyOfRange(f, 6, 18);
            String s = new String(n, StandardCharsets.ISO_8859_1).replace("\u00ff", "").trim();
            boolean ok = lightsReachable && !s.isEmpty() && s.chars().allMatch(c -> c >= 0x20 && c < 0x7F);
            if (ok) {
                groupName = s;
            }
            out.add(frame(0xA5, 0x03, new byte[]{(byte) (ok ? 1 : 0)}, ok ? n : new byte[0]));
        }
    }

    private void setBound(byte[] imei, boolean bound) {
        for (Light l : lights) {
            if (Arrays.equals(l.imei, imei)) {
                l.bound = bound;
            }
        }
    }

    private void hub(byte[] f, int sub, List<byte[]> out) {
        switch (sub) {
            case 0x01: // status
                out.add(statusFrame());
                break;
            case 0x02: // version
                out.add(frame(0xA6, 0x02, new byte[]{(byte) version[0], (byte) version[1], (byte) version[2], 1}));
                break;
            case 0x08: { // name
                byte[] n = name.getBytes(StandardCharsets.US_ASCII);
                out.add(frame(0xA6, 0x08, new byte[]{(byte) n.length}, n));
                break;
            }
            case 0x09: // lights off / on
                status[31] = f[4];
                break;
            case 0x0A: // signal
                out.add(frame(0xA6, 0x0A, new byte[]{(byte) (ethernet ? 0xFF : rssi)}));
                break;
            case 0x0C: // reset the lights: they forget the hub
                if (lightsReachable) {
                    lights.forEach(l -> l.bound = false);
                }
                out.add(frame(0xA6, 0x0C, new byte[]{(byte) (lightsReachable ? 1 : 0)}));
                break;
            case 0x0D: // hub Bluetooth off / on
                status[32] = f[4];
                break;
            case 0x04:
            case 0x0B: // firmware update: ipLen fileLen "RP" ip file
                out.add(frame(0xA6, 0x04, new byte[]{(byte) (update(f) ? 1 : 0)}));
                break;
            default:
                break;
        }
    }

    /** Fetches the firmware from the phone's server at the IP in the frame; true when it came. */
    private boolean update(byte[] f) {
        int ipLen = f[4] & 0xFF, fileLen = f[5] & 0xFF;
        String ip = new String(f, 8, ipLen, StandardCharsets.US_ASCII);
        String file = new String(f, 8 + ipLen, fileLen, StandardCharsets.US_ASCII);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + otaPort + "/" + file).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200 && in.readAllBytes().length > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** AA 00 00 T data: T 01 music, 02 theme and effect, 03 colour, 05 playlist, E0 timer, E1 clock. */
    private void control(byte[] f, List<byte[]> out) {
        int[] d = new int[7];
        for (int i = 0; i < 7 && 6 + i < f.length; i++) {
            d[i] = f[6 + i] & 0xFF;
        }
        switch (f[5] & 0xFF) {
            case 0x01:
                music(d, out);
                break;
            case 0x02:
                status[11] = d[0];
                status[12] = d[1];
                break;
            case 0x03:
                System.arraycopy(d, 0, status, 13, 3);
                System.arraycopy(d, 3, status, 27, 4);
                break;
            case 0x05:
                System.arraycopy(d, 1, status, 5, 6);
                break;
            case 0xE0:
                status[16] = d[0];
                System.arraycopy(d, 1, status, 17, 4);
                out.add(event(0xE0, d[0], d[1], d[2], d[3], d[4]));
                break;
            case 0xE1:
                status[21] = d[0];
                status[22] = d[1];
                break;
            default:
                break;
        }
        out.add(frame(0xAA, 0x01, new byte[0]));
    }

    /** Music: 00 play mode, 01 play song n, 02 stop, 03 play again, 04 volume, 0C single loop of song n (FF ends it). */
    private void music(int[] d, List<byte[]> out) {
        switch (d[0]) {
            case 0x00:
                status[1] = d[1];
                out.add(event(0x01, 0x00, d[1]));
                break;
            case 0x01:
                status[3] = d[1];
                status[2] = 1;
                out.add(event(0x01, 0x01, d[1]));
                break;
            case 0x02:
                status[2] = 0;
                out.add(event(0x01, 0x02));
                break;
            case 0x03:
                status[2] = 1;
                out.add(event(0x01, 0x01, status[3]));
                break;
            case 0x04:
                status[4] = d[1];
                status[26] = d[2];
                break;
            case 0x0C:
                status[1] = d[1] == 0xFF ? 0 : 2;
                if (d[1] != 0xFF) {
                    status[3] = d[1];
                    status[2] = 1;
                }
                out.add(event(0x01, 0x00, status[1]));
                break;
            default:
                break;
        }
    }

    /** A6 01's answer; a byte that would make "a601" appear inside it is moved by one. */
    private byte[] statusFrame() {
        byte[] b = new byte[33];
        for (int i = 0; i < 33; i++) {
            b[i] = (byte) status[i];
        }
        for (int at; (at = hex(b).indexOf("a601")) >= 0; ) {
            b[at / 2 + (at % 2 == 0 ? 0 : 1)]++;
        }
        return frame(0xA6, 0x01, b);
    }

    /** An AB event: AB FF FF and eight data bytes. */
    private static byte[] event(int... data) {
        byte[] b = new byte[10];
        b[0] = b[1] = (byte) 0xFF;
        for (int i = 0; i < data.length; i++) {
            b[2 + i] = (byte) data[i];
        }
        return frame(0xAB, b[0] & 0xFF, Arrays.copyOfRange(b, 1, 10));
    }

    /** len_lo len_hi cmd sub payload, len counting the bytes after the two length bytes. */
    static byte[] frame(int cmd, int sub, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        int len = b.size() + 2;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(len & 0xFF);
        f.write(len >> 8);
        f.write(cmd);
        f.write(sub);
        f.write(b.toByteArray(), 0, b.size());
        return f.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
