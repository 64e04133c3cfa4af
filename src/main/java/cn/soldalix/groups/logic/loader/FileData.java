package cn.soldalix.groups.logic.loader;

public class FileData {
    public static class FileItem {}
    public static class FileItemList {}
    public static class FileLoader2 {}
}
