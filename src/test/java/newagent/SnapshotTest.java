/*
 * Sends snapshot commands through the agent's command 4 with a zero serial prefix, and checks the
 * database settings and volume locks that those commands act on. The backing MariaDB database is
 * reached directly by JDBC and by name through odbc.ini. One agent is started for the class in its
 * own folder, the same odbc.ini is written there and in the test's working folder, and a table
 * snap is created so that blocked writes can be observed. The helper call unwraps each snapshot
 * reply, and statusOf reads its signed status from offset 8. Two tests drive DBSetting directly in
 * this JVM: one checks which driver each database type reaches, the other runs its demo main.
 */
package newagent;

import static newagent.Client.data;
import static newagent.Client.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import QuadeFen.DBSetting;
import tool.Tool;

/** Snapshot commands through the agent, on MariaDB (database test, user scott, as .ci/run prepares). */
public class SnapshotTest {
	static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";
	/**
	 * Volume id placed in the settings and in the lock and unlock requests, so a lock applies to
	 * exactly those settings.
	 */
	static final long VOLUME = 0x1122334455667788L;
	static RunningAgent agent;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = RunningAgent.folder("snapshot");
		Files.write(new File(dir, "odbc.ini").toPath(), ("test=" + MARIADB + "\n").getBytes());
		Files.write(new File("odbc.ini").toPath(), ("test=" + MARIADB + "\n").getBytes());
		agent = new RunningAgent(dir);
		try (Connection db = DriverManager.getConnection(MARIADB, "scott", "PASSWORD")) {
			// The table that blocked and delayed inserts are attempted on.
			db.createStatement().execute("CREATE TABLE IF NOT EXISTS snap (id INT)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.stop();
	}

	/** A snapshot command: the 0xFDFA header with the opcode, then the payload. */
	static byte[] call(Client c, int op, byte[] payload) throws Exception {
		// An 8-byte header of a zero field, 0xfdfa, another zero field and the opcode, then the
		// payload. The whole command follows 8 zero bytes, and the reply must have status 350
		// before its body is returned.
		byte[] command = Client.concat(data(0, 2, 0xfdfa, 2, 0, 2, op, 2), payload);
		byte[] reply = c.call(4, Client.concat(data(0, 8), command), 1024);
		assertEquals(350, status(reply));
		// The snapshot reply starts at offset 40 and runs for the length stored at offset 20.
		return Tool.getByte(reply, 40, Tool.getInt(reply, 20, 4));
	}

	static byte[] records(int count, DBSetting... settings) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The count is written separately from the records, so a count that disagrees with the
		// number of records can be sent.
		b.write(data(count, 2));
		for (DBSetting s : settings)
			b.write(s.toByte());
		return b.toByteArray();
	}

	static DBSetting mariadb(long volume) {
		return new DBSetting(DBSetting.DB_MYSQL, "127.0.0.1", 0, "test", "scott", "PASSWORD", volume, null, null);
	}

	static int statusOf(byte[] reply) {
		// Cast to short so that 0xFFFF reads as -1 and 0xFFF4 as -12.
		return (short) Tool.getInt(reply, 8, 2);
	}

	static ArrayList getDbSet(Client c) throws Exception {
		byte[] reply = call(c, 0x102, data(0, 2));
		assertEquals(0, statusOf(reply));
		// The setting records start at offset 16 of the reply.
		return DBSetting.read2Objs(reply, 16);
	}

	@Test
	public void databaseSettingsAreAddedRemovedAndKept() throws Exception {
		DBSetting a = mariadb(1), b = mariadb(2);
		try (Client c = new Client()) {
			c.login(4);
			// A count of 3 with two records gets -1. Opcode 0x100 adds both and 0x101 removes a,
			// leaving one.
			assertEquals(-1, statusOf(call(c, 0x100, records(3, a, b))));
			assertEquals(0, statusOf(call(c, 0x100, records(2, a, b))));
			assertEquals(0, statusOf(call(c, 0x101, records(1, a))));
			assertEquals(1, getDbSet(c).size());
		}
		// After a restart in the same folder only b is listed, user name included, so the change
		// was stored on disk.
		agent.stop();
		agent = new RunningAgent(dir);
		try (Client c = new Client()) {
			c.login(4);
			ArrayList kept = getDbSet(c);
			assertEquals(1, kept.size());
			assertEquals(b, kept.get(0));
			assertEquals("scott", ((DBSetting) kept.get(0)).userName);
			assertEquals(0, statusOf(call(c, 0x101, records(1, b))));
		}
	}

	@Test
	public void settingsWithTextBeyondAsciiAreKeptWhole() throws Exception {
		// A user name with a character beyond ASCII must come back unchanged, and the password
		// beside it must not shift.
		DBSetting a = new DBSetting(DBSetting.DB_MYSQL, "127.0.0.1", 0, "test", "sc\u00f6tt", "PASSWORD", 3, null, null);
		try (Client c = new Client()) {
			c.login(4);
			assertEquals(0, statusOf(call(c, 0x100, records(2, a, mariadb(4)))));
			ArrayList kept = getDbSet(c);
			assertEquals(2, kept.size());
			assertEquals("sc\u00f6tt", ((DBSetting) kept.get(0)).userName);
			assertEquals("PASSWORD", ((DBSetting) kept.get(0)).password);
			// Removes both settings again, so the list is back to where it was.
			call(c, 0x101, records(2, a, mariadb(4)));
		}
	}

	@Test
	public void aLockedVolumeHoldsItsDatabasesWritesBack() throws Exception {
		// An ODBC setting on the same volume that has no suspend statement; locking logs "No DB
		// suspend statement" for it instead of failing.
		DBSetting odbcWithoutStatement = new DBSetting(DBSetting.DB_ODBC, "test", 0, null, "scott", "PASSWORD",
				VOLUME, null, null);
		try (Client c = new Client(); Connection other = DriverManager.getConnection(MARIADB, "scott", "PASSWORD")) {
			c.login(4);
			call(c, 0x100, records(2, odbcWithoutStatement, mariadb(VOLUME)));
			// The lock body is 62 bytes with the volume at 54; the unlock body is 64 bytes with
			// the volume at 56.
			byte[] lock = new byte[70 - 8];
			Tool.setValue(lock, VOLUME, 62 - 8, 8);
			assertEquals(0, statusOf(call(c, 0x10, lock)));
			// An insert from a separate connection must still be pending 1.5 seconds after the
			// lock, and must finish within 10 seconds of the unlock.
			CompletableFuture<Void> write = CompletableFuture.runAsync(() -> {
				try (Statement s = other.createStatement()) {
					s.execute("INSERT INTO snap VALUES (1)");
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			});
			Thread.sleep(1500);
			assertFalse(write.isDone());
			byte[] unlock = new byte[72 - 8];
			Tool.setValue(unlock, VOLUME, 64 - 8, 8);
			assertEquals(0, statusOf(call(c, 0x11, unlock)));
			write.get(10, TimeUnit.SECONDS);
			call(c, 0x101, records(2, odbcWithoutStatement, mariadb(VOLUME)));
		}
		assertTrue(agent.console().contains("No DB suspend statement"));
	}

	@Test
	public void otherCodesGoToTheServiceAndUnknownOnesAreRefused() throws Exception {
		try (Client c = new Client()) {
			c.login(4);
			// Codes 1 and 2 return replies that echo the opcode at offset 6, while the unknown
			// 0x99 gets -12.
			byte[] login = call(c, 0x01, new byte[4]);
			assertEquals(0x01, Tool.getInt(login, 6, 2));
			assertEquals(0, statusOf(login));
			assertEquals(0x02, Tool.getInt(call(c, 0x02, new byte[0]), 6, 2));
			assertEquals(-12, statusOf(call(c, 0x99, new byte[0])));
		}
	}

	@Test
	public void eachDatabaseTypeReachesItsDriver() throws Exception {
		DBSetting odbc = new DBSetting(DBSetting.DB_ODBC, "test", 0, null, "scott", "PASSWORD", 0, null, null);
		odbc.connect();
		assertTrue(odbc.stmt.execute("SELECT 1"));
		odbc.disconnect();
		// Each type connects to port 1 and fails. The SQLException's stack must contain a class
		// whose name includes the expected driver word, which shows that the type picked that
		// driver.
		String[] drivers = { "oracle", "sqlserver", "jtds", "db2", "postgresql" };
		int[] types = { DBSetting.DB_ORACLE, DBSetting.DB_MS_SQL, DBSetting.DB_SYBASE, DBSetting.DB_DB2,
				DBSetting.DB_POSTGRESQL };
		for (int i = 0; i < types.length; i++) {
			try {
				new DBSetting(types[i], "127.0.0.1", 1, "test", "u", "p", 0, null, null).connect();
			} catch (SQLException e) {
				StackTraceElement[] at = e.getStackTrace();
				boolean fromDriver = false;
				for (StackTraceElement s : at)
					fromDriver |= s.getClassName().toLowerCase().contains(drivers[i]);
				assertTrue(drivers[i] + ": " + e, fromDriver);
			}
		}
	}

	@Test
	public void theDemoSuspendsAndResumesTheDatabase() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The demo's output is captured in place of standard output and restored in finally. Once
		// it prints "synccc", an insert from another connection must take over a second.
		System.setOut(new PrintStream(out, true));
		try (Connection other = DriverManager.getConnection(MARIADB, "scott", "PASSWORD")) {
			CompletableFuture<Void> demo = CompletableFuture.runAsync(() -> DBSetting.main(new String[] { "127.0.0.1" }));
			EventTest.await(() -> out.toString().contains("synccc"));
			long started = System.currentTimeMillis();
			other.createStatement().execute("INSERT INTO snap VALUES (2)");
			assertTrue(System.currentTimeMillis() - started > 1000);
			demo.get(10, TimeUnit.SECONDS);
		} finally {
			System.setOut(stdout);
		}
	}
}
