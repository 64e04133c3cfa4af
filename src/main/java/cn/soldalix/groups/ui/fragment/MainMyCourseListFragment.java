/*
 * Lists the current user's courses with per-course unread counts and shows an add button depending
 * on the user's role. onActivityCreated starts two loaders: loader 0 (ChatListLoader) yields the
 * GroupInfo2 rows for the adapter and loader 1 (TypedMessageLoader) yields unread counts; both are
 * built with courseType "20" from onCreate. The add button's state first comes from a cached role
 * response on disk and is then refreshed by a role request whose reply, with request id 2825,
 * reaches onResponse. Tapping a course opens its group home and the add button opens course
 * creation. CourseAdapter2 joins both loader results when it binds a row.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ChatListLoader;
import cn.soldalix.groups.logic.loader.TypedMessageLoader;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.List;

/**
 * 我的课程
 */
@FragmentName("MainMyCourseListFragment")
public class MainMyCourseListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Created lazily on the application context the first time the role request is made.
	 */
	private CourseManager personCache;
	private CourseAdapter2 courseAdapter;

	/**
	 * Kept across onCreateLoader calls so a recreated loader id reuses the same instance, which is
	 * retyped and told its content changed instead of rebuilt.
	 */
	private ChatListLoader courseLoader;
	private TypedMessageLoader courseListLoader;
	private String courseType;

	private ImageButton addButton;

	/**
	 * Lazy so that onViewCreated and both loader callbacks share one adapter instance.
	 */
	private CourseAdapter2 getCourseAdapter() {
		if (courseAdapter == null) {
			courseAdapter = new CourseAdapter2(getActivity());
		}
		return courseAdapter;
	}
	private CourseManager getPersonCache() {
		if (personCache == null) {
			personCache = new CourseManager(getActivity().getApplicationContext());
		}
		return personCache;
	}


	/**
	 * The button is shown only when isTeacher equals ToggleFlag.ENABLED; null or any other value
	 * hides it.
	 */
	private void updateAddButton(CourseResp2 resp) {
		boolean show = false;
		if (resp.getIsTeacher()!=null && Constants.ToggleFlag.ENABLED.equals(resp.getIsTeacher())) {
			show = true;
		}
		addButton.setVisibility(show ? View.VISIBLE : View.GONE);
		if(resp.getIsExists()!=null){
			boolean exist = Constants.ToggleFlag.ENABLED.equals(resp.getIsExists());
		}
	}
	@Override
	public void onResponse(Response response) {
		// Replies that arrive after the fragment is detached are dropped, since the code below
		// touches views.
		if (!isAdded()) {
			return;
		}
		int requestId = response.getRequestInfo().getRequestId();
    // Only the role reply is handled here; every other request id goes to the base list fragment.
    if ( requestId != 2825) {
      super.onResponse(response);
      return;
    }
    CourseResp2 resp = (CourseResp2) response.getData();
		// Code 1 counts as success; any other code, or a null body, shows the response message and
		// leaves the button as it was.
		if (resp != null && resp.getCode() == 1) {
			updateAddButton(resp);
		} else {
			UIAction.showResponseMessage(this, getActivity(), response, 0);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    LoaderManager lm = getLoaderManager();
    // Loader 0 supplies course rows and loader 1 supplies unread counts; onDestroyView destroys
    // the same two ids.
    lm.initLoader(0, null, this);
    lm.initLoader(1, null, this);
		String userId = getCurrentUserId();
		// The cached role response is read from a file named from the user id and "role", so the
		// button can show before the network reply.
		String roleFileName = CourseManager.buildCourseFileName(userId, "role", null, null);
		CourseResp2 resp = Utility.readCacheFile(getActivity(), userId,
				roleFileName, CourseResp2.class);
		if (resp != null && resp.getCode() == 1) {
			updateAddButton(resp);
		}
		ensureHandler();
		// The role request follows the cached read; its reply updates the button a second time in
		// onResponse.
		getPersonCache().getMyCourseRole(userId, "role", true, new WeakRefResponseListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_right_img_btn: {
				startActivity(NormalActivity.createCourseIntent(getActivity()));
				break;
			}
			default:
				// Every other click, including the back button, is left to the base list fragment.
				super.onClick(v);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed type given to both loaders in onCreateLoader.
		courseType = "20";
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Any id other than 0 or 1 returns null.
		switch (id) {
			case 0: {
				if (courseLoader == null) {
					courseLoader = new ChatListLoader(getActivity(),
							getCurrentUserId(),
							courseType);
				} else {
					// On reuse the type is reapplied and onContentChanged forces a reload with it.
					courseLoader.setType(courseType);
					courseLoader.onContentChanged();
				}
				return courseLoader;
			}
			case 1: {
				if (courseListLoader == null) {
					courseListLoader = new TypedMessageLoader(getActivity(), getCurrentUserId());
					courseListLoader.setType(courseType);
					// Ids are reset to null in both branches, so the counts are always requested
					// with no id filter set here.
					courseListLoader.setIds(null);
				} else {
					courseListLoader.setIds(null);
                    courseListLoader.setType(courseType);
					courseListLoader.onContentChanged();
				}
				return courseListLoader;
			}
			default: {
				return null;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
    LoaderManager lm = getLoaderManager();
    lm.destroyLoader(0);
    lm.destroyLoader(1);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Header rows give a negative adjusted position and are ignored.
		if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
			return;
		}
    ContentQueries.GroupInfo2 entity = (ContentQueries.GroupInfo2)parent.getItemAtPosition(position);
    // Rows without a group id open nothing.
    if (entity == null || StringUtils.isEmpty(entity.getGroupId())) {
      return;
    }
		startActivity(NormalActivity.groupHomeIntent(getActivity(),
                entity.getGroupId(), entity.getNumber(),
                entity.getName(), entity.isInvite(), entity.getLogo()));
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
    switch (loader.getId()) {
      case 0: {
        CourseAdapter2 adapter = getCourseAdapter();
        // The loaded list replaces the adapter's items wholesale.
        List<ContentQueries.GroupInfo2> newGroupList = (List<ContentQueries.GroupInfo2>) data;
        adapter.setItems(newGroupList);
        adapter.notifyDataSetChanged();
        break;
      }
      case 1: {
        UnreadCountManager.UnreadCounts counts = (UnreadCountManager.UnreadCounts) data;
        // A null result clears the counts, so every row then shows 0.
        HashMap<String, Integer> systemCounts = counts != null ? counts.getSystemCounts() : null;
        CourseAdapter2 adapter = getCourseAdapter();
        adapter.setNotifyNumbers(systemCounts);
        adapter.notifyDataSetChanged();
        break;
      }
    }
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    addButton = UIAction.setRightImageButton(view, R.drawable.ic_add, this);
    // Hidden until a role response with isTeacher enabled arrives, from the cache file or the
    // network.
    addButton.setVisibility(View.GONE);
		// listView comes from BaseListFragment.
		listView.setAdapter(getCourseAdapter());
	}

	@Override
	protected int getTitleResId() {
		return R.string.course_title;
	}

  public class CourseAdapter2 extends BaseListAdapter2<ContentQueries.GroupInfo2> {

    /**
     * Unread counts keyed by group number; replaced wholesale by each loader 1 result, and may be
     * null.
     */
    private HashMap<String, Integer> notifyNumbers;

    public CourseAdapter2(Context context) {
      super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
      CourseViewHolder holder;
      if (convertView == null) {
        holder =  new CourseViewHolder();
        convertView = getInflater().inflate(R.layout.college_course_item, parent, false);
        holder.iconView = (ImageView) convertView.findViewById(R.id.icon_wrapper);
        holder.nameView = (TextView) convertView.findViewById(R.id.course_name);
        TextView managerView = (TextView) convertView.findViewById(R.id.course_manager);
        holder.notifyView = (NotifyNumberView) convertView.findViewById(R.id.notify_num);
        convertView.setTag(holder);
      } else {
        holder = (CourseViewHolder) convertView.getTag();
      }
      ContentQueries.GroupInfo2 item = getItem(position);
      String iconUrl = item.getLogo();
      holder.nameView.setText(StringUtils.emptyIfNull(item.getName()));
      ImageLoaderUtils.displayCourseCover(holder.iconView, iconUrl);

      // Counts are looked up by the row's number, not its group id. Example: a row numbered "1001"
      // with no "1001" key in the map, or a null map, shows 0.
      String groupId = item.getNumber();
      if (notifyNumbers == null || !notifyNumbers.containsKey(groupId)) {
        holder.notifyView.setNumber(0);
      } else {
        holder.notifyView.setNumber(notifyNumbers.get(groupId));
      }
      return convertView;
    }

    public void setNotifyNumbers(HashMap<String, Integer> notifyNumbers) {
      this.notifyNumbers = notifyNumbers;
    }

    /**
     * Cached in the row's tag so recycled views skip the findViewById calls.
     */
    class CourseViewHolder {
      ImageView iconView;
      TextView nameView;
      NotifyNumberView notifyView;
    }
  }
}
