/*
 * A stand-in for the Alfresco server: only the two CMIS 1.1 AtomPub calls that
 * RenameFolder makes, over folders kept in memory. Not Alfresco.
 * Run: java stubs/AlfrescoStub.java PORT FOLDER_PATH...  (port 0 picks a free one)
 */
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AlfrescoStub {

	static final String ATOM = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";

	// folder id -> { path, cm:title, cm:description }
	static final Map<String, String[]> folders = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			folders.put(UUID.randomUUID().toString(), new String[] { args[i], "", "" });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
				Integer.parseInt(args[0])), 0);
		server.createContext(ATOM, AlfrescoStub::handle);
		server.start();
		System.out.println("AlfrescoStub listening on port " + server.getAddress().getPort());
	}

	/**
	 * Credentials are never checked here, unlike Alfresco, which answers 401 to a CMIS request
	 * without valid ones.
	 */
	static void handle(HttpExchange exchange) throws java.io.IOException {
		int status = 404;
		String id = null;
		String call = exchange.getRequestURI().getPath().substring(ATOM.length());
		String query = exchange.getRequestURI().getRawQuery();
		// Only one query parameter is read: the first name is stripped and everything after it,
		// including any other parameters, is taken as the value, whereas Alfresco reads each
		// parameter separately.
		String value = URLDecoder.decode(query == null ? "" : query.replaceFirst("^\\w+=", ""), "UTF-8");
		try {
			if (call.equals("path") && exchange.getRequestMethod().equals("GET")) {
				id = findId(value);
				status = id == null ? 404 : 200;
			} else if (call.equals("entry") && exchange.getRequestMethod().equals("PUT")
					&& folders.containsKey(value)) {
				id = value;
				status = rename(id, exchange.getRequestBody().readAllBytes());
			}
		} catch (Exception e) {
			status = 400;
		}
		// The reply entry holds only the Atom title and four properties, with no links, whereas an
		// Alfresco AtomPub entry also carries links and the object's other properties.
		byte[] body = (status < 300 ? entry(id) : "status " + status).getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String findId(String path) {
		for (Map.Entry<String, String[]> folder : folders.entrySet()) {
			if (folder.getValue()[0].equals(path)) {
				return folder.getKey();
			}
		}
		return null;
	}

	// the new name is the entry's Atom title; cm:title and cm:description are set when sent
	static int rename(String id, byte[] xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
		String name = doc.getElementsByTagName("title").item(0).getTextContent();
		String[] folder = folders.get(id);
		String old_path = folder[0];
		String new_path = old_path.substring(0, old_path.lastIndexOf('/') + 1) + name;
		if (!new_path.equals(old_path) && findId(new_path) != null) {
			return 409;
		}
		folder[0] = new_path;
		NodeList properties = doc.getElementsByTagName("cmis:propertyString");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			String value = property.getElementsByTagName("cmis:value").item(0).getTextContent();
			switch (property.getAttribute("propertyDefinitionId")) {
			case "cm:title":
				folder[1] = value;
				break;
			case "cm:description":
				folder[2] = value;
				break;
			}
		}
		return 200;
	}

	static String entry(String id) {
		String[] folder = folders.get(id);
		String name = folder[0].substring(folder[0].lastIndexOf('/') + 1);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\""
				+ " xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">"
				+ "<atom:title>" + escape(name) + "</atom:title>"
				+ "<cmisra:object><cmis:properties>"
				+ property("Id", "cmis:objectId", "workspace://SpacesStore/" + id)
				+ property("String", "cmis:name", name)
				+ property("String", "cm:title", folder[1])
				+ property("String", "cm:description", folder[2])
				+ "</cmis:properties></cmisra:object></atom:entry>";
	}

	static String property(String type, String definition_id, String value) {
		return "<cmis:property" + type + " propertyDefinitionId=\"" + definition_id + "\">"
				+ "<cmis:value>" + escape(value) + "</cmis:value></cmis:property" + type + ">";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
