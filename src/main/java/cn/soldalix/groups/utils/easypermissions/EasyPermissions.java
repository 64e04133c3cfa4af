package cn.soldalix.groups.utils.easypermissions;

public class EasyPermissions {
}
