package cn.soldalix.groups.logic.transport.data;

public class MemberPermission {
    private boolean manager;

    public boolean isManager() {
        return manager;
    }

}
