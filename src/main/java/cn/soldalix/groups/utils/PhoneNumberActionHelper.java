/*
 * Offers a three-item picker for a phone number: option 0 dials, 1 starts an SMS and 2 copies the
 * number to the clipboard. show stores the number and context that onOptionSelected uses later. It
 * either clears and reuses the current picker or creates one wired to this listener.
 * dismissActionSheet drops the picker, so the next show builds a fresh one.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.OptionPicker;

public class PhoneNumberActionHelper implements OptionPicker.OnOptionSelectedListener {
    private OptionPicker actionSheet;
    private String phoneNumber;
    private Context context;

    public PhoneNumberActionHelper() {
    }

    public void dismissActionSheet() {
        if (null != actionSheet) {
            actionSheet.dismiss();
            actionSheet = null;
        }
    }

    @Override
    public void onOptionSelected(OptionPicker actionSheet, OptionPicker.OptionItem actionSheetItem) {
        // Ignores selections from any picker other than the current one, including after
        // dismissActionSheet has nulled it.
        if (this.actionSheet == actionSheet) {
            final int id = actionSheetItem.getId();
            switch (id) {
                case 0: {
                    SystemIntents.dial(context, phoneNumber);
                    break;
                }
                case 1: {
                    SystemIntents.sendSms(context, phoneNumber, null);
                    break;
                }
                case 2: {
                    Utility.copyToClipboard(context, (CharSequence) phoneNumber);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void show(String phoneNumber, Context context) {
        // An empty number returns early, leaving the previous number, context and picker
        // untouched.
        if (StringUtil.isEmpty(phoneNumber)) {
            return;
        }
        this.phoneNumber = phoneNumber;
        this.context = context;
        if (null == actionSheet) {
            actionSheet = new OptionPicker(context);
            actionSheet.setOnOptionSelectedListener(this);
        } else {
            actionSheet.clear();
        }

        actionSheet.addOption(0, R.string.number_option_call);
        actionSheet.addOption(1, R.string.number_option_sms);
        actionSheet.addOption(2, R.string.number_option_copy);

        actionSheet.show();

    }

}
