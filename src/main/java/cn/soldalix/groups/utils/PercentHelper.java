/*
 * Integer arithmetic for splitting the range 1–100 into type equal segments, plus a watcher that
 * caps an EditText at 100. unitPercent gives each segment's width, scaledValue gives a segment's
 * upper bound, and findSegment maps a value back to its segment. unitPercent and scaledValue throw
 * ArithmeticException for type 0.
 */
package cn.soldalix.groups.utils;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 比例辅助类
 */
public class PercentHelper {

    /**
     * 得到单位比例值
     * @param type 比例类型
     * @return 比例单位值
     */
    public static int unitPercent(int type) {
        // Uses integer division: type 3 gives 33 and type 7 gives 14.
        return 100 / type;
    }

    /**
     * 根据类型算出具体一段的跨度值多少
     * @param type 类型
     * @param segment 段
     * @return 具体跨度值多少
     */
    public static int scaledValue(int type,int segment){
        return segment * unitPercent(type);
    }

    public static void limitToPercent(final EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.addTextChangedListener(new TextWatcher() {

            // Set while setText runs, so the afterTextChanged call that setText triggers returns
            // at once instead of recursing.
            private boolean mScrolling;
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mScrolling){
                    return;
                }
                String text = s.toString();
                try{
                    // Empty text makes valueOf throw, and the exception is caught, so clearing the
                    // field is allowed.
                    if(Integer.valueOf(text) > 100){
                        mScrolling = true;
                        editText.setText("100");
                        mScrolling = false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 根据类型获取段值
     * @param type 类型
     * @param value 分段值
     * @return 段
     */
    public static int findSegment(int type,int value) {
        for(int i=1;i <= type;i++) {
            // Example for type 3: segment 1 covers 1–33, segment 2 covers 34–66, and segment 3
            // covers 67–100, because the last segment is stretched to 100 to absorb the division
            // remainder. Values outside 1–100 return 0.
            int min = 100 / type * (i - 1) + 1;
            int max = 100 / type * i;
            if(i == 1) {
                min = 1;
            }
            if(i == type){
                max = 100;
            }
            if(value >= min && value <= max) {
                return i;
            }
        }
        return 0;
    }
}
