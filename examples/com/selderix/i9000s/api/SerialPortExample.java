package com.selderix.i9000s.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Opens the terminal's serial port (here a FIFO on this machine, which loops written bytes back;
 * -Dselderix.serial.path=/dev/pts/N points it at a pty instead), writes a line and reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortExample {
    @Test
    public void loopBack() throws Exception {
        if (System.getProperty("selderix.serial.path") == null) {
            File fifo = new File(Files.createTempDirectory("serial").toFile(), "ttyS1");
            new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            System.setProperty("selderix.serial.path", fifo.getPath());
        }
        SelderixDeviceController controller = new Events().controller();
        System.out.println("serialOpen(9600) = " + controller.serialOpen(9600) + " on " + System.getProperty("selderix.serial.path"));
        controller.serialGetOutputStream().write("HELLO TERMINAL\n".getBytes());
        InputStream in = controller.serialGetInputStream();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) line.append((char) c);
        System.out.println("read back: " + line);
        System.out.println("serialClose() = " + controller.serialClose());
    }
}
