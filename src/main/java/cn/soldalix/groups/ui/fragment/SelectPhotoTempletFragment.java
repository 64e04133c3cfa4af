/*
 * Shows eleven photo template images in a grid. Tapping one records its position and opens the
 * image picker, capped at a number of images that depends on that position, with capture enabled.
 * The picked paths, the group details read from the arguments, and the chosen position go into the
 * photo template intent, and this screen finishes once that activity starts. The grid position is
 * the only link between a template image and its image limit.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.ExtendGridView;

import java.util.ArrayList;

@FragmentName("SelectPhotoTempletFragment")
public class SelectPhotoTempletFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ExtendGridView gridView;
    /**
     * Grid position of the tapped template. It is set in onItemClick and read in onActivityResult,
     * where it is passed on to the template screen.
     */
    private int selectedIndex;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_photo_templet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here because gridView is assigned in onViewCreated, which runs
        // earlier. The order of this list fixes the grid positions that onItemClick's switch
        // relies on.
        TempletAdapter adapter = new TempletAdapter(getActivity());
        gridView.setAdapter(adapter);
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(R.drawable.photo_temple_1);
        list.add(R.drawable.photo_temple_2);
        list.add(R.drawable.photo_temple_3);
        list.add(R.drawable.photo_temple_4);
        list.add(R.drawable.photo_temple_5);
        list.add(R.drawable.photo_temple_6);
        list.add(R.drawable.photo_temple_7);
        list.add(R.drawable.photo_temple_8);
        list.add(R.drawable.photo_temple_9);
        list.add(R.drawable.photo_temple_10);
        list.add(R.drawable.photo_temple_11);
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // -1 is RESULT_OK. Request code 1 is the image picker started in onItemClick.
        if (-1 == resultCode && data != null) {
            switch (requestCode) {
                case 1:
                    String[] paths = data.getStringArrayExtra("selected_paths");
                    if (paths == null || paths.length < 0) {
                        return;
                    }
                    // Copies the picked paths into a list for createPhotoTempletIntent, keeping
                    // the picker's order.
                    ArrayList<String> urls = new ArrayList<String>();
                    for (String p : paths) {
                        urls.add(p);
                    }
                    Activity act = getActivity();
                    Intent intent = NormalActivity.createPhotoTempletIntent(act, groupId, groupNumber, groupType, groupName, urls, selectedIndex, messageType);
                    startActivityAndFinish(intent);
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, since args is used without a null check.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        messageType = args.getString("message_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        Intent intent = SelectImages.createIntent(getActivity());
        // Image limit per position: 0, 7, 9 and 10 allow 1; position 1 allows 2; positions 2 and 8
        // allow 3; positions 3, 4 and 5 allow 4; position 6 allows 8. Tapping the seventh template
        // (position 6) therefore lets the user pick up to 8 images.
        switch (selectedIndex) {
            case 0:
            case 9:
            case 7:
            case 10:
                SelectImages.setMaxCount(intent, 1);
                break;
            case 1:
                SelectImages.setMaxCount(intent, 2);
                break;
            case 2:
                SelectImages.setMaxCount(intent, 3);
                break;
            case 3:
            case 4:
            case 5:
                SelectImages.setMaxCount(intent, 4);
                break;
            case 6:
                SelectImages.setMaxCount(intent, 8);
                break;
            case 8:
                SelectImages.setMaxCount(intent, 3);
                break;
        }
        // Capture and the extra limit flag are set on every launch, whatever the position. Request
        // code 1 is what onActivityResult matches.
        SelectImages.setCaptureEnabled(intent, true);
        SelectImages.setExtraLimit(intent, true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.select_photo_temple_title);
        gridView = (ExtendGridView) view.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Grid adapter whose items are drawable resource ids. Each id is set as the cell background,
     * and the scale type is fixed once, when the cell is inflated.
     */
    private class TempletAdapter extends BaseListAdapter2<Integer> {

        public TempletAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.select_temple_item, parent, false);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.iconView.setBackgroundResource(getItem(position));
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
        }
    }
}
