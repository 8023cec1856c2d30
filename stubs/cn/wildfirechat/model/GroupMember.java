// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.model;

public class GroupMember {
    public enum GroupMemberType {
        Normal,
        Manager,
        Owner,
        Muted
    }

    public String groupId;
    public String memberId;
    public GroupMemberType type = GroupMemberType.Normal;
}
