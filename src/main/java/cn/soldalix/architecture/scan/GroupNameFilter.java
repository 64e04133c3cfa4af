/*
 * Keeps a group only when ContentQueries.GroupMember.isManager is true for its number, using the
 * owning GroupFilterMapper's context, with its user id in both user arguments.
 */
package cn.soldalix.architecture.scan;

import cn.soldalix.groups.logic.content.ContentQueries;

import io.reactivex.functions.Predicate;

class GroupNameFilter implements Predicate<ContentQueries.GroupInfo2> {
    final GroupFilterMapper parent;

    GroupNameFilter(GroupFilterMapper parent) {
        this.parent = parent;
    }

    @Override
    public boolean test(ContentQueries.GroupInfo2 groupInfo) {
        return ContentQueries.GroupMember.isManager(parent.context, groupInfo.getNumber(), parent.userId, parent.userId);
    }
}
