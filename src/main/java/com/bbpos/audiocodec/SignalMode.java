/*
 * Selects how BitDecoder closes a frame: on the DATA-to-IDLE step, or by byte count.
 */
package com.bbpos.audiocodec;

enum SignalMode
{
	SILENCE,
	LENGTH,
}
