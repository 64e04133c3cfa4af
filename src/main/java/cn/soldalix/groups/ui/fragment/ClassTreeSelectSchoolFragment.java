/*
 * Extends an area-based school search so that picking a school opens the tree-group school screen.
 * It also adds a header row for creating a school that is not in the results. onViewCreated
 * inflates that header and wires both its row click and a clickable span in its title to the
 * create-school screen, then hides it until onSchoolsLoaded reveals it. The row passes the current
 * search text to the creation screen as a starting name, while the link passes an empty name.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.oem.SearchSchoolByAreaFragment;
import cn.soldalix.oem.SelectTreeGroupSchoolIdFragment;

/**
 * 学校选择
 */
@FragmentName("ClassTreeSelectSchoolFragment")
public class ClassTreeSelectSchoolFragment extends SearchSchoolByAreaFragment {

    /**
     * Header row added in onViewCreated; it is null before then, which is why onSchoolsLoaded
     * checks it before showing it.
     */
    private View sectionView;

    /**
     * 学校选择
     *
     * @param context  上下文
     */
    public static Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, ClassTreeSelectSchoolFragment.class);
    }

    @Override
    protected void onSchoolsLoaded() {
        super.onSchoolsLoaded();
        if (sectionView != null) {
            sectionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Intent buildSchoolIntent(GroupResp.PesSchool school) {
        // The numeric school id is sent as a string, together with the school's name and open
        // type.
        return SelectTreeGroupSchoolIdFragment.createIntent(getActivity(), String.valueOf(school.id), school.name, school.openType, false);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Tapping the header row carries the text typed so far into the creation screen.
        if (id == R.id.section) {
            startActivity(ClassTreeCreateSchoolFragment.createIntent(getActivity(), searchInput.getText().toString()));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.class_tree_select_school_title);
        View section = addHeader(R.layout.section_item);
        section.findViewById(R.id.section).setOnClickListener(this);

        TextView title = section.findViewById(R.id.section_title);
        String text = getString(R.string.class_school_not_exist);
        SpannableString spStr = new SpannableString(text);
        // Characters 6 to 12 of the resource text become a link, since end index 13 is exclusive.
        // The text must be at least 13 characters long, or setSpan throws.
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                startActivity(ClassTreeCreateSchoolFragment.createIntent(getActivity(), ""));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // The link uses the link colour without an underline, overriding the default
                // ClickableSpan look.
                ds.setColor(getResources().getColor(R.color.link_text));
                ds.setUnderlineText(false);
            }
        }, 6, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        title.setText(spStr);
        sectionView = section;

        // Stays hidden until onSchoolsLoaded shows it, so the create option appears only once
        // search results have arrived.
        sectionView.setVisibility(View.GONE);
    }
}
