/*
 * Runs real shell commands through RunCommand in a temporary working directory, so sh, cat, pwd,
 * head, wc and /dev/zero must be present on the host. The tests check the output, errors, exit
 * code, the per-command sequence number, and that a large output does not block the input.
 */
package be.ralvatix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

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
		// cat echoes the input, which has no newline, and then pwd prints the directory.
		// toRealPath resolves any symbolic links in the temporary path so it matches what pwd
		// prints.
		assertEquals("hello " + dir.toRealPath() + "\n", command.getOutput());
		assertEquals("oops\n", command.getErrors());
		assertEquals(0, command.getExitValue());

		RunCommand failing = new RunCommand(dir.toString(), new String[] { "sh", "-c", "exit 3" }, null);
		failing.run();
		// The exit code of a failing command is reported as is.
		assertEquals(3, failing.getExitValue());
	}

	@Test
	void eachCommandSubstitutesItsOwnSequence() {
		RunCommand first = new RunCommand(dir.toString(), new String[] { "echo", "[seq]" }, null);
		RunCommand second = new RunCommand(dir.toString(), new String[] { "echo", "[seq]" }, null);
		first.run();
		// "[seq]" in the arguments becomes the command's own sequence number. The next command
		// built gets that number plus one.
		assertEquals(first.getSequence() + "\n", first.getOutput());
		assertEquals(first.getSequence() + 1, second.getSequence());
	}

	@Test
	void aCommandWritingMuchBeforeReadingItsInputDoesNotHang() {
		// The command writes 200000 bytes before reading any input. If the output were not drained
		// while the input is written, both sides would block; the preemptive 60-second timeout
		// makes that a failure rather than a hang.
		RunCommand command = new RunCommand(dir.toString(), new String[] { "sh", "-c", "head -c 200000 /dev/zero; wc -c" }, null);
		command.setInput("x".repeat(200000));
		assertTimeoutPreemptively(Duration.ofSeconds(60), command::run);
		assertTrue(command.getOutput().endsWith("200000\n"));
	}
}
