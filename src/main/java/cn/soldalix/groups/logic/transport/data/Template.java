package cn.soldalix.groups.logic.transport.data;

public class Template {
    public static class TemplateCategory {
        public static class TemplateSubCategory {
        }
    }
    public static class TemplateData {
        public static class TemplateMetaData {
        }
    }
    public static class TemplateMetaData {
    }
}
