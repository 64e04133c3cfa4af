package cn.soldalix.groups.logic.transport.data;

public class TodoListResp extends ChatMessage {
}
