/*
 * Builds command packets carrying a byte payload, optionally checksummed and encrypted under
 * process-wide static settings, and serializes them through ControllerHolder. The static fields
 * are shared by every packet, and each construction updates active from the command byte. copy and
 * clone use the three-argument constructor, so a processed payload is reused unchanged.
 */
package com.bbpos.bbdevice;

public final class DataPacket extends BaseCommand {
    static final byte[] HEADER = new byte[]{0x35, 0x13, (byte) 0x83, (byte) 0xaf};
    static boolean encryptEnabled = false;
    static byte[] encryptionKey = null;
    static boolean active = false;
    /** While set, the BLE link waits 150 ms before each whole-command write. */
    static boolean isOTACommand = false;
    private byte[] data;

    public DataPacket(byte command, byte[] data) {
        super(command, (byte) 0);

        // Command 80 gets flag 0x80 and is excluded from encryption below.
        if (command == 80) {
            setFlag((byte) 0x80);
        }

        this.data = data;

        // Existing sub-command bits are kept and 0x40 is added; a null payload stays null but is
        // still flagged.
        if (encryptEnabled && command != 80) {
            setFlag((byte) (getSubCommand() | 0x40));
            if (null != this.data) {
                // append checksum before encrypting the payload
                final byte checksum = Checksum.cal(data);
                // For data {1,2} this builds {1,2,c}, three bytes with the checksum last.
                final byte[] dataa = new byte[data.length + 1];
                System.arraycopy(data, 0, dataa, 0, data.length);
                dataa[data.length] = checksum;
                this.data = PacketCipher.encrypt(dataa, encryptionKey);
            }
        }

        // -112 sets active, -111 leaves it unchanged, and any other command clears it.
        if (command == -112) {
            active = true;
        } else if (command != -111) {
            active = false;
        }
    }

    /**
     * Stores data as given, with no checksum or encryption.
     */
    public DataPacket(byte command, byte response, byte[] data) {
        super(command, response);

        this.data = data;

        if (command == -112) {
            active = true;
        } else if (command != -111) {
            active = false;
        }
    }

    public byte[] getData() {
        return data;
    }

    @Override
    protected byte[] serializePlain() {
        return ControllerHolder.serializePlain(getCommand(), getSubCommand(), data);
    }

    @Override
    protected byte[] serializeEncrypted() {
        return ControllerHolder.serializeEncrypted(getCommand(), getSubCommand(), data);
    }

    @Override
    protected BaseCommand copy() {
        // Passing the sub-command as the response keeps its flags and avoids encrypting the
        // payload twice.
        return new DataPacket(getCommand(), getSubCommand(), data);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataPacket) {
            DataPacket packet = (DataPacket) obj;
            // Only command and payload bytes are compared; sub-command flags are ignored.
            if (packet.getCommand() == getCommand()) {
                if (null == packet.data && null == data) {
                    return true;
                }
                // If just one payload is null, the length access throws and the catch returns
                // false.
                try {
                    if (packet.data.length == data.length) {
                        for (int i = 0; i < data.length; ++i) {
                            if (packet.data[i] != data[i]) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
