package cn.soldalix.groups.logic.transport.data;

public class ParameterEntity {
    public static class Builder {
    }
    public static class ParameterEntityBuilder {
    }
}
