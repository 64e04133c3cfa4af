/*
 * Holds the settings for the user-picker screens as a Parcelable sent inside an Intent under the
 * key "option". Outside code gets an instance only through the Builder, because the constructor
 * with no arguments is private. createIntent wraps the option for NormalActivity, and the Parcel
 * constructor rebuilds it on the receiving side, so writeToParcel and that constructor must keep
 * the same field order. membersJson holds a JSON list that getMembers turns back into objects.
 */
package cn.soldalix.groups.ui.userselect.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class UserSelectOption implements Parcelable {
    public String groupId;
    public String groupName;
    public String userId;
    public String userType;
    public String title;
    public String subTitle;
    public String ownerId;
    /**
     * Filled from the memberIds argument of Builder.setIds.
     */
    public String extraId;
    public String membersJson;

    public boolean showTitle;
    public boolean showAll;
    public boolean multipleSelect;
    public boolean searchable;
    // Nothing sets it yet, so user rows show no arrow.
    public boolean showArrow;


    /**
     * These three default to true, so an option from an empty Builder shows friends, groups and
     * members.
     */
    public boolean showFriends = true;
    public boolean showGroups = true;
    public boolean showMembers = true;
    /**
     * Defaults to -1 and is written to the parcel as an int.
     */
    public int selectLimit = -1;
    /**
     * Holds the role codes added by the Builder's add*Role methods, in call order, with a repeat
     * each time a method is called again.
     */
    public ArrayList<String> roleTypes = new ArrayList<>(4);

    private UserSelectOption() {
    }

    public List<GroupRelationInfo> getMembers() {
        // Returns null, not an empty list, when membersJson is null or empty, so callers must
        // check the result.
        if (StringUtils.isNotEmpty(membersJson)) {
            return Utility.parseArrayList(membersJson, GroupRelationInfo.class);
        }

        return null;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: eight strings, six flags as bytes,
     * membersJson, showAll, selectLimit and roleTypes. Changing one side without the other
     * misreads every field that follows.
     */
    protected UserSelectOption(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
        userId = in.readString();
        userType = in.readString();
        title = in.readString();
        subTitle = in.readString();
        ownerId = in.readString();
        extraId = in.readString();

        // Each flag is a single byte, and any value other than 0 reads as true.
        showTitle = in.readByte() != 0;
        multipleSelect = in.readByte() != 0;
        searchable = in.readByte() != 0;
        showFriends = in.readByte() != 0;
        showGroups = in.readByte() != 0;
        showMembers = in.readByte() != 0;
        membersJson = in.readString();
        showAll = in.readByte() != 0;
        selectLimit = in.readInt();
        roleTypes = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(userId);
        dest.writeString(userType);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(ownerId);
        dest.writeString(extraId);

        dest.writeByte(showTitle ? (byte) 1 : (byte) 0);
        dest.writeByte(multipleSelect ? (byte) 1 : (byte) 0);
        dest.writeByte(searchable ? (byte) 1 : (byte) 0);
        dest.writeByte(showFriends ? (byte) 1 : (byte) 0);
        dest.writeByte(showGroups ? (byte) 1 : (byte) 0);
        dest.writeByte(showMembers ? (byte) 1 : (byte) 0);
        dest.writeString(membersJson);
        dest.writeByte(showAll ? (byte) 1 : (byte) 0);
        dest.writeInt(selectLimit);
        // Pairs with createStringArrayList in the Parcel constructor, which builds a new ArrayList
        // on the receiving side.
        dest.writeStringList(roleTypes);
    }

    public static final Creator<UserSelectOption> CREATOR = new Creator<UserSelectOption>() {
        @Override
        public UserSelectOption createFromParcel(Parcel in) {
            return new UserSelectOption(in);
        }

        @Override
        public UserSelectOption[] newArray(int size) {
            return new UserSelectOption[size];
        }
    };

    /**
     * The option goes under "option", and the fragment class is handed to
     * NormalActivity.newIntent.
     */
    public static Intent createIntent(Context context, UserSelectOption option, Class fragment) {
        Intent intent = NormalActivity.newIntent(context, fragment);
        intent.putExtra("option", option);
        return intent;
    }


    public static class Builder implements Parcelable {
        /**
         * Each Builder owns one option, and build returns that same object, not a copy. Setters
         * called after build still change the option that was returned.
         */
        UserSelectOption option;

        private Builder() {
            option = new UserSelectOption();
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * memberIds is stored in extraId. The other five arguments go to the fields of the same
         * name.
         */
        public Builder setIds(String groupId, String groupName, String userId, String userType, String ownerId,
                              String memberIds) {

            option.groupId = groupId;
            option.groupName = groupName;
            option.userId = userId;
            option.userType = userType;
            option.ownerId = ownerId;
            option.extraId = memberIds;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            option.subTitle = subTitle;
            return this;
        }

        /**
         * This also replaces subTitle, even when showTitle is false.
         */
        public Builder setShowTitle(boolean showTitle, String subTitle) {
            option.showTitle = showTitle;
            setSubTitle(subTitle);
            return this;
        }

        public Builder setShowFriends(boolean show) {
            option.showFriends = show;
            return this;
        }

        public Builder setShowGroups(boolean show) {
            option.showGroups = show;
            return this;
        }

        public Builder setShowMembers(boolean show) {
            option.showMembers = show;
            return this;
        }

        public Builder setMultipleSelect(boolean multipleSelect) {
            option.multipleSelect = multipleSelect;
            return this;
        }

        public Builder addManagerRole() {
            // Appends the code without checking for repeats. containsRole only tests presence, so
            // a repeat does not change its answer.
            option.roleTypes.add("2");
            return this;
        }

        public Builder addTeacherRole() {
            option.roleTypes.add("3");
            return this;
        }

        public Builder addStudentRole() {
            option.roleTypes.add("4");
            return this;
        }


        public Builder addParentRole() {
            option.roleTypes.add("18");
            return this;
        }

        public UserSelectOption build() {
            return option;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Builder is parcelled by nesting its option as a Parcelable. The Parcel
            // constructor reads it back with UserSelectOption's class loader.
            dest.writeParcelable(option, flags);
        }


        protected Builder(Parcel in) {
            option = in.readParcelable(UserSelectOption.class.getClassLoader());
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
