// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.remote;

public interface OnSettingUpdateListener {
    void onSettingUpdate();
}
