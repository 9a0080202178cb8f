/*
 * Translates integer SPoC error codes into the smaller set of BBDeviceController.SPoCError
 * categories by running a chain of exact-match comparisons. Many codes share one category: most of
 * the 22xx codes collapse to ATTESTATION_FAILED, for example. Any code that is not listed falls
 * back to UNKNOWN.
 */
package com.bbpos.bbdevice;

/**
 * Holds no state, so the result depends only on the argument passed to the single static method.
 */
final class SpocErrorMapper {
    /**
     * Each branch matches one exact code or an explicit set, so codes lying between listed ones
     * are not covered: 2301, 2213 to 2219, 2229 to 2239 and any negative value all return UNKNOWN.
     */
    static BBDeviceController.SPoCError mapSpocError(int spocErrorCode) {
        // UNKNOWN is the default that survives when no branch matches, so the method never returns
        // null.
        BBDeviceController.SPoCError spocError = BBDeviceController.SPoCError.UNKNOWN;
        // Code 0 and most of the 22xx block share ATTESTATION_FAILED, so a caller cannot tell them
        // apart from the returned value alone.
        if (spocErrorCode == 0) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 1) {
            // Code 1 is the only input that yields REQUIRED_SDK_UPDATE.
            spocError = BBDeviceController.SPoCError.REQUIRED_SDK_UPDATE;
        }
        else if (spocErrorCode == 2000) {
            // Both 2000 and 2500 yield PINPAD_LOST_FOCUS.
            spocError = BBDeviceController.SPoCError.PINPAD_LOST_FOCUS;
        }
        else if (spocErrorCode == 2100) {
            // Codes 2100 and 2101 both map to NO_NETWORK_CONNECTION, while the neighbouring 2102
            // through 2106 map to SERVER_COMM_ERROR.
            spocError = BBDeviceController.SPoCError.NO_NETWORK_CONNECTION;
        }
        else if (spocErrorCode == 2101) {
            spocError = BBDeviceController.SPoCError.NO_NETWORK_CONNECTION;
        }
        else if (spocErrorCode == 2102) {
            spocError = BBDeviceController.SPoCError.SERVER_COMM_ERROR;
        }
        else if (spocErrorCode == 2103) {
            spocError = BBDeviceController.SPoCError.SERVER_COMM_ERROR;
        }
        else if (spocErrorCode == 2104) {
            spocError = BBDeviceController.SPoCError.SERVER_COMM_ERROR;
        }
        else if (spocErrorCode == 2105) {
            spocError = BBDeviceController.SPoCError.SERVER_COMM_ERROR;
        }
        else if (spocErrorCode == 2106) {
            spocError = BBDeviceController.SPoCError.SERVER_COMM_ERROR;
        }
        else if (spocErrorCode == 2200) {
            // Codes 2200 through 2212 all give ATTESTATION_FAILED, and the gap from 2213 to 2219
            // falls through to UNKNOWN.
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2201) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2202) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2203) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2204) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2205) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2206) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2207) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2208) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2209) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2210) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2211) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2212) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2220) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2221) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2222) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2223) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2224) {
            // Code 2224 is the only one mapped to DEVICE_ROOTED, breaking the run of attestation
            // failures around it.
            spocError = BBDeviceController.SPoCError.DEVICE_ROOTED;
        }
        else if (spocErrorCode == 2225) {
            // DEBUG_MODE_IS_ENABLED comes from exactly three codes: 2225, 2245 and 2246.
            spocError = BBDeviceController.SPoCError.DEBUG_MODE_IS_ENABLED;
        }
        else if (spocErrorCode == 2226) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2227) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2228) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2240) {
            // Codes 2240 to 2249 form another attestation run, except 2245 and 2246, which report
            // debug mode instead.
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2241) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2242) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2243) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2244) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2245) {
            spocError = BBDeviceController.SPoCError.DEBUG_MODE_IS_ENABLED;
        }
        else if (spocErrorCode == 2246) {
            spocError = BBDeviceController.SPoCError.DEBUG_MODE_IS_ENABLED;
        }
        else if (spocErrorCode == 2247) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2248) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2249) {
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2300) {
            // Codes 2300 and 2302 through 2310 give SETUP_ERROR, while 2301 is not listed and
            // becomes UNKNOWN.
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2302) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2303) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2304) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2305) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2306) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2307) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2308) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2309) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2310) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2400 || spocErrorCode == 2401 || spocErrorCode == 2402 || spocErrorCode == 2403 || spocErrorCode == 2404 || spocErrorCode == 2405 || spocErrorCode == 2406 || spocErrorCode == 2407 || spocErrorCode == 2408 || spocErrorCode == 2409) {
            spocError = BBDeviceController.SPoCError.SETUP_ERROR;
        }
        else if (spocErrorCode == 2500) {
            spocError = BBDeviceController.SPoCError.PINPAD_LOST_FOCUS;
        }
        else if (spocErrorCode == 2603) {
            // Code 2603 sits outside the 22xx block yet still yields ATTESTATION_FAILED.
            spocError = BBDeviceController.SPoCError.ATTESTATION_FAILED;
        }
        else if (spocErrorCode == 2801 || spocErrorCode == 2802 || spocErrorCode == 2803 || spocErrorCode == 2804) {
            // Codes 2801 to 2804 are the only ones that give SECURE_CHANNEL_ERROR; 2800 is not
            // among them.
            spocError = BBDeviceController.SPoCError.SECURE_CHANNEL_ERROR;
        }

        // Example: an input of 2246 fails every earlier comparison, matches its own branch and
        // returns DEBUG_MODE_IS_ENABLED, while an input of 2250 matches nothing and returns
        // UNKNOWN.
        return spocError;
    }
}
