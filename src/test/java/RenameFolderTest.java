import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.bonita.definition.activity.ConnectorExecutor;

/** Runs RenameFolder through Bonita's engine against the stand-in of stubs/. */
public class RenameFolderTest {

	static Process stub;
	static String port;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/AlfrescoStub.java", "0", "/Sites/t/A b", "/Sites/t/B",
				"/Sites/t/C", "/Sites/t/Taken").redirectError(
				ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(
				stub.getInputStream())).readLine();
		// The port is the text after the last space, so "listening on port 54321" gives "54321".
		port = line.substring(line.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static Map<String, Object> rename(String path, String name, String title,
			String summary) throws Exception {
		return ConnectorExecutor.executeConnector(new RenameFolder(),
				RenameFolderExample.parameters("localhost", port, "admin",
						"admin", path, name, title, summary));
	}

	/** The folder's property as the stand-in holds it, or null for an unknown path. */
	static String property(String path, String id) throws Exception {
		String entry;
		try (Scanner in = new Scanner(new URL("http://localhost:" + port
				+ "/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path="
				+ URLEncoder.encode(path, "UTF-8")).openStream(), "UTF-8")) {
			// The "\A" delimiter makes the whole response one token.
			entry = in.useDelimiter("\\A").next();
		} catch (FileNotFoundException e) {
			// URL.openStream reports a 404 reply as FileNotFoundException.
			return null;
		}
		Matcher matcher = Pattern.compile("\"" + id + "\"><cmis:value>(.*?)</")
				.matcher(entry);
		assertTrue(matcher.find());
		return StringEscapeUtils.unescapeXml(matcher.group(1));
	}

	@Test
	public void renamesWithTitleAndSummaryStrippedOfTags() throws Exception {
		// The space in "A b" exercises URL encoding, and the summary's markup must be gone once it
		// is stored.
		Map<String, Object> outputs = rename("/Sites/t/A b", "A2", "Q&A",
				"<p>Tom & <b>Jerry</b></p>");
		assertEquals("Folder Renamed", outputs.get("status"));
		assertEquals("A2", property("/Sites/t/A2", "cmis:name"));
		assertEquals("Q&A", property("/Sites/t/A2", "cm:title"));
		assertEquals("Tom & Jerry", property("/Sites/t/A2", "cm:description"));
		assertNull(property("/Sites/t/A b", "cmis:name"));
	}

	@Test
	public void emptyTitleAndSummaryChangeOnlyTheName() throws Exception {
		rename("/Sites/t/B", "B2", "Kept", "Kept too");
		rename("/Sites/t/B2", "B3", "", "");
		// Each null reaches the connector as a null value, not as the empty string that parameters
		// supplies for a missing argument.
		rename("/Sites/t/B3", "B4", null, null);
		assertEquals("Kept", property("/Sites/t/B4", "cm:title"));
		assertEquals("Kept too", property("/Sites/t/B4", "cm:description"));
	}

	@Test
	public void takenNameFailsWithPathAndStatus() throws Exception {
		Exception e = assertThrows(RenameFolder.RenameFolderException.class,
				() -> rename("/Sites/t/C", "Taken", "T", "S"));
		assertTrue(e.getMessage().contains("\"/Sites/t/C\" with status : 409"));
		// The clash is found before anything is written, so neither folder's title changes.
		assertEquals("", property("/Sites/t/C", "cm:title"));
		assertEquals("", property("/Sites/t/Taken", "cm:title"));
	}

	@Test
	public void unknownPathFails() throws Exception {
		assertThrows(RuntimeException.class,
				() -> rename("/Sites/t/Missing", "D", "", ""));
		assertNull(property("/Sites/t/D", "cmis:name"));
	}
}
