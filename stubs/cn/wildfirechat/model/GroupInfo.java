// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.model;

public class GroupInfo {
    public String target;
    public int mute;
    public String extra = "";
}
