package cn.soldalix.groups.logic.transport.data;

public class AnswerOption {
    private String answerText;
    private boolean isCorrent;
    private String serialNumber;

    public String getAnswerText() {
        return answerText;
    }

    public boolean getIsCorrent() {
        return isCorrent;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

}
