/*
 * Stand-in for libPayPassApi.so, the terminal's MasterCard contactless (PayPass) kernel behind
 * com.selderix.i9000s.api.nfc.paypass.PayPassApiJni; the kernel itself is in contactless.h.
 */
#define J(name) Java_com_selderix_i9000s_api_nfc_paypass_PayPassApiJni_##name
#define ABORT_NAME J(NativeAbortPayPass)
#define PROCESS_NAME J(NativeProcessPayPassKernel)
#include "contactless.h"
