/*
 * Stand-in for libPayWavApi.so, the terminal's Visa contactless (payWave) kernel behind
 * com.selderix.i9000s.api.nfc.paywav.PayWavApiJni; the kernel itself is in contactless.h. Its
 * online request carries the field only, in clear; what it keeps is in libPayPassApi.so's store.
 */
#define WAV 1
#define J(name) Java_com_selderix_i9000s_api_nfc_paywav_PayWavApiJni_##name
#define ABORT_NAME J(NativeAbortPayWav)
#define PROCESS_NAME J(NativeProcessPayWavKernel)
#include "contactless.h"
