import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

/**
 * Runs RenameFolder as Bonita's engine does: its inputs by setter name, its
 * outputs printed. Arguments: host port username password folder_path
 * newfoldername newtitle newsummary; a missing title or summary is empty.
 */
public class RenameFolderExample {

	static final String[] INPUTS = { "host", "port", "username", "password",
			"folder_path", "newfoldername", "newtitle", "newsummary" };

	/** The engine's parameters: each value under its setter's name. */
	static Map<String, Object[]> parameters(String... values) {
		Map<String, Object[]> parameters = new HashMap<String, Object[]>();
		for (int i = 0; i < INPUTS.length; i++) {
			parameters.put("setAlfresco_" + INPUTS[i], new Object[] { i < values.length ? values[i] : "" });
		}
		return parameters;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(ConnectorExecutor.executeConnector(
				new RenameFolder(), parameters(args)));
	}
}
