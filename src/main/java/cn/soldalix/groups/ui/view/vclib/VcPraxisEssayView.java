/*
 * Lets a student write an essay answer with text and attached photos, or shows a submitted answer
 * read-only, and passes the result to a VcPraxisAnswerResponse. loadPraxis binds the question's
 * first option as the answer, and text edits and photo picks write straight into that option.
 * Photo picking goes through an outside ImageSelectListener, which calls setImageData with the
 * chosen media. On getStudentAnswers the photos are uploaded one at a time: uploadNextImage sends
 * the photo at currentIndex, onResponse swaps its file id for the server's id and moves on, and
 * submitAnswers runs once the last photo is done.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.utils.DividerItemDecoration;
import cn.soldalix.groups.utils.RxUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.Observable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class VcPraxisEssayView extends FrameLayout implements VcPraxisItem,
        TextWatcher, View.OnClickListener, Response.ResponseListener {
    /**
     * The question being answered; submitAnswers reads its options list and id.
     */
    private Question answerData;
    /**
     * The first option of answerData. It receives the typed text and owns the photo list.
     */
    private AnswerItem answerItem;
    private ImageAdapter imageAdapter;
    private EditText contentEdit;
    private View selectPhotoView;
    private RecyclerView imageRecycler;

    private VcPraxisAnswerResponse answerCallback;

    /**
     * After setImageData this is the same list object as answerItem's medias, so a photo added
     * here is part of the submitted option.
     */
    private List<Media> mediaList;
    /**
     * Maps each photo's file id, as it was when the upload run started, to its Media, so that an
     * upload response can find the item to update.
     */
    private HashMap<String, Media> mediaMap;

    /**
     * Index in mediaList of the next photo to upload; -1 means every photo has been uploaded. It
     * starts at 0, so the first getStudentAnswers uploads from the first photo.
     */
    public int currentIndex = 0;

    public VcPraxisEssayView(Context context) {
        this(context, null);
    }

    public VcPraxisEssayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcPraxisEssayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.vc_praxis_essay_view, this, true);
        contentEdit = findViewById(R.id.edit_content);
        imageRecycler = findViewById(R.id.images);
        selectPhotoView = findViewById(R.id.select_photo);
        selectPhotoView.setOnClickListener(this);

        contentEdit.addTextChangedListener(this);

        imageRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        imageRecycler.addItemDecoration(new DividerItemDecoration(getContext(), 0));
        imageAdapter = new ImageAdapter();
        imageRecycler.setAdapter(imageAdapter);

        imageAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.delete) {
                    adapter.remove(position);
                    // The list is shared with the upload, so the next index follows the removal.
                    if (position < currentIndex) {
                        currentIndex--;
                    }
                    // Deleting the last pending photo leaves the index at the end of the list. For
                    // example, with [a,b,c] and index 2, deleting c leaves index 2 in a list of 2.
                    // The index is then reset to -1 so that getStudentAnswers submits at once.
                    if (currentIndex == mediaList.size()) {
                        currentIndex = -1;
                    }
                }
            }
        });
        imageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The viewer gets every photo of the answer, as remote ids for a submitted answer
                // and as local uris otherwise, and opens at the tapped position.
                ArrayList<ViewImage> images = new ArrayList<>();
                List<Media> imageItems = answerItem.getMedias();
                for (Media mediaItem : imageItems) {
                    ViewImage viewImage = new ViewImage();
                    boolean isAnswer = answerData.getIsAnswer();
                    String image = mediaItem.getFileId();
                    if (isAnswer) {
                        viewImage.setRemoteUri(image);
                    } else {
                        viewImage.setLocalUri(image);
                    }
                    images.add(viewImage);
                }
                Intent intent = ViewImages.newIntentForImages(getContext(), images, position);
                intent.putExtra("from_vc", true);
                getContext().startActivity(intent);
            }
        });
    }

    private void submitAnswers() {
        // Keeps only options that have display content or photos, copies them into fresh items,
        // and sends them under the question id. With no options nothing is sent. If every option
        // is empty, an empty list is still sent.
        List<AnswerItem> options = answerData.getOptions();
        if (Utility.isNotEmpty(options)) {
            Observable.fromIterable(options).filter(new Predicate<AnswerItem>() {
                @Override
                public boolean test(AnswerItem answerItem) {
                    if (StringUtils.isNotEmpty(answerItem.getDisplayContent())
                            || Utility.isNotEmpty(answerItem.getMedias())) {
                        return true;
                    }
                    return false;
                }
            }).map(new Function<AnswerItem, AnswerItem>() {
                @Override
                public AnswerItem apply(AnswerItem answerItem) {
                    // Only the id, the medias and the content go into the submission; other fields
                    // of the option are left out.
                    AnswerItem answerItem1 = new AnswerItem();
                    answerItem1.setId(answerItem.getId());
                    answerItem1.setMedias(answerItem.getMedias());
                    answerItem1.setContent(answerItem.getDisplayContent());
                    return answerItem1;
                }
            }).collect(new Callable<List<AnswerItem>>() {
                @Override
                public List<AnswerItem> call() {
                    return new ArrayList<>();
                }
            }, new BiConsumer<List<AnswerItem>, AnswerItem>() {
                @Override
                public void accept(List<AnswerItem> answerItems, AnswerItem answerItem) {
                    answerItems.add(answerItem);
                }
            }).subscribe(new BiConsumer<List<AnswerItem>, Throwable>() {
                @Override
                public void accept(List<AnswerItem> answerItems, Throwable throwable) {
                    Question question = new Question();
                    question.setOptions(answerItems);
                    question.setId(answerData.getId());
                    answerCallback.onAnswer(question);
                }
            });
        }
    }

    // 上传下一张图片
    private void uploadNextImage() {
        // Uploads the photo at currentIndex. The reply reaches onResponse through a
        // WeakRefResponseListener that wraps this view.
        Media media = mediaList.get(currentIndex);
        FileTransferManager.getInstance(getContext().getApplicationContext())
                .upload(media.getFileId(), null, null, null, new WeakRefResponseListener(this));
    }

    @Override
    public void loadPraxis(Question data, String questionType) {
        // A question without options gets one empty AnswerItem, so that answerItem has an object
        // for later edits and photos to write into.
        answerData = data;
        List<AnswerItem> options = data.getOptions();
        if (Utility.isEmpty(options)) {
            options = new ArrayList<>();
            options.add(new AnswerItem());
            answerData.setOptions(options);
        }
        answerItem = options.get(0);
       // A submitted answer is read-only. The edit box shows the saved text, or is hidden when
       // there is none; the photo button is hidden and the saved photos are listed.
       if (data.getIsAnswer()) {
            contentEdit.setEnabled(false);
            String answerContent = answerItem.getDisplayContent();
            if (StringUtils.isNotEmpty(answerContent)) {
                contentEdit.setText(answerContent);
            } else {
                contentEdit.setVisibility(GONE);
            }

            selectPhotoView.setVisibility(GONE);
            imageAdapter.setNewData(answerItem.getMedias());
        } else {
            contentEdit.setHint(R.string.img_text_homework_empty_toast);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit overwrites the option's content with the full current text.
        answerItem.setContent(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void getStudentAnswers() {
        // Without a callback nothing happens, neither an upload nor a submit.
        if (answerCallback == null) {
            return;
        }
        // If photos are still pending, the upload chain starts after mediaMap is rebuilt from the
        // whole list. With no photos, or with all of them uploaded (-1), the answer is submitted
        // at once.
        if (Utility.isNotEmpty(mediaList) && currentIndex != -1) {
            Observable.fromIterable(mediaList).compose(RxUtils.Threads.background()).collect(new Callable<HashMap<String, Media>>() {
                @Override
                public HashMap<String, Media> call() {
                    // A fresh map sized to the list is built on each run and kept in mediaMap for
                    // onResponse.
                    mediaMap = new HashMap<>(mediaList.size());
                    return mediaMap;
                }
            }, new BiConsumer<HashMap<String, Media>, Media>() {
                @Override
                public void accept(HashMap<String, Media> stringMediaHashMap, Media media) {
                    stringMediaHashMap.put(media.getFileId(), media);
                }
            }).subscribe(new BiConsumer<HashMap<String, Media>, Throwable>() {
                @Override
                public void accept(HashMap<String, Media> stringMediaHashMap, Throwable throwable) {
                    uploadNextImage();
                }
            });
        } else {
            submitAnswers();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(final View view) {
        // Sends the file ids of the photos picked so far to the listener; the picker's reply comes
        // back through setImageData. Without a listener the click does nothing.
        if (imageSelectListener != null) {
            if (mediaList == null) {
                mediaList = new ArrayList<>();
            }
            Observable.fromIterable(mediaList).compose(RxUtils.Threads.background()).collect(new Callable<ArrayList<String>>() {
                @Override
                public ArrayList<String> call() {
                    return new ArrayList<>(mediaList.size());
                }
            }, new BiConsumer<ArrayList<String>, Media>() {
                @Override
                public void accept(ArrayList<String> arrayList, Media media) {
                    arrayList.add(media.getFileId());
                }
            }).subscribe(new BiConsumer<ArrayList<String>, Throwable>() {
                @Override
                public void accept(ArrayList<String> arrayList, Throwable throwable) {
                    String[] mediaIds = arrayList.toArray(new String[mediaList.size()]);
                    imageSelectListener.onImagesSelected(VcPraxisEssayView.this, mediaIds);
                }
            });
        }
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        // Only requests with id 768 are handled. Only a response with code 1 and a non-empty file
        // id counts as a success; anything else leaves currentIndex where it is and submits
        // nothing.
        if (request.getRequestId() == 768) {
            FileResp fileResp = (FileResp) response.getData();
            if (fileResp != null && fileResp.getCode() == 1) {
                FileResp.FileInfo file = fileResp.getFile();
                if (file != null && !StringUtils.isEmpty(file.getId())) {
                    // The upload form data's key names the photo, and the matching Media entry
                    // gets the server file id in place of its earlier value.
                    String requestKey = ((FileTransferManager.UploadFormData) request.getData()).getKey();
                    if (mediaMap.containsKey(requestKey)) {
                        mediaMap.get(requestKey).setFileId(file.getId());
                    }
                    // Moving past the last photo, for example to index 3 in a list of 3, marks
                    // everything as uploaded with -1 and submits. Otherwise the next photo is
                    // uploaded.
                    currentIndex++;
                    if (currentIndex == mediaList.size()) {
                        currentIndex = -1;
                        submitAnswers();
                    } else {
                        uploadNextImage();
                    }
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void setImageData(List<Media> data) {
        // Reuses the option's own photo list. On first use it creates one and attaches it to the
        // option, so additions here end up in the submitted option.
        mediaList = answerItem.getMedias();
        if (mediaList == null) {
            mediaList = new ArrayList<>(data.size());
            answerItem.setMedias(mediaList);
        }
        // The picker hands back the images already picked too, so only new paths are added.
        for (Media media : data) {
            boolean picked = false;
            for (Media m : mediaList) {
                picked = picked || StringUtils.isEqual(m.getFileId(), media.getFileId());
            }
            if (!picked) {
                // When every earlier photo is already uploaded, the first new photo becomes the
                // next to upload, for example index 2 after two uploaded photos. A picker result
                // of [p1,p2,p3] over an existing [p1,p2] adds only p3.
                if (currentIndex == -1) {
                    currentIndex = mediaList.size();
                }
                mediaList.add(media);
            }
        }
        // Rebinds the list so that new photos appear.
        imageAdapter.setNewData(mediaList);
    }

    public void setImageSelectListener(ImageSelectListener listener) {
        imageSelectListener = listener;
    }

    @Override
    public void setResultShowAnswerEnable(boolean enable) {

    }

    @Override
    public void setVcPraxisAnswerResponse(VcPraxisAnswerResponse response) {
        this.answerCallback = response;
    }

    /**
     * Receives photo-pick requests from onClick; while it is null the photo button does nothing.
     */
    ImageSelectListener imageSelectListener;


    public class ImageAdapter extends BaseQuickAdapter<Media, BaseViewHolder> {
        public ImageAdapter() {
            super(R.layout.vc_praxis_photo);
        }

        @Override
        protected void convert(BaseViewHolder holder, Media item) {
            ImageView imgIv = holder.getView(R.id.img);
            RequestManager glide = Glide.with(VcPraxisEssayView.this.getContext());
            // Photos of a submitted answer load from the full server URL built from the file id;
            // the others load straight from the file id value. Both are centre-cropped.
            boolean isAnswer = answerData.getIsAnswer();
            String fileId = item.getFileId();
            glide.load(isAnswer ? UrlHelper.ApiUrls.getFullUrl(fileId) : fileId)
                    .apply(new RequestOptions().centerCrop())
                    .into(imgIv);

            // The delete button's visibility follows the answered state. Its clicks go to the
            // handler set in initViews, which also moves currentIndex.
            holder.setGone(R.id.delete, !answerData.getIsAnswer());
            holder.addOnClickListener(R.id.delete);
        }
    }

    public interface ImageSelectListener {
        /**
         * Receives the view that should get the reply and the ids of the photos already attached.
         */
        void onImagesSelected(VcPraxisEssayView view, String[] attaches);
    }
}
