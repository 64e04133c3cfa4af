/*
 * Extends the base publishing form with a required title, a category choice and a comment on/off
 * switch, and adds all three to the message the base class builds. The category comes from a cache
 * at activity creation, or from a picker activity launched from the category row. A category
 * chosen in the picker is shown at once and written back to the cache. The comment flag starts on,
 * is restored from a stored content record when one exists, and then follows the checkbox.
 * buildMessage rejects a missing title or category before the base class builds anything.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PublishSchoolDllFragment")
public class PublishSchoolDllFragment extends BaseContentFragment
								implements CompoundButton.OnCheckedChangeListener {

	private EditText titleEdit;
	private TextView categoryView;
	private CategoryResp.Category category;
	private CheckBox commentCheckBox;

	/**
	 * Starts on; onActivityCreated changes it only when a stored record exists, and only a stored
	 * "0" turns it off.
	 */
	private boolean commentOn = true;

	/**
	 * Null means no category has been chosen yet, and buildMessage refuses to build while it stays
	 * null.
	 */
	private String categoryId;
	private String categoryName;

	@Override
	protected int getHintRes() {
		return R.string.publish_school_dll_hint;
	}

	@Override
	protected int getEmptyContentErrorRes() {
		return R.string.publish_school_dll_empty;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.publish_school_dll;
	}

	@Override
	protected int getTitleRes() {
		return R.string.publish_school_dll_title;
	}

	@Override
	protected Message buildMessage(boolean resend) {
		// The title is trimmed, so a title of only spaces counts as empty and is rejected.
		String titleText = titleEdit.getText().toString().trim();
		if (StringUtils.isEmpty(titleText)) {
			showShortToast(R.string.publish_school_dll_err_empty_title);
			return null;
		}

		// Both checks return before super.buildMessage, so the base checks and their toasts run
		// only once title and category are present.
		if (categoryId == null) {
			showShortToast(R.string.column_is_empty);
			return null;
		}

		// The base class may return null; that null is passed back unchanged without adding title
		// or flags.
		Message msg = super.buildMessage(resend);
		if (msg != null) {
			msg.setTitle(titleText);
			// The server gets the flag as the string "1" or "0", not as a boolean.
			msg.setCommentOn(commentOn ? "1" : "0");
			if (!StringUtils.isEmpty(categoryId)) {
				try {
					// For example, "42" becomes 42L; a value that does not parse leaves the
					// category id unset but still returns the message.
					long id = Long.parseLong(categoryId);
					msg.setCategoryId(Long.valueOf(id));
				} catch (NumberFormatException e) {
					// 非数字的分类 id 不设置
				}
			}
			String text = msg.getContent();
			// Line breaks are removed with nothing put in their place, so "a\nb" is sent as "ab".
			if (text.contains("\n")) {
				msg.setContent(text.replace("\n", ""));
			}
		}
		return msg;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.item) {
			Intent intent = NormalActivity.createCategoryIntent(getActivity(), getGroupNumber());
			// Request code 1 must match the case 1 branch in onActivityResult, which reads the
			// picked category.
			startActivityForResult(intent, 1);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Face, mention and recording entries from the shared layout are hidden for this message
		// type.
		view.findViewById(R.id.face).setVisibility(View.GONE);
		view.findViewById(R.id.at).setVisibility(View.GONE);
		view.findViewById(R.id.record).setVisibility(View.GONE);
		View itemView = view.findViewById(R.id.item);
		itemView.setOnClickListener(this);

		titleEdit = (EditText) view.findViewById(R.id.title);
		titleEdit.setHint(R.string.publish_school_dll_hint_title);
		UIAction.setKeyTextRes(view, R.string.publish_school_dll_sync_category);
		categoryView = (TextView) view.findViewById(R.id.value);
		// The placeholder text stays until a cached or picked category replaces it.
		categoryView.setText(R.string.publish_school_dll_sync_category_def);
		commentCheckBox = (CheckBox) view.findViewById(R.id.chk_is_comment_on);
		commentCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looks up a stored record by group message URI, message type and user; null keeps the
		// default of comment on.
		ContentQueries.ContentRecord r = ContentQueries.ContentRecord.query(getActivity(),
				MessageManager.buildMessageUri(getGroupNumber()), getMessageType(), getCurrentUserId());
		if (r != null) {
			// Any value other than "0", null included, means comments are on.
			commentOn = !"0".equals(r.getCommentOn());
		}
		// The listener was attached in onViewCreated, so a state change here also passes through
		// onCheckedChanged.
		commentCheckBox.setChecked(commentOn);

		// The cache key uses user, group and message type, the same keys saveCategory uses below.
		CategoryResp.Category c = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
		//没有 Category 缓存信息
		if (c == null) {
			return;
		}

		categoryId = String.valueOf(c.getId());
		categoryName = c.getName();
		categoryView.setText(StringUtils.nullToEmpty(categoryName));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result can arrive after the fragment is detached; it is dropped then so no view is
		// touched.
		if (!isAdded()) {
			return;
		}
		// A cancelled pick or an empty result goes to the base class, and the current category
		// stays.
		if ((resultCode != Activity.RESULT_OK) || (data == null)) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case 1:
			// The picker returns the category as JSON under "text"; empty or unparsable JSON
			// leaves the current choice.
			String text = data.getStringExtra("text");
			if (StringUtils.isEmpty(text)) {
				return;
			}

			CategoryResp.Category category = CategoryResp.Category.fromJson(text);
			if (category == null) {
				return;
			}

			this.category = category;
			categoryId = String.valueOf(this.category.getId());
			categoryName = this.category.getName();
			categoryView.setText(StringUtils.nullToEmpty(categoryName));
			// 存储分类
			UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), category);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps the flag that buildMessage sends in step with the checkbox.
		commentOn = isChecked;
	}
}
