/*
 * Package-private receiver of transfer events. It covers logging, file offers, starts, ends,
 * sends, receipts and rejections, connection changes, positive and negative responses, errors and
 * profile changes. It can also be asked whether it is active and for its current name.
 */
package LanlaDor;

interface MessageSink
 {
	 boolean isActive();

	 String currentName();

	 void log(int id, String message);

	 void fileStarted(String text1, int level, String text2, 
	 String text3, String text4);

	 /**
	  * fileOffered passes the file's size, id and data, plus a flags array whose elements the
	  * implementer can set.
	  */
	 void fileOffered(String text1, int level, String type, String text2, 
	 String text3, long size, int id, byte[] data, boolean[] flags);

	 void filesListed(String text1, int level, String text2, 
	 String text3, String text4, String text5[]);

	 void fileEnded(String text1, int level, String text2, 
	 String text3, String text4);

	 /**
	  * Unlike the other events, this one passes a Profile instead of a level and text fields.
	  */
	 void profileChanged(String text, Profile profile);

	 void fileSent(String text1, int level, String text2, 
	 String text3, String text4, String text5);

	 void fileReceived(String text1, int level, String text2, 
	 String text3, String text4, String text5);

	 void fileRejected(String text1, int level, String text2, 
	 String text3, String text4, String text5);

	 void transferStarted(String text1, int level, String text2, 
	 String text3, String text4);

	 void transferEnded(String text1, int level, String text2, 
	 String text3, String text4);

	 void connected(String text1, int level, String text2, 
	 String text3);

	 void disconnected(String text1, int level, String text2, 
	 String text3);

	 void positiveResponse(String text1, int level, String text2, 
	 String text3, String text4);

	 void negativeResponse(String text1, int level, String text2, 
	 String text3, String text4, String text5);

	 void errorReported(String text1, int level, String text2, 
	 String text3, String text4);

}
