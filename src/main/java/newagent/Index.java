package newagent;

/** The start index that passEvents hands back to the GetEvent reply. */
public class Index {
	public long index;

	public Index(long index) {
		this.index = index;
	}
}
