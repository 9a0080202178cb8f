package com.selderix.i9000s.api.printer;

import com.selderix.i9000s.api.SelderixDeviceController;

public interface PrinterListener {
    void onReturnPrintResult(SelderixDeviceController.PrintResult printResult);
}
