/*
 * Carries card and vcard, both of type CardResp.CardInfo; only card has a getter.
 */
package cn.soldalix.groups.logic.transport.data;

public class CardResponse extends BaseResp {

    private CardResp.CardInfo card;
    private CardResp.CardInfo vcard;


    public CardResp.CardInfo getCard() {
        return card;
    }
}
