package com.bbpos.bbdevice;

/**
 * The short answer frame: 0xF1, the command it answers, a status byte and the checksum.
 */
public final class CommandResponse extends BaseCommand {
    static final byte RESPONSE_MARK = (byte) 0xF1;

    public CommandResponse(byte command, byte status) {
        super(command, status);
    }

    @Override
    protected byte[] serializePlain() {
        byte[] frame = {RESPONSE_MARK, getCommand(), getStatus(), 0};
        frame[3] = Checksum.calculate(new byte[] {frame[0], frame[1], frame[2]});
        return frame;
    }

    /**
     * A response carries no payload, so there is nothing to encrypt.
     */
    @Override
    protected byte[] serializeEncrypted() {
        return serializePlain();
    }

    @Override
    protected BaseCommand copy() {
        return new CommandResponse(getCommand(), getStatus());
    }
}
