package be.ralvatix.util;

import be.ralvatix.skos.search.CountingThread;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Runs a command with arguments, separately collect the standard output and error
 *
 */
public class RunCommand implements Runnable {
	private static Logger log = Logger.getLogger(CountingThread.class);
	private static long seq = 0L;
	/** The number of this command, taken from seq when it is made. */
	private final long sequence;
	String toDo[];
	File dirFile;
	String[] environment;
	int exitValue = -1;
	char[] input;
	StringBuffer errors = null;
	StringBuffer output = null;

	public RunCommand (String directory, String [] cmds, String[] env) {
		synchronized (RunCommand.class) {
			sequence = ++seq;
		}
		toDo = cmds;
		environment = env;
		dirFile = new File(directory);
	} 
	
	public static void closeAble(Closeable toClose,String message) {
		if (toClose!=null)
			try {
				toClose.close();
			} catch (IOException e) {
				log.error(e.toString()+ " while closing "+message);
			}
	}

	/**
	 * Run the command; in case of successful execution, the exit value is 0
	 */
	@Override
	public void run() {
		if (toDo==null || toDo.length==0) 
			return;
		for (int i=0; i< toDo.length; i++)
			toDo[i] = Util.replaceAllNoRegExp(toDo[i],"[seq]", ""+sequence);
		java.io.OutputStream inputStream = null;
		java.io.OutputStreamWriter in = null;
		java.io.InputStream outputStream = null;
		java.io.InputStreamReader out = null;
		java.io.InputStream errorsStream = null;
		java.io.InputStreamReader err = null;
		String toDoGlue = Util.glue(toDo, " ");
		try {
			final Process proc = Runtime.getRuntime().exec(toDo,environment,dirFile);
			exitValue = -1;
			if (input != null) {
				inputStream = proc.getOutputStream();
				in = new java.io.OutputStreamWriter(inputStream);
				final java.io.OutputStreamWriter writer = in;
				// written by its own thread, so that a command that writes much before reading all
				// its input does not block on a full output pipe while this one blocks on its input
				new Thread(() -> {
					try {
						writer.write(input,0,input.length);
						writer.flush();
						writer.close();
					} catch (IOException ioe) {
						log.error(toDoGlue, ioe);
					}
				}).start();
			}
			outputStream = proc.getInputStream();
			out  = new java.io.InputStreamReader(outputStream);
			errorsStream = proc.getErrorStream();
			err   = new java.io.InputStreamReader(errorsStream);

			boolean outOpen = true, errOpen = true;
			output = new StringBuffer();
			errors = new StringBuffer();
			while (outOpen || errOpen) {
				while (out.ready())
					output.append((char)out.read());
				while (err.ready())
					errors.append((char)err.read());
				Thread.yield();
				outOpen = out.ready();
				errOpen = err.ready();
				if (!outOpen && !errOpen)	{ 
					// EOF reached or not?
					try {
						exitValue = proc.exitValue();
						// process has exited: check for remaining output
						outOpen = out.ready();
						errOpen = err.ready();
					} catch (IllegalThreadStateException itse) {
						exitValue = -1; // not finished
						Thread.sleep(200);
						outOpen = true;
						errOpen = true;
					}
				} 
			}			
			if (exitValue<0)
				exitValue = proc.waitFor();
			if (exitValue!=0)
				log.error("ERROR LEVEL "+exitValue+":"+toDoGlue);
		} catch (IOException ioe) {
			log.error(Util.glue(toDo," "),ioe);
		} catch (InterruptedException inte) {
			log.error(Util.glue(toDo," "),inte);
		} finally {
			closeAble(in, "Input writer for "+toDoGlue);
			closeAble(inputStream, "Input write stream for "+toDoGlue);
			closeAble(err, "Error reader for "+toDoGlue);
			closeAble(errorsStream, "Error read stream for "+toDoGlue);
			closeAble(out, "Output reader for "+toDoGlue);
			closeAble(outputStream, "Output read stream for "+toDoGlue);
		}
	}

	public long getSequence() {
		return sequence;
	}

	public String getErrors() {
		if (errors==null)
			return null;
		return errors.toString();
	}

	public String getOutput() {
		if (output == null)
			return null;
		return output.toString();
	}

	public String getInput() {
		if (input==null)
			return null;
		return new String(input);
	}

	public void setInput(String input) {
		if (input == null)
			this.input = null;
		else
			this.input = input.toCharArray();
	}

	public int getExitValue() {
		return exitValue;
	}

	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

}
