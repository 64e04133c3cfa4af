/*
 * Handles an NFC tag scan by reading the tag ID, asking the card-evaluation service what it means
 * for the signed-in user, and opening the matching screen. The activity itself shows nothing:
 * onCreate hands the ID to a CardScanTask on a new thread and finishes at once. The task turns the
 * ID into uppercase hex, calls VCardEvaluateManager.evaluate, and branches on the response code.
 * Screens are started from the application context, and toasts are posted to the main thread
 * through MGApp.runOnMainThread. Before acting, the task checks that the user who scanned is still
 * the logged-in one.
 */
package cn.soldalix.groups.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VCardEvaluateManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class NfcStart extends MGBaseActivity {

    /**
     * Reports this activity as exempt from the base class's login requirement; onCreate instead
     * checks for a user name itself before doing any work.
     */
    @Override
    protected boolean isLoginExempt() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        String action = intent.getAction();
        // Only tech-discovered tag intents that arrive while a user name is set are acted on;
        // anything else goes straight to finish().
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && UserInfo.getInstance().getUserName() != null) {
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (id != null && id.length > 0) {
                // The task gets the application context rather than this activity, because the
                // activity finishes on the next line while the thread may still be running.
                new Thread(new CardScanTask(getApplicationContext(), id, getCurrentUserId())).start();
            }
        }
        // Finishes whether or not a scan was started, so this activity never stays on screen.
        finish();
    }

    /**
     * Builds an uppercase hex string from len bytes beginning at start, two digits per byte; %02x
     * formats a Byte as unsigned, so bytes {0x0A, (byte) 0xFF} give "0AFF". The caller must keep
     * start + len within the array.
     */
    static String bytesToHex(byte[] bytes, int start, int len) {
        String hexDump = "";
        for (int i = 0; i < len; i++) {
            hexDump += String.format("%02x", bytes[i + start]);
        }
        return hexDump.toUpperCase();
    }

    /**
     * Runs the evaluation off the main thread; context is the application context, and userNumber
     * is the user id captured when the scan arrived.
     */
    private static class CardScanTask implements Runnable {
        private Context context;
        private byte[] cardId;
        private String userNumber;

        private CardScanTask(Context context, byte[] cardId, String userNumber) {
            this.context = context;
            this.cardId = cardId;
            this.userNumber = userNumber;
        }

        @Override
        public void run() {
            String cardIdStr = bytesToHex(cardId, 0, cardId.length);

            VCardEvaluateManager vCardEvaluateManager = new VCardEvaluateManager(context);
            // Blocking call on this worker thread; a null response ends the task without any
            // feedback.
            final GroupRelationResp2 resp = vCardEvaluateManager.evaluate(cardIdStr, userNumber, null);
            if (resp != null) {
                Runnable run = null;
                switch (resp.getCode()) {
                    // Code 14 only shows the unbound-card message.
                    case 14:
                        run = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.nfc_start_err_unbind_card, Toast.LENGTH_SHORT).show();
                            }
                        };
                        break;
                    // Code 0 opens the quick-evaluation screen for the first eligible relation,
                    // passing the server message along and no categories; no toast is shown.
                    case 0:
                        List<GroupRelationInfo> ret = resp.getRelations();
                        if (ret != null && !ret.isEmpty()) {
                            processRelations(ret, null, userNumber, resp.getMsg());
                        }
                        break;
                    case 1:
                        final Message m = resp.getMessage();
                        final List<GroupRelationInfo> list = resp.getRelations();
                        final List<CategoryResp.Category> categoryList = resp.getCategorys();
                        String userNumber = this.userNumber;
                        // Without a usable message id (null, or not above zero), code 1 falls back
                        // to the relation flow, which here needs non-empty relations and a
                        // non-null first category; otherwise nothing happens.
                        if (m == null || m.getId() == null || m.getId() <= 0) {
                            if (list != null && !list.isEmpty() && categoryList != null && !categoryList.isEmpty() && categoryList.get(0) != null) {
                                processRelations(list, categoryList, userNumber, null);
                                return;
                            }
                            break;
                        }
                        // The message is saved and Main opened only if the scanning user is still
                        // logged in.
                        if (isNotCurrentUser(userNumber)) {
                            return;
                        }
                        String groupNumber = m.getGroupIdAlias();
                        if (StringUtil.isEmpty(groupNumber)) {
                            return;
                        }
                        ArrayList<Message> entries = new ArrayList<Message>(1);
                        entries.add(m);
                        MessageManager mm = MessageManager.getInstance(context);
                        // Stores the single message under this user, then opens Main with the
                        // group alias as target_group_number.
                        mm.saveMessages(entries, userNumber, null, null, null, null, null, false, false, false, true, null);
                        Intent intent = Main.newIntent(context, false);
                        intent.putExtra("target_group_number", groupNumber);
                        // NEW_TASK is required because the start comes from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        run = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.publish_evaluate_quickly_save_successful, Toast.LENGTH_SHORT).show();
                            }
                        };
                        break;
                    default:
                        break;
                }
                // Only the code-14 and saved-message branches set a toast; it is posted to the
                // main thread because this code runs on a background thread.
                if (run != null) {
                    MGApp.runOnMainThread(run);
                }
            }
        }

        /**
         * Launches PublishEvaluationQuickly for at most one relation: the first that is non-null,
         * names a different user with a non-empty name, has a group id, belongs to a group with a
         * visible app of type "1005" for this user, and where this user's latest member type is
         * "1" or "2".
         */
        private void processRelations(List<GroupRelationInfo> ret, List<CategoryResp.Category> categoryList, String userNumber, String msg) {
            for (GroupRelationInfo g : ret) {

                if (isNotCurrentUser(userNumber)) {
                    break;
                }

                if (g == null) {
                    continue;
                }

                if (StringUtil.isEmpty(g.getUserId()) || StringUtil.equals(g.getUserId(), userNumber)) {
                    continue;
                }

                if (StringUtil.isEmpty(g.getName())) {
                    continue;
                }

                String groupId = g.getGroupId();
                if (StringUtil.isEmpty(groupId)) {
                    continue;
                }

                if (!ContentQueries.GroupApp.existsVisibleApp(context, groupId, "1005", userNumber, "1")) {
                    continue;
                }

                String jobNumberOrId = userNumber;
                String memberJobNumber = ContentQueries.GroupMember.getLatestUserType(context, groupId, userNumber, jobNumberOrId);
                if (!"1".equals(memberJobNumber) && !"2".equals(memberJobNumber)) {
                    continue;
                }

                // Checked again after the database lookups, right before launching, so a logout or
                // account switch in between stops the launch.
                if (isNotCurrentUser(userNumber)) {
                    break;
                }
                ArrayList<GroupRelationInfo> one = new ArrayList<GroupRelationInfo>(1);
                one.add(g);
                String groupName = g.getGroupName();
                // Falls back to the stored group name looked up by group id when the relation
                // carries none.
                if (StringUtil.isEmpty(groupName)) {
                    groupName = ContentQueries.GroupInfo2.getNameByNumber(context,
                            ClassTreeContract.GUris.gUri,
                            groupId, userNumber);
                }
                Intent intent = PublishEvaluationQuickly.createIntent(context, groupName, groupId,
                        "1005", one, categoryList);
                intent.putExtra("err_msg", msg);
                // With CLEAR_TOP, an existing PublishEvaluationQuickly already in the task is
                // brought forward by closing the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // Stops after the first relation that was launched.
                break;
            }
        }

        /**
         * True when no user name is set or the logged-in user id differs from the id captured at
         * scan time.
         */
        private boolean isNotCurrentUser(String userNumber) {
            return UserInfo.getInstance().getUserName() == null || !StringUtil.equals(UserInfo.getInstance().getUserId(), userNumber);
        }
    }

}
