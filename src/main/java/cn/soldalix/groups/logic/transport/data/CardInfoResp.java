/*
 * Card and payment response that extends LoginResp and carries card lists and single cards as
 * CardDetail, payment parameters as WxPayInfo, and monthly transaction history as MonthRecords,
 * each holding TradeRecord entries. The same class also defines request types: VcardPayRequest and
 * PayChargeRequest hold the fields of a payment request, and VcardPayWrapper nests one of each.
 * The response fields are public and may be null, apart from count, an int that defaults to 0.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CardInfoResp extends LoginResp {
    public List<CardDetail> cards;
    public CardDetail card;
    public WxPayInfo wx;

    public CardDetail vcard;
    public List<CardDetail> vcards;
    public List<CardDetail> vcardDetails;

    public int count;
    /**
     * Boxed, so getOrderId may return null.
     */
    public Long orderId;
    public Integer pageNum;

    public List<MonthRecords> details;  //月次交易记录

    public List<MonthRecords> getDetails() {
        return details;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public List<CardDetail> getVcards() {
        return vcards;
    }

    public WxPayInfo getWx() {
        return wx;
    }

    /**
     * Returns vcard, the single card, not an entry from cards or vcards.
     */
    public CardDetail resolveUserData() {
        return vcard;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing CardInfoResp; its fields
     * are private and read-only, and trade_type has no getter.
     */
    public class WxPayInfo {
        private String appId;
        private String partnerId;
        private String prepayId;
        private String nonceStr;
        private String timesTamp;
        private String sign;
        private String packageValue;
        private String trade_type;

        public String getAppId() {
            return appId;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getSign() {
            return sign;
        }

        public String getTimesTamp() {
            return timesTamp;
        }

    }

    /**
     * Groups one month's TradeRecord entries under the month string; both are read-only.
     */
    public static class MonthRecords {
        private String month;
        private List<TradeRecord> records;

        public String getMonth() {
            return month;
        }

        public List<TradeRecord> getRecords() {
            return records;
        }
    }

    /**
     * id, isCancelable and status are public while the rest use getters; setRemark is the only
     * setter, so the remark can be replaced in place.
     */
    public static class TradeRecord {
        public String id;
        private String amount;
        private String balance;
        private String remark;
        public String isCancelable;
        private String tradeTime;
        public String status; //channelPayStatus  1 订单正常结束   2 不可撤销    3 等待撤销

        public String getAmount() {
            return amount;
        }

        public String getBalance() {
            return balance;
        }

        public String getRemark() {
            return remark;
        }

        public String getTradeTime() {
            return tradeTime;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

    }

    /**
     * One card with its school, group, owner and status; all fields are public, and the getters
     * return them unchanged.
     */
    public static class CardDetail {
        public Long schoolId;
        public String schoolName;
        public String cardId;
        public Double balance;   //部分需要充值的卡是null
        public String groupId;
        public String decimalCardId;  //十进制
        public String cardType; //1：校园卡2：学生充值卡3：教职工充值卡
        public String groupName;
        public String status;
        public String amount;
        public String modifyTime;
        public String macAddress;  //Mac地址
        public String userName;
        public Long userId;
        public Long id;
        public String studentNo;
        public String createTime;

        public String getCardId() {
            return cardId;
        }

        /**
         * Returns the boxed Double as is, so unboxing it needs a null check.
         */
        public Double getBalance() {
            return balance;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public String getStudentNo() {
            return studentNo;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Payment request holding user id, amount, card id and payment method, set one by one through
     * setters.
     */
    public static class VcardPayRequest {
        private Long userId;
        /**
         * Primitive float, so an unset amount is 0 rather than null.
         */
        private float amount;
        private String cardId;
        private String payMethod;

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }
    }

    /**
     * Pairs an order number with a trade type, both set through setters.
     */
    public static class PayChargeRequest {
        private Long orderNo;
        private String tradeType;

        public void setOrderNo(Long orderNo) {
            this.orderNo = orderNo;
        }

        public void setTradeType(String tradeType) {
            this.tradeType = tradeType;
        }
    }

    /**
     * Combines a PayChargeRequest under payCharge and a VcardPayRequest under vcard; callers fill
     * both through the setters, and either one left unset stays null.
     */
    public static class VcardPayWrapper {
        private PayChargeRequest payCharge;
        private VcardPayRequest vcard;

        public void setPayCharge(PayChargeRequest payCharge) {
            this.payCharge = payCharge;
        }

        public void setVcard(VcardPayRequest vcard) {
            this.vcard = vcard;
        }
    }
}
