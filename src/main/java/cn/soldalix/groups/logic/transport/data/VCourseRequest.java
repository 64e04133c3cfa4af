/*
 * Adds userId and praxisType to the group request. Its JSON is the literal {VCOURSE} followed by
 * the Gson output of super.toJson, which serializes this whole object, including the added fields.
 */
package cn.soldalix.groups.logic.transport.data;

public class VCourseRequest extends GroupTypeRequest {

    public Long userId;
    public Integer praxisType;

    @Override
    public String toJson() {
        return "{VCOURSE}" + super.toJson();
    }
}
