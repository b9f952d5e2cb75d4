package be.ralvatix.skos.core;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/** Writes the configuration files of the tests. */
public class Fixtures {

	public static Path write(Path dir, String name, String content) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	/** The scheme geo of the example: geo.cfg and geo.xml. */
	public static void geo(Path dir) throws IOException {
		for (String name : new String[] { "geo.cfg", "geo.xml" }) {
			Files.copy(Paths.get("example/config", name), dir.resolve(name));
		}
	}

	/** An XML scheme of one concept, with its configuration. */
	public static void scheme(Path dir, String about, String concept, String label) throws IOException {
		write(dir, about + ".cfg", "type=XML\ntitle-en=" + about + "\n");
		write(dir, about + ".xml", "<conceptScheme about='" + about + "'><concept about='" + concept
				+ "'><prefLabel lang='en'>" + label + "</prefLabel></concept></conceptScheme>");
	}

	/** Everything logged from now on. */
	public static StringWriter captureLog() {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		return log;
	}
}
