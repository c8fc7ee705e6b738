package QuadeFen;

/**
 * Java side of the native library Syslog, the system event log. The constructor throws
 * UnsatisfiedLinkError when the library is missing.
 */
public class Syslog {
	private static String dllName = new String("Syslog");

	public Syslog() {
		System.loadLibrary(dllName);
	}

	public synchronized native int Writelog(byte[] source, short type, int eventId, short category,
			short reserved, byte[] message);
}
