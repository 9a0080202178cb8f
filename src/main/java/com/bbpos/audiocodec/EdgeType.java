/*
 * Package-private enum naming a signal edge: none, rising or falling.
 */
package com.bbpos.audiocodec;

enum EdgeType
{
	NO_EDGE,
	RAISING,
	FALLING,
}
