/*
 * Shows one handwritten character: it replays the pen dots, asks a recognizer which character it
 * is, loads the template image for that character and rates the writing against the template's
 * lattice. Dots arrive through the static dotsCache set by start, and the grid origin and grid
 * rectangle arrive as intent extras. onViewCreated builds and scales the renderer, then
 * onActivityCreated calls prepareStrokeData, which feeds the dots, builds the recognizer's stroke
 * string and collects screen points. recognizeWord runs on an IO thread and requests the template;
 * handleResponse for request 17926 loads the image and calls calculateScore, which posts the
 * rating. The play button replays the dots on a single-thread executor.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import app.handwriting.HandwritingRecognizer;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VPenManager;
import cn.soldalix.groups.logic.transport.data.FontResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DrawView;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.soldalix.SimpleAutowire;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

@FragmentName("PracticeWordDetailFragment")
public class PracticeWordDetailFragment extends TitleBarFragment {

    /**
     * The dots are handed over through this static field, not the intent. A later start overwrites
     * it, and onDestroyView clears it unless the view is rebuilt for a configuration change.
     */
    private static List<Dot> dotsCache;

    private VPenManager recognitionService;

    /**
     * Holds the stroke text in its buffer; prepareStrokeData fills it before recognize() is called
     * on it in recognizeWord.
     */
    private HandwritingRecognizer strokeBuffer;
    /**
     * Grid origin from the "data" extra; onViewCreated turns it into negative renderer margins so
     * the grid's corner maps to the view origin.
     */
    @SimpleAutowire("data")
    PointF mGirdPointF;
    /**
     * Grid rectangle from the "datas" extra; its width and height set the horizontal and vertical
     * scale in onViewCreated.
     */
    @SimpleAutowire("datas")
    RectF mGirdRectF;

    /**
     * Page of the first cached dot, passed to redrawAsync when the play button is pressed.
     */
    private int pageId;

    private ImageView modelImageView;
    private DrawView drawView;
    private ImageView playImageView;
    private DrawViewWrapper dotRenderer;
    private RatingBar ratingBar;

    private int paddingLeft;
    private int paddingTop;
    private int screenWidth;
    private int screenHeight;

    /**
     * The replay executor is replaced on each press of play and shut down in onDestroyView.
     */
    private ExecutorService executor;
    private Future playTask;

    /**
     * Screen-space points written in prepareStrokeData on the main thread and read by
     * calculateScore on an IO thread.
     */
    private List<Point> penPoints = new LinkedList<>();


    private void loadScreenMetrics() {
        paddingLeft = getActivity().getWindow().findViewById(android.R.id.content).getLeft();
        // Here two raw pixels are added to the content view's left edge.
        paddingLeft += 2;
        paddingTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
        paddingTop = (int) (AppResources.getResources().getDimension(R.dimen.title_bar_height) + KeyboardUtils.getStatusBarHeight(getActivity()));
        screenWidth = KeyboardUtils.getScreenWidth(getActivity());
        screenHeight = KeyboardUtils.getScreenHeight(getActivity());
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the screen.
     */
    public static void start(Context context, List<Dot> dotList, PointF point, RectF rect) {
        dotsCache = new ArrayList<>(dotList);

        Intent intent = TitleBarFragment.newNormalIntent(context, PracticeWordDetailFragment.class);
        intent.putExtra("data", point);
        intent.putExtra("datas", rect);
        context.startActivity(intent);
    }

    /**
     * Scores a size-by-size lattice in which 1 marks template ink and 0 marks blank space; it does
     * nothing when the lattice is empty or the size is not positive.
     */
    private void calculateScore(final List<Integer> lattice, final Integer size) {
        if (Utility.isEmpty((Collection<?>) lattice) || size <= 0) {
            return;
        }
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The elapsed time is measured only for the debug log below.
                long start = SystemClock.elapsedRealtime();
                // Each cell adds to rightNum or wrongNum, and the rating is ((right - 0.2*wrong) /
                // size²) * 5 - 1; with size 10, 90 right and 10 wrong that gives 88/100*5-1 = 3.4.
                int rightNum = 0;
                int wrongNum = 0;
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        boolean isPointRed = false;
                        // A cell counts as written only if some pen point has exactly these
                        // coordinates; this scans every point for every cell.
                        for (Point pt : penPoints) {
                            if (pt.x == x && pt.y == y) {
                                isPointRed = true;
                                break;
                            }
                        }
                        int len = lattice.size();
                        // A written cell is right if it or any of its eight neighbours is ink in
                        // the template, which allows one cell of error around each stroke.
                        if (isPointRed) {
                            boolean isBlackFound = false;
                            for (int m = x - 1; m <= x + 1; m++) {
                                for (int n = y - 1; n <= y + 1; n++) {
                                    // The lattice is read row-major with x as the row, so cell
                                    // (2,3) of a 10-wide lattice is index 23.
                                    int index = size * m + n;
                                    // Neighbours outside the lattice are skipped.
                                    if (n < 0 || n >= size || index < 0 || index >= len) continue;
                                    if (lattice.get(index) == 1) {
                                        isBlackFound = true;
                                        break;
                                    }
                                }
                                if (isBlackFound) break;
                            }
                            if (isBlackFound) {
                                rightNum++;
                            } else {
                                wrongNum++;
                            }
                        } else {
                            // An unwritten cell is right only if the template is blank there, and
                            // wrong if the template has ink there.
                            int index = size * x + y;
                            if (index < 0 || index >= len) continue;
                            if (lattice.get(index) == 0) {
                                rightNum++;
                            } else {
                                wrongNum++;
                            }
                        }
                    }
                }
                //rating
                final float rating = (float) ((rightNum - wrongNum * 0.2) / (size * size) * 5) - 1;
                FileLogger.debug("PracticeWordDetailFragm", "calculateScore: " + rating + " const: " + (SystemClock.elapsedRealtime() - start));
                // The rating is computed off the main thread and posted to the RatingBar, so the
                // view is updated on its own thread.
                ratingBar.post(new Runnable() {
                    @Override
                    public void run() {
                        ratingBar.setRating(rating);
                    }
                });
            }
        }));
    }

    /**
     * The argument is the character size in pixels as a string; it is passed twice to
     * fetchTemplateWord and comes back as the request data that handleResponse parses.
     */
    private void recognizeWord(final String InkObj) {
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (strokeBuffer != null) {
                    try {
                        String react = strokeBuffer.recognize();
                        // Only code "0" with a non-empty result leads to a template request; any
                        // other code ends the attempt without a retry.
                        if (!StringUtils.isEmpty(react)) {
                            JSONObject jsonObject = new JSONObject(react);
                            if ("0".equals(jsonObject.getString("code"))) {
                                String result = jsonObject.getString("result");
                                if (StringUtils.isNotEmpty(result)) {
                                    String unicodeArray = strokeBuffer.decodeCodes(result);
                                    if (StringUtils.isNotEmpty(unicodeArray)) {
                                        recognitionService.fetchTemplateWord(unicodeArray, InkObj, InkObj, new WeakRefResponseListener(PracticeWordDetailFragment.this));
                                    }
                                }
                            }
                        } else {
                            // An empty recognizer answer is retried after a three-second sleep by
                            // scheduling the method again; the isAdded check above stops the
                            // retries once the fragment is detached.
                            try {
                                //重新识读
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            recognizeWord(InkObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));

    }


    /**
     * Runs only when dotsCache has dots; it must come after onViewCreated because it writes
     * through dotRenderer.
     */
    private void prepareStrokeData() {
        if (Utility.isNotEmpty((Collection<?>) dotsCache)) {
            // The first dot's page is kept for replay.
            pageId = dotsCache.get(0).PageID;
            Rect rect = new Rect();

            // The bounds start at 0, so the box always includes the origin: points spanning x
            // 3..40 and y 5..30 give (0,0,40,30).
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;

            for (Dot dot : dotsCache) {
                dotRenderer.onDot(dot);
                // pointX and pointY are read right after onDot, so they are the renderer's values
                // for this dot.
                int   x = (int) dotRenderer.pointX;
                int   y = (int) dotRenderer.pointY;
                String xStr = String.valueOf(x);
                String yStr = String.valueOf(y);
                strokeBuffer.buffer.append(xStr).append(",").append(yStr).append(",");
                // A pen-up dot closes its stroke with "-1,0,", so two dots (10,20) then (11,21,
                // up) give "10,20,11,21,-1,0," before the final marker.
                if (dot.type == Dot.DotType.PEN_UP) {
                    strokeBuffer.buffer.append("-1,0,");
                }
                // The renderer's screen coordinates, not the recognizer's point coordinates, are
                // what calculateScore compares with lattice cells.
                x = (int) dotRenderer.screenX;
                y = (int) dotRenderer.screenY;
                penPoints.add(new Point(x, y));

                if (x < left) left = x;
                if (y < top) top = y;
                if (x > right) right = x;
                if (y > bottom) bottom = y;
            }
            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;
            // "-1,-1" ends the whole stroke string after the last stroke.
            strokeBuffer.buffer.append("-1,-1");
            // The larger side of the bounding box is used as the template image size and the
            // lattice side.
            recognizeWord(String.valueOf(Math.max(rect.width(), rect.height())));
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_practice_word_detail;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        // Request 17926 is the template fetch issued in recognizeWord; all other responses go to
        // the base class.
        if (request.getRequestId() == 17926) {
            dismissProgress();
            FontResp data = (FontResp) response.getData();
            if (data.font != null) {
                // The request data is the size string built from the bounding box, so
                // Integer.valueOf parses a value made by String.valueOf.
                String size = (String) request.getData();
                String image = data.font.image;
                if (StringUtils.isNotEmpty(image)) {
                    // The template arrives as bare base64, so it is wrapped as a PNG data URI for
                    // Glide.
                    image = "data:image/png;base64," + image;
                    Integer width = Integer.valueOf(size);
                    // The image is sized to a square of that width, matching the size-by-size
                    // lattice used for scoring.
                    RequestOptions options = RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).override(width.intValue(), width.intValue());
                    Glide.with(this).load(image).apply(options).into(modelImageView);
                    // Scoring runs only when the template has an image; a font without one gives
                    // no rating.
                    calculateScore(data.font.lattice, width);
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        strokeBuffer = new HandwritingRecognizer(getAppContext());
        ensureHandler();
        recognitionService = new VPenManager(getAppContext());

        // Called after the recognizer and service exist, since prepareStrokeData ends by starting
        // recognition.
        prepareStrokeData();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Replay clears the cancel flag first, because onDestroyView or an earlier stop may
            // have set it.
            case R.id.playImageView:
                dotRenderer.setCancelled(false);
                // The old executor is shut down before a new one replaces it, so at most one new
                // replay is queued at a time.
                if (executor != null) {
                    executor.shutdown();
                }
                executor = Executors.newSingleThreadExecutor();
                // The previous replay is cancelled with interruption so two replays do not draw
                // over each other.
                if (playTask != null) {
                    playTask.cancel(true);
                }
                // Replays the cached dots for pageId; the returned Future is kept so the next
                // press can cancel it.
                playTask = dotRenderer.redrawAsync(drawView, executor, pageId, 15);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running replay and drops the static dots unless the screen is being rebuilt.
        // shutdown lets a task already running finish instead of interrupting it.
        dotRenderer.setCancelled(true);
        if (!getActivity().isChangingConfigurations()) {
            dotsCache = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.view_message_title);
        loadScreenMetrics();

        modelImageView = findViewInRoot(R.id.modelWordImageView);
        drawView = findViewInRoot(R.id.draw_view);
        ratingBar = findViewInRoot(R.id.rating_bar);
        playImageView = findViewInRoot(R.id.playImageView);
        playImageView.setOnClickListener(this);

        // The renderer is created here, before onActivityCreated calls prepareStrokeData to feed
        // it.
        dotRenderer = new DrawViewWrapper(drawView, screenWidth, screenHeight, paddingLeft, paddingTop);

        // The scale maps the grid rectangle onto the on-screen grid size: a 30×25 grid shown at
        // 300 pixels gives scale 10 and scaleY 12.
        float desiredSize = AppResources.getDimension(R.dimen.ai_practice_single_grid_size);
        float currentWidth = mGirdRectF.width();
        float scale = desiredSize / currentWidth;

        float scaleY = desiredSize / mGirdRectF.height();


        // The origin shift moves the grid corner to 0, with an extra 2*scale pixels to the left,
        // 20 in the example.
        dotRenderer.setMarginX(-mGirdPointF.x - (int) (2 * scale));
        dotRenderer.setMarginY(-mGirdPointF.y);
        dotRenderer.setScaleX(scale);
        dotRenderer.setScaleY(scaleY);
        // The stroke width is the mean of both scales times two, truncated: (10+12)/2*2 = 22.
        dotRenderer.setStrokeWidth2((int) ((scale + scaleY) / 2 * 2));
    }
}
