package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The group and message a screen works on, handed from screen to screen as a Parcelable extra
 * ("BASE_PARAMETER"). Built through ParameterEntityBuilder, either with the fluent setXxx chain
 * or the short groupId/groupName/... chain from builder().
 */
public class ParameterEntity implements Parcelable {
    public String groupId;
    public String groupName;
    public String groupNumber;
    public String groupType;
    public String messageId;
    public String messageType;
    public Boolean isManager;
    public String mParentId;
    public String mTitle;
    public String type;
    public String id;
    public String name;
    public String userRole;
    public String appType;
    public String token;
    public boolean isAdmin;
    public boolean selectable = true;
    public String content;

    public ParameterEntity() {
    }

    protected ParameterEntity(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
        groupNumber = in.readString();
        groupType = in.readString();
        messageId = in.readString();
        messageType = in.readString();
        // -1 stands for a manager flag that was never set.
        int manager = in.readInt();
        isManager = manager < 0 ? null : manager == 1;
        mParentId = in.readString();
        mTitle = in.readString();
        type = in.readString();
        id = in.readString();
        name = in.readString();
        userRole = in.readString();
        appType = in.readString();
        token = in.readString();
        isAdmin = in.readInt() == 1;
        selectable = in.readInt() == 1;
        content = in.readString();
    }

    public static ParameterEntityBuilder builder() {
        return new ParameterEntityBuilder();
    }

    public static ParameterEntityBuilder builder(String groupId, String groupNumber, String groupType,
                                                 String groupName, String messageId) {
        return newBuilder(groupId, groupNumber, groupType, groupName).msgId(messageId);
    }

    public static ParameterEntityBuilder newBuilder(String groupId, String groupNumber, String groupType,
                                                    String groupName) {
        return new ParameterEntityBuilder().setGroupId(groupId).setGroupNumber(groupNumber)
                .setGroupType(groupType).setGroupName(groupName);
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(groupNumber);
        dest.writeString(groupType);
        dest.writeString(messageId);
        dest.writeString(messageType);
        dest.writeInt(isManager == null ? -1 : (isManager ? 1 : 0));
        dest.writeString(mParentId);
        dest.writeString(mTitle);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(userRole);
        dest.writeString(appType);
        dest.writeString(token);
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeInt(selectable ? 1 : 0);
        dest.writeString(content);
    }

    public static final Creator<ParameterEntity> CREATOR = new Creator<ParameterEntity>() {
        @Override
        public ParameterEntity createFromParcel(Parcel in) {
            return new ParameterEntity(in);
        }

        @Override
        public ParameterEntity[] newArray(int size) {
            return new ParameterEntity[size];
        }
    };

    /**
     * Each setter returns the builder, and the short names (groupId, msgId, ...) do the same as
     * their setXxx twins. build() copies the values into a new ParameterEntity.
     */
    public static class ParameterEntityBuilder {
        private final ParameterEntity entity = new ParameterEntity();

        public ParameterEntityBuilder setGroupId(String groupId) {
            entity.groupId = groupId;
            return this;
        }

        public ParameterEntityBuilder setGroupName(String groupName) {
            entity.groupName = groupName;
            return this;
        }

        public ParameterEntityBuilder setGroupNumber(String groupNumber) {
            entity.groupNumber = groupNumber;
            return this;
        }

        public ParameterEntityBuilder setGroupType(String groupType) {
            entity.groupType = groupType;
            return this;
        }

        public ParameterEntityBuilder setMessageType(String messageType) {
            entity.messageType = messageType;
            return this;
        }

        public ParameterEntityBuilder setManager(Boolean manager) {
            entity.isManager = manager;
            return this;
        }

        public ParameterEntityBuilder setAdmin(boolean admin) {
            entity.isAdmin = admin;
            return this;
        }

        public ParameterEntityBuilder setType(String type) {
            entity.type = type;
            return this;
        }

        public ParameterEntityBuilder setTitle(String title) {
            entity.mTitle = title;
            return this;
        }

        public ParameterEntityBuilder setParentId(String parentId) {
            entity.mParentId = parentId;
            return this;
        }

        public ParameterEntityBuilder setId(String id) {
            entity.id = id;
            return this;
        }

        public ParameterEntityBuilder setName(String name) {
            entity.name = name;
            return this;
        }

        /** The navigator's role is the group's type, which the list screens read. */
        public ParameterEntityBuilder setUserRole(String userRole) {
            entity.userRole = userRole;
            entity.groupType = userRole;
            return this;
        }

        /** The app's code is the message type the list screens read. */
        public ParameterEntityBuilder setAppType(String appType) {
            entity.appType = appType;
            entity.messageType = appType;
            return this;
        }

        public ParameterEntityBuilder setToken(String token) {
            entity.token = token;
            return this;
        }

        public ParameterEntityBuilder setSelectable(boolean selectable) {
            entity.selectable = selectable;
            return this;
        }

        public ParameterEntityBuilder groupId(String groupId) {
            return setGroupId(groupId);
        }

        public ParameterEntityBuilder groupName(String groupName) {
            return setGroupName(groupName);
        }

        public ParameterEntityBuilder groupNumber(String groupNumber) {
            return setGroupNumber(groupNumber);
        }

        public ParameterEntityBuilder type(String type) {
            return setType(type);
        }

        public ParameterEntityBuilder msgId(String msgId) {
            entity.messageId = msgId;
            return this;
        }

        public ParameterEntityBuilder msgType(String msgType) {
            return setMessageType(msgType);
        }

        public ParameterEntityBuilder content(String content) {
            entity.content = content;
            return this;
        }

        public ParameterEntity build() {
            ParameterEntity result = new ParameterEntity();
            result.groupId = entity.groupId;
            result.groupName = entity.groupName;
            result.groupNumber = entity.groupNumber;
            result.groupType = entity.groupType;
            result.messageId = entity.messageId;
            result.messageType = entity.messageType;
            result.isManager = entity.isManager;
            result.mParentId = entity.mParentId;
            result.mTitle = entity.mTitle;
            result.type = entity.type;
            result.id = entity.id;
            result.name = entity.name;
            result.userRole = entity.userRole;
            result.appType = entity.appType;
            result.token = entity.token;
            result.isAdmin = entity.isAdmin;
            result.selectable = entity.selectable;
            result.content = entity.content;
            return result;
        }
    }
}
