package com.bbpos.bbdevice;

/**
 * A packet exchanged with the reader: a command byte and a flag byte. For a response the flag
 * byte is its status. Subclasses give the bytes that go on the link.
 */
public abstract class BaseCommand {
    private final byte command;
    private byte flag;

    BaseCommand(byte command, byte flag) {
        this.command = command;
        this.flag = flag;
    }

    public byte getCommand() {
        return command;
    }

    byte getCommandId() {
        return command;
    }

    public byte getSubCommand() {
        return flag;
    }

    public byte getStatus() {
        return flag;
    }

    void setFlag(byte flag) {
        this.flag = flag;
    }

    /**
     * Marks a resent packet by setting these bits in the flag byte; the other bits are kept.
     */
    void setRetransmitFlag(byte retransmit) {
        this.flag = (byte) (this.flag | retransmit);
    }

    protected abstract byte[] serializePlain();

    protected abstract byte[] serializeEncrypted();

    protected abstract BaseCommand copy();
}
