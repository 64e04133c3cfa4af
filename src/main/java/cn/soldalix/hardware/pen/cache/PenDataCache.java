/*
 * Keeps pen dots in files under the app's external cache directory, laid out as
 * TQL/userId/address/display/BookID_book/PageID_page.pen, with a matching .ts file holding a
 * timestamp. A single lazily created instance owns two HandlerThreads. saveDot posts what=1 to the
 * write thread, where savePageDot updates an in-memory address→book→pages index and appends the
 * encoded dot to its page file. readPage posts what=2 or 4 to the read thread, where loadPage
 * reads the whole page file and replies to the caller's Handler with what=3 (decoded dots) or
 * what=5 (raw bytes). The static helpers build paths, compare or append timestamps, and list page
 * ids by scanning file names on disk. release stops both threads and clears the instance, so the
 * next getInstance builds a fresh cache.
 */
package cn.soldalix.hardware.pen.cache;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.VPenBookData;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import com.midera.tqlpencomm.Dot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 笔迹数据的本地文件缓存。
 * <p>
 * 写点数据(savePageDot)：
 * HandlerThread -> Handler -> Message，发送消息指定 what=1，data 中带 userId 和 address，在 Handler 回调中进行写文件操作
 * </p>
 *
 * 读文件：同样通过读线程的 Handler 发送 what=2/4 的消息，读取完成后通过调用方的 Handler 发回 what=3/5。
 */
public class PenDataCache {

    /**
     * Used between path segments. getUserCacheDir also inserts a literal "/" before and after
     * "TQL".
     */
    public static final String SEPARATOR = File.separator;
    /**
     * Set to null by release, so the next getInstance creates new threads.
     */
    private static PenDataCache instance;
    /**
     * Maps upper-cased address to bookId to page ids in insertion order. It is filled only by
     * savePageDot on the write thread and only with dots saved by this instance; it is never
     * rebuilt from the files on disk.
     */
    private final Map<String, Map<String, Set<String>>> bookPageIndex;
    private HandlerThread writeThread;
    private Handler writeHandler;
    private HandlerThread readThread;
    private Handler readHandler;

    /**
     * Starting the threads here means the first getInstance call spawns both HandlerThreads.
     */
    private PenDataCache() {
        bookPageIndex = new HashMap<>();
        initThreads();
    }

    /**
     * Builds data holding exactly one book with one page. Example: ("AA", "12", "3", "f1") gives
     * book 12 with page 3 and fileId "f1". Integer.valueOf throws NumberFormatException if bookId
     * or pageId is not numeric.
     */
    public static VPenBookData buildVPenBookData(String address, String bookId, String pageId, String fileId) {
        VPenBookData data = new VPenBookData();
        List<VPenBookData.VPenBook> books = new ArrayList<>();
        VPenBookData.VPenBook vPenBook = new VPenBookData.VPenBook();
        vPenBook.macAddress = address;
        vPenBook.vpenBookId = Integer.valueOf(bookId);
        List<VPenBookData.VPenPage> pages = new ArrayList<>();
        VPenBookData.VPenPage vPenPage = new VPenBookData.VPenPage();
        vPenPage.fileId = fileId;
        vPenPage.vpenPageId = Integer.valueOf(pageId);
        pages.add(vPenPage);
        vPenBook.pages = pages;
        books.add(vPenBook);
        data.vPenBooks = books;
        return data;
    }

    public static String getUserCacheDir(@NonNull String userId) {
        // Example: userId "u1" gives <external cache>/TQL/u1/ with a trailing separator, which the
        // other path helpers rely on.
        return MGApp.getInstance().getExternalCacheDir().getAbsolutePath() + "/TQL/" + userId + SEPARATOR;
    }

    public static String getDisplayDir(String userId, String address) {
        return getAddressDir(userId, address) + "display" + SEPARATOR;
    }

    public static String getBookDir(String userId, String address, String bookId) {
        return getDisplayDir(userId, address) + "BookID_" + bookId + SEPARATOR;
    }

    /**
     * Returns true (outdated) when the .ts file is missing, when the given timestamp does not
     * parse, when the stored one does not parse, or on an IOException. It returns false only when
     * the stored time is equal to or later than the given time; for example, stored 11:00 against
     * given 10:00 returns false.
     */
    public static boolean isTsOutdated(String userId, String address, String bookId, String pageId, String timestamp) {
        String filePath = getTsFilePath(userId, address, bookId, pageId);
        File f = new File(filePath);

        if (f.exists()) {
            Date gmtTime = TimeFormatUtil.parseGmtTime((Context) null, timestamp);
            if (gmtTime == null) {
                return true;
            }
            BufferedSource source;
            try {
                source = Okio.buffer(Okio.source(f));
                Date localTime;
                try {
                    // The whole file content is read as one string. Because writeTsContent
                    // appends, a file written twice hands both timestamps, joined together, to
                    // parseGmtTime.
                    localTime = TimeFormatUtil.parseGmtTime((Context) null, source.readUtf8());
                } finally {
                    source.close();
                }
                if (localTime != null) {
                    return localTime.before(gmtTime);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static String getAddressDir(String userId, String address) {
        return getUserCacheDir(userId) + address + SEPARATOR;
    }

    public static String getPageFilePath(String userId, String address, String bookId, String pageId) {
        // Example: userId u1, address AA, book 5, page 7 gives
        // <cache>/TQL/u1/AA/display/BookID_5/PageID_7.pen.
        return getBookDir(userId, address, bookId) + "PageID_" + pageId + ".pen";
    }

    /**
     * Appends rather than replaces. The book directory is not created here, so if it is missing
     * both createNewFile and appendingSink fail, and the exceptions are only printed.
     */
    public static boolean writeTsContent(String userId, String address, String bookId, String pageId, String ts) {
        String filePath = getTsFilePath(userId, address, bookId, pageId);
        File f = new File(filePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedSink sink;
        try {
            sink = Okio.buffer(Okio.appendingSink(f));
            try {
                sink.writeUtf8(ts).flush();
            } finally {
                sink.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true whether or not the write succeeded.
        return true;
    }

    public static String getTsFilePath(String userId, String address, String bookId, String pageId) {
        return getBookDir(userId, address, bookId) + "PageID_" + pageId + ".ts";
    }

    /**
     * Double-checked lazy creation, synchronized on the class so that the threads are started once
     * per instance.
     */
    public static PenDataCache getInstance() {
        if (instance == null) {
            synchronized (PenDataCache.class) {
                if (instance == null) {
                    instance = new PenDataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Reads and writes run on separate threads, so a slow page read does not hold up queued dot
     * writes. Writes are handled one at a time in the order they were posted.
     */
    private synchronized void initThreads() {
        writeThread = new HandlerThread("mWriteHandlerThread");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Dot dot = (Dot) msg.obj;
                        // peekData returns the Bundle that saveDot attached, which carries userId
                        // and address.
                        Bundle bundle = msg.peekData();
                        String tmpUserId = bundle.getString("userId");
                        String mac = bundle.getString("address");
                        savePageDot(tmpUserId, mac, dot);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        readThread = new HandlerThread("mReadHandlerThread");
        readThread.start();
        readHandler = new Handler(readThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Both codes share one path; what=4 selects export mode. arg1 is the book id,
                    // arg2 the page id, and obj the Handler that receives the reply.
                    case 2:
                    case 4:
                        Bundle bundle = msg.peekData();
                        String mUserId = bundle.getString("userId");
                        String penMac = bundle.getString("address");
                        loadPage(
                                mUserId,
                                penMac,
                                msg.arg1,
                                msg.arg2,
                                (Handler) msg.obj,
                                msg.what == 4
                        );
                        return true;
                }
                // Unknown codes are consumed and ignored.
                return true;
            }
        });
    }

    public List<Integer> listPageIds(String userId, String mac, int bookId) {
        return listPageIds(userId, mac, bookId, null);
    }

    public List<Integer> listPageIds(String userId, String macAddress, int bookId, List<Integer> limits) {
        List<Integer> pageIds = new ArrayList<>();
        // A non-null empty limits list returns an empty result without touching the disk. A null
        // list means no filter.
        if (limits != null && limits.isEmpty()) {
            return pageIds;
        }
        File pageDir = new File(getBookDir(userId, macAddress, String.valueOf(bookId)));
        if (pageDir.exists()) {
            String[] fileNames = pageDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".pen");
                }
            });
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // PageID_xxx.pen：跳过前 7 个字符 "PageID_"
                    String suffix = fileName.substring(7, fileName.indexOf(".pen"));
                    try {
                        // A suffix that is not a number throws NumberFormatException and that file
                        // is skipped.
                        int pageId = Integer.valueOf(suffix);
                        if ((limits != null && limits.contains(pageId)) || limits == null) {
                            pageIds.add(pageId);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Sorted numerically ascending; for example, files for pages 10 and 2 give [2,
                // 10].
                Collections.sort(pageIds);
            }
        }
        return pageIds;
    }

    /**
     * Pending reads and writes are dropped first. On API 18 and above, quitSafely still lets
     * messages that are already due finish. Afterwards the handlers are null, so calling saveDot
     * or readPage on this old instance throws NullPointerException.
     */
    public void release() {
        cancelPendingReads();
        writeHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            writeThread.quitSafely();
            readThread.quitSafely();
        } else {
            writeThread.quit();
            readThread.quit();
        }
        writeThread = null;
        readThread = null;
        writeHandler = null;
        readHandler = null;
        instance = null;
    }

    /**
     * 读取指定 book 和 pageId 的笔迹，读取完成后 handler 收到 what=3 的消息
     */
    public void readPage(@NonNull String userId, @NonNull String address,
                         int bookId, int pageId, Handler handler) {
        readPage(userId, address, bookId, pageId, handler, false);
    }

    /**
     * isExport 为 true 时 handler 收到 what=5 的消息，obj 为文件的原始字节
     *
     * @see #readPage(String, String, int, int, Handler)
     */
    public void readPage(@NonNull String userId, @NonNull String address,
                         int bookId, int pageId, Handler handler, boolean isExport) {
        FileLogger.debug("CachePenDataHelper", String.format("pen start read bookId=%s page=%s ", bookId, pageId));
        // Returns with no reply, so the caller's handler receives nothing for empty ids.
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(address)) {
            return;
        }
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("userId", userId);
        message.setData(bundle);
        // 读取
        message.what = isExport ? 4 : 2;
        message.arg1 = bookId;
        message.arg2 = pageId;
        // The reply Handler travels in obj, and loadPage posts to it from the read thread.
        message.obj = handler;
        readHandler.sendMessage(message);
    }


    /**
     * 保存笔的 Dot，交给写线程写入文件
     */
    public void saveDot(@NonNull String userId, @NonNull String address, @NonNull Dot dot) {
        // Dots with an empty userId or address are dropped without any log line.
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(address)) {
            return;
        }
        Message message = Message.obtain();
        message.what = 1;
        // The Dot itself is queued, not a copy. The write thread reads its fields when the message
        // is handled.
        message.obj = dot;
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("address", address);
        message.setData(bundle);
        writeHandler.sendMessage(message);
    }

    /**
     * Returns the live map, not a copy; it is mutated on the write thread.
     */
    public Map<String, Map<String, Set<String>>> getBookPageIndex() {
        return bookPageIndex;
    }

    public boolean hasPages(String userId, String address, int bookId) {
        // Scans the directory through listPageIds, not bookPageIndex, so pages written by earlier
        // runs are counted too.
        return Utility.isNotEmpty((Collection<?>) listPageIds(userId, address, bookId));
    }

    public boolean hasPages(String userId, String address, int bookId, List<Integer> limits) {
        return Utility.isNotEmpty((Collection<?>) listPageIds(userId, address, bookId, limits));
    }

    public void cancelPendingReads() {
        // Clears only the read queue; dots already queued for writing are still saved.
        readHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the entire file into memory. If the file does not exist, or an IOException occurs, no
     * reply is sent, so the caller gets no message at all.
     */
    private void loadPage(String userId, String address, int bookId, int pageId, Handler handler, boolean isExport) {
        try {
            BufferedSource source;
            File f = new File(getPageFilePath(userId, address, String.valueOf(bookId), String.valueOf(pageId)));
            if (f.exists()) {
                source = Okio.buffer(Okio.source(f));
                byte[] bytes;
                try {
                    bytes = source.readByteArray();
                } finally {
                    source.close();
                }

                Message message = Message.obtain();
                message.what = isExport ? 5 : 3;
                message.arg1 = bookId;
                message.arg2 = pageId;
                // Export mode returns the stored bytes unchanged; otherwise DotCodec.decode
                // converts them back into dots.
                message.obj = isExport ? bytes : DotCodec.decode(bytes);
                handler.sendMessage(message);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void savePageDot(String userId, String address, Dot dot) {
        try {
            String bookIdNode = String.valueOf(dot.BookID);
            String pageIdNode = String.valueOf(dot.PageID);
            // Paths here use the upper-cased address, while loadPage and listPageIds use the
            // address exactly as passed in. Readers must pass the upper-case form to reach these
            // files.
            String addressNode = address.toUpperCase();
            // The index is updated before any file work, so it can list a page whose write then
            // failed.
            if (bookPageIndex.containsKey(addressNode)) {
                Set<String> pageSet = bookPageIndex.get(addressNode).get(bookIdNode);
                if (pageSet != null) {
                    pageSet.add(pageIdNode);
                } else {
                    pageSet = new LinkedHashSet<>();
                    pageSet.add(pageIdNode);
                    bookPageIndex.get(addressNode).put(bookIdNode, pageSet);
                }
            } else {
                Map<String, Set<String>> bookIndex = new HashMap<>();
                Set<String> pageIds = new LinkedHashSet<>();
                pageIds.add(pageIdNode);
                bookIndex.put(bookIdNode, pageIds);
                bookPageIndex.put(addressNode, bookIndex);
            }
            File bookDir = new File(getBookDir(userId, addressNode, bookIdNode));
            if (!bookDir.exists()) {
                // mkdirs creates every missing level from the TQL root down to the book directory.
                bookDir.mkdirs();
            }
            File f = new File(getPageFilePath(userId, addressNode, bookIdNode, pageIdNode));
            if (!f.exists()) {
                f.createNewFile();
            }
            // Each dot is encoded on its own and appended, so a page file is the encoded dots
            // concatenated in arrival order.
            byte[] bytes = DotCodec.encode(dot);
            BufferedSink sink = Okio.buffer(Okio.appendingSink(f));
            try {
                sink.write(bytes).flush();
            } finally {
                sink.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
