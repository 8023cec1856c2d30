// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.message;

/**
 * What a content becomes to cross the server; type is the content type number.
 */
public class MessagePayload {
    public final int type;
    public String content;
    public String extra;
    public byte[] data;

    public MessagePayload(int type) {
        this.type = type;
    }
}
