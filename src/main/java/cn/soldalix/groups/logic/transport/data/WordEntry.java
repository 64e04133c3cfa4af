/*
 * Links a student id to one word's details; both fields are public.
 */
package cn.soldalix.groups.logic.transport.data;

public class WordEntry {
    public String studentId;
    public WordListResp.WordDetail word;
}
