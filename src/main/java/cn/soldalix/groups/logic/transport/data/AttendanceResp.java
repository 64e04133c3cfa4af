package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AttendanceResp extends BaseResp {
	public AttendanceSummary data;

	public static class AttendanceSummary{
		/**
		 * The int counts read as 0 when their keys are missing.
		 */
		public int attendedCount;
		public int absenceCount;//总的缺勤人数
		public int totalCount;//总的考勤人数
		/**
		 * sdate is an int, not a date string.
		 */
		public int sdate;
		public String groupId;
		public List<AttendanceDetail> details;
	}

	public static class AttendanceDetail{
		public Long userId;
		public String name;
		public String data;
		public String result;
        public String resultLabel;
	}
}
