// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.model;

public enum ModifyGroupInfoType {
    Modify_Group_Extra
}
