/*
 * Checks the printer bytes from BBDeviceController.getBarcodeCommand against an image built here.
 * A module string of '1' (bar) and '0' (space) is run-length encoded by rows() into one ESC * C
 * row, and that row is repeated once per dot of height. Code 128 and Code 39 outputs are compared
 * byte for byte, and lower-case Code 39 data must give null.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Printer barcode commands built by BBDeviceController.getBarcodeCommand (Code 128 and Code 39). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCommandTest {

    /**
     * The three keys getBarcodeCommand reads, all with string values, including the height.
     */
    private static Hashtable<String, String> barcode(String type, String data, String height) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("barcodeType", type);
        table.put("barcodeDataString", data);
        table.put("barcodeHeight", height);
        return table;
    }

    /** ESC * C row: width low/high, run lengths starting with white, newline; repeated for each dot row. */
    private static byte[] rows(String modules, int height) {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        row.write(0x1B);
        row.write(0x2A);
        row.write(0x43);
        // Width in modules, low byte then high byte. The Code 128 string below has 57 modules,
        // giving 0x39, 0x00.
        row.write(modules.length() & 0xFF);
        row.write(modules.length() >> 8);
        char colour = '0';
        // Runs start with white, so a pattern that begins with a bar first writes a zero-length
        // white run: "110…" writes 0, then 2, and so on.
        int run = 0;
        for (char c : modules.toCharArray()) {
            if (c == colour) {
                run++;
            } else {
                row.write(run);
                colour = c;
                run = 1;
            }
        }
        // Flushes the last run, which the loop only writes when the colour changes.
        row.write(run);
        row.write('\n');
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < height; i++) {
            // The row bytes are copied height times with no separator between them.
            all.write(row.toByteArray(), 0, row.size());
        }
        return all.toByteArray();
    }

    @Test
    public void code128AddsCheckSymbol() {
        // Start B, "A" (value 33), "B" (value 34), check symbol (104 + 33 + 2*34) % 103 = 102, stop.
        String modules = "11010010000" + "10100011000" + "10001011000" + "11110101110" + "1100011101011";
        // Height "2" means two identical rows.
        assertArrayEquals(rows(modules, 2), BBDeviceController.getBarcodeCommand(barcode("128", "AB", "2")));
    }

    @Test
    public void code39WrapsDataInStartAndStop() {
        String modules = "1001011011010" + "110101001011" + "0" + "100101101101";
        assertArrayEquals(rows(modules, 1), BBDeviceController.getBarcodeCommand(barcode("39", "A", "1")));
    }

    @Test
    public void code39RefusesLowerCase() {
        // Lower-case data gives null rather than a command.
        assertNull(BBDeviceController.getBarcodeCommand(barcode("39", "a", "1")));
    }
}
