// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.message.core;

public enum MessageDirection {
    Send,
    Receive
}
