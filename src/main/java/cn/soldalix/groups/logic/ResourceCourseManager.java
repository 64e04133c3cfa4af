/*
 * Requests resource-course data from ResourceCourseServer and caches successful course-list
 * responses. loadResourceCourseList keeps all five query values in a ResourceCourseParams as
 * request data, while the server call receives only teacherId, sortType and subjectId. onResponse
 * uses the stored values to build the cache key. addResourceCourse results go straight to the
 * caller's listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ResourceCourseServer;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Utility;

public class ResourceCourseManager extends BaseManager implements Response.ResponseListener {
	private ResourceCourseServer resourceCourseServer;
	public ResourceCourseManager(Context context) {
		super(context);
		resourceCourseServer = createServer(ResourceCourseServer.class);
	}

	public void addResourceCourse(String userId, CourseResp2 resp, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7170);
		// userId is attached as request data only; id 7170 has no branch in onResponse.
		request.setData(userId);
		engine.enqueue(resourceCourseServer.addResourceCourse(resp), getContext(), request, this, listener);
	}

	public void loadResourceCourseList(String schoolId, String gradeId, String subjectId, String teacherId, String sortType, Response.ResponseListener listener) {
		ResourceCourseParams params = new ResourceCourseParams();
		params.setSchoolId(schoolId);
		params.setGradeId(gradeId);
		params.setSubjectId(subjectId);
		params.setTeacherId(teacherId);
		params.setSortType(sortType);
		Request request = new Request();
		request.setRequestId(7169);
		request.setData(params);
		engine.enqueue(resourceCourseServer.getResourceCourseList(teacherId, sortType, subjectId), getContext(), request, this, listener);
	}

	@Override
	public void onResponse(Response response) {
		Request request = response.getRequestInfo();
		switch (request.getRequestId()) {
			case 7169:
				CourseResp2 resp = (CourseResp2) response.getData();
				// Saved only for a non-null response with code 1, with schoolId as the second
				// argument to saveContentToCache.
				if (resp != null && resp.getCode() == 1) {
					ResourceCourseParams params = (ResourceCourseParams) request.getData();
					String schoolId = params.getSchoolId();
					String subjectId = params.getSubjectId();
					// Code reading this cache must pass the same five values in the same argument
					// order as this call to get a matching key.
					String key = buildCourseListKey(schoolId, params.getGradeId(), params.getTeacherId(), params.getSortType(), subjectId);
					Utility.saveContentToCache(getContext(), schoolId, key, resp);
				}
				break;
			case 7171:
				// Expects the request data to be the userId String and caches under
				// "resource_teacher_space_<userId>".
				CourseResp2 resp2 = (CourseResp2) response.getData();
				if (resp2 != null && resp2.getCode() == 1) {
					String userId = (String) request.getData();
					String key = buildTeacherSpaceKey(userId);
					Utility.saveContentToCache(getContext(), userId, key, resp2);
				}
				break;
		}

	}

	public static String buildTeacherSpaceKey(String id) {
		return String.format("resource_teacher_space_%s", id);
	}

	public static String buildCourseListKey(String schoolId, String gradeId, String subjectId, String teacherId, String sortType) {
		// Joins all five values with underscores, and a null value is formatted as "null". For
		// example, ("s1","g2",null,"t4","hot") gives "resource_course_list_s1_g2_null_t4_hot".
		return String.format("resource_course_list_%s_%s_%s_%s_%s", schoolId, gradeId, subjectId, teacherId, sortType);
	}


	/**
	 * Non-static inner class, so each instance is tied to its manager; it only carries query
	 * values from request to response.
	 */
	public class ResourceCourseParams {
		private String schoolId;
		private String gradeId;
		private String subjectId;
		private String teacherId;
		private String sortType;

		public String getTeacherId() {
			return teacherId;
		}

		public void setTeacherId(String teacherId) {
			this.teacherId = teacherId;
		}

		public String getGradeId() {
			return gradeId;
		}

		public void setGradeId(String gradeId) {
			this.gradeId = gradeId;
		}

		public String getSubjectId() {
			return subjectId;
		}

		public void setSubjectId(String subjectId) {
			this.subjectId = subjectId;
		}

		public String getSchoolId() {
			return schoolId;
		}

		public void setSchoolId(String schoolId) {
			this.schoolId = schoolId;
		}

		public String getSortType() {
			return sortType;
		}

		public void setSortType(String sortType) {
			this.sortType = sortType;
		}
	}
}
