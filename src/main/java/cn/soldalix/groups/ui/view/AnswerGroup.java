/*
 * Holds one AnswerView per question in a vertical list. setList rebuilds the children from a
 * question list. setAnswer locks or unlocks the whole group and passes the flag to every
 * AnswerView child. getAllAnswerOption gathers each child's current selection. While the group is
 * locked, onInterceptTouchEvent takes every touch, so the children receive none.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class AnswerGroup extends LinearLayout {

    private boolean answer;

    public AnswerGroup(Context context) {
        super(context);
        initOrientation();
    }

    public AnswerGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation();
    }

    public AnswerGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOrientation();
    }

    private void initOrientation(){
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Returns null after showing a "no questions, cannot submit" toast when there are no children.
     * Otherwise it returns the non-null selections, which can be fewer than the number of
     * children. Every child must be an AnswerView, as setList adds them.
     */
    public List<ArticleResp.Question> getAllAnswerOption() {
        List<ArticleResp.Question> list = new ArrayList<>();
        int count = this.getChildCount();
        if (count == 0) {
            ToastUtil.showToast(getContext(),"目前没有题目,不能提交");
            return null;
        }
        for (int i = 0; i < count; i++) {
            View v = this.getChildAt(i);
            AnswerView answerView = (AnswerView)v;
            ArticleResp.Question question = answerView.getCurrentSelectOption();
            if (question != null) {
                list.add(question);
            }
        }
        return list;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while locked routes all touches to this view instead of the answer
        // children.
        if (answer) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The group is disabled while answer is true, and each AnswerView child gets the same flag.
     */
    public void setAnswer(boolean answer) {
        this.answer = answer;
        setEnabled(!answer);

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = this.getChildAt(i);
            if (v instanceof AnswerView) {
                AnswerView answerView = (AnswerView)v;
                answerView.setAnswer(answer);
            }
        }
    }

    /**
     * 设置初始数据
     */
    public void setList(List<ArticleResp.Question> list) {
      // Previous questions are cleared first, so an empty list leaves the group empty.
      this.removeAllViews();

      if (Utility.isEmpty(list)) {
          return;
      }

        for (ArticleResp.Question question: list) {
            AnswerView answerView = new AnswerView(getContext());
            answerView.setQuestionsData(question);
            this.addView(answerView);
            // The margin is applied after addView, because LinearLayout only assigns default
            // LayoutParams when the child is added.
            LayoutParams lp = (LayoutParams) answerView.getLayoutParams();
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.card_message_list_item_padding_bottom);
            lp.setMargins(0,margin,0,0);
            answerView.setLayoutParams(lp);


        }

    }

}
