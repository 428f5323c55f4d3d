/*
 * Static helpers for the inbound service, with no instance state. Many methods take one of three
 * generated metadata or request type families (org.pmixpmp, gov.pmix and gov.pmix.trusted) and
 * turn it into pipe-joined log lines, MetaData values or the SRS logger objects. getRequestObject
 * chains getRequester, getPatient and getRoutingData into one SRSRequest stamped with the current
 * New York time. loadExternalConf reads a YAML file into a flat dotted-key property map, then
 * checks the required keys and the keystore file. The updateMetaData pair decrypt a hub session
 * header and edit the MetaData that RequestContextHolder holds for the current thread, so that
 * holder must be set first.
 */
package com.obvitor.pmix.inbound.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvitor.pmix.inbound.console.RxConsoleDTO;
import com.obvitor.pmix.inbound.exception.RxValidationException;
import com.obvitor.pmix.inbound.security.util.CertificationUtils;
import com.obvitor.pmix.inbound.service.PBEncryptorDecryptor;
import com.obvitor.pmix.inbound.vo.MetaData;
import com.obvitor.pmix.srs.logger.vo.Patient;
import com.obvitor.pmix.srs.logger.vo.Requester;
import com.obvitor.pmix.srs.logger.vo.RoutingData;
import com.obvitor.pmix.srs.logger.vo.SRSRequest;

import gov.pmix.RoutingDataType;
import gov.pmix.trusted.MetaDataType;
import gov.pmix.trusted.ResponseStatusType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.Holder;

import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.Headers;
import org.pmixpmp.StatusType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.DigestUtils;
import org.yaml.snakeyaml.Yaml;

public class ObjectUtil {

	private static final Logger logger = LoggerFactory.getLogger(ObjectUtil.class);

	/**
	 * One mapper is shared by all callers of toJsonString; it is built once and never reconfigured
	 * here.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Used only to make an empty RoutingDataType when trusted metadata arrives without one.
	 */
	private static final gov.pmix.trusted.ObjectFactory trustedFactory = new gov.pmix.trusted.ObjectFactory();
	private static final org.pmixpmp.ObjectFactory pmix2Factory = new org.pmixpmp.ObjectFactory();
	/**
	 * Zone used by currentDateTime, so request timestamps follow New York local time whatever the
	 * server zone is.
	 */
	private static final String timeZoneName = "America/New_York";
	private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/**
	 * Serialises with the shared mapper; an IOException is printed and turned into a message built
	 * from the object's toString, so callers always get a string and never an exception.
	 */
	public static String toJsonString(Object object) {

		StringWriter writer = new StringWriter();
		try {
			ObjectUtil.mapper.writeValue(writer, object);

		} catch (IOException e) {
			e.printStackTrace();
			return "Unable to parse the given object : " + object;
		}
		return writer.toString();
	}

	/**
	 * Builds messageId|requestID|role|requestingState|disclosingState|status, e.g. "m1", "r9",
	 * "Pharmacist", "OH", "KY", "Success" gives "m1|r9|Pharmacist|OH|KY|Success"; a null field is
	 * written as the text "null".
	 */
	public static String toLogString(String messageId, String status, MetaDataType metaData) {
		try {

			// A missing routing block is replaced in place on the caller's object with an empty
			// one, so the getters below return null fields instead of throwing; the caller's
			// metaData is changed by this.
			if (metaData.getRoutingData() == null) {
				metaData.setRoutingData(ObjectUtil.trustedFactory.createRoutingDataType());
			}
			return Stream.of(messageId, metaData.getRoutingData().getRequestID(), // RouteingData,REquidID
					metaData.getRequestorRole(), // Requestor Role
					metaData.getRoutingData().getRequestingState(), // Requesting State
					metaData.getRoutingData().getDisclosingState(), // Disclosing State
					status).collect(Collectors.joining("|"));
		} catch (Exception ex) {
			// Any failure, such as a null metaData, is logged and null is returned rather than
			// thrown.
			ObjectUtil.logger.error("Invalid Request Param", ex);
			return null;
		}
	}

	/**
	 * Same layout as the trusted overload, but the role comes from the nested requestor, so a
	 * missing requestor throws and ends in the null return.
	 */
	public static String toLogString(String messageId, String status, org.pmixpmp.MetaDataType metaData) {
		try {

			if (metaData.getRoutingData() == null) {
				metaData.setRoutingData(ObjectUtil.pmix2Factory.createRoutingDataType());
			}
			return Stream.of(messageId, metaData.getRoutingData().getRequestID(), // RouteingData,REquidID
					metaData.getRequestor().getRequestorRole(), // Requestor Role
					metaData.getRoutingData().getRequestingState(), // Requesting State
					metaData.getRoutingData().getDisclosingState(), // Disclosing State
					status).collect(Collectors.joining("|"));
		} catch (Exception ex) {
			ObjectUtil.logger.error("Invalid Request Param", ex);
			return null;
		}
	}

	/**
	 * Unwraps an optional JAXB element, so an absent element and an empty value both yield null.
	 */
	private static String getStr(JAXBElement<String> element) {
		return element != null ? element.getValue() : null;
	}

	/**
	 * Response-side form without a status:
	 * messageId|requestID|role|requestingState|disclosingState, with each absent element written
	 * as "null". A missing routing wrapper throws, which is logged and gives null.
	 */
	public static String toLogString(String messageId, gov.pmix.MetaDataType metaDataType) {
		try {

			StringJoiner joiner = new StringJoiner("|").add(messageId);
			joiner.setEmptyValue("");
			joiner.add(getStr(metaDataType.getRoutingData().getValue().getRequestID()))
					.add(getStr(metaDataType.getRequestorRole()))
					.add(getStr(metaDataType.getRoutingData().getValue().getRequestingState()))
					.add(getStr(metaDataType.getRoutingData().getValue().getDisclosingState()));

			return joiner.toString();

		} catch (Exception ex) {
			ObjectUtil.logger.error("Invalid Response Param", ex);
			return null;
		}
	}

	/**
	 * Same four fields read straight from the pmix2 getters; a null routing block or requestor
	 * throws and ends in the logged null return.
	 */
	public static String toLogString(String messageId, org.pmixpmp.MetaDataType metaDataType) {
		try {

			StringJoiner joiner = new StringJoiner("|").add(messageId);
			joiner.setEmptyValue("");
			joiner.add(metaDataType.getRoutingData().getRequestID()).add(metaDataType.getRequestor().getRequestorRole())
					.add(metaDataType.getRoutingData().getRequestingState())
					.add(metaDataType.getRoutingData().getDisclosingState());

			return joiner.toString();

		} catch (Exception ex) {
			ObjectUtil.logger.error("Invalid Response Param", ex);
			return null;
		}
	}

	/**
	 * Returns the status enum's text, or "None" when the holder or its value is missing.
	 */
	public static String getStatus(Holder<ResponseStatusType> responseStatusType) {
		return (responseStatusType != null && responseStatusType.value != null) ? responseStatusType.value.value()
				: "None";
	}

	/**
	 * Delegates to getFirstResponseStatus, so an empty status list gives "Error" while a missing
	 * holder gives "None".
	 */
	public static String getStatusPMIX2(Holder<org.pmixpmp.ResponseStatusType> responseStatusType) {
		return (responseStatusType != null && responseStatusType.value != null)
				? getFirstResponseStatus(responseStatusType.value)
				: "None";
	}

	/**
	 * Parse failures are logged at warn level and give null, so callers must check for null.
	 */
	public static X509Certificate toCertificate(String cert) {
		try {
			return CertificationUtils.getX509Certificate(cert);
		} catch (CertificateException e) {
			logger.warn(e.getMessage());
			return null;
		}
	}

	public static X509Certificate toCertificate(RxConsoleDTO dto) {
		// A null dto or null certKey gives null without logging; only a failed parse logs the
		// dto's urn with the key.
		if (dto != null && dto.certKey != null) {
			try {

				return CertificationUtils.getX509Certificate(dto.certKey);

			} catch (CertificateException e) {
				logger.warn(e.getMessage());
				logger.warn("Invalid Cert for {} = {}", dto.urn, dto.certKey);
				return null;
			}
		}
		return null;
	}

	public static String toUrn(String code) {
		return "urn://" + code;
	}

	/**
	 * Every element is dereferenced without checks, so any absent requestor, role or routing
	 * element throws a NullPointerException to the caller.
	 */
	public static MetaData toMetaData(gov.pmix.MetaDataType metaData) {
		String requestor, role, disState, reqState, reqId;
		requestor = metaData.getRequestor().getValue();
		role = metaData.getRequestorRole().getValue();
		disState = metaData.getRoutingData().getValue().getDisclosingState().getValue();
		reqState = metaData.getRoutingData().getValue().getRequestingState().getValue();
		reqId = metaData.getRoutingData().getValue().getRequestID().getValue();

		return new MetaData(requestor, role, disState, reqState, reqId);
	}

	public static MetaData toMetaData(org.pmixpmp.MetaDataType metaData) {

		// Given name and surname are joined as "Ann Lee"; with only a given name the result is
		// "Ann " with a trailing space, and with neither it is the empty string.
		String requestor = "";
		if (metaData.getRequestor() != null && metaData.getRequestor().getRequestorGivenName() != null
				&& metaData.getRequestor().getRequestorGivenName().getValue() != null) {
			requestor += metaData.getRequestor().getRequestorGivenName().getValue() + " ";
		}

		if (metaData.getRequestor() != null && metaData.getRequestor().getRequestorSurName() != null
				&& metaData.getRequestor().getRequestorSurName().getValue() != null) {
			requestor += metaData.getRequestor().getRequestorSurName().getValue();
		}

		String role, disState, reqState, reqId;
		// Unlike the name parts above, these reads are unguarded, so a null requestor or routing
		// block throws here.
		role = metaData.getRequestor().getRequestorRole();
		disState = metaData.getRoutingData().getDisclosingState();
		reqState = metaData.getRoutingData().getRequestingState();
		reqId = metaData.getRoutingData().getRequestID();

		return new MetaData(requestor, role, disState, reqState, reqId);
	}

	/**
	 * True only for a string with at least one non-whitespace character; null, "" and "  " are all
	 * false.
	 */
	public static boolean isNotNullEmpty(String val) {
		return val != null && !val.trim().isEmpty();
	}

	public static Map<String, String> getSrsInfo(BuildProperties buildProperties, String message, String appVersion,
			String hash, String siteCode) {

		// The build hash is the MD5 hex of the build time's text (32 characters); its first 8
		// characters tag the version, so version "1.2" becomes "1.2_" plus those 8 characters.
		Instant time = buildProperties.getTime();
		String buildHash = DigestUtils.md5DigestAsHex(time.toString().getBytes());
		String subHash = buildHash.substring(0, 8);

		Map<String, String> info = new HashMap<>();
		info.put("buildDate", time.toString());
		info.put("buildVersion", buildProperties.getVersion() + "_" + subHash);
		info.put("buildContent", message + " " + subHash);
		info.put("artifact", buildProperties.getArtifact() + "_" + appVersion);
		info.put("name", buildProperties.getName());
		info.put("hash", buildHash);
		info.put("siteCode", siteCode);
		return info;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, Object> loadExternalConf(String externalConfPath) {

		try {
			// A missing file is raised as a validation error, which the catch below logs by
			// message and then wraps.
			Resource resource = new FileSystemResource(externalConfPath);
			if (!resource.exists()) {
				throw new RxValidationException("Error Config file not found : " + externalConfPath);
			}

			Yaml yaml = new Yaml();
			// Top level is read as a map of maps, so rx and logging must be YAML mappings; a file
			// holding only a scalar or list fails with a cast error and ends in the wrapped
			// exception.
			Map<String, Map> obj = yaml.load(resource.getInputStream());

			// only keys are logged, the values hold credentials
			logger.debug("config file {}", obj != null ? obj.keySet() : null);

			Map<String, Object> properties = new LinkedHashMap<>();

			Supplier<String> errMsgSupplier = () -> {
				return "Invalid Configuration in application.yml";
			};

			// Keys are flattened by prefixing their path, so rx.console.baseUrl in YAML becomes
			// the "rx.console.baseUrl" entry; the map keeps insertion order.
			Map<String, Map> rx = required(obj.get("rx"), errMsgSupplier);
			Map<String, Object> console = rx.get("console");
			console.forEach((k, v) -> {
				properties.put("rx.console." + k, v);
			});

			Map<String, Object> inbound = required(rx.get("inbound"), errMsgSupplier);
			// The keystore section is required, and its entries, such as filePath and storepasswd,
			// are checked later by validated.
			Map<String, Object> keystore = (Map) required(inbound.get("keystore"), errMsgSupplier);
			keystore.forEach((k, v) -> {
				properties.put("rx.inbound.keystore." + k, v);
			});
			// Stored even when absent, so the key always exists, possibly with a null value.
			properties.put("rx.inbound.encryptorPassword", inbound.get("encryptorPassword"));

			// The client section is optional and its entries are copied only when it is present.
			Map<String, Object> client = (Map) inbound.get("client");
			if (client != null) {
				client.forEach((k, v) -> {
					properties.put("rx.inbound.client." + k, v);
				});
			}

			// An explicit logConf wins; otherwise the Tomcat home default is used, or null when
			// that is unset too.
			String srsLogConf = getSrsLogConf(inbound.get("logConf"));
			properties.put("srs.log.conf", srsLogConf);

			// Logging entries are added after the rx entries and include ERROR defaults when the
			// YAML leaves levels out.
			properties.putAll(getLogging(obj.get("logging")));

			// Only picklist is taken from the method section; other keys under it are ignored.
			if (inbound.get("method") != null) {
				Map<String, Object> method = (Map) inbound.get("method");
				Object picklist = method.get("picklist");
				properties.put("rx.inbound.method.picklist", picklist);
			}

			// Runs last, so it checks the fully flattened map and fails the whole load if a
			// required key or the keystore file is missing.
			validated(properties);

			logger.debug("selected properties {}", properties.keySet());
			return properties;
		} catch (Exception ex) {

			// Validation errors log their own message, other failures a generic line; both are
			// rethrown wrapped in RxValidationException, so callers see one exception type.
			if (ex instanceof RxValidationException) {
				logger.error("\n\n Error : {} \n\n", ex.getMessage());
			} else {
				logger.error("\n\n Error : Exception In Load External Configuration \n\n");
			}
			throw new RxValidationException("Error in Load External Configuration", ex);
		}
	}

	private static String getSrsLogConf(Object logConf) {

		// With catalina.home "/opt/tomcat" on Unix the default is
		// "/opt/tomcat/conf/srs-inbound-logger.yml".
		return Optional.ofNullable(logConf).map(Object::toString).orElseGet(() -> {

			String catHome = System.getProperty("catalina.home");
			if (catHome != null) {
				return catHome + File.separator + "conf" + File.separator + "srs-inbound-logger.yml";
			}
			return null;
		});
	}

	private static void validated(Map<String, ?> properties) {

		// Only presence is checked: any non-null value passes, including an empty string.
		required(properties.get("rx.console.baseUrl"), "Console Url is Invalid");
		required(properties.get("rx.console.apiKey"), "ApiKey is Invalid");
		required(properties.get("rx.console.siteCode"), "SiteCode is Invalid");
		Object filePath = required(properties.get("rx.inbound.keystore.filePath"), "Inbound Keystore File Path is Invalid");

		required(properties.get("rx.inbound.keystore.storepasswd"), "Inbound Keystore storepasswd is Invalid");

		// The keystore path must point to an existing file system entry, not just be present.
		FileSystemResource envConfig = new FileSystemResource(filePath.toString());
		if (!envConfig.exists()) {
			throw new RxValidationException("Inbound Keystore File Path is Invalid");
		}

	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getLogging(Map logging) {
		// YAML path maps to logging.file.path and each level entry maps to logging.level plus its
		// key, e.g. level root becomes "logging.level.root".
		Map<String, Object> map = new LinkedHashMap<>();
		if (logging != null) {
			map.put("logging.file.path", logging.get("path"));
			Map<String, ?> level = (Map<String, ?>) logging.get("level");

			if (level != null) {
				level.forEach((k, v) -> {
					map.put("logging.level." + k, v);
				});
			}
		}

		// putIfAbsent keeps any level set in the YAML and only fills in ERROR when none was given,
		// even when the logging section is absent.
		map.putIfAbsent("logging.level.root", "ERROR");
		map.putIfAbsent("logging.level.com.obvitor.pmix", "ERROR");

		return map;
	}

	/**
	 * The supplier is called only when the value is null, so the message is built only on failure;
	 * a null supplier fails at once with a NullPointerException.
	 */
	public static <T> T required(T value, Supplier<String> messageSupplier) {
		Objects.requireNonNull(messageSupplier, "Message Supplier cannot be Null");
		if (Objects.isNull(value)) {
			String message = messageSupplier.get();
			throw new RxValidationException(message);
		}
		return value;
	}

	/**
	 * Same contract with a fixed message; the value is returned unchanged so callers can assign
	 * and check in one step.
	 */
	public static <T> T required(T value, String message) {
		Objects.requireNonNull(message, "Message Supplier cannot be Null");
		if (Objects.isNull(value)) {
			throw new RxValidationException(message);
		}
		return value;
	}

	/**
	 * Returns ISO-8601 local date-time text with no zone offset, taken in the New York zone.
	 */
	public static String currentDateTime() {

		LocalDateTime localDateTime = LocalDateTime.now(ZoneId.of(timeZoneName));
		return localDateTime.toString();
	}

	public static Requester getRequester(Object metaDataType) {

		// Identifications are collected by category; when a category repeats, the later ID
		// overwrites the earlier one, so the last DEA and the last NPI win.
		Map<String, String> idMap = new HashMap<>();
		Map<String, String> identificationsMap = new HashMap<>();
		Requester requester = new Requester();

		if (metaDataType instanceof org.pmixpmp.MetaDataType) {
			org.pmixpmp.MetaDataType metaData = (org.pmixpmp.MetaDataType) metaDataType;

			if (metaData.getRequestor().getRequestorIdentification() != null) {
				metaData.getRequestor().getRequestorIdentification().forEach(identification -> {

					if (identification.getIdentificationCategoryCode() != null) {
						// Only DEA and NPI categories are kept; any other category code is
						// ignored.
						if ("DEA".equals(identification.getIdentificationCategoryCode().value())) {
							idMap.put("DEA", identification.getIdentificationID());
						}
						if ("NPI".equals(identification.getIdentificationCategoryCode().value())) {
							idMap.put("NPI", identification.getIdentificationID());
						}
					}
				});
			}

			if (metaData.getRequestor() != null) {

				requester.setRole(metaData.getRequestor().getRequestorRole());

				if (metaData.getRequestor().getRequestorGivenName() != null
						&& metaData.getRequestor().getRequestorGivenName().getValue() != null) {
					requester.setGivenName(metaData.getRequestor().getRequestorGivenName().getValue());
				}
				if (metaData.getRequestor().getRequestorSurName() != null
						&& metaData.getRequestor().getRequestorSurName().getValue() != null) {
					requester.setSurName(metaData.getRequestor().getRequestorSurName().getValue());

				}
			}

			if (metaData.getRequestorOrganization() != null) {
				requester.setOrganizationName(metaData.getRequestorOrganization().getRequestorOrganizationName());
			}
			requester.setDeaId(idMap.get("DEA"));
			requester.setNpiId(idMap.get("NPI"));
		} else if (metaDataType instanceof gov.pmix.MetaDataType) {
			gov.pmix.MetaDataType metaData = (gov.pmix.MetaDataType) metaDataType;
			requester = new Requester();
			// Older schemas carry one requestor string, so it is stored as the given name and no
			// surname, organisation or IDs are set.
			if (metaData.getRequestor() != null) {
				requester.setGivenName(metaData.getRequestor().getValue());
				requester.setRole(metaData.getRequestorRole().getValue());
			}
		} else if (metaDataType instanceof gov.pmix.trusted.MetaDataType) {
			MetaDataType metaData = (MetaDataType) metaDataType;
			requester = new Requester();
			if (metaData.getRequestor() != null) {
				requester.setGivenName(metaData.getRequestor().getValue());
				requester.setRole(metaData.getRequestorRole());
			}
		}

		return requester;
	}

	public static Patient getPatient(Object parameters) {
		Patient patient = new Patient();
		org.pmixpmp.RequestType pmix2Request;
		gov.pmix.RequestType pmixRequest;
		gov.pmix.trusted.RequestType trustedRequest;

		String xml = "";
		// A null parameters gives an empty Patient without parsing; an object of an unlisted type
		// leaves xml as "" and that is still passed to the parser.
		if (parameters != null) {
			if (parameters instanceof org.pmixpmp.RequestType) {
				pmix2Request = (org.pmixpmp.RequestType) parameters;
				if (pmix2Request.getRequestData().getValue() != null) {
					xml = pmix2Request.getRequestData().getValue();
				}

			} else if (parameters instanceof gov.pmix.RequestType) {
				pmixRequest = (gov.pmix.RequestType) parameters;
				if (pmixRequest.getRequestData().getValue() != null) {
					xml = pmixRequest.getRequestData().getValue();
				}

			} else if (parameters instanceof gov.pmix.trusted.RequestType) {
				trustedRequest = (gov.pmix.trusted.RequestType) parameters;
				if (trustedRequest.getRequestData().getValue() != null) {
					xml = trustedRequest.getRequestData().getValue();
				}
			}

			if (xml != null) {
				xml = xml.trim();
				try {
					patient = NIEMParser.parse(xml);
				} catch (IOException | XMLStreamException e) {
					// On a parse failure the blank Patient's initPatient result is returned, so
					// callers still get a Patient object.
					logger.error("error parsing niem", e);
					return patient.initPatient();
				}
			}
		}
		return patient;
	}

	public static RoutingData getRoutingData(Object metaDataType) {
		RoutingData routingData = new RoutingData();
		org.pmixpmp.MetaDataType pmix2MetaData;
		gov.pmix.MetaDataType pmixMetaData;
		gov.pmix.trusted.MetaDataType trustedMetaData;
		// Only the pmix2 branch keeps the request's own date-time and the state and hub IDs; the
		// other two stamp the current New York time and copy only requestID and the two states.
		if (metaDataType instanceof org.pmixpmp.MetaDataType) {

			pmix2MetaData = (org.pmixpmp.MetaDataType) metaDataType;
			org.pmixpmp.RoutingDataType routingDataType = pmix2MetaData.getRoutingData();
			if (routingDataType != null) {
				String hubIdentificationCode = null;

				// The hub code is an enum, so its text value is taken; it stays null when there is
				// no hub identification or code.
				if (Objects.nonNull(routingDataType.getHubUsedIdentification())
						&& (routingDataType.getHubUsedIdentification().getHubIdentificationCode() != null)) {
					hubIdentificationCode = routingDataType.getHubUsedIdentification().getHubIdentificationCode()
							.value();
				}

				routingData.setRequestID(routingDataType.getRequestID());
				if (routingDataType.getRequestDateTime() != null) {
					routingData.setDateTime(routingDataType.getRequestDateTime().toString());
				}

				routingData.setRequestingState(routingDataType.getRequestingState());
				routingData.setStateRequestId(routingDataType.getStateRequestID());
				routingData.setDisclosingState(routingDataType.getDisclosingState());
				routingData.setStateDisclosureId(routingDataType.getStateDisclosureID());
				routingData.setHubRequestId(routingDataType.getHubRequestID());
				routingData.setHubDisclosureId(routingDataType.getHubDisclosureID());
				if ((routingDataType.getHubUsedIdentification() != null)) {
					if (routingDataType.getHubUsedIdentification().getHubIdentificationID() != null) {
						routingData.setHubIdentificationID(
								routingDataType.getHubUsedIdentification().getHubIdentificationID());
					}
				}
				routingData.setHubIdentificationCode(hubIdentificationCode);
			}

		} else if (metaDataType instanceof gov.pmix.MetaDataType) {
			pmixMetaData = (gov.pmix.MetaDataType) metaDataType;
			// getValue is called on the routing wrapper without a check, so a message with no
			// routing element throws here.
			RoutingDataType routingDataType = pmixMetaData.getRoutingData().getValue();

			if (routingDataType != null) {

				routingData.setDateTime(currentDateTime());

				if (routingDataType.getRequestID() != null) {
					routingData.setRequestID(routingDataType.getRequestID().getValue());
				}

				if (routingDataType.getRequestingState() != null) {
					routingData.setRequestingState(routingDataType.getRequestingState().getValue());
				}
				if (routingDataType.getDisclosingState() != null) {
					routingData.setDisclosingState(routingDataType.getDisclosingState().getValue());
				}

			}
		} else if (metaDataType instanceof MetaDataType) {

			trustedMetaData = (MetaDataType) metaDataType;
			gov.pmix.trusted.RoutingDataType routingDataType = trustedMetaData.getRoutingData();

			if (routingDataType != null) {

				routingData.setDateTime(currentDateTime());

				if (routingDataType.getRequestID() != null) {
					routingData.setRequestID(routingDataType.getRequestID());
				}

				if (routingDataType.getRequestingState() != null) {
					routingData.setRequestingState(routingDataType.getRequestingState());
				}
				if (routingDataType.getDisclosingState() != null) {
					routingData.setDisclosingState(routingDataType.getDisclosingState());
				}

			}
		}
		return routingData;
	}

	/**
	 * Requester and routing data come from metaData and the patient from parameters; the request
	 * timestamp is taken after the parts are built.
	 */
	public static SRSRequest getRequestObject(Object parameters, Object metaData) {
		Requester requester = getRequester(metaData);
		Patient patient = getPatient(parameters);
		RoutingData routingData = getRoutingData(metaData);
		SRSRequest srsRequest = new SRSRequest();
		srsRequest.setPatient(patient);
		srsRequest.setRequester(requester);
		srsRequest.setRoutingData(routingData);
		srsRequest.setRequestTimeStamp(currentDateTime());
		return srsRequest;
	}

	public static void updateMetaData(Message currentMessage, String siteCode,
			PBEncryptorDecryptor pbEncryptorDecryptor) {

		try {

			// Only the first HubSessionID header value is used; a missing or blank header leaves
			// the metadata unchanged.
			Map<String, List<String>> httpHeaders = Headers.getSetProtocolHeaders(currentMessage);
			List<String> hubSessionId = httpHeaders.get("HubSessionID");

			logger.info("HubSessionID : {}", hubSessionId);

			if (hubSessionId == null || hubSessionId.isEmpty() || (!ObjectUtil.isNotNullEmpty(hubSessionId.get(0)))) {
				return;
			}

			updateMetaData(hubSessionId.get(0), siteCode, pbEncryptorDecryptor);

		} catch (Exception ex) {
			logger.error("Error Reading HUB Session Id");
			logger.debug("HubSessionId Error", ex);
		}

	}

	public static void updateMetaData(String hubSessionIdEnc, String siteCode,
			PBEncryptorDecryptor pbEncryptorDecryptor) {

		try {

			if (!ObjectUtil.isNotNullEmpty(hubSessionIdEnc)) {
				return;
			}

			// Decryption yields a factor appended to state codes; the value "NONE" in any letter
			// case means leave the metadata as is.
			String rsFactor = pbEncryptorDecryptor.decrypt(hubSessionIdEnc);
			if (!"NONE".equalsIgnoreCase(rsFactor)) {

				// Needs RequestContextHolder set on this thread; if it is not, the
				// NullPointerException is caught below and nothing changes.
				if (siteCode.equalsIgnoreCase(RequestContextHolder.getMetaData().getRequestingState())) {

					// When the requesting state is this site, e.g. site "OH" with factor "2", the
					// state becomes "OH_2" and the cert key is set to the same value.
					RequestContextHolder.getMetaData().setRequestingState(siteCode + "_" + rsFactor);
					RequestContextHolder.getMetaData().setCertKey(RequestContextHolder.getMetaData().getRequestingState());
				} else {
					// For another requesting state only the cert key changes, e.g. "KY" with
					// factor "2" gives "KY_2", while the requesting state keeps its value.
					RequestContextHolder.getMetaData().setCertKey(
							RequestContextHolder.getMetaData().getRequestingState() + "_" + rsFactor);
				}
			}

		} catch (Exception ex) {
			logger.error("Error Reading HUB Session Id");
			logger.debug("HubSessionId Error", ex);
		}

	}

	/**
	 * Only the first status entry counts; a null response, an empty list, a null first entry or a
	 * missing PMP status all give "Error".
	 */
	public static String getFirstResponseStatus(org.pmixpmp.ResponseStatusType responseStatus) {

		if (Objects.nonNull(responseStatus) && (!responseStatus.getStatus().isEmpty()) && Objects.nonNull(responseStatus.getStatus().get(0))) {
			StatusType statusType = responseStatus.getStatus().get(0);
			return Objects.nonNull(statusType.getPMPStatus()) ? statusType.getPMPStatus().value() : "Error";
		}
		return "Error";
	}
}
