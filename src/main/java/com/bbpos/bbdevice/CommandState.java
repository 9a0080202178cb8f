package com.bbpos.bbdevice;

/**
 * The command BBDeviceController is waiting on. While one is set the controller is busy: a second
 * command of the same kind is refused with DEVICE_BUSY until the result callback calls reset().
 */
final class CommandState {

    enum CommandType {
        START_EMV,
        READ_TERMINAL_SETTING,
        GET_CAPK_LIST,
        GET_CAPK_DETAIL,
        FIND_CAPK_LOCATION,
        REMOVE_CAPK,
        UPDATE_CAPK,
        SEND_COMMAND_SPOC_DIRECTLY
    }

    private CommandType type;
    // step of a command that runs in several exchanges (REMOVE_CAPK: 0 find location, 1 write)
    private int step;
    // the request data the result is matched against (READ_TERMINAL_SETTING: the DOL read)
    private String data = "";

    synchronized void reset() {
        type = null;
        step = 0;
        data = "";
    }

    synchronized boolean isBusy() {
        return type != null;
    }

    synchronized CommandType getType() {
        return type;
    }

    synchronized String getCommandName() {
        return type == null ? "" : type.name() + (step > 0 ? " (step " + step + ")" : "");
    }

    synchronized String getData() {
        return data;
    }

    void start(CommandType type) {
        start(type, 0, "");
    }

    void start(CommandType type, int step) {
        start(type, step, "");
    }

    synchronized void start(CommandType type, int step, String data) {
        this.type = type;
        this.step = step;
        this.data = data == null ? "" : data;
    }
}
