/*
 * Holds the views of a CRM client form, together with helpers that bind, check and carry its data.
 * bindViews must run first. It finds each row in the content view, labels it, hooks every row it
 * binds to one shared click listener, and stores the value views in the public fields that
 * validate and callers read. SavedState carries the client's fields across a Parcel and stores its
 * two lists as JSON strings. ClientBuilder fills a ContactsResp step by step from providers, then
 * a callback and build hand it on.
 */
package cn.soldalix.architecture.crm;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContactsResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

public class CRMClientHandler {

    public TextView typeView;

    public TextView nameView;

    public TextView addressView;

    public TextView powerView;

    public View classCountItem;

    public TextView classCountView;

    public View membersCountItem;

    public ImageView avatarIcon;

    public View managersItem;

    public TextView managersView;

    public ImageView managersArrow;

    public EditText reasonInput;

    public TextView onlineManagerView;

    public TextView relatedView;

    public LinearLayout contactList;

    public TextView operationView;

    public TextView relatedSchoolView;

    public TextView channelView;

    public TextView categoryView;

    public TextView wxGroupView;

    /**
     * Checks the required fields in a fixed order and returns the string resource id of the first
     * failure, or null when all pass; -1 is used inside only to mean "no error". Values are
     * trimmed first, so a blank-only field counts as empty. Class count is required only when
     * hasClassCount is false. Example: name "Foo", address "  ", empty class count and
     * hasClassCount false give the address error, because checking stops at the first failure.
     */
    public Integer validate(boolean hasClassCount) {
        int index = -1;
        if (StringUtils.isEmpty(nameView.getText().toString().trim())) {
            index = R.string.create_crm_client_v1p1_err_empty_name;
        } else if (StringUtils.isEmpty(addressView.getText().toString().trim())) {
            index = R.string.create_crm_client_v1p1_err_empty_address;
        } else if (StringUtils.isEmpty(classCountView.getText().toString().trim()) && !hasClassCount) {
            index = R.string.create_crm_client_v1p1_err_empty_class_count;
        }
        return index != -1 ? index : null;
    }

    /**
     * Returns the trimmed text of the view. The view must be a TextView or a subclass, or the cast
     * throws ClassCastException.
     */
    public String getText2(View view) {
        return ((TextView) view).getText().toString().trim();
    }

    /**
     * @param contentView content view
     * @param clickListener click listener
     */
    public void bindViews(View contentView, android.view.View.OnClickListener clickListener) {
        // The avatar row is wired by hand rather than through bindRequiredValueItem: its label is
        // set here, and the icon starts with the default avatar image.
        View item = contentView.findViewById(R.id.avatar);
        item.setOnClickListener(clickListener);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.crm_client_info_v1p1_avatar);
        avatarIcon = (ImageView) item.findViewById(R.id.icon);
        avatarIcon.setImageResource(R.drawable.ic_avatar_def_2);

        //客户名称
        nameView = UIAction.bindRequiredValueItem(contentView, R.id.name_item, R.string.crm_client_info_v1p1_name, clickListener, false);

        //客户类型
        typeView = UIAction.bindRequiredValueItem(contentView, R.id.type_item, R.string.crm_client_info_v1p1_type, clickListener, true);

        //客户地址
        addressView = UIAction.bindRequiredValueItem(contentView, R.id.address_item, R.string.crm_client_info_v1p1_address, clickListener, false);
        // The address may wrap across several lines, unlike the other value rows.
        addressView.setSingleLine(false);

        //班级数量
        classCountItem = contentView.findViewById(R.id.class_count_item);
        // classCountItem keeps the whole row so callers can hide or show it, while classCountView
        // holds the row's value text.
        classCountView = UIAction.bindRequiredValueItem(contentView, R.id.class_count_item, R.string.crm_client_info_v1p1_class_count, clickListener, false);

        //用户数量
        membersCountItem = contentView.findViewById(R.id.members_count_item);
        // The row is bound like the others, but its value view is not kept and the row is then
        // hidden.
        UIAction.bindRequiredValueItem(contentView, R.id.members_count_item, R.string.crm_client_info_v1p1_members_count, clickListener, true);
        membersCountItem.setVisibility(View.GONE);

        //权限
        View powerItem = contentView.findViewById(R.id.power_item);
        powerView = UIAction.bindRequiredValueItem(contentView, R.id.power_item, R.string.crm_client_info_v1p1_power, clickListener, true);
        // Power is bound into powerView, but its row starts out hidden.
        powerItem.setVisibility(View.GONE);

        //客户经理
        managersItem = contentView.findViewById(R.id.managers_item);
        // The managers value is looked up in the whole content view. The arrow is hidden, so the
        // row shows no navigation hint.
        managersView = (TextView) contentView.findViewById(R.id.managers);
        managersArrow = (ImageView) managersItem.findViewById(R.id.arrow);
        managersArrow.setVisibility(View.GONE);

        TextView managerTitle = (TextView)contentView.findViewById(R.id.section_title);
        managerTitle.setText(R.string.crm_client);

        //渠道
        item = contentView.findViewById(R.id.channel_item);
        // The divider background is set before binding, and the row's padding is kept.
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider);
        channelView = UIAction.bindRequiredValueItem(contentView, R.id.channel_item, R.string.crm_contract_relative_agent, clickListener, true);

        View view = contentView.findViewById(R.id.add_contact_item);

        // The add-contact and related rows get the same shared listener, so it receives clicks
        // from both.
        view.setOnClickListener(clickListener);

        view = contentView.findViewById(R.id.related_item);
        view.setOnClickListener(clickListener);
        relatedView = (TextView)contentView.findViewById(R.id.related);
        relatedView.setHint(R.string.hint_optional);

        // Only stored here; this class adds no rows to it.
        contactList = (LinearLayout) contentView.findViewById(R.id.contact_list);
        //离线教务高管
        operationView = UIAction.bindRequiredValueItem(contentView, R.id.operation_item, R.string.crm_client_offline_product_manager, clickListener, true);
        relatedSchoolView = UIAction.bindRequiredValueItem(contentView, R.id.related_school, R.string.crm_client_related_school, clickListener, true);

        //备注
        reasonInput = (EditText)contentView.findViewById(R.id.text);
        reasonInput.setHint(R.string.leave_reason_hint);

        //在线教务高管
        onlineManagerView = UIAction.bindRequiredValueItem(contentView, R.id.online_product_manager_item, R.string.crm_client_online_product_manager, clickListener, true);
        //科目
        categoryView = UIAction.bindRequiredValueItem(contentView, R.id.category_item, R.string.create_course_sort, clickListener, true);

        wxGroupView = UIAction.bindRequiredValueItem(contentView, R.id.wx_group_item, R.string.wx_group, clickListener, true);
    }

    /**
     * Parcelable snapshot of a client's data. Fields are written and read in one fixed order, so
     * any new field must go in the same position in both writeToParcel and readFromParcel.
     */
    public static class SavedState implements Parcelable {
        public SavedState() {
        }

        public SavedState(Parcel in) {
            readFromParcel(in);
        }

        /**
         * The Creator required by Parcelable; createFromParcel restores an instance through the
         * Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public String name;
        public String type;
        /**
         * Sent through the parcel as a single JSON string, not as parcelables; relations are
         * handled the same way.
         */
        public List<CategoryResp.Category> categories;
        public ReverseGeoCodeResult.AddressComponent addressComponent;
        public String address;
        public LatLng location;
        public String phone;
        // not written to the parcel
        public String note;
        /**
         * remark is written to the parcel, unlike note above.
         */
        public String remark;
        public long createTime;
        public String source;
        public String extra;
        public List<GroupRelationInfo> relations;
        public String channel;
        public long updateTime;


        /**
         * Mirrors writeToParcel field for field. A null list was written as a null string, which
         * the isEmpty check skips, so the list stays null. An empty list is written as "[]" and is
         * parsed again on reading.
         */
        private void readFromParcel(Parcel in) {
            name = in.readString();
            type = in.readString();
            String temp = in.readString();
            if (!StringUtils.isEmpty(temp)) {
                categories = Utility.parseArrayList(temp, CategoryResp.Category.class);
            }
            // readParcelable needs a class loader that can find the parcelable classes; this
            // class's own loader is used.
            ClassLoader cl = SavedState.class.getClassLoader();
            addressComponent = in.readParcelable(cl);
            address = in.readString();
            location = in.readParcelable(cl);
            phone = in.readString();
            remark = in.readString();
            createTime = in.readLong();
            source = in.readString();
            channel = in.readString();
            temp = in.readString();
            if (!StringUtils.isEmpty(temp)) {
                relations = Utility.parseArrayList(temp, GroupRelationInfo.class);
            }
            updateTime = in.readLong();
            extra = in.readString();
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(type);
            // Each list is turned into Gson JSON, or into a null string when absent, to match the
            // string reads in readFromParcel.
            String temp = null;
            if (categories != null) {
                temp = GsonUtil.getGson().toJson(categories);
            }
            dest.writeString(temp);

            dest.writeParcelable(addressComponent, flags);
            dest.writeString(address);
            dest.writeParcelable(location, flags);
            dest.writeString(phone);
            dest.writeString(remark);
            dest.writeLong(createTime);
            dest.writeString(source);
            dest.writeString(channel);
            temp = null;
            if (relations != null) {
                temp = GsonUtil.getGson().toJson(relations);
            }
            dest.writeString(temp);
            dest.writeLong(updateTime);
            dest.writeString(extra);
        }
    }

    /**
     * Supplies metadata for ClientBuilder.withMetaData; passing a null provider leaves the field
     * untouched.
     */
    public interface MetaDataProvider {
        List<MetaData> getMetaData();
    }

    public interface ResultCallback {
        void onResult(ContactsResp data);
    }

    public interface RelationsProvider {
        List<GroupRelationInfo> getRelations();
    }

    /**
     * Fluent filler for a ContactsResp. withData must come first, because every other step writes
     * into the held object and would throw on null. withCallback runs the callback at once with
     * the current object. Steps chained after it are therefore not seen by the callback, but they
     * do appear in build's result.
     */
    public static class ClientBuilder {
        private ContactsResp data;

        public ClientBuilder withData(ContactsResp data) {
            this.data = data;
            return this;
        }

        public ClientBuilder withClient(GroupInfo groupInfo) {
            // Replaces any existing client list with a new list that holds only this client.
            List<GroupInfo> list = new ArrayList<>();
            list.add(groupInfo);
            data.clients = list;
            return this;
        }

        public ClientBuilder withRelations(RelationsProvider provider) {
            if (provider != null) {
                data.relations = provider.getRelations();
            }
            return this;
        }

        public ClientBuilder withMetaData(MetaDataProvider provider) {
            if (provider != null) {
                data.metaDatas = provider.getMetaData();
            }
            return this;
        }

        public ClientBuilder withCallback(ResultCallback callback) {
            if (callback != null) {
                callback.onResult(data);
            }
            return this;
        }

        public ContactsResp build() {
            // Returns the same object that was passed to withData, changed in place rather than
            // copied.
            return data;
        }
    }
}
