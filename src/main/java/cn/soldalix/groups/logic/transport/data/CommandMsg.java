/*
 * Builds a numbered command whose payload holds optional stream, file, quality, place and
 * recording settings, and serializes it to JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class CommandMsg
{
    public int cmd;
    public CommandData data;
    public static class CommandData {
        public Integer model;
        public String local_stream_url;
        public String push_stream_url;
        public String local_file_url;
        public String quality;
        public Long place_id;
        public Long record_id;
        public Integer stream_index;
        public List<String> stream_url_list;
        public Integer value;
    }



    /**
     * Always allocates an empty CommandData, so callers set payload fields on data directly after
     * construction.
     */
    public CommandMsg(int cmdId) {
        cmd = cmdId;
        data = new CommandData();
    }

    /**
     * Only wraps the constructor, so both ways of building a command give the same result.
     */
    public static CommandMsg create(int cmdId) {

        return new CommandMsg(cmdId);
    }



     /**
      * Nothing is caught here, so any serialization exception reaches the caller.
      */
     public String toJsonString() {
        return GsonUtil.getGson().toJson(this);

    }

}
