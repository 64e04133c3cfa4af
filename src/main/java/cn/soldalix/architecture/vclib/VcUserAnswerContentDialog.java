/*
 * Shows one user's answer in a dialog: a title with the user's name and time spent, the answer
 * text with each part colored by whether it was right, and, for one question type, a horizontal
 * strip of answer photos. initViews wires the views and the image adapter, and showAnswer then
 * fills them and shows the dialog. Tapping a photo opens a full-screen viewer over all the photos,
 * and tapping the root view closes the dialog.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.view.vclib.BaseDialog;
import cn.soldalix.groups.ui.view.vclib.VcHtmlTextView;
import cn.soldalix.groups.utils.DividerItemDecoration;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class VcUserAnswerContentDialog extends BaseDialog {

    private TextView titleView;
    private VcHtmlTextView contentView;
    private RecyclerView imageList;
    private ImageAdapter adapter;

    public VcUserAnswerContentDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Needs initViews to have run first, because it writes to the views assigned there.
     */
    public void showAnswer(AnswerStatsResp.AnswerItem answer) {
        SpannableStringBuilder rightAnswer = new SpannableStringBuilder();
        SpannableStringBuilder title = new SpannableStringBuilder();
        List<AnswerItem> answerItems = answer.getOptions();
        String questionType = answer.getQuestionType();
        title.append(StringUtils.nonNull(answer.getUserName())).append(",")
                .append(getContext().getResources().getString(R.string.answer_speed_time,
                        StringUtils.nonNull(answer.getSpendTime())));
        titleView.setText(StringUtils.nonNull(title.toString()));
        if (Utility.isNotEmpty(answerItems)) {
            int index = 0;
            boolean separated = false;
            for (AnswerItem answerItem : answerItems) {
                // Three states: null means there is no result and no color; otherwise the value is
                // true when the result equals ToggleFlag.ENABLED and false for anything else.
                Boolean right = answerItem.getResult() == null ? null :
                        Constants.ToggleFlag.ENABLED.equals(answerItem.getResult());
                String content = null;
                boolean multiChoice = false;
                // The type code chooses which field an item shows. Items with an empty option or
                // content are skipped and do not count toward index.
                switch (questionType) {
                    case "6":
                    case "7":
                    case "14":
                        if (StringUtils.isEmpty(answerItem.getOption())) {
                            continue;
                        }
                        content = answerItem.getOption();
                        // Parts of these types are joined with commas instead of newlines.
                        multiChoice = true;
                        break;
                    case "9":
                    case "12":
                        if (StringUtils.isEmpty(answerItem.getContent())) {
                            continue;
                        }
                        // The numbering is index + 1 over shown items only, so if the second item
                        // is empty, the third is labelled 2.
                        content = getContext().getResources().getString(R.string.
                                praxis_filling_serial_number, index + 1) + ":" + answerItem.getContent();
                        break;
                    default:
                        if (StringUtils.isEmpty(answerItem.getContent())) {
                            continue;
                        }
                        content = answerItem.getContent();
                        // Items of the other types are never colored, whatever their result.
                        right = null;
                }
                index++;
                // Example with three items where only the first two have text: after the second,
                // index is 2 and 2 < 3, so a separator is added and separated stays true. The
                // third is then skipped, and the delete below removes that trailing character.
                separated = index < answerItems.size();
                if (separated) {
                    //最后一项不加换行和逗号
                    content = multiChoice ? (content + ",") : (content + "\n");
                }
                rightAnswer.append(content);
                if (right != null) {
                    int color = getResultColor(right);
                    // Colors just the text appended in this pass, including any separator it
                    // carries.
                    rightAnswer.setSpan(new ForegroundColorSpan(color),
                            rightAnswer.length() - content.length(),
                            rightAnswer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // When the last item of the list was shown, separated is false and nothing is deleted.
            if (separated) {
                rightAnswer.delete(rightAnswer.length() - 1, rightAnswer.length());
            }
            contentView.setText(rightAnswer);
            // Photos come only from the first item's media list.
            if ("8".equals(questionType)) {
                List<Media> medias = answerItems.get(0).getMedias();
                adapter.setNewData(medias);
            }
        }


        show();
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_vc_user_answer;
    }

    public int getResultColor(boolean value) {
        return value ? getContext().getResources().getColor(R.color.vc_liv_praxis_right_color)
                : getContext().getResources().getColor(R.color.vc_liv_praxis_error_color);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        imageList = findViewById(R.id.images);
        imageList.addItemDecoration(new DividerItemDecoration(getContext(), 0));
        imageList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new ImageAdapter();
        imageList.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter,
                                    View view, int position) {

                // Builds the viewer list from every photo in the adapter, in adapter order, so
                // position opens the tapped photo.
                ArrayList<ViewImage> images = new ArrayList<>();
                List<Media> medias = VcUserAnswerContentDialog.this.adapter.getData();
                for (Media media : medias) {
                    ViewImage image = new ViewImage();
                    image.setPath(media.getPath());
                    images.add(image);
                }

                Intent intent = ViewImages.newIntentForImages(getContext(), images, position);
                intent.putExtra("from_vc", true);
                getContext().startActivity(intent);
            }
        });

        // A tap anywhere on the root view closes the dialog.
        findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


    }

    public class ImageAdapter extends BaseQuickAdapter<Media, BaseViewHolder> {

        public ImageAdapter() {
            super(R.layout.vc_praxis_answer_photo);
        }

        @Override
        protected void convert(BaseViewHolder holder, Media item) {
            // Each photo's stored path is turned into a full URL and loaded center-cropped into
            // its cell.
            ImageView imageView = holder.getView(R.id.img);
            com.bumptech.glide.Glide.with(VcUserAnswerContentDialog.this.getContext())
                    .load(ApiUrls.getFullUrl(item.getPath()))
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop())
                    .into(imageView);
        }
    }


}
