/*
 * The three states of BitDecoder, changed through its setState method.
 */
package com.bbpos.audiocodec;

enum DecodeState
{
	IDLE,
	PREAMBLE,
	DATA,
}
