package ru.sytator.mobile.sytator.utils.helpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.sytator.mobile.sytator.api.pojo.Group;

/**
 * Builds the group tree from the server's flat group list: a group whose parent id names another
 * group of the list goes under it, every other group is a root.
 */
public class GroupsHelper {
    private final List<Group> groups;
    private final ArrayList<Tree> roots = new ArrayList<>();

    public GroupsHelper(List<Group> groups) {
        this.groups = groups;
        Map<String, Tree> nodes = new LinkedHashMap<>();
        for (Group group : groups) {
            nodes.put(group.getGroup_id(), new Tree(group));
        }
        for (Tree node : nodes.values()) {
            Tree parent = nodes.get(node.getGroupData().getParent());
            if (parent != null && parent != node) parent.getSubs().add(node);
            else roots.add(node);
        }
    }

    public ArrayList<Tree> getRoots() {
        return roots;
    }

    /**
     * The path of names from the root down to the group, e.g. "Дом / Двор"; "" for an unknown id.
     */
    public String getSelectedHierarchyName(int groupId) {
        return findPath(roots, groupId, "");
    }

    private String findPath(List<Tree> level, int groupId, String prefix) {
        for (Tree node : level) {
            String path = prefix + node.getGroupData().getGroup_name();
            if (String.valueOf(groupId).equals(node.getGroupData().getGroup_id())) return path;
            String subPath = findPath(node.getSubs(), groupId, path + " / ");
            if (!subPath.isEmpty()) return subPath;
        }
        return "";
    }

    public String getGroupNameById(int groupId) {
        for (Group group : groups) {
            if (String.valueOf(groupId).equals(group.getGroup_id())) return group.getGroup_name();
        }
        return "";
    }
}
