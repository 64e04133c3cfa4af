/*
 * Holds one classroom message in both directions: parse turns a JSON string into an instance with
 * the shared Gson, callers fill or read fields through the accessors, and toJson writes the
 * instance back to JSON. The nested static types describe parts of a message, such as drawing
 * points and paint, a video, a screen stream, a question, people and a background. They carry no
 * logic and are filled by Gson through their field names. Both parse and toJson catch every
 * exception and return null, so callers must check for null. A few accessors read or write a field
 * under another name, so two names can share one value.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

public class ClassroomMessage {

    /**
     * Public fields can be read and written directly without accessors, and Gson treats them like
     * the private ones.
     */
    public String appType;
    public String groupId;
    private String command;
    private List<Point> points;
    private Paint paint;
    private Video video;
    public ScreenInfo screen;
    private String role;
    private String userType;
    private String userId;
    private String userName;
    private String userAvatar;
    /**
     * Also serves as the message id: getMsgId and setMsgId read and write this same field, so
     * setting the id overwrites the canvas and the reverse.
     */
    private String canvas;
    private ArrayList<String> userIds;
    private Integer screenWidth;
    private Integer screenHeight;
    private Integer team;
    private String contentTxt;
    /**
     * getData returns this same string, so both names give one value.
     */
    private String extensionJson;
    private Question question;
    private List<Person> persons;
    private Person person;
    private Background background;
    private String title;
    /**
     * score, title, logo and onlineCount have only getters, so their values come from parsed JSON
     * alone; remark has no accessor at all.
     */
    private Float score;
    private Integer onlineCount;
    private String logo;
    private String remark;

    /**
     * Has no setter, so only Gson fills it when parsing.
     */
    private Content content;
    private String fileId;
    private String msgJson;

    /**
     * Stream addresses of a shared screen with one field per format, all public and without
     * accessors.
     */
    public static class ScreenInfo {
        public String type;
        public String rtmp;
        public String flv;
        public String m3u8;
    }

    /**
     * answers and isPublic are plain strings, not a list or a boolean.
     */
    public static class Question {

        private String answers;
        private Integer index;
        private String isPublic;
        private String url;

        public String getAnswers() {
            return answers;
        }

        /**
         * Takes a primitive int that is boxed into the Integer field, so this setter can't clear
         * the index to null; getIndex returns null only when the index was never set or was absent
         * from the JSON.
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public void setAnswers(String answers) {
            this.answers = answers;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIsPublic(String isPublic) {
           this.isPublic = isPublic;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class Video {
        private Long id;
        private String name;
        private String location;
        private String fileId;
        private String status;

        public String getLocation() {
            return location;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getStatus() {
            return status;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    public static class Person {
        private String name;
        private Long userId;

        public String getName() {
            return name;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getUserId() {
            return userId;
        }
    }

    public static class Paint {
        private String color;
        private Integer size;

        public String getColor() {
            return color;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public Integer getSize() {
            return size;
        }
    }

    /**
     * One sample of a stroke; the coordinates are Float objects, so getX and getY return null when
     * a value is absent.
     */
    public static class Point {
        private Float x;
        private Float y;

        public Float getX() {
            return x;
        }

        public void setX(Float x) {
            this.x = x;
        }

        public Float getY() {
            return y;
        }

        public void setY(Float y) {
            this.y = y;
        }
    }

    /**
     * Has no accessors, so its fields are only set by Gson and only leave through serialization.
     */
    public static class Content {
        private String msgId;
        private String groupId;
        private String type;
    }

    public static class Background {
        private Integer index;
        private String picture;
        private String color;

        /**
         * Leaves every field null; the other constructor sets only the index.
         */
        public Background() {
        }

        public Background(Integer index) {
            this.index = index;
        }

        public String getPicture() {
            return picture;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public Integer getIndex() {
            return index;
        }
    }


    // 解析
    public static ClassroomMessage parse(String data) {
        // Any failure, for example malformed JSON or a value of the wrong type for a field, is
        // caught, printed and turned into a null return, so a caller can't tell bad input apart
        // from other errors.
        try {
            return GsonUtil.getGson().fromJson(data, ClassroomMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setCanvas(String canvas) {
        this.canvas = canvas;
    }

    public void setUserIds(ArrayList<String> userIds) {
        this.userIds = userIds;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    public String getCanvas() {
        return canvas;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public String getCommand() {
        return command;
    }


    public void setTeam(Integer team) {
        this.team = team;
    }

    public void setContentTxt(String contentTxt) {
        this.contentTxt = contentTxt;
    }

    public String getContentTxt() {
        return contentTxt;
    }

    public void setExtensionJson(String extensionJson) {
        this.extensionJson = extensionJson;
    }

    public String getExtensionJson() {
        return extensionJson;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getLogo() {
        return logo;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public Integer getOnlineCount() {
        return onlineCount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Person getPerson() {
        return person;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Question getQuestion() {
        return question;
    }

    public String getRole() {
        return role;
    }

    public Float getScore() {
        return score;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public Integer getTeam() {
        return team;
    }

    public String getTitle() {
        return title;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public ArrayList<String> getUserIds() {
        return userIds;
    }

    public String getUserName() {
        return userName;
    }

    public Video getVideo() {
        return video;
    }

    public String toJson() {
        try {
            // Serializes the fields by their names, nested objects included, through the shared
            // Gson; on any exception the trace is printed and null is returned.
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Values the callers read and write by these names.
    private String doodleState;
    private String mediaJson;
    private String onlineUserIds;
    private Person rollCallPerson;
    private String type;

    public Content getContent() {
        return content;
    }

    /**
     * Another name for extensionJson: returns that field, not a separate data value.
     */
    public String getData() {
        return extensionJson;
    }

    public String getDoodleState() {
        return doodleState;
    }

    /**
     * Returns the whole message as JSON by calling toJson, so the string is rebuilt on each call
     * and is null whenever toJson fails.
     */
    public String getInfo() {
        return toJson();
    }

    public void setMediaJson(String mediaJson) {
        this.mediaJson = mediaJson;
    }

    /**
     * Reads canvas, since the id and the canvas share one field; when serialized, the id appears
     * under the canvas name.
     */
    public String getMsgId() {
        return canvas;
    }

    public void setMsgId(String msgId) {
        this.canvas = msgId;
    }

    public String getOnlineUserIds() {
        return onlineUserIds;
    }

    public Person getRollCallPerson() {
        return rollCallPerson;
    }


    public String getType() {
        return type;
    }
}
