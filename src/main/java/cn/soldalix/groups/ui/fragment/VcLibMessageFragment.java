/*
 * Lists the messages of one resource library category within a course and lets the user publish a
 * chosen one. refreshList and loadMore both send request 1072: the first has no offset, the second
 * uses the offset saved from the last successful 1072 response, and that response also decides
 * whether more pages may load. Tapping a row or its more button stores the item in resource and
 * opens an option menu. Choosing publish sends a request whose 7426 response marks that item
 * published, broadcasts a resource list refresh and finishes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 资源库分类消息列表
 */
@FragmentName("VcLibMessageFragment")
public class VcLibMessageFragment extends ResourceLibMessageFragment {

     /**
      * Offset from the last successful 1072 response. It stays null until then, and in that case
      * loadMore sends null as well.
      */
     private Integer startOffset;
     private Integer loadFlag;
     private String categoryId;
     private String categoryName;
     /**
      * Message type from the arguments. It becomes the query's type, and when it equals "1073" the
      * menu gets an extra publish entry.
      */
     private String messageType16;

     private OptionPicker menuDialog;

     /**
      * Course number, sent as the group id of both list queries.
      */
     protected String courseNumber;

     @Override
     public void onCreate(@Nullable Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Bundle bundle = getArguments();
          bundle.getString("group_id");
          bundle.getString("group_type");
          // groupNumber is an inherited field. It is used for the publish request and for the rule
          // that shows the publish entry.
          groupNumber = bundle.getString("group_number");
          bundle.getString("group_name");
          messageType16 = bundle.getString("message_type");

          if (bundle.containsKey("course_type")) {
               bundle.getString("course_type");
          }
          if (bundle.containsKey("course_number")) {
               courseNumber = bundle.getString("course_number");
          }
          if (bundle.containsKey("course_name")) {
               bundle.getString("course_name");
          }
          if (bundle.containsKey("category_id")) {
               categoryId = bundle.getString("category_id");
          }
          if (bundle.containsKey("category_name")) {
               categoryName = bundle.getString("category_name");
          }
     }

     @Override
     protected int getLayoutId(){
          return R.layout.select_vc_message_list;
     }

     @Override
     protected boolean needsClassInfo() {
          return false;
     }

     @Override
     protected void initTitle(View v) {
          UIAction.setTitleRes(this, R.string.vc_lib_title);
          UIAction.setSubTitleText(this, StringUtils.nullToEmpty(categoryName));
     }

     @Override
     protected boolean supportsExpand() {
          return true;
     }

     @Override
     protected void refreshList() {
          // The query sent ends with type set to messageType16, extension type "down", extension
          // "category" and the course number as group id. A category id is added when one is
          // given.
          Message message = new Message();
          Utility.fillSenderInfo(message);
          message.setType("down");
          message.setGroupId(courseNumber);
          if(!StringUtils.isEmpty(messageType16)){
               message.setExtensionType(messageType16);
          }
          message.setExtensionType("down");
          message.setType(messageType16);
          if(!StringUtils.isEmpty(categoryId)){
               // Long.valueOf throws NumberFormatException if the category id is not a plain
               // number.
               message.setCategoryId(Long.valueOf(categoryId));
          }
          message.setGroupId(courseNumber);
          message.setExtension("category");
          ensureHandler();
          MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
          // A null offset asks for the first page. The same request id 1072 is handled in
          // handleResponse for both refresh and paging.
          manager.queryCategoryMessages(1072, message, getCurrentUserId(), 0, null, new WeakRefResponseListener(this));

     }

     @Override
     protected void loadMore() {
          Message message = new Message();
          Utility.fillSenderInfo(message);
          message.setType("up");
          message.setGroupId(courseNumber);
          if(!StringUtils.isEmpty(messageType16)){
               message.setExtensionType(messageType16);
          }
          // Paging uses extension type "up" and the stored startOffset, so it continues from where
          // the last 1072 response left off.
          message.setExtensionType("up");
          message.setType(messageType16);
          if(!StringUtils.isEmpty(categoryId)){
               message.setCategoryId(Long.valueOf(categoryId));
          }
          message.setGroupId(courseNumber);
          message.setExtension("category");
          ensureHandler();
          MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
          manager.queryCategoryMessages(1072, message, getCurrentUserId(), 0, startOffset, new WeakRefResponseListener(this));
     }

     @Override
     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (parent instanceof ListView) {
               int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
               int adjPosition = position - headerViewsCount;
               if (adjPosition < 0) {
                    return; // 点击了header
               }
          }

          MessageDetail s = (MessageDetail) parent.getItemAtPosition(position);
          if (s == null) {
               return;
          }
          showMoreMenu(s);
     }

     @Override
     protected void handleResponse(Response response) {
          if (!isAdded()) {
               return;
          }

          int requestId = response.getRequestInfo().getRequestId();
          switch (requestId) {
          case 1072: {
               // The base handler runs first for this response, and the paging state is updated
               // here afterwards.
               super.handleResponse(response);
               MessageResp resp = (MessageResp) response.getData();
               if (resp != null && resp.getCode() == 1) {
                    listView.onRefreshComplete();
                    // A missing offset becomes 0, so the next loadMore still sends a number.
                    startOffset = (resp.getOffset() == null) ? 0 : resp.getOffset();
                    loadFlag = resp.getLoadFlag();
                    // Loading more is turned off unless the flag is present and not DISABLED. For
                    // example, a null flag and a DISABLED flag both end paging, while any other
                    // value enables it.
                    if (((loadFlag != null) && loadFlag.equals(Constants.ToggleFlag.DISABLED)) || (loadFlag == null)) {
                         listView.setCanLoadMore(false);
                         listView.setNoMore(null);
                    } else {
                         listView.setCanLoadMore(true);
                    }
               } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
               }

               break;
          }
          case 7426: {
               // The loading dialog opened by submitResource is closed whatever the result.
               dismissProgress();
               MessageResp resp = (MessageResp) response.getData();
               if (resp != null && resp.getCode() == 1) {
                    // resource is the item last chosen for the menu. Marking it "1" and notifying
                    // the adapter updates its row before the screen finishes.
                    if (resource != null) {
                         resource.setStatus("1");
                         getAdapter().notifyDataSetChanged();
                    }
                    // 更新资源列表
                    Intent notifyIntent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
                    // Sent through LocalBroadcastManager, so only receivers registered in this app
                    // process get it.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notifyIntent);

                    showShortToast(R.string.publish_resource_success);
                    setResultAndFinish(new Intent());
               } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
               }
               break;
          }

          default:
               super.handleResponse(response);
               break;
          }
     }

     @Override
     public void onClick(View v) {
          int id = v.getId();
          switch (id) {
          case R.id.more:
               // The more button carries its row's MessageDetail as a tag. A button without one
               // does nothing.
               MessageDetail resource = (MessageDetail) v.getTag();
               if (resource == null) {
                    return; // 找不到相关数据
               }
               showMoreMenu(resource);
               break;
          default:
               // Any other click is passed to the base class.
               super.onClick(v);
          }
     }

     private MessageDetail resource;
     /**
      * Both row taps and more-button taps end up here.
      */
     private void showMoreMenu(MessageDetail resource) {
          if (resource == null) {
               return;
          }
          // The item is stored before the showing check, so a call while the menu is open still
          // changes which item a later choice acts on.
          this.resource = resource;

          if ((menuDialog != null) && menuDialog.isShowing()) {
               return;
          }

          // The picker is built once and cleared when reused, so entries from the previous item
          // are not carried over.
          if (menuDialog == null) {
               menuDialog = new OptionPicker(getActivity());
               menuDialog.setOnMenuItemClickListener(this);
          } else {
               menuDialog.clear();
          }

          // The publish entry appears when the item's status is "3" or no group number is set. For
          // an item with status "1" inside a group it is left out.
          if ("3".equals(resource.getStatus())||StringUtils.isEmpty(groupNumber)) {
               menuDialog.addItem(0, R.string.publish_resource_menu);
          }
          // For message type "1073" a second entry with the same key 0 is added, so both entries
          // lead to submitResource.
          if("1073".equals(messageType16)){
               menuDialog.addItem(0, R.string.praxis_publish_title);
          }
          // Key 2 is the cancel entry, which onOptionSelected ignores.
          menuDialog.addItem(2, R.string.cancel);
          menuDialog.show();
     }

     @Override
     public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
          // Only choices from this fragment's own picker are handled here; choices from any other
          // picker go to the base class.
          if (picker == menuDialog) {
               if (resource == null) {
                    return;
               }

               int key = item.getId();
               switch (key) {
               case 0: // 发布
                    submitResource();
                    break;
               }
          } else {
               super.onOptionSelected(picker, item);
          }
     }

     @Override
     public void onDestroyView() {
          super.onDestroyView();
          // The open picker is dismissed and the reference cleared, so showMoreMenu builds a new
          // one for the next view's activity.
          if (menuDialog != null) {
               if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
               }
               menuDialog = null;
          }
     }

     private void submitResource() {
          if (resource == null) {
               return;
          }

          // The request carries a fresh random refId, the sender taken from UserInfo, the group
          // number and, when present, the chosen item's message id.
          Message message = new Message();
          String refId = MessageManager.randomId();
          message.setRefId(refId);

          UserInfo userInfo = UserInfo.getInstance();
          // Long.parseLong throws NumberFormatException if the stored user id is null or not
          // numeric.
          message.setFromUserId(Long.parseLong(userInfo.getUserId()));
          message.setFromClientId(userInfo.getAlias());
          message.setGroupId(groupNumber);

          if (!StringUtils.isEmpty(resource.getMsgId())) {
               // A non-empty msgId must be numeric for Long.valueOf. An empty one is skipped, and
               // the message goes without an id.
               message.setId(Long.valueOf(resource.getMsgId())); // 消息id
          }

          // The loading dialog stays up until the 7426 response calls dismissProgress.
          showLoadingWithId(R.string.submitting_data, false);

          ensureHandler();
          MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
          manager.publishVcMessage2(getCurrentUserId(), groupNumber, message, new WeakRefResponseListener(this));
     }
}
