/*
 * Composes a message tied to one project, with an optional single image, an ordered list of
 * approvers, one executor and text content. Each row bound in onViewCreated opens a picker from
 * onClick. onActivityResult stores the reply by request code: 400 for the project, 401 for the
 * approvers, 402 for the executor and 403 for the image. The picks live in project, members,
 * executor and imagePath, which buildMessage folds into the base message. Approvers can also
 * arrive through onPersonsLoaded, the base-class callback, after loadData runs in
 * onActivityCreated.
 */
package cn.soldalix.architecture.crm.scheme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.fragment.SelectSortApprovalPersonFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.RelationInfoConverter;
import cn.soldalix.groups.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布提案
 */
@FragmentName("PublishSchemeFragment")
public class PublishSchemeFragment extends BaseContentFragment{
    /**
     * 关联项目
     */
    private TextView projectView;
    /**
     * 二维码图片
     */
    private ImageView qrcodeView;
    /**
     * 审批人
     */
    private TextView auditView;
    /**
     * 执行人
     */
    private TextView executorView;

    /**
     * Linked project parsed from the project list reply; its id is the only value written into the
     * message JSON.
     */
    private ProjectListResp.Project project;

    /**
     * Local path of the one picked image; it stays null until an image is chosen, and while it is
     * null no media is added.
     */
    private String imagePath;

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }


    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_scheme_fragment;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_scheme_title;
    }

    /**
     * Approvers in the order received; they are replaced only by a non-empty list.
     */
    private List<GroupRelationInfo> members;

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> persons) {
        // Persons delivered by the base class are shown as the current approvers.
        super.onPersonsLoaded(persons);
        showMembers(persons);
    }

    public void showMembers(List<GroupRelationInfo> members){
        // Null or empty lists are ignored, so the previous approvers and label stay. One approver
        // shows that name, more show a count, e.g. three fill the count format with 3.
        if (Utility.isEmpty(members)) {
            return;
        }
        this.members = members;
        auditView.setText(this.members.size() > 1 ? getString(R.string.group_person_count_fmt, this.members.size()) : StringUtil.nonNull(this.members.get(0).getName()));
    }

    /**
     * Single person picked with request 402; it is null until then, and also after an unreadable
     * reply.
     */
    private GroupRelationInfo executor;

    /**
     * Builds the message from the base message. The picked image becomes the first media item, and
     * the project id goes into the message JSON. Approvers are added as "to" users, and the
     * executor is appended with the role "executor". Expects a project to have been picked first;
     * the image is optional.
     */
    @Override
    protected Message buildMessage(boolean draft) {
        Message msg = super.buildMessage(draft);
        if (msg == null) {
            return null;
        }
        List<Media> medias = msg.getMedias();
        // A message without media gets a new list so the image can be inserted.
        if (medias == null) {
            medias = new ArrayList<Media>();
            msg.setMedias(medias);
        }
        if (imagePath != null) {
        // The media entry is described from the file itself: its path as file id, its name, and
        // its byte length as text, where File.length gives 0 for a missing file. It is marked
        // local with "1".
        Media media = new Media();
        media.setType("photo");
        media.setFileId(imagePath);
        File file = new File(imagePath);
        media.setFileId(file.getPath());
        media.setFileName(file.getName());
        media.setType("photo");
        media.setSize(String.valueOf(file.length()));
        media.setLocal("1");
        medias.add(0, media);
        }
        // Only the project id is filled in, so msgJson carries just that field.
        cn.soldalix.groups.logic.transport.data.ContractDetail detail = new cn.soldalix.groups.logic.transport.data.ContractDetail();
        detail.setProjectId(project.getId());
        msg.setMsgJson(detail.toJsonString());
        // Each approver becomes a "to" recipient whose sort is its level, so the chosen order
        // travels with the message.
        RelationInfoConverter.addRelationsWithCallback(msg, members,
                new RelationInfoConverter.RelationInfoCallback() {
                    @Override
                    public void onRelationAdded(PraiseInfo target, GroupRelationInfo source) {
                        target.sort = source.level;
                        target.setType("to");
                    }
                });
        // The executor is added after the approvers, so it comes last in toUsers.
        msg.getToUsers().add(PraiseInfo.fromRelation(executor, "executor"));
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the base-class load once the activity exists.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()){
            return;
        }
        if(resultCode==Activity.RESULT_OK){
            switch (requestCode){
                // Project reply: missing data, empty JSON or an unparsable project returns without
                // changing the current project.
                case 400:
                    if (data == null) {
                        return;
                    }
                    String json = data.getStringExtra("text");
                    if (StringUtil.isEmpty(json)) {
                        return;
                    }
                    ProjectListResp.Project project = ProjectListResp.Project.parseJson(json);
                    if (project == null) {
                        return;
                    }
                    this.project = project;
                    projectView.setText(StringUtil.nonNull(this.project.getName()));
                    return;
                case 401:
                    // Approver reply from the sorted approver picker: an empty or unreadable list
                    // is ignored rather than clearing the approvers.
                    json=data.getStringExtra("text");
                    if (StringUtil.isEmpty(json)) {
                        return ;
                    }
                    List<GroupRelationInfo> members = Utility.parseArrayList(json, GroupRelationInfo.class);
                    if (Utility.isEmpty(members)) {
                        return ;
                    }
                    showMembers(members);
                    return;
                case 402:
                    json =data.getStringExtra("text");
                    if (StringUtil.isEmpty(json)) {
                        return;
                    }
                    // Executor reply: an unparsable value clears both the field and the label.
                    executor = GroupRelationInfo.fromJson(json);
                    if (executor == null) {
                        executorView.setText("");
                        return;
                    }
                    executorView.setText(StringUtil.nonNull(executor.getName()));
                    return;
                case 403:
                    // Only the first path is used, in line with the maximum of one set in onClick;
                    // the image is previewed in the row.
                    String[] paths = data.getStringArrayExtra("selected_paths");
                    if (paths != null && paths.length > 0) {
                        imagePath = paths[0];
                        ImageLoader.displayLocal(getActivity(), imagePath, qrcodeView);
                    }
                    return;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        Intent intent;
        int code;
        if(id==R.id.project_item){
            // Opens the project list for this group with no preselected project.
            intent=NormalActivity.newProjectListIntent(getActivity(),null,null,groupNumber,1);
            code=400;
        }else if(id==R.id.wechat_group_item){
            // The image picker allows the camera and at most one image.
            intent = SelectImages.createIntentWithPaths(getActivity(), null);
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setMaxCount(intent, 1);
            code = 403;
        } else if(id==R.id.audit_item){
             // The current approvers are handed to the sorted picker so it opens with them.
             intent=SelectSortApprovalPersonFragment.newIntent(getActivity(),groupNumber,groupName,groupId,members);
            code=401;
        } else if (id==R.id.excutor_item) {
            // The current executor's id, if any, is passed as the picker's preselection, with
            // select type 9.
            ArrayList<String> selectedIds = null;
            if(executor!=null){
                selectedIds=new ArrayList<>();
                selectedIds.add(executor.getUserId());
            }
            intent=GroupMembers.newPickerIntent(getActivity(),groupId,groupNumber,groupName,false,null,selectedIds);
            GroupMembers.putSelectType(intent, 9);
            code = 402;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, code);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The QR row is bound as an image row and the others as required value rows; all four send
        // clicks to onClick.
        projectView=UIAction.bindRequiredValueItem(view, R.id.project_item,R.string.crm_contract_project,this, false);
        qrcodeView = UIAction.bindImageItem(view, R.id.wechat_group_item,R.string.wechat_group_qrcode,this);
        auditView=UIAction.bindRequiredValueItem(view, R.id.audit_item,R.string.publish_approval_person,this, false);
        executorView=UIAction.bindRequiredValueItem(view, R.id.excutor_item,R.string.approval_executor_title,this, false);
    }
}
