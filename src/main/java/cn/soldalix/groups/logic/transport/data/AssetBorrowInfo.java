/*
 * Flat record for an item-borrowing request or result, extending BaseResp; every field is public
 * and of a reference type, so it may be null, and applys reuses this same class, so each
 * application entry has the same fields as the outer record.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 物品借用信息
 */
@SuppressWarnings("unused")
public class AssetBorrowInfo extends BaseResp {


    public String groupId;
    public Long categoryId;
    public String categoryName;
    public String giveBackTime;
    public Long borrowId;
    public String pName; // 审批人
    public Long id;
    public String serialNumber;
    public String type;   // 批次号借用特有参数
    public Integer applyAmount;  // 批次号借用特有参数
    public List<Long> inventoryIds;

    // 申请环节特有字段
    public List<AssetBorrowInfo> applys;
    public Long inventoryId;
    public String userId;
    public String fromUserId;
    public String predictGiveBackTime;
    public String asseType;
    public String modelName;

}
