/*
 * Describes one entry option (a type, a required flag kept as text, and a list of option strings)
 * and moves it between components either as a Parcel or as JSON through the shared Gson instance.
 * getTypeLabel turns a type string into a localized label and falls back to the text-area label.
 */
package cn.soldalix.groups.logic.transport.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.GsonUtil;

import java.util.ArrayList;

public class EnterOptionData implements Parcelable {
    public String type; // 类型
    public String required;//required-是否必填
    public ArrayList<String> options; // 选项

    public EnterOptionData() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: type, required, options. Changing
     * one side without the other shifts every later value.
     */
    protected EnterOptionData(Parcel in) {
        type = in.readString();
        required = in.readString();
        options = in.createStringArrayList();
    }

    public static final Creator<EnterOptionData> CREATOR = new Creator<EnterOptionData>() {
        @Override
        public EnterOptionData createFromParcel(Parcel in) {
            return new EnterOptionData(in);
        }

        @Override
        public EnterOptionData[] newArray(int size) {
            return new EnterOptionData[size];
        }
    };

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public static EnterOptionData parseJson(String json) {
        return GsonUtil.getGson().fromJson(json, EnterOptionData.class);
    }

    /**
     * The type must not be null, because a switch on a null String throws NullPointerException.
     * For example, "select" yields R.string.enter_select, while "text" or any other unmatched
     * value leaves resId at -1 and gets R.string.enter_text_area.
     */
    public static String getTypeLabel(Context context, String type) {
        int resId = -1;
        switch (type) {
            case "date":
                resId = R.string.enter_option_date_time;
                break;
            case "multi_select":
                resId = R.string.enter_multi_select_btn;
                break;
            case "select":
                resId = R.string.enter_select;
                break;
            case "imageArea":
                resId = R.string.select_images_title;
                break;
            default:
        }
        if (resId == -1) {
            resId = R.string.enter_text_area;
        }

        return context.getString(resId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.type);
        parcel.writeString(this.required);
        parcel.writeStringList(this.options);
    }
}
