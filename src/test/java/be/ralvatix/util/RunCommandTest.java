package be.ralvatix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Running a command and collecting what it writes. */
class RunCommandTest {
	@TempDir
	Path dir;

	@Test
	void commandGivesItsOutputErrorsAndExitValue() throws Exception {
		RunCommand command = new RunCommand(dir.toString(), new String[] { "sh", "-c", "cat; pwd; echo oops >&2" }, null);
		command.setInput("hello ");
		command.run();
		assertEquals("hello " + dir.toRealPath() + "\n", command.getOutput());
		assertEquals("oops\n", command.getErrors());
		assertEquals(0, command.getExitValue());

		RunCommand failing = new RunCommand(dir.toString(), new String[] { "sh", "-c", "exit 3" }, null);
		failing.run();
		assertEquals(3, failing.getExitValue());
	}
}
