package LanlaDor;

/**
 * Events of a transfer component: ranges sent and items listed.
 */
public interface TransferListener {
	void onRangeStatus(int start, int end, boolean[] holes);
	void onItemEvent(String id, String name, String path, String description, int type, String createdTime,
					 String modifiedTime, long size, String eTag, boolean deleted);
}
