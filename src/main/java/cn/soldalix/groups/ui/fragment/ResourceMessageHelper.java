/*
 * Static helpers that turn taps on message cards into new screens: image and grid-item taps,
 * recipient lists, forwarding, message search, group info, message detail and location maps. The
 * public tap handlers branch on the message type string and share the private helpers for location
 * lists, mention parsing, category lookup and pen-data display. No state is kept in the class
 * itself; resolveCategory writes the parsed category back onto the MessageDetail, so later calls
 * on the same message reuse it. Each entry point launches its screen through the passed Fragment,
 * so that fragment must be attached to an activity when called.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import encourage.MultipleEncourageFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Location;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewLocations;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.PreferenceUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.pen.DisplayVPenMsgDataFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceMessageHelper {

    /**
     * Returns the category already set on the message, or else parses it from the extension-type
     * JSON and stores it on the message as a cache. When the extension JSON is empty it returns
     * null and caches nothing, so the parse is tried again on the next call.
     */
    public static CategoryResp.Category resolveCategory(MessageDetail md) {
        CategoryResp.Category category = md.getCategory();
        if (category != null) {
            return category;
        }

        String json = md.getExtensionType();
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        category = CategoryResp.Category.fromJson(json);
        md.setCategory(category);
        return category;
    }

    /**
     * Opens the pen-data viewer for the photo at photoIndex by pairing it with a pen file uploaded
     * by the same user. It does nothing unless that photo has type "photo" and a JSON description
     * holding both "name" and "userId".
     */
    private static void showPenDisplay(Context context,  MessageDetail md, int photoIndex) {
        List<ContentQueries.Attachment> photos = md.getImages();
        List<ContentQueries.Attachment> files = md.getAttachments();

        ContentQueries.Attachment photoAttachment = photos != null && photos.size() > photoIndex ? photos.get(photoIndex) : null;
        if (photoAttachment == null || !"photo".equals(photoAttachment.getType())) {
            return;
        }
        String photoExtra = photoAttachment.getDescription();
        if (StringUtils.isEmpty(photoExtra)) {
            return;
        }

        String photoFileName;
        String photoUserId;
        try {
            JSONObject jsonObject = new JSONObject(photoExtra);
            photoFileName = jsonObject.optString("name");
            photoUserId = jsonObject.optString("userId");
            if (StringUtils.isEmpty(photoFileName) || StringUtils.isEmpty(photoUserId)) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        // Without any attachments there is no pen file to pair the photo with.
        if (!Utility.isNotEmpty(files)) {
            return;
        }

        // Only attachments of type "file" that have a remote URI and extra "pen" are candidates. A
        // candidate with an empty or malformed description ends the whole search, while one whose
        // userId differs is skipped so a later file can still match.
        for (ContentQueries.Attachment file : files) {
            if (file == null || !"file".equals(file.getType())) {
                continue;
            }
            if (StringUtils.isEmpty(file.getRemoteUri())) {
                continue;
            }

            if (!"pen".equals(file.getExtra())) {
                continue;
            }

            String fileExtra = file.getDescription();
            if (StringUtils.isEmpty(fileExtra)) {
                return;
            }

            String fileUserId;
            try {
                JSONObject jsonObject = new JSONObject(fileExtra);
                fileUserId = jsonObject.optString("userId");
            } catch (JSONException e) {
                return;
            }

            if (PreferenceUtils.ObjectHelper.safeEquals(fileUserId, photoUserId)) {
                String filePdfUrl = file.getRemoteUri();
                // The file's remote URI is passed as the PDF location, and the photo count lets
                // the viewer show its position among all the images.
                DisplayVPenMsgDataFragment.start(context, String.valueOf(file.getAttachId()), photoFileName, photoUserId, filePdfUrl, photoIndex, photos.size());
                return;
            }
        }
    }

    /**
     * Opens the recipient list built from approval items of type "to", together with the message
     * remark. If the message has no approvals, or none of them is of type "to", no screen is
     * started.
     */
    static void startRecipients(Fragment fragment, Context context, MessageDetail md) {
        if (md == null) {
            return;
        }

        List<MessageDetail.ApprovalItem> approvalItems = md.getApproval();
        List<MessageDetail.ApprovalItem> newList = null;

        if (Utility.isNotEmpty(approvalItems)) {
            newList = new ArrayList<>();
            for (MessageDetail.ApprovalItem ai : approvalItems) {
                if ("to".equals(ai.getType())) {
                    newList.add(ai);
                }
            }
        }

        if (newList == null || newList.isEmpty()) {
            return;
        }

        ArrayList<MessageDetail.ApprovalItem> approvalToItems = null;
        for (MessageDetail.ApprovalItem approval : newList) {
            if ("to".equals(approval.getType())) {
                if (approvalToItems == null) {
                    approvalToItems = new ArrayList<>();
                }
                approvalToItems.add(approval);
            }
        }

        if (approvalToItems == null || approvalToItems.isEmpty()) {
            return;
        }

        fragment.startActivity(NormalActivity.newRecipientsIntent(context, approvalToItems, md.getRemark()));
    }

    /**
     * Handles a tap on the image area as a whole, which always opens the first image or the first
     * location. For the location-bearing types it shows the map when at least one position parses,
     * and otherwise falls back to the image gallery.
     */
    public static void onImageClick(Fragment fragment, Context context, MessageDetail md, ImagesView view, View clickedView) {
        if (md == null) {
            return;
        }

        Intent intent;
        String type = md.getType();
        // For these types showPositions reports whether it already started the map screen; true
        // means nothing else should open.
        if ("1033".equals(type) || "1082".equals(type) || "1083".equals(type)
                || "1098".equals(type) || "1120".equals(type) || "1198".equals(type) || "123701".equals(type)) {
            if (!showPositions(fragment, context, md)) {
                intent = ViewImages.newIntentForMessage(context, md.getMsgId(), 0);
                ViewImages.putSaveEnabled(intent, true);
            } else {
                return;
            }
        } else if ("1071".equals(type)) {
            // The second element of the parsed mention parts is used as the subject line for the
            // image detail screen.
            String[] bracketStrArray = parseBracketParts(md);
            String subject = null;
            if (bracketStrArray != null) {
                subject = bracketStrArray[1];
            }
            List<ContentQueries.Attachment> atts = md.getImages();
            // The detail screen needs the first image's attachment id; when there is no image or
            // the id is empty, the plain gallery at index 0 is used instead.
            if (Utility.isNotEmpty(atts)) {
                String attId = atts.get(0).getAttachId();
                if (!StringUtils.isEmpty(attId)) {
                    intent = NormalActivity.newImageDetailIntent(context, md.getMsgId(), subject, attId);
                } else {
                    intent = ViewImages.newIntentForMessage(context, md.getMsgId(), 0);
                    ViewImages.putSaveEnabled(intent, true);
                }
            } else {
                intent = ViewImages.newIntentForMessage(context, md.getMsgId(), 0);
                ViewImages.putSaveEnabled(intent, true);
            }
        } else if (!"120903".equals(type) && "1278".equals(type)) {
            // 点读笔
            showPenDisplay(context, md, 0);
            return;
        } else {
            // Every other type opens the gallery at the first image with saving allowed.
            intent = ViewImages.newIntentForMessage(context, md.getMsgId(), 0);
            ViewImages.putSaveEnabled(intent, true);
        }
        fragment.startActivity(intent);
    }

    /**
     * Handles a tap on one cell of the image grid, where position is the cell index. Depending on
     * the message type, the index is mapped to a location, an image, a reward category or a pen
     * photo.
     */
    public static void onImageItemClick(Fragment fragment, Context context, MessageDetail md, ImagesView imagesView, AdapterView<?> parent, View view, int position) {
        if (md == null) {
            return;
        }

        String type = md.getType();
        Intent intent;
        // For these types the grid shows one extra leading cell ahead of the images. A tap on cell
        // 0 tries the location map, and any other cell is shifted down by one, so cell 3 opens
        // image index 2.
        if ("1033".equals(type) || "1082".equals(type) || "1083".equals(type) ||
                "1120".equals(type) || "1119".equals(type) || "1098".equals(type) || "1198".equals(type) || "123701".equals(type)) {
            if (position != 0) {
                position -= 1;
            } else {
                // When no position parses into a location, the tap falls through to the gallery
                // opened at image 0.
                if (showPositions(fragment, context, md)) {
                    return;
                }
            }

            intent = ViewImages.newIntentForMessage(context, md.getMsgId(), position);
            ViewImages.putSaveEnabled(intent, true);
            ViewImages.putShowIndexBar(intent, true);
            fragment.startActivity(intent);
        } else if ("1071".equals(type)) {
            // Only a tap on an attachment of type "photo" opens the detail screen; any other cell
            // or an out-of-range index does nothing.
            String[] bracketStrArray = parseBracketParts(md);

            List<ContentQueries.Attachment> atts = md.getImages();
            ContentQueries.Attachment att = atts != null && atts.size() > position ? atts.get(position) : null;
            if (att != null && "photo".equals(att.getType())) {
                String attId = att.getAttachId();

                String subject = null;

                if (bracketStrArray != null) {
                    subject = bracketStrArray[1];
                }

                // 视图类型为 1 时不传附件 id
                boolean needId = true;
                Object tag = view.getTag(R.id.tag_item_view_type);
                if (tag instanceof Integer) {
                    Integer viewType = (Integer) tag;
                    if (viewType == 1) {
                        needId = false;
                    }
                }

                intent = NormalActivity.newImageDetailIntent(context, md.getMsgId(), subject, needId ? attId : null);
                fragment.startActivity(intent);
            }
            return;
        } else if ("1005".equals(type) || "1264".equals(type) ) {
            List<CategoryResp.Category> list = null;

            CategoryResp.Category category = resolveCategory(md);
            if (category != null) {
                list = category.getDatas();
                if (Utility.isEmpty(list)) {
                    list = new ArrayList<>();
                    list.add(category);
                }
            }

            if (Utility.isNotEmpty(list)) {
                List<ContentQueries.Attachment> images = md.getImages();
                // Cells from index 8 onward open the screen listing every reward, passing the
                // whole category as JSON rather than one item.
                if (position >= 8) {
                    intent = MultipleEncourageFragment.newIntent(context, GsonUtil.getGson().toJson(category));
                    fragment.startActivity(intent);
                    return;
                }

                if (Utility.isEmpty(images) || images.size() <= position) {
                    return;
                }

                ContentQueries.Attachment att = images.get(position);

                if (att == null) {
                    return;
                }

                // Category cells come after the shown images, so the category index is the cell
                // position minus the image count. For example, with 3 shown images a tap on cell 5
                // selects list item 2.
                List<ContentQueries.Attachment> imAtts = md.getShowingImages();
                if ("category".equals(att.getType())) {
                    int index = imAtts == null ? 0 : imAtts.size();
                    CategoryResp.Category item = list.get(position - index);
                    showRewardPopup(item, context);
                    return;
                }
            }
        } else if ("1278".equals(type)) {
            // Pen messages hand the tapped cell index to the pen-data viewer as the photo index.
            showPenDisplay(context, md, position);
            return;
        }

        // Reached by any other type, and by reward messages whose tapped cell is not a category.
        // It opens the gallery at the tapped index with saving and the index bar enabled.
        intent = ViewImages.newIntentForMessage(context, md.getMsgId(), position);
        ViewImages.putSaveEnabled(intent, true);
        ViewImages.putShowIndexBar(intent, true);
        fragment.startActivity(intent);
    }

    /**
     * Opens the greeting-card selection screen for forwarding, passing the first mention part as
     * the icon and the second as the subject. Both stay null when the content has no usable
     * mention.
     */
    public static void startForward(Fragment fragment, Context context, MessageDetail md, String parentName) {
        if (md == null) {
            return;
        }

        String[] bracketStrArray = parseBracketParts(md);
        String icon = null;
        String subject = null;
        if (bracketStrArray != null) {
            icon = bracketStrArray[0];
            subject = bracketStrArray[1];
        }

        fragment.startActivity(SelectGreetingCardFragment.createIntent(context, md.getMsgId(), icon, subject, "45", parentName, md.getCategoryId(), md.getExtension()));
    }

    /**
     * Opens a related search for the message. Type "1033" opens the first client group of its
     * activity data, and every other type searches by the message's category.
     */
    public static void startSearchMessage(Fragment fragment, Context context, MessageDetail md, String sourceType, String searchType, String typeDate, String searcContent) {
        if (md == null) {
            return;
        }

        String type = md.getType();

        Intent intent;
        if ("1033".equals(type)) {
            String msgJson = md.getMsgJson();
            if (StringUtils.isEmpty(msgJson)) {
                return;
            }

            ActivityData ad = ActivityData.parse(msgJson);
            if (ad == null) {
                return;
            }

            List<GroupInfo> clients = ad.getClients();
            if (clients == null || clients.isEmpty()) {
                return;
            }

            GroupBaseInfo info = clients.get(0);
            if (info == null) {
                return;
            }
            // Here searchType is passed as the source type of the group-info screen, and the other
            // search arguments are unused.
            intent = NormalActivity.newGroupInfoIntent(fragment.getActivity(), String.valueOf(info.getId()), info.getGroupId(), info.getName(), searchType);
        } else {
            String cid = md.getCategoryId();
            String cAtegoryName=md.getCategoryName();
              // For type "1002" the category id and name are taken from the appraise JSON when it
              // parses, replacing the values stored on the message itself.
              if ("1002".equals(type)) {
                String rmark=md.getAppraiseJson();
                if (!StringUtils.isEmpty(rmark)) {

                    Message.Appraise app=Message.Appraise.fromJsonString(rmark);
                    if(app!=null) {
                        cid=String.valueOf(app.getCategoryIdValue());
                        cAtegoryName=app.getCategoryName();
                    }


                }

            }
            // A category search cannot be built without an id, so no screen opens.
            if (StringUtils.isEmpty(cid)) {
                return;
            }

            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(sourceType, searchType, searcContent, typeDate, cAtegoryName, cid);
            params.setCategory(5);

            intent = SearchMessage.createIntentWithOptions(context, params);
        }
        fragment.startActivity(intent);
    }

    /**
     * Starts a search using the tapped text as both keyword and title, limited to the message's
     * own type. Nothing happens when the text is empty.
     */
    public static void startSearchMessageWithText(Fragment fragment, Context context, String text, MessageDetail md, String sourceType, String searchType, String typeDate, String searcContent) {
        if (md == null || StringUtils.isEmpty(text)) {
            return;
        }

        String type = md.getType();
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(sourceType, searchType, searcContent, typeDate);
        params.setMessageType(type);
        params.setKeyword(text);
        params.setTitle(text);
        params.setCategory(5);

        Intent intent = SearchMessage.createIntentWithOptions(context, params);
        fragment.startActivity(intent);
    }

    /**
     * Shows a dialog describing one reward item: its name and value, parent name and icon. The
     * header colours are chosen by the sign of the value.
     */
    public static void showRewardPopup(CategoryResp.Category category, Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        LinearLayout ll = new LinearLayout(context);
        // The layout is inflated against the LinearLayout parent without attaching it, so its
        // layout parameters are resolved before it is added by hand.
        View view = LayoutInflater.from(context).inflate(R.layout.encourage_item_popup, ll, false);
        ll.addView(view);

        String icon = category.getLogo();
        String value = category.getValue();
        TextView name = (TextView) view.findViewById(R.id.reward_name);
        TextView parent = (TextView) view.findViewById(R.id.parent_name);
        ImageView icon1 = (ImageView) view.findViewById(R.id.icon);
        ImageView icon2 = (ImageView) view.findViewById(R.id.icon1);
        View v = view.findViewById(R.id.bg);
        View bar = view.findViewById(R.id.banner);

        // Name and value are joined with a space, with nulls shown as empty text. For example, a
        // name "Tidy" with value "2" shows "Tidy 2".
        name.setText(StringUtils.nullToEmpty(category.getName()) + " " + StringUtils.nullToEmpty(category.getValue()));
        parent.setText(StringUtils.nullToEmpty(category.getParentName()));

        // Old-style and new-style icons use different image views. Only the one matching the
        // result of the check is made visible and receives the loaded image.
        boolean isOldIcon = Utility.isOldVersion(category.getExtension(), category.getLogo());
        ViewUtil.setVisibilityIfNotNull(icon1, isOldIcon);
        ViewUtil.setVisibilityIfNotNull(icon2, !isOldIcon);

        ImageLoader.displayImage(context, icon, isOldIcon ? icon1 : icon2, 0);

        // A value beginning with "-", such as "-2", gets the deduction backgrounds. Any other
        // value, including an empty one, gets the bonus-point backgrounds.
        if (!StringUtils.isEmpty(value) && value.startsWith("-")) {
            v.setBackgroundResource(R.drawable.bg_deduction);
            bar.setBackgroundResource(R.drawable.bg_banner_deduction);
        } else {
            v.setBackgroundResource(R.drawable.bg_bonus_point);
            bar.setBackgroundResource(R.drawable.bg_banner_bonus_point);
        }

        View closeBt = view.findViewById(R.id.close);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Opens the detail screen for this message in the given group; every other intent argument is
     * left null or false.
     */
    public static void openMessage(Fragment fragment, Context context, MessageDetail md, String groupId) {
        if (md == null) {
            return;
        }
        fragment.startActivity(NormalActivity.newMessageDetailIntent(context, groupId, null, null, null, md.getMsgId(), false, null, false));
    }

    /**
     * Opens the first client group from the message's activity data. It does nothing when that
     * data, its client list, the first client or that client's group id is missing.
     */
    public static void startGroupInfo(Fragment fragment, Context context, MessageDetail md, String sourceType) {
        if (md == null) {
            return;
        }

        ActivityData ad = md.getMsgJsonObject();
        if (ad == null) {
            return;
        }

        List<GroupInfo> clients = ad.getClients();
        if (clients == null || clients.isEmpty()) {
            return;
        }

        GroupBaseInfo info = clients.get(0);
        if (info == null) {
            return;
        }
        String groupId = info.getGroupId();
        if (StringUtils.isEmpty(groupId)) {
            return;
        }
        fragment.startActivity(NormalActivity.newGroupInfoIntent(context, String.valueOf(info.getId()), info.getGroupId(), info.getName(), sourceType));
    }

    /**
     * Builds one map location for each position whose latitude and longitude parse as doubles,
     * then opens the location viewer. It returns true only when that screen was started. The
     * message must be non-null, because it is read with no check here.
     */
    public static boolean showPositions(Fragment fragment, Context context, MessageDetail md) {
        List<MessageDetail.Position2> positionsProperty = md.getPositions();
        if (positionsProperty != null && !positionsProperty.isEmpty()) {
            String type = md.getSignInType();
            List<Location> locations = null;
            // The counter i only advances for positions that parsed. The first valid position is
            // therefore labelled as sign-in and the second as sign-out, even if earlier entries
            // were skipped.
            int i = 0;
            for (MessageDetail.Position2 position : positionsProperty) {
                String latitudeText = position.getLatitude();
                String longitudeText = position.getLongitude();
                if (!StringUtils.isEmpty(latitudeText) && !StringUtils.isEmpty(longitudeText)) {
                    try {
                        double latitude = Double.parseDouble(latitudeText);
                        double longitude = Double.parseDouble(longitudeText);
                        Location location = new Location();
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        String address = position.getName();
                        // For types "1198" and "123701" a non-empty range text replaces the place
                        // name, and no time label is added.
                        if (("1198".equals(md.getType()) || "123701".equals(md.getType()))
                                && !StringUtils.isEmpty(position.getRange())) {
                            address = position.getRange();
                        } else {
                            // The time label is left empty when the position time does not parse.
                            // Sign-in type "1" selects the work-specific wording, and positions
                            // after the second keep only the raw place name.
                            Date createTime = TimeFormatUtil.parseGmtTime(context, position.getTime());
                            if (i == 0) {
                                if ("1".equals(type)) {
                                    address = context.getString(R.string.sign_in_work_with_time_fmt, createTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(context, createTime.getTime()), StringUtils.nullToEmpty(address));
                                } else {
                                    address = context.getString(R.string.sign_in_with_time_fmt, createTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(context, createTime.getTime()), StringUtils.nullToEmpty(address));
                                }
                            } else if (i == 1) {
                                if ("1".equals(type)) {
                                    address = context.getString(R.string.sign_out_work_with_time_fmt, createTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(context, createTime.getTime()), StringUtils.nullToEmpty(address));
                                } else {
                                    address = context.getString(R.string.sign_out_with_time_fmt, createTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(context, createTime.getTime()), StringUtils.nullToEmpty(address));
                                }
                            }
                        }
                        location.setAddress(address);
                        i++;
                        if (locations == null) {
                            locations = new ArrayList<>();
                        }
                        locations.add(location);
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable("MessageCardEventUtil", "viewPositions parseDouble error, msgId: " + md.getMsgId(), e);
                    }
                }

            }
            if (locations != null && !locations.isEmpty()) {
                // The message type, id, sender name and creation time are sent along so the map
                // screen can describe where the locations came from.
                Intent intent = ViewLocations.newIntent(context, locations.toArray(new Location[locations.size()]));

                ViewLocations.putMessageExtras(intent, md.getType(), md.getMsgId(),
                        md.getFromUserName(), md.getCreateTime());
                fragment.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    // 从内容中匹配的片段里取出最后两段以反斜杠分隔的文本，返回 {userId, name}
    private static String[] parseBracketParts(MessageDetail md) {
        // Without content there is nothing to match, so the helper returns null.
        String content = md.getContent();
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        Matcher matcher = MentionUtils.MENTION_PATTERN.matcher(content);
        if (matcher.find()) {
            String str = matcher.group();
            // s is the second backslash of the match and e is the last one. The loop moves p
            // through the backslashes between them, stopping at the one just before e. For a match
            // such as "@\x\Ann\42\", s is 3, p ends at 7 and e is 10, which gives name "Ann" and
            // id "42".
            int s = str.indexOf('\\', str.indexOf('\\') + 1);
            int e = str.lastIndexOf('\\');
            int p = s;
            while (true) {
                int next = str.indexOf('\\', p + 1);
                if (next == e) {
                    // The split is rejected when no backslash lies between s and e, or when the
                    // name part would be empty.
                    if ((p != s) && (p != s + 1) && (p != e)) {
                        String contactName = str.substring(s + 1, p);
                        String contactUserId = str.substring(p + 1, e);
                        // The id part must be non-empty and all digits; otherwise null is
                        // returned.
                        if (!StringUtils.isEmpty(contactUserId) && Utility.isAllDigits(contactUserId)) {
                            return new String[] {contactUserId,contactName};
                        }
                    }
                    break;
                }
                p = next;
            }
        }
        return null;
    }
}
