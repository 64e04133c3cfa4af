/*
 * Request body for password validation: a PasswordValidate holding mobile, code and passwords is
 * wrapped under validate.
 */
package cn.soldalix.groups.logic.transport.data;

public class PasswordRequest {

    private PasswordValidate validate;

    public void setValidate(PasswordValidate validate) {
        this.validate = validate;
    }

    /**
     * Non-static inner class, so creating it needs an outer instance, as in request.new
     * PasswordValidate().
     */
    public class PasswordValidate {
        private String mobile;
        private String vcode;
        private String pwd;
        private String newPwd;

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setNewPwd(String newPwd) {
            this.newPwd = newPwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }
    }
}
