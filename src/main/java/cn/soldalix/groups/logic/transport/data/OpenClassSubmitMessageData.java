/*
 * Extends Message with a list of template categories held in datas and filled through setDatas.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class OpenClassSubmitMessageData extends Message {
    public void setDatas(List<TemplateData.Template.TemplateCategory> datas) {
        this.datas = datas;
    }

    private List<TemplateData.Template.TemplateCategory> datas;
}
