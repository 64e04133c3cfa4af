/*
 * Shows every participant's answer to one questionnaire question: the question as a header, then
 * one row per participant with answer text, images and files. The arguments carry the question id,
 * message id, question position and the question as JSON. onActivityCreated shows a cached
 * response first when its code is 1, then requests fresh details; onResponse sends request id 4366
 * to showResult. showResult turns each participant's answer media into Image and FileItem lists
 * stored on the participant, which convertItem renders. Tapping an image opens an image viewer,
 * and tapping a file opens a video player, a web page viewer or a file launcher.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@FragmentName("QuestionnaireEssayResultFragment")
public class QuestionnaireEssayResultFragment extends BaseListFragment<QuestionnaireResp.Participant> implements MemberGridView.OnGridItemClickListener, AdapterView.OnItemClickListener {

    /**
     * Required: when it is empty, onActivityCreated closes the screen before any cache read or
     * request.
     */
    private String questionId;
    private String msgId;
    /**
     * Passed to bindQuestion for the header; it defaults to 1 when the argument is missing.
     */
    private int position;
    /**
     * Question item as JSON. When present it is parsed in showResult to fill the header.
     */
    private String text;
    private QuestionnaireMediaView mediaView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.questionnaire_detail_title);
        addMediaHeader();
    }

    private void addMediaHeader() {
        // The header uses the same layout as the item rows. It relies on the inherited
        // recyclerView and adapter, so it is added after super.onViewCreated. The media view stays
        // hidden until showResult parses the question JSON.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.questionnaire_media_value_view, recyclerView, false);
        mediaView = (QuestionnaireMediaView) header.findViewById(R.id.questionnaire_media_view);
        mediaView.setVisibility(View.GONE);
        adapter.addHeaderView(header);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        questionId = arg.getString("question_id");
        msgId = arg.getString("msg_id");
        position = arg.getInt("position", 1);
        text = arg.getString("text");
    }

    private void showResult(QuestionnaireResp data) {
        // Empty question JSON leaves the header hidden. JSON that parses to null hides it again.
        if (!StringUtils.isEmpty(text)) {
            QuestionInfo.QuestionItem questionItem = GsonUtil.getGson().fromJson(text, QuestionInfo.QuestionItem.class);
            if (questionItem == null) {
                mediaView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.VISIBLE);
                mediaView.bindQuestion(questionItem, position);
            }
        }

        List<QuestionnaireResp.Participant> list = data.getParticipants();
        if (Utility.isNotEmpty(list)) {
            int size = list.size();
            // Participants are changed in place: images and infos are filled from answerMedias.
            // Participants without answer media keep whatever those fields already held.
            for (int i = 0; i < size; i++) {
                QuestionnaireResp.Participant item = list.get(i);
                List<Media> answerMedias = item.answerMedias;
                if (Utility.isNotEmpty(answerMedias)) {
                    ArrayList<Image> images = new ArrayList<>();
                    ArrayList<FileData.FileItem> files = new ArrayList<>();
                    for (Media m : answerMedias) {
                        String type = m.getType();
                        // "photo" becomes an Image whose localUri holds the file id. "video"
                        // becomes a FileItem of type 1, and "file" becomes type 0 if the name is
                        // an audio file, otherwise type 2. Other media types are dropped. For
                        // example, media [photo, video, file] yield one image and two file items.
                        if ("photo".equals(type)) {
                            Image i1 = new Image();
                            i1.setLocalUri(m.getFileId());
                            images.add(i1);
                        } else if ("video".equals(type) || "file".equals(type)) {
                            FileData.FileItem f = new FileData.FileItem();
                            f.setFileId(m.getFileId());
                            f.setFileName(m.getFileName());
                            f.setFileSize(m.getSize());
                            if ("video".equals(type)) {
                                f.setType(1);
                            } else {
                                if (Utility.isAudioFile(m.getFileName())) {
                                    f.setType(0);
                                } else {
                                    f.setType(2);
                                }
                            }
                            files.add(f);
                        }
                    }

                    item.images = images;
                    item.infos = files;
                }
            }
        }

        // Called even for a null or empty list, so a refreshed response replaces any cached rows.
        adapter.setNewData(list);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.questionnaire_media_value_view;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, QuestionnaireResp.Participant item) {
        super.convertItem(helper, item);
        helper.setText(R.id.title, StringUtils.emptyIfNull(item.getContent()));
        helper.setVisible(R.id.medias_view, true);
        ImageView singleMessageImage = (ScaleFixedImageView) helper.getView(R.id.single_image);
        MemberGridExtGridView gridView = (MemberGridExtGridView) helper.getView(R.id.image_grid);
        MessageFileListView fileList = (MessageFileListView) helper.getView(R.id.file_list);
        // The file list is read-only here, and taps on it go to onItemClick.
        fileList.setDeletedEnable(false);
        fileList.setInScrollContainer(true);
        fileList.setOnItemClickListener(this);

        List<FileData.FileItem> infos = item.infos;
        if (infos == null || infos.isEmpty()) {
            fileList.setVisibility(View.GONE);
        } else {
            fileList.setVisibility(View.VISIBLE);
            fileList.setDataList(infos);
        }
        final List<Image> images = item.images;
        if (images == null || images.isEmpty()) {
            gridView.setVisibility(View.GONE);
            singleMessageImage.setVisibility(View.GONE);
        } else {
            int size = images.size();
            if (size == 1) {
                gridView.setVisibility(View.GONE);
                singleMessageImage.setVisibility(View.VISIBLE);
                Image image = images.get(0);
                singleMessageImage.setTag(image);
                singleMessageImage.setOnClickListener(this);
                String localUri = image == null ? "" : image.getLocalUri();
                // 是否是网络图片
                if (!localUri.startsWith("file://") && !localUri.startsWith("/")) {
                    localUri = ApiUrls.getFullUrl(localUri);
                }
                ImageLoaderUtils.displayImageWithoutOptions(singleMessageImage, localUri);
            } else {
                gridView.setVisibility(View.VISIBLE);
                singleMessageImage.setVisibility(View.GONE);
                // Recycled rows keep their grid adapter, so an existing one only gets the new
                // images and is refreshed. A new adapter is created and the listeners are attached
                // only the first time.
                MemberGridAdapter membersAdapter = gridView.getMembers();
                if (membersAdapter == null) {
                    membersAdapter = new ImageGridAdapter(getActivity());
                    ((ImageGridAdapter) membersAdapter).setImages(images);
                    gridView.setMembers(membersAdapter);
                    gridView.setOnGridItemClickListener(this);
                    gridView.setInScrollContainer(true);
                } else {
                    ((ImageGridAdapter) membersAdapter).setImages(images);
                    gridView.refresh();
                }
            }
        }
    }

    @Override
    public boolean onGridItemClick(MemberGridView gridView, int girdPosition, int position, View view, Object userData) {
        // Builds the viewer list from every image in the tapped grid and opens it at the tapped
        // grid position. It returns false, meaning not handled, when the grid has no images.
        ImageGridAdapter adapter = (ImageGridAdapter) gridView.getMembers();
        List<Image> images = adapter.getImages();
        if (images == null || images.isEmpty()) {
            return false;
        }
        ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
        for (Image image : images) {
            ViewImage i = new ViewImage();
            String localUri = image.getLocalUri();
            if (!StringUtils.isEmpty(localUri) && localUri.startsWith("file://") || localUri.startsWith("/")) {
                i.setLocalUri(image.getLocalUri());
            } else {
                i.setRemoteUri(ApiUrls.getFullUrl(image.getLocalUri()));
            }
            viewImages.add(i);
        }
        startActivity(ViewImages.newIntentForImages(getActivity(), viewImages, girdPosition));
        return true;
    }

    @Override
    public void onResponse(Response response) {
        // Only request 4366 is handled here; other responses go to the base list fragment.
        if (response.getRequestInfo().getRequestId() != 4366) {
            super.onResponse(response);
        } else {
            QuestionnaireResp data = (QuestionnaireResp) response.getData();
            // On a null response or a code other than 1, the server message is shown and the
            // current content, possibly from the cache, stays on screen.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showResult(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isEmpty(questionId)) {
            finishCurrent();
            return;
        }
        String userId = getCurrentUserId();
        // The cache key combines the user id, "questionnaire_answer", the message id and "4366". A
        // valid cached copy is shown at once and the network request below refreshes it.
        Object data = Utility.readCache(getActivity(), getCurrentUserId(), QuestionnaireResp.class, userId, "questionnaire_answer", msgId, String.valueOf(4366));
        if (data != null && ((QuestionnaireResp) data).getCode() == 1) {
            showResult((QuestionnaireResp) data);
        }
        ensureHandler();
        PraxisRequestService handlerService = new PraxisRequestService(getActivity().getApplicationContext());
        // The request uses the application context and the same "questionnaire_answer" tag and
        // message id as the cache key above.
        handlerService.getQuestionnaireAnswerDetail(userId, questionId, "questionnaire_answer", msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_image:
                // The tag is the Image stored on the single image view in convertItem.
                Image image = (Image) v.getTag();
                ArrayList<ViewImage> viewImages = new ArrayList<>();
                ViewImage i = new ViewImage();
                String localUri = image.getLocalUri();
                if (!StringUtils.isEmpty(localUri) && localUri.startsWith("file://") || localUri.startsWith("/")) {
                    i.setLocalUri(image.getLocalUri());
                } else {
                    i.setRemoteUri(ApiUrls.getFullUrl(image.getLocalUri()));
                }
                viewImages.add(i);
                startActivity(ViewImages.newIntentForImages(getActivity(), viewImages, 0));
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a ListView parent, taps on header rows (realPosition below 0) are ignored. The raw
        // position is still passed to getItemAtPosition, which already accounts for headers.
        if (parent instanceof ListView) {
            int headerViewCount = ((ListView) parent).getHeaderViewsCount();
            int realPosition = position - headerViewCount;
            if (realPosition < 0) {
                return;
            }
        }

        FileData.FileItem item = (FileData.FileItem) parent.getItemAtPosition(position);
        if (item == null || StringUtils.isEmpty(item.getFileId())) {
            return;
        }
        int fileType = item.getType();
        String filePath = item.getFileId();
        // Video, type 1: the file id is used as a path if such a local file exists; otherwise it
        // is expanded into a full server URL.
        if (1 == (fileType)) {
            if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                filePath = item.getFileId();
                filePath = ApiUrls.getFullUrl(filePath);
            }
            startActivity(VideoPlayer.newIntent(getActivity(), ClassTreeContract.AttaUris.attaUri, null, filePath, item.getFileName(), "", true));
        } else {
            // For non-video files, ids that are not local paths become full URLs. Office or text
            // files open in a web page viewer of "/commons/file/view/<fileId>", and everything
            // else goes to FileViewLauncher.
            if (StringUtils.isEmpty(filePath) || (!filePath.startsWith("file://") && !filePath.startsWith("/"))) {
                filePath = item.getFileId();
                filePath = ApiUrls.getFullUrl(filePath);
            }
            String fileName = item.getFileName();
            if (Utility.isOfficeOrTextFile(fileName)) {
                String url = ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{item.getFileId()});
                Intent intent = ViewWebPage.newIntent(getActivity(), fileName, url);
                ViewWebPage.putAttachmentId(intent, item.getFileId());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                startActivity(intent);
            } else {
                if (!StringUtils.isEmpty(filePath)) {
                    ApiUrls.getFullUrl(filePath);
                }

                String fileSize = item.getFileSize();
                // A missing or non-numeric size leaves the size passed to the launcher at 0; for
                // example "2048" gives 2048.
                long s = 0l;
                if (!StringUtils.isEmpty(fileSize)) {
                    try {
                        s = Long.parseLong(fileSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FileViewLauncher.openFile(getActivity(), ClassTreeContract.AttaUris.attaUri, null,item.getFileId(), item.getFileId(), item.getFileName(), s, true);
            }
        }
    }

    /**
     * Grid adapter over the answer images. getCount is 0 until setImages is called, and getItem
     * expects the list to be set.
     */
    private class ImageGridAdapter extends MemberGridAdapter {
        private LayoutInflater inflater;
        private List<Image> images;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            // Standard holder pattern: a row view is inflated once and its child views are cached
            // in a tag for reuse.
            ImageGridViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ImageGridViewHolder();
                convertView.setTag(holder);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.delView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (ImageGridViewHolder) convertView.getTag();
            }

            Image image = (Image) getItem(position);

            // 是否是网络图片
            String localUri = image.getLocalUri();
            // Local paths are shown as they are. Remote images use the thumbnail URL here, while
            // the viewer opened on tap uses the full URL.
            if (localUri.startsWith("file://") || localUri.startsWith("/")) {
                ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, localUri);
            } else {
                ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, ApiUrls.getThumbUrl(image.getLocalUri()));
            }

            // The item layout's delete icon is hidden because these answers are read-only.
            holder.delView.setVisibility(View.GONE);
            holder.delView.setTag(image.getLocalUri());
            return convertView;
        }

        public void setImages(List<Image> images) {
            this.images = images;
        }

        public List<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        class ImageGridViewHolder {
            public ImageView imageView;
            public ImageView delView;
        }
    }
}
