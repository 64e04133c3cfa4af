/*
 * Wraps one monthly plan of amounts and counts into a body and serializes it to JSON through the
 * shared Gson instance. A caller builds a MonthlyPlan, stores it with setPlan, then calls
 * toJsonString.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class MonthlyPlanPayload {

    private MonthlyPlan plan;

    /**
     * If Gson throws, the stack trace is printed and null is returned, so callers must check for
     * null before sending.
     */
    public String toJsonString() {
        String result = null;
        try {
            result = GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setPlan(MonthlyPlan plan) {
        this.plan = plan;
    }

    public static class MonthlyPlan {
        /**
         * All fields are public, so the setters below are optional. operationalCount,
         * signAgentCount and projects have no setter and are filled only by direct assignment.
         */
        public String month;
        /**
         * Amounts are boxed Floats and counts are boxed Integers, so unset values are null rather
         * than zero.
         */
        public Float backpayAmount;
        public Float goalAmount;
        public Integer addClientCount;
        public Integer addAgentCount;
        public Integer visitClientCount;
        public Integer visitAgentCount;
        public Integer deployCount;
        public Integer operationalCount;
        public Integer signProjectCount;
        public Integer signAgentCount;
        /**
         * Reuses the project type of another reply, so each project serializes with that type's
         * field layout.
         */
        public List<ProjectListResp.Project> projects;

        public void setBackpayAmount(Float backpayAmount) {
            this.backpayAmount = backpayAmount;
        }

        public void setAddAgentCount(Integer addAgentCount) {
            this.addAgentCount = addAgentCount;
        }

        public void setMonth(String month) {
            this.month = month;
        }

        public void setGoalAmount(Float goalAmount) {
            this.goalAmount = goalAmount;
        }

        public void setAddClientCount(Integer addClientCount) {
            this.addClientCount = addClientCount;
        }

        public void setDeployCount(Integer deployCount) {
            this.deployCount = deployCount;
        }

        public void setSignProjectCount(Integer signProjectCount) {
            this.signProjectCount = signProjectCount;
        }

        public void setVisitAgentCount(Integer visitAgentCount) {
            this.visitAgentCount = visitAgentCount;
        }

        public void setVisitClientCount(Integer visitClientCount) {
            this.visitClientCount = visitClientCount;
        }
    }
}
