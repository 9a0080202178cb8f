package com.bbpos.bbdevice;

import java.util.List;
import java.util.Locale;

/**
 * One BER-TLV node as DeviceDataConverter parses it, all parts as hex text. Nodes order by tag,
 * ignoring case, which is what findTag's binary search relies on.
 */
public class TlvNode implements Comparable<TlvNode> {
	public String tag = "";
	public String length = "";
	public String value = "";
	public boolean constructed = false;
	public List<TlvNode> children;

	@Override
	public int compareTo(TlvNode other) {
		return tag.toUpperCase(Locale.ENGLISH).compareTo(other.tag.toUpperCase(Locale.ENGLISH));
	}
}
