/*
 * Reshapes the flat entries returned by GroupListLoader into a two-level tree. Entries of type 21,
 * 5 and 3 become parents, keyed by parentId, or by groupId when mine is set. Other entries that
 * are not pinned attach to the parent whose key equals their parentId, or their NId when mine is
 * set. Entries left without children move into a synthetic first or last container. The rest are
 * sorted by sort. Children with status "g" are summarised as labels, and more than five of them
 * collapse into a single child. mine must be set before a load for it to change the keys.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 在父类 {@link cn.soldalix.groups.logic.loader.GroupListLoader} 的结果上,
 * 把条目整理成树形结构
 */

public class GroupAppListLoader extends GroupListLoader {

	public boolean mine = false;

	
	public GroupAppListLoader(Context context, String userId, String[] types, String[] statuses) {
		super(context, userId, types, statuses);
	}

	/**
	 * 读取缓存的 m_group_space 值并写入条目
	 */
	private void applyCachedSpace(GroupEntry entry) {
		// Reads the cached "m_group_space" value for the current user, keyed by the entry's
		// number. An empty value leaves the entry's groupSpace as it was.
		String space = ContentQueries.MessageExt.getValueByTypeAndEx(MGApp.getInstance(), UserInfo.getInstance().getUserId(),
				"m_group_space", entry.getNumber());
		if (StringUtil.isNotEmpty(space)) {
			entry.groupSpace = space;
		}
	}

	/**
	 * @param mine 为 true 时按 groupId 归类子项
	 */
	public void setMine(boolean mine) {
		this.mine  = mine;
	}

	@Override
	public ArrayList<GroupEntry> loadInBackground() {
		buildSelection();
        ArrayList<GroupEntry> list = super.loadInBackground();
        if(list != null && !list.isEmpty()) {
            // Becomes true in the childless sweep once an entry with children has been passed.
            // After that, every later childless entry goes to the trailing container, whatever its
            // parentId.
            boolean hasSecondLevel = false;
            // secondLevel maps each parent to its children, and firstLevel maps a key to its
            // parent. If two parents share a key, the later one replaces the earlier one in
            // firstLevel, so children attach only to the later parent.
            HashMap<GroupEntry, ArrayList<GroupEntry>> secondLevel = new HashMap<GroupEntry, ArrayList<GroupEntry>>();
            HashMap<String, GroupEntry> firstLevel = new HashMap<String, GroupEntry>();
            for(GroupEntry entry : list) {
                String type = entry.getType();
                String group_id;

				if("21".equals(type)) {
					group_id = !mine ? entry.getParentId() : entry.getGroupId();
					// Type 21 and type 3 parents start with no children. A type 5 parent starts
					// with itself as its first child and also picks up the cached space value.
					secondLevel.put(entry, new ArrayList<GroupEntry>());
				}else if("5".equals(type)) {
					group_id = !mine ? entry.getParentId() : entry.getGroupId(); ;
					ArrayList<GroupEntry> app = new ArrayList<GroupEntry>();
					app.add(entry);
					applyCachedSpace(entry);
					secondLevel.put(entry, app);
				}else if("3".equals(type)){
					group_id = !mine ? entry.getParentId() : entry.getGroupId(); ;
					secondLevel.put(entry, new ArrayList<GroupEntry>());
				}else{
                    // Entries of any other type are never parents, so they are not registered in
                    // either map.
                    continue;
                }
                firstLevel.put(group_id, entry);

            }

            for(GroupEntry entry : list) {
                String type = entry.getType();
                if("21".equals(type) || "5".equals(type) || "3".equals(type)) {
                    continue;
                }
                // Pinned entries never become children and stay at top level.
                if(Constants.ToggleFlag.ENABLED.intValue() == entry.getIsTop()){
                    continue;
                }
                GroupEntry firstEntry = firstLevel.get(mine ? entry.getNId() : entry.getParentId());
                // Entries whose key matches no parent stay at top level without a parent.
                if(firstEntry == null) {
                    continue;
                }
                secondLevel.get(firstEntry).add(entry);

            }

            // 封装成树形结构
            if(firstLevel.size() > 1) {
                for(Map.Entry<GroupEntry, ArrayList<GroupEntry>> entry : secondLevel.entrySet()) {
                    ArrayList<GroupEntry> children = entry.getValue();
                    GroupEntry key = entry.getKey();
                    key.setChildren(children);
                    // A type 3 parent that gathered no children is dropped from the list entirely.
                    if ("3".equals(key.getType())&&(children == null ||children.isEmpty())){
                        list.remove(key);
                        continue;
                    }
                    int count = 0;
                    for(GroupEntry child : children) {
                        // For type 5, the first child is the parent itself, so it stays while its
                        // other children leave the top level. For example, children [self, X, Y]
                        // remove X and Y. For types 21 and 3, every child leaves the top level.
                        if(count > 0 || "21".equals(key.getType()) || "3".equals(key.getType())) {
                            // 除第一个子项外, 以及 21、3 类型的全部子项, 都从顶层列表中移除
                            list.remove(child);
                        }
                        count++;
                    }
                }
            }else {
                Collection<ArrayList<GroupEntry>> children = secondLevel.values();
                if(children != null && !children.isEmpty()) {
                    for(ArrayList<GroupEntry> data : children) {
                        if(data != null) {
                            data.clear();
                        }
                    }
                }
            }

            secondLevel.clear();
            firstLevel.clear();


            // 没有子项的条目移出列表, 分别归入首尾两个分组
            Iterator<GroupEntry> iterator = list.iterator();
            ArrayList<GroupEntry> orhpans = null;
            ArrayList<GroupEntry> parents = null;
            while(iterator.hasNext()) {
                GroupEntry entry = iterator.next();
                ArrayList<GroupEntry> children = entry.getChildren();
                if(children == null || children.isEmpty()) {
                    if(hasSecondLevel || StringUtil.isEmpty(entry.getParentId()) || "0".equals(entry.getParentId())) {
                        if(orhpans == null) {
                            orhpans = new ArrayList<GroupEntry>();
                        }
                        orhpans.add(entry);
                    }else {
                        if(parents == null) {
                            parents = new ArrayList<GroupEntry>();
                        }
                        parents.add(entry);
                    }
                    iterator.remove();
                    entry = null;
                }else {
                    hasSecondLevel = true;
                }
            }

            // 按 sort 升序排列
            if(list != null && list.size() > 1) {
                Collections.sort(list, new Comparator<GroupEntry>() {
                    @Override
                    public int compare(GroupEntry entry1, GroupEntry entry2) {
                        return entry1.sort - entry2.sort;
                    }
                });
            }


            // The synthetic containers are added after sorting, so the leading group stays at
            // index 0 and the trailing group stays last. Each carries only its children.
            if(parents != null && !parents.isEmpty()) {
                GroupEntry parent = new GroupEntry();
                parent.setChildren(parents);
                list.add(0, parent);
            }

            if(orhpans != null && !orhpans.isEmpty()) {
                GroupEntry orphan = new GroupEntry();
                orphan.setChildren(orhpans);
                list.add(orphan);
            }

            // 收集各个 item 中状态为 "g" 的子项编号
            for(GroupEntry item : list) {
                ArrayList<GroupEntry> children = item.getChildren();
                ArrayList<String> labels = null;
                if(children != null && !children.isEmpty()) {
                    for(GroupEntry entry : children) {
                        if("g".equals(entry.getStatus())) {
                            if(labels == null) {
                                labels = new ArrayList<String>();
                            }
                            labels.add(entry.getNumber());
                        }
                    }

                    // 超过5个时合并成一个子项
                    if(labels != null && labels.size() > 5) {
                        iterator = children.iterator();
                        GroupEntry data;
                        while (iterator.hasNext()) {
                            data = iterator.next();
                            if("g".equals(data.getStatus())) {
                                iterator.remove();
                                data = null;
                            }
                        }

                        data = new GroupEntry();
                        data.setStatus("g");
                        data.setLabels(labels);
                        data.setParentId(item.getParentId());
                        children.add(data);
                    }
                }
                // Labels are set only on items with a non-empty groupId. When no child has status
                // "g", the value set is null.
                if(!StringUtil.isEmpty(item.getGroupId()))
                    item.setLabels(labels);
            }
            if(mine && list != null) {
                list.isEmpty();
            }
        }
		// A null or empty result from the parent loader is returned unchanged.
		return list;
	}

}
