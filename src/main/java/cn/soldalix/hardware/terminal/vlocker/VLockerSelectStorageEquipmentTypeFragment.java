/*
 * Lists the group's categories of type "220" through the inherited selection list, and lets the
 * user add entries and delete them. Adding goes through a footer row that opens
 * AddStorageEquipmentTypeFragment with request code 200, and the returned name becomes a new
 * category sent with editCategory. Deleting marks the item with status "d", removes it from the
 * list at once and sends the same edit call. The shared mAddPending flag tells onResponse whether
 * the reply to that edit call should be appended to the list, after an add, or ignored, after a
 * delete.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("VLockerSelectStorageEquipmenTypeFragment")
public class VLockerSelectStorageEquipmentTypeFragment extends SelectCategoryFragment {

  /**
   * Set to true when an add is submitted and false when a delete is submitted; onResponse reads it
   * but does not change it.
   */
  boolean mAddPending;

  @Override
  protected boolean showDeleteButton() {
    return true;
  }

  @Override
  protected void onDeleteClicked(Integer realPosition) {
    super.onDeleteClicked(realPosition);
    List<CategoryResp.Category> c = adapter.getItems();
    // The item is read before removal so that the same object, now marked "d", is what gets
    // submitted.
    CategoryResp.Category category = c.get(realPosition);
    category.setStatus("d");
    // intValue() selects remove(int), which removes by index; remove(Integer) would search for an
    // equal object instead.
    c.remove(realPosition.intValue());
    adapter.notifyDataSetChanged();
    showLoadingRes(R.string.submitting_data);
    CategoryRequestManager logic = new CategoryRequestManager(getAppContext());
    logic.editCategory(getCurrentUserId(), "220", groupNumber, category, new WeakRefResponseListener(this));
    mAddPending = false;
  }

  @Override
  public void onResponse(Response response) {
    int requestId = response.getRequestInfo().getRequestId();
    switch (requestId) {
      case 1284:
        dismissProgress();
        // Only after an add are the returned categories appended; after a delete the local list
        // was already trimmed, so the reply is not merged.
        if (mAddPending) {
          CategoryResp resp = (CategoryResp) response.getData();
          ArrayList<CategoryResp.Category> vLockerCategories = resp.getCategorys();
          if (Utility.isNotEmpty((Collection) vLockerCategories)) {
            List<CategoryResp.Category> c = adapter.getItems();
            // The adapter may hold no list yet, and a fresh list lets addAll run without a null
            // target.
            if (c == null) {
              c = new ArrayList<CategoryResp.Category>();
            }
            c.addAll(vLockerCategories);
            adapter.setData(c);
          }
        }
        break;
      default:
        super.onResponse(response);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results arriving after the fragment has been detached are dropped before any view or request
    // work is done.
    if (!isAdded()) {
      return;
    }
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 200:
          // A result without data carries no name, so nothing is sent and mAddPending keeps its
          // previous value.
          if (data == null) {
            break;
          }
          mAddPending = true;
          String name = data.getStringExtra("text");
          CategoryResp.Category category = new CategoryResp.Category();
          category.setName(name);
          category.setType("220");
          category.setGroupId(groupNumber);
          showLoadingRes(R.string.submitting_data);
          CategoryRequestManager logic = new CategoryRequestManager(getAppContext());
          logic.editCategory(getCurrentUserId(), "220", groupNumber, category, new WeakRefResponseListener(this));
          break;
        default:
          super.onActivityResult(requestCode, resultCode, data);
          break;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    View footItem = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, null);
    footItem.setOnClickListener(this);
    ((TextView) footItem.findViewById(R.id.key)).setText(R.string.add);
    // The footer is added with isSelectable false so it is not treated as a list item; its taps
    // reach onClick through the listener set above.
    listView.addFooterView(footItem, null, false);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // A tap on a view with id R.id.item opens the name entry screen, and request code 200 routes
    // its result to the matching case in onActivityResult.
    if (id == R.id.item) {
      startActivityForResult(NormalActivity.newIntent(getActivity(), AddStorageEquipmentTypeFragment.class), 200);
    } else {
      super.onClick(v);
    }
  }

  /**
   * 创建选择存储设备类型页面的启动 intent
   *
   * @param context  上下文
   * @param title    标题
   * @return 启动 Intent
   */
  public static Intent createIntent(Context context, String schoolId, String groupNumber, int selectType, String title) {
    Intent intent = NormalActivity.newIntent(context, VLockerSelectStorageEquipmentTypeFragment.class);
    // schoolId is stored under the "category_id" key.
    intent.putExtra("category_id", schoolId);
    intent.putExtra("title", title);
    intent.putExtra("select_type", selectType);
    intent.putExtra("group_number", groupNumber);
    return intent;
  }

  @Override
  protected boolean isErrorHandlingEnabled() {
    return true;
  }
}
