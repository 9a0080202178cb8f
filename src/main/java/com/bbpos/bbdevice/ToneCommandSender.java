/*
 * Sends commands to the device as audio by playing each serialized packet through an AudioTrack on
 * a background thread, then waits on a timer for the reply. After playback, a TimeoutThread starts
 * for the pending DataPacket. If that timer expires without being cancelled, it retransmits a copy
 * flagged for retransmission until the retry limit is reached, then reports the failure through
 * the controller. The methods onResponse, reset and resendPending cancel or restart that cycle,
 * and the last 20 transmitted commands are kept in history.
 */
package com.bbpos.bbdevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

final class ToneCommandSender {
    private boolean singleRetry;
    /**
     * Only DataPacket commands become pending; while one is pending, send refuses any further
     * DataPacket, and getPendingCode reports the pending command's id.
     */
    private DataPacket pendingRequest;
    /**
     * The old timer is cancelled before a new one is stored, by setting its flag rather than
     * interrupting it.
     */
    private TimeoutThread timeoutThread;
    /**
     * Counts retransmissions of the current command; send resets it to zero, and the limit is 1 in
     * single-retry mode and 4 otherwise.
     */
    private int retryCount;
    private BBDeviceController controller;
    private AudioTrack audioTrack;
    private boolean trackCreated;
    /**
     * Bounded log of sent commands, guarded by its own monitor rather than by lock.
     */
    private ArrayList<BaseCommand> history = new ArrayList<BaseCommand>();
    /**
     * Serialises the playback threads so that two packets never play at the same time on the
     * shared track.
     */
    private final Object lock = new Object();
    static final byte[] toneData = { (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103,
            (byte) 0 };
    static final byte[] magicBytes = { (byte) 0xC4, (byte) 0x4B, (byte) 0x86, (byte) 0x6E };

    ToneCommandSender(BBDeviceController controller) {
        this.controller = controller;
    }

    /**
     * Returns false and sends nothing when a DataPacket arrives while another is still pending;
     * other command types are always sent, and each accepted send restarts the retry count at
     * zero.
     */
    boolean send(BaseCommand command) {
        if (pendingRequest != null && command instanceof DataPacket) {
            return false;
        }
        if (command instanceof DataPacket) {
            singleRetry = false;
        }
        retryCount = 0;
        transmit(command);
        return true;
    }

    /**
     * Clears the pending state and timer first, then transmits again if the limit allows. In
     * normal mode, the fifth call after a send reports CRC_ERROR instead of sending.
     */
    void resend(BaseCommand command) {
        reset();
        if (singleRetry) {
            if (retryCount < 1) {
                ++retryCount;
                transmit(command);
            }
        } else {
            if (retryCount >= 4) {
                controller.onError(BBDeviceController.Error.CRC_ERROR, "");
            } else {
                ++retryCount;
                transmit(command);
            }
        }
    }

    /**
     * Playback is asynchronous, so this method returns before the tone ends; the timeout is
     * started later by the playback thread, not here.
     */
    private void transmit(BaseCommand command) {
        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }

        // A command that is not a DataPacket leaves any existing pending request in place.
        if (command instanceof DataPacket) {
            pendingRequest = (DataPacket) command;
        }

        byte[] packet = command.serializePlain();
        playTone(packet);

        synchronized (history) {
            history.add(command);
            // Example: with 20 entries, adding one makes 21, so the entry at index 0 is removed
            // and the size returns to 20.
            if (history.size() > 20) {
                history.remove(0);
            }
        }
    }

    private void playTone(final byte[] packet) {
        // A new thread is started for each packet, and the lock makes later packets wait until the
        // previous one has played and its trailing pause has passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // When trackCreated is false, any existing track is stopped and released, and
                    // a fresh static track is built and loaded with this packet.
                    if (!trackCreated) {
                        if (audioTrack != null) {
                            try {
                                audioTrack.stop();
                                audioTrack.release();
                                audioTrack = null;
                            } catch (Exception e) {
                            }
                        }
                        // A static track must hold the whole packet, so the buffer size is the
                        // larger of the platform minimum and the packet length.
                        int minSize = Math.max(
                                AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT),
                                packet.length);
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                                minSize, AudioTrack.MODE_STATIC);
                        audioTrack.setStereoVolume(1.0f, 1.0f);
                        audioTrack.write(packet, 0, packet.length);
                        audioTrack.play();
                    } else {
                        try {
                            audioTrack.write(packet, 0, packet.length);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // 8-bit stereo at 44.1 kHz plays 88200 bytes per second
                        int duration = (int) Math.ceil((1000.0 * packet.length) / (44100.0 * 2));
                        // Example: an 882-byte packet gives ceil(882000 / 88200) = 10 ms of
                        // playback, followed by a further 300 ms pause before the lock is
                        // released.
                        Thread.sleep(duration);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The field is read once into a local so that the check and the timer use the same
                // request; the timer starts only after playback and the pause have ended.
                DataPacket pending = pendingRequest;
                if (pending != null && pending instanceof DataPacket) {
                    startTimeout(pending);
                }
            }
        }).start();
    }

    /**
     * The timer is given request.copy() with its retransmit flag set to 1, so any retry it sends
     * carries that flag.
     */
    private void startTimeout(DataPacket request) {
        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }
        DataPacket copy = (DataPacket) request.copy();
        copy.setRetransmitFlag((byte) 1);
        timeoutThread = new TimeoutThread(copy);
        timeoutThread.start();
    }

    /**
     * Returns -1 when nothing is pending.
     */
    byte getPendingCode() {
        if (pendingRequest != null) {
            return pendingRequest.getCommandId();
        }
        return (byte) -1;
    }

    /**
     * Synchronised on this instance, the same monitor TimeoutThread holds while deciding whether
     * to retry, so a reset cannot interleave with that decision.
     */
    synchronized void reset() {
        pendingRequest = null;
        if (timeoutThread != null) {
            timeoutThread.clear();
            timeoutThread = null;
        }
    }

    /**
     * A response clears the pending state when its id matches the pending command, or whenever its
     * status is 0xF1 regardless of id; any other response leaves the timer running so it can still
     * retry.
     */
    void onResponse(CommandResponse response) {
        if ((pendingRequest != null && response.getCommandId() == pendingRequest.getCommandId())
                || response.getStatus() == (byte) 0xF1) {
            reset();
        }
    }

    /**
     * Does nothing unless a DataPacket is pending; otherwise it cancels the timer and goes through
     * resend, which counts toward the same retry limit.
     */
    void resendPending(byte ack) {
        if (pendingRequest != null) {
            if (timeoutThread != null) {
                timeoutThread.clear();
                timeoutThread = null;
            }
            resend(pendingRequest);
        }
    }

    /**
     * A one-shot timer for a single request; because clear only sets a flag, the thread still
     * sleeps its full time and then exits without acting.
     */
    class TimeoutThread extends Thread {
        private DataPacket request;
        private boolean cancelled;

        TimeoutThread(DataPacket request) {
            this.cancelled = false;
            this.request = request;
        }

        private void clear() {
            synchronized (ToneCommandSender.this) {
                this.cancelled = true;
            }
        }

        @Override
        public void run() {
            // The wait is 1000 ms, or 1500 ms when the payload is longer than 200 bytes; for
            // example, a 201-byte payload waits 1500 ms.
            int timeout = 1000;
            if (request.getData() != null && request.getData().length > 200) {
                timeout = 1500;
            }
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Holding the outer instance's monitor keeps this check consistent with clear and
            // reset, which use the same monitor.
            synchronized (ToneCommandSender.this) {
            if (!cancelled) {
                if (singleRetry) {
                    if (retryCount >= 1) {
                        reset();
                    } else {
                        ++retryCount;
                        transmit(request);
                    }
                } else {
                    // After four retransmissions the failure is reported by command id: 0x7E
                    // reports a failed cancel-check-card, 0x5C reports a failed enable or disable
                    // of amount input depending on the global flag, and any other id gives
                    // CRC_ERROR or TIMEOUT.
                    if (retryCount >= 4) {
                        if (request.getCommandId() == 0x7E) {
                            controller.onReturnCancelCheckCardResult(false);
                        } else if (request.getCommandId() == 0x5C) {
                            if (BBDeviceController.amountInputEnabled) {
                                controller.onReturnEnableInputAmountResult(false);
                            } else {
                                controller.onReturnDisableInputAmountResult(false);
                            }
                        } else {
                            // throw the ack pending timeout error as CRC error instead
                            // of timeout error
                            if (BBDeviceController.ackPending) {
                                controller.onError(BBDeviceController.Error.CRC_ERROR, "");
                            } else {
                                controller.onError(BBDeviceController.Error.TIMEOUT, "");
                            }
                        }
                        // Clearing the pending request here lets later DataPackets be accepted by
                        // send again.
                        reset();
                    } else {
                        // transmit makes this flagged copy the pending request, and its playback
                        // thread then starts a new timer.
                        ++retryCount;
                        transmit(request);
                    }
                }
            }
            }
        }
    }
}
