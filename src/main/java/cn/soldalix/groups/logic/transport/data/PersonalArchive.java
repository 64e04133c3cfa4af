/*
 * A personal archive is kept as JSON text and rebuilt from it: parseJson turns a string into an
 * object through the shared Gson instance, setters change sizes, posts, hobbies and family
 * categories, and toJsonString turns it back into a string. Single choices are one
 * CategoryResp.Category each, and posts and hobbies are lists of them. Both conversions swallow
 * exceptions and return null, so a failed round trip shows up only as a null result.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 个人档案
 */
public class PersonalArchive {

    /**
     * Set with setArchivesId but never read back here, so it leaves the object only through
     * toJsonString.
     */
    private Long archivesId;
    private CategoryResp.Category shoeSize;
    private CategoryResp.Category uniformUpSize;
    private String personalGoal;
    private CategoryResp.Category uniformDownSize;
    /**
     * Lists keep whatever list the setter receives. The setters do not copy them.
     */
    private List<CategoryResp.Category> schoolPost;
    private List<CategoryResp.Category> classPost;
    private List<CategoryResp.Category> hobbies;
    /**
     * familyCategory, fatherCategory and motherCategory have setters but no getters.
     */
    private CategoryResp.Category familyCategory;
    private CategoryResp.Category fatherCategory;
    private CategoryResp.Category motherCategory;

    /**
     * Any exception is printed and null is returned, so a bad string and a null result look the
     * same to the caller.
     */
    public static PersonalArchive parseJson(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, PersonalArchive.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<CategoryResp.Category> getClassPost() {
        return classPost;
    }

    public void setShoeSize(CategoryResp.Category shoeSize) {
        this.shoeSize = shoeSize;
    }

    public void setArchivesId(Long archivesId) {
        this.archivesId = archivesId;
    }

    public void setPersonalGoal(String personalGoal) {
        this.personalGoal = personalGoal;
    }

    public void setClassPost(List<CategoryResp.Category> classPost) {
        this.classPost = classPost;
    }

    public List<CategoryResp.Category> getHobbies() {
        return hobbies;
    }

    public void setUniformDownSize(CategoryResp.Category uniformDownSize) {
        this.uniformDownSize = uniformDownSize;
    }

    public void setFamilyCategory(CategoryResp.Category familyCategory) {
        this.familyCategory = familyCategory;
    }

    public void setFatherCategory(CategoryResp.Category fatherCategory) {
        this.fatherCategory = fatherCategory;
    }

    public void setMotherCategory(CategoryResp.Category motherCategory) {
        this.motherCategory = motherCategory;
    }

    public void setHobbies(List<CategoryResp.Category> hobbies) {
        this.hobbies = hobbies;
    }

    public String getPersonalGoal() {
        return personalGoal;
    }

    public void setUniformUpSize(CategoryResp.Category uniformUpSize) {
        this.uniformUpSize = uniformUpSize;
    }

    public void setSchoolPost(List<CategoryResp.Category> schoolPost) {
        this.schoolPost = schoolPost;
    }

    public List<CategoryResp.Category> getSchoolPost() {
        return schoolPost;
    }

    public CategoryResp.Category getShoeSize() {
        return shoeSize;
    }

    public CategoryResp.Category getUniformDownSize() {
        return uniformDownSize;
    }

    public CategoryResp.Category getUniformUpSize() {
        return uniformUpSize;
    }

    /**
     * Returns null on failure. Check before storing or sending the result.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
