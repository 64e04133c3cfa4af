/*
 * Shows a book for confirmation; the book arrives as JSON in the "text" argument. onCreate parses
 * the book along with the group fields, and onViewCreated sets up the title bar and the views.
 * onActivityCreated builds the cover image options and calls popFragment, which draws the cover
 * and fills the user's name. Tapping the cover opens an editor; its JSON result replaces mBookInfo
 * and triggers a redraw. The right title button serializes mBookInfo and moves to the next step,
 * closing this page. The book travels between screens only as a JSON string.
 */
package cn.soldalix.architecture.scancode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 扫描ISBN确认书籍信息界面
 */
@FragmentName("ScanIsBnBookInfoFragment")
public class ScanIsBnBookInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 图书信息
     */
    private BookData.Book mBookInfo;
    /**
     * The value cell inside the R.id.item row. It is filled with the current user's profile name,
     * not the book's title.
     */
    private TextView mNameView;

    private ImageView mIconView;

    /**
     * 群组 Id
     */
    private String mGroupId;
    /**
     * 群组编号
     */
    private String mGroupNumber;
    /**
     * 消息类型
     */
    private String mMessageType;
    private String mGroupName;

    /**
     * Built in onActivityCreated before the first popFragment call, so the cover always loads with
     * these options.
     */
    private DisplayImageOptions mDisplayOptions;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scan_isbn_book_info, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        String text = bundle.getString("text");
        // Missing or unparseable text leaves mBookInfo null and the group fields unset.
        // popFragment then draws nothing.
        if (StringUtil.isEmpty(text)) {
            return;
        }

        BookData.Book book = BookData.Book.parseJson(text);
        if (book == null) {
            return;
        }
        mBookInfo = book;

        // The group fields are not used on this screen. They are passed through unchanged to the
        // next-step intent.
        mGroupId = bundle.getString("group_id");
        mGroupNumber = bundle.getString("group_number");
        mMessageType = bundle.getString("message_type");
        mGroupName = bundle.getString("group_name");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIconView = (ImageView) view.findViewById(R.id.icon);
        mIconView.setOnClickListener(this);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, getString(R.string.alms_book_title));
        UIAction.setRightTitleButton(view, R.string.next_step, this);

        // The value view is looked up inside R.id.item only, so the name lands in that row's value
        // cell.
        mNameView = (TextView) view.findViewById(R.id.item).findViewById(R.id.value);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading, an empty URI and a failed load all show the same default book image. EXACTLY
        // scaling and EXIF orientation both apply to the cover.
        DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_book_default);
        builder.showImageForEmptyUri(R.drawable.bg_book_default);
        builder.showImageOnFail(R.drawable.bg_book_default);
        mDisplayOptions = builder.build();

        // The first draw happens here, once the options exist and the views are bound.
        popFragment();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Request code 0 is the editor that the cover tap opens. Only RESULT_OK with non-empty
            // text that parses into a book leads to a redraw.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    String text = data.getStringExtra("text");
                    if (StringUtil.isNotEmpty(text) && (mBookInfo = BookData.Book.parseJson(text)) != null) {
                        popFragment();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    /**
     * With book data present, shows the cover, then fills the name via finishActivity(). Runs on
     * first display and after each edit, so the from-user id is stamped again on the edited book.
     */
    private void popFragment() {

        if (mBookInfo == null) {
            return;
        }
        ImageLoaderUtils.displayImageOrPlaceholder(mIconView, mBookInfo.getLogo(), mDisplayOptions, null, R.drawable.bg_book_default);
        finishActivity();

    }

    /**
     * Looks up the current user's local profile. When a profile is found, it shows the profile's
     * name and stamps the book's from-user id with the current user id parsed as a long, so that
     * id must be a decimal number string. With no profile, neither the name nor the id is set.
     */
    private void finishActivity() {
        ContentQueries.UserProfile user = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
        if (user != null) {
            mNameView.setText(StringUtil.safeString(user.getName()));
            mBookInfo.setFromUserId(Long.parseLong(getCurrentUserId()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.title_right_btn:

                // The book goes forward as JSON together with the group fields.
                // startActivityAndFinish closes this page, so pressing back from the next screen
                // does not return here.
                String text = mBookInfo.toJsonString();

                Intent intent = NormalActivity.newBookNextStepIntent(getActivity(), text, mGroupId, mGroupNumber, mGroupName, mMessageType);
                startActivityAndFinish(intent);

                break;

            case R.id.title_left_img_btn:

                getActivity().onBackPressed();

                break;

            case R.id.icon:

                // A cover tap does nothing when no book was parsed.
                if (mBookInfo == null) {
                    return;
                }
                Intent editIntent = NormalActivity.newBookEditIntent(getActivity(), mBookInfo.toJsonString());
                // Request code 0 matches the case that onActivityResult reads the edited book
                // from.
                startActivityForResult(editIntent, 0);
                break;

            default:

                break;

        }
    }


}
