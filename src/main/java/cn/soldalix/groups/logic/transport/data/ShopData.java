/*
 * Response model for the shop: cart records, goods, delivery addresses and orders, each held as a
 * list of the nested types, plus a cart count and two other numeric values. parseJson and toJson
 * convert through the Gson from GsonUtil; on failure both print the stack trace and yield null
 * instead of throwing. GoodsInfo has its own parseJson and toJson with the same contract. Orders
 * carry CartGoods with CartStyle entries, while cart records carry StyleInfo entries, so the two
 * style types are not interchangeable.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class ShopData extends BaseResp {

    private List<CartRecord> cartRecords;
    private List<GoodsInfo> goods;
    private List<AddressInfo> addresses;
    private List<OrderInfo> orders;
    /**
     * Nullable Integer returned by getIncrement; it has no setter here.
     */
    private Integer increment;
    /**
     * A nullable Integer, so getCartCount returns null when the reply has no count. It is separate
     * from the size of cartRecords.
     */
    private Integer cartCount;
    private Long ts;

    /**
     * Gson calls a no-argument constructor when the class has one, so parsing goes through this
     * empty body.
     */
    public ShopData() {
    }

    /**
     * Any exception is printed and execution falls through to the final return, so malformed JSON
     * and null input both give null.
     */
    public static ShopData parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, ShopData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<AddressInfo> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressInfo> addresses) {
        this.addresses = addresses;
    }

    public Integer getCartCount() {
        return cartCount;
    }

    public void setCartRecords(List<CartRecord> cartRecords) {
        this.cartRecords = cartRecords;
    }

    public List<CartRecord> getCartRecords() {
        return cartRecords;
    }

    public void setOrders(List<OrderInfo> orders) {
        this.orders = orders;
    }

    public List<GoodsInfo> getGoods() {
        return goods;
    }

    public Integer getIncrement() {
        return increment;
    }

    public List<OrderInfo> getOrders() {
        return orders;
    }

    public Long getTs() {
        return ts;
    }

    /**
     * Serializes with inherited fields included, since Gson walks superclasses, and returns null
     * instead of throwing when Gson fails.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An order with payment, delivery and goods data. status is a plain String set or read as is,
     * so any code outside the listed ones passes through unchanged.
     */
    public static class OrderInfo {
        private Long id;
        private Double amount; // 实付金额
        private Long productId; // 商品id
        private String status; // 支付状况 UNPAY：未支付；PAID：已支付；CANCEL：取消； REFUND:已退款;REFUNDING:申请退款
        private Long userId;
        private String address;
        private String subject; // 订单标题
        private String mobile;
        private String body; // 订单内容
        private String createTime;
        private String modifyTime;
        private String receiver; // 收件人
        /**
         * Read through getDeliveryNo only; with no setter, it comes from the reply.
         */
        private String deliveryNo; // 配送单号
        private String logo;
        /**
         * payMethod can be read but not set here.
         */
        private String payMethod; // 支付方式

        /**
         * Goods of this order as CartGoods, each with its own CartStyle list; null when the reply
         * has no such key.
         */
        private List<CartGoods> orderGoods;

        public String getAddress() {
            return address;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setOrderGoods(List<CartGoods> orderGoods) {
            this.orderGoods = orderGoods;
        }

        public Double getAmount() {
            return amount;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getBody() {
            return body;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDeliveryNo() {
            return deliveryNo;
        }

        public Long getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }

        public String getMobile() {
            return mobile;
        }

        public List<CartGoods> getOrderGoods() {
            return orderGoods;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getStatus() {
            return status;
        }

        public String getSubject() {
            return subject;
        }
    }

    /**
     * A product for sale. expireTime and the fields after it are declared mid-class but bind like
     * the rest. Apart from parseJson and toJson, only getters exist, so values come from
     * deserialization.
     */
    public static class GoodsInfo {
        private Long id; // 商品id
        private Integer participantNumber; // 已参与数量
        /**
         * threshold and participantNumber are nullable Integers returned as is; nothing here
         * compares them.
         */
        private Integer threshold; // 商品预警阈值
        /**
         * Style groups reuse CategoryTree, so each group has an id, a name and child CategoryInfo
         * entries.
         */
        private List<CategoryTree> styles;
        private Double price;
        private String type; // 商品类型
        private String description; // 商品描述
        private String logo;// 商品logo的url地址
        private String name; // 商品名字
        private String url;

        /**
         * Same contract as ShopData.parseJson, applied to one product: null on failure or null
         * input, with the stack trace printed on failure.
         */
        public static GoodsInfo parseJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, GoodsInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public Long getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns expireTime as the raw string; nothing here parses it into a date.
         */
        public String getExpireTime() {
            return expireTime;
        }

        private String expireTime;
        private String status;
        private String createTime; // 创建时间
        private String modifyTime;
        private String categoryId;// 所属类目id
        private String categoryName;

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public Integer getParticipantNumber() {
            return participantNumber;
        }

        public Double getPrice() {
            return price;
        }

        public List<CategoryTree> getStyles() {
            return styles;
        }

        public Integer getThreshold() {
            return threshold;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Serializes this product alone and returns null when Gson fails.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Delivery address in which areaId is a Long and area a String. Each is set and read
     * separately, and nothing here derives one from the other.
     */
    public static class AddressInfo {
        private Long areaId; // 地区id
        private Long userId;
        private Long id;
        private String address; // 地址
        private String mobile; // 手机号码
        private String receiver; // 收件人
        private String area; // 地区
        public void setAreaId(Long areaId) {
            this.areaId = areaId;
        }
        public void setAddress(String address) {
            this.address = address;
        }
        public String getAddress() {
            return address;
        }
        public String getArea() {
            return area;
        }
        public void setId(Long id) {
            this.id = id;
        }
        public void setArea(String area) {
            this.area = area;
        }
        public Long getAreaId() {
            return areaId;
        }
        public void setUserId(Long userId) {
            this.userId = userId;
        }
        public void setMobile(String mobile) {
            this.mobile = mobile;
        }
        public Long getId() {
            return id;
        }
        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }
        public String getMobile() {
            return mobile;
        }
        public String getReceiver() {
            return receiver;
        }
    }

    /**
     * Style picked on a cart record, holding only an id and a name.
     */
    public static class StyleInfo {
        private Long styleId;
        private String styleName;
        public Long getStyleId() {
            return styleId;
        }
        public void setStyleId(Long styleId) {
            this.styleId = styleId;
        }
        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }
        public String getStyleName() {
            return styleName;
        }
    }

    /**
     * One product line inside an order. Price and count are kept apart, and no total is computed
     * here.
     */
    public static class CartGoods {
        private Long id;
        private Long goodsId; // 商品id
        private String goodsLogo; // 商品logo
        private String goodsName; // 商品名字
        /**
         * goodsPrice is a Double, and setGoodsPrice stores it as given, with no rounding.
         */
        private Double goodsPrice; // 商品价格
        private List<CartStyle> styles;
        /**
         * count is a nullable Integer. getCount returns null when the reply omits it, so unbox
         * with care.
         */
        private Integer count; // 数量
        private String createTime;
        private String modifyTime;
        /**
         * cartRecordId has a setter. orderId has neither setter nor getter, so only
         * deserialization fills it.
         */
        private Long cartRecordId;
        private Long orderId;


        public Integer getCount() {
            return count;
        }

        public void setGoodsPrice(Double goodsPrice) {
            this.goodsPrice = goodsPrice;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setCartRecordId(Long cartRecordId) {
            this.cartRecordId = cartRecordId;
        }

        public void setGoodsLogo(String goodsLogo) {
            this.goodsLogo = goodsLogo;
        }

        public void setStyles(List<CartStyle> styles) {
            this.styles = styles;
        }

        public Long getGoodsId() {
            return goodsId;
        }

        public void setGoodsId(Long goodsId) {
            this.goodsId = goodsId;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public String getGoodsLogo() {
            return goodsLogo;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public Double getGoodsPrice() {
            return goodsPrice;
        }

        public List<CartStyle> getStyles() {
            return styles;
        }
    }

    /**
     * Style attached to an ordered product. Only styleId and styleName have accessors, so the
     * relation, type and time fields are filled only by deserialization.
     */
    public static class CartStyle {
        private Long id;
        private Long styleId; // 商品样式id
        private String styleName; // 商品样式名字
        private String type;
        private Long relationId;
        private Long goodsId;
        private String createTime;
        private String modifyTime;

        public Long getStyleId() {
            return styleId;
        }

        public void setStyleId(Long styleId) {
            this.styleId = styleId;
        }

        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }

        public String getStyleName() {
            return styleName;
        }
    }

    /**
     * One line in the user's cart. goodsStatus can only be read and status can only be set; they
     * are distinct fields with distinct JSON keys.
     */
    public static class CartRecord {
        /**
         * The goods fields mirror CartGoods, but this record adds userId, goodsStatus and status
         * and has no time fields.
         */
        private Long id;
        private Long userId;
        private Long goodsId;
        private String goodsLogo;
        private String goodsName;
        private Double goodsPrice;
        private String goodsStatus;
        private Integer count; // 数量
        /**
         * Cart lines carry StyleInfo while order lines carry CartStyle, so styles cannot move
         * between them without conversion.
         */
        private List<StyleInfo> styles;
        private String status;

        public Integer getCount() {
            return count;
        }

        public void setGoodsPrice(Double goodsPrice) {
            this.goodsPrice = goodsPrice;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setGoodsId(Long goodsId) {
            this.goodsId = goodsId;
        }

        public void setGoodsLogo(String goodsLogo) {
            this.goodsLogo = goodsLogo;
        }

        public void setStyles(List<StyleInfo> styles) {
            this.styles = styles;
        }

        public Long getGoodsId() {
            return goodsId;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public String getGoodsLogo() {
            return goodsLogo;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public Double getGoodsPrice() {
            return goodsPrice;
        }

        public String getGoodsStatus() {
            return goodsStatus;
        }

        public Long getId() {
            return id;
        }

        public List<StyleInfo> getStyles() {
            return styles;
        }
    }

    // 分类
    public static class CategoryTree {
        private Long id;
        private Long parentId; // 父菜单id
        private Integer msgCount;
        private String name;
        private String status; // 状态
        private String type; // 分类种类:1学校相关分类,2商品相关分类
        private String sort;
        /**
         * Children are CategoryInfo, which has no child list of its own, so this tree is at most
         * two levels deep.
         */
        private List<CategoryInfo> childs; // 子分类列表
        public List<CategoryInfo> getChilds() {
            return childs;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    // 分类
    public static class CategoryInfo {
        /**
         * CategoryInfo matches CategoryTree's fields apart from childs, and adds createTime and
         * modifyTime. Only id, name and parentId have getters.
         */
        private Long id;
        private Long parentId; // 父菜单id
        private Integer msgCount;
        private String name;
        private String status; // 状态
        private String type; // 分类种类:1学校相关分类,2商品相关分类
        private String sort;

        private String createTime;
        private String modifyTime;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getParentId() {
            return parentId;
        }
    }
}
