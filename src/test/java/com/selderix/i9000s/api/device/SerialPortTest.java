/*
 * Checks the serial API against a named pipe. The port path comes from the selderix.serial.path
 * system property, so pointing it at a FIFO makes whatever is written come back on the input
 * stream. Pointing it at a path inside a directory that was never created makes serialOpen fail
 * with -1.
 */
package com.selderix.i9000s.api.device;

import static org.junit.Assert.assertEquals;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        // The path is a JVM-wide property, so it is cleared after each test to keep it from
        // reaching the next one.
        System.clearProperty("selderix.serial.path");
    }

    @Test
    public void bytesWrittenToALoopedBackPortAreReadAgain() throws Exception {
        File fifo = new File(dir.getRoot(), "ttyS1");
        // mkfifo must exit with 0, so the test needs that tool on the host running it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        System.setProperty("selderix.serial.path", fifo.getPath());
        SelderixDeviceController controller = new Events().controller();

        assertEquals(0, controller.serialOpen(115200));
        OutputStream out = controller.serialGetOutputStream();
        out.write("PING\r\n".getBytes());
        out.flush();
        byte[] echo = new byte[6];
        // readFully blocks until all six bytes of "PING\r\n" have come back through the pipe.
        new DataInputStream(controller.serialGetInputStream()).readFully(echo);
        assertEquals("PING\r\n", new String(echo));
        assertEquals(0, controller.serialClose());
    }

    @Test
    public void aMissingPortFailsToOpen() {
        System.setProperty("selderix.serial.path", new File(dir.getRoot(), "none/ttyS1").getPath());
        assertEquals(-1, new Events().controller().serialOpen(9600));
    }
}
