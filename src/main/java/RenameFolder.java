/*
 * Renames a folder in a CMIS repository over its AtomPub binding, and can also set the folder's
 * title and description. executeConnector first resolves the configured folder path to an id with
 * a GET by path. It then sends a PUT of an Atom entry, built from the new name, summary and title,
 * to that id, and accepts only status 200 or 201. The setters supply host, port, credentials and
 * values before execution, and object_uuid and return_status carry results between the steps and
 * out through getStatus.
 */
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RenameFolder extends ProcessConnector {

	/**
	 * Holds the id found by getObjectUUID, which both stores it here and returns it.
	 */
	private String object_uuid = null;
	/**
	 * Prefix cut from the id before it is placed in the entry URL's id query parameter.
	 */
	private String remove = "workspace://SpacesStore/";
	/**
	 * Null until a PUT completes, then the HTTP response line, which is replaced by a success
	 * message on 200 or 201.
	 */
	private String return_status = null;
	private String alfresco_password;
	private String alfresco_newsummary;
	private String alfresco_host;
	private String alfresco_folder_path;
	private String alfresco_username;
	private String alfresco_newtitle;
	private String alfresco_port;
	private String alfresco_newfoldername;

	/**
	 * Thrown by executeConnector when the PUT returns any status other than 200 or 201.
	 */
	static class RenameFolderException extends Exception {
		private static final long serialVersionUID = 6319326944114995152L;

		RenameFolderException(String description) {
			super(description);
		}
	}

	/**
	 * Returns the text of the first cmis:propertyId in the first atom:entry of the reply, minus
	 * the store prefix. Any failure, including a reply with no entry (a null element), is printed
	 * and rethrown as a RuntimeException carrying only the message.
	 */
	private String getObjectUUID(String object_path) {

		DefaultHttpClient client = new DefaultHttpClient();
		try {

			String creds = alfresco_username + ":" + alfresco_password;

			// The port segment is left out when alfresco_port is null. The path is URL-encoded, so
			// "/Sites/a b" becomes "%2FSites%2Fa+b".
			HttpGet http_get = new HttpGet("http://"
					+ alfresco_host
					+ (alfresco_port != null ? (":" + alfresco_port) : "")
					+ "/alfresco/api/-default-/public"
					+ "/cmis/versions/1.1/atom/path?path="
					+ URLEncoder.encode(object_path, "UTF-8"));

			String contentType = "application/atom+xml;type=entry;charset=UTF-8";

			http_get.setHeader("Content-type", contentType);
			http_get.setHeader("Authorization", "Basic "
					+ Base64.encodeBase64String(creds.getBytes()).trim());

			HttpResponse response = client.execute(http_get);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DTDs so the server response cannot pull in external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();

			String responseXml = EntityUtils.toString(response.getEntity(),
					"utf-8");
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(
					responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("atom:entry");

			Element eElement = (Element) nList.item(0);

			NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
			object_uuid = idList.item(0).getTextContent();

			// replace workspace: part of uuid
			if (object_uuid.contains("workspace")) {
				object_uuid = object_uuid.replace(remove, "").trim();
			}
			System.out.println("object uuid is : " + object_uuid);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			// Shutting down the connection manager releases the client's connections whether the
			// lookup succeeded or threw.
			client.getConnectionManager().shutdown();
		}

		return object_uuid;

	}

	/**
	 * Returns the raw status code, so executeConnector decides what counts as failure. Only errors
	 * in building or sending the request become a RuntimeException.
	 */
	private int renameFolder(String alfresco_folder_uuid) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String creds = alfresco_username + ":" + alfresco_password;

			HttpPut http_put = new HttpPut("http://"
					+ alfresco_host
					+ (alfresco_port != null ? (":" + alfresco_port) : "")
					+ "/alfresco/api/-default-/public/"
					+ "cmis/versions/1.1/atom/entry?id="
					+ alfresco_folder_uuid.trim());

			String contentType = "application/atom+xml;type=entry;charset=UTF-8";

			http_put.setHeader("Content-type", contentType);
			http_put.setEntity(new StringEntity(getRenameFolderXML(
					alfresco_newfoldername, alfresco_newsummary,
					alfresco_newtitle), ContentType.create("text/xml", "UTF-8")));

			http_put.setHeader("Authorization", "Basic "
					+ Base64.encodeBase64String(creds.getBytes()).trim());

			HttpResponse response = client.execute(http_put);
			// Kept so a failure message can quote the server's status line.
			return_status = response.toString();

			return response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());

		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The new name always goes in the title element. The cm:titled aspect block is added only when
	 * the raw title or summary is non-empty.
	 */
	private String getRenameFolderXML(String folder_name, String summary,
			String title) {

		String FOLDER_NAME = StringEscapeUtils.escapeXml(folder_name
				.replaceAll("\"", "\\\""));
		// Tags are removed non-greedily, so "<b>Q1</b> plan" becomes "Q1 plan", and a null summary
		// becomes empty.
		String STRIPPED = summary == null ? "" : summary.replaceAll(
				"\\<.*?\\>", "");
		String SUMMARY = StringEscapeUtils.escapeXml(STRIPPED.replaceAll("\"",
				"\\\""));
		// escapeXml makes each value fit inside element text, so "R&D" becomes "R&amp;D".
		String TITLE = StringEscapeUtils.escapeXml(title == null ? ""
				: title.replaceAll("\"", "\\\""));

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" xmlns:alf=\"http://www.alfresco.org\">";

		xml += "<title>" + FOLDER_NAME + "</title>";

		if ((title != null && !title.isEmpty())
				|| (summary != null && !summary.isEmpty())) {
			xml += "<cmisra:object>"
					+ "<cmis:properties>"
					+ "<alf:setAspects>"
					+ "<alf:aspectsToAdd>P:cm:titled</alf:aspectsToAdd>"
					+ "<alf:properties>";

			// This tests the stripped and escaped value. A summary of "<br/>" passes the outer
			// test but strips to empty, so only the title property is written, with an empty value
			// if no title was given.
			if (SUMMARY != null && !SUMMARY.isEmpty()) {
				xml += "<cmis:propertyString propertyDefinitionId=\"cm:description\" queryName=\"cm:description\">"
						+ "<cmis:value>"
						+ SUMMARY
						+ "</cmis:value>"
						+ "</cmis:propertyString>";
			}

			xml += "<cmis:propertyString propertyDefinitionId=\"cm:title\" queryName=\"cm:title\">"
					+ "<cmis:value>"
					+ TITLE
					+ "</cmis:value>"
					+ "</cmis:propertyString>"
					+ "</alf:properties>"
					+ "</alf:setAspects>"
					+ "</cmis:properties>" + "</cmisra:object>";
		}

		xml += "</entry>";

		return xml;
	}

	@Override
	protected void executeConnector() throws Exception {

		// The lookup must finish first because the PUT addresses the folder by the id it returns.
		int status = renameFolder(getObjectUUID(alfresco_folder_path).trim());

		// A status of 404 throws with the folder path and the saved response line, while 200 or
		// 201 counts as renamed.
		if (status != 200 && status != 201) {
			throw new RenameFolderException(
					"Error. Cannot rename folder in path : \""
							+ alfresco_folder_path
							+ "\" with status : " + status + " \""
							+ return_status + " \"");
		} else {
			return_status = "Folder Renamed";
			System.out.println(return_status);
		}

	}

	@Override
	protected List<ConnectorError> validateValues() {
		return null;
	}

	/**
	 * Null before execution, "Folder Renamed" after success, and the response line after a
	 * rejected PUT.
	 */
	public String getStatus() {
		return return_status;
	}

	public void setAlfresco_password(String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setAlfresco_newsummary(String alfresco_newsummary) {
		this.alfresco_newsummary = alfresco_newsummary;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_folder_path(String alfresco_folder_path) {
		this.alfresco_folder_path = alfresco_folder_path;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}

	public void setAlfresco_newtitle(String alfresco_newtitle) {
		this.alfresco_newtitle = alfresco_newtitle;
	}

	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}

	public void setAlfresco_newfoldername(String alfresco_newfoldername) {
		this.alfresco_newfoldername = alfresco_newfoldername;
	}

}
