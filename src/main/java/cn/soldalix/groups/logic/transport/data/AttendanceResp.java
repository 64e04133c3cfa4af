/*
 * Models an attendance response: a summary with attended, absent and total counts for one group,
 * plus one detail row per person, and a separate sign-in address item type.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AttendanceResp extends BaseResp {
	public AttendanceSummary data;

	public static class AttendanceSummary{
		public int attendedCount;
		public int absenceCount;//总的缺勤人数
		public int totalCount;//总的考勤人数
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

	/**
	 * A sign-in address: where a visit or attendance may be signed, with its coordinates as
	 * numeric strings.
	 */
	public static class DataItem {
		/**
		 * No setters exist, so these private fields get values only through reflection, as JSON
		 * deserialization does, and are read back through the getters.
		 */
		private Long id;
		private String title;
		private String description;
		private String latitude;
		private String longitude;
		public String type;

		public Long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}
	}
}
