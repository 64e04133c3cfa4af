/*
 * Screen for publishing a text-recitation message. The user picks a catalogue entry (only in
 * groups of type "23"), a recitation category, optional background music, a name, an author and a
 * text, and buildMessage packs them into ReciteContent JSON on the message. The category list
 * comes from a request started in onActivityCreated; its reply fills categories and preselects the
 * first entry, and the option picker is built from that list the first time it opens. Catalogue
 * and music choices come back through onActivityResult with request codes 0 and 1. The catalogue
 * choice is also saved per user, group and message type so it can be restored on the next visit.
 */
package app.recite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReciteContent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息发布 课文背诵信息
 */
@FragmentName("PublishReciteFragment")
public class PublishReciteFragment extends TemplateFragment implements OptionPicker.OnOptionSelectedListener {

    //目录item选项
    private View catalogueItem;
    //目录
    private TextView catalogueView;

    //类别选择条目
    private TextView categoryView;

    //能否背下来
    private CheckBox recitedSwitch;
    //背景音乐
    private TextView musicView;

    //课文名字
    private TextView nameView;

    //课文作者
    private TextView authorView;

    //本地使用目录信息
    private CategoryResp.Category category;

    //目录标识
    private long categoryId;
    //目录name
    private String categoryName;
    //目录信息
    private String chapterInfo;

    /**
     * Filled only by the category reply; until then the picker shows a loading toast instead of
     * opening.
     */
    private List<CategoryResp.Category> categories;
    /**
     * Built once on first use, so a category list that arrives later is not added to an existing
     * dialog.
     */
    private OptionPicker categoryDialog;
    /**
     * The category written into the message; it comes from the first loaded entry, a picker choice
     * or an existing message.
     */
    private CategoryResp.Category selectedCategory;

    //背景音乐
    private Media backgroundMedia;

    public static Intent createIntent(Context context, String groupName, String groupNumber, String text, String groupType,
                                      String messageType) {
        Intent intent = NormalActivity.createFragmentIntent(context, PublishReciteFragment.class);
        intent.putExtra("message_type", messageType);
        NormalActivity.putGroupExtras(intent, groupName, groupNumber, text,groupType);
        NormalActivity.applyEditFlags(intent);
        return intent;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_recitation_content_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_recitation_content_toast;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_recite_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_recite;
    }

    /**
     * Option ids are list indexes, so onOptionSelected maps a choice back with categories.get(id);
     * for example, the third category gets id 2.
     */
    public void showCategoryPicker() {
        if (categoryDialog == null) {
            if (Utility.isEmpty(categories)) {
                showShortToast(R.string.loading_data);
                return;
            }

            categoryDialog = new OptionPicker(getActivity());
            for (int i = 0; i < categories.size(); i++)
                categoryDialog.addItem(i, categories.get(i).getName());
            categoryDialog.setOnOptionSelectedListener(this);
        }
        categoryDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // A catalogue saved earlier for this user, group and message type is restored first, and
        // only for group type "23".
        CategoryResp.Category category
                = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
        if (!StringUtil.isEmpty(groupType)
                && "23".equals(groupType)
                && category!=null) {
            this.category = category;
            this.categoryId = category.getId();
            this.categoryName = category.getName();
            catalogueView.setText(StringUtil.emptyIfNull(categoryName));
        }


        // A chapter passed in the arguments runs second, so it overrides the saved catalogue; it
        // also applies only for group type "23".
        if (!StringUtil.isEmpty(chapterInfo)
                && "23".equals(groupType)){
            category = CategoryResp.Category.fromJson(chapterInfo);
            if (category!=null) {
                this.category = category;
                this.categoryId = category.getId();
                this.categoryName = category.getName();
                catalogueView.setText(StringUtil.emptyIfNull(categoryName));
            }
        }
        CategoryRequestManager cm = new CategoryRequestManager(getActivity().getApplicationContext());
        // The reply to this category request is handled in onRequestResponse, which fills
        // categories.
        cm.getCategoryNewListByVersion(getCurrentUserId(),0,"170",true,new WeakRefResponseListener(this));
    }

    @Override
    protected void submitMessage(@NonNull Message message) {
        // This fills the form from an existing message's JSON, the reverse of buildMessage; a
        // message with empty JSON leaves the form unchanged.
        String json = message.getMsgJson();
        if (StringUtil.isNotEmpty(json)) {
            ReciteContent content = ReciteContent.parse(json);
            List<CategoryResp.Category> reciteTypes = content.reciteTypes;
            if (reciteTypes != null) {
                // Only the first recite type is shown, matching buildMessage, which always writes
                // a one-element list.
                selectedCategory = reciteTypes.get(0);
                categoryView.setText(selectedCategory.getName());
            }
            // "1" checks the switch, and any other value clears it, mirroring the values
            // buildMessage writes.
            recitedSwitch.setChecked("1".equals(content.getIsHideContent()));
            backgroundMedia = content.getMedia();
            if (backgroundMedia != null) {
                musicView.setText(StringUtil.emptyIfNull(Utility.removeFileExtension(backgroundMedia.getFileName())));
            }
            nameView.setText(StringUtil.emptyIfNull(content.getTitle()));
            authorView.setText(StringUtil.emptyIfNull(content.getAuthor()));
            textEditor.setText(StringUtil.emptyIfNull(content.content));
        }
    }

    @Override
    protected Message buildMessage(boolean result) {
        @StringRes int errorTips;
        // The checks run in order: the catalogue (only while its row is visible), then the name,
        // then the category. The first one that fails picks the toast shown at the end, and the
        // method returns null.
        if (catalogueItem.getVisibility() == View.VISIBLE
                && category == null) {
            errorTips = R.string.course_group_add_column_hit;
        } else {
            String reciteName = nameView.getText().toString();
            if (StringUtil.isEmpty(reciteName)) {
                errorTips = R.string.add_group_entry_err_empty_create_group_name;
            } else if (selectedCategory != null) {
                // A true result from validateInput on the background music stops the build and
                // returns null without the toast below.
                if (validateInput(backgroundMedia, 1, R.string.background_music)) {
                    return null;
                }

                // The parent builds the base message; a null from it means the parent's own checks
                // failed.
                Message message = super.buildMessage(result);
                if (message == null) {
                    return null;
                }

                ReciteContent content = new ReciteContent();
                content.setCategoryId(categoryId);
                if (backgroundMedia != null) {
                    content.setMedia(backgroundMedia);
                }
                List<CategoryResp.Category> categories = new ArrayList<>(1);
                // A new Category object is built from selectedCategory and wrapped in a
                // one-element list.
                CategoryResp.Category resSelectedCategory = new CategoryResp.Category(selectedCategory);
                categories.add(resSelectedCategory);
                content.reciteTypes = categories;
                // A checked switch becomes "1" and an unchecked one "0", the values submitMessage
                // reads back.
                content.setIsHideContent(recitedSwitch.isChecked()?"1":"0");
                content.setTitle(reciteName);
                message.setTitle(reciteName);
                String author = authorView.getText().toString();
                // Author and content are set only when they are non-empty; otherwise they are left
                // unset on the content.
                if(StringUtil.isNotEmpty(author)){
                    content.setAuthor(author);
                }
                String recitePublishContent = textEditor.getText().toString();
                if(StringUtil.isNotEmpty(recitePublishContent)){
                    content.setContent(recitePublishContent);
                }
                message.setMsgJson(content.toJson());
                return message;
            } else {
                errorTips = R.string.hint_recite_select_category;
            }
        }

        showShortToast(errorTips);
        return null;
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, because its views may no
        // longer be usable.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 1280) {
            super.onRequestResponse(response);
            return;
        }
        Object data = response.getData();
        if (data == null) {
            return;
        }
        CategoryResp r = (CategoryResp) data;
        // Only code 1 updates the list. When it has entries, the first category becomes the
        // selection, replacing any selectedCategory set before the reply arrived.
        if (r.getCode() == 1) {
            categories = r.getCategorys();
            if (Utility.isNotEmpty(categories)) {
                CategoryResp.Category category = categories.get(0);
                categoryView.setText(category.getName());
                selectedCategory = category;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 0 is the catalogue picker started in onClick; it returns Category
                // JSON under "text".
                case 0: {
                    if (data == null) {
                        return;
                    }

                    String text = data.getStringExtra("text");
                    if (StringUtil.isEmpty(text)) {
                        return;
                    }

                    CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                    if (category == null) {
                        return;
                    }
                    // The category is saved before it is applied, so onActivityCreated can restore
                    // it on the next visit.
                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), category);
                    this.category = category;
                    this.categoryId = category.getId();
                    this.categoryName = category.getName();
                    catalogueView.setText(StringUtil.emptyIfNull(categoryName));
                    break;
                }
                // Request code 1 is the music picker; it returns Media JSON under "text", which is
                // parsed with Gson.
                case 1: {
                    if (data == null) {
                        return;
                    }

                    String text = data.getStringExtra("text");
                    if (StringUtil.isEmpty(text)) {
                        return;
                    }

                    backgroundMedia = GsonUtil.getGson().fromJson(text, Media.class);
                    if (backgroundMedia != null) {
                        musicView.setText(StringUtil.emptyIfNull(Utility.removeFileExtension(backgroundMedia.getFileName())));
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Results that are not RESULT_OK go to the parent unchanged, whatever their request
            // code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.catalogue_item == id) {
            // The catalogue picker opens only for group type "23", the only case in which its row
            // is shown.
            if (!StringUtil.isEmpty(groupType) && "23".equals(groupType)) {
                Intent intent = NormalActivity.createSelectCatalogueIntent(getActivity(), groupNumber, groupName, "", messageType,"" ,"");
                intent.putExtra("group_type", groupType);
                startActivityForResult(intent, 0);
            }
        } else if (R.id.category_item == id) {
            showCategoryPicker();
        } else if (R.id.select_music_item == id) {
            startActivityForResult(NormalActivity.createSelectMusicIntent(getActivity(), groupNumber, groupId, messageType), 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle.containsKey("chapter_info_text")) {
            chapterInfo = bundle.getString("chapter_info_text");
        }
        ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        categoryView.setText(item.getText());
        // The item id is the list index assigned in showCategoryPicker.
        selectedCategory = categories.get(item.getId());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This is looked up for every group type, because buildMessage reads its visibility even
        // when the row is hidden.
        catalogueItem = view.findViewById(R.id.catalogue_item);
        super.onViewCreated(view, savedInstanceState);
        // the catalogue can only be chosen in groups of type "23"
       if("23".equals(groupType)) {
            catalogueView = UIAction.bindRequiredValueItem(view, R.id.catalogue_item,
                    R.string.course_group_add_column, this, false);
        } else {
            // Hiding the row turns off the catalogue check in buildMessage, and catalogueView
            // stays unbound.
            catalogueItem.setVisibility(View.GONE);
        }



        categoryView = UIAction.bindRequiredValueItem(view, R.id.category_item, R.string.trad_type, this, false);
        recitedSwitch = UIAction.setCheckBoxItem(view, R.id.is_recite_item, R.string.publish_recite_switch, false);
        musicView = UIAction.bindRequiredValueItem(view, R.id.select_music_item, R.string.background_music, this, false);
        nameView = UIAction.bindRequiredItem(view, R.id.name_item, R.string.course_group_add_name, false);
        authorView = UIAction.bindRequiredItem(view, R.id.author_item, R.string.publish_model_essay_author, true);
    }

}
