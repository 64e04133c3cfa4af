/*
 * Renders a JSON array of arrays as a grid of text cells. The text argument is parsed once the
 * activity exists. measureMaxWidth then finds one cell width from the longest string, and addRows
 * builds one horizontal row per inner array inside the container looked up in onViewCreated, so
 * that lookup must already have run. Every cell gets at least that width, which keeps columns
 * aligned when rows hold different strings. The back button in the title bar hands control to the
 * activity's back handling.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 二维数据的加载界面
 */
@FragmentName("TestingArrangeArrayFragment")
public class TestingArrangeFragment extends BaseFragment implements View.OnClickListener {

     private String title;
     private String text;
     private LinearLayout container;

     @Override
     public void onCreate(@Nullable Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Title and text come only from the arguments, so this fragment must be created with an
          // arguments bundle or this line throws a NullPointerException.
          Bundle arguments = getArguments();
          title = arguments.getString("title");
          text = arguments.getString("text");
     }

     @Nullable
     @Override
     protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          return inflater.inflate(R.layout.testing_arrange_array, container, false);
     }

     @Override
     protected boolean isNormalActivity() {
          return false;
     }

     @Override
     public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);
          container = (LinearLayout) view.findViewById(R.id.container);
          UIAction.setTitleText(this, title);
          UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          JsonParser parser = new JsonParser();
          // The text must parse to a JSON array whose elements are themselves arrays of primitive
          // values: Gson throws if the top level or any row is not an array, and getAsString
          // throws for nested objects or arrays.
          JsonArray arr = parser.parse(text).getAsJsonArray();
          int maxWidth = measureMaxWidth(arr);
          addRows(arr, maxWidth);
     }

     /**
      * Returns the pixel width of the string with the most characters, measured with the same
      * padding and text size the cells use. For cells "ab", "abcd", "abc" the TextView is measured
      * with "abcd". Only a strictly longer string replaces the current one, so among strings of
      * equal length the first one found wins.
      */
     private int measureMaxWidth(JsonArray arr) {
          int maxLen = 0;
          String maxContainerStr = null;
          for (JsonElement e : arr) {
               JsonArray item0 = e.getAsJsonArray();
               for (JsonElement e0 : item0) {
                    String s = e0.getAsString();
                    // Empty strings are skipped. If every cell is empty, maxContainerStr stays
                    // null, the TextView shows no text and the width comes from padding alone.
                    if (StringUtils.isEmpty(s)) {
                         continue;
                    }
                    int size = s.length();
                    if (size > maxLen) {
                         maxLen = size;
                         maxContainerStr = s;
                    }
               }
          }

          TextView sizeText = new TextView(getActivity());
          sizeText.setText(maxContainerStr);
          sizeText.setPadding(KeyboardUtils.dpToPx(getActivity(), 10.0F),
                  KeyboardUtils.dpToPx(getActivity(), 5.0F),
                  KeyboardUtils.dpToPx(getActivity(), 10.0F),
                  KeyboardUtils.dpToPx(getActivity(), 5.0F));
          sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_30));
          // UNSPECIFIED lets the view report its natural single-line width without any limit from
          // a parent.
          sizeText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
          return sizeText.getMeasuredWidth();
     }

     private void addRows(JsonArray arr, int maxWidth) {
          // Text size is set in pixels from the same dimension used when measuring, so the
          // measured width matches what the cells draw.
          float textSize = getResources().getDimensionPixelSize(R.dimen.ts_30);
          int textColorBlack = getResources().getColor(R.color.first_text_color);
          int textColorGray = getResources().getColor(R.color.second_text_color);
          for (JsonElement item : arr) {
               JsonArray itemArr = item.getAsJsonArray();
               LinearLayout rowLayout = new LinearLayout(getActivity());
               rowLayout.setOrientation(LinearLayout.HORIZONTAL);
               // -1 is MATCH_PARENT for both the width and the height of the row.
               container.addView(rowLayout, -1, -1);

               for (JsonElement e0 : itemArr) {
                    String text = e0.getAsString();
                    TextView textView = new TextView(getActivity());
                    textView.setText(text);
                    // A minimum width lets a cell still grow when its own text needs more than the
                    // measured width.
                    textView.setMinWidth(maxWidth);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textView.setTextColor(textColorBlack);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(KeyboardUtils.dpToPx(getActivity(), 10.0F),
                            KeyboardUtils.dpToPx(getActivity(), 5.0F),
                            KeyboardUtils.dpToPx(getActivity(), 10.0F),
                            KeyboardUtils.dpToPx(getActivity(), 5.0F));
                    // -2 is WRAP_CONTENT, so each cell sizes to its text but never below maxWidth.
                    rowLayout.addView(textView, -2, -2);

                    View divider = new View(getActivity());
                    divider.setBackgroundColor(textColorGray);
                    // A 2-pixel-wide divider at full row height follows every cell, including the
                    // last one, so a row of three values adds six views.
                    rowLayout.addView(divider, 2, -1);
               }

               View divider = new View(getActivity());
               divider.setBackgroundColor(textColorGray);
               // A 2-pixel-tall divider across the full container width separates this row from
               // the next.
               container.addView(divider, -1, 2);
          }
     }

     @Override
     public void onClick(View v) {
          switch (v.getId()) {
          case R.id.title_left_img_btn:
               getActivity().onBackPressed();
               break;
          }
     }
}
