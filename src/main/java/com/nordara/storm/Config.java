/*
 * Loads the server's XML preferences file into static settings objects that the rest of the server
 * reads through static getters. readServerConfig is the entry point. If the file is missing, it
 * first writes one from an embedded template whose ${NAME} placeholders are filled from
 * environment variables or built-in defaults. It then parses the file, checks the version
 * attribute and hands each top-level section to a dedicated reader method. Each reader logs what
 * it found, masking secrets, and returns a settings object. The getters return whatever the most
 * recent call stored, and null before any call.
 */
package com.nordara.storm;

import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.storm.configs.AdvanceSettings;
import com.nordara.storm.configs.CPanelSettings;
import com.nordara.storm.configs.ClusterManagerSettings;
import com.nordara.storm.configs.IdentitySettings;
import com.nordara.storm.configs.LicenseSettings;
import com.nordara.storm.configs.ParameterSettings;
import com.nordara.storm.configs.ReportingSettings;
import com.nordara.storm.configs.ReportingUserItem;
import com.nordara.storm.configs.RestAuthItem;
import com.nordara.storm.configs.RestSettings;
import com.nordara.storm.configs.ThreadSettings;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.TranscoderSettings;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.ClusterConnectionData;
import com.nordara.storm.configs.excepction.NoVariableException;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.utilities.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state is static, so the configuration is process-wide and is shared by every caller of the
 * getters; nothing here guards concurrent calls to readServerConfig.
 */
public class Config {
	protected static final Logger log = LogManager.getLogger(Config.class);
	/**
	 * The root element's version attribute must parse to exactly this value or loading fails; the
	 * embedded template writes version="2.0" to match.
	 */
	final static double CONFIG_FILE_VERSION = 2.0;
	public final static String CONFIG_FOLDER_NAME = "config";
	public final static String CONFIG_FILE_NAME = "preferences.xml";
	/**
	 * These settings fields are assigned one after another by readServerConfig; until that has run
	 * they are null.
	 */
	private static IdentitySettings identitySettings;
	private static LicenseSettings licenseSettings;
	private static ArrayList<VHostSettings> vhostSettings;
	private static ThreadSettings threadSettings;
	private static RestSettings restSettings;
	private static ClusterManagerSettings clusterSettings;
	private static AdvanceSettings advanceSettings;
	private static CPanelSettings cpanelSettings;
	private static ArrayList<ApplicationSettings> applications;
	private static ReportingSettings reportingSettings;
	private static TranscoderSettings transcoderSettings;
	private static ParameterSettings parameterSettings;
	/**
	 * Set at the start of readServerConfig and read by prepareDefaultConfig to build the config
	 * folder and file paths, so it must be assigned before a default file is written.
	 */
	private static String configDirectory;
	/**
	 * Holds the file's modification time as captured just before parsing, in milliseconds since
	 * the epoch as File.lastModified reports it.
	 */
	private static long configLastModifiedDate;

	/**
	 * Template for a new preferences file; prepareDefaultConfig overwrites this field in place as
	 * it replaces each ${NAME} placeholder, so the substitutions happen once per process and a
	 * placeholder with no substitution stays literally in the written file.
	 */
	private static String defaultConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
			"<Config version=\"2.0\">\n" +
			"\n" +
			"\t<!--\n" +
			"\t\tIdentification data for of server for clustering and management.\n" +
			"\t-->\n" +
			"\n" +
			"\t<Identity>\n" +
			"\t\t<ServerName>${STORM_SERVER_NAME}</ServerName>\n" +
			"\t\t<GroupName>${STORM_GROUP_NAME}</GroupName>\n" +
			"\t\t<DefaultDomain>localhost</DefaultDomain>\n" +
			"\t</Identity>\n" +
			"\n" +
			"\t<!-- \n" +
			"\t\tAdd your license key here. You can obtain it on vendor.example. You can also use \"DEVELOPER\", \n" +
			"\t\tbut in this mode, you'll be restricted to 5 simultaneous streams and 5 viewers total.\n" +
			"\t!-->\n" +
			"\t<License key=\"${STORM_LICENSE_KEY}\" />\n" +
			"\t<Settings>\n" +
			"\t\t<!--\n" +
			"\t\t\treaderThreads - are responsibile for parsing incoming messages and are shared among all VHosts,\n" +
			"\t\t\ttransportThreads - should be equal to the max number of simultaneous streams\n" +
			"\t\t\tworkerThreads - should be equal to max number of viewers\n" +
			"\t\t\tsenderThreads - threads responsible for sending packets to viewers\n" +
			"\t\t!-->\n" +
			"\t\t<ThreadPools>\n" +
			"\t\t\t<ReaderThreads>${STORM_READER_THREADS}</ReaderThreads>\n" +
			"\t\t\t<WorkerThreads>${STORM_WORKER_THREADS}</WorkerThreads>\n" +
			"\t\t\t<TransportThreads>${STORM_TRANSPORT_THREADS}</TransportThreads>\n" +
			"\t\t\t<WriterThreads>${STORM_WRITER_THREADS}</WriterThreads>\n" +
			"\t\t</ThreadPools>\n" +
			"\t</Settings>\n" +
			"\t<!--\n" +
			"\t\tA virtual host represents a socket on a certain IP & port. You can have multiple sockets open\n" +
			"\t\ton different addresses/IPs with different protocols assigned to them.\n" +
			"\n" +
			"\t\t* For host value you can use either an IP or \"*\" sign (for localhost).\n" +
			"\t\t* If SSL is enabled you must provide a path to JKS file and its password.\n" +
			"\t\t* Available protocols: HTTP, WEBSOCKETS, RTMP (separated by a comma sign, upper-case/lower-case whatever...).\n" +
			"\n" +
			"\t\tExample: \n" +
			"\n" +
			"\t\t<VHost host=\"127.0.0.1\" port=\"443\" isSSL=\"true\">\n" +
			"\t\t\t<Protocols>WEBSOCKETS, HTTP</Protocols>\n" +
			"\t\t\t<Certificate path=\"/etc/ssl/private/wildcard.example.jks\" password=\"qwerty\" />\n" +
			"\t\t</VHost>\n" +
			"\n" +
			"\t!-->\n" +
			"\t\n" +
			"\t<VHosts>\n" +
			"\t\t<VHost host=\"${STORM_RTMP_HOST}\" port=\"${STORM_RTMP_PORT}\" isSSL=\"${STORM_RTMP_SSL_ENABLED}\">\n" +
			"\t\t\t<Protocols>RTMP</Protocols>\n" +
			"\t\t\t<Certificate path=\"${STORM_SSL_CERT_PATH}\" password=\"${STORM_SSL_CERT_PASSWORD}\" />\n" +
			"\t\t</VHost>\n" +
			"\n" +
			"\t\t<VHost host=\"${STORM_WEBSOCKET_HOST}\" port=\"${STORM_WEBSOCKET_PORT}\" isSSL=\"${STORM_WEBSOCKET_SSL_ENABLED}\">\n" +
			"\t\t\t<Protocols>WEBSOCKETS, HTTP</Protocols>\n" +
			"\t\t\t<Certificate path=\"${STORM_SSL_CERT_PATH}\" password=\"${STORM_SSL_CERT_PASSWORD}\" />\n" +
			"\t\t</VHost>\n" +
			"\t</VHosts>\n" +
			"\n" +
			"\t<ClusterManager enabled=\"false\">\n" +
			"\t\t<Identity>Mother</Identity>\n" +
			"\t\t<IPWhiteList></IPWhiteList>\n" +
			"\t\t<Secret>qwerty</Secret>\n" +
			"\t</ClusterManager>\n" +
			"\n" +
			"\t<!--\n" +
			"\t\tApplications are separate instances/groups of streams. You can have multiple applications with different settings and features.\n" +
			"\t-->\n" +
			"\t<Applications>\n" +
			"\n" +
			"\t\t<Application name=\"live\" type=\"live\">\n" +
			"\n" +
			"\t\t\t<!--\n" +
			"\t\t\t\tSettings for RTMP Controller:\n" +
			"\n" +
			"\t\t\t\t- AllowStreamPublish:\n" +
			"\t\t\t\t\t* true (publishing to this app is possible)\n" +
			"\t\t\t\t\t* false (publishing is not allowed)\n" +
			"\n" +
			"\t\t\t\t- AllowStreamOverwrite:\n" +
			"\t\t\t\t\t* true (a stream can be overwritten)\n" +
			"\t\t\t\t\t* false (no, overwriting is not possible)\n" +
			"\t\t\t\t\t* sameIPOnly (only the same IP can overwrite a stream)\n" +
			"\n" +
			"\t\t\t\t- KeepClientStreamsAlive:\n" +
			"\t\t\t\t\t* true (keeps RTMP Client-based streams even if there are no viewers)\n" +
			"\t\t\t\t\t* false (if there are no viewers RTMP-based clent streams will be closed)\n" +
			"\n" +
			"\t\t\t\t- AllowClientPlayback:\n" +
			"\t\t\t\t\t* true (RTMP Clients can connect to this app to play a stream)\n" +
			"\t\t\t\t\t* false (RTMP Clients are not allowed to connect to play a stream)\n" +
			"\n" +
			"\t\t\t\t- Authentication\n" +
			"\t\t\t\t\t-> enabled (whenever authentication is enabled, if not, anyone can publish a stream)\n" +
			"\t\t\t\t\t-> method:\n" +
			"\t\t\t\t\t\t* token (with items in the list below e.g. <auth token=\"12345678\" />)\n" +
			"\t\t\t\t\t\t* adobe (with items in the list below e.g. <auth username=\"test\" password=\"qwerty\" />)\n" +
			"\n" +
			"\t\t\t\t\t-> sourceType:\n" +
			"\t\t\t\t\t\t* global (request to a local server xml file, check auth_publish.xml for reference)\n" +
			"\t\t\t\t\t\t* local (local element e.g. <auth username=\"admin1\" password=\"admin2\" />)\n" +
			"\n" +
			"\t\t\t\t\t-> sourceTarget (it's either a link to a local file or http request)\n" +
			"\n" +
			"\t\t\t\t\t\t\t\t\t\t<RequestURL>https://mydomain.example</RequestURL>\n" +
			"\t\t\t\t\t<Secret>qwertyu</Secret>\n" +
			"\n" +
			"\n" +
			"\t\t\t-->\n" +
			"\t\t\t<RTMPController>\n" +
			"\t\t\t\t<AllowStreamPublish>true</AllowStreamPublish>\n" +
			"\t\t\t\t<AllowStreamOverwrite>true</AllowStreamOverwrite>\n" +
			"\t\t\t\t<AllowClientPlayback>true</AllowClientPlayback>\n" +
			"\t\t\t\t<AutoPublishStream>true</AutoPublishStream>\n" +
			"\t\t\t\t<KeepClientStreamsAlive>true</KeepClientStreamsAlive>\n" +
			"\t\t\t\t<PlaybackAuthRequired>false</PlaybackAuthRequired>\n" +
			"\t\t\t\t<Authorization enabled=\"false\" type=\"managed\">\n" +
			"\t\t\t\t\t<auth username=\"test\" password=\"qwerty\" />\n" +
			"\t\t\t\t</Authorization>\n" +
			"\t\t\t</RTMPController>\n" +
			"\n" +
			"\t\t\t<SecureStream enabled=\"false\">\n" +
			"\t\t\t\t<Password>qwerty</Password>\n" +
			"\t\t\t\t<CheckViewerIP>true</CheckViewerIP>\n" +
			"\t\t\t\t<TokenLifespan>10</TokenLifespan>\n" +
			"\t\t\t</SecureStream>\n" +
			"\n" +
			"\t\t\t<LiveTranscoding enabled=\"true\">\n" +
			"\t\t\t\t<Preset name=\"360p\" />\n" +
			"\t\t\t</LiveTranscoding>\n" +
			"\n" +
			"\t\t\t<!--\n" +
			"\t\t\t\tSettings for MP4 Muxer:\n" +
			"\n" +
			"\t\t\t\t- VariableFPS: \n" +
			"\t\t\t\t\t* false (FPS should be static, no compensation)\n" +
			"\t\t\t\t\t* true (FPS might be variable, e.g. from WebRTC source)\n" +
			"\t\t\t\t\t* auto (server will try to figure it out on its own)\n" +
			"\n" +
			"\t\t\t\t- KeyFrameCompensation: \n" +
			"\t\t\t\t\t* false (no compenstation for h.264)\n" +
			"\t\t\t\t\t* true (compenstation for missing h.264 frames)\n" +
			"\t\t\t-->\n" +
			"\t\t\t<MP4MuxerSettings>\n" +
			"\t\t\t\t<VariableFPS>true</VariableFPS>\n" +
			"\t\t\t\t<KeyFrameCompensation>false</KeyFrameCompensation>\n" +
			"\t\t\t</MP4MuxerSettings>\n" +
			"\n" +
			"\t\t\t<!--\n" +
			"\t\t\t\tSettings for caching stream (seeking)\n" +
			"\t\t\t\tcacheSize\n" +
			"\t\t\t-->\n" +
			"\t\t\t<DVRSettings enabled=\"false\">\n" +
			"\t\t\t\t<CacheSize>100</CacheSize>\n" +
			"\t\t\t</DVRSettings>\n" +
			"\t\t\t\n" +
			"\t\t\t<!--\n" +
			"\t\t\t\tSettings for saving streams to a file\n" +
			"\t\t\t\t- SavePath: path to a directory\n" +
			"\t\t\t\t- CacheSize: cache size in MB\n" +
			"\t\t\t-->\n" +
			"\t\t\t<RecordingSettings enabled=\"false\">\n" +
			"\t\t\t\t<SavePath>/Users/user/Desktop</SavePath>\n" +
			"\t\t\t\t<CacheSize>1</CacheSize>\n" +
			"\t\t\t\t<MaxStorageSize>1500</MaxStorageSize>\n" +
			"\t\t\t\t<RemoveOldFiles>true</RemoveOldFiles>\n" +
			"\t\t\t</RecordingSettings>\n" +
			"\n" +
			" \t\t</Application>\n" +
			"\n" +
			"\t</Applications>\n" +
			"\t<!--\n" +
			"\t\tIf you wish to use REST API, you must authorize your requests.\n" +
			"\t\tYou can do this using both IP Whitelist and username/password\n" +
			"\t\tapproach. If IPWhiteList is empty, an IP won't be checked.\n" +
			"\t-->\n" +
			"\t<REST>\n" +
			"\t\t<IPWhiteList>127.0.0.1</IPWhiteList>\n" +
			"\t\t<Authorization>\n" +
			"\t\t\t<auth username=\"admin\" password=\"admin\" />\n" +
			"\t\t</Authorization>\n" +
			"\t</REST>\n" +
			"\t<!-- \n" +
			"\t\tIn a similar fashion to REST API, you must authenticate your\n" +
			"\t\trequests to the Control Panel. If IPWhiteListIP is left\n" +
			"\t\tblank, IPs simply won't be checked.\n" +
			"\t-->\n" +
			"\t<ControlPanel>\n" +
			"\t\t<IPWhiteList></IPWhiteList>\n" +
			"\t\t<Authorization>\n" +
			"\t\t\t<auth username=\"${STORM_ADMIN_USERNAME}\" password=\"${STORM_ADMIN_PASSWORD}\" />\n" +
			"\t\t</Authorization>\n" +
			"\t</ControlPanel>\n" +
			"\n" +
			"\t<!-- Advanced settings -->\n" +
			"\t<AdvancedSettings>\n" +
			"\t\t<NaglesAlgorithm>true</NaglesAlgorithm>\n" +
			"\t\t<ReuseAddresses>true</ReuseAddresses>\n" +
			"\t</AdvancedSettings>\n" +
			"\n" +
			"\t<!-- Transcoder settings\n" +
			"\n" +
			"\t\t-re -nostdin -i ${SOURCE_INPUT} -vcodec libx264 -preset:v ${CPU_USAGE_PRESET} -vf scale=${OUTPUT_WIDTH}:${OUTPUT_HEIGHT} -tune ${TUNE} -g 30 -fflags nobuffer -acodec aac -async 1 -f flv ${STREAM_OUTPUT}\n" +
			"\n" +
			"\t\tParameters:\n" +
			"\t\t\t${SOURCE_INPUT} - path to the stream within the server\n" +
			"\t\t\t${STREAM_OUTPUT} - output path \n" +
			"\t\t\t${CPU_USAGE_PRESET} - CPU Usage Preset (CPUUsagePreset)\n" +
			"\t\t\t${OUTPUT_WIDTH} - transcoded stream video width (Resolution->width)\n" +
			"\t\t\t${OUTPUT_HEIGHT} - transcoded stream video height (Resolution->height)\n" +
			"\t\t\t${TUNE} - ffmpeg tune (Tune)\n" +
			"\n" +
			"\t-->\n" +
			"\t<Transcoder>\n" +
			"\t\t<FFMPEG>\n" +
			"\t\t\t<Path>${FFMPEG_PATH}</Path>\n" +
			"\t\t\t<Command>-re -nostdin -i ${SOURCE_INPUT} -vcodec libx264 -preset:v ${CPU_USAGE_PRESET} -vf scale=${OUTPUT_WIDTH}:${OUTPUT_HEIGHT} -tune ${TUNE} -g 30 -fflags nobuffer -acodec aac -async 1 -f flv ${STREAM_OUTPUT}</Command>\n" +
			"\t\t</FFMPEG>\n" +
			"\t\t<PresetList>\n" +
			"\t\t\t<Preset name=\"360p\" suffix=\"_360p\">\n" +
			"\t\t\t\t<Resolution height=\"360\" />\n" +
			"\t\t\t\t<Bitrate video=\"1500\" audio=\"50\" />\n" +
			"\t\t\t\t<KeyFrameInterval>1</KeyFrameInterval>\n" +
			"\t\t\t\t<CPUUsagePreset>ultrafast</CPUUsagePreset>\n" +
			"\t\t\t\t<Profile>main</Profile>\n" +
			"\t\t\t\t<Tune>zerolatency</Tune>\n" +
			"\t\t\t</Preset>\n" +
			"\t\t</PresetList>\n" +
			"\t</Transcoder>\n" +
			"\n" +
			"\t<!--\n" +
			"\t\tAdditional settings\n" +
			"\n" +
			"\t\tSample:\n" +
			"\n" +
			"\t\t<Parameter name=\"foo\" value=\"fighters\" />\n" +
			"\n" +
			"\t-->\n" +
			"\t<AdditionalParameters>\n" +
			"\t\t<Parameter name=\"loadAnalyseInterval\" value=\"5\" />\n" +
			"\t\t<Parameter name=\"loadProbeInterval\" value=\"2\" />\n" +
			"\t</AdditionalParameters>\n" +
			"</Config>";

	/**
	 * Returns true only when the file parsed, passed the version check and every section reader
	 * returned; any failure is logged and reported as false instead of being thrown.
	 * configDirectory is the parent of the "config" folder that holds preferences.xml.
	 */
	public static Boolean readServerConfig(String configDirectory) {
		Boolean isSuccessful = false;
		// Stored before the existence check because prepareDefaultConfig builds its paths from
		// this field rather than from a parameter.
		Config.configDirectory = configDirectory;

		try {
			// check if preferences.xml exists, if so, read it. If not, create a default one.
			if (!(new File(configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME)).exists()) {
				// Writing the default here means that a first start with no file goes on to parse
				// the freshly written template in the same call.
				prepareDefaultConfig();
			}

			// read the config file
			File xmlFile = new File(
					configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME
			);
			log.info("Reading config: " + configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME);
			// Captured before parsing, so the stored time matches the file content that is about
			// to be read.
			configLastModifiedDate = xmlFile.lastModified();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Together with the two features above, this keeps entity references from pulling in
			// content from outside the file.
			dbFactory.setExpandEntityReferences(false);
			// Dropping comments matters because the template is full of explanatory comment blocks
			// that would otherwise show up as child nodes.
			dbFactory.setIgnoringComments(true);
			// JAXP applies this only when a DTD marks content as element-only, so whitespace text
			// nodes can still appear among the children; that is why the readers below match
			// children by node name.
			dbFactory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			// The document's children are searched for the Config element rather than using
			// getDocumentElement, so the root must be named Config for the lookups to succeed.
			NodeList root = doc.getChildNodes();
			Node config = XMLParser.getNode("Config", root);
			// The attribute is parsed as a double, so "2", "2.0" and "2.00" all become 2.0 and
			// pass the check, while a missing or non-numeric value throws and ends in the generic
			// catch.
			Double configVersion = Double.valueOf(XMLParser.getNodeAttr("version", config));

			// check the version
			if (configVersion.equals(CONFIG_FILE_VERSION) == false) {
				// A file written for another format version is rejected as a whole rather than
				// read partially.
				throw new Exception("Incorrect preferences.xml file version. Expected: " + CONFIG_FILE_VERSION + " got: " + configVersion);
			}

			// Fields are overwritten one by one, so if a later reader throws, the earlier fields
			// already hold the new values while the later ones keep their previous values, or null
			// on a first load.
			identitySettings = readIdentitySettings(config);
			licenseSettings = readLicenseSettings(config);
			clusterSettings = readMotherSettings(config);
			vhostSettings = readVHostSettings(config);
			threadSettings = readThreadSettings(config);
			applications = readApplications(config);
			transcoderSettings = readTranscoderSettings(config);
			restSettings = readRestSettings(config);
			advanceSettings = readAdvancedSettings(config);
			cpanelSettings = readCPanelSettings(config);
			reportingSettings = readReportingSettings(config);
			parameterSettings = readParaSettings(config);

			// Depends on identitySettings having been assigned above; the server name from the
			// Identity section becomes the server ID used by HTTP response building.
			HTTPResponseBuilder.setServerID(identitySettings.getServerName());

			isSuccessful = true;
		} catch (NoVariableException noVarException) {
			// prepareDefaultConfig throws this when an SSL flag is "true" but the certificate path
			// or password variable is missing, so no default file is written.
			log.error("Missing parameter: " + noVarException.getMessage());
		} catch (FileNotFoundException fnf) {
			// FileNotFoundException is caught before IOException because it is a subclass; the
			// later handler would otherwise absorb it.
			log.error("Preferences.xml file not found. Trying to create new config file!");
		} catch (IOException ioe) {
			// Covers a failed write of the default file in prepareDefaultConfig as well as I/O
			// errors while the parser reads the file.
			log.error("Preferences.xml could not be saved:" + ioe.getMessage());
		} catch (Exception e) {
			// Catches parser errors, the version mismatch, duplicate or forbidden vHost and
			// application entries, and runtime exceptions raised inside any reader, and logs the
			// stack trace.
			log.error("Error parsing preferences.xml :: " + e.getMessage(), e);
		}

		return isSuccessful;
	}

	/**
	 * Collects every Parameter child of AdditionalParameters as a name/value pair; other child
	 * nodes, such as whitespace text, are skipped.
	 */
	private static ParameterSettings readParaSettings(Node root) {
		Node para = XMLParser.getNode("AdditionalParameters", root.getChildNodes());
		ParameterSettings parameterSettings = new ParameterSettings();

		// An element that holds only whitespace still has a text child, so the "none" message
		// appears only for an element with no children at all.
		if (para.getChildNodes().getLength() > 0) {
			for (int i = 0; i < para.getChildNodes().getLength(); i++) {
				if (para.getChildNodes().item(i).getNodeName().equals("Parameter")) {

					// String.valueOf turns a null attribute into the text "null", so a Parameter
					// without a name or value is stored with that literal string rather than being
					// skipped.
					String key = String.valueOf(XMLParser.getNodeAttr("name", para.getChildNodes().item(i)));
					String value = String.valueOf(XMLParser.getNodeAttr("value", para.getChildNodes().item(i)));

					log.info("Additional para :: Key: " + key + " | Value: " + value);

					parameterSettings.addParameter(key, value);
				}
			}
		} else {
			log.info("No additional parameters were specified!");
		}

		return parameterSettings;
	}

	/**
	 * Reads the three text values of the Identity element; ServerName later becomes the HTTP
	 * server ID in readServerConfig.
	 */
	private static IdentitySettings readIdentitySettings(Node root) throws Exception {
		Node identity = XMLParser.getNode("Identity", root.getChildNodes());

		String serverName = XMLParser.getNodeValue("ServerName", identity.getChildNodes());
		String serverGroup = XMLParser.getNodeValue("GroupName", identity.getChildNodes());
		String defaultDomain = XMLParser.getNodeValue("DefaultDomain", identity.getChildNodes());

		log.info("Identity :: Server Name: \"" + serverName + "\" | Server Group: \"" + serverGroup + "\" | Default Domain: \"" + defaultDomain + "\"");

		return new IdentitySettings(serverName, serverGroup, defaultDomain);
	}

	/**
	 * Keeps the full key in the returned settings and logs only a masked form.
	 */
	private static LicenseSettings readLicenseSettings(Node root) throws Exception {
		Node license = XMLParser.getNode("License", root.getChildNodes());
		String licenseKey = String.valueOf(XMLParser.getNodeAttr("key", license));

		// mask license key
		String maskedLicenseKey = licenseKey.substring(0, 1) + "*****" + licenseKey.substring(licenseKey.length() - 1);

		log.info("License :: Key: " + maskedLicenseKey);

		return new LicenseSettings(licenseKey);
	}

	/**
	 * The ClusterManager section is optional; without it the method returns a default
	 * ClusterManagerSettings with none of the setters below applied.
	 */
	private static ClusterManagerSettings readMotherSettings(Node root) throws Exception {
		Node mother = XMLParser.getNode("ClusterManager", root.getChildNodes());
		ClusterManagerSettings motherSettings = new ClusterManagerSettings();

		if (mother != null) {
			// Only a case-insensitive "true" enables the cluster manager; any other value leaves
			// it disabled.
			boolean isEnabled = XMLParser.getNodeAttr("enabled", mother).equalsIgnoreCase("true");
			String secret = XMLParser.getNodeValue("Secret", mother.getChildNodes());

			// mask secret
			String maskedSecret = secret.substring(0, 1) + "*****" + secret.substring(secret.length() - 1);
			String identity = XMLParser.getNodeValue("Identity", mother.getChildNodes());
			String ipWhiteListString = XMLParser.getNodeValue("IPWhiteList", mother.getChildNodes());
			String[] ipWhiteList = {};

			ipWhiteListString = ipWhiteListString.replaceAll("\\s+", "");

			// An empty or whitespace-only list leaves the settings' white list untouched rather
			// than setting an empty array.
			if (ipWhiteListString.length() > 0) {
				ipWhiteList = ipWhiteListString.split(",");

				// Set ip white list
				motherSettings.setIpWhiteList(ipWhiteList);
			}

			motherSettings.setEnabled(isEnabled);
			motherSettings.setSecret(secret);
			motherSettings.setIdentity(identity);

			log.info("ClusterManager :: Identity: " + identity + " | Secret: " + maskedSecret);
		}

		return motherSettings;
	}

	/**
	 * Builds one VHostSettings from each VHost element and then rejects the whole list if two
	 * entries share the same host and port.
	 */
	private static ArrayList<VHostSettings> readVHostSettings(Node root) throws Exception {
		Node vHosts = XMLParser.getNode("VHosts", root.getChildNodes());
		vHosts.getChildNodes();
		ArrayList<VHostSettings> vhostList = new ArrayList<VHostSettings>();

		for (int i = 0; i < vHosts.getChildNodes().getLength(); i++) {
			//Make sure this is a vHost node
			if (vHosts.getChildNodes().item(i).getNodeName().equals("VHost")) {
				// Host, port, SSL flag and protocols are parsed by VHostSettings itself from the
				// raw node.
				VHostSettings vhost = new VHostSettings(vHosts.getChildNodes().item(i));
				log.info("vHost :: " + vhost.getHost() + ":" + vhost.getPort() + " | SSL: " + vhost.isSSL() + " | " + vhost.getLabeledProtocols());
				vhostList.add(vhost);
			}
		}

		// Each entry is compared with every entry, including itself, so the count is at least one
		// and any value above one means a duplicate. For example, two VHosts "*" on port 1935 give
		// a count of 2 and an exception.
		for (int j = 0; j < vhostList.size(); j++) {
			VHostSettings vhost = vhostList.get(j);
			int hostCount = 0;

			for (int k = 0; k < vhostList.size(); k++) {
				if (vhost.getHost().equals(vhostList.get(k).getHost()) && vhost.getPort() == vhostList.get(k).getPort()) {
					hostCount++;
				}
			}

			if (hostCount > 1) {
				throw new Exception("Duplicated vHost configuration in the config file!");
			}
		}

		return vhostList;
	}

	/**
	 * Thread pool sizes come either from the core count (mode="auto" on ThreadPools) or from the
	 * four child values.
	 */
	private static ThreadSettings readThreadSettings(Node root) {
		Node settings = XMLParser.getNode("Settings", root.getChildNodes());
		NodeList nodes = settings.getChildNodes();
		Node threadPools = XMLParser.getNode("ThreadPools", nodes);
		boolean isAutoMode = false;

		String mode = XMLParser.getNodeAttr("mode", threadPools);

		// The default template sets no mode attribute on ThreadPools, so a freshly generated file
		// takes the manual branch and uses the counts written into it.
		if (mode != null && !mode.isEmpty() && mode.equalsIgnoreCase("auto")) {
			isAutoMode = true;
		}

		int readerThreads = 0;
		int transportThreads = 0;
		int workerThreads = 0;
		int writerThreads = 0;

		if (isAutoMode) {
			log.info("ThreadPool :: Mode: auto");

			// With 8 available processors, auto mode gives 8 reader, 32 transport, 16 worker and
			// 32 writer threads. prepareDefaultConfig swaps the transport and worker multipliers,
			// writing 16 transport and 32 worker threads.
			int coreCount = Runtime.getRuntime().availableProcessors();
			readerThreads = coreCount;
			transportThreads = coreCount * 4;
			workerThreads = coreCount * 2;
			writerThreads = coreCount * 4;
		} else {
			log.info("ThreadPool :: Mode: manual");

			NodeList subNodes = threadPools.getChildNodes();
			// Each value must be a plain integer; a missing element or non-numeric text makes
			// parseInt throw, and readServerConfig returns false.
			readerThreads = Integer.parseInt(XMLParser.getNodeValue("ReaderThreads", subNodes));
			transportThreads = Integer.parseInt(XMLParser.getNodeValue("TransportThreads", subNodes));
			workerThreads = Integer.parseInt(XMLParser.getNodeValue("WorkerThreads", subNodes));
			writerThreads = Integer.parseInt(XMLParser.getNodeValue("WriterThreads", subNodes));

		}

		log.info("ThreadPool :: ReaderThreads Count: " + readerThreads);
		log.info("ThreadPool :: TransportThreads Count: " + transportThreads);
		log.info("ThreadPool :: WorkerThreads Count: " + workerThreads);
		log.info("ThreadPool :: WriterThreads Count: " + writerThreads);


		return new ThreadSettings(readerThreads, transportThreads, workerThreads, writerThreads);
	}

	/**
	 * Builds an ApplicationSettings for each Application element and logs its sub-settings. It
	 * then enforces unique application names and rejects two reserved names.
	 */
	private static ArrayList<ApplicationSettings> readApplications(Node root) throws Exception {
		Node settings = XMLParser.getNode("Applications", root.getChildNodes());
		ArrayList<ApplicationSettings> applicationList = new ArrayList<ApplicationSettings>();

		for (int i = 0; i < settings.getChildNodes().getLength(); i++) {
			//Make sure this is a Application node
			if (settings.getChildNodes().item(i).getNodeName().equals("Application")) {
				ApplicationSettings application = new ApplicationSettings(settings.getChildNodes().item(i));
				log.info("Applications :: " + application.getName() + " :: Application type: " + application.getType());
				// Sub-settings are logged only when their enabled flag is on, so disabled sections
				// never have their detail getters read here.
				log.info("Applications :: " + application.getName() + " :: SecureStream (enabled): " + application.getSecureStreamSettings().isEnabled());

				if (application.getSecureStreamSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: SecureStream :: Password: *****");
					log.info("Applications :: " + application.getName() + " :: SecureStream :: CheckViewerIP: " + application.getSecureStreamSettings().isCheckViewerIP());
					log.info("Applications :: " + application.getName() + " :: SecureStream :: TokenLifespan: " + application.getSecureStreamSettings().getTokenLifespan());
				}

				log.info("Applications :: " + application.getName() + " :: RTMPController :: AllowStreamPublish: " + application.getRTMPControllerSettings().getIfAllowStreamPublish());

				if (application.getRTMPControllerSettings().getIfAllowStreamPublish()) {
					log.info("Applications :: " + application.getName() + " :: RTMPController :: AllowStreamOverwrite: " + application.getRTMPControllerSettings().getIfAllowStreamOverwrite());
				}

				log.info("Applications :: " + application.getName() + " :: RTMPController :: AllowClientPlay: " + application.getRTMPControllerSettings().getIfAllowClientPlayback());
				log.info("Applications :: " + application.getName() + " :: RTMPController :: KeepClientStreamsAlive: " + application.getRTMPControllerSettings().getIfKeepClientStreamsAlive());
				log.info("Applications :: " + application.getName() + " :: RTMPController :: PlaybackAuthRequired: " + application.getRTMPControllerSettings().getIfPlaybackAuthRequired());

				log.info("Applications :: " + application.getName() + " :: RTMPController :: Authorization (enabled): " + application.getRTMPControllerSettings().getAuthSettings().getIfEnabled());

				if (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled()) {
					log.info("Applications :: " + application.getName() + " :: RTMPController :: Authorization :: sourceType: " + application.getRTMPControllerSettings().getAuthSettings().getType());
					log.info("Applications :: " + application.getName() + " :: RTMPController :: Authorization :: sourceTarget: " + application.getRTMPControllerSettings().getAuthSettings().getSourceTarget());
				}

				log.info("Applications :: " + application.getName() + " :: MP4Muxer :: VariableFPS: " + application.getMP4MuxerSettings().getIfVariableFPS());
				log.info("Applications :: " + application.getName() + " :: MP4Muxer :: KeyFrameCompensation: " + application.getMP4MuxerSettings().getIfKeyFrameCompensation());

				log.info("Applications :: " + application.getName() + " :: DVRSettings (enabled): " + application.getDvrSettings().isEnabled());
				if (application.getDvrSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: DVRSettings :: CacheSize: " + application.getDvrSettings().getCacheSize());
				}

				log.info("Applications :: " + application.getName() + " :: RecordingSettings (enabled): " + application.getRecordingSettings().isEnabled());
				if (application.getRecordingSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: RecordingSettings :: RecordPath: " + application.getRecordingSettings().getRecordPath());
					log.info("Applications :: " + application.getName() + " :: RecordingSettings :: CacheSize: " + application.getRecordingSettings().getCacheSize());
					if (application.getRecordingSettings().getIfMaxStorageSize()) {
						log.info("Applications :: " + application.getName() + " :: RecordingSettings :: MaxStorageSize: " + application.getRecordingSettings().getMaxStorageSize());
						log.info("Applications :: " + application.getName() + " :: RecordingSettings :: RemoveOldFiles: " + application.getRecordingSettings().getIfRemoveOldFiles());
					}
				}

				// Cloud-origin applications log their API and MQTT connection settings; origin
				// applications log each cluster manager unit they connect to; other types log
				// nothing more.
				if (application.getType().equals(ApplicationType.CLOUD_ORIGIN)) {
					String accessKey = application.getCloudAPISettings().getToken();
					// Same masking as the license key: first and last characters around five
					// asterisks, so the token must be at least one character long; the password
					// below is masked the same way.
					String maskedKey = accessKey.substring(0, 1) + "*****" + accessKey.substring(accessKey.length() - 1);

					log.info("Applications :: " + application.getName() + " :: CloudAPI  :: Host: " + application.getCloudAPISettings().getHostname() + " | Port: " + application.getCloudAPISettings().getPort()  + " | SSL:" + application.getCloudAPISettings().isSSL());
					log.info("Applications :: " + application.getName() + " :: CloudAPI  :: AccessToken: " + maskedKey);

					String password = application.getCloudMQTTSettings().getPassword();
					String maskedPassword = password.substring(0, 1) + "*****" + password.substring(password.length() - 1);

					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Host: " + application.getCloudMQTTSettings().getHostname() + " | Port: " + application.getCloudMQTTSettings().getPort()  + " | SSL:" + application.getCloudMQTTSettings().isSSL());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Username: " + application.getCloudMQTTSettings().getUsername() + " | Password: " + maskedPassword);
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: ChannelPoolSize: " + application.getCloudMQTTSettings().getChannelPoolSize());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: ExchangeName: " + application.getCloudMQTTSettings().getExchangeName());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: VHost: " + application.getCloudMQTTSettings().getVhost());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Statistics :: StreamStatFrequency: " + application.getCloudMQTTSettings().getStreamStatsFrequency());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Statistics :: UsageStatFrequency: " + application.getCloudMQTTSettings().getUsageStatsFrequency());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Statistics :: ReportingFrequency: " + application.getCloudMQTTSettings().getReportFrequency());
				} else if (application.getType().equals(ApplicationType.ORIGIN)) {
					ClusterConnectionData[] reverendMotherList = application.getStreamingClusterSettings().getClusterManagerUnitList();

					for (int j = 0; j < reverendMotherList.length; j++) {
						log.info("Applications :: " + application.getName() + " :: ClusterManager Unit  :: " + reverendMotherList[j].getHost() + ":" + reverendMotherList[j].getPort());
					}
				}

				applicationList.add(application);
			}
		}

		// Each name is counted across the whole list, itself included, so a count above one means
		// a duplicate. The match is case-sensitive, so "Live" and "live" count as different
		// applications.
		for (int j = 0; j < applicationList.size(); j++) {
			ApplicationSettings applicationSettings = applicationList.get(j);
			String appName = applicationSettings.getName();
			int instanceCount = 0;

			for (int k = 0; k < applicationList.size(); k++) {
				if (appName.equals(applicationList.get(k).getName())) {
					instanceCount++;
				}
			}

			if (instanceCount > 1) {
				throw new Exception("Duplicated Application name in the config file!");
			}

			// Unlike the duplicate check, the reserved names are matched case-insensitively, so
			// "REST-API" and "Gateway" are rejected too.
			if (appName.equalsIgnoreCase("rest-api") || appName.equalsIgnoreCase("gateway")) {
				throw new Exception("Application is using a forbidden name!");
			}
		}

		return applicationList;
	}

	/**
	 * Reads the REST section's IP white list and its auth entries; an empty white list and an
	 * empty auth list are both accepted and logged as no restriction.
	 */
	private static RestSettings readRestSettings(Node root) {
		Node rest = XMLParser.getNode("REST", root.getChildNodes());
		NodeList nodes = rest.getChildNodes();

		// Read list of IP addresses (from whitelist)
		Node ipWhiteListNode = XMLParser.getNode("IPWhiteList", nodes);
		NodeList ipNodes = ipWhiteListNode.getChildNodes();
		String[] ipList = {};

		Vector<RestAuthItem> authItems = new Vector<RestAuthItem>();

		if (ipWhiteListNode.getChildNodes().getLength() > 0) {
			String ipWhiteList = (ipNodes.item(0).getNodeValue().replaceAll("\\s+",""));
			ipList = ipWhiteList.split(",");

			for (int j = 0; j < ipList.length; j++) {
				log.info("REST API:: registered IP: " + ipList[j]);
			}
		} else {
			log.info("REST API:: no IPs on the list, all IP are allowed then!");
		}

		// Read authorization items
		Node authNode = XMLParser.getNode("Authorization", nodes);
		NodeList authNodes = authNode.getChildNodes();

		for (int i = 0; i < authNodes.getLength(); i++) {
			if (authNodes.item(i).getNodeName().equals("auth")) {
				String username = String.valueOf(XMLParser.getNodeAttr("username", authNodes.item(i)));
				String password = String.valueOf(XMLParser.getNodeAttr("password", authNodes.item(i)));
				// Precomputes the Base64 of "username:password", the credential form carried by an
				// HTTP Basic Authorization header, so requests can be compared against the stored
				// value.
				String base64 = Base64.getEncoder().encodeToString(
						new String(username + ":" + password).getBytes(StandardCharsets.UTF_8)
				);

				log.info("REST API:: registered Auth: " + username);

				authItems.add(new RestAuthItem(username, password, base64));
			}
		}

		// No auth entries means authorization is not required, as the log message states.
		if (authItems.size() == 0) {
			log.info("REST API:: no auth items on the list, no authorization is required then!");
		}

		return new RestSettings(ipList, authItems.toArray(new RestAuthItem[authItems.size()]));
	}

	/**
	 * Both flags are true only for a case-insensitive "true"; any other text, such as "yes", reads
	 * as false.
	 */
	private static AdvanceSettings readAdvancedSettings(Node root) {
		Node rest = XMLParser.getNode("AdvancedSettings", root.getChildNodes());
		NodeList nodes = rest.getChildNodes();

		boolean isNaglesAlgorithm = XMLParser.getNodeValue("NaglesAlgorithm", nodes).equalsIgnoreCase("true");
		boolean isReuseAddresses = XMLParser.getNodeValue("ReuseAddresses", nodes).equalsIgnoreCase("true");

		log.info("AdvancedSettings :: NaglesAlgorithm: " + isNaglesAlgorithm);
		log.info("AdvancedSettings :: ReuseAddresses: " + isReuseAddresses);

		return new AdvanceSettings(isNaglesAlgorithm, isReuseAddresses);
	}

	/**
	 * The template has no ReportingSettings section, so a generated file falls through to the
	 * empty ReportingSettings at the end.
	 */
	private static ReportingSettings readReportingSettings(Node root) {
		Node reporting = XMLParser.getNode("ReportingSettings", root.getChildNodes());

		if (reporting != null) {
			NodeList nodes = reporting.getChildNodes();

			// The API key is logged in full, while the secret appears only as asterisks.
			String apiKey = String.valueOf(XMLParser.getNodeValue("APIKey", nodes));
			String apiSecret = String.valueOf(XMLParser.getNodeValue("APISecret", nodes));

			log.info("ReportingSettings :: apiKey: " + apiKey);
			log.info("ReportingSettings :: apiSecret: *****");

			// Read reporting list
			Node authNode = XMLParser.getNode("ReportingList", nodes);
			NodeList authNodes = authNode.getChildNodes();

			Vector<ReportingUserItem> reportItems = new Vector<ReportingUserItem>();

			for (int i = 0; i < authNodes.getLength(); i++) {
				if (authNodes.item(i).getNodeName().equals("report")) {
					String phoneNumber = String.valueOf(XMLParser.getNodeAttr("number", authNodes.item(i)));
					// The level is lower-cased, so "WARN" and "warn" are stored identically.
					String reportLevel = String.valueOf(XMLParser.getNodeAttr("level", authNodes.item(i))).toLowerCase();

					log.info("ReportingSettings :: Target :: " + phoneNumber + " (level: " + reportLevel + ")");

					reportItems.add(new ReportingUserItem(phoneNumber, reportLevel));
				}
			}

			return new ReportingSettings(apiKey, apiSecret, reportItems.toArray(new ReportingUserItem[reportItems.size()]));
		}

		return new ReportingSettings();
	}

	/**
	 * When the Transcoder section is absent, the returned settings carry no command, no path and
	 * no presets.
	 */
	private static TranscoderSettings readTranscoderSettings(Node root) {
		TranscoderSettings settings = new TranscoderSettings();
		Node trancoderNode = XMLParser.getNode("Transcoder", root.getChildNodes());

		if (trancoderNode != null) {
			// read ffmpeg node
			Node ffmpegNode = XMLParser.getNode("FFMPEG", trancoderNode.getChildNodes());

			// The value is the text of the element's first child node, so it must contain text
			// directly; the ${...} tokens inside the command are kept as written.
			settings.setFFMPEGCommand(XMLParser.getNode("Command", ffmpegNode.getChildNodes()).getFirstChild().getNodeValue());
			log.info("FFMPEG :: Command :: " + settings.getFFMPEGCommand());

			settings.setFFMPEGPath(XMLParser.getNode("Path", ffmpegNode.getChildNodes()).getFirstChild().getNodeValue());
			log.info("FFMPEG :: Path :: " + settings.getFFMPEGPath());

			// read presets list
			Node presetListNode = XMLParser.getNode("PresetList", trancoderNode.getChildNodes());
			NodeList presetListNodes = presetListNode.getChildNodes();

			for (int i = 0; i < presetListNodes.getLength(); i++) {
				//Make sure this is a Preset node
				if (presetListNodes.item(i).getNodeName().equals("Preset")) {
					// Name, suffix, resolution, bitrates, profile and tune are parsed by
					// TranscoderPresetItem from the raw Preset node.
					TranscoderPresetItem presetItem = new TranscoderPresetItem(presetListNodes.item(i));
					settings.addPreset(presetItem);

					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Suffix: " + presetItem.getSuffix());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Resolution: " + presetItem.getVideoWidth() + "x" + presetItem.getVideoHeight());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Video Bitrate: " + presetItem.getVideoBitrate());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Audio Bitrate: " + presetItem.getAudioBitrate());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Profile: " + presetItem.getEncodingProfile());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Tune: " + presetItem.getTune());
				}
			}
		}

		return settings;
	}

	/**
	 * Same parsing as readRestSettings, applied to the ControlPanel section; its auth entries
	 * reuse RestAuthItem and carry the same precomputed Base64 credential.
	 */
	private static CPanelSettings readCPanelSettings(Node root) {
		Node rest = XMLParser.getNode("ControlPanel", root.getChildNodes());
		NodeList nodes = rest.getChildNodes();

		// Read list of IP addresses (from whitelist)
		Node ipWhiteListNode = XMLParser.getNode("IPWhiteList", nodes);
		NodeList ipNodes = ipWhiteListNode.getChildNodes();
		String[] ipList = {};

		Vector<RestAuthItem> authItems = new Vector<RestAuthItem>();

		// The template's ControlPanel white list is empty, so a generated file allows every IP
		// until addresses are added.
		if (ipWhiteListNode.getChildNodes().getLength() > 0) {
			String ipWhiteList = (ipNodes.item(0).getNodeValue().replaceAll("\\s+",""));
			ipList = ipWhiteList.split(",");

			for (int j = 0; j < ipList.length; j++) {
				log.info("CPanel Access :: registered IP: " + ipList[j]);
			}
		} else {
			log.info("CPanel Access:: no IPs on the list, all IP are allowed then!");
		}

		// Read authorization items
		Node authNode = XMLParser.getNode("Authorization", nodes);
		NodeList authNodes = authNode.getChildNodes();

		for (int i = 0; i < authNodes.getLength(); i++) {
			if (authNodes.item(i).getNodeName().equals("auth")) {
				String username = String.valueOf(XMLParser.getNodeAttr("username", authNodes.item(i)));
				String password = String.valueOf(XMLParser.getNodeAttr("password", authNodes.item(i)));
				String base64 = Base64.getEncoder().encodeToString(
						new String(username + ":" + password).getBytes(StandardCharsets.UTF_8)
				);

				log.info("CPanel Access:: registered Auth: " + username);

				authItems.add(new RestAuthItem(username, password, base64));
			}
		}

		if (authItems.size() == 0) {
			log.info("CPanel Access:: no auth items on the list, no authorization is required then!");
		}

		return new CPanelSettings(ipList, authItems.toArray(new RestAuthItem[authItems.size()]));
	}

	/**
	 * Fills the template's placeholders and writes it as preferences.xml, creating the config
	 * folder first. Environment variables override the built-in defaults throughout, and SSL
	 * settings are checked before anything is written.
	 */
	private static void prepareDefaultConfig() throws NoVariableException, IOException {
		log.info("Preferences.xml file does not exists - creating one!");

		File configFolderDir = new File(configDirectory + File.separator + CONFIG_FOLDER_NAME);

		if (!configFolderDir.exists()) {
			configFolderDir.mkdirs();
		}

		// config assignments
		assignVariable("STORM_SERVER_NAME", "Main");
		assignVariable("STORM_GROUP_NAME", "Default");
		assignVariable("STORM_LICENSE_KEY", "DEVELOPER");

		// ssl settings
		boolean isRTMPSSLEnabled = false;

		// Only the exact text "true" enables SSL; "TRUE" or "1" leave it disabled.
		if (System.getenv("STORM_RTMP_SSL_ENABLED") != null && System.getenv("STORM_RTMP_SSL_ENABLED").equals("true")) {
			isRTMPSSLEnabled = true;
		}

		if (isRTMPSSLEnabled) {
			defaultConfig = defaultConfig.replace("${STORM_RTMP_SSL_ENABLED}", "true");
			// The certificate path and password are required only when SSL is enabled on a vHost;
			// a missing one aborts before the file is written.
			if (System.getenv("STORM_SSL_CERT_PATH") == null || System.getenv("STORM_SSL_CERT_PASSWORD") == null) {
				throw new NoVariableException("STORM_SSL_CERT_PATH and STORM_SSL_CERT_PASSWORD are needed for SSL");
			}
			// String.replace substitutes every occurrence, so both vHosts receive the certificate
			// values at once. If the WebSocket branch runs later, it finds no placeholder left to
			// replace.
			defaultConfig = defaultConfig.replace("${STORM_SSL_CERT_PATH}", System.getenv("STORM_SSL_CERT_PATH"));
			defaultConfig = defaultConfig.replace("${STORM_SSL_CERT_PASSWORD}", System.getenv("STORM_SSL_CERT_PASSWORD"));
		} else {
			// With SSL disabled, the certificate placeholders stay in the written file as literal
			// ${...} text unless the WebSocket branch replaces them.
			defaultConfig = defaultConfig.replace("${STORM_RTMP_SSL_ENABLED}", "false");
		}

		assignVariable("STORM_RTMP_PORT", String.valueOf("1935"));
		assignVariable("STORM_RTMP_HOST", String.valueOf("*"));

		// ssl settings
		boolean isWSSSLEnabled = false;

		if (System.getenv("STORM_WEBSOCKET_SSL_ENABLED") != null && System.getenv("STORM_WEBSOCKET_SSL_ENABLED").equals("true")) {
			isWSSSLEnabled = true;
		}

		if (isWSSSLEnabled) {
			defaultConfig = defaultConfig.replace("${STORM_WEBSOCKET_SSL_ENABLED}", "true");
			if (System.getenv("STORM_SSL_CERT_PATH") == null || System.getenv("STORM_SSL_CERT_PASSWORD") == null) {
				throw new NoVariableException("STORM_SSL_CERT_PATH and STORM_SSL_CERT_PASSWORD are needed for SSL");
			}
			defaultConfig = defaultConfig.replace("${STORM_SSL_CERT_PATH}", System.getenv("STORM_SSL_CERT_PATH"));
			defaultConfig = defaultConfig.replace("${STORM_SSL_CERT_PASSWORD}", System.getenv("STORM_SSL_CERT_PASSWORD"));
		} else {
			defaultConfig = defaultConfig.replace("${STORM_WEBSOCKET_SSL_ENABLED}", "false");
		}

		assignVariable("STORM_WEBSOCKET_PORT", String.valueOf("8080"));
		assignVariable("STORM_WEBSOCKET_HOST", String.valueOf("*"));

		// thread settings
		int coreCount = Runtime.getRuntime().availableProcessors();

		int readerThreadsCount = coreCount;
		int workerThreadsCount = coreCount * 4;
		int transportThreadsCount = coreCount * 2;
		int writerThreadsCount = coreCount * 4;

		assignVariable("STORM_READER_THREADS", String.valueOf(readerThreadsCount));
		assignVariable("STORM_WORKER_THREADS", String.valueOf(workerThreadsCount));
		assignVariable("STORM_TRANSPORT_THREADS", String.valueOf(transportThreadsCount));
		assignVariable("STORM_WRITER_THREADS", String.valueOf(writerThreadsCount));

		// control panel credentials
		assignVariable("STORM_ADMIN_USERNAME", "admin");
		assignVariable("STORM_ADMIN_PASSWORD", "admin");

		// ffmpeg settings
		assignVariable("FFMPEG_PATH", "/usr/bin/ffmpeg");

		// The config folder exists by this point because it is created at the start of the method.
		FileWriter writer = new FileWriter(configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME);
		writer.write(defaultConfig);
		writer.close();
	}

	/**
	 * This and the getters below return the objects stored by the last readServerConfig call.
	 * Callers share the same instances, and any getter returns null if its section was never read.
	 */
	public static ParameterSettings getParameterSettings() {
		return parameterSettings;
	}
	public static ArrayList<VHostSettings> getVHostSettings() {
		return vhostSettings;
	}

	public static ThreadSettings getThreadSettings() {
		return threadSettings;
	}

	public static LicenseSettings getLicenseSettings() {
		return licenseSettings;
	}

	public static IdentitySettings getIdentitySettings() {
		return identitySettings;
	}

	public static ArrayList<ApplicationSettings> getApplicationList() {
		return applications;
	}

	public static RestSettings getRestSettings() {
		return restSettings;
	}

	public static TranscoderSettings getTranscoderSettings() {
		return transcoderSettings;
	}

	public static CPanelSettings getCPanelSettings() {
		return cpanelSettings;
	}

	public static ReportingSettings getReportingSettings() {
		return reportingSettings;
	}

	public static ClusterManagerSettings getClusterSettings() {
		return clusterSettings;
	}

	/**
	 * An environment variable wins over the default: with STORM_RTMP_PORT unset, "1935" is
	 * written, and with it set to "1936", that value is written. Every occurrence of the
	 * placeholder is replaced in the shared template.
	 */
	private static void assignVariable(String envVarName, String defaultValue) {
		if (System.getenv(envVarName) != null) {
			defaultConfig = defaultConfig.replace("${" + envVarName + "}", System.getenv(envVarName));
		} else {
			defaultConfig = defaultConfig.replace("${" + envVarName + "}", defaultValue);
		}
	}
}
