/*
 * Score result holding a return code and a float total score, which toString prints as a labeled
 * pair.
 */
package cn.soldalix.groups.logic.transport.data;

public class ScoreResult extends BaseResult {
    public int ret;
    public float total_score;

    @Override
    public String toString() {
        return "返回值：" + ret + "，总分：" + total_score;
    }

}
