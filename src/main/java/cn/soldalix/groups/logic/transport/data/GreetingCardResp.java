/*
 * Extends the message reply with a list of greeting records and one public record. Each record
 * holds an order id and a float value; the list has no accessor here.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GreetingCardResp extends MessageResp {

    private List<GreetingRecord> greetingCards;

    public class GreetingRecord {
        private Long orderId;
        private float value;

        public Long getOrderId() {
            return orderId;
        }

        public float getValue() {
            return value;
        }
    }

    public GreetingRecord record;
}
