/*
 * Pulls patient search fields out of a NIEM request XML string with a StAX event reader and fills
 * a Patient prepared by initPatient. Elements are matched by local name only, so namespaces do not
 * matter. For most fields, the value is the event that directly follows the start tag. Absent or
 * empty elements leave the initPatient values in place, and a repeated element overwrites the
 * earlier value.
 */
package com.obvitor.pmix.inbound.util;

import com.obvitor.pmix.srs.logger.vo.Patient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class NIEMParser {

	/**
	 * Shared across calls and configured once in the static block; each parse call creates its own
	 * reader.
	 */
	private static final XMLInputFactory factory = XMLInputFactory.newInstance();

	static {
		// Incoming request XML must not pull in DTDs or external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}

	/**
	 * A null xml fails at getBytes, and malformed XML surfaces as XMLStreamException.
	 */
	public static Patient parse(String xml) throws IOException, XMLStreamException {
		XMLEventReader reader = null;
		Patient patient = new Patient();
		// The object returned by initPatient replaces the bare instance, so field defaults come
		// from that method.
		patient = patient.initPatient();
		byte[] byteArray = xml.getBytes("UTF-8");
		ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
		try {
			reader = factory.createXMLEventReader(in);

			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				XMLEvent nextEvent = null;
				if (event.isStartElement()) {
					switch (event.asStartElement().getName().getLocalPart()) {
					case "RequestPrescriptionDateRangeBegin":
						// An empty element yields its end event next and is skipped; anything else
						// is read as character data.
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setPrescriptionDateRangeBegin(nextEvent.asCharacters().getData());
						break;
					case "RequestPrescriptionDateRangeEnd":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setPrescriptionDateRangeEnd(nextEvent.asCharacters().getData());
						break;
					case "PersonGivenName":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setGivenName(nextEvent.asCharacters().getData());
						break;
					case "PersonSurName":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setSurName(nextEvent.asCharacters().getData());
						break;
					case "PersonBirthDate":
						// The birth date is nested: whitespace is skipped up to the first child
						// start tag or the closing tag, and only a child named Date, in any case,
						// supplies the value.
						nextEvent = reader.nextEvent();
						while (!nextEvent.isStartElement() && !nextEvent.isEndElement()) {
							nextEvent = reader.nextEvent();
						}
						if (nextEvent.isStartElement()) {
							if ("Date".equalsIgnoreCase(nextEvent.asStartElement().getName().getLocalPart())) {
								nextEvent = (XMLEvent) reader.next();
								if (!nextEvent.isEndElement())
									patient.setDob(nextEvent.asCharacters().getData());
								}
						}
						break;
					case "PersonSexCode":
					// Both element names fill the same sex field.
					case "PersonSex":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setSex(nextEvent.asCharacters().getData());
						break;
					case "StreetFullText":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setAddress(nextEvent.asCharacters().getData());
						break;
					case "LocationCityName":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setCity(nextEvent.asCharacters().getData());
						break;
					case "LocationStateUSPostalServiceCode":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setState(nextEvent.asCharacters().getData());
						break;
					case "LocationPostalCode":
						nextEvent = (XMLEvent) reader.next();
						if (!nextEvent.isEndElement())
							patient.setPostalCode(nextEvent.asCharacters().getData());
						break;
					// Walks the identifier's children until its own end tag and takes the first
					// non-empty IdentificationID. The inner break leaves this scan and the outer
					// break leaves the switch.
					case "PersonVendorSystemIdentifier":
						nextEvent = event;
						while (!(nextEvent.isEndElement() && "PersonVendorSystemIdentifier".equals(nextEvent.asEndElement().getName().getLocalPart()))) {
							nextEvent = reader.nextEvent();
							while (!nextEvent.isStartElement() && !nextEvent.isEndElement()) {
								nextEvent = reader.nextEvent();
							}
							if (nextEvent.isStartElement()) {
								if ("IdentificationID".equalsIgnoreCase(nextEvent.asStartElement().getName()
										.getLocalPart())) {
									nextEvent = (XMLEvent) reader.next();
									if (!nextEvent.isEndElement()) {
										patient.setIdentificationId(nextEvent.asCharacters().getData());
										break;
									}
								}
							}
						}
						break;

					}

				}
			}

		} finally {
			// Runs on success and when parsing throws, closing the byte stream either way.
			if (in != null) {
				in.close();
			}

		}

		// Returned even when no element matched, in which case it still holds the initPatient
		// defaults.
		return patient;
	}
}
