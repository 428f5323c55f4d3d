#!/usr/bin/env python3
"""Stand-in for a state's PDMP (prescription drug monitoring program), the SOAP 1.2 server that the inbound
service forwards each request to.

POST /trusted serves the PMIX 1 Trusted port (wsdl/Trusted.wsdl, NIEM 2 payloads), POST /pmix2 the PMIX 2 port
(wsdl/pmix2.wsdl, NIEM 4 payloads). The patient is found in the data file from the request's NIEM payload
(names, birth date); the drug history answers Provided with the patient's prescriptions filled in the requested
date range, or NotFound; the picklist answers the patients that share the surname. GET /last answers what the
server last received (path, HTTP headers, body), for tests.

usage: pdmp.py PORT DATA_FILE
"""
import json
import sys
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

SOAP = "http://www.w3.org/2003/05/soap-envelope"
WSA = "http://www.w3.org/2005/08/addressing"
PDMP = "http://www.pmix.gov/pdmp"
PORTS = {
    "/trusted": ("http://www.pmix.gov", "http://niem.gov/niem/niem-core/2.0", "http://niem.gov/niem/structures/2.0"),
    "/pmix2": ("http://www.pmixpmp.org", "http://release.niem.gov/niem/niem-core/4.0/",
               "http://release.niem.gov/niem/structures/4.0/"),
}
DATA_FILE = sys.argv[2]
last = {}


def niem_query(payload):
    """The local names and texts of the payload's elements; a PersonBirthDate holds its nc:Date."""
    query = {}
    for element in ET.fromstring(payload).iter():
        name = element.tag.split("}")[-1]
        if name == "PersonBirthDate":
            query[name] = "".join(element.itertext()).strip()
        elif element.text and element.text.strip():
            query.setdefault(name, element.text.strip())
    return query


def matches(patient, query, picklist):
    if patient["surName"].lower() != query.get("PersonSurName", "").lower():
        return False
    return picklist or all(query.get(q) is None or patient[key].lower() == query[q].lower()
                           for key, q in (("givenName", "PersonGivenName"), ("birthDate", "PersonBirthDate")))


def niem_answer(patients, query, nc, s, picklist):
    begin = query.get("RequestPrescriptionDateRangeBegin", "0000-00-00")
    end = query.get("RequestPrescriptionDateRangeEnd", "9999-99-99")
    xml = [f'<pdmp:{"PatientPicklist" if picklist else "PrescriptionDrugHistory"} xmlns:pdmp="{PDMP}" '
           f'xmlns:nc="{nc}" xmlns:s="{s}">']
    for i, p in enumerate(patients, 1):
        xml.append(f'<nc:Person s:id="P{i}"><nc:PersonBirthDate><nc:Date>{escape(p["birthDate"])}</nc:Date>'
                   f'</nc:PersonBirthDate><nc:PersonName><nc:PersonGivenName>{escape(p["givenName"])}'
                   f'</nc:PersonGivenName><nc:PersonSurName>{escape(p["surName"])}</nc:PersonSurName>'
                   f'</nc:PersonName></nc:Person>')
        for j, rx in enumerate([] if picklist else p["prescriptions"], 1):
            if begin <= rx["filled"] <= end:
                xml.append(f'<pdmp:Prescription s:id="P{i}RX{j}"><nc:ItemName>{escape(rx["drug"])}</nc:ItemName>'
                           f'<nc:ItemQuantity>{escape(rx["quantity"])}</nc:ItemQuantity><pdmp:DateFilled><nc:Date>'
                           f'{escape(rx["filled"])}</nc:Date></pdmp:DateFilled><pdmp:PrescriberName>'
                           f'{escape(rx["prescriber"])}</pdmp:PrescriberName></pdmp:Prescription>')
    return "".join(xml) + f'</pdmp:{"PatientPicklist" if picklist else "PrescriptionDrugHistory"}>'


class PdmpHandler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.answer(200, json.dumps(last), "application/json")

    def do_POST(self):
        body = self.read_body().decode()
        last.clear()
        last.update(path=self.path, headers=dict(self.headers), body=body)
        if self.path not in PORTS:
            return self.answer(404, "", "text/plain")
        ns, nc, s = PORTS[self.path]
        try:
            envelope = ET.fromstring(body)
            header = envelope.find(f"{{{SOAP}}}Header")
            request = envelope.find(f"{{{SOAP}}}Body")[0]
            picklist = request.tag == f"{{{ns}}}PicklistRequest"
            query = niem_query(request.findtext(f"{{{ns}}}RequestData"))
            routing = header.find(f"{{{ns}}}MetaData/{{{ns}}}RoutingData")
        except (ET.ParseError, TypeError, IndexError, AttributeError) as e:
            return self.fault(f"Invalid request: {e}")
        with open(DATA_FILE) as f:
            patients = [p for p in json.load(f) if matches(p, query, picklist)]
        status = "Provided" if patients else "NotFound"
        headers = [f'<wsa:MessageID xmlns:wsa="{WSA}">urn:uuid:{uuid.uuid4()}</wsa:MessageID>',
                   f'<wsa:RelatesTo xmlns:wsa="{WSA}">{escape(header.findtext(f"{{{WSA}}}MessageID") or "")}'
                   f'</wsa:RelatesTo>',
                   f'<wsa:Action xmlns:wsa="{WSA}">{escape(header.findtext(f"{{{WSA}}}Action") or "")}Response'
                   f'</wsa:Action>',
                   f'<ResponseStatus xmlns="{ns}">' + (status if ns == PORTS["/trusted"][0]
                                                        else f"<Status><PMPStatus>{status}</PMPStatus></Status>")
                   + '</ResponseStatus>']
        if routing is not None:
            headers.append(ET.tostring(routing, encoding="unicode"))
        data = escape(niem_answer(patients, query, nc, s, picklist)) if patients else ""
        self.envelope(200, "".join(headers), f'<Response xmlns="{ns}"><ResponseData>{data}</ResponseData></Response>')

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            body += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return body

    def fault(self, reason):
        self.envelope(500, "", f'<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>'
                               f'<soap:Reason><soap:Text xml:lang="en">{escape(reason)}</soap:Text></soap:Reason>'
                               f'</soap:Fault>')

    def envelope(self, code, headers, body):
        self.answer(code, f'<soap:Envelope xmlns:soap="{SOAP}"><soap:Header>{headers}</soap:Header>'
                          f'<soap:Body>{body}</soap:Body></soap:Envelope>', "application/soap+xml; charset=utf-8")

    def answer(self, code, text, content_type):
        payload = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), PdmpHandler).serve_forever()
