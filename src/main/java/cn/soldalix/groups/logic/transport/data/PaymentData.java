/*
 * Holds a payment reply: unpaid count, balance, order id and the users with their pay status. It
 * also holds a request shape naming the user, group and message to pay for, plus a card id.
 * PaymentUser maps its own fields onto the SelectableItem getters.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.List;

public class PaymentData  extends BaseResp {

    public Integer unPaidNum;

    private List<PaymentUser> appPayUsers;

    private String balance;

    public String orderId;

    public List<PaymentUser> getAppPayUsers() {
        return appPayUsers;
    }

    public static class PaymentReq {
        public PaymentTarget appPayUser;
        public String cardId;

        public static class PaymentTarget {
            public String userId;
            public String groupId;
            public String msgId;
        }
    }

    public static class PaymentUser implements SelectableItem{
        public Long userId;
        public String name;
        public String avatar;
        public String groupName;
        public String groupId;

        public Integer status;
        public Integer state;

        public String createTime;

        @Override
        public String getTag() {
            return avatar;
        }

        /**
         * Selection is not kept: setSelected ignores its argument, and isSelected always returns
         * false.
         */
        @Override
        public void setSelected(boolean selected) {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String getName() {
            // Picks the text by status. A status equal to Constants.ToggleFlag.ENABLED shows the
            // not-paid string. Any other value, null included, shows the already-paid string with
            // createTime formatted into it.
            return Constants.ToggleFlag.ENABLED.equals(status) ?
                    AppResources.getString(R.string.payment_pay_state_not) :
                    AppResources.getFormattedString(R.string.payment_pay_state_already, TimeFormatUtil.formatDateSmart(createTime));
        }

        @Override
        public String getValue() {
            return groupName;
        }

        /**
         * Returns the person's name, not userId, while getName returns the pay status text.
         */
        @Override
        public String getId() {
            return name;
        }

        public Integer getStatus() {
            return status;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
