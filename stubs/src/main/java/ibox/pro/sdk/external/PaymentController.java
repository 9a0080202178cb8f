package ibox.pro.sdk.external;

/**
 * Stand-in for the payment SDK's controller (outside SDK that loads reader plug-ins such as
 * SelderixHandler); only its debug switch is used by the plug-in.
 */
public class PaymentController {
    public static boolean DEBUG = false;
}
