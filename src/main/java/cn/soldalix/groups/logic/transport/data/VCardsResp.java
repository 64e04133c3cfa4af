package cn.soldalix.groups.logic.transport.data;

public class VCardsResp extends BaseResp {
    public static class Card {
    }
}
