// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.model;

/**
 * Answered for a group the client does not know.
 */
public class NullGroupInfo extends GroupInfo {
    public NullGroupInfo(String groupId) {
        target = groupId;
    }
}
