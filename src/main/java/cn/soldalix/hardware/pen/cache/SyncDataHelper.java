/*
 * Keeps a user's bound devices and pen page data in step between the local PenDataCache,
 * BLEServices and the server, reacting to each server reply in onResponse by its request id.
 * loadBoundCards fetches the user's cards. The reply turns them into BLEDevice entries: type "9"
 * cards go straight to BLEServices, and type "11" cards wait in pendingDevices until a BLE scan
 * sees a matching device. uploadPenBook asks for the user's books, and the reply queues downloads
 * for every page whose cached timestamp is outdated. Downloads run one at a time through
 * downloadNext, and downloadLatch counts finished attempts until the callback's onComplete fires.
 * pendingDevices, downloadQueue, downloadLatch, vPenServer and callback are read and changed both
 * in onResponse and in TaskExecutor background tasks.
 */
package cn.soldalix.hardware.pen.cache;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.VPenManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.PageListResp;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.VPenBookData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.task.BackgroundTask;
import cn.soldalix.groups.utils.task.TaskExecutor;

import com.midera.tqlpencomm.PenCommAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the replies to requests sent with this instance, or a WeakRefResponseListener around
 * it, as the listener, and tells them apart only by request id.
 */
public class SyncDataHelper implements Response.ResponseListener {
    private Context context;
    private VPenManager vPenServer;
    private final BLEServices bleServices;
    private Activity activity;
    /**
     * Bound cards of type "11" that no scan has matched yet. It is cleared and refilled on each
     * user-info reply, and it shrinks as startScan finds matching devices.
     */
    private List<BLEDevice> pendingDevices = new LinkedList<>();
    /**
     * Page downloads waiting to run. A failed download is put back at the tail, so it runs again
     * after the others.
     */
    private BlockingQueue<FileTransferManager.DownloadParams> downloadQueue = new LinkedBlockingQueue<>();
    /**
     * Sized to the queue length when a batch of downloads starts, and counted down once per
     * finished attempt, success or failure. Zero means the batch is done.
     */
    private CountDownLatch downloadLatch;
    /**
     * Used as the type argument to uploadPages when a book-modify reply asks for the next pages.
     */
    private String msgId;
    private SyncCallback callback;


    public interface SyncCallback {
        void onComplete();

        void onFailed();
    }

    public SyncDataHelper(BLEServices bleServices) {
        context = MGApp.getInstance();
        this.bleServices = bleServices;
    }

    /**
     * Runs after bound cards are parsed. Starting the BLE service depends only on BLEServices'
     * data queue, while the permission call depends on pendingDevices and on the activity stored
     * by loadBoundCards.
     */
    private void updateSyncState() {
        boolean hasPendingDevices = Utility.isNotEmpty(pendingDevices);
        if (!bleServices.getDataQueue().isEmpty()) {
            BleManager.getInstance().ensureEnabled();
            MGApp.getInstance().startBleServices();
        }

        if (activity != null && hasPendingDevices && PermissionManager.checkLocationPermission(activity, null, false)) {
            PermissionManager.requestLocationPermission(activity, null, false);
        }
    }

    private void startScan() {
        PenCommAgent penComm = VPenHelper.getInstance().getPenComm();
        penComm.checkBleState();
        // The scan runs for 3 * 60 * 1000 = 180000 ms unless stopScan ends it sooner.
        penComm.startScan(3 * 60 * 1000, new com.midera.tqlpencomm.PenClient.ScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                String deviceName = bluetoothDevice.getName();
                String address = bluetoothDevice.getAddress();
                FileLogger.debug("SyncDataHelper", "onScanResult " + deviceName);
                // Results with no name are ignored. A pending device matches when the scanned name
                // starts with its deviceName and the MAC is equal, e.g. "SP_1234" at the stored
                // MAC matches a card saved with prefix "SP_".
                if (StringUtils.isNotEmpty(deviceName)) {
                    List<BLEDevice> tempDevices = new ArrayList<>();
                    for (BLEDevice item : pendingDevices) {
                        if (deviceName.startsWith(item.deviceName) && address.equals(item.mac)) {
                            bleServices.enqueueDevice(item);
                            tempDevices.add(item);
                        }
                    }
                    // The emptiness check runs before matches are removed, so the scan stops only
                    // on a later named result. With one pending device that matches: it is removed
                    // and services start, and the next named result finds the list empty and calls
                    // stopScan.
                    if (!pendingDevices.isEmpty()) {
                        // Matches are collected first and removed after the loop, because removing
                        // inside the for-each over pendingDevices would break the iteration.
                        pendingDevices.removeAll(tempDevices);
                        MGApp.getInstance().startBleServices();
                    } else {
                        stopScan();
                    }
                }
            }

            @Override
            public void onScanFailed(com.midera.tqlpencomm.BleException tqlresultinfo) {
                FileLogger.debug("SyncDataHelper", "onScanFailed " + tqlresultinfo.getDescription());
            }
        });
    }


    /**
     * Starts the BLE service when either unsynced data or unmatched devices exist. The scan is
     * started only for unmatched devices.
     */
    public void refreshDevices() {
        boolean hasNotSync = Utility.isNotEmpty(bleServices.getDataQueue());
        boolean hasPending = Utility.isNotEmpty(pendingDevices);
        if (hasPending || hasNotSync) {
            MGApp.getInstance().startBleServices();
            if (hasPending) {
                startScan();
            }
        }
    }

    /**
     * Keeps the activity so updateSyncState can later ask it for location permission once the
     * user-info reply has filled pendingDevices.
     */
    public void loadBoundCards(Activity activity) {
        this.activity = activity;
        UserManager manager = new UserManager(MGApp.getInstance());
        manager.getMyselfInfo2(UserInfo.getInstance().getUserId(), new WeakRefResponseListener(this));
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void uploadPenBook(String userId, String pageListJson) {
        // Created lazily here and in uploadPages. The upload reply branch in onResponse replaces
        // it with a new instance.
        if (vPenServer == null) {
            vPenServer = new VPenManager(MGApp.getInstance());
        }
        vPenServer.fetchVPenBooks(userId, pageListJson, new WeakRefResponseListener(this));
    }


    /**
     * Runs on TaskExecutor and uploads each page file indexed in PenDataCache under type and
     * vpenBookId. Each upload is tagged with type, book id, page id and fetchNextPage, so the
     * reply can find which page finished.
     */
    public void downloadPages(final String userId, final String type, final String vpenBookId, final String fetchNextPage) {
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void runInBackground() {
                // The index is keyed first by type, then by book id as a string. An unknown type
                // or book, or an empty page set, means nothing is uploaded.
                Map<String, Set<String>> bookPagesMap = (Map) PenDataCache.getInstance().getBookPageIndex().get(type);
                if (bookPagesMap != null) {
                    Set<String> pages = bookPagesMap.get(String.valueOf(vpenBookId));
                    if (Utility.isNotEmpty(pages)) {
                        for (String vpenPageId : pages) {
                            String localPath = PenDataCache.getPageFilePath(userId, type, vpenBookId, vpenPageId);
                            FileTransferManager.getInstance(MGApp.getInstance())
                                    .upload(localPath, vpenPageId, new String[]{type, vpenBookId, vpenPageId, fetchNextPage}, null, new WeakRefResponseListener(SyncDataHelper.this));
                            // Each page is followed by a 1500 ms pause, so 4 pages add about 6 s.
                            // An interrupt only prints the trace, and the loop goes on to the next
                            // page.
                            try {
                                // upload one page at a time
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A null or empty set returns before any background work. Otherwise one PageImage per page id
     * is sent in a single updatePages call, carrying type as msgId and the pen session's user id.
     */
    public void uploadPages(final String type, final Set<String> pages) {
        if (Utility.isEmpty(pages)) return;
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void runInBackground() {
                if (vPenServer == null) {
                    vPenServer = new VPenManager(MGApp.getInstance());
                }
                PageListResp pageListResp = new PageListResp();
                ArrayList<PageListResp.PageImage> pageImages = new ArrayList<>();
                for (String pageId : pages) {
                    PageListResp.PageImage pageImage = new PageListResp.PageImage();
                    pageImage.msgId = type;
                    pageImage.pageId = pageId;
                    pageImage.userId = VPenHelper.getInstance().getSession().getUserId();
                    pageImages.add(pageImage);
                }
                pageListResp.pages = pageImages;
                vPenServer.updatePages(pageListResp, new WeakRefResponseListener(SyncDataHelper.this));
            }
        });
    }

    /**
     * The isEmpty check keeps take from blocking when the queue is empty. Only one download is
     * started per call, and the next one starts from that download's reply.
     */
    private void downloadNext() {
        if (!downloadQueue.isEmpty()) {
            try {
                FileTransferManager.DownloadParams downloadParams = downloadQueue.take();
                if (downloadParams != null) {
                    FileTransferManager.getInstance(context).download(downloadParams, null, null, new WeakRefResponseListener(SyncDataHelper.this));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops scanning and forgets the callback, so a closed screen is no longer told anything.
     */
    public void release() {
        stopScan();
        callback = null;
    }

    /**
     * Skipped when Bluetooth is off, so stopScan is only called on the pen agent while Bluetooth
     * is enabled.
     */
    public void stopScan() {
        if (VPenHelper.getInstance().getPenComm().isBluetoothEnabled()) {
            VPenHelper.getInstance().getPenComm().stopScan();
        }
    }

    @Override
    public void onResponse(Response response) {
        final Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Upload reply: code 1 with a non-empty file id means the file is stored. The tag
            // array from the upload request supplies the values used to build VPenBookData with
            // that file id, and modifyBook receives the whole array with this as its listener.
            case 768: {
                FileResp fileResp = (FileResp) response.getData();
                if (fileResp != null && fileResp.getCode() == 1) {
                    FileResp.FileInfo file = fileResp.getFile();
                    if (file != null && !StringUtils.isEmpty(file.getId())) {
                        FileTransferManager.UploadFormData data = (FileTransferManager.UploadFormData) request.getData();
                        String[] values = (String[]) data.getValue();
                        String userId = values[0];
                        String bookId = values[1];
                        String fetchNextPage = values[2];
                        VPenBookData vPenBookData = PenDataCache.buildVPenBookData(userId, bookId, fetchNextPage, file.getId());
                        vPenServer = new VPenManager(MGApp.getInstance());
                        vPenServer.modifyBook(values, vPenBookData, this);
                    }
                }
                break;
            }
            // Book-modify reply. The request data is read as [userId, bookId, pageId,
            // fetchNextPage], and the finished page is removed from the local index so a later
            // downloadPages pass skips it.
            case 17922: {
                VPenBookData vPenBookData = (VPenBookData) response.getData();
                if (vPenBookData != null && vPenBookData.getCode() == 1) {
                    String[] values = (String[]) request.getData();
                    String userId = values[0];
                    String bookId = values[1];
                    String pageId = values[2];
                    String fetchNextPage = values[3];
                    Set<String> pages = (Set) ((Map) PenDataCache.getInstance().getBookPageIndex().get(userId)).get(String.valueOf(bookId));
                    if (Utility.isNotEmpty(pages)) {
                        pages.remove(pageId);
                    }
                    // When fetchNextPage is "1", page ids from every returned book are gathered
                    // into a set, so duplicates collapse, and they are sent to uploadPages with
                    // msgId as the type.
                    if ("1".equals(fetchNextPage)) {
                        Set<String> nextPages = new HashSet<>();
                        for (VPenBookData.VPenBook vPenBook : vPenBookData.vPenBooks) {
                            if (vPenBook != null && Utility.isNotEmpty(vPenBook.pages)) {
                                for (VPenBookData.VPenPage page : vPenBook.pages) {
                                    nextPages.add(String.valueOf(page.id));
                                }
                            }
                        }
                        if (Utility.isNotEmpty(nextPages)) {
                            uploadPages(SyncDataHelper.this.msgId, nextPages);
                        }
                    }
                }
                break;
            }
            case 12038: {
                UserBaseInfoResp resp1 = (UserBaseInfoResp) response.getData();
                if (resp1 == null || resp1.getCode() != 1) {
                    break;
                }
                List<GroupRelationInfo> users = resp1.users;
                if (Utility.isEmpty(users)) {
                    break;
                }
                for (GroupRelationInfo userInfo : users) {
                    if (Utility.isEmpty(userInfo.cards)) {
                        continue;
                    }
                }
                break;
            }
            // User-info reply that carries the user's schools and cards.
            case 11: {
                UserBaseInfoResp resp2 = (UserBaseInfoResp) response.getData();
                if (resp2 == null || resp2.getCode() != 1) {
                    break;
                }
                UserBaseInfoResp.UserBaseData user = resp2.getUser();
                if (user == null)
                    break;
                // Cleared before refilling, so repeated loads don't duplicate devices.
                pendingDevices.clear();
                // Maps school id to school extension, which becomes the studenNumber of a type "9"
                // card in that school.
                Map extensionMap = new HashMap<>();
                if (Utility.isNotEmpty(user.schools)) {
                    for (GroupRelationInfo.School school : user.schools) {
                        extensionMap.put(school.id, school.extension);
                    }
                }
                if (Utility.isNotEmpty(user.cards)) {
                    for (BandRequest.BindResult card : user.cards) {
                        // Cards missing a MAC or a type are skipped. Type "9" is enqueued at once
                        // with needDisconnect set, type "11" waits for a scan match with name
                        // prefix "SP_", and any other type is only logged.
                        if (card != null && StringUtils.allNotEmpty(new String[]{card.macAddress, card.cardType})) {
                            BLEDevice bleDevice = new BLEDevice();
                            bleDevice.userId = String.valueOf(card.userId);
                            bleDevice.mac = card.macAddress;
                            if ("9".equals(card.cardType)) {
                                bleDevice.type = 2;
                                bleDevice.deviceName = "VBand";
                                bleDevice.studenNumber = (String) extensionMap.get(card.schoolId);
                                bleDevice.needDisconnect = true;
                                bleServices.enqueueDevice(bleDevice);
                            } else if ("11".equals(card.cardType)) {
                                bleDevice.deviceName = "SP_";
                                pendingDevices.add(bleDevice);
                            }
                            FileLogger.debug("SyncDataHelper", String.format("the user has device name=%s ,mac=%s", bleDevice.deviceName, bleDevice.mac));
                        }
                    }
                    // Reached only when the user has at least one card.
                    updateSyncState();
                }
                break;
            }
            // Download reply. Code 2 counts as success. The tag holds [userId, mac, bookId,
            // pageId, lastTime] in the order built in the book-list branch, and writeTsContent
            // records that lastTime for the page.
            case 769: {
                FileTransferManager.DownloadResponse downloadResponse = (FileTransferManager.DownloadResponse) response;
                int downloadCode = downloadResponse.getCode();
                FileTransferManager.DownloadParams downloadParams = (FileTransferManager.DownloadParams) request.getData();
                if (2 == downloadCode) {
                    FileLogger.debug("SyncDataHelper", "onResponse: download Successful " + downloadParams.getTargetPath());
                    String[] values = (String[]) downloadParams.getTag();
                    String userId = values[0];
                    String mac = values[1];
                    String bookId = values[2];
                    String pageId = values[3];
                    String lastTime = values[4];
                    PenDataCache.writeTsContent(userId, mac, bookId, pageId, lastTime);
                    downloadLatch.countDown();
                    downloadNext();
                } else {
                    FileLogger.debug("SyncDataHelper", "onResponse: download fail ");
                    downloadQueue.add(downloadParams);
                    downloadLatch.countDown();
                    // The next download is started only while the latch is still above zero.
                    if (downloadLatch.getCount() > 0) {
                        downloadNext();
                    }
                }
                // Both branches meet here, so onComplete fires once, on the reply that brings the
                // latch to zero.
                if (downloadLatch.getCount() == 0) {
                    FileLogger.debug("SyncDataHelper", " download finish ");
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
                break;
            }
            // Book-list reply. A missing reply or a code other than 1 reports onFailed, an empty
            // book list reports onComplete, and otherwise downloads are planned on a background
            // task.
            case 17921: {
                final VPenBookData bookData = (VPenBookData) response.getData();
                if (bookData == null || bookData.getCode() != 1) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    break;
                }
                List<VPenBookData.VPenBook> books = bookData.vPenBooks;
                if (Utility.isEmpty(books)) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    break;
                }
                TaskExecutor.getInstance().execute(new BackgroundTask() {
                    @Override
                    protected void runInBackground() {
                        FileLogger.debug("SyncDataHelper", "runOnBackgroundThread download pen datas, name: " + Thread.currentThread().getName());
                        // Sorted ascending by vpenBookId through subtraction, so pages are queued
                        // book by book in id order.
                        Collections.sort(bookData.vPenBooks, new Comparator<VPenBookData.VPenBook>() {
                            @Override
                            public int compare(VPenBookData.VPenBook o1, VPenBookData.VPenBook o2) {
                                return o1.vpenBookId.intValue() - o2.vpenBookId.intValue();
                            }
                        });
                        // The request data's first element is the user id the books belong to.
                        String[] values = (String[]) request.getData();
                        String userId = values[0];
                        for (VPenBookData.VPenBook book : bookData.vPenBooks) {
                            String mac = book.macAddress;
                            if (Utility.isNotEmpty(book.pages)) {
                                for (VPenBookData.VPenPage page : book.pages) {
                                    // Only pages whose cached timestamp is outdated are fetched.
                                    // An existing file at the target path is deleted first, so the
                                    // download writes a fresh file.
                                    boolean needDownload = PenDataCache.isTsOutdated(userId, mac, String.valueOf(book.vpenBookId), String.valueOf(page.vpenPageId), page.lastTime);
                                    if (needDownload) {
                                        String culPath = PenDataCache.getPageFilePath(userId, mac, String.valueOf(book.vpenBookId), String.valueOf(page.vpenPageId));
                                        File file = new File(culPath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        FileTransferManager.DownloadParams downloadParams = new FileTransferManager.DownloadParams();
                                        // This order must match the indexes read in the download
                                        // reply branch.
                                        String[] t = new String[]{userId, mac, String.valueOf(book.vpenBookId), String.valueOf(page.vpenPageId), page.lastTime};
                                        downloadParams.setTag(t);
                                        downloadParams.setUrl(UrlHelper.getFullUrl(page.fileId));
                                        downloadParams.setTargetPath(culPath);
                                        downloadQueue.add(downloadParams);
                                    }
                                }
                            }
                        }
                        // Nothing outdated: the batch ends at once with onComplete and no
                        // downloads.
                        if (downloadQueue.isEmpty()) {
                            FileLogger.debug("SyncDataHelper", "DownloadQueue isEmpty");
                            if (callback != null) {
                                callback.onComplete();
                            }
                            return;
                        }
                        // The latch is created before the first download starts, because the
                        // download reply counts it down.
                        downloadLatch = new CountDownLatch(downloadQueue.size());
                        downloadNext();
                    }

                });
                break;
            }
        }
    }
}
