/*
 * Hosts one catalog-specific data view inside its container, above which sit a shared title and
 * time row. setDataSource resets the title and time colours and replaces the container's child
 * with a view chosen by the message type. If that view implements DataBinder, it receives this
 * board, both text views and the message to fill in. Views removed from this layout are kept in
 * viewCache by catalog, and setDataSource looks there before inflating.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息展示组件
 */
public class MessageDataBoardView extends RelativeLayout {

    /**
     * Keys are catalog strings; a removed child of a class not listed in onViewRemoved is stored
     * under a null key.
     */
    private Map<String, View> viewCache = new HashMap<>(1);

    private LinearLayout container;
    private TextView titleView;
    private TextView timeView;

    private LayoutInflater inflater;

    public MessageDataBoardView(@NonNull Context context) {
        super(context);
    }

    public MessageDataBoardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageDataBoardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (LinearLayout) findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        timeView = (TextView) findViewById(R.id.time);

        inflater = LayoutInflater.from(getContext());
    }

    /**
     * 按消息类型创建对应的展示视图
     */
    private View createItemView(String catalog) {
        int id = 0;
        if ("132501".equals(catalog)) {
            id = R.layout.show_attendance_detail_item;
        } else if ("132901".equals(catalog)) {
            id = R.layout.display_jumping_rope_data_view;
        } else if ("133501".equals(catalog)) {
            id = R.layout.access_manage_data_view;
        }

        // attachToRoot is false, so the view enters the container only through setDataSource's
        // addView.
        return inflater.inflate(id, container, false);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        String catalog = null;
        if (child instanceof ShowAttendanceDetailView) {
            catalog = "132501";
        } else if (child instanceof DisplayJumpingRopeDataView) {
            catalog = "132901";
        } else if (child instanceof AccessManageDataView) {
            catalog = "130501";
        }
        viewCache.put(catalog, child);
    }

    public void setDataSource(MessageDetail message) {
        String catalog = message.getType();
        container.removeAllViews();
        View view = viewCache.get(catalog);
        if (view == null) {
            view = createItemView(catalog);
        }
        // Colours are reset on each bind, so changes a binder made to the title or time for an
        // earlier message do not carry over.
        titleView.setTextColor(getResources().getColor(R.color.content_color));
        timeView.setTextColor(getResources().getColor(R.color.content_color));
        container.addView(view);
        // Views that do not implement DataBinder are added but left unfilled; the raw interface
        // type means the message is passed without a type check.
        if (view instanceof DataBinder) {
            ((DataBinder) view).bind(this, titleView, timeView, message);
        }
    }

    /**
     * Implemented by catalog views; T is the data they expect, which setDataSource always supplies
     * as a MessageDetail.
     */
    public interface DataBinder<T> {

        void bind(MessageDataBoardView container, TextView titleView, TextView timeView, T data);

    }
}
