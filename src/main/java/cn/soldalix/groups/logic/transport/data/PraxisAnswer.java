package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class PraxisAnswer implements Serializable {
    public static class AnswerItem implements Serializable {
    }
}
