/*
 * Package-private list of the audio device variants, with no data or behaviour.
 */
package com.bbpos.audiocodec;

enum AudioDeviceType
{
	NORMAL,
	MOTOROLA,
	NexusOneWithOldSwiper,
	DiffNew2K,
	DiffNew4K,
}
