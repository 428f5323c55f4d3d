/*
 * Streams the XML through StAX and rewrites namespaces: element names, attribute names and
 * namespace declarations whose URI is a key of the mapping get the mapped URI, with prefix and
 * local name kept. The XML declaration is dropped and all other events are copied. The NIEM 4 to
 * NIEM 2 mapper calls mapNamespaces with the reverse table.
 */
package com.obvitor.pmix.inbound.util.niem.mapping;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.SneakyThrows;

/**
 * Maps a NIEM 2 request payload to NIEM 4: each element and attribute of niem-core and structures 2.0 goes to its
 * 4.0 namespace, with its local name and text kept.
 */
public class NIEM2ToNIEM4Mapper {

	/**
	 * Keys match as exact strings: the 2.0 URIs have no trailing slash and the 4.0 ones end with
	 * one, so a near miss stays unmapped.
	 */
	private static final Map<String, String> namespaces = Map.of(
			"http://niem.gov/niem/niem-core/2.0", "http://release.niem.gov/niem/niem-core/4.0/",
			"http://niem.gov/niem/structures/2.0", "http://release.niem.gov/niem/structures/4.0/");

	private static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	private static final XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	static {
		// With DTDs and external entities off, parsing uses only the given string.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}

	public static String fromNIEM2toNIEM4RequestMapper(String xml) {
		return mapNamespaces(xml, namespaces);
	}

	/**
	 * SneakyThrows lets an XMLStreamException from malformed XML reach the caller without a throws
	 * clause.
	 */
	@SneakyThrows
	static String mapNamespaces(String xml, Map<String, String> mapping) {
		StringWriter out = new StringWriter();
		XMLEventReader reader = inputFactory.createXMLEventReader(new StringReader(xml));
		XMLEventWriter writer = outputFactory.createXMLEventWriter(out);
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartDocument()) {
				continue;
			} else if (event.isStartElement()) {
				StartElement start = event.asStartElement();
				List<Attribute> attributes = new ArrayList<>();
				start.getAttributes().forEachRemaining(attribute -> attributes
						.add(eventFactory.createAttribute(map(attribute.getName(), mapping), attribute.getValue())));
				List<Namespace> declarations = new ArrayList<>();
				// Declarations are rewritten too, so a prefix stays bound to the URI its renamed
				// elements now carry; for example, a prefix declared for niem-core 2.0 is
				// redeclared for niem-core 4.0.
				start.getNamespaces().forEachRemaining(namespace -> declarations.add(eventFactory.createNamespace(
						namespace.getPrefix(), mapping.getOrDefault(namespace.getNamespaceURI(), namespace.getNamespaceURI()))));
				event = eventFactory.createStartElement(map(start.getName(), mapping), attributes.iterator(),
						declarations.iterator());
			} else if (event.isEndElement()) {
				// End names are mapped the same way, so each one matches its renamed start.
				event = eventFactory.createEndElement(map(event.asEndElement().getName(), mapping), null);
			}
			writer.add(event);
		}
		// Closing flushes the buffered events into the StringWriter before it is read.
		writer.close();
		return out.toString();
	}

	private static QName map(QName name, Map<String, String> mapping) {
		return new QName(mapping.getOrDefault(name.getNamespaceURI(), name.getNamespaceURI()), name.getLocalPart(),
				name.getPrefix());
	}
}
