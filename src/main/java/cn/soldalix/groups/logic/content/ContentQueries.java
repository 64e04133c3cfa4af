package cn.soldalix.groups.logic.content;

public class ContentQueries {
    public static class GroupInfo2 {}
    public static class GroupMember {}
    public static class Attachment {}
    public static class GroupApp {}
    public static class MessageExt {}
    public static class ContentRecord {}
    public static class AppEntry {}
    public static class MessageMember {}
    public static class TimeEntry {}
    public static class UserProfile {}
    public static class ReplyRecord {}
    public static class MessageRecord2 {}
    public static class MemberRecord {}
    public static class MessageRecord {}
    public static class MessageEntry {}
    public static class LocationPoint {}
    public static class MessageContentRecord {}
    public static class LoginAccount {}
    public static class WaitMessageStatusUpdater {}
    public static class RecipientRecord {}
    public static class QuestionRecord {}
    public static class ChildRecord {}
    public static class WorkUnitRecord {}
    public static class GroupEntry {}
    public static class ExtendedMessageRecord {}
    public static class MessageRecordUpdate {}
    public static class GroupInfo {}
    public static class QUESTION_UUID_BIND {}
    public static class PersonNameQuery {}
    public static class Group {}
    public static class Groups {}
    public static class Member {}
    public static class GroupMemberRecord {}
    public static class UserEntry {}
    public static class UserSetting {}
    public static class UserConfig {}
    public static class AppSetting {}
    public static class ExtendedMessageQuery {}
    public static class DistinctMsgIdQuery {}
}
