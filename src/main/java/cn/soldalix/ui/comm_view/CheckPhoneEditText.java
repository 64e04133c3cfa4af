package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import cn.soldalix.groups.R;

/**
 * A phone number input, and the check of a phone number: 11 digits starting with 1.
 */
public class CheckPhoneEditText extends EditText {

    public CheckPhoneEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    public CheckPhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckPhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static boolean isValidPhone(Context context, String phone) {
        return phone != null && phone.trim().matches("1\\d{10}");
    }

    /**
     * Checks the number and, when it is empty or not valid, says so in a toast.
     */
    public static boolean checkPhone(Context context, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(context, R.string.phone_number_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isValidPhone(context, phone)) {
            Toast.makeText(context, R.string.phone_length_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
