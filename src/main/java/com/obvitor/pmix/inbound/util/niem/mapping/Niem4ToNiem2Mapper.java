package com.obvitor.pmix.inbound.util.niem.mapping;

import java.util.Map;

/**
 * Maps a NIEM 4 response payload back to NIEM 2: niem-core and structures 4.0 go to their 2.0 namespaces.
 */
public class Niem4ToNiem2Mapper {

	/**
	 * The exact inverse of the request map, so mapping 2 to 4 and back returns the same text.
	 */
	private static final Map<String, String> namespaces = Map.of(
			"http://release.niem.gov/niem/niem-core/4.0/", "http://niem.gov/niem/niem-core/2.0",
			"http://release.niem.gov/niem/structures/4.0/", "http://niem.gov/niem/structures/2.0");

	public static String fromNiem4ToNiem2ResponseMapper(String xml) {
		return NIEM2ToNIEM4Mapper.mapNamespaces(xml, namespaces);
	}
}
