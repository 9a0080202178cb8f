package com.bbpos.audiocodec;

/**
 * Marks the receivers a BitDecoder serves in LENGTH mode; BitDecoder only counts them.
 */
interface DecodeListener {
}
