/*
 * Shows the categories of one course for one student and opens a category screen on tap.
 * onActivityCreated binds the lazily built adapter and shows any cached list read under a key
 * built from the current user, contact and category ids. It then sends a fresh request whose 4359
 * response replaces the items through showCategories. The title depends on whether the contact is
 * the signed-in user.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 习作列表
 */
@FragmentName("StudentUnitSummaryFragment")
public class UnitSummaryFragment extends PrefListFragment {
     private String contactId;    // 学生id
     private String contactName;  // 学生名字
     private String categoryId; // 课程id
     private String categoryName;    // 课程name

     @Override
     public void onCreate(@Nullable Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Bundle bundle = getArguments();
          // All four values come from the arguments. A missing key leaves its field null; it is
          // then passed as is into the cache key and the request, and shown as empty text in the
          // title or subtitle.
          contactId = bundle.getString("contact_id");
          categoryId = bundle.getString("category_id");
          categoryName = bundle.getString("category_name");
          contactName = bundle.getString("contact_name");
     }

     @Override
     protected int finishActivity() {
          return R.layout.pref_sub_list_view;
     }

     @Override
     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (parent instanceof ListView) {
               int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
               // Header rows take the first positions, so a negative adjusted position means a
               // header was tapped.
               int adjPosition = position - headerViewsCount;
               if (adjPosition < 0) {
                    return; // 点击了header
               }
          }
          // The raw position is used because ListView's getItemAtPosition already counts header
          // rows through its wrapped adapter.
          CategoryResp.Category s = (CategoryResp.Category) parent.getItemAtPosition(position);
          // Items without an id are ignored, since the id is turned into the string passed to the
          // next screen.
          if (s == null || s.getId() == null) {
               return;
          }

          startActivity(NormalActivity.createStudentCategoryIntent(getActivity(), contactId, contactName, String.valueOf(s.getId()), s.getName()));
     }

     private CategoryListAdapter adapter;

     /**
      * Created on first use and then kept, so the list view and showCategories always work on the
      * same adapter instance.
      */
     private CategoryListAdapter getAdapter() {
          if (adapter == null) {
               adapter = new CategoryListAdapter(getActivity());
               adapter.setShowArrow(true);
          }
          return adapter;
     }

     public void showCategories(List<CategoryResp.Category> categories) {
          CategoryListAdapter adapter = getAdapter();
          adapter.setItems(categories);
          adapter.notifyDataSetChanged();
     }

     @Override
     protected void handleResponse(Response response) {
          // A response that arrives after the fragment is detached is dropped before anything
          // touches the activity.
          if (!isAdded()) {
               return;
          }
          int requestId = response.getRequestInfo().getRequestId();
          switch (requestId) {
          case 4359: {
               CategoryResp resp = (CategoryResp) response.getData();
               // Only code 1 counts as success. Otherwise the error message is shown, and the
               // items already displayed, possibly from the cache, stay unchanged.
               if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
               }

               showCategories(resp.getCategorys());
               break;
          }

          default:
               super.handleResponse(response);
               break;
          }
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          listView.setAdapter(getAdapter());
          String userId = getCurrentUserId();
          String key = PraxisRequestService.buildFileKey(userId, "unit_summary",
                  null, null, null, null,
                  contactId, categoryId,
                  null,  null, null);
          // The cached copy is shown at once under the same code-1 rule as the network response,
          // so the list is filled before the request completes.
          CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, CategoryResp.class);
          if (categoryResp != null && categoryResp.getCode() == 1) {
               showCategories(categoryResp.getCategorys());
          }

          ensureHandler();
          // The request is sent after the cache read, so a successful fresh response overwrites
          // the cached items.
          PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
          requestService.getStudentUnitSummary(userId, contactId, categoryId, "unit_summary",
                  true, new WeakRefResponseListener(this));
     }

     @Override
     public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);
          // When the contact is the current user, the fixed own-course title is used. Otherwise
          // the student's name is formatted into the title, with a null name shown as empty.
          if (StringUtils.equals(getCurrentUserId(), contactId)) {
               UIAction.setTitleRes(this, R.string.my_course_title);
          } else {
               UIAction.setTitleText(this, getString(R.string.my_praxis_title_fmt,StringUtils.nullToEmpty(contactName)));
          }
          UIAction.setSubTitleText(this, StringUtils.nullToEmpty(categoryName));
     }
}
