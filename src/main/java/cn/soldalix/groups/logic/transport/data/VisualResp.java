package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class VisualResp extends BaseResp {
    private Visualize visualize;

    public Visualize getVisualize() {
        return visualize;
    }

    public void setVisualize(Visualize visualize) {
        this.visualize = visualize;
    }

    public static class Visualize implements Serializable {
        private String fontColor;
        private String fontSize;
        private String logo;
        private String motto;
        private String template;
        private String templateBackground;

        public String getFontColor() {
            return fontColor;
        }

        public String getFontSize() {
            return fontSize;
        }

        public String getLogo() {
            return logo;
        }

        public String getMotto() {
            return motto;
        }

        public String getTemplate() {
            return template;
        }

        public String getTemplateBackground() {
            return templateBackground;
        }

        public void setFontColor(String fontColor) {
            this.fontColor = fontColor;
        }

        public void setFontSize(String fontSize) {
            this.fontSize = fontSize;
        }

        public void setMotto(String motto) {
            this.motto = motto;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

    }
}
