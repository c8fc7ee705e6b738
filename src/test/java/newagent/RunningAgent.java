package newagent;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * The agent started as the README starts it: java -cp NewAgent.jar newagent.Agent from the built
 * agent folder, here with a fresh working folder of its own and the stand-in settings given.
 */
class RunningAgent {
	static final File AGENT_DIR = new File("../agent").getAbsoluteFile();
	final File dir;
	final Process process;

	RunningAgent(String name, String... env) throws Exception {
		this(folder(name), env);
	}

	/** Starts (again) in the given folder, keeping what an earlier run left there. */
	RunningAgent(File dir, String... env) throws Exception {
		this(dir, new String[] { "newagent.Agent" }, env);
	}

	/** javaArgs: options and the main class, after -cp NewAgent.jar. */
	RunningAgent(File dir, String[] javaArgs, String... env) throws Exception {
		this.dir = dir;
		process = launch(dir, javaArgs, env);
		awaitPort(58632);
	}

	/** Starts a main class of NewAgent.jar in dir (the agent's output to console.out) without waiting. */
	static Process launch(File dir, String[] main, String... env) throws IOException {
		Files.copy(new File(AGENT_DIR, "agent_log.properties").toPath(), new File(dir, "agent_log.properties").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		java.util.List<String> command = new java.util.ArrayList<>(
				java.util.List.of("java", "-cp", new File(AGENT_DIR, "NewAgent.jar").getPath()));
		command.addAll(java.util.List.of(main));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "console.out"));
		Map<String, String> e = pb.environment();
		e.put("LD_LIBRARY_PATH", AGENT_DIR.getPath());
		for (int i = 0; i + 1 < env.length; i += 2)
			e.put(env[i], env[i + 1]);
		return pb.start();
	}

	static File folder(String name) throws IOException {
		File dir = new File(name).getAbsoluteFile();
		if (dir.exists())
			try (var paths = Files.walk(dir.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		dir.mkdirs();
		return dir;
	}

	void awaitPort(int port) throws Exception {
		awaitPort(process, dir, port);
	}

	static void awaitPort(Process process, File dir, int port) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (!process.isAlive())
				throw new IllegalStateException("agent ended: " + console(dir));
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("agent does not listen: " + console(dir));
	}

	String console() {
		return console(dir);
	}

	static String console(File dir) {
		try {
			return new String(Files.readAllBytes(new File(dir, "console.out").toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
