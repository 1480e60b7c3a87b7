/*
 * Stand-in for a radar module's firmware logic (pure bytes, no Android): the simulated LD2410B,
 * LD2412, LD2411 and LD2450 keep their parameters, answer each command frame with its ACK and build
 * their report frames (../shared/radar-protocol.md; LD2411/LD2412 value layouts as in
 * DataAnalysisHelper). The transport around it (GATT, advertising) is in this package too.
 */
package com.example.hlkradartool.sim;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class ModuleLogic {
    public enum Model { LD2410B, LD2412, LD2411, LD2450 }

    private static final byte[] HEAD = {(byte) 0xFD, (byte) 0xFC, (byte) 0xFB, (byte) 0xFA}, TAIL = {4, 3, 2, 1};
    private static final int GATES = 8;

    public final Model model;
    /** Every whole command frame received, as upper-case hex. */
    public final List<String> received = new ArrayList<>();
    public String version;
    /** Set by restart (A3) and upgrade mode (C0 01): the transport drops the link after the ACK and clears it. */
    public boolean dropLink;
    public boolean upgradeMode, configMode, engineering;
    /** Test knob: C000 0100 is answered and the link dropped, but the module does not enter upgrade mode. */
    public boolean refuseUpgrade;

    // parameters (factory values in factoryReset)
    public int maxMovingGate, maxStillGate, holdTime, baudIndex, resolution, lightMode, lightThreshold, outLevel;
    public int[] movingSens, stillSens;
    public String password;
    public int minMotion, maxMotion, minTiny, maxTiny;
    public int lowerLimit, upperLimit;

    // live values the reports carry (tests may change them)
    public int targetState = 1, movingDistance = 120, movingEnergy = 60, stillDistance = 150, stillEnergy = 40,
            detectionDistance = 150, light = 100, out = 1;
    public int[] movingGateEnergy = {60, 50, 40, 30, 20, 10, 5, 5, 5}, stillGateEnergy = {0, 0, 30, 25, 20, 15, 10, 5, 5};
    /** LD2411 report: true = someone leaving, false = approaching. */
    public boolean leaving;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    // firmware transfer (F0 begin, F1 data, F2 end): image "RFW1" + major (2) + minor (4) + filler
    private ByteArrayOutputStream image;
    private long imageSize, imageCrc;

    public ModuleLogic(Model model) {
        this.model = model;
        version = model == Model.LD2410B ? "2.04.23022511" : model == Model.LD2412 ? "1.24.23041015"
                : model == Model.LD2411 ? "1.00.23031516" : "1.02.23022117";
        factoryReset();
    }

    public synchronized void factoryReset() {
        maxMovingGate = maxStillGate = GATES;
        holdTime = 5;
        movingSens = new int[]{50, 50, 40, 30, 20, 15, 15, 15, 15};
        stillSens = new int[]{0, 0, 40, 40, 30, 30, 20, 20, 20};
        baudIndex = 7;
        resolution = 0;
        lightMode = 0;
        lightThreshold = 128;
        outLevel = 0;
        password = "HiLink";
        minMotion = 30;
        maxMotion = 600;
        minTiny = 30;
        maxTiny = 400;
        lowerLimit = 30;
        upperLimit = 60;
    }

    /** Takes written bytes (whole frames or pieces of them) and returns the ACK of each whole command frame. */
    public synchronized List<byte[]> receive(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        List<byte[]> acks = new ArrayList<>();
        int i = 0;
        while (buf.length - i >= 6) {
            if (!Arrays.equals(Arrays.copyOfRange(buf, i, i + 4), HEAD)) {
                i++;
                continue;
            }
            int end = i + 10 + (buf[i + 4] & 0xFF | (buf[i + 5] & 0xFF) << 8);
            if (end > buf.length) break;
            byte[] frame = Arrays.copyOfRange(buf, i, end);
            received.add(hex(frame));
            ByteBuffer value = ByteBuffer.wrap(frame, 8, frame.length - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
            acks.add(command(frame[6] & 0xFF | (frame[7] & 0xFF) << 8, value));
            i = end;
        }
        pending.reset();
        pending.write(buf, i, buf.length - i);
        return acks;
    }

    private byte[] command(int word, ByteBuffer v) {
        ByteBuffer r = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        boolean ok = true;
        boolean ld2410 = model == Model.LD2410B;
        try {
            // This stub carries out every command whether or not configMode is set. A real LD2410B
            // acts on other commands only after the enable-configuration command FF, and ignores
            // them otherwise.
            switch (model == Model.LD2450 && word < 0xA0 ? -1 : word) {
                case 0xFF:
                    configMode = true;
                    r.putShort((short) 1).putShort((short) 0x40);
                    break;
                case 0xFE:
                    configMode = false;
                    break;
                case 0xA0:
                    String[] p = version.split("\\.");
                    r.putShort((short) 1).put((byte) Integer.parseInt(p[1], 16)).put((byte) Integer.parseInt(p[0]))
                            .putInt((int) Long.parseLong(p[2], 16));
                    break;
                case 0xA1:
                    int index = v.getShort();
                    if (ok = index >= 1 && index <= 8) baudIndex = index;
                    break;
                case 0xA2:
                    factoryReset();
                    break;
                case 0xA3:
                    dropLink = true;
                    configMode = engineering = false;
                    break;
                case 0xA9:
                    if (ok = v.remaining() == 6) password = StandardCharsets.US_ASCII.decode(v).toString();
                    break;
                case 0xC0:
                    boolean enter = v.getShort() == 1;
                    upgradeMode = enter && !refuseUpgrade;
                    dropLink |= enter;
                    break;
                case 0xF0:
                    imageSize = v.getInt() & 0xFFFFFFFFL;
                    imageCrc = v.getInt() & 0xFFFFFFFFL;
                    image = (ok = imageSize >= 10) ? new ByteArrayOutputStream() : null;
                    break;
                case 0xF1:
                    if (ok = image != null && v.getInt() == image.size()) image.write(v.array(), v.arrayOffset() + v.position(), v.remaining());
                    break;
                case 0xF2:
                    byte[] img = image == null ? new byte[0] : image.toByteArray();
                    CRC32 crc = new CRC32();
                    crc.update(img);
                    if (ok = img.length == imageSize && crc.getValue() == imageCrc && new String(img, 0, 4, StandardCharsets.US_ASCII).equals("RFW1")) {
                        ByteBuffer ver = ByteBuffer.wrap(img, 4, 6).order(ByteOrder.LITTLE_ENDIAN);
                        int major = ver.getShort() & 0xFFFF;
                        version = String.format("%d.%02X.%08X", major >> 8, major & 0xFF, ver.getInt());
                        dropLink = true;
                    }
                    image = null;
                    break;
                case 0x61:
                    if (model == Model.LD2412) {
                        ranges(r);
                    } else if (ok = ld2410) {
                        r.put((byte) 0xAA).put((byte) GATES).put((byte) maxMovingGate).put((byte) maxStillGate);
                        for (int s : movingSens) r.put((byte) s);
                        for (int s : stillSens) r.put((byte) s);
                        r.putShort((short) holdTime);
                    }
                    break;
                case 0x60:
                    int[] gt = words(v, 3);
                    if (ok = ld2410 && gt[0] >= 1 && gt[0] <= GATES && gt[1] >= 1 && gt[1] <= GATES && gt[2] >= 0 && gt[2] <= 0xFFFF) {
                        maxMovingGate = gt[0];
                        maxStillGate = gt[1];
                        holdTime = gt[2];
                    }
                    break;
                case 0x64:
                    int[] gs = words(v, 3);
                    boolean all = gs[0] == 0xFFFF;
                    if (ok = ld2410 && (all || gs[0] >= 0 && gs[0] <= GATES) && gs[1] >= 0 && gs[1] <= 100 && gs[2] >= 0 && gs[2] <= 100) {
                        for (int g = all ? 0 : gs[0]; g <= (all ? GATES : gs[0]); g++) {
                            movingSens[g] = gs[1];
                            stillSens[g] = gs[2];
                        }
                    }
                    break;
                case 0x62:
                case 0x63:
                    if (ok = ld2410) engineering = word == 0x62;
                    break;
                case 0xAA:
                    int res = v.getShort();
                    if (ok = ld2410 && (res == 0 || res == 1)) resolution = res;
                    break;
                case 0xAB:
                    if (ok = ld2410) r.putShort((short) resolution);
                    break;
                case 0xAD:
                    int mode = v.get() & 0xFF, threshold = v.get() & 0xFF, level = v.hasRemaining() ? v.get() : outLevel;
                    if (ok = ld2410 && mode <= 2 && level >= 0 && level <= 1) {
                        lightMode = mode;
                        lightThreshold = threshold;
                        outLevel = level;
                    }
                    break;
                case 0xAE:
                    if (ok = ld2410) r.put((byte) lightMode).put((byte) lightThreshold).put((byte) outLevel);
                    break;
                case 0x67:
                    int max = v.getShort() & 0xFFFF, min = v.getShort() & 0xFFFF, maxT = v.getShort() & 0xFFFF, minT = v.getShort() & 0xFFFF;
                    int time = v.getShort() & 0xFFFF;
                    if (ok = model == Model.LD2412 && 30 <= min && min <= max && max <= 717 && 30 <= minT && minT <= maxT && maxT <= 425) {
                        maxMotion = max;
                        minMotion = min;
                        maxTiny = maxT;
                        minTiny = minT;
                        holdTime = time;
                    }
                    break;
                case 0x73:
                    if (ok = model == Model.LD2412) ranges(r);
                    break;
                case 0xC4:
                    int upper = v.getShort(), lower = v.getShort();
                    if (ok = model == Model.LD2411 && 1 <= lower && lower <= upper && upper <= 100) {
                        upperLimit = upper;
                        lowerLimit = lower;
                    }
                    break;
                case 0xC5:
                    if (ok = model == Model.LD2411) r.putShort((short) upperLimit).putShort((short) lowerLimit);
                    break;
                default:
                    ok = false;
            }
        } catch (BufferUnderflowException e) {
            ok = false;
        }
        byte[] value = ok ? Arrays.copyOf(r.array(), r.position()) : new byte[0];
        ByteBuffer ack = ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (word | 0x100)).putShort((short) (ok ? 0 : 1)).put(value);
        return frame(HEAD, ack.array(), TAIL);
    }

    private void ranges(ByteBuffer r) {
        r.putShort((short) maxMotion).putShort((short) minMotion).putShort((short) maxTiny).putShort((short) minTiny)
                .putShort((short) holdTime);
    }

    /** Values of the (word(2), value(4)) pairs, in order. */
    private static int[] words(ByteBuffer v, int n) {
        int[] out = new int[n];
        for (int k = 0; k < n; k++) {
            v.getShort();
            out[k] = v.getInt();
        }
        return out;
    }

    /** The report frame the module pushes now, or null while it is configured, upgrading, or has none (LD2450). */
    public synchronized byte[] report() {
        if (configMode || upgradeMode || model == Model.LD2450) return null;
        if (model == Model.LD2412) {
            return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xAA).put((byte) 0xAA)
                    .put((byte) targetState).putShort((short) detectionDistance).put((byte) 0x55).put((byte) 0x55).array();
        }
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        if (model == Model.LD2411) {
            b.put((byte) 3).put((byte) 0xAA).put((byte) (leaving ? 1 : 0));
        } else {
            b.put((byte) (engineering ? 1 : 2)).put((byte) 0xAA).put((byte) targetState).putShort((short) movingDistance)
                    .put((byte) movingEnergy).putShort((short) stillDistance).put((byte) stillEnergy).putShort((short) detectionDistance);
            if (engineering) {
                b.put((byte) GATES).put((byte) GATES);
                for (int e : movingGateEnergy) b.put((byte) e);
                for (int e : stillGateEnergy) b.put((byte) e);
                b.put((byte) light).put((byte) out);
            }
        }
        b.put((byte) 0x55).put((byte) 0);
        return frame(new byte[]{(byte) 0xF4, (byte) 0xF3, (byte) 0xF2, (byte) 0xF1}, Arrays.copyOf(b.array(), b.position()),
                new byte[]{(byte) 0xF8, (byte) 0xF7, (byte) 0xF6, (byte) 0xF5});
    }

    private static byte[] frame(byte[] head, byte[] body, byte[] tail) {
        return ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN).put(head).putShort((short) body.length)
                .put(body).put(tail).array();
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
